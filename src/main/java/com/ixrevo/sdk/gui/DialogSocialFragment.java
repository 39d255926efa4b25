/*
 * Shows a full-screen dialog with a WebView whose URL comes from an MUrl, and whose back key walks
 * the page history first. The MUrl given at construction is loaded when the view is built.
 * loadUrlWithLibraryHeaders can swap in another MUrl later; it loads at once only if the WebView
 * already exists, and otherwise it is only stored for onCreateView. An outside dismiss listener
 * runs after the framework's own dismiss handling.
 */
package com.ixrevo.sdk.gui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixrevo.sdk.R;
import com.ixrevo.sdk.js.JsHandler;
import com.ixrevo.sdk.model.MUrl;

import java.util.concurrent.ExecutionException;

/**
 * A page over the game (Library.customUrl): a WebView with JsHandler, loaded with the library
 * headers. Back goes back in the page, then closes.
 */
public class DialogSocialFragment extends DialogFragment {

    private MUrl mUrl;
    private WebView webView;
    /**
     * Optional; when it is null, onDismiss does only the framework's work.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public DialogSocialFragment(MUrl mUrl) {
        this.mUrl = mUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom Dialog is needed because a DialogFragment receives back-key presses through its
        // Dialog, not through the fragment.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // With no history left, the normal Dialog back handling cancels the dialog and
                    // closes it.
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_web, container, false);
        // Kept in a field so that back handling and later loads can reach the same WebView.
        webView = view.findViewById(R.id.sdk_webview);
        MobileWebHelper.setUpWebView(webView, new JsHandler(getActivity(), this));
        try {
            loadUrlWithLibraryHeaders(mUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void loadUrlWithLibraryHeaders(MUrl mUrl) throws InterruptedException, ExecutionException {
        // The MUrl is always stored, so a call made before onCreateView is not lost: onCreateView
        // reads the field and loads it then.
        this.mUrl = mUrl;
        if (webView != null) {
            MobileWebHelper.loadUrlWithLibraryHeaders(webView, mUrl.getUrl());
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
