package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

/**
 * One answer per file, with the file's index in the names given.
 */
public interface UploadFilesListener {
    void uploadFileSuccess(int position, Item item);

    void uploadFileFail(int position);
}
