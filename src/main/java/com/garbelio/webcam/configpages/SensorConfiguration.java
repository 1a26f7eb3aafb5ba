package com.garbelio.webcam.configpages;

import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.SensorRetentionChange;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore.IntKey;

/**
 * Settings page for the sensors: how long their readings are kept, in seconds (SensorRetention).
 */
public class SensorConfiguration extends ConfigPageBase {

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());
        // Edits IntKey.SensorRetention; each change goes through SensorRetentionChange, which is
        // built with this page.
        ps.addPreference(editTextPref(R.string.sensor_retention, -1, IntKey.SensorRetention,
                new SensorRetentionChange(this)));
        attachScreen(ps);
    }
}
