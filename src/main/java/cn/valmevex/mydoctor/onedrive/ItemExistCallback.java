/*
 * Adapts a single-item fetch to ItemExistListener: a fetched item counts as existing, and any
 * client failure of the request is reported as the item missing.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

class ItemExistCallback implements ICallback<Item> {
    private final OneDriveUtils.ItemExistListener listener;

    ItemExistCallback(OneDriveUtils.ItemExistListener listener) {
        this.listener = listener;
    }

    @Override
    public void success(Item item) {
        listener.itemExist(item);
    }

    @Override
    public void failure(ClientException ex) {
        listener.itemMissing();
    }
}
