package cn.valmevex.mydoctor.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A successful response (HTTP 2xx) and its body.
 */
public class HttpResponseOK {

    private final String body;

    public HttpResponseOK(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * The response's "data" array, or null when "data" is not an array.
     */
    public JSONArray getEntities() {
        try {
            return new JSONObject(body).optJSONArray("data");
        } catch (JSONException e) {
            return null;
        }
    }
}
