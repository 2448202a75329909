/*
 * Told once per file upload, with the stored item on success.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

public interface UploadFileListener {
    void uploadFileSuccess(Item item);

    void uploadFileFail();
}
