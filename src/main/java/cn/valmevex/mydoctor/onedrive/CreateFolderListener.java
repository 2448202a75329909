/*
 * Told once per folder-create request whether it made the folder.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

public interface CreateFolderListener {
    void createSuccess(Item folder);

    void createFail();
}
