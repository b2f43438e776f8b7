// Stand-in for the Mobile Ads interstitial (InterstitialAd). Never serves an ad: every load fails with "no fill".
package u0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import j0.f_2;
import j0.l_2;

public class a_2 {
    a_2() {}

    // load: the failure reaches the callback asynchronously on the main looper.
    public static void b(Context context, String adUnitId, f_2 request, b_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(new l_2()));
    }

    // show
    public void e(Activity activity) {}
}
