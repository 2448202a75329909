/*
 * Hands out one shared DbUtils for valmevex.db, rebuilt when the application instance changes.
 */
package cn.valmevex.mydoctor.utils.tools;

import cn.valmevex.mydoctor.application.ValmevexApplication;

import com.bratavik.framework.swordfish.DbUtils;

/**
 * The app's DbUtils database, one per running application.
 */
public class DbHelper {

    private static ValmevexApplication application;
    private static DbUtils dbUtils;

    /**
     * synchronized so two threads cannot both create it; version takes effect only when a new
     * instance is built.
     */
    public static synchronized DbUtils getDbUtils(short version) {
        if (dbUtils == null || application != ValmevexApplication.getApplication()) {
            application = ValmevexApplication.getApplication();
            dbUtils = new DbUtils(application, "valmevex.db", version);
        }
        return dbUtils;
    }
}
