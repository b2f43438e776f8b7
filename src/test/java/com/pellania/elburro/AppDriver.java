package com.pellania.elburro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import framework.GameState;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for ElBurro under Robolectric: draws the render view frame after frame with
 * the clock advanced and delivers touches in frame-buffer units.
 */
public class AppDriver {
	public final ActivityController<ElBurro> controller;
	public final ElBurro activity;
	public final Bitmap screen;

	public AppDriver(ActivityController<ElBurro> controller) {
		bindPushService();
		this.controller = controller.setup();
		activity = this.controller.get();
		screen = Bitmap.createBitmap(Math.max(1, activity.renderView.viewBounds.width()),
				Math.max(1, activity.renderView.viewBounds.height()), Bitmap.Config.ARGB_8888);
		frame();
	}

	public AppDriver() {
		this(Robolectric.buildActivity(ElBurro.class));
	}

	public GameState state() {
		return activity.state;
	}

	/** One frame 50 ms after the last, after what other threads posted has run. */
	public AppDriver frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		activity.renderView.draw(new Canvas(screen));
		return this;
	}

	public AppDriver frames(int count) {
		for (int i = 0; i < count; i++) frame();
		return this;
	}

	/** Frames until the condition holds, waiting for the network; fails after ten seconds. */
	public AppDriver until(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			frame();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return this;
	}

	public AppDriver touch(int action, int x, int y) {
		Rect b = activity.renderView.drawBounds;
		float sx = b.left + x * b.width() / 480f + 0.5f;
		float sy = b.top + y * b.height() / 725f + 0.5f;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, sx, sy, 0);
		activity.renderView.dispatchTouchEvent(event);
		event.recycle();
		return this;
	}

	/** Press and release at one point, each in a frame of its own. */
	public AppDriver tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y).frame();
		return touch(MotionEvent.ACTION_UP, x, y).frame();
	}

	/** Press at one point, drag to another and release there. */
	public AppDriver drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1).frame();
		touch(MotionEvent.ACTION_MOVE, x2, y2).frame();
		return touch(MotionEvent.ACTION_UP, x2, y2).frame();
	}
	/** A stored hand: the cards first, then empty slots up to 26. */
	public static String hand(int... cards) {
		int[] slots = new int[26];
		java.util.Arrays.fill(slots, -1);
		System.arraycopy(cards, 0, slots, 0, cards.length);
		return java.util.Arrays.toString(slots).replaceAll("[\\[\\] ]", "");
	}
	/** Taps the cards in these slots of the pair-removal grid (6 columns of 75 x 100 from (16, 226)). */
	public AppDriver throwPair(int... slots) {
		for (int i : slots) tap(51 + i % 6 * 75, 276 + i / 6 * 100);
		return this;
	}
	/** Lets bindService reach GcmIntentService as on a device; Robolectric hands out a null binder otherwise. */
	static void bindPushService() {
		android.app.Application a = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent i = new android.content.Intent(a, GcmIntentService.class);
		shadowOf(a).setComponentNameAndServiceForBindService(i.getComponent(),
				Robolectric.buildService(GcmIntentService.class, i).create().get().onBind(i));
	}
	/** Whether the last frame shows the colour anywhere in the frame-buffer rectangle (needs NATIVE graphics). */
	public boolean shows(int color, int left, int top, int right, int bottom) {
		Rect b = activity.renderView.drawBounds;
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (screen.getPixel(b.left + x * b.width() / 480, b.top + y * b.height() / 725) == color) return true;
		return false;
	}
}
