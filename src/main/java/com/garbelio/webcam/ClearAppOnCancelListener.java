/*
 * Clears App.activeDialog on any dialog button click; it implements the click interface, not a
 * cancel one.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public final class ClearAppOnCancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        App.activeDialog = null;
    }
}
