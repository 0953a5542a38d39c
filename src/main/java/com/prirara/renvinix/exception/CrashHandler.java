/*
 * One shared instance, obtained through getInstance, must have init called before any crash so
 * that context, application and the earlier handler are set. uncaughtException reads all three and
 * runs on whichever thread failed.
 */
package com.prirara.renvinix.exception;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Uncaught-exception handler: writes the crash to the log and to crash.log in the app's files
 * folder, then hands the exception on to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler crashHandler;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private Application application;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void init(Context context, Application application) {
        this.context = context;
        this.application = application;
        // Read before the swap below, so the handler that was in place before this one is the one
        // the crash is passed on to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        // Append mode keeps earlier crashes in the file; try-with-resources closes it before the
        // crash is passed on.
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(application.getFilesDir(), "crash.log"), true))) {
            pw.println(new Date() + " " + context.getPackageName() + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT
                    + " thread " + thread.getName());
            ex.printStackTrace(pw);
        } catch (Exception e) {
            Log.e(TAG, "crash log not written", e);
        }
        // Null when no default handler existed before init; then nothing further runs here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
