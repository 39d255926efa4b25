/*
 * Shows a full-screen dialog without a title whose WebView loads the link given at construction.
 * MobileWebHelper sets up the JavaScript bridge and the library headers. The link is kept in a
 * field and read only once the view is built.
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
 * The page a scrolling notice of type 2 links to.
 */
public class DialogInGameFragment extends DialogFragment {

    private String link;

    public DialogInGameFragment(String link) {
        this.link = link;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_web, container, false);
        WebView webView = view.findViewById(R.id.sdk_webview);
        MobileWebHelper.setUpWebView(webView, new JsHandler(getActivity()));
        try {
            MobileWebHelper.loadUrlWithLibraryHeaders(webView, link);
        } catch (Exception e) {
            // A failure while building the headers or loading only logs, and the dialog still
            // shows with an empty WebView.
            e.printStackTrace();
        }
        return view;
    }
}
