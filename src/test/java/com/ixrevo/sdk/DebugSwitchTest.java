/*
 * Checks that LogUtils writes logs and toasts only when a META-INF/configs.properties, found
 * through the context's class loader, says debug=true. withConfig builds a temporary class-path
 * root holding that file and wraps the application context so that getClassLoader returns a loader
 * over that root alone. forgetConfig clears DebugConfigs' static properties before and after each
 * test so that each file is read anew. ShadowLog is cleared at the same points, so tag lookups see
 * only the current test's lines.
 */
package com.ixrevo.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.ixrevo.sdk.utils.debug.DebugConfigs;
import com.ixrevo.sdk.utils.debug.LogUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** S14: configs.properties under META-INF on the class path turns the SDK's LogUtils on. */
@RunWith(RobolectricTestRunner.class)
public class DebugSwitchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** DebugConfigs keeps the loaded properties in a static field: each test loads its own. */
    @Before
    @After
    public void forgetConfig() throws Exception {
        // Reached by reflection because the field is private; if it is renamed, this throws
        // NoSuchFieldException and every test fails.
        Field properties = DebugConfigs.class.getDeclaredField("properties");
        properties.setAccessible(true);
        ((Properties) properties.get(null)).clear();
        ShadowLog.clear();
    }

    /** The app's context whose class path holds META-INF/configs.properties with the text. */
    private Context withConfig(String text) throws Exception {
        File root = folder.newFolder();
        new File(root, "META-INF").mkdir();
        Files.writeString(new File(root, "META-INF/configs.properties").toPath(), text);
        // A null parent leaves out the application class path, so only this root's
        // configs.properties can be found.
        final ClassLoader loader = new URLClassLoader(new URL[]{root.toURI().toURL()}, null);
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    @Test
    public void debugTrueLogsWithTheConfiguredTag() throws Exception {
        Context context = withConfig("debug=true\ntag=SUW-DEBUG\n");
        // The message is prefixed with the caller's file, line and method, as in "at
        // (DebugSwitchTest.java:42) [debugTrueLogsWithTheConfiguredTag]hello".
        LogUtils.log(context, "", "hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SUW-DEBUG");
        assertEquals(1, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("at \\(DebugSwitchTest\\.java:\\d+\\) \\[debugTrueLogsWithTheConfiguredTag\\]hello"));

        // loge uses its second argument as the tag and logs at error level, ending with the
        // exception's message.
        LogUtils.loge(context, "Boom", new IllegalStateException("bad state"));
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Boom").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("Boom").get(0).msg.endsWith("bad state"));
        LogUtils.showToast(context, "debug toast");
        assertEquals("debug toast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anythingElseKeepsLogsOff() throws Exception {
        // no file on the class path nor in the assets: off, default tag
        Context app = RuntimeEnvironment.getApplication();
        // With no file, debug is off and the tag falls back to "AD-SDK".
        assertFalse(DebugConfigs.isDebugEnable(app));
        assertEquals("AD-SDK", DebugConfigs.getTag(app));

        // only the exact lowercase "true" turns it on
        forgetConfig();
        Context upper = withConfig("debug=TRUE\ntag=SUW-DEBUG\n");
        LogUtils.log(upper, "hidden");
        // With "TRUE", the log and the toast are both suppressed.
        LogUtils.showToast(upper, "hidden");
        assertTrue(ShadowLog.getLogsForTag("SUW-DEBUG").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
