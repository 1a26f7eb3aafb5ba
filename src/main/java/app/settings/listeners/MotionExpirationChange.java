/*
 * Raises the entered expiration to at least 10 seconds, stores it under MotionExpirationSeconds
 * unless this is the first run, and shows it through the seconds string.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class MotionExpirationChange  implements SettingsScreen.PreferenceChangeListener {
    public final MotionDetection detection;

    public MotionExpirationChange(MotionDetection detection) {
        this.detection = detection;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // For example, an entry of 4 is saved and shown as 10.
        v = Math.max(v, 10);
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.MotionExpirationSeconds, v);
        preference.setSummary(detection.getString(R.string.seconds).replace("$VAL", v.toString()));
    }
}
