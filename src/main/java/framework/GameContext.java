package framework;

import app.game.NetworkClient;
import app.game.Messages;

import game.GameStore;

/**
 * What a screen reaches of the running game: its subsystems, the current screen and the
 * activity's strings and dialogs.
 */
public interface GameContext {
	Graphics getGraphics();

	Input getInput();

	Audio getAudio();

	NetworkClient getNetworkClient();

	GameStore getStore();

	Messages getMessages();

	GameState getCurrentScreen();

	void setScreen(GameState screen);

	String getStringResource(int resId);

	String getString(int resId);

	void showPopup(int type);
}
