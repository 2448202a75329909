package cn.valmevex.mydoctor.framework;

/**
 * A callback that gets one value; as a request listener it gets the raw response body.
 */
public abstract class ICallback extends HTTPResponseListener<Object> {

    public abstract void callback(Object obj);

    @Override
    public void onSuccess(Object response) {
        callback(response);
    }
}
