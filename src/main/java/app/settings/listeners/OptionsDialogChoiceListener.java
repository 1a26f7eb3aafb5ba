/*
 * Writes each toggle directly into the login-column flag of the feature at that index, and ignores
 * negative indexes.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.garbelio.webcam.WebFeatures;
import com.garbelio.webcam.utils.PrefStore;

public final class OptionsDialogChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int index, boolean checked) {
        if (index >= 0) {
            PrefStore.BoolKey key = (PrefStore.BoolKey) WebFeatures.entries.get(index, WebFeatures.loginColumn);
            PrefStore.setBoolean(key, checked);
        }
    }
}
