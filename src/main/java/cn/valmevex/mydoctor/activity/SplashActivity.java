/*
 * Runs the launch screen, which after a 3-second delay or a skip tap opens either GuideActivity or
 * HomeActivity and then finishes. onCreate syncs config, starts a location fix that is saved to
 * preferences, shows the first splash ad, and then either asks once about a home-screen shortcut
 * or goes straight to check(true). check picks the target from the network state, the saved
 * version name and the "isFirst" flag, and posts one message to the handler, which starts the
 * target. Pending jump messages are cleared before each post and in onDestroy, so no more than one
 * is queued at a time.
 */
package cn.valmevex.mydoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.BaseActivity;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.ImageFactory;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.StaticScheduleUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * 闪屏
 * 
 */
public class SplashActivity extends BaseActivity
{
    /**
     * Jump codes placed in message.what by check and read by the handler; a fresh Message has what
     * 0, which is MSG_TO_GUIDE.
     */
    public static final int MSG_TO_GUIDE        = 0;             // 跳转引导页
    public static final int MSG_TO_HOME         = 1;             // 跳转首页

    private ImageView       ivAdvertisement;                     // 广告
    private TextView        tvSkip;                              // 跳过

    private String          currentVersionName;                  // 当前版本号
    private Context         mContext;

    /**
     * hasMeasure, mWidth and mHeight are filled once by the pre-draw listener in checkAds, and
     * loadNativeImage replaces any value still at zero.
     */
    private boolean         hasMeasure  = false;
    private int             mWidth;
    private int             mHeight;

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, so the jumps
     * run on the UI thread.
     */
    protected Handler       handler     = new Handler()
                                        {
                                            @Override
                                            public void handleMessage(android.os.Message msg)
                                            {
                                                switch (msg.what)
                                                {
                                                    case MSG_TO_GUIDE:
                                                    {
                                                        // 引导页
                                                        Intent guide_intent = new Intent(SplashActivity.this,GuideActivity.class);
                                                        startActivity(guide_intent);
                                                        // Clearing "isFirst" and storing the current version
                                                        // here makes the next launch with the same version
                                                        // go home instead of to the guide.
                                                        PrefUtils.saveBooleanData(mContext, "isFirst", false);
                                                        PrefUtils.saveVersionName(mContext, currentVersionName);
                                                        finish();
                                                        break;
                                                    }
                                                    case MSG_TO_HOME:
                                                    {
                                                        Intent home_intent = new Intent(mContext, HomeActivity.class);
                                                        startActivity(home_intent);
                                                        finish();
                                                        break;
                                                    }
                                                }
                                            }
                                        };

    private void checkAds()
    {
        AdsUtils.getAdsFromNet();
        // This listener runs on every pre-draw and returns true so drawing goes on; hasMeasure
        // keeps only the first measured size. It fires only after layout, which happens after the
        // synchronous ad load below.
        ivAdvertisement.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                if (!hasMeasure)
                {
                    hasMeasure = true;
                    mWidth = ivAdvertisement.getMeasuredWidth();
                    mHeight = ivAdvertisement.getMeasuredHeight();
                }
                return true;
            }
        });
        List<YGAdvertisement> advertisements = AdsUtils.getAds(AdsUtils.POSITION_SPLASH);
        YGAdvertisement splashAD = null;

        // The skip label is shown only when a splash ad exists; otherwise the user waits for the
        // delayed jump.
        if (advertisements != null && advertisements.size() > 0)
        {
            tvSkip.setVisibility(View.VISIBLE);
            splashAD = advertisements.get(0);
        }
        else
        {
            tvSkip.setVisibility(View.GONE);
        }

        if (splashAD != null)
        {
            // An empty local path means no stored copy, so the banner URL goes to ImageLoader;
            // otherwise the local file is decoded.
            if (TextUtils.isEmpty(splashAD.picSdPath))
            {
                ImageLoader.INSTANCE.load(splashAD.banner, ivAdvertisement);
            }
            else
            {
                loadNativeImage(splashAD, ivAdvertisement);
            }
        }
    }

    private void checkShortCut()
    {
        Boolean showShortCut = PrefUtils.getBooleanData(this, "key_has_short_cut", false);
        // The dialog appears until the user answers once; either answer saves the flag, and only
        // which == CHOOSE_SUBMIT creates the shortcut.
        if (!showShortCut)
        {
            DialogFactory.showCommDialog(this, "", mContext.getResources().getString(2131034863),
                    mContext.getResources().getString(2131034310), mContext.getResources().getString(2131034311), false, new DialogFactory.OnWhichListener()
                    {
                        @Override
                        public void onConfirmClick(int which)
                        {
                            saveShortCutState();
                            switch (which)
                            {
                                case DialogFactory.OnWhichListener.CHOOSE_SUBMIT:
                                    createShortCut();
                                    check(true);
                                    break;
                                default:
                                    check(true);
                                    break;
                            }
                        }
                    });
        } else {
            check(true);
        }
    }

    private void loadNativeImage(YGAdvertisement advertisement, ImageView imageView)
    {
        if (advertisement != null){
            int position = ImageFactory.readPictureDegree(advertisement.picSdPath);
            // When checkAds is called from onCreate, nothing has been measured yet, so the
            // screen-based size applies: on a 1080-pixel-wide screen, for example, 1080*9/16 is
            // 9720/16, which integer division cuts to 607.
            if (mWidth <= 0)
            {
                mWidth = DisplayUtils.getScreenWidth(mContext);
            }

            if (mHeight <= 0) {
                mHeight = DisplayUtils.getScreenWidth(mContext) * 9/16;
            }

            // The file is decoded at the target size first, then rotated by the degree read from
            // it, and the result is both stored on the ad and shown; if decoding returns null, the
            // view is left untouched.
            Bitmap bm = ImageFactory.ratio(advertisement.picSdPath, mWidth, mHeight);
            if (bm != null) {
                Bitmap bitmap = ImageFactory.rotateImageView(position, bm);
                advertisement.setBitmap(bitmap);
                imageView.setImageBitmap(bitmap);
            }
        } else {
            // Only a null ad reaches this branch; checkAds calls this method only with a non-null
            // ad.
            imageView.setBackgroundColor(0xffffffff);
        }
    }

    private GPSUtils gpsUtils ;
    /** 保存当前定位 **/
    private void saveLocation() {
        gpsUtils = GPSUtils.getInstance();
        gpsUtils.registerLocationClient(mContext);
        gpsUtils.startLocationClient();

        gpsUtils.setYGLocationListener(new GPSUtils.YGLocationListener()
        {
            @Override
            public void pushLocation(Map<String, Double> location)
            {
                /* 保存本地 */
                PrefUtils.saveStringPreferences(SplashActivity.this, "user_location", GPSUtils.KEY_LATITUDE, location.get(GPSUtils.KEY_LATITUDE)+"");
                // Coordinates are stored as strings under "user_location"; a missing key
                // concatenates to the text "null".
                PrefUtils.saveStringPreferences(SplashActivity.this, "user_location", GPSUtils.KEY_LONGITUDE, location.get(GPSUtils.KEY_LONGITUDE)+"");
                // Stopping the client after the first report means only one fix is saved per
                // launch.
                gpsUtils.stopLocationClient();
            }
        });
    }

    /**
     * 检查网络，是否跳转到向导页
     *
     * @param isDelayed 是否延迟
     */
    public void check(boolean isDelayed)
    {
        // Removing both codes first lets a skip tap replace the pending delayed jump instead of
        // queuing a second jump.
        handler.removeMessages(MSG_TO_HOME);
        handler.removeMessages(MSG_TO_GUIDE);
        // If getPackageInfo throws, what stays 0 and the guide opens, and currentVersionName is
        // left unset.
        android.os.Message message = new android.os.Message();

        if (NetWorkDetectionUtils.checkNetworkAvailable(getApplicationContext()))
        {
            boolean isFirst = PrefUtils.getBooleanData(mContext, "isFirst", true);
            String versionName = PrefUtils.getVersionName(mContext);

            PackageManager manager;
            PackageInfo info;
            try
            {
                manager = mContext.getPackageManager();
                info = manager.getPackageInfo(getPackageName(), 0);
                currentVersionName = info.versionName;
                // Same saved version with "isFirst" false goes home; same version with "isFirst"
                // true goes to the guide; an empty or different saved version goes to the guide.
                if (!TextUtils.isEmpty(versionName) && versionName.equals(currentVersionName))
                {
                    if (isFirst)
                    {
                        message.what = MSG_TO_GUIDE;
                    } else {
                        message.what = MSG_TO_HOME;
                    }
                } else {
                    message.what = MSG_TO_GUIDE;
                }
            }
            catch (NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Offline launches skip the version check and go straight home after the toast.
            ToastUtils.showNetFail(mContext);
            message.what = MSG_TO_HOME;
        }

        if (isDelayed)
        {
            // The delay is 3 * 1000 = 3000 ms, counted from when check is called.
            handler.sendMessageDelayed(message, 3 * 1000);
        }
        // 跳过
        else
        {
            // Even an immediate jump goes through the handler, so it runs after the current click
            // has been handled.
            handler.sendMessage(message);
        }
    }

    /**
     * The launcher broadcast points the shortcut back at this splash screen, so tapping the
     * shortcut repeats the full launch flow.
     */
    public void createShortCut()
    {
        // 创建快捷方式的Intent
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // 不允许重复创建
        shortcutintent.putExtra("duplicate", false);
        // 需要显示的名称
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(2131034172));
        // 快捷图片
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), 2130838045);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // 点击快捷图片，运行的程序主入口
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), SplashActivity.class));
        // 发送广播。OK
        sendBroadcast(shortcutintent);
    }

    @Override
    protected int getLayoutID()
    {
        return 2130903141;
    }

    public void initData()
    {
        // 同步配置
        syncAppConfig();
    }

    public void initView()
    {
        ivAdvertisement = (ImageView) findViewById(R.id.iv_advertisement);
        tvSkip = (TextView) findViewById(R.id.tv_skip);
        // 跳过广告
        tvSkip.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only reachable while the ad label is visible; it cancels the delayed jump and
                // jumps at once.
                check(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
        initData();
        saveLocation();
        checkAds();
        // Last in onCreate so that the delayed jump starts only after the dialog, when shown, has
        // been answered; both answers lead to check(true).
        checkShortCut();

        // Both service flags are reset to false on every launch of this screen.
        PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", false);
        PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", false);
        MobclickAgent.updateOnlineConfig(mContext);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // must store the new intent, otherwise getIntent() will return the old one
        setIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        // A jump still pending when the splash goes (back, or a finish of its own) is dropped.
        handler.removeMessages(MSG_TO_HOME);
        handler.removeMessages(MSG_TO_GUIDE);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd("SplashActivity");
        MobclickAgent.onPause(this);
        StatService.onPageEnd(this, mContext.getResources().getString(2131034736));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MobclickAgent.onPageStart("SplashActivity");
        MobclickAgent.onResume(this);
        StatService.onPageStart(this, mContext.getResources().getString(2131034736));

        // A non-null result from the push SDK for this start finishes the splash, and onDestroy
        // then drops any jump already queued.
        if (XGPushManager.onActivityStarted(this) != null)
        {
            finish();
        }
    }

    public void saveShortCutState()
    {
        // Written on either dialog answer, so checkShortCut never asks again.
        PrefUtils.saveBooleanData(this, "key_has_short_cut", true);
    }

    public void syncAppConfig()
    {
        // If the config sync reports an exception, the screen shows the network toast and
        // finishes; the finish triggers onDestroy, which cancels any pending jump, so neither the
        // guide nor the home screen opens.
        StaticScheduleUtils.setAllStaticSchedulesWithoutDB(new StaticScheduleUtils.OnExceptionListener()
        {
            @Override
            public void onCaughtException()
            {
                ToastUtils.showNetFail(mContext);
                finish();
            }
        });
    }
}
