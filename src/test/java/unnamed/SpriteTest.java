package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import org.junit.Test;

public class SpriteTest
{
	/** The first column at row y that the drawing changed from white. */
	private static int firstDrawn(Image img, int y) throws Exception
	{
		// Reads the BufferedImage behind the Image. Alpha is masked off, so only colour counts.
		final java.lang.reflect.Field f = Image.class.getDeclaredField("image");
		f.setAccessible(true);
		final java.awt.image.BufferedImage b = (java.awt.image.BufferedImage)f.get(img);
		for (int x = 0; x < b.getWidth(); x++) if ((b.getRGB(x, y) & 0xffffff) != 0xffffff) return x;
		return -1;
	}

	@Test
	public void fontMeasuresAndAnchorsText() throws Exception
	{
		// cells 7 wide, spacing 1 between characters, space 4
		final Sprite font = new Sprite("/font.fnt");
		// The width of "a b" is 7 + 1 + 4 + 1 + 7 = 20.
		assertEquals(7 + 1 + 4 + 1 + 7, font.width("a b"));
		Image img = Image.create(100, 20);
		font.draw(img.getGraphics(), "ab", 50, 0, 1);
		// Anchor 1 centres the text: "ab" is 15 wide, so it starts at 50 - 7 = 43.
		assertEquals(50 - 15 / 2, firstDrawn(img, 5));
		img = Image.create(100, 20);
		font.draw(img.getGraphics(), "ab", 50, 0, 2);
		// Anchor 2 ends the text at the point: 50 - 15 = 35.
		assertEquals(50 - 15, firstDrawn(img, 5));
	}

	@Test
	public void sheetFramesDrawMirroredAtTheirOffset() throws Exception
	{
		// boss1 frame 1 is 16 wide, drawn 28 right and 8 up of its point
		final Sprite sheet = new Sprite((short)0).loadSheet("/boss1.s");
		Image img = Image.create(100, 40);
		sheet.drawFrame(img.getGraphics(), 1, 50, 20, 0);
		// The frame starts 28 right of the point: 50 + 28 = 78.
		assertEquals(78, firstDrawn(img, 15));
		img = Image.create(100, 40);
		sheet.drawFrame(img.getGraphics(), 1, 50, 20, 1);
		// Mirrored, the offset flips to the left and the frame extends left of it: 50 - 28 - 16 =
		// 6.
		assertEquals(50 - 28 - 16, firstDrawn(img, 15));
		assertNull(sheet.frames[4].hitBoxes);
	}

	@Test
	public void groupsMoveAndPlayTheirAnimations() throws Exception
	{
		final Sprite sheet = new Sprite((short)0).loadSheet("/game.s");
		final Sprite set = new Sprite().loadAnim("/game.a", sheet);
		final Sprite group = new Sprite(4, (byte)0);
		// effect 100: frame 5 for 2 ticks, frame 6 for 3, 6 for 3, 5 for 2, then gone
		final short slot = group.spawn(set, -1, 100, 10, 20, 0, 0, 1);
		group.setVelocity(slot, 256, -512);
		final Sprite s = group.children[slot];
		assertEquals(5, s.frameIndex);
		group.updateAll();
		group.updateAll();
		assertEquals(6, s.frameIndex);
		// Two ticks at 256 per tick move x from 10 to 12 px. y goes from 20 to 20 - 2 × 2 = 16.
		assertEquals(12 << 8, s.x);
		assertEquals(16 << 8, s.y);
		for (int i = 0; i < 8; i++) group.updateAll();
		// After 2 + 3 + 3 + 2 = 10 ticks, kind 0 marks the slot free.
		assertEquals(0, s.kind);
		// its slot is the first free one again
		assertEquals(slot, group.spawn(set, -1, 1, 0, 0, 0, 0, 1));
	}
}
