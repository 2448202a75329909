/*
 * Scans pages of a folder's children for an exact, case-sensitive name match. It asks for the next
 * page through OneDriveUtils until one item matches or the pages run out.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.Item;

/**
 * Looks for the child called name in a page of children and the pages after it.
 */
class NextPageCallback implements ICallback<IItemCollectionPage> {
    private final String name;
    private final ItemCheckListener listener;

    NextPageCallback(String name, ItemCheckListener listener, IItemCollectionRequestBuilder builder) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void success(IItemCollectionPage page) {
        for (Item item : page.getCurrentPage()) {
            if (item.name.equals(name)) {
                listener.onHaveItem(item);
                // Stops at the first match, so the listener hears once per page chain.
                return;
            }
        }
        if (page.getNextPage() != null) {
            OneDriveUtils.getNextPagePage(page.getNextPage(), name, listener);
        } else {
            listener.onNotHaveItem();
        }
    }

    @Override
    public void failure(ClientException ex) {
        // A failed page request is reported like a name that is not there, so callers cannot tell
        // the two apart.
        listener.onNotHaveItem();
    }
}
