/*
 * Converts a value in a TypedValue unit, such as dp or sp, to pixels using the context's display
 * metrics, truncating toward zero.
 */
package com.bratavik.framework.swordfish.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {
    
    /**
     * 把指定单位的值转为PX
     * */
    public static int convert2Px(Context context,int unit, int value) {
        return (int) TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
