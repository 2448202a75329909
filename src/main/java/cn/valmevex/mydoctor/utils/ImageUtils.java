/*
 * Saves a remote or local picture to storage. saveImageToSDCard names the file after the URL's
 * hash, shows the progress bar and runs download on the AsyncTask thread pool. Then, on the main
 * thread, it hides the bar, re-enables the save view and toasts the outcome. download streams into
 * a .part file and renames it into place once the body is complete.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import cn.valmevex.mydoctor.R;

public class ImageUtils {

    /**
     * Downloads the picture at url into FileUtils.SDPATH/image/, showing the progress on
     * progressBar, then enables saveView again and tells the result. Without replace, a copy
     * saved before is kept.
     */
    public static void saveImageToSDCard(final Context context, final ProgressBar progressBar, final TextView saveView,
                                         final String url, final boolean replace) {
        // The hex hash of the whole URL names the file, so the same URL maps to the same file,
        // which lets an earlier copy be reused.
        final File file = new File(FileUtils.SDPATH + "image/" + Integer.toHexString(url.hashCode()) + ".jpg");
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // With replace false and the file present, the download is skipped and reported as
                // saved.
                return (!replace && file.exists()) || download(url, file, progressBar);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                progressBar.setVisibility(View.GONE);
                saveView.setEnabled(true);
                if (saved) {
                    ToastUtils.showSuccess(context, context.getString(R.string.utils_image_saved, file.getPath()));
                } else {
                    ToastUtils.showWarning(context, context.getString(R.string.utils_image_save_failed));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads url (or copies a local file path) into file (through a temporary file, so a
     * broken download leaves none); progress, if given, shows the percentage. Runs on the calling
     * thread.
     */
    static boolean download(String url, File file, ProgressBar progress) {
        File part = new File(file.getPath() + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            // Text without a scheme is treated as a local path and read through a file: URL by the
            // same loop.
            connection = new URL(url.contains("://") ? url : "file:" + url).openConnection();
            // Only HTTP connections have a status; a non-200 reply fails before any .part file
            // exists.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            int total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int count;
            int done = 0;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                // An unknown length (-1) or 0 leaves the bar alone, avoiding a division by zero.
                // Example: 40960 of 81920 bytes done gives 50.
                if (progress != null && total > 0) {
                    progress.setProgress(done * 100 / total);
                }
            }
            // Closed before the rename so every byte is flushed into the .part file first.
            out.close();
            in.close();
            return part.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            // The partial .part file is removed on an I/O error.
            part.delete();
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
