package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;

/**
 * Stand-in for the ironSource ad SDK, which cannot be had here: no ad network is reached, so
 * every banner fails to load and its listener is told so.
 */
public final class IronSource {
    public enum AD_UNIT { BANNER }

    private IronSource() {
    }

    public static void init(Activity activity, String appKey, InitializationListener listener, AD_UNIT... units) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        banner.post(() -> {
            if (banner.listener != null) banner.listener.onAdLoadFailed(new IronSourceError(509, "No ads to show"));
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.listener = null;
    }
}
