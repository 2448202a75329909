/*
 * Routes push messages from the Tencent push SDK to screens of the app. There are two entry
 * points, and both read the same JSON custom content: first a category key, then a model key. Text
 * messages arrive in onTextMessage and become a local notification, a direct screen launch, an
 * update check or an in-app broadcast. Taps on SDK-shown notifications arrive in
 * onNotifactionClickedResult and mostly end in starting a screen. Per-model dispatch lives in
 * checkMessage and checkNotificationMessage, which gate most targets on checkLogin. Intents
 * started while DeviceUtils.isRunning returns false carry a "type" extra set to
 * NotificationConfig.PUSH_TYPE.
 */
package cn.valmevex.mydoctor.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.AdvertiseActivity;
import cn.valmevex.mydoctor.activity.AppointmentsActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.MessageListActivity;
import cn.valmevex.mydoctor.activity.MyInsuranceActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.activity.weclass.WeClassDetailActivity;
import cn.valmevex.mydoctor.activity.weclass.WeClassMediaActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.configs.NotificationConfig;
import cn.valmevex.mydoctor.model.YGWkt;
import cn.valmevex.mydoctor.utils.DeviceUtils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class XGPushMessageReceiver extends XGPushBaseReceiver {

	/**
	 * Registration, unregistration, tag and showed callbacks have empty bodies, so their results
	 * are not acted on here.
	 */
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode,
			String tagName) {
		
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// The SDK callback arguments are dereferenced below, so a null from either ends handling
		// before any intent is built.
		if(context == null || message == null){
			return;
		}
		
		String title = message.getTitle();
		String content = message.getContent();
		String contentCustom= message.getCustomContent();
		// A missing title falls back to the app name, so the notification or broadcast built later
		// always has a title to show.
		if(TextUtils.isEmpty(title)){
			title = context.getResources().getString(R.string.app_name);
		}
		// Empty or missing custom content skips JSON parsing and goes straight to the title
		// broadcast at the end of the method.
		if(!TextUtils.isEmpty(contentCustom)){
			try {
				JSONObject customJson = new JSONObject(contentCustom);
				if(customJson.has(NotificationConfig.CATEGORY)){
					String category = customJson.getString(NotificationConfig.CATEGORY);
					// For example, custom content with the web category and a URL key opens
					// AdvertiseActivity at once, with no notification; the web category without a
					// URL opens the home screen.
					if(category.equals(NotificationConfig.CATEGORY_TYPE_WEB)){
						if(customJson.has(NotificationConfig.WEB_URL_KEY)){
							gotoWeb(context,title,customJson.getString(NotificationConfig.WEB_URL_KEY));
						}else{
							gotoHome(context);
						}
					}else if(category.equals(NotificationConfig.CATEGORY_TYPE_UPDATE)){
						//版本升级
						if(DeviceUtils.isRunning(context)){
							checkUpdate(context);
						}else{
							Intent uIntent = new Intent(context, HomeActivity.class);
							uIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(uIntent);
						}
					}else if(category.equals(NotificationConfig.CATEGORY_TYPE_MESSAGE)){
						checkMessage(customJson,context,title,content);
					}else{
						// An unrecognised category is reported to in-app listeners as a
						// MESSAGE_RECEIVE_ACTION broadcast carrying the title; no notification is
						// posted.
						Intent intent = new Intent(
								NotificationConfig.MESSAGE_RECEIVE_ACTION);
						intent.putExtra(
								NotificationConfig.MESSAGE_TYPE_MESSAGE,
								title);
						context.sendBroadcast(intent);
					}
				}else{
					// Without a category key, the content is still treated as a model-based
					// message.
					checkMessage(customJson,context,title,content);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed JSON (for example the text "abc") falls back to the same title
				// broadcast as an unknown category.
				Intent intent = new Intent(NotificationConfig.MESSAGE_RECEIVE_ACTION);
				intent.putExtra(NotificationConfig.MESSAGE_TYPE_MESSAGE,title);
				context.sendBroadcast(intent);
			}
		}else{
			Intent intent = new Intent(NotificationConfig.MESSAGE_RECEIVE_ACTION);
			intent.putExtra(NotificationConfig.MESSAGE_TYPE_MESSAGE,title);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * The contentCustom parameter receives the message content, not the JSON, and becomes the
	 * notification body. MODEL is tested before checkLogin, and && short-circuits, so the login
	 * screen opens only when a model key exists. With no model key, or no logged-in user, nothing
	 * else happens and no broadcast is sent.
	 */
	private void checkMessage(JSONObject customJson,Context context,String title,String contentCustom){
		try{
			if(customJson.has(NotificationConfig.MODEL) && checkLogin(context)){
				String modelType = customJson.getString(NotificationConfig.MODEL);
				// Appointment and insurance require MODEL_ID. Without it, the model matches none
				// of the later branches and ends in the title broadcast.
				if(modelType.equals(NotificationConfig.MODEL_TYPE_APPOINTMENT) && customJson.has(NotificationConfig.MODEL_ID)){
					//预约
					String appId = customJson.getString(NotificationConfig.MODEL_ID);
					Intent appIntent = new Intent(context,AppointmentsActivity.class);
					appIntent.putExtra("id", appId);
					if(!DeviceUtils.isRunning(context)){
						appIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
					}
					// Appointments are posted as a local notification, not launched; tapping it
					// opens AppointmentsActivity with the id.
					sendNotification(context, title, contentCustom, appIntent);
				}else if(modelType.equals(NotificationConfig.MODEL_TYPE_INSURANCE_ITEM) && customJson.has(NotificationConfig.MODEL_ID)){
					//保险
					String modelId = customJson.getString(NotificationConfig.MODEL_ID);
					Intent insureIntent = new Intent(context,MyInsuranceActivity.class);
					insureIntent.putExtra("id", modelId);
					sendNotification(context, title, contentCustom, insureIntent);
				}else if(modelType.equals(NotificationConfig.MODEL_TYPE_MEDICAL_RECORD)){
					//病种记录
					Intent mIntent = new Intent(context,MedicalRecordActivity.class);
					// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
					// non-activity context such as this receiver's. Medical records open
					// immediately, without a notification or an id.
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mIntent);
				}else if(modelType.equals(NotificationConfig.MODEL_TYPE_MESSAGE)){
					//消息
					if(customJson.has(NotificationConfig.WEB_URL_KEY)){
						//消息URL
						String webUrl = customJson.getString(NotificationConfig.WEB_URL_KEY);
						// Message models have three cases, checked in order: a URL opens the list
						// with url and title, else an id opens it with that id, else the plain
						// list.
						Intent webIntent = new Intent(context,MessageListActivity.class);
						webIntent.putExtra("url", webUrl);
						webIntent.putExtra("title", title);
						if(!DeviceUtils.isRunning(context)){
							webIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
						}
						sendNotification(context, title, contentCustom, webIntent);
					}else if(customJson.has(NotificationConfig.MODEL_ID)){
						String modelId =  customJson.getString(NotificationConfig.MODEL_ID);
						Intent messageIntent = new Intent(context,MessageListActivity.class);
						messageIntent.putExtra("id", modelId);
						if(!DeviceUtils.isRunning(context)){
							messageIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
						}
						// The id case both posts a notification and broadcasts the title, so a
						// screen already listening for MESSAGE_RECEIVE_ACTION hears of the message
						// too.
						sendNotification(context, title, contentCustom, messageIntent);

						//发送广播
						Intent intent = new Intent(
								NotificationConfig.MESSAGE_RECEIVE_ACTION);
						intent.putExtra(
								NotificationConfig.MESSAGE_TYPE_MESSAGE,
								title);
						context.sendBroadcast(intent);

					}else{
						//显示的消息列表
						Intent mIntent = new Intent(context,MessageListActivity.class);
						if(!DeviceUtils.isRunning(context)){
							mIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
						}
						sendNotification(context, title, contentCustom, mIntent);
					}
				}else{
					Intent intent = new Intent(
							NotificationConfig.MESSAGE_RECEIVE_ACTION);
					intent.putExtra(
							NotificationConfig.MESSAGE_TYPE_MESSAGE,
							title);
					context.sendBroadcast(intent);
				}
			}
		}catch(Exception e){
			// Any exception, including a runtime one thrown while building or starting intents,
			// ends in the same title broadcast.
			e.printStackTrace();
			Intent intent = new Intent(
					NotificationConfig.MESSAGE_RECEIVE_ACTION);
			intent.putExtra(
					NotificationConfig.MESSAGE_TYPE_MESSAGE,
					title);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Shared by the text and click paths. It starts AdvertiseActivity directly with title and URL,
	 * adding the push marker only when isRunning returns false.
	 */
	private void gotoWeb(Context context,String title,String webUrl){
		Intent webIntent = new Intent(context,AdvertiseActivity.class);
		webIntent.putExtra("title", title);
		webIntent.putExtra("url", webUrl);
		if(!DeviceUtils.isRunning(context)){
			webIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
		}
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(webIntent);
	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		// The click path differs from the text path on fallbacks: an unknown category, bad JSON or
		// empty custom content all open the home screen instead of broadcasting.
		if(context == null || message == null){
			return;
		}
		String title = message.getTitle();
		String contentCustom= message.getCustomContent();
		if(!TextUtils.isEmpty(contentCustom)){
			try{
				JSONObject customJson = new JSONObject(contentCustom);
				if(customJson.has(NotificationConfig.CATEGORY)){
					String category = customJson.getString(NotificationConfig.CATEGORY);
					if(category.equals(NotificationConfig.CATEGORY_TYPE_WEB)){
						if(customJson.has(NotificationConfig.WEB_URL_KEY)){
							gotoWeb(context,title,customJson.getString(NotificationConfig.WEB_URL_KEY));
						}else{
							gotoHome(context);
						}
					}else if(category.equals(NotificationConfig.CATEGORY_TYPE_UPDATE)){
						//版本升级
						if(DeviceUtils.isRunning(context)){
							checkUpdate(context);
						}else{
							Intent uIntent = new Intent(context, HomeActivity.class);
							uIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(uIntent);
						}
					}else if(category.equals(NotificationConfig.CATEGORY_TYPE_MESSAGE)){
						checkNotificationMessage(customJson,context,title);
					}else{
						gotoHome(context);
					}
				}else{
					checkNotificationMessage(customJson,context,title);
				}
			}catch(Exception e){
				e.printStackTrace();
				gotoHome(context);
			}
		}else{
			gotoHome(context);
		}
	}
	
	/**
	 * Click-side dispatch that starts activities directly instead of posting notifications. Class
	 * models with an id skip the login check; all other models go through checkLogin. A class
	 * model without MODEL_ID therefore reaches the login branch and, if a user exists, matches
	 * nothing and goes home. With no model key, nothing is started.
	 */
	private void checkNotificationMessage(JSONObject customJson,Context context,String title){
		try{
			if(customJson.has(NotificationConfig.MODEL)){
				String modelType = customJson.getString(NotificationConfig.MODEL);
				if(modelType.equals(NotificationConfig.MODEL_TYPE_WKT) && customJson.has(NotificationConfig.MODEL_ID)){
					//微课堂
					String modelId = customJson.getString(NotificationConfig.MODEL_ID);
					//获取课堂状态
					if(customJson.has(NotificationConfig.MODEL_TYPE_WKT_STATUS)){
						String status = customJson.getString(NotificationConfig.MODEL_TYPE_WKT_STATUS);
						// The status string is compared with the enum constants' toString values:
						// COMING opens the upcoming-class screen, FINISH opens the replay screen,
						// and any other value, or a missing status, opens the detail screen.
						if(status.equals(YGWkt.Status.COMING.toString())){
							goToWktComing(context, modelId);
						}else if(status.equals(YGWkt.Status.FINISH.toString())){
							goToWktReview(context, modelId);
						}else{
							goToWktDetail(context, modelId);
						}
					}else{
						goToWktDetail(context, modelId);
					}
				}else if(checkLogin(context)){
					// Reached only when checkLogin returned true. If it returned false, the login
					// screen has already been started and nothing else is launched.
					if(modelType.equals(NotificationConfig.MODEL_TYPE_APPOINTMENT) && customJson.has(NotificationConfig.MODEL_ID)){
						//预约
						String appId = customJson.getString(NotificationConfig.MODEL_ID);
						Intent appIntent = new Intent(context,AppointmentsActivity.class);
						appIntent.putExtra("id", appId);
						if(!DeviceUtils.isRunning(context)){
							appIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
						}
						appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(appIntent);
					}else if(modelType.equals(NotificationConfig.MODEL_TYPE_INSURANCE_ITEM) && customJson.has(NotificationConfig.MODEL_ID)){
						//保险
						Intent iIntent = new Intent(context,MyInsuranceActivity.class);
						// MODEL_ID must be present to match and is passed on as the id.
						iIntent.putExtra("id", customJson.getString(NotificationConfig.MODEL_ID));
						iIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(iIntent);
					}else if(modelType.equals(NotificationConfig.MODEL_TYPE_MEDICAL_RECORD)){
						//病种记录
						Intent mIntent = new Intent(context,MedicalRecordActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntent);
					}else if(modelType.equals(NotificationConfig.MODEL_TYPE_MESSAGE)){
						//消息
						if(customJson.has(NotificationConfig.WEB_URL_KEY)){
							//消息URL
							String webUrl = customJson.getString(NotificationConfig.WEB_URL_KEY);
							Intent webIntent = new Intent(context,MessageListActivity.class);
							webIntent.putExtra("url", webUrl);
							webIntent.putExtra("title", title);
							if(!DeviceUtils.isRunning(context)){
								webIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
							}
							webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(webIntent);
						}else if(customJson.has(NotificationConfig.MODEL_ID)){
							String modelId =  customJson.getString(NotificationConfig.MODEL_ID);
							Intent messageIntent = new Intent(context,MessageListActivity.class);
							messageIntent.putExtra("id", modelId);
							if(!DeviceUtils.isRunning(context)){
								messageIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
							}
							
							messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// After the list opens, the title is also broadcast, matching the
							// text-message id case.
							context.startActivity(messageIntent);

							//发送广播
							Intent intent = new Intent(
									NotificationConfig.MESSAGE_RECEIVE_ACTION);
							intent.putExtra(
									NotificationConfig.MESSAGE_TYPE_MESSAGE,
									title);
							context.sendBroadcast(intent);
						}else{
							//显示的消息列表
							Intent mIntent = new Intent(context,MessageListActivity.class);
							if(!DeviceUtils.isRunning(context)){
								mIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
							}
							mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(mIntent);
						}
					}else{
						// A logged-in user with an unrecognised model type is sent to the home
						// screen.
						gotoHome(context);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Exceptions, for example from getString or from starting an activity, end on the home
			// screen.
			gotoHome(context);
		}
	}
	
	//即将开始的课堂
	private void goToWktComing(Context context,String wktId){
		// Opens WeClassDetailActivity with wktDetailTypeKey 102. goToWktDetail uses 100 with the
		// same activity, while goToWktReview targets WeClassMediaActivity and passes no type key.
		Intent wktIntent = new Intent(context,WeClassDetailActivity.class);
		wktIntent.putExtra("wktId", wktId);
		wktIntent.putExtra("wktDetailTypeKey", 102);
		wktIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!DeviceUtils.isRunning(context)){
			wktIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
		}
		context.startActivity(wktIntent);
	}
	
	//课堂详情
	private void goToWktDetail(Context context,String wktId){
		// The default target for class pushes, used whenever the status is absent or is neither
		// COMING nor FINISH.
		Intent wktIntent = new Intent(context,WeClassDetailActivity.class);
		wktIntent.putExtra("wktId", wktId);
		wktIntent.putExtra("wktDetailTypeKey", 100);
		wktIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!DeviceUtils.isRunning(context)){
			wktIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
		}
		context.startActivity(wktIntent);
	}
	
	//已结束课堂的回看
	private void goToWktReview(Context context,String wktId){
		// Used for FINISH status; only the class id and the optional push marker are passed.
		Intent wktIntent = new Intent(context,WeClassMediaActivity.class);
		wktIntent.putExtra("wktId", wktId);
		wktIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(!DeviceUtils.isRunning(context)){
			wktIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
		}
		context.startActivity(wktIntent);
	}
	
	/**
	 * Returns true only when the application object's getYgUser is non-null. Otherwise, as a side
	 * effect, it starts LoginActivity (with the push marker when isRunning returns false) and
	 * returns false. Callers therefore skip their own launch on false.
	 */
	public boolean checkLogin(Context context){
		boolean isLogin = false;
		ValmevexApplication valmevexApplication = ValmevexApplication.getApplication();
		if(valmevexApplication.getYgUser() != null){
			isLogin = true;
		}else{
			Intent loginIntent = new Intent(context,LoginActivity.class);
			if(!DeviceUtils.isRunning(context)){
				loginIntent.putExtra("type",NotificationConfig.PUSH_TYPE);
			}
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(loginIntent);
		}
		return isLogin;
	}
	
	private void gotoHome(Context context){
		// Unlike the other launch helpers, the home screen is never given the push marker extra.
		Intent homeIntent = new Intent(context,HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(homeIntent);
	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult message) {
		
	}

	/**
	 * Called only while isRunning returns true. The agent is configured first so that the result
	 * reaches the listener below instead of an automatic popup, and forceUpdate then triggers the
	 * check itself.
	 */
	public void checkUpdate(final Context context){
		//设置友盟的更新参数,获取信鸽提供的信息时，不主动进行自动更新的检查查询
		UmengUpdateAgent.setUpdateCheckConfig(false);
		//不限于WiFi环境下更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		//关闭自动弹出更新提示
		UmengUpdateAgent.setUpdateAutoPopup(false);
		
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		    @Override
		    public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
		    	switch (updateStatus) {
		        // Only status 0 shows the update dialog; every other status is ignored with no
		        // message to the user.
		        case 0: // has update
		        	UmengUpdateAgent.showUpdateDialog(context, updateInfo);
		            break;
		        default:
		            break;
		    	}
		    }
		});
		UmengUpdateAgent.forceUpdate(context);
	}
	
	
	public void sendNotification(Context context,String titleString,String tickerText,Intent intent){
		// Posts a custom-layout notification whose tap launches the given intent. The intent gets
		// no FLAG_ACTIVITY_NEW_TASK here, because it is wrapped in a PendingIntent.
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal
		// intent (same target activity; extras do not count toward equality) has its extras
		// replaced by the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		
		// API level 20 and above get the dedicated notification logo; older levels use the
		// launcher icon.
		if(Build.VERSION.SDK_INT > 19){
			notification.icon = R.drawable.logo_notification;
		}else{
			notification.icon = R.drawable.ic_launcher;
		}
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_layout);
		// The expanded layout always shows the launcher icon, whatever status-bar icon was chosen
		// above.
		contentView.setImageViewResource(R.id.message_icon, R.drawable.ic_launcher);
		contentView.setTextViewText(R.id.message_title, titleString);
		contentView.setTextViewText(R.id.message_content, tickerText);
		notification.contentView = contentView;
		// The fixed id 1 means each new notification replaces the previous one. For example, an
		// appointment push followed by an insurance push leaves only the insurance notification
		// visible.
		notificationManager.notify(1, notification);
	}
}
