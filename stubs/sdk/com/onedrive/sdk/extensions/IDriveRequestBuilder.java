// Stand-in for the OneDrive SDK's IDriveRequestBuilder: the drive's root and its items by id.
package com.onedrive.sdk.extensions;

public class IDriveRequestBuilder {
    private final OneDriveClient client;

    IDriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public IItemRequestBuilder getRoot() {
        return new IItemRequestBuilder(client, "/");
    }

    public IItemRequestBuilder getItems(String id) {
        return new IItemRequestBuilder(client, id);
    }
}
