/*
 * Shows the signed-in user's locally stored medical records in a pull-to-refresh list with an
 * optional ad header, sorted by date or creation time, and drives background syncing through
 * ServerService or OneDrive. Local data flows through refreshData, which calls loadNativeData
 * (MedicalRecordDAO with mSortBy and desc, then the adapter) and then setSelectStyle. Sync
 * requests go initData, then initServerFlag, then checkStartSynchronous, which calls
 * startServerService or initOneDrive. Progress returns as broadcasts to a receiver registered in
 * onCreate and unregistered in onDestroy. The running flag is kept both in serverServiceState and
 * in the "service_server_start_key" preference, and hasServerAddMedicalRecord decides which of two
 * hint strips is shown.
 */
package cn.valmevex.mydoctor.activity.medicalrecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.adapter.AdvertisePagerAdapter;
import cn.valmevex.mydoctor.adapter.MedicalRecordCellAdapter;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.BaseSwipeRefreshListActivity;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.Pagination;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.DefaultCallback;
import cn.valmevex.mydoctor.service.ServerService;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;
import cn.valmevex.mydoctor.view.widget.AdvertiseViewPager;

import com.baidu.mobstat.StatService;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MedicalRecordActivity extends BaseSwipeRefreshListActivity implements View.OnClickListener{
    /**
     * Request code for launching AddMedicalRecordActivity; onActivityResult matches on it to
     * reload the list and possibly start a sync.
     */
    private static final int ADD_MY_MEDICAL_RECORD = 1;//1:添加病历;
    /**
     * Resolved once, when the class is first loaded, from the application's private files
     * directory.
     */
    public static final String APP_DATA_PATH = ValmevexApplication.getApplication().getFilesDir().getAbsolutePath();
    public static final String BIG_IMAGE_DIR = "medical-record";
    public static final String DEFAULT_TYPE = "MedicalRecord";

    TextView tvServerMedicalRecordClick;
    TextView tvServerMedicalRecordInfo;
    LinearLayout llServerMedicalRecordInfo;
    ImageView ivMedicalRecordEmailInfo;
    TextView tvMedicalRecordEmail;
    TextView tvMedicalRecordEmailInfo;
    LinearLayout llMedicalRecordEmailInfo;
    /**
     * Attribute map for analytics events; it is cleared before each use so attributes from an
     * earlier event are not sent again.
     */
    private HashMap<String , String> map = new HashMap<String, String>();
    /**
     * Replaced with a new list on every loadNativeData call, not appended to.
     */
    List<YGMedicalRecord> medicalRecordList = new ArrayList<YGMedicalRecord>();
    MedicalRecordCellAdapter mrcAdapter;
    private LinearLayout llDate;
    private TextView tv_date_sort;
    private ImageView iv_date_up;
    private ImageView iv_date_down;
    private LinearLayout llCreate;
    private TextView tv_create_sort;
    private ImageView iv_create_up;
    private ImageView iv_create_down;
    /**
     * Current sort column, either "date" or "createdAt", passed straight to MedicalRecordDAO.
     * Together with desc it lets a second tap on the same header flip the direction.
     */
    private String mSortBy = "date";
    private boolean desc = true;
    /**
     * Set by loadNativeData and read by setSelectStyle, so the sort bar is hidden whenever the
     * list is empty.
     */
    private boolean hasNoData = false;
    //add popupwindow tab
    PopupWindow popupWindow;
    View vPopWindowDown;
    private FrameLayout flData;
    private LinearLayout llSort;
    private View vDividerLine;
    private TextView tvSynchronousInfo;
    private IOneDriveClient mOneDriveClient;
    /**
     * Copied from preferences by checkServerState. serverServiceState is also set to true by
     * startServerService and to false when a broadcast reports success or failure, or when the
     * user stops the sync from the popup.
     */
    private boolean serverValmeVexFlag = false;
    private boolean serverOneDriveFlag = false;
    private boolean serverServiceState = false;
    private BroadcastReceiver mMedicalRecordReceiver;
    LinearLayout llTryAgain;
    private ValmevexApplication mYGApp;
    private YGUser mYGUser;
    /**
     * Sticky flag. Broadcasts can only raise it from false to true. It is cleared by a success
     * broadcast carrying true, by the server count request or by its failure. It decides whether
     * the server-record hint or the email hint is shown.
     */
    private boolean hasServerAddMedicalRecord = false;
    /**
     * The last service intent started, kept so the receiver can stop that service when a sync
     * ends.
     */
    private Intent serverServiceIntent;
    private View headView;
    private AdvertiseViewPager mAdsViewpager;
    private AdvertisePagerAdapter apa;
    private View vBelowAdvertise;
    /**
     * Set only by the swipe listener, so loadNativeData ends the refresh animation only for user
     * pulls and not for refreshes from onResume or sorting.
     */
    private boolean isPullRefresh;
    /**
     * Passes the layout, a second resource id and the list view id to the base class. The receiver
     * is only built here; initBroadcastReceiver registers it in onCreate.
     */
    public MedicalRecordActivity() {
        super(R.layout.activity_medical_record, 2131493616, R.id.medical_record_listview);
        mYGApp = ValmevexApplication.getApplication();
        mMedicalRecordReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Another screen can ask for the sync menu to close. Nothing happens if the popup
                // has never been shown.
                if (action.equals("cn.valmevex.mydoctor.MEDICAL_RECORD_HIDE_POP_UP_WINDOW_ACTION")) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                } else if (action.equals("cn.valmevex.mydoctor.MEDICAL_RECORD_SYNCHRONOUS_ACTION")) {
                    // A sync request re-runs the whole start decision, including the preference
                    // checks, through initData.
                    initData();
                } else if (action.equals("cn.valmevex.mydoctor.MEDICAL_RECORD_SERVER_ACTION")) {
                    // service_type is 1 for progress, 100 for success and -1 for failure. A
                    // missing extra is treated as progress.
                    int serviceType = intent.getIntExtra("service_type", 1);
                    boolean hasServerAdd = intent.getBooleanExtra("has_server_add_medical_record", false);
                    // Only ever upgrades to true. For example, a progress broadcast with true
                    // followed by a success broadcast with false leaves the flag true, so the
                    // server-record hint is shown after success.
                    if (!hasServerAddMedicalRecord) {
                        hasServerAddMedicalRecord = hasServerAdd;
                    }
                    switch (serviceType) {
                        // 同步进行中
                        case 1:
                            int synchronousProgress = intent.getIntExtra("synchronous_progress_data", 0);
                            setSynchronousInfo(synchronousProgress);
                            break;
                        // 同步成功
                        case 100:
                            if (hasServerAdd) {
                                // 重置
                                hasServerAddMedicalRecord = false;
                            }
                            setSuccessSynchronousInfo();
                            // Stopping the service and clearing the running flag lets the next
                            // sync request through checkStartSynchronous.
                            if (serverServiceIntent != null) {
                                mContext.stopService(serverServiceIntent);
                            }
                            serverServiceState = false;
                            // Reloads the local list so records written by the sync become
                            // visible.
                            refreshData();
                            break;
                        // 同步异常
                        case -1:
                            setExceptionSynchronousInfo();
                            // On failure the list is not reloaded; only the retry row and error
                            // text change.
                            if (serverServiceIntent != null) {
                                mContext.stopService(serverServiceIntent);
                            }
                            serverServiceState = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Overwrites the three in-memory flags from preferences, each defaulting to false. Callers run
     * it before deciding so that changes made on the settings screen or by the service are seen.
     */
    private void checkServerState() {
        serverOneDriveFlag = PrefUtils.getBooleanData(mContext, "server_one_drive_key", false);
        serverServiceState = PrefUtils.getBooleanData(mContext, "service_server_start_key", false);
        serverValmeVexFlag = PrefUtils.getBooleanData(mContext, "server_yu_guo_key", false);
    }

    private void loadNativeData() {
        // Starts from an empty list, so with no signed-in user the empty view is shown. A null DAO
        // result is treated the same way.
        medicalRecordList = new ArrayList<YGMedicalRecord>();
        if (mYGUser != null) {
            medicalRecordList = MedicalRecordDAO.getMedicalRecords(mYGUser.id, mSortBy, desc);
        }
        if (medicalRecordList != null && medicalRecordList.size() > 0) {
            hasNoData = false;
            mrcAdapter.setDataSource(medicalRecordList);
            hideEmptyView();
        } else {
            hasNoData = true;
            mrcAdapter.clearData();
            showEmptyView();
        }
        // The swipe spinner is ended only after the data has been set, and the flag is reset so
        // later non-pull loads leave it alone.
        if (isPullRefresh) {
            refreshComplete();
            isPullRefresh = false;
        }
    }

    /**
     * Returns the creation-time header to its unselected text color and arrow images.
     */
    private void setCreateDefaultStyle() {
        tv_create_sort.setTextColor(getResources().getColor(R.color.global_content_font_color_pitch_black));
        iv_create_down.setBackgroundResource(2130837685);
        iv_create_up.setBackgroundResource(2130838017);
    }

    /**
     * Highlights the creation-time header and picks different down and up arrow images depending
     * on desc, so the arrows show the current direction.
     */
    private void setCreateSelectedStyle(boolean desc) {
        tv_create_sort.setTextColor(getResources().getColor(R.color.global_content_font_left_blue));
        if (desc) {
            iv_create_down.setBackgroundResource(2130837684);
            iv_create_up.setBackgroundResource(2130838017);
        } else {
            iv_create_down.setBackgroundResource(2130837685);
            iv_create_up.setBackgroundResource(2130838016);
        }
    }

    /**
     * Same reset as setCreateDefaultStyle, for the date header.
     */
    private void setDateDefaultStyle() {
        tv_date_sort.setTextColor(getResources().getColor(R.color.global_content_font_color_pitch_black));
        iv_date_down.setBackgroundResource(2130837685);
        iv_date_up.setBackgroundResource(2130838017);
    }

    /**
     * Same highlighting as setCreateSelectedStyle, for the date header.
     */
    private void setDateSelectedStyle(boolean desc) {
        tv_date_sort.setTextColor(getResources().getColor(R.color.global_content_font_left_blue));
        if (desc) {
            iv_date_down.setBackgroundResource(2130837684);
            iv_date_up.setBackgroundResource(2130838017);
        } else {
            iv_date_down.setBackgroundResource(2130837685);
            iv_date_up.setBackgroundResource(2130838016);
        }
    }

    private void setSynchronousInfo(int synchronousSize) {
        // Formats progress into the sync text. For example, 42 becomes "42%..." inserted into the
        // synchronous_info string. The retry row and both hints are hidden while a sync is in
        // progress.
        String synchronousInfo = String.format(mContext.getResources().getString(R.string.synchronous_info), synchronousSize + "%...");
        setSynchronousInfo(synchronousInfo);
        llTryAgain.setVisibility(View.GONE);
        hideMedicalRecordEmailInfo();
        hideServerMedicalRecordInfo();
    }

    private void showPopupWindow(View anchorView) {
        // A new popup is built on each call and replaces the field, so dismiss calls in the
        // listeners and in the receiver act on the latest one. Passing true makes it focusable.
        View popupView = LayoutInflater.from(mContext).inflate(
                R.layout.popup_window, null);
        // 创建PopupWindow实例
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        popupWindow.getContentView().findViewById(R.id.ll_immediately_synchronous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are read again at click time. A running sync gives a busy toast. If
                // neither the server nor OneDrive sync is enabled, an error toast is shown;
                // otherwise the normal start flow runs.
                checkServerState();
                if (serverServiceState) {
                    ToastUtils.show(mContext, mContext.getResources().getString(R.string.synchronous_busy_alert));
                } else {
                    if (!serverValmeVexFlag && !serverOneDriveFlag) {
                        ToastUtils.show(mContext, mContext.getResources().getString(R.string.share_date_error_info));
                    } else {
                        initData();
                    }
                }
                StatService.onEvent(mContext, "Case", "点击立即同步");
                popupWindow.dismiss();
            }
        });
        popupWindow.getContentView().findViewById(R.id.ll_synchronous_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                pushActivity(SynchronousSettingActivity.class);
                StatService.onEvent(mContext, "Case", "点击同步设置");
            }
        });
        popupWindow.getContentView().findViewById(R.id.view_divider_line);
        // Stops a running sync: clears the running flag in memory and in preferences, broadcasts
        // the stop action, hides the sync text, shows whichever hint matches
        // hasServerAddMedicalRecord, and reloads the list.
        popupWindow.getContentView().findViewById(R.id.ll_batch_action).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent localIntent=new Intent();
                localIntent.setAction("cn.valmevex.mydoctor.STOP_SYNCHRONOUS_BROADCAST_ACTION");
                serverServiceState = false;
                PrefUtils.saveBooleanData(mContext, "service_server_start_key", false);
                mContext.sendBroadcast(localIntent);
                popupWindow.dismiss();
                if (hasServerAddMedicalRecord) {
                    showSynchronousInfo(false);
                    showServerMedicalRecordInfo();
                    hideMedicalRecordEmailInfo();
                } else {
                    showSynchronousInfo(false);
                    hideServerMedicalRecordInfo();
                    showMedicalRecordEmailInfo();
                }
                refreshData();
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("jdoe", "onTouch : ");
                return false;
            }
        });
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        float dimension = mContext.getResources().getDimension(R.dimen.popup_window_right);
        // Adding 0.5 before the int cast rounds the pixel dimension to the nearest whole pixel, so
        // 12.6 becomes 13 and 12.4 becomes 12.
        int rightNum = (int)(0.5 + dimension);
        // Vertical offset from the top: screen height minus the bottom of flData plus the bottom
        // of vPopWindowDown. For example, 1920 - 1800 + 200 = 320. With Gravity.END, rightNum is
        // measured from the right edge.
        int popupWindow_bottom = DisplayUtils.getScreenHeight(mContext) - flData.getBottom() + vPopWindowDown.getBottom();
        popupWindow.showAtLocation(anchorView,
                Gravity.END | Gravity.TOP, rightNum, popupWindow_bottom);
    }

    /**
     * 添加数据为空时显示的视图
     */
    public void addEmptyView() {
        // Builds the view the list shows when it has no rows, with two buttons. Manual add opens
        // AddMedicalRecordActivity for a result.
        View emptyView = View.inflate(mContext, R.layout.empty_view_medical_record_activity, null);
        Button addMR = (Button)emptyView.findViewById(R.id.bt_add_medical_record);
        addMR.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddMedicalRecordActivity.class);
                startActivityForResult(intent, ADD_MY_MEDICAL_RECORD);

                StatService.onEvent(mContext, "Case", "点击手动添加");
            }
        });
        Button automatic = (Button)emptyView.findViewById(R.id.bt_automatic_add);
        automatic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Automatic add runs the same checks as the popup's sync-now entry. It then always
                // opens the instruction screen, whatever those checks decided.
                checkServerState();
                if (serverServiceState) {
                    ToastUtils.show(mContext, mContext.getResources().getString(R.string.synchronous_busy_alert));
                } else {
                    if (!serverValmeVexFlag && !serverOneDriveFlag) {
                        ToastUtils.show(mContext, mContext.getResources().getString(R.string.share_date_error_info));
                    } else {
                        initData();
                    }
                }
                pushActivity(MedicalRecordInstructionActivity.class);
                StatService.onEvent(mContext, "Case", "点击自动添加");
            }
        });
        setListViewEmptyView(emptyView);
    }

    @NonNull
    @Override
    protected SwipeRefreshLayout.OnRefreshListener getOnRefreshListener() {
        // A pull reloads only local data; it does not start a server or OneDrive sync.
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullRefresh = true;
                refreshData();
            }
        };
    }

    public void hideMedicalRecordEmailInfo() {
        // Hides the whole email hint strip, which tells the user how to add records by email.
        llMedicalRecordEmailInfo.setVisibility(View.GONE);
        tvMedicalRecordEmailInfo.setVisibility(View.GONE);
        tvMedicalRecordEmail.setVisibility(View.GONE);
        ivMedicalRecordEmailInfo.setVisibility(View.GONE);
    }

    public void hideServerMedicalRecordInfo() {
        // Hides the strip announcing records added on the server and its link to fetch them.
        llServerMedicalRecordInfo.setVisibility(View.GONE);
        tvServerMedicalRecordInfo.setVisibility(View.GONE);
        tvServerMedicalRecordClick.setVisibility(View.GONE);
    }

    /**
     * init advertise view
     */
    public void initAdvertiseView(){
        // The ad header is added to the list as a header view. initView calls this before
        // setDataSource, which is the order ListView needs on older platform versions for headers
        // to appear.
        headView = inflater.inflate(R.layout.custom_advertise_view, null);
        mAdsViewpager = (AdvertiseViewPager)headView.findViewById(R.id.vp_customer_advertise);
        mListView.addHeaderView(headView);
        vBelowAdvertise = headView.findViewById(R.id.v_below_advertise);
        getAdvertisement();

    }

    @Override
    protected void initData() {
        // The shared entry point for starting a sync. It is reached from the receiver, the popup,
        // the retry row, the empty view and the add-record result.
        initServerFlag();
    }

    public void initOneDrive() {
        // Used only when no client exists yet: once the client is created, a full sync starts.
        // Failures are left to DefaultCallback.
        DefaultCallback<Object> defaultCallback = new DefaultCallback<Object>(this) {
            @Override
            public void success(final Object o) {
                startServerService(false);
            }

            @Override
            public void failure(final ClientException error) {
                super.failure(error);
            }
        };
        // An existing client starts a full sync at once. getOneDriveClient throwing
        // UnsupportedOperationException means no client exists yet, so one is created
        // asynchronously. If it returns null, nothing starts.
        try {
            mOneDriveClient = mYGApp.getOneDriveClient();
            if (mOneDriveClient != null) {
                startServerService(false);
            }
        } catch(final UnsupportedOperationException uoe) {
            mYGApp.createOneDriveClient(this, defaultCallback);
        }
    }

    @Override
    protected void initTitleBar() {
        // The second right button opens the sync popup and the right button adds a record. Both go
        // to onClick as nav_btn_right2 and nav_btn_right.
        navigationBar.setTitle(getResources().getString(R.string.medical_record));
        navigationBar.showBackButton();
        navigationBar.setRight2Background(R.drawable.synchronous);
        navigationBar.setRight2ButtonClickListener(this);
        navigationBar.setRightButtonBackground(R.drawable.tab_add_selector);
        navigationBar.setRightButtonClick(this);
    }

    @Override
    protected void initView() {
        super.initView();
        // Fetched first because the email text below depends on it. This line expects a signed-in
        // user with a non-empty id.
        mYGUser = mYGApp.getYgUser();
        llDate = (LinearLayout) findViewById(R.id.ll_date_sort);
        tv_date_sort = (TextView) findViewById(R.id.tv_date_sort);
        iv_date_up = (ImageView) findViewById(R.id.iv_date_up);
        iv_date_down = (ImageView) findViewById(R.id.iv_date_down);
        llCreate = (LinearLayout) findViewById(R.id.ll_create_sort);
        tv_create_sort = (TextView) findViewById(R.id.tv_create_sort);
        iv_create_up = (ImageView) findViewById(R.id.iv_create_up);
        iv_create_down = (ImageView) findViewById(R.id.iv_create_down);

        // Matches the initial field values mSortBy "date" and desc true.
        setDateSelectedStyle(true);

        llSort = (LinearLayout) findViewById(R.id.ll_sort_medical_record);
        vDividerLine = findViewById(R.id.v_divider_line);

        llDate.setOnClickListener(this);
        llCreate.setOnClickListener(this);
        // The empty view and ad header are installed before the adapter is set on the list.
        addEmptyView();
        initAdvertiseView();
        mrcAdapter = new MedicalRecordCellAdapter(mContext);
        this.setDataSource(mrcAdapter);
        this.setOnItemClickListener(mrcAdapter);

        vPopWindowDown = findViewById(R.id.v_popup_window_down);
        flData = (FrameLayout) findViewById(R.id.fl_data);
        llMedicalRecordEmailInfo = (LinearLayout)findViewById(R.id.ll_medical_record_email_info);
        tvMedicalRecordEmailInfo = (TextView) findViewById(R.id.tv_medical_record_add_info);
        tvMedicalRecordEmail = (TextView) findViewById(R.id.tv_medical_record_email);
        // Drops the first character of the user id and formats the rest into the email address
        // text, so an id of "u123" gives "123".
        String userId = mYGUser.id.substring(1, mYGUser.id.length());
        String postEmail = mContext.getResources().getString(R.string.medical_record_email);
        tvMedicalRecordEmail.setText(String.format(postEmail, userId));
        ivMedicalRecordEmailInfo = (ImageView) findViewById(R.id.iv_medical_record_email_info);
        llMedicalRecordEmailInfo.setOnClickListener(this);
        // Starting hint state: the email hint is visible and the server-record hint is hidden
        // until the count request or a sync result says otherwise.
        showMedicalRecordEmailInfo();
        llServerMedicalRecordInfo = (LinearLayout)findViewById(R.id.ll_server_medical_record_info);
        tvServerMedicalRecordInfo = (TextView)findViewById(R.id.tv_server_medical_record_info);
        tvServerMedicalRecordClick = (TextView)findViewById(R.id.tv_server_medical_record_click);
        tvServerMedicalRecordClick.setOnClickListener(this);
        hideServerMedicalRecordInfo();
        tvSynchronousInfo = (TextView) findViewById(R.id.tv_synchronous_info);
        llTryAgain = (LinearLayout) findViewById(R.id.ll_try_again);
        llTryAgain.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful add triggers a reload and a sync; cancelled adds do nothing.
        switch (requestCode) {
            // 添加病例返回;
            case ADD_MY_MEDICAL_RECORD:
                // 添加操作后;
                if (resultCode == Activity.RESULT_OK) {
                    // 重新加载数据;
                    refreshData();
                    // The preference key makes the sync popup and the mask screen appear only
                    // after the first successful add. After that they are skipped.
                    boolean hasReadMRI = PrefUtils.getBooleanData(mContext, "has_read_medical_record_instruction_from_add_key", false);
                    if (!hasReadMRI) {
                        showPopupWindow(vPopWindowDown);
                        pushActivity(MedicalRecordMaskActivity.class);
                        PrefUtils.saveBooleanData(mContext, "has_read_medical_record_instruction_from_add_key", true);
                    }
                    // Runs initServerFlag to read the flags again, then starts the sync flow only
                    // if no sync is marked running.
                    initServerFlag();
                    if (!serverServiceState) {
                        initData();
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Ids come from the title bar buttons, the two sort headers, the email hint, the
        // server-record link and the retry row.
        switch (v.getId()) {
            // 点击同步按钮;
            case R.id.nav_btn_right2:
                showPopupWindow(vPopWindowDown);
                break;
            case R.id.nav_btn_right:
                map.clear();
                map.put("Add_Case", "Add_Case");
                MobclickAgent.onEvent(mContext, "Case", map);
                StatService.onEvent(mContext, "Case", "添加病历");
                Intent intent = new Intent(mContext, AddMedicalRecordActivity.class);
                startActivityForResult(intent,ADD_MY_MEDICAL_RECORD);
                break;
            case R.id.ll_date_sort:
                setCreateDefaultStyle();
                // Tapping the active column flips the direction, and switching columns starts
                // descending. For example, from date descending, a tap on date gives date
                // ascending, and a later tap on creation gives createdAt descending.
                if (mSortBy.equals("date")) {
                    desc = !desc;
                } else {
                    desc = true;
                }
                setDateSelectedStyle(desc);
                mSortBy = "date";
                refreshData();
                break;
            case R.id.ll_create_sort:
                setDateDefaultStyle();
                if (mSortBy.equals("createdAt")) {
                    desc = !desc;
                } else {
                    desc = true;
                }
                setCreateSelectedStyle(desc);
                mSortBy = "createdAt";
                refreshData();
                break;
            case R.id.ll_medical_record_email_info:
                pushActivity(MedicalRecordInstructionActivity.class);
                break;
            case R.id.tv_server_medical_record_click:
                // Starts a server-add-only sync unless one is already marked running.
                if (!serverServiceState) {
                    startServerService(true);
                } else {
                    ToastUtils.show(mContext, mContext.getResources().getString(R.string.synchronous_busy_alert));
                }
                break;
            case R.id.ll_try_again:
                initData();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and removed in onDestroy, so broadcasts are handled for
        // the whole life of the activity.
        initBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMedicalRecordReceiver != null) {
            // Setting the field to null after unregistering prevents a second unregister of the
            // same receiver.
            mContext.unregisterReceiver(mMedicalRecordReceiver);
            mMedicalRecordReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the page-start calls in onResume, so both analytics libraries measure time
        // spent on this screen.
        MobclickAgent.onPause(this);
        StatService.onPageEnd(this, mContext.getResources().getString(R.string.medical_record));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        StatService.onPageStart(this, mContext.getResources().getString(R.string.medical_record));
        // Reloads on every resume so records added or synced while the screen was hidden appear.
        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void getAdvertisement(){
        // Ads for the medical-record position. The pager adapter is created once and reused on
        // later calls.
        List ads = AdsUtils.getAds(AdsUtils.POSITION_MEDICAL_RECORD);
        if(ads != null && ads.size() > 0) {
            if(apa == null) {
                apa = new AdvertisePagerAdapter(mContext);
            }
            apa.setAds(ads);
            mAdsViewpager.setAdapter(apa);

            headView.setVisibility(View.VISIBLE);
            mAdsViewpager.setVisibility(View.VISIBLE);
            vBelowAdvertise.setVisibility(View.VISIBLE);

            // Auto-scrolling starts only when there is more than one ad; with none, the whole
            // header is hidden.
            if (ads.size() > 1) {
                mAdsViewpager.onStart();
            }
        } else {
            headView.setVisibility(View.GONE);
            mAdsViewpager.setVisibility(View.GONE);
            vBelowAdvertise.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: setSelectStyle reads the hasNoData value that loadNativeData has just set.
     */
    public void refreshData() {
        loadNativeData();
        setSelectStyle();
    }

    private void initBroadcastReceiver() {
        IntentFilter localIntentFilter = new IntentFilter();
        // Registered with maximum priority and a broadcast permission, so only senders holding
        // that permission reach this receiver.
        localIntentFilter.setPriority(Integer.MAX_VALUE);
        localIntentFilter.addAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SERVER_ACTION");
        localIntentFilter.addAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SYNCHRONOUS_ACTION");
        localIntentFilter.addAction("cn.valmevex.mydoctor.MEDICAL_RECORD_HIDE_POP_UP_WINDOW_ACTION");
        mContext.registerReceiver(mMedicalRecordReceiver, localIntentFilter, ValmevexConstants.PERMISSION_BROADCAST, null);
    }

    public void setExceptionSynchronousInfo() {
        // Shows the retry row and the error text. showSynchronousInfo(true), reached through
        // setSynchronousInfo, hides both hints.
        llTryAgain.setVisibility(View.VISIBLE);
        setSynchronousInfo(mContext.getResources().getString(R.string.synchronous_wifi_error_info));
        hideMedicalRecordEmailInfo();
        hideServerMedicalRecordInfo();
    }

    public void setSelectStyle() {
        // Hides the sort bar and its divider when there are no records to sort.
        if (hasNoData) {
            llSort.setVisibility(View.GONE);
            vDividerLine.setVisibility(View.GONE);
        } else {
            llSort.setVisibility(View.VISIBLE);
            vDividerLine.setVisibility(View.VISIBLE);
        }
    }

    public void setSuccessSynchronousInfo() {
        // Sets the success text, hides the sync text, then shows the server-record hint or the
        // email hint according to hasServerAddMedicalRecord.
        llTryAgain.setVisibility(View.GONE);
        setSynchronousInfo(mContext.getResources().getString(R.string.synchronous_success_info));
        showSynchronousInfo(false);
        if (hasServerAddMedicalRecord) {
            showServerMedicalRecordInfo();
            hideMedicalRecordEmailInfo();
        } else {
            hideServerMedicalRecordInfo();
            showMedicalRecordEmailInfo();
        }
    }

    public void setSynchronousInfo(String  synchronousInfo) {
        // Showing the sync text hides both hints, so no two of these three areas are visible
        // together.
        tvSynchronousInfo.setText(synchronousInfo);
        showSynchronousInfo(true);
    }

    public void showMedicalRecordEmailInfo() {
        llMedicalRecordEmailInfo.setVisibility(View.VISIBLE);
        tvMedicalRecordEmailInfo.setVisibility(View.VISIBLE);
        tvMedicalRecordEmail.setVisibility(View.VISIBLE);
        ivMedicalRecordEmailInfo.setVisibility(View.VISIBLE);
    }

    public void showServerMedicalRecordInfo() {
        llServerMedicalRecordInfo.setVisibility(View.VISIBLE);
        tvServerMedicalRecordInfo.setVisibility(View.VISIBLE);
        tvServerMedicalRecordClick.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the sync text does not bring back a hint; callers choose which hint to show
     * afterwards.
     */
    public void showSynchronousInfo(boolean showOrDismiss) {
        int visibility;
        visibility = showOrDismiss ? View.VISIBLE : View.GONE;
        tvSynchronousInfo.setVisibility(visibility);
        if (showOrDismiss) {
            hideMedicalRecordEmailInfo();
            hideServerMedicalRecordInfo();
        }
    }

    public void startServerService(boolean isJustServerService) {

        // The running flag is set in memory and in preferences before the service starts, so later
        // checks here and in checkServerState report busy. The extra chooses server-add-only mode.
        serverServiceIntent = new Intent(mContext, ServerService.class);
        serverServiceState = true;
        serverServiceIntent.putExtra("is_just_server_add_medical_record", isJustServerService);
        PrefUtils.saveBooleanData(mContext, "service_server_start_key", true);
        mContext.startService(serverServiceIntent);
    }

    private void checkServerAddMedicalRecord() {
        // Asks the server how many records it holds for the user, reading "counts" under "data".
        // For example, {"data":{"counts":3}} shows the server-record hint with 3. A count of zero,
        // a network error or malformed JSON shows the email hint.
        new GETTRequest("/user/medicalRecord/count", new HTTPRequestParams(), new HTTPResponseListener<String>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hasServerAddMedicalRecord = false;
                showMedicalRecordEmailInfo();
                hideServerMedicalRecordInfo();
                super.onErrorResponse(volleyError);
            }

            @Override
            public void onSuccess(String resString) {
                try {
                    JSONObject totalJsonObj = new JSONObject(resString);
                    JSONObject dataJsonObj = totalJsonObj.getJSONObject("data");
                    int medicalRecordCount = dataJsonObj.getInt("counts");
                    if (medicalRecordCount > 0) {
                        tvServerMedicalRecordInfo.setText(String.format(mContext.getResources().getString(R.string.server_medical_record_info), medicalRecordCount));
                        hasServerAddMedicalRecord = true;
                        showServerMedicalRecordInfo();
                        hideMedicalRecordEmailInfo();
                    } else {
                        hasServerAddMedicalRecord = false;
                        showMedicalRecordEmailInfo();
                        hideServerMedicalRecordInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hasServerAddMedicalRecord = false;
                    showMedicalRecordEmailInfo();
                    hideServerMedicalRecordInfo();
                }
            }
        });

    }

    private void initServerFlag() {
        boolean notFirstOpenServerFlag = PrefUtils.getBooleanData(mContext, "is_not_first_open_medical_record", false);
        checkServerState();
        // The full record fetch only happens on the first open and while the Valmevex flag is off.
        // The first-open key is saved only on success, so a failed request is retried on the next
        // call.
        if (!notFirstOpenServerFlag && !serverValmeVexFlag) {
            // Requests non-pending records. Any non-empty result turns the server flag on and
            // saves it; an empty result turns it off.
            HTTPRequestParams httpParams = new HTTPRequestParams();
            httpParams.addParameter("isPending", false);
            Pagination pagination = new Pagination(null, 100000);
            new GETTRequest("/user/medicalRecord", httpParams, pagination, new HTTPResponseListener<List<YGMedicalRecord>>() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed fetch turns the server flag off but does not save the first-open
                    // key, so the fetch is tried again next time.
                    PrefUtils.saveBooleanData(mContext, "server_yu_guo_key", false);
                    serverValmeVexFlag = false;
                    checkStartSynchronous();
                    super.onErrorResponse(volleyError);
                }

                @Override
                public void onSuccess(List<YGMedicalRecord> resString) {
                    PrefUtils.saveBooleanData(mContext, "is_not_first_open_medical_record", true);
                    if (resString != null && resString.size() > 0) {
                        PrefUtils.saveBooleanData(mContext, "server_yu_guo_key", true);
                        serverValmeVexFlag = true;
                    } else {
                        PrefUtils.saveBooleanData(mContext, "server_yu_guo_key", false);
                        serverValmeVexFlag = false;
                    }
                    checkStartSynchronous();
                }
            });

        } else {
            // Later opens, or an already enabled server flag, skip the fetch and go straight to
            // the start decision.
            checkStartSynchronous();
        }
    }

    /**
     * Nothing starts while a sync service is marked running or the network check fails. OneDrive
     * takes precedence over the Valmevex server. When server-added records are already known, the
     * service runs in server-add-only mode. Otherwise a full sync starts and the server count is
     * queried to update the hint.
     */
    private void checkStartSynchronous() {
        if (!serverServiceState && HttpRequestUtils.CheckNetWork()) {
            if (serverOneDriveFlag) {
                initOneDrive();
            } else if (serverValmeVexFlag) {
                if (hasServerAddMedicalRecord) {
                    startServerService(true);
                } else {
                    startServerService(false);
                    checkServerAddMedicalRecord();
                }
            } else {
                // With neither OneDrive nor the server flag enabled, no full sync starts: only
                // server-add-only mode when such records are known, or just the count query.
                if (hasServerAddMedicalRecord) {
                    startServerService(true);
                } else {
                    checkServerAddMedicalRecord();
                }
            }
        }
    }

}
