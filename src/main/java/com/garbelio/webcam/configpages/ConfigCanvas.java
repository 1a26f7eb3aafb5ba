/*
 * Activity whose only content is a banner slot at the bottom of an ad host layout. On each resume
 * it builds a 50 dp bottom-aligned slot and initializes the ad SDK once per process. It then
 * either loads an IronSource banner or, for pro users or when the isLollipopMr1 check fails, shows
 * a self-made ad view. Pause and destroy remove whichever view is present.
 */
package com.garbelio.webcam.configpages;

import app.settings.listeners.AppUtils;
import app.settings.listeners.ConfigCanvasBannerListener;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;
import com.garbelio.webcam.SelfAdViewFactory;
import com.garbelio.webcam.utils.PrefStore;

public class ConfigCanvas extends AppCompatActivity  {
    /**
     * Static, so the SDK init step runs at most once per process, even across several instances of
     * this screen; the flag is set even when init is skipped.
     */
    public static boolean adsInitialized;


    public RelativeLayout adHost;
    public View adView;
    public IronSourceBannerLayout bannerLayout;
    public RelativeLayout.LayoutParams adParams;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_canvas_ads);


        adHost = findViewById(R.id.ad_host);

    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
        hideAds();
    }

    @Override
    public final void onPause() {


        super.onPause();
        IronSource.onPause(this);
        hideAds();
    }


    @Override
    public final void onResume() {

        super.onResume();
        IronSource.onResume(this);

        float density = getResources().getDisplayMetrics().density;
        // The height is 50 dp in pixels: at density 2.0 it is (int)(50 * 2.0) = 100 px. The params
        // are rebuilt on every resume and reused by both kinds of banner.
        adParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * density)
        );
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        if (!adsInitialized) {
            if (!PrefStore.isProVersion() && AppContextHolder.isLollipopMr1()) {
                IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY" , new AppUtils(), IronSource.AD_UNIT.BANNER);
            }
            adsInitialized = true;
        }

        if (!PrefStore.isProVersion() && AppContextHolder.isLollipopMr1()) {
            bannerLayout = IronSource.createBanner(this, ISBannerSize.BANNER);
            adView = bannerLayout;

            bannerLayout.setLayoutParams(adParams);
            adHost.addView(bannerLayout, adParams);
            bannerLayout.setLevelPlayBannerListener(new ConfigCanvasBannerListener(this));
            IronSource.loadBanner(bannerLayout, "Main_Menu");
        } else {
            showFallbackAd();
        }
    }

    /**
     * Any SDK banner is destroyed and detached first, so the fallback view never sits beside it. A
     * new view is made only when none is attached, and a null from createView leaves the slot
     * empty.
     */
    public final void showFallbackAd() {
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
            adHost.removeView(bannerLayout);
            bannerLayout = null;
            adView = null;
        }

        if (adView == null) {
            adView = SelfAdViewFactory.createView(this, 1);
            if (adView != null) {
                adView.setId(42);
                adView.setLayoutParams(adParams);
                adHost.addView(adView, adParams);
            }
        }
    }

    public final void hideAds() {
        // A self-made view is detached without SDK calls, while the banner, which adView also
        // points to, must go through destroyBanner. Both paths leave adView null, so the next
        // resume starts clean.
        if (adView != null && adView != bannerLayout) {
            adHost.removeView(adView);
            adView = null;
        }
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
            adHost.removeView(bannerLayout);
            bannerLayout = null;
            adView = null;
        }
    }

}
