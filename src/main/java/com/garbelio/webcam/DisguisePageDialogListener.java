/*
 * On any dialog button click, saves the edit field's current text as the DisguisePage preference
 * and then runs the stored Rolling action code; the preference is written before the action runs.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garbelio.webcam.utils.PrefStore;

public final class DisguisePageDialogListener implements DialogInterface.OnClickListener {
    public final Rolling rolling;
    public final EditText text;
    public final int action;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        PrefStore.setString(PrefStore.StringKey.DisguisePage, text.getText().toString());
        rolling.runAction(action);
    }

    public DisguisePageDialogListener(Rolling rolling, EditText text, int action) {
        this.rolling = rolling;
        this.text = text;
        this.action = action;
    }
}
