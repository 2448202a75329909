/*
 * Drives the medical-record screens end to end under Robolectric and checks what the app stores as
 * a result. Before each test, start boots the local API server and the app and empties the fake
 * album. It also registers DeviceMedia as the media store, marks external storage mounted and
 * stores the demo user; stop ends the server and starts a fresh process. Each test opens the list
 * from home's drawer and works the add or detail screen through taps. Camera and album answers are
 * handed back with receiveResult. The test then checks the DAO, the picture folders under
 * APP_DATA_PATH, the sync queue and the server's or drive's copy of the records.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.text;
import static cn.valmevex.mydoctor.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordInstructionActivity;
import cn.valmevex.mydoctor.activity.medicalrecord.MedicalRecordMaskActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.model.YGMedicalRecord;
import cn.valmevex.mydoctor.utils.FileUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import localapi.ApiServer;

/**
 * Medical records: the list from home's drawer, adding a record with pictures from the
 * album and the camera, and viewing, editing and deleting it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h1600dp")
public class MedicalRecordJobsTest {

    /** The device's media store: the album's pictures, and the scan a camera intent asks for. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Shared by every instance and every test, so start clears it; each path added here
         * becomes one album row in the order added.
         */
        static final List<String> PICTURES = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The uri, selection, arguments and order are ignored. Each row carries the picture
            // path followed by "camera", so the projection asked for must have exactly two columns
            // or MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String picture : PICTURES) {
                cursor.addRow(new Object[]{picture, "camera"});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever method is called, the answer is a file Uri for the path passed in arg,
            // under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining provider operations do nothing and report null or zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        // The server is kept so stop can end it after the test.
        server = AppDriver.startApp();
        DeviceMedia.PICTURES.clear();
        // Installed under MediaStore.AUTHORITY so the app's media queries and calls reach
        // DeviceMedia instead of a real store.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Records made afterwards belong to the user looked up below as "@u1", both in the DAO and
        // in the picture folders.
        AppDriver.storeDemoUser();
    }

    @After
    public void stop() {
        server.stop();
        // Runs after the server stops, so the next test begins in a new app process.
        AppDriver.newProcess();
    }

    @Test
    public void listSortsByVisitOrCreationDateAndShowsEmptyStateAndGuides() throws Exception {
        Activity list = openList();
        List<String> shown = AppDriver.texts(list.getWindow().getDecorView());
        // With no local record, the list shows the empty message next to the count of records the
        // server holds.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("还没有病历", "云端有1份病历")));
        // The sort bar stays hidden while the list is empty.
        assertEquals(View.GONE, list.findViewById(R.id.ll_sort_medical_record).getVisibility());
        list.findViewById(R.id.bt_automatic_add).performClick();
        Activity guide = AppDriver.next(list);
        assertTrue(guide instanceof MedicalRecordInstructionActivity);
        assertTrue(AppDriver.texts(guide.getWindow().getDecorView()).contains(guide.getString(R.string.medical_record_mask_content_one)));
        guide.findViewById(R.id.btn_know).performClick();
        assertTrue(guide.isFinishing());

        // The first saved record brings up the mask screen once; the second save, after the mask
        // is dismissed, does not.
        addRecord(list, "胃炎", "2024-05-10");
        Activity mask = AppDriver.next(list);
        assertTrue(mask instanceof MedicalRecordMaskActivity);
        mask.findViewById(R.id.tv_mask_know).performClick();
        addRecord(list, "感冒", "2024-03-01");
        // With two records the sort bar appears. By default the newer visit (2024-05-10, 胃炎) comes
        // first.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_sort_medical_record).getVisibility());
        assertEquals(Arrays.asList("胃炎", "感冒"), diseases(list));
        // Each sort tab flips its direction on every tap. By creation, the later-added 感冒 comes
        // first and then goes back; by visit date, 2024-05-10 comes first and then 2024-03-01.
        list.findViewById(R.id.ll_create_sort).performClick();
        assertEquals(Arrays.asList("感冒", "胃炎"), diseases(list));
        list.findViewById(R.id.ll_create_sort).performClick();
        assertEquals(Arrays.asList("胃炎", "感冒"), diseases(list));
        list.findViewById(R.id.ll_date_sort).performClick();
        assertEquals(Arrays.asList("胃炎", "感冒"), diseases(list));
        list.findViewById(R.id.ll_date_sort).performClick();
        assertEquals(Arrays.asList("感冒", "胃炎"), diseases(list));
        AppDriver.serve(2000); // with sync off, the server's record is taken and the sync ends
        // Read with a default of true, so false proves the sync wrote the flag.
        assertFalse(PrefUtils.getBooleanData(app, "service_server_start_key", true));
    }

    @Test
    public void addRecordWithAlbumAndCameraPicturesSavesAndListsIt() throws Exception {
        // Two three-byte files in DCIM become album rows 0 and 1.
        DeviceMedia.PICTURES.add(photo(new File(FileUtils.SDPATH, "DCIM/ward.jpg")).getPath());
        DeviceMedia.PICTURES.add(photo(new File(FileUtils.SDPATH, "DCIM/bill.jpg")).getPath());
        Activity list = openList();
        list.findViewById(R.id.nav_btn_right).performClick();
        Activity add = AppDriver.next(list);
        fill(add, "感冒", "2024-03-01");
        ((TextView) add.findViewById(R.id.etPrice)).setText("120");
        ((GridView) add.findViewById(R.id.gvPrescriptionList)).performItemClick(null, 0, 0);
        // The picker dialog's ll_fg row opens the album.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_fg).performClick();
        Activity album = AppDriver.next(add);
        // The album is started with a limit of nine pictures.
        assertEquals(9, album.getIntent().getIntExtra("album_count_key", 0));
        GridView grid = (GridView) album.findViewById(R.id.myGrid);
        grid.getChildAt(0).findViewById(R.id.tb_album_select).performClick();
        grid.getChildAt(1).findViewById(R.id.tb_album_select).performClick();
        album.findViewById(R.id.preview).performClick();
        Activity gallery = AppDriver.next(album);
        assertEquals("1/2", ((TextView) gallery.findViewById(R.id.tv_position)).getText().toString());
        // Tapping the selection in the gallery drops the shown picture, so only one of the two is
        // sent back, as the next assertion checks.
        gallery.findViewById(R.id.ll_selected_photo).performClick();
        gallery.findViewById(R.id.send_button).performClick();
        album.findViewById(R.id.ok_button).performClick();
        assertEquals(1, shadowOf(album).getResultIntent().getStringArrayListExtra("album_result_key").size());
        // Robolectric does not route a finished activity's result to its caller, so the album's
        // answer is passed by hand.
        shadowOf(add).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        // Adds a camera shot to the record grid, so the record ends up with a picture from each
        // source.
        camera(add, R.id.gvMedicalRecord, true);
        add.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.settle(200);
        assertEquals("保存成功", toast());

        // The only record of "@u1", ordered by date.
        YGMedicalRecord record = MedicalRecordDAO.getMedicalRecords("@u1", "date", true).get(0);
        assertEquals(120, record.fee);
        // The camera grid's item comes first as 病历, and the album's prescription item second as
        // 处方单.
        assertEquals("病历", record.items.get(0).name);
        assertEquals("处方单", record.items.get(1).name);
        // Each record's pictures are copied under the user's folder in a folder named by the
        // record id, with one subfolder per item.
        File dir = new File(MedicalRecordActivity.APP_DATA_PATH, "ValmeVex/MedicalRecord/@u1/" + record.id);
        for (int i = 0; i < 2; i++) {
            // Stored image paths are relative to APP_DATA_PATH and are joined to it by plain
            // concatenation.
            assertTrue(new File(MedicalRecordActivity.APP_DATA_PATH + record.items.get(i).images.get(0)).exists());
            assertEquals(1, new File(dir, i == 0 ? "MedicalRecord" : "PrescriptionList").list().length);
        }
        // A saved record is queued for sync in the first map of the queue, under its
        // medicalRecordId.
        assertTrue(ValmevexApplication.getApplication().needSynchronousList.get(0).containsKey(record.medicalRecordId));

        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        AppDriver.settle(100);
        assertTrue(AppDriver.texts(list.getWindow().getDecorView()).containsAll(Arrays.asList("感冒", "2024-03-01", "张三")));
    }

    @Test
    public void aPictureOfARecordLeftWithBackIsDeleted() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.nav_btn_right).performClick();
        Activity add = AppDriver.next(list);
        File user = new File(MedicalRecordActivity.APP_DATA_PATH, "ValmeVex/MedicalRecord/@u1");
        // The user folder may not exist yet, in which case it counts as zero entries.
        int before = user.exists() ? user.list().length : 0;
        camera(add, R.id.gvMedicalRecord, true);
        // Taking a picture already creates a record folder before anything is saved.
        assertEquals(before + 1, user.list().length);
        add.onBackPressed();
        // Leaving with back removes that folder again.
        assertEquals(before, user.list().length);
    }

    @Test
    public void addRefusesMissingFieldsAndAPictureThatCouldNotBeRead() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.nav_btn_right).performClick();
        Activity add = AppDriver.next(list);
        // With every field empty, the missing name is reported first.
        add.findViewById(R.id.nav_btn_right_label).performClick();
        assertEquals("请输入就诊人姓名", toast());
        fill(add, "感冒", "2024-03-01");
        ((TextView) add.findViewById(R.id.etPrice)).setText("12.5");
        // A fee with a fraction is refused, while "120" passes in the album test.
        add.findViewById(R.id.nav_btn_right_label).performClick();
        assertEquals("请输入正确的费用", toast());
        ((TextView) add.findViewById(R.id.etPrice)).setText("");

        // The shot file is deleted, so the grid holds a picture that cannot be read and the save
        // fails.
        camera(add, R.id.gvMedicalRecord, false);
        add.findViewById(R.id.nav_btn_right_label).performClick();
        assertEquals("病历上传失败", toast());
        GridView grid = (GridView) add.findViewById(R.id.gvMedicalRecord);
        // Deleting that cell from the grid lets the same save succeed with an empty fee.
        grid.getChildAt(0).findViewById(R.id.iv_item_medical_record_delete).performClick();
        AppDriver.settle(100);
        add.findViewById(R.id.nav_btn_right_label).performClick();
        assertEquals("保存成功", toast());
        assertEquals(1, MedicalRecordDAO.getMedicalRecords("@u1", "date", true).size());
    }

    @Test
    public void detailShowsEditsAndDeletesTheRecordAndSavesItsPicture() throws Exception {
        PrefUtils.saveBooleanData(app, "server_yu_guo_key", true);
        Activity list = openList();
        AppDriver.serve(2000);
        addRecord(list, "感冒", "2024-03-01");
        // The first record's mask screen is dismissed before the list is used.
        AppDriver.next(list).findViewById(R.id.tv_mask_know).performClick();
        AppDriver.serve(3000);
        ListView rows = (ListView) list.findViewById(R.id.medical_record_listview);
        // Positions start after the header rows, so this is the first record.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
        Activity detail = AppDriver.next(list);
        assertTrue(AppDriver.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("张三", "2024-03-01", "协和医院", "感冒")));

        detail.findViewById(R.id.nav_btn_right_label).performClick(); // an edit whose save fails, then back
        ((TextView) detail.findViewById(R.id.etDisease)).setText("流感");
        // The fee picture is missing, so this save fails and back must restore the shown disease.
        camera(detail, R.id.gvFeeList, false);
        detail.findViewById(R.id.nav_btn_right_label).performClick();
        detail.onBackPressed();
        assertEquals("感冒", text(detail, R.id.tvDisease));

        detail.findViewById(R.id.nav_btn_right_label).performClick();
        ((TextView) detail.findViewById(R.id.etDisease)).setText("流感");
        // The second edit has a real picture, so the save succeeds and reaches the server.
        camera(detail, R.id.gvFeeList, true);
        detail.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.serve(3000);
        YGMedicalRecord record = MedicalRecordDAO.getMedicalRecords("@u1", "date", true).get(0);
        assertEquals("流感", record.diseaseName);
        assertTrue(AppDriver.serverGet(server.baseUrl(), "/user/medicalRecord", "demo-token").contains(record.medicalRecordId));
        // The fee grid's item, and no other, is the record's first item.
        assertEquals("费用单", record.items.get(0).name);
        assertTrue(AppDriver.texts(detail.getWindow().getDecorView()).contains("流感"));

        ((GridView) detail.findViewById(R.id.gvFeeList)).performItemClick(null, 0, 0);
        Activity big = AppDriver.next(detail);
        assertEquals("1/1", ((TextView) big.findViewById(R.id.id_tv_big_image_position)).getText().toString());
        // The toast text ends with the saved file's path, taken from its first '/', and the copy
        // holds the three bytes written by photo.
        big.findViewById(R.id.id_tv_save_big_image).performClick();
        AppDriver.settle(200);
        String saved = toast();
        assertEquals(3, new File(saved.substring(saved.indexOf('/'))).length());

        // Deleting is offered in edit mode and confirmed with the dialog's right button.
        detail.findViewById(R.id.nav_btn_right_label).performClick();
        detail.findViewById(R.id.llDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(500);
        assertTrue(detail.isFinishing());
        // A delete clears the database row, the server's copy, the sync queue and the record's
        // picture folder.
        assertEquals(null, MedicalRecordDAO.getMedicalRecord(record.id));
        assertFalse(AppDriver.serverGet(server.baseUrl(), "/user/medicalRecord", "demo-token").contains(record.medicalRecordId));
        assertFalse(ValmevexApplication.getApplication().needSynchronous());
        assertFalse(new File(MedicalRecordActivity.APP_DATA_PATH, "ValmeVex/MedicalRecord/@u1/" + record.id).exists());
    }

    @Test
    public void aRecordTheServerAddedStaysOnceUntilAnsweredThenGoesOrStays() throws Exception {
        for (int answer : new int[] {R.id.b_left, R.id.b_right}) { // 删除, then 更新 on a fresh server's import
            // The second round restarts the app and the server, so the server's record is imported
            // afresh.
            if (answer == R.id.b_right) {
                stop();
                start();
            }
            PrefUtils.saveBooleanData(app, "server_yu_guo_key", true);
            Activity list = openList();
            AppDriver.serve(2000);
            // Adding a record while the server's count shows is part of the scenario.
            addRecord(list, "感冒", "2024-03-01"); // while 云端有1份病历 shows
            AppDriver.serve(3000);
            list.findViewById(R.id.tv_server_medical_record_click).performClick();
            AppDriver.serve(3000);
            // The server-record dialog is closed with back, leaving it unanswered; the import must
            // stay a single copy through the following sync.
            ShadowDialog.getLatestDialog().onBackPressed();
            PrefUtils.saveBooleanData(app, "server_one_drive_key", true);
            // Turning the drive flag on just before this sync makes the drive file readable later.
            sync(list);
            assertEquals(1, imports(server()));
            list.findViewById(R.id.tv_server_medical_record_click).performClick();
            AppDriver.serve(3000);
            // b_left (删除) drops the imported record, and b_right (更新) keeps it.
            ShadowDialog.getLatestDialog().findViewById(answer).performClick();
            AppDriver.serve(1000);
            // Two more syncs are run so that a dropped or kept record is not brought back by a
            // later sync.
            sync(list);
            sync(list);
            boolean kept = answer == R.id.b_right;
            assertEquals(kept ? 1 : 0, imports(server()));
            assertEquals(kept, diseases(list).contains("胃炎"));
            YGMedicalRecord copy = MedicalRecordDAO.getMedicalRecord("@mr1");
            // The local copy "@mr1" exists and is no longer pending only when the answer kept it.
            assertEquals(kept, copy != null && !copy.isPending);
            // The drive mirror of the user's records is read as UTF-8 from the app's files folder.
            String drive = new String(Files.readAllBytes(new File(app.getFilesDir(), "onedrive/ValmeVexForOneDrive/MedicalRecord/@u1/MedicalRecord.yg").toPath()), "UTF-8");
            assertEquals(kept ? 1 : 0, imports(drive));
            // Whatever the answer, no pending record is written to the drive.
            assertFalse(drive.contains("\"isPending\":true"));
        }
    }

    /** A full sync from the title bar's menu. */
    private static void sync(Activity list) {
        // The title bar's second button opens a pop-up whose ll_immediately_synchronous entry
        // starts the sync.
        list.findViewById(R.id.nav_btn_right2).performClick();
        shadowOf(list.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_immediately_synchronous).performClick();
        AppDriver.serve(3000);
    }

    /** The user's records on the server. */
    private String server() throws Exception {
        return AppDriver.serverGet(server.baseUrl(), "/user/medicalRecord", "demo-token");
    }

    /** The copies of the seed's e-mail import in the records. */
    private static int imports(String records) {
        // A limit of -1 keeps trailing empty parts, so the count of parts minus one equals the
        // count of occurrences. For example, "a邮件导入b邮件导入" splits into "a", "b" and "" and gives 2,
        // and text without the word gives 0.
        return records.split("邮件导入", -1).length - 1;
    }

    private Activity openList() {
        // Home is launched fresh each time, and its drawer's record entry opens the list, which is
        // returned.
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.main_slidingmenu_case_layout).performClick();
        return AppDriver.next(home);
    }

    /**
     * Every record gets the same patient name and hospital; only the disease and date vary.
     */
    private void fill(Activity add, String disease, String date) {
        ((TextView) add.findViewById(R.id.etPersonName)).setText("张三");
        ((TextView) add.findViewById(R.id.tvDate)).setText(date);
        ((TextView) add.findViewById(R.id.atvHospital)).setText("协和医院");
        ((TextView) add.findViewById(R.id.etDisease)).setText(disease);
    }

    /** Adds a record through the add screen and hands its result back to the list. */
    private void addRecord(Activity list, String disease, String date) throws Exception {
        list.findViewById(R.id.nav_btn_right).performClick();
        Activity add = AppDriver.next(list);
        fill(add, disease, date);
        add.findViewById(R.id.nav_btn_right_label).performClick();
        // The add screen's result is handed to the list with no data, which is how the list learns
        // to reload.
        shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
    }

    /** Taps the grid's add cell, picks the camera (second row) and hands back the photo (taken or not). */
    private void camera(Activity screen, int gridId, boolean taken) throws Exception {
        GridView grid = (GridView) screen.findViewById(gridId);
        // The grid's last cell is the add cell.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // ll_sg is the dialog's camera row.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_sg).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The shot goes where the app asked the camera to write it, through EXTRA_OUTPUT.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (taken) {
            photo(shot);
        } else {
            // Deleting the file makes the app receive a photo that cannot be read.
            shot.delete();
        }
        // The answer is RESULT_OK with no data in both cases, so only the file tells the two cases
        // apart.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        AppDriver.settle(300);
    }

    private static File photo(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes are enough for the copy checks; the detail test checks that a saved picture
        // is still three bytes long.
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    private static List<String> diseases(Activity list) {
        ListView rows = (ListView) list.findViewById(R.id.medical_record_listview);
        List<String> out = new ArrayList<String>();
        // Header rows are skipped, and each remaining item is a record whose disease name is
        // collected in list order.
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount(); i++) {
            out.add(((YGMedicalRecord) rows.getItemAtPosition(i)).diseaseName);
        }
        return out;
    }
}
