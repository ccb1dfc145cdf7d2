/*
 * Wraps a BufferedImage so GameCanvas, Graphics and the tests can reach its pixels. create fills a
 * new ARGB buffer with white, load decodes a classpath resource through ImageIO, and getGraphics
 * hands out a fresh Graphics clipped to the whole image.
 */
package javax.microedition.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image over a BufferedImage: made blank and white, or read from a PNG classpath resource.
 */
public final class Image
{
	/**
	 * Package-visible, so Graphics, GameCanvas and GraphicsTest read or draw the raw pixels
	 * directly.
	 */
	final BufferedImage image;

	private Image(BufferedImage image)
	{
		this.image = image;
	}

	public static Image create(int width, int height)
	{
		final Image img = new Image(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
		final Graphics2D g = img.image.createGraphics();
		// Starts opaque white rather than transparent, so pixels nothing drew on read back as
		// 0xffffff.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return img;
	}

	/**
	 * Reads the resource at path, such as "/title.png".
	 */
	public static Image load(String path) throws IOException
	{
		try (InputStream in = Image.class.getResourceAsStream(path))
		{
			if (in == null) throw new FileNotFoundException(path);
			final BufferedImage read = ImageIO.read(in);
			// ImageIO.read returns null, rather than throwing, for data no installed reader
			// recognises.
			if (read == null) throw new IOException("Not an image: " + path);
			return new Image(read);
		}
	}

	public Graphics getGraphics()
	{
		return new Graphics(image.createGraphics(), getWidth(), getHeight());
	}

	public int getWidth()
	{
		return image.getWidth();
	}

	public int getHeight()
	{
		return image.getHeight();
	}
}
