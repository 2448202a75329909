package cn.valmevex.mydoctor.utils;

import cn.valmevex.mydoctor.framework.APIError;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;

/**
 * A request listener that reports every outcome to one of two calls, without toasts:
 * the parsed response, or a code (the API's error code, -1 no network, 500 server error,
 * 0 no data) with the error text.
 */
public abstract class RequestListener<T> extends HTTPResponseListener<T> {

    public abstract void onResponseSuccess(T response);

    public abstract void onResponseFail(int code, String errorMsg);

    @Override
    public void onSuccess(T response) {
        onResponseSuccess(response);
    }

    @Override
    public void onNoData() {
        onResponseFail(0, "no data");
    }

    @Override
    public void onAPIError(APIError error) {
        onResponseFail(error.code, error.message);
    }

    @Override
    public void onNetworkFail() {
        onResponseFail(-1, "network unavailable");
    }

    @Override
    public void onServerError() {
        onResponseFail(500, "server error");
    }
}
