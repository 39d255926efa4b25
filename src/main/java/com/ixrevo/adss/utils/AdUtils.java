/*
 * Sends a postback request to a given URL, adding an install flag for a package when a package is
 * named.
 */
package com.ixrevo.adss.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class AdUtils {
    /**
     * Returns silently when the URL is empty. When packageName is given, it adds "installed" as
     * "1" or "0" from the install check. Every exception is caught and printed, so callers never
     * see a failure.
     */
    public static void postBack(Context context, String postbackUrl, String packageName, boolean isEncrypt) {
        try {
            if (TextUtils.isEmpty(postbackUrl)) return;
            HashMap<String, String> paramsRequest = new HashMap<>();
            if (!TextUtils.isEmpty(packageName)) {
                String installed = Utils.isPackageInstalled(context, packageName) ? "1" : "0";
                paramsRequest.put("installed", installed);
            }

            NetUtils.postAsync(context, postbackUrl, paramsRequest, null, isEncrypt);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the four-argument version with isEncrypt set to true.
     */
    public static void postBack(Context context, String postbackUrl, String packageName) {
        postBack(context, postbackUrl, packageName, true);
    }
}
