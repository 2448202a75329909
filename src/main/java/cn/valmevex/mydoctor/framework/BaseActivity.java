/*
 * Base activity for the app's screens that sets up each screen and watches for one broadcast about
 * medical records. On create it applies the saved language, inflates the subclass layout, finds
 * the navigation bar fragment, colours the status bar and registers a broadcast receiver, which
 * onPause removes and onResume puts back. When that broadcast reports records added on the server,
 * a dialog offers to delete or update them. Each choice sends HTTP requests, counts successes
 * against a target count, then closes the shared progress dialog and shows a result dialog. The
 * other members are helpers for animated visibility, dialogs, keyboard, fullscreen, orientation,
 * unit conversion, padding, margins, logging and starting activities.
 */
package cn.valmevex.mydoctor.framework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.fragment.NavigationBar;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses must implement getLayoutID. The helpers getRootViewGroup, listenKeyboard,
 * hideSystemBar and setRootBackground look up the view with id root in that layout. onCreate looks
 * up the fragment with id navigator. The activity is pushed to the application in onResume and
 * removed in onDestroy.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Duration in milliseconds used by aniamteToTranslate, animateToHide and animateToShow.
     * Subclasses may change it before starting an animation.
     */
    protected int defaultAnimationDuration = 200;
    protected LayoutInflater inflater;
    /**
     * checkUpdateCount counts successful update responses and targetCheckUpdateCount is the number
     * of requests in the batch. checkUpdateSuccess reports success once the count reaches the
     * target.
     */
    private int                   checkUpdateCount       = 0;
    private int                   targetCheckUpdateCount = 0;
    /**
     * The same pair for delete requests, read by checkRemoveSuccess.
     */
    private int                   checkRemoveCount       = 0;
    private int                   targetCheckRemoveCount = 0;
    /**
     * Null means no receiver is registered. onPause unregisters and clears it, and onResume
     * creates a new one when it is null.
     */
    private BroadcastReceiver   mBaseReceiver          = null;
    /**
     * One dialog shared by every showProgressDialog variant, each of which dismisses the previous
     * dialog before replacing it. hideProgressDialog clears it, and the update error path reads
     * that to show its failure dialog only once.
     */
    protected ProgressDialog    mProgressDialog        = null;
    protected NavigationBar        navigationBar;
    /**
     * Read by hideMenuItem and showMenuItem. Nothing in this class assigns it, so a subclass must
     * set it before those calls.
     */
    protected Menu actionsMenu;
    protected Context mContext;
    /**
     * Set by onKeyboardShow and onKeyboardHide, which only fire once listenKeyboard has been
     * called.
     */
    protected boolean isSoftKeyboardShown;
    @SuppressWarnings("rawtypes")
    static Map<String, Integer> RequestCodeMap;
    /**
     * Next code to hand out. Codes start at 1 and are never reused within a process.
     */
    static int LastRequestCode = 1;
    /**
     * Inflated on first use by onClickMoreMenuItem from getMoreActionMenuID and kept for later
     * toggles.
     */
    protected View subMenusView;
	
	/**
	 * 用于根据class生成requetCode
	 */
    @SuppressWarnings("rawtypes")
	public static int RequestCode(Class clazz) {
		// The map is created lazily here, and there is no locking around it.
		if (null == RequestCodeMap) {
			RequestCodeMap = new HashMap<String, Integer>();
		}

		// A class name seen for the first time takes the current counter value, then the counter
		// increments. For example, calls for A, B, then A return 1, 2, 1. Because the state is
		// static, codes follow the order of first calls in each process run.
		if (!RequestCodeMap.containsKey(clazz.getName())) {
			RequestCodeMap.put(clazz.getName(), LastRequestCode++);
		}

		int requestCode = RequestCodeMap.get(clazz.getName());

		Log.d("RequetCode", "Requet Code " + clazz.getName() + " --> " + requestCode);
		return requestCode;
	}

	/**
	 * Returns the size in portrait order: x is the shorter side and y the longer, whatever the
	 * current rotation. For example, 1920x1080 in landscape gives (1080, 1920).
	 */
	public static Point getWindowSize(BaseActivity ba) {
		int screenWidth = ba.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = ba.getWindowManager().getDefaultDisplay().getHeight();
		if (screenWidth > screenHeight) {
			return new Point(screenHeight, screenWidth);
		} else {
			return new Point(screenWidth, screenHeight);
		}
	}
	
	/**
	 *  删除所有保存在Server的新增病历
	 */
	private void removeAllServerAddMedicalRecord() {
		// One bulk request, so the target is 1. Resetting the counter makes checkRemoveSuccess
		// report after this single success. Unlike the other batch paths, no progress dialog is
		// shown here.
		checkRemoveCount       = 0;
		targetCheckRemoveCount = 1;
		HTTPRequestParams params = new HTTPRequestParams();
		params.addParameter("isPending", true);
		new DELETETRequest("/user/medicalRecord", params, new HTTPResponseListener<Object>() {
			
			@Override
			public void onSuccess(Object returnedObj) {
				// the device's copies go too, or the next sync posts them back as the user's own
				for (YGMedicalRecord record : MedicalRecordDAO.getMedicalRecords(ValmevexApplication.getApplication().getYgUser().id, "date", true)) {
					// Only local records whose isPending flag is set are deleted. The current
					// user's other records stay.
					if (record.isPending) MedicalRecordDAO.deleteMedicalRecord(record.id, null);
				}
				// Counted only after the local cleanup, so the success dialog follows both the
				// server and the device deletes.
				checkRemoveCount++;
				checkRemoveSuccess();
			}
			
			// A failure leaves the counter unchanged, so the success dialog cannot appear for this
			// request.
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				showRemoveToast(false);
			}				
		});
	}
	
	/**
	 *  删除保存在Server的新增病历
	 */
	private void removeServerAddMedicalRecord(List<String> serverAddMedicalRecordIDList) {
		// Both counters are reset so counts from an earlier batch cannot complete this one.
		checkRemoveCount       = 0;
		targetCheckRemoveCount = 0;
		// Non-cancelable progress dialog whose message comes from the given resource id.
		showProgressDialog(2131034666);
		// For a null or empty list the target stays 0, and checkRemoveSuccess reports success at
		// once.
		if (serverAddMedicalRecordIDList != null && serverAddMedicalRecordIDList.size() > 0) {
			// The target is set before any request is created. For example, with three IDs the
			// success dialog appears after the third success.
			targetCheckRemoveCount = serverAddMedicalRecordIDList.size();
			for (int i = 0; i < serverAddMedicalRecordIDList.size(); i++) {
				new DELETETRequest("/medicalRecords/:id", serverAddMedicalRecordIDList.get(i), 
						new HTTPResponseListener<Object>() {

					@Override
					public void onSuccess(Object returnedObj) {
						checkRemoveCount++;
						checkRemoveSuccess();
					}
					
					// There is no null guard here, so each failing delete closes the dialog and
					// shows its own failure dialog.
					public void onErrorResponse(VolleyError error) {
						hideProgressDialog();
						showRemoveToast(false);
					}					
				});
			}
		} else {
			checkRemoveSuccess();
		}
	}
	
	/**
	 * Needs mContext, which onCreate assigns before its call here. onResume calls this again only
	 * after onPause has cleared mBaseReceiver, so the receiver from onCreate is not registered
	 * twice.
	 */
	protected void createAndRegisterReceiver() {
		mBaseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("cn.valmevex.mydoctor.SERVER_ADD_MEDICAL_RECORD_BROADCAST_ACTION")) {
					// A missing extra defaults to 1. Only type 100 with the flag set leads to an
					// action, and every other type is ignored.
					int serviceType = intent.getIntExtra("service_type", 1);
					boolean hasServerAddMedicalRecord = intent.getBooleanExtra("has_server_add_medical_record", false);
					// May be null. The update path treats null like an empty list.
					ArrayList<String> serverAddMedicalRecordIDList = intent.getStringArrayListExtra("server_add_medical_record_id_list");

					switch (serviceType) {
						case 100:
							if (hasServerAddMedicalRecord) {
								showSynchronousServerAddMedicalRecordSuccess(serverAddMedicalRecordIDList);
							}
							break;
	
						default:
							break;
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		// Highest priority, so for an ordered broadcast this receiver runs before lower-priority
		// ones.
		intentFilter.setPriority(Integer.MAX_VALUE);		
		intentFilter.addAction("cn.valmevex.mydoctor.SERVER_ADD_MEDICAL_RECORD_BROADCAST_ACTION");
		// Delivery is limited to senders holding ValmevexConstants.PERMISSION_BROADCAST. The null
		// handler means onReceive runs on the main thread.
		mContext.registerReceiver(mBaseReceiver, intentFilter, ValmevexConstants.PERMISSION_BROADCAST, null);
	}
	
	/**
	 * Uses >= rather than ==, so a target of 0 reports success straight away.
	 */
	private void checkRemoveSuccess() {
		if (checkRemoveCount >= targetCheckRemoveCount) {
			hideProgressDialog();
			showRemoveToast(true);
		}
	}
	
	private void checkUpdateSuccess() {
		if (checkUpdateCount >= targetCheckUpdateCount) {
			hideProgressDialog();
			showUpdateToast(true);
		}
	}
	
	/**
	 * The title is empty. In the listener, which value 0 deletes and 1 updates; any other value
	 * does nothing.
	 */
	private void showSynchronousServerAddMedicalRecordSuccess(final List<String> serverAddMedicalRecordIDList) {
		String title 	     = "";
		String content 	     = mContext.getResources().getString(R.string.server_add_medical_record_item_login);
		String confirmString = mContext.getResources().getString(R.string.btn_delete);
		String cancelString  = mContext.getResources().getString(R.string.btn_update);

		DialogFactory.showCommDialog(mContext, title, content, confirmString, cancelString, false, new DialogFactory.OnWhichListener() {
			@Override
			public void onConfirmClick(int which) {
			    switch (which) {
			    case 0: 	// btn1_delete
			    	// The delete choice does not use the ID list. It sends one request for all
			    	// pending records on the server.
			    	removeAllServerAddMedicalRecord();
			    	break;
			    
			    case 1: 	// btn2_update
			    	updateAllMedicalRecord(serverAddMedicalRecordIDList);
			    	break;	    	
			    }
			}
		});
	}
	
	/**
	 *  更新所有保存在Server的新增病历
	 */
	private void updateAllMedicalRecord(List<String> serverAddMedicalRecordIDList) {
		// Each ID gets a PUT that sets isPending to false. Both counters are reset before the
		// batch.
		checkUpdateCount       = 0;
		targetCheckUpdateCount = 0;
		showProgressDialog(2131034666);
		if (serverAddMedicalRecordIDList != null && serverAddMedicalRecordIDList.size() > 0) {
			targetCheckUpdateCount = serverAddMedicalRecordIDList.size();
			for (int i = 0; i < serverAddMedicalRecordIDList.size(); i++) {
				// A fresh params object is built for each request, so no request shares parameters
				// with another.
				HTTPRequestParams params = new HTTPRequestParams();
				params.addParameter("isPending", false);
				new PUTTRequest("/user/medicalRecord/:id", serverAddMedicalRecordIDList.get(i), params, 
						new HTTPResponseListener<Object>() {

					@Override
					public void onSuccess(Object returnedObj) {
						checkUpdateCount++;
						checkUpdateSuccess();
					}
					
					public void onErrorResponse(VolleyError error) {
						// The first failure, while the dialog is showing, closes it and clears
						// mProgressDialog. Later failures then skip the failure dialog. With any
						// failure the success count stays below the target, so the success dialog
						// cannot follow.
						if (mProgressDialog != null) {
							hideProgressDialog();
							showUpdateToast(false);
						}
						super.onErrorResponse(error);
					}					
				});
			}
		} else {
			checkUpdateSuccess();
		}
	}

	/**
	 * The single confirm button sits on the negative slot. A null listener just dismisses the
	 * dialog.
	 */
	public void alert(String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setNegativeButton(R.string.dialog_btn_confirm, listener);
		builder.show();
	}

	@SuppressWarnings("deprecation")
	public void aniamteToTranslate(View v, int startX, int endX, int startY, int endY) {
		TranslateAnimation animationBack = new TranslateAnimation(startX, startX, startY, startY);
		animationBack.setFillAfter(true);
		v.startAnimation(animationBack);

		TranslateAnimation animation = new TranslateAnimation(startX, endX, startY, endY);
		animation.setDuration(defaultAnimationDuration);
		animation.setFillAfter(true);
		animation.setInterpolator(new LinearInterpolator());
		v.startAnimation(animation);
	}

	protected void animateToHide(final int viewId) {
		animateToHide(findViewById(viewId));
	}

	protected void animateToHide(final View v) {
		animateToHide(v, false);
	}

	/**
	 * A null view is ignored. The view is made visible and pinned at full alpha so the fade-out
	 * plays even if it was hidden. When the fade ends, the view becomes INVISIBLE if justInvisible
	 * is true and keeps its layout space, otherwise GONE.
	 */
	protected void animateToHide(final View v, final boolean justInvisible) {
		if (v == null) {
			return;
		}
		v.setVisibility(View.VISIBLE);
		AlphaAnimation animationBack = new AlphaAnimation(1f, 1f);
		animationBack.setFillAfter(true);
		v.startAnimation(animationBack);

		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(defaultAnimationDuration);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(justInvisible ? View.INVISIBLE : View.GONE);
			}
		});
		v.startAnimation(animation);
	}

	protected void animateToHideIfNeed(final int viewId) {
		animateToHideIfNeed(findViewById(viewId));
	}

	protected void animateToHideIfNeed(final View v) {
		// Only a VISIBLE view is faded. The view must be non-null, unlike with animateToHide.
		if (v.getVisibility() == View.VISIBLE) {
			animateToHide(v);
		}
	}

	protected void animateToShow(final int viewId) {
		animateToShow(findViewById(viewId));
	}

	/**
	 * There is no null check. The view starts pinned at alpha 0 so it does not flash at full
	 * opacity before the fade-in.
	 */
	protected void animateToShow(final View v) {
		v.setVisibility(View.VISIBLE);
		AlphaAnimation animationBack = new AlphaAnimation(0f, 0f);
		animationBack.setFillAfter(true);
		v.startAnimation(animationBack);

		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(defaultAnimationDuration);
		animation.setInterpolator(new LinearInterpolator());
		v.startAnimation(animation);
	}

	protected void animateToShowIfNeed(final int viewId) {
		animateToShowIfNeed(findViewById(viewId));
	}

	protected void animateToShowIfNeed(final View v) {
		// Only GONE views are faded in. An INVISIBLE view is left as it is.
		if (v.getVisibility() == View.GONE) {
			animateToShow(v);
		}
	}

	/**
	 * Both INVISIBLE and GONE count as hidden, so either one is faded in.
	 */
	protected void animateToggleVisible(int viewId) {
		View v = findViewById(viewId);
		if (v != null) {
			if (v.getVisibility() == View.VISIBLE) {
				animateToHide(viewId);
			} else {
				animateToShow(viewId);
			}
		}
	}

	/**
	 * Confirm is on the negative slot and runs the listener. Cancel is on the positive slot with
	 * no listener, so it only dismisses. Returns the dialog that is shown.
	 */
	protected AlertDialog confirm(String title, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setNegativeButton(R.string.dialog_btn_confirm, listener);
		builder.setPositiveButton(R.string.dialog_btn_cancel, null);
		return builder.show();
	}

	/**
	 * Always posts, so the runnable runs later even when called on the main thread.
	 */
	protected void doTaskOnMainThread(Runnable runnable) {
		new Handler(getMainLooper()).post(runnable);
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5.
	 */
	public int dpToPx(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Clears the force-not-fullscreen flag first so FLAG_FULLSCREEN takes effect. exitFullscreen
	 * does the reverse.
	 */
	public void enterFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void exitFullscreen() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	protected Context getContext() {
		return this;
	}

	/**
	 * Passed to setContentView in onCreate.
	 */
	protected abstract int getLayoutID();

	protected int getMenuID() {
		return 0;
	}

	/**
	 * A subclass must return a real layout id before onClickMoreMenuItem is used, since that id is
	 * inflated there.
	 */
	protected int getMoreActionMenuID() {
		return 0;
	}

	protected ViewGroup getRootViewGroup() {
		return (ViewGroup) findViewById(R.id.root);
	}

	/**
	 * Finds the natural orientation by combining the rotation with the current width and height.
	 * For example, a phone rotated 90 degrees is wider than tall, so it takes the first branch and
	 * gets LANDSCAPE. A tablet at rotation 90 is taller than wide, so it takes the else branch and
	 * gets PORTRAIT. A square display falls into the else branch.
	 */
	protected int getScreenOrientation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width
				|| (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return orientation;
	}

	/**
	 * Returns null, not an empty string, when the field or its text is null.
	 */
	protected String getText(EditText editText) {
		if (editText != null && editText.getText() != null) {
			return editText.getText().toString();
		}
		return null;
	}

	protected Point getWindowSize() {
		return getWindowSize(this);
	}

	/**
	 * Needs a non-null view. Its window token tells the input method which window to hide the
	 * keyboard from.
	 */
	public void hideKeyBoard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Moves the item into the overflow menu. actionsMenu must be set and must contain the item.
	 */
	protected void hideMenuItem(int menuItemId) {
		actionsMenu.findItem(menuItemId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * 隐藏转圈对话框
	 */
	public void hideProgressDialog() {
		// The field is cleared only if the dialog was showing. A dialog that is no longer showing
		// stays referenced.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void hideSoftKeyboard() {
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@SuppressWarnings("deprecation")
	protected void hideSystemBar() {
		// API 14 and later hides the navigation bar. API 11 to 13 only dims the bars. Older
		// versions do nothing.
		if (Build.VERSION.SDK_INT >= 14) {
			findViewById(R.id.root).setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= 11) {
			findViewById(R.id.root).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	protected void hideView(int viewId) {
		hideView(findViewById(viewId));
	}

	protected void hideView(View v) {
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	protected boolean isFullscreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
	}

	/**
	 * 当前是否在横屏状态下
	 */
	protected boolean isLandscape() {
		int orientation = getScreenOrientation();
		boolean isLandscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		return isLandscape;
	}

	/**
	 * 判断软键盘显示或隐藏的事件监听
	 */
	protected void listenKeyboard() {
		// Keyboard detection is a heuristic. If the root view gets shorter while the display
		// height stays the same, the keyboard is taken as shown, and as hidden if it gets taller.
		// For example, a root going from 1800 to 1100 on a 1920-high display calls onKeyboardShow.
		// A change in display height, as on rotation, triggers neither.
		final View activityRootView = findViewById(R.id.root);
		if (activityRootView != null) {
			final ViewTreeObserver observer = activityRootView.getViewTreeObserver();
			if (observer == null) {
				return;
			}
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// These fields are per listener and start at 0, so the first layout only records a
				// baseline.
				int lastHeight;
				int lastWindowHeight;

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (activityRootView.getRootView() == null) {
						return;
					}
					int height = activityRootView.getHeight();
					int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
					if (lastHeight > 0) {
						if (height < lastHeight) {
							if (windowHeight == lastWindowHeight) {
								onKeyboardShow();
							}
						} else if (height > lastHeight) {
							if (windowHeight == lastWindowHeight) {
								onKeyboardHide();
							}
						}
					}
					lastHeight = height;
					lastWindowHeight = windowHeight;
				}
			});
		}
	}

	public void log(String msg) {
		logd(msg);
	}

	public void logd(String msg) {
		// Each tag is "Valmevex_" plus the concrete subclass name, so logs can be filtered per
		// screen.
		Log.d("Valmevex_" + this.getClass().getSimpleName(), msg);
	}

	public void loge(String msg) {
		Log.e("Valmevex_" + this.getClass().getSimpleName(), msg);
	}

	public void logi(String msg) {
		Log.i("Valmevex_" + this.getClass().getSimpleName(), msg);
	}

	public void logw(String msg) {
		Log.w("Valmevex_" + this.getClass().getSimpleName(), msg);
	}

	/**
	 * Only RelativeLayout params are read. Any other layout, or missing params, gives 0. The same
	 * holds for the other three margin helpers.
	 */
	protected int marginBottom(View view) {
		int margin = 0;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp instanceof RelativeLayout.LayoutParams) {
				margin = ((RelativeLayout.LayoutParams) lp).bottomMargin;
			}
		}
		return margin;
	}

	protected int marginLeft(View view) {
		int margin = 0;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp instanceof RelativeLayout.LayoutParams) {
				margin = ((RelativeLayout.LayoutParams) lp).leftMargin;
			}
		}
		return margin;
	}

	protected int marginRight(View view) {
		int margin = 0;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp instanceof RelativeLayout.LayoutParams) {
				margin = ((RelativeLayout.LayoutParams) lp).rightMargin;
			}
		}
		return margin;
	}

	protected int marginTop(View view) {
		int margin = 0;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			if (lp instanceof RelativeLayout.LayoutParams) {
				margin = ((RelativeLayout.LayoutParams) lp).topMargin;
			}
		}
		return margin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logd("onActivityResult " + requestCode + " resultCode " + resultCode + " intent " + data);
	}

	public void onClickMoreMenuItem(MenuItem item) {
		if (subMenusView == null) {
			// Inflated with no parent, then added to the window at wrap_content size and hidden
			// right away.
			subMenusView = inflater.inflate(getMoreActionMenuID(), null);
			getWindow().addContentView(subMenusView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			hideView(subMenusView);
		}
		// Posting runs the toggle from the view's queue after the add and hide above, so the first
		// tap fades the menu in.
		subMenusView.post(new Runnable() {

			@Override
			public void run() {
				if (subMenusView.getVisibility() == View.VISIBLE) {
					animateToHide(subMenusView);
				} else {
					animateToShow(subMenusView);
				}
			}
		});
	}

	/**
	 * If the menu was never inflated, subMenusView is null and animateToHide returns without
	 * acting.
	 */
	public void onCloseMoreActionsDialog(View v) {
		animateToHide(subMenusView);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getRootViewGroup() != null) {
			final ViewTreeObserver observer = getRootViewGroup().getViewTreeObserver();
			assert observer != null;
			// The listener runs onViewSizeChanged after the next layout and then removes itself.
			// The hook therefore fires once per configuration change, with the new sizes already
			// measured.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					onViewSizeChanged();
					observer.removeGlobalOnLayoutListener(this);
				}
			});
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate");
		super.onCreate(savedInstanceState);
		// mContext must be set before switchLanguage and createAndRegisterReceiver, which use it.
		mContext = this;		
		inflater = getLayoutInflater();
		DisplayUtils.init(this);
		// Language 0, the default when nothing is stored, means the system locale. It is applied
		// before setContentView so the inflated layout resolves strings in the chosen locale.
		switchLanguage(PrefUtils.getIntPreference(mContext, "yg_config", "key_language", 0));
		setContentView(getLayoutID());
		navigationBar = (NavigationBar) getSupportFragmentManager().findFragmentById(R.id.navigator);
		setTitleColor(Color.WHITE);

		logd("Activity.onCreate with intent -> " + getIntent());

		// Status bar colouring needs API 21. The translucent flag is cleared so the colour is
		// drawn.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.config_bg_color));
		}
		
		createAndRegisterReceiver();
	}
	
	@Override
	protected void onDestroy() {
		ValmevexApplication.valmevexApplication.removeActivity(this);
		super.onDestroy();
	}

	protected void onKeyboardHide() {
		isSoftKeyboardShown = false;
	}

	protected void onKeyboardShow() {
		isSoftKeyboardShown = true;
	}

	@Override
	protected void onPause() {
		// Unregistering here means the broadcast is handled only between onResume and onPause.
		this.hideSoftKeyboard();
		if (mBaseReceiver != null) {
			mContext.unregisterReceiver(mBaseReceiver);
			mBaseReceiver = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		ValmevexApplication.valmevexApplication.pushActivity(this);
		
		if (mBaseReceiver == null) {
			createAndRegisterReceiver();
		}
		super.onResume();
	}

	/**
	 * Empty hook that subclasses override. It is called from onConfigurationChanged after layout.
	 */
	protected void onViewSizeChanged() {

	}

	public void pushActivity(Class<? extends BaseActivity> clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	public void pushActivity(Class<? extends BaseActivity> clazz, Uri uri) {
		Intent intent = new Intent(this, clazz);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * Pair with RequestCode to get a stable code for the target class.
	 */
	public void pushActivityForResult(Class<? extends BaseActivity> clazz, int requestCode) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Rounds to the nearest dp. For example, 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3.
	 */
	public int pxToDp(int px) {
		return (int) (px / getResources().getDisplayMetrics().density + 0.5f);
	}

	public float screenScale() {
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * Each padding setter replaces one side and keeps the current values of the other three.
	 */
	protected void setPaddingBottom(View view, int paddingBottom) {
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
	}

	protected void setPaddingLeft(View view, int paddingLeft) {
		view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
	}

	protected void setPaddingRight(View view, int paddingRight) {
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingRight, view.getPaddingBottom());
	}

	protected void setPaddingTop(View view, int paddingTop) {
		view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
	}

	/**
	 * Colours the top of the view hierarchy that contains the view with id root, not that view
	 * itself.
	 */
	protected void setRootBackground(int color) {
		View v = findViewById(R.id.root);
		if (v != null) {
			View rootView = v.getRootView();
			if (rootView != null) {
				rootView.setBackgroundColor(color);
			}
		}
	}

	protected void setViewData(int viewId, String data) {
		setViewData(findViewById(viewId), data);
	}

	protected void setViewData(View view, String data) {
		// Chooses the action by view type. An ImageView gets data as the source passed to
		// ImageLoader. A RatingBar needs data to parse as a float, or Float.valueOf throws.
		if (view instanceof TextView) {
			((TextView) view).setText(data);
		} else if (view instanceof EditText) {
			((EditText) view).setText(data);
		} else if (view instanceof ImageView) {
			ImageLoader.INSTANCE.load(data, (ImageView)view);
		} else if (view instanceof RatingBar) {
			((RatingBar) view).setRating(Float.valueOf(data));
		}
	}

	/**
	 * Does nothing if the view has no layout params. Setting them again requests a new layout at
	 * the new height.
	 */
	public void setViewHeight(View view, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	public void setViewSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	public void setViewWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.width = width;
		}
		view.setLayoutParams(params);
	}

	protected void showMenuItem(int menuItemId) {
		actionsMenu.findItem(menuItemId).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * This variant and the boolean one use the indeterminate dialog with the default "doing"
	 * message. Here it cannot be cancelled.
	 */
	public void showProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(this, null, mContext.getResources().getString(R.string.doing), true);
		mProgressDialog.setCancelable(false);
	}
	
	public void showProgressDialog(int dialogMsg) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(mContext.getResources().getString(dialogMsg));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 * Only this variant lets the user cancel, and it runs onCancelListener when they do.
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener onCancelListener) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(mContext.getResources().getString(R.string.doing));
		mProgressDialog.setOnCancelListener(onCancelListener);
		mProgressDialog.setCancelable(true);
		mProgressDialog.show();
	}
	
	public void showProgressDialog(boolean enabledCancel) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = ProgressDialog.show(this, null, mContext.getResources().getString(R.string.doing), true);
		mProgressDialog.setCancelable(enabledCancel);
	}
	
	/**
	 * Wrapped in runOnUiThread so network callbacks can call it. A true result shows the success
	 * title, and false shows the failure title with an OK button that dismisses.
	 */
	public void showRemoveToast(final boolean result) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (result) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(R.string.operation_success);
							builder.setPositiveButton(R.string.btn_ok, null);
							builder.setCancelable(true);
							builder.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(R.string.operate_failure);
							builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setCancelable(true);
							builder.show();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Needs a focused view, otherwise it does nothing. force chooses SHOW_FORCED over
	 * SHOW_IMPLICIT.
	 */
	public void showSoftKeyboard(boolean force) {
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (force) {
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			} else {
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * Same dialogs as showRemoveToast, used for the update batch.
	 */
	public void showUpdateToast(final boolean result) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (result) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(R.string.operation_success);
							builder.setPositiveButton(R.string.btn_ok, null);
							builder.setCancelable(true);
							builder.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(R.string.operate_failure);
							builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.setCancelable(true);
							builder.show();
						}
					});
				}
			}
		});
	}
	
	protected void showView(int viewId) {
		showView(findViewById(viewId));
	}

	protected void showView(View v) {
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 多语言切换
	 */
	protected void switchLanguage(int type) {
		
		// Type 1 selects simplified Chinese, 2 English, and 0 or any other value the system
		// default. The shared Resources configuration is changed in place, so only resources
		// loaded afterwards use the new locale.
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		switch (type) {
		case 0:
			config.locale = Locale.getDefault();
			break;
		case 1:
			config.locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case 2:
			config.locale = Locale.ENGLISH;
			break;
		default:
			config.locale = Locale.getDefault();
			break;
		}
		resources.updateConfiguration(config, dm);
	}

	protected void toggleEnable(int viewId) {
		View v = findViewById(viewId);
		// Flips the enabled state. An unknown id does nothing.
		if (v != null) {
			v.setEnabled(!v.isEnabled());
		}
	}

	protected void toggleFullscreen() {
		if (isFullscreen()) {
			exitFullscreen();
		} else {
			enterFullscreen();
		}
	}

	protected void toggleVisible(int viewId) {
		toggleVisible(viewId, false);
	}

	/**
	 * Instant with no animation. A visible view becomes INVISIBLE or GONE, and both INVISIBLE and
	 * GONE become VISIBLE.
	 */
	protected void toggleVisible(int viewId, boolean justInvisible) {
		View v = findViewById(viewId);
		if (v != null) {
			if (v.getVisibility() == View.VISIBLE) {
				if (justInvisible) {
					v.setVisibility(View.INVISIBLE);
				} else {
					v.setVisibility(View.GONE);
				}
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
}
