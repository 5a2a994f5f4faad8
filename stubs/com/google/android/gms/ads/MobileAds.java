package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile ads service, which can't be had here: there is nothing to initialise.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
