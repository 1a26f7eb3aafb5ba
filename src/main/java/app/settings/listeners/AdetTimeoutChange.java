/*
 * Raises the entered timeout to at least 2, stores it under AdetTaskerTimeoutSeconds unless this
 * is the first run, and shows it in the summary through the screen's seconds string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class AdetTimeoutChange implements SettingsScreen.PreferenceChangeListener {
    public final MotionDetection detection;

    public AdetTimeoutChange(MotionDetection detection) {
        this.detection = detection;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // For example, an entry of 0 is both saved and shown as 2; a null newValue would fail when
        // it is unboxed here.
        v = Math.max(v, 2);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.AdetTaskerTimeoutSeconds, v);
        preference.setSummary(detection.getString(R.string.seconds).replace("$VAL", v.toString()));
    }
}
