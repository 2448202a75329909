// Stand-in for an image helper class of the UMeng feedback SDK (the app's UMengImage extends it as
// com.umeng.fb.image.b): MSG_IMAGE_PREPARED marks "an image file is ready", a(bitmap) gives the
// bitmap to save (unchanged here).
package com.umeng.fb.image;

import android.graphics.Bitmap;

public class b {
    public static final int MSG_IMAGE_PREPARED = 1;

    protected static Bitmap a(Bitmap bitmap) {
        return bitmap;
    }
}
