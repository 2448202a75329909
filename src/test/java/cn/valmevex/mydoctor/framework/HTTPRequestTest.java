/*
 * Sends real requests from the app's request classes to a local ApiServer and checks what each
 * listener receives. Each test's setup starts the server on a free port and saves its base URL
 * under yg_config/key_app_requesturl, which is where the requests take their host from. Replies
 * arrive asynchronously, so every listener appends to `got`, and await pumps the main looper until
 * enough entries exist. A token is present only after storeUser puts a user on the application.
 * The timeline test pages through /doctors two at a time and follows the cursor until the last
 * page.
 */
package cn.valmevex.mydoctor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratavik.framework.swordfish.network.http.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.model.YGCard;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGMessage;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.PrefUtils;
import localapi.ApiServer;

/**
 * Requests reach the host set in yg_config, with path, ":id", query, body and token; listeners
 * get what their type asks for; a timeline pages by cursor.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {

    /**
     * Each test starts its own server, and the teardown stops it.
     */
    private ApiServer server;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list. Entries are
     * added in the order replies are delivered.
     */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port; baseUrl() reports the port it actually got.
        server = ApiServer.start(0);
        PrefUtils.saveStringPreferences(RuntimeEnvironment.getApplication(), "yg_config", "key_app_requesturl", server.baseUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listenersGetObjectRawStringOrError() {
        HTTPRequestParams login = new HTTPRequestParams();
        login.addParameter("login", "13800000000");
        login.addParameter("password", "123456");
        // The same parameters go in as the body and as the query object.
        new POSTRequest("/auth/local/signin", login, login.getQueryObject(), new HTTPResponseListener<YGUser>() {
            @Override
            public void onSuccess(YGUser user) {
                got.add(user.nickName + " " + user.token);
            }
        });
        HTTPRequestParams phone = new HTTPRequestParams();
        phone.addParameter("phoneNumber", "13911112222");
        // A String listener receives the raw JSON of the reply, which is expected to echo the
        // phone number back.
        new POSTRequest("/auth/local/sendSMSVerifyCode", phone, new HTTPResponseListener<String>() {
            @Override
            public void onSuccess(String json) {
                got.add(json.contains("\"phoneNumber\":\"13911112222\""));
            }
        });
        // The params object is reused with a wrong password for the third request.
        login.addParameter("password", "wrong");
        new POSTRequest("/auth/local/signin", login, login.getQueryObject(), new HTTPResponseListener<YGUser>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                got.add(error.networkResponse.statusCode);
                // Calling super lets the base listener pass the error body on to onAPIError, where
                // the test expects code -2 with a message.
                super.onErrorResponse(error);
            }

            @Override
            public void onAPIError(APIError error) {
                got.add(error.message != null ? "api error " + error.code : "no message");
            }
        });
        // The three requests produce four entries: the user, true, the 400 status and the API
        // error.
        await(4);
        assertTrue(got.contains("演示用户 demo-token"));
        assertTrue(got.contains(true));
        assertTrue(got.contains(400));
        assertTrue(got.contains("api error -2"));
    }

    @Test
    public void putSendsTokenBodyAndId() {
        YGUser me = new YGUser();
        me.nickName = "新名字";
        // no stored user: no token, so the server refuses
        new PUTTRequest("/user", me, new HTTPResponseListener<YGUser>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                got.add(error.networkResponse.statusCode);
            }
        });
        await(1);
        assertEquals(401, got.get(0));

        // From this point on, requests carry the token demo-token.
        storeUser();
        new PUTTRequest("/user", me, new HTTPResponseListener<YGUser>() {
            @Override
            public void onSuccess(YGUser user) {
                got.add(user.id + " " + user.nickName);
            }
        });
        HTTPRequestParams read = new HTTPRequestParams();
        read.addParameter("read", true);
        // The ":id" in the path is filled with "@m1", and read=true goes in the body.
        new PUTTRequest("/messages/:id", "@m1", read, new HTTPResponseListener<YGMessage>() {
            @Override
            public void onSuccess(YGMessage message) {
                got.add(message.id + " " + message.read);
            }
        });
        // 3 counts the 401 already in the list plus the two new replies.
        await(3);
        assertTrue(got.contains("@u1 新名字"));
        assertTrue(got.contains("@m1 true"));
    }

    @Test
    public void listByQueryAndNoData() {
        storeUser();
        HTTPRequestParams query = new HTTPRequestParams();
        query.addParameter("hospital", "@h2");
        // Pagination("", 20) asks for the first page of up to 20, with no cursor. The server
        // answers for hospital @h2 with @doc3 and @doc4.
        new GETTRequest("/doctors", query, new Pagination("", 20), new HTTPResponseListener<List<YGDoctor>>() {
            @Override
            public void onSuccess(List<YGDoctor> doctors) {
                got.add(doctors.get(0).id + " " + doctors.get(1).id + " " + doctors.size());
            }
        });
        // No card exists, so the listener's onNoData is called instead of onSuccess.
        new GETTRequest("/card", new HTTPRequestParams(), new HTTPResponseListener<YGCard>() {
            @Override
            public void onNoData() {
                got.add("no card");
            }
        });
        await(2);
        assertTrue(got.contains("@doc3 @doc4 2"));
        assertTrue(got.contains("no card"));
    }

    @Test
    public void timelinePagesByCursor() {
        TimelineDataSource<YGDoctor> doctors = new TimelineDataSource<YGDoctor>("/doctors") {
            @Override protected void setupMappings(ListDataSource.EntityLayoutMappings m) { }
            @Override protected ListViewCell getCell(Class type) { return null; }
            @Override protected void setupParameters(HTTPRequestParams params) { }
            @Override protected Class getEntityClass() { return YGDoctor.class; }
            // Two per page over five doctors gives pages of 2, 2 and 1.
            @Override protected int pageCount() { return 2; }
        };
        doctors.refresh(new TimelineDataSource.OnFinishRefreshLister() {
            @Override public void onFinishRefresh() { got.add("refreshed"); }
            @Override public void onFailedRefresh() { }
        });
        await(1);
        assertEquals(2, doctors.getData().size());
        TimelineDataSource.OnLoadMoreListener more = new TimelineDataSource.OnLoadMoreListener() {
            @Override public void onCompleted() { got.add("page"); }
            @Override public void onNoMoreData() { got.add("end"); }
        };
        // After refresh the list holds 1 entry, so page 2 waits for 2 and page 3 waits for 3. The
        // footer must still show before each of these loads.
        for (int page = 2; page <= 3; page++) {
            assertTrue(doctors.isShowLoadMoreFooter());
            doctors.loadMore(more);
            await(page);
        }
        // The third page brought 1 doctor, fewer than 2, so the footer is hidden.
        assertFalse("the footer goes with the last page", doctors.isShowLoadMoreFooter());
        doctors.loadMore(more);
        // This is checked without await, so onNoMoreData fires during the loadMore call itself.
        assertEquals("end", got.get(got.size() - 1));
        List<String> ids = new ArrayList<String>();
        for (Entity e : doctors.getData()) {
            ids.add(e.id);
        }
        assertEquals("[@doc1, @doc2, @doc3, @doc4, @doc5]", ids.toString());
    }

    private void storeUser() {
        YGUser user = new YGUser();
        user.token = "demo-token";
        ValmevexApplication.getApplication().setYgUser(user);
    }

    /** Volley delivers on the main looper; waits up to 10 s for n results. */
    private void await(int n) {
        // Each pass runs the deliveries queued on the main looper, then sleeps so the network
        // threads can progress. The loop ends as soon as n results are in, after at most 200
        // passes of 50 ms.
        for (int i = 0; i < 200 && got.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // The failure message lists every result received, which shows which reply was missing.
        assertTrue("results: " + got, got.size() >= n);
    }
}
