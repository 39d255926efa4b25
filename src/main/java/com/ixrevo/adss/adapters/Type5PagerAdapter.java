/*
 * Supplies the game pages of a ViewPager inside a Type5Dialog, one per MAdItem. Each page shows
 * the item's title, a coin label, its banner image and controls whose clicks go to the dialog's
 * shared onClickListener, while a tap on the image passes the item itself to
 * dialog.onClickHandler. Once a page's view tree has loaded, the adapter measures the image,
 * writes a side padding into the dialog's pagerPadding field and asks the dialog to apply it.
 */
package com.ixrevo.adss.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixrevo.adss.R;
import com.ixrevo.adss.dialogs.BaseDialog;
import com.ixrevo.adss.dialogs.Type5Dialog;
import com.ixrevo.adss.models.MAdItem;
import com.ixrevo.adss.utils.DeviceUtils;
import com.ixrevo.adss.utils.GifUtils;
import com.ixrevo.adss.utils.LogUtils;
import com.ixrevo.adss.utils.UpdateViewUtils;
import com.ixrevo.adss.utils.Utils;
import com.ixrevo.adss.views.MobileImageView;

import java.util.ArrayList;

public class Type5PagerAdapter extends PagerAdapter {

    private ArrayList<MAdItem> adsItem;
    private Activity activity;
    private Type5Dialog dialog;
    private boolean isEncrypted;

    public Type5PagerAdapter(ArrayList<MAdItem> data, boolean isEncrypted, BaseDialog dialog){
        super();
        this.adsItem = data;
        this.activity = dialog.getActivity();
        // Throws ClassCastException unless the dialog is a Type5Dialog, whose onClickListener,
        // onClickHandler and padding fields the pages rely on.
        this.dialog = (Type5Dialog) dialog;
        this.isEncrypted = isEncrypted;
    }

    @Override
    public int getCount() {
        try{
            return adsItem.size();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view==obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This lookup sits outside the try, so a position outside the list throws out of
        // instantiateItem.
        final MAdItem adItem = adsItem.get(position);

        final View v = LayoutInflater.from(activity).inflate(R.layout.dialog_popup_5_item,
                null);

        LinearLayout layout = v.findViewById(R.id.layout_game_name);
        final MobileImageView iv = v.findViewById(R.id.item_imageview);
        TextView textView = v.findViewById(R.id.txt_game_name);
        TextView gameCoins = v.findViewById(R.id.txt_Mobilecoin);
        Button category = v.findViewById(R.id.btn_category_game);
        RelativeLayout downloadLayout = v.findViewById(R.id.layout_game_download);

        try{

            String title;

            // Tablets show the full title, while phones pass it through Utils.truncateString.
            if(activity.getResources().getBoolean(R.bool.isTablet)){
                title = adItem.getTitle();
            }else {
                title = Utils.truncateString(adItem.getTitle());
            }

            textView.setText(title);

            // A positive coin count shows as, for example, +50; zero or less hides the label with
            // INVISIBLE, which still keeps its space in the layout.
            if(adsItem.get(position).getCoin()>0){
                gameCoins.setVisibility(View.VISIBLE);
                gameCoins.setText("+" + adItem.getCoin());
            }else {
                gameCoins.setVisibility(View.INVISIBLE);
            }

            int orientation = DeviceUtils.getScreenOrientation(activity);

            TextView download = v.findViewById(R.id.txt_download);

            boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean showingCoins = adItem.getCoin() != 0;

            // The download label gets 20dp right padding only in landscape on items with a nonzero
            // coin count; the null check allows layouts without txt_download.
            if(landscape && showingCoins && download != null){
                download.setPadding(0,0, Utils.dpToPx(activity,20),0);
            }

            byte[] bannerBytes = adItem.getBannerData();

            // All three controls share one dialog listener and pass no item; only the image tap
            // below hands over adItem.
            downloadLayout.setOnClickListener(dialog.onClickListener);
            layout.setOnClickListener(dialog.onClickListener);
            category.setOnClickListener(dialog.onClickListener);

            GifUtils.loadBytesToGifImage(activity, bannerBytes, iv, true);

            iv.setViewListener(new MobileImageView.ImageViewListener() {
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
                    dialog.onClickHandler(adItem);
                }
            });


            container.addView(v);

            // The drawable's width is read in a callback once the view tree has loaded rather than
            // right after addView. Every page built registers its own callback, so the last one to
            // run decides pagerPadding.
            UpdateViewUtils.updateWhenViewTreeLoaded(activity, v, new UpdateViewUtils.ViewTreeListener() {
                @Override
                public void done() {
                    int imageSize = iv.getDrawable().getBounds().width();
                    // The padding is the width the image leaves free divided by 2.5, truncated;
                    // for a 1080 px screen and a 600 px image it is (1080 - 600) / 2.5 = 192.
                    dialog.pagerPadding = (int) ((DeviceUtils.getScreenWidthInPixels(activity) - imageSize)/2.5);
                    LogUtils.log(activity, "image size", ""+imageSize);
                    dialog.updatePadding();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }

    public MAdItem getCurrentItem(int position){
        try {
            // A bad position or a null list returns a fresh empty MAdItem instead of throwing.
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
