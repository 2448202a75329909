/*
 * Drives the app under Robolectric against a local ApiServer that start() launches fresh for each
 * test, covering the membership card flows: viewing my card, applying for one, and a hospital's
 * card offers. Each test acts through taps, typed text and dialog buttons, then checks two things:
 * what the screens show, and what the server holds, read back by heldCard from its /card endpoint.
 * myCard reaches the card screen through home's drawer, and submit waits for the apply screen to
 * finish. stop() stops the server before AppDriver.newProcess, so no test sees the previous one's
 * server or state.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.tap;
import static cn.valmevex.mydoctor.AppDriver.text;
import static cn.valmevex.mydoctor.AppDriver.toast;
import static cn.valmevex.mydoctor.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.ApplyCardActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.view.time.WheelView;
import localapi.ApiServer;

/**
 * The membership card: my card with its description and benefits, applying for it
 * (binding a phone first when there is none), and a hospital's card offers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h1600dp")
public class CardJobsTest {

    /**
     * Set in start() and stopped in stop(); heldCard and the SMS code lookup both read from this
     * same server.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    @Test
    public void myCardWithoutOneShowsTheDescriptionTheBenefitsByCategoryAndTheWayToApply() {
        // Logs in with a phone number, so these card flows never ask to bind a phone.
        AppDriver.login("13800000000");
        Activity card = myCard();
        // Without a card, the apply button is shown and the card itself is hidden.
        assertEquals(View.VISIBLE, card.findViewById(R.id.create_btn).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.card_layout).getVisibility());
        assertAboveTheBenefits(card, R.id.create_btn);
        List<String> texts = AppDriver.texts(card.getWindow().getDecorView());
        // The first benefits tab shows the description, the category names and the first
        // category's merchant with its offer, including one marked as expired.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("会员卡说明：持卡在合作医院和商户享受折扣与优先服务。",
                "体检", "齿科", "已过期", "美年体检（国贸店）", "会员体检八五折")));
        // The second tab shows only the dental merchant, and the first tab's merchant must no
        // longer be listed.
        tab(card, 1);
        texts = AppDriver.texts(card.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("瑞尔齿科", "会员洁牙免费一次")));
        assertFalse(texts.contains("美年体检（国贸店）"));
        // The third tab lists neither merchant, so its category has none of these offers.
        tab(card, 2);
        texts = AppDriver.texts(card.getWindow().getDecorView());
        assertFalse(texts.toString(), texts.contains("瑞尔齿科") || texts.contains("美年体检（国贸店）"));
    }

    @Test
    public void applyingSendsTheEnteredNameAndPickedBirthdayAndMyCardThenShowsTheCard() throws Exception {
        AppDriver.login("13800000000");
        Activity apply = tap(myCard(), R.id.create_btn);
        // The apply screen opens with a preset gender and the birthday 1990-01-01.
        assertEquals("男", text(apply, R.id.gender_tv));
        assertEquals("1990-01-01", text(apply, R.id.birthday_tv));
        // Submitting with an empty name is refused with the real-name hint, and nothing is sent.
        apply.findViewById(R.id.commit_btn).performClick();
        assertEquals(app.getString(R.string.real_name), toast());
        type(apply, R.id.real_name, "张三");
        type(apply, R.id.real_name_spel, "zhang san");
        apply.findViewById(R.id.gender_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_choose1).performClick();
        pickBirthYear(apply, 85);
        assertEquals("1985-01-01", text(apply, R.id.birthday_tv));
        submit(apply);
        assertEquals(app.getString(R.string.hint_applyed), toast());
        // Reads the card back with demo-token, the token this test expects the phone login to
        // carry.
        JSONObject held = heldCard("demo-token");
        assertEquals("张三", held.getString("fullName"));
        // The spelling typed as "zhang san" is stored upper-cased as "ZHANG SAN".
        assertEquals("ZHANG SAN", held.getString("enName"));
        assertEquals("1985-01-01", held.getString("birthday"));
        assertFalse(held.getBoolean("gender"));
        assertEquals("13800000000", held.getString("phoneNumber"));

        Activity card = myCard();
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.create_btn).getVisibility());
        assertAboveTheBenefits(card, R.id.card_layout);
        assertEquals("ZHANG SAN", text(card, R.id.user_name_tv));
        // The shown card number must equal the server's displayNumber, not a number the app
        // formats itself.
        assertEquals(held.getString("displayNumber"), text(card, R.id.card_num_tv));
    }

    @Test
    public void withoutAPhoneTheCardAsksToBindOneFirstThenApplyNeedsABirthday() throws Exception {
        // Stores a QQ session in the share SDK's preferences so the QQ login button finds an
        // account; the user it logs in has no phone, which is what makes the card ask to bind one.
        app.getSharedPreferences("sharesdk_QQ", 0).edit().putString("userId", "qq-5").putString("token", "tok-qq-5")
                .putLong("expiresTime", 1900000000000L).putString("userName", "小企鹅").putString("userGender", "f").apply();
        Activity login = AppDriver.launch(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.btn_qq).performClick();
        AppDriver.settle(1000);
        Activity card = myCard();
        card.findViewById(R.id.create_btn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("取消", ((TextView) ask.findViewById(R.id.b_left)).getText().toString());
        // The left button, "取消", only closes the dialog; no screen is started.
        ask.findViewById(R.id.b_left).performClick();
        assertNull(shadowOf(card).getNextStartedActivity());
        card.findViewById(R.id.create_btn).performClick();
        TextView bindButton = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.b_right);
        assertEquals("去绑定", bindButton.getText().toString());
        // The right button, "去绑定", opens the phone binding screen.
        bindButton.performClick();
        Activity bind = AppDriver.next(card);
        type(bind, R.id.bp_phoneNum_et, "13900000009");
        bind.findViewById(R.id.bp_getvercode_btn).performClick();
        AppDriver.settle(1000);
        // The verification code is taken from the server's record of the SMS sent to this number.
        type(bind, R.id.bp_verification_et, server.lastSmsCode("13900000009"));
        type(bind, R.id.bp_setpwd_et, "abc123");
        bind.findViewById(R.id.bp_nextstep_btn).performClick();
        AppDriver.settle(1000);
        // Once binding succeeds, the app goes straight on to the apply screen.
        Activity apply = AppDriver.next(bind);
        assertTrue(apply instanceof ApplyCardActivity);
        type(apply, R.id.real_name, "李四");
        type(apply, R.id.real_name_spel, "LI SI");
        // Name and spelling are filled but no birthday has been picked, so submitting is refused
        // with the birthday hint.
        apply.findViewById(R.id.commit_btn).performClick();
        assertEquals(app.getString(R.string.birthday), toast());
        // Index 100 is the year 2000; only the year is checked, so the picked date is compared as
        // a whole against the server's copy.
        pickBirthYear(apply, 100);
        String picked = text(apply, R.id.birthday_tv);
        assertTrue(picked, picked.startsWith("2000-"));
        submit(apply);
        // Uses the token of the user the QQ login made current, not demo-token.
        JSONObject held = heldCard(ValmevexApplication.getApplication().getYgUser().token);
        assertEquals("13900000009", held.getString("phoneNumber"));
        assertEquals(picked, held.getString("birthday"));
    }

    @Test
    public void aHospitalsCardPageShowsItsOffersAndMyCardOrTheWayToApply() throws Exception {
        AppDriver.login("13800000000");
        // "@h1" is the hospital whose card offers the checks below expect.
        Activity hospital = AppDriver.launch(new Intent(app, HospitalDetailActivity.class).putExtra("id", "@h1"));
        Activity offers = tap(hospital, R.id.ll_sale);
        List<String> texts = AppDriver.texts(offers.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("和睦会员卡", "惠", "持卡会员首诊九折", "会员卡持卡人首次就诊享九折优惠")));
        assertEquals(View.GONE, offers.findViewById(R.id.user_card_layout).getVisibility());
        // Applying from the offers page finishes that page, so returning to it later reloads it.
        Activity apply = tap(offers, R.id.user_create_btn);
        assertTrue(offers.isFinishing());
        type(apply, R.id.real_name, "张三");
        type(apply, R.id.real_name_spel, "ZHANG SAN");
        submit(apply);

        // Reopening the offers from the hospital screen now shows the held card in place of the
        // apply button.
        offers = tap(hospital, R.id.ll_sale);
        assertEquals(View.VISIBLE, offers.findViewById(R.id.user_card_layout).getVisibility());
        assertEquals(View.GONE, offers.findViewById(R.id.user_create_btn).getVisibility());
        assertEquals("ZHANG SAN", text(offers, R.id.user_name_tv));
        assertEquals(heldCard("demo-token").getString("displayNumber"), text(offers, R.id.card_num_tv));
    }

    /** "My card", opened from home's drawer. */
    private Activity myCard() {
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        // Clears activities that home queued when it launched, so tap returns the screen that the
        // drawer item starts.
        shadowOf(home).clearNextStartedActivities();
        Activity card = tap(home, R.id.main_slidingmenu_valmevex_layout);
        AppDriver.settle(1000);
        return card;
    }

    /** Taps the card screen's tab and lets the pager draw until it has scrolled there. */
    private static void tab(Activity card, int index) {
        ((ViewGroup) ((ViewGroup) card.findViewById(R.id.pager_title)).getChildAt(0)).getChildAt(index).performClick();
        // The click scrolls the pager; drawing the whole window once onto a 1×1 bitmap runs the
        // draw pass the scroll needs to finish, and the settle after it lets the new page's
        // content load.
        AppDriver.settle(1500);
        card.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        AppDriver.settle(300);
    }

    /** The card screen shows view above the benefits' tabs, not under them. */
    private static void assertAboveTheBenefits(Activity card, int view) {
        int[] shown = new int[2];
        int[] tabs = new int[2];
        card.findViewById(view).getLocationInWindow(shown);
        card.findViewById(R.id.pager_title).getLocationInWindow(tabs);
        // The check needs both a nonzero height (bottom > top) and a bottom edge at or above the
        // top of the tab strip.
        int bottom = shown[1] + card.findViewById(view).getHeight();
        assertTrue(bottom + " > " + tabs[1], bottom > shown[1] && bottom <= tabs[1]);
    }

    /**
     * The wheel index counts years from 1900, e.g. 85 for 1985; only the year wheel is set before
     * confirming.
     */
    private static void pickBirthYear(Activity apply, int yearsAfter1900) {
        apply.findViewById(R.id.birthday_tv).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.year)).setCurrentItem(yearsAfter1900);
        date.findViewById(R.id.btn_confirm).performClick();
    }

    private static void submit(Activity apply) {
        apply.findViewById(R.id.commit_btn).performClick();
        // Polls at most 100 times, 50 ms each, so up to 5 s, and stops as soon as the apply screen
        // finishes after a successful send.
        for (int i = 0; i < 100 && !apply.isFinishing(); i++) {
            AppDriver.settle(50);
        }
        assertTrue(apply.isFinishing());
    }

    /** The card the server holds for the user of this token. */
    private JSONObject heldCard(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/card").openConnection();
        // The server picks the user by the bearer token, so this reads whichever user's card the
        // token belongs to.
        c.setRequestProperty("Authorization", "Bearer " + token);
        // The \A delimiter makes Scanner return the whole body as one token; the card is the
        // body's "data" object.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }
}
