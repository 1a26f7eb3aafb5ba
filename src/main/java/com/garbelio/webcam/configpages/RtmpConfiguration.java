package com.garbelio.webcam.configpages;

import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore.BoolKey;

/**
 * Settings page for pushing the stream to an RTMP server: its enable switch.
 */
public class RtmpConfiguration extends ConfigPageBase {

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());
        // A single switch stored as BoolKey.RtmpPushEnabled, with false passed as its default.
        ps.addPreference(checkBox(BoolKey.RtmpPushEnabled, false, R.string.enable_rtmp_push, -1));
        attachScreen(ps);
    }
}
