/*
 * Clears App.activeDialog when any dialog button is clicked, whatever its index.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public final class ClearAppDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        App.activeDialog = null;
    }
}
