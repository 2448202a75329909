package cn.valmevex.mydoctor.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads models out of a raw JSON response, e.g. parse("data", YGDoctor.class).
 */
public class JSONParser {

    private JSONObject json;

    public JSONParser(Object rawJson) {
        try {
            json = new JSONObject(String.valueOf(rawJson));
        } catch (JSONException e) {
            json = null;
        }
    }

    /**
     * Null when the key does not hold an array.
     */
    public <T> List<T> parseList(String key, Class<T> clazz) {
        JSONArray array = json == null ? null : json.optJSONArray(key);
        return array == null ? null : JSON.parseArray(array.toString(), clazz);
    }

    /**
     * Null when the key does not hold an object.
     */
    public <T> T parse(String key, Class<T> clazz) {
        JSONObject object = json == null ? null : json.optJSONObject(key);
        return object == null ? null : JSON.parse(object, clazz);
    }
}
