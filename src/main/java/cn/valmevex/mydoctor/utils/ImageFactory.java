/*
 * Prepares pictures for display and upload. It reads the EXIF rotation of a file and decodes a
 * file or content Uri at reduced size in two passes: bounds first, then pixels with a computed
 * sample size. It also rotates a bitmap, compresses it to JPEG bytes and checks that a Uri
 * decodes.
 */
package cn.valmevex.mydoctor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loading, scaling and turning pictures. */
public class ImageFactory {

    /** The rotation in degrees that the picture's EXIF orientation asks for; 0 when unknown. */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees; mirrored orientations and the normal
            // default give 0, as does any exception such as an unreadable file.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** The picture at path, sampled down to about pixelW x pixelH; null when it cannot be read. */
    public static Bitmap ratio(String path, float pixelW, float pixelH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight, without allocating pixels, for sampleSize
        // to use.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, pixelW, pixelH);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The picture at uri, sampled down to about pixelW x pixelH. */
    public static Bitmap ratio(ContentResolver resolver, Uri uri, float pixelW, float pixelH) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        // The bounds pass consumes the stream, so a second one is opened for the real decode.
        in.close();
        options.inSampleSize = sampleSize(options, pixelW, pixelH);
        options.inJustDecodeBounds = false;
        in = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * Doubles the size while halving once more still leaves either side at or above its target.
     * Example: 4000x3000 with target 800x600 goes from 1 to 2 (2000 >= 800) to 4 (1000 >= 800). It
     * stays at 4 because dividing by 8 leaves 500 and 375, both short, so the decode is 1000x750.
     */
    private static int sampleSize(BitmapFactory.Options options, float pixelW, float pixelH) {
        int size = 1;
        while (options.outWidth / (size * 2) >= pixelW || options.outHeight / (size * 2) >= pixelH) {
            size *= 2;
        }
        return size;
    }

    /**
     * Angle 0 or a null bitmap returns the input as it is; otherwise a new filtered copy is made,
     * whose width and height swap for 90 and 270.
     */
    public static Bitmap rotateImageView(int angle, Bitmap bitmap) {
        if (angle == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap as JPEG bytes, for upload. */
    public static byte[] getBitmapByte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Whether uri holds a picture that can be decoded. */
    public static boolean isGood(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // A failed decode leaves the sizes at -1, so only a readable picture passes; an
            // unopenable Uri throws into the catch.
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
