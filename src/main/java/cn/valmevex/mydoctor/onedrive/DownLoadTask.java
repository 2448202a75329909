/*
 * Runs a blocking content request for one drive item on a background thread and reports on the
 * main thread; a null stream stands for a client error.
 */
package cn.valmevex.mydoctor.onedrive;

import android.os.AsyncTask;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;

import java.io.InputStream;

/**
 * Opens the content of a drive file off the main thread and hands the stream to the listener.
 */
class DownLoadTask extends AsyncTask<Void, Void, InputStream> {
    private final Item item;
    private final OneDriveUtils.DownloadItemListener listener;

    DownLoadTask(Item item, OneDriveUtils.DownloadItemListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected InputStream doInBackground(Void... params) {
        try {
            // The request is built from the item's id alone, through the shared static client.
            return OneDriveUtils.mOneDriveClient.getDrive().getItems(item.id).getContent().buildRequest().get();
        } catch (ClientException e) {
            // A ClientException becomes null, so onPostExecute routes it to downFail.
            return null;
        }
    }

    @Override
    protected void onPostExecute(InputStream inputStream) {
        if (inputStream != null) {
            listener.downLoadSuccess(inputStream);
        } else {
            listener.downFail();
        }
    }
}
