/*
 * Fetches an advertisement's banner in the background to a file named after the ad's id. Then, on
 * the main thread, it records the local path and saves the ad.
 */
package cn.valmevex.mydoctor.utils;

import android.os.AsyncTask;

import java.io.File;

import cn.valmevex.mydoctor.model.YGAdvertisement;

/**
 * Downloads an ad's banner into dirPath and stores the ad again with picSdPath set to the file.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {
    private final YGAdvertisement advertisement;
    private final File file;

    public DownloadImageTask(YGAdvertisement advertisement, String dirPath) {
        this.advertisement = advertisement;
        this.file = new File(dirPath, advertisement.id + ".jpg");
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // With no banner there is nothing to fetch, and the task ends as not saved without calling
        // download.
        return advertisement.banner != null && ImageUtils.download(advertisement.banner, file, null);
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        // On failure the ad is left as it was, without a local path.
        if (saved) {
            advertisement.picSdPath = file.getPath();
            AdsUtils.saveAdvertisement(advertisement);
        }
    }
}
