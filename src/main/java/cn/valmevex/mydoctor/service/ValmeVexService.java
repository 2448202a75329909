package cn.valmevex.mydoctor.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.framework.POSTRequest;
import cn.valmevex.mydoctor.framework.PUTTRequest;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.ValmevexConstants;

import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.google.gson.Gson;

import java.util.List;

/**
 * The medical records' sync with the app's server, run by ServerService beside OneDriveService and
 * with the same extras. Operation 1 (download) takes the records into the local database: those
 * marked 11 are the server's copies. Any other operation uploads the records marked 1 and not
 * pending: a record the server lacks (no reference with its medicalRecordId) is posted, a known one
 * is put. Each record answers with a progress broadcast; once all have, every record is saved
 * locally (with the date it was handed over with, in whole seconds as the server keeps it) and 100
 * is broadcast, or -1 when a request fails.
 */
public class ValmeVexService extends Service {

    private Context context;
    private int operation;
    private List<YGMedicalRecord> operationMedicalRecordList;
    private List<YGMedicalRecord> referenceMedicalRecordList;
    private int answered;

    public BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PrefUtils.saveBooleanData(context, "service_yu_guo_start_key", false);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        IntentFilter filter = new IntentFilter("cn.valmevex.mydoctor.STOP_SYNCHRONOUS_BROADCAST_ACTION");
        filter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(mStopReceiver, filter, ValmevexConstants.PERMISSION_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStopReceiver != null) {
            context.unregisterReceiver(mStopReceiver);
            mStopReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        operation = intent.getIntExtra("operation_type_key", -1);
        operationMedicalRecordList = JSON.parseArrayWithTime(intent.getStringExtra("operation_data_key"), YGMedicalRecord.class);
        referenceMedicalRecordList = JSON.parseArrayWithTime(intent.getStringExtra("reference_data_key"), YGMedicalRecord.class);
        answered = 0;
        if (operationMedicalRecordList == null || operationMedicalRecordList.isEmpty() || operation == -1) {
            sendBC(100);
        } else {
            for (YGMedicalRecord record : operationMedicalRecordList) {
                if (operation != 1 && record.serverState.serverValmeVex == 1 && !record.isPending) {
                    upload(record);
                } else {
                    recordDone();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void upload(YGMedicalRecord record) {
        YGMedicalRecord serverRecord = getDataInReference(record.medicalRecordId);
        // The server knows the user by the request's token.
        record.user = null;
        HTTPResponseListener<Object> listener = new HTTPResponseListener<Object>() {
            @Override
            public void onSuccess(Object response) {
                recordDone();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                sendBC(-1);
            }
        };
        if (serverRecord == null) {
            new POSTRequest(Urls.METHOD_CREATE_MEDICAL_RECORD, record, listener);
        } else {
            new PUTTRequest(Urls.METHOD_UPDATE_MEDICAL_RECORD, serverRecord.id, record, listener);
        }
    }

    private YGMedicalRecord getDataInReference(String medicalRecordId) {
        if (referenceMedicalRecordList != null && !TextUtils.isEmpty(medicalRecordId)) {
            for (YGMedicalRecord record : referenceMedicalRecordList) {
                if (medicalRecordId.equals(record.medicalRecordId)) {
                    return record;
                }
            }
        }
        return null;
    }

    private void recordDone() {
        answered++;
        sendBC(1);
        if (answered == operationMedicalRecordList.size()) {
            saveLocally();
        }
    }

    /**
     * The local row of a record is keyed by its medicalRecordId, so a server copy replaces it. A
     * record the server added stays pending (and is not uploaded) until the server holds it as the
     * user's own, that is until an upload's reference (the server's non-pending records) has it.
     */
    private void saveLocally() {
        Gson gson = new Gson();
        final boolean[] failed = {false};
        for (YGMedicalRecord record : operationMedicalRecordList) {
            if (TextUtils.isEmpty(record.medicalRecordId)) {
                record.medicalRecordId = record.id;
            }
            record.id = record.medicalRecordId;
            record.isPending = record.isPending && (operation == 1 || getDataInReference(record.medicalRecordId) == null);
            record.itemsJSON = gson.toJson(record.items);
            record.imagesJSON = gson.toJson(record.images);
        }
        MedicalRecordDAO.saveMedicalRecords(operationMedicalRecordList, new MedicalRecordDAO.SaveMedicalRecordListener() {
            @Override
            public void saveSuccess() {
            }

            @Override
            public void saveFail() {
                failed[0] = true;
            }
        });
        sendBC(failed[0] ? -1 : 100);
    }

    private void sendBC(int serviceType) {
        Intent intent = new Intent("cn.valmevex.mydoctor.MEDICAL_RECORD_DATA_ACTION");
        intent.putExtra("operation_type_key", operation);
        intent.putExtra("server_type", 1);
        intent.putExtra("service_type", serviceType);
        context.sendBroadcast(intent);
        if (serviceType != 1) {
            stopSelf();
        }
    }
}
