/*
 * Calls the canvas's key listener directly with Swing key events, without a window, and checks
 * what each update call delivers.
 */
package javax.microedition.ui;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.junit.Test;

public class GameCanvasTest
{
	@Test
	public void desktopKeysReachTheGameAsPhoneCodesTickByTick()
	{
		final StringBuilder seen = new StringBuilder();
		final GameCanvas canvas = new GameCanvas()
		{
			public void paint(Graphics g) { }
			public void keyPressed(int code) { seen.append(" +" + code); }
			public void keyReleased(int code) { seen.append(" -" + code); }
		};
		final KeyListener keys = canvas.panel.getKeyListeners()[0];
		final KeyEvent down = new KeyEvent(canvas.panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		final KeyEvent five = new KeyEvent(canvas.panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_5, '5');
		// a tap between two ticks, with the key's auto-repeat, and another key
		keys.keyPressed(down);
		// Dropped, because DOWN is already held.
		keys.keyPressed(down);
		keys.keyReleased(down);
		keys.keyPressed(five);
		canvas.update();
		// The first tick stops at the release of a key pressed in that same tick, so the tap stays
		// down. The second tick delivers the release and then 5 as code 53.
		assertEquals(" +-2", seen.toString());
		canvas.update();
		assertEquals(" +-2 --2 +53", seen.toString());
	}
}
