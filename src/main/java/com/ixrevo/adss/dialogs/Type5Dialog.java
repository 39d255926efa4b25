/*
 * Builds popup type 5 from the ad's items. onCreate shows the layout through
 * BaseDialog.showLayout, keeps the pager it returns, and gives a Type5PagerAdapter the items and
 * the dialog itself. A click through onClickListener maps the pager's current position to an item
 * through the adapter and passes it to onClickHandler, which opens it with BaseDialog.openItem.
 */
package com.ixrevo.adss.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixrevo.adss.R;
import com.ixrevo.adss.adapters.Type5PagerAdapter;
import com.ixrevo.adss.models.MAd;
import com.ixrevo.adss.models.MAdItem;

/**
 * Popup type 5: a pager of game cards with the neighbouring cards showing at the sides
 * (pagerPadding); a card's image opens its item, its other areas open the pager's current item.
 */
public class Type5Dialog extends BaseDialog {
    private ViewPager viewPager;
    private Type5PagerAdapter adapter;

    /**
     * Side padding in pixels for the pager. Setting it does nothing until updatePadding runs after
     * onCreate has created the pager.
     */
    public int pagerPadding = 0;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                onClickHandler(adapter.getCurrentItem(viewPager.getCurrentItem()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Type5Dialog(Activity activity, MAd model) {
        super(activity, model);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            viewPager = showLayout(R.layout.adss_dialog_type_5);
            // Without this the pager clips pages at its padding, and the side padding would stay
            // blank.
            viewPager.setClipToPadding(false);
            adapter = new Type5PagerAdapter(model.getAdItems(), true, this);
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickHandler(MAdItem adItem) {
        openItem(adItem);
    }

    public void updatePadding() {
        try {
            if (viewPager != null) {
                viewPager.setPadding(pagerPadding, viewPager.getPaddingTop(), pagerPadding, viewPager.getPaddingBottom());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
