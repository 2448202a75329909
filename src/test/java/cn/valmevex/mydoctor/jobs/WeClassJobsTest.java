/*
 * Tests walk the class screens, from the home drawer through the category list and replay player
 * to the group chat, group management and group settings, against the local API server that
 * AppDriver.startApp returns. Logging in with different phone numbers switches the acting user,
 * and role() reads the server's member list so each action is checked on the server as well as on
 * screen. The media player shadow reports 65000 ms for every source, which sets the player's full
 * time. replay() opens a class from a new review screen, and tap() clicks by visible text, sending
 * list rows through their list view.
 */
package cn.valmevex.mydoctor.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.weclass.AdminAddActivity;
import cn.valmevex.mydoctor.activity.weclass.WeClassReviewActivity;
import cn.valmevex.mydoctor.easemob.activity.ChatActivity;
import cn.valmevex.mydoctor.easemob.domain.UserGroupNotice;
import cn.valmevex.mydoctor.easemob.utils.CommonUtils;
import localapi.ApiServer;

/**
 * Classes: past classes by category, the replay with its player and group chat,
 * joining, group management and group settings (the detail a push opens: AppointmentsMessagesJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h1600dp")
public class WeClassJobsTest {

    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration of 65000 ms, which is 65 s and shows as 01:05, and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @After
    public void stop() {
        server.stop();
        AppDriver.newProcess();
    }

    @Test
    public void drawerListsPastClassesByCategoryAndARowOpensItsReplay() {
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        // Activities queued while home was launched are dropped, so the next started activity is
        // the one the drawer tap opens.
        shadowOf(home).clearNextStartedActivities();
        click(home, R.id.main_slidingmenu_weclass_layout);
        Activity review = AppDriver.next(home);
        AppDriver.settle(500);
        List<String> texts = texts(review);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("心血管健康", "育儿", "高血压的日常管理")));
        // The class named 心律失常答疑 must not be listed.
        assertFalse(texts.contains("心律失常答疑"));
        tap(review, "育儿");
        AppDriver.settle(500);
        tap(review, "宝宝发烧怎么办");
        // The row opens its replay with the class id passed in the wktId extra.
        assertEquals("@w2", shadowOf(review).getNextStartedActivity().getStringExtra("wktId"));
    }

    @Test
    public void replayPlaysWithPositionAndWaveformShowsQuestionsAndOpensTheGroupChat() {
        AppDriver.login("13800000000");
        Activity media = replay("心血管健康", "高血压的日常管理");
        List<String> texts = texts(media);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("问答", "目录", "血压多高需要吃药？", "进入群聊")));

        click(media, R.id.weclass_review_play);
        // Playing first shows a confirmation dialog, and its right button goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(3000);
        SeekBar seek = (SeekBar) media.findViewById(R.id.weclass_review_seekbar);
        assertEquals("01:05", ((TextView) media.findViewById(R.id.weclass_review_full_time)).getText().toString());
        // After 3000 ms of pumped time, playback must have advanced at least 2000 ms.
        assertTrue(seek.getProgress() >= 2000);
        // The current time shows whole seconds; for example, a progress of 2999 ms becomes 2 and
        // is shown as 00:02.
        assertEquals(DateUtils.formatElapsedTime(seek.getProgress() / 1000),
                ((TextView) media.findViewById(R.id.weclass_review_currenttime)).getText().toString());
        // The player fragment's private visualizer is read through reflection so the test can feed
        // it a waveform.
        Visualizer visualizer = ReflectionHelpers.getField(
                ((FragmentActivity) media).getSupportFragmentManager().findFragmentByTag("MediaPlayer"), "mVisualizer");
        ShadowVisualizer capture = Shadow.extract(visualizer);
        capture.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Every sample is (byte) 200, which is -56 as a signed byte, so the drawing has a
                // fixed wave to draw.
                Arrays.fill(waveform, (byte) 200);
                return Visualizer.SUCCESS;
            }
        });
        capture.triggerDataCapture();
        View wave = media.findViewById(R.id.visualizer_view);
        // createBitmap rejects a zero width or height, so the waveform view must already be laid
        // out, which the tall screen qualifier allows.
        Canvas canvas = new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888));
        wave.draw(canvas);
        assertEquals(127, ((ShadowCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount());

        Activity chat = open(media, R.id.btn_join);
        assertTrue(texts(chat).toString(), texts(chat).containsAll(Arrays.asList("心血管健康课堂群", "群公告", "每周一晚八点上课。")));
        ((TextView) chat.findViewById(R.id.et_message)).setText("今晚有回放吗？");
        click(chat, R.id.btn_send);
        AppDriver.settle(300);
        // The sent message appears with the sender's chat id.
        assertTrue(texts(chat).containsAll(Arrays.asList("hxu1", "今晚有回放吗？")));
    }

    @Test
    public void theReplaysPlayButtonTakesTapsOnceTheAudioIsReady() {
        AppDriver.login("13800000000");
        Activity media = replay("心血管健康", "高血压的日常管理");
        click(media, R.id.weclass_review_play);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(1000);
        assertTrue(media.findViewById(R.id.weclass_review_play).isClickable());
    }

    @Test
    public void joiningOpensTheChatAMemberGetsTheChatAndAStaleJoinIsToldAlreadyIn() throws Exception {
        AppDriver.login("13800000000");
        // The stale screen is opened before joining, and it keeps showing the join button after
        // the user has joined.
        Activity stale = replay("育儿", "宝宝发烧怎么办");
        Activity media = replay("育儿", "宝宝发烧怎么办");
        assertTrue(texts(media).contains("加入微课堂"));
        assertTrue(open(media, R.id.btn_join) instanceof ChatActivity);
        assertEquals("MEMBER", role("@g2", "@u1"));
        // For a member, tapping join again goes straight to the chat.
        assertTrue(open(media, R.id.btn_join) instanceof ChatActivity);
        // The stale screen still tries to join, and the user is told they are already in the
        // group.
        click(stale, R.id.btn_join);
        AppDriver.settle(500);
        assertEquals("您已加入该群", ShadowToast.getTextOfLatestToast());

        // A second user joins a different group in the same way.
        AppDriver.login("13800000003");
        Activity amy = replay("心血管健康", "高血压的日常管理");
        assertTrue(open(amy, R.id.btn_join) instanceof ChatActivity);
        assertEquals("MEMBER", role("@g1", "@u3"));
    }

    @Test
    public void adminsAreRemovedAndAddedAndAMemberRemovedToTheBlacklist() throws Exception {
        AppDriver.login("13800000000");
        Activity chat = open(replay("心血管健康", "高血压的日常管理"), R.id.btn_join);
        // The chat's left title button opens group management.
        Activity manage = open(chat, R.id.nav_btn_left_label);
        Activity admins = open(manage, R.id.ll_group_admin_setting);
        assertTrue(texts(admins).containsAll(Arrays.asList("课堂助理", "演示用户")));
        // The right title button switches to edit mode, where the current user's own entry is
        // hidden.
        click(admins, R.id.nav_btn_right_label);
        assertFalse(texts(admins).toString(), texts(admins).contains("演示用户"));
        tap(admins, "课堂助理");
        click(admins, R.id.nav_btn_right_label);
        // The right button confirms removing the selected admin, who stays in the group as a plain
        // member.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(500);
        assertFalse(texts(admins).contains("课堂助理"));
        assertEquals("MEMBER", role("@g1", "@u2"));

        click(admins, R.id.ll_add_admin);
        // The intent is peeked before next() takes it, because it is needed to hand the add
        // screen's result back.
        Intent addIntent = shadowOf(admins).peekNextStartedActivity();
        Activity add = AppDriver.next(admins);
        assertTrue(add instanceof AdminAddActivity);
        tap(add, "Amy");
        click(add, R.id.nav_btn_right_label);
        AppDriver.settle(500);
        assertTrue(add.isFinishing());
        // The add screen's result is delivered to the admin list by hand, which makes the list
        // reload and show the new admin.
        shadowOf(admins).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        AppDriver.settle(500);
        assertTrue(texts(admins).contains("Amy"));
        assertEquals("ADMIN", role("@g1", "@u3"));

        Activity members = open(manage, R.id.ll_group_mute_member);
        click(members, R.id.nav_btn_right_label);
        tap(members, "课堂助理");
        click(members, R.id.nav_btn_right_label);
        // The blacklist option in the dialog is ticked before confirming, so the removed member
        // cannot join again.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同时将其加入黑名单");
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(500);
        assertFalse(texts(members).contains("课堂助理"));
        // null means the user is no longer in the group at all.
        assertNull(role("@g1", "@u2"));

        AppDriver.login("13800000002");
        Activity removed = replay("心血管健康", "高血压的日常管理");
        click(removed, R.id.btn_join);
        AppDriver.settle(500);
        assertEquals("加入失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removingAnAdminHidesThePleaseWaitDialog() throws Exception {
        AppDriver.login("13800000000");
        Activity chat = open(replay("心血管健康", "高血压的日常管理"), R.id.btn_join);
        Activity admins = open(open(chat, R.id.nav_btn_left_label), R.id.ll_group_admin_setting);
        click(admins, R.id.nav_btn_right_label);
        tap(admins, "课堂助理");
        click(admins, R.id.nav_btn_right_label);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_right).performClick();
        AppDriver.settle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsTurnDoNotDisturbOnAndOffAndLeavingClosesChatAndClass() throws Exception {
        AppDriver.login("13800000000");
        Activity media = replay("心血管健康", "高血压的日常管理");
        click(media, R.id.btn_join);
        // The chat intent is kept so the chat's result can later be handed back to the replay.
        Intent chatIntent = shadowOf(media).peekNextStartedActivity();
        Activity chat = AppDriver.next(media);
        Activity settings = open(chat, R.id.nav_btn_right_label);
        ImageView icon = (ImageView) settings.findViewById(R.id.ivDoNotDisturb);
        UserGroupNotice notice = new UserGroupNotice();
        notice.userID = "@u1";
        // Do-not-disturb is stored per user and per chat group id, so this key reads the stored
        // setting.
        notice.groupID = "hxg1";
        click(settings, R.id.llDoNotDisturb);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_open_real, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(CommonUtils.getUserGroupNotice(notice).hasOpenDoNotDisturb);
        click(settings, R.id.llDoNotDisturb);
        assertEquals(R.drawable.icon_close_real, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(CommonUtils.getUserGroupNotice(notice).hasOpenDoNotDisturb);

        click(settings, R.id.btnLogout);
        AppDriver.settle(500);
        assertEquals("已退出该群", ShadowToast.getTextOfLatestToast());
        assertNull(role("@g1", "@u1"));
        assertTrue(settings.isFinishing() && chat.isFinishing());
        // Delivering the chat's result makes the replay screen finish too.
        shadowOf(media).receiveResult(chatIntent, shadowOf(chat).getResultCode(), null);
        assertTrue(media.isFinishing());
    }

    /** The replay of a class as its category's list opens it. */
    private Activity replay(String category, String name) {
        // Each call starts its own review screen, so two calls give two separate replay screens.
        Activity review = AppDriver.launch(new Intent(app, WeClassReviewActivity.class));
        tap(review, category);
        AppDriver.settle(300);
        tap(review, name);
        return AppDriver.next(review);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppDriver.settle(200);
    }

    /** Taps the view and brings up the screen it opens. */
    private static Activity open(Activity from, int id) {
        // This does not pump time before taking the started screen.
        from.findViewById(id).performClick();
        return AppDriver.next(from);
    }

    /** The user's role in the group as the server holds it; null when not a member. */
    private String role(String group, String userId) throws Exception {
        URL url = new URL(server.baseUrl() + "/wkt/group/" + group + "/members");
        // The \A delimiter makes Scanner return the whole response in one token, which is then
        // parsed as JSON.
        JSONArray members = new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("data");
        for (int i = 0; i < members.length(); i++) {
            if (userId.equals(members.getJSONObject(i).getString("userId"))) {
                return members.getJSONObject(i).getString("role");
            }
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    private static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text as a user does: a list row through its list, else the nearest clickable view. */
    private static void tap(View root, String text) {
        View view = AppDriver.shown(root, text);
        assertNotNull(text + " is not on screen", view);
        // The walk goes up from the text's view. A list parent means the view is a row, so the
        // list fires its item click with the row's position and id; otherwise the first view along
        // the way with a click listener is clicked.
        for (ViewParent parent = view.getParent(); ; view = (View) parent, parent = parent.getParent()) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
        }
        AppDriver.settle(200);
    }
}
