package cn.valmevex.mydoctor.onedrive;

import cn.valmevex.mydoctor.model.YGUser;

import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Walks the folder path; hands the user's folder to the listener and deletes the last folder of
 * the path. A path that is not there has nothing to delete.
 */
class DeleteFolderWithRootCallback implements OneDriveUtils.FolderChildItemListener {
    private final YGUser user;
    private final OneDriveUtils.DeleteFolderListener listener;
    private final List<DisplayItem> folders;

    DeleteFolderWithRootCallback(YGUser user, OneDriveUtils.DeleteFolderListener listener, List<DisplayItem> folders) {
        this.user = user;
        this.listener = listener;
        this.folders = folders;
    }

    @Override
    public void folderChildExist(Item childItem, int position, Item parentItem) {
        if (user.id.equals(folders.get(position).mName)) {
            listener.setUserRootItem(childItem);
        }
        if (position == folders.size() - 1) {
            OneDriveUtils.deleteItem(childItem, new DeleteItemListener() {
                @Override
                public void deleteSuccess() {
                    listener.deleteSuccess();
                }

                @Override
                public void deleteFail() {
                    listener.deleteFail();
                }
            });
        }
    }

    @Override
    public void folderChildMissing(int position) {
        listener.deleteSuccess();
    }
}
