// Stand-in for the OneDrive SDK's IItemCollectionRequest: list a folder's children, or create a
// child (a folder when the item has a Folder, else an empty file); an existing name fails.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class IItemCollectionRequest {
    private final OneDriveClient client;
    private final String id;

    IItemCollectionRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public void get(ICallback<IItemCollectionPage> callback) {
        OneDriveClient.run(new Callable<IItemCollectionPage>() {
            @Override
            public IItemCollectionPage call() throws IOException {
                return client.children(client.file(id));
            }
        }, callback);
    }

    public void create(final Item newItem, ICallback<Item> callback) {
        OneDriveClient.run(new Callable<Item>() {
            @Override
            public Item call() throws IOException {
                File f = new File(client.file(id), newItem.name);
                if (!(newItem.folder != null ? f.mkdir() : f.createNewFile())) {
                    throw new IOException("cannot create " + newItem.name);
                }
                return client.item(f);
            }
        }, callback);
    }
}
