package com.ixrevo.adss.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {

    public static void loge(Context context, String tag) {
        loge(context, "", tag);
    }

    public static void loge(Context ctx, String tag, String mes) {
        if (DebugConfigs.isDebugEnable(ctx)) {
            logHandler(ctx, tag, mes, LogType.EXCEPTION);
        }
    }

    public static void loge(Context ctx, String tag, Exception ex) {
        if (DebugConfigs.isDebugEnable(ctx)) {
            logHandler(ctx, tag, ex.getMessage(), LogType.EXCEPTION);
            ex.printStackTrace();
        }
    }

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

    private static void logHandler(Context ctx, String loger, String text, LogType level) {
        try {
            String cln = Thread.currentThread().getStackTrace()[3].getClassName();
            cln = cln.substring(cln.lastIndexOf(".") + 1);
            if (cln.contains("$")) {
                cln = cln.substring(0, cln.lastIndexOf("$"));
            }
            String mth = Thread.currentThread().getStackTrace()[3].getMethodName();
            int lin = Thread.currentThread().getStackTrace()[3].getLineNumber();
            String log = DebugConfigs.getTag(ctx);
            if (!TextUtils.isEmpty(loger)) {
                log = loger;
            }
            String mes = "at (" + cln + ".java:" + lin + ") [" + mth + "]" + text;
            if (level == LogType.EXCEPTION) {
                Log.e(log, mes);
            } else {
                Log.d(log, mes);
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
