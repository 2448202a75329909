/*
 * Configures a volley POST request from one of several payload shapes and starts it. Entities and
 * lists become a Gson JSON string in jsonBody, while HTTPRequestParams and maps go to query and
 * dataParams. Each constructor hands the URL, the listener and Request.Method.POST to HTTPRequest,
 * fills its payload field, and calls start() last so the payload is set before that call.
 * Overloads taking paramName first put it in place of every ":id" in the URL. Several overloads
 * wrap the listener in an anonymous HTTPResponseListener that forwards its four callbacks
 * unchanged.
 */
package cn.valmevex.mydoctor.framework;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * 发送POST请求
 */
public class POSTRequest extends HTTPRequest {

    /**
     * Gson serializes the entity's fields by reflection into the JSON body.
     */
    public POSTRequest(String urlString, Entity entity, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.POST);
        Gson gson = new Gson();
        jsonBody = gson.toJson(entity);
        start();
    }

    public POSTRequest(String urlString, HTTPRequestParams params, HTTPResponseListener listener) {
        // The anonymous listener captures listener, so the parameter must stay effectively final.
        super(urlString, new HTTPResponseListener() {

            @Override
            public void onHTTPResponseError(HTTPResponseError error, HTTPRequest request) {
                listener.onHTTPResponseError(error, request);
            }

            @Override
            public void onHTTPResponseOK(HttpResponseOK result, HTTPRequest request) {
                listener.onHTTPResponseOK(result, request);
            }

            @Override
            public void onNetWorkNoWifi() {
                listener.onNetWorkNoWifi();
            }

            @Override
            public void onNetWorkNoWork() {
                listener.onNetWorkNoWork();
            }
        }, Request.Method.POST);

        this.query = params;

        // query keeps params itself, while dataParams takes whatever params.getQueryObject()
        // returns.
        dataParams = this.query.getQueryObject();

        start();
    }

    public POSTRequest(String urlString, HTTPRequestParams query, Map<String, ?> dataParams, HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.POST);

        this.query = query;
        // The unchecked cast accepts a map of any value type, for example Map<String, Integer>,
        // because generics are erased at run time.
        this.dataParams = (Map<String, Object>) dataParams;

        start();
    }

    public POSTRequest(String urlString, String paramName, Entity entity, HTTPResponseListener listener) {
        // String.replace changes every ":id"; for example, "/users/:id" with "42" gives
        // "/users/42".
        super(urlString.replace(":id", paramName), listener, Request.Method.POST);
        Gson gson = new Gson();
        jsonBody = gson.toJson(entity);
        start();
    }

    /**
     * Sends only the params as query; no body is set.
     */
    public POSTRequest(String urlString, String paramName, HTTPRequestParams params, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.POST);

        this.query = params;

        start();
    }

    /**
     * Sends the substituted URL with no body or parameters.
     */
    public POSTRequest(String urlString, String paramName, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.POST);

        start();
    }

    public POSTRequest(String urlString, String paramName, List<?> data, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), new HTTPResponseListener() {

            @Override
            public void onHTTPResponseError(HTTPResponseError error, HTTPRequest request) {

                listener.onHTTPResponseError(error, request);
            }

            @Override
            public void onHTTPResponseOK(HttpResponseOK result, HTTPRequest request) {
                listener.onHTTPResponseOK(result, request);
            }

            @Override
            public void onNetWorkNoWifi() {
                listener.onNetWorkNoWifi();
            }

            @Override
            public void onNetWorkNoWork() {
                listener.onNetWorkNoWork();
            }

        }, Request.Method.POST);

        Gson gson = new Gson();

        // A list serializes to a JSON array, for example ["a","b"].
        jsonBody = gson.toJson(data);

        start();
    }

    public POSTRequest(String urlString, Map<String, Object> data, HTTPResponseListener listener) {
        super(urlString, new HTTPResponseListener() {

            @Override
            public void onHTTPResponseError(HTTPResponseError error, HTTPRequest request) {

                listener.onHTTPResponseError(error, request);
            }

            @Override
            public void onHTTPResponseOK(HttpResponseOK result, HTTPRequest request) {
                listener.onHTTPResponseOK(result, request);
            }

            @Override
            public void onNetWorkNoWifi() {
                listener.onNetWorkNoWifi();
            }

            @Override
            public void onNetWorkNoWork() {
                listener.onNetWorkNoWork();
            }

        }, Request.Method.POST);

        // The map goes to dataParams as is, not into jsonBody.
        dataParams = data;

        start();
    }

    public POSTRequest(String urlString, List<? extends Map<String, ?>> data,
                       HTTPResponseListener listener) {
        super(urlString, listener, Request.Method.POST);

        Gson gson = new Gson();

        // A list of maps becomes an array of JSON objects, for example [{"k":1}].
        jsonBody = gson.toJson(data);

        start();
    }
}
