package com.garbelio.webcam.configpages;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.IntKey;

import settings.SettingsScreen;

/**
 * Settings page for the camera: the values the camera and encoders read.
 */
public class CameraConfiguration extends ConfigPageBase {

    /** Stores an entered number and shows it as the summary. */
    public static final class IntChange implements SettingsScreen.PreferenceChangeListener {
        public final IntKey key;
        public final int min;
        public final int max;

        public IntChange(IntKey key, int min, int max) {
            this.key = key;
            this.min = min;
            this.max = max;
        }

        @Override
        public void onValueChange(Preference pref, Object newValue, int index, String displayValue, boolean firstRun) {
            if (!firstRun) PrefStore.setInt(key, Math.max(min, Math.min(max, (Integer) newValue)));
            pref.setSummary(String.valueOf(PrefStore.getInt(key)));
        }
    }

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());
        ps.addPreference(editTextPref(R.string.fps_limit, R.string.fps_limit_enter, IntKey.Fps,
                new IntChange(IntKey.Fps, 1, 120)));
        ps.addPreference(editTextPref(R.string.quality, R.string.quality_enter, IntKey.Quality,
                new IntChange(IntKey.Quality, 1, 100)));
        attachScreen(ps);
    }
}
