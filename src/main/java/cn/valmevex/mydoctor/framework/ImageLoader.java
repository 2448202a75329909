/*
 * Loads images into ImageViews through a single enum instance. init sets up a memory cache, a
 * three-thread pool and a main-thread handler, and load needs all three. load tags the view with a
 * key made from the URL and target size; on a cache miss it decodes on a worker thread, then posts
 * back to cache the bitmap and show it, but only if the view's tag still holds that key. The same
 * URL at another size is cached as a separate entry.
 */
package cn.valmevex.mydoctor.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import cn.valmevex.mydoctor.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http(s) URLs or local files into ImageViews, off the main thread, and keeps
 * the decoded bitmaps in a memory cache. init must run first (the application does it).
 */
public enum ImageLoader {
    INSTANCE;

    private LruCache<String, Bitmap> cache;
    private ExecutorService executor;
    private Handler handler;

    public void init(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The cache takes an eighth of the app's memory class, in bytes: a memory class of 64
        // gives 64 * 1024 * 1024 / 8 = 8388608 bytes. sizeOf counts bytes too, so the units match.
        cache = new LruCache<String, Bitmap>(memoryClass * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        // At most three decodes run at once; further loads wait in the pool's queue.
        executor = Executors.newFixedThreadPool(3);
        handler = new Handler(Looper.getMainLooper());
    }

    public void load(String url, ImageView view) {
        load(url, view, 0, -1, -1, -1);
    }

    /**
     * A width and height above 0 decode the image scaled down to about that size; mode and
     * quality are not used. When the view is given another image before this one arrives, the
     * later one stays.
     */
    public void load(final String url, final ImageView view, int mode, final int width, final int height, int quality) {
        final String key = key(url, width, height);
        // The tag is set before the empty check, so an empty URL still stops an earlier pending
        // load from landing on this view, though the current image stays.
        view.setTag(R.id.image_loader_key, key);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // On a hit the image is set straight away on the calling thread.
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url, width, height);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            // Cached even when the view has moved on, so a later load of the same
                            // key hits.
                            cache.put(key, bitmap);
                            if (key.equals(view.getTag(R.id.image_loader_key))) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The cached bitmap of an earlier load with the same arguments, or null.
     */
    public Bitmap getCacheImage(String url) {
        return getCacheImage(url, 0, -1, -1, -1);
    }

    public Bitmap getCacheImage(String url, int mode, int width, int height, int quality) {
        return cache.get(key(url, width, height));
    }

    public static void loadDrawableImage(int resId, ImageView view) {
        // Clearing the tag keeps a pending load from replacing this resource image.
        view.setTag(R.id.image_loader_key, null);
        view.setImageResource(resId);
    }

    public static void loadNativeImage(String path, ImageView view, int width, int height) {
        INSTANCE.load(path, view, 0, width, height, -1);
    }

    private static String key(String url, int width, int height) {
        // Sizes below 0 count as 0, so load(url, view) and getCacheImage(url) both use "url#0x0",
        // and width 100, height 80 gives "url#100x80".
        return url + "#" + Math.max(width, 0) + "x" + Math.max(height, 0);
    }

    private static Bitmap decode(String source, int width, int height) {
        try {
            // Anything that is not an http or https URL is opened as a file path.
            InputStream in = source.startsWith("http://") || source.startsWith("https://")
                    ? new URL(source).openStream() : new FileInputStream(source);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // The whole image is read into memory, because it is decoded twice: once for its
                // bounds and once for the pixels.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = 1;
                // inSampleSize doubles while both halved sides still reach the target. For
                // 1000x800 and a target of 200x150: 2 gives 500x400, 4 gives 250x200, and 8 would
                // give 125 < 200, so it stays 4 and decodes to about 250x200, never below the
                // target.
                while (options.outWidth / (options.inSampleSize * 2) >= width
                        && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
            }
            // Returns null for data BitmapFactory cannot decode; like an IOException, that leaves
            // the view and the cache unchanged.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            return null;
        }
    }
}
