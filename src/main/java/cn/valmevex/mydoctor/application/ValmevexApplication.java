/*
 * Serves as the app-wide Application instance. onCreate stores the instance in a static field,
 * then starts image loading, Tencent XG push, Xiaomi push (in the main process only), display
 * utilities, Testin, Baidu stats, Easemob chat login and the crash handler. Chat login and XG
 * alias registration each run a callback-driven retry chain: a login failure may retry once or
 * register the device account, and an XG failure posts a delayed handler message that registers
 * again. The rest is shared state that screens read and change through this instance: a stack of
 * open activities, pending sync types with dates, a stack of schedule tags, a OneDrive client
 * built after an interactive login, and a cache of OneDrive display items. The current user is
 * parsed lazily from stored JSON and is reused by chat login and push alias setup.
 */
package cn.valmevex.mydoctor.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.configs.OneDriveConfig;
import cn.valmevex.mydoctor.easemob.DemoHXSDKHelper;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.DefaultCallback;
import cn.valmevex.mydoctor.onedrive.DisplayItem;
import cn.valmevex.mydoctor.utils.DeviceUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.utils.tools.CrashHandler;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.util.PackageInfoUtils;
import com.easemob.chat.EMChat;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class ValmevexApplication extends Application {
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";

    // 用户Key
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public static final String TAG = "cn.valmevex.mydoctor";

    /**
     * Set to this instance in onCreate just before initHX, so code that reads it earlier sees
     * null.
     */
    public static Context applicationContext;

    /**
     * Created when the class loads; initHX calls its onInit with applicationContext and uses the
     * result to decide whether to log in at all.
     */
    public static DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();

    /**
     * Newest activity first: pushActivity inserts at index 0, so getActivity returns the activity
     * pushed most recently, and exit finishes and clears them all.
     */
    public List<Activity> activityList = new ArrayList<>();

    /**
     * Each entry is a single-key map from a sync type to its date. addNeedSynchronousData keeps at
     * most one entry per type, and needSynchronous is true while any entry remains.
     */
    public List<Map<String, Date>> needSynchronousList = new ArrayList<>();


    /**
     * Static and used as a stack: getScheduleTag reads the last element, and removeScheduleTag
     * drops the last occurrence of a value.
     */
    private static List<Integer> mTagList = new ArrayList<>();

    /**
     * Holds the OneDrive client after createOneDriveClient succeeds and is cleared by a successful
     * signOut; getOneDriveClient throws while it is null.
     */
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();

    /**
     * Cache for getYgUser; it stays null until stored JSON parses or setYgUser is called.
     */
    private YGUser ygUser;

    public static final String XGPUSH_ALIAS_KEY = "XGPushAliasResult";

    public static final String XGPUSH_TAGS_KEY = "XGpushAliasResult";

    /**
     * Message code that mXGHandler handles by running setXGAlias again.
     */
    private static final int MSG_SET_XG_ALIAS = 1003;

    // OneDrive
    public final List<DisplayItem> mDisplayItemList = new ArrayList<>();

    public static ValmevexApplication valmevexApplication;

    /**
     * Runs setXGAlias when the delayed MSG_SET_XG_ALIAS message posted by mXGAliasCallback.onFail
     * arrives.
     */
    private Handler mXGHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_XG_ALIAS:
                    setXGAlias();
                    break;
            }
        }
    };

    /**
     * Callback for XG registration. Each failure schedules another setXGAlias after 1000 * 60 =
     * 60000 ms, so registration repeats once a minute until it succeeds. Success sets the version
     * tag and stores true under XGPUSH_TAGS_KEY.
     */
    private final XGIOperateCallback mXGAliasCallback = new XGIOperateCallback() {

        @Override
        public void onFail(Object arg0, int errCode, String msg) {
            // retry registration after one minute
            mXGHandler.sendMessageDelayed(mXGHandler.obtainMessage(MSG_SET_XG_ALIAS, msg), 1000 * 60);
        }

        @Override
        public void onSuccess(Object arg0, int arg1) {

            setXGTags();
            PrefUtils.saveBooleanData(ValmevexApplication.getApplication(), XGPUSH_TAGS_KEY, true);
        }

    };

    public ValmevexApplication() {
        super();
    }

    /**
     * Builds the OneDrive client config with an MSA authenticator that supplies the client id and
     * OneDriveConfig.SCOPES, and raises SDK logging to Debug.
     */
    private IClientConfig createConfig() {
        final IClientConfig config = DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return OneDriveConfig.SCOPES;
            }
        });
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Returns the instance stored at the start of onCreate, or null before that point.
     */
    public static ValmevexApplication getApplication() {
        return valmevexApplication;
    }

    private void initBaiduMob() {
        StatService.setLogSenderDelayed(10);
        int sessionTimeout = 30;
        StatService.setSessionTimeOut(sessionTimeout);
    }

    /**
     * Passes the static instance, so this must run after onCreate has set valmevexApplication.
     */
    private void initCrashHandler() {
        CrashHandler crashHandler = CrashHandler.getInsutance();
        crashHandler.init(valmevexApplication);
    }

    private void initDisplayUtil() {
        // DisplayUtil工具类初始化
        DisplayUtils.init(this);
    }

    /**
     * Acts only when hxSDKHelper.onInit returns true. For a stored user with chat credentials, an
     * existing session is kept only if its chat id equals the user's chat username; otherwise the
     * session is logged out and the user is logged in again, and with no session the user logs in
     * directly. Example: the session belongs to a device id but the stored user is u, so the code
     * calls logoutHX and then loginWithUser(u, …). Without such a user, the device account is used
     * instead.
     */
    private void initHX() {
        boolean register = hxSDKHelper.onInit(applicationContext);
        YGUser ygUser = getYgUser();
        if (register) {
            if (ygUser != null && ygUser.huanxin != null) {
                if (EMChat.getInstance().isLoggedIn()) {
                    String hxId = DemoHXSDKHelper.getInstance().getHXId();
                    if (TextUtils.isEmpty(hxId) || !hxId.equals(ygUser.huanxin.username)) {
                        UserUtils.logoutHX();
                        loginWithUser(ygUser.huanxin.username, ygUser.huanxin.password);
                    }
                } else {
                    loginWithUser(ygUser.huanxin.username, ygUser.huanxin.password);
                }
            } else {
                // no user: log in with the device ID
                loginWithoutUser();
            }
        }
    }

    private void initTestin() {
        TestinAgent.init(this, "YOUR_TESTIN_APP_KEY");
        TestinAgent.setLocalDebug(true);
    }

    /**
     * Shared by both login chains to allow one retry after code 0. It is reset on success and
     * after the second failure, so a later login attempt gets its own retry.
     */
    private boolean hxLoginRetried = false;

    /**
     * Failure code 0 retries the same login once; a second failure stops. Other codes are ignored.
     */
    private void loginWithUser(final String userName, final String password) {
        UserUtils.loginHX(applicationContext, userName, password, new UserUtils.HXLoginListener() {
            @Override
            public void onSuccess() {
                hxLoginRetried = false;
            }

            @Override
            public void onFail(int code, String message) {
                switch (code) {
                    case 0:
                        if (!hxLoginRetried) {
                            hxLoginRetried = true;
                            loginWithUser(userName, password);
                        } else {
                            hxLoginRetried = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The device ID serves as both username and password. Code 0 retries the login once, and
     * any other failure tries to register that account.
     */
    private void loginWithoutUser() {
        final String deviceID = DeviceUtils.getDeviceID();
        // When login fails with a non-zero code, the chain calls registerHX. Registration success,
        // or failure code -1015, runs this method again, so a device with no account is registered
        // and then logged in.
        UserUtils.loginHX(applicationContext, deviceID, deviceID, new UserUtils.HXLoginListener() {
            @Override
            public void onSuccess() {
                hxLoginRetried = false;
            }

            @Override
            public void onFail(int code, String message) {
                switch (code) {
                    case 0:
                        if (!hxLoginRetried) {
                            hxLoginRetried = true;
                            loginWithoutUser();
                        } else {
                            hxLoginRetried = false;
                        }
                        break;
                    default:
                        registerHX();
                        break;
                }
            }
        });
    }

    /**
     * Registers a chat account whose username and password are both the device id. Success or code
     * -1015 leads back to loginWithoutUser; any other failure ends the chain.
     */
    private void registerHX() {
        final String deviceID = DeviceUtils.getDeviceID();
        UserUtils.registerHX(applicationContext, deviceID, deviceID, new UserUtils.HXRegisterListener() {
            @Override
            public void onSuccess() {
                loginWithoutUser();
            }

            @Override
            public void onFail(int code, String message) {
                switch (code) {
                    case -1015:
                        loginWithoutUser();
                        break;
                }
            }
        });
    }

    /**
     * Registers for XG push under the stored user's id with every '@' removed, so "12@ab" becomes
     * "12ab"; without a user the account passed is "*". The notification builder is reapplied
     * after each call, including the retries.
     */
    private void setXGAlias() {
        YGUser ygUser = getYgUser();
        if (ygUser != null) {
            XGPushManager.registerPush(this, ygUser.getId().replace("@", ""), mXGAliasCallback);
        } else {
            XGPushManager.registerPush(this, "*", mXGAliasCallback);
        }
        setXGPushNotification();
    }

    /**
     * Sets a custom layout for XG push notifications. FLAG_NO_CLEAR keeps these notifications from
     * being removed by the system's clear-all action.
     */
    private void setXGPushNotification() {
        XGCustomPushNotificationBuilder build = new XGCustomPushNotificationBuilder();
        build.setLayoutId(R.layout.xg_push_notification);
        build.setLayoutTitleId(R.id.xg_push_notification_title);
        build.setLayoutTextId(R.id.xg_push_notification_text);
        build.setLayoutIconId(R.id.xg_push_notification_icon);
        // Above API level 19, the small status-bar icon is the white variant; older levels use the
        // colored icon in all three places.
        if (Build.VERSION.SDK_INT > 19) {
            build.setLayoutIconDrawableId(R.drawable.doctor_icon);
            build.setNotificationLargeIcon(R.drawable.doctor_icon);
            build.setIcon(R.drawable.doctor_icon_white);
        } else {
            build.setLayoutIconDrawableId(R.drawable.doctor_icon);
            build.setNotificationLargeIcon(R.drawable.doctor_icon);
            build.setIcon(R.drawable.doctor_icon);
        }
        build.setFlags(Notification.FLAG_NO_CLEAR);
        XGPushManager.setDefaultNotificationBuilder(this, build);
    }

    /**
     * Tags the device with the app's version name; the + "" turns a null result into the string
     * "null".
     */
    private void setXGTags() {
        XGPushManager.setTag(this, PackageInfoUtils.getVersionName(this) + "");
    }

    /**
     * True only when a running process has this pid and a name equal to the package name. That
     * holds in the app's main process and not in its separately named processes.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String packageName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && packageName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the item only if getDisplayItem finds no cached item with the same name and parent id;
     * an item with a null parent is looked up with a null parent id.
     */
    public void addDisplayItem(final DisplayItem item) {
        if (mDisplayItemList != null && getDisplayItem(item.mName, item.mParentItem == null ? null : item.mParentItem.id) == null) {
            mDisplayItemList.add(item);
        }
    }

    /**
     * Records or refreshes the date for a type, and a null date means now. Example: with [{a:
     * d1}], adding ("a", d2) gives [{a: d2}], while adding ("b", null) appends {b: now}.
     */
    public void addNeedSynchronousData(String type, Date lastDate) {
        if (needSynchronousList == null) {
            needSynchronousList = new ArrayList<>();
        }
        if (lastDate == null) {
            lastDate = new Date();
        }
        if (needSynchronousList.size() != 0) {
            boolean flag = false;
            for (int i = 0; i < needSynchronousList.size(); i++) {
                Map<String, Date> map = needSynchronousList.get(i);
                if (map.containsKey(type)) {
                    map.put(type, lastDate);
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                Map<String, Date> map = new HashMap<>();
                map.put(type, lastDate);
                needSynchronousList.add(map);
            }
        } else {
            Map<String, Date> map = new HashMap<>();
            map.put(type, lastDate);
            needSynchronousList.add(map);
        }
    }

    /**
     * Negative tags are ignored, which keeps -1 free as getScheduleTag's result for an empty list.
     */
    public void addScheduleTag(int tag) {
        if (tag > -1) {
            mTagList.add(tag);
        }
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
     * during startup on platforms without native multidex support.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public void clearScheduleTag() {
        mTagList.clear();
    }

    /**
     * Starts the interactive OneDrive login on the given activity. The client is stored only on
     * success, and serviceCreated then receives null; on failure it receives the ClientException.
     * The synchronized block covers only the start of the login, not the later callback.
     */
    public void createOneDriveClient(final Activity activity, final ICallback<Object> serviceCreated) {
        synchronized (this) {
            final DefaultCallback<IOneDriveClient> callback = new DefaultCallback<IOneDriveClient>(activity) {
                @Override
                public void success(final IOneDriveClient client) {

                    mClient.set(null);
                    mClient.set(client);
                    serviceCreated.success(null);
                }

                @Override
                public void failure(final ClientException error) {
                    serviceCreated.failure(error);
                }
            };

            new OneDriveClient.Builder().fromConfig(createConfig()).loginAndBuildClient(activity, callback);
        }
    }

    /**
     * Finishes every tracked activity that is not already finishing, then empties the list.
     */
    public void exit() {
        if (activityList != null && activityList.size() > 0) {
            for (Activity activity : activityList) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            activityList.clear();
        }
    }

    public List<Activity> getActivitieList() {
        return activityList;
    }

    public Activity getActivity() {
        Activity resultActivity = null;
        if (activityList != null && activityList.size() > 0) {
            resultActivity = activityList.get(0);
        }
        return resultActivity;
    }

    /**
     * Returns the first cached item with the given name whose parent matches, or null if none
     * does. With a non-empty parentId, the parent's id must equal it. With a null or empty
     * parentId, the item must have no parent or a parent with an empty id.
     */
    public DisplayItem getDisplayItem(final String name, final String parentId) {
        DisplayItem item = null;
        if (mDisplayItemList != null && mDisplayItemList.size() > 0) {
            for (int i = 0; i < mDisplayItemList.size(); i++) {
                DisplayItem candidate = mDisplayItemList.get(i);
                if (!TextUtils.isEmpty(parentId) ? candidate.mName.equals(name) && candidate.mParentItem != null && parentId.equals(candidate.mParentItem.id) : candidate.mName.equals(name) && (candidate.mParentItem == null || TextUtils.isEmpty(candidate.mParentItem.id))) {
                    item = candidate;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Throws UnsupportedOperationException until createOneDriveClient has succeeded, and again
     * after a successful signOut.
     */
    public IOneDriveClient getOneDriveClient() {
        synchronized (this) {
            if (mClient.get() == null) {
                throw new UnsupportedOperationException("Unable to generate a new service object");
            }
            return mClient.get();
        }
    }

    /**
     * Returns the tag added most recently, or -1 when none is stored; for example, tags [4, 7]
     * give 7.
     */
    public int getScheduleTag() {
        int tag = -1;
        if (mTagList != null && mTagList.size() > 0) {
            tag = mTagList.get(mTagList.size() - 1);
        }
        return tag;
    }

    /**
     * Parses the stored user JSON once and caches the result. If the JSON is empty or fails to
     * parse, this returns null and the next call tries again.
     */
    public YGUser getYgUser() {
        if (ygUser == null) {
            String ygUserJson = UserUtils.getYGUserJson();
            if (!TextUtils.isEmpty(ygUserJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(ygUserJson);
                    ygUser = JSON.parse(jsonObject, YGUser.class);
                    setYgUser(ygUser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ygUser;
    }

    public void initXGPush() {
        setXGAlias();
    }

    /**
     * True while any sync type is still pending.
     */
    public boolean needSynchronous() {
        if (needSynchronousList != null && needSynchronousList.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        // Set first so that getApplication works in the helpers and callbacks started below, such
        // as the XG alias callback and the crash handler.
        ValmevexApplication.valmevexApplication = this;

        SDKInitializer.initialize(this);
        // 采集在Activity的生命周期中的状态数据
        MobclickAgent.openActivityDurationTrack(false);
        super.onCreate();
        // 图片加载框架初始化
        ImageLoader.INSTANCE.init(this);
        // 信鸽推送
        initXGPush();

        // Xiaomi push registers only in the main process, so the app's other processes do not
        // register again.
        if (shouldInit()) {
            MiPushClient.registerPush(this, APP_ID, APP_KEY);
        }
        // Sends Xiaomi push SDK logs to logcat at debug level under TAG, and drops the tags the
        // SDK passes in.
        Logger.setLogger(this, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        });
        // DisplayUtil
        initDisplayUtil();
        // 异常上报
        initTestin();
        // 百度统计
        initBaiduMob();
        // hx
        applicationContext = this;
        // Needs applicationContext, which is assigned on the line above, because initHX and the
        // login helpers pass it to the chat SDK.
        initHX();
        initCrashHandler();
    }

    public void pushActivity(Activity ac) {
        if (activityList == null) {
            activityList = new ArrayList<>();
        }
        activityList.add(0, ac);
    }

    /**
     * Does nothing when the activity is not in the list.
     */
    public void removeActivity(Activity ac) {
        if (activityList != null && activityList.size() > 0 && activityList.contains(ac)) {
            activityList.remove(ac);
        }
    }

    public void removeDisplayItem(DisplayItem item) {
        if (mDisplayItemList != null && getDisplayItem(item.mName, item.mParentItem == null ? null : item.mParentItem.id) != null) {
            mDisplayItemList.remove(item);
        }
    }

    /**
     * Drops pending entries for the type whose date is not later than lastDate (now when null), so
     * an entry refreshed with a later date stays pending. Example: for [{a: 10}, {b: 5}] with
     * ("a", 20), the first entry is removed. Index i is not advanced after a removal, so {b: 5},
     * now at index 0, is checked next and kept.
     */
    public void removeNeedSynchronousData(String type, Date lastDate) {
        if (lastDate == null) {
            lastDate = new Date();
        }
        if (needSynchronousList != null && needSynchronousList.size() > 0) {
            for (int i = 0; i < needSynchronousList.size(); ) {
                Map<String, Date> map = needSynchronousList.get(i);
                if (map.containsKey(type)) {
                    if (map.get(type).getTime() <= lastDate.getTime()) {
                        map.remove(type);
                        needSynchronousList.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Removes only the last occurrence, scanning from the end; for example, [3, 5, 3] minus 3
     * gives [3, 5]. The Integer taken from the list is unboxed for the == comparison with the int.
     */
    public void removeScheduleTag(int tag) {
        if (mTagList != null && mTagList.size() > 0 && mTagList.contains(tag)) {
            for (int i = mTagList.size() - 1; i >= 0; i--) {
                if (mTagList.get(i) == tag) {
                    mTagList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Told by home that the user switched the city; home redraws its own label, and no other
     * screen shows one, so nothing more is kept.
     */
    public void setChangeCityLabel() {
    }

    public void setYgUser(YGUser ygUser) {
        this.ygUser = ygUser;
    }

    /**
     * Perform a sign out, by clearing the access token and user information.
     */
    public void signOut() {
        // The client is cleared only after the authenticator confirms logout. On failure the
        // client stays set and a toast shows the error.
        if (mClient.get() != null) {
            mClient.get().getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void success(final Void result) {
                    mClient.set(null);
                }

                @Override
                public void failure(final ClientException ex) {
                    Toast.makeText(getBaseContext(), "Logout error " + ex, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
