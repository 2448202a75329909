// Stand-in for the OneDrive SDK's IItemStreamRequest: upload (put, replacing any old content) or
// download (get, a blocking call for a worker thread) a file of the local drive.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class IItemStreamRequest {
    private final OneDriveClient client;
    private final String id;

    IItemStreamRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public void put(final byte[] content, ICallback<Item> callback) {
        OneDriveClient.run(new Callable<Item>() {
            @Override
            public Item call() throws IOException {
                File f = client.file(id);
                FileOutputStream out = new FileOutputStream(f);
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
                return client.item(f);
            }
        }, callback);
    }

    public InputStream get() {
        try {
            return new FileInputStream(client.file(id));
        } catch (FileNotFoundException e) {
            throw new ClientException("itemNotFound " + id, e);
        }
    }
}
