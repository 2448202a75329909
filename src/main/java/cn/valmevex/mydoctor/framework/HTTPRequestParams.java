package cn.valmevex.mydoctor.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were added. HTTPRequest sends them as the query string;
 * some requests also send the same map as the body.
 */
public class HTTPRequestParams {

    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public void addParameter(String key, Object value) {
        params.put(key, value);
    }

    public Map<String, Object> getQueryObject() {
        return params;
    }
}
