package com.melnera.suw;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import com.bumptech.glide.Glide;
import com.example.standin.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: one stand-in server for the whole test JVM (ports 443/80 are fixed), its
 * settings put back to stubs/standin.json before each test, and waiting on the PAUSED main looper.
 */
public final class TestSupport {

    private static StandInServer server;

    private TestSupport() {
    }

    /** The server, started once; its settings and recorded requests are reset on every call. */
    public static synchronized StandInServer server() throws Exception {
        // Retrofit and OkHttp call back on the main thread only on "Dalvik", as on a device
        System.setProperty("java.vm.name", "Dalvik");
        if (server == null) {
            server = StandInServer.start();
        }
        JsonObject settings = server.settings();
        JsonObject fresh = JsonParser.parseReader(new FileReader("stubs/standin.json")).getAsJsonObject();
        for (String key : settings.deepCopy().keySet()) {
            settings.remove(key);
        }
        for (Map.Entry<String, com.google.gson.JsonElement> e : fresh.entrySet()) {
            settings.add(e.getKey(), e.getValue());
        }
        server.clear();
        return server;
    }

    /** The device reports OpenGL ES 2.0, which the hybrid game screen needs. */
    public static void glEs2() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
    }

    /** Idles the main looper until the condition holds or the time (ms) runs out; returns the last answer. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Idles the main looper for the given time (ms), letting worker threads post their answers. */
    public static void settle(long ms) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /**
     * Sets to null the static fields of each class that hold an instance of that class (the
     * getInstance() singletons), and tears Glide down, so a test starts from a new app's state.
     */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        Glide.tearDown();
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** What was logged under the tag in this test (the stand-ins log what they are called with), oldest first. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
