// Stand-in for the UMeng feedback SDK's image loader (the app imports it as com.umeng.fb.image.a_2):
// a().a(path, view, size) shows the image file at path, decoded to at most size px a side.
package com.umeng.fb.image;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public void a(String path, ImageView view, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (size > 0 && Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > size) {
            opts.inSampleSize *= 2;
        }
        view.setImageBitmap(BitmapFactory.decodeFile(path, opts));
    }
}
