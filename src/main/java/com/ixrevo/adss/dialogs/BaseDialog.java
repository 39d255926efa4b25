package com.ixrevo.adss.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixrevo.adss.R;
import com.ixrevo.adss.models.MAd;
import com.ixrevo.adss.models.MAdItem;
import com.ixrevo.adss.utils.AdUtils;
import com.ixrevo.adss.utils.Utils;

/**
 * Full-screen popup dialog that shows one ad; its subclasses pick the layout and the pager.
 */
public class BaseDialog extends Dialog {
    private static final String TAG = BaseDialog.class.getSimpleName();
    private Activity activity;
    protected MAd model;

    public BaseDialog(Activity activity, MAd model) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.model = model;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Shows the layout, whose close button dismisses the dialog; returns the layout's pager.
     */
    protected ViewPager showLayout(int layoutId) {
        setContentView(layoutId);
        findViewById(R.id.adss_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return findViewById(R.id.adss_pager);
    }

    /**
     * Opens an ad item: an item whose link names an app (a store link with id=package) launches
     * the app when installed, else opens the link; any other item opens its link in the browser.
     * The click is posted back to the item's link (with installed 0 or 1) and the dialog closes.
     */
    protected void openItem(MAdItem item) {
        try {
            String link = item.getExternalUrl();
            Uri uri = item.getExternalUri();
            String packageName = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
            Log.d(TAG, "open item: " + link + " package: " + packageName);

            // Posted before launching so that "installed" tells whether the app was already there.
            AdUtils.postBack(activity, link, packageName);

            if (!TextUtils.isEmpty(packageName)) {
                Utils.launchApplication(activity, packageName, link);
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
