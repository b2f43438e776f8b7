package com.pellania.elburro;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
