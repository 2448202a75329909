// Stand-in for the OneDrive SDK's IItemCollectionRequestBuilder: the children of a folder.
package com.onedrive.sdk.extensions;

public class IItemCollectionRequestBuilder {
    private final OneDriveClient client;
    private final String id;

    IItemCollectionRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public IItemCollectionRequest buildRequest() {
        return new IItemCollectionRequest(client, id);
    }

    /** The child of this name (it need not exist yet, e.g. for an upload). */
    public IItemRequestBuilder byId(String name) {
        return new IItemRequestBuilder(client, id + "/" + name);
    }
}
