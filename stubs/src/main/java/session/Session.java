// Stand-in for the consent SDK's consent information (no UI, no network, kept in memory only).
// Status codes: 2 = consent required, 3 = consent obtained.
package session;

import android.app.Activity;

public class Session {
    public static final int REQUIRED = 2;
    public static final int OBTAINED = 3;

    private boolean ready;
    private int status = REQUIRED;

    Session() {}

    public interface ReadyListener {
        void onReady();
    }

    public interface Listener {
        void onError(Status status);
    }

    // Always succeeds; onReady is called synchronously.
    public void connect(Activity activity, RoomConfig config, ReadyListener onReady, Listener onError) {
        ready = true;
        onReady.onReady();
    }

    public boolean isReady() {
        return ready;
    }

    public int getStatus() {
        return status;
    }

    void obtain() {
        status = OBTAINED;
    }
}
