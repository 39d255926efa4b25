/*
 * Shows the payment page in a full-screen WebView, choosing the URL from the optional product. The
 * page closes on a local broadcast. The close receiver is registered in onCreate and unregistered
 * in onDestroy, so it listens for the fragment's whole life, not only while the dialog is visible.
 */
package com.ixrevo.sdk.gui;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrevo.sdk.R;
import com.ixrevo.sdk.js.JsHandler;
import com.ixrevo.sdk.utils.Constants;

/**
 * The payment page (Constants.URL_PAYMENT, with product_id when a product is given); closes when
 * CmdPayment broadcasts Constants.INTENT_CLOSE_PAYMENT.
 */
public class MobilePayDialogFragment extends DialogFragment {

    private String product;

    /**
     * Acts only when the broadcast carries INTENT_EXTRA_CLOSE_PAYMENT set to true; a missing extra
     * counts as false.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getBooleanExtra(Constants.INTENT_EXTRA_CLOSE_PAYMENT, false)) {
                    // The state-loss variant lets the dismiss go through even after the activity
                    // has saved its state, where a plain dismiss would throw.
                    dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public MobilePayDialogFragment(String product) {
        this.product = product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closeReceiver, new IntentFilter(Constants.INTENT_CLOSE_PAYMENT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sdk_fragment_web, container, false);
        WebView webView = view.findViewById(R.id.sdk_webview);
        MobileWebHelper.setUpWebView(webView, new JsHandler(getActivity()));
        String url = Constants.URL_PAYMENT;
        // A null or empty product leaves the base payment URL unchanged.
        if (!TextUtils.isEmpty(product)) {
            // Example: a product of "p1" adds ?product_id=p1, or &product_id=p1 if the URL already
            // has a query, and Uri.Builder encodes the value.
            url = Uri.parse(url).buildUpon().appendQueryParameter("product_id", product).build().toString();
        }
        try {
            MobileWebHelper.loadUrlWithLibraryHeaders(webView, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
