/*
 * Caps the entered motion sensitivity at 10000, shows it by putting the value in place of $VAL in
 * the sensitivity description string, and stores it under MotionAmount unless this is the first
 * run.
 */
package app.settings.listeners;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.MotionDetection;
import com.garbelio.webcam.utils.PrefStore;

import settings.SettingsScreen;

public final class MotionSensitivityChange implements SettingsScreen.PreferenceChangeListener {
    public final MotionDetection detection;

    public MotionSensitivityChange(MotionDetection detection) {
        this.detection = detection;
    }

    @Override
    public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
        EditTextPreference preference = (EditTextPreference) pref;
        Integer v = (Integer) newValue;
        // This is an upper bound only: 50000 becomes 10000, and lower values, negatives included,
        // are kept as entered.
        v = Math.min(v, 10000);
        preference.setSummary(detection.getString(R.string.motion_detection_sensivity_desc)
            .replace("$VAL", v.toString()));
        if (!firstRun)
            PrefStore.putInt(PrefStore.IntKey.MotionAmount, v);
    }
}
