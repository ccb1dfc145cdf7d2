/*
 * Boots the whole game and drives the title scene with taps. It checks the screens reached, the
 * Spanish texts, the saved sound settings, and the pause that minimising and restoring the window
 * bring about.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Driver.*;

import app.App;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.*;

public class BootTest
{

	static GameScreen boot(boolean fresh) throws Exception
	{
		start(fresh);
		final GameScreen t = (GameScreen)App.titleScene;
		// No test taps a key before the title scene shows screen 2.
		waitFor(() -> screen(t) == 2);
		return t;
	}

	static Frame frame()
	{
		final Frame[] f = Frame.getFrames();
		// The last frame Swing lists is taken as the game window.
		return f.length == 0 ? null : f[f.length - 1];
	}

	/** The window event a window manager sends when the window is minimised or restored. */
	static void send(int id) throws Exception
	{
		final Frame f = frame();
		// invokeAndWait returns only after the listeners ran on the Swing thread, so the pause or
		// resume has been requested by then.
		SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, id)));
	}

	static int n(GameScreen t, String f) { return ((Number)get(t, f)).intValue(); }

	/** Polls without ticks, for while the scene stands still. */
	static void until(BooleanSupplier c) throws Exception
	{
		// Fails after 2000 polls of 5 ms, which is about 10 seconds.
		for (int i = 0; !c.getAsBoolean(); i++) { assertTrue(i < 2000); Thread.sleep(5); }
	}

	@Test public void bootsInOrderInTheChosenLanguage() throws Exception
	{
		final GameScreen t = boot(true);
		until(() -> frame() != null && frame().isShowing());
		tap(DOWN); tap(DOWN); tap(UP); tap(DOWN); // the list stops at its ends
		assertEquals(1, n(t, "subState"));
		tap(FIRE);
		waitFor(() -> screen(t) == 3);
		assertEquals("Pulsa una tecla", App.strings[0]);
		tap(SOFT_LEFT);
		waitFor(() -> screen(t) == 6);
		assertEquals(55, App.volumeLevel);
		assertNotNull(get(t, "topImage")); assertNotNull(get(t, "bottomImage"));
		tap(RIGHT); // no wait: the key ends the splash
		assertEquals(7, screen(t));
		assertTrue(n(t, "delay") > 0);
		waitFor(() -> n(t, "delay") == 0);
		assertEquals("/menu.mid", App.musicTrack);
		tap(LEFT);
		waitFor(() -> screen(t) == 8);
		waitFor(() -> "Jugar".equals(((String[])get(t, "itemLabels"))[0]));
	}

	@Test public void soundOffIsSavedAndNotAskedAgain() throws Exception
	{
		GameScreen t = boot(true);
		tap(FIRE);
		waitFor(() -> screen(t) == 3);
		// Set before BACK so the settings saved in this run hold 4321, which the second boot must
		// read back.
		App.highScore = 4321;
		tap(BACK);
		assertEquals(0, App.volumeLevel);
		waitFor(() -> screen(t) == 7); // the splash also ends by itself
		assertNull(App.musicPlayer);
		defaults();
		final GameScreen u = boot(false);
		assertEquals(0, App.volumeLevel);
		assertEquals(4321, App.highScore);
		tap(FIRE);
		waitFor(() -> screen(u) != 2);
		// With the settings already saved, FIRE leads to screen 6, not to the screen 3 a fresh
		// boot showed.
		assertEquals(6, screen(u));
	}

	@Test public void minimisingPausesAndRestoringResumes() throws Exception
	{
		final GameScreen t = toMenu();
		send(WindowEvent.WINDOW_ICONIFIED);
		until(() -> GameLoop.instance.paused);
		final int c = App.frameCount;
		Thread.sleep(100);
		assertEquals(c, App.frameCount);
		send(WindowEvent.WINDOW_DEICONIFIED);
		// Restoring calls resume, after which setPaused clears the loop's flag while App.paused
		// keeps the notice up.
		until(() -> App.paused && !GameLoop.instance.paused);
		tap(DOWN); // ends the paused notice and does nothing else
		ticks(2);
		assertFalse(App.paused);
		assertTrue(App.frameCount > c);
		assertEquals(0, n(t, "phase"));
	}
}
