// Stand-in for the OneDrive SDK's IItemRequest: get (with its children when expanded) or delete
// one item of the local drive.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

public class IItemRequest {
    private final OneDriveClient client;
    private final String id;
    private boolean withChildren;

    IItemRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    /**
     * Only the value "children" has any effect, and any other value turns it off again, while the
     * real request passes the expand option on to the service.
     */
    public IItemRequest expand(String value) {
        withChildren = "children".equals(value);
        return this;
    }

    public void get(ICallback<Item> callback) {
        OneDriveClient.run(new Callable<Item>() {
            @Override
            public Item call() throws FileNotFoundException {
                File f = client.file(id);
                Item item = client.item(f);
                if (withChildren && item.folder != null) {
                    item.children = client.children(f);
                }
                return item;
            }
        }, callback);
    }

    public void delete(ICallback<Void> callback) {
        OneDriveClient.run(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                File f = client.file(id);
                client.item(f);
                deleteTree(f);
                return null;
            }
        }, callback);
    }

    private static void deleteTree(File f) throws IOException {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteTree(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("cannot delete " + f.getName());
        }
    }
}
