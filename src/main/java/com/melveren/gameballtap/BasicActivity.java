/*
 * Base for the app's screens: a subclass names its layout in getLayoutResId, and onCreate shows
 * it, keeps the AppMain application and creates and loads an interstitial.
 */
package com.melveren.gameballtap;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.ads.InterstitialAd;

public abstract class BasicActivity extends Activity {
    protected AppMain app;
    protected InterstitialAd interstitialAd;

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(getLayoutResId());
        app = (AppMain) getApplication();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.load();
    }
}
