/*
 * Sends one API call through Volley and reports the outcome to its listener. A subclass
 * constructor fills the protected fields and then calls start(), which builds the URL, headers and
 * body from those fields at that moment and adds the request to a single shared queue. That queue
 * is created on first use, without a cache. Later changes to the fields have no effect. Responses
 * and errors come back through the listener; cancel and isCanceled act only once start has queued
 * a request.
 */
package cn.valmevex.mydoctor.framework;

import android.content.Context;
import android.text.TextUtils;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.model.YGUser;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.bratavik.framework.swordfish.network.http.VolleyError;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of the app's API on Volley. The path is appended to Urls.getMopHostUrl(); query goes
 * into the query string with the paging values; jsonBody, or else dataParams as JSON, is the
 * body. The stored user's token is sent as "Authorization: Bearer <token>". Subclasses set the
 * fields in their constructors and then call start().
 */
public abstract class HTTPRequest {

    /**
     * Used to encode the body, to decode responses and, in HTTPResponseListener, to decode error
     * bodies.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");

    private static RequestQueue queue;

    private final String url;
    private final HTTPResponseListener listener;
    private final int method;
    /**
     * Stays null until start queues a request, and also when start stops early for lack of
     * network.
     */
    private Request<String> request;

    protected HTTPRequestParams query;
    protected Map<String, Object> dataParams;
    protected String jsonBody;
    /** Paging: the last id of the previous page, and the page size (0: the server's). */
    protected String cursor;
    protected int count;
    /** Appended to the query string as it is, e.g. "&types=a&types=b". */
    protected String rawQuery;

    public HTTPRequest(String url, HTTPResponseListener listener, int method) {
        this.url = url;
        this.listener = listener;
        this.method = method;
    }

    protected void start() {
        // onStart is called even when the network check then fails.
        listener.onStart();
        Context context = ValmevexApplication.getApplication();
        if (!NetWorkDetectionUtils.checkNetworkAvailable(context)) {
            listener.onNetWorkNoWork();
            return;
        }
        final Map<String, String> headers = new HashMap<String, String>();
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        // The header is left out when no user is stored or the token is empty.
        if (user != null && !TextUtils.isEmpty(user.token)) {
            headers.put("Authorization", "Bearer " + user.token);
        }
        // jsonBody takes precedence over dataParams; with neither, getBody returns null and no
        // body is sent.
        final String body = jsonBody != null ? jsonBody : dataParams != null ? new Gson().toJson(dataParams) : null;
        request = new Request<String>(method, getUrl(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // The Volley error is wrapped in the framework's VolleyError before it goes to the
                // listener.
                listener.onHTTPResponseError(new HTTPResponseError(new VolleyError(error)), HTTPRequest.this);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body == null ? null : body.getBytes(UTF8);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is always decoded as UTF-8, whatever charset the response declares, and
                // the null cache entry keeps it out of any cache.
                return Response.success(new String(response.data, UTF8), null);
            }

            @Override
            protected void deliverResponse(String response) {
                // Volley delivers on the main thread, so listener callbacks may touch views.
                listener.onHTTPResponseOK(new HttpResponseOK(response), HTTPRequest.this);
            }
        };
        // The 15000 ms timeout and 0 retries below apply to every method, not only POST.
        request.setShouldCache(false);
        // a POST must not be sent twice
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        getQueue().add(request);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    public boolean isCanceled() {
        return request != null && request.isCanceled();
    }

    /**
     * The full URL: host, path, then query, cursor, count and the raw query.
     */
    private String getUrl() {
        // For example, query {a=1, b=null}, cursor "x", count 20 and rawQuery "&types=t" build
        // "&a=1&cursor=x&count=20&types=t"; the leading '&' is then dropped, giving
        // "?a=1&cursor=x&count=20&types=t".
        StringBuilder q = new StringBuilder();
        if (query != null) {
            for (Map.Entry<String, Object> e : query.getQueryObject().entrySet()) {
                append(q, e.getKey(), e.getValue());
            }
        }
        // An empty cursor and a count of 0 or less are left out, so the server uses its first page
        // and its default size.
        if (!TextUtils.isEmpty(cursor)) {
            append(q, "cursor", cursor);
        }
        if (count > 0) {
            append(q, "count", count);
        }
        if (rawQuery != null) {
            q.append(rawQuery);
        }
        // A rawQuery that does not start with '&' is joined to the previous pair as it is.
        String s = q.length() > 0 && q.charAt(0) == '&' ? q.substring(1) : q.toString();
        return Urls.getMopHostUrl() + url + (s.length() > 0 ? "?" + s : "");
    }

    private static void append(StringBuilder q, String key, Object value) {
        // Null values are skipped, so a key added with null never appears.
        if (value == null) {
            return;
        }
        try {
            q.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this exception does not
            // occur in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create and start only one queue.
     */
    private static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
