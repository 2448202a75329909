/*
 * Looks up resource IDs and values by name and type in this app's package, using the resources
 * stored by init.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resources looked up by name. init() must run first.
 */
public class Res {
    private static Resources resources;
    private static String packageName;

    /**
     * The application context's resources and package name are stored, so any context may be
     * passed.
     */
    public static void init(Context context) {
        resources = context.getApplicationContext().getResources();
        packageName = context.getApplicationContext().getPackageName();
    }

    private static int getId(String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type.
        return resources.getIdentifier(name, type, packageName);
    }

    public static int getLayoutID(String name) {
        return getId(name, "layout");
    }

    public static int getWidgetID(String name) {
        return getId(name, "id");
    }

    public static int getDrawableID(String name) {
        return getId(name, "drawable");
    }

    public static int getDimenID(String name) {
        return getId(name, "dimen");
    }

    public static String getString(String name) {
        // A missing name gives ID 0, which makes getString and getColor throw
        // Resources.NotFoundException.
        return resources.getString(getId(name, "string"));
    }

    public static int getColor(String name) {
        return resources.getColor(getId(name, "color"));
    }
}
