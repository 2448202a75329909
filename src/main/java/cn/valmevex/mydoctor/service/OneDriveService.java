/*
 * Runs one OneDrive sync pass for medical records passed in as JSON in the start intent: operation
 * type 1 downloads record images from OneDrive into the app data directory, and any other type
 * uploads them. The pass first resolves the drive root and a chain of app folders down to
 * userRootItem, creating missing levels only when uploading. It then starts one AsyncTask per
 * record whose serverOneDrive state asks for work, and counts every other record as done at once.
 * Each task counts its OneDrive callbacks and, when all of them have arrived, hands its record to
 * upLoadSuccess or downLoadSuccess, which collect finished records and broadcast progress. When
 * every record has been counted, sendBC(100) saves the collected records locally, writes them as
 * MedicalRecord.yg into userRootItem, broadcasts the final result and stops; failure paths
 * broadcast -1 and stop.
 */
package cn.valmevex.mydoctor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGMedicalRecordItem;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.DisplayItem;
import cn.valmevex.mydoctor.onedrive.OneDriveUtils;
import cn.valmevex.mydoctor.utils.ListUtils;
import cn.valmevex.mydoctor.utils.LogUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.google.gson.Gson;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveService extends Service{

    /**
     * Set to true only by checkDownLoad when no record needs a download; sendBC then skips saving
     * records and writing the module file, and just broadcasts.
     */
    private boolean notNeedCreateRootItem;

    //当前User ID
    private String mUserId="";
    //下载模块总数量
    private int mTotalDownLoadNum = 0;
    //传输成功模块总数
    private int mTotalUploadNum = 0;

    /**
     * Taken once when the service object is built; it supplies the OneDrive client and collects
     * the DisplayItem of each resolved root-folder level.
     */
    private ValmevexApplication mYGApp = ValmevexApplication.getApplication();

    /**
     * Fetched in checkRootFolder; if it stays null, the root check broadcasts -1 instead of
     * querying the drive.
     */
    private IOneDriveClient mOneDriveClient;

    /**
     * rootItem is the drive root returned by the client. userRootItem is the deepest folder of the
     * configured root-folder chain, which holds the per-record folders and MedicalRecord.yg.
     */
    private Item rootItem,userRootItem;

    /**
     * Set when the save-and-write step starts, so the sendBC(100) issued after MedicalRecord.yg is
     * uploaded takes the plain broadcast branch and stops the service instead of saving again.
     */
    private boolean hasUpdateModuleFile;

    private Context context;

    /**
     * Only incremented inside the log line of sendBC, as a running count of broadcasts.
     */
    private int count;

    /**
     * Filled from the intent only when the passed time is positive; otherwise it stays null, as
     * onCreate left it.
     */
    private Date synchronousDate;

    /**
     * 1 selects download, any other value except -1 selects upload, and -1 means the extra was
     * missing. The value is echoed back in every broadcast as operation_type_key.
     */
    private int operation;

    /**
     * Records to process in this pass, in intent order; mTotalUploadNum or mTotalDownLoadNum is
     * compared against its size to detect the end of the pass.
     */
    private List<YGMedicalRecord> operationMedicalRecordList;

    /**
     * Earlier state of the records, matched by medicalRecordId; a match switches a task from add
     * mode to diffing old and new image lists.
     */
    private List<YGMedicalRecord> referenceMedicalRecordList;

    /**
     * Records that have finished, in completion order; sendBC saves them locally and serializes
     * them into MedicalRecord.yg.
     */
    private List<YGMedicalRecord> needUpdateMedicalRecordList;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    /**
     * Resets the pass flags, takes the current user's id when a user is set, and registers the
     * stop receiver before any start command can arrive.
     */
    @Override
    public void onCreate() {
        LogUtils.E("OneDriveService","onCreate-->");
        context=this;
        hasUpdateModuleFile=false;
        synchronousDate=null;
        notNeedCreateRootItem=false;
        YGUser mYGUser=ValmevexApplication.getApplication().getYgUser();
        if (mYGUser!=null){
            mUserId=mYGUser.id;
        }
        super.onCreate();
        IntentFilter filter= new IntentFilter();
        // With the permission argument below, only senders holding
        // ValmevexConstants.PERMISSION_BROADCAST can deliver the stop action to this receiver.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("cn.valmevex.mydoctor.STOP_SYNCHRONOUS_BROADCAST_ACTION");
        context.registerReceiver(mStopReceiver, filter, ValmevexConstants.PERMISSION_BROADCAST, null);
    }

    /**
     * A null intent arrives when the system restarts the service on its own; there is no record
     * data then, so the service stops without broadcasting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.E("OneDriveService","服务启动-->");
        if (intent==null){
            stopSelf();
            return START_NOT_STICKY;
        }
        String mOperationData=intent.getStringExtra("operation_data_key");
        String mReferenceData=intent.getStringExtra("reference_data_key");
        long synchronousTime=intent.getLongExtra("synchronous_date_key",0);
        // Records keep their own synchronousDate (whole seconds once handed over), so every copy
        // of a record carries the same date.
        if (synchronousTime>0){
            synchronousDate=new Date(synchronousTime);
        }
        // A missing or malformed extra makes the list null; an empty JSON array gives an empty
        // list, and both lead to the early sendBC(100) below.
        operationMedicalRecordList=getMedicalRecordsFromData(mOperationData);
        referenceMedicalRecordList=getMedicalRecordsFromData(mReferenceData);
        needUpdateMedicalRecordList=new ArrayList<YGMedicalRecord>();
        operation=intent.getIntExtra("operation_type_key",-1);
        // With nothing collected, sendBC(100) skips the save step and goes straight to
        // broadcasting 100 and stopping.
        if (operationMedicalRecordList==null||operationMedicalRecordList.size()==0||operation==-1){//如果待传输数据为空，则发送广播终止服务
            sendBC(100);
        }else{
            if (operation==1){
                checkDownLoad();
            }else {
                checkUpload();
            }
        }
        // Returns the framework default, a sticky mode, so a restart can deliver the null intent
        // handled at the top.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets another component end a pass early: it clears the "service_one_drive_start_key" flag so
     * the rest of the app sees the service as stopped, then stops the service.
     */
    public BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.E("OneDriveService","收到停止动作，正在停止中。。。");
            PrefUtils.saveBooleanData(context, "service_one_drive_start_key",false);//标记服务已停止
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is nulled after unregistering, so a repeated destroy does not unregister it
        // a second time.
        if (mStopReceiver != null) {
            context.unregisterReceiver(mStopReceiver);
            mStopReceiver = null;
        }
    }

    /**
     * 检查上传
     */
    public void checkUpload(){
        // Resolves the root-folder chain in create mode (true selects createRootFolder);
        // per-record folders can only be reached through userRootItem, so without it the pass
        // fails with -1.
        LogUtils.E("OneDriveService","检查上传-->");
        //检查OneDrive根文件夹是否已经存在
        checkRootFolder(true, new CheckFolderFinishListener() {
            @Override
            public void finish() {
                if (userRootItem!=null){
                    startUpload();
                }else {
                    sendBC(-1);
                }
            }
        });
    }

    /**
     * 开始上传数据
     */
    public void startUpload(){
        // Every record leads to exactly one upLoadSuccess call, either at once or from its
        // UploadTask, so the counter reaches the list size once all are settled. Example with
        // three records: a pending one calls upLoadSuccess(null), one with state 0 calls
        // upLoadSuccess(data), and a new one with state 2 starts an UploadTask that reports later
        // as the third.
        LogUtils.E("OneDriveService","开始上传-->");
        for (int i=0;i<operationMedicalRecordList.size();i++){//遍历需要上传的数据
            YGMedicalRecord data=operationMedicalRecordList.get(i);
            if (data!=null&&!data.isPending){
                if (data.serverState.serverOneDrive==2){
                    // A reference match means the record was synced before, so updateUpload diffs
                    // image lists instead of uploading every image.
                    YGMedicalRecord targetUploadRecord=getDataInReference(data.medicalRecordId);//检查比较数据是否存在
                    if (targetUploadRecord==null){
                        addUpload(data);
                    }else{
                        updateUpload(data, targetUploadRecord);
                    }
                }else {
                    upLoadSuccess(data);
                }
            }else {
                upLoadSuccess(null);//如果GMedicalRecord为空或仍待用户确认(服务器新增)则也视为成功，不写入OneDrive
            }
        }
    }

    /**
     * 检查比较数据中是否存在对应病历
     * @param medicalRecordId
     * @return
     */
    private YGMedicalRecord getDataInReference(String medicalRecordId){
        // Linear scan returning the first reference record with the same medicalRecordId. It
        // returns null when the reference list is null or empty, when no id matches, or when
        // medicalRecordId is null, since equals(null) is false; reference entries with an empty id
        // are skipped.
        LogUtils.E("OneDriveService","-->获得对应病历-->");
        YGMedicalRecord data=null;
        if (referenceMedicalRecordList!=null&&referenceMedicalRecordList.size()>0){
            for (int k=0;k<referenceMedicalRecordList.size();k++){
                YGMedicalRecord record=referenceMedicalRecordList.get(k);
                if (!TextUtils.isEmpty(record.medicalRecordId)&&record.medicalRecordId.equals(medicalRecordId)){
                    data=record;
                    break;
                }
            }
        }
        return data;
    }

    /**
     * 添加上传
     * @param data
     */
    public void addUpload(YGMedicalRecord data){
        // The thread-pool executor lets tasks for several records run at the same time instead of
        // one after another on AsyncTask's default serial executor.
        LogUtils.E("OneDriveService","添加上传-->");
        new UploadTask(data,true,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 更新上传
     * @param operationYGMedicalRecord
     */
    public void updateUpload(YGMedicalRecord operationYGMedicalRecord, YGMedicalRecord referenceYGMedicalRecord){
        // Passing the reference record puts the task in update mode, where it uploads only new
        // images and deletes removed ones.
        LogUtils.E("OneDriveService","更新上传->");
        new UploadTask(operationYGMedicalRecord,false,referenceYGMedicalRecord).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 上传子任务成功
     * @param data
     */
    private void upLoadSuccess(YGMedicalRecord data){
        // Counts one record as settled. A non-null record gets its items serialized into itemsJSON
        // so the local save stores the current items, and takes medicalRecordId as its id when one
        // is set. Null input, for null or pending records, is counted but not collected.
        if (data!=null){
            Gson gson=new Gson();
            data.itemsJSON=gson.toJson(data.items);
            if (!TextUtils.isEmpty(data.medicalRecordId)){//a server copy is kept under the record's own id
                data.id=data.medicalRecordId;
            }
            needUpdateMedicalRecordList.add(data);//添加至更新列表中

        }
        mTotalUploadNum++;
        LogUtils.E("OneDriveService","-->上传成功"+"--成功总数量->"+mTotalUploadNum+"--目标数量-->"+operationMedicalRecordList.size());
        // Progress broadcast with service_type 1; the service keeps running.
        sendBC(1);
        if(operationMedicalRecordList!=null&&mTotalUploadNum>=operationMedicalRecordList.size()){
            sendBC(100);
        }else if(operationMedicalRecordList==null){
            sendBC(100);
        }
    }

    /**
     * 检查下载
     */
    public void checkDownLoad(){
        // Folders are only resolved when at least one record is in state 12; otherwise no OneDrive
        // access happens and the pass ends at once with nothing to save.
        LogUtils.E("OneDriveService","检查下载必备条件-->");
        boolean isNeedCheckRootFolder=false;
        if (operationMedicalRecordList!=null&&operationMedicalRecordList.size()>0){//检查是否下载列表中是否有需要下载数据
            for (int p=0;p<operationMedicalRecordList.size();p++){
                YGMedicalRecord data=operationMedicalRecordList.get(p);
                if (data!=null&&data.serverState.serverOneDrive==12){
                    isNeedCheckRootFolder=true;
                    break;
                }
            }
        }
        if (isNeedCheckRootFolder){
            // False selects check-only mode: a download never creates folders, and a missing level
            // fails the pass.
            checkRootFolder(false, new CheckFolderFinishListener() {
                @Override
                public void finish() {
                    startDownLoad();
                }
            });
        }else{
            notNeedCreateRootItem=true;
            sendBC(100);
        }
    }

    /**
     * 开始下载数据
     */
    public void startDownLoad(){
        // Mirrors startUpload: state 12 records go to a DownloadTask, and every other record, null
        // included, is counted at once through downLoadSuccess, so the counter reaches the list
        // size once all tasks report.
        LogUtils.E("OneDriveService","开始下载-->");
        for (int i=0;i<operationMedicalRecordList.size();i++){//遍历需要下载的数据
            YGMedicalRecord operationYGMedicalRecord=operationMedicalRecordList.get(i);
            if (operationYGMedicalRecord!=null){
                if (operationYGMedicalRecord.serverState.serverOneDrive==12){
                    YGMedicalRecord targetDownloadRecord=getDataInReference(operationYGMedicalRecord.medicalRecordId);//检查比较数据是否存在
                    if (targetDownloadRecord==null){
                        addDownload(operationYGMedicalRecord);
                    }else{
                        updateDownload(operationYGMedicalRecord,targetDownloadRecord);
                    }
                }else {
                    downLoadSuccess(operationYGMedicalRecord);
                }
            }else {
                downLoadSuccess(operationYGMedicalRecord);
            }
        }
    }

    /**
     * 添加下载
     * @param data
     */
    public void addDownload(YGMedicalRecord data){
        // Add mode: every image listed on the record is fetched into the app data directory.
        LogUtils.E("OneDriveService","添加下载-->");
        new DownloadTask(data,true,null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 更新下载
     * @param operationYGMedicalRecord
     */
    public void updateDownload(YGMedicalRecord operationYGMedicalRecord, YGMedicalRecord referenceYGMedicalRecord){
        // Update mode: the task also deletes local images that the reference record had but the
        // new record no longer lists.
        LogUtils.E("OneDriveService","更新下载-->");
        new DownloadTask(operationYGMedicalRecord,false,referenceYGMedicalRecord).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 下载完成
     * @param data
     */
    private void downLoadSuccess(YGMedicalRecord data){
        // Same bookkeeping as upLoadSuccess but for downloads: serialize items, take
        // medicalRecordId as id, collect non-null records, count, broadcast progress, and trigger
        // sendBC(100) at the target.
        LogUtils.E("OneDriveService","-->下载成功-->");
        if (data!=null){
            Gson gson=new Gson();
            data.itemsJSON=gson.toJson(data.items);
            if (!TextUtils.isEmpty(data.medicalRecordId)){
                data.id=data.medicalRecordId;
            }
            needUpdateMedicalRecordList.add(data);//添加至更新列表中
        }
        mTotalDownLoadNum++;
        sendBC(1);
        if(operationMedicalRecordList!=null&&mTotalDownLoadNum>=operationMedicalRecordList.size()){
            sendBC(100);
        }else if(operationMedicalRecordList==null){
            sendBC(100);
        }
    }

    /**
     * 发送广播
     * @param serviceType
     */
    private void sendBC(int serviceType){
        // Three outcomes. For 100 with collected records not yet saved, it saves them, uploads
        // MedicalRecord.yg and calls sendBC(100) again, which now takes the last branch. For 1 it
        // sends a progress broadcast only. For any other code it broadcasts the code and stops on
        // -1 or 100. Each broadcast carries operation_type_key, server_type 2 and service_type.
        LogUtils.E("OneDriveService","-->发送广播-->");
        Log.e("OneDriveService","-->发送广播"+serviceType+"--操作类型：-->"+operation+"--数量-->"+count++);
        boolean isNeedUpdateMedicalRecord=true;//是否跟新模块数据文件，有的时候是直接发送广播，所以直接跳过更新模块文件
        if (notNeedCreateRootItem||hasUpdateModuleFile||needUpdateMedicalRecordList==null||needUpdateMedicalRecordList.size()<=0){
            isNeedUpdateMedicalRecord=false;
        }
        if (serviceType==100&&isNeedUpdateMedicalRecord){
            hasUpdateModuleFile=true;
            //上传之前先将数据上传至本地数据库中
            MedicalRecordDAO.saveMedicalRecords(needUpdateMedicalRecordList, new MedicalRecordDAO.SaveMedicalRecordListener() {
                // The listener's own counter, separate from the service's count field used for
                // logging.
                int count=0;
                int targetCount=needUpdateMedicalRecordList.size();
                @Override
                public void saveSuccess() {
                    count++;
                    if (count>=targetCount){
                        uploadTotalFile();
                    }
                }

                @Override
                public void saveFail() {
                    sendBC(-1);
                }

                // Writes only the records collected in this pass as MedicalRecord.yg under
                // userRootItem; uploadFileWithDelete is given the full body each time. The
                // encoding call can throw, which the catch turns into -1.
                public void uploadTotalFile(){
                    try {
                        if (userRootItem!=null){
                            LogUtils.E("OneDriveService","-->上载OneDrive根文件-->"+serviceType+"-->"+operation);
                            List<YGMedicalRecord> allMedicalRecordList=needUpdateMedicalRecordList;
                            String modelRecordStr= JSON.toJSONWithTime(allMedicalRecordList);
                            byte[] body=modelRecordStr.getBytes("UTF-8");
                            OneDriveUtils.uploadFileWithDelete(userRootItem, "MedicalRecord.yg", body, new OneDriveUtils.UploadFileFinishListener() {
                                @Override
                                public void uploadFinish(Item item) {
                                    boolean isSuccess=false;
                                    // A null item from the upload means the module file was not
                                    // written, so the pass fails with -1.
                                    if (item!=null){
                                        isSuccess=true;
                                        LogUtils.E("OneDriveService","-->等待OneDrive响应-->"+operation+"--总数-->"+needUpdateMedicalRecordList.size());
                                    }
                                    if (isSuccess){
                                        // hasUpdateModuleFile is already true, so this call
                                        // broadcasts 100 and stops the service instead of saving
                                        // again.
                                        sendBC(100);
                                    }else{
                                        sendBC(-1);
                                    }
                                }
                            });
                        }else{
                            sendBC(-1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendBC(-1);
                    }
                }
            });

        }else if (serviceType==1){//如果执行成功则发送广播
            Intent intent=new Intent();
            intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_DATA_ACTION");
            intent.putExtra("operation_type_key", operation);
            intent.putExtra("server_type", 2);
            intent.putExtra("service_type", serviceType);
            context.sendBroadcast(intent);
        }else{//否则关闭服务,发送广播结果
            Intent intent=new Intent();
            intent.setAction("cn.valmevex.mydoctor.MEDICAL_RECORD_DATA_ACTION");
            intent.putExtra("operation_type_key", operation);
            intent.putExtra("server_type", 2);
            intent.putExtra("service_type", serviceType);
            context.sendBroadcast(intent);
            // Only -1 and 100 end the run; other codes only broadcast.
            if (serviceType==-1||serviceType==100){//只有失败，或者成功才会关闭Serice
                stopSelf();
            }
        }
    }

    /**
     * 得到病历数据集合
     * @param medicalData
     * @return
     */
    private List<YGMedicalRecord> getMedicalRecordsFromData(String medicalData){
        // Parses a JSON array whose elements JSON.parse turns into records. Any failure, including
        // a null or malformed string or an element that is not a YGMedicalRecord, gives null
        // rather than a partial list.
        LogUtils.E("OneDriveService","-->解析json数据成队形集合-->");
        List<YGMedicalRecord> mMedicalRecordList=null;
        try {
            JSONArray jsonArray=new JSONArray(medicalData);
            mMedicalRecordList=new ArrayList<YGMedicalRecord>();
            for (int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                YGMedicalRecord record=(YGMedicalRecord) JSON.parse(jsonObject);
                mMedicalRecordList.add(record);
            }
        }catch (Exception e){
            e.printStackTrace();
            mMedicalRecordList=null;
        }
        return mMedicalRecordList;
    }

    /**
     * 检查OneDrive根文件是否已经存在
     */
    private void checkRootFolder(final boolean isFirstCreateRootFolder, final CheckFolderFinishListener checkFolderFinishListener){
        // Gets the OneDrive client from the application, then looks up the drive root. If the root
        // exists, it either creates the app folder chain (upload) or only checks it (download); a
        // missing root or missing client broadcasts -1.
        LogUtils.E("OneDriveService","检查root根目录是否存在-->");
        if (mYGApp!=null){
            try {
                mOneDriveClient=mYGApp.getOneDriveClient();
            } catch (Exception e) {
                e.printStackTrace();
                sendBC(-1);
            }
        }else{
            sendBC(-1);
        }
        if (mOneDriveClient!=null){
            OneDriveUtils.getItem(mOneDriveClient.getDrive().getRoot(), new OneDriveUtils.ItemExistListener() {
                @Override
                public void itemExist(Item object) {
                    rootItem=object;
                    if (rootItem!=null){
                        if (isFirstCreateRootFolder){
                            createRootFolder(checkFolderFinishListener);
                        }else{
                            checkRootExistFolder(checkFolderFinishListener);
                        }
                    }else{
                        sendBC(-1);
                    }
                }

                @Override
                public void itemMissing() {
                    sendBC(-1);
                }
            });
        }else{
            sendBC(-1);
        }

    }

    /**
     * 根文件存在，检查自定义文件夹是否已经创建
     * @param checkFolderFinishListener
     */
    private void checkRootExistFolder(final CheckFolderFinishListener checkFolderFinishListener){
        // Walks the configured root-folder chain from index 0 under rootItem. The listener expects
        // one callback per level k; each found folder is stored with its parent and registered on
        // the application. The item found at the last index becomes userRootItem and starts the
        // caller's work. Example with three levels: callbacks for k = 0, 1 and 2, and the level-2
        // folder is the user root. Any missing level fails with -1.
        LogUtils.E("OneDriveService","检查自定义根目录是否存在-->");
        final List<DisplayItem> avoidList=OneDriveUtils.getOneDriveRootFolders();
        if (avoidList!=null){
            OneDriveUtils.checkFolderChildItemExist(rootItem, avoidList, 0, false, new OneDriveUtils.FolderChildItemListener() {
                @Override
                public void folderChildExist(Item item,int k,Item parentItem) {//存在则返回item
                    DisplayItem targetItem=avoidList.get(k);
                    targetItem.mParentItem=parentItem;
                    targetItem.mItem=item;
                    mYGApp.addDisplayItem(targetItem);
                    if (k==(avoidList.size()-1)){
                        userRootItem=item;
                        if (checkFolderFinishListener!=null){
                            checkFolderFinishListener.finish();
                        }
                    }
                }
                @Override
                public void folderChildMissing(int k) {//如果不存在则
                    sendBC(-1);
                }
            });
        }
    }

    /**
     * 没有创建自定义根目录，则创建自定义根目录
     * @param checkFolderFinishListener
     */
    private void createRootFolder(final  CheckFolderFinishListener checkFolderFinishListener){
        // Same walk as checkRootExistFolder, but a missing level k is created. Creation starts
        // under rootItem for k = 0, or under the folder stored for level k-1 by the earlier
        // callback, and passes k as the start index. After it succeeds, the whole chain is checked
        // again from the top. Example with chain A/B/C where A exists and B is missing: k = 1
        // creates from A's item, then the re-check resolves A, B and C.
        LogUtils.E("OneDriveService","创建自定义根目录-->");
        final List<DisplayItem> avoidList=OneDriveUtils.getOneDriveRootFolders();
        if (avoidList!=null){
            OneDriveUtils.checkFolderChildItemExist(rootItem, avoidList, 0, false, new OneDriveUtils.FolderChildItemListener() {
                @Override
                public void folderChildExist(Item item,int k,Item parentItem) {//存在则返回item
                    DisplayItem targetItem=avoidList.get(k);
                    targetItem.mParentItem=parentItem;
                    targetItem.mItem=item;
                    mYGApp.addDisplayItem(targetItem);
                    if (k==(avoidList.size()-1)){
                        userRootItem=item;
                        if (checkFolderFinishListener!=null){
                            checkFolderFinishListener.finish();
                        }
                    }
                }
                @Override
                public void folderChildMissing(int k) {//如果不存在则
                    OneDriveUtils.createFolderListener createFolderListener=new OneDriveUtils.createFolderListener() {
                        @Override
                        public void createSuccess() {
                            checkRootExistFolder(checkFolderFinishListener);
                        }

                        @Override
                        public void createFailure() {
                            sendBC(-1);
                        }
                    };
                    if (k==0){
                        OneDriveUtils.createFolders(rootItem,avoidList,0,false,createFolderListener);
                    }else if (k>=1){
                        OneDriveUtils.createFolders(avoidList.get(k-1).mItem,avoidList,k,false,createFolderListener);
                    }else{
                        sendBC(-1);
                    }
                }
            });
        }
    }

    /**
     * 上传任务
     */
    public class UploadTask extends AsyncTask<String,Integer,Integer> {

        /**
         * The work runs through OneDrive callbacks started from doInBackground: find the folder
         * named after medicalRecordId under userRootItem, then its category folders, then upload
         * or delete images in each. Every finished piece calls checkTaskSuccess, and the record is
         * reported once executeTime reaches uploadTime.
         */
        private YGMedicalRecord operationYGMedicalRecord;
        private YGMedicalRecord referenceMedicalRecord;

        /**
         * targetCount is the number of category folders expected; checkCount counts how many have
         * been reported.
         */
        private int targetCount=0;
        private int checkCount=0;
        private List<Item> targetChildFolderItemList=new ArrayList<Item>();//存储需要上传的文件夹
        private boolean isAdd=false;

        /**
         * uploadTime is the number of checkTaskSuccess calls to wait for: one per category folder,
         * plus the size of a delete list minus one, plus one when an update both uploads and
         * deletes in the same folder. Example with four folders where one folder uploads [a] and
         * deletes [b, c]: 4 + 1 + 1 = 6, and the calls are 1 upload, 2 deletes and 3 from the
         * other folders.
         */
        private int uploadTime=0;
        private int executeTime=0;

        /**
         * A null reference forces add mode whatever isAdd says, because there is nothing to diff
         * against.
         */
        public UploadTask(YGMedicalRecord operationYGMedicalRecord, boolean isAdd, YGMedicalRecord referenceYGMedicalRecord){
            LogUtils.E("OneDriveService","上载任务初始化-->");
            this.operationYGMedicalRecord=operationYGMedicalRecord;
            this.isAdd=isAdd;
            if (referenceYGMedicalRecord==null){
                this.isAdd=true;
            }else{
                this.referenceMedicalRecord=referenceYGMedicalRecord;
            }
        }

        private void checkThisRootFolder(){
            // Looks up the folder named after the record's medicalRecordId under userRootItem; if
            // it is missing, the pass fails with -1.
            LogUtils.E("OneDriveService","上载任务-->检查根目录是否存在-->"+operationYGMedicalRecord.medicalRecordId);
            List<DisplayItem> targetList=new ArrayList<DisplayItem>();
            DisplayItem item=new DisplayItem();
            item.mName= operationYGMedicalRecord.medicalRecordId;
            targetList.add(item);
            OneDriveUtils.FolderChildItemListener listener=new OneDriveUtils.FolderChildItemListener() {
                @Override
                public void folderChildExist(Item item, int k, Item parentItem) {
                    checkTargetChildFolder(item);
                }
                @Override
                public void folderChildMissing(int k) {
                    sendBC(-1);
                }
            };
            OneDriveUtils.checkFolderChildItemExist(userRootItem, targetList, 0, true, listener);
        }

        /**
         * 检查所需要的上传的根文件夹是否存在
         */
        private void checkTargetChildFolder(Item parentItem){
            // Resolves the fixed category folders inside the record folder, stores each found item
            // and its parent on its DisplayItem, and passes each one to startUploadChild; a
            // missing folder or a null record folder fails the pass.
            LogUtils.E("OneDriveService","上载任务-->检查图片父文件夹是否存在-->"+operationYGMedicalRecord.medicalRecordId);
            final List<DisplayItem> targetList=OneDriveUtils.getOneDriveMedicalRecordFolders();
            if (targetList!=null&&parentItem!=null){
                targetCount=targetList.size();
                OneDriveUtils.checkFolderChildItemExist(parentItem, targetList, 0, true, new OneDriveUtils.FolderChildItemListener() {
                    @Override
                    public void folderChildExist(Item TargetChildItem, int k, Item parentItem) {
                        DisplayItem item=targetList.get(k);
                        item.mItem=TargetChildItem;
                        item.mParentItem=parentItem;
                        startUploadChild(TargetChildItem);
                    }

                    @Override
                    public void folderChildMissing(int k) {
                        sendBC(-1);
                    }
                });
            }else{
                sendBC(-1);
            }
        }

        /**
         * 子条目已创建
         * @param childItem
         */
        private void startUploadChild(Item childItem) {
            // Collects folders until all targetCount have been reported, then handles each one.
            // Record items are named with the localized resource strings while the folders carry
            // fixed English names, so each folder name is mapped to its resource string before the
            // item lookup. A folder with any other name gets no call.
            LogUtils.E("OneDriveService","上载任务-->开始上载子条目-->"+operationYGMedicalRecord.medicalRecordId+"-->条目名称-->"+childItem.name);
            checkCount++;
            targetChildFolderItemList.add(childItem);

            if (checkCount>=targetCount){
                if (operationYGMedicalRecord.items!=null&&operationYGMedicalRecord.items.size()>0){
                    String mMedicalRecord=context.getResources().getString(R.string.medical_record_str);
                    String mPrescriptionList=context.getResources().getString(R.string.prescription_list_str);
                    String mInspectionReport=context.getResources().getString(R.string.inspection_report_str);
                    String mFeeList=context.getResources().getString(R.string.fee_list_str);
                    // Starts the expected count at one per collected folder; checkUpdateFile may
                    // raise it for deletes.
                    uploadTime=targetChildFolderItemList.size();
                    for (int i=0;i<targetChildFolderItemList.size();i++){
                        Item targetItem=targetChildFolderItemList.get(i);
                        if (targetItem!=null){
                            if (targetItem.name.equals("MedicalRecord")){
                                checkUpdateFile(targetItem,mMedicalRecord);
                            }else if(targetItem.name.equals("PrescriptionList")){
                                checkUpdateFile(targetItem,mPrescriptionList);
                            }else if(targetItem.name.equals("InspectionReport")){
                                checkUpdateFile(targetItem,mInspectionReport);
                            }else if(targetItem.name.equals("FeeList")){
                                checkUpdateFile(targetItem,mFeeList);
                            }
                        }
                    }
                }else{
                    // uploadTime is still zero here, so this single call already meets the
                    // threshold and reports the record.
                    checkTaskSuccess();//编辑数据，无需上传begin任务完成
                }

            }
        }

        /**
         * 检查是否上传成功
         */
        private void checkTaskSuccess(){
            // Counts one finished piece of this task and reports the record to upLoadSuccess once
            // the count reaches uploadTime; later calls past the threshold report it again.
            LogUtils.E("OneDriveService","上载异步任务-->检查任务是否成功-->"+operationYGMedicalRecord.medicalRecordId);
            executeTime++;
            LogUtils.E("OneDriveService","上载异步任务-->检查是否成功--执行成功次数-->"+executeTime+"-->上载成功次数-->"+uploadTime);
            if (executeTime>=uploadTime){
                upLoadSuccess(operationYGMedicalRecord);
            }
        }

        /**
         * 检查文件上传相应文件夹信息
         * @param mItem
         */
        public void checkUpdateFile(Item mItem, String itemName){
            // getYGMedicalRecordItem returns null both for an absent item and for one with no
            // images, so both cases behave the same. Add mode uploads the new images. Update mode
            // deletes all old images when the new item has none, uploads all new images when the
            // old item had none, and otherwise uploads new minus old and deletes old minus new.
            // Example: new [a, b], old [b, c] uploads a and deletes c.
            LogUtils.E("OneDriveService","上载异步任务-->开始上载图片文件-->"+operationYGMedicalRecord.medicalRecordId);
            YGMedicalRecordItem operationRecorItem=getYGMedicalRecordItem(operationYGMedicalRecord,itemName);
            if (isAdd){
                if (operationRecorItem!=null){
                    startUpLoadFile(mItem,operationRecorItem.images);
                }else{
                    checkTaskSuccess();//编辑数据，无需上传begin任务完成
                }
            }else{
                YGMedicalRecordItem referenceRecorItem=getYGMedicalRecordItem(referenceMedicalRecord,itemName);
                if (operationRecorItem==null&&referenceRecorItem!=null){
                    startDeleteFiles(mItem,referenceRecorItem.images);
                }else if(operationRecorItem!=null&&referenceRecorItem==null){
                    startUpLoadFile(mItem,operationRecorItem.images);
                }else if (operationRecorItem!=null&&referenceRecorItem!=null){//如果两个对象都存在
                    List<String> operationList=operationRecorItem.images;
                    List<String> referenceList=referenceRecorItem.images;
                    List<String> uploadList= ListUtils.minusList(operationList,referenceList);//需要上传的内容
                    List<String> deleteList=ListUtils.minusList(referenceList,operationList);//需要删除的内容
                    if (uploadList!=null){
                        startUpLoadFile(mItem,uploadList);
                        LogUtils.E("OneDriveService"," uploadList-->"+uploadList.size());
                        if (deleteList!=null){
                            // The folder's own count covers the upload, so the delete run needs
                            // one more.
                            uploadTime++;
                            startDeleteFiles(mItem,deleteList);
                            LogUtils.E("OneDriveService","--deleteList->"+deleteList.size());
                        }
                    }else {
                        startDeleteFiles(mItem,deleteList);
                    }
                }else{//如果两个同步数据都为空
                    checkTaskSuccess();//编辑数据，无需上传begin任务完成
                }
            }
        }

        /**
         * 删除文件
         * @param mItem
         * @param images
         */
        private void startDeleteFiles(Item mItem, final List<String> images){
            // Deletes each image on OneDrive by its file name only, one request per image, and
            // counts each callback whatever state it reports. The caller already counted one, so
            // images.size()-1 is added here; a null folder or empty list counts once.
            LogUtils.E("OneDriveService","上载异步任务-->开始删除OneDrive图片-->"+operationYGMedicalRecord.medicalRecordId);
            if (mItem!=null){
                if(images!=null&&images.size()>0){
                    uploadTime+=images.size()-1;
                    for (int i=0;i<images.size();i++){
                        List<String> targeItemtList=new ArrayList<String>();
                        targeItemtList.add(getName(images.get(i),File.separatorChar));
                        if (targeItemtList!=null&&targeItemtList.size()>0){
                            OneDriveUtils.deleteItemsWithName(mItem, targeItemtList, new OneDriveUtils.DeleteFileFinishListener() {
                                @Override
                                public void deleteFinish(String state) {
                                    checkTaskSuccess();
                                }
                            });
                        }else{
                            sendBC(-1);
                        }
                    }
                }else{
                    checkTaskSuccess();
                }
            }else{
                checkTaskSuccess();
            }
        }

        /**
         * 上传图片
         * @param mItem
         * @param molds
         */
        private void startUpLoadFile(Item mItem,List<String> molds){
            // Reads each image from its path as given, or else from the same path under the app
            // data directory; images found in neither place, empty or unreadable are left out. All
            // remaining files go in one call, named by their last path segment. Success requires
            // one returned item per file name, so with three paths and one missing, two items must
            // come back.
            LogUtils.E("OneDriveService","上载异步任务-->开始上载图片-->"+operationYGMedicalRecord.medicalRecordId);
            if (mItem!=null&&molds!=null&&molds.size()>0){
                final List<String> mFileNameList=new ArrayList<String>();
                final List<byte[]> mFileBodyDataList=new ArrayList<byte[]>();
                for (int i=0;i<molds.size();i++){
                    String filePath=molds.get(i);
                    String fileName=getName(filePath,File.separatorChar);
                    File file=new File(filePath);
                    String appFilePath=MedicalRecordActivity.APP_DATA_PATH+filePath;
                    File appFile=new File(appFilePath);
                    if (file.exists()){
                        byte[] fileData=getBytes(file);
                        if (fileData!=null&&fileData.length>0){
                            mFileBodyDataList.add(fileData);
                            mFileNameList.add(fileName);//根目录下自定义文件名称
                        }
                    }else if (appFile.exists()){
                        byte[] fileData=getBytes(appFile);
                        if (fileData!=null&&fileData.length>0){
                            mFileBodyDataList.add(fileData);
                            mFileNameList.add(fileName);//根目录下自定义文件名称
                        }
                    }
                }
                OneDriveUtils.uploadFilesWithDelete(mItem, mFileNameList, mFileBodyDataList, new OneDriveUtils.UploadFilesFinishListener() {
                    @Override
                    public void uploadFinish(List<Item> itemList) {
                        boolean isSuccess=false;
                        if (itemList.size()==mFileNameList.size()){
                            isSuccess=true;
                        }
                        if (isSuccess){
                            checkTaskSuccess();
                        }else{
                            sendBC(-1);
                        }
                    }
                });
            }else{
                checkTaskSuccess();
            }
        }

        /**
         * 获得文件相关二进制数据
         * @param file
         * @return
         */
        public byte[] getBytes(File file){
            // Reads the whole file in 1000-byte chunks. On failure it broadcasts -1 and returns
            // null, which startUpLoadFile skips.
            LogUtils.E("OneDriveService","上载异步任务-->得到文件二进制-->"+operationYGMedicalRecord.medicalRecordId);
            byte[] buffer=null;
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                byte[] b = new byte[1000];
                int n;
                while ((n = fis.read(b)) != -1) {
                    bos.write(b, 0, n);
                }
                fis.close();
                bos.close();
                buffer = bos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                sendBC(-1);
            }
            return buffer;
        }

        /**
         * 得到病历条目
         * @param modelRecord
         * @param itemName
         * @return
         */
        public YGMedicalRecordItem getYGMedicalRecordItem(YGMedicalRecord modelRecord, String itemName){
            // Returns the first item whose name matches and that has at least one image; the
            // record's items list must be non-null.
            LogUtils.E("OneDriveService","上载异步任务-->获取病历条目-->"+operationYGMedicalRecord.medicalRecordId);
            YGMedicalRecordItem model=null;
            for(int i=0;i<modelRecord.items.size();i++){
                YGMedicalRecordItem item=modelRecord.items.get(i);
                if (item.name.equals(itemName)){
                    if (item.images!=null&&item.images.size()>0){
                        model=item;
                        break;
                    }
                }
            }
            return model;
        }

        @Override
        protected void onPreExecute() {
            // Applies the same add-mode rule as the constructor once more, before the background
            // step starts.
            LogUtils.E("OneDriveService","上载任务-->准备中。。。-->");
            if (referenceMedicalRecord==null){
                isAdd=true;
            }
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Only starts the callback chain and returns at once; completion is reported through
            // the counters, not through onPostExecute.
            LogUtils.E("OneDriveService","上载任务-->后台运行中。。。-->");
            checkThisRootFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
        }
    }

    /**
     * 下载任务，isAdd标识是否为新增下载
     */
    public class DownloadTask extends AsyncTask<String,Integer,Integer>{

        /**
         * Mirrors UploadTask in the other direction. It finds the record folder and, for each
         * item, its category folder; it then copies listed images into the app data directory and
         * deletes local images dropped since the reference. Images missing on OneDrive are removed
         * from the record's lists before reporting. Unlike the upload, a missing record or
         * category folder counts as done rather than failing.
         */
        private YGMedicalRecord operationYGMedicalRecord;
        private YGMedicalRecord referenceMedicalRecord;

        private boolean isAdd=false;

        private int downloadTime=0;
        private int executeTime=0;

        /**
         * Keys are the records' own image list objects, and values are the paths from that list
         * that were not found on OneDrive; removeUnExistImages later edits the keys, which edits
         * the record.
         */
        private Map<List<String>,List<String>> map=new HashMap<List<String>, List<String>>();

        /**
         * Keeps the reference only when given; onPreExecute forces add mode if none was stored.
         */
        public DownloadTask(YGMedicalRecord operationYGMedicalRecord, boolean isAdd, YGMedicalRecord referenceYGMedicalRecord){
            LogUtils.E("OneDriveService","下载任务创建-->");
            this.operationYGMedicalRecord=operationYGMedicalRecord;
            this.isAdd=isAdd;
            if (referenceYGMedicalRecord!=null){
                this.referenceMedicalRecord=referenceYGMedicalRecord;
            }
        }

        /**
         * 检查下载条件,主要检查items里面的相应图片是否存在
         */
        private void checkDownLoadItems(Item itemParentFolder){
            // A null entry in items counts as one finished piece. In update mode the reference
            // item with the same name is looked up, which needs the reference record's items list
            // to be non-null.
            LogUtils.E("OneDriveService","下载任务-->检查病历子文件夹-->"+operationYGMedicalRecord.medicalRecordId);
            if (operationYGMedicalRecord.items!=null&&operationYGMedicalRecord.items.size()>0){
                // downloadTime is the number of checkTaskSuccess calls the task waits for before
                // it reports the record. It starts at one per item here, grows by one for each
                // image of an item past its first, and grows when a delete runs next to a download.
                downloadTime=operationYGMedicalRecord.items.size();
                for (int i=0;i<operationYGMedicalRecord.items.size();i++){
                    YGMedicalRecordItem targetRecord=operationYGMedicalRecord.items.get(i);
                    if (targetRecord!=null){
                        if (isAdd){
                            checkDownLoadFolderExist(itemParentFolder,targetRecord,null);
                        }else{
                            YGMedicalRecordItem referenceItem=getYGMedicalRecordItem(referenceMedicalRecord,targetRecord.name);
                            checkDownLoadFolderExist(itemParentFolder,targetRecord,referenceItem);
                        }
                    }else{
                        checkTaskSuccess();
                    }
                }
            }else{
                checkTaskSuccess();//无病历条目，任务完成
            }
        }

        /**
         * 检查下载文件夹是否存在对应的文件夹
         * @param itemParentFolder
         * @param operationItem
         * @param referenceItem
         */
        private void checkDownLoadFolderExist(Item itemParentFolder, final YGMedicalRecordItem operationItem, final YGMedicalRecordItem referenceItem) {
            // Looks up the category folder under the record folder; if it is missing, the item
            // counts as done with no local change.
            LogUtils.E("OneDriveService","下载任务-->检查下载文件夹是否存在-->"+operationYGMedicalRecord.medicalRecordId);
            OneDriveUtils.checkFolderItemExist(itemParentFolder, getStrWithMedicalRecordName(operationItem), new OneDriveUtils.FolderItemExistListener() {
                @Override
                public void itemExist(Item item) {
                    startDownLoadChild(item,operationItem,referenceItem);
                }

                @Override
                public void itemMissing() {
                    checkTaskSuccess();
                }
            });
        }

        /**
         * 得到病历数据对应的文件夹名称
         * @param item
         * @return
         */
        private String getStrWithMedicalRecordName(YGMedicalRecordItem item) {
            // Maps a localized item name to its fixed folder name. Any name other than the first
            // three falls through to FeeList; for example, the inspection report string gives
            // "InspectionReport".
            LogUtils.E("OneDriveService","下载异步任务-->得到病历文件夹-->"+operationYGMedicalRecord.medicalRecordId);
            String medicalRecordFolderName="";
            String strMedicalRecord=context.getResources().getString(R.string.medical_record_str);
            String strPrescriptionList=context.getResources().getString(R.string.prescription_list_str);
            String strInspectionReport=context.getResources().getString(R.string.inspection_report_str);
            String strFeeList=context.getResources().getString(R.string.fee_list_str);
            if (item.name.equals(strMedicalRecord)){
                medicalRecordFolderName="MedicalRecord";
            } else if (item.name.equals(strPrescriptionList)){
                medicalRecordFolderName="PrescriptionList";
            } else if (item.name.equals(strInspectionReport)){
                medicalRecordFolderName="InspectionReport";
            } else {
                medicalRecordFolderName="FeeList";
            }
            return medicalRecordFolderName;
        }

        /**
         * 开始下载子文件夹
         * @param item
         */
        private void startDownLoadChild(Item item, YGMedicalRecordItem operationRecord,YGMedicalRecordItem referenceRecord){
            // Add mode fetches every image. Update mode fetches the full new list again, not only
            // new images, and deletes local files for old minus new. Example: new [a, b] and old
            // [a, c] give downloadTime 1 + 1 + 1 = 3 and three calls: a, b, and one for the
            // delete.
            LogUtils.E("OneDriveService","下载异步任务-->开始下载子文件-->"+operationYGMedicalRecord.medicalRecordId);
            if (isAdd){
                startDownLoadFiles(item,operationRecord.images);
            }else{
                if (operationRecord==null&&referenceRecord!=null){
                    startDeleteFiles(referenceRecord.images);
                }else if (operationRecord!=null&&referenceRecord==null){
                    startDownLoadFiles(item,operationRecord.images);
                }else if (operationRecord!=null&&referenceRecord!=null){
                    List<String> operationList=operationRecord.images;
                    List<String> referenceList=referenceRecord.images;
                    List<String> deleteList=ListUtils.minusList(referenceList,operationList);//需要删除的内容-原有数据求差
                    if (operationList!=null){
                        startDownLoadFiles(item,operationList);
                        if (deleteList!=null){
                            // startDeleteFiles reports exactly once for its whole list, so one
                            // extra expected call covers it.
                            downloadTime++;
                            startDeleteFiles(deleteList);
                        }
                    }
                }
            }
        }

        /**
         * 开始下载图片
         * @param item
         */
        private void startDownLoadFiles(final Item item, final List<String> Files){
            // Each image is looked up in the category folder by its last path segment but stored
            // under its full recorded path. A missing image is noted in map under this very list
            // so it can be pruned later.
            LogUtils.E("OneDriveService","下载异步任务-->检查病历对应条目下的图片是否存在-->"+operationYGMedicalRecord.medicalRecordId);
            if (Files!=null&&Files.size()>0){
                // Each image reports exactly once: copied, missing on OneDrive, or outside the
                // data path. The item's own count covers its first image, so with items of 2 and
                // 3 images downloadTime grows by 3.
                downloadTime+=Files.size()-1;
                for (int i=0;i<Files.size();i++){
                    final String fileName=Files.get(i);
                    String targetFileName=getName(fileName, File.separatorChar);
                    OneDriveUtils.checkFolderItemExist(item, targetFileName, new OneDriveUtils.FolderItemExistListener() {
                        @Override
                        public void itemExist(Item item) {
                            startDownloadFile(item,fileName);
                        }

                        @Override
                        public void itemMissing() {
                            //检查到不需要下载的文件
                            List<String> targetFileList=map.get(Files);
                            if (targetFileList==null){
                                List<String> tempFileList=new ArrayList<String>();
                                tempFileList.add(fileName);
                                map.put(Files,tempFileList);
                            }else {
                                targetFileList.add(fileName);
                            }
                            checkDownFilesSuccess();
                        }
                    });
                }
            }else{
                checkTaskSuccess();
            }
        }

        /**
         * 将输入流拷贝至本地文件
         * @param inputStream
         * @param targetFile
         */
        public void startCopy(InputStream inputStream, File targetFile){
            // Creates the parent folders, then streams the download into the file in 1 KB chunks
            // and counts it as done. On failure the partial file is deleted and the pass fails
            // with -1. Both streams are closed in the finally block either way.
            LogUtils.E("OneDriveService","下载异步任务-->将输入流拷贝出文件-->"+operationYGMedicalRecord.medicalRecordId);
            FileOutputStream fos=null;
            File mkdirsFile=targetFile.getParentFile();
            if (!mkdirsFile.exists()){
                mkdirsFile.mkdirs();
            }
            try {
                targetFile.createNewFile();
                fos = new FileOutputStream(targetFile);
                byte[] buf = new byte[1024];
                int size;
                while ((size = inputStream.read(buf)) != -1){
                    fos.write(buf, 0, size);
                }
                checkDownFilesSuccess();
            }catch (Exception e){
                targetFile.delete();
                sendBC(-1);
            }finally {
                try{
                    if (inputStream!=null){
                        inputStream.close();
                    }
                    if (fos!=null){
                        fos.close();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 下载OneDrive文件至应用数据目录
         * @param item
         * @param filePath
         */
        public void startDownloadFile(Item item, String filePath){
            // The target is the recorded path placed under APP_DATA_PATH. A path whose canonical
            // form leaves that directory, such as one with ".." segments climbing above it, is
            // counted as done without any download.
            LogUtils.E("OneDriveService","下载异步任务-->开始下载文件-->"+operationYGMedicalRecord.medicalRecordId);
            final File targetFile=new File(MedicalRecordActivity.APP_DATA_PATH+filePath);
            if (!isInAppDataPath(targetFile)){
                LogUtils.E("OneDriveService","下载异步任务-->文件路径不在应用数据目录内--"+targetFile.getPath());
                checkDownFilesSuccess();
                return;
            }
            OneDriveUtils.downLoadItem(item, new OneDriveUtils.DownLoadFileFinishListener() {
                @Override
                public void downLoadFinish(InputStream inputStream, String path, Boolean result) {
                    if (result){
                        LogUtils.E("OneDriveService","下载异步任务-->下载完成--"+targetFile.getPath());
                        startCopy(inputStream,targetFile);
                    }else{
                        LogUtils.E("OneDriveService","下载异步任务-->下载失败--"+targetFile.getPath());
                        sendBC(-1);
                    }
                }
            });
        }

        /**
         * 检查下载病历条目是否下载成功
         */
        public void checkDownFilesSuccess(){
            // Delegates to checkTaskSuccess, so each image adds exactly one to executeTime.
            LogUtils.E("OneDriveService","下载异步任务-->检查病历条目是否下载成功-->"+operationYGMedicalRecord.medicalRecordId);
            checkTaskSuccess();
        }

        /**
         * 移除OneDrive上不存在的图片
         */
        private void removeUnExistImages(){
            // Removes from each recorded image list the paths that were missing on OneDrive, so
            // the stored record lists only images that now have a local copy.
            LogUtils.E("OneDriveService","下载异步任务-->移除存在图片-->"+operationYGMedicalRecord.medicalRecordId);
            if (map.size()>0){
                for (List<String> key:map.keySet()){
                    if (key!=null){
                        List<String> values=map.get(key);
                        if (values!=null){
                            for (int i=0;i<values.size();i++){
                                String str=values.get(i);
                                if (key.contains(str)){
                                    key.remove(str);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * 检查是否异步任务是否完成
         */
        private void checkTaskSuccess(){
            // Once executeTime reaches downloadTime, the missing images are pruned first, because
            // downLoadSuccess serializes items into itemsJSON and would otherwise save the stale
            // lists. Calls past the threshold report the record again.
            String showStr="下载异步任务-->检查是否异步任务是否完成-->";
            executeTime++;
            LogUtils.E("OneDriveService",showStr+operationYGMedicalRecord.medicalRecordId+"-->downtime-->"+downloadTime);
            if (executeTime>=downloadTime){
                removeUnExistImages();
                downLoadSuccess(operationYGMedicalRecord);
            }
        }

        /**
         * 开始删除文件
         * @param targeItemPathList
         */
        private void startDeleteFiles(List<String> targeItemPathList){
            // For each path, deletes the file at the raw path when it exists, and the copy under
            // APP_DATA_PATH only when its canonical path stays inside that directory. The whole
            // list reports once.
            LogUtils.E("OneDriveService","下载任务-->开始删除本地病历-->"+operationYGMedicalRecord.medicalRecordId);
            if (targeItemPathList!=null&&targeItemPathList.size()>0){
                for (int k=0;k<targeItemPathList.size();k++){
                    final String targetItemPath=targeItemPathList.get(k);
                    File targetFile=new File(targetItemPath);
                    String appFilePath=MedicalRecordActivity.APP_DATA_PATH+targetItemPath;
                    File appFile=new File(appFilePath);
                    if (targetFile.exists()){
                        targetFile.delete();
                    }
                    if (appFile.exists()&&isInAppDataPath(appFile)){
                        appFile.delete();
                    }
                }
                checkTaskSuccess();
            }else{
                checkTaskSuccess();
            }
        }

        /**
         * 得到病历内容条目
         * @param modelRecord
         * @param itemName
         * @return
         */
        public YGMedicalRecordItem getYGMedicalRecordItem(YGMedicalRecord modelRecord, String itemName){
            // Same lookup as in UploadTask: the first item with the given name that has images, or
            // null; the record's items list must be non-null.
            LogUtils.E("OneDriveService","下载异步任务-->得到病历的条目信息-->"+operationYGMedicalRecord.medicalRecordId);
            YGMedicalRecordItem model=null;
            for(int i=0;i<modelRecord.items.size();i++){
                YGMedicalRecordItem item=modelRecord.items.get(i);
                if (item.name.equals(itemName)){
                    if (item.images!=null&&item.images.size()>0){
                        model=item;
                        break;
                    }
                }
            }
            return model;
        }

        /**
         * 检查根文件下载情况
         */
        private void checkThisRootFolder(){
            // Looks up the record's folder by medicalRecordId under userRootItem. If it is
            // missing, checkTaskSuccess meets the zero threshold at once and the record is
            // reported unchanged.
            LogUtils.E("OneDriveService","下载任务-->检查病历对应文件夹-->");
            List<DisplayItem> targetList=new ArrayList<DisplayItem>();
            DisplayItem displayItem=new DisplayItem();
            displayItem.mName= operationYGMedicalRecord.medicalRecordId;
            targetList.add(displayItem);
            OneDriveUtils.FolderChildItemListener listener=new OneDriveUtils.FolderChildItemListener() {
                @Override
                public void folderChildExist(Item item, int k, Item parentItem) {
                    checkDownLoadItems(item);
                }

                @Override
                public void folderChildMissing(int k) {
                    checkTaskSuccess();
                }
            };
            OneDriveUtils.checkFolderChildItemExist(userRootItem,targetList,0,true,listener);
        }

        @Override
        protected void onPreExecute() {
            LogUtils.E("OneDriveService","下载任务-->准备中-->");
            if (referenceMedicalRecord==null){
                isAdd=true;
            }
            super.onPreExecute();
        }


        @Override
        protected Integer doInBackground(String... params) {
            LogUtils.E("OneDriveService","下载任务-->后台运行中。。。-->");
            checkThisRootFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Integer s) {
            LogUtils.E("OneDriveService","下载任务-->异步任务完成-->");
            super.onPostExecute(s);
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. Checking the base
     * plus a trailing separator keeps sibling folders out: with base /a/data, the path /a/data2/f
     * fails the check while /a/data/f passes. An IOException counts as outside.
     */
    private boolean isInAppDataPath(File file){//检查文件是否位于应用数据目录内
        try {
            String basePath=new File(MedicalRecordActivity.APP_DATA_PATH).getCanonicalPath();
            String targetPath=file.getCanonicalPath();
            String basePrefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
            return targetPath.equals(basePath)||targetPath.startsWith(basePrefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the part after the last separator. It returns a single space when there is no
     * separator, when the separator sits at index 0, or when the string ends with it:
     * "img/2/x.jpg" gives "x.jpg", while "/x.jpg" and "x.jpg" both give " ".
     */
    private String getName(String str, char a){//获得最后文件名称
        LogUtils.E("OneDriveService","获得文件夹名称-->");
        String targetName=" ";
        int lastIndex=str.lastIndexOf(a);
        int endIndex=str.length();
        if (lastIndex>0){
            if ((lastIndex+1)==endIndex){//如果以分隔符结尾，则忽略
                targetName=" ";
            }else{
                targetName=str.substring(lastIndex+1,str.length());
            }
        }
        return targetName;
    }

    /**
     * Called once userRootItem has been set from the last level of the root-folder chain.
     */
    public interface CheckFolderFinishListener {
        void finish();
    }
}
