package com.pellania.elburro;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts ElBurro as its host would (see README): touches come from -Dtouches, e.g.
 * "tap:140,600 wait:30 drag:100,150,100,400", the last frame is saved to -Dshot.
 * Not one of the tests: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver().frames(5);
		for (String step : System.getProperty("touches", "").trim().split("\\s+")) {
			if (step.isEmpty()) continue;
			String[] kind = step.split(":");
			String[] n = kind[1].split(",");
			int[] v = new int[n.length];
			for (int i = 0; i < n.length; i++) v[i] = Integer.parseInt(n[i].trim());
			if (kind[0].equals("tap")) app.tap(v[0], v[1]);
			else if (kind[0].equals("drag")) app.drag(v[0], v[1], v[2], v[3]);
			else app.frames(v[0]);
			app.frames(10);
		}
		String shot = System.getProperty("shot", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			app.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Showing: " + app.state().getClass().getSimpleName() + " (state " + app.state().state
				+ "), last frame saved to " + shot);
	}
}
