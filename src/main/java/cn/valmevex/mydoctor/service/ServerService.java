/*
 * Runs one medical-record sync round across the device's local records, the ValmeVex server and
 * OneDrive. A start command calls initData, which loads local records and fetches one or both
 * remote record lists. Each finished fetch calls checkData; once every expected fetch has
 * reported, it merges the lists into needOperationList, drops duplicate ids and tags each chosen
 * record with serverState codes before starting download intents for ValmeVexService and/or
 * OneDriveService. Those services report back by broadcast, and that feedback drives checkState,
 * an upload phase and the final running, success or exception broadcast. Per-service running flags
 * are mirrored in preferences, and initData ends the round with an exception broadcast if either
 * is already set.
 */
package cn.valmevex.mydoctor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.Pagination;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.DisplayItem;
import cn.valmevex.mydoctor.onedrive.OneDriveUtils;
import cn.valmevex.mydoctor.utils.DeviceUtils;
import cn.valmevex.mydoctor.utils.LogUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started-only service whose state lives in fields; initData resets most of it at each start
 * command, so a later round can run inside the same instance.
 */
public class ServerService extends Service {

    private String operationData = "";
    private String referenceData = "";

    /**
     * Set to the service itself in onCreate, and used for preferences, receiver registration and
     * starting or stopping the child services.
     */
    private Context mContext;
    private IOneDriveClient mOneDriveClient;
    /**
     * The OneDrive drive root found by initOneDriveData; when it is null, checkRootItem treats
     * OneDrive as holding no records.
     */
    private Item rootItem;
    /**
     * Read at field initialisation; checkOneDriveClient fetches it again if it is null.
     */
    private ValmevexApplication mYGApp = ValmevexApplication.getApplication();

    /**
     * These intents are kept so the state checks and closeService can stop the same child service
     * they started.
     */
    private Intent uploadServiceValmeVex;
    private Intent downloadServiceValmeVex;
    private Intent uploadServiceOneDrive;
    private Intent downloadServiceOneDrive;

    /**
     * Time stamp for the current round; initData renews it, and every child-service intent carries
     * it in milliseconds as synchronous_date_key.
     */
    private Date synchronousDate = new Date();

    private YGUser mYGUser;
    /**
     * The two ...Flag fields say which servers are enabled in preferences, and the two ...Service
     * fields say whether a child service is marked running. The Service fields are set when an
     * intent is started and cleared when that server reports state -1 or 100.
     */
    private boolean serverValmeVexFlag = false;
    private boolean serverOneDriveFlag = false;
    private boolean serverValmeVexService = false;
    private boolean serverOneDriveService = false;
    /**
     * checkServerCount is the number of remote fetches this round waits for (1 or 2), and
     * startCheckServerCount counts checkData calls. With both servers enabled, the first fetch to
     * arrive moves the count to 1 and returns; the second reaches 2 and triggers the merge.
     */
    private int checkServerCount = 0;
    private int startCheckServerCount = 0;

    /**
     * Local records of the current user, filled by loadNativeData; they are added first when the
     * lists are merged.
     */
    List<YGMedicalRecord> medicalRecordList = new ArrayList<YGMedicalRecord>();
    private List<YGMedicalRecord> mValmeVexServerDataList = new ArrayList<YGMedicalRecord>();
    private List<YGMedicalRecord> mOneDriveServerDataList = new ArrayList<YGMedicalRecord>();
    /**
     * Merged, deduplicated work list. Each entry is replaced at its own index by the winning copy,
     * carrying serverState codes. It goes to the child services as operation data, and its size is
     * the progress denominator in sendRunningBC.
     */
    private List<YGMedicalRecord> needOperationList = new ArrayList<YGMedicalRecord>();

    /**
     * Progress counters are bumped once for each running broadcast (service_type 1), with
     * operation type 1 counting as a download and 2 as an upload. When a download finishes, that
     * server's download counter is set to needOperationList.size(), which marks it as complete for
     * the progress figure.
     */
    private int downLoadFromServerValmeVexCount = 0;
    private int uploadToServerValmeVexCount = 0;
    private int downLoadFromServerOneDriveCount = 0;
    private int uploadToServerOneDriveCount = 0;
    /**
     * startDownLoadServiceCount counts the download services started in checkData, and
     * checkDownLoadServiceCount counts completion checks; the upload phase waits until the checks
     * catch up with the starts.
     */
    private int checkDownLoadServiceCount = 0;
    private int startDownLoadServiceCount = 0;

    /**
     * Slot 0 holds the last reported operation type (1 download, 2 upload), and slot 1 the last
     * reported service state. In the check methods, 1 leads to a running broadcast, -1 to the
     * failure path and 100 to the completion path. The initial 0 matches none of these.
     */
    private int[] serviceValmeVexType = new int[]{0, 0};
    private int[] serviceOneDriveType = new int[]{0, 0};

    /**
     * isJustServerAdd comes from the start intent. It limits the fetch to ValmeVex, sends
     * isPending to the server and triggers the server-add broadcast. hasSendServerAddBC is never
     * reset, so that broadcast goes at most once per service instance.
     */
    private boolean isJustServerAdd = false;
    private boolean hasSendServerAddBC = false;

    /**
     * A needCheck flag is set when that server's download is started, and its success flag when
     * the server reports state 100 for a download. checkDownLoadService needs every required pair
     * to be satisfied.
     */
    private boolean needCheckValmeVexDownLoad = false;
    private boolean valmeVexDownLoadSuccess = false;

    private boolean needCheckOneDriveDownLoad = false;
    private boolean oneDriveDownLoadSuccess = false;

    /**
     * Only the two child-service start flags and this service are touched here; the round-level
     * service_server_start_key preference is left as it is.
     */
    public BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.E("ServerService", "收到停止动作，正在停止中。。。");
            PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", false);
            PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", false);
            stopSelf();
        }
    };

    // Receives progress/state updates from the ValmeVex and OneDrive sync services
    public BroadcastReceiver mServerReceiver = new BroadcastReceiver() {
        // The broadcast extras drive everything here. server_type 1 updates the ValmeVex fields
        // and 2 the OneDrive fields, and any other value only triggers checkState. A missing
        // service_type is read as 1 (running). For example, server_type 2, operation 2 and
        // service_type 1 add one to uploadToServerOneDriveCount, set serviceOneDriveType to {2,1},
        // and checkState then sends a running broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            int serverType = intent.getIntExtra("server_type", -1);
            int operationType = intent.getIntExtra("operation_type_key", -1);
            int serviceType = intent.getIntExtra("service_type", 1);
            LogUtils.E("ServerService", "开始检查---开始收到广播-->服务器种类-->" + serverType + "---操作种类->" + operationType + "--服务运行种类-->" + serviceType);
            switch (serverType) {
                case 1:
                    if (serviceType == 1) {
                        switch (operationType) {
                            case 1:
                                downLoadFromServerValmeVexCount++;
                                break;
                            case 2:
                                uploadToServerValmeVexCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    serviceValmeVexType[0] = operationType;
                    serviceValmeVexType[1] = serviceType;
                    break;
                case 2:
                    if (serviceType == 1) {
                        switch (operationType) {
                            case 1:
                                downLoadFromServerOneDriveCount++;
                                break;
                            case 2:
                                uploadToServerOneDriveCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    serviceOneDriveType[0] = operationType;
                    serviceOneDriveType[1] = serviceType;
                    break;
                default:
                    break;
            }
            // checkState only examines servers whose running flag is still set, so a late
            // broadcast from a server already marked stopped changes its type array but triggers
            // no further action for it.
            checkState();
        }
    };

    /**
     * Binding is not supported; the service is driven only by start commands and broadcasts.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // mContext must be set before the receivers are registered below. Both registrations
        // require PERMISSION_BROADCAST from senders, so broadcasts from apps without it are not
        // delivered; the maximum priority only matters for ordered broadcasts.
        mContext = ServerService.this;
        super.onCreate();
        LogUtils.E("ServerService", "服务创建");

        IntentFilter filter1 = new IntentFilter();
        filter1.setPriority(Integer.MAX_VALUE);
        filter1.addAction("cn.valmevex.mydoctor.MEDICAL_RECORD_DATA_ACTION");
        mContext.registerReceiver(mServerReceiver, filter1, ValmevexConstants.PERMISSION_BROADCAST, null);

        IntentFilter filter2 = new IntentFilter();
        filter2.setPriority(Integer.MAX_VALUE);
        filter2.addAction("cn.valmevex.mydoctor.STOP_SYNCHRONOUS_BROADCAST_ACTION");
        mContext.registerReceiver(mStopReceiver, filter2, ValmevexConstants.PERMISSION_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and then nulled. The null checks prevent a second
        // unregister, which Android rejects with IllegalArgumentException.
        super.onDestroy();
        if (mServerReceiver != null) {
            mContext.unregisterReceiver(mServerReceiver);
            mServerReceiver = null;
        }
        if (mStopReceiver != null) {
            mContext.unregisterReceiver(mStopReceiver);
            mStopReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service on its own; in that case the
        // round runs in full mode rather than the just-added mode.
        isJustServerAdd = intent != null && intent.getBooleanExtra("is_just_server_add_medical_record", false);
        // Every start command resets the round through initData, even while an earlier round in
        // this instance is still waiting on callbacks; the default Service return value is kept.
        initData();
        LogUtils.E("ServerService", "服务开启");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called after each child-service broadcast. The two checks run in a fixed order, ValmeVex
     * first, and each one can end the whole round.
     */
    private void checkState() {
        LogUtils.E("ServerService", "开始检查---育果服务器状态--" + "serverValmeVexService-->" + serverValmeVexService + "--serverOneDriveService-->" + serverOneDriveService);
        if (serverValmeVexService) {
            checkValmeVexServiceState();
        }
        if (serverOneDriveService) {
            checkOneDriveServiceState();
        }
    }

    /**
     * Linear search by medicalRecordId that returns the first match, or null when nothing matches
     * or the list is empty. Records with an empty id never match. The two lookups below do the
     * same over the OneDrive and ValmeVex lists.
     */
    private YGMedicalRecord getDataInNative(String medicalRecordId) {
        YGMedicalRecord medicalRecord = null;
        if (medicalRecordList != null && medicalRecordList.size() > 0) {
            for (int i = 0; i < medicalRecordList.size(); i++) {
                medicalRecord = medicalRecordList.get(i);
                if (!TextUtils.isEmpty(medicalRecord.medicalRecordId) && medicalRecord.medicalRecordId.equals(medicalRecordId)) {
                    return medicalRecord;
                }
            }
        }
        return null;
    }

    /**
     * Searches the records decoded from the OneDrive file during this round.
     */
    private YGMedicalRecord getDataInOneDrive(String medicalRecordId) {
        YGMedicalRecord medicalRecord = null;
        if (mOneDriveServerDataList != null && mOneDriveServerDataList.size() > 0) {
            for (int i = 0; i < mOneDriveServerDataList.size(); i++) {
                medicalRecord = mOneDriveServerDataList.get(i);
                if (!TextUtils.isEmpty(medicalRecord.medicalRecordId) && medicalRecord.medicalRecordId.equals(medicalRecordId)) {
                    return medicalRecord;
                }
            }
        }
        return null;
    }

    /**
     * Searches the list returned by the ValmeVex fetch; that list is emptied when the request
     * fails.
     */
    private YGMedicalRecord getDataInValmeVex(String medicalRecordId) {
        YGMedicalRecord medicalRecord = null;
        if (mValmeVexServerDataList != null && mValmeVexServerDataList.size() > 0) {
            for (int i = 0; i < mValmeVexServerDataList.size(); i++) {
                medicalRecord = mValmeVexServerDataList.get(i);
                if (!TextUtils.isEmpty(medicalRecord.medicalRecordId) && medicalRecord.medicalRecordId.equals(medicalRecordId)) {
                    return medicalRecord;
                }
            }
        }
        return null;
    }

    /**
     * The list is reset to empty first, so with no signed-in user the merge sees no local records.
     * Otherwise MedicalRecordDAO returns the user's records ordered by "date" with the true flag.
     */
    private void loadNativeData() {
        LogUtils.E("ServerService", "加载本地数据");
        medicalRecordList = new ArrayList<YGMedicalRecord>();
        if (mYGUser != null) medicalRecordList = MedicalRecordDAO.getMedicalRecords(mYGUser.id, "date", true);
    }

    /**
     * Fetches every record in one page, since the page size is 100000. A failure empties the list
     * and ends the round through sendExceptionBC; a success replaces the list and counts as one
     * fetch in checkData.
     */
    private void loadValmeVexServerData() {
        LogUtils.E("ServerService", "加载育果服务器数据");
        HTTPRequestParams request = new HTTPRequestParams();
        // isPending mirrors the just-added mode, so in that mode the server is asked for pending
        // records.
        request.addParameter("isPending", isJustServerAdd);
        new GETTRequest<List<YGMedicalRecord>>("/user/medicalRecord", request, new Pagination(null, 100000), new HTTPResponseListener<List<YGMedicalRecord>>() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mValmeVexServerDataList = new ArrayList<YGMedicalRecord>();
                super.onErrorResponse(error);
                sendExceptionBC();
            }

            @Override
            public void onSuccess(List<YGMedicalRecord> response) {
                mValmeVexServerDataList = response;
                checkData();
            }
        });
    }

    /**
     * Keeps the first occurrence of each medicalRecordId. Since local records are merged first, a
     * local copy keeps the list slot, although updateNeedOperationFromServer still looks the id up
     * in all three sources. Records with empty ids are never removed. For example, ids
     * [A,B,A,C,A]: at i=0, index 4 then index 2 are removed, leaving [A,B,C].
     */
    private void removeSameNeedOperation() {
        LogUtils.E("ServerService", "移除重复数据");
        if (needOperationList != null && needOperationList.size() > 0) {
            for (int i = 0; i < needOperationList.size() - 1; i++) {
                YGMedicalRecord medicalRecord = needOperationList.get(i);
                String id = medicalRecord.medicalRecordId;
                // j runs from the end down to i+1, so removing index j never shifts an entry that
                // has not been checked yet.
                for (int j = needOperationList.size() - 1; j > i; j--) {
                    medicalRecord = needOperationList.get(j);
                    String idNext = medicalRecord.medicalRecordId;
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(idNext) && id.equals(idNext)) {
                        needOperationList.remove(j);
                    }
                }
            }
        }
    }

    /**
     * Download step for OneDrive: operation type 1, the tagged work list as operation data and the
     * local records as reference. The running flag is set in the field and in preferences before
     * startService, so the first broadcast from the child is checked.
     */
    private void startDownLoadOneDriveService() {
        LogUtils.E("ServerService", "开启OneDrive服务器下载服务");
        downloadServiceOneDrive = new Intent(mContext, OneDriveService.class);
        downloadServiceOneDrive.putExtra("operation_type_key", 1);
        downloadServiceOneDrive.putExtra("operation_data_key", JSON.toJSONWithTime(needOperationList));
        downloadServiceOneDrive.putExtra("reference_data_key", JSON.toJSONWithTime(medicalRecordList));
        downloadServiceOneDrive.putExtra("synchronous_date_key", synchronousDate.getTime());
        serverOneDriveService = true;
        PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", true);
        mContext.startService(downloadServiceOneDrive);
    }

    /**
     * Download step for ValmeVex, built the same way as the OneDrive one, again with local records
     * as reference.
     */
    private void startDownLoadValmeVexService() {
        LogUtils.E("ServerService", "开启育果服务器下载服务");
        downloadServiceValmeVex = new Intent(mContext, ValmeVexService.class);
        downloadServiceValmeVex.putExtra("operation_type_key", 1);
        downloadServiceValmeVex.putExtra("operation_data_key", JSON.toJSONWithTime(needOperationList));
        downloadServiceValmeVex.putExtra("reference_data_key", JSON.toJSONWithTime(medicalRecordList));
        downloadServiceValmeVex.putExtra("synchronous_date_key", synchronousDate.getTime());
        serverValmeVexService = true;
        PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", true);
        mContext.startService(downloadServiceValmeVex);
    }

    /**
     * Upload step for OneDrive: operation type 2, with the OneDrive list fetched at the start of
     * the round as reference instead of the local records.
     */
    private void startUpLoadOneDriveService() {
        LogUtils.E("ServerService", "开启OneDrive服务器上载服务");
        uploadServiceOneDrive = new Intent(mContext, OneDriveService.class);
        uploadServiceOneDrive.putExtra("operation_type_key", 2);
        uploadServiceOneDrive.putExtra("operation_data_key", JSON.toJSONWithTime(needOperationList));
        uploadServiceOneDrive.putExtra("reference_data_key", JSON.toJSONWithTime(mOneDriveServerDataList));
        uploadServiceOneDrive.putExtra("synchronous_date_key", synchronousDate.getTime());
        serverOneDriveService = true;
        PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", true);
        mContext.startService(uploadServiceOneDrive);
    }

    /**
     * Upload step for ValmeVex: operation type 2, with the fetched ValmeVex list as reference.
     */
    private void startUpLoadValmeVexService() {
        LogUtils.E("ServerService", "开启育果服务器上载服务");
        uploadServiceValmeVex = new Intent(mContext, ValmeVexService.class);
        uploadServiceValmeVex.putExtra("operation_type_key", 2);
        uploadServiceValmeVex.putExtra("operation_data_key", JSON.toJSONWithTime(needOperationList));
        uploadServiceValmeVex.putExtra("reference_data_key", JSON.toJSONWithTime(mValmeVexServerDataList));
        uploadServiceValmeVex.putExtra("synchronous_date_key", synchronousDate.getTime());
        serverValmeVexService = true;
        PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", true);
        mContext.startService(uploadServiceValmeVex);
    }

    /**
     * Chooses the winning copy for the entry at this index and sets its serverState codes. The
     * choice depends on which sources hold the id and which of those copies have a
     * synchronousDate; the two-date helpers below compare times. The winner always replaces the
     * entry at the same index, so the list size and the loop in checkData stay aligned. An entry
     * with an empty id matches no source, falls into the first empty branch and is left unchanged.
     */
    private void updateNeedOperationFromServer(int medicalRecordIndex) {

        // Only the id is taken from the list entry. The serverState codes are written onto the
        // source copies, which are the same objects held in the local and server lists, so the
        // reference lists sent later carry the same tags.
        YGMedicalRecord medicalRecord = needOperationList.get(medicalRecordIndex);

        YGMedicalRecord medicalRecordInNative = getDataInNative(medicalRecord.medicalRecordId);
        YGMedicalRecord medicalRecordInValmeVex = getDataInValmeVex(medicalRecord.medicalRecordId);
        YGMedicalRecord medicalRecordInOneDrive = getDataInOneDrive(medicalRecord.medicalRecordId);

        // With no local copy, the entry came from one or both servers. A single server copy wins
        // outright, and two dated copies are resolved by setValmeVexAndOneDrive.
        if (medicalRecordInNative == null) {
            if (medicalRecordInValmeVex == null && medicalRecordInOneDrive == null) { //都为空，不做处理
            } else if (medicalRecordInValmeVex == null && medicalRecordInOneDrive != null) { //从OneDrive下载到本地
                setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
            } else if (medicalRecordInValmeVex != null && medicalRecordInOneDrive == null) { //从育果服务器下载到本地
                setDownValmeVexUpOneDrive(medicalRecordInValmeVex, medicalRecordIndex);
            } else { //育果服务器及OneDrive都有数据
                if (medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate == null) { //育果服务器及OneDrive新增数据都在本地上载
                    setDownValmeVexUpOneDrive(medicalRecordInValmeVex, medicalRecordIndex);
                } else if (medicalRecordInValmeVex.synchronousDate != null && medicalRecordInOneDrive.synchronousDate == null) { //育果服务器有修改数据
                    setDownValmeVexUpOneDrive(medicalRecordInValmeVex, medicalRecordIndex);
                } else if (medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate != null) { //OneDrive有修改数据
                    setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
                } else { //育果服务器及OneDrive都有删除数据
                    setValmeVexAndOneDrive(medicalRecordInValmeVex, medicalRecordInOneDrive, medicalRecordIndex);
                }
            }
        } else {
            // With a local copy, an undated local copy wins against an undated server copy. A
            // dated server copy against an undated local one sends the server copy. Two dated
            // copies are compared by date in a helper.
            if (medicalRecordInValmeVex == null && medicalRecordInOneDrive == null) { //本地有数据
                setNative(medicalRecordInNative, medicalRecordIndex);
            } else if (medicalRecordInValmeVex == null && medicalRecordInOneDrive != null) { //育果服务器数据为空，OneDrive有数据
                if (medicalRecordInNative.synchronousDate == null && medicalRecordInOneDrive.synchronousDate == null) { //都为新增记录，不用判断，优先本地
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate != null && medicalRecordInOneDrive.synchronousDate == null) { //为本地修改数据直接下载到OneDrive
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate == null && medicalRecordInOneDrive.synchronousDate != null) { //为OneDrive修改记录，判断哪个数据更后，两个数据都下载到OneDrive
                    setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
                } else { //OneDrive与本地都为删除记录
                    setNativeAndOneDrive(medicalRecordInNative, medicalRecordInOneDrive, medicalRecordIndex);
                }
            } else if (medicalRecordInValmeVex != null && medicalRecordInOneDrive == null) { //育果服务器有数据，一轮至少为增加记录，故直接下载到OneDrive
                if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate == null) { //育果服务器与本地数据都为增加记录，判断哪个数据更新，选择更新的数据下载到OneDrive
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate != null && medicalRecordInValmeVex.synchronousDate == null) { // 育果服务器有数据，本地为更新数据，直接将本地数据下载到OneDrive
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate != null) { //本地为增加数据，服务器为修改数据，直接将服务器数据下载到OneDrive
                    setDownValmeVexUpOneDrive(medicalRecordInValmeVex, medicalRecordIndex);
                } else { //服务器与本地都为删除记录，优先下载本地数据
                    setNativeAndValmeVex(medicalRecordInNative, medicalRecordInValmeVex, medicalRecordIndex);
                }
            } else { //如果都有数据的情况
                if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate == null) { //如果都为一条新增数据，都有数据，优先本地，因为有可能没同步到其他的
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate != null) { //如果一个数据为新增，一个数据为更新，一个数据为删除，优先更新
                    setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate != null && medicalRecordInOneDrive.synchronousDate == null) { //下载到修改的育果服务器上面
                    setDownValmeVexUpOneDrive(medicalRecordInValmeVex, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate == null && medicalRecordInValmeVex.synchronousDate != null && medicalRecordInOneDrive.synchronousDate != null) { //写入育果服务器，OneDrive介质数据优先更后的数据
                    setValmeVexAndOneDrive(medicalRecordInValmeVex, medicalRecordInOneDrive, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate != null && medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate == null) { //写入本地数据，优先本地数据
                    setNative(medicalRecordInNative, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate != null && medicalRecordInValmeVex.synchronousDate == null && medicalRecordInOneDrive.synchronousDate != null) { //写入本地数据，同步到OneDrive
                    setNativeAndOneDrive(medicalRecordInNative, medicalRecordInOneDrive, medicalRecordIndex);
                } else if (medicalRecordInNative.synchronousDate != null && medicalRecordInValmeVex.synchronousDate != null && medicalRecordInOneDrive.synchronousDate == null) { //写入育果服务器数据及本地数据，比较两个数据，优先更后的数据
                    setNativeAndValmeVex(medicalRecordInNative, medicalRecordInValmeVex, medicalRecordIndex);
                } else { //都为同步后的数据
                    // All three copies carry dates here. For example, local 1000, ValmeVex 1000
                    // and OneDrive 900 take the valmeVex > oneDrive branch, so the local copy is
                    // tagged {-1,2}. Local 1200, ValmeVex 1000 and OneDrive 1200 tag the local
                    // copy {1,-1}. If local is older than ValmeVex, the local date is ignored and
                    // setValmeVexAndOneDrive decides.
                    long nativeSynchronousDate = medicalRecordInNative.synchronousDate.getTime();
                    long valmeVexSynchronousDate = medicalRecordInValmeVex.synchronousDate.getTime();
                    long oneDriveSynchronousDate = medicalRecordInOneDrive.synchronousDate.getTime();
                    if (nativeSynchronousDate == valmeVexSynchronousDate) {
                        if (valmeVexSynchronousDate == oneDriveSynchronousDate) { //更新服务器与本地状态为-1;
                            // When all three dates are equal, both codes are written onto the list
                            // entry itself, and nothing is replaced.
                            medicalRecord.serverState.serverValmeVex = -1;
                            medicalRecord.serverState.serverOneDrive = -1;
                        } else if (valmeVexSynchronousDate > oneDriveSynchronousDate) { //以育果服务器为准，下载到OneDrive
                            // The same remove-then-insert pattern as the set... helpers, done
                            // inline with the local copy and codes {-1,2}.
                            needOperationList.remove(medicalRecordIndex);
                            medicalRecordInNative.serverState.serverValmeVex = -1;
                            medicalRecordInNative.serverState.serverOneDrive = 2;
                            needOperationList.add(medicalRecordIndex, medicalRecordInNative);
                        } else { //以OneDrive为准，下载到育果服务器
                            setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
                        }
                    } else if (nativeSynchronousDate > valmeVexSynchronousDate) { //以本地数据为准
                        if (nativeSynchronousDate == oneDriveSynchronousDate) { //双方同时操作，下载到育果服务器
                            // Local equals OneDrive and is newer than ValmeVex, so the local copy
                            // is tagged {1,-1}.
                            needOperationList.remove(medicalRecordIndex);
                            medicalRecordInNative.serverState.serverValmeVex = 1;
                            medicalRecordInNative.serverState.serverOneDrive = -1;
                            needOperationList.add(medicalRecordIndex, medicalRecordInNative);
                        } else if (nativeSynchronousDate > oneDriveSynchronousDate) { //以本地为准，下载到育果服务器及OneDrive
                            setNative(medicalRecordInNative, medicalRecordIndex);
                        } else { //以OneDrive为准，下载到育果服务器
                            setUpValmeVexDownOneDrive(medicalRecordInOneDrive, medicalRecordIndex);
                        }
                    } else {
                        setValmeVexAndOneDrive(medicalRecordInValmeVex, medicalRecordInOneDrive, medicalRecordIndex);
                    }
                }
            }
        }
    }

    /**
     * Barrier and merge step, called once by each finished remote fetch. A false or missing
     * service_server_start_key makes it return silently, which is how callbacks that arrive after
     * sendExceptionBC or the final success are ignored. Merging waits until startCheckServerCount
     * reaches checkServerCount.
     */
    public void checkData() {
        if (!PrefUtils.getBooleanData(mContext, "service_server_start_key", false)) return; // stopped
        LogUtils.E("ServerService", "检查数据开始");
        startCheckServerCount++;
        if (startCheckServerCount >= checkServerCount) {
            // Merge order is local, then ValmeVex (also in just-added mode), then OneDrive, and
            // only for enabled sources. removeSameNeedOperation relies on this order to keep the
            // local copy.
            needOperationList.addAll(medicalRecordList);
            if (serverValmeVexFlag || isJustServerAdd) {
                needOperationList.addAll(mValmeVexServerDataList);
            }
            if (serverOneDriveFlag) {
                needOperationList.addAll(mOneDriveServerDataList);
            }
            removeSameNeedOperation();
            // Each call replaces the entry at i with one object, so needOperationList.size() stays
            // the same through the loop.
            for (int i = 0; i < needOperationList.size(); i++) {
                updateNeedOperationFromServer(i);
            }
            LogUtils.E("ServerService", "检查数据结束");
            LogUtils.E("ServerService", "数据集合" + needOperationList.size());
            // An empty work list means there is nothing to transfer, so the round goes straight to
            // the success path.
            if (needOperationList != null && needOperationList.size() > 0) {
                boolean startValmeVex = false;
                boolean startOneDrive = false;
                if (serverValmeVexFlag || isJustServerAdd) {
                    // Each download started here adds one to startDownLoadServiceCount, which
                    // checkDownLoadService must match before uploads begin.
                    startDownLoadServiceCount++;
                    needCheckValmeVexDownLoad = true;
                    startValmeVex = true;
                }
                if (serverOneDriveFlag) {
                    needCheckOneDriveDownLoad = true;
                    startDownLoadServiceCount++;
                    startOneDrive = true;
                }
                // When both servers are active, the OneDrive download is started first; both then
                // run side by side and report through mServerReceiver.
                if (startOneDrive && startValmeVex) {
                    startDownLoadOneDriveService();
                    startDownLoadValmeVexService();
                } else if (startValmeVex) {
                    startDownLoadValmeVexService();
                } else if (startOneDrive) {
                    startDownLoadOneDriveService();
                }
            } else {
                sendSuccessBC();
            }
        }
    }

    /**
     * Called each time a download reports completion. The upload phase starts only when every
     * required download has succeeded, the number of calls has reached the number of downloads
     * started, and neither child is marked running; otherwise a running broadcast is sent. With
     * both servers, the first completion makes count 1 of 2 and reports running, and the second
     * reaches 2 and starts both uploads.
     */
    public void checkDownLoadService() {
        checkDownLoadServiceCount++;
        boolean needtoNext = false;
        LogUtils.E("ServerService", "开始检查--" + "是否需要检测OneDrive下载成功-->" + needCheckOneDriveDownLoad + "--" + "是否需要检测育果服务器下载成功-->" + needCheckValmeVexDownLoad);
        LogUtils.E("ServerService", "开始检查--" + "育果服务下载成功-->" + valmeVexDownLoadSuccess + "--" + "oneDrive服务下载成功-->" + oneDriveDownLoadSuccess);
        if (needCheckOneDriveDownLoad && needCheckValmeVexDownLoad) {
            if (valmeVexDownLoadSuccess && oneDriveDownLoadSuccess) {
                needtoNext = true;
            }
        } else if (needCheckValmeVexDownLoad) {
            if (valmeVexDownLoadSuccess) {
                needtoNext = true;
            }
        } else {
            if (needCheckOneDriveDownLoad) {
                if (oneDriveDownLoadSuccess) {
                    needtoNext = true;
                }
            }
        }

        boolean startValmeVex = false;
        boolean startOneDrive = false;
        LogUtils.E("ServerService", "开始检查---检查OneDrive服务状态-->检查下载是否完成-->育果服务状态-->" + serverValmeVexService + "--OneDrive服务状态-->" + serverOneDriveService);
        // The running flags are cleared by the check methods before they call this, so the last
        // download to finish opens this branch.
        if (needtoNext && (checkDownLoadServiceCount >= startDownLoadServiceCount) && !serverValmeVexService && !serverOneDriveService) {
            // Uploads follow only the server-enabled flags; in just-added mode
            // checkValmeVexServiceState goes straight to success and never reaches this point.
            if (serverValmeVexFlag) {
                startValmeVex = true;
                // Both type arrays are preset to {1,1}, so any state check before the first upload
                // broadcast reads as running rather than as an earlier 100.
                serviceValmeVexType[0] = 1;
                serviceValmeVexType[1] = 1;
            }
            if (serverOneDriveFlag) {
                startOneDrive = true;
                serviceOneDriveType[0] = 1;
                serviceOneDriveType[1] = 1;
            }
            if (startOneDrive && startValmeVex) {
                startUpLoadOneDriveService();
                startUpLoadValmeVexService();
            } else if (startValmeVex) {
                startUpLoadValmeVexService();
            } else if (startOneDrive) {
                startUpLoadOneDriveService();
            }
        } else {
            sendRunningBC();
        }
    }

    /**
     * Without a client the round ends through sendExceptionBC; otherwise the OneDrive fetch goes
     * on asynchronously through initOneDriveData.
     */
    public void checkOneDrive() {
        LogUtils.E("ServerService", "检查OneDrive状态");
        checkOneDriveClient();
        if (mOneDriveClient != null) {
            initOneDriveData();
        } else {
            sendExceptionBC();
        }
    }

    /**
     * A cached client is reused. Any exception from getOneDriveClient is printed and leaves the
     * client null, which callers treat as failure.
     */
    public void checkOneDriveClient() {
        if (mYGApp == null) {
            mYGApp = ValmevexApplication.getApplication();
        }
        if (mOneDriveClient == null) {
            try {
                mOneDriveClient = mYGApp.getOneDriveClient();
            } catch (Exception e) {
                e.printStackTrace();
                mOneDriveClient = null;
            }
        }
    }

    /**
     * Acts on the last OneDrive state. On -1, the intent matching the last operation is stopped
     * and the running flag cleared; the round keeps reporting running only if ValmeVex is enabled
     * and neither finished nor failed, and otherwise ends through sendExceptionBC. On 100, a
     * finished download sets the counter to the full list size and checks whether uploads can
     * begin, while a finished upload reports according to ValmeVex's last state.
     */
    public void checkOneDriveServiceState() {
        LogUtils.E("ServerService", "开始检查---检查OneDrive服务状态-->" + "服务状态-->" + serviceOneDriveType[1]);
        if (serviceOneDriveType[1] == 1) {
            sendRunningBC();
            LogUtils.E("ServerService", "OneDrive服务器同步中，serviceValmeVexType-->" + serviceValmeVexType[1]);
        } else if (serviceOneDriveType[1] == -1) {
            switch (serviceOneDriveType[0]) {
                case 1:
                    if (downloadServiceOneDrive != null) stopService(downloadServiceOneDrive);
                    break;
                case 2:
                    if (uploadServiceOneDrive != null) stopService(uploadServiceOneDrive);
                    break;
            }
            serverOneDriveService = false;
            PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", false);
            if (serverValmeVexFlag && (serviceValmeVexType[1] != 100) && (serviceValmeVexType[1] != -1)) {
                sendRunningBC();
            } else {
                sendExceptionBC();
            }
            LogUtils.E("ServerService", "OneDrive服务器同步异常，serviceValmeVexType-->" + serviceValmeVexType[1]);
        } else if (serviceOneDriveType[1] == 100) {
            serverOneDriveService = false;
            PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", false);
            switch (serviceOneDriveType[0]) {
                case 1:
                    LogUtils.E("ServerService", "OneDrive服务器下载完成，serviceValmeVexType-->" + serviceValmeVexType[1]);
                    if (downloadServiceOneDrive != null) stopService(downloadServiceOneDrive);
                    if (needOperationList != null && needOperationList.size() > 0) {
                        downLoadFromServerOneDriveCount = needOperationList.size();
                    }
                    sendRunningBC();
                    oneDriveDownLoadSuccess = true;
                    checkDownLoadService();
                    break;
                case 2:
                    if (uploadServiceOneDrive != null) stopService(uploadServiceOneDrive);
                    LogUtils.E("ServerService", "OneDrive服务器上载完成，serviceValmeVexType-->" + serviceValmeVexType[1]);
                    // The OneDrive upload is the last step here, so the overall result follows the
                    // other server: -1 fails the round, 1 keeps it running, and 100 or the initial
                    // 0 (ValmeVex unused) ends it with success.
                    switch (serviceValmeVexType[1]) {
                        case -1:
                            sendExceptionBC();
                            break;
                        case 1:
                            sendRunningBC();
                            break;
                        case 100:
                            sendSuccessBC();
                            break;
                        default:
                            sendSuccessBC();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Builds the folder list from OneDriveUtils and appends the root item last.
     * checkFolderChildItemExist then resolves each entry under rootItem, starting at index 0.
     * Every found item is stored with its parent in the application's display items, and finding
     * the last index, the appended item, triggers the download of its data. A missing folder, a
     * missing list or a missing rootItem is not an error: OneDrive counts as empty and checkData
     * still proceeds.
     */
    public void checkRootItem() {
        LogUtils.E("ServerService", "检查根目录");
        if (rootItem != null) {
            final List<DisplayItem> displayItemList = OneDriveUtils.getOneDriveRootFolders();
            DisplayItem mTempItem = OneDriveUtils.getOneDriveRootItem();
            if (displayItemList != null && mTempItem != null) {
                displayItemList.add(mTempItem);
                OneDriveUtils.checkFolderChildItemExist(rootItem, displayItemList, 0, false, new OneDriveUtils.FolderChildItemListener() {
                    @Override
                    public void folderChildExist(Item item, int index, Item parentItem) {
                        DisplayItem mDisplayItem = displayItemList.get(index);
                        mDisplayItem.mParentItem = parentItem;
                        mDisplayItem.mItem = item;
                        mYGApp.addDisplayItem(mDisplayItem);
                        if (index == (displayItemList.size() - 1)) {
                            getOneDriveData(mDisplayItem);
                        }
                    }

                    @Override
                    public void folderChildMissing(int id) {
                        mOneDriveServerDataList = new ArrayList<YGMedicalRecord>();
                        checkData();
                    }
                });
            } else {
                mOneDriveServerDataList = new ArrayList<YGMedicalRecord>();
                checkData();
            }
        } else {
            mOneDriveServerDataList = new ArrayList<YGMedicalRecord>();
            checkData();
        }
    }

    /**
     * Mirrors checkOneDriveServiceState for ValmeVex, but in just-added mode a finished download
     * ends the round with sendSuccessBC instead of starting the upload phase.
     */
    public void checkValmeVexServiceState() {
        LogUtils.E("ServerService", "开始检查---检查育果服务状态-->" + "服务状态-->" + serviceValmeVexType[1]);
        if (serviceValmeVexType[1] == 1) {
            LogUtils.E("ServerService", "育果服务器同步中，serviceOneDriveType-->" + serviceOneDriveType[1]);
            sendRunningBC();
        } else if (serviceValmeVexType[1] == -1) {
            switch (serviceValmeVexType[0]) {
                case 1:
                    if (downloadServiceValmeVex != null) stopService(downloadServiceValmeVex);
                    break;
                case 2:
                    if (uploadServiceValmeVex != null) stopService(uploadServiceValmeVex);
                    break;
            }
            serverValmeVexService = false;
            PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", false);
            if (serverOneDriveFlag && (serviceOneDriveType[1] != 100) && (serviceOneDriveType[1] != -1)) {
                sendRunningBC();
            } else {
                sendExceptionBC();
            }
            LogUtils.E("ServerService", "育果服务器异常中。。。，serviceOneDriveType-->" + serviceOneDriveType[1]);
        } else if (serviceValmeVexType[1] == 100) {
            serverValmeVexService = false;
            PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", false);
            switch (serviceValmeVexType[0]) {
                case 1:
                    LogUtils.E("ServerService", "育果服务器下载完成，serviceOneDriveType-->" + serviceOneDriveType[1]);
                    if (downloadServiceValmeVex != null) mContext.stopService(downloadServiceValmeVex);
                    if (needOperationList != null && needOperationList.size() > 0) {
                        downLoadFromServerValmeVexCount = needOperationList.size();
                    }
                    valmeVexDownLoadSuccess = true;
                    // Just-added mode has no upload phase: once the pending server records are
                    // downloaded, sendSuccessBC decides whether a full round follows.
                    if (isJustServerAdd) {
                        sendSuccessBC();
                    } else {
                        checkDownLoadService();
                    }
                    break;
                case 2:
                    if (uploadServiceValmeVex != null) mContext.stopService(uploadServiceValmeVex);
                    LogUtils.E("ServerService", "育果服务器上载完成，serviceOneDriveType-->" + serviceOneDriveType[1]);
                    // The final result follows OneDrive's last state, as in the OneDrive upload
                    // case: -1 fails, 1 stays running, and 100 or the initial 0 succeeds.
                    switch (serviceOneDriveType[1]) {
                        case -1:
                            sendExceptionBC();
                            break;
                        case 1:
                            sendRunningBC();
                            break;
                        case 100:
                            sendSuccessBC();
                            break;
                        default:
                            sendSuccessBC();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Only children marked running are stopped, and their preference flags are cleared.
     * stopService on a service that has already stopped just returns false.
     */
    public void closeService() {
        if (serverValmeVexService) {
            if (uploadServiceValmeVex != null) mContext.stopService(uploadServiceValmeVex);
            if (downloadServiceValmeVex != null) mContext.stopService(downloadServiceValmeVex);
            PrefUtils.saveBooleanData(mContext, "service_yu_guo_start_key", false);
        }
        if (serverOneDriveService) {
            if (uploadServiceOneDrive != null) mContext.stopService(uploadServiceOneDrive);
            if (downloadServiceOneDrive != null) mContext.stopService(downloadServiceOneDrive);
            PrefUtils.saveBooleanData(mContext, "service_one_drive_start_key", false);
        }
    }

    /**
     * Null or empty input gives an empty list, so an empty OneDrive file means no records rather
     * than an error. Malformed JSON returns null, which getOneDriveData treats as failure. Each
     * array element is passed through JSON.parse and cast to YGMedicalRecord; the local list
     * shadows the field of the same name.
     */
    public List<YGMedicalRecord> decodeMedicalRecord(String medicalRecordDataString) {
        LogUtils.E("ServerService", "解析病历数据");
        List<YGMedicalRecord> medicalRecordList = new ArrayList<YGMedicalRecord>();
        if (!TextUtils.isEmpty(medicalRecordDataString)) {
            JSONArray medicalRecordDataArray;
            try {
                medicalRecordDataArray = new JSONArray(medicalRecordDataString);
                for (int j = 0; j < medicalRecordDataArray.length(); j++) {
                    JSONObject medicalRecordObj = medicalRecordDataArray.getJSONObject(j);
                    YGMedicalRecord record = (YGMedicalRecord) JSON.parse(medicalRecordObj);
                    medicalRecordList.add(record);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return medicalRecordList;
    }

    /**
     * Downloads the item's content, reads it as UTF-8 text and decodes it into the OneDrive list.
     * A decode failure or download failure ends the round, and a success counts as one fetch in
     * checkData.
     */
    public void getOneDriveData(DisplayItem mDisplayItem) {
        LogUtils.E("ServerService", "得到OneDrive数据");
        OneDriveUtils.downLoadItem(mDisplayItem.mItem, new OneDriveUtils.DownloadItemListener() {

            @Override
            public void downLoadSuccess(InputStream inputStream) {
                String medicalRecordData = StringsUtils.getStrFromInputStream(inputStream, "UTF-8");
                mOneDriveServerDataList = decodeMedicalRecord(medicalRecordData);
                if (mOneDriveServerDataList == null) {
                    sendExceptionBC();
                    return;
                }
                checkData();
            }

            @Override
            public void downFail() {
                sendExceptionBC();
            }
        });
    }

    /**
     * Resets the round's counters, flags, work list, time stamp and user, then reads the enable
     * and running flags from preferences. If no server is enabled and the mode is not just-added,
     * nothing else happens and no broadcast is sent. If either child is already marked running,
     * the round ends through sendExceptionBC.
     */
    public void initData() {
        LogUtils.E("ServerService", "初始化数据");
        uploadToServerValmeVexCount = 0;
        downLoadFromServerValmeVexCount = 0;
        uploadToServerOneDriveCount = 0;
        downLoadFromServerOneDriveCount = 0;
        checkDownLoadServiceCount = 0;
        startDownLoadServiceCount = 0;
        startCheckServerCount = 0;
        needOperationList = new ArrayList<YGMedicalRecord>();
        needCheckValmeVexDownLoad = false;
        valmeVexDownLoadSuccess = false;
        needCheckOneDriveDownLoad = false;
        oneDriveDownLoadSuccess = false;
        synchronousDate = new Date();
        mYGUser = mYGApp.getYgUser();

        serverValmeVexFlag = PrefUtils.getBooleanData(mContext, "server_yu_guo_key", false);
        serverOneDriveFlag = PrefUtils.getBooleanData(mContext, "server_one_drive_key", false);

        serverValmeVexService = PrefUtils.getBooleanData(mContext, "service_yu_guo_start_key", false);
        serverOneDriveService = PrefUtils.getBooleanData(mContext, "service_one_drive_start_key", false);

        boolean startValmeVex = false;
        boolean startOneDrive = false;
        // Local records are loaded before any fetch starts, so checkData always has them when the
        // last fetch reports.
        if (serverValmeVexFlag || serverOneDriveFlag || isJustServerAdd) {
            loadNativeData();
            sendRunningBC();
            if (!serverValmeVexService && !serverOneDriveService) {
                // Just-added mode fetches only ValmeVex, even when OneDrive is enabled.
                if(isJustServerAdd){
                    startValmeVex = true;
                }else{
                    if (serverValmeVexFlag) {
                        startValmeVex = true;
                    }
                    if (serverOneDriveFlag) {
                        startOneDrive = true;
                    }
                }
                // checkServerCount is set before the fetches start so the barrier in checkData
                // sees the right target. With both enabled it is 2, and the OneDrive chain and the
                // ValmeVex request run side by side.
                if (startValmeVex && startOneDrive) {
                    checkServerCount = 2;
                    checkOneDrive();
                    loadValmeVexServerData();
                } else if (startValmeVex) {
                    checkServerCount = 1;
                    loadValmeVexServerData();
                } else if (startOneDrive) {
                    checkServerCount = 1;
                    checkOneDrive();
                }
            } else {
                sendExceptionBC();
            }
        }
    }

    /**
     * Resolves the drive root through OneDriveUtils.getItem. A missing root clears rootItem and
     * ends the round; a found root continues in checkRootItem.
     */
    public void initOneDriveData() {
        LogUtils.E("ServerService", "初始化OneDrive数据");
        if (mOneDriveClient != null) {
            OneDriveUtils.getItem(mOneDriveClient.getDrive().getRoot(), new OneDriveUtils.ItemExistListener() {

                @Override
                public void itemMissing() {
                    rootItem = null;
                    sendExceptionBC();
                }

                @Override
                public void itemExist(Item item) {
                    rootItem = item;
                    checkRootItem();
                }
            });
        } else {
            sendExceptionBC();
        }
    }

    /**
     * type 1 means running and carries the progress percentage, 100 means finished and -1 means
     * failed. Every broadcast carries the just-added flag, and a finished just-added round also
     * sends the server-add broadcast.
     */
    public void sendBC(int type, int data) {
        Intent mIntent = new Intent();
        mIntent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_SERVER_ACTION");
        mIntent.putExtra("service_type", type);
        if (type == 1) {
            mIntent.putExtra("synchronous_progress_data", data);
        }
        if (isJustServerAdd && (type == 100)) {
            sendServerAddBC(type, data);
        }
        mIntent.putExtra("has_server_add_medical_record", isJustServerAdd);
        mContext.sendBroadcast(mIntent);
    }

    /**
     * The start preference is cleared before the children are stopped, so any fetch callback still
     * pending returns early in checkData instead of starting new work.
     */
    public void sendExceptionBC() {
        sendBC(-1, 0);
        PrefUtils.saveBooleanData(mContext, "service_server_start_key", false);
        closeService();
        stopSelf();
    }

    /**
     * Progress is counted as one download and one upload per record per server. For example, with
     * 2 servers and 10 records, both downloads complete (10 each) plus 5 OneDrive uploads give
     * 25*100/(2*2*10) = 62 after integer division. With no servers or no records it reports 0.
     */
    public void sendRunningBC() {
        int data = 0;
        int total = 0;
        total += uploadToServerValmeVexCount + downLoadFromServerValmeVexCount + uploadToServerOneDriveCount + downLoadFromServerOneDriveCount;
        if (checkServerCount != 0 && needOperationList.size() != 0) {
            data = total * 100 / (checkServerCount * 2 * needOperationList.size());
        }
        sendBC(1, data);
    }

    /**
     * Sent at most once per instance, and only when DeviceUtils.isRunning reports true for the
     * application. It lists the id field (not medicalRecordId) of every fetched ValmeVex record.
     * As called from sendBC the type is always 100, so the progress extra is never added.
     */
    public void sendServerAddBC(int type, int data) {
        boolean isRunning = DeviceUtils.isRunning(ValmevexApplication.getApplication());
        if (isRunning && !hasSendServerAddBC) {
            hasSendServerAddBC = true;
            Intent mIntent = new Intent();
            mIntent.setAction("cn.valmevex.mydoctor.SERVER_ADD_MEDICAL_RECORD_BROADCAST_ACTION");
            mIntent.putExtra("service_type", type);
            if (type == 1) {
                mIntent.putExtra("synchronous_progress_data", data);
            }
            mIntent.putExtra("has_server_add_medical_record", true);
            ArrayList<String> sids = new ArrayList<String>();
            if (mValmeVexServerDataList != null && mValmeVexServerDataList.size() > 0) {
                for (int i = 0; i < mValmeVexServerDataList.size(); i++) {
                    YGMedicalRecord mRecord = mValmeVexServerDataList.get(i);
                    sids.add(mRecord.id);
                }
            }
            mIntent.putStringArrayListExtra("server_add_medical_record_id_list", sids);
            mContext.sendBroadcast(mIntent);
        }
    }

    /**
     * If the application reports pending sync data, each processed record's id and synchronousDate
     * is removed from it. If data is still pending, a new round starts in this same instance
     * through initData. A just-added round with a server enabled switches to full mode and runs
     * again. Otherwise the finished broadcast is sent, the children are stopped, the start
     * preference is cleared and the service stops.
     */
    public void sendSuccessBC() {
        LogUtils.E("ServerService", "发送成功广播");
        if (mYGApp.needSynchronous()) {
            LogUtils.E("ServerService", "需要同步1");
            if (needOperationList != null && needOperationList.size() > 0) {
                LogUtils.E("ServerService", "移除同步数据");
                // Entries are removed from the pending set by medicalRecordId together with the
                // winning copy's synchronousDate.
                for (int i = 0; i < needOperationList.size(); i++) {
                    YGMedicalRecord record = needOperationList.get(i);
                    mYGApp.removeNeedSynchronousData(record.medicalRecordId, record.synchronousDate);
                }
            }
            LogUtils.E("ServerService", "检验是否依然需要同步");
            if (mYGApp.needSynchronous()) {
                initData();
            } else {
                if (isJustServerAdd && (serverValmeVexFlag || serverOneDriveFlag)) {
                    isJustServerAdd = false;
                    initData();
                } else {
                    LogUtils.E("ServerService", "完成广播发送完成");
                    sendBC(100, 0);
                    closeService();
                    PrefUtils.saveBooleanData(mContext, "service_server_start_key", false);
                    stopSelf();
                }
            }
        } else {
            LogUtils.E("ServerService", "完成广播发送完成");
            sendBC(100, 0);
            closeService();
            PrefUtils.saveBooleanData(mContext, "service_server_start_key", false);
            stopSelf();
        }
    }

    /**
     * Sends the ValmeVex copy with codes {11,2}, in place at the same index.
     */
    public void setDownValmeVexUpOneDrive(YGMedicalRecord medicalRecordInValmeVex, int medicalRecordIndex) {
        needOperationList.remove(medicalRecordIndex);
        medicalRecordInValmeVex.serverState.serverValmeVex = 11;
        medicalRecordInValmeVex.serverState.serverOneDrive = 2;
        needOperationList.add(medicalRecordIndex, medicalRecordInValmeVex);
    }

    /**
     * Sends the local copy with codes {1,2}, in place at the same index.
     */
    public void setNative(YGMedicalRecord medicalRecordInNative, int medicalRecordIndex) {
        needOperationList.remove(medicalRecordIndex);
        medicalRecordInNative.serverState.serverValmeVex = 1;
        medicalRecordInNative.serverState.serverOneDrive = 2;
        needOperationList.add(medicalRecordIndex, medicalRecordInNative);
    }

    /**
     * Both dates must be non-null, which every caller ensures. Equal dates tag the local copy
     * {1,-1}. Otherwise the newer copy wins: OneDrive newer gives the OneDrive copy {1,12}, and
     * local newer gives the local copy {1,2}. For example, local 2000 and OneDrive 3000 select the
     * OneDrive copy with {1,12}.
     */
    public void setNativeAndOneDrive(YGMedicalRecord medicalRecordInNative, YGMedicalRecord medicalRecordInOneDrive, int medicalRecordIndex) {
        long nativeSynchronousDate = medicalRecordInNative.synchronousDate.getTime();
        long oneDriveSynchronousDate = medicalRecordInOneDrive.synchronousDate.getTime();
        if (oneDriveSynchronousDate == nativeSynchronousDate) {
            needOperationList.remove(medicalRecordIndex);
            medicalRecordInNative.serverState.serverValmeVex = 1;
            medicalRecordInNative.serverState.serverOneDrive = -1;
            needOperationList.add(medicalRecordIndex, medicalRecordInNative);
        } else {
            needOperationList.remove(medicalRecordIndex);
            YGMedicalRecord nativeRecord = oneDriveSynchronousDate > nativeSynchronousDate ? medicalRecordInOneDrive : medicalRecordInNative;
            nativeRecord.serverState.serverValmeVex = 1;
            nativeRecord.serverState.serverOneDrive = (oneDriveSynchronousDate > nativeSynchronousDate ? 12 : 2);    //更新同步更后的数据
            needOperationList.add(medicalRecordIndex, nativeRecord);
        }
    }

    /**
     * Both dates must be non-null, which every caller ensures. Equal dates tag the local copy
     * {-1,2}. Otherwise ValmeVex newer gives the ValmeVex copy {11,2}, and local newer gives the
     * local copy {1,2}. For example, local 5000 and ValmeVex 4000 select the local copy with
     * {1,2}.
     */
    public void setNativeAndValmeVex(YGMedicalRecord medicalRecordInNative, YGMedicalRecord medicalRecordInValmeVex, int medicalRecordIndex) {
        long nativeSynchronousDate = medicalRecordInNative.synchronousDate.getTime();
        long valmeVexSynchronousDate = medicalRecordInValmeVex.synchronousDate.getTime();
        if (valmeVexSynchronousDate == nativeSynchronousDate) {
            needOperationList.remove(medicalRecordIndex);
            medicalRecordInNative.serverState.serverValmeVex = -1;
            medicalRecordInNative.serverState.serverOneDrive = 2;
            needOperationList.add(medicalRecordIndex, medicalRecordInNative);
        } else {
            needOperationList.remove(medicalRecordIndex);
            YGMedicalRecord nativeRecord = valmeVexSynchronousDate > nativeSynchronousDate ? medicalRecordInValmeVex : medicalRecordInNative;
            nativeRecord.serverState.serverValmeVex = (valmeVexSynchronousDate > nativeSynchronousDate ? 11 : 1);
            nativeRecord.serverState.serverOneDrive = 2;
            needOperationList.add(medicalRecordIndex, nativeRecord);
        }
    }

    /**
     * Sends the OneDrive copy with codes {1,12}, in place at the same index.
     */
    public void setUpValmeVexDownOneDrive(YGMedicalRecord medicalRecordInOneDrive, int medicalRecordIndex) {
        needOperationList.remove(medicalRecordIndex);
        medicalRecordInOneDrive.serverState.serverValmeVex = 1;//更新为上载育果服务器介质，下载OneDrive
        medicalRecordInOneDrive.serverState.serverOneDrive = 12;
        needOperationList.add(medicalRecordIndex, medicalRecordInOneDrive);
    }

    /**
     * Both dates must be non-null, which every caller ensures. Equal dates tag the ValmeVex copy
     * {11,-1}. Otherwise OneDrive newer gives the OneDrive copy {1,12}, and ValmeVex newer gives
     * the ValmeVex copy {11,2}. For example, ValmeVex 700 and OneDrive 900 select the OneDrive
     * copy with {1,12}.
     */
    public void setValmeVexAndOneDrive(YGMedicalRecord medicalRecordInValmeVex, YGMedicalRecord medicalRecordOneDriveRecord, int medicalRecordIndex) {
        long valmeVexSynchronousDate = medicalRecordInValmeVex.synchronousDate.getTime();
        long oneDriveSynchronousDate = medicalRecordOneDriveRecord.synchronousDate.getTime();
        if (oneDriveSynchronousDate == valmeVexSynchronousDate) {
            needOperationList.remove(medicalRecordIndex);
            medicalRecordInValmeVex.serverState.serverValmeVex = 11;
            medicalRecordInValmeVex.serverState.serverOneDrive = -1;
            needOperationList.add(medicalRecordIndex, medicalRecordInValmeVex);
        } else {
            needOperationList.remove(medicalRecordIndex);
            YGMedicalRecord nativeRecord = oneDriveSynchronousDate > valmeVexSynchronousDate ? medicalRecordOneDriveRecord : medicalRecordInValmeVex;
            nativeRecord.serverState.serverValmeVex = (oneDriveSynchronousDate > valmeVexSynchronousDate ? 1 : 11);
            nativeRecord.serverState.serverOneDrive = (oneDriveSynchronousDate > valmeVexSynchronousDate ? 12 : 2);
            needOperationList.add(medicalRecordIndex, nativeRecord);
        }
    }

}
