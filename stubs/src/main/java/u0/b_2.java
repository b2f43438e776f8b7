// Stand-in for the Mobile Ads interstitial load callback (InterstitialAdLoadCallback). Both callbacks are no-ops.
package u0;

import j0.l_2;

public abstract class b_2 {
    // onAdFailedToLoad
    public void a(l_2 error) {}

    // onAdLoaded
    public void b(a_2 ad) {}
}
