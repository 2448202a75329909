/*
 * Drives the whole app under Robolectric against a local ApiServer that AppDriver.startApp brings
 * up before each test, with the GPS provider enabled, and that stop() shuts down before
 * AppDriver.newProcess runs. Each test starts a screen from an intent, acts on its views or on the
 * latest dialog, and advances time with AppDriver.settle so queued work and replies are handled.
 * It then checks what the screen shows by collecting the texts under the window's decor view. The
 * `server` and `app` fields are the only state the tests share with their setup and teardown.
 */
package cn.valmevex.mydoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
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

import java.util.List;

import cn.valmevex.mydoctor.activity.GuideActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.HomeMaskActivity;
import cn.valmevex.mydoctor.activity.SplashActivity;
import cn.valmevex.mydoctor.model.YGInsuranceItem;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.tools.DbHelper;
import localapi.ApiServer;

/**
 * Launch: the splash fixes the location and leads a first run to the guide; the next
 * run shows the cached splash ad, stores the signed-in user's static schedules and leads to home,
 * with the city's hot hospitals and doctors and the unread badge; choosing another city, or
 * accepting the located one, reloads home for it; the first-run overlay shows once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LaunchTest {

    /**
     * Kept so that stop() can shut down the server that this test's setup started.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        // The provider is enabled before every test so that the fixes the tests simulate come from
        // an enabled GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        // The server stops first, and then newProcess runs, so the next test starts from a fresh
        // setup.
        server.stop();
        AppDriver.newProcess();
    }

    @Test
    public void firstRunShowsGuideNextRunHomeWithTheCitysHospitalsAndDoctors() throws Exception {
        // Asks the package manager for the launcher intent, so whatever activity the manifest
        // marks as launcher is what starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppDriver.launch(launcher);
        Location beijing = new Location(LocationManager.GPS_PROVIDER);
        beijing.setLatitude(39.91);
        beijing.setLongitude(116.40);
        // The fix is simulated only after the splash is up, so it arrives while the splash is
        // running.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(beijing);
        // Clicks the left button of the dialog the splash shows before the test follows it to its
        // next screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_left).performClick();
        assertTrue(AppDriver.next(splash) instanceof GuideActivity);
        // The stored latitude is the string form of the fix, "39.91", saved under user_location.
        assertEquals("39.91", PrefUtils.getStringPreference(app, "user_location", "latitude", ""));

        // With a stored user, the second launch runs as a signed-in run: the skip control shows
        // and the schedule is written to database 1.
        AppDriver.storeDemoUser();
        splash = AppDriver.launch(launcher);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_skip).getVisibility());
        assertEquals("@ii1", DbHelper.getDbUtils((short) 1).findAll(YGInsuranceItem.class).get(0).id);
        Activity home = AppDriver.next(splash);
        assertTrue(home instanceof HomeActivity);
        // Gives home 2 s of looper time to load the city's data before its texts are read.
        AppDriver.settle(2000);
        List<String> texts = AppDriver.texts(home.getWindow().getDecorView());
        // Passes the collected texts as the failure message, so a failure shows what was on
        // screen. Beijing's hospital and doctor must appear and Shanghai's doctor must not.
        assertTrue(texts.toString(), texts.contains("和睦") && texts.contains("张明"));
        assertFalse(texts.contains("陈静"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_notice).getVisibility());
    }

    @Test
    public void backOnTheSplashLeavesTheAppWithoutAScreenAfterIt() {
        // Saved before the splash is built, because setup() runs create and resume with the
        // preferences as they stand at that moment.
        PrefUtils.saveBooleanData(app, "key_has_short_cut", true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Waits 3.5 s of looper time, so any delayed start that was queued would have run before
        // the check.
        AppDriver.settle(3500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void choosingAnotherCityReloadsHomeForIt() {
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        AppDriver.settle(2000);
        assertEquals(HomeMaskActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.nav_btn_right_label).performClick();
        ListView cities = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_city);
        // Clicks list position 1 with id 1, the second city, which the later texts show to be
        // Shanghai.
        cities.performItemClick(null, 1, 1);
        AppDriver.settle(2000);
        List<String> texts = AppDriver.texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("上海") && texts.contains("安康") && texts.contains("陈静"));
        assertFalse(texts.contains("张明"));
        // Null here means the reload started no second overlay.
        assertNull("the first-run overlay shows once", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void acceptingTheLocatedCityReloadsHomeForIt() {
        // A located position in Shanghai is stored before home starts, so home asks about
        // switching cities; the dialog's right button accepts.
        PrefUtils.saveStringPreferences(app, "user_location", "latitude", "31.23");
        PrefUtils.saveStringPreferences(app, "user_location", "longitude", "121.47");
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        AppDriver.settle(2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(2000);
        List<String> texts = AppDriver.texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("上海") && texts.contains("安康") && texts.contains("陈静"));
        assertFalse(texts.contains("张明"));
    }
}
