// Stand-in for the OneDrive SDK's IItemCollectionPage: the local drive lists all children in one page.
package com.onedrive.sdk.extensions;

import java.util.List;

public class IItemCollectionPage {
    private final List<Item> items;

    IItemCollectionPage(List<Item> items) {
        this.items = items;
    }

    public List<Item> getCurrentPage() {
        return items;
    }

    /** Always null: there is no further page. */
    public IItemCollectionRequestBuilder getNextPage() {
        return null;
    }
}
