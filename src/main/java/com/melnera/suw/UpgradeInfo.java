/*
 * Holds the server's upgrade response as plain fields with getters and setters. SplashActivity
 * fills it with JsonUtils.fromJson, saves it through SPUtil and converts it back to JSON for the
 * game activity.
 */
package com.melnera.suw;

/**
 * 从Server获取的升级信息
 */
public class UpgradeInfo {
    /**
     * 错误码
     */
    private int err;
    /**
     * 错误消息
     */
    private String errmsg;
    /**
     * 版本号字符串
     */
    private String gamever;
    /**
     * 游戏编号
     */
    private String gamecode;
    /**
     * 游戏URL
     */
    private String gameurl;
    /**
     * 运行态：online(线上)、hybrid(混合)
     */
    private String runtime;
    /**
     * Android apk版本号，整数
     */
    private int apkVerCode;
    /**
     * Android apk是否强制升级：0：非强制  1：强制
     */
    private int apkForceUpdate;
    /**
     * Android apk升级模式：openappdetail(打开google play的应用详情)  openurl(打开浏览器)  downloadapk(下载apk)
     */
    private String apkUpdateMode;
    /**
     * Android apk下载或者打开URL
     */
    private String apkUpdateUrl;
    /**
     * Android apk更新内容描述
     */
    private String apkUpdateContent;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    /**
     * Shown in a toast when a parsed response has no runtime.
     */
    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getGamever() {
        return gamever;
    }

    public void setGamever(String gamever) {
        this.gamever = gamever;
    }

    public String getGamecode() {
        return gamecode;
    }

    public void setGamecode(String gamecode) {
        this.gamecode = gamecode;
    }

    public String getGameurl() {
        return gameurl;
    }

    public void setGameurl(String gameurl) {
        this.gameurl = gameurl;
    }

    /**
     * An empty or null value marks the whole response as unusable in SplashActivity; otherwise it
     * is compared with IRuntime.RT_ONLINE and RT_HYBRID to pick the game activity.
     */
    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    /**
     * Compared with the installed versionCode; only a strictly greater value triggers the update
     * dialog.
     */
    public int getApkVerCode() {
        return apkVerCode;
    }

    public void setApkVerCode(int apkVerCode) {
        this.apkVerCode = apkVerCode;
    }

    /**
     * 0 adds a Cancel path that continues startup, 1 makes the dialog impossible to dismiss, and
     * any other value gets neither.
     */
    public int getApkForceUpdate() {
        return apkForceUpdate;
    }

    public void setApkForceUpdate(int apkForceUpdate) {
        this.apkForceUpdate = apkForceUpdate;
    }

    /**
     * Matched exactly against three IRuntime mode constants; an unmatched value leaves the update
     * button with no effect.
     */
    public String getApkUpdateMode() {
        return apkUpdateMode;
    }

    public void setApkUpdateMode(String apkUpdateMode) {
        this.apkUpdateMode = apkUpdateMode;
    }

    /**
     * Holds a package name rather than a URL when the mode opens the app detail page.
     */
    public String getApkUpdateUrl() {
        return apkUpdateUrl;
    }

    public void setApkUpdateUrl(String apkUpdateUrl) {
        this.apkUpdateUrl = apkUpdateUrl;
    }

    public String getApkUpdateContent() {
        return apkUpdateContent;
    }

    public void setApkUpdateContent(String apkUpdateContent) {
        this.apkUpdateContent = apkUpdateContent;
    }
}
