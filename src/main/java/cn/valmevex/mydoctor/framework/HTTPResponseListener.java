package cn.valmevex.mydoctor.framework;

import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.utils.ToastUtils;

import com.android.volley.NoConnectionError;
import com.bratavik.framework.swordfish.network.http.VolleyError;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of an HTTPRequest. HTTPRequest reports to onHTTPResponseOK,
 * onHTTPResponseError or onNetWorkNoWork; by default these pass a Result to onRecvResult, which
 * hands a success to onResponse/onSuccess and a failure to onErrorResponse.
 *
 * The type argument T decides what onSuccess gets: String or Object (or none) the raw body,
 * JSONObject the parsed body, a List the parsed "data" array, a model class the parsed "data"
 * object. A model or list response without "data" goes to onNoData instead.
 */
public abstract class HTTPResponseListener<T> {

    /**
     * Called when the request is about to be sent.
     */
    public void onStart() {
    }

    public void onHTTPResponseOK(HttpResponseOK result, HTTPRequest request) {
        onRecvResult(new Result(result.getBody(), null));
    }

    public void onHTTPResponseError(HTTPResponseError error, HTTPRequest request) {
        onRecvResult(new Result(null, error.getError()));
    }

    /**
     * The device has no network, so the request was not sent.
     */
    public void onNetWorkNoWork() {
        onRecvResult(new Result(null, new VolleyError(new NoConnectionError())));
    }

    /**
     * Not reported by HTTPRequest; a missing network comes to onNetWorkNoWork.
     */
    public void onNetWorkNoWifi() {
    }

    @SuppressWarnings("unchecked")
    public void onRecvResult(Result result) {
        if (result.error != null) {
            onErrorResponse(result.error);
            return;
        }
        Type type = responseType();
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Object.class || raw == String.class) {
            onResponse((T) result.body);
        } else if (raw == JSONObject.class) {
            try {
                onResponse((T) new JSONObject(result.body));
            } catch (JSONException e) {
                onServerError();
            }
        } else {
            Object parsed = JSON.parse(result.body);
            if (parsed instanceof APIError) {
                onAPIError((APIError) parsed);
            } else if (raw.isInstance(parsed)) {
                onResponse((T) parsed);
            } else if (parsed == null && !List.class.isAssignableFrom(raw)) {
                // a "data" object whose "_type" names no model
                onResponse((T) JSON.parseWithTime(result.body, raw));
            } else {
                onNoData();
            }
        }
    }

    public void onResponse(T response) {
        onSuccess(response);
    }

    public void onSuccess(T response) {
    }

    /**
     * A success whose "data" is missing or null, or not of the kind T asks for.
     */
    public void onNoData() {
    }

    /**
     * Sorts a failure: server not reached, server error (5xx), or the API's error.
     */
    public void onErrorResponse(VolleyError error) {
        APIError apiError = apiError(error);
        if (error.networkResponse == null) {
            onNetworkFail();
        } else if (error.networkResponse.statusCode < 500 && apiError != null) {
            onAPIError(apiError);
        } else {
            onServerError();
        }
    }

    public void onAPIError(APIError error) {
        ToastUtils.showWarning(ValmevexApplication.getApplication(), error.message);
    }

    public void onNetworkFail() {
        ToastUtils.showNetFail(ValmevexApplication.getApplication());
    }

    public void onServerError() {
        ToastUtils.showServerError(ValmevexApplication.getApplication());
    }

    /**
     * The APIError in a failed response's body, or null.
     */
    static APIError apiError(VolleyError error) {
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        Object parsed = JSON.parse(new String(error.networkResponse.data, HTTPRequest.UTF8));
        return parsed instanceof APIError ? (APIError) parsed : null;
    }

    /**
     * T as the concrete listener class fixes it, following type variables through
     * intermediate generic classes such as HTTPRequestHandler; null when left open.
     */
    private Type responseType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
        for (Class<?> c = getClass(); c != HTTPResponseListener.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                for (int i = 0; i < args.length; i++) {
                    bound.put(vars[i], bound.containsKey(args[i]) ? bound.get(args[i]) : args[i]);
                }
            }
        }
        return bound.get(HTTPResponseListener.class.getTypeParameters()[0]);
    }
}
