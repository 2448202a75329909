// Stand-in for a helper class of the UMeng feedback SDK (the app imports it as com.umeng.fb.util.c):
// b(context, id) is the path of the feedback image file with that id.
package com.umeng.fb.util;

import android.content.Context;

import java.io.File;

public class c {
    public static String b(Context context, String id) {
        File dir = new File(context.getFilesDir(), "umeng_fb_images");
        dir.mkdirs();
        return new File(dir, id).getPath();
    }
}
