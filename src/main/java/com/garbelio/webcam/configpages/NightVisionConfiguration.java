/*
 * Builds the night-vision settings page from a checkbox that turns exposure adjustment on, a
 * numeric entry for the exposure step count, and a decimal entry for the exposure gain. The gain
 * entry is built by hand with a decimal input filter, and its change listener is run once with the
 * stored gain before the screen is attached.
 */
package com.garbelio.webcam.configpages;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;
import settings.ExposureGainChange;
import app.settings.listeners.ExposureStepsChange;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.BoolKey;
import com.garbelio.webcam.utils.PrefStore.IntKey;

import prefs.DecimalInputType;
import prefs.PreferenceChangeAdapter;

public class NightVisionConfiguration extends ConfigPageBase {
    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());

        ps.addPreference(checkBox(BoolKey.ApplyExposure,
                false, R.string.enable_night_vision, R.string
                        .enable_night_vision_desc));
        ps.addPreference(editTextPref(
                R.string.night_vision_average,
                R.string.night_vision_average_edit, IntKey.ExposureSteps, new ExposureStepsChange(this)));

        PrefStore.StringKey gainKey = PrefStore.StringKey.ExposureGain;
        ExposureGainChange gainChange = new ExposureGainChange(this);
        EditTextPreference gainPref = new EditTextPreference(requireActivityContext(), null);
        preparePreference(gainPref);
        gainPref.setOnBindEditTextListener(new DecimalInputType());
        String gainText = PrefStore.getString(gainKey);
        // Both gain values start at 1.0 and keep it when the stored text does not parse. For
        // example, a stored "2" is shown as "2.0" and applied as 2.0, while "abc" leaves 1.0.
        double gain = 1.0;
        double shownGain = 1.0;
        try {
            shownGain = Double.parseDouble(gainText);
        } catch (NumberFormatException e) {
            // keep the default gain of 1.0
        }
        gainPref.setText(String.valueOf(shownGain));
        gainPref.setTitle(R.string.night_vision_gain);
        gainPref.setDialogTitle(R.string.night_vision_gain);
        gainPref.setDialogMessage(R.string.night_vision_gain_edit);
        // The adapter routes edits to the same ExposureGainChange instance that is called directly
        // below.
        gainPref.setOnPreferenceChangeListener(new PreferenceChangeAdapter(gainChange));
        String storedGain = PrefStore.getString(gainKey);
        try {
            gain = Double.parseDouble(storedGain);
        } catch (NumberFormatException e) {
            // keep the default gain of 1.0
        }
        // Applies the stored gain through the listener at build time, before the preference is
        // added to the screen, with -1, an empty string and true in the remaining slots.
        gainChange.onValueChange(gainPref, gain, -1, "", true);
        ps.addPreference(gainPref);

        attachScreen(ps);
    }

}
