package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

/**
 * Looks for the child called name among the children of parentItem.
 */
class FolderItemCheckCallback extends NextPageCallback {
    FolderItemCheckCallback(String name, ItemCheckListener listener, Item parentItem) {
        super(name, listener, null);
    }
}
