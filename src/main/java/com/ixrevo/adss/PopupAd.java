/*
 * Popup ad that fetches a JSON description, downloads every banner it lists, and then shows one
 * dialog chosen by popup type. loadAd sends the request with mResultListener; onResponse parses
 * the body into model, then starts one Glide download per item and counts successes in
 * countLoadedBanners. adStatus, shared by all these callbacks, becomes LOADED and onAdLoaded fires
 * only when every banner has arrived. show must come after that: it builds the dialog in doShow,
 * whose show listener reports onAdOpened and posts to the model's show URL, and whose dismiss
 * listener reports onAdClosed.
 */
package com.ixrevo.adss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixrevo.adss.dialogs.Type5Dialog;
import com.ixrevo.adss.dialogs.Type_1_3_Dialog;
import com.ixrevo.adss.dialogs.Type_2_4_Dialog;
import com.ixrevo.adss.models.MAd;
import com.ixrevo.adss.models.MAdItem;
import com.ixrevo.adss.utils.DeviceUtils;
import com.ixrevo.adss.utils.GifUtils;
import com.ixrevo.adss.utils.LogUtils;
import com.ixrevo.adss.utils.NetUtils;
import com.ixrevo.adss.utils.Utils;
import com.ixrevo.adss.views.GifImageView;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopupAd extends AbstractAd {
    private static final String TAG = PopupAd.class.getSimpleName();
    private MAd model;
    private Activity activity;

    /**
     * When true, loadAd requests apiDebugUrl instead of the fixed endpoint.
     */
    private boolean debugMode = false;

    private String apiDebugUrl;

    public PopupAd(Activity activity) {
        this.activity = activity;
        DeviceUtils.saveMarResolution(activity);
    }

    public void enableDebug(boolean val) {
        debugMode = val;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setApiDebugUrl(String apiDebugUrl) {
        this.apiDebugUrl = apiDebugUrl;
    }

    @Override
    public void loadAd() {
        try {
            Log.i(TAG, "loadAd");

            // A call made while a load is running is left to that load.
            if (isLoading()) {
                return;
            }
            // Without a network no request is made; ERROR and the callback are delivered
            // synchronously inside this call.
            if (Utils.isNetworkAvailable(activity)) {
                try {
                    // Set before the request starts so that a second loadAd during the fetch
                    // returns at the check above; a call made while LOADED or PARTIAL_LOADED does
                    // start a new fetch and replaces model.
                    adStatus = Status.LOADING;

                    if (debugMode) {
                        NetUtils.getAsync(activity, apiDebugUrl, mResultListener, true);
                    } else {
                        NetUtils.getAsync(activity, "https://ads.example/api/EndgPop", mResultListener, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // ERROR rather than LOADING lets a later loadAd try again.
                    adStatus = Status.ERROR;
                    if (adListener != null) {
                        adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                    }
                }
            } else {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            // Checks run in order: network, then a parsed model, then a model status of 1, each
            // failure setting ERROR and reporting through the listener.
            if (!Utils.isNetworkAvailable(activity)) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CONNECTION, "please check your network!");
                }
            } else if (model == null) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Double loaded , again!!");
                }
            } else {
                if (model.getStatus() == 1) {
                    // When the ad is still LOADING or PARTIAL_LOADED, or a dialog is already
                    // showing, this returns without any callback.
                    if (isLoaded() && !isShowing()) {
                        doShow();
                    }
                } else {
                    adStatus = Status.ERROR;
                    if (adListener != null) {
                        adListener.onAdLoadedError(ERROR_CONNECTION, "Connection error");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            adStatus = Status.ERROR;
            if (adListener != null) {
                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
            }
        }
    }

    @Override
    protected boolean isShowing() {
        boolean result = false;
        try {
            // dialog is null until the first doShow, which gives false here.
            result = dialog != null && dialog.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void close() {
        try {
            if (dialog != null) {
                // Dismissing fires the dismiss listener set in doShow, which reports onAdClosed.
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Callback<ResponseBody> mResultListener = new Callback<ResponseBody>() {
        private String jsonStr;

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                // Retrofit gives a null body for an unsuccessful HTTP response; the resulting
                // exception is caught below and reported as ERROR_CORRUPTED with its message.
                jsonStr = response.body().string();
                LogUtils.log(activity, TAG, "onPostExecute:" + jsonStr);

                // model is replaced before its status is checked, so after a failed response show
                // reports an error instead of showing the earlier ad.
                model = new MAd(jsonStr);
                if (model.getStatus() != 1) {
                    adStatus = Status.ERROR;
                    if (adListener != null) {
                        String errorMsg = model.hasError() ? model.getError() : "Error!!!";
                        adListener.onAdLoadedError(ERROR_SERVER, errorMsg);
                    }
                } else {
                    // Reset for each response so that counts from an earlier load do not reach the
                    // item count of this one.
                    countLoadedBanners = 0;
                    // With an empty item list no download starts, so the load has failed.
                    if (model.getAdItems().isEmpty()) {
                        adStatus = Status.ERROR;
                        if (adListener != null) {
                            adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                        }
                    }
                    for (int i = 0; i < model.getAdItems().size(); i++) {
                        // Only stops starting new downloads; downloads already started are not
                        // cancelled.
                        if (adStatus == Status.ERROR) {// failed
                            break;
                        }
                        // Each callback captures its own item, so the bytes land in the item whose
                        // URL was requested.
                        final MAdItem adItem = model.getAdItems().get(i);
                        String imgUrl = adItem.getBannerUrl();
                        Glide.with(activity).as(byte[].class)
                                .load(imgUrl)
                                .into(new SimpleTarget<byte[]>() {
                                    @Override
                                    public void onResourceReady(byte[] resource, Transition<? super byte[]> transition) {
                                        // A null or empty result counts as failure and does not
                                        // increase countLoadedBanners, so this load can never
                                        // reach LOADED.
                                        if (resource == null) {
                                            adStatus = Status.ERROR;
                                            if (adListener != null) {
                                                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                            }
                                            return;
                                        }

                                        if (resource.length <= 0) {
                                            adStatus = Status.ERROR;
                                            if (adListener != null) {
                                                adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                            }
                                            return;
                                        }
                                        adItem.setBannerData(resource);
                                        countLoadedBanners++;
                                        // With three items, the first two successes set
                                        // PARTIAL_LOADED (count 1, then 2) and the third sets
                                        // LOADED and fires onAdLoaded once.
                                        if (countLoadedBanners == model.getAdItems().size()) {
                                            adStatus = Status.LOADED;
                                            if (adListener != null) {
                                                adListener.onAdLoaded();
                                            }
                                        } else if (countLoadedBanners >= 1) {
                                            adStatus = Status.PARTIAL_LOADED;
                                        }
                                    }

                                    // Each failing download reports separately, so two failed
                                    // banners give two onAdLoadedError calls.
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        adStatus = Status.ERROR;
                                        if (adListener != null) {
                                            adListener.onAdLoadedError(ERROR_SERVER, "Ad load failed!");
                                        }
                                    }
                                });
                    }
                }
            } catch (Exception e) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable e) {
            try {
                // Reached when the request itself fails, for example a network error, rather than
                // on an HTTP error status.
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, e.getMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Keeps the dialog from the last doShow for isShowing and close.
     */
    private Dialog dialog;
    /**
     * Number of banners of the current model downloaded with non-empty bytes; compared with the
     * item count to decide LOADED.
     */
    private int countLoadedBanners;

    private void doShow() {
        try {
            int type = model.getPopupType();
            // Any other type leaves dialog as it was: null on the first show, which gives the
            // error below, otherwise the earlier dialog, which then gets new listeners and is
            // shown again.
            switch (type) {
                case 1:
                case 3:
                    dialog = new Type_1_3_Dialog(activity, model);
                    break;
                case 2:
                case 4:
                    dialog = new Type_2_4_Dialog(activity, model);
                    break;
                case 5:
                    dialog = new Type5Dialog(activity, model);
                    break;
            }

            if (dialog == null) {
                adStatus = Status.ERROR;
                if (adListener != null) {
                    adListener.onAdLoadedError(ERROR_CORRUPTED, "Ad load failed!");
                }

                return;
            }

            // Both listeners are attached before show so the open callback and the impression post
            // are not missed.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The impression post is sent whether or not a listener is set, and failures
                    // of it are ignored.
                    if (adListener != null) {
                        adListener.onAdOpened();
                    }

                    try {
                        NetUtils.postAsync(activity, model.getShowAdsUrl(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load a byte array, that could either be a gif or a JPEG into a GifImageView (subclass of ImageView)
     *
     * @param activity  The activity so we could get display metrics and set proper size for a simple picture
     * @param bytes     Either a byte array representing a gif or a byte array representing a JPEG
     * @param imageView The view to load bytes into
     */
    @Override
    void loadBytesToGifImageView(Activity activity, final byte[] bytes, GifImageView imageView) {
        // Same steps as the base method, but a failure while decoding or scaling is only logged,
        // and imageView is left without new content.
        try {
            boolean isGif = GifUtils.isGif(bytes);

            if (!isGif) { // Simple jpeg picture
                Bitmap bitmap = Utils.getBitmapFromBytes(bytes); // Create bitmap from bytes

                float[] size = Utils.getProperSizeForInterstitialImage(activity, bitmap);// Get proper size for not gif picture
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true));
            } else { // is a GIF
                imageView.setBytes(bytes);
                imageView.startAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the banner URLs in item order, whether or not they have downloaded; with no model
     * the exception is caught and the list is empty.
     */
    public ArrayList<String> getListImageUrl() {
        ArrayList<String> ret = new ArrayList<>();

        try {
            for (MAdItem item : model.getAdItems()) {
                ret.add(item.getBannerUrl());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
