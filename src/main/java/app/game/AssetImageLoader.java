/*
 * Draws by decoding asset images into bitmaps and painting everything onto a canvas over the
 * frame-buffer bitmap given at construction. Loaded images are wrapped in the nested texture type,
 * which the draw methods cast back to reach the bitmap, so textures must come from this class.
 * Every draw call shares one Paint and two Rects, which are reset or set before each use.
 */
package app.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import framework.Graphics;
import framework.Texture;

import java.io.IOException;
import java.io.InputStream;

/**
 * The game's Graphics: loads images from the assets and draws on the frame buffer.
 */
public class AssetImageLoader implements Graphics {
	AssetManager assets;
	Canvas canvas;
	Paint paint = new Paint();
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();

	static class Image implements Texture {
		final Bitmap bitmap;

		Image(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	public AssetImageLoader(AssetManager assets, Bitmap frameBuffer) {
		this.assets = assets;
		this.canvas = new Canvas(frameBuffer);
	}

	@Override
	public Texture newPixmap(String fileName, PixelFormat format) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Any format other than RGB565 decodes as ARGB_4444.
		options.inPreferredConfig = format == PixelFormat.RGB565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444;
		try (InputStream in = assets.open(fileName)) {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			// decodeStream returns null instead of throwing when the data can't be decoded, so
			// both failures end in the same exception.
			if (bitmap == null) {
				throw new RuntimeException("Couldn't load bitmap from asset '" + fileName + "'");
			}
			return new Image(bitmap);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load bitmap from asset '" + fileName + "'");
		}
	}

	@Override
	public void clear() {
		canvas.drawColor(Color.BLACK);
	}

	@Override
	public void drawImage(Texture texture, int x, int y, int alpha) {
		paint.reset();
		paint.setAlpha(alpha);
		canvas.drawBitmap(((Image) texture).bitmap, x, y, paint);
	}

	@Override
	public void drawImageRegion(Texture texture, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int alpha) {
		srcRect.set(srcX, srcY, srcX + srcWidth, srcY + srcHeight);
		// The destination has the source's size, so the region is copied unscaled: source (32, 0)
		// of 16 by 16 drawn at (100, 50) fills 100..116 by 50..66.
		dstRect.set(x, y, x + srcWidth, y + srcHeight);
		paint.reset();
		paint.setAlpha(alpha);
		canvas.drawBitmap(((Image) texture).bitmap, srcRect, dstRect, paint);
	}

	@Override
	public void drawText(String text, int x, int y, int color, int size) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y, paint);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2, int color) {
		paint.reset();
		paint.setColor(color);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	@Override
	public void fillRect(int x, int y, int width, int height, int color, int alpha) {
		paint.reset();
		paint.setColor(color);
		paint.setAlpha(alpha);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	@Override
	public void drawTextBox(String text, int left, int right, int y, int maxWidth, int color, int size) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		float centerX = (left + right) / 2f;
		String line = "";
		for (String word : text.split(" ")) {
			String longer = line.isEmpty() ? word : line + " " + word;
			// A word only starts a new line when the current line holds something, so a single
			// word wider than maxWidth still gets a line of its own.
			if (!line.isEmpty() && paint.measureText(longer) > maxWidth) {
				canvas.drawText(line, centerX, y, paint);
				// The line step is 1.2 times the size in integer math: size 20 gives 24 pixels,
				// size 18 gives 21.
				y += size * 6 / 5;
				line = word;
			} else {
				line = longer;
			}
		}
		// The last line, or the whole text when it fits, is drawn here.
		canvas.drawText(line, centerX, y, paint);
	}
}
