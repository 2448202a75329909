package cn.valmevex.mydoctor.framework;

import com.android.volley.Request;

/**
 * 发送GET请求
 */
public class GETTRequest<T> extends HTTPRequest {

    public GETTRequest(String urlString, HTTPRequestParams query, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.GET);
        this.query = query;
        start();
    }

    /**
     * Every ":id" in the URL is replaced by paramName.
     */
    public GETTRequest(String urlString, String paramName, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.GET);
        start();
    }

    public GETTRequest(String urlString, HTTPRequestParams query, Pagination pagination, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.GET);
        this.query = query;
        this.cursor = pagination.getCursor();
        this.count = pagination.getCount();
        start();
    }

    /**
     * Asks for the page after the row whose id is cursor; null or "" asks for the first page.
     */
    public GETTRequest(String urlString, HTTPRequestParams query, String cursor, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.GET);
        this.query = query;
        this.cursor = cursor;
        start();
    }

    /**
     * rawQuery is appended to the query string as it is, e.g. "&types=a&types=b".
     */
    public GETTRequest(String urlString, HTTPRequestParams query, StringBuilder rawQuery, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.GET);
        this.query = query;
        this.rawQuery = rawQuery.toString();
        start();
    }

    /**
     * No data source supplies a cache file (TimelineDataSource.getCacheFilePath() gives null), so
     * cachePath and cursorCache are not read.
     */
    public GETTRequest(String urlString, HTTPRequestParams query, String cursor, HTTPResponseListener listener,
                       String cachePath, String cursorCache) {
        this(urlString, query, cursor, listener);
    }

    /**
     * Gets the response parsed by JSON.parse (a list for a "data" array). A failure, or a
     * response without a "data" array, goes to onCaughtException.
     */
    public static abstract class GETTRequestCallBack extends HTTPResponseListener<Object> {

        public abstract void onLoading(long total, long current);

        @Override
        public abstract void onSuccess(Object result);

        public void onCaughtException() {
        }

        @Override
        public void onRecvResult(Result result) {
            Object parsed = result.error == null ? JSON.parse(result.body) : null;
            if (parsed instanceof java.util.List) {
                onLoading(result.body.length(), result.body.length());
                onSuccess(parsed);
            } else {
                onCaughtException();
            }
        }
    }
}
