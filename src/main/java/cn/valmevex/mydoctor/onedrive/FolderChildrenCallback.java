package cn.valmevex.mydoctor.onedrive;

/**
 * Looks for the child called name in a folder's children.
 */
class FolderChildrenCallback extends NextPageCallback {
    FolderChildrenCallback(String name, ItemCheckListener listener) {
        super(name, listener, null);
    }
}
