/*
 * Counts the answers of a name look-up across several items. A found item is deleted and counts
 * once its delete succeeds; a missing one counts as done at once. Success fires when the count
 * reaches the list's size.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.extensions.Item;

import java.util.List;

/**
 * Deletes each item the look-up of the names finds; success once every name is answered.
 */
class DeleteItemsCallback implements OneDriveUtils.FolderChildItemListener {
    private final List<DisplayItem> items;
    private final DeleteItemsListener listener;
    /**
     * Answers counted so far; itemDone compares this against items.size().
     */
    private int done;
    private boolean failed;

    DeleteItemsCallback(List<DisplayItem> items, DeleteItemsListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void folderChildExist(Item childItem, int position, Item parentItem) {
        OneDriveUtils.deleteItem(childItem, new DeleteItemListener() {
            @Override
            public void deleteSuccess() {
                itemDone();
            }

            @Override
            public void deleteFail() {
                // Guard so that the listener hears about failure once, however many deletes fail.
                if (!failed) {
                    failed = true;
                    listener.deleteItemFail();
                }
            }
        });
    }

    @Override
    public void folderChildMissing(int position) {
        itemDone();
    }

    private void itemDone() {
        if (++done >= items.size()) {
            listener.deleteItemsSuccess();
        }
    }
}
