/*
 * Sends DELETE requests through HTTPRequest; each constructor sends at once with start(), so
 * building the object is the call.
 */
package cn.valmevex.mydoctor.framework;

import com.android.volley.Request;

/**
 * 发送DELETE请求
 */
public class DELETETRequest extends HTTPRequest {

    /**
     * Every ":id" in the URL is replaced by paramName.
     */
    public DELETETRequest(String urlString, String paramName, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.DELETE);
        start();
    }

    public DELETETRequest(String urlString, HTTPRequestParams query, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.DELETE);
        // query must be set before start(), because the URL is built there.
        this.query = query;
        start();
    }
}
