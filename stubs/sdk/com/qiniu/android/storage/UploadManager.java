// Stand-in for the Qiniu upload SDK's UploadManager: the served SDK uploads only to its vendor's
// hosts, so this one POSTs the raw bytes to the app's API server,
// <Urls.getMopHostUrl()>/upload/put?key=<key>&token=<token>, on a worker thread; progress and
// completion are given on the main looper.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import cn.valmevex.mydoctor.common.Urls;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {
    private static final int CHUNK = 64 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    // The whole file is read into memory and sent as one request, whereas the
                    // Qiniu SDK sends large files as resumable uploads in blocks.
                    data = readAll(new FileInputStream(new File(filePath)));
                } catch (IOException e) {
                    complete(handler, key, new ResponseInfo(-1, e.toString()), null);
                    return;
                }
                upload(data, key, token, handler, options);
            }
        }).start();
    }

    public void put(final byte[] data, final String key, final String token,
                    final UpCompletionHandler handler, final UploadOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(data, key, token, handler, options);
            }
        }).start();
    }

    private void upload(byte[] data, final String key, String token, UpCompletionHandler handler, UploadOptions options) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(Urls.getMopHostUrl() + "/upload/put?key=" + URLEncoder.encode(key, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", options != null && options.mimeType != null
                    ? options.mimeType : "application/octet-stream");
            final UpProgressHandler progress = options != null ? options.progressHandler : null;
            OutputStream out = conn.getOutputStream();
            for (int sent = 0; sent < data.length; ) {
                int n = Math.min(CHUNK, data.length - sent);
                out.write(data, sent, n);
                sent += n;
                if (progress != null) {
                    final double part = (double) sent / data.length;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.progress(key, part);
                        }
                    });
                }
            }
            out.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : new String(readAll(in), "UTF-8");
            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                // not a JSON answer: left null
            }
            String error = status == 200 ? null : (json != null && json.has("error") ? json.opt("error").toString() : body);
            complete(handler, key, new ResponseInfo(status, error), json);
        } catch (IOException e) {
            complete(handler, key, new ResponseInfo(-1, e.toString()), null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void complete(final UpCompletionHandler handler, final String key, final ResponseInfo info, final JSONObject response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[CHUNK];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
