/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the
 * previous one. On a crash it logs the throwable and appends a timestamped stack trace to
 * crash.log. It then passes the exception on, so the previous handler still runs.
 */
package cn.valmevex.mydoctor.utils.tools;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes an uncaught exception to crash.log in the app's files folder, then hands it to the
 * handler that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public static CrashHandler getInsutance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only the application context is held, so this singleton keeps no Activity alive.
        this.context = context.getApplicationContext();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "uncaught in " + thread.getName(), ex);
        try {
            // true opens the file for appending, so earlier crashes stay in the log.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true));
            writer.println(new Date() + " " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
