package framework;

import java.util.List;

public interface Input {
	class TouchEvent {
		/**
		 * 0 down, 1 up, 2 drag.
		 */
		public int type;
		public int pointer;
		public int x, y;
	}

	List<TouchEvent> getTouchEvents();

	/**
	 * Called right after getTouchEvents, which hands each touch out once: nothing is dropped, and
	 * the list already handed out stays.
	 */
	void clearEvents();
}
