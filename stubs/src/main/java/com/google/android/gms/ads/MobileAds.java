// Stand-in for the Google Mobile Ads SDK entry point (MobileAds). Initialises nothing; no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

import j0.s_2;

public class MobileAds {
    private MobileAds() {}

    // initialize
    public static void a(Context context) {}

    // setRequestConfiguration
    public static void b(s_2 config) {}
}
