package com.garbelio.webcam.utils;

import com.garbelio.webcam.CameraParameterKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Video-mode settings with single fixed choices: size from prefs, 30 fps, quality 100. Setters and
 * listener hooks do nothing.
 */
public final class VideoModeSettings extends WebcamState
{
    public VideoModeSettings() {
        // The store is built from the shared WebcamState defaults before any mode-specific entries
        // are added.
        store = tokens.Token.create(null, new Object[0], WebcamState.defaults.tokenKey);
        store.setDefaults(WebcamState.defaults.fallback);
        initDefaults();
    }
    @Override
    public final void configureVideoSize()
    {
        // No video size options in audio mode 2
        boolean skipSize = PrefStore.getInt(PrefStore.IntKey.AudioMode) == 2;
        if (!skipSize)
        {
            int secondarySizeOptions = store.find(CameraParameterKey.Mode.VideoSize, sizeDefault);
            store.put(secondarySizeOptions, sizeKey, 0);
            store.put(secondarySizeOptions,sizeListenerKey, new ModeListener());
        }
    }

    @Override
    public final List<Dimensions> getVideoSizes()
    {
        List<Dimensions> dims = new ArrayList<Dimensions>(1);
        dims.add(PrefStore.getDimensions(PrefStore.CameraMode.Video));
        return dims;
    }

    @Override
    public final List<Integer> getFrameRates()
    {
        List<Integer> rates = new ArrayList<Integer>(1);
        rates.add(30);
        return rates;
    }

    @Override
    public final List<Integer> getQualities()
    {
        List<Integer> qualities = new ArrayList<Integer>(1);
        qualities.add(100);
        return qualities;
    }

    @Override
    public final void setListener(CameraController controller)
    {

    }

    @Override
    public final List<Dimensions> getSupportedVideoSizes()
    {
        return getVideoSizes();
    }

    @Override
    public final int getMaxVideoDuration()
    {
        return 30000;
    }

    @Override
    public final Dimensions getDefaultVideoSize()
    {
        // Default and current size are the same pref value, so the Camera2 JPEG reader matches the
        // preview size.
        return getVideoSize();
    }

    @Override
    public final Dimensions getVideoSize()
    {
        return PrefStore.getDimensions(PrefStore.CameraMode.Video);
    }

    @Override
    public final int getDefaultQuality()
    {
        return 100;
    }

    @Override
    public final void setCaptureQuality(int percentage) {

    }

    @Override
    public final boolean isSupported(int width) {
        return false;
    }
}
