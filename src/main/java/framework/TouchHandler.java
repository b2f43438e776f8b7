/*
 * A view touch listener that also hands out the touches it collected.
 */
package framework;

import android.view.View;

import java.util.List;

public interface TouchHandler extends View.OnTouchListener {
	List getTouchEvents();
}
