// Stand-in for the Mobile Ads banner view (AdView). Never serves an ad: every load fails with "no fill".
package j0;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class h_2 extends FrameLayout {
    private c_2 listener;
    private boolean destroyed;

    public h_2(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(g_2 adSize) {}

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    // loadAd: the failure reaches the listener asynchronously on the main looper.
    public void b(f_2 request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            c_2 l = listener;
            if (!destroyed && l != null) l.e(new l_2());
        });
    }

    // destroy
    public void a() {
        destroyed = true;
        listener = null;
    }

    // pause
    public void c() {}

    // resume
    public void d() {}
}
