package cn.valmevex.mydoctor.framework;

import com.bratavik.framework.swordfish.network.http.VolleyError;

/**
 * onPreStart before the request goes out, onSuccess with the raw body, onFailure on any failure.
 */
public abstract class HTTPRequestCallback extends HTTPResponseListener<Object> {

    public abstract void onPreStart();

    public abstract void onFailure(YGError error);

    @Override
    public void onStart() {
        onPreStart();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onFailure(new YGError(error));
    }
}
