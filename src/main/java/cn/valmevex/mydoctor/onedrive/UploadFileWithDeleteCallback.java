package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Like UploadFileCallback, but a file of the same name is deleted before the new one is put.
 */
class UploadFileWithDeleteCallback extends UploadFileCallback {
    UploadFileWithDeleteCallback(List<DisplayItem> items, UploadFileListener listener, Item parentItem, String name,
                                 byte[] bs) {
        super(items, listener, parentItem, name, bs);
    }

    @Override
    public void folderChildExist(Item childItem, int position, Item parentItem) {
        replace(childItem);
    }
}
