package com.ixrevo.adss.dialogs;

import android.app.Activity;
import android.os.Bundle;

import com.ixrevo.adss.R;
import com.ixrevo.adss.adapters.Type13PagerAdapter;
import com.ixrevo.adss.models.MAd;

/**
 * Popup types 1 and 3: a pager of banners; each page opens its own item's link.
 */
public class Type_1_3_Dialog extends BaseDialog {

    public Type_1_3_Dialog(Activity activity, MAd model) {
        super(activity, model);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            showLayout(R.layout.adss_dialog_type_1_3).setAdapter(new Type13PagerAdapter(model.getAdItems(), true, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
