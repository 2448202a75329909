/*
 * Holds static lists of selected images shared by all callers, plus helpers to decode a downscaled
 * bitmap from a file and count selected items.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Bimp {
    public static int max = 0;
    /**
     * Public static mutable lists, so every screen that touches them sees the same contents.
     */
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
    public static ArrayList<ImageItem> tempSelectBitmapCase = new ArrayList<ImageItem>();

    /**
     * Opens the file twice: first to read only the bounds, then to decode at the chosen sample
     * size.
     */
    public static Bitmap revitionImageSize(String path)
            throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int i = 0;
        Bitmap bitmap = null;
        while (true) {
            // Finds the smallest shift i that brings both sides to at most 1000 px; a 4000x3000
            // image stops at i = 2, giving inSampleSize 4 and about 1000x750.
            if ((options.outWidth >> i <= 1000)
                    && (options.outHeight >> i <= 1000)) {
                in = new BufferedInputStream(
                        new FileInputStream(new File(path)));
                options.inSampleSize = (int) Math.pow(2.0D, i);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                break;
            }
            i += 1;
        }
        return bitmap;
    }

    /** How many of the items are selected. */
    public static int getTotalSize(List<ImageItem> items) {
        int total = 0;
        // Counts only items whose isSelected flag is set; an empty list gives 0.
        for (ImageItem item : items) {
            if (item.isSelected) {
                total++;
            }
        }
        return total;
    }
}
