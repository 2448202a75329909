package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

/**
 * Goes on from the drive's root to delete the user's folder (or the folder name inside it).
 */
class DeleteFolderCallback implements OneDriveUtils.ItemExistListener {
    private final String name;
    private final OneDriveUtils.DeleteFolderListener listener;

    DeleteFolderCallback(String name, OneDriveUtils.DeleteFolderListener listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void itemExist(Item root) {
        OneDriveUtils.deleteFolder(name, listener, root);
    }

    @Override
    public void itemMissing() {
        listener.deleteFail();
    }
}
