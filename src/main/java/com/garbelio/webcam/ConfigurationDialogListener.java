/*
 * Applies configuration changes on any dialog button click by calling applyChanges on the helper's
 * outer ConfigurationMain with the helper's own context.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public final class ConfigurationDialogListener implements DialogInterface.OnClickListener {
    public final ConfigurationMain.DialogHelper helper;

    public ConfigurationDialogListener(ConfigurationMain.DialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        ConfigurationMain.DialogHelper helper1 = helper;
        helper1.this$0.applyChanges(helper1.context);
    }
}
