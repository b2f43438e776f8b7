// Stand-in for the Mobile Ads banner size (AdSize), anchored-adaptive style.
package j0;

import android.content.Context;

public class g_2 {
    private final int heightDp;

    g_2(int heightDp) {
        this.heightDp = heightDp;
    }

    // Anchored banner for the given width: height = 15% of the width, clamped to 50..90 dp.
    public static g_2 a(Context context, int widthDp) {
        int height = Math.max(50, Math.min(90, (int) (widthDp * 0.15f)));
        return new g_2(height);
    }

    // getHeightInPixels
    public int c(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (heightDp * density + 0.5f);
    }
}
