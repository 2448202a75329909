/*
 * Lets the user pick up to maxCount images from all image buckets AlbumHelper finds, shown
 * together in one grid. The choice lives in the static Bimp.tempSelectBitmap list, which the grid
 * adapter is also given, and each tap rewrites the finish label as count over maxCount. The finish
 * button returns the chosen image paths under ALBUM_RESULT_KEY with RESULT_OK. Finish, cancel and
 * back each clear the shared list before leaving. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, redraws the grid when a broadcast arrives.
 */
package cn.valmevex.mydoctor.photoview.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.valmevex.mydoctor.photoview.adapter.AlbumGridViewAdapter;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;
import cn.valmevex.mydoctor.utils.tools.AlbumHelper;
import cn.valmevex.mydoctor.utils.tools.Bimp;
import cn.valmevex.mydoctor.utils.tools.ImageBucket;
import cn.valmevex.mydoctor.utils.tools.ImageItem;
import cn.valmevex.mydoctor.utils.tools.PublicWay;
import cn.valmevex.mydoctor.utils.tools.Res;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity {
	// 显示手机里的所有图片的列表控件
	private GridView gridView;
	// 当手机里没有图片时，提示用户没有图片的控件
	private TextView tv;
	// 返回按钮
	private LinearLayout back;

	// 显示手机里的所有图片的列表的适配器
	private AlbumGridViewAdapter gridImageAdapter;
	// 完成按钮
	private TextView okButton;
	//预览按钮
	private Button preview;
	private Context mContext;
	private ArrayList<ImageItem> dataList;
	private AlbumHelper helper;
	/**
	 * Static and set in init, so it holds the buckets of the most recently opened picker.
	 */
	public static List<ImageBucket> contentList;
	
	public static final String ALBUM_RESULT_KEY = "album_result_key";
	public static final String ALBUM_COUNT_KEY = "album_count_key";
	/**
	 * Selection cap; the ALBUM_COUNT_KEY extra replaces it, and 9 is used when the extra is
	 * absent.
	 */
	private int maxCount = 9;
	public static Bitmap bitmap;
	private ArrayList<String> mImages;
	private String type = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Res.init(this);
		setContentView(Res.getLayoutID("plugin_camera_album"));
		PublicWay.activityList.add(this);
		mContext = this;
		IntentFilter filter = new IntentFilter("data.broadcast.action");
        // Registered with a broadcast permission, so only senders holding it reach the receiver;
        // onDestroy unregisters it.
        registerReceiver(broadcastReceiver, filter, ValmevexConstants.PERMISSION_BROADCAST, null);
		bitmap = BitmapFactory.decodeResource(getResources(),
				Res.getDrawableID("plugin_camera_no_pictures"));
		// init must come first, because initListener and isShowOkBt use the adapter, buttons and
		// preview that it looks up.
		init();
		initListener();
		 isShowOkBt();
	}

	// 初始化，给一些对象赋值
	private void init() {
		Intent intent = getIntent();
		if(intent != null) {
			maxCount = intent.getIntExtra(ALBUM_COUNT_KEY, 9);
		}
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		contentList = helper.getImagesBucketList(false);
		dataList = new ArrayList<ImageItem>();
		// Flattens all buckets into one list; a grid position is an index into dataList.
		for(int i = 0; i<contentList.size(); i++){
			dataList.addAll( contentList.get(i).imageList );
		}
		 back = (LinearLayout) findViewById(Res.getWidgetID("back"));
		 back.setOnClickListener(new CancelListener());
		 preview = (Button) findViewById(Res.getWidgetID("preview"));
		 preview.setOnClickListener(new PreviewListener());
		gridView = (GridView) findViewById(Res.getWidgetID("myGrid"));
		
		gridImageAdapter = new AlbumGridViewAdapter(this, dataList,
				Bimp.tempSelectBitmap);
		gridView.setAdapter(gridImageAdapter);
		tv = (TextView) findViewById(Res.getWidgetID("myText"));
		gridView.setEmptyView(tv);
		okButton = (TextView) findViewById(Res.getWidgetID("ok_button"));
		String st1 = Res.getString("finish");
		// The label is the finish text followed by selected/max, e.g. two chosen with the default
		// cap gives (2/9).
		String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
		okButton.setText(st_num);
	}

	private void initListener() {

		gridImageAdapter
				.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(final ToggleButton toggleButton,
							int position, boolean isChecked, ImageView scaleButton) {
						// At the cap, each tap is undone and the toggle is unchecked. A tap on an
						// already chosen image removes it, while a tap on a new image shows the
						// limit toast formatted with maxCount. E.g. with cap 9 and nine chosen,
						// tapping a tenth shows the toast; tapping one of the nine leaves eight.
						if (Bimp.tempSelectBitmap.size() >= maxCount) {
							toggleButton.setChecked(false);
							scaleButton
									.setBackgroundResource(2130837876);
							if (!removeOneData(dataList.get(position))) {
								String temp;
								temp = (mContext.getResources().getString(2131034760));
								String format = String.format(temp, maxCount);
								ToastUtils.show(AlbumActivity.this,format);
							}
							return;
						}
						if (isChecked) {
							
							scaleButton
									.setBackgroundResource(2130837878);
							dataList.get(position).isSelected = true;
							Bimp.tempSelectBitmap.add(dataList.get(position));
							String st1 = Res.getString("finish");
							String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
							okButton.setText(st_num);
							okButton.setTextColor(Res.getColor("transparent_white"));
						} else {
							dataList.get(position).isSelected = false;
							Bimp.tempSelectBitmap.remove(dataList.get(position));
							scaleButton
									.setBackgroundResource(2130837876);
							String st1 = Res.getString("finish");
							String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
							okButton.setText(st_num);
							okButton.setTextColor(Res.getColor("white"));
						}
						// Runs after either branch, so the preview and finish buttons follow the
						// new count.
						isShowOkBt();
					}
				});

		okButton.setOnClickListener(new AlbumSendListener());

	}

	/**
	 * Returns true only when the item was in the shared list and was taken out, refreshing the
	 * label; false leaves everything unchanged.
	 */
	private boolean removeOneData(ImageItem imageItem) {
		
		if (Bimp.tempSelectBitmap.contains(imageItem)) {
			Bimp.tempSelectBitmap.remove(imageItem);
			String st1 = Res.getString("finish");
			String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
			okButton.setText(st_num);
			return true;
		}
		return false;
	}

	
	/**
	 * The list is static and outlives this activity, so cancel, back and finish all empty it.
	 */
	public void clearBimp() {
		Bimp.tempSelectBitmap.clear();
	}

	private class CancelListener implements View.OnClickListener {// 取消按钮的监听

		public void onClick(View v) {
			clearBimp();
			finish();
		}

	}
	
	private class AlbumSendListener implements View.OnClickListener {// 完成按钮的监听
		public void onClick(View v) {
			overridePendingTransition(2130968586,
					2130968587);
			// Must read the shared list before clearBimp below empties it.
			getSelectImagePath();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(ALBUM_RESULT_KEY, mImages);
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK,intent);
			clearBimp();
			finish();
		}
	}
	
	/**
	 * Collects paths in the list's order; with nothing chosen, mImages is an empty list, not null.
	 */
	public void getSelectImagePath() {
		mImages = new ArrayList<String>();
		if (Bimp.tempSelectBitmap.size() > 0) {
			for (ImageItem imageItem : Bimp.tempSelectBitmap) {
				mImages.add(imageItem.imagePath);
			}
		}
	}
	
	/**
	 * Both branches write the same label; only whether preview and finish respond depends on there
	 * being at least one choice.
	 */
	public void isShowOkBt() {
		if (Bimp.tempSelectBitmap.size() > 0) {
			String st1 = Res.getString("finish");
			String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
			okButton.setText(st_num);
			preview.setClickable(true);
			preview.setEnabled(true);
			preview.setTextColor(mContext.getResources().getColor(2131427585));
			okButton.setClickable(true);
		} else {
			String st1 = Res.getString("finish");
			String st_num = st1+"("+Bimp.tempSelectBitmap.size()+"/"+maxCount+")";
			okButton.setText(st_num);
			preview.setClickable(false);
			preview.setEnabled(false);
			preview.setTextColor(mContext.getResources().getColor(2131427582));
			okButton.setClickable(false);
		}
	}
	
	private class PreviewListener implements View.OnClickListener {
		public void onClick(View v) {
			// Nothing opens with an empty selection; GalleryActivity gets position as the string
			// "1" and the same cap.
			if (Bimp.tempSelectBitmap.size() > 0) {
				Intent intent = new Intent();
				intent.putExtra("position", "1");
				intent.putExtra(ALBUM_COUNT_KEY, maxCount);
				intent.setClass(AlbumActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		}

	}
	@Override
	public void onBackPressed() {
		clearBimp();
		super.onBackPressed();
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only redraws; the adapter repaints from the dataList and shared selection list it
			// was built with.
			gridImageAdapter.notifyDataSetChanged();
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}
	@Override
	protected void onRestart() {
		// Recomputes the buttons from the shared list whenever the activity returns after being
		// stopped, e.g. back from the preview screen.
		isShowOkBt();
		super.onRestart();
	}
}
