/*
 * Stores each toggle in the feature's disable-column flag, inverted, so a checked item sets the
 * flag false. Negative indexes are ignored.
 */
package app.settings.listeners;

import android.content.DialogInterface;

import com.garbelio.webcam.WebFeatures;
import com.garbelio.webcam.utils.PrefStore;

public final class InvertedOptionsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int index, boolean checked) {
        if (index >= 0) {
            PrefStore.BoolKey key = (PrefStore.BoolKey) WebFeatures.entries.get(index, WebFeatures.disabledColumn);
            PrefStore.setBoolean(key, !checked);
        }
    }
}
