/*
 * Makes a folder path one level per request. Each answer fills in its list entry with the new
 * folder and its parent, then starts the request for the next entry inside that folder. The chain
 * therefore runs strictly in list order, and the listener hears once: at the end or at the first
 * failure.
 */
package cn.valmevex.mydoctor.onedrive;

import cn.valmevex.mydoctor.application.ValmevexApplication;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Keeps the folder made for list[position] (and caches it when needLocalSave) and makes the next
 * entry of the path inside it.
 */
class CreateFoldersCallback implements ICallback<Item> {
    private final CreateFoldersListener listener;
    private final int position;
    private final List<DisplayItem> list;
    private final Item parent;
    private final boolean needLocalSave;

    CreateFoldersCallback(CreateFoldersListener listener, int position, List<DisplayItem> list, Item parent,
                          boolean needLocalSave) {
        this.listener = listener;
        this.position = position;
        this.list = list;
        this.parent = parent;
        this.needLocalSave = needLocalSave;
    }

    @Override
    public void success(Item folder) {
        DisplayItem entry = list.get(position);
        entry.mItem = folder;
        entry.mParentItem = parent;
        if (needLocalSave) {
            ValmevexApplication.getApplication().addDisplayItem(entry);
        }
        // For a three-entry list, the callback for position 2 finds 3 not below the size and
        // reports success.
        if (position + 1 < list.size()) {
            OneDriveUtils.createFolders(folder, list, position + 1, needLocalSave, listener);
        } else {
            listener.createSuccess();
        }
    }

    @Override
    public void failure(ClientException ex) {
        listener.createFail(position);
    }
}
