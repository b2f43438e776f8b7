package framework;

public interface Graphics {
	enum PixelFormat {
		RGB565, ARGB4444
	}

	Texture newPixmap(String fileName, PixelFormat format);

	void clear();

	void drawImage(Texture texture, int x, int y, int alpha);

	void drawImageRegion(Texture texture, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int alpha);

	void drawText(String text, int x, int y, int color, int size);

	void drawLine(int x1, int y1, int x2, int y2, int color);

	void fillRect(int x, int y, int width, int height, int color, int alpha);

	/**
	 * Draws text centred between left and right, wrapped at maxWidth, with its first line at y.
	 */
	void drawTextBox(String text, int left, int right, int y, int maxWidth, int color, int size);
}
