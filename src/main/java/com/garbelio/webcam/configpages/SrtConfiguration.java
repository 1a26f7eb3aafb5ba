package com.garbelio.webcam.configpages;

import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

/**
 * Settings page for pushing the stream to an SRT server: its enable switch.
 */
public class SrtConfiguration extends ConfigPageBase {

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());
        // A single switch stored as BoolKey.SrtPushEnabled, with false passed as its default.
        ps.addPreference(checkBox(BoolKey.SrtPushEnabled, false, R.string.enable_srt_push, -1));
        attachScreen(ps);
    }
}
