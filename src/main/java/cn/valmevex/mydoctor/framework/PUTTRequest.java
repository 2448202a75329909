/*
 * Mirrors the POST overloads with Request.Method.PUT. Each constructor gives HTTPRequest the URL
 * and listener, fills jsonBody, query or dataParams, and calls start() last. Overloads taking
 * paramName put it in place of every ":id" in the URL. PUTTRequestListener turns a successful JSON
 * answer into the string form of its "data" member.
 */
package cn.valmevex.mydoctor.framework;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送PUT请求
 */
public class PUTTRequest<T> extends HTTPRequest {

	public PUTTRequest(String urlString, Entity entity, HTTPResponseListener listener) {
		super(urlString, listener, Request.Method.PUT);
        // This overload serializes with JSON.toJSON, while the other entity overloads use Gson.
        jsonBody = JSON.toJSON(entity);
		start();
	}

	public PUTTRequest(String urlString, HTTPRequestParams query, HTTPResponseListener listener) {
		// Sends only the query; no body is set.
		super(urlString, listener, Request.Method.PUT);
		this.query = query;
		start();
	}

    public PUTTRequest(String urlString, String paramName, Entity entity, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.PUT);
        Gson gson = new Gson();
        jsonBody = gson.toJson(entity);
        start();
    }

    public PUTTRequest(String urlString, String paramName, HTTPRequestParams params, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.PUT);

        this.query = params;

        start();
    }

    public PUTTRequest(String urlString, String paramName, List<? extends Map<String, ?>> data, HTTPResponseListener listener) {
        // The anonymous listener forwards each callback to the captured listener unchanged.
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

        }, Request.Method.PUT);

        Gson gson = new Gson();

        jsonBody = gson.toJson(data);

        start();
    }

    public PUTTRequest(String urlString, String paramName, Map<String, Object> data, HTTPResponseListener listener) {
        super(urlString.replace(":id", paramName), listener, Request.Method.PUT);

        // The map goes to dataParams rather than into a JSON body.
        dataParams = data;

        start();
    }

	public PUTTRequest(String urlString, List<? extends Map<String, ?>> data, HTTPResponseListener listener) {
		super(urlString, listener, Request.Method.PUT);
		Gson gson = new Gson();
		jsonBody = gson.toJson(data);
		start();
	}

	/**
	 * Gets the JSON of the answer's "data" object, the entity the server now holds.
	 */
	public static abstract class PUTTRequestListener extends HTTPResponseListener<JSONObject> {

		public abstract void onResult(String json);

		@Override
		public void onSuccess(JSONObject body) {
			// For {"data":{"id":1}}, onResult gets {"id":1}. A null body or a missing "data"
			// passes the string "null", because String.valueOf receives a null Object.
			onResult(String.valueOf(body == null ? null : body.opt("data")));
		}
	}
}
