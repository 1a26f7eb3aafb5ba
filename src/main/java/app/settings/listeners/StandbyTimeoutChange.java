/*
 * Raises the entered standby timeout to at least 10 seconds, saves it under InactivityTimeout
 * unless this is the first run, and shows the stored value as the summary.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.PowerConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class StandbyTimeoutChange implements SettingsScreen.PreferenceChangeListener {
    public final PowerConfiguration configuration;

    public StandbyTimeoutChange(PowerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        // For example, an entry of 3 is raised to 10, which is written and then read back for
        // display.
        Integer timeout = Math.max((Integer) newValue, 10);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.InactivityTimeout, timeout);
        // The summary reads InactivityTimeout back from PrefStore instead of using timeout, so on
        // the first run it shows whatever value is already stored.
        preference.setSummary(configuration.getString(R.string.seconds).replace("$VAL",
            String.valueOf(PrefStore.getInt(PrefStore.IntKey.InactivityTimeout))));
    }
}
