/*
 * Shows a list of images full screen in a swipeable pager with a "current/total" counter, and can
 * offer a save button on each page. show() resolves each path against a base folder and packs the
 * list, save folder, save flag and start page into the Intent. onCreate then runs initData, which
 * reads those extras, before initView, which makes the save folder absolute and builds the pager.
 * The inner adapter fills each page from the ImageLoader cache or loader, and hands the page's url
 * to ImageUtils when the save button is tapped. The adapter also holds helpers that look up, save
 * and delete YGBigImageSave rows by url through DbUtils.
 */
package cn.valmevex.mydoctor.photoview.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.RecyclingPagerAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.model.YGBigImageSave;
import cn.valmevex.mydoctor.utils.ImageUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.view.widget.HackyViewPager;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class BigImageActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
		
	/**
	 * Extra keys written by show() and read back by initData(); both sides must use the same key
	 * or the value falls back to its default.
	 */
	public static final String BIG_IMAGE_URLS_KEY = "big_image_urls_key";
	public static final String BIG_IMAGE_SAVE_DIR_KEY = "big_image_save_dir_key";
	public static final String BIG_IMAGE_NEED_SAVE_KEY = "big_image_need_save_key";
	public static final String BIG_IMAGE_POSITION_KEY = "big_image_position_key";

	//用于保存图片的本地文件路径定义
	private static final String ROOT_PATH = "/valmevex/";

	/**
	 * Only kept when getIntent() returns null, because initData otherwise replaces mDirPath.
	 */
	private static final String TMP_PATH = ROOT_PATH + "tmp/";
	
	private HackyViewPager viewPager;
	private TextView tvPosition;
	private List<String> imgList;
	
	/**
	 * Relative to the storage root until initView prefixes the external storage directory.
	 */
	private String mDirPath = TMP_PATH;
	private boolean mNeedSave = false;
	private int mPosition = 0;

	/**
	 * Opens the pager on images[position]; a path found under baseDir is shown from there, so
	 * the paths a medical record keeps (relative to the app's data folder) load as files.
	 */
	public static void show(Context context, List<String> images, String baseDir, String saveDir, boolean needSave, int position) {
		// Must be an ArrayList because putStringArrayListExtra accepts no other List type.
		ArrayList<String> urls = new ArrayList<String>();
		for (String image : images) {
			// baseDir is joined with no separator, so it must end with "/". For example,
			// "/data/app/" plus "a.jpg" gives "/data/app/a.jpg" if that file exists; otherwise
			// "a.jpg" is passed on unchanged, as a URL would be.
			urls.add(new File(baseDir + image).exists() ? baseDir + image : image);
		}
		Intent intent = new Intent(context, BigImageActivity.class);
		intent.putStringArrayListExtra(BIG_IMAGE_URLS_KEY, urls);
		intent.putExtra(BIG_IMAGE_SAVE_DIR_KEY, saveDir);
		intent.putExtra(BIG_IMAGE_NEED_SAVE_KEY, needSave);
		intent.putExtra(BIG_IMAGE_POSITION_KEY, position);
		context.startActivity(intent);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			imgList = intent.getStringArrayListExtra(BIG_IMAGE_URLS_KEY);
			// A missing save-dir extra is concatenated as the text "null". The result is
			// "/valmevex/null".
			mDirPath = ROOT_PATH + intent.getStringExtra(BIG_IMAGE_SAVE_DIR_KEY);
			mNeedSave = intent.getBooleanExtra(BIG_IMAGE_NEED_SAVE_KEY, false);
			// A missing position opens the first page.
			mPosition = intent.getIntExtra(BIG_IMAGE_POSITION_KEY, 0);
		}
	}

	private void initView() {
		viewPager = (HackyViewPager) findViewById(R.id.id_hvp_big_image);
		tvPosition = (TextView) findViewById(R.id.id_tv_big_image_position);
		// Starts at "1/n" whatever the start page is; the listener added below corrects it once
		// setCurrentItem moves away from page 0.
		tvPosition.setText(1 + "/" + (imgList == null ? 0 : imgList.size()));

		// With a null or empty list there is nothing to page, so the activity closes at once.
		if (imgList != null && imgList.size() > 0) {
			BigImageAdapter adapter;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File sdDir = Environment.getExternalStorageDirectory();//获取根目录
				// The directory becomes absolute under the storage root. For example,
				// "/storage/emulated/0" plus "/valmevex/avatar" gives
				// "/storage/emulated/0/valmevex/avatar".
				mDirPath = sdDir + mDirPath;
				adapter = new BigImageAdapter(imgList, mContext, mDirPath, mNeedSave);
			}else {
				// Without mounted storage the adapter gets no folder and saving is turned off, so
				// every page hides its save row.
				adapter = new BigImageAdapter(imgList, mContext, "", false);
			}
			viewPager.setAdapter(adapter);
			// Registered before setCurrentItem so the jump to mPosition reaches onPageSelected and
			// updates the counter.
			viewPager.addOnPageChangeListener(this);
			viewPager.setCurrentItem(mPosition);
		}else {
			finish();
		}
	}

	@Override
	protected int getLayoutID() {
		return R.layout.activity_big_image;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run first, because initView reads imgList and mDirPath.
		initData();
		initView();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Pages are 0-based and the counter is 1-based: page index 2 of 5 shows "3/5".
		tvPosition.setText(position + 1 + "/" + imgList.size());
	}
	
	/**
	 * Binds one recycled page per url and, when saving is enabled, wires that page's save button
	 * to its url.
	 */
	class BigImageAdapter extends RecyclingPagerAdapter {

		private Context mContext;
		private List<String> imgUrls;
		private int defalultImage = R.drawable.icon_user_avatar;
		private Bitmap pic = null;
		private DbUtils dbUtils;
		
		private String mDirPath;
		private boolean mNeedSave = false;

		public BigImageAdapter(List<String> strings, Context context, String dirPath, boolean needSave) {
			imgUrls = strings;
			mContext = context;
			this.mDirPath = dirPath;
			this.mNeedSave = needSave;
		}
		
		/**
		 * Uses the same arguments that loadImage passes to ImageLoader.
		 */
		public Bitmap getImageCache(String url) {
			return ImageLoader.INSTANCE.getCacheImage(url, 4, -1, -1, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_bigimage_gallery, null);
				holder = new ViewHolder();
				holder.photoView = (PhotoView) convertView.findViewById(R.id.id_pv_big_image);
				holder.llSave = (LinearLayout) convertView.findViewById(R.id.id_ll_save_big_image);
				holder.pbDownload = (ProgressBar) convertView.findViewById(R.id.id_pb_download_big_image);
				holder.tvDownload = (TextView) convertView.findViewById(R.id.id_tv_download_big_image);
				holder.tvSave = (TextView) convertView.findViewById(R.id.id_tv_save_big_image);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled view still holds the previous page's image, so it is reset to the
			// placeholder first.
			holder.photoView.setImageResource(defalultImage);
			String url = imgUrls.get(position);
			// An empty or null url leaves the placeholder in place and skips loading.
			if (!TextUtils.isEmpty(url)) {
				pic = getImageCache(url);
				if (pic == null) {
					loadImage(url,holder.photoView);
				}else{
					holder.photoView.setImageBitmap(pic);
				}
				loadImage(url,holder.photoView);
			}
			
			// The listener is set again on each bind, so a recycled view always saves the url of
			// the page it now shows.
			if (mNeedSave) {
				holder.llSave.setVisibility(View.VISIBLE);
				final ProgressBar pbDownload = holder.pbDownload;
				final TextView tvDownload = holder.tvDownload;
				final TextView tvSaveAvatar = holder.tvSave;
				final String fileUrl = url;
				tvSaveAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        // Disabled before the save starts, so further taps are ignored until
				        // something enables the view again.
				        tvSaveAvatar.setEnabled(false);
						ImageUtils.saveImageToSDCard(mContext, pbDownload, tvSaveAvatar, fileUrl, false);
					}
				});
			}else {
				holder.llSave.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Read from the live list each time, so the count follows changes to it.
			return imgUrls.size();
		}
		
		public String convertedImageUri(String imgUrl) {
			
			String result = null;
			if (imgUrl != null && Uri.parse(imgUrl).getScheme() == null) {
				result = "http://" + getCDNHost() + "/" + imgUrl;
			}
			return result;
		}
		
		private void loadImage(String picUrl, ImageView imageView) {
			ImageLoader.INSTANCE.load(picUrl, imageView, 4, -1, -1, -1);
		}

		/**
		 * The host is read from the "qiniu" preference entry, so it can change between calls.
		 */
		private String getCDNHost() {
			return PrefUtils.getUserCityPreference(
					ValmevexApplication.valmevexApplication.getApplicationContext(),
					"qiniu", "qiniu_key", "cdn-host.example");
		}
		
		/**
		 * 根据url查询数据库是否存在大图的保存信息
		 * 
		 * @param url
		 * @return
		 */
		public YGBigImageSave getBigImgSave(String url) {
			// A blank entity is returned when no row matches or the query throws, so callers never
			// get null.
			YGBigImageSave entity = new YGBigImageSave();

			Selector selector;
			WhereBuilder whereBuilder = getBigImgSaveBuilder(url);

			// getBigImgSaveBuilder always returns a builder. The unfiltered branch is taken only
			// if its text is a single space.
			if (whereBuilder == null || " ".equals(whereBuilder.toString())) {
				selector = Selector.from(YGBigImageSave.class).limit(100)
						.offset(0);
			} else {
				selector = Selector.from(YGBigImageSave.class)
						.where(whereBuilder).limit(100).offset(0);
			}
			try {
				List<YGBigImageSave> list = dbUtils.findAll(selector);
				if (list != null && list.size() > 0) {
					// Up to 100 rows are fetched, but only the first match is used.
					entity = list.get(0);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			return entity;
		}
		
		private void saveOrUpdateBigImgSave(YGBigImageSave entity) {
			try {
				dbUtils.saveOrUpdate(entity);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		private void deleteBigImgSave(YGBigImageSave entity) {
			try {
				// Deletes every row whose url equals the entity's url, not just this entity's row.
				dbUtils.delete(entity.getClass(),
						getBigImgSaveBuilder(entity.url));
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds a raw SQL condition. For example, url "it's" gives " url = 'it''s'". A null url
		 * gives " url = 'null'", which matches only the literal text.
		 */
		private WhereBuilder getBigImgSaveBuilder(String url) {
			WhereBuilder whereBuilder = WhereBuilder.b();
			StringBuilder sb = new StringBuilder("");
			// 转义单引号，避免url拼接进SQL时出错
			String escapedUrl = url == null ? null : url.replace("'", "''");
			sb.append(" " + "url" + " = '" + escapedUrl + "'");
			whereBuilder.expr(sb.toString());
			return whereBuilder;
		}
	}
	
	/**
	 * Cached in each page view's tag so recycled pages skip findViewById.
	 */
	class ViewHolder {
		PhotoView photoView;
		PhotoViewAttacher photoViewAttacher;
		LinearLayout llSave;
		ProgressBar pbDownload;
		TextView tvDownload;
		TextView tvSave;
	}
}
