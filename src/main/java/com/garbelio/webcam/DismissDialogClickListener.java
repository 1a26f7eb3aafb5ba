/*
 * Dismisses its dialog on any button click and does nothing else.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }
}
