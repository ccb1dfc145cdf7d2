package unnamed;

import static org.junit.Assert.*;
import static unnamed.Driver.*;

import app.App;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class CutsceneTest
{
	/**
	 * Reads a numeric private field of any GameScreen, whatever its boxed type.
	 */
	static int n(Object s, String f) { return ((Number)get(s, f)).intValue(); }

	/** Episode 1 from the episode list. */
	static GameScreen intro() throws Exception
	{
		final GameScreen t = toMenu();
		// Index 0 is the first episode. It is set before the list opens.
		GameScreen.episode = 0;
		tap(FIRE);
		// FIRE on Play opens the episode list (screen 9). The second FIRE starts the chosen
		// episode, which swaps the scene.
		waitFor(() -> screen(t) == 9);
		tap(FIRE);
		waitFor(() -> scene() != t);
		return (GameScreen)scene();
	}

	/** Plays c to its end (the loop paints each tick); returns what was seen. */
	static Set<String> watch(GameScreen c)
	{
		final Set<String> seen = new HashSet<>();
		// A 2 ms delay plays the cutscene faster. The 30 s limit below fails a scene that never
		// ends.
		GameLoop.instance.frameDelay = 2;
		final long end = System.currentTimeMillis() + 30000;
		while (scene() == c)
		{
			assertTrue("the scene never ended", System.currentTimeMillis() < end);
			seen.add("panels " + n(c, "scrollPos"));
			if (n(c, "subState") >= 0) seen.add("box " + n(c, "screenId"));
			if (n(c, "textOffset") < 0) seen.add("scroll");
			// null while the loop thread activates or deactivates the scene
			final int[] actors = (int[])get(c, "animEntries");
			// Five entries of five ints each. The first int of an entry is its actor, and 0 or
			// less means none.
			for (int i = 0; actors != null && i < 25; i += 5) if (actors[i] > 0) seen.add("actor " + actors[i]);
			ticks(1);
		}
		return seen;
	}

	@Test public void introPlaysThenStartsTheGame() throws Exception
	{
		final GameScreen c = intro();
		waitFor(() -> "/menu.mid".equals(App.musicTrack)); // the loop thread loads it after the swap
		waitFor(() -> n(c, "subState") == 0);
		// subState 0 is the wait for a key, and the tap must move it to 1.
		tap(FIRE); // ends the wait: the next text shows
		assertEquals(1, n(c, "subState"));
		final Set<String> seen = watch(c);
		for (String s : new String[] { "panels 3", "box 0", "box 1", "scroll", "actor 1", "actor 2" }) assertTrue(s + " " + seen, seen.contains(s));
		assertSame(App.gameScreen, scene());
		waitFor(() -> state() == 6);
	}

	@Test public void backSkipsTheIntro() throws Exception
	{
		final GameScreen c = intro();
		tap(BACK);
		assertSame(App.gameScreen, scene());
		// A position under 2 shows the intro was cut short, not played out.
		assertTrue(n(c, "scrollPos") < 2);
	}

	@Test public void endingPlaysThenReturnsToTitle() throws Exception
	{
		BossTest.toEnding();
		final Set<String> seen = watch((GameScreen)scene());
		for (String s : new String[] { "panels 2", "box 0", "box 1", "actor 1" }) assertTrue(s + " " + seen, seen.contains(s));
		final GameScreen t = (GameScreen)App.titleScene;
		assertSame(t, scene());
		assertEquals(8, screen(t));
		tap(FIRE);
		waitFor(() -> screen(t) == 9);
		assertEquals(4, GameScreen.episode); // the last episode, not a sixth
	}
}
