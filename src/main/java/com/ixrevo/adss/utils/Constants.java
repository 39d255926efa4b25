/*
 * Holds the endpoint URLs, built from one base domain and API path, plus the broadcast action
 * name, a request header key, the parameter key names and the SDK version string.
 */
package com.ixrevo.adss.utils;

public class Constants {

    public static final String DOMAIN = "http://ads.example";

    public static final String API = "/api";

    /**
     * URL_GET_POPUP, URL_GET_OFFERWALL and URL_CHECK_FIRST_LAUNCH each add their own path to this
     * combined base.
     */
    public static final String DOMAIN_ADS = DOMAIN + API;

    public static final String URL_GET_POPUP = DOMAIN_ADS + "/EndgPop";

    public static final String URL_GET_OFFERWALL = DOMAIN_ADS + "/EndgWall";

    public static final String INTENT_FILTER = "com.ixrevo.adss.broadcast";

    public static final String KEY_API = "X-Request";

    public static final String SAVE_VALUE_RESOLUTION = "save_value_resolution";

    /**
     * Key names for device and request parameters; they are sent exactly as written.
     */
    public static final String ADVER_ID = "ene-avtsid";


    public static final String OS_VERSION = "ene-soso";


    public static final String NETWORK_TYPE = "ene-connec";

    public static final String USER_ID = "ene-userd";


    /**
     * log param
     */
    public static final String LOG_PACKAGE_NAME = "ene-pack";

    public static final String LOG_SDK_VERSION = "ene-vers";

    public static final String LOG_LANGUAGE = "ene-lage";

    public static final String LOG_RESOLUTION = "ene-rslt";

    public static final String SDK_VERSION = "2.6.0";

    public static final String URL_CHECK_FIRST_LAUNCH = DOMAIN_ADS + "/mnzx0jfo8c/ts1_locjwl40";
}
