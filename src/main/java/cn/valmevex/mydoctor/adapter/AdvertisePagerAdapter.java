/*
 * Supplies one full-width ImageView per advertisement to a recycling pager. An ad with no local
 * file path is fetched from its banner through ImageLoader. Otherwise loadNativeImage decodes the
 * local file, rotates it by its stored orientation and caches the result both in the bitmaps array
 * at the ad's position and on the ad itself. setAds sizes that cache to the new list and drops old
 * entries, so it must be called before paging. Tapping a page opens the ad's link.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.ImageFactory;
import cn.valmevex.mydoctor.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdvertisePagerAdapter extends RecyclingPagerAdapter {

	private Context mContext;
	private List<YGAdvertisement> adsList = new ArrayList <YGAdvertisement>();
	private HashMap<String, String> map = new HashMap<String, String>();
	private int mHeight;
	private int mWidth;
	/**
	 * mBitmap holds only the last bitmap handled; bitmaps is the per-position cache with one slot
	 * per ad, created by setAds.
	 */
	public Bitmap mBitmap;
	public Bitmap[] bitmaps = null;
	
	public AdvertisePagerAdapter(Context context) {
		this.mContext = context;
	} 
	
	private void loadNativeImage(YGAdvertisement pic, ImageView imageView, int position){
		try {
			// Before setAds has created the cache, the page is just left white and nothing is
			// decoded.
			if(bitmaps == null || bitmaps.length<=0 || bitmaps.length < position){
				imageView.setBackgroundColor(Color.WHITE);
				return;
			}
			mBitmap = bitmaps[position];
			if(mBitmap != null){
				imageView.setImageBitmap(mBitmap);
			}else{
				//第一次初始化为空bitmap为空
				if(pic != null){
					if(pic.bitmap == null){
						int  degree = ImageFactory.readPictureDegree(pic.picSdPath);
						// The target size is computed once: the screen width by a quarter of it,
						// so a screen 1080 wide gives 1080 by 270.
						if (mWidth <= 0) {
							mWidth = DisplayUtils.getScreenWidth(mContext);
						}
						if (mHeight <= 0) {
							mHeight = DisplayUtils.getScreenWidth(mContext)/4;
						}
						mBitmap = ImageFactory.ratio(pic.picSdPath, mWidth, mHeight);
						// A failed decode also clears any image left on a recycled view, so it
						// does not show another ad.
						if (mBitmap == null) {
							imageView.setImageDrawable(null);
							imageView.setBackgroundColor(Color.WHITE);
							return;
						}
						mBitmap = ImageFactory.rotateImageView(degree, mBitmap);
						pic.setBitmap(mBitmap);
						imageView.setImageBitmap(mBitmap);
						// Once cached, later calls for this position skip decoding and only set
						// the stored bitmap.
						bitmaps[position]  = mBitmap;
					}else{
						imageView.setImageBitmap(pic.bitmap);
						bitmaps[position]  = pic.bitmap;
					}
				}else{
					imageView.setBackgroundColor(Color.WHITE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<YGAdvertisement> getAds() {
		return adsList;
	}

	@Override
	public int getCount() {
		return adsList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = new ImageView(mContext);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView;
			viewHolder.imageView.setScaleType(ScaleType.FIT_XY);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final YGAdvertisement bean = adsList.get(position);
		if(TextUtils.isEmpty(bean.picSdPath)){
			ImageLoader.INSTANCE.load(bean.banner, viewHolder.imageView);
		}else{
			loadNativeImage(bean,viewHolder.imageView, position);
		}
		// The listener is replaced on each bind so a recycled view opens the ad it now shows;
		// failures while opening are only printed.
		viewHolder.imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					try {
						UrlUtils.openUrl(mContext, bean.link, bean.linkTitle, bean.linkDesc, bean.imgLink);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});
		return convertView;
	}
	public void setAds(List<YGAdvertisement> adsList) {
		bitmaps = null;
		this.adsList = adsList;
		// A fresh array of nulls, so every position is decoded again for the new list.
		bitmaps = new Bitmap[getCount()];
		this.notifyDataSetChanged();
	}
	class ViewHolder {
		ImageView imageView;
	}
}
