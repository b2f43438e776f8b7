/*
 * Static helpers for the device's primary locale, display size and density, and boolean settings
 * kept in one private shared-preferences file named by PREFERENCES.
 */
package game;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

import java.util.Locale;

public class Utils {
	static final String PREFERENCES = "settings";

	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// apply writes to disk in the background, while getBoolean sees the new value at once.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	/**
	 * The whole display in pixels, system bars included, since the game window draws under them.
	 */
	public static Point getScreenSize(Display display) {
		Point size = new Point();
		display.getRealSize(size);
		return size;
	}

	public static float dpToPx(Context context, float dp) {
		// density is pixels per dp, so 10 dp at density 2.5 gives 25 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
