package app.settings.listeners;

import android.content.DialogInterface;

import com.garbelio.webcam.Token;
import com.garbelio.webcam.utils.PrefStore;

public final class OptionsDialogChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int index, boolean checked) {
        // Negative indexes are ignored.
        if (index >= 0) {
            PrefStore.BoolKey key = (PrefStore.BoolKey) Token.entries.get(index, Token.enabledColumn);
            PrefStore.setBoolean(key, checked);
        }
    }
}
