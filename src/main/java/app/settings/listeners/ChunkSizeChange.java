/*
 * Raises the entered chunk length to at least 1, stores it under VideoChunkLen unless this is the
 * first run, and shows it through the recorder screen's chunk size description string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.RecorderConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class ChunkSizeChange implements SettingsScreen.PreferenceChangeListener {
    public final RecorderConfiguration configuration;

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // A lower bound of 1 turns 0 or any negative entry into 1, which is the value both saved
        // and displayed.
        v = Math.max(v, 1);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.VideoChunkLen, v);
        preference.setSummary(configuration.getString(R.string.chunk_size_desc).replace("$VAL", v.toString()));
    }

    public ChunkSizeChange(RecorderConfiguration configuration) {
        this.configuration = configuration;
    }
}
