/*
 * Turns the drive SDK's answer to a folder-create request into a CreateFolderListener call: the
 * new folder on success, or a bare failure signal when the request fails.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

class CreateFolderCallback implements ICallback<Item> {
    private final CreateFolderListener listener;

    CreateFolderCallback(CreateFolderListener listener, Item parentItem) {
        this.listener = listener;
    }

    @Override
    public void success(Item folder) {
        listener.createSuccess(folder);
    }

    @Override
    public void failure(ClientException ex) {
        listener.createFail();
    }
}
