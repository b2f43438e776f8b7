// Stand-in for the Mobile Ads banner size, anchored-adaptive style.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    // Anchored banner for the given width: height = 15% of the width, clamped to 50..90 dp.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = Math.max(50, Math.min(90, (int) (widthDp * 0.15f)));
        return new AdSize(height);
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (heightDp * density + 0.5f);
    }
}
