package game;

import app.game.GameActivity;
import session.Room;
import session.RoomConfig;
import session.Session;
import session.SessionHelper;
import session.Status;

/**
 * Connects a session as soon as it is built, then joins a room. Every error path, and a session
 * that is not ready, ends in callback.onDone().
 */
public class MatchController {

    final private GameActivity activity;
    private Room room;
    Session session;
    DoneCallback callback;				//Interfaz que contiene la función para notificar resultados

    public MatchController(GameActivity activity, DoneCallback callback) {
        this.activity = activity;
        this.callback = callback;
        connect();
    }

    public interface DoneCallback {
        void onDone();
    }

    private void connect() {

        // Auto-join is off; the room is joined explicitly through room.join in onRoom.
        RoomConfig christmasConfig = new RoomConfig.Builder().setAutoJoin(false).build();
        MatchController controller = this;

        //el primer parámetro es el activity
        //el segundo es la configuración del Room
        //se ejecuta cuando se conecta a la sesión
        //se ejecuta cuando hay error en la conexión
        session = SessionHelper.get(activity);
        session.connect(activity, christmasConfig, () -> {controller.onReady();}, new Session.Listener() {
            @Override
            public void onError(Status status) {
                callback.onDone();
            }
        });
    }

    private void onReady() {
        if (session.isReady())
            joinRoom();
        else
            callback.onDone();
    }

    private void onRoom(Room r) {
        room = r;

        // Joins only when the session status is 2. Any other status reports done without joining.
        if (session.getStatus() == 2)
            room.join(activity, new RoomListener(this));
        else
            callback.onDone();
    }

    /**
     * RoomListener also calls this after every room update.
     */
    final void joinRoom() {

        MatchController controller = this;

        //se ejecuta cuando hay error
        SessionHelper.joinRoom(activity, r -> {controller.onRoom(r);}, new SessionHelper.ErrorListener() {
            @Override
            public void onError(Status status) {
                callback.onDone();
            }
        });

    };


}
