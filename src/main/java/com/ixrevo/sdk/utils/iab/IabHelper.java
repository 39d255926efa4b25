/*
 * Runs the store purchase cycle for one activity. startSetup binds the billing service, and every
 * other method calls that bound service. queryInventoryAsync and consumeAsync run on worker
 * threads and post their listeners through mHandler. launchPurchaseFlowWithRetry opens the store's
 * buy screen, and handleActivityResult, given the activity's result, completes that purchase;
 * mRequestCode and mPurchaseListener carry the one pending purchase between those two calls. A
 * listener receives a success result only for purchases whose signature passed verifyPurchase.
 */
package com.ixrevo.sdk.utils.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3) for one activity: binds it, queries the
 * items the user owns, launches a purchase for result and consumes purchases. Every purchase is
 * accepted only when its signature verifies with the game's public key (Base64 X.509 RSA,
 * SHA1withRSA over the purchase JSON). Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes are negative, which keeps them apart from the service's response
     * codes; IabResult.isSuccess counts each of them as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * The billing API version sent with every service call and checked by isBillingSupported
     * during setup.
     */
    private static final int API_VERSION = 3;
    /**
     * Only managed in-app products are queried, bought and consumed; subscriptions are never
     * requested.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present while more owned items remain; queryPurchases passes it back to fetch the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private Activity mActivity;
    /**
     * The application context, used to bind the service and to name the package in each call.
     */
    private Context mContext;
    private String mSignatureBase64;
    /**
     * Set only after the service connected and reported support for API 3 in-app billing.
     */
    private boolean mSetupDone = false;
    /**
     * Null until the connection arrives, and null again after the service disconnects.
     */
    private IInAppBillingService mService;
    /**
     * Carries the results of queryInventoryAsync and consumeAsync from their worker threads to the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code of the purchase in progress; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Set only while a buy screen is open, and cleared when handleActivityResult takes it, so each
     * purchase is reported once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Activity activity, String base64PublicKey) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        // The key is stored as given and decoded on each verification, so a malformed key shows up
        // only as failed verifications, not here.
        mSignatureBase64 = base64PublicKey;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Binds the Play Store's billing service as on a device. Where the device has no such service
     * the setup finishes with BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "Billing service disconnected.");
                // Only the binder is dropped here; mSetupDone keeps its value.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // A non-OK answer, for example 3 (BILLING_UNAVAILABLE), ends setup with that
                    // code and leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after the support check passes, so isSetupDone reports a connection
                // that can be used.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because bindService refuses implicit service intents from
        // Android 5.0 on; it also means only the Play Store can answer the bind.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // bindService returns false when nothing matches the intent, and it can throw. In both
            // cases bound stays false, and the listener hears BILLING_UNAVAILABLE at once, with no
            // connection callback.
            bound = mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned items on a worker thread; purchases whose signature does not verify are
     * left out and the result then reports the failed verification.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // A separate thread is used because getPurchases blocks on a call into another process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory (querying owned items).");
                }
                final IabResult finalResult = result;
                // The listener receives an inventory only on full success. If any purchase failed
                // verification, it receives null, even though the verified purchases were
                // collected.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            // A bundle without RESPONSE_CODE counts as OK.
            int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from getPurchases.");
            }
            // The two lists are read at the same index: the i-th signature belongs to the i-th
            // purchase JSON.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // An unverified purchase is logged and skipped, but the loop keeps reading every
                // page, and the failure is reported once at the end.
                if (verifyPurchase(purchaseData, signature)) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                } else {
                    Log.w(TAG, "Purchase signature verification failed: " + purchaseData);
                    verificationFailed = true;
                }
            }
            // If the service returns a token, the loop asks again with it; an empty or missing
            // token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // A failed verification outranks success even when other purchases verified.
        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        // The single purchase is wrapped in a one-element list so both overloads share one worker
        // path; its listener reads element 0 of purchases and of results.
        consumeAsyncInternal(purchases, listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, null, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases,
                                      final OnConsumeFinishedListener singleListener,
                                      final OnConsumeMultiFinishedListener multiListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // results follows the order of purchases, one entry each, so index i in both lists
                // belongs together; a failed consume does not stop the rest.
                final List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException e) {
                        results.add(e.getResult());
                    }
                }
                // Both listeners are checked because each public overload passes exactly one of
                // them.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private void consume(Purchase purchase) throws IabException {
        try {
            // The token read from the purchase JSON names the purchase; once it is consumed, the
            // same product can be bought again.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            // A RemoteException and a non-OK response both leave as IabException, so
            // consumeAsyncInternal records either one as a result instead of failing.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson(), e);
        }
    }

    /**
     * Asks the store for the buy screen of the item, once more when the first answer is not a
     * success, and starts it for result on requestCode; handleActivityResult finishes the flow.
     */
    public void launchPurchaseFlowWithRetry(String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            Bundle buyIntentBundle;
            int response;
            try {
                // Trace: a RemoteException or a non-OK code on this first try leads to exactly one
                // more request below. A RemoteException on that second try reaches the outer catch
                // and is reported as IABHELPER_REMOTE_EXCEPTION.
                buyIntentBundle = getBuyIntent(sku);
                response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            } catch (RemoteException e) {
                e.printStackTrace();
                buyIntentBundle = null;
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.w(TAG, "Unable to buy item " + sku + " (response: " + response + "), retrying");
                buyIntentBundle = getBuyIntent(sku);
                response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // These are stored before the screen starts so handleActivityResult can match the
            // result. The listener is remembered only on this path; every earlier failure goes
            // straight to the listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in Intent and zero flag mask, flag values and extra flags leave the
            // store's PendingIntent unchanged.
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // Cleared so that a later, unrelated result with the same request code is not taken
            // for this purchase.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    private Bundle getBuyIntent(String sku) throws RemoteException {
        // The last argument is the developer payload, sent empty.
        return mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
    }

    /**
     * Finishes a purchase started by launchPurchaseFlowWithRetry. Returns false when the result
     * is not the one the purchase flow waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request, or one that arrives when no purchase is waiting, returns
        // false so the caller handles it itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a second delivery of the same result returns false.
        mPurchaseListener = null;

        // Cancellation is checked before data because a cancelled screen may return no data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Checks run in this order: the activity result, then the store's code, then a missing
        // JSON or signature. The purchase is parsed and verified only when all three pass.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (purchaseData == null || dataSignature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
        } else {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                // A purchase that fails verification is still passed to the listener, with
                // VERIFICATION_FAILED, so the caller can see which product it was, but isSuccess
                // is false.
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), purchase);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * True when signature (Base64) is the SHA1withRSA signature of signedData under the game's
     * public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty data, key or signature fails at once, before any crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            // The key is parsed on every call. A key that is not valid Base64, or not an X.509 RSA
            // key, throws here and ends as false in the catch.
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The check uses the UTF-8 bytes of the JSON exactly as received, so the JSON must not
            // be reparsed or reformatted before it.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // A signature that is not valid Base64 also ends in the catch and returns false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
