/*
 * Robolectric tests that drive the app end to end against a local API server, covering hospital
 * detail and the screens it opens, the hospital map, the search screen and the hospital list. Each
 * test starts from a fresh app and server in start and stops both in stop, so no state carries
 * between tests except what a test writes itself. Screens are opened with launch or reached by
 * clicking and then fetching the next started activity. Asynchronous loads are given a fixed
 * number of milliseconds through settle before the visible texts are checked.
 */
package cn.valmevex.mydoctor.jobs;

import static cn.valmevex.mydoctor.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.valmevex.mydoctor.AppDriver;
import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.CommentListActivity;
import cn.valmevex.mydoctor.activity.HomeActivity;
import cn.valmevex.mydoctor.activity.HosValmevexCardActivity;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.activity.HospitalInsurancePlanListActivity;
import cn.valmevex.mydoctor.activity.HospitalLocationActivity;
import cn.valmevex.mydoctor.activity.InsureDetailActivity;
import cn.valmevex.mydoctor.activity.SearchActivity;
import cn.valmevex.mydoctor.activity.SearchHospitalActivity;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.model.HistoryWords;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.utils.tools.DbHelper;
import localapi.ApiServer;

/** Hospitals and search: hospital detail and its parts, its location, the search screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class HospitalSearchJobsTest {

    private ApiServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        // The server must be running before any screen is launched, because screens load their
        // data from it during settle.
        server = AppDriver.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        // Stops the server and resets the process so the next test's startApp begins with no
        // leftover screens or stored user.
        server.stop();
        AppDriver.newProcess();
    }

    private static List<String> texts(Activity a) {
        // Collects the texts under the decor view, so dialogs or popups in other windows are not
        // included.
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    /**
     * Clicks the first view showing text. If that view has no click listener, the click is sent to
     * its nearest ancestor that has one, such as a list row holding the label. An empty match
     * throws from get(0).
     */
    private static void tapText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View tapped = found.get(0);
        while (!tapped.hasOnClickListeners()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
    }

    private Activity home() {
        Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
        // 1200 ms gives the home screen time to load its hospital entries before a test looks for
        // them.
        AppDriver.settle(1200);
        return home;
    }

    /** Opened as a doctor's page opens it: with a hospital that holds only its id and short name. */
    private Activity renai() {
        // Only the id and short name are set, so the detail screen has to fetch the full hospital
        // from the server by id before showing address, map and phone.
        YGHospital partial = new YGHospital();
        partial.id = "@h2";
        partial.shortName = "仁爱医院";
        Activity detail = AppDriver.launch(new Intent(app, HospitalDetailActivity.class).putExtra("hospital", partial));
        AppDriver.settle(400);
        return detail;
    }

    @Test
    public void hospitalDetailFromHomeShowsTheHospitalAndOpensItsParts() {
        Activity home = home();
        tapText(home.getWindow().getDecorView(), "和睦");
        Activity detail = AppDriver.next(home);
        List<String> t = texts(detail);
        // A single assertion checks the name, department count, card offer, both insurance plans
        // and an existing comment, so one missing text fails the test and prints the full list.
        assertTrue(t.toString(), t.contains("北京和睦国际诊所") && t.contains("2 departments") && t.contains("持卡会员首诊九折")
                && t.contains("平安 e 生保") && t.contains("平安安心住院") && t.contains("环境好，不用排队。"));
        // The hospital has two pages in its view pager.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.view_pager)).getAdapter().getCount());

        detail.findViewById(R.id.ll_btn).performClick();
        Activity plans = AppDriver.next(detail);
        assertTrue(plans instanceof HospitalInsurancePlanListActivity);
        AppDriver.settle(400);
        assertTrue(texts(plans).contains("80% covered"));
        ((ViewGroup) detail.findViewById(R.id.list_view_insurance)).getChildAt(1).performClick();
        Activity plan = AppDriver.next(detail);
        assertTrue(plan instanceof InsureDetailActivity);
        AppDriver.settle(400);
        assertTrue(texts(plan).contains("住院直付。"));
        detail.findViewById(R.id.ll_btn_department).performClick();
        Activity departments = AppDriver.next(detail);
        tapText(departments.getWindow().getDecorView(), "心内科");
        Activity doctors = AppDriver.next(departments);
        AppDriver.settle(400);
        t = texts(doctors);
        // The doctor list is filtered to the tapped department: one expected doctor is shown and
        // another is absent.
        assertTrue(t.toString(), t.contains("心内科") && t.contains("张明") && !t.contains("李华"));
        detail.findViewById(R.id.ll_btn_content).performClick();
        Activity comments = AppDriver.next(detail);
        assertTrue(comments instanceof CommentListActivity);
        AppDriver.settle(400);
        assertTrue(texts(comments).contains("直付很省心。"));

        detail.findViewById(R.id.btn_phone_counseling).performClick();
        // The phone button starts a dial intent with the hospital number as a tel: URI rather than
        // placing a call.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:010-65550001", call.getDataString());
        detail.findViewById(R.id.nav_btn_right).performClick();
        // Sharing starts a chooser. The actual share intent, with the hospital name in EXTRA_TEXT,
        // is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("北京和睦国际诊所"));
    }

    @Test
    public void favouriteCommentAndOffersNeedSignInAndReachTheServer() {
        Activity detail = renai();
        detail.findViewById(R.id.btn_favorite_line).performClick();
        // With no stored user, favouriting sends the user to the login screen instead of calling
        // the server.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        AppDriver.storeDemoUser();
        // A fresh detail screen is needed after storeDemoUser, so it reads the signed-in state
        // when created.
        detail = renai();
        detail.findViewById(R.id.btn_favorite_line).performClick();
        AppDriver.settle(400);
        // Yet another fresh screen shows the favourite marker, which proves the favourite was
        // saved on the server and not only in the first screen.
        assertEquals(View.VISIBLE, renai().findViewById(R.id.btn_favorite).getVisibility());

        // Posts a rating of 2 with a comment. After the reload, the new comment is listed and the
        // count reads 2 ratings, counting this one with the earlier one.
        AppDriver.comment(detail, R.id.btn_comment, 2, "候诊太久");
        AppDriver.settle(700);
        List<String> t = texts(detail);
        assertTrue(t.toString(), t.contains("候诊太久") && t.contains("2 ratings"));

        detail.findViewById(R.id.ll_sale).performClick();
        Activity card = AppDriver.next(detail);
        assertTrue(card instanceof HosValmevexCardActivity);
        assertTrue(texts(card).contains("儿科夜间门诊上线"));
    }

    @Test
    public void aFirstCommentShowsOnAHospitalThatHadNone() {
        AppDriver.storeDemoUser();
        // Here only an id extra is passed, with no hospital object, and the screen still loads and
        // accepts a first comment.
        Activity detail = AppDriver.launch(new Intent(app, HospitalDetailActivity.class).putExtra("id", "@h3"));
        AppDriver.settle(400);
        AppDriver.comment(detail, R.id.btn_comment, 4, "环境整洁");
        AppDriver.settle(700);
        assertTrue(texts(detail).toString(), texts(detail).contains("环境整洁"));
    }

    @Test
    public void locationCentresTheMapOnTheHospitalWithItsMarkerOrWarnsWithoutOne() {
        Activity detail = renai();
        detail.findViewById(R.id.ll_btn_location).performClick();
        Activity location = AppDriver.next(detail);
        BaiduMap map = ((MapView) location.findViewById(R.id.hospital_location_mapview)).getMap();
        // The map target and the single marker use the hospital's coordinates, compared with a
        // 1e-9 tolerance because they are doubles.
        assertEquals(39.983, map.mapStatus.target.latitude, 1e-9);
        assertEquals(116.316, map.mapStatus.target.longitude, 1e-9);
        assertEquals(1, map.markers.size());
        assertEquals(116.316, map.markers.get(0).position.longitude, 1e-9);

        // Launched with no hospital extra, the screen adds no marker and warns with a toast.
        location = AppDriver.launch(new Intent(app, HospitalLocationActivity.class));
        assertTrue(((MapView) location.findViewById(R.id.hospital_location_mapview)).getMap().markers.isEmpty());
        assertEquals("No location for this hospital", toast());
    }

    @Test
    public void searchFromHomeSuggestsAndFindsHospitalsDoctorsAndDepartments() throws Exception {
        Activity home = home();
        home.findViewById(R.id.nav_fav_search).performClick();
        Activity search = AppDriver.next(home);
        AppDriver.settle(500);
        // The hot search words panel holds five entries.
        assertEquals(5, ((ViewGroup) search.findViewById(R.id.hot_search_words_fl)).getChildCount());

        EditText box = (EditText) search.findViewById(R.id.nav_search_edittext);
        // Typing two characters is enough to fill the suggestion list without submitting.
        box.setText("an");
        AppDriver.settle(400);
        assertTrue(AppDriver.texts(search.findViewById(R.id.search_suggest_lv)).contains("上海安康医疗中心"));
        // The search action on the keyboard runs the full search, which fills the hospital, doctor
        // and department result sections.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle(700);
        assertTrue(AppDriver.texts(search.findViewById(R.id.rl_hos_result)).contains("上海安康医疗中心"));
        assertTrue(AppDriver.texts(search.findViewById(R.id.rl_doc_result)).contains("王芳"));
        assertTrue(AppDriver.texts(search.findViewById(R.id.rl_depart_result)).contains("消化内科"));
        // The submitted query is saved to the history table and is its first row.
        assertEquals("an", DbHelper.getDbUtils((short) 1).findAll(HistoryWords.class).get(0).getNames());

        tapText(search.findViewById(R.id.rl_hos_result), "上海安康医疗中心");
        Activity detail = AppDriver.next(search);
        AppDriver.settle(400);
        assertTrue(texts(detail).contains("上海市静安区南京西路 1000 号"));
    }

    @Test
    public void searchRulesHotWordsMoreResultsHistoryShortWordsEmojiAndNoResults() throws Exception {
        Activity search = AppDriver.launch(new Intent(app, SearchActivity.class));
        AppDriver.settle(500);
        // Tapping a hot word runs a search for it at once.
        tapText(search.findViewById(R.id.hot_search_words_fl), "和睦诊所");
        AppDriver.settle(400);
        assertTrue(AppDriver.texts(search.findViewById(R.id.rl_hos_result)).contains("北京和睦国际诊所"));
        EditText box = (EditText) search.findViewById(R.id.nav_search_edittext);
        box.setText("ke");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle(700);
        // A query that matches no hospital hides the hospital section, while departments show 3
        // rows. Tapping more replaces them with 7 rows in the fragment container.
        assertEquals(View.GONE, search.findViewById(R.id.rl_hos_result).getVisibility());
        assertEquals(3, ((ViewGroup) search.findViewById(R.id.depart_result_fragment)).getChildCount());
        search.findViewById(R.id.depart_more_ll).performClick();
        AppDriver.settle(700);
        assertEquals(7, ((ViewGroup) search.findViewById(R.id.fragment_container_ll).findViewById(R.id.ll_rows)).getChildCount());

        box.setText("心");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A single character is refused with a toast and no search runs.
        assertEquals("Enter at least two characters", toast());
        // The surrogate pair typed between the two characters is stripped from the box, leaving
        // only the two characters.
        box.setText("心\uD83D\uDE00内");
        assertEquals("心内", box.getText().toString());
        box.setText("无此医院");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle(700);
        // A query with no matches shows the empty view.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_empty).getVisibility());

        // A second search screen reads the stored history. Only queries that actually ran were
        // saved, so the refused single character is missing.
        search = AppDriver.launch(new Intent(app, SearchActivity.class));
        AppDriver.settle(500);
        List<String> history = AppDriver.texts(search.findViewById(R.id.lv_search));
        assertTrue(history.toString(), history.contains("ke") && history.contains("无此医院") && !history.contains("心"));
        // The delete control empties both the shown history and the table.
        search.findViewById(R.id.history_deldete_tv).performClick();
        AppDriver.settle(200);
        assertTrue(AppDriver.texts(search.findViewById(R.id.lv_search)).isEmpty());
        assertTrue(DbHelper.getDbUtils((short) 1).findAll(HistoryWords.class).isEmpty());
    }

    @Test
    public void hospitalListFromHomeShowsEveryHospitalOrTheListItIsGiven() {
        Activity home = home();
        home.findViewById(R.id.ll_title).performClick();
        Activity list = AppDriver.next(home);
        assertTrue(list instanceof SearchHospitalActivity);
        AppDriver.settle(400);
        List<String> t = texts(list);
        assertTrue(t.toString(), t.contains("北京和睦国际诊所") && t.contains("上海安康医疗中心"));
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Clicking row 1 starts hospital detail with that row's id, @h2, as its id extra.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("@h2", shadowOf(list).getNextStartedActivity().getStringExtra("id"));

        YGHospital only = new YGHospital();
        only.id = "@h3";
        only.name = "上海安康医疗中心";
        ArrayList<YGHospital> given = new ArrayList<YGHospital>();
        given.add(only);
        // When a list of hospitals is passed as hosplist, the screen shows only those instead of
        // loading every hospital.
        list = AppDriver.launch(new Intent(app, SearchHospitalActivity.class).putExtra("hosplist", given));
        AppDriver.settle(400);
        t = texts(list);
        assertTrue(t.toString(), t.contains("上海安康医疗中心") && !t.contains("北京和睦国际诊所"));
    }
}
