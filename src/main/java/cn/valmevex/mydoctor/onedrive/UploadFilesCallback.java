/*
 * Binds one file's index to its single-file listener, so that several uploads can share one
 * UploadFilesListener and still say which file answered. Each call is forwarded unchanged apart
 * from that index.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

/**
 * Passes one file's answer on with the file's index.
 */
class UploadFilesCallback implements UploadFileListener {
    private final UploadFilesListener listener;
    private final int position;

    UploadFilesCallback(UploadFilesListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void uploadFileSuccess(Item item) {
        listener.uploadFileSuccess(position, item);
    }

    @Override
    public void uploadFileFail() {
        listener.uploadFileFail(position);
    }
}
