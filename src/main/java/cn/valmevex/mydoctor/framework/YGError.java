package cn.valmevex.mydoctor.framework;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;

import com.bratavik.framework.swordfish.network.http.VolleyError;

/**
 * A failed request as HTTPRequestCallback reports it: the API's error code and message when the
 * server sent one.
 */
public class YGError {

    private final VolleyError volleyError;
    private final APIError apiError;

    public YGError(VolleyError volleyError) {
        this.volleyError = volleyError;
        this.apiError = HTTPResponseListener.apiError(volleyError);
    }

    /**
     * The API's code (e.g. -4: no bookable dates), 0 when the server sent none.
     */
    public int getErrorCode() {
        return apiError != null ? apiError.code : 0;
    }

    public String getError() {
        if (apiError != null) {
            return apiError.message;
        }
        return ValmevexApplication.getApplication().getString(volleyError.networkResponse == null
                ? R.string.http_network_failed : R.string.http_server_error);
    }

    /**
     * Shows the failure as HTTPResponseListener does by default.
     */
    public void alert() {
        new HTTPResponseListener<Object>() {
        }.onErrorResponse(volleyError);
    }
}
