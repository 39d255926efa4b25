/*
 * Runs in-app billing purchases that the web page requests through JavaScript and reports each
 * outcome on the local "com.ixrevo.sdk.broadcast" action. A purchase request queues a product id,
 * sets up IabHelper if needed, then queries the inventory. Owned purchases are consumed first.
 * Each consumed receipt is sent to the server for verification, and the inventory is queried
 * again. When nothing is owned, the most recently queued product's purchase flow is launched, and
 * when nothing is owned or pending the library is closed. The singleton shares the helper, the
 * current activity, the pending list and the state string across these asynchronous callbacks, and
 * the host activity must forward its results through handleResult.
 */
package com.ixrevo.sdk.js;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixrevo.sdk.Library;
import com.ixrevo.sdk.api.ProcessIABReceiptTask;
import com.ixrevo.sdk.component.GameConfigManager;
import com.ixrevo.sdk.model.Game;
import com.ixrevo.sdk.utils.iab.IabHelper;
import com.ixrevo.sdk.utils.iab.IabResult;
import com.ixrevo.sdk.utils.iab.Inventory;
import com.ixrevo.sdk.utils.iab.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CmdPayment {

    /**
     * Payment kinds passed to gamIabScss; only TYPE_UNKNOWN and TYPE_PAYPAL make its finally block
     * close the library.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_IAB = 1;
    private static final int TYPE_PAYPAL = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CmdPayment INSTANCE;
    private static String TAG = CmdPayment.class.getSimpleName();
    /**
     * Stays null when the game config has no hash key, so a queued product is then never queried
     * or bought.
     */
    private IabHelper mIabHelper;
    /**
     * Sent with every receipt to ProcessIABReceiptTask; replaced only through setState.
     */
    private String state = "";
    /**
     * Last activity handed in by gamIabS or handleResult; the asynchronous listeners use it as the
     * context for their broadcasts.
     */
    private Activity activity;
    /**
     * Product ids queued by gamIabS. Only the last one is bought and the whole list is then
     * cleared, so queuing "a" and then "b" before the inventory query ends buys only "b".
     */
    private ArrayList<String> listPendingPurchases = new ArrayList<>();

    /**
     * On success this starts the first inventory query after a fresh setup, because gamIabS skips
     * the query while setup is still running.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    try {
                        Log.i(TAG, "onIabSetupFinished");
                        if (!result.isSuccess()) {
                            Log.i(TAG, "Problem setting up In-app Billing: " + result);
                            Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                            intent.putExtra("category", "payment");
                            intent.putExtra("status", false);
                            intent.putExtra("message",
                                    "Problem setting up In-app Billing: " + result);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            return;
                        }
                        if (mIabHelper != null) {
                            mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            };

    private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener =
            new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    try {
                        Log.i(TAG, "onQueryInventoryFinished");
                        if (!result.isSuccess()) {
                            Log.i(TAG, "Problem setting up In-App-Billing" + result);
                            Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                            intent.putExtra("category", "payment");
                            intent.putExtra("status", false);
                            intent.putExtra("message",
                                    "Problem setting up In-app Billing: " + result);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            return;
                        }

                        // Every owned purchase is consumed before a new one starts; handleConsume
                        // re-queries the inventory after each consume, so this branch repeats
                        // until the inventory is empty.
                        if (inv.getAllPurchases().size() > 0) {
                            /* Consume all owned purchases. */
                            mIabHelper.
                                    consumeAsync(inv.getAllPurchases(),
                                            mOnIabConsumeMultiFinishedListener);
                        } else {
                            if (listPendingPurchases.size() > 0) {
                                /* Purchase the latest pending product */
                                String productId =
                                        listPendingPurchases.get(listPendingPurchases.size() - 1);
                                // Clearing here keeps the next inventory pass, which follows the
                                // consume of this purchase, from buying the same product again.
                                listPendingPurchases.clear();
                                // Request code 10001 must match the check in handleResult, or the
                                // purchase result never reaches the helper.
                                mIabHelper.launchPurchaseFlowWithRetry(productId, 10001,
                                        mOnIabPurchaseFinishedListener);
                            } else {
                                /* Nothing left to consume or purchase -> Close library. */
                                Library.getInstance().close();
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }

            };

    /* Called by consumeAsync (single) */
    private IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    handleConsume(purchase, result);
                }
            };

    /* Called by consumeAsync (multiple) */
    private IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases,
                                            List<IabResult> results) {
                    try {
                        // Relies on results holding one entry per purchase in the same order; each
                        // pair is handled independently.
                        for (int i = 0; i < purchases.size(); i++) {
                            handleConsume(purchases.get(i), results.get(i));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    try {
                        Log.i(TAG, "onIabPurchaseFinished");
                        if (result.isFailure()) {
                            // A response of -1005 ends the flow silently; any other failure is
                            // broadcast as a payment error.
                            if (result.getResponse() != -1005) {
                                Log.i(TAG, "Error purchasing: " + result);
                                Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                                intent.putExtra("category", "payment");
                                intent.putExtra("status", false);
                                intent.putExtra("message",
                                        "Error IAB purchasing: " + result);
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            // A successful purchase is consumed at once, and its consume callback
                            // then verifies the receipt and continues the cycle.
                            mIabHelper.consumeAsync(info, mOnIabConsumeFinishedListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    private CmdPayment() {

    }

    public static CmdPayment getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdPayment();
        }
        return INSTANCE;
    }

    /**
     * Must be called from the host activity's onActivityResult; only request code 10001 is passed
     * to the helper. The activity is refreshed so that later broadcasts use the current one.
     */
    public void handleResult(Activity mactivity, int requestCode, int resultCode, Intent data) {
        this.activity = mactivity;
        if (requestCode == 10001) {
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * data must be JSON with a "product_id" string. If initIAB has just created a helper, its
     * setup is still pending, so the query is left to the setup listener; an already set-up helper
     * is queried here directly.
     */
    public void gamIabS(Activity mactivity, String data) {
        Log.i(TAG, "paymentStartIAP:" + data);

        this.activity = mactivity;
        initIAB(mactivity);

        try {
            JSONObject jsonData = new JSONObject(data);
            String productId = jsonData.getString("product_id");
            listPendingPurchases.add(productId);

            if (mIabHelper != null && mIabHelper.isSetupDone()) {
                mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initIAB(Activity mactivity) {
        Log.i(TAG, "initIAB");
        // just init if this is first time or
        // activity changed
        try {
            // A new helper is built only on first use or when a different activity is passed in,
            // because the helper is bound to the activity it was created with.
            if (mIabHelper == null || !mIabHelper.getActivity().equals(mactivity)) {

                Game.GoogleIABConfig config = GameConfigManager.getInstance().getGameConfig().getGoogleIAB();
                String hashKey = config.getHashkey();


                // Setup is skipped when the configured Google IAB hash key is empty.
                if (!TextUtils.isEmpty(hashKey)) {
                    mIabHelper = new IabHelper(mactivity, hashKey);
                    mIabHelper.startSetup(mOnIabSetupFinishedListener);
                } else {
                    Log.i(TAG, "No hashkey found, skip setup IAB");
                }
            }
            Log.i(TAG, "init done");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared by the single-consume and multi-consume callbacks. A failure is broadcast unless its
     * response is -1005, and then returns. On success the receipt is sent for verification, and
     * the inventory is queried again to drive the next step.
     */
    private void handleConsume(Purchase purchase, IabResult result) {
        Log.i(TAG, "onConsumeFinished");
        try {
            if (result.isFailure()) {
                if (result.getResponse() != -1005) {
                    Log.i(TAG, "Error purchasing: " + result);
                    Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message",
                            "Error IAB purchasing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
                return;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "purchase successful .");

        try {
            // Verification runs as a network task; its reply arrives in IABVerifyProcessListener,
            // which calls gamIabScss with TYPE_IAB.
            new ProcessIABReceiptTask(state, purchase.getItemType(), purchase.getSignature(), purchase.getOriginalJson(),
                    new IABVerifyProcessListener()).execute();
            // The next inventory pass either consumes the remaining owned purchases, launches the
            // pending product or closes the library.
            mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
        } catch (Exception ex) {
            // If starting verification or the query throws, the exception message is broadcast as
            // the failure text.
            Intent intent = new Intent("com.ixrevo.sdk.broadcast");
            intent.putExtra("category", "payment");
            intent.putExtra("status", false);
            intent.putExtra("message", ex.getMessage());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Used by the JavaScript command gamIabScss; TYPE_UNKNOWN makes the library close after the
     * result is handled.
     */
    void gamIabScss(Activity mactivity, String result) {
        gamIabScss(mactivity, result, TYPE_UNKNOWN);
    }

    /**
     * result is the server's JSON reply. A "status" other than "0" is broadcast as a failure. A
     * missing required key throws a JSON exception, and the inner catch broadcasts that
     * exception's message. The finally block runs on every path, including the early return.
     */
    void gamIabScss(Activity mactivity, String result, int payType) {

            Log.i(TAG, "gamIabScss");
            try {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String verifyStatus = jsonObject.getString("status");

                    if (!verifyStatus.equals("0")) {
                        Log.i(TAG, "on pay failed");
                        Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", false);
                        intent.putExtra("message", "Error purchasing");
                        LocalBroadcastManager.getInstance(mactivity).sendBroadcast(intent);
                        return;
                    }
                    String user_id = jsonObject.getString("user_id");
                    String order_id = jsonObject.getString("order_id");
                    String order_product = jsonObject.getString("order_product");
                    String order_mess = jsonObject.getString("details");
                    String order_time = jsonObject.getString("time");
                    String platform_price = jsonObject.getString("platform_price");
                    String game_price = jsonObject.getString("game_price");
                    // This local value shadows the field, so the success broadcast carries the
                    // server's state, or "" when that key is absent, and not the value passed to
                    // setState.
                    String state = jsonObject.has("state") ? jsonObject.getString("state") : "";
                    String gameRoleId = jsonObject.has("game_role_id") ? jsonObject.getString("game_role_id") : "";
                    String gameAreaId = jsonObject.has("game_area_id") ? jsonObject.getString("game_area_id") : "";
                    String isSandbox = jsonObject.has("is_sandbox") ? jsonObject.getString("is_sandbox"): "";

                    Intent intentBroadcast = new Intent("com.ixrevo.sdk.broadcast");

                    intentBroadcast.putExtra("category", "payment");
                    intentBroadcast.putExtra("status", true);
                    intentBroadcast.putExtra("user_id", user_id);
                    intentBroadcast.putExtra("order_id", order_id);
                    intentBroadcast.putExtra("order_product", order_product);
                    intentBroadcast.putExtra("order_info", order_mess);
                    intentBroadcast.putExtra("order_time", order_time);
                    intentBroadcast.putExtra("platform_price", platform_price);
                    intentBroadcast.putExtra("game_price", game_price);
                    intentBroadcast.putExtra("state", state);
                    intentBroadcast.putExtra("game_role_id", gameRoleId);
                    intentBroadcast.putExtra("game_area_id", gameAreaId);
                    intentBroadcast.putExtra("is_sandbox", isSandbox);

                    LocalBroadcastManager.getInstance(mactivity).sendBroadcast(intentBroadcast);

                    // send broadcast to close form payment
                    Intent intent = new Intent("intent_close_form_payment");
                    intent.putExtra("extra_close_form_payment", true);
                    LocalBroadcastManager.getInstance(mactivity).sendBroadcast(intent);
                } catch (Exception e) {
                    Intent intent = new Intent("com.ixrevo.sdk.broadcast");
                    intent.putExtra("category", "payment");
                    intent.putExtra("status", false);
                    intent.putExtra("message", e.getMessage());
                    LocalBroadcastManager.getInstance(mactivity).sendBroadcast(intent);
                }
            } finally {
                // Receipts verified through IAB are followed by an inventory query that closes the library itself
                if (payType == TYPE_UNKNOWN || payType == TYPE_PAYPAL) {
                    Library.getInstance().close();
                }
            }

    }

    /**
     * The value is read when the next receipt is verified, so it must be set before that purchase
     * is consumed.
     */
    public void setState(String mstate) {
        state = mstate;
    }

    public String getState() {
        return state;
    }

    /**
     * Retrofit callback for receipt verification; it passes TYPE_IAB so that the library is closed
     * by the inventory loop rather than here.
     */
    class IABVerifyProcessListener implements Callback<ResponseBody> {

    @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        try {
                    // The raw body string is handed to gamIabScss, which parses it as JSON.
                    String r = response.body().string();
                    gamIabScss(activity, r, TYPE_IAB);
        } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    /**
     * A network failure sends no broadcast, so listeners get no payment result for that receipt.
     */
    @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
    }
}
}
