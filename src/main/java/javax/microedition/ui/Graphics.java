package javax.microedition.ui;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Draws on an Image through Graphics2D with the phone's rules: colours as 0xRRGGBB, clip and
 * translation read back in translated coordinates, images placed by anchor bits.
 */
public final class Graphics
{
	private final Graphics2D g;
	private int color;
	private int translateX;
	private int translateY;

	Graphics(Graphics2D g, int width, int height)
	{
		this.g = g;
		g.setColor(Color.BLACK);
		g.setClip(0, 0, width, height);
	}

	public void setColor(int rgb)
	{
		// Alpha bits are dropped, so every colour is opaque.
		color = rgb & 0xffffff;
		g.setColor(new Color(color));
	}

	public int getColor()
	{
		return color;
	}

	public void fillRect(int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	/**
	 * The outline covers width + 1 by height + 1 pixels.
	 */
	public void drawRect(int x, int y, int width, int height)
	{
		g.drawRect(x, y, width, height);
	}

	public void setClip(int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
	}

	public void clipRect(int x, int y, int width, int height)
	{
		g.clipRect(x, y, width, height);
	}

	public int getClipX()
	{
		// The constructor sets a clip and nothing here clears it, so getClipBounds has one to
		// return.
		return g.getClipBounds().x;
	}

	public int getClipY()
	{
		return g.getClipBounds().y;
	}

	public int getClipWidth()
	{
		// clipRect can leave an empty clip with a negative size; it is reported as 0.
		return Math.max(0, g.getClipBounds().width);
	}

	public int getClipHeight()
	{
		return Math.max(0, g.getClipBounds().height);
	}

	public void translate(int dx, int dy)
	{
		g.translate(dx, dy);
		// Kept alongside g's own transform so getTranslateX and getTranslateY return the sum of
		// all translate calls.
		translateX += dx;
		translateY += dy;
	}

	public int getTranslateX()
	{
		return translateX;
	}

	public int getTranslateY()
	{
		return translateY;
	}

	/**
	 * Anchor bits: 1 horizontal centre, 2 vertical centre, 4 left, 8 right, 16 top, 32 bottom; 0 is
	 * top-left.
	 */
	public void drawImage(Image img, int x, int y, int anchor)
	{
		// Centre wins over right: a 20 px wide image with anchor 1 at x 100 starts at 90.
		if ((anchor & 1) != 0) x -= img.getWidth() / 2;
		else if ((anchor & 8) != 0) x -= img.getWidth();
		if ((anchor & 2) != 0) y -= img.getHeight() / 2;
		else if ((anchor & 32) != 0) y -= img.getHeight();
		g.drawImage(img.image, x, y, null);
	}

	/**
	 * Draws img with its top-left at x, y; flags bit 0 flips it horizontally, bit 1 vertically.
	 */
	public void drawMirrored(Image img, int x, int y, int flags)
	{
		final int w = img.getWidth();
		final int h = img.getHeight();
		final int x0 = (flags & 1) != 0 ? x + w : x;
		final int y0 = (flags & 2) != 0 ? y + h : y;
		// A flip swaps the destination corners so Graphics2D reverses the image. With w 16, x 10
		// and bit 0 set, the destination runs from 26 back to 10.
		g.drawImage(img.image, x0, y0, 2 * x + w - x0, 2 * y + h - y0, 0, 0, w, h, null);
	}
}
