package app.settings.listeners;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.utils.PrefStore;

import java.util.List;

import settings.SettingsScreen;

public final class VideoBitrateChange implements SettingsScreen.PreferenceChangeListener {
    public final List<Integer> values;
    public final List<String> labels;

    public VideoBitrateChange(List<Integer> values, List<String> labels) {
        this.values = values;
        this.labels = labels;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        ListPreference preference = (ListPreference) pref;
        Integer v = (Integer) newValue;
        // An unknown bitrate yields -1 here and falls back to its plain number.
        int arrayIndex = values.indexOf(v);
        // Labels must line up position for position with values.
        if (arrayIndex != -1)
            preference.setSummary(labels.get(arrayIndex));
        else
            preference.setSummary(v.toString());

        // Stored even without a matching label, but never on the first run.
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.VideoBitrate, v);
    }
}
