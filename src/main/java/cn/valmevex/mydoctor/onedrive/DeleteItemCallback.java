/*
 * Turns the drive SDK's answer to a delete request into a DeleteItemListener call; the result
 * carries no data, so only success or failure is passed on.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

class DeleteItemCallback implements ICallback<Void> {
    private final DeleteItemListener listener;

    DeleteItemCallback(DeleteItemListener listener, Item item) {
        this.listener = listener;
    }

    @Override
    public void success(Void result) {
        listener.deleteSuccess();
    }

    @Override
    public void failure(ClientException ex) {
        listener.deleteFail();
    }
}
