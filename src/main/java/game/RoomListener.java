package game;

import session.Room;
import session.Status;

class RoomListener implements Room.Listener {
    final MatchController controller;
    RoomListener(MatchController c) { controller = c; }

    @Override
    public void onRoomUpdate(Status s) {
        if (controller.session.getStatus() == 3)
            controller.callback.onDone();

        // Then it always asks the controller to join a room again.
        controller.joinRoom();
    }
}
