/*
 * Checks that a fresh start shows the match list in mode 1 with the banner filled and the privacy
 * link visible, and that landscape keeps the drawn frame's shape.
 */
package com.pellania.elburro;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheEmptyMatchList() {
		AppDriver app = new AppDriver();
		assertTrue(app.state() instanceof MatchListScreen);
		assertEquals(1, ((MatchListScreen) app.state()).listMode);
		LinearLayout banner = app.activity.findViewById(R.id.banner_container);
		assertTrue(banner.getChildCount() > 0);
		assertEquals(View.VISIBLE, app.activity.findViewById(R.id.privacy_policy).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheFrameBuffersShape() {
		Rect shown = new AppDriver().activity.renderView.drawBounds;
		// The drawn area keeps a 725:480 ratio within 0.01, even in landscape.
		assertEquals(725f / 480f, (float) shown.width() / shown.height(), 0.01f);
	}
}
