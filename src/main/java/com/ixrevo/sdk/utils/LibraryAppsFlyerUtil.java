/*
 * Every public tracking method here ends in trackEvent. When its context is an activity,
 * trackEvent runs startOnce before handing the event to AppsFlyer; events sent from a non-activity
 * context are still tracked but never start the library. Values travel in a map, null for the
 * events that carry none. getAppsflyerId is separate and only reads the install id.
 */
package com.ixrevo.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.component.GameConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's AppsFlyer events. AppsFlyer is started once, with the main activity (so a deep link
 * that opened it is attributed), on the first event tracked from an activity.
 */
public class LibraryAppsFlyerUtil {
    private static final String TAG = LibraryAppsFlyerUtil.class.getSimpleName();

    private static LibraryAppsFlyerUtil INSTANCE;
    /**
     * Guarded by startOnce's lock on the instance. It is set only after start returns, so if start
     * throws, the next event from an activity tries again.
     */
    private boolean started = false;

    public static LibraryAppsFlyerUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LibraryAppsFlyerUtil();
        }
        return INSTANCE;
    }

    /**
     * The app's key (beforeInit) serves as AppsFlyer's dev key.
     */
    private synchronized void startOnce(Activity activity) {
        try {
            // Library.activity is preferred even when an activity is passed in, so a later screen
            // does not become the one AppsFlyer starts with.
            Activity mainActivity = Library.activity != null ? Library.activity : activity;
            if (started || mainActivity == null) {
                return;
            }
            AppsFlyerLib.getInstance().start(mainActivity, GameConfigManager.getInstance().getAppKey(mainActivity));
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        try {
            // A plain Context skips the start, so events sent that way before any activity event
            // go out before AppsFlyer has been started.
            if (context instanceof Activity) {
                startOnce((Activity) context);
            }
            Log.d(TAG, "trackEvent: " + eventName + " " + eventValues);
            // Exceptions, including those from AppsFlyer's call, are only printed, so none reaches
            // the caller.
            AppsFlyerLib.getInstance().trackEvent(context, eventName, eventValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackLoginSuccess(Activity activity) {
        trackEvent(activity, "ft_login_success", null);
    }

    public void trackOpenFormLogin(Activity activity) {
        trackEvent(activity, "ft_form_login_opened", null);
    }

    public void trackLogout(Activity activity) {
        trackEvent(activity, "ft_logout", null);
    }

    public void trackOpenFormPayment(Activity activity) {
        trackEvent(activity, "ft_payment_opened", null);
    }

    public void trackPaymentSuccess(Activity activity, HashMap<String, Object> eventValues) {
        trackEvent(activity, "af_purchase", eventValues);
    }

    /**
     * Milliseconds from the session's start to the login form.
     */
    public void trackLoadTime(Activity activity, long time) {
        HashMap<String, Object> eventValues = new HashMap<>();
        // The long is boxed to a Long under "time"; e.g. 3500 means 3.5 seconds.
        eventValues.put("time", time);
        trackEvent(activity, "ft_load_time", eventValues);
    }

    /**
     * Length of the session in milliseconds.
     */
    public void trackSession(Activity activity, long time) {
        HashMap<String, Object> eventValues = new HashMap<>();
        eventValues.put("time", time);
        trackEvent(activity, "ft_session", eventValues);
    }

    public void trackRegisterSuccess(Activity activity, String registerName) {
        HashMap<String, Object> eventValues = new HashMap<>();
        eventValues.put("af_registration_method", registerName);
        trackEvent(activity, "af_complete_registration", eventValues);
    }

    public void trackLoginSuccessFromWeb(Activity activity, String loginMethod) {
        HashMap<String, Object> eventValues = new HashMap<>();
        eventValues.put("login_method", loginMethod);
        trackEvent(activity, "ft_login_success_web", eventValues);
    }

    /**
     * Passes the caller's event name and map unchanged; a null map is sent as no values.
     */
    public void trackLoginClick(Activity activity, String eventName, HashMap<String, Object> eventValues) {
        trackEvent(activity, eventName, eventValues);
    }

    /**
     * label becomes the event name itself, not a value, and name is sent under "name".
     */
    public void trackPayment_RegisterClick(Activity activity, String label, String name) {
        HashMap<String, Object> eventValues = new HashMap<>();
        eventValues.put("name", name);
        trackEvent(activity, label, eventValues);
    }

    /**
     * AppsFlyer's id of this install; "" when AppsFlyer cannot give one (it goes into headers).
     */
    public String getAppsflyerId(Context context) {
        try {
            String id = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            // Null from AppsFlyer becomes "", so callers can put the result straight into a
            // header.
            return id == null ? "" : id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
