/*
 * A lazily created singleton holds a ContentResolver and a cached list of picture folders. init
 * must run before the first getImagesBucketList call, since the query uses the stored resolver.
 * The list comes from one MediaStore query and is kept until a refresh is asked for.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from the MediaStore, grouped by album folder.
 */
public class AlbumHelper {
    private static AlbumHelper instance;
    private ContentResolver contentResolver;
    /**
     * Cached result; null until the first read, replaced on each refresh.
     */
    private List<ImageBucket> buckets;

    public static AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        contentResolver = context.getContentResolver();
    }

    /** The folders with their pictures, newest first; read again when refresh or not read yet. */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || buckets == null) {
            // LinkedHashMap keeps folders in order of first appearance. As rows arrive newest
            // first, each folder is placed by its newest picture and its pictures stay newest
            // first.
            Map<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 1 is BUCKET_ID and column 0 is DATA, matching the projection order.
                    String bucketId = cursor.getString(1);
                    ImageBucket bucket = map.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        map.put(bucketId, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imagePath = cursor.getString(0);
                    bucket.imageList.add(item);
                }
                cursor.close();
            }
            buckets = new ArrayList<ImageBucket>(map.values());
        }
        return buckets;
    }
}
