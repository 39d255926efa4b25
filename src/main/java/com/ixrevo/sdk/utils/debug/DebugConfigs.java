/*
 * Reads debug settings from configs.properties, looked up first as a class-path resource under
 * META-INF and then among the app's assets. Both public methods go through getProperties, which
 * fills one static Properties object and returns it unchanged on later calls once it holds keys.
 * Any failure while reading falls back to debug off and the built-in tag, so callers never see an
 * exception.
 */
package com.ixrevo.sdk.utils.debug;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.Properties;

public class DebugConfigs {
    // Log unique ID
    private static final String TAG = "AD-SDK";
    // Config file name
    private static final String CONFIG_FILE_NAME = "configs.properties";
    //  配置文件中 debug 字段
    private static final String PROPERTY_DEBUG = "debug";
    // 配置文件中 tag 字段
    private static final String PROPERTY_TAG = "tag";
    // 配置文件实例
    private static Properties properties = new Properties();

    // 判断是是否为 debug 模式
    public static boolean isDebugEnable(final Context context) {
        boolean debugEnabled = false;
        try {
            Properties prop = getProperties(context);
            if (prop.isEmpty()) {
                return debugEnabled;
            }
            // Only the exact lowercase value true enables debug; TRUE, yes or a missing key all
            // leave it off.
            debugEnabled = "true".equals(prop.getProperty(PROPERTY_DEBUG));
            return debugEnabled;
        } catch (Exception e) {
            debugEnabled = false;
        }
        return debugEnabled;
    }

    // 获取 TAG
    public static String getTag(final Context context) {
        String tag = TAG;
        try {
            final Properties prop = getProperties(context);
            if (prop.isEmpty()) {
                return tag;
            }
            // A present key wins whatever its value; otherwise the built-in tag stays.
            if (prop.containsKey(PROPERTY_TAG)) {
                tag = prop.getProperty(PROPERTY_TAG);
            }
        } catch (Exception e) {
            tag = TAG;
        }
        return tag;
    }

    /**
     * 获取配置文件中的 Debug 和 Tag 等
     *
     * @return 配置实例
     * @throws Exception
     */
    private static Properties getProperties(final Context context) throws Exception {

        // The cache is reused only when non-empty, so a file that loads no keys is read again on
        // every call.
        if (!properties.isEmpty()) {
            return properties;
        }
        // 第一种获取资源方式
        final ClassLoader cl = context.getClassLoader();
        final InputStream classPathStream = cl.getResourceAsStream("META-INF/" + CONFIG_FILE_NAME);
        if (classPathStream != null) {
            properties.load(classPathStream);
            classPathStream.close();
        }
        // 第二种方式
        if (!properties.isEmpty()) {
            return properties;
        } else {
            final AssetManager am = context.getAssets();
            // AssetManager.open throws when the asset is missing, and the callers catch that and
            // return their defaults.
            InputStream is = am.open(CONFIG_FILE_NAME);
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        }
        return properties;
    }

}
