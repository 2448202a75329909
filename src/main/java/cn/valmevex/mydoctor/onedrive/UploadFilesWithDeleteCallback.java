/*
 * Adds nothing to UploadFilesCallback and forwards answers the same way.
 */
package cn.valmevex.mydoctor.onedrive;

/**
 * The per-file answer of uploadFilesWithDelete.
 */
class UploadFilesWithDeleteCallback extends UploadFilesCallback {
    UploadFilesWithDeleteCallback(UploadFilesListener listener, int position) {
        super(listener, position);
    }
}
