/*
 * Base ICallback for OneDrive SDK requests: success throws a RuntimeException unless a subclass
 * overrides it, and failure does nothing, so errors are dropped unless a subclass overrides
 * failure too.
 */
package cn.valmevex.mydoctor.onedrive;

import android.content.Context;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public class DefaultCallback<T> implements ICallback<T> {

    private static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";

    private final Context mContext;

    public DefaultCallback(Context context) {
        mContext = context;
    }

    @Override
    public void success(T t) {
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }

    @Override
    public void failure(ClientException ex) {

    }
}
