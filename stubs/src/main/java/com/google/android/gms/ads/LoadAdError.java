// Stand-in for the Mobile Ads load error: the app reads nothing of it.
package com.google.android.gms.ads;

public class LoadAdError {
}
