/*
 * Reuses the page scan of NextPageCallback on the children embedded in an expanded folder fetch,
 * so any later pages are fetched the same way.
 */
package cn.valmevex.mydoctor.onedrive;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

/**
 * Looks for the child called name in a folder fetched with its children expanded.
 */
class NextPageExpandCallback implements ICallback<Item> {
    private final String name;
    private final ItemCheckListener listener;

    NextPageExpandCallback(String name, ItemCheckListener listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void success(Item parent) {
        // A folder fetched with no children collection counts as not having the name.
        if (parent.children == null) {
            listener.onNotHaveItem();
        } else {
            new NextPageCallback(name, listener, null).success(parent.children);
        }
    }

    @Override
    public void failure(ClientException ex) {
        listener.onNotHaveItem();
    }
}
