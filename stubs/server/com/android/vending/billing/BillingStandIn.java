/*
 * Stand-in for Google Play's in-app billing service (the Play Store's InAppBillingService, API 3)
 * that IabHelper binds to with action "com.android.vending.billing.InAppBillingService.BIND" and
 * package "com.android.vending".
 *
 * The device offers it by answering that bind. Under Robolectric the test or the launcher does so:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
 *           new ComponentName("com.android.vending", BillingStandIn.class.getName()), new BillingStandIn(app));
 * Where nobody does, the bind brings no service and IabHelper's setup fails (billing unavailable),
 * as on a device without the Play Store.
 *
 * It answers unpaid: nothing is owned, and a purchase ends as the store's buy screen ends when
 * the user does not pay. getBuyIntent hands out a PendingIntent for an activity intent with
 * ACTION_BUY; the screen itself is not shown here. IabHelper starts it with
 * startIntentSenderForResult, which Robolectric records as the activity's last IntentSender
 * request and starts through the application, so whoever plays the user answers that request
 * with the data buyScreenResult gives and the code resultCode(data) gives:
 *   ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
 *   Intent data = standIn.buyScreenResult(shadowOf(app).getNextStartedActivity());
 *   shadowOf(activity).callOnActivityResult(request.requestCode, BillingStandIn.resultCode(data), data);
 * Unpaid, that is RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled), which IabHelper reports
 * as -1005.
 *
 * Only test code may make a paid purchase, by setting seller: it signs the purchase JSON with a
 * private key the test holds (the game config's public key must be its pair). The purchase is
 * then owned until consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "BillingStandIn";

    public static final String ACTION_BUY = "com.android.vending.billing.standin.BUY";

    /**
     * Signs a purchase's JSON (SHA1withRSA, Base64) as the store would.
     */
    public interface Seller {
        String sign(String purchaseJson);
    }

    /**
     * null (unpaid) unless test code sets it.
     */
    public static Seller seller;

    private final Context context;
    /** Owned purchases by token: {sku, purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int buyRequests;

    public BillingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String[] purchase : owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                // ITEM_ALREADY_OWNED, as the store answers until the purchase is consumed
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        Intent intent = new Intent(ACTION_BUY);
        intent.putExtra("packageName", packageName);
        intent.putExtra("sku", sku);
        intent.putExtra("type", type);
        intent.putExtra("developerPayload", developerPayload);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, ++buyRequests, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", pendingIntent);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // ITEM_NOT_OWNED for a token that is not owned
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * The data the buy screen returns for an intent that getBuyIntent made: with no seller,
     * RESPONSE_CODE 1 (user cancelled); with one, RESPONSE_CODE 0 and the signed purchase,
     * which is now owned.
     */
    public synchronized Intent buyScreenResult(Intent buyIntent) {
        Intent data = new Intent();
        Seller current = seller;
        if (current == null) {
            Log.i(TAG, "unpaid: purchase of " + buyIntent.getStringExtra("sku") + " cancelled");
            data.putExtra("RESPONSE_CODE", 1);
            return data;
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", buyIntent.getStringExtra("packageName"));
            purchase.put("productId", buyIntent.getStringExtra("sku"));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
            purchase.put("purchaseToken", token);
            String json = purchase.toString();
            String signature = current.sign(json);
            owned.put(token, new String[]{buyIntent.getStringExtra("sku"), json, signature});
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", json);
            data.putExtra("INAPP_DATA_SIGNATURE", signature);
        } catch (Exception e) {
            e.printStackTrace();
            // ERROR
            data.putExtra("RESPONSE_CODE", 6);
        }
        return data;
    }

    /**
     * The result code the buy screen ends with for its data: RESULT_CANCELED when the user
     * cancelled (did not pay), else RESULT_OK.
     */
    public static int resultCode(Intent data) {
        return data.getIntExtra("RESPONSE_CODE", 1) == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }
}
