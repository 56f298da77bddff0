package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stand-in for the ad network (not rebuilt): shows nothing real, it only logs that an interstitial was shown. */
public class InterstitialAd {
    private static boolean initialized;
    private boolean loaded;

    public InterstitialAd(Activity activity) {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public void load() {
        loaded = true;
    }

    public boolean isReady() {
        return initialized && loaded;
    }

    public void showAd() {
        loaded = false;
        Log.i("Ads", "Interstitial shown (stand-in: no real ad)");
    }
}
