/*
 * Base for dialog preference screens that tie the ad SDK to the activity lifecycle. Resume
 * initializes the SDK once per process and forwards onResume, and pause forwards onPause and
 * destroys a banner held in bannerView.
 */
package com.garbelio.webcam.configpages;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.garbelio.uied.DialogPref;
import com.garbelio.webcam.utils.PrefStore;

public abstract class IPWPreferenceBase extends DialogPref {
    public static boolean sdkInitialized = false;
    public View bannerView;

    @Override
    public final void onPause() {
        IronSource.onPause(this);

        // Only a view of the SDK banner type is destroyed and cleared; any other view in
        // bannerView is left in place.
        if (bannerView != null && IronSourceBannerLayout.class.isAssignableFrom(bannerView.getClass())) {
            IronSource.destroyBanner((IronSourceBannerLayout) bannerView);
            bannerView = null;
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The flag is static and shared, so init runs once across all subclasses.
        if (!sdkInitialized) {
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);
            sdkInitialized = true;
        }

        IronSource.onResume(this);

        PrefStore.isProVersion();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState,
                               PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

}
