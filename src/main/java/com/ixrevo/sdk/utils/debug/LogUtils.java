package com.ixrevo.sdk.utils.debug;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * Nothing is logged or shown unless DebugConfigs reports debug enabled, and that check runs on
 * every call.
 */
public class LogUtils {

    private enum LogType {
        DEBUG, EXCEPTION
    }

    public static void loge(final Context context, final String msg) {
        // An empty tag makes logHandler use the configured tag.
        loge(context, "", msg);
    }

    /**
     * Debug log
     */
    public static void loge(final Context context, final String tag, final Exception exception) {
        if (DebugConfigs.isDebugEnable(context)) {
            // getMessage() may be null, in which case the logged text ends in "null".
            logHandler(context, tag, exception.getMessage(), LogType.EXCEPTION);
            exception.printStackTrace();
        }
    }

    /**
     * Debug log
     */
    public static void loge(final Context context, final String tag, final String msg) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, msg, LogType.EXCEPTION);
        }
    }

    /**
     * Debug log
     */
    public static void loge(final Context context, final Exception exception) {
        //Show debug error
        loge(context, "", exception.getMessage());
    }

    /**
     * Debug toast msg
     */
    public static void showToast(final Context context, final String msg) {
        // Toast.makeText needs a thread with a Looper, usually the UI thread.
        if (DebugConfigs.isDebugEnable(context)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Debug log
     */
    public static void log(final Context context, final String tag, final String msg) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, msg, LogType.DEBUG);
        }
    }

    public static void log(final Context context, final String msg) {
        log(context, "", msg);
    }

    /**
     * Writes the message with the caller's class, line and method.
     *
     * @param context context
     * @param tag     tag, the configured tag is used when empty
     * @param msg     message
     * @param logType log level
     */
    private static void logHandler(final Context context, final String tag, final String msg, final LogType logType) {
        // The caller is the first frame after LogUtils' own, whichever overload led here.
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int frame = 3;
        while (trace[frame].getClassName().equals(LogUtils.class.getName())) {
            frame++;
        }
        // Get line number.
        final int lineNum = trace[frame].getLineNumber();
        // Get qualified class name.
        final String className = trace[frame].getClassName();
        // Short the qualified class name.
        String shortClassName = className.substring(className.lastIndexOf(".") + 1);
        // Drops the inner or anonymous class suffix, e.g. "com.a.Foo$Bar$1" becomes "Foo$Bar$1",
        // then "Foo$Bar".
        if (shortClassName.contains("$")) {
            shortClassName = shortClassName.substring(0, shortClassName.lastIndexOf("$"));
        }
        // Get method class name.
        final String methodName = trace[frame].getMethodName();
        // Get default tag.
        String logComponentId = DebugConfigs.getTag(context);
        // An explicit tag wins over the configured one.
        if (!TextUtils.isEmpty(tag)) {
            logComponentId = tag;
        }
        final String logLineNo = "at (" + shortClassName + ".java:" + lineNum + ")";
        final String logMethodName = "[" + methodName + "]";
        // Example: "at (MainActivity.java:42) [onCreate]msg", with no space before the message.
        final String logContent = logLineNo + " " + logMethodName + msg;
        // EXCEPTION goes to the error level; everything else goes to debug.
        if (logType == LogType.EXCEPTION) {
            Log.e(logComponentId, logContent);
        } else {
            Log.d(logComponentId, logContent);
        }
    }

}
