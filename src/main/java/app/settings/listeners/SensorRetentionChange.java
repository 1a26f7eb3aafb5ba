/*
 * Raises the entered retention to at least 5 seconds, stores it under SensorRetention unless this
 * is the first run, and shows it through the seconds string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.SensorConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class SensorRetentionChange implements SettingsScreen.PreferenceChangeListener {
    public final SensorConfiguration configuration;

    public SensorRetentionChange(SensorConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // For example, an entry of 2 is saved and displayed as 5.
        v = Math.max(5, v);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.SensorRetention, v);
        preference.setSummary(configuration.getString(R.string.seconds).replace("$VAL", v.toString()));
    }
}
