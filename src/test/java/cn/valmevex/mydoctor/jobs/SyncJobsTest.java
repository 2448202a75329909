/*
 * Tests drive the medical-record screen through sync runs against a local HTTP API server and a
 * OneDrive folder kept under the app's files directory, then check the server's records, the drive
 * folder, the local database and the banner texts. Before each test the process is reset, a new
 * server is started and its address is written to the request-URL preference, and a demo user is
 * stored. The sync targets are boolean preferences that are set before the screen is launched.
 * `syncs` is the central wait and must follow whatever starts a sync. `call` acts as another
 * device of the same user: it seeds server records and reads them back.
 */
package cn.valmevex.mydoctor.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.SynchronousSettingActivity;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.model.YGMedicalRecordItem;
import cn.valmevex.mydoctor.utils.PrefUtils;
import localapi.ApiServer;

/**
 * The medical records' sync with the app's server and with OneDrive, and its settings,
 * run from the records screen against the API replacement and the OneDrive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SyncJobsTest {

    /**
     * Reassigned by startServer, so after a restart mid-test, stop() closes the latest server.
     */
    private ApiServer server;
    /** The banner's texts during the last sync. */
    private String shownBySync;
    private Application app;

    @Before
    public void start() throws Exception {
        AppDriver.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The server's address must be in preferences before any screen is launched, because that
        // screen reads it when it first syncs.
        startServer();
        AppDriver.storeDemoUser();
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    @Test
    public void serverSyncSendsLocalRecordsTakesTheServersAndShowsProgress() throws Exception {
        // One record exists only on this device and another only on the server, so a single sync
        // must move data both ways.
        save("local1", "张三");
        call("POST", "/user/medicalRecord", "{\"medicalRecordId\":\"other1\",\"patient\":\"李四\",\"date\":\"2024-03-01\","
                + "\"synchronousDate\":\"2024-03-01 10:00:00\"}");
        // The screen is reached through the home drawer, and the check relies on the sync that the
        // screen starts by itself when it opens.
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.main_slidingmenu_case_layout).performClick();
        Activity records = AppDriver.next(home);

        assertTrue("progress shown", syncs(records));
        List<String> texts = AppDriver.texts(records.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("张三") && texts.contains("李四"));
        assertNotNull(MedicalRecordDAO.getMedicalRecord("other1"));
        // The server-side sync stamp of the uploaded record is the baseline for proving that a
        // later sync does not upload it again.
        String sent = serverRecord("local1").getString("synchronousDate");

        AppDriver.settle(1000); // a record sent again would carry a later second
        menu(records, R.id.ll_immediately_synchronous);
        assertTrue(syncs(records));
        assertEquals("a record in step is not sent again", sent, serverRecord("local1").getString("synchronousDate"));
    }

    @Test
    public void aFailedSyncOffersRetryAndAStoppedOneLeavesTheNextFree() throws Exception {
        save("local1", "张三");
        // The server target is switched on while the server is down, so the sync that starts with
        // the screen has to fail.
        PrefUtils.saveBooleanData(app, "server_yu_guo_key", true);
        server.stop();
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        // The return value is ignored here because only the failure banner and the retry row
        // matter.
        syncs(records);
        assertEquals("同步失败，请检查网络", banner(records).getText().toString());
        assertTrue(records.findViewById(R.id.ll_try_again).isShown());

        // This starts a fresh server, and startServer points the app at its new address before
        // retry is tapped.
        startServer();
        records.findViewById(R.id.ll_try_again).performClick();
        // The server's monitor is held while the batch-action entry is tapped to stop the sync.
        synchronized (server) {
            // the server is slow to answer: the user stops the sync while it waits for the records
            AppDriver.serve(100);
            assertTrue(banner(records).getText().toString().startsWith("正在同步"));
            menu(records, R.id.ll_batch_action);
            AppDriver.serve(500);
        }
        // After the block ends, the delayed answer can arrive, and the banner must stay hidden
        // because the stopped sync does not resume.
        AppDriver.serve(1000);
        assertFalse(banner(records).isShown());

        // A new manual sync must still run to the end and upload the record, which shows that
        // stopping left no running state behind.
        menu(records, R.id.ll_immediately_synchronous);
        assertTrue(syncs(records));
        assertFalse(banner(records).isShown());
        assertNotNull(serverRecord("local1"));
    }

    @Test
    public void recordsAddedOnTheServerAreOfferedAndImported() throws Exception {
        // The server record is marked pending, as if another device had just added it; startServer
        // cleared older pending records, so the count starts at this one.
        call("POST", "/user/medicalRecord", "{\"medicalRecordId\":\"mail1\",\"diseaseName\":\"胃炎\",\"date\":\"2024-02-20\",\"isPending\":true}");
        PrefUtils.saveBooleanData(app, "server_yu_guo_key", true);
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        syncs(records);
        assertTrue(AppDriver.texts(records.getWindow().getDecorView()).contains("云端有1份病历"));

        // Tapping the "records on the server" banner starts a second sync, which lists the pending
        // record.
        records.findViewById(R.id.tv_server_medical_record_click).performClick();
        syncs(records);
        assertTrue(AppDriver.texts(records.getWindow().getDecorView()).contains("胃炎"));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.texts(offer.getWindow().getDecorView()).contains("更新"));
        // The right button of the offer dialog accepts the import, and afterwards the server's
        // count must read 0.
        offer.findViewById(R.id.b_right).performClick();
        AppDriver.settle(1000);
        assertEquals(0, pending());

        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        // After the import, a normal sync must not raise the server's count again.
        assertEquals("the imported record is not sent back as pending", 0, pending());
    }

    @Test
    public void oneDriveKeepsTheRecordsAndPicturesAndFillsASecondDevice() throws Exception {
        // Picture paths stored on a record are relative, and they are resolved against
        // APP_DATA_PATH in the same way the pictures are written here.
        String dir = "/ValmeVex/MedicalRecord/@u1/rec1/";
        File pictures = new File(MedicalRecordActivity.APP_DATA_PATH + dir);
        write(new File(pictures, "a.jpg"), new byte[] {1, 2, 3});
        write(new File(pictures, "b.jpg"), new byte[] {4, 5});
        save("rec1", "张三", dir + "a.jpg", dir + "b.jpg");
        PrefUtils.saveBooleanData(app, "server_one_drive_key", true);
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        assertTrue(syncs(records));
        // The drive side mirrors a fixed layout: ValmeVexForOneDrive/MedicalRecord/<userId>, with
        // MedicalRecord.yg holding the record list.
        File drive = new File(app.getFilesDir(), "onedrive/ValmeVexForOneDrive/MedicalRecord/@u1");
        assertTrue(new String(Files.readAllBytes(new File(drive, "MedicalRecord.yg").toPath()), "UTF-8").contains("\"rec1\""));
        // The picture from the part named 病历 lands under rec1/MedicalRecord, and a FeeList folder
        // exists even though that part has no pictures.
        assertTrue(new File(drive, "rec1/MedicalRecord/a.jpg").exists() && new File(drive, "rec1/FeeList").isDirectory());

        // Dropping a.jpg from the first part and saving makes the next sync remove a.jpg from the
        // drive while keeping b.jpg.
        YGMedicalRecord record = MedicalRecordDAO.getMedicalRecord("rec1");
        record.items.get(0).images.remove(0);
        // itemsJSON is rebuilt from items so both forms of the edited record agree, in the same
        // way save() builds them.
        record.itemsJSON = new com.google.gson.Gson().toJson(record.items);
        record.synchronousDate = new Date();
        MedicalRecordDAO.saveMedicalRecord(record, null);
        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        assertFalse(new File(drive, "rec1/MedicalRecord/a.jpg").exists());
        assertTrue(new File(drive, "rec1/MedicalRecord/b.jpg").exists());

        // With the record and its picture gone locally, the next sync must restore both from the
        // drive: the patient shows again and b.jpg holds its original bytes {4, 5}.
        MedicalRecordDAO.deleteMedicalRecord("rec1", null);
        new File(pictures, "b.jpg").delete();
        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        assertTrue(AppDriver.texts(records.getWindow().getDecorView()).contains("张三"));
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(pictures, "b.jpg").toPath()));
    }

    @Test
    public void recordsWithPartsMissingOnOneDriveComeBackEachOnce() throws Exception {
        // The record folders sit inside the per-user directory, so each picture path already
        // includes rec1/ or rec2/.
        String dir = "/ValmeVex/MedicalRecord/@u1/";
        File pictures = new File(MedicalRecordActivity.APP_DATA_PATH + dir);
        save("rec2", "李四", dir + "rec2/b.jpg");
        save("rec1", "张三", dir + "rec1/病历.jpg");
        YGMedicalRecord record = MedicalRecordDAO.getMedicalRecord("rec1");
        // These three extra parts give rec1 four parts in all; the drive stores 检查报告 under
        // InspectionReport and 费用单 under FeeList, which are deleted further down.
        for (String part : new String[] {"处方单", "检查报告", "费用单"}) {
            YGMedicalRecordItem item = new YGMedicalRecordItem();
            item._type = "MedicalRecordItem";
            item.name = part;
            item.images = new ArrayList<String>(Arrays.asList(dir + "rec1/" + part + ".jpg"));
            record.items.add(item);
        }
        record.itemsJSON = new com.google.gson.Gson().toJson(record.items);
        MedicalRecordDAO.saveMedicalRecord(record, null);
        // Each file's bytes are its own name in UTF-8, so a restored file shows exactly which
        // picture came back.
        for (String name : new String[] {"rec2/b", "rec1/病历", "rec1/处方单", "rec1/检查报告", "rec1/费用单"}) {
            write(new File(pictures, name + ".jpg"), name.getBytes("UTF-8"));
        }
        PrefUtils.saveBooleanData(app, "server_one_drive_key", true);
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        assertTrue(syncs(records));
        File drive = new File(app.getFilesDir(), "onedrive/ValmeVexForOneDrive/MedicalRecord/@u1");
        // Two parts of rec1 are removed from the drive, files first and then their folders, so
        // rec1 must come back with parts missing.
        assertTrue(new File(drive, "rec1/InspectionReport/检查报告.jpg").delete() && new File(drive, "rec1/InspectionReport").delete());
        assertTrue(new File(drive, "rec1/FeeList/费用单.jpg").delete() && new File(drive, "rec1/FeeList").delete());

        MedicalRecordDAO.deleteMedicalRecord("rec1", null);
        MedicalRecordDAO.deleteMedicalRecord("rec2", null);
        new File(pictures, "rec1/病历.jpg").delete();
        new File(pictures, "rec2/b.jpg").delete();
        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        // The default is true, so a missing key also fails the test; the sync has to clear the
        // running flag.
        assertFalse("the sync ends", PrefUtils.getBooleanData(app, "service_server_start_key", true));
        assertNotNull(MedicalRecordDAO.getMedicalRecord("rec1"));
        assertNotNull(MedicalRecordDAO.getMedicalRecord("rec2"));
        assertArrayEquals("rec1/病历".getBytes("UTF-8"), Files.readAllBytes(new File(pictures, "rec1/病历.jpg").toPath()));
        assertArrayEquals("rec2/b".getBytes("UTF-8"), Files.readAllBytes(new File(pictures, "rec2/b.jpg").toPath()));
        // Every banner text from the last sync is searched for a three-digit percentage after
        // "100%" is removed; for example, "125%" fails while "100%" passes. The (?s) flag lets the
        // search cross the newlines that separate the texts.
        assertFalse("progress past 100%: " + shownBySync, shownBySync.replace("100%", "").matches("(?s).*\\d{3}%.*"));
    }

    @Test
    public void aCutShortOneDriveFileIsNotTakenForARecordList() throws Exception {
        save("rec1", "张三");
        PrefUtils.saveBooleanData(app, "server_one_drive_key", true);
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        assertTrue(syncs(records));
        File file = new File(app.getFilesDir(), "onedrive/ValmeVexForOneDrive/MedicalRecord/@u1/MedicalRecord.yg");
        String whole = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file is cut by characters, so it holds half of the list and is no longer valid as
        // written.
        String cut = whole.substring(0, whole.length() / 2);
        write(file, cut.getBytes("UTF-8"));

        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        // The sync must leave the cut file exactly as it was, report failure, and keep the local
        // record.
        assertEquals(cut, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("同步失败，请检查网络", banner(records).getText().toString());
        assertNotNull(MedicalRecordDAO.getMedicalRecord("rec1"));
    }

    @Test
    public void settingsTurnEachTargetOnAndOffDeletingItsDataWhenAsked() throws Exception {
        save("local1", "张三");
        Activity records = AppDriver.launch(new Intent(app, MedicalRecordActivity.class));
        menu(records, R.id.ll_synchronous_settings);
        Activity settings = AppDriver.next(records);
        assertTrue(settings instanceof SynchronousSettingActivity);

        // The dialog texts are read before the right button confirms; the cancel label comes from
        // resources and the others are literal.
        assertEquals(Arrays.asList("提示", "开启后病历将同步到MyDoctor云端", app.getString(R.string.dialog_cancel), "确定"), choose(settings, R.id.ll_tag_yu_guo, R.id.b_right));
        assertTrue(PrefUtils.getBooleanData(app, "server_yu_guo_key", false));
        // Switching a target on starts a sync on the records screen, which is still open.
        syncs(records);
        String sent = serverRecord("local1").getString("synchronousDate");
        // The server gets a second record without a sync stamp before OneDrive is also switched
        // on.
        call("POST", "/user/medicalRecord", "{\"medicalRecordId\":\"other1\",\"patient\":\"李四\",\"date\":\"2024-03-01\"}");
        choose(settings, R.id.ll_tag_onedrive, R.id.b_right);
        syncs(records);
        assertTrue(PrefUtils.getBooleanData(app, "server_one_drive_key", false));
        File drive = new File(app.getFilesDir(), "onedrive/ValmeVexForOneDrive/MedicalRecord/@u1");
        assertTrue(new File(drive, "MedicalRecord.yg").exists());
        // With both targets on, other1 must be stored once, which makes two rows for user @u1.
        assertEquals("one row a record", 2, MedicalRecordDAO.getMedicalRecords("@u1", "date", true).size());
        menu(records, R.id.ll_immediately_synchronous);
        syncs(records);
        assertEquals("both targets in step", sent, serverRecord("local1").getString("synchronousDate"));

        // The running flag is forced on to act as a sync in progress, so switching off is refused
        // with a message and the switch stays on.
        PrefUtils.saveBooleanData(app, "service_server_start_key", true);
        assertTrue(choose(settings, R.id.ll_tag_yu_guo, R.id.b_right).contains("同步关闭失败，请稍后再试"));
        assertTrue(PrefUtils.getBooleanData(app, "server_yu_guo_key", false));
        PrefUtils.saveBooleanData(app, "service_server_start_key", false);

        // The left button switches a target off and deletes its data, as the later checks show:
        // the server has no non-pending records and the drive folder is gone.
        choose(settings, R.id.ll_tag_yu_guo, R.id.b_left);
        choose(settings, R.id.ll_tag_onedrive, R.id.b_left);
        // Time is pumped so the deletions can finish before they are checked.
        AppDriver.serve(1000);
        assertFalse(PrefUtils.getBooleanData(app, "server_yu_guo_key", true));
        assertFalse(PrefUtils.getBooleanData(app, "server_one_drive_key", true));
        assertEquals(0, call("GET", "/user/medicalRecord?isPending=false", null).getJSONArray("data").length());
        assertFalse(drive.exists());
    }

    /** The API replacement, holding no records the server added itself. */
    private void startServer() throws Exception {
        // The port passed is 0, and baseUrl() supplies the address the app must call.
        server = ApiServer.start(0);
        PrefUtils.saveStringPreferences(app, "yg_config", "key_app_requesturl", server.baseUrl());
        // Pending records are cleared at every start, so pending() counts only records a test
        // posts.
        call("DELETE", "/user/medicalRecord?isPending=true", null);
    }

    /** A record the user keeps on this device, with pictures in its first part. */
    private static void save(String id, String patient, String... pictures) {
        YGMedicalRecord record = new YGMedicalRecord();
        record._type = "MedicalRecord";
        record.id = id;
        // The record's id and medicalRecordId are the same string, and userId @u1 is the folder
        // name used on the drive.
        record.medicalRecordId = id;
        record.userId = "@u1";
        record.patient = patient;
        record.date = new Date();
        record.createdAt = new Date();
        // All dates are the current time, so a record saved here counts as already stamped by a
        // sync.
        record.synchronousDate = new Date();
        YGMedicalRecordItem item = new YGMedicalRecordItem();
        item._type = "MedicalRecordItem";
        item.name = "病历";
        // With no pictures given, the single part has an empty image list.
        item.images = new ArrayList<String>(Arrays.asList(pictures));
        record.items = new ArrayList<YGMedicalRecordItem>(Arrays.asList(item));
        // The items are also stored as Gson JSON in itemsJSON alongside the list.
        record.itemsJSON = new com.google.gson.Gson().toJson(record.items);
        MedicalRecordDAO.saveMedicalRecord(record, null);
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Parent folders are created first; an existing file is truncated and overwritten, which
        // the cut-file test relies on.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static TextView banner(Activity records) {
        // The banner is the sync info text, whose changes syncs() records and whose final text the
        // failure checks read.
        return (TextView) records.findViewById(R.id.tv_synchronous_info);
    }

    /** Runs the sync the screen starts until it is over; tells whether the screen showed its progress. */
    private boolean syncs(Activity records) {
        final StringBuilder shown = new StringBuilder();
        // Each change appends the banner's whole new text on its own line, so every state shown
        // during the sync is kept in order.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.append(s).append('\n');
            }

            public void afterTextChanged(Editable s) {
            }
        };
        banner(records).addTextChangedListener(watcher);
        // The loop pumps at most 300 rounds of 50 ms. It stops once the syncing text has appeared
        // and the running flag reads false, and an absent flag counts as false. Requiring the text
        // first keeps a sync that has not yet begun from passing as one that has ended.
        for (int i = 0; i < 300 && !(shown.indexOf("正在同步") >= 0 && !PrefUtils.getBooleanData(app, "service_server_start_key", false)); i++) {
            AppDriver.serve(50);
        }
        // Extra time lets the UI updates that follow the end land before the watcher is removed.
        AppDriver.serve(200);
        banner(records).removeTextChangedListener(watcher);
        shownBySync = shown.toString();
        // This is true whenever the syncing text appeared, even if the loop ran out of rounds.
        return shown.indexOf("正在同步") >= 0;
    }

    /** Taps the title bar's sync button and an entry of the menu it opens. */
    private void menu(Activity records, int entry) {
        records.findViewById(R.id.nav_btn_right2).performClick();
        // The menu opens as a popup window, which is found through the application's shadow.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    /** Taps a target's switch and a button of the dialog it opens; gives the dialog's texts. */
    private static List<String> choose(Activity settings, int row, int button) {
        settings.findViewById(row).performClick();
        // Time is pumped so the dialog exists before it is looked up.
        AppDriver.settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The texts are read before the button is tapped, because the tap closes the dialog.
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        dialog.findViewById(button).performClick();
        AppDriver.settle(500);
        return texts;
    }

    private JSONObject serverRecord(String medicalRecordId) throws Exception {
        // The list is fetched without a filter and searched one by one; when no id matches, the
        // result is null, so a caller chaining getString fails with a NullPointerException.
        JSONArray all = call("GET", "/user/medicalRecord", null).getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            if (medicalRecordId.equals(all.getJSONObject(i).optString("medicalRecordId"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private int pending() throws Exception {
        // This returns the server's data.counts, which the tests read as the number of records
        // waiting to be imported.
        return call("GET", "/user/medicalRecord/count", null).getJSONObject("data").getInt("counts");
    }

    /** What another device of the user asks the API replacement. */
    private JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        // Every request carries the demo user's bearer token.
        http.setRequestProperty("Authorization", "Bearer demo-token");
        // Only requests with a body switch on output, so GET and DELETE send none.
        if (body != null) {
            http.setDoOutput(true);
            http.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // HttpURLConnection throws on an error status here, so a failing call fails the test.
        InputStream in = http.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n; (n = in.read()) >= 0; ) {
            bytes.write(n);
        }
        // The response is read byte by byte and parsed as one JSON object, even for DELETE.
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
