/*
 * Runs AdsUtils and HttpUtils against a local ApiServer. Before each test its base URL is stored
 * as the request URL preference, and after each test the server is stopped. The ad test starts a
 * fetch, then polls up to 200 times, idling the main looper and sleeping 50 ms each time, until
 * the home ad has a saved banner path. The suggestion test checks a successful reply, then checks
 * that a stopped server gives null.
 */
package cn.valmevex.mydoctor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import cn.valmevex.mydoctor.model.SuggestResponse;
import cn.valmevex.mydoctor.model.YGAdvertisement;
import localapi.ApiServer;

/** Ads are fetched, stored and their banners saved locally; suggestions come from the host. */
@RunWith(RobolectricTestRunner.class)
public class UtilsServerTest {

    private ApiServer server;

    @Before
    public void start() throws Exception {
        // The tests store whatever baseUrl the server reports, so they follow the port it chose
        // for port 0.
        server = ApiServer.start(0);
        PrefUtils.saveStringPreferences(RuntimeEnvironment.getApplication(), "yg_config", "key_app_requesturl", server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void adsAreStoredWithTheirBannersOnTheCard() throws Exception {
        // The banner ends up under a card path (picSdPath), so external storage is reported as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdsUtils.getAdsFromNet();
        List<YGAdvertisement> home = null;
        // This bounds the wait at about ten seconds (200 × 50 ms) for the asynchronous fetch and
        // banner save.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            home = AdsUtils.getAds(AdsUtils.POSITION_HOME);
            if (!home.isEmpty() && home.get(0).picSdPath != null) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals("@ad1", home.get(0).id);
        assertTrue(new File(home.get(0).picSdPath).length() > 0);
    }

    @Test
    public void suggestionsMatchTheTextAndAFailureGivesNull() throws Exception {
        SuggestResponse response = HttpUtils.getSuggest(1, "仁爱", "1.0", "", "", "");
        assertNotNull(response);
        assertEquals(0, response.status);
        assertEquals("北京仁爱医院", response.data.get(0).hanzi);

        // Stopping the server makes the request fail, which getSuggest reports as null.
        server.stop();
        assertNull(HttpUtils.getSuggest(1, "仁爱", "1.0", "", "", ""));
        // A new server is started so the After method has one to stop.
        server = ApiServer.start(0);
    }
}
