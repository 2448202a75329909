/*
 * Fetches advertisement records from the "/ads" endpoint, replaces the local SQLite table with
 * them and starts one background image download per ad, while getAds reads the stored rows back
 * for one page position. The static application and dbUtils fields are filled lazily by check(),
 * which each public method except getAdsFromNet calls first. saveAds must set mDirPath before it
 * calls saveImageToSd, because each download task reads the directory from that shared field.
 */
package cn.valmevex.mydoctor.utils;

import android.os.AsyncTask;
import android.os.Environment;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.utils.tools.DbHelper;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告相关数据获取、缓存到本地Sqlite，查询
 * 
 *
 */
public class AdsUtils {
	private static ValmevexApplication valmevexApplication;
	private static final String TMP_PATH = "/valmevex/.tmp/advertisement";
	private static final String ROOT_PATH = "/valmevex/.tmp/";
	/**
	 * Starts as the bare relative path; saveAds prefixes it with the external storage directory
	 * only when storage is mounted, and saveImageToSd passes whatever value it holds to each
	 * download task.
	 */
	private static String mDirPath = TMP_PATH;
	private static DbUtils dbUtils;
	/**
	 * POSITION_START and POSITION_END are exclusive bounds, so getAds accepts only positions 1
	 * through 10.
	 */
	public static final int POSITION_START = 0;
	public static final int POSITION_HOME = 1;
	public static final int POSITION_HOSPITAL_LIST = 2;
	public static final int POSITION_BODY_PART = 3;
	public static final int POSITION_MEDICAL_RECORD = 4;
	public static final int POSITION_INSURANCE_LIST = 5;
	public static final int POSITION_PROFESSIONAL_LIST = 6;
	public static final int POSITION_SPLASH = 7;// 启动页
	public static final int POSITION_DOCTOR_LIST = 8;// 医生列表
	public static final int POSITION_DOCTOR_DETAIL = 9;// 医生详情
	public static final int POSITION_DEPARTMENT_LIST = 10;// 科室列表
	public static final int POSITION_END = 11;

	/**
	 * 校验全局上下文和数据库工具
	 */
	private static void check() {
		if (valmevexApplication == null) {
			valmevexApplication = ValmevexApplication.getApplication();
		}

		if (dbUtils == null) {
			dbUtils = DbHelper.getDbUtils((short) 1);
		}
	}

	public static List<YGAdvertisement> getAds(int position) {
		List<YGAdvertisement> adLst = new ArrayList<YGAdvertisement>();
		// Positions outside the open range, such as 0 or 11, skip the query and return the empty
		// list.
		if (position > POSITION_START && position < POSITION_END) {

			check();
			WhereBuilder where = getAdvertisementBuilder(position);
			Selector sl;
			// This branch reads ads of every position with no filter, capped at 100 rows and
			// ordered by rank, like the filtered branch.
			if (where == null || " ".equals(where.toString())) {
				sl = Selector.from(YGAdvertisement.class).limit(100).orderBy("rank", true).offset(0);
			} else {
				sl = Selector.from(YGAdvertisement.class).where(where).orderBy("rank", true).limit(100).offset(0);
			}

			try {
				// Queries through a fresh DbHelper.getDbUtils call rather than the cached dbUtils;
				// on DbException the initial empty list is returned.
				adLst = DbHelper.getDbUtils((short) 1).findAll(sl);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return adLst;
	}

	private static WhereBuilder getAdvertisementBuilder(int position) {
		WhereBuilder where = WhereBuilder.b();
		StringBuilder sqlExpr = new StringBuilder("");
		// The position is written as a quoted literal, so position 3 yields the expression "
		// position = '3'".
		sqlExpr.append(" position = '" + position + "'");

		where.expr(sqlExpr.toString());
		return where;
	}

	/**
	 * 广告保存 1. 保存广告信息到sd卡 2.保存广告记录到数据库
	 * 
	 */
	public static void saveAds(List<YGAdvertisement> advertisements) {
		check();
		try {

			// Every existing row is deleted before the new list is saved, so the table holds only
			// the latest response; a null or empty response leaves it empty.
			List<YGAdvertisement> list = dbUtils.findAll(YGAdvertisement.class);
			// 清除掉旧数据
			if (list != null && dbUtils.findAll(YGAdvertisement.class).size() != 0) {
				dbUtils.deleteAll(YGAdvertisement.class);// 删除全部数据
			}
			if (advertisements != null && advertisements.size() > 0) {
				dbUtils.saveOrUpdateAll(advertisements);
				// 下载广告图片到sd卡
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 有sd卡时判断文件夹是否存在
					mDirPath = Environment.getExternalStorageDirectory() + TMP_PATH;// 图片下载完保存到sd卡的地址
					File file = new File(mDirPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Each ad gets its own DownloadImageTask, so images download concurrently.
					for (int index = 0; index < advertisements.size(); index++) {
						// 每次下载一张图片
						saveImageToSd(advertisements.get(index));
					}
				}
			}
		} catch (Exception e) {
			// An exception raised after deleteAll leaves the table without the old rows, and only
			// the stack trace is printed.
			e.printStackTrace();
		}
	}

	/**
	 * 保存单个广告
	 * 
	 * @param ad
	 */
	public static void saveAdvertisement(YGAdvertisement ad) {
		check();
		try {
			// Stores one ad only; unlike saveAds it neither clears the table nor downloads an
			// image.
			dbUtils.saveOrUpdate(ad);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private static void saveImageToSd(YGAdvertisement item) {
		DownloadImageTask task = new DownloadImageTask(item, mDirPath);
		// THREAD_POOL_EXECUTOR lets the tasks run in parallel instead of one after another on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void getAdsFromNet() {
		new GETTRequest("/ads", new HTTPRequestParams(), new RequestListener<List<YGAdvertisement>>() {
			@Override
			public void onResponseSuccess(List<YGAdvertisement> response) {// 服务返回数据成功
				// The success callback hands the list straight to saveAds; on failure the callback
				// does nothing, so the cached ads stay untouched.
				saveAds(response);
			}

			@Override
			public void onResponseFail(int code, String errorMsg) {// 服务返回数据失败

			}
		});
	}
}
