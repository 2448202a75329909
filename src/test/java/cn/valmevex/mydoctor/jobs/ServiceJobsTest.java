/*
 * Drives the help, feedback and settings screens under Robolectric against the local API server.
 * Help is checked through the chat manager's user and conversation, feedback through the
 * "umeng_fb" preferences, and settings through stored preferences, resources and what the screens
 * show. The drawer helper opens a fresh home screen and keeps it in the home field, which the
 * language and host tests later read. The online helper saves the active network when it is taken
 * away and puts it back on the next call with true. stop clears the user, the chat login, the
 * device id and the stored host, then re-applies the host, so a switched host or language test
 * leaves nothing behind.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.tap;
import static cn.valmevex.mydoctor.AppDriver.text;
import static cn.valmevex.mydoctor.AppDriver.toast;
import static cn.valmevex.mydoctor.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.DoctorDetailActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.SystemSettingActivity;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;
import cn.valmevex.mydoctor.utils.DeviceUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.umeng.fb.util.c;

import localapi.ApiServer;

/**
 * Customer service, feedback and settings: the help screen's FAQ, chat and service line;
 * text and image feedback; settings' language, help and legal pages, update check and host switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private ApiServer server;
    private Application app;
    /**
     * Set by drawer; the host test reads its city label, and the language test checks that it
     * finishes.
     */
    private Activity home;
    /**
     * Filled only by online(false), so online(true) gives back what the last online(false) took.
     */
    private NetworkInfo network;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        PrefUtils.saveBooleanData(app, HomeActivity.FIRST_TIME_OPEN_APP, true);
        UserUtils.logoutHX();
    }

    @After
    public void stop() {
        UserUtils.cleanUser();
        UserUtils.logoutHX();
        shadowOf(DeviceUtils.tm).setDeviceId(null);
        // Clearing the stored host and re-applying it sends later requests back to the default
        // host after the host switch test.
        PrefUtils.saveStringPreferences(app, "yg_config", "api_host_key", "");
        Urls.setHost();
        server.stop();
    }

    @Test
    public void helpOpensTheLoggedInChatWithServiceShowsTheFaqAndDialsTheServiceLine() {
        AppDriver.login("13800000000");
        // Logging in also signs in to chat as "hxu1"; the help screen is opened only after that.
        until(() -> "hxu1".equals(EMChatManager.getInstance().getCurrentUser()));
        // Opening help goes straight on to the chat screen, which is the next activity.
        Activity help = drawer(R.id.main_slidingmenu_customer);
        Activity chat = AppDriver.next(help);
        ((TextView) chat.findViewById(R.id.et_message)).setText("预约后能改时间吗？");
        chat.findViewById(R.id.btn_send).performClick();
        AppDriver.settle(100);
        assertTrue(AppDriver.texts(chat.findViewById(R.id.lv_messages)).contains("预约后能改时间吗？"));
        // The sent text is kept as the last message of the "service" conversation, from the
        // logged-in chat user.
        List<EMMessage> kept = EMChatManager.getInstance().getConversation("service").getAllMessages();
        EMMessage last = kept.get(kept.size() - 1);
        assertEquals("hxu1", last.getFrom());
        assertEquals("预约后能改时间吗？", ((TextMessageBody) last.getBody()).getMessage());

        // Finishing the chat returns to help, which must show no dialog.
        chat.finish();
        noDialogUp();
        List<String> faq = AppDriver.texts(help.findViewById(R.id.edl_qa));
        assertTrue(faq.toString(), faq.contains("如何预约医生？") && faq.contains("病历如何同步？"));
        help.findViewById(R.id.btn_phone).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
        // The feedback button opens the chat again.
        assertTrue(tap(help, R.id.btn_feedback) instanceof ChatActivity);
    }

    @Test
    public void aGuestsChatAccountIsMadeWhenAFailedLoginIsRetried() {
        // The guest's chat account is named by this device id.
        shadowOf(DeviceUtils.tm).setDeviceId("860000000000001");
        online(false);
        Activity help = drawer(R.id.main_slidingmenu_customer);
        // Offline, help fails to sign in to chat and reports a network failure.
        assertEquals(app.getString(R.string.http_network_failed), toast());
        noDialogUp();
        help.findViewById(R.id.btn_feedback).performClick();
        // Feedback without a chat account asks for a retry instead of opening the chat.
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.login_no_chat), ((TextView) retry.findViewById(R.id.tv_content)).getText().toString());

        online(true);
        // The left button retries the login, now online, and creates the guest account.
        retry.findViewById(R.id.b_left).performClick();
        until(() -> "860000000000001".equals(EMChatManager.getInstance().getCurrentUser()));
        AppDriver.settle(100);
        noDialogUp();
        assertTrue(tap(help, R.id.btn_feedback) instanceof ChatActivity);
    }

    @Test
    public void feedbackKeepsTheUsersTextAndImageAndShowsTheDevelopersAnswer() throws Exception {
        AppDriver.login("13800000000");
        Activity settings = drawer(R.id.main_slidingmenu_setting_layout);
        Activity feedback = tap(settings, R.id.ll_setting_feedback);
        // The phone field starts with the logged-in user's number.
        assertEquals("13800000000", ((TextView) feedback.findViewById(R.id.etTel)).getText().toString());
        // Send stays disabled until a message is typed.
        assertFalse(feedback.findViewById(R.id.sendBtn).isEnabled());
        ((TextView) feedback.findViewById(R.id.etMsg)).setText("字太小了");
        feedback.findViewById(R.id.sendBtn).performClick();
        pick(feedback, png());
        // Waits until the image's reply is stored in the conversation.
        until(() -> conversation().contains("image_reply"));
        AppDriver.settle(100);

        // The stored conversation is a JSON array in sending order: the text first and the image
        // second.
        JSONArray replies = new JSONArray(conversation());
        assertEquals("字太小了", replies.getJSONObject(0).getString("content"));
        assertEquals("sent", replies.getJSONObject(0).getString("status"));
        assertTrue(new File(c.b(app, replies.getJSONObject(1).getString("reply_id"))).length() > 0);
        assertTrue(app.getSharedPreferences("umeng_fb", 0).getString("user_info", "").contains("13800000000"));

        // A developer's answer is written straight into the stored conversation, so reopening
        // feedback must show it.
        replies.put(new JSONObject().put("type", "dev_reply").put("status", "sent").put("content", "下个版本会调大")
                .put("content_type", "text_reply").put("reply_id", "dev-1").put("created_at", System.currentTimeMillis()));
        app.getSharedPreferences("umeng_fb", 0).edit().putString("conversation", replies.toString()).apply();
        feedback.finish();
        ListView list = (ListView) tap(settings, R.id.ll_setting_feedback).findViewById(R.id.msgList);
        List<String> shown = AppDriver.texts(list);
        assertTrue(shown.toString(), shown.contains("字太小了") && shown.contains("下个版本会调大"));
        // The second row is the image, which must be shown with a picture loaded.
        ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.reply_image_content);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void feedbackRefusesAnUnreadablePictureAndSendsNothingOffline() throws Exception {
        Activity feedback = tap(drawer(R.id.main_slidingmenu_setting_layout), R.id.ll_setting_feedback);
        // The file does not exist, so the image is refused.
        pick(feedback, new File(app.getCacheDir(), "gone.png"));
        AppDriver.settle(200);
        assertEquals(app.getString(R.string.uploadpicerror), ShadowToast.getTextOfLatestToast());

        online(false);
        ((TextView) feedback.findViewById(R.id.etMsg)).setText("离线时写的");
        feedback.findViewById(R.id.sendBtn).performClick();
        // Offline, sending fails and keeps the typed text.
        assertEquals(app.getString(R.string.http_network_failed), toast());
        assertEquals("离线时写的", ((TextView) feedback.findViewById(R.id.etMsg)).getText().toString());
        // Nothing is stored, because "[]" is also the default when the key is missing.
        assertEquals("[]", conversation());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp")
    public void englishChosenInSettingsShowsTheAppInEnglishAndChineseBringsItBack() {
        Activity settings = drawer(R.id.main_slidingmenu_setting_layout);
        // Row 2 of the language list is English; saving restarts home and finishes the old home
        // and settings.
        Activity newHome = language(settings, 2);
        assertTrue(newHome instanceof HomeActivity);
        assertTrue(home.isFinishing() && settings.isFinishing());
        assertEquals(2, PrefUtils.getIntPreference(app, "yg_config", "key_language", 0));
        assertEquals(Locale.ENGLISH, newHome.getResources().getConfiguration().locale);
        shows(newHome, "Book", "Popular hospitals", "Popular doctors", "My appointments", "My records", "Help");
        shows(tap(newHome, R.id.main_slidingmenu_user_layout), "Enter your account", "Forgot password");
        tap(newHome, R.id.to_order); // the first finder loads the static schedule and closes
        AppDriver.settle(1000);
        Activity find = tap(newHome, R.id.to_order);
        shows(find, "All depts", "All dates", "Payment", "Default");
        // Each filter tab's label must fit on its first line, so the first line's end equals the
        // text length.
        for (int tab : new int[] {R.id.depart_hospital, R.id.time, R.id.pay_method, R.id.sort_method}) {
            TextView label = find.findViewById(tab);
            assertEquals(label.getText().length(), label.getLayout().getLineEnd(0));
        }
        assertEquals(Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"), weekdays(find));
        // The drawable is taken from the English resource folder.
        assertTrue(file(newHome, R.drawable.btn_nav_slide).contains("drawable-en-xhdpi"));
        Set<String> parts = new TreeSet<String>();
        // a page lists the doctor's first day from today on, today's past slots left out: at any
        // hour doc1 or doc3 has a morning, doc2 or doc4 an afternoon, doc2 an evening
        for (String doctor : new String[] {"@doc1", "@doc2", "@doc3", "@doc4"}) {
            View page = AppDriver.launch(new Intent(app, DoctorDetailActivity.class).putExtra("id", doctor)).getWindow().getDecorView();
            for (String part : new String[] {"Morning", "Afternoon", "Evening"}) {
                ArrayList<View> found = new ArrayList<View>();
                page.findViewsWithText(found, part, View.FIND_VIEWS_WITH_TEXT);
                for (View label : found) {
                    // Each part's label must fit on one line, like the filter tabs.
                    assertEquals(part.length(), ((TextView) label).getLayout().getLineEnd(0));
                    parts.add(part);
                }
            }
        }
        // The set is sorted, so this string proves all three parts showed up across the four
        // doctors.
        assertEquals("[Afternoon, Evening, Morning]", parts.toString());
        settings = tap(newHome, R.id.main_slidingmenu_setting_layout);
        shows(settings, "Settings", "Language", "Check for updates");
        // Row 1 of the language list brings Chinese back.
        newHome = language(settings, 1);
        shows(newHome, "预约挂号", "热门医院", "热门医生", "我的预约", "我的病历", "帮助");
        assertEquals(Arrays.asList("周日", "周一", "周二", "周三", "周四", "周五", "周六"), weekdays(tap(newHome, R.id.to_order)));
        assertTrue(file(newHome, R.drawable.btn_nav_slide).contains("drawable-xhdpi"));
    }

    @Test
    public void savingTheLanguageWithoutATapKeepsTheStoredOne() {
        // A language stored before settings opens must survive a save made without choosing a row.
        PrefUtils.saveIntPreferences(app, "yg_config", "key_language", 1);
        Activity language = tap(drawer(R.id.main_slidingmenu_setting_layout), R.id.ll_setting_language);
        language.findViewById(R.id.nav_btn_right_label).performClick();
        assertEquals(1, PrefUtils.getIntPreference(app, "yg_config", "key_language", 0));
    }

    @Test
    public void aSavedLanguageShowsOnTheFirstScreenTheAppOpens() {
        PrefUtils.saveIntPreferences(app, "yg_config", "key_language", 1);
        // Settings launched directly, without home, already shows the stored Chinese.
        shows(AppDriver.launch(new Intent(app, SystemSettingActivity.class)), "语言", "检查更新");
    }

    @Test
    public void settingsShowTheServersHelpAndLegalTextsAndTheUpdateCheckFindsOnlyANewerVersion() {
        Activity settings = drawer(R.id.main_slidingmenu_setting_layout);
        // Logout is hidden while no one is logged in.
        assertEquals(View.GONE, settings.findViewById(R.id.btn_setting_logout).getVisibility());
        Activity help = tap(settings, R.id.ll_setting_help);
        until(() -> text(help, R.id.setting_help_tv).startsWith("使用帮助"));
        Activity legal = tap(settings, R.id.ll_setting_legal);
        until(() -> text(legal, R.id.setting_legal_tv).startsWith("法律声明"));

        // A stored version of 1.0 is not newer than the app, so only a toast appears; 2.1.0 is, so
        // a dialog shows its update log.
        app.getSharedPreferences("umeng_update", 0).edit().putString("version", "1.0").apply();
        settings.findViewById(R.id.ll_setting_update).performClick();
        AppDriver.settle(100);
        assertEquals(app.getString(R.string.setting_latest_version), ShadowToast.getTextOfLatestToast());
        app.getSharedPreferences("umeng_update", 0).edit().putString("version", "2.1.0").putString("update_log", "新的预约方式").apply();
        settings.findViewById(R.id.ll_setting_update).performClick();
        AppDriver.settle(100);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("新的预约方式", shadowOf(update).getMessage().toString());
    }

    @Test
    public void theHostSwitchMapsTestDevAndOtherTextAndHomesCityLabelShowsIt() {
        Activity settings = drawer(R.id.main_slidingmenu_setting_layout);
        until(() -> !text(home, R.id.nav_btn_right_label).isEmpty());
        String city = text(home, R.id.nav_btn_right_label);
        // Each case gives the text typed, the prefix expected before home's city label, and the
        // host then stored; text other than test or dev stores an empty host and adds no prefix.
        String[][] cases = {{"test", "TEST", "test"}, {"dev", "DEV", "dev"}, {"staging", "", ""}};
        String before = "";
        for (String[] each : cases) {
            Activity host = tap(settings, R.id.ll_setting_host);
            // The host screen starts with the host stored by the previous round.
            assertEquals(before, text(host, R.id.et_host_url));
            ((TextView) host.findViewById(R.id.et_host_url)).setText(each[0]);
            host.findViewById(R.id.nav_btn_right_label).performClick();
            assertTrue(host.isFinishing());
            // Home refreshes its city label when it resumes.
            new Instrumentation().callActivityOnResume(home);
            assertEquals(each[1] + city, text(home, R.id.nav_btn_right_label));
            before = PrefUtils.getStringPreference(app, "yg_config", "api_host_key", null);
            assertEquals(each[2], before);
        }
        // After the last case stores an empty host, requests still go to the local server.
        assertEquals(server.baseUrl(), Urls.getMopHostUrl());
    }

    /** The screen that home's drawer entry opens. */
    private Activity drawer(int entry) {
        // Kept in the home field for the tests that read home later.
        home = AppDriver.launch(new Intent(app, HomeActivity.class));
        return tap(home, entry);
    }

    /** Saves the language at row of the list that settings opens: the home screen the app restarts, its drawer open. */
    private static Activity language(Activity settings, int row) {
        Activity language = tap(settings, R.id.ll_setting_language);
        ((ListView) language.findViewById(R.id.lis)).getChildAt(row).performClick();
        language.findViewById(R.id.nav_btn_right_label).performClick();
        // Saving the language restarts the app at a new home screen.
        Activity home = AppDriver.next(language);
        assertTrue(language.isFinishing());
        // The left title button opens the drawer, and the settle lets it finish opening.
        home.findViewById(R.id.nav_btn_left).performClick();
        AppDriver.settle(500);
        return home;
    }

    /** The weekday header that the finder's date pop-up draws. */
    private List<String> weekdays(Activity find) {
        // Opens the finder's date pop-up from its time tab.
        find.findViewById(R.id.time).performClick();
        AppDriver.settle(100);
        List<String> drawn = new ArrayList<String>();
        View calendar = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.kc_calendar);
        // The calendar draws on a canvas that records each string passed to drawText instead of
        // drawing it; the first seven strings are the weekday header.
        calendar.draw(new Canvas(Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn.subList(0, 7);
    }

    /** The file that the screen's resources take the drawable from. */
    private static String file(Activity screen, int drawable) {
        TypedValue value = new TypedValue();
        // With references resolved, value.string holds the path of the file chosen for the current
        // locale and density.
        screen.getResources().getValue(drawable, value, true);
        return value.string.toString();
    }

    private static void shows(Activity screen, String... texts) {
        List<String> shown = AppDriver.texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }

    /** Takes the device's network away, or gives it back. */
    private void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    private File png() throws Exception {
        File file = new File(app.getCacheDir(), "shot.png");
        // A solid 40 by 30 picture written as PNG, which the feedback screen can read.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33aa66);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The album's answer to the feedback screen's image request. */
    private static void pick(Activity feedback, File file) {
        feedback.findViewById(R.id.sendImg).performClick();
        ShadowActivity screen = shadowOf(feedback);
        // The activity started for the image is answered with RESULT_OK and the file's Uri as
        // data.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private String conversation() {
        return app.getSharedPreferences("umeng_fb", 0).getString("conversation", "[]");
    }

    private static void noDialogUp() {
        // Every dialog shown so far must have been dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
