/*
 * Shows a full-screen web page that the user cannot cancel and holds a listener for its answer.
 * Unlike the in-game page, the fragment passes itself to JsHandler as well as the activity. The
 * listener is reached through getOnRequestIp, which returns null until setOnRequestIp has been
 * called.
 */
package com.ixrevo.sdk.gui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrevo.sdk.R;
import com.ixrevo.sdk.js.JsHandler;

/**
 * The IP check page shown before the SDK starts; its gamBlocIp answer goes to OnRequestIp.
 */
public class DialogRequestIpFragment extends DialogFragment {

    private String url;
    /**
     * Null until setOnRequestIp is called, and returned as held by getOnRequestIp.
     */
    private OnRequestIp onRequestIp;

    public interface OnRequestIp {
        void onGetRequestIp(String result);
    }

    public DialogRequestIpFragment(String url) {
        this.url = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // Only the page's answer closes the check.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_web, container, false);
        WebView webView = view.findViewById(R.id.sdk_webview);
        MobileWebHelper.setUpWebView(webView, new JsHandler(getActivity(), this));
        try {
            MobileWebHelper.loadUrlWithLibraryHeaders(webView, url);
        } catch (Exception e) {
            // A load failure only logs. Because the dialog is not cancellable, it then stays open
            // until code dismisses it.
            e.printStackTrace();
        }
        return view;
    }

    public void setOnRequestIp(OnRequestIp onRequestIp) {
        this.onRequestIp = onRequestIp;
    }

    public OnRequestIp getOnRequestIp() {
        return onRequestIp;
    }
}
