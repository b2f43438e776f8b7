// Stand-in for the Mobile Ads banner view. Never serves an ad: every load fails with "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // The failure reaches the listener asynchronously on the main looper.
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener;
            if (!destroyed && l != null) l.onAdFailedToLoad(new LoadAdError());
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public void pause() {}

    public void resume() {}
}
