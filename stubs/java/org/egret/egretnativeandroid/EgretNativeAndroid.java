// Stand-in for the Egret Native engine (org.egret.egretnativeandroid.EgretNativeAndroid).
// A plain stand-in: a root FrameLayout, the config the app sets, the GL ES check, initialize,
// pause, resume and exitGame (logged), and the external interfaces between the game and the app.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    private static final String TAG = EgretNativeAndroid.class.getSimpleName();

    public final Config config = new Config();

    private final Context context;
    private final FrameLayout rootLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<String, INativePlayer.INativeInterface>();
    private final Map<String, List<String>> receivedMessages = new HashMap<String, List<String>>();

    /**
     * The engine settings the app sets before initialize.
     */
    public static class Config {
        public String preloadPath;
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public EgretNativeAndroid(Context context) {
        this.context = context;
        this.rootLayout = new FrameLayout(context);
    }

    /**
     * True when the device reports OpenGL ES 2.0 or above.
     */
    public boolean checkGlEsVersion() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        ConfigurationInfo info = activityManager.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Loads the game url (logged); fails when there is none.
     */
    public boolean initialize(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "initialize: no game url");
            return false;
        }
        Log.d(TAG, "initialize: " + url + " preloadPath: " + config.preloadPath);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /**
     * The app sends a message to the game's function of that name.
     */
    public void callExternalInterface(String name, String message) {
        Log.d(TAG, "game receives " + name + ": " + message);
        List<String> messages = receivedMessages.get(name);
        if (messages == null) {
            messages = new ArrayList<String>();
            receivedMessages.put(name, messages);
        }
        messages.add(message);
    }

    /**
     * The game side (a run or a test) calls the app's interface of that name, as
     * egret.ExternalInterface.call does. False when no interface has that name.
     */
    public boolean callExternalInterfaceFromGame(String name, String message) {
        INativePlayer.INativeInterface nativeInterface = interfaces.get(name);
        if (nativeInterface == null) {
            Log.w(TAG, "no external interface named " + name);
            return false;
        }
        nativeInterface.callback(message);
        return true;
    }

    /**
     * The messages the game received on that name through callExternalInterface, oldest first.
     */
    public List<String> getReceivedMessages(String name) {
        List<String> messages = receivedMessages.get(name);
        return messages == null ? new ArrayList<String>() : new ArrayList<String>(messages);
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void exitGame() {
        Log.d(TAG, "exitGame");
    }
}
