package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Each onDraw runs one frame of the current screen into the frame buffer and scales the buffer
 * into drawBounds. While resumed it asks for the next frame.
 */
public class RenderView extends View {
	final GameActivity activity;
	final Bitmap frameBuffer;
	public final Rect viewBounds = new Rect();
	public final Rect drawBounds = new Rect();
	/**
	 * Set by a screen for the frame it renders: the rest of viewBounds is dimmed by dimAlpha too.
	 */
	public int dimAlpha = 0;
	public boolean dimmed = false;
	boolean running = false;
	long startTime = System.nanoTime();
	final Paint dimPaint = new Paint();

	public RenderView(GameActivity activity, Bitmap frameBuffer) {
		super(activity);
		this.activity = activity;
		this.frameBuffer = frameBuffer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
		startTime = System.nanoTime();

		activity.state.update(deltaTime);
		activity.state.render(deltaTime);

		canvas.drawBitmap(frameBuffer, null, drawBounds, null);
		if (dimmed) {
			dimPaint.setColor(Color.BLACK);
			dimPaint.setAlpha(dimAlpha);
			canvas.drawRect(viewBounds.left, viewBounds.top, viewBounds.right, drawBounds.top, dimPaint);
			canvas.drawRect(viewBounds.left, drawBounds.bottom, viewBounds.right, viewBounds.bottom, dimPaint);
			canvas.drawRect(viewBounds.left, drawBounds.top, drawBounds.left, drawBounds.bottom, dimPaint);
			canvas.drawRect(drawBounds.right, drawBounds.top, viewBounds.right, drawBounds.bottom, dimPaint);
			dimmed = false;
		}
		if (running) {
			invalidate();
		}
	}

	public void resume() {
		running = true;
		startTime = System.nanoTime();
		invalidate();
	}

	public void pause() {
		running = false;
	}
}
