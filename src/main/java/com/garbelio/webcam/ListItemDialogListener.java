/*
 * When a list item is clicked, looks up the value stored for that item's index under the given key
 * in the option table and shows it in a new alert with an OK button handled by MessageOkListener.
 * The value is cast to String, so any other stored type throws.
 */
package com.garbelio.webcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import options.OptionKey;
import options.OptionTable;

public final class ListItemDialogListener implements DialogInterface.OnClickListener {
    public final OptionTable table;
    public final OptionKey key;
    public final Context context;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        String message = (String) table.get(n, key);
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, new MessageOkListener())
                .create().show();
    }

    public ListItemDialogListener(OptionTable table, OptionKey key, Context context) {
        this.table = table;
        this.key = key;
        this.context = context;
    }
}
