// Stand-in for the OneDrive SDK's IItemStreamRequestBuilder: the content of a file item.
package com.onedrive.sdk.extensions;

public class IItemStreamRequestBuilder {
    private final OneDriveClient client;
    private final String id;

    IItemStreamRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public IItemStreamRequest buildRequest() {
        return new IItemStreamRequest(client, id);
    }
}
