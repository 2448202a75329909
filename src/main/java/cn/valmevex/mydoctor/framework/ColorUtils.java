package cn.valmevex.mydoctor.framework;

import android.graphics.Color;

public class ColorUtils {

    /**
     * A colour written as hex, with or without a leading "#", e.g. "FF6600" or "#80FF6600".
     */
    public static int getColorFromString(String hex) {
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }
}
