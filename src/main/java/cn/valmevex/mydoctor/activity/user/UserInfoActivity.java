/*
 * Shows the signed-in user's profile and lets the user edit the avatar, nickname, gender,
 * birthday, phone number, password and third-party account bindings. On each onResume the platform
 * icons are reset and the user is fetched from the server. The result flows through updateInfo,
 * which highlights bound platforms, saves the user locally and fills the views. Gender and
 * birthday edits change the shared ygUser and PUT it with updateUserInfo; the server's reply
 * replaces ygUser and refreshes the screen. The avatar path runs from the row click, which
 * requests upload credentials and opens a picker, through onActivityResult and doCrop to
 * setCropImg, which saves the cropped PNG and uploads it with the credentials from getQiNiuInfo,
 * so that request must have answered before the crop result arrives.
 */
package cn.valmevex.mydoctor.activity.user;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.BindOtherAccountActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.easemob.DemoHXSDKHelper;
import cn.valmevex.mydoctor.easemob.applib.controller.HXSDKHelper;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.PlatformTypeEnum;
import cn.valmevex.mydoctor.model.YGPassport;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.FileUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.ImageFactory;
import cn.valmevex.mydoctor.utils.LogUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.utils.tools.CommonUtils;
import cn.valmevex.mydoctor.utils.tools.CropOption;
import cn.valmevex.mydoctor.utils.tools.CropOptionAdapter;
import cn.valmevex.mydoctor.view.widget.CircleImageView;
import cn.valmevex.mydoctor.view.widget.DialogFactory;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnChooseDateListener;
import cn.valmevex.mydoctor.view.widget.DialogFactory.OnWhichListener;
import cn.valmevex.mydoctor.view.widget.ProgressUpload;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for every editable row; the rows are registered in addListener and
 * initView, and the phone row only in bindUserInfo.
 */
public class UserInfoActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Set to this in onCreate; the dialogs, toasts and resource lookups all read it, so they need
	 * onCreate to have run.
	 */
	private Context mContext;
	private LinearLayout ll_avatar;			//头像
	private LinearLayout ll_nick_name;		//昵称
	private LinearLayout ll_gender;			//性别
	private LinearLayout ll_birthday;		//生日
	private LinearLayout ll_phone_num;		//手机号
	private LinearLayout ll_change_pwd;		//修改密码
	/**
	 * Hidden and shown together with the change-password row, which bindUserInfo shows only when a
	 * phone number is present.
	 */
	private View v_below_change_pwd;		//修改密码下面的view
	private CircleImageView iv_user_avatar;	//头像
	private LinearLayout ll_other_account;	//第三方帐号绑定
	private TextView tv_nickname_value;		//昵称值
	private TextView tv_gender_value;		//性别值
	private TextView tv_phone_num_value;	//手机号值
	private TextView tv_birthday_value;		//出生日期值
	private ValmevexApplication valmevexApplication;
	/**
	 * Shared user state: read from the application in initData, replaced by every server reply,
	 * and edited in place by the gender and birthday handlers before being PUT.
	 */
	private YGUser ygUser;					//用户类
	private static final String EVENT_ID = "Information";
	/**
	 * Reused for every analytics event and cleared before each put, so each event carries exactly
	 * one entry.
	 */
	private HashMap<String, String> MobMap = new HashMap<String, String>();
	
	/**
	 * Target file for the camera capture and for the saved cropped PNG, which the upload task
	 * reads back; checkFile creates its parent directory.
	 */
	private String avatarPath = FileUtils.SDPATH + "user/" + "user_head.png";
	/**
	 * Request codes that onActivityResult switches on; the gallery branch for API 19 and up passes
	 * the literal 3, which equals PICK_FROM_FILE.
	 */
	private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    
    /**
     * Image that doCrop hands to the cropper: the avatarPath file after a camera capture, or the
     * picked content URI after a gallery pick.
     */
    private Uri imgUri;
    private Intent intent;
	
    /**
     * cdn, expectKey and token are filled by getQiNiuInfo; expectKey and token go to the upload
     * call, and cdn prefixes the returned key to form the avatar URL.
     */
    private String cdn;
    private String key = "";
    private String token;
    private String expectKey;
    private UploadManager uploadManager;
    /**
     * Response of the most recent upload, written in the completion callback.
     */
    private ResponseInfo info;
	private ProgressUpload progressUpload;
	/**
	 * Written by DateListener; month is zero-based as DatePicker delivers it, so it gets 1 added
	 * when the date string is built.
	 */
	private int year;				//年
    private int month;				//月
    private int day;				//日 
    
    private final CountDownLatch signal = new CountDownLatch(1);
    
    /**
     * Reset to their unbound drawables by setBindDefault and switched to the bound ones by
     * showBind3rd.
     */
    private ImageView ivWeChat;					//微信
    private ImageView ivQQ;						//QQ
    private ImageView ivSinaWeibo;				//新浪微博
    
    //修改头像
    private void changeAvatar() {
            // 显示选择对话框
            String dialog_title = mContext.getResources().getString(R.string.update_avatar);
            String camera_btn_title = mContext.getResources().getString(R.string.camera);
            String take_photo_btn_title = mContext.getResources().getString(R.string.take_photo);
            final String intent_title = mContext.getResources().getString(R.string.choose_intent);
            final String error_sdcard = mContext.getResources().getString(R.string.error_sdcard);
            // Two-button dialog: which 1 picks from the gallery and which 2 takes a photo; any
            // other value does nothing.
            DialogFactory.showChooseImageView(
            		mContext, 
            		dialog_title, 
            		camera_btn_title, 
            		take_photo_btn_title, 
            		new OnWhichListener() {
						@Override
						public void onConfirmClick(int which) {
                        switch (which) {
                        case 1:
							// Below API 19 a generic GET_CONTENT chooser is used; from 19 on,
							// ACTION_PICK on external images. Both paths return under
							// PICK_FROM_FILE.
							if (Build.VERSION.SDK_INT < 19) {
								intent = new Intent();
						        /* 开启Pictures画面Type设定为image */
						        intent.setType("image/*");
						        /* 使用Intent.ACTION_GET_CONTENT这个Action */
						        intent.setAction(Intent.ACTION_GET_CONTENT);
						        /* 取得相片后返回本画面 */
						        startActivityForResult(Intent.createChooser(intent, intent_title), PICK_FROM_FILE);
							} else {
								intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, intent_title), 3);
							}
                            break;
                        case 2: // 照相
                            // The camera writes its full image to avatarPath through EXTRA_OUTPUT;
                            // checkFile prepares the directory only when external storage is
                            // mounted.
                            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            	checkFile();
                            }
                            // Guard: with no path to write to, the camera is not started and an SD
                            // card error toast is shown instead.
                            if (StringUtils.isEmpty(avatarPath)) {
                                ToastUtils.show(mContext, error_sdcard);
                                return;
                            }
                            // doCrop's cancel handler compares imgUri against this same file URI
                            // to decide whether to delete the capture.
                            imgUri = Uri.fromFile(new File(avatarPath)); 
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                            startActivityForResult(intent, PICK_FROM_CAMERA);
                            break;
                        default:
                            break;
                        	}
                    }
            });
    }
    
    /**
     * 改变性别对话框
     */
    private void changeGender() {
    	// The dialog is given the current gender; which 1 stores true (shown as male in
    	// bindUserInfo) and any other choice stores false, then the whole user is PUT.
    	DialogFactory.showGenderView(mContext, ygUser.gender, new OnWhichListener() {
			@Override
			public void onConfirmClick(int which) {
				 if (which == 1) {
					   ygUser.gender = true;
		               updateUserInfo();
                    } else {
                       ygUser.gender = false;
		               updateUserInfo();
                    }
			}
		});
    }
    
    /**
     * 初始化控件
     */
    private void initView() {
    	ll_avatar = (LinearLayout) findViewById(R.id.ll_avatar);
    	ll_nick_name = (LinearLayout) findViewById(R.id.ll_nick_name);
    	ll_gender = (LinearLayout) findViewById(R.id.ll_gender);
    	ll_phone_num = (LinearLayout) findViewById(R.id.ll_phone_num);
    	ll_birthday = (LinearLayout) findViewById(R.id.ll_birthday);
    	ll_change_pwd = (LinearLayout) findViewById(R.id.ll_change_pwd);
    	v_below_change_pwd = findViewById(R.id.v_below_change_pwd);
    	// Hidden until bindUserInfo finds a phone number, because changing the password needs a
    	// phone-bound account.
    	ll_change_pwd.setVisibility(View.GONE);
    	v_below_change_pwd.setVisibility(View.GONE);
    	
    	iv_user_avatar = (CircleImageView) findViewById(R.id.iv_user_avatar);
    	tv_nickname_value = (TextView) findViewById(R.id.tv_nickname_value);
		tv_gender_value = (TextView) findViewById(R.id.tv_gender_value);
		tv_phone_num_value = (TextView) findViewById(R.id.tv_phone_num_value);
		tv_birthday_value = (TextView) findViewById(R.id.tv_birthday_value);
		
		// The third-party row gets its listener here rather than in addListener; it always opens
		// the binding screen.
		ll_other_account = (LinearLayout) findViewById(R.id.ll_other_account);
		ll_other_account.setOnClickListener(this);
		ivWeChat = (ImageView) findViewById(R.id.iv_wechat);
		ivQQ = (ImageView) findViewById(R.id.iv_qq);
		ivSinaWeibo = (ImageView) findViewById(R.id.iv_weibo);
    }
    
    
    /**
     * 添加事件监听
     */
    private void addListener() {
    	// The phone row is not registered here; bindUserInfo attaches it depending on the phone
    	// number and passports.
    	ll_avatar.setOnClickListener(this);
    	ll_nick_name.setOnClickListener(this);
    	ll_gender.setOnClickListener(this);
    	ll_birthday.setOnClickListener(this);
    	ll_change_pwd.setOnClickListener(this);
    }
    
    /* 裁剪 */
   private void doCrop() {
           final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
           // Implicit crop intent; the package manager query decides whether any installed app can
           // handle it.
           Intent intent = new Intent("com.android.camera.action.CROP");
           intent.setType("image/*");

           List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
           int size = list.size();
           // No crop handler installed: a toast is shown and the picked image is dropped.
           if (size == 0) {
                   ToastUtils.show(mContext, mContext.getResources().getString(R.string.error_choose_photo));
                   return;
           } else {
                   // Requests a 300x300 square, scaled crop with the bitmap returned in the result
                   // extras under "data", which setCropImg reads.
                   intent.setData(imgUri);
                   intent.putExtra("outputX", 300);
                   intent.putExtra("outputY", 300);
                   intent.putExtra("aspectX", 1);
                   intent.putExtra("aspectY", 1);
                   intent.putExtra("scale", true);
                   intent.putExtra("return-data", true);
                   // With exactly one handler the intent is pinned to that component and started
                   // directly; with several a chooser dialog is built.
                   if (size == 1) {
                           Intent i = new Intent(intent);
                           ResolveInfo res = list.get(0);
                           i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                           startActivityForResult(i, CROP_FROM_CAMERA);
                   } else {
                           // Each CropOption holds the app's label, icon and a copy of the crop
                           // intent pinned to that one activity.
                           for (ResolveInfo res : list) {
                                   final CropOption co = new CropOption();
                                   co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                                   co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                                   co.appIntent = new Intent(intent);
                                   co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                                   cropOptions.add(co);
                           }
                           CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
                           Builder builder = new Builder(this);

                           builder.setTitle(mContext.getResources().getString(R.string.choose_crop_app));
                           builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        	   public void onClick(DialogInterface dialog, int item) {
                        		   // The tapped item index matches the order of cropOptions, which
                        		   // follows the query result list.
                        		   startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                        	   }
                           });
                           builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                           // Cancelling the crop chooser deletes the photo the
                                           // camera took for it at avatarPath and clears imgUri;
                                           // an image picked from the gallery stays.
                                           if (imgUri != null) {
                                                   if (imgUri.equals(Uri.fromFile(new File(avatarPath)))) {
                                                           new File(avatarPath).delete();
                                                   }
                                                   imgUri = null;
                                           }
                                   }
                           });
                           AlertDialog alert = builder.create();
                           alert.show();
                   }
           }
   }
   
   /**
    * Asks the server for upload credentials under the "user" prefix; the reply arrives
    * asynchronously and only sets fields.
    */
   private void getQiNiuInfo() {
	   HTTPRequestParams reqParams = new HTTPRequestParams();
	   reqParams.addParameter("prefix", "user");
	   new GETTRequest("/upload/request", reqParams, "", new HTTPResponseListener() {
		
			@Override
			public void onSuccess(Object obj) {
				JSONObject dataJson = null;
				try {
					// The response body is parsed, then the "data" member is taken as text and
					// parsed again into the object holding cdn, key and token.
					dataJson = new JSONObject((String)obj);
					JSONObject dataObj = new JSONObject(dataJson.getString("data"));
					cdn = dataObj.getString("cdn");
					expectKey = dataObj.getString("key");
					token = dataObj.getString("token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	   
   }
   
   /**
    * Prepares avatarPath for writing: a directory at that path is deleted (File.delete only
    * removes empty directories), then the parent folders are created, e.g. the "user" folder under
    * SDPATH.
    */
   protected void checkFile() {
       File file = new File(avatarPath);
       if (file.exists()&&file.isDirectory()) {
               file.delete();
       }
       file = file.getParentFile();
       if (!file.exists()) {
               file.mkdirs();
       }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           switch (requestCode) {
           // After a successful capture, imgUri already points at avatarPath, so cropping can
           // start at once.
           case PICK_FROM_CAMERA: // 拍照
                   if (resultCode == RESULT_OK) {
                           doCrop();
                   }
                   break;
               case CROP_FROM_CAMERA: //裁剪图片
                   // The crop result is used whenever data is present; setCropImg then checks its
                   // extras.
                   if(data!=null){
                           setCropImg(data);
                   }
                   break;
           case PICK_FROM_FILE: //取得相片
                   if (data != null) {
                           String mimetype = "";
                           // The picked URI becomes imgUri, and its MIME type is first asked of
                           // the content resolver.
                           imgUri = data.getData();
                           mimetype=getContentResolver().getType(imgUri);
                           if(TextUtils.isEmpty(mimetype)||!mimetype.contains("image/")){
                              mimetype = data.getType();// 返回文件的MIME数据类型
                              //判断相片是否真实存在
                              File f = new File(imgUri.getPath());
                              if(!data.getScheme().equals("file") || TextUtils.isEmpty(mimetype) || !mimetype.contains("image/") || !f.exists()){
                                      ToastUtils.show(mContext, mContext.getResources().getString(R.string.image_file_not_exist));
                                      return;
                              }
                           }else{
                               // When the resolver reports an image type, ImageFactory.isGood
                               // checks the image before cropping.
                               final boolean isGood = ImageFactory.isGood(mContext, imgUri);
                               if (!isGood) {
                                      ToastUtils.show(mContext, mContext.getResources().getString(R.string.image_file_damage));
                                      return;
                              }
                           }
                           // Cropping starts only for RESULT_OK, after the checks above have
                           // passed.
                           if (resultCode == RESULT_OK) {
                                   doCrop();
                           }

                   }
                   break;
           }   
   }
    // 保存截取的图片
    private void setCropImg(Intent data) {
        // The cropped bitmap comes back in the extras under "data", since doCrop asked for
        // return-data.
        Bundle extras = data.getExtras(); 
        if (extras != null) {  
        	Bitmap sImage = extras.getParcelable("data"); 
        	// The PNG is written to avatarPath first because the upload task reads the file from
        	// that path.
        	saveBitmap(avatarPath, sImage);
        	// The same image is also sent as PNG bytes to the chat SDK's profile manager on a
        	// background thread.
        	uploadUserAvatar(Bitmap2Bytes(sImage));
            // The server upload runs only with a network connection; otherwise a network-failure
            // toast is shown.
            if (HttpRequestUtils.CheckNetWork()) {
                UploadImageCase uploadImageTask = new UploadImageCase();
                uploadImageTask.execute();
            } else {
            	ToastUtils.showNetFail(mContext);
            }
         }
    }
    
    /**
     * Runs the avatar upload: shows a progress dialog, starts the Qiniu put, and leaves dismissal
     * to the completion callback or to updateUserInfo.
     */
    class UploadImageCase extends AsyncTask<String, Integer, Integer> {
		
		@Override
	    protected void onPreExecute() {
			// The progress dialog is scaled to 100 and cannot be cancelled by the user, so it
			// stays up until updateUserInfo finishes or the upload fails.
			progressUpload = new ProgressUpload(mContext, 100);
			progressUpload.setCancelable(false);
			progressUpload.show();
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    }

	    @Override
	    protected Integer doInBackground(String... args) {
	    	
	    	// One-element list so the anonymous progress handler, which can only capture final
	    	// locals, can replace the latest percent.
	    	final List<Double> perByte = new ArrayList<Double>();
	    	perByte.add(0d);
	            String filepath = avatarPath;
	            // Only the progress handler is set; the other upload options are null or false.
	            UploadOptions opt = new UploadOptions(null, null, false, new UpProgressHandler() {
	                    public void progress(String key, double percent) {
	                    	perByte.set(0, percent);
	                    	Log.i("Percent", percent + "");
	                    }
	            }, null);
	            uploadManager = new UploadManager();
	            // put returns at once and the upload completes in the callback. The progress
	            // dialog opened in onPreExecute is dismissed by updateUserInfo's callbacks, or
	            // here when the upload fails.
	            uploadManager.put(filepath, expectKey, token, new UpCompletionHandler() {
	                    @Override
	                    public void complete(String key, ResponseInfo rinfo, JSONObject response) {
	                            // Keeps the response so isOK can decide between saving the new
	                            // avatar and reporting failure.
	                            info = rinfo;
	                            if (info.isOK()) {
	                            	com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(response.toString());
	                            	try {
										// The avatar URL joins cdn and the key from the upload
										// response, e.g. cdn "c" and key "user/a.png" give
										// "c/user/a.png"; the PUT then dismisses the dialog.
										ygUser.avatar = cdn + "/" + json.getString("key");
										updateUserInfo();
									} catch (com.alibaba.fastjson.JSONException e) {
										e.printStackTrace();
									}
	                                ToastUtils.showSuccess(mContext, "图片已上传");
	                            } else {
	                                   // On failure updateUserInfo never runs, so the dialog is
	                                   // dismissed here.
	                                   progressUpload.dismiss();
	                                   ToastUtils.show(mContext, mContext.getResources().getString(R.string.image_upload_fail));
	                            }
	                    }
	            }, opt);
	            // Returns right away; the upload outcome arrives only through the completion
	            // handler.
	            return null;
	    }
	    
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Moves the dialog's bar to the first value, on its 0 to 100 scale.
			progressUpload.setProgressBar(values[0]);
		}
	}
    
    /**
     * 更新用户信息
     */
    private void updateUserInfo() {
    	// PUTs the whole ygUser; on success the server's copy replaces ygUser and updateInfo
    	// refreshes the icons, the local copy and the views.
    	new PUTTRequest("/user", ygUser, new HTTPResponseListener<YGUser> () {

			@Override
			public void onSuccess(YGUser obj) {
				// The dialog exists only after an avatar upload has started; gender and birthday
				// edits reach here with it null or already dismissed.
				if (progressUpload != null && progressUpload.isShowing()) {
					progressUpload.dismiss();
				}
				ygUser = obj;
				updateInfo();
				ToastUtils.showSuccess(mContext, mContext.getResources().getString(R.string.update_data_success));
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// On error ygUser still holds the local edit that was sent, and only the progress
				// dialog is closed.
				super.onErrorResponse(error);
				if (progressUpload != null && progressUpload.isShowing()) {
					progressUpload.dismiss();
				}
			}
    	});
    }
    
    /**
     * Fetches the user by the id of the current ygUser, so initData must load ygUser before
     * calling this; the reply replaces ygUser and refreshes the screen.
     */
    private void getUserInfo() {
    	new GETTRequest(
    			"/user", ygUser.id, new HTTPResponseListener<YGUser> () {

				@Override
				public void onSuccess(YGUser obj) {
					ygUser = obj;
					LogUtils.E("UserInfoActivity", JSON.toJSON(obj));
					updateInfo();
				}
		 	});
    }
    
    /**
     * 绑定用户信息
     */
    public void bindUserInfo() {
    	// Truncates the nickname by display width: visible ASCII (codes 33 to 126) counts 1 and
    	// any other character, space included, counts 2. Once the width reaches 10, the first
    	// endIndex characters are shown with "...". For example "abcdefghijkl" shows
    	// "abcdefghij..." and seven CJK characters show the first five plus "...". An empty
    	// nickname leaves the old text.
    	if (!TextUtils.isEmpty(ygUser.nickName)) {
    		String nickName = ygUser.nickName;
	        int endIndex = 0;     // 截取的最后一个下标
			int length = 0;       // 当前数量
			for(int i = 0; i < ygUser.nickName.length(); ++i) {
				// setText runs on each pass, so the last pass decides; a name that stays under
				// width 10 is shown whole.
				if (length < 10) {                                              //  如果<10,则直接赋值
					if (nickName.charAt(i) > 32 && nickName.charAt(i) < 127) {  //  半角英文字符
						length++;
						endIndex++;
					} else {
						length+=2;
						endIndex++;
					}
					tv_nickname_value.setText(nickName);
				} else {                                                        //  超出长度则截断
					String nickNameSubString = nickName.substring(0, endIndex);  // 截取字符串
					tv_nickname_value.setText(nickNameSubString + "...");
				}
			}
    	}
    	// Gender is a three-state Boolean: null shows the not-filled text, true shows male and
    	// false shows female.
    	if (ygUser.gender == null) {
    		 tv_gender_value.setText(mContext.getResources().getString(R.string.no_fill));
    	} else if (ygUser.gender) {
    		tv_gender_value.setText(mContext.getResources().getString(R.string.male));
    	} else {
    		tv_gender_value.setText(mContext.getResources().getString(R.string.female));
    	}
    	// The literal string "null" is treated like a missing phone number.
    	if (!TextUtils.isEmpty(ygUser.phoneNumber) && !"null".equals(ygUser.phoneNumber)) {
    		String phoneNumber = ygUser.phoneNumber;
    		// All but the last four digits are masked, e.g. "13812345678" has 7 masked and shows
    		// as "*******5678"; four or fewer characters are shown as they are.
    		if (phoneNumber.length() > 4) {
	    		int count = phoneNumber.length() - 4;
	    		StringBuilder builder = new StringBuilder();
	    		for (int i = 0; i < count; i++) {
	    			builder.append("*");
	    		}
	    		String phoneNumberFake  = builder.toString();
	    		String phoneNumberReal = phoneNumber.substring(count, phoneNumber.length());
	    		tv_phone_num_value.setText(phoneNumberFake + phoneNumberReal);
    		} else {
    			tv_phone_num_value.setText(phoneNumber);
    		}
    		ll_change_pwd.setVisibility(View.VISIBLE);
        	v_below_change_pwd.setVisibility(View.VISIBLE);
        	// With a phone number the row is clickable only if at least one passport exists;
        	// without one it is always clickable so a number can be bound.
        	if (ygUser.passports != null && ygUser.passports.size() > 0) {
        		ll_phone_num.setOnClickListener(this);
        	}
    	} else {
    		ll_phone_num.setOnClickListener(this);
    			tv_phone_num_value.setText(getResources().getString(R.string.no_bind));
    			ll_change_pwd.setVisibility(View.GONE);
    	    	v_below_change_pwd.setVisibility(View.GONE);
    	}
    	
    	if (ygUser.birthday != null) {
    		// Shown as yyyy-MM-dd; a null birthday shows the not-filled text.
    		tv_birthday_value.setText(DateUtils.dateFormat(ygUser.birthday, "yyyy-MM-dd"));
    	} else {
    		tv_birthday_value.setText(mContext.getResources().getString(R.string.no_fill));
    	}
    	// The avatar is loaded only for a non-empty value other than "null"; otherwise the view
    	// keeps its current image.
    	if (ygUser.avatar != null && !TextUtils.isEmpty(ygUser.avatar) && !"null".equals(ygUser.avatar)) {
    		ImageLoader.INSTANCE.load(ygUser.avatar, iv_user_avatar);
    	}
    }
    
    
    public void updateLocalUserInfo(YGUser ygUser) {
    	// Persists the user through UserUtils; called from updateInfo after each server reply.
    	UserUtils.saveUser(ygUser);
    }
    
	private void initTitleBar() {
		navigationBar.setTitle(mContext.getResources().getString(R.string.setting_personal_info));
		navigationBar.showBackButton();
	}
	
	/**
	 * Starts from the application's cached user, which supplies the id, then refreshes it from the
	 * server.
	 */
	private void initData() {
		valmevexApplication = ValmevexApplication.getApplication();
		ygUser = valmevexApplication.getYgUser();
		getUserInfo();
	}
	
	protected int getLayoutID() {
		return R.layout.activity_user_info;
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the views and listeners are set up here; data loading is in onResume so the screen
		// refetches each time it returns from an edit screen.
		super.onCreate(savedInstanceState);
		mContext = this;
		
		initTitleBar();
		initView();
		addListener();
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Closes the Umeng and Baidu page-tracking sessions opened in onResume.
		MobclickAgent.onPause(this);
 		MobclickAgent.onPageEnd("UserInfoActivity");
		StatService.onPageEnd(this, mContext.getResources().getString(R.string.setting_personal_info));
	}
	
	@Override
    protected void onResume() {
        // Icons are reset before loading, because showBind3rd only switches bound platforms on and
        // would leave a stale highlight on one that is no longer bound.
        setBindDefault();   //需要先调用该默认
		initData();
        
        super.onResume();
		MobclickAgent.onResume(this);
   		MobclickAgent.onPageStart("UserInfoActivity");
   		StatService.onPageStart(this, mContext.getResources().getString(R.string.setting_personal_info));
	}

	
	@Override
	public void onClick(View v) {
		// Every row click needs a network connection; without one only the network-failure toast
		// is shown.
		if (HttpRequestUtils.CheckNetWork()) {
			switch (v.getId()) {
			case R.id.ll_avatar:	//修改头像
				// The avatar row also checks availability through NetWorkDetectionUtils before
				// going on.
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					MobMap.clear();
					MobMap.put("Avater_Mine", "Avater_Mine");
					MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
					StatService.onEvent(mContext, EVENT_ID, "头像");
					// Credentials are requested before the chooser opens so the reply can arrive
					// while the user picks and crops.
					getQiNiuInfo();
					changeAvatar();
				} else {
					ToastUtils.showNetFail(mContext);
				}
				break;
			case R.id.ll_nick_name:	//修改昵称
				// The current nickname is passed as the "username" extra; this screen shows any
				// change when onResume refetches the user.
				String username = ygUser.nickName;	//原来的昵称
	            MobMap.clear();
				MobMap.put("Nick_Name_Mine", "Nick_Name_Mine");
				MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
				StatService.onEvent(mContext, EVENT_ID, "昵称");
				Intent changeNameIntent = new Intent(UserInfoActivity.this, ChangeNameActivity.class);
	            changeNameIntent.putExtra("username", username);
				startActivity(changeNameIntent);
				break;
			case R.id.ll_gender:
				MobMap.clear();
				MobMap.put("Gender_Mine", "Gender_Mine");
				MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
				StatService.onEvent(mContext, EVENT_ID, "性别");
				changeGender();
				break;
			case R.id.ll_birthday:
				MobMap.clear();
                MobMap.put("Birthday_Mine", "Birthday_Mine");
				MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
				StatService.onEvent(mContext, EVENT_ID, "出生日期");
				
				Date shortDate = new Date();
		  		Date birthdayDate = ygUser.birthday;
		  		if (birthdayDate == null) {
		  			birthdayDate = shortDate;
		  		}
		  		// The date dialog allows 1900-01-01 to now and starts from the stored birthday,
		  		// which may be null.
		  		Calendar calendar = new GregorianCalendar(1900, 0, 1);
		  		DialogFactory.showChooseDateDialog(mContext, calendar.getTime(), new Date(), ygUser.birthday, new OnChooseDateListener() {
					
					@Override
					public void chooseDate(Date date) {
						// The chosen date is written into ygUser and the whole user is PUT.
						ygUser.birthday = date;
		                updateUserInfo();
					}
				});
				break;
			case R.id.ll_phone_num:
				MobMap.clear();
				MobMap.put("Phone_Mine", "Phone_Mine");
				MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
				StatService.onEvent(mContext, EVENT_ID, "手机号");
				// A user with passports and a phone number changes the bound number; anyone else
				// goes to binding a new number.
				if ((ygUser.passports != null && ygUser.passports.size() > 0) && !TextUtils.isEmpty(ygUser.phoneNumber)) {
					startActivity(new Intent(this, ChangeBindPhoneNumberActivity.class));
				} else {
					startActivity(new Intent(this, BindPhoneNumberActivity.class));
				}
				break;
			case R.id.ll_change_pwd:
				MobMap.clear();
				MobMap.put("PassWord_Mine", "PassWord_Mine");
				MobclickAgent.onEvent(mContext, EVENT_ID, MobMap);
				StatService.onEvent(mContext, EVENT_ID, "修改密码");
				startActivity(new Intent(this, ChangePwdActivity.class));
				break;
			case R.id.ll_other_account:		//第三方帐号
				StatService.onEvent(mContext, EVENT_ID, "第三方账号");
				Intent intent = new Intent(this, BindOtherAccountActivity.class);
				// The binding screen receives the whole user as JSON, serialized with time fields.
				intent.putExtra("userJsonStr", JSON.toJSONWithTime(ygUser));
				startActivity(intent);
				break;
			default:
				break;
			}
		} else {
			ToastUtils.showNetFail(mContext);
		}
	}
	
	/**
	 * Encodes as PNG; the quality value 100 has no effect because PNG is lossless.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    return baos.toByteArray();
	}
	
	/**
	 * Sends the avatar bytes through the chat SDK's user profile manager on a new thread, off the
	 * UI thread, since it is a network call.
	 */
	private void uploadUserAvatar(final byte avatarData[]) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String avatarUrl = ((DemoHXSDKHelper)HXSDKHelper.getInstance()).getUserProfileManager().uploadUserAvatar(avatarData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).start();
    }
	
	/**
	 * checkFile prepares the directory first; createNewFile does nothing when the file exists, and
	 * the stream then overwrites its contents.
	 */
	public void saveBitmap(String savePath, Bitmap bitmap) {
	    checkFile();
	    File f = new File(savePath);
	    FileOutputStream fOut = null;
	    try {
	        f.createNewFile();
	        fOut = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	    }catch (Exception e) {
	        // Write errors are printed and not rethrown, and the stream is closed in finally
	        // whether or not the write succeeded.
	        e.printStackTrace();
	    }finally {
	        if (fOut != null) {
	            try {
	                fOut.close();
	            }catch (IOException e) {
	                e.printStackTrace();
	            }
	        }	
	 	}
	}
	
	/**
	 * Builds a year-month-day string with month shifted to 1-based, e.g. 1990, 4, 7 gives
	 * "1990-5-7-", formats and parses it into the birthday, then PUTs the user.
	 */
	private OnDateSetListener DateListener =  new OnDateSetListener() {
		//更改日期为用户选择的日期并提交保存服务器
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			UserInfoActivity.this.year = year;
			UserInfoActivity.this.month = month;
			UserInfoActivity.this.day = day;
			
			String dateStr = CommonUtils.getFormatDateV2(UserInfoActivity.this.year + "-" + (UserInfoActivity.this.month + 1) + "-" + UserInfoActivity.this.day + "-");
			DateUtils.getDateFromStr(dateStr);
			ygUser.birthday = DateUtils.getDateFromStr(dateStr);
            updateUserInfo();
		}
	};
	
	/*
	 * 匹配第三方帐号
	 */
	protected void showBind3rd() {
		// Nothing to mark without a user or a passport list.
		if (ygUser == null || ygUser.passports == null) {
			return;
		}
		
		// Each passport's provider is compared with the three platform values; other providers are
		// ignored and repeats only set the same icon again.
		for (int i = 0; i < ygUser.passports.size(); i++) {
			YGPassport passport = ygUser.passports.get(i);
			if (passport.provider.equals(PlatformTypeEnum.Wechat.getValue())) {
				setWeChatBind();
			} else if (passport.provider.equals(PlatformTypeEnum.QQ.getValue())) {
				setQQBind();
			} else if (passport.provider.equals(PlatformTypeEnum.Weibo.getValue())) {
				setSinaWeiboBind();
			}
		}
			
	}
	
	private void setWeChatDefault() {
		ivWeChat.setBackgroundResource(R.drawable.icon_wechat_1);
	}
	private void setQQDefault() {
		ivQQ.setBackgroundResource(R.drawable.icon_qq_1);
	}
	private void setSinaWeiboDefault() {
		ivSinaWeibo.setBackgroundResource(R.drawable.icon_sinaweibo_1);
	}
	
	private void setWeChatBind() {
		ivWeChat.setBackgroundResource(R.drawable.icon_wechat_1_has);
	}
	private void setQQBind() {
		ivQQ.setBackgroundResource(R.drawable.icon_qq_1_has);
	}
	private void setSinaWeiboBind() {
		ivSinaWeibo.setBackgroundResource(R.drawable.icon_sinaweibo_1_has);
	}
	
	/**
	 * Puts all three platform icons back to their unbound drawables; onResume calls this before
	 * initData.
	 */
	private void setBindDefault() {
		setWeChatDefault();
		setQQDefault();
		setSinaWeiboDefault();
	}
	
	/**
	 * The icons are marked and the user saved first; the fields are filled through runOnUiThread,
	 * which runs at once when already on the UI thread.
	 */
	public void updateInfo() {
		showBind3rd();
		updateLocalUserInfo(ygUser);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bindUserInfo();
			}
		});
	}

}
