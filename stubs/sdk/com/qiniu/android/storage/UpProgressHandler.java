// Stand-in for the Qiniu upload SDK's UpProgressHandler: the part of the bytes sent, 0..1.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
