/*
 * Stand-in for AdWords conversion tracking's automated usage reporting: logs each conversion id
 * it is given, with the app's package.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsAutomatedUsageReporter {

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWordsReporter", "enableAutomatedUsageReporting " + context.getPackageName() + " " + conversionId);
    }
}
