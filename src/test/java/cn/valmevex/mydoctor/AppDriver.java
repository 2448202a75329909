package cn.valmevex.mydoctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.db.dao.MedicalRecordDAO;
import cn.valmevex.mydoctor.framework.HTTPRequest;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.onedrive.OneDriveUtils;
import cn.valmevex.mydoctor.utils.AdsUtils;
import cn.valmevex.mydoctor.utils.CityUtils;
import cn.valmevex.mydoctor.utils.HttpRequestUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;

import localapi.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: runs the main looper (and its clock) while the API replacement
 * answers on Volley's threads, and brings up the activities the app starts.
 */
public final class AppDriver {

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new HashMap<Activity, ActivityController<? extends Activity>>();
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<String, ServiceController<? extends Service>>();

    private AppDriver() {
    }

    /** A fresh process whose host setting points at a new API replacement on this machine. */
    public static ApiServer startApp() throws IOException {
        newProcess();
        ApiServer server = ApiServer.start(0);
        PrefUtils.saveStringPreferences(RuntimeEnvironment.getApplication(), "yg_config", "key_app_requesturl", server.baseUrl());
        return server;
    }

    /** The seed's demo user (13800000000) stored as signed in. */
    public static void storeDemoUser() {
        YGUser user = new YGUser();
        user.id = "@u1";
        user.token = "demo-token";
        UserUtils.saveUser(user);
    }

    /**
     * A run starts a new process, but Robolectric keeps the app classes' statics between tests:
     * clears those that hold an earlier test's application or database.
     */
    public static void newProcess() {
        CONTROLLERS.clear();
        SERVICES.clear();
        try {
            for (Class<?> c : new Class<?>[] {AdsUtils.class, CityUtils.class, UserUtils.class, MedicalRecordDAO.class, OneDriveUtils.class}) {
                for (String name : new String[] {"valmevexApplication", "dbUtils", "mYGApp", "mOneDriveClient"}) {
                    try {
                        Field field = c.getDeclaredField(name);
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (NoSuchFieldException e) {
                        // this class keeps only the application
                    }
                }
            }
            // taken when its class was loaded, by an earlier test's application (and language)
            Field context = HttpRequestUtils.class.getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs ms of the main looper's clock in step with real time, as the network threads answer in it. */
    public static void settle(long ms) {
        clock(ms);
        for (int i = 0; i < 400 && inFlight(); i++) {
            clock(50);
        }
    }

    private static void clock(long ms) {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the app's requests still wait for the server's answer (on a slow machine). */
    private static boolean inFlight() {
        try {
            Field field = HTTPRequest.class.getDeclaredField("queue");
            field.setAccessible(true);
            Object queue = field.get(null);
            if (queue == null) {
                return false;
            }
            Field current = queue.getClass().getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            java.util.Set<?> requests = (java.util.Set<?>) current.get(queue);
            synchronized (requests) {
                return !requests.isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            settle(500);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user leaves a launched activity for another screen (the dialer, a page) and comes back to it. */
    public static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
        settle(500);
    }

    /** Waits up to 10 s of clock for the next activity that from starts, and brings it up. */
    public static Activity next(Activity from) {
        for (int i = 0; i < 200; i++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                return launch(intent);
            }
            settle(50);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
    }

    /** The API replacement's answer to a GET of path for the user with token: its body, or "HTTP status" on an error. */
    public static String serverGet(String baseUrl, String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (connection.getResponseCode() >= 400) {
            return "HTTP " + connection.getResponseCode();
        }
        Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return body.hasNext() ? body.next() : "";
    }

    /** Signs a demo user (password 123456) in on the login screen, as the user does. */
    public static void login(String phone) {
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.et_account)).setText(phone);
        ((TextView) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        settle(1000);
    }

    /** The screen that a tap on the view opens. */
    public static Activity tap(Activity from, int view) {
        from.findViewById(view).performClick();
        return next(from);
    }

    public static void type(Activity screen, int field, String text) {
        ((TextView) screen.findViewById(field)).setText(text);
    }

    public static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /** Taps the screen's comment button, gives the stars and the text in the dialog that it opens, and sends it. */
    public static void comment(Activity screen, int button, int stars, String text) {
        screen.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.comment_starbar)).setRating(stars);
        ((EditText) dialog.findViewById(R.id.et_reserve_remark)).setText(text);
        dialog.findViewById(R.id.b_right).performClick();
    }

    /** The latest toast's text: the app's own toast view (ToastUtils) or a plain one; null when none was shown. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View custom = toast.getView() == null ? null : toast.getView().findViewById(R.id.tvToastHint);
        return custom != null ? ((TextView) custom).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Runs the app until condition holds (at most 10 s of its clock), and fails if it never does. */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            settle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The shown text view in root that says text. */
    public static View shown(View root, String text) {
        return withText(root, text, true);
    }

    /** The first text view in root that says text; only a shown one when shownOnly. */
    public static View withText(View root, String text, boolean shownOnly) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && (!shownOnly || root.isShown())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text, shownOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a user sees on screen in view and its descendants; an empty field shows its hint. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) {
                out.add(shown.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Like settle, and runs the services the app starts as Android does: one per class, made at its first start, gone when stopped. */
    public static void serve(long ms) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (long t = 0; t < ms; t += 50) {
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                endStopped(app);
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = SERVICES.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    SERVICES.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 0);
            }
            endStopped(app);
            clock(50);
        }
    }

    private static void endStopped(ShadowApplication app) {
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = SERVICES.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = SERVICES.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
            }
        }
    }
}
