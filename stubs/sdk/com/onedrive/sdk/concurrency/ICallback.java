// Stand-in for the OneDrive SDK's ICallback: the answer to an asynchronous drive call, given on the
// main looper.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<T> {
    void success(T result);

    void failure(ClientException ex);
}
