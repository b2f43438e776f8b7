// Stand-in for the consent SDK's consent form. Joining it counts as the user giving consent.
package session;

import android.app.Activity;

public class Room {
    private final Session session;

    Room(Session session) {
        this.session = session;
    }

    public interface Listener {
        void onRoomUpdate(Status status);
    }

    // Marks consent obtained, then reports synchronously.
    public void join(Activity activity, Listener listener) {
        session.obtain();
        listener.onRoomUpdate(new Status());
    }
}
