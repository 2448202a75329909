// Stand-in for the Qiniu upload SDK's UploadOptions: the upload's content type and progress handler
// (the app passes no custom parameters, no CRC check and no cancellation signal).
package com.qiniu.android.storage;

import java.util.Map;

public class UploadOptions {
    final String mimeType;
    final UpProgressHandler progressHandler;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, Object cancellationSignal) {
        this.mimeType = mimeType;
        this.progressHandler = progressHandler;
    }
}
