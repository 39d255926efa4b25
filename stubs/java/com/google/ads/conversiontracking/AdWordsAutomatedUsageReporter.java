/*
 * Stand-in for AdWords conversion tracking's automated usage reporting: logs each conversion id
 * it is given, with the app's package, and keeps them (getReported(), for tests).
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AdWordsAutomatedUsageReporter {

    private static final List<String> reported = new ArrayList<>();

    private AdWordsAutomatedUsageReporter() {
    }

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWordsReporter", "enableAutomatedUsageReporting " + context.getPackageName() + " " + conversionId);
        reported.add(conversionId);
    }

    public static List<String> getReported() {
        return reported;
    }
}
