/*
 * Raises the entered exposure step count to at least 1, stores it under ExposureSteps unless this
 * is the first run, and shows it through the night vision screen's average value string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.NightVisionConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class ExposureStepsChange implements SettingsScreen.PreferenceChangeListener {
    public final NightVisionConfiguration configuration;

    public ExposureStepsChange(NightVisionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // For example, an entry of 0 or -3 becomes 1 before it is saved and displayed.
        v = Math.max(v, 1);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.ExposureSteps, v);
        preference.setSummary(configuration.getString(R.string.night_vision_average_value).replace("$VAL", String.valueOf(v)));
    }
}
