/*
 * Drives the appointments, messages and favourites screens and push handling under Robolectric
 * against a local ApiServer, in a Chinese locale so shown texts are compared in Chinese. Each test
 * starts with the demo user stored and opens a screen from home's drawer. It reads every visible
 * text with shown and checks the server through call, using the demo token. Push tests broadcast
 * the push service's actions and read back either the activity started or the notification's
 * pending intent. After each test the server is stopped and AppDriver.newProcess is called.
 */
package cn.valmevex.mydoctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.AdvertiseActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.receiver.PhoneStateReceiver;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import localapi.ApiServer;

/**
 * My appointments and their cancel after a call to the hospital, messages opened and read
 * (home's badge), favourites, and pushes delivered through the XGPush stand-in's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h1600dp")
public class AppointmentsMessagesJobsTest {

    private ApiServer server;
    private Application app;
    private Activity home;

    @Before
    public void start() throws Exception {
        // Starts the app and server; storing the demo user next opens every screen signed in,
        // matching the token that call sends.
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        AppDriver.storeDemoUser();
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    /**
     * Sends one request as the demo user and returns the whole body; the stream and scanner close
     * on return.
     */
    private String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer demo-token");
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    private Activity fromDrawer(int entry) {
        home = AppDriver.launch(new Intent(app, HomeActivity.class));
        // Drains whatever home started at launch, so AppDriver.next below returns the screen the
        // drawer tap opened.
        shadowOf(home).getNextStartedActivity();
        home.findViewById(entry).performClick();
        Activity screen = AppDriver.next(home);
        // Gives the screen a second to load its list from the server before texts are read.
        AppDriver.settle(1000);
        return screen;
    }

    private String shown(Activity activity) {
        // Gathers all texts in the window as one list string, so a whole screen can be compared
        // with a single string.
        return AppDriver.texts(activity.getWindow().getDecorView()).toString();
    }

    /** Taps the first appointment (the dialer opens on its hospital), the call ends, the user comes back. */
    private void callFirstAppointmentsHospital(Activity appointments) {
        ListView list = (ListView) appointments.findViewById(R.id.listView);
        // Clicking the row must dial the hospital's number.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("tel:010-65550001", shadowOf(appointments).getNextStartedActivity().getDataString());
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and back to idle makes a finished call for the app's receiver, and
        // comeBack then resumes the list.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppDriver.settle(100);
        AppDriver.comeBack(appointments);
    }

    @Test
    public void appointmentCanceledAfterTheCallToItsHospital() throws Exception {
        Activity appointments = fromDrawer(R.id.main_slidingmenu_my_booking_layout);
        // One appointment is shown as booked; after the call and OK it reads canceled both on
        // screen and on the server.
        assertEquals("[我的预约, 李华, 已预约, 北京和睦国际诊所, 骨科, 2024-03-05 下午]", shown(appointments));
        callFirstAppointmentsHospital(appointments);
        TextView ok = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.b_right);
        // The dialog's right button is OK.
        assertEquals("确定", ok.getText().toString());
        ok.performClick();
        AppDriver.settle(1000);
        assertEquals("[我的预约, 李华, 已取消, 北京和睦国际诊所, 骨科, 2024-03-05 下午]", shown(appointments));
        assertTrue(call("GET", "/appointments/@ap1").contains("\"state\":\"canceled\""));
    }

    @Test
    public void appointmentKeptWhenTheCancelIsDeclinedOrTheCallWasABooking() throws Exception {
        Activity appointments = fromDrawer(R.id.main_slidingmenu_my_booking_layout);
        Intent booked = new Intent(PhoneStateReceiver.HANG_UP_ACTION);
        // A hang-up marked as a booking call; the list must not offer a cancel for it.
        booked.putExtra(PhoneStateReceiver.INTENT_APPOINTMENT_KEY, PhoneStateReceiver.AppointmentType.Create.toString());
        booked.putExtra(PhoneStateReceiver.INTENT_ENTITY_KEY, PhoneStateReceiver.EntityType.SCHEDULE_TYPE);
        appointments.sendBroadcast(booked);
        AppDriver.comeBack(appointments);
        assertFalse("a booking call asks nothing here", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        callFirstAppointmentsHospital(appointments);
        // Declining with the left button keeps the appointment, and the question comes back on the
        // next return.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_left).performClick();
        AppDriver.settle(500);
        assertTrue(call("GET", "/appointments/@ap1").contains("\"state\":\"confirm\""));
        AppDriver.comeBack(appointments);
        assertTrue("asked again on return", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSwipeReloadsTheAppointmentsAndStopsTheSpinner() throws Exception {
        Activity appointments = fromDrawer(R.id.main_slidingmenu_my_booking_layout);
        // Removed on the server behind the list's back, so only a reload can drop the row.
        call("DELETE", "/appointments/@ap1");
        // The SwipeRefreshLayout sits two parents above the list.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) appointments.findViewById(R.id.listView).getParent().getParent();
        // as the layout does when the user lets go of a pull
        swipe.setRefreshing(true);
        // The listener is a private field, so it is read by reflection and called as the release
        // of a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        AppDriver.settle(1000);
        assertFalse(swipe.isRefreshing());
        assertFalse(shown(appointments).contains("李华"));
    }

    @Test
    public void openedMessagesShowTheirPagesAreReadAndHomesBadgeGoes() throws Exception {
        Activity messages = fromDrawer(R.id.main_slidingmenu_my_message_layout);
        // Home's notice badge shows while there are unread messages.
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_notice).getVisibility());
        assertEquals("[消息, 欢迎使用, 保单审核通过]", shown(messages));
        ListView list = (ListView) messages.findViewById(R.id.listView);
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.iv_message_unread).getVisibility());
            // Each click opens the message's page in AdvertiseActivity with its image URL, and
            // clears that row's unread dot once the read is saved.
            list.performItemClick(row, i, i);
            Activity page = AppDriver.next(messages);
            assertTrue(page instanceof AdvertiseActivity);
            assertEquals(server.baseUrl() + (i == 0 ? "/files/seed/welcome.png" : "/files/seed/policy.png"), page.getIntent().getStringExtra("url"));
            AppDriver.settle(500);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_message_unread).getVisibility());
        }
        // Both messages are read on the server, so the count is zero and home's badge is gone once
        // home comes back.
        assertEquals("{\"data\":{\"count\":0}}", call("GET", "/messages/count"));
        AppDriver.comeBack(home);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_notice).getVisibility());
    }

    @Test
    public void favouritesListTheUsersDoctorsAndHospitals() throws Exception {
        // One doctor and one hospital are favourited first; the other doctor and hospital must not
        // appear.
        call("POST", "/favorites?doctor=@doc1");
        call("POST", "/favorites?hospital=@h2");
        Activity favourites = fromDrawer(R.id.main_slidingmenu_collection_layout);
        String doctors = shown(favourites);
        assertTrue(doctors, doctors.contains("张明") && !doctors.contains("李华"));
        // The tabs view's first child holds the tab buttons, and the second button switches to
        // hospitals.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) favourites.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        AppDriver.settle(500);
        // Runs the pager's pending scroll, so the selected tab's page is shown when texts are
        // read.
        favourites.findViewById(R.id.pager).computeScroll();
        String hospitals = shown(favourites);
        assertTrue(hospitals, hospitals.contains("北京仁爱医院") && !hospitals.contains("张明") && !hospitals.contains("和睦"));
    }

    // ---------------------------------------------------------------- pushes

    private NotificationManager notices() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push (a text message, or a click on a notification) and returns the screen it opened or its notification would open. */
    private Intent push(boolean clicked, String custom) {
        // Cleared first, so notification 1 can only come from this push.
        notices().cancelAll();
        // A tapped notification arrives as the feedback action and a text push as the push-message
        // action. custom_content carries the JSON the app routes on.
        Intent push = new Intent(clicked ? "com.tencent.android.tpush.action.FEEDBACK" : "com.tencent.android.tpush.action.PUSH_MESSAGE");
        push.putExtra("type", "clicked");
        push.putExtra("title", "标题");
        push.putExtra("content", "内容");
        push.putExtra("custom_content", custom);
        app.sendBroadcast(push);
        AppDriver.settle(100);
        // Takes the screen the app started directly, if any; a text push may post a notification
        // instead.
        Intent started = shadowOf(app).getNextStartedActivity();
        Notification notice = shadowOf(notices()).getNotification(1);
        if (notice != null) {
            // The notification's custom view must show the push's title and content, and its
            // pending intent is what a tap would open.
            View line = notice.contentView.apply(app, null);
            assertEquals("标题", ((TextView) line.findViewById(R.id.message_title)).getText().toString());
            assertEquals("内容", ((TextView) line.findViewById(R.id.message_content)).getText().toString());
            assertNull("a notification only", started);
            // Returns the intent saved in the pending intent, so callers check it the same way as
            // a started screen.
            return shadowOf(notice.contentIntent).getSavedIntent();
        }
        return started;
    }

    private static void assertOpens(Intent intent, String screen, String key, String value) {
        // Short class names are relative to the app package, hence the leading dot.
        assertEquals(screen, intent.getComponent().getShortClassName());
        // With no key the expected value is null too, so only the screen is checked.
        assertEquals(screen, value, key == null ? null : intent.getStringExtra(key));
    }

    @Test
    public void textPushesOpenOrNotifyTheScreensTheirCodeNames() throws Exception {
        // Single-quoted keys in custom_content are accepted.
        assertOpens(push(false, "{'category':'web','url':'http://a/p'}"), ".activity.AdvertiseActivity", "title", "标题");
        assertOpens(push(false, "{'category':'message','model':'Appointment','modelId':'@ap1'}"), ".activity.AppointmentsActivity", "id", "@ap1");
        Intent policies = push(false, "{'model':'InsuranceItem','modelId':'@ii1'}");
        assertOpens(policies, ".activity.MyInsuranceActivity", null, null);
        // Launching the insurance screen from the push shows the policy on the server.
        assertTrue(shown(AppDriver.launch(policies)).contains("平安 e 生保"));
        assertOpens(push(false, "{'model':'MedicalRecord'}"), ".activity.medicalrecord.MedicalRecordActivity", null, null);
        Intent message = push(false, "{'model':'Message','modelId':'@m2'}");
        assertOpens(message, ".activity.MessageListActivity", "id", "@m2");
        // The message screen opened with an id goes straight on to that message's page and marks
        // it read, leaving one of the two messages unread.
        Activity page = AppDriver.next(AppDriver.launch(message));
        assertEquals(server.baseUrl() + "/files/seed/policy.png", page.getIntent().getStringExtra("url"));
        AppDriver.settle(500);
        assertEquals("{\"data\":{\"count\":1}}", call("GET", "/messages/count"));
        assertOpens(push(false, "{'model':'Message','url':'http://a/m'}"), ".activity.MessageListActivity", "url", "http://a/m");
        PrefUtils.saveStringPreferences(app, "umeng_update", "version", "9.9");
        // An update push starts nothing and posts no notification; it shows a dialog titled with
        // the version saved in preferences.
        assertNull(push(false, "{'category':'update'}"));
        assertEquals("9.9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void clickedNotificationsOpenTheScreensTheirCodeNames() {
        assertOpens(push(true, "{'category':'web','url':'http://a/p'}"), ".activity.AdvertiseActivity", "title", "标题");
        // A web push without a URL falls back to home.
        assertOpens(push(true, "{'category':'web'}"), ".activity.HomeActivity", null, null);
        assertOpens(push(true, "{'model':'Appointment','modelId':'@ap1'}"), ".activity.AppointmentsActivity", "id", "@ap1");
        assertOpens(push(true, "{'model':'InsuranceItem','modelId':'@ii1'}"), ".activity.MyInsuranceActivity", null, null);
        assertOpens(push(true, "{'model':'MedicalRecord'}"), ".activity.medicalrecord.MedicalRecordActivity", null, null);
        assertOpens(push(true, "{'model':'Message','url':'http://a/m'}"), ".activity.MessageListActivity", "url", "http://a/m");
        assertOpens(push(true, "{'model':'Message','modelId':'@m2'}"), ".activity.MessageListActivity", "id", "@m2");
        Intent coming = push(true, "{'model':'wkt','modelId':'@w3','status':'coming'}");
        assertOpens(coming, ".activity.weclass.WeClassDetailActivity", "wktId", "@w3");
        assertTrue(shown(AppDriver.launch(coming)).contains("心律失常答疑"));
        assertOpens(push(true, "{'model':'wkt','modelId':'@w1','status':'finish'}"), ".activity.weclass.WeClassMediaActivity", "wktId", "@w1");
        assertEquals(100, push(true, "{'model':'wkt','modelId':'@w1'}").getIntExtra("wktDetailTypeKey", 0));
        assertOpens(push(true, "{'category':'other'}"), ".activity.HomeActivity", null, null);
    }

    @Test
    public void pushesForTheUserAskForLoginAndMarkAStoppedAppsScreens() {
        // With no user stored, appointment and message pushes open login instead, while the class
        // push still opens its detail screen.
        UserUtils.cleanUser();
        assertOpens(push(true, "{'model':'Appointment','modelId':'@ap1'}"), ".activity.user.LoginActivity", null, null);
        assertOpens(push(false, "{'model':'Message','modelId':'@m2'}"), ".activity.user.LoginActivity", null, null);
        assertOpens(push(true, "{'model':'wkt','modelId':'@w3','status':'coming'}"), ".activity.weclass.WeClassDetailActivity", "wktId", "@w3");

        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "other.app";
        // Only another app's process is listed as running. In that state an update push opens
        // home, and a clicked web push is marked as coming from a notification.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
        assertOpens(push(false, "{'category':'update'}"), ".activity.HomeActivity", null, null);
        assertOpens(push(true, "{'category':'web','url':'http://a/p'}"), ".activity.AdvertiseActivity", "type", "notification");
    }
}
