package app.settings.listeners;

import androidx.preference.ListPreference;

import com.garbelio.webcam.utils.PrefStore;

import options.Column;
import options.OptionTable;

/**
 * Runnable that selects entry index in the format list, sets the summary from recordFormatKey's
 * text array, and records ZentarixSupported as true.
 */
public final class ZentarixEnableTask implements Runnable {
    public final ListPreference preference;
    public final int index;
    public final OptionTable recordFormatOptions;
    public final Column recordFormatKey;

    public ZentarixEnableTask(ListPreference preference, int index, OptionTable recordFormatOptions, Column recordFormatKey) {
        this.preference = preference;
        this.index = index;
        this.recordFormatOptions = recordFormatOptions;
        this.recordFormatKey = recordFormatKey;
    }

    @Override
    public void run() {
        preference.setValueIndex(index);
        // index must lie within both the preference's entries and the text array, otherwise
        // setValueIndex or the array access fails.
        preference.setSummary(recordFormatOptions.getTextArray(recordFormatKey)[index].toString());
        PrefStore.putBoolean(PrefStore.BoolKey.ZentarixSupported, true);
    }
}
