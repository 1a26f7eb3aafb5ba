/*
 * Shows the chosen bitrate in a list preference's summary, using a matching label when the value
 * is one of the known values, and saves it under AacBitrate on every call except the first run.
 */
package app.settings.listeners;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import java.util.List;

import settings.SettingsScreen;

public final class AacBitrateChange implements SettingsScreen.PreferenceChangeListener {
    public final List<Integer> values;
    public final List<String> labels;

    public AacBitrateChange(List<Integer> values, List<String> labels) {
        this.values = values;
        this.labels = labels;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        ListPreference preference = (ListPreference) pref;
        Integer v = (Integer) newValue;
        // indexOf matches by equals, so a boxed Integer works; for example, values [64000, 128000]
        // and 128000 give index 1 and labels[1], while an unknown value gives -1 and the raw
        // number is shown.
        int arrayIndex = values.indexOf(v);
        if (arrayIndex != -1)
            preference.setSummary(labels.get(arrayIndex));
        else
            preference.setSummary(v.toString());

        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.AacBitrate, v);
    }
}
