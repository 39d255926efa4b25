/*
 * Receives Firebase instance-ID token refreshes and passes the new token on for registration.
 * onTokenRefresh reads the current token and hands it to sendRegistrationToServer, which is also
 * public for direct calls. That method starts a RegisterTokenAndTask for a non-empty token and
 * gives the token to AppsFlyer as its uninstall-tracking token.
 */
package com.ixrevo.sdk.notification;

import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.api.RegisterTokenAndTask;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class LibraryFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private String TAG = LibraryFirebaseInstanceIDService.class.getSimpleName();

    private static LibraryFirebaseInstanceIDService INSTANCE;
    /**
     * Creates one instance lazily on the first call and returns that same object on later calls.
     */
    public static LibraryFirebaseInstanceIDService getInstance() {
        if(INSTANCE == null){
            INSTANCE = new LibraryFirebaseInstanceIDService();
        }
        return INSTANCE;
    }

    @Override
    public void onTokenRefresh() {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(String refreshedToken) {
        try {
            Log.d(TAG, "sendToken/RegId to server: " + refreshedToken);
            // A null or empty token skips the backend task, but the AppsFlyer update below still
            // runs with whatever value was passed in.
            if (!TextUtils.isEmpty(refreshedToken)) {
                new RegisterTokenAndTask(refreshedToken).execute();
            }
            AppsFlyerLib.getInstance().updateServerUninstallToken(Library.getApplicationContext(), refreshedToken);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
