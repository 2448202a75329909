package cn.valmevex.mydoctor.framework;

import android.content.Context;

/**
 * Hands the response, decoded as for HTTPResponseListener, to onDataReceived. Failures are shown
 * with the application's context, so the given context is not kept.
 */
public abstract class HTTPRequestHandler<T> extends HTTPResponseListener<T> {

    public HTTPRequestHandler() {
    }

    public HTTPRequestHandler(Context context) {
    }

    protected abstract void onDataReceived(T data);

    @Override
    public void onSuccess(T data) {
        onDataReceived(data);
    }
}
