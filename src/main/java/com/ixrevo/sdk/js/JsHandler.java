/*
 * Receives commands from JavaScript in a WebView and dispatches them to the login, payment and
 * dashboard command singletons, or to the fragment hosting the page. The page calls
 * executeFunctionP with a command name and a string parameter. The name is mapped onto an enum
 * constant, and the matching branch passes the activity, the parameter and, where needed, the
 * hosting fragment. Each constructor binds one kind of fragment and leaves the others null, so the
 * fragment-dependent commands act only on the fragment that this handler was built with.
 */
package com.ixrevo.sdk.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixrevo.sdk.gui.DialogRequestIpFragment;
import com.ixrevo.sdk.gui.DialogSocialFragment;
import com.ixrevo.sdk.gui.MobileHaveBackButtonFragment;
import com.ixrevo.sdk.gui.MobileWebFragment;

public class JsHandler {

    private static String TAG = JsHandler.class.getSimpleName();
    /**
     * Passed to every command as its context; set by every constructor.
     */
    private Activity activity;
    /**
     * Set only by the MobileWebFragment constructor; the login commands and the image and issue
     * commands receive it and get null otherwise.
     */
    private MobileWebFragment webFragment;
    /**
     * Set only by the DialogSocialFragment constructor; gamClosW dismisses it, and that command
     * works only on a handler built with this constructor.
     */
    private DialogSocialFragment webDialogFragment;
    /**
     * Set only by the DialogRequestIpFragment constructor; gamBlocIp checks it for null before
     * use.
     */
    private DialogRequestIpFragment dialogRequestFragment;
    /**
     * Set only by the MobileHaveBackButtonFragment constructor; it is passed to the Facebook
     * upgrade command alongside webFragment.
     */
    private MobileHaveBackButtonFragment webDialogHaveBackButton;

    public JsHandler(Activity activity) {
        this.activity = activity;
    }

    public JsHandler(Activity activity, MobileWebFragment webFragment) {
        this.activity = activity;
        this.webFragment = webFragment;
    }

    public JsHandler(Activity activity, DialogSocialFragment webDialogFragment) {
        this.activity = activity;
        this.webDialogFragment = webDialogFragment;
    }

    public JsHandler(Activity activity, DialogRequestIpFragment dialogRequestFragment) {
        this.activity = activity;
        this.dialogRequestFragment = dialogRequestFragment;
    }

    public JsHandler(Activity activity, MobileHaveBackButtonFragment webDialogHaveBackButton) {
        this.activity = activity;
        this.webDialogHaveBackButton = webDialogHaveBackButton;
    }

    @JavascriptInterface
    public void executeFunctionP(String cmd, String param) {
        try {
            Log.i(TAG, "executeFunctionP: command = " + cmd + "; params = " + param);
            switch (switchCommandJS.valueOf(cmd)) {
                case gamLogfb:
                    CmdLogin.getInstance().libraryLoginFacebook(activity, webFragment, param);
                    break;
                case gamUpFa:
                    // Both fragments are passed because either one may host the upgrade page; the
                    // one not bound to this handler is null.
                    CmdLogin.getInstance().libraryUpgradeFacebook(activity, webFragment, webDialogHaveBackButton, param);
                    break;
                case loginMthGG:
                    CmdLogin.getInstance().libraryLoginGoogleAccount(activity, webFragment, param);
                    break;
                case mobLoginGooglePlay:
                    CmdLogin.getInstance().libraryLoginGooglePlay(activity, webFragment, param);
                    break;
                case gamLogGue:
                    CmdLogin.getInstance().gamLogGue(activity, webFragment, param);
                    break;
                case gamLogScss:
                    CmdLogin.getInstance().gamLogScss(activity, webFragment, param);
                    break;
                case loginzz:
                    CmdLogin.getInstance().loginzz(activity, webFragment, param);
                    break;
                case gamIabS:
                    // Queues an in-app purchase; param is JSON carrying "product_id".
                    CmdPayment.getInstance().gamIabS(activity, param);
                    break;
                case gamIabScss:
                    // Handles a verification result sent from the page; this path closes the
                    // library afterwards.
                    CmdPayment.getInstance().gamIabScss(activity, param);
                    break;
                case gamContactOp:
                    CmdDashboard.getInstance().gamContactOp(activity, param);
                    break;
                case gamIvite:
                    CmdDashboard.getInstance().gamIvite(activity, param);
                    break;
                case gamFbSha:
                    CmdDashboard.getInstance().libraryAppShare(activity, param);
                    break;
                case gamMailS:
                    CmdDashboard.getInstance().gamMailS(activity, param);
                    break;
                case gamMessS:
                    CmdDashboard.getInstance().gamMessS(activity, param);
                    break;
                case gamBrowOp:
                    CmdDashboard.getInstance().gamBrowOp(activity, param);
                    break;
                case gamGrOp:
                    CmdDashboard.getInstance().libraryOpenFBGroup(activity, param);
                    break;
                case gamModalOp:
                    CmdDashboard.getInstance().gamModalOp(activity, param);
                    break;
                case gamPhone:
                    CmdDashboard.getInstance().gamPhone(activity, param);
                    break;
                case gamCtc:
                    CmdDashboard.getInstance().gamCtc(activity, param);
                    break;
                case gamImgUp:
                    CmdDashboard.getInstance().selectImage(activity, webFragment, param);
                    break;
                case gamIssErr:
                    CmdDashboard.getInstance().gamIssErr(activity, webFragment, param);
                    break;
                case gamImgDel:
                    CmdDashboard.getInstance().gamImgDel(activity, webFragment, param);
                    break;
                case gamClosW:
                    webDialogFragment.dismiss();
                    break;
                case gamFpOp:
                    CmdDashboard.getInstance().libraryOpenFBFanpage(activity, param);
                    break;
                case gamErrGet:
                    CmdDashboard.getInstance().clearImageData(activity);

                    break;
                case gamChuu:
                    CmdDashboard.getInstance().gamChuu(activity, param);
                    break;
                case gamBlocIp:
                    Log.e("js", param);
                    // The raw parameter string goes straight to the dialog's listener, and nothing
                    // happens when this handler was not built for a DialogRequestIpFragment.
                    if (dialogRequestFragment != null)
                        dialogRequestFragment.getOnRequestIp().onGetRequestIp(param);
                    break;
                case gamDatrack:
                    CmdDashboard.getInstance().trackingFromWeb(activity, param);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Constant names are the exact command strings the page sends. Lookup is by name, so their
     * order does not matter, but renaming a constant breaks the page's matching call.
     */
    private enum switchCommandJS {
        gamLogScss, gamLogfb, gamUpFa, gamLogGue, mobLoginGooglePlay, loginMthGG,
        gamIabS, loginzz, gamIabScss,
        gamContactOp, gamIvite, gamFbSha, gamMailS, gamMessS, gamBrowOp,
        gamGrOp, gamModalOp, gamPhone, mobOpenOfferWall, gamCtc,
        gamImgUp, gamIssErr, gamImgDel, gamClosW, gamFpOp, gamChuu,
        mobPaymentStartPayPal, gamErrGet, gamBlocIp, gamDatrack
    }

}
