/*
 * Static helpers the SDK calls from other code: cleaning text for HTTP header values, reading
 * version, network and referrer facts through the ads library and Preference, and showing one
 * shared loading dialog. That dialog lives in a single static field. showLoading fills the field
 * and dismissLoading clears it, and both touch it only on the main thread, so calls made from any
 * thread run in order on that thread.
 */
package com.ixrevo.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.ixrevo.adss.utils.PackageUtils;

import java.text.Normalizer;

/**
 * Small helpers of the SDK: header values, app and network facts, the loading dialog.
 */
public class Utils {

    /**
     * The only loading dialog, null when none is showing. Because the field is static, the
     * activity the dialog was built with stays reachable until hideLoading or the next showLoading
     * clears it.
     */
    private static ProgressDialog progressDialog;

    /**
     * Makes a value safe for an HTTP header: null gives "", accents are stripped and other
     * letters folded to ASCII, anything else outside printable ASCII is dropped.
     */
    public static String stringNormalize(String value) {
        if (value == null) {
            return "";
        }
        // NFD splits a letter such as 'é' into 'e' plus a combining accent, and \p{M} removes
        // every such mark, so "Café" becomes "Cafe". Letters with no decomposition, such as 'ø' or
        // 'ß', survive this step and are mapped by the switch below.
        String folded = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < folded.length(); i++) {
            char c = folded.charAt(i);
            switch (c) {
                case 'đ':
                    builder.append('d');
                    break;
                case 'Đ':
                    builder.append('D');
                    break;
                case 'ø':
                    builder.append('o');
                    break;
                case 'Ø':
                    builder.append('O');
                    break;
                case 'ł':
                    builder.append('l');
                    break;
                case 'Ł':
                    builder.append('L');
                    break;
                case 'ß':
                    builder.append("ss");
                    break;
                case 'æ':
                    builder.append("ae");
                    break;
                case 'Æ':
                    builder.append("AE");
                    break;
                case 'œ':
                    builder.append("oe");
                    break;
                case 'Œ':
                    builder.append("OE");
                    break;
                default:
                    // Keeps only 0x20 (space) through 0x7E ('~'), so tabs, newlines and leftover
                    // non-Latin characters are dropped. For example, "Zoë\n日本" yields "Zoe".
                    if (c >= 0x20 && c < 0x7f) {
                        builder.append(c);
                    }
            }
        }
        return builder.toString();
    }

    public static String getSDKVersion(Context context) {
        return Constants.SDK_VERSION;
    }

    public static String getGameVersion(Context context) {
        return PackageUtils.getAppVersionName(context);
    }

    public static String getGameVersionCode(Context context) {
        return String.valueOf(PackageUtils.getAppBuildNumber(context));
    }

    /**
     * The active network's type ("wifi", "mobile"), "" when offline.
     */
    public static String getNetwork(Context context) {
        return com.ixrevo.adss.utils.Utils.getNetworkType(context);
    }

    /**
     * The install referrer kept under SHARED_PREF_REFERRER, "" when none.
     */
    public static String getReferrer(Context context) {
        try {
            String referrer = Preference.getString(context, Constants.SHARED_PREF_REFERRER);
            // A missing key gives "", so callers can put the value into a request without a null
            // check; an exception while reading also falls through to "".
            return referrer == null ? "" : referrer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void showLoading(Activity activity, String message) {
        showLoading(activity, "", message, false);
    }

    /**
     * One loading dialog at a time: a new one replaces the one showing.
     */
    public static void showLoading(final Activity activity, final String title, final String message, final boolean cancelable) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissing first keeps at most one dialog alive. Without it, the earlier
                    // dialog would drop out of the static field and could never be closed.
                    dismissLoading();
                    // Showing a window for a finishing activity can throw, so the method stops
                    // here, after the old dialog is already cleared.
                    if (activity.isFinishing()) {
                        return;
                    }
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideLoading() {
        // Dialogs must be handled on the main thread. On that thread the dismiss runs at once;
        // from any other thread it is queued behind a pending showLoading run, so a hide issued
        // after a show closes that show's dialog.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissLoading();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
        }
    }

    private static void dismissLoading() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is cleared even when dismiss throws, so a dialog whose window is already gone
        // is not tried again and the next show starts fresh.
        progressDialog = null;
    }

    public static String getSHACheckSum(String value) {
        return com.ixrevo.adss.utils.Utils.getSHACheckSum(value);
    }

    public static boolean isOnline(Context context) {
        return com.ixrevo.adss.utils.Utils.isNetworkAvailable(context);
    }

    /**
     * The activity with the dialog theme the SDK's alerts use.
     */
    public static Context getContextThemeWrapper(Activity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * True for a full URL with its host ("https://host/path"), false for a path alone.
     */
    public static boolean hasDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Both parts are required: "/api/login" has neither, and "mailto:x" has a scheme but no
        // host, so both give false.
        return !TextUtils.isEmpty(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }
}
