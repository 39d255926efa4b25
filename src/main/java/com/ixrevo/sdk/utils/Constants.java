/*
 * Gathers the SDK's shared constants in one place. These include the server domain and the
 * endpoint URLs built from it, activity request codes, broadcast and extra names, preference keys,
 * event names, request-parameter keys and language codes. Other SDK code reads them directly; the
 * messaging service, for example, uses INTENT_FILTER as its broadcast action and DEEPLINK as a
 * preference key.
 */
package com.ixrevo.sdk.utils;

/**
 * Chứa các hằng số sử dụng trong toàn bộ ứng dụng.
 */
public class Constants {

    /**
     * A compile-time constant, so javac copies its value into any class that reads it. Changing it
     * means those classes must be recompiled.
     */
    public static final String SDK_VERSION = "2.6.0";
      /**
       * Unlike the URLs, this and BASE_URL_DOMAIN are not final, but assigning them at runtime
       * does not change the URL constants, which are fixed once when this class initializes.
       */
      public static String DOMAIN_NAME = "sdk-server.example";
      /**
       * Joins the https scheme, DOMAIN_NAME and the /plf path, in that order, and is evaluated
       * once at class initialization.
       */
      public static String BASE_URL_DOMAIN = "https://" + DOMAIN_NAME + "/plf";

    /**
     * Each endpoint appends its own path to BASE_URL_DOMAIN. Because that base is not final, these
     * are not compile-time constants, so they are read from this class at runtime instead of being
     * inlined.
     */
    public static final String URL_USER = BASE_URL_DOMAIN + "/ixrevo/login";
    public static final String URL_SOCIAL = BASE_URL_DOMAIN + "/ixrevo/giftScl";
    public static final String URL_LOGIN_GOOGLE_ACCOUNT = BASE_URL_DOMAIN + "/ixrevo/lepa";
    public static final String URL_RECEIVE_MAC_ADDRESS = BASE_URL_DOMAIN + "/ixrevo/mainta";
    public static final String URL_RECEIVE_ACCESS_TOKEN = BASE_URL_DOMAIN + "/ixrevo/loginFa";
    public static final String URL_UPDATE_FROM_FACEBOOK = BASE_URL_DOMAIN + "/ixrevo/upFa";
    public static final String URL_PAYMENT = BASE_URL_DOMAIN + "/ixrevo/paym";
    public static final String URL_POPUP = BASE_URL_DOMAIN + "/ixrevo/openPo";
    public static final String URL_REQUESTIP = BASE_URL_DOMAIN + "/ixrevo/bloc";
    public static final String URL_DASHBOARD = BASE_URL_DOMAIN + "/ixrevo/news";
    public static final String URL_UPLOAD_ISSUE_IMAGE = BASE_URL_DOMAIN + "/ixrevo/rpup.json";


    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * nine values shown are all distinct, so a result can be traced back to its request.
     */
    public static final int REQUEST_CODE_PICKER = 20002;
    public static final int REQUEST_CODE_FACEBOOK_LOGIN = 64206;
    public static final int REQUEST_CODE_LOGIN_PLAY_SERVICES = 0;
    public static final int REQUEST_CODE_GOOGLE_IN_APP_BILLING = 10001;
    public static final int REQUEST_CODE_ZALO_LOGIN = 64725;
    public static final int REQUEST_CODE_FACEBOOK_SHARE = 64207;
    public static final int REQUEST_CODE_FACEBOOK_INVITE = 64213;
    public static final int REQUEST_CODE_FACEBOOK_INVITE_GAME = 64210;
    public static final int REQUEST_OVERLAY_PERMISSION = 123;

    /**
     * The action of the local broadcast sent for each incoming push message, which receivers must
     * register for to get it.
     */
    public static final String INTENT_FILTER = "com.ixrevo.sdk.broadcast";
    public static final String TAG_FRAGMENT = "tag_fragment";
    public static final String TAG_FRAGMENT2 = "tag_fragment";

    public static final String INTENT_CLOSE_PAYMENT = "intent_close_form_payment";
    public static final String INTENT_EXTRA_CLOSE_PAYMENT = "extra_close_form_payment";

    /**
     * Keys for values stored in SharedPreferences. Renaming one makes the value saved under the
     * old key unreachable.
     */
    public static final String SHARED_PREF_SHOW_ADS = "shared_pref_show_ads";
    public static final String SHARED_PREF_TIMER = "timer";
    public static final String SHARED_PREF_OPEN_APP_TIME = "shared_pref_open_app_time";
    public static final String SHARED_PREF_REFERRER = "shared_pref_referrer";
    public static final String SHARED_PREF_MAIN_ACTIVITY = "shared_pref_main_activity";
    public static final String SHARED_PREF_DB_ENABLED = "shared_pref_db_enabled";
    public static final String SHARED_PREF_ENABLE_TIMER = "enable_timer";
    public static final String SHARED_PREF_FLOAT_BUTTON_DISMISS_TIME = "shared_pref_float_button_dismiss_time";
    public static final String SHARED_PREF_FLOAT_BUTTON_SHOW_DIALOG = "shared_pref_float_button_show_dialog";
    public static final String SHARED_PREF_COOKIES = "shared_pref_cookies";
    public static final String SHARED_PREF_GIF = "shared_pref_gif";
    public static final String SHARED_PREF_NOTIFICATIONS = "shared_pref_notificatons";
    public static final String SHARED_PREF_HIDE_FLOAT_BUTTON = "shared_pref_hide_float_button";

    public static final String STR_RELOAD = "str_reload";

    public static final String STR_EVENT_OPEN_DASHBOARD = "open_dashboard";
    public static final String REGISTER_FACE_BOOK = "register_facebook";
    public static final String REGISTER_GOOGLE_SIGNIN = "register_google_signin";
    public static final String REGISTER_PLAY_NOW = "register_play_now";

    /**
     * The preference key under which an incoming push's link, or its image URL when there is no
     * link, is saved.
     */
    public static final String DEEPLINK = "deeplink";
    public static final String COUNT_LAUNCHER = "count_launcher";
    public static final String AF_ORDER_ID = "af_order_id";

    public static final String END_SESSION = "end_session";
    public static final String START_SESSION = "start_session";

    /**
     * Fixed key strings, used as they stand, that name each piece of context data attached to a
     * request. The client and the server must use identical spellings.
     */
    public static final String INTER_GAME_VERSION = "end-verapp";
    public static final String INTER_REFERRER = "end-distbt";
    public static final String INTER_ROLE_ID = "end-roled";
    public static final String INTER_NETWORK = "end-connec";
    public static final String INTER_LANGUAGE = "end-locole";
    public static final String INTER_ADVERTISING_ID = "end-avtsid";
    public static final String INTER_ROLE_NAME = "end-rolen";
    public static final String INTER_DEVICE = "end-decv";
    public static final String INTER_AREA_ID = "end-aread";
    public static final String INTER_AREA_NAME = "end-arean";
    public static final String INTER_ORIENTATION = "end-oritat";
    public static final String INTER_RESOLUTION = "end-resls";
    public static final String INTER_ACCESS_TOKEN = "end-toke";
    public static final String INTER_APPSFLYER_ID = "end-afpid";
    public static final String INTER_SDK_VERSION = "end-versd";
    public static final String INTER_OS = "end-osos";
    public static final String INTER_GAME_VERSION_CODE = "end-vercodea";

    /**
     * The name of a request header.
     */
    public static final String X_REQUEST = "X-Request";

    /**
     * The language codes mix three-letter forms with locale-style forms such as es_es and zh_cn,
     * so they must be passed exactly as written.
     */
    public static final String LANG_EN = "eng";
    public static final String LANG_VI = "vie";
    public static final String LANG_ID = "ind";
    public static final String LANG_TH = "tha";
    public static final String LANG_ES = "es_es";
    public static final String LANG_CN = "zh_cn";

    public static final String STR_CONNECTION_LOST = "str_connection_lost";
}
