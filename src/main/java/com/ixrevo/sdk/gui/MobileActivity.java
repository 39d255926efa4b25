/*
 * Hosts one MobileWebFragment, which loads the first action URL taken from the KEY_DATA extra. For
 * as long as it exists, the activity listens on LocalBroadcastManager for Constants.INTENT_FILTER
 * broadcasts. Category dashboard_close finishes the activity, and category dashboard loads the
 * first action of the urls extra into the same fragment. The public static shouldReload flag makes
 * the next onResume reload the current page once and then clears it. Activity results are
 * forwarded to Library.
 */
package com.ixrevo.sdk.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.R;
import com.ixrevo.sdk.utils.Constants;

import org.json.JSONArray;

/**
 * The SDK's full-screen pages (login form, dashboard, deep links): the first action of KEY_DATA
 * in a MobileWebFragment.
 */
public class MobileActivity extends Activity {

    private static final String TAG = MobileActivity.class.getSimpleName();

    public static final String KEY_DATA = "key_data";
    public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "key_enable_autohide_header_bar";
    public static final String KEY_ENABLE_SIDE_MENU = "key_enable_side_menu";
    public static final String KEY_IS_DASHBOARD_FORM = "key_is_dashboard_form";
    public static final String KEY_IS_LOGIN_FORM = "key_is_login_form";
    public static final String KEY_ENABLE_TITLE = "key_enable_title";

    /**
     * Shared by every instance; whichever instance resumes first after the flag is set does the
     * reload and clears it.
     */
    public static boolean shouldReload = false;

    /**
     * Null if onCreate failed before creating it, so every use checks for null.
     */
    private MobileWebFragment webFragment;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String category = intent.getStringExtra("category");
                Log.d(TAG, "onReceive: " + category);
                // Categories are compared ignoring case; any other category, or a missing one, is
                // ignored.
                if ("dashboard_close".equalsIgnoreCase(category)) {
                    finish();
                } else if ("dashboard".equalsIgnoreCase(category)) {
                    // An unreadable or empty urls array gives null, and then nothing is loaded.
                    String url = firstAction(intent.getStringExtra("urls"));
                    if (url != null && webFragment != null) {
                        webFragment.loadUrlWithLibraryHeaders(url);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_activity_mobile);
        try {
            String url = firstAction(getIntent().getStringExtra(KEY_DATA));
            Log.i(TAG, "onCreate: " + url);
            webFragment = MobileWebFragment.newInstance(url);
            // firstAction catches its own errors, so a bad KEY_DATA still creates the fragment,
            // only with a null URL.
            getFragmentManager().beginTransaction().replace(R.id.sdk_fragment_container, webFragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The receiver stays registered until onDestroy, so the activity still reacts to
        // broadcasts while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.INTENT_FILTER));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldReload && webFragment != null) {
            // Cleared before reloading so that a second onResume does not reload again.
            shouldReload = false;
            webFragment.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in, billing and the photo picker are started from this screen's pages.
        Library.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; LocalBroadcastManager would otherwise keep
        // holding the receiver and, through it, the finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * [{'action':'URL'}, ...] gives the first URL, or null.
     */
    private static String firstAction(String data) {
        try {
            JSONArray actions = new JSONArray(data);
            // Example: [{"action":"a"},{"action":"b"}] gives "a". A null input, [] or a first
            // element without action throws, and the method returns null.
            return actions.getJSONObject(0).getString("action");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
