/*
 * Supplies the pages of a ViewPager inside a Type_1_3_Dialog, one page per MAdItem in the list
 * given at construction. instantiateItem inflates a banner view, loads the item's banner bytes
 * through GifUtils and registers a tap handler that opens the item's external URI and then
 * dismisses the dialog. The page view itself serves as the page key, so isViewFromObject compares
 * by identity and destroyItem removes that same view from the container.
 */
package com.ixrevo.adss.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixrevo.adss.R;
import com.ixrevo.adss.dialogs.BaseDialog;
import com.ixrevo.adss.dialogs.Type_1_3_Dialog;
import com.ixrevo.adss.models.MAdItem;
import com.ixrevo.adss.utils.GifUtils;
import com.ixrevo.adss.utils.LogUtils;
import com.ixrevo.adss.views.MobileImageView;

import java.util.ArrayList;

public class Type13PagerAdapter extends PagerAdapter {

    private ArrayList<MAdItem> adsItem;
    private Activity activity;
    private boolean isEncrypted;
    private Type_1_3_Dialog dialog;
    private final String TAG = Type13PagerAdapter.class.getSimpleName();

    public Type13PagerAdapter(ArrayList<MAdItem> data, boolean isEncrypted, BaseDialog dialog) {
        super();
        this.adsItem = data;
        this.isEncrypted = isEncrypted;
        // The dialog must be a Type_1_3_Dialog, or this cast throws ClassCastException; its
        // activity is kept for inflating pages and starting intents.
        this.dialog = (Type_1_3_Dialog) dialog;
        this.activity = dialog.getActivity();
    }

    @Override
    public int getCount() {
        try{
            // A null list throws here and is caught, so the pager reports 0 pages.
            return this.adsItem.size();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_type_1_to_4, null);
        final MobileImageView imageView = v.findViewById(R.id.image_type_1_to_4);
        try {
            final MAdItem adItem = adsItem.get(position);

            // A null entry yields the blank inflated view, with no image or tap handler.
            if (adItem == null) return v;

            byte[] bannerBytes = adItem.getBannerData();
            GifUtils.loadBytesToGifImage(activity, bannerBytes, imageView, true);


            imageView.setViewListener(new MobileImageView.ImageViewListener() {
                @Override
                public void onHold() {}

                @Override
                public void onHoldRelease() {}

                @Override
                public void onScroll() {}

                @Override
                public void onLongPress(View v) {}

                @Override
                public void onClick(View v) { //open the external uri and dismiss the dialog
                    LogUtils.log(activity, TAG, "banner image click");
                    // The activity launches the view intent first; the dialog is dismissed only
                    // after that launch call returns.
                    Intent i = new Intent(Intent.ACTION_VIEW, adItem.getExternalUri());
                    activity.startActivity(i);
                    dialog.dismiss();
                }
            });

            // Position 2, for example, gives the tag banner-view-2, which is also logged under a
            // fixed log tag.
            String tag = "banner-view-"+position;
            Log.d("TAG for view", tag);
            v.setTag(tag);

            container.addView(v);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try{
            container.removeView((View) object);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
