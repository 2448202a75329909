/*
 * Drives the doctor finding and booking flows under Robolectric against a local ApiServer that is
 * restarted for every test. start() saves a user with demo-token, so each test begins logged in
 * unless it logs in as another user or clears the user. Tests move from screen to screen with
 * AppDriver and choose filters from popup windows. They then read the doctor list through doctors,
 * column and distinct, and check the server's side with get, which always asks as demo-token. The
 * helpers tap, row and tapRow turn a visible text into a click on the view or list row that
 * handles it, and pick turns a date into a touch on the month calendar.
 */
package cn.valmevex.mydoctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.AppointmentConfirmActivity;
import cn.valmevex.mydoctor.activity.AppointmentsActivity;
import cn.valmevex.mydoctor.activity.CommentListActivity;
import cn.valmevex.mydoctor.activity.DoctorDetailActivity;
import cn.valmevex.mydoctor.activity.DoctorListActivity;
import cn.valmevex.mydoctor.activity.FindDoctorActivity;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.activity.OrderNumberActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.model.YGAppointment;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.view.widget.KCalendar;
import localapi.ApiServer;

/**
 * Finding and booking doctors: the schedule finder and its filters, finding by body
 * part and by department, a hospital's departments and their doctors, the doctor's page and a
 * booking by phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class DoctorsJobsTest {

    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        // Saved before any screen opens, so every screen finds a logged-in user with this id,
        // token and phone number.
        YGUser user = new YGUser();
        user.id = "@u1";
        user.token = "demo-token";
        user.phoneNumber = "13800000000";
        UserUtils.saveUser(user);
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    @Test
    public void findSchedulesBySortDepartmentPaymentAndDate() throws Exception {
        AppDriver.next(home()); // a first start and its overlay: the next start stores the static schedules again
        Activity home = home();
        // The order button on home opens the schedule finder.
        home.findViewById(R.id.to_order).performClick();
        Activity find = AppDriver.next(home);
        assertTrue(find instanceof FindDoctorActivity);

        find.findViewById(R.id.sort_method).performClick();
        ((ListView) popup().getContentView()).performItemClick(null, 2, 2);
        AppDriver.settle(500);
        List<String> names = doctors(find);
        assertEquals("张明", names.get(0));
        // Comparing each doctor's last row to the next doctor's first row proves that no rows of
        // the two are interleaved.
        assertTrue(names.toString(), names.lastIndexOf("张明") < names.indexOf("李华") && names.lastIndexOf("李华") < names.indexOf("王芳"));

        find.findViewById(R.id.depart_hospital).performClick();
        PopupWindow departments = popup();
        ExpandableListView groups = (ExpandableListView) departments.getContentView().findViewById(R.id.rootlist);
        // Group 0 is expanded directly, because tapRow can only reach rows that are shown.
        groups.expandGroup(0);
        AppDriver.settle(100);
        tapRow(groups, "心血管内科");
        AppDriver.settle(300);
        ((ListView) departments.getContentView().findViewById(R.id.childlist)).performItemClick(null, 0, 0);
        AppDriver.settle(500);
        // distinct sorts the names, so this string is in sorted order, not list order.
        assertEquals("[张明, 陈静]", distinct(doctors(find)));

        find.findViewById(R.id.pay_method).performClick();
        PopupWindow payment = popup();
        ((ListView) payment.getContentView().findViewById(R.id.lv_payment_method_root)).performItemClick(null, 3, 3);
        AppDriver.settle(600);
        // the panels' slide ends on the next frame
        payment.getContentView().findViewById(R.id.fl_right_parent).getAnimation()
                .getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        // Lets the finished slide update the child list before it is read.
        AppDriver.settle(100);
        assertEquals("[中英全球医疗, Not on sale]", AppDriver.texts(payment.getContentView().findViewById(R.id.lv_payment_method_child)).toString());
        tap(payment.getContentView().findViewById(R.id.lv_payment_method_child), "中英全球医疗");
        AppDriver.settle(500);
        // Payment and department filters combine, leaving 陈静 alone.
        assertEquals("[陈静]", distinct(doctors(find)));
        // The filter button's label shows the chosen policy.
        assertEquals("中英全球医疗", ((TextView) find.findViewById(R.id.pay_method)).getText().toString());
        find.findViewById(R.id.pay_method).performClick();
        ((ListView) payment.getContentView().findViewById(R.id.lv_payment_method_root)).performItemClick(null, 1, 1);
        AppDriver.settle(300);
        assertEquals("[平安 e 生保, None]", AppDriver.texts(payment.getContentView().findViewById(R.id.lv_payment_method_child)).toString());
        tap(payment.getContentView().findViewById(R.id.lv_payment_method_child), "平安 e 生保");
        AppDriver.settle(500);
        // The new policy replaces the earlier one rather than adding to it, which changes the
        // result to 张明.
        assertEquals("[张明]", distinct(doctors(find)));

        Calendar monday = Calendar.getInstance();
        // do/while adds at least one day, so if today is Monday the pick is next week's Monday.
        do {
            monday.add(Calendar.DATE, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        find.findViewById(R.id.time).performClick();
        AppDriver.settle(100);
        pick((KCalendar) popup().getContentView().findViewById(R.id.kc_calendar), monday);
        AppDriver.settle(500);
        // "%tF" gives yyyy-MM-dd; every row's tv_special shows that date followed by "Morning
        // Afternoon".
        assertEquals("[" + String.format("%tF", monday) + " Morning Afternoon]", distinct(column(find, R.id.tv_special)));
    }

    @Test
    public void aUserWithoutPoliciesFiltersByDepartmentAndHospital() throws Exception {
        // Switches to a user whose phone number is expected to have no policies.
        AppDriver.login("13800000003");
        Activity home = home();
        home.findViewById(R.id.to_order).performClick();
        Activity find = AppDriver.next(home);
        find.findViewById(R.id.depart_hospital).performClick();
        ExpandableListView groups = (ExpandableListView) popup().getContentView().findViewById(R.id.rootlist);
        groups.expandGroup(0);
        AppDriver.settle(100);
        tapRow(groups, "心血管内科");
        AppDriver.settle(300);
        // Picks the hospital by name in the child list, not by position.
        tapRow((ListView) popup().getContentView().findViewById(R.id.childlist), "北京和睦国际诊所");
        assertEquals("[张明]", distinct(doctors(find)));
    }

    @Test
    public void onlyTheChosenDepartmentIsHighlighted() throws Exception {
        AppDriver.login("13800000003");
        Activity home = home();
        home.findViewById(R.id.to_order).performClick();
        AppDriver.next(home).findViewById(R.id.depart_hospital).performClick();
        ExpandableListView groups = (ExpandableListView) popup().getContentView().findViewById(R.id.rootlist);
        groups.expandGroup(0);
        AppDriver.settle(100);
        tapRow(groups, "心血管内科");
        AppDriver.settle(300);
        groups.expandGroup(1);
        AppDriver.settle(300);
        // After choosing 心血管内科 in the first group, a department in the second group must keep the
        // unselected background colour.
        assertEquals(app.getResources().getColor(R.color.department_unselected),
                ((ColorDrawable) AppDriver.shown(groups, "骨科").getBackground()).getColor());
    }

    @Test
    public void findByBodyPartForAdultsAndChildrenAndByDepartment() throws Exception {
        Activity home = home();
        home.findViewById(R.id.sickness_search).performClick();
        Activity body = AppDriver.next(home);
        // Tapping a symptom opens a doctor list for that body part, which AppDriver.next returns.
        tap(body.findViewById(R.id.sale_view_pager), "腹痛腹泻");
        assertEquals("[王芳]", distinct(doctors(AppDriver.next(body))));
        // Switches the body-part pager to the child tab before a symptom is picked there.
        tap(body.findViewById(R.id.sale_sliding_tab_strip), "Child");
        AppDriver.settle(500);
        tap(body.findViewById(R.id.sale_view_pager), "发热咳嗽");
        assertEquals("[赵磊]", distinct(doctors(AppDriver.next(body))));

        home.findViewById(R.id.department_search).performClick();
        Activity professionals = AppDriver.next(home);
        ExpandableListView groups = (ExpandableListView) professionals.findViewById(R.id.expandableListView1);
        // Expands 外科 by tapping its row; the wait lets the expansion lay out its children.
        tapRow(groups, "外科");
        AppDriver.settle(800);
        tap(groups, "骨科");
        assertEquals("[李华]", distinct(doctors(AppDriver.next(professionals))));
        tapRow(groups, "内科");
        // Waits longer here, because the group is expanded after another group.
        AppDriver.settle(1500);
        // the group's own row leads its children: the whole department
        groups.getChildAt(groups.indexOfChild(row(groups, "内科")) + 1).performClick();
        assertEquals("[张明, 王芳, 陈静]", distinct(doctors(AppDriver.next(professionals))));
    }

    @Test
    public void hospitalDepartmentsAndADepartmentsDoctors() {
        Activity hospital = AppDriver.launch(new Intent(app, HospitalDetailActivity.class).putExtra("id", "@h1"));
        hospital.findViewById(R.id.ll_btn_department).performClick();
        Activity departments = AppDriver.next(hospital);
        // The hospital's department list shows exactly these two departments, in this order.
        assertEquals("[心内科, 骨科]", AppDriver.texts(departments.findViewById(R.id.lv)).toString());
        tap(departments.findViewById(R.id.lv), "骨科");
        Activity doctors = AppDriver.next(departments);
        assertTrue(doctors instanceof DoctorListActivity);
        assertEquals("[李华]", distinct(doctors(doctors)));
        ListView list = (ListView) doctors.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity doctor = AppDriver.next(doctors);
        // The doctor page receives the hospital of the list it was opened from.
        assertEquals("@h1", doctor.getIntent().getStringExtra("hospitalID"));
        assertTrue(AppDriver.texts(doctor.getWindow().getDecorView()).contains("Good at: 运动损伤、关节置换"));
    }

    @Test
    public void bookingByPhoneIsRecordedAndConfirmedWhenTheCallEnds() throws Exception {
        Activity home = home();
        home.findViewById(R.id.to_order).performClick();
        Activity find = AppDriver.next(home);
        ListView list = (ListView) find.findViewById(R.id.listView);
        // The row index is the position of 李华's first row in the shown names, which is valid only
        // while the list starts at position 0.
        int row = doctors(find).indexOf("李华");
        list.performItemClick(list.getChildAt(row), row, row);
        Activity doctor = AppDriver.next(find);
        ViewGroup slots = (ViewGroup) doctor.findViewById(R.id.layout_items);
        slots.getChildAt(0).findViewById(R.id.call).performClick(); // back without calling: the next dial's call is not this one's
        // Takes the dial intent off the queue, so the next check sees only the second call.
        shadowOf(doctor).getNextStartedActivity();
        slots.getChildAt(slots.getChildCount() - 1).findViewById(R.id.call).performClick();
        assertEquals("tel:010-65550001", shadowOf(doctor).getNextStartedActivity().getDataString());
        // Pauses the doctor page as the dialer would; the off-hook state after it opens the order
        // screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(doctor);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Activity order = AppDriver.next(doctor);
        assertTrue(order instanceof OrderNumberActivity);
        // A second order screen queued behind the first would fail this check.
        assertFalse("one order screen", String.valueOf(shadowOf(doctor).peekNextStartedActivity()).contains("OrderNumberActivity"));
        assertTrue(AppDriver.texts(order.getWindow().getDecorView()).contains("Doctor: 李华"));
        // When the call goes back to idle, the order screen finishes itself.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppDriver.settle(100);
        assertTrue(order.isFinishing());
        // Returning to the doctor page shows a confirm dialog; its right button records the
        // booking.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(doctor);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        Activity confirm = AppDriver.next(doctor);
        assertTrue(confirm instanceof AppointmentConfirmActivity);
        List<String> shown = AppDriver.texts(confirm.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("李华") && shown.contains("北京和睦国际诊所") && shown.contains("骨科"));
        // The last text on the confirm screen is the slot's date and period.
        String day = shown.get(shown.size() - 1);
        assertTrue(day, day.endsWith(" Evening"));
        String mine = get("/appointments");
        // The server stores the appointment with the date's first ten characters (yyyy-MM-dd) and
        // the value 3 for the evening slot.
        assertTrue(mine, mine.contains("\"date\":\"" + day.substring(0, 10)) && mine.contains("\"time\":3"));
        YGAppointment booked = (YGAppointment) ((ListView) confirm.findViewById(R.id.listview)).getItemAtPosition(0);
        // The appointment must belong to department @d2 and a schedule id that starts with @s3-.
        assertTrue(booked.scheduleId, (booked.departmentId + " " + booked.scheduleId).startsWith("@d2 @s3-"));

        // cancelled from my appointments, after one more dial on the doctor's page left without calling:
        // the call to its hospital opens no order screen
        slots.getChildAt(0).findViewById(R.id.call).performClick();
        // Takes this unanswered dial's intent off the queue, so it cannot count as the call below.
        shadowOf(doctor).getNextStartedActivity();
        Activity appointments = AppDriver.launch(new Intent(app, AppointmentsActivity.class));
        ListView rows = (ListView) appointments.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals("tel:010-65550001", shadowOf(appointments).getNextStartedActivity().getDataString());
        Intent before = shadowOf(app).peekNextStartedActivity();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppDriver.settle(100);
        assertEquals(before, shadowOf(app).peekNextStartedActivity());
        // Coming back to the appointments screen brings up a dialog; its right button cancels the
        // appointment.
        AppDriver.comeBack(appointments);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(1000);
        assertEquals("Cancelled", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_appointment_state)).getText().toString());
        // The cancellation is checked on the server too, by the appointment's id.
        assertTrue(get("/appointments/" + booked.id).contains("\"state\":\"canceled\""));
    }

    @Test
    public void doctorsFavouriteCommentsShareAndCalendar() throws Exception {
        Activity doctor = AppDriver.launch(new Intent(app, DoctorDetailActivity.class).putExtra("id", "@doc2"));
        doctor.findViewById(R.id.favorite).performClick();
        AppDriver.settle(300);
        // The server's answer for this doctor's favourite state must hold "true" after the tap and
        // "false" after the second tap.
        assertTrue(get("/favorites?doctor=@doc2").contains("true"));
        assertEquals(View.VISIBLE, doctor.findViewById(R.id.favorited).getVisibility());
        doctor.findViewById(R.id.favorited).performClick();
        AppDriver.settle(300);
        assertTrue(get("/favorites?doctor=@doc2").contains("false"));

        // a first comment on a doctor that had none
        Activity uncommented = AppDriver.launch(new Intent(app, DoctorDetailActivity.class).putExtra("id", "@doc3"));
        // Adds the comment through AppDriver's comment form, opened by the comment button.
        AppDriver.comment(uncommented, R.id.comment, 2, "排队太久");
        AppDriver.settle(800);
        assertTrue(AppDriver.texts(uncommented.findViewById(R.id.comments)).contains("排队太久"));
        uncommented.findViewById(R.id.show_comment).performClick();
        Activity comments = AppDriver.next(uncommented);
        assertTrue(comments instanceof CommentListActivity);
        assertTrue(AppDriver.texts(comments.findViewById(R.id.listView)).contains("排队太久"));

        doctor.findViewById(R.id.nav_btn_right).performClick();
        // Sharing starts a chooser, and the share intent travels inside its EXTRA_INTENT.
        Intent share = shadowOf(doctor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is the doctor's name, a space, and a link ending in /doctor/@doc2.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches("李华 .*/doctor/@doc2"));

        Calendar tuesday = Calendar.getInstance();
        // Adding seven days first puts the picked Tuesday 7 to 13 days ahead, in next week or the
        // one after.
        tuesday.add(Calendar.DATE, 7);
        while (tuesday.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
            tuesday.add(Calendar.DATE, 1);
        }
        doctor.findViewById(R.id.calendar).performClick();
        AppDriver.settle(100);
        pick((KCalendar) ShadowDialog.getLatestDialog().findViewById(R.id.kc_calendar), tuesday);
        AppDriver.settle(500);
        // The calendar button shows the picked day as yyyy/mm/dd.
        assertEquals(String.format("%1$tY/%1$tm/%1$td", tuesday), ((TextView) doctor.findViewById(R.id.calendar)).getText().toString().trim());
        // That Tuesday has exactly two slots.
        assertEquals(2, ((ViewGroup) doctor.findViewById(R.id.layout_items)).getChildCount());
    }

    @Test
    public void doctorPageRulesAndErrors() throws Exception {
        AppDriver.launch(new Intent(app, DoctorDetailActivity.class).putExtra("id", "@nobody"));
        // For an unknown id, the loading dialog is closed and the error appears in the app's
        // custom toast view.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("not found: @nobody", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToastHint)).getText());

        Activity doctor = AppDriver.launch(new Intent(app, DoctorDetailActivity.class).putExtra("id", "@doc1"));
        ((ViewGroup) doctor.findViewById(R.id.layout_items)).getChildAt(0).performClick();
        // Tapping a slot opens the hospital screen for that slot's hospital.
        assertEquals("@h1", AppDriver.next(doctor).getIntent().getStringExtra("id"));

        // Once the user is cleared, each guarded action below must send to LoginActivity instead.
        UserUtils.cleanUser();
        for (int id : new int[] {R.id.comment, R.id.favorite, R.id.call}) {
            // The call button sits inside the first slot row; the other two buttons are found from
            // the window.
            View parent = id == R.id.call ? ((ViewGroup) doctor.findViewById(R.id.layout_items)).getChildAt(0) : doctor.getWindow().getDecorView();
            parent.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(doctor).getNextStartedActivity().getComponent().getClassName());
        }
        // Each action started exactly one screen, so nothing remains queued.
        assertNull(shadowOf(doctor).getNextStartedActivity());
    }

    /** Home as a second run reaches it: the launcher, skipping the ad. */
    private Activity home() throws Exception {
        // Marks the app as started before on this same version, so the launcher skips the
        // first-run path and shows the splash screen.
        PrefUtils.saveBooleanData(app, "isFirst", false);
        PrefUtils.saveVersionName(app, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        Activity splash = AppDriver.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        splash.findViewById(R.id.tv_skip).performClick();
        // Skipping the ad leads to home, which is returned as the next started screen.
        return AppDriver.next(splash);
    }

    private PopupWindow popup() {
        // The filters open popup windows rather than screens, so the latest popup is read from the
        // application shadow.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** The doctors' names in the screen's list, in order. */
    private static List<String> doctors(Activity screen) {
        // Waits first so the list reflects the last filter or load.
        AppDriver.settle(300);
        return column(screen, R.id.tv_name);
    }

    /** The texts of the view id in each row of the screen's list. */
    private static List<String> column(Activity screen, int id) {
        List<String> texts = new ArrayList<String>();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Only laid-out children are read, so rows scrolled out of view are missed; rows without
        // the view id are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static String distinct(List<String> names) {
        // The TreeSet drops repeated names (a doctor has one row per schedule) and sorts the rest.
        return new TreeSet<String>(names).toString();
    }

    /** Taps the text, or the nearest view around it that takes taps. */
    private static void tap(View root, String text) {
        View view = AppDriver.shown(root, text);
        // Climbs parents until it finds a view with a click listener, because the text view itself
        // often has none.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View row(ListView list, String text) {
        View row = AppDriver.shown(list, text);
        // Climbs until the view is a direct child of the list, which is the row view the list's
        // position lookup expects.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the list's row that shows text, as the list itself takes the tap. */
    private static void tapRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        // Goes through the list's item click, not the row's own click, so the list's item listener
        // runs.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps the day on the month calendar, turning to its month first. */
    private static void pick(KCalendar calendar, Calendar day) {
        // The calendar counts months from 1, Calendar from 0; it turns at most once, so day must
        // fall in the shown month or the next one.
        if (calendar.getCalendarMonth() != day.get(Calendar.MONTH) + 1) {
            calendar.nextMonth();
        }
        Calendar first = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        // Leading blanks are the first day's weekday minus one, Sunday first; e.g. a month
        // starting on Wednesday (4) has 3 blanks, so day 10 is cell 3 + 9 = 12, in column 5 of
        // week row 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DATE) - 1;
        // This math assumes seven equal columns, plus seven equal rows in height: a header row and
        // six week rows. Cell 12 gives x = 5.5/7 of the width and y = (1 + 1.5)/7 of the height,
        // the header row being skipped.
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7f;
        float y = (cell / 7 + 1.5f) * calendar.getHeight() / 7f;
        // Only an ACTION_UP is sent; the calendar reads that event alone as the tap.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** What the server answers the demo user for path. */
    private String get(String path) throws Exception {
        // Adds token=demo-token with "&" when the path already has a query, or "?" otherwise.
        URL url = new URL(server.baseUrl() + path + (path.contains("?") ? "&" : "?") + "token=demo-token");
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter returns the whole response body as one token.
            return s.useDelimiter("\\A").next();
        }
    }
}
