package app;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.app.GameHost;
import javax.microedition.ui.GameCanvas;
import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.Scene;
import unnamed.Sprite;

/**
 * The program's host: starts the game, keeps the settings and shared state, and holds the text,
 * music, drawing and maths helpers the scenes call.
 */
public final class App extends GameHost
{
	public static int screenWidth = GameCanvas.screenWidth(), screenHeight = GameCanvas.screenHeight();
	public static int viewWidth = screenWidth, viewHeight = screenHeight;
	/**
	 * Halves of the 240x320 screen: centerX 120, centerY 160.
	 */
	public static int centerX = screenWidth >> 1, centerY = screenHeight >> 1, midX = centerX, midY = centerY;

	/** False means the scene must redraw everything; beginDraw sets it. */
	public static boolean drawInit;
	public static int frameCount;
	public static Sprite font;
	public static Image cornerImage;
	/** Lines of basePath + "/texts.txt"; basePath is the language folder, e.g. "/en". */
	public static String[] strings;
	public static String basePath = "/en";

	/** 0 off, 1 on, 2 menus only. */
	public static int musicMode = 1;
	/** 0, 20, 55 or 100. */
	public static int volumeLevel = 55;
	public static boolean sfxOn = true;
	public static int unlockedEpisodes, highScore;
	public static Object musicPlayer;
	public static String musicTrack;

	public static boolean paused, altKeys;
	/** Line count and band height of the text page set by initTextPage. */
	public static int textLineCount, textHeight;
	/** sinTable[i] = 256 * sin(i degrees) for i in 0..449, so a cosine is read at angle + 90. */
	public static int[] sinTable;

	public static GameScreen gameScreen;
	public static Scene titleScene;

	private static final Random random = new Random();
	private static Sprite pageFont;
	private static String[] pageLines;
	private static int pageWidth;

	/**
	 * Loads the settings, tables and shared assets, starts the loop and shows the title scene.
	 * Settings record (store "settings", 8 bytes): musicMode, volumeLevel, sfxOn (1/0),
	 * unlockedEpisodes, highScore (big-endian int).
	 */
	public static void main(String[] args)
	{
		final byte[][] records = GameLoop.readRecords("settings");
		// A missing, empty or short record keeps the defaults above.
		if (records != null && records.length > 0 && records[0] != null && records[0].length >= 8)
		{
			final byte[] b = records[0];
			// Each setting is one signed byte, so only values from -128 to 127 come back as saved.
			musicMode = b[0];
			volumeLevel = b[1];
			sfxOn = b[2] != 0;
			unlockedEpisodes = b[3];
			highScore = GameLoop.readInt(b, 4);
		}
		sinTable = new int[450];
		// The table runs to 449 so that cos can read deg + 90 for deg up to 359; sinTable[90] is
		// 256.
		for (int i = 0; i < 450; i++) sinTable[i] = (int)Math.round(256 * Math.sin(Math.toRadians(i)));
		// Null when the resource is missing; drawOverlay checks for that.
		strings = readText(basePath + "/texts.txt", null, 0);
		font = new Sprite("/font.fnt");
		// A corner image that fails to load leaves cornerImage null.
		try { cornerImage = Image.load("/corner.png"); }
		catch (Exception e) { }
		GameLoop.launch(new App());
		titleScene = new GameScreen();
		gameScreen = new GameScreen((byte) 0);
		GameLoop.instance.setScene(titleScene);
	}

	public static void saveProgress()
	{
		// The cast keeps only the low 8 bits of each setting; writeInt fills the four trailing
		// zeros with highScore.
		final byte[] b = { (byte)musicMode, (byte)volumeLevel, (byte)(sfxOn ? 1 : 0), (byte)unlockedEpisodes, 0, 0, 0, 0 };
		GameLoop.writeInt(highScore, b, 4);
		GameLoop.writeRecords("settings", new byte[][] { b });
	}

	// --- Text ---

	/**
	 * Lines of a UTF-8 resource, or null when it is missing. With a font, each line is word-wrapped
	 * so it is at most width pixels wide (a single longer word keeps its own line).
	 */
	public static String[] readText(String path, Sprite font, int width)
	{
		final InputStream is = App.class.getResourceAsStream(path);
		if (is == null) return null;
		final ArrayList<String> out = new ArrayList<String>();
		// Any read error ends the loop and returns the lines gathered so far.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)))
		{
			for (String line; (line = r.readLine()) != null; )
			{
				// With no font, or a line that already fits, the line is kept unchanged.
				if (font == null || font.width(line) <= width)
				{
					out.add(line);
					continue;
				}
				String cur = null;
				for (String word : line.split(" "))
				{
					// Runs of spaces split into empty words, which are skipped, so wrapped lines
					// have single spaces.
					if (word.isEmpty()) continue;
					final String next = cur == null ? word : cur + " " + word;
					// The first word is always taken, even when it alone is wider than width.
					if (cur != null && font.width(next) > width)
					{
						out.add(cur);
						cur = word;
					}
					else cur = next;
				}
				// A line holding only spaces gives an empty line.
				out.add(cur == null ? "" : cur);
			}
		}
		catch (Exception e) { }
		return out.toArray(new String[0]);
	}

	public static void releaseText(String[] a)
	{
		if (a != null) for (int i = 0; i < a.length; i++) a[i] = null;
	}

	public static void releaseImages(Image[] a)
	{
		if (a != null) for (int i = 0; i < a.length; i++) a[i] = null;
	}

	public static void releaseSprites(Sprite[] a)
	{
		if (a != null) for (int i = 0; i < a.length; i++) a[i] = null;
	}

	// --- Music ---

	/**
	 * Plays a MIDI resource with the loop count given (-1 forever), unless music is off, the volume
	 * is 0 or that track already plays.
	 */
	public static void playMusic(String path, int loop)
	{
		// path must not be null; the track already playing is not restarted.
		if (musicMode == 0 || volumeLevel == 0 || (musicPlayer != null && path.equals(musicTrack))) return;
		stopMusic();
		musicPlayer = GameLoop.instance.loadPlayer(path, "audio/midi");
		// When no player can be made, musicTrack stays null, so the next call tries again.
		if (musicPlayer == null) return;
		GameLoop.setVolume(musicPlayer, volumeLevel);
		GameLoop.playLooped(musicPlayer, loop);
		musicTrack = path;
	}

	/** Stops and closes the music. */
	public static void stopMusic()
	{
		if (musicPlayer != null) GameLoop.instance.closePlayer(musicPlayer);
		musicPlayer = null;
		musicTrack = null;
	}

	// --- Pause and input ---

	/**
	 * GameLoop passes false on pause and true on resume. After a resume the scene shows the paused
	 * notice and waits for a key (see isBusy); the loop's own pause flag is cleared so the scene
	 * ticks again.
	 */
	public static void setPaused(boolean v)
	{
		paused = v;
		drawInit = false;
		// Only a resume (true) clears the loop's flag; the notice then keeps the scene waiting
		// through isBusy.
		if (v) GameLoop.instance.paused = false;
	}

	/** True while the paused notice waits for a key; the key that ends it is consumed. */
	public static boolean isBusy()
	{
		if (!paused) return false;
		// Any key ends the notice, and clearing keyState keeps that key from reaching the scene.
		if (GameLoop.instance.keyState != 0)
		{
			paused = false;
			GameLoop.instance.keyState = 0;
			drawInit = false;
		}
		return true;
	}

	/** Left and right held together switch altKeys (the pause menu's level-select row). */
	public static void pollInput()
	{
		final short k = GameLoop.instance.keyState;
		// Both directions must be held in the same state; clearing 0xc0c (0x404 | 0x808) removes
		// them so the scene doesn't act on them.
		if ((k & 0x404) != 0 && (k & 0x808) != 0)
		{
			altKeys = !altKeys;
			GameLoop.instance.keyState &= ~0xc0c;
		}
	}

	// --- Drawing ---

	public static void beginDraw(int x, int y)
	{
		drawInit = true;
	}

	/** Resets the translation and the clip to the full screen; the arguments are not used. */
	public static void resetView(Graphics g, int a, int b)
	{
		// Translating by minus the current offsets brings the translation back to 0, 0.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void drawFrame(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** While paused, draws strings[1] centred on a band of the given colour. */
	public static void drawOverlay(Graphics g, Sprite font, int colour)
	{
		if (!paused || font == null || strings == null || strings.length < 2) return;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colour);
		// font.x is the line height; the band reaches 4 px above and below it. With height 12: y
		// is 154 and the band 150 to 170.
		final int y = centerY - (font.x >> 1);
		g.fillRect(0, y - 4, screenWidth, font.x + 8);
		// Bit 1 of anchor 17 centres the text on centerX; y is its top.
		font.draw(g, strings[1], centerX, y, 17);
	}

	public static void endFrame()
	{
	}

	// --- Text page ---

	/** Keeps the lines for drawTextPage; the band is width x height. */
	public static void initTextPage(Sprite font, String[] lines, int width, int height)
	{
		pageFont = font;
		pageLines = lines;
		pageWidth = width;
		textLineCount = lines == null ? 0 : lines.length;
		textHeight = height;
	}

	public static void clearTextLines()
	{
		pageLines = null;
		textLineCount = 0;
	}

	/**
	 * Draws the page lines centred in its width, line i at y + offset + i * line height, clipped to
	 * the band (x, y, width, height).
	 */
	public static void drawTextPage(Graphics g, int x, int y, int offset)
	{
		if (pageLines == null) return;
		// drawTextPage needs initTextPage to have been given a font.
		final int h = pageFont.x;
		g.setClip(x, y, pageWidth, textHeight);
		for (int i = 0; i < pageLines.length; i++)
		{
			final int ly = y + offset + i * h;
			if (ly + h > y && ly < y + textHeight && pageLines[i] != null) pageFont.draw(g, pageLines[i], x + (pageWidth >> 1), ly, 17);
		}
	}

	// --- Maths ---

	/** Moves v towards target by step, without passing it. */
	public static int approach(int v, int target, int step)
	{
		// When v equals target, target comes back; step should not be negative.
		return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
	}

	public static int clamp(int v, int lo, int hi)
	{
		return v < lo ? lo : v > hi ? hi : v;
	}

	/** 0 to n - 1. */
	public static int randInt(int n)
	{
		// n must be positive, or Random.nextInt throws.
		return random.nextInt(n);
	}

	/** a to b, both included, in either order. */
	public static int randRange(int a, int b)
	{
		// randRange(5, 2) gives 2 to 5.
		return Math.min(a, b) + random.nextInt(Math.abs(b - a) + 1);
	}

	/** 256 * sin(deg), deg in degrees. */
	public static int sin(int deg)
	{
		// The double modulo maps negative angles into 0..359: -30 reads index 330.
		return sinTable[(deg % 360 + 360) % 360];
	}

	public static int cos(int deg)
	{
		// The index reaches 449 at most; cos(0) reads sinTable[90], which is 256.
		return sinTable[(deg % 360 + 360) % 360 + 90];
	}
}
