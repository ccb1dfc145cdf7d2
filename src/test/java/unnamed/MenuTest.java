/*
 * Drives the real program's main menu with key taps and reads GameScreen's private fields by
 * reflection to check it. The checks cover labels, the selected row, screen ids, the settings
 * record, the text page, and that Exit ends the loop thread with status 0. Each test starts on an
 * empty record folder, except the options test's second half, which restarts on what was saved.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Driver.*;

import app.App;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.Objects;
import org.junit.*;

public class MenuTest
{

	static int n(GameScreen t, String f) { return ((Number)get(t, f)).intValue(); }

	/** The first k menu labels, once drawn. */
	static String[] labels(GameScreen t, int k)
	{
		// Labels are filled in as the menu is drawn, so a null among the first k means that frame
		// has not been painted yet.
		waitFor(() -> Arrays.stream((String[])get(t, "itemLabels"), 0, k).allMatch(Objects::nonNull));
		return Arrays.copyOf((String[])get(t, "itemLabels"), k);
	}

	/** Confirms and waits out the blink. */
	static void fire(GameScreen t)
	{
		tap(FIRE);
		// The timer counts the blink that follows a confirm; the screen stays the same until it
		// runs out.
		waitFor(() -> n(t, "timer") == 0);
	}

	static Object page() throws Exception
	{
		// The text page's lines are a static field of App, so null is passed to read it.
		final Field f = App.class.getDeclaredField("pageLines");
		f.setAccessible(true);
		return f.get(null);
	}

	@Test public void playListsUnlockedEpisodes() throws Exception
	{
		final GameScreen t = toMenu();
		assertArrayEquals(new String[] { "Play", "High score", "Options", "Info", "Exit" }, labels(t, 5));
		// Up on the first row wraps to the last, Exit at index 4.
		tap(UP);
		assertEquals(4, n(t, "phase"));
		tap(DOWN);
		assertEquals(0, n(t, "phase"));
		// One unlocked episode lists two, Episode 1 and Episode 2, so the third label stays null.
		App.unlockedEpisodes = 1;
		tap(FIRE);
		assertTrue(n(t, "timer") > 0); // blinks first
		assertEquals(8, screen(t));
		waitFor(() -> screen(t) == 9);
		assertArrayEquals(new String[] { "Episode 1", "Episode 2", null }, Arrays.copyOf(labels(t, 2), 3));
		tap(BACK);
		assertEquals(8, screen(t));
	}

	@Test public void highScorePage() throws Exception
	{
		final GameScreen t = toMenu();
		App.highScore = 777;
		tap(DOWN);
		fire(t);
		assertEquals(10, screen(t));
		assertArrayEquals(new String[] { "High score", "777" }, (String[])page());
		tap(BACK);
		assertEquals(8, screen(t));
	}

	@Test public void optionsAreShownSavedAndKept() throws Exception
	{
		GameScreen t = toMenu();
		tap(DOWN); tap(DOWN);
		fire(t);
		assertArrayEquals(new String[] { "Music: Always", "Volume: Mid", "Vibration: On", "Back" }, labels(t, 4));
		fire(t);
		tap(DOWN);
		for (String v : new String[] { "High", "Off", "Low" })
		{
			fire(t);
			assertEquals("Volume: " + v, labels(t, 4)[1]);
		}
		tap(DOWN);
		fire(t);
		final String[] want = { "Music: Off", "Volume: Low", "Vibration: Off", "Back" };
		assertArrayEquals(want, labels(t, 4));
		// Byte 0 holds the music mode, byte 1 the volume (Low is 20), and byte 2 the vibration.
		assertArrayEquals(new byte[] { 0, 20, 0, 0, 0, 0, 0, 0 }, GameLoop.readRecords("settings")[0]);
		tap(DOWN);
		fire(t); // Back
		assertEquals("Options", labels(t, 5)[n(t, "phase")]);
		// Resets App's in-memory settings, so the menu after the restart can only show what was
		// read back from the record.
		defaults();
		t = toMenu(false);
		tap(DOWN); tap(DOWN);
		fire(t);
		assertArrayEquals(want, labels(t, 4));
	}

	@Test public void infoPagesScrollAndBackLeaves() throws Exception
	{
		final GameScreen t = toMenu();
		tap(UP); tap(UP);
		fire(t);
		assertArrayEquals(new String[] { "Objects", "Controls", "About", "Back" }, labels(t, 4));
		fire(t);
		assertEquals(10, screen(t));
		tap(DOWN);
		final int down = n(t, "textOffset");
		assertTrue(down < 0);
		tap(UP); tap(UP);
		assertEquals(0, n(t, "textOffset")); // stops at the top
		tap(BACK);
		assertEquals(8, screen(t));
		tap(DOWN); tap(DOWN);
		fire(t);
		assertEquals(10, screen(t));
		waitFor(() -> screen(t) == 8); // about returns by itself
		tap(BACK);
		assertArrayEquals(new String[] { "Play", "High score", "Options", "Info", "Exit" }, labels(t, 5));
		assertEquals(3, n(t, "phase"));
	}

	@Test public void exitEndsTheProgram() throws Exception
	{
		final GameScreen t = toMenu();
		final GameLoop loop = GameLoop.instance;
		// Silences the SecurityException that the blocked exit throws on the loop thread.
		loop.thread.setUncaughtExceptionHandler((th, e) -> { });
		final int[] status = { -1 };
		final SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(Permission p) { }
			@Override public void checkExit(int s) { status[0] = s; throw new SecurityException(); }
		});
		try
		{
			tap(UP);
			fire(t);
			loop.thread.join(5000);
			assertFalse(loop.thread.isAlive());
			assertEquals(0, status[0]);
		}
		finally
		{
			System.setSecurityManager(old);
			// Lets the next start skip quitting a loop that has already ended.
			GameLoop.instance = null;
		}
	}
}
