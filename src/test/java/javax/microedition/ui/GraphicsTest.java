package javax.microedition.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicsTest
{
	private static int rgb(Image img, int x, int y)
	{
		// Masking off alpha compares colours only.
		return img.image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void anchorsMirrorClipAndTranslation()
	{
		// a 4x2 image whose left column is red
		final Image src = Image.create(4, 2);
		final Graphics s = src.getGraphics();
		s.setColor(0xff0000);
		s.fillRect(0, 0, 1, 2);
		final Image dst = Image.create(20, 20);
		final Graphics g = dst.getGraphics();
		// centre and bottom: the top-left lands at (8, 8)
		g.drawImage(src, 10, 10, 1 | 32);
		// (8, 8) is (10 - 4 / 2, 10 - 2). Column 9 is the source's second, uncoloured column.
		assertEquals(0xff0000, rgb(dst, 8, 8));
		assertEquals(0xffffff, rgb(dst, 9, 8));
		// right and vertical centre: the top-left lands at (0, 0)
		g.drawImage(src, 4, 1, 8 | 2);
		// (0, 0) is (4 - 4, 1 - 2 / 2).
		assertEquals(0xff0000, rgb(dst, 0, 0));
		// mirrored, the red column is the right one
		g.drawMirrored(src, 0, 4, 1);
		assertEquals(0xff0000, rgb(dst, 3, 4));
		assertEquals(0xffffff, rgb(dst, 0, 4));
		// the clip is read back in translated coordinates and bounds the fill
		g.translate(12, 12);
		g.clipRect(-2, -2, 4, 4);
		assertEquals(-2, g.getClipX());
		assertEquals(4, g.getClipWidth());
		assertEquals(12, g.getTranslateX());
		g.setColor(0x00ff00);
		// The fill spans -10..9 in translated coordinates, but the clip keeps only device pixels
		// 10..13. So (13, 13) turns green and (14, 14) stays white.
		g.fillRect(-10, -10, 20, 20);
		assertEquals(0x00ff00, rgb(dst, 13, 13));
		assertEquals(0xffffff, rgb(dst, 14, 14));
	}
}
