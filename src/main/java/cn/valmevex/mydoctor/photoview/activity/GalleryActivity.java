/*
 * Pages through the images in the shared static list Bimp.tempSelectBitmap, so the user can mark
 * or unmark each one for sending, up to maxCount. The adapter works on that same list, so
 * selection toggles change the shared items directly. The back and send buttons both drop
 * unselected items from the list, broadcast "data.broadcast.action" so other screens can refresh,
 * and close. The page counter follows the pager through pageChangeListener, which also records the
 * current page in location.
 */
package cn.valmevex.mydoctor.photoview.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.RecyclingPagerAdapter;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.utils.tools.Bimp;
import cn.valmevex.mydoctor.utils.tools.ImageItem;
import cn.valmevex.mydoctor.utils.tools.PublicWay;
import cn.valmevex.mydoctor.utils.tools.Res;
import cn.valmevex.mydoctor.view.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.Iterator;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends Activity {
	private Intent intent;
	private int position = 0;
	private int location = 0;
	private TextView positionTextView;
	private Context mContext;
	private TextView send_bt, tvPositon;
	private int maxCount = 9;

	/**
	 * Reads the shared list each time. It runs once in onCreate, so the button state is not
	 * refreshed when items are toggled.
	 */
	public void isShowOkBt() {
		if (Bimp.tempSelectBitmap.size() > 0) {
			send_bt.setClickable(true);
		} else {
			send_bt.setClickable(false);
		}
	}

	private LinearLayout back_bt; 
	private Button del_bt;
	private HackyViewPager hvPager;
	private GalleryAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.getLayoutID("plugin_camera_gallery"));
		// Registers this screen in the static PublicWay.activityList.
		PublicWay.activityList.add(this);
		mContext = this;
		back_bt = (LinearLayout) findViewById(Res.getWidgetID("gallery_back"));
		send_bt = (TextView) findViewById(Res.getWidgetID("send_button"));
		tvPositon = (TextView) findViewById(Res.getWidgetID("tv_position"));
		back_bt.setOnClickListener(new BackListener());
		send_bt.setOnClickListener(new GallerySendListener());

		intent = getIntent();
		if (intent != null) {
			// The caller must pass "position" as a decimal string, because Integer.parseInt throws
			// NumberFormatException for anything else, including a missing extra.
			position = Integer.parseInt(intent.getStringExtra("position"));
			// 上传图片的最大数量
			maxCount = intent.getIntExtra("album_count_key", 9);
		}
		isShowOkBt();
		hvPager = (HackyViewPager) findViewById(Res.getWidgetID("hvp_gallery"));
		hvPager.setOnPageChangeListener(pageChangeListener);
		// Gets the shared list itself, not a copy, so selection changes land in
		// Bimp.tempSelectBitmap.
		mAdapter = new GalleryAdapter(Bimp.tempSelectBitmap);
		hvPager.setAdapter(mAdapter);
		hvPager.setPageMargin(getResources().getDimensionPixelOffset(Res.getDimenID("ui_10_dip")));
		
		// The start page comes from the "ID" extra. The counter is set directly because
		// setCurrentItem(0) on a fresh pager does not fire onPageSelected.
		int id = intent.getIntExtra("ID", 0);
		hvPager.setCurrentItem(id);
		tvPositon.setText(id + 1 + "/" + Bimp.tempSelectBitmap.size());
	}
	
	class ViewHolder {
		PhotoView photoView;
		ImageView isSelected;
		LinearLayout selected_ll;
		PhotoViewAttacher attacher;
	}
	
	class GalleryAdapter extends RecyclingPagerAdapter {

		private ArrayList<ImageItem> imageItems;
		/**
		 * A snapshot of the list size, refreshed only by the constructor and setImageItems;
		 * removals made elsewhere must be followed by setImageItems.
		 */
		private int size;

		public GalleryAdapter(ArrayList<ImageItem> imageItems) {
			this.imageItems = imageItems;
			size = (imageItems == null) ? 0 : imageItems.size();
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_photo_gallery, null);
				holder = new ViewHolder();
				holder.photoView = (PhotoView) convertView.findViewById(R.id.pv_photo_gallery);
				holder.isSelected = (ImageView) convertView.findViewById(R.id.img_photo_selected);
				holder.selected_ll = (LinearLayout) convertView.findViewById(R.id.ll_selected_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A new attacher is made on every bind, so its tap listener belongs to the current
			// page.
			holder.attacher = new PhotoViewAttacher(holder.photoView);
			
			ImageItem imageItem = imageItems.get(position);
			holder.photoView.setBackgroundColor(Color.BLACK);
			// Items with only a url are filled from the ImageLoader cache, and the bitmap is
			// stored on the item so later binds skip the lookup.
			if (imageItem.bitmap == null && imageItem.imagePath == null && imageItem.url != null) {
				Bitmap pic = ImageLoader.INSTANCE.getCacheImage(imageItem.url);
				imageItem.bitmap = pic;
				holder.photoView.setImageBitmap(pic);
			}else{
				holder.photoView.setImageBitmap(imageItem.getBitmap());
			}
			
			// Tapping the photo closes the screen without pruning unselected items or
			// broadcasting.
			holder.attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				
				@Override
				public void onPhotoTap(View arg0, float arg1, float arg2) {
					finish();
				}
				
				@Override
				public void onOutsidePhotoTap() {
					
				}
			});
			
			if(imageItem.isSelected){
				holder.isSelected.setImageResource(R.drawable.plugin_camera_ic_image_select_checked);
			}else{
				holder.isSelected.setImageResource(R.drawable.plugin_camera_ic_image_select_default);
			}
			holder.selected_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ImageItem imageItem = imageItems.get(position);
					// 选择图片数量的上限控制
					if (!imageItem.isSelected && Bimp.getTotalSize(imageItems) > maxCount - 1) {
						Toast.makeText(mContext, "一次发送图片不能超过" + maxCount + "张哦", Toast.LENGTH_SHORT).show();
						holder.isSelected.setImageResource(R.drawable.plugin_camera_ic_image_select_default);
						return;
					}
					imageItem.isSelected = !imageItem.isSelected;
					if(imageItem.isSelected){
						holder.isSelected.setImageResource(R.drawable.plugin_camera_ic_image_select_checked);
					}else{
						holder.isSelected.setImageResource(R.drawable.plugin_camera_ic_image_select_default);
					}
					// Shows this page's 1-based index over the size of the shared list.
					tvPositon.setText(position + 1 + "/" + Bimp.tempSelectBitmap.size());
				}
			});
			return convertView;
		}

		/**
		 * Keeps size in step with the new list; call it before notifyDataSetChanged.
		 */
		public void setImageItems(ArrayList<ImageItem> imageItems) {
			this.imageItems = imageItems;
			size = (imageItems == null) ? 0 : imageItems.size();
		}
	}
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onPageSelected(int arg0) {
			// Stores the page index for DelListener, which removes the item at this index.
			location = arg0;
			if (tvPositon != null) {
				tvPositon.setText(arg0 + 1 + "/" + Bimp.tempSelectBitmap.size());
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * If only one item is left, the list is cleared, the change is broadcast and the screen
	 * closes. Otherwise the current item is removed, and the view steps back one page if it was
	 * the last. For example, on index 2 of 3 items, the pager then shows index 1 as "2/2". Setting
	 * the adapter again makes the pager rebuild its pages.
	 */
	private class DelListener implements View.OnClickListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			if (Bimp.tempSelectBitmap.size() == 1) {
				Bimp.tempSelectBitmap.clear();
				Intent intent = new Intent("data.broadcast.action");
				sendBroadcast(intent);
				finish();
			} else {
				int current = location;
				if(location == Bimp.tempSelectBitmap.size() - 1){
					current = location - 1;
				}
				Bimp.tempSelectBitmap.remove(location);
				mAdapter.setImageItems(Bimp.tempSelectBitmap);
				mAdapter.notifyDataSetChanged();
				hvPager.setAdapter(mAdapter);
				hvPager.setCurrentItem(current);
				tvPositon.setText(current + 1 + "/" + Bimp.tempSelectBitmap.size());
				Intent intent = new Intent("data.broadcast.action");
				sendBroadcast(intent);
			}
		}
	}

	private class GallerySendListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Removing through the iterator avoids ConcurrentModificationException while walking
			// the list.
			for (Iterator<ImageItem> iterator = Bimp.tempSelectBitmap.iterator(); iterator.hasNext();) {
				ImageItem imageItem = iterator.next();
				if (!imageItem.isSelected) {
					iterator.remove();
				} 
			}
			// Lets receivers of this action know the shared list has changed.
			Intent intent = new Intent("data.broadcast.action");
			sendBroadcast(intent);
			finish();
		}
	}

	private class BackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Prunes and broadcasts in the same way as the send button.
			for (Iterator<ImageItem> iterator = Bimp.tempSelectBitmap.iterator(); iterator.hasNext();) {
				ImageItem imageItem = iterator.next();
				if (!imageItem.isSelected) {
					iterator.remove();
				} 
			}
			Intent intent = new Intent("data.broadcast.action");
			sendBroadcast(intent);
			finish();
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// The back key closes the screen without pruning or broadcasting, unlike the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(position == 1){
				finish();
			}else if (position == 2) {
				finish();
			}
			finish();
		}
		return true;
	}
}
