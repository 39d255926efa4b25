/*
 * Builds popup types 2 and 4. onCreate shows the layout, keeps the returned pager, and sets a
 * Type24PagerAdapter over the ad's items, handing it the dialog. onClickListener maps the pager's
 * current position to an item through the adapter and opens it with BaseDialog.openItem, which
 * also closes the dialog.
 */
package com.ixrevo.adss.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixrevo.adss.R;
import com.ixrevo.adss.adapters.Type24PagerAdapter;
import com.ixrevo.adss.models.MAd;

/**
 * Popup types 2 and 4: a pager of banners; a banner click opens the pager's current item.
 */
public class Type_2_4_Dialog extends BaseDialog {
    private ViewPager viewPager;
    private Type24PagerAdapter adapter;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The item comes from the visible page, not from the clicked view, so any view
                // given this listener opens the current page's item.
                openItem(adapter.getCurrentItem(viewPager.getCurrentItem()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Type_2_4_Dialog(Activity activity, MAd model) {
        super(activity, model);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            viewPager = showLayout(R.layout.adss_dialog_type_2_4);
            adapter = new Type24PagerAdapter(model.getAdItems(), true, this);
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
