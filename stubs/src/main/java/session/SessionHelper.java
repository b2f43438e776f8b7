// Stand-in for the consent SDK's static entry points: one Session per application context, in memory.
package session;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class SessionHelper {
    private static final Map<Context, Session> sessions = new WeakHashMap<>();

    private SessionHelper() {}

    public interface RoomCallback {
        void onRoom(Room room);
    }

    public interface ErrorListener {
        void onError(Status status);
    }

    public static synchronized Session get(Activity activity) {
        Context key = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        Session session = sessions.get(key);
        if (session == null) {
            session = new Session();
            sessions.put(key, session);
        }
        return session;
    }

    // Hands over a form synchronously; fails with code 1 if the session was never connected.
    public static void joinRoom(Activity activity, RoomCallback callback, ErrorListener onError) {
        Session session = get(activity);
        if (!session.isReady()) {
            onError.onError(new Status());
            return;
        }
        callback.onRoom(new Room(session));
    }
}
