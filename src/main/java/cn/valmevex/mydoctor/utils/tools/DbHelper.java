package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;

import com.bratavik.framework.swordfish.DbUtils;

/**
 * The app's one DbUtils database. init(Context) must run first (from the application's
 * onCreate).
 */
public class DbHelper {

    private static Context context;
    private static DbUtils dbUtils;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        dbUtils = null;
    }

    public static synchronized DbUtils getDbUtils(short version) {
        if (dbUtils == null) {
            dbUtils = new DbUtils(context, "valmevex.db", version);
        }
        return dbUtils;
    }
}
