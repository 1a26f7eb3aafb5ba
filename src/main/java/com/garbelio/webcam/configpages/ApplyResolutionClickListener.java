/*
 * Stores a chosen video resolution with fixed bitrate and frame-rate values when the user accepts
 * the prompt, then continues with an optional follow-up action. The bitrate written is the same
 * 1200000 that CloudStreamingConfiguration.checkResolution compares against, so the next check no
 * longer offers a change.
 */
package com.garbelio.webcam.configpages;

import android.content.DialogInterface;

import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.PrefStore;

/**
 * Positive-button handler for the resolution prompt built in checkResolution; it holds the target
 * size and the action to resume once settings are written.
 */
public final class ApplyResolutionClickListener implements DialogInterface.OnClickListener
{
    public final Dimensions resolution;
    public final Runnable onReady;

    public ApplyResolutionClickListener(final Dimensions resolution, final Runnable onReady)
    {
        this.resolution = resolution;
        this.onReady = onReady;
    }
	
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
		PrefStore.setResolution(
	        PrefStore.CameraMode.Video, resolution.width, resolution.height);
        // Must match the bitrate checkResolution tests, otherwise the optimize prompt would keep
        // reappearing after being accepted.
        PrefStore.setInt(PrefStore.IntKey.VideoBitrate, 1200000);
        PrefStore.setInt(PrefStore.IntKey.Fps, 7000);
        // onReady may be null, so it is guarded here, unlike in RunClickListener.
        if(onReady != null) onReady.run();
    }
}
