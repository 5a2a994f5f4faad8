package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile ads service's full-screen ad. No ad service is here, so no ad ever
 * loads and there is never one to show.
 */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
