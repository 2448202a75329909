// Stand-in for the OneDrive SDK's OneDriveClient: the drive is the local folder
// <files dir>/onedrive. An item's id is its path below that folder ("/" for the root). Drive calls
// run one at a time on a worker thread and answer on the main looper.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every drive call is served from the local folder, with no network and no sign-in page, and an
 * item's id is its path below that folder rather than the service's opaque id.
 */
public class OneDriveClient implements IOneDriveClient {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "onedrive");
            t.setDaemon(true);
            return t;
        }
    });

    private final File root;
    private final MSAAuthenticator authenticator;

    private OneDriveClient(File root, MSAAuthenticator authenticator) {
        this.root = root;
        this.authenticator = authenticator;
    }

    @Override
    public IDriveRequestBuilder getDrive() {
        return new IDriveRequestBuilder(this);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    File file(String id) {
        return "/".equals(id) ? root : new File(root, id);
    }

    Item item(File f) throws FileNotFoundException {
        if (!f.exists()) {
            throw new FileNotFoundException("itemNotFound " + f.getName());
        }
        Item item = new Item();
        String path = f.getPath().substring(root.getPath().length());
        item.id = path.isEmpty() ? "/" : path;
        item.name = path.isEmpty() ? "root" : f.getName();
        if (f.isDirectory()) {
            item.folder = new Folder();
        }
        return item;
    }

    IItemCollectionPage children(File dir) throws FileNotFoundException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException("itemNotFound " + dir.getName());
        }
        Arrays.sort(files);
        List<Item> items = new ArrayList<Item>();
        for (File f : files) {
            items.add(item(f));
        }
        return new IItemCollectionPage(items);
    }

    static <T> void run(final Callable<T> work, final ICallback<T> callback) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                ClientException error = null;
                try {
                    result = work.call();
                } catch (Exception e) {
                    error = new ClientException(e.getMessage(), e);
                }
                final T r = result;
                final ClientException err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (err == null) {
                            callback.success(r);
                        } else {
                            callback.failure(err);
                        }
                    }
                });
            }
        });
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig clientConfig) {
            config = clientConfig;
            return this;
        }

        /**
         * The folder is created and the authenticator marked signed in with no account prompt,
         * while the real builder's login may show the Microsoft account sign-in before it answers.
         */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            final MSAAuthenticator auth = config.getAuthenticator();
            final File root = new File(activity.getFilesDir(), "onedrive");
            run(new Callable<IOneDriveClient>() {
                @Override
                public IOneDriveClient call() {
                    root.mkdirs();
                    auth.login();
                    return new OneDriveClient(root, auth);
                }
            }, callback);
        }
    }
}
