// Stand-in for the Qiniu upload SDK's UpCompletionHandler: told on the main looper how an upload
// ended; response is the server's JSON answer, or null.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
