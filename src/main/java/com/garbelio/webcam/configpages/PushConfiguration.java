/*
 * Builds a navigation page with RTMP and SRT entries, each opening its own configuration screen
 * through a navigation action. Every time the page starts, it refreshes their enabled or disabled
 * summaries from the stored push flags.
 */
package com.garbelio.webcam.configpages;

import androidx.preference.PreferenceScreen;

import app.settings.listeners.ConfigPageBase;

import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;

import prefs.ScreenNavigationClick;

public class PushConfiguration extends ConfigPageBase {

    /**
     * Kept as fields so onStart can update the summaries. They are null until buildScreen has run,
     * so onStart depends on buildScreen having run first.
     */
    public PreferenceScreen rtmpPreference;
    public PreferenceScreen srtPreference;

    @Override
    public final void buildScreen() {
        PreferenceScreen ps = ScreenFactory.createScreen(requireActivityContext());

        rtmpPreference = clickPref(R.string.rtmp_configuration,
                -1, new ScreenNavigationClick(this, R.id.action_pushConfiguration_to_rtmpConfiguration));
        srtPreference = clickPref(R.string.srt_configuration,
                -1, new ScreenNavigationClick(this, R.id.action_pushConfiguration_to_srtConfiguration));
        ps.addPreference(rtmpPreference);
        ps.addPreference(srtPreference);

        attachScreen(ps);
    }

    @Override
    public final void onStart() {
        super.onStart();
        rtmpPreference.setSummary(PrefStore.getBool(PrefStore.BoolKey.RtmpPushEnabled) ? R.string.enabled : R.string.disabled);
        srtPreference.setSummary(PrefStore.getBool(PrefStore.BoolKey.SrtPushEnabled) ? R.string.enabled : R.string.disabled);
    }
}
