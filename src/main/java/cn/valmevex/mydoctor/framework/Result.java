package cn.valmevex.mydoctor.framework;

import com.bratavik.framework.swordfish.network.http.VolleyError;

/**
 * The outcome of a request: the response body, or the error when it failed.
 */
public class Result {

    final String body;

    final VolleyError error;

    Result(String body, VolleyError error) {
        this.body = body;
        this.error = error;
    }
}
