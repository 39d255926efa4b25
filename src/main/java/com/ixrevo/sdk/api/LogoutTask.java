package com.ixrevo.sdk.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.FacebookManager;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.component.GoogleAuthManager;
import com.ixrevo.sdk.utils.Constants;
import com.ixrevo.sdk.utils.Preference;

/**
 * Ends the session: the user, character and token are cleared, the cookies that RestfulApi
 * stores are removed, and the Facebook and Google sign-ins are ended.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = LogoutTask.class.getSimpleName();

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Log.i(TAG, "logout");
            GameConfigManager.getInstance().clearLogin();
            Preference.remove(Library.getApplicationContext(), Constants.SHARED_PREF_COOKIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The sign-in services are ended on the main thread, where they were started.
     */
    @Override
    protected void onPostExecute(Void result) {
        try {
            FacebookManager.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GoogleAuthManager.getInstance().logout();
    }
}
