/*
 * Drives the account screens end to end under Robolectric against a local ApiServer. Each test
 * launches home, opens a screen from its drawer, types and clicks, then waits with until for a
 * toast, label or finish. It then checks both what the app stored and what the server holds.
 * Third-party accounts are seeded as shared preferences, texted codes are read back from the
 * server, and an incoming text is faked as an SMS_RECEIVED broadcast. The home field is set by
 * drawer, and later taps on home rely on it.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.tap;
import static cn.valmevex.mydoctor.AppDriver.text;
import static cn.valmevex.mydoctor.AppDriver.toast;
import static cn.valmevex.mydoctor.AppDriver.type;
import static cn.valmevex.mydoctor.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.framework.JSON;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.PrefUtils;
import cn.valmevex.mydoctor.utils.UserUtils;
import cn.valmevex.mydoctor.view.time.WheelView;

import com.easemob.chat.EMChatManager;

import localapi.ApiServer;

/**
 * Account: register, log in and out, third-party login and linking, passwords, profile
 * and phone, from home's drawer against the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Returned by AppDriver.startApp; tests build request URLs and read texted codes from it, and
     * stop shuts it down.
     */
    private ApiServer server;
    private Application app;
    /**
     * Set only by drawer; tests that go back to home's drawer after a login tap the activity
     * launched there.
     */
    private Activity home;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        // Stored before any activity starts, so home reads the same flag in every test.
        PrefUtils.saveBooleanData(app, HomeActivity.FIRST_TIME_OPEN_APP, true);
        // Signs the chat client out up front, so the chat checks in the login test start from no
        // current user.
        UserUtils.logoutHX();
    }

    @After
    public void stop() {
        // Removing the stored user and chat login here keeps one test's session from reaching the
        // next.
        UserUtils.cleanUser();
        UserUtils.logoutHX();
        server.stop();
    }

    @Test
    public void registerRefusesAUsedNumberAndAWrongCodeThenTheTextedCodeSignsTheUserIn() throws Exception {
        // While signed out, the drawer's user entry opens login, and register is reached from
        // there.
        Activity register = tap(drawer(R.id.main_slidingmenu_user_layout), R.id.tv_register);
        type(register, R.id.et_phoneNumber, "13800000000");
        register.findViewById(R.id.btn_getVercode).performClick();
        // A number the server already knows gets a warning, and the next check shows that no code
        // was texted to it.
        until(() -> app.getString(R.string.register_phone_used).equals(text(register, R.id.tv_warn)));
        assertNull(server.lastSmsCode("13800000000"));

        type(register, R.id.et_phoneNumber, "13900000001");
        register.findViewById(R.id.btn_getVercode).performClick();
        // Polls the server until it has recorded a code for this number, then reads that code back
        // as the user would read the text.
        until(() -> server.lastSmsCode("13900000001") != null);
        String code = server.lastSmsCode("13900000001");
        // Types a code sure to differ from the real one: if the server sent 1234, 4321 is typed,
        // otherwise 1234.
        type(register, R.id.et_vercode, code.equals("1234") ? "4321" : "1234");
        type(register, R.id.et_pwd, "abc123");
        register.findViewById(R.id.btn_next).performClick();
        until(() -> "wrong verification code".equals(toast()));

        // A fake incoming text containing the real code. The app's SMS listener must pick the code
        // out and fill the code field, as the check two lines down shows.
        app.sendBroadcast(sms("您的验证码是" + code + "，请勿泄露。"));
        AppDriver.settle(100);
        assertEquals(code, text(register, R.id.et_vercode));
        register.findViewById(R.id.btn_next).performClick();
        // With the right code the user is registered and signed in, ending on a fresh home whose
        // drawer shows the phone as the user name.
        Activity newHome = AppDriver.next(register);
        assertTrue(newHome instanceof HomeActivity);
        assertTrue(UserUtils.getYGUserJson().contains("13900000001"));
        assertEquals("13900000001", text(newHome, R.id.main_slidingmenu_username));
    }

    @Test
    public void loginRefusesAWrongPasswordStartsTheChatAndLogoutClearsBoth() throws Exception {
        Activity login = drawer(R.id.main_slidingmenu_user_layout);
        logIn(login, "13800000000", "654321");
        until(() -> "wrong account or password".equals(toast()));
        // A refused login must leave no user in the application object.
        assertNull(ValmevexApplication.getApplication().getYgUser());

        logIn(login, "13800000000", "123456");
        // The login screen finishes only after a successful sign-in, and the stored user JSON then
        // holds the session token.
        until(login::isFinishing);
        assertEquals("@u1", ValmevexApplication.getApplication().getYgUser().id);
        assertTrue(UserUtils.getYGUserJson().contains("demo-token"));
        // The chat login follows the app login asynchronously, so it is polled rather than checked
        // once.
        until(() -> "hxu1".equals(EMChatManager.getInstance().getCurrentUser()));

        // Logout clears three places: the in-memory user, the stored JSON (left as an empty
        // string, not null), and the chat session.
        tap(home, R.id.main_slidingmenu_setting_layout).findViewById(R.id.btn_setting_logout).performClick();
        assertNull(ValmevexApplication.getApplication().getYgUser());
        assertEquals("", UserUtils.getYGUserJson());
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void qqLoginThenLinkWeiboAndUnlinkQq() throws Exception {
        // Seeds signed-in accounts on two platforms before any click, so the app finds them when
        // the buttons are tapped.
        platform("QQ", "qq-9", "小企鹅", "f");
        platform("SinaWeibo", "wb-9", "微博友", "m");
        Activity login = drawer(R.id.main_slidingmenu_user_layout);
        login.findViewById(R.id.btn_qq).performClick();
        until(login::isFinishing);
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        assertEquals("小企鹅", user.nickName);
        // The platform's gender "f" arrives as gender false.
        assertFalse(user.gender);

        // Once signed in, the same drawer entry opens the profile screen, and its other-accounts
        // row opens the links screen.
        Activity links = tap(tap(home, R.id.main_slidingmenu_user_layout), R.id.ll_other_account);
        // The bind label marks a linked platform; the login just made linked the first account.
        assertEquals(app.getString(R.string.bind), text(links, R.id.tv_logo_q_q));
        links.findViewById(R.id.ll_sina_weibo).performClick();
        until(() -> app.getString(R.string.bind).equals(text(links, R.id.tv_logo_sina_weibo)));
        links.findViewById(R.id.ll_q_q).performClick();
        // Unlinking asks for confirmation, and the dialog's right-hand button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        until(() -> app.getString(R.string.not_bind).equals(text(links, R.id.tv_logo_q_q)));
        // Reads the links back from the server with the user's token: the second platform is
        // present and the first is gone.
        String passports = new JSONObject(get("/user", user.token)).getJSONObject("data").getJSONArray("passports").toString();
        assertTrue(passports.contains("wb-9"));
        assertFalse(passports.contains("qq-9"));
    }

    @Test
    public void thirdPartyFailuresAreShownAndLeaveTheLinksAsTheyWere() throws Exception {
        Activity login = drawer(R.id.main_slidingmenu_user_layout);
        // No package for this platform is installed, so the app shows a toast instead of signing
        // in.
        login.findViewById(R.id.btn_weixin).performClick();
        AppDriver.settle(200);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.weixin_not_installed)));
        assertNull(ValmevexApplication.getApplication().getYgUser());

        // Signs in through the server directly, so the links screen is reached without the login
        // screen.
        signIn("{\"login\": \"13800000000\", \"password\": \"123456\"}");
        Activity links = tap(tap(home, R.id.main_slidingmenu_user_layout), R.id.ll_other_account);
        links.findViewById(R.id.ll_we_chat).performClick();
        assertEquals(app.getString(R.string.we_chat_uninstall), toast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Installing the package lets the link attempt reach the server. The account there belongs
        // to another user, so linking is refused and the label stays unbound.
        shadowOf(app.getPackageManager()).installPackage(wechat);
        platform("Wechat", "wx-amy", "Amy", "f");
        links.findViewById(R.id.ll_we_chat).performClick();
        until(() -> "account bound to another user".equals(toast()));
        assertEquals(app.getString(R.string.not_bind), text(links, R.id.tv_logo_we_chat));
    }

    @Test
    public void aTypedAccountStaysAfterAVisitToRegister() throws Exception {
        Activity login = drawer(R.id.main_slidingmenu_user_layout);
        type(login, R.id.et_account, "13800000000");
        tap(login, R.id.tv_register);
        // comeBack returns to login after the visit to register; the typed account must survive
        // that round trip.
        AppDriver.comeBack(login);
        assertEquals("13800000000", text(login, R.id.et_account));
    }

    @Test
    public void forgottenPasswordIsResetByCodeAndChangedWithTheOldOne() throws Exception {
        Activity forget = tap(drawer(R.id.main_slidingmenu_user_layout), R.id.tv_forgetpwd);
        type(forget, R.id.edittext_forgetpwd_phone, "13800000002");
        forget.findViewById(R.id.button_forgetpwd_get_code).performClick();
        until(() -> server.lastSmsCode("13800000002") != null);
        type(forget, R.id.edittext_forgetpwd_vercode, server.lastSmsCode("13800000002"));
        // With the texted code, the next screen opens and asks for the new password twice.
        Activity complete = tap(forget, R.id.button_forgetpwd_next);
        type(complete, R.id.edittext_forgetpwd_pwd1, "newpw123");
        type(complete, R.id.edittext_forgetpwd_pwd2, "newpw123");
        // Completing the reset lands on login with the phone already filled in.
        Activity login = tap(complete, R.id.button_forgetpwd_complete);
        assertEquals("13800000002", text(login, R.id.et_account));
        // The password from before the reset now fails, and the new one succeeds.
        logIn(login, "13800000002", "123456");
        until(() -> "wrong account or password".equals(toast()));
        logIn(login, "13800000002", "newpw123");
        until(login::isFinishing);

        // The change screen needs the current password: the pre-reset one is refused and the one
        // just set is accepted.
        Activity change = tap(tap(home, R.id.main_slidingmenu_user_layout), R.id.ll_change_pwd);
        type(change, R.id.edittext_changepwd_oldPwd, "123456");
        type(change, R.id.edittext_changepwd_newPwd, "pw654321");
        type(change, R.id.edittext_changepwd_confirmPwd, "pw654321");
        change.findViewById(R.id.button_changepwd_confirm).performClick();
        until(() -> "wrong password".equals(toast()));
        type(change, R.id.edittext_changepwd_oldPwd, "newpw123");
        change.findViewById(R.id.button_changepwd_confirm).performClick();
        until(change::isFinishing);
        // signInStatus asks the server directly and gets 400 for the replaced password and 200 for
        // the new one.
        assertEquals(400, signInStatus("13800000002", "newpw123"));
        assertEquals(200, signInStatus("13800000002", "pw654321"));
    }

    @Test
    public void getCodeIsLockedWhileTheCodeThatNextSentCountsDown() throws Exception {
        Activity forget = tap(drawer(R.id.main_slidingmenu_user_layout), R.id.tv_forgetpwd);
        type(forget, R.id.edittext_forgetpwd_phone, "13800000002");
        type(forget, R.id.edittext_forgetpwd_vercode, "1234");
        // Tapping next with a guessed code still makes the server text a code. From then on the
        // get-code button stays disabled.
        forget.findViewById(R.id.button_forgetpwd_next).performClick();
        until(() -> server.lastSmsCode("13800000002") != null);
        assertFalse(forget.findViewById(R.id.button_forgetpwd_get_code).isEnabled());
    }

    @Test
    public void profileTakesANewAvatarNicknameGenderAndBirthday() throws Exception {
        // Signs in through the server and stores the user; the token is kept for reading the
        // profile back.
        String token = signIn("{\"login\": \"13800000000\", \"password\": \"123456\"}").token;
        // When signed in, the drawer's user entry opens the profile screen instead of login.
        Activity info = drawer(R.id.main_slidingmenu_user_layout);
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 40 by 40 single-colour bitmap, written as PNG to the cache, is the photo the picker
        // returns below.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        OutputStream out = new FileOutputStream(picked);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.example.gallery";
        cropper.activityInfo.name = "com.example.gallery.Crop";
        // One activity is registered for the image crop intent, so the app can start cropping
        // without a chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);

        info.findViewById(R.id.ll_avatar).performClick();
        AppDriver.settle(300);
        // This choice in the avatar dialog starts the picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_fg).performClick();
        ShadowActivity screen = shadowOf(info);
        // The first result answers the picker with the PNG's file URI. The app then starts the
        // crop activity, which is answered next with the bitmap in the data extra.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picked), "image/png"));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The upload is asynchronous, so the server profile is polled until its avatar points
        // under /files/user/.
        until(() -> get("/user", token).contains("/files/user/"));
        String avatar = new JSONObject(get("/user", token)).getJSONObject("data").getString("avatar");
        assertEquals(avatar, ValmevexApplication.getApplication().getYgUser().avatar);
        // The uploaded file is served back with the PNG content type.
        assertEquals("image/png", new URL(avatar).openConnection().getContentType());
        ResolveInfo other = new ResolveInfo(); // with two croppers, the chooser is put away
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.photos";
        other.activityInfo.name = "com.example.photos.Crop";
        cropper.activityInfo.applicationInfo = other.activityInfo.applicationInfo = new ApplicationInfo();
        // With two activities matching the crop intent, a chooser dialog appears. Cancelling it
        // must leave no content URIs deleted.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), other);
        info.findViewById(R.id.ll_avatar).performClick();
        AppDriver.settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_fg).performClick();
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setDataAndType(Uri.fromFile(picked), "image/png"));
        ShadowDialog.getLatestDialog().cancel();
        AppDriver.settle(100);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().isEmpty());

        Activity name = tap(info, R.id.ll_nick_name);
        // The left nav button leaves the nickname screen without saving.
        name.findViewById(R.id.nav_btn_left).performClick();
        assertTrue(name.isFinishing());
        name = tap(info, R.id.ll_nick_name);
        type(name, R.id.nickname, "新名字");
        // The right label saves; the screen finishes once the server accepts, and the server
        // profile then holds the new name.
        name.findViewById(R.id.nav_btn_right_label).performClick();
        until(name::isFinishing);
        assertTrue(get("/user", token).contains("\"nickName\":\"新名字\""));

        info.findViewById(R.id.ll_gender).performClick();
        // The first choice in the gender dialog is female, which the label shows and the server
        // stores as gender false.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_choose1).performClick();
        until(() -> app.getString(R.string.female).equals(text(info, R.id.tv_gender_value)));
        info.findViewById(R.id.ll_birthday).performClick();
        // The year wheel is set by index; index 85 must produce the year in the birthday the next
        // checks expect on screen and on the server.
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.year)).setCurrentItem(85);
        date.findViewById(R.id.btn_confirm).performClick();
        until(() -> "1985-01-01".equals(text(info, R.id.tv_birthday_value)));
        String saved = get("/user", token);
        assertTrue(saved.contains("\"gender\":false"));
        assertTrue(saved.contains("\"birthday\":\"1985-01-01"));
    }

    @Test
    public void aPhoneIsBoundWithItsCodeAndThenChanged() throws Exception {
        // Signs in through a platform account, so the user starts with no phone bound.
        String token = signIn("{\"provider\": \"qq\", \"identifier\": \"qq-7\", \"user\": {\"nickName\": \"Q\"}}").token;
        Activity info = drawer(R.id.main_slidingmenu_user_layout);
        assertEquals(app.getString(R.string.no_bind), text(info, R.id.tv_phone_num_value));
        Activity bind = tap(info, R.id.ll_phone_num);
        type(bind, R.id.bp_phoneNum_et, "13900000007");
        bind.findViewById(R.id.bp_getvercode_btn).performClick();
        until(() -> server.lastSmsCode("13900000007") != null);
        type(bind, R.id.bp_verification_et, server.lastSmsCode("13900000007"));
        type(bind, R.id.bp_setpwd_et, "abc123");
        // Binding takes the texted code and a password, after which that phone and password sign
        // in.
        bind.findViewById(R.id.bp_nextstep_btn).performClick();
        until(bind::isFinishing);
        assertEquals(200, signInStatus("13900000007", "abc123"));

        info = tap(home, R.id.main_slidingmenu_user_layout);
        // The profile masks all but the last four digits: an 11-digit number shows seven stars,
        // then 0007.
        assertEquals("*******0007", text(info, R.id.tv_phone_num_value));
        Activity change = tap(info, R.id.ll_phone_num);
        type(change, R.id.bp_phoneNum_et, "13800000000");
        change.findViewById(R.id.bp_getvercode_btn).performClick();
        // A number already held by another account gets a warning instead of a code.
        until(() -> app.getString(R.string.phoneExisted).equals(text(change, R.id.warn_tv)));
        type(change, R.id.bp_phoneNum_et, "13900000008");
        change.findViewById(R.id.bp_getvercode_btn).performClick();
        until(() -> server.lastSmsCode("13900000008") != null);
        type(change, R.id.bp_verification_et, server.lastSmsCode("13900000008"));
        change.findViewById(R.id.bp_nextstep_btn).performClick();
        until(change::isFinishing);
        assertTrue(get("/user", token).contains("\"phoneNumber\":\"13900000008\""));
        // The changed phone keeps the password set at binding.
        assertEquals(200, signInStatus("13900000008", "abc123"));
    }

    @Test
    public void theBindCodeGoesToTheCheckedNumberWhenTheFieldChangesMeanwhile() throws Exception {
        signIn("{\"provider\": \"qq\", \"identifier\": \"qq-7\", \"user\": {\"nickName\": \"Q\"}}");
        Activity bind = tap(drawer(R.id.main_slidingmenu_user_layout), R.id.ll_phone_num);
        type(bind, R.id.bp_phoneNum_et, "13900000007");
        bind.findViewById(R.id.bp_getvercode_btn).performClick();
        // The field is edited while the check of the first number is still running. The code must
        // go to the number that was checked, and none to the edited one.
        type(bind, R.id.bp_phoneNum_et, "1390000000");
        until(() -> server.lastSmsCode("13900000007") != null);
        assertNull(server.lastSmsCode("1390000000"));
    }

    /** The screen that home's drawer entry opens. */
    private Activity drawer(int entry) {
        // Launches a fresh home and keeps it in the home field for later taps.
        home = AppDriver.launch(new Intent(app, HomeActivity.class));
        return tap(home, entry);
    }

    /**
     * Callers wait for the resulting toast or finish themselves.
     */
    private static void logIn(Activity login, String phone, String password) {
        type(login, R.id.et_account, phone);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** A platform account signed in on the device, as the ShareSDK stand-in reads it. */
    private void platform(String name, String id, String nick, String gender) {
        // Writes the id, a tok- token, an expiry, the nickname and the gender under a preferences
        // file named sharesdk_ plus the platform name.
        app.getSharedPreferences("sharesdk_" + name, 0).edit().putString("userId", id).putString("token", "tok-" + id)
                .putLong("expiresTime", 1900000000000L).putString("userName", nick).putString("userGender", gender).apply();
    }

    /** The user the server signs in, stored as the app stores it. */
    private YGUser signIn(String body) throws Exception {
        // Posts the JSON body to the sign-in endpoint and parses the reply with JSON.parse into
        // the user model. Saving it makes the app treat that user as signed in.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/auth/local/signin").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // The \A delimiter makes next() return the whole body as one token.
        YGUser user = (YGUser) JSON.parse(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        UserUtils.saveUser(user);
        return user;
    }

    private int signInStatus(String phone, String password) throws Exception {
        // The credentials go in the query string of a POST with no body. Only the status is read,
        // and getResponseCode reports 400 rather than throwing as getInputStream would.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/auth/local/signin?login=" + phone + "&password=" + password).openConnection();
        c.setRequestMethod("POST");
        return c.getResponseCode();
    }

    private String get(String path, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            if (token != null) {
                // Set only when a token is given; otherwise the request carries no Authorization
                // header.
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            // Checked failures become AssertionError, so get can be called inside until's lambdas.
            throw new AssertionError(e);
        }
    }

    /** The SMS_RECEIVED broadcast of a text in one GSM deliver PDU (UCS-2). */
    private static Intent sms(String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Fixed header bytes come first, then one length byte, then the text.
        pdu.write(new byte[] {0x00, 0x04, 0x04, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x08,
                0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        byte[] text = body.getBytes("UTF-16BE");
        // The length byte is the UTF-16BE byte count, two per character, so a 16-character body
        // gives 32. write(int) keeps only the low 8 bits, so the body has to stay within 127
        // characters.
        pdu.write(text.length);
        pdu.write(text);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // pdus and format are the extras of the platform's SMS_RECEIVED broadcast, which the app's
        // receiver reads.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
