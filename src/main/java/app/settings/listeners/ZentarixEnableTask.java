package app.settings.listeners;

import androidx.preference.ListPreference;

import com.garbelio.webcam.utils.PrefStore;

import options.OptionKey;
import options.Token;

/**
 * Selects the given list entry, sets its label as summary and records support as available.
 */
public final class ZentarixEnableTask implements Runnable {
    public final ListPreference preference;
    public final int index;
    public final Token recordFormatOptions;
    public final OptionKey recordFormatKey;

    public ZentarixEnableTask(ListPreference preference, int index, Token recordFormatOptions, OptionKey recordFormatKey) {
        this.preference = preference;
        this.index = index;
        this.recordFormatOptions = recordFormatOptions;
        this.recordFormatKey = recordFormatKey;
    }

    @Override
    public void run() {
        // Position and label use the same index, so the summary matches the selection.
        preference.P(index);
        preference.D(recordFormatOptions.getLabel(index, recordFormatKey));
        // The stored support flag is only ever set to true here.
        PrefStore.putBoolean(PrefStore.BoolKey.ZentarixSupported, true);
    }
}
