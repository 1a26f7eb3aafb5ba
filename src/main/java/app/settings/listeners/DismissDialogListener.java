/*
 * Button listener with an empty body, so pressing the button just closes the dialog.
 */
package app.settings.listeners;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
