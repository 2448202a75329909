/*
 * Prepares an image for the feedback upload. It decodes the source Uri downscaled to roughly the
 * screen's longer side, re-encodes it as JPEG at quality 80 into a local file, and reports that
 * file's path to a Handler. uploadImage runs saveImageToFile on an AsyncTask background thread,
 * saveImageToFile calls decodeScaledBitmap, and decodeScaledBitmap reads the screen size. The
 * result reaches the Handler from onPostExecute on the UI thread. checkData is a separate test of
 * whether a Uri decodes as an image at all.
 */
package cn.valmevex.mydoctor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.fb.image.b;
import com.umeng.fb.util.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 友盟意见反馈图片的上传
 */
public class UMengImage extends b {

    /**
     * 获取屏幕最大的边的长度（px）
     * @param context
     * @return
     */
    private static int getMaxScreenDimension(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Taking whichever of height and width is larger makes the value the same in portrait and
        // landscape.
        int maxScreenDimensionPixels = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels
                : metrics.widthPixels;
        return maxScreenDimensionPixels;
    }

    /**
     * 根据屏幕的较大的边对图片进行缩放
     *
     * @param context
     * @param imageUri
     * @return
     * @throws IOException
     */
    private static Bitmap decodeScaledBitmap(Context context, Uri imageUri) throws IOException {
        Bitmap bitmap = null;
        // The class lock serializes all calls here, so concurrent uploads decode their images one
        // at a time.
        synchronized (UMengImage.class) {
            ContentResolver contentResolver = context.getContentResolver();
            // The stream is opened twice because the bounds-only pass consumes it, and the real
            // decode below needs a fresh stream from the start.
            InputStream is = contentResolver.openInputStream(imageUri);

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true; // 设置inJustDecodeBounds属性为true, 只解析图片的宽高大小

            BitmapFactory.decodeStream(is, null, onlyBoundsOptions);
            is.close();

            // The decoder leaves -1 in width or height when the data is not a decodable image, and
            // null is returned in that case.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
                return null;
            }

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                    : onlyBoundsOptions.outWidth;

            int zoomRatio = 1;
            int maxScreenDimensionPixels = getMaxScreenDimension(context);
            // Integer division gives the subsampling factor. For example, a 4000x3000 image on a
            // 1920x1080 screen gives 4000 / 1920 = 2, while an image whose longer side is at most
            // 1920 keeps factor 1 and is decoded at full size.
            if (originalSize > maxScreenDimensionPixels) {
                zoomRatio = originalSize / maxScreenDimensionPixels;
            }

            // The same Options object is reused, so inJustDecodeBounds must be reset, or the
            // second decode would again return no pixels.
            onlyBoundsOptions.inJustDecodeBounds = false;
            onlyBoundsOptions.inSampleSize = zoomRatio;
            is = contentResolver.openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(is, null, onlyBoundsOptions);
            is.close();
        }

        return bitmap;
    }

    private static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * 将转入的图片进行压缩后保存到指定的路径
     *
     * @param context
     * @param sourceUri 原始图片的路径
     * @param saveUri 要存账的图片路径
     * @return
     */
    private static boolean saveImageToFile(Context context, Uri sourceUri, String saveUri) {
        Bitmap bitmap = null;
        File file = new File(c.b(context, saveUri));
        FileOutputStream output = null;
        try {
            bitmap = a(decodeScaledBitmap(context, sourceUri));
            // If decoding gives null, nothing is written and the method returns false.
            if (bitmap == null) {
                return false;
            }
            output = new FileOutputStream(file);
            if (bitmap != null) {
                // Output is always JPEG at quality 80, whatever the source format was.
                bitmap.compress(CompressFormat.JPEG, 80, output);
            }

            return true;
        } catch (Exception e) {
            // On any exception the destination file is deleted, so a partly written file is not
            // left at saveUri's location.
            file.delete();
            e.printStackTrace();
            return false;
        } finally {
            // The bitmap is recycled on every path, including success, because by then its pixels
            // have already been written to the file.
            recycleBitmap(bitmap);
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 对原始图片进行压缩，并检查是否为有效图片 ，有效则返回true,否则返回false
     *
     * @param context
     * @param uri 原始图片路径
     * @return
     */
    public static boolean checkData(Context context, Uri uri) {
        boolean result = true;
        ContentResolver contentResolver = context.getContentResolver();
        Bitmap bitmap = null;
        try {
            InputStream is = contentResolver.openInputStream(uri);
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = false;
            // Decoding at a quarter of each side keeps this check cheap; the pixels are discarded
            // in the finally block, and only whether decoding worked matters.
            bitmapOptions.inSampleSize = 4;
            bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
            is.close();
            // A -1 bound means the data is not an image, and an exception such as an unopenable
            // Uri also ends in false through the catch.
            if ((bitmapOptions.outWidth == -1) || (bitmapOptions.outHeight == -1)) {
                return false;
            }

            return result;
        } catch (Exception e) {
            result = false;
        } finally {
            recycleBitmap(bitmap);
        }
        return result;
    }

    /**
     * 压缩图片， 上传图片
     * @param context
     * @param sourceUri 原始图片路径
     * @param saveUri 要存账的图片路径
     * @param callBack
     */
    public static void uploadImage(final Context context, final Uri sourceUri, final String saveUri, final Handler callBack) {
        // 开始一个异步任务把Uri图片复制到本地
        AsyncTask<Void, Void, String> copyTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs on the background thread; returning null tells onPostExecute that saving
                // failed.
                if (saveImageToFile(context, sourceUri, saveUri)) {
                    return saveUri;
                } else {
                    return null;
                }
            }

            protected void onPostExecute(String result) {
                // When saving fails no message is sent at all, so the Handler only ever hears
                // about success.
                if (!TextUtils.isEmpty(result)) {
                    Message msg = callBack.obtainMessage();
                    Bundle bundle = new Bundle();
                    // The receiver reads the saved file path from the "path" key and recognises
                    // the message by MSG_IMAGE_PREPARED in what.
                    bundle.putString("path", result);
                    msg.setData(bundle);
                    msg.what = MSG_IMAGE_PREPARED;
                    msg.sendToTarget();
                }
            }
        };

        copyTask.execute();
    }
}
