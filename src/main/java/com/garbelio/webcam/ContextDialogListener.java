/*
 * Applies ConfigurationMain changes with the context captured at construction whenever any dialog
 * button is clicked; the button index is ignored.
 */
package com.garbelio.webcam;

import android.content.Context;
import android.content.DialogInterface;

public final class ContextDialogListener implements DialogInterface.OnClickListener {
    public final ConfigurationMain main;
    public final Context context;

    public ContextDialogListener(ConfigurationMain main, Context context) {
        this.main = main;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        main.applyChanges(context);
    }
}
