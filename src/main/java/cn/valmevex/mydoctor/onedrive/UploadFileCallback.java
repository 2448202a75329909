/*
 * Writes a byte array as a named file in a drive folder after a name look-up reports back. An
 * existing file is overwritten in place, a same-named folder is deleted first, and a look-up that
 * ends missing fails the upload. All outcomes reach one UploadFileListener.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Puts bs as the file name in parentItem once the look-up of that name has answered. A folder of
 * that name (the look-up makes one when the name is missing) cannot take the content, so it is
 * replaced.
 */
class UploadFileCallback implements OneDriveUtils.FolderChildItemListener {
    private final UploadFileListener listener;
    private final Item parentItem;
    private final String name;
    private final byte[] bs;

    UploadFileCallback(List<DisplayItem> items, UploadFileListener listener, Item parentItem, String name, byte[] bs) {
        this.listener = listener;
        this.parentItem = parentItem;
        this.name = name;
        this.bs = bs;
    }

    @Override
    public void folderChildExist(Item childItem, int position, Item parentItem) {
        // A non-null folder facet is how the SDK marks a child as a folder.
        if (childItem.folder != null) {
            replace(childItem);
        } else {
            upload();
        }
    }

    @Override
    public void folderChildMissing(int position) {
        listener.uploadFileFail();
    }

    /**
     * Package-visible so that UploadFileWithDeleteCallback can route every existing child through
     * deletion; the upload starts only after the delete succeeds.
     */
    void replace(Item old) {
        OneDriveUtils.deleteItem(old, new DeleteItemListener() {
            @Override
            public void deleteSuccess() {
                upload();
            }

            @Override
            public void deleteFail() {
                listener.uploadFileFail();
            }
        });
    }

    private void upload() {
        // Makes sure the shared client is set up; if it is still null, the upload is reported as
        // failed rather than sent.
        OneDriveUtils.checkOneDriveClient();
        if (OneDriveUtils.mOneDriveClient == null) {
            listener.uploadFileFail();
            return;
        }
        // Addresses the file through the parent's children with byId(name) and PUTs the whole
        // array as its content.
        OneDriveUtils.mOneDriveClient.getDrive().getItems(parentItem.id).getChildren().byId(name).getContent()
                .buildRequest().put(bs, new ICallback<Item>() {
            @Override
            public void success(Item item) {
                listener.uploadFileSuccess(item);
            }

            @Override
            public void failure(ClientException ex) {
                listener.uploadFileFail();
            }
        });
    }
}
