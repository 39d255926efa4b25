package com.ixrevo.sdk.gui;

import android.app.Dialog;
import android.content.Context;

/**
 * The SDK's upgrade dialog; Library only asks whether it is showing.
 */
public class MobileUpgradeDialog extends Dialog {

    public MobileUpgradeDialog(Context context) {
        super(context);
    }
}
