package cn.valmevex.mydoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import cn.valmevex.mydoctor.activity.GuideActivity;
import cn.valmevex.mydoctor.utils.PrefUtils;
import localapi.ApiServer;

/**
 * The start command: starts the API replacement on this machine, points the app's host at it,
 * launches the manifest's launcher and follows the app's own flow to home (splash, the guide of a
 * first run, home), printing what each screen shows and writing target/screens/NN-screen.png.
 * Skipped by the normal test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class StartApp {

    private int screens;

    @Test
    public void start() throws Exception {
        AppDriver.newProcess();
        ApiServer server = ApiServer.start(0);
        try {
            // the host: the API replacement as the app's host, a device whose GPS has a fix in Beijing
            Application app = RuntimeEnvironment.getApplication();
            PrefUtils.saveStringPreferences(app, "yg_config", "key_app_requesturl", server.baseUrl());
            System.out.println("API replacement at " + server.baseUrl());
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9151);
            fix.setLongitude(116.4040);

            // the app's own flow: the launcher (splash and its shortcut offer), a first run's guide, home
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = AppDriver.launch(launcher);
            shadowOf(locations).simulateLocation(fix);
            AppDriver.settle(500);
            show(splash.getWindow().getDecorView(), splash.getClass().getSimpleName());
            Dialog offer = ShadowDialog.getLatestDialog();
            if (offer != null && offer.isShowing()) {
                show(offer.getWindow().getDecorView(), "ShortcutOffer");
                offer.findViewById(R.id.b_left).performClick();
            }
            Activity screen = AppDriver.next(splash);
            if (screen instanceof GuideActivity) {
                show(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
                screen.findViewById(R.id.skip_tv).performClick();
                screen = AppDriver.next(screen);
            }
            AppDriver.settle(2000);
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                Activity overlay = AppDriver.next(screen);
                show(overlay.getWindow().getDecorView(), overlay.getClass().getSimpleName());
                overlay.findViewById(R.id.tv_mask_know).performClick();
                AppDriver.settle(500);
            }
            show(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
        } finally {
            server.stop();
            AppDriver.newProcess();
        }
    }

    private void show(View window, String name) throws Exception {
        System.out.println("=== " + name);
        for (String text : AppDriver.texts(window)) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        File file = new File("target/screens", String.format("%02d-%s.png", ++screens, name));
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  -> " + file.getPath());
    }
}
