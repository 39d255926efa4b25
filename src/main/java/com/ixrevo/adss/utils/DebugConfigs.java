/*
 * Supplies logging settings: a debug switch fixed in code and a log tag read from a properties
 * file. The file is looked for first as a META-INF classpath resource, then in the app assets.
 * Loaded values are cached in a static Properties object for later calls.
 */
package com.ixrevo.adss.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class DebugConfigs {
    private static Properties properties = new Properties();

    private static final String CONFIG_FILE_NAME = "configs.properties";

    private static final String PROPERTY_DEBUG = "debug";
    private static final String PROPERTY_TAG = "tag";
    private static final String TAG = "AD-SDK";

    //If you want to disable log, please set DEBUG to false
    private static final boolean DEBUG = false;

    /**
     * Ignores the context and returns the compile-time constant.
     */
    public static boolean isDebugEnable(Context ctx) {
        return DEBUG;
    }

    /**
     * Falls back to the default tag when loading fails, when the file is empty, or when it lacks
     * the tag key.
     */
    public static String getTag(Context ctx) {
        try {
            Properties p = getProperties(ctx);
            if (p.isEmpty()) {
                return TAG;
            }
            if (p.containsKey(PROPERTY_TAG)) {
                return p.getProperty(PROPERTY_TAG);
            }
        } catch (Exception ex) {
        }
        return TAG;
    }

    /**
     * Loading is skipped once any property is cached. A missing or empty file leaves the cache
     * empty, so the lookup runs again on the next call. Failures are caught, and whatever was
     * loaded so far is returned.
     */
    private static Properties getProperties(Context ctx) throws Exception {
        try {
            if (!properties.isEmpty()) {
                return properties;
            }
            InputStream metaSt = ctx.getClassLoader().getResourceAsStream("META-INF/" + CONFIG_FILE_NAME);
            if (metaSt != null) {
                properties.load(metaSt);
                metaSt.close();
            }
            if (!properties.isEmpty()) {
                return properties;
            }
            InputStream inSt = ctx.getAssets().open(CONFIG_FILE_NAME);
            properties.load(inSt);
            inSt.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return properties;
    }
}
