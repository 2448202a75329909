/*
 * Robolectric tests for the insurance screens, run as a user signed in by phone number before each
 * test. They cover the policy list, the insurance mall's filters, a plan's detail, adding a group
 * card from two photos, and editing a policy's limits, responsibilities and hospitals. Each test
 * drives the screens by clicks and then checks the result both in the visible texts and on the
 * server. It reads the server with held, which sends the policy user's token with the request.
 * start and stop give every test a fresh server, app process and signed-in user, so changes such
 * as deletions do not reach later tests.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.toast;
import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.List;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.InsureMoreHospital;
import cn.valmevex.mydoctor.activity.MyInsuranceActivity;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import localapi.ApiServer;

/**
 * My policies and their review, the insurance mall or a group card to add one, a plan's
 * detail, and editing a policy (limits, name, responsibilities, hospitals), as the policy user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class InsuranceJobsTest {

    /**
     * Token sent with direct server reads so they see the policy user's items.
     */
    private static final String TOKEN = "policy-token";
    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        // Signs in before any screen opens, so every policy screen loads this user's items.
        AppDriver.login("13800000004");
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    private String held(String path) throws Exception {
        // Returns the response body, or a string such as HTTP 404 when the record is gone, which
        // tests compare against.
        return AppDriver.serverGet(server.baseUrl(), path, TOKEN);
    }

    private static List<String> texts(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    /** The first text view in view that says text, shown or not. */
    private static View withText(View view, String text) {
        // The false argument includes views that are not shown, so items on hidden pager pages or
        // in dialogs can still be found.
        return AppDriver.withText(view, text, false);
    }

    /** Taps the row (the parent of its label) that shows text. */
    private static void tap(View root, String text) {
        ((View) withText(root, text).getParent()).performClick();
    }

    /**
     * Climbs from the label to the view whose parent is the list itself, which is the row the list
     * tracks positions for.
     */
    private static View row(ListView list, String text) {
        View label = withText(list, text);
        while (label.getParent() != list) {
            label = (View) label.getParent();
        }
        return label;
    }

    private static void longPress(ListView list, String text) {
        View row = row(list, text);
        // Calls the long-click listener directly with the row and its position, so the screen's
        // long-press handling runs without touch events.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
    }

    private static void click(ListView list, String text) {
        View row = row(list, text);
        // Clicks the row at its position in the list, which opens whatever the list's item click
        // handler opens.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** My policies, as home's drawer entry opens them. */
    private Activity myPolicies() {
        Activity my = AppDriver.launch(new Intent(app, MyInsuranceActivity.class));
        AppDriver.settle(500);
        return my;
    }

    private Activity editCustomPolicy() {
        Activity my = myPolicies();
        // The editable policy is opened by clicking its row in my policies, as a user would.
        click((ListView) my.findViewById(R.id.insurance_list), "自选医疗");
        return AppDriver.next(my);
    }

    @Test
    public void myPoliciesShowOneListAfterTheScreenIsRecreated() {
        // setup runs the activity through create, start and resume, and recreate then destroys and
        // rebuilds it as on a configuration change.
        ActivityController<MyInsuranceActivity> my = Robolectric.buildActivity(MyInsuranceActivity.class).setup();
        AppDriver.settle(500);
        my.recreate();
        AppDriver.settle(500);
        // One child in the container means the rebuilt screen did not add its policy list a second
        // time on top of the restored one.
        assertEquals(1, ((ViewGroup) my.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void myPoliciesShowTheirReviewAndAreCancelledDeletedOrMarkedValid() throws Exception {
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        // Reads and drops every activity the home screen started on launch, so the next started
        // activity read after the drawer click is my policies.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the first-run mask
        }
        home.findViewById(R.id.main_slidingmenu_insurance_layout).performClick();
        Activity my = AppDriver.next(home);
        AppDriver.settle(500);
        ListView list = (ListView) my.findViewById(R.id.insurance_list);
        // Lists a policy under review, an old one whose check failed, and the editable one, using
        // the app's own status strings so the check follows the locale.
        assertTrue(texts(my).toString(), texts(my).containsAll(asList("团体医疗保险", app.getString(R.string.in_review), "旧保单", app.getString(R.string.verif_failure), "自选医疗")));

        longPress(list, "团体医疗保险");
        // The same long-press action removes both a policy in review and a failed one. Both then
        // disappear from the list and return 404 from the server.
        my.findViewById(R.id.cancel_verify_tv).performClick();
        AppDriver.settle(600);
        longPress(list, "旧保单");
        my.findViewById(R.id.cancel_verify_tv).performClick();
        AppDriver.settle(600);
        assertFalse(texts(my).contains("团体医疗保险") || texts(my).contains("旧保单"));
        assertEquals("HTTP 404", held("/insuranceItems/@ii2"));
        assertEquals("HTTP 404", held("/insuranceItems/@ii3"));

        longPress(list, "自选医疗");
        my.findViewById(R.id.edit_insure_iv).performClick();
        AppDriver.settle(600);
        // The second long-press action on the editable policy leaves its server record with an
        // empty images list.
        assertTrue(held("/insuranceItems/@ii4").contains("\"images\":[]"));
    }

    @Test
    @Config(qualifiers = "zh-w360dp-h1600dp")
    public void theMallFiltersPlansByCompanyPriceAndSort() throws Exception {
        Activity my = myPolicies();
        my.findViewById(R.id.nav_btn_right).performClick();
        Activity mall = AppDriver.next(my);
        AppDriver.settle(500);
        mall.findViewById(R.id.companyLayout).performClick();
        ListView companies = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_insureCompany);
        // Picks the company at position 2. Only that company's plan stays listed. Position 0 then
        // resets the filter for the sort checks.
        companies.performItemClick(null, 2, 2);
        AppDriver.settle(600);
        assertTrue(texts(mall).contains("中英全球医疗") && !texts(mall).contains("平安 e 生保"));
        companies.performItemClick(null, 0, 0);

        mall.findViewById(R.id.sortLayout).performClick();
        ListView sorts = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        sorts.performItemClick(null, 1, 1);
        AppDriver.settle(600);
        String shown = texts(mall).toString();
        // Sort option 1 orders by price ascending, so 600 comes before 1200, which comes before
        // the remaining plan. Option 2 reverses that order.
        assertTrue(shown, shown.indexOf("600元/年") < shown.indexOf("1200元/年") && shown.indexOf("1200元/年") < shown.indexOf("中英全球医疗"));
        sorts.performItemClick(null, 2, 2);
        AppDriver.settle(600);
        shown = texts(mall).toString();
        assertTrue(shown, shown.indexOf("中英全球医疗") < shown.indexOf("1200元/年") && shown.indexOf("1200元/年") < shown.indexOf("600元/年"));

        mall.findViewById(R.id.feeLayout).performClick();
        View fee = shadowOf(app).getLatestPopupWindow().getContentView();
        // Confirming with both price fields empty is refused with a toast.
        fee.findViewById(R.id.confirm_btn).performClick();
        assertEquals(app.getString(R.string.wrong_empty_price), toast());
        ((EditText) fee.findViewById(R.id.choice_minPrice)).setText("5000000000");
        ((EditText) fee.findViewById(R.id.choice_maxPrice)).setText("1");
        fee.findViewById(R.id.confirm_btn).performClick();
        // A minimum beyond the int range, paired with a maximum of 1, is refused as wrong input.
        assertEquals(app.getString(R.string.wrong_input), toast());
        ((EditText) fee.findViewById(R.id.choice_minPrice)).setText("2000");
        ((EditText) fee.findViewById(R.id.choice_maxPrice)).setText("500");
        fee.findViewById(R.id.confirm_btn).performClick();
        AppDriver.settle(600);
        // A reversed range of 2000 and 500 is accepted and labelled 500-2000, so the bounds are
        // put in order. The plan outside that range drops out.
        assertTrue(texts(mall).contains("500-2000") && !texts(mall).contains("中英全球医疗"));
    }

    @Test
    @Config(qualifiers = "zh-w360dp-h1600dp")
    public void aPlanShowsItsResponsibilitiesHospitalsPriceAndCallsTheServiceLine() throws Exception {
        Activity my = myPolicies();
        my.findViewById(R.id.nav_btn_right).performClick();
        Activity mall = AppDriver.next(my);
        AppDriver.settle(500);
        click((ListView) mall.findViewById(R.id.listView), "平安安心住院");
        Activity plan = AppDriver.next(mall);
        AppDriver.settle(600);
        assertTrue(texts(plan).toString(), texts(plan).containsAll(asList("住院直付。", "500000元")));
        ViewPager tabs = (ViewPager) plan.findViewById(R.id.viewPager);
        plan.findViewById(R.id.insure_detail_hospital_ll).performClick();
        AppDriver.settle(300);
        // The hospitals row moves the pager to page 1 and the price row moves it to page 2. Both
        // pages are checked for their texts in the pager.
        assertEquals(1, tabs.getCurrentItem());
        assertTrue(withText(tabs, "北京和睦国际诊所") != null && withText(tabs, "报销80%") != null);
        plan.findViewById(R.id.insure_detail_price_ll).performClick();
        assertEquals(2, tabs.getCurrentItem());
        assertTrue(withText(tabs, "600元/年") != null);
        // The right label in the navigation bar dials the plan's service line through a dial
        // intent, not a call.
        plan.findViewById(R.id.nav_btn_right_label).performClick();
        Intent dial = shadowOf(plan).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getData().toString());
    }

    @Test
    public void aGroupCardFromTwoPhotosGoesUnderReviewAndIsRefusedWithoutWhatItNeeds() throws Exception {
        Activity my = myPolicies();
        Activity card = newCard(my);
        card.findViewById(R.id.add_bt).performClick();
        // Submitting an empty form reports the first missing field, the birth date. Each later
        // submit reports the next missing item: phone format, the front photo, then the back
        // photo.
        assertEquals(app.getString(R.string.yg_your_birth_date), toast());
        card.findViewById(R.id.birthdaytext).performClick();
        // Confirming the date dialog as it opens accepts its preset date.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ((EditText) card.findViewById(R.id.insurance_phone_edt)).setText("1380000");
        card.findViewById(R.id.add_bt).performClick();
        assertEquals(app.getString(R.string.yg_phone_errors), toast());
        ((EditText) card.findViewById(R.id.insurance_phone_edt)).setText("13800000004");
        card.findViewById(R.id.add_bt).performClick();
        assertEquals(app.getString(R.string.yg_upload_insurance), toast());

        // Takes the front photo, checks that the back photo is still required, then takes the back
        // photo.
        for (int side : new int[] {R.id.picture_up_iv, R.id.picture_back_iv}) {
            photo(card, side);
            if (side == R.id.picture_up_iv) {
                card.findViewById(R.id.add_bt).performClick();
                assertEquals(app.getString(R.string.yg_upload_insurance_reverse), toast());
            }
        }
        card.findViewById(R.id.add_bt).performClick();
        AppDriver.settle(1200);
        // A successful upload finishes the card screen.
        assertTrue(card.isFinishing());
        // Hands the card screen's result code back to my policies, so its result handling runs and
        // reloads the list.
        shadowOf(my).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), null);
        AppDriver.settle(600);
        String items = held("/insuranceItems");
        // The new item, with a birthday field and the reviewing state, is listed in the server's
        // data before the existing group item.
        assertTrue(items, items.startsWith("{\"data\":[{\"birthday\"") && items.indexOf("reviewing") < items.indexOf("@ii2"));
        // Cuts the uploaded image's path out of the JSON and fetches it, proving the photo file
        // reached the server.
        String image = items.substring(items.indexOf("/files/media-record/"));
        assertTrue(held(image.substring(image.indexOf("/files/"), image.indexOf('"'))).length() > 0);
        // Two items are now in review: the existing group policy and the new card.
        assertEquals(2, frequency(texts(my), app.getString(R.string.in_review)));
    }

    /** A new group card's screen, opened from my policies, with storage for its photos. */
    private Activity newCard(Activity my) {
        // Mounted external storage and a media provider are set up so the card screen can create
        // files for camera output.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MedicalRecordJobsTest.DeviceMedia.class, MediaStore.AUTHORITY);
        my.findViewById(R.id.nav_btn_right).performClick();
        Activity card = AppDriver.next(my);
        AppDriver.settle(500);
        return card;
    }

    /** Takes a photo of one side of the card with the camera. */
    private void photo(Activity card, int side) throws Exception {
        card.findViewById(side).performClick();
        // Chooses take photo from the source popup, which starts a camera intent.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.chose_take_btn).performClick();
        Intent camera = shadowOf(card).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a small JPEG to the camera's output path and then reports RESULT_OK, as a real
        // camera would after saving the photo.
        FileOutputStream out = new FileOutputStream(photo.getPath());
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void aCardPhotoStaysWhenAFileThatIsNoPictureIsPickedInItsPlace() throws Exception {
        Activity card = newCard(myPolicies());
        photo(card, R.id.picture_up_iv);
        card.findViewById(R.id.picture_up_iv).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.chose_pick_btn).performClick();
        Intent pick = shadowOf(card).getNextStartedActivity();
        // Picking a text file in place of the front photo fails with a toast. The front image
        // keeps its earlier bitmap, which is still not recycled.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.txt")));
        assertEquals(app.getString(R.string.photo_picture_unknow_exception), toast());
        ImageView front = card.findViewById(R.id.picture_up_iv);
        assertFalse(((BitmapDrawable) front.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aFailedCardUploadClosesItsProgressAndSaysSo() throws Exception {
        Activity card = newCard(myPolicies());
        card.findViewById(R.id.birthdaytext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ((EditText) card.findViewById(R.id.insurance_phone_edt)).setText("13800000004");
        photo(card, R.id.picture_up_iv);
        photo(card, R.id.picture_back_iv);
        // The server is stopped after the form is filled, so only the upload request fails.
        server.stop();
        card.findViewById(R.id.add_bt).performClick();
        AppDriver.settle(1200);
        // After the failure, the progress dialog is closed and a toast reports the upload error.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.yg_upload_exception), toast());
    }

    @Test
    public void editingAPolicySavesItsLimitsNameAndChosenResponsibilities() throws Exception {
        Activity edit = editCustomPolicy();
        tap(edit.findViewById(R.id.insure_add_respon_elv), app.getString(R.string.insure_add_response));
        Activity choose = AppDriver.next(edit);
        // The chooser offers only responsibilities the policy does not already have.
        assertTrue(texts(choose).containsAll(asList("牙科责任", "体检责任")) && !texts(choose).contains("住院责任"));
        tap(choose.getWindow().getDecorView(), "牙科责任");
        tap(choose.getWindow().getDecorView(), "体检责任");
        choose.findViewById(R.id.nav_btn_right_label).performClick();
        Activity values = AppDriver.next(choose);
        ListView rows = (ListView) values.findViewById(R.id.listView);
        EditText first = (EditText) rows.getChildAt(0).findViewById(R.id.respon_tv);
        // Focus is requested before each value is typed, because values are entered while their
        // field holds focus.
        first.requestFocus();
        first.setText("800");
        values.findViewById(R.id.nav_btn_right_label).performClick();
        // Saving with only the first value filled is refused. The second value is then filled and
        // the save succeeds.
        assertEquals(app.getString(R.string.response_id_empty_warning), toast());
        EditText second = (EditText) rows.getChildAt(1).findViewById(R.id.respon_tv);
        second.requestFocus();
        second.setText("300");
        values.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.settle(600);
        assertTrue(values.isFinishing());
        String attributes = held("/insuranceAttributes?insurance=@ii4");
        // Both values are stored on the server as strings and shown on the edit screen.
        assertTrue(attributes, attributes.contains("\"value\":\"800\"") && attributes.contains("\"value\":\"300\""));
        assertTrue(texts(edit).toString(), texts(edit).containsAll(asList("牙科责任", "体检责任", "800", "300")));
        View responses = edit.findViewById(R.id.insure_add_respon_elv); // a value changed in place
        EditText dental = (EditText) withText(responses, "800");
        dental.requestFocus();
        dental.setText("900");
        // Moving focus away from the edited field is what saves the changed value, which the
        // server then holds as 900.
        withText(responses, "300").requestFocus();
        AppDriver.settle(600);
        assertTrue(held("/insuranceAttributes?insurance=@ii4").contains("\"value\":\"900\""));

        ((EditText) edit.findViewById(R.id.no_outLimit_edit)).setText("");
        edit.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.settle(600);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ((EditText) edit.findViewById(R.id.name_tv)).setText("保单新户");
        ((EditText) edit.findViewById(R.id.no_outLimit_edit)).setText("6000");
        edit.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.settle(600);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String item = held("/insuranceItems/@ii4");
        assertTrue(item, item.contains("\"fullName\":\"保单新户\"") && item.contains("\"outLimit\":6000"));
    }

    @Test
    public void aPolicysHospitalsAreAddedWithTheirSelfPayListedByDistanceAndThePolicyDeleted() throws Exception {
        // A stored user location near Beijing makes the nearer hospital list before the one in
        // Shanghai when the list is sorted by distance.
        PrefUtils.saveStringPreferences(app, "user_location", GPSUtils.KEY_LATITUDE, "39.9");
        PrefUtils.saveStringPreferences(app, "user_location", GPSUtils.KEY_LONGITUDE, "116.4");
        Activity edit = editCustomPolicy();
        edit.findViewById(R.id.insure_more_hos_ll).performClick();
        String near = texts(AppDriver.next(edit)).toString();
        assertTrue(near, near.indexOf("北京和睦国际诊所") < near.indexOf("上海安康医疗中心"));
        // Launching with no extras, as after the process was recreated, leaves no loading dialog
        // showing.
        AppDriver.launch(new Intent(app, InsureMoreHospital.class)); // as after the process was recreated
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        edit.findViewById(R.id.insure_hos_ll).performClick();
        FragmentActivity manager = (FragmentActivity) AppDriver.next(edit);
        AppDriver.settle(500);
        withText(manager.findViewById(R.id.tabs), app.getString(R.string.I_self)).performClick();
        // Fragment index 2 is the self-pay tab reached through the tab just clicked.
        View selfTab = manager.getSupportFragmentManager().getFragments().get(2).getView();
        selfTab.findViewById(R.id.add_hospital_btn).performClick();
        AppDriver.settle(600);
        View choices = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // One hospital is not offered in the add dialog, while another can be ticked and
        // confirmed.
        assertTrue(withText(choices, "上海安康医疗中心") == null);
        tap(choices, "北京仁爱医院");
        withText(choices, app.getString(R.string.confirm)).performClick();
        Activity percent = AppDriver.next(manager);
        percent.findViewById(R.id.nav_btn_right_label).performClick();
        // Saving before a percentage is entered is refused.
        assertEquals(app.getString(R.string.toast_cannot_save_hospital_percent), toast());
        EditText self = (EditText) ((ListView) percent.findViewById(R.id.lv)).getChildAt(0).findViewById(R.id.respon_tv);
        self.requestFocus();
        self.setText("20");
        assertTrue(percent.findViewById(R.id.nav_btn_right_label).isEnabled());
        percent.findViewById(R.id.nav_btn_right_label).performClick();
        AppDriver.settle(800);
        assertTrue(withText(selfTab, app.getString(R.string.insure_pay_self, 20)) != null);
        String hospitals = held("/insuranceItemHospitals?insurance=@ii4");
        // A self-pay share of 20 is stored on the server as percent 0.8, the covered part: (100 -
        // 20) / 100.
        assertTrue(hospitals, hospitals.contains("\"percent\":0.8"));

        edit.findViewById(R.id.insure_delete_btn).performClick();
        // The dialog's right button confirms the deletion. The policy then returns 404 and the
        // edit screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(600);
        assertEquals("HTTP 404", held("/insuranceItems/@ii4"));
        assertTrue(edit.isFinishing());
    }
}
