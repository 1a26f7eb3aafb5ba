/*
 * Runs the stored Rolling action code on any dialog button click; the button index is ignored, so
 * every button using this listener triggers the same action.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public final class RollingDialogClickListener implements DialogInterface.OnClickListener {
    public final Rolling rolling;
    public final int action;

    public RollingDialogClickListener(Rolling rolling, int action) {
        this.rolling = rolling;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        rolling.runAction(action);
    }
}
