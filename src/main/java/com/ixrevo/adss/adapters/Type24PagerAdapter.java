/*
 * Supplies the banner pages of a ViewPager inside a Type_2_4_Dialog, one per MAdItem in the given
 * list. Each page loads the item's banner bytes through GifUtils with a flag that follows the
 * screen orientation at the moment the page is built, and forwards taps to the dialog's shared
 * onClickListener rather than handling them itself. getCurrentItem lets callers read the item
 * behind a page position, with an empty MAdItem as the fallback.
 */
package com.ixrevo.adss.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixrevo.adss.R;
import com.ixrevo.adss.dialogs.BaseDialog;
import com.ixrevo.adss.dialogs.Type_2_4_Dialog;
import com.ixrevo.adss.models.MAdItem;
import com.ixrevo.adss.utils.DeviceUtils;
import com.ixrevo.adss.utils.GifUtils;
import com.ixrevo.adss.utils.LogUtils;
import com.ixrevo.adss.views.MobileImageView;

import java.util.ArrayList;

public class Type24PagerAdapter extends PagerAdapter {

    private ArrayList<MAdItem> adsItem;
    private Activity activity;
    private Type_2_4_Dialog dialog;

    public Type24PagerAdapter(ArrayList<MAdItem> data, boolean isEncrypted, BaseDialog dialog){
        super();
        this.adsItem = data;
        // Throws ClassCastException unless the dialog is a Type_2_4_Dialog; its activity is later
        // used for inflation and the orientation lookup.
        this.dialog = (Type_2_4_Dialog) dialog;
        this.activity = dialog.getActivity();
    }

    @Override
    public int getCount() {
        try{
            return this.adsItem.size();
        }catch (Exception e){
            // A null list yields 0 pages instead of an exception.
            return 0;
        }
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
            // A null item fails at getBannerData; the exception is caught below and the view is
            // returned without being added to the container.
            MAdItem adItem = adsItem.get(position);
            byte[] bannerBytes = adItem.getBannerData();
            int screenOrientation = DeviceUtils.getScreenOrientation(activity);

            // The last argument to loadBytesToGifImage is true only in landscape.
            boolean landscape = screenOrientation == Configuration.ORIENTATION_LANDSCAPE;

            GifUtils.loadBytesToGifImage(activity, bannerBytes, imageView, landscape);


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
                public void onClick(View v) {
                    LogUtils.log(activity,"banner onclick");
                    // Only the tapped view is passed on; the item for this position is not.
                    dialog.onClickListener.onClick(v);
                }
            });

            container.addView(v);
        }catch (Exception e){
            e.printStackTrace();
        }

        return v;
    }

    public MAdItem getCurrentItem(int position){
        try{
            // A bad position or a null list gives a fresh empty MAdItem rather than an exception.
            return adsItem.get(position);
        }catch (Exception e){
            e.printStackTrace();
        }
        return new MAdItem();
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
