package app.game;

import android.content.Context;
import android.view.View;

import framework.Input;
import framework.TouchHandler;

import java.util.List;

/**
 * The game's Input: touches collected by TouchInput on the render view.
 */
public class GameEngine implements Input {
	TouchHandler touchHandler;

	public GameEngine(Context context, View view, float scaleX, float scaleY, int offsetX, int offsetY) {
		touchHandler = new TouchInput(view, scaleX, scaleY, offsetX, offsetY);
	}

	@Override
	public List<TouchEvent> getTouchEvents() {
		return touchHandler.getTouchEvents();
	}

	/**
	 * getTouchEvents already hands each touch out once, and the list it returned stays valid until
	 * the next call, so there is nothing left to clear.
	 */
	@Override
	public void clearEvents() {
	}
}
