package com.melnera.suw;

public interface IRuntime {

    String RT_LOCAL = "local";
    String RT_ONLINE = "online";
    /**
     * RT_HYBRID is compared with upgradeInfo.getRuntime() to decide whether a preload path is
     * applied.
     */
    String RT_HYBRID = "hybrid";

    String UM_OPEN_APP_DETAIL = "openappdetail";
    String UM_OPEN_URL = "openurl";
    String UM_DOWNLOAD_APK = "downloadapk";
}
