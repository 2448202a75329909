/*
 * Keeps the density and screen width from one init call in static fields; the methods that take a
 * Context read the live metrics instead.
 */
package cn.valmevex.mydoctor.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes. init() keeps the application's metrics for the calls that take no Context.
 */
public class DisplayUtils {
    /**
     * Defaults to 1, so before init runs dp2px returns dp unchanged.
     */
    private static float density = 1f;
    private static int widthPixels;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        widthPixels = dm.widthPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWidthPixels() {
        return widthPixels;
    }

    public static int dp2px(int dp) {
        // Adding 0.5 rounds to nearest: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is cast to
        // 5.
        return (int) (dp * density + 0.5f);
    }
}
