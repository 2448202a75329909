// Stand-in for the OneDrive SDK's IItemRequestBuilder: one drive item.
package com.onedrive.sdk.extensions;

/**
 * Offers only request, children and content, out of the real builder's many requests.
 */
public class IItemRequestBuilder {
    private final OneDriveClient client;
    private final String id;

    IItemRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public IItemRequest buildRequest() {
        return new IItemRequest(client, id);
    }

    public IItemCollectionRequestBuilder getChildren() {
        return new IItemCollectionRequestBuilder(client, id);
    }

    public IItemStreamRequestBuilder getContent() {
        return new IItemStreamRequestBuilder(client, id);
    }
}
