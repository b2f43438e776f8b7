// Stand-in for the Mobile Ads banner listener (AdListener). All callbacks are no-ops.
package j0;

public abstract class c_2 {
    // onAdClicked
    public void H() {}

    // onAdClosed
    public void d() {}

    // onAdFailedToLoad
    public void e(l_2 error) {}

    // onAdImpression
    public void g() {}

    // onAdLoaded
    public void h() {}

    // onAdOpened
    public void m() {}
}
