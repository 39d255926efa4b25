/*
 * Debug-gated logging helpers. Each entry point checks DebugConfigs before doing anything.
 * logHandler then prefixes the message with the caller's class, method and line, and writes it at
 * error or debug level. While the debug switch is false, nothing is written.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {

    public static void loge(Context context, String mes) {
        loge(context, "", mes);
    }

    public static void loge(Context ctx, String tag, String mes) {
        if (DebugConfigs.isDebugEnable(ctx)) {
            logHandler(ctx, tag, mes, LogType.EXCEPTION);
        }
    }

    /**
     * Also prints the stack trace, but only when debugging is on.
     */
    public static void loge(Context ctx, String tag, Exception ex) {
        if (DebugConfigs.isDebugEnable(ctx)) {
            logHandler(ctx, tag, ex.getMessage(), LogType.EXCEPTION);
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the three-argument form, this does not print the stack trace.
     */
    public static void loge(Context ctx, Exception ex) {
        loge(ctx, "", ex.getMessage());
    }

    public static void showToast(Context ctx, String message) {
        if (DebugConfigs.isDebugEnable(ctx)) {
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void log(Context ctx, String tag, String mes) {
        if (DebugConfigs.isDebugEnable(ctx))
            logHandler(ctx, tag, mes, LogType.DEBUG);
    }

    public static void log(Context ctx, String mes) {
        log(ctx, "", mes);
    }

    private static void logHandler(Context ctx, String tag, String text, LogType level) {
        try {
            // Takes the class, method and line from a frame at a fixed depth up the stack.
            // Overloads add frames, so the reported caller depends on which entry point was used.
            String className = Thread.currentThread().getStackTrace()[3].getClassName();
            className = className.substring(className.lastIndexOf(".") + 1);
            // Trims the inner-class suffix, so Foo$1 becomes Foo and anonymous listeners report
            // their enclosing class.
            if (className.contains("$")) {
                className = className.substring(0, className.lastIndexOf("$"));
            }
            String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String logTag = DebugConfigs.getTag(ctx);
            // An explicit tag takes precedence over the configured one.
            if (!TextUtils.isEmpty(tag)) {
                logTag = tag;
            }
            String content = "at (" + className + ".java:" + lineNumber + ") [" + methodName + "]" + text;
            if (level == LogType.EXCEPTION) {
                Log.e(logTag, content);
            } else {
                Log.d(logTag, content);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private enum LogType {
        DEBUG,
        EXCEPTION
    }

}
