package com.bratavik.framework.swordfish.util;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {
    /**
     * MimeTypeUtils is a util clz to get the MIME type of a file
     */

    private MimeTypeUtils() {

    }

    /**
     * get MimeType of file
     */
    public static String getMimeType(String filePath) {
        String mimeType = "application/octet-stream";
        // The extension is taken after the last dot, so "a.tar.gz" gives "gz". A dot only in a
        // folder name yields an unknown extension, and the default type is kept.
        int index = filePath.lastIndexOf(".");
        if (index != -1) {
            String extension = filePath.substring(index + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // unknown extensions keep the default type
            if (type != null) {
                mimeType = type;
            }
        }
        return mimeType;

    }
}
