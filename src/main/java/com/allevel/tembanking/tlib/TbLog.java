/*
 * Logging front end that tags each message with the calling class and method and sends it to
 * native log functions. When those natives cannot be linked, it falls back to android.util.Log.
 * showFatalError logs and then ends the process, either after the user confirms a dialog or at
 * once when no Context is given. The remaining natives set the log level and delete or compress
 * the log file; EncryptedDatabase.lockApp uses deleteLogFile when locking.
 */
package com.allevel.tembanking.tlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TbLog {

    /**
     * Strips the package prefix: "a.b.Outer$Inner" becomes "Outer$Inner", and a name without dots
     * is returned unchanged.
     */
    public static String getSimpleClassName(String className) {
        int i = className.lastIndexOf('.');
        if (i < 0) {
            return className;
        }
        return className.substring(i + 1);
    }

    public static void showFatalError(final Context context, final String errMsg) {
        if (context != null) {
            error(context.getClass().getSimpleName(), "FATAL ERROR: " + errMsg);
            (new Handler(context.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle("Internal Error");
                    dialog.setMessage(errMsg);
                    dialog.setPositiveButton("Quit App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            System.exit(1);
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }
            });
        } else {
            error("TbLog", "FATAL ERROR: " + errMsg);
            // Without a Context no dialog can be built, so the process exits right after logging.
            System.exit(1);
        }
    }

    public static void logDebug(final String logMsg) {
        // On Android, frames 0 to 2 are the stack-walk helpers and this method, so index 3 is the
        // caller and the tag reads like "MainActivity.onCreate"; wrapping this call in another
        // helper would make the tag name that helper instead.
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        try {
            debug(tag, logMsg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.d(tag, logMsg);
        }
    }

    public static void logError(final String logMsg) {
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        try {
            error(tag, logMsg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.e(tag, logMsg);
        }
    }

    public static void logInfo(final String logMsg) {
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        try {
            info(tag, logMsg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.i(tag, logMsg);
        }
    }

    public static void logVerbose(final String logMsg) {
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        try {
            verbose(tag, logMsg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.v(tag, logMsg);
        }
    }

    public static void logWarning(final String logMsg) {
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        try {
            warn(tag, logMsg);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.w(tag, logMsg);
        }
    }

    public static void logException(final Throwable throwable) {
        String className = getSimpleClassName(Thread.currentThread().getStackTrace()[3].getClassName());
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        String tag = className + "." + methodName;

        StringWriter stackTraceWrite = new StringWriter();
        // The full stack trace text is logged, not just the message, at warning level in both
        // paths.
        throwable.printStackTrace(new PrintWriter(stackTraceWrite));
        String stacktrace = stackTraceWrite.toString();

        try {
            warn(tag, stacktrace);
        } catch (UnsatisfiedLinkError e) {
            Log.i("TbLog", "Calling log method of tlib failed, because JNI libraries are not loaded.");
            Log.w(tag, stacktrace);
        }
    }

    public static native void error(String tag, String logMsg);

    public static native void warn(String tag, String logMsg);

    public static native void info(String tag, String logMsg);

    public static native void debug(String tag, String logMsg);

    public static native void verbose(String tag, String logMsg);

    public static native void setLogLevel(int loglevel);

    /**
     * Called by EncryptedDatabase.lockApp before it locks the app; its boolean result is ignored
     * there.
     */
    public static native boolean deleteLogFile();

    public static native String compressLogFile2GzipFile();
}
