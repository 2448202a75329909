/*
 * Screen for adding or editing an insurance card: the user picks a birthday, enters a phone number
 * and supplies a front and a back photo, each from the camera or the gallery. At creation it asks
 * the server for two Qiniu upload key/token pairs into qiniuList, one per photo, and a network
 * receiver asks again while fewer than two are held. On submit the photos go into the static
 * Bimp.tempSelectBitmap list in front-then-back order, and the UploadImage task sends picture i
 * with qiniuList entry i. After every upload succeeds, addInsuranceItem POSTs a new item, or PUTs
 * the edited one, with those keys as its images.
 */
package cn.valmevex.mydoctor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.model.YGQiNiu;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.FileUtils;
import cn.valmevex.mydoctor.utils.ImageFactory;
import cn.valmevex.mydoctor.utils.StaticScheduleUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.tools.Bimp;
import cn.valmevex.mydoctor.utils.tools.DataCleanManager;
import cn.valmevex.mydoctor.utils.tools.ImageItem;
import cn.valmevex.mydoctor.utils.tools.Res;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.ProgressUpload;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInsuranceCardActivity extends BaseActivity implements OnClickListener {
	private LinearLayout ll_popup;
	private PopupWindow pop = null;
	private Intent intent;
	/**
	 * Request codes for onActivityResult: camera results use 1 and 2, gallery results 3 and 4,
	 * each split by which side of the card is being filled.
	 */
	private final static int TAKE_PICTURE_UP = 1;
	private final static int TAKE_PICTURE_BACK = 2;
	private final static int PICK_FROM_FILE_UP = 3;
	private final static int PICK_FROM_FILE_BACK = 4;
	/**
	 * Keys into the pictures map. Submission reads the front entry first and the back entry
	 * second.
	 */
	private static final String UP_PICTURE = "picture_up_iv";
	private static final String BACK_PICTURE = "picture_back_iv";
	private ImageView picture_up_iv;
	private ImageView picture_back_iv;
	private ImageView up_del_iv;
	private ImageView back_del_iv;

	private Button add_bt;
	private String fileName;
	/**
	 * Set by a click on the front or back image view before the popup opens. photo() and the
	 * gallery button read it to choose the request code, so it decides which side a result fills.
	 */
	private boolean isUp = true;
	private ImageItem up;
	private ImageItem back;

	private TextView birthdaytext;
	private EditText insurance_phone_edt;
	/**
	 * Holds the currently chosen photo for each side. The delete buttons remove entries here, and
	 * the submit check reads only this map.
	 */
	private Map<String, ImageItem> pictures;
	
	private static final String TYPE_ADDINSURANCE = "AddInsurance"; // 添加保单
	private static final String TYPE_EDITINSURANCE = "EditInsurance"; // 编辑保单

	/**
	 * Static handoff slot read once in initData: its value moves into item and the slot is set
	 * back to null, so a later launch of this screen starts with no item unless one is stored
	 * again.
	 */
	public static YGInsuranceItem staticItem;
	private YGInsuranceItem item;
	private ProgressListener progressListener;
	private String type;
	private String name, outLimit, inLimit;

	private ProgressUpload progressUpload;
	private UploadManager uploadManager;

	/**
	 * Filled asynchronously by getQiNiuInfo responses in arrival order. Upload and submission pair
	 * picture i with entry i, so at least two entries must exist before an upload starts.
	 */
	private ArrayList<YGQiNiu> qiniuList = new ArrayList<YGQiNiu>();
	private final CountDownLatch signal = new CountDownLatch(1);
	private HashMap<String,String> map =new HashMap<String, String>();


	/**
	 * Registered in onResume and unregistered in onPause, so it sees connectivity changes only
	 * while the screen is in the foreground.
	 */
	private NetWorkChangeReceiver netReciver = new NetWorkChangeReceiver(this);

	@Override
	protected int getLayoutID() {
		return R.layout.activity_add_insurance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initView();
		initData();
	}

	private void initTitle() {
		if (TYPE_EDITINSURANCE.equals(type)) {
			navigationBar.setTitle(mContext.getResources().getString(R.string.yg_baoxian_baodan));
			navigationBar.showBackButton();
		} else {
			navigationBar.setTitle(mContext.getResources().getString(R.string.yg_baoxian_baodan));
			navigationBar.showBackButton();
		}
	}

	private void initView() {
		Res.init(this);
		insurance_phone_edt = (EditText) findViewById(R.id.insurance_phone_edt);
		birthdaytext = (TextView) findViewById(R.id.birthdaytext);
		add_bt = (Button) findViewById(R.id.add_bt);
		picture_up_iv = (ImageView) findViewById(R.id.picture_up_iv);
		picture_back_iv = (ImageView) findViewById(R.id.picture_back_iv);
		up_del_iv = (ImageView) findViewById(R.id.up_del_iv);
		back_del_iv = (ImageView) findViewById(R.id.back_del_iv);
		birthdaytext.setOnClickListener(this);
		add_bt.setOnClickListener(this);
		picture_up_iv.setOnClickListener(this);
		picture_back_iv.setOnClickListener(this);
		up_del_iv.setOnClickListener(this);
		back_del_iv.setOnClickListener(this);
		
		// Prefills the phone field from the logged-in user when a number is known. The field stays
		// editable and is validated again on submit.
		YGUser user = ValmevexApplication.getApplication().getYgUser();
		if (user!=null && !TextUtils.isEmpty(user.phoneNumber)) {
			insurance_phone_edt.setText(ValmevexApplication.getApplication().getYgUser().phoneNumber);
		}
	}

	private void initData() {
		// Extras set by the caller. type picks between the POST and PUT paths at submit time.
		// name, outLimit and inLimit are sent only on the edit path, and only when non-empty.
		type = getIntent().getStringExtra("type");
		name = getIntent().getStringExtra("name");
		outLimit = getIntent().getStringExtra("outLimit");
		inLimit = getIntent().getStringExtra("inLimit");
		if (staticItem != null) {
			item = staticItem;
			staticItem = null;
		}
		pictures = new HashMap<String, ImageItem>();

		/******* 获取七牛签名地址 *******/
		for (int i = 0; i < 2; i++) {
			// Two requests are sent because a card has two sides, and each upload needs its own
			// key and token.
			getQiNiuInfo();
		}

		// The popup has a background drawable and is focusable and outside-touchable, so touches
		// outside it or the back key can close it. Each close path also clears the slide-in
		// animation started when it opened.
		pop = new PopupWindow(mContext);
		View view = getLayoutInflater().inflate(R.layout.item_popupwindows, null);

		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);

		RelativeLayout parent = (RelativeLayout) view.findViewById(R.id.parent);
		Button chose_take_btn = (Button) view.findViewById(R.id.chose_take_btn);
		Button chose_pick_btn = (Button) view.findViewById(R.id.chose_pick_btn);
		Button bt_cancel_btn = (Button) view.findViewById(R.id.bt_cancel_btn);

		parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		chose_take_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photo();
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		chose_pick_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT < 19) {
					intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
				} else {
					intent = new Intent(Intent.ACTION_PICK, Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
				}

				// The literal codes 3 and 4 equal PICK_FROM_FILE_UP and PICK_FROM_FILE_BACK, so
				// the result lands on the side chosen by isUp.
				if (isUp) {
					startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.yg_seclet_photo)), 3);
				} else {
					startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.yg_seclet_photo)), 4);
				}
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}

	// 获取七牛地址
	public void getQiNiuInfo() {
		// Sends a GET to /upload/request with prefix media-record. On success the "data" field is
		// parsed into a YGQiNiu and appended to qiniuList. A JSON error is only printed, so that
		// call adds no entry.
		showProgressDialog();
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("prefix", "media-record");
		new GETTRequest("/upload/request", params, new HTTPResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				super.onErrorResponse(error);
			}

			@Override
			public void onSuccess(String response) {
				hideProgressDialog();
				if (response != null) {
					try {
						JSONObject o = new JSONObject(response);
						String info = o.getString("data");
						Gson gson = new Gson();
						YGQiNiu qiniu = gson.fromJson(info, new TypeToken<YGQiNiu>() {
						}.getType());
						qiniuList.add(qiniu);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public String getString(String string) {
		String result = null;
		if (string == null) {
			result = "";
		} else {
			for (int i = string.length() - 1; i > 0; i--) {
				string.charAt(i);
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The camera writes to the file path stored in fileName by photo(), so this case decodes
		// from fileName rather than from the result intent. The previous front bitmap is recycled
		// before it is replaced.
		case TAKE_PICTURE_UP: // 拍照上传
			if (resultCode == Activity.RESULT_OK) {
				if (up != null && up.bitmap != null) {
					up.bitmap.recycle();
				}
				
				// The shared map is cleared and refilled, and then the same event is reported to
				// both analytics services on every successful camera result.
				map.clear();
				map.put("Upload_Insure", "Upload_Insure");
				MobclickAgent.onEvent(mContext, "Insure_Mine", map);
				StatService.onEvent(mContext, "Insure_Mine", "拍照上传");

				up = new ImageItem();
				up.setBitmap(ImageFactory.ratio(fileName, 2048f, 2048f));
				up.setImagePath(fileName);

				pictures.put(UP_PICTURE, up);

				picture_up_iv.setImageBitmap(up.getBitmap());
				up_del_iv.setVisibility(View.VISIBLE);
			}
			break;
		case TAKE_PICTURE_BACK: // 拍照上传
			if (resultCode == Activity.RESULT_OK) {
				if (back != null && back.bitmap != null) {
					back.bitmap.recycle();
				}
				
				map.clear();
				map.put("Upload_Insure", "Upload_Insure");
				MobclickAgent.onEvent(mContext, "Insure_Mine", map);
				StatService.onEvent(mContext, "Insure_Mine", "拍照上传");
				
				back = new ImageItem();
				back.setBitmap(ImageFactory.ratio(fileName, 2048f, 2048f));
				back.setImagePath(fileName);

				pictures.put(BACK_PICTURE, back);

				picture_back_iv.setImageBitmap(back.getBitmap());
				back_del_iv.setVisibility(View.VISIBLE);
			}
			break;
		case PICK_FROM_FILE_UP: // 上传正面
			// A cancelled gallery pick returns no data and leaves the current front image
			// unchanged. The content type must be non-empty and contain "image/" before decoding
			// is tried.
			if (data != null) {
				Uri uri = data.getData();
				String type = mContext.getContentResolver().getType(uri);
				if (!TextUtils.isEmpty(type) && type.contains("image/")) {
					if (!ImageFactory.isGood(mContext, uri)) {
						ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_exception));
						return;
					}

					try {
						// Decoding happens before the old bitmap is recycled, so a failed decode
						// (IOException) keeps the previous picture shown. Gallery images get no
						// image path, only a bitmap.
						Bitmap bitmap = ImageFactory.ratio(getContentResolver(), uri, 2048f, 2048f);
						if (up != null && up.bitmap != null) {
							up.bitmap.recycle();
						}
						up = new ImageItem();
						up.setBitmap(bitmap);
						pictures.put(UP_PICTURE, up);
						picture_up_iv.setImageBitmap(up.getBitmap());
						up_del_iv.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						e.printStackTrace();
						ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_exception));
					}
				} else {
					ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_unknow_exception));
				}
			}

			break;
		case PICK_FROM_FILE_BACK: // 上传反面
			if (data != null) {
				Uri uri = data.getData();
				String type = mContext.getContentResolver().getType(uri);
				if (!TextUtils.isEmpty(type) && type.contains("image/")) {
					if (!ImageFactory.isGood(mContext, uri)) {
						ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_exception));
						return;
					}
					try {
						Bitmap bitmap = ImageFactory.ratio(getContentResolver(), uri, 2048f, 2048f);
						if (back != null && back.bitmap != null) {
							back.bitmap.recycle();
						}
						back = new ImageItem();
						back.setBitmap(bitmap);
						pictures.put(BACK_PICTURE, back);
						picture_back_iv.setImageBitmap(back.getBitmap());
						back_del_iv.setVisibility(View.VISIBLE);
					} catch (IOException e) {
						e.printStackTrace();
						ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_exception));
					}
				} else {
					ToastUtils.show(mContext, mContext.getResources().getString(R.string.photo_picture_unknow_exception));
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.birthdaytext: // 出生日期
			// Month 0 is January in GregorianCalendar, so this is 1 January 1900. It is passed to
			// the date dialog together with the current date. The chosen date is written as text,
			// and the submit check compares that text with a placeholder.
			Calendar calendar = new GregorianCalendar(1900,0,1);
			DialogFactory.showChooseDateDialog(mContext,calendar.getTime(), new Date(), new Date(),
					new DialogFactory.OnChooseDateListener() {

						@Override
						public void chooseDate(Date date) {
							birthdaytext.setText(DateUtils.dateFormatY_M_D(date));
							birthdaytext.setTextColor(getResources().getColor(R.color.common_content_color));

						}
					});
			break;
		case R.id.picture_up_iv: // 拍照上传
			// Hides the keyboard first so that the popup, anchored to the bottom of the decor
			// view, is not covered.
			isUp = true;
			hideSoftKeyboard();
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
			pop.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

			break;
		// Only the map entry and the view are reset. The up field still points at the old
		// ImageItem, whose bitmap is recycled when the next front photo arrives.
		case R.id.up_del_iv:
			up_del_iv.setVisibility(View.GONE);
			picture_up_iv.setImageResource(R.drawable.ic_insurance_up);
			pictures.remove(UP_PICTURE);
			break;
		case R.id.picture_back_iv: // 拍照上传
			isUp = false;
			hideSoftKeyboard();
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.activity_translate_in));
			pop.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

			break;

		case R.id.back_del_iv:
			back_del_iv.setVisibility(View.GONE);
			picture_back_iv.setImageResource(R.drawable.ic_insurance_back);
			pictures.remove(BACK_PICTURE);
			break;

		case R.id.add_bt: // 提交信息
			// A birthday that was never picked still shows the yg_chooose placeholder text, and
			// that text is what this check compares against.
			if (mContext.getResources().getString(R.string.yg_chooose).equals(birthdaytext.getText().toString().trim())) {
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_your_birth_date));
				return;
			}
			if (TextUtils.isEmpty(insurance_phone_edt.getText().toString().trim())) {
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_phone));
				return;
			}
			if (!StringsUtils.verifyPhoneNum(insurance_phone_edt.getText().toString().trim())){
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_phone_errors));
				return;
			}
			// Checks run in order (network, then front, then back), and each failure shows a
			// warning and stops. With both photos present the list holds exactly front then back,
			// matching qiniuList indices 0 and 1.
			if (pictures.values().size() > 0) {
				if (!NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					ToastUtils.showNetFail(mContext);
					return;
				}

				// 避免重复提交时图片被重复加入
				Bimp.tempSelectBitmap.clear();
				if (pictures.get(UP_PICTURE) != null) {
					Bimp.tempSelectBitmap.add(pictures.get(UP_PICTURE));
				} else {
					ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_upload_insurance_obverse));
					return;
				}
				if (pictures.get(BACK_PICTURE) != null) {
					Bimp.tempSelectBitmap.add(pictures.get(BACK_PICTURE));
				} else {
					ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_upload_insurance_reverse));
					return;
				}
				
				// With fewer than two key/token entries received so far, the click ends here with
				// no upload and no message.
				if (qiniuList != null && qiniuList.size() >= 2) {
					new UploadImage().execute();
				}
			} else {
				ToastUtils.showWarning(mContext, mContext.getResources().getString(R.string.yg_upload_insurance));
			}
			break;
		}
	}

	public void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Photos are saved under SDPATH + "insurance/". clearData later wipes that directory
		// through deletImage. A failure to create it is only printed.
		if (!FileUtils.isFileExist("insurance/")) {
			try {
				FileUtils.createSDDir("insurance/");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The current time in milliseconds names each capture, so each new photo gets its own .JPG
		// file.
		String filename = String.valueOf(System.currentTimeMillis());

		String filepath = FileUtils.SDPATH + "insurance/" + filename + ".JPG";

		Uri uri = Uri.fromFile(new File(filepath));
		// Stored on the activity because onActivityResult reads this path to load the captured
		// image.
		fileName = filepath;

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// The camera result code follows isUp, just as the gallery branch does.
		if (isUp) {
			startActivityForResult(intent, TAKE_PICTURE_UP);
		} else {
			startActivityForResult(intent, TAKE_PICTURE_BACK);
		}
	}

	/**
	 * 进度条监听
	 */
	public interface ProgressListener {

		public void updateprogress(Integer progress);
	}

	class UploadImage extends AsyncTask<String, Integer, Integer> {

		ProgressDialog pd;
		int perc = 0;

		@Override
		protected void onPreExecute() {
			// The progress maximum is 100, as the published progress is a mean over the pictures.
			progressUpload = new ProgressUpload(mContext, 100);
			progressUpload.setCancelable(false);
			progressUpload.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressUpload.setProgressBar(values[0]);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// percList holds one completion fraction per picture, and doneCount counts successful
			// completions. Both are final locals shared by the Qiniu callbacks, which run after
			// this loop has returned.
			final ArrayList<Double> percList = new ArrayList<Double>();
			final AtomicInteger doneCount = new AtomicInteger();
			for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
				percList.add(0d);

				final int index = i;

				byte[] b = null;

				try {
					b = ImageFactory.getBitmapByte(Bimp.tempSelectBitmap.get(i).getBitmap());
				} catch (Exception e) {
					ToastUtils.show(mContext, getResources().getString(R.string.yg_upload_exception));
					break;
				}

				// Only the progress handler is given to the upload options. The other option
				// arguments are null or false.
				UploadOptions options = new UploadOptions(null, null, false, new UpProgressHandler() {

					@Override
					public void progress(String key, double percent) {
						// Progress is the mean of all entries added so far. For example, with two
						// pictures at 1.0 and 0.5 the sum is 1.5, the mean 0.75 and the published
						// value 75.
						percList.set(index, percent);
						double p = 0;
						double ps = 0;
						for (double d : percList) {
							ps += d;
						}
						p = ps / (double) percList.size();

						final int progress = (int) (p * 100);

						// The Qiniu callback posts to the UI thread, which then calls
						// publishProgress, and onProgressUpdate moves the ProgressUpload bar.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								publishProgress(progress);

							}
						});

					}
				}, null);

				// A new UploadManager is created per picture. Picture i is sent as raw bytes under
				// qiniuList entry i's key and token.
				uploadManager = new UploadManager();

				uploadManager.put(b, qiniuList.get(i).key, qiniuList.get(i).token, new UpCompletionHandler() {

					@Override
					public void complete(final String key, ResponseInfo info, JSONObject arg2) {
						// A non-200 status from any upload dismisses the progress dialog and shows
						// an error. doneCount then never reaches the list size, so no submission
						// follows.
						if (info.statusCode == 200) {

							// The submission starts once every picture's upload has completed
							// with status 200.
							if (doneCount.incrementAndGet() == Bimp.tempSelectBitmap.size()) {

								AddInsuranceCardActivity.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										addInsuranceItem(Bimp.tempSelectBitmap.size() - 1);
									}
								});
							}

						} else {
							AddInsuranceCardActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressUpload.dismiss();
									ToastUtils.show(mContext, getResources().getString(R.string.yg_upload_exception));
								}
							});
						}

					}
				}, options);
			}
			return perc;
		}

		@Override
		protected void onPostExecute(Integer perc) {

		}
	}

	// 保单上传提交
	private void addInsuranceItem(final int index) {
		HTTPRequestParams params = new HTTPRequestParams();

		Map<String, Object> values = new HashMap<String, Object>();

		StringBuilder sb = new StringBuilder("");
		ArrayList<String> list = new ArrayList<String>();
		// Collects the Qiniu keys of the first N entries, where N is the number of uploaded
		// pictures. The same keys go out as a comma-joined string for POST or as a list for PUT.
		for (int j = 0; j < Bimp.tempSelectBitmap.size(); j++) {
			sb.append(qiniuList.get(j).key + ",");
			list.add(qiniuList.get(j).key);
		}
		// On the edit path the PUT request replaces the POST. The progress dialog and the temp
		// list are then left to updateInsureItem's listener and the later cleanup.
		if (TYPE_EDITINSURANCE.equals(type)) {
			updateInsureItem(list);
		} else {
			values.put("phoneNumber", insurance_phone_edt.getText().toString().trim());
			String images = sb.toString();
			// Drops the trailing comma. For example, keys k1 and k2 build "k1,k2," and become
			// "k1,k2". This relies on at least one key being present.
			values.put("images",
					images.substring(0, images.lastIndexOf(",")));
			values.put("birthday", birthdaytext.getText().toString());

			new POSTRequest("/insuranceItems", params, values, new HTTPResponseListener<YGInsuranceItem>() {
				@Override
				public void onSuccess(YGInsuranceItem response) {
					// The caller passes size - 1, so on success this holds while the temp list is
					// unchanged. The screen then reports success, clears images and caches, stores
					// the response statically, and finishes with RESULT_OK.
					if (index == Bimp.tempSelectBitmap.size() - 1) {
						progressUpload.dismiss();
						ToastUtils.showSuccess(mContext, mContext.getResources().getString(R.string.save_success));
						clearData();
						// 将该条保单保存至static
						StaticScheduleUtils.saveInsuranceItem(response);
						AddInsuranceCardActivity.this.setResult(Activity.RESULT_OK);
						finish();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					progressUpload.dismiss();
					// Clears the selection after a failed POST, so the next submit rebuilds the
					// list from the pictures map.
					Bimp.tempSelectBitmap.clear();
				}
			});
		}
	}

	/**
	 * Runs after a successful POST, on back-key exit and in onDestroy. It deletes the saved camera
	 * files, resets Bimp.max, recycles every bitmap still in the temp list and empties it.
	 */
	private void clearData() {
		deletImage();
		
		Bimp.max = 0;
		if (Bimp.tempSelectBitmap.size() > 0) {
			for (ImageItem imageItem : Bimp.tempSelectBitmap) {
				if (imageItem.bitmap != null) {
					imageItem.bitmap.recycle();
				}
			}
		}
		Bimp.tempSelectBitmap.clear();
		
	}
	
	private void deletImage() {
		DataCleanManager.cleanCustomCache(FileUtils.SDPATH + "insurance/");
	}

	/**
	 * 【修改保单】请求服务器更新保单信息
	 */
	private void updateInsureItem(ArrayList<String> list) {
		// Sends the images as a list of keys, together with the current phone and birthday, and
		// sets status to "reviewing".
		Map<String, Object> updateinfo = new HashMap<String, Object>();

		updateinfo.put("images", list);
		updateinfo.put("phoneNumber", insurance_phone_edt.getText().toString().trim());
		updateinfo.put("birthday", birthdaytext.getText().toString());
		updateinfo.put("status", "reviewing");
		if (!TextUtils.isEmpty(name)) {
			updateinfo.put("fullName", name);
		}
		if (!TextUtils.isEmpty(outLimit)) {
			updateinfo.put("outLimit", outLimit);
		}
		if (!TextUtils.isEmpty(inLimit)) {
			updateinfo.put("inLimit", inLimit);
		}
		// The id of the item handed over through staticItem fills the :id path segment. On success
		// the screen finishes with RESULT_OK. On error only the progress dialog is dismissed.
		new PUTTRequest("/insuranceItems/:id", item.id, updateinfo, new HTTPResponseListener() {
			@Override
			public void onSuccess(Object response) {
				AddInsuranceCardActivity.this.setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				progressUpload.dismiss();
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so images and caches are cleared before finishing, and
		// the default handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			
			clearData();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private class NetWorkChangeReceiver extends BroadcastReceiver {
		private WeakReference<Activity> reference;

		public NetWorkChangeReceiver(Activity context) {
			reference = new WeakReference<Activity>(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignores anything but connectivity changes and does nothing once the activity has
			// been collected.
			if (TextUtils.isEmpty(action) || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}
			Activity activity = reference.get();
			if (activity == null) {
				return;
			}
			
			// Returns early once two or more key/token entries are held, so tokens are
			// re-requested only while the initial fetch is still short.
			if (qiniuList != null && qiniuList.size()>=2) {
				return;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// As soon as any network reports CONNECTED, two more token requests are sent and the
			// scan stops.
			NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
			for (NetworkInfo info : netInfos) {
				if (info.getState() == State.CONNECTED) {
					for (int i = 0; i < 2; i++) {
						getQiNiuInfo();
					}
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AddInsuranceCardActivity");
		MobclickAgent.onResume(this);
		StatService.onPageStart(this, mContext.getResources().getString(R.string.yg_baoxian_baodan));
		// Pairs with unregisterReceiver in onPause. The analytics page start and end calls are
		// paired the same way across the two callbacks.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReciver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AddInsuranceCardActivity");
		MobclickAgent.onPause(this);
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.yg_baoxian_baodan));
		unregisterReceiver(netReciver);
	}

	@Override
	protected void onDestroy() {
		// Cleans up before the superclass runs, so bitmaps and saved photos are released even when
		// the screen closes without the back key.
		clearData();
		super.onDestroy();
	}

}
