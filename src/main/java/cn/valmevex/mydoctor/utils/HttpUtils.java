/*
 * Builds a search-suggestion URL from the host in Urls and the query values, sends it as a
 * blocking GET with an optional bearer token, and parses a 200 body as JSON into a
 * SuggestResponse. Any other status, an I/O error or malformed JSON gives null, so callers must
 * check for it.
 */
package cn.valmevex.mydoctor.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.valmevex.mydoctor.common.Urls;
import cn.valmevex.mydoctor.model.SuggestResponse;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** Blocking HTTP calls, for code that already runs off the main thread. */
public class HttpUtils {

    /**
     * GET /search/suggest for the text q; null when the request fails.
     */
    public static SuggestResponse getSuggest(int type, String q, String version, String channel, String city,
                                             String token) {
        // Uri.Builder percent-encodes each value, so q may hold spaces or non-ASCII text.
        String url = Uri.parse(Urls.getMopHostUrl() + "/search/suggest").buildUpon()
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("q", q)
                .appendQueryParameter("version", version)
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("city", city)
                .build().toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The header is sent only for a non-empty token; otherwise the request carries no
            // credentials.
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return new Gson().fromJson(StringsUtils.getStrFromInputStream(connection.getInputStream(), "UTF-8"),
                    SuggestResponse.class);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early returns, so each path disconnects.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
