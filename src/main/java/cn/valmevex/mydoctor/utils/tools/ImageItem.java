package cn.valmevex.mydoctor.utils.tools;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * A picture picked from the album, taken by the camera or shown from a URL.
 */
public class ImageItem {
    public String imagePath;
    public String url;
    public Bitmap bitmap;
    public boolean isSelected = false;

    /** The bitmap, decoded (scaled down) from imagePath on first use. */
    public Bitmap getBitmap() {
        if (bitmap == null && imagePath != null) {
            try {
                bitmap = Bimp.revitionImageSize(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
