/*
 * Stand-in for the Facebook SDK (login, share link, app invite and game request dialogs).
 * The real SDK opens its dialog and hears back in onActivityResult; so does this one: each
 * dialog is an intent started for result, and whoever plays the user (a run or a test, with
 * shadowOf(activity).receiveResult) answers it.
 *
 * Request codes (as Library.onActivityResult routes them): 64206 login, 64207 share,
 * 64210 game request, 64213 app invite.
 * Intent actions: com.facebook.standin.LOGIN, .SHARE, .APP_INVITE, .GAME_REQUEST.
 * Extras sent: "app_id" always; login "permissions" (String[]); share "link", "title",
 * "description"; app invite "app_link_url", "preview_image_url"; game request "title", "message".
 * Extras expected back with RESULT_OK: login "access_token", "user_id" and optionally
 * "denied_scopes" (comma separated); share "post_id"; game request "request" (request id) and
 * "to" (String ArrayList of recipient ids); app invite any extras (handed on as the Bundle).
 * RESULT_CANCELED cancels; RESULT_OK without those extras is an error.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.standin.SHARE";
    public static final String ACTION_APP_INVITE = "com.facebook.standin.APP_INVITE";
    public static final String ACTION_GAME_REQUEST = "com.facebook.standin.GAME_REQUEST";

    private static String applicationId;

    private FacebookSdk() {
    }

    public static void setApplicationId(String appId) {
        applicationId = appId;
    }

    /**
     * Opens a dialog: the intent carries the app id and the params. Like the real SDK, it refuses
     * to run before an app id is set.
     */
    public static void startDialog(Activity activity, String action, Bundle params, int requestCode) {
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalStateException("The Facebook SDK has not been initialized with an app id");
        }
        Intent intent = new Intent(action);
        intent.putExtras(params);
        intent.putExtra("app_id", applicationId);
        Log.i(TAG, "startDialog " + action + " " + params + " requestCode=" + requestCode);
        activity.startActivityForResult(intent, requestCode);
    }
}
