/*
 * Banner listener that acts only when a load fails, asking its ConfigCanvas to show a fallback ad.
 * Every other banner event is ignored.
 */
package app.settings.listeners;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.garbelio.webcam.configpages.ConfigCanvas;

public final class ConfigCanvasBannerListener implements LevelPlayBannerListener {

    public final ConfigCanvas canvas;

    public ConfigCanvasBannerListener(ConfigCanvas configCanvas) {
        this.canvas = configCanvas;
    }

    @Override
    public final void onAdClicked(AdInfo adInfo) {
    }

    @Override
    public final void onAdLeftApplication(AdInfo adInfo) {
    }

    @Override
    public final void onAdLoadFailed(IronSourceError ironSourceError) {
        // Runs on every failed load, so each failure asks the canvas again.
        canvas.showFallbackAd();
    }

    @Override
    public final void onAdLoaded(AdInfo adInfo) {
    }

    @Override
    public final void onAdScreenDismissed(AdInfo adInfo) {
    }

    @Override
    public final void onAdScreenPresented(AdInfo adInfo) {
    }
}
