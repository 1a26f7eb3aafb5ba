/*
 * Raises the entered free-space value to at least 520, stores it under VideoFreeSpace unless this
 * is the first run, and shows it through the keep free space description string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class FreeSpaceChange implements SettingsScreen.PreferenceChangeListener {
    public final RecorderConfiguration configuration;

    public FreeSpaceChange(RecorderConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // For example, an entry of 100 is saved and shown as 520, while 2000 passes through
        // unchanged.
        v = Math.max(v, 520);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.VideoFreeSpace, v);
        preference.setSummary(configuration.getString(R.string.keep_free_space_desc)
            .replace("$VAL", v.toString()));
    }
}
