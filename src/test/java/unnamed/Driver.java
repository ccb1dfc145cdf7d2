package unnamed;

import app.App;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the real program and plays it by phone key codes, the loop ticking every 5 ms.
 */
public final class Driver
{
	/**
	 * Negative codes, as phones report their keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, BACK = -7;

	private Driver()
	{
	}

	/**
	 * Starts the program anew; with fresh, on an empty record folder, else on what was saved.
	 */
	public static void start(boolean fresh) throws Exception
	{
		if (GameLoop.instance != null)
		{
			// Polled until quit clears instance, for up to about 10 s at 2 ms a try.
			GameLoop.instance.quit(false);
			// polled, as a stopped loop no longer ticks
			for (int i = 0; GameLoop.instance != null; i++)
			{
				if (i > 5000) throw new AssertionError("the loop did not stop");
				Thread.sleep(2);
			}
		}
		if (fresh)
		{
			// Each fresh start gets a new temporary folder, so no records carry over. defaults()
			// resets the static settings, which outlive the last start in this JVM.
			System.setProperty("records.dir", Files.createTempDirectory("records").toString());
			defaults();
		}
		App.main(new String[0]);
		GameLoop.instance.frameDelay = 5;
	}

	/** Starts fresh and goes through the boot screens, English and sound kept, to the main menu. */
	public static GameScreen toMenu() throws Exception
	{
		return toMenu(true);
	}

	/** As toMenu(), on the saved records unless fresh; the sound question is answered if asked. */
	public static GameScreen toMenu(boolean fresh) throws Exception
	{
		start(fresh);
		final GameScreen title = (GameScreen)App.titleScene;
		waitFor(() -> screen(title) == 2);
		tap(FIRE);
		waitFor(() -> screen(title) != 2);
		// Screen 3 is the sound question, which is not asked on every start.
		if (screen(title) == 3) tap(SOFT_LEFT);
		waitFor(() -> screen(title) == 7);
		tap(FIRE);
		waitFor(() -> screen(title) == 8);
		return title;
	}

	/**
	 * Starts stage (episode, stage) from 0 the way the episode list does, waits for play and holds
	 * the loop, so the test ticks it with step.
	 */
	public static GameScreen play(int episode, int stage) throws Exception
	{
		toMenu();
		// Set before the scene swap, so the game screen starts on them.
		GameScreen.episode = episode;
		GameScreen.stageIndex = stage;
		GameLoop.instance.setScene(App.gameScreen);
		waitFor(() -> state() == 6);
		// The stage message waits for a key, so fire is tapped until play begins.
		waitFor(() -> { tap(FIRE); return state() == 7; });
		hold();
		return App.gameScreen;
	}

	/** The settings of a first start, as App holds them before it reads any record. */
	public static void defaults()
	{
		App.musicMode = 1;
		App.volumeLevel = 55;
		App.sfxOn = true;
		App.unlockedEpisodes = App.highScore = 0;
	}

	/** Stops the loop's own ticks: step then ticks the scene on the test's thread. */
	public static void hold()
	{
		GameLoop.instance.pause();
	}

	public static void step(Scene scene, int n)
	{
		for (int i = 0; i < n; i++) scene.update();
	}

	/** A key press as the loop hands it on, for a held loop. */
	public static void press(Scene scene, int code)
	{
		// A held loop no longer hands keys on, so the scene gets onKey directly.
		GameLoop.instance.keyPressed(code);
		scene.onKey(code);
	}

	public static void release(int code)
	{
		GameLoop.instance.keyReleased(code);
	}

	/** The player attacks from (x, y), facing right, for one tick of a held loop. */
	public static void attack(GameScreen g, int x, int y)
	{
		// Slot 0 of enemies is the player.
		g.enemies[0].setPos(x, y);
		g.enemies[0].turn(0);
		press(g, FIRE);
		step(g, 1);
		release(FIRE);
	}

	/**
	 * Taps a key through the window's key queue, so the loop thread takes it between ticks as it
	 * takes a user's keys; a key set from this thread could be cleared by the tick running.
	 */
	public static void tap(int code)
	{
		// The key stays down for 3 ticks, so at least one whole tick sees it pressed. Then 2 ticks
		// let the release act.
		queue(1, code);
		ticks(3);
		queue(0, code);
		ticks(2);
	}

	@SuppressWarnings("unchecked")
	private static void queue(int pressed, int code)
	{
		try
		{
			final Field f = javax.microedition.ui.GameCanvas.class.getDeclaredField("keys");
			f.setAccessible(true);
			((java.util.Queue<int[]>)f.get(GameLoop.instance)).add(new int[] { pressed, code });
		}
		catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	/** Waits for n ticks of the scene (App.frameCount), or 10 s while it stands still. */
	public static void ticks(int n)
	{
		// Gives up quietly after 10 s. Only waitFor fails a test.
		final int end = App.frameCount + n;
		final long limit = System.currentTimeMillis() + 10000;
		while (App.frameCount < end && System.currentTimeMillis() < limit)
		{
			try { Thread.sleep(2); }
			catch (InterruptedException e) { }
		}
	}

	/** Waits up to 20 s for the condition, failing the test if it never holds. */
	public static void waitFor(BooleanSupplier condition)
	{
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			// Names the title screen and game state to show where it stuck.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on screen " + screen((GameScreen)App.titleScene) + ", state " + state());
			ticks(1);
		}
	}

	/** The front-end screen shown (2 languages, 3 sound question, 6 splash, 7 title, 8-9 menus, 10 text page). */
	public static int screen(GameScreen s)
	{
		return ((Number)get(s, "screenId")).intValue();
	}

	/** The gameplay state (6 stage message, 7 play, 8 stage clear, 10 game over). */
	public static int state()
	{
		return ((Number)get(null, "gameState")).intValue();
	}

	/** The scene the loop runs. */
	public static Scene scene()
	{
		try
		{
			final Field f = GameLoop.class.getDeclaredField("scene");
			f.setAccessible(true);
			return (Scene)f.get(GameLoop.instance);
		}
		catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	/** A private field of GameScreen, static when o is null. */
	public static Object get(Object o, String name)
	{
		try
		{
			final Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}
}
