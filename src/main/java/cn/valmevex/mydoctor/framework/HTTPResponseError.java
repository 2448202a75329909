package cn.valmevex.mydoctor.framework;

import com.bratavik.framework.swordfish.network.http.VolleyError;

/**
 * A failed request: an HTTP status of 300 or more, or a server that was not reached.
 */
public class HTTPResponseError {

    private final VolleyError error;

    public HTTPResponseError(VolleyError error) {
        this.error = error;
    }

    public VolleyError getError() {
        return error;
    }
}
