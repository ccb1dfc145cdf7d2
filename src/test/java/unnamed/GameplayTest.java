package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Driver.*;

import app.App;

import org.junit.Test;

public class GameplayTest
{
	private static Sprite enemy(GameScreen g)
	{
		// Slot 0 is the player and slot 1 is skipped. Only living sprites of a type above 1 count.
		for (int i = 2; i < 16; i++) if (g.enemies[i] != null && g.enemies[i].type > 1 && g.enemies[i].isAlive()) return g.enemies[i];
		return null;
	}

	/** Steps with fire tapped every other tick until the condition holds. */
	private static void run(GameScreen g, java.util.function.BooleanSupplier done)
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			// Bit 4 (0x10) is fire: it is set on odd ticks and clear on even ones.
			GameLoop.instance.keyState = (short)((i & 1) << 4);
			step(g, 1);
		}
		// Cleared, so later steps see no fire.
		GameLoop.instance.keyState = 0;
		assertTrue("state " + state() + " stage " + get(null, "stage"), done.getAsBoolean());
	}

	/** One tick for each key state given. */
	private static void feed(GameScreen g, int... keys)
	{
		for (int k : keys)
		{
			GameLoop.instance.keyState = (short)k;
			step(g, 1);
		}
	}

	/** Taps up count times, a few ticks apart, and returns the highest point the feet reach. */
	private static int peak(GameScreen g, int count)
	{
		final Sprite p = g.enemies[0];
		int top = p.body.y;
		for (int i = 0; i < 24; i++)
		{
			// Up is pressed on ticks 0, 4, 8 and so on, count times. The 30 ticks afterwards let
			// the player land.
			if (i % 4 == 0 && i / 4 < count) press(g, UP);
			step(g, 1);
			release(UP);
			top = Math.min(top, p.body.y);
		}
		step(g, 30);
		return top;
	}

	@Test
	public void stageOnePlays() throws Exception
	{
		final GameScreen g = play(0, 0);
		final Sprite p = g.enemies[0];
		p.setHit((byte)1, 100000);
		final int x = p.body.x, y = p.body.y;
		press(g, RIGHT);
		step(g, 8);
		release(RIGHT);
		assertTrue(p.body.x > x);
		step(g, 2);
		final int single = peak(g, 1);
		// A smaller y is higher, so two taps must reach above one.
		assertTrue(single < y && peak(g, 2) < single);
		// grab drops through the platform at row 15 (top 240) down to the floor
		p.setPos(40 << 8, 240 << 8);
		step(g, 3);
		press(g, DOWN);
		step(g, 20);
		release(DOWN);
		assertEquals(304, p.body.y >> 8);

		// walkers walk, the flyer homes in, the jumper jumps
		final Sprite e = enemy(g);
		final int ex = e.body.x;
		// spawnSprite returns the slot it filled.
		final Sprite fly = g.enemies[g.spawnSprite((short)10, 120 << 8, 100 << 8)];
		final Sprite jumper = g.enemies[g.spawnSprite((short)5, 200 << 8, 304 << 8)];
		final int dist = Math.abs(fly.body.y - p.body.y);
		int jumperTop = 304 << 8;
		boolean walked = false; // it may turn and come back
		for (int i = 0; i < 40; i++)
		{
			step(g, 1);
			jumperTop = Math.min(jumperTop, jumper.body.y);
			walked |= ex != e.body.x;
		}
		assertTrue(walked);
		assertTrue(Math.abs(fly.body.y - p.body.y) < dist);
		assertTrue(jumperTop < 290 << 8);

		// fire knocks an enemy away, which then scores
		final int score = GameScreen.score;
		e.setPos(p.body.x + (12 << 8), p.body.y);
		attack(g, p.body.x, p.body.y);
		// anim 100 is the knock-away set by the attack. After 40 ticks the enemy is gone (type
		// -1).
		assertEquals(100, e.anim);
		step(g, 40);
		assertEquals(-1, e.type);
		// the homing flyer may be knocked by the same attack
		assertTrue(GameScreen.score >= score + 100);

		// items act by their id: a life, points, the shield, the quake, the strike
		final int px = p.body.x >> 8, py = p.body.y >> 8;
		g.spawnItem(px, py, 0, 0, 19, 0);
		g.spawnItem(px, py, 0, 0, 20, 0);
		g.spawnItem(px, py, 0, 0, 10, 0);
		step(g, 2);
		assertEquals(4, g.lives);
		assertTrue(GameScreen.score >= score + 300);
		assertEquals(2, g.sprites[3].children[0].kind);
		g.spawnItem(px, py, 0, 0, 12, 0);
		step(g, 1);
		// the quake throws the enemies up
		assertEquals(100, jumper.anim);
		g.spawnItem(px, py, 0, 0, 11, 0);
		step(g, 1);
		attack(g, p.body.x, p.body.y);
		assertEquals(2, g.sprites[3].children[4].kind);
	}

	@Test
	public void hookThenLivesThenGameOver() throws Exception
	{
		final GameScreen g = play(0, 0);
		final Sprite p = g.enemies[0], e = enemy(g);
		// the first hit takes the hook, which the enemy carries
		e.setPos(p.body.x, p.body.y);
		step(g, 1);
		assertTrue((p.y & 0x10000) != 0 && (e.y & 8) != 0);
		final Sprite hook = g.sprites[2].children[g.hookIndex];
		p.setHit((byte)1, 1000);
		step(g, 60);
		assertEquals(e.body.x, hook.x);
		// hitting the carrier drops it; picking it up restores the player
		attack(g, e.body.x - (18 << 8), e.body.y); // not so near that the player touches the hook it drops
		assertEquals(0, e.y & 8);
		// kept out of the way until the hook lands
		for (int i = 0; i < 60 && (hook.vx != 0 || hook.vy != 0); i++)
		{
			p.setPos(232 << 8, 40 << 8);
			step(g, 1);
		}
		p.setPos(hook.x, hook.y);
		step(g, 1);
		assertEquals(0, p.y & 0x10000);

		// two hits cost a life, and the player comes back blinking
		for (int hit = 0; hit < 2; hit++)
		{
			// kind 1 is the blink asserted below. Clearing it lets the second hit land.
			p.kind = 0;
			enemy(g).setPos(p.body.x, p.body.y);
			step(g, 1);
		}
		step(g, 20);
		// Two hits take the player from 3 lives to 2.
		assertEquals(2, g.lives);
		step(g, 40);
		assertEquals(1, p.kind);
		assertEquals(1, p.health);

		// the last life lost ends the game; a better score is kept after a restart
		GameScreen.score = 98765;
		g.lives = 1;
		for (int hit = 0; hit < 2; hit++)
		{
			p.kind = 0;
			enemy(g).setPos(p.body.x, p.body.y);
			step(g, 1);
		}
		step(g, 20);
		assertEquals(10, state());
		// The high score is taken at game over, before any restart.
		assertEquals(98765, App.highScore);
		// Plays out the game-over sequence until the title scene takes over.
		run(g, () -> ((Number)get(null, "stage")).intValue() == 4);
		step(g, 16);
		waitFor(() -> App.titleScene.active);
		// Restarting on the saved records shows the score was written, not just held in memory.
		start(false);
		assertEquals(98765, App.highScore);
	}

	@Test
	public void stageClearsWithBonusAndScrollsOn() throws Exception
	{
		final GameScreen g = play(0, 0);
		for (Sprite e; (e = enemy(g)) != null; ) e.kill();
		g.scrollPos = 32;
		App.frameCount = 1;
		step(g, 1);
		assertEquals(8, state());
		// The counter is 0 until the clear sequence reaches the bonus.
		for (int i = 0; i < 200 && (Integer)get(g, "bonusCounter") == 0; i++) step(g, 1);
		// half the par time used: half the bonus
		assertEquals(50, get(g, "bonusCounter"));
		final int score = GameScreen.score;
		step(g, 40);
		// a key awards the rest at once
		feed(g, 0x10, 0);
		assertEquals(0, get(g, "bonusCounter"));
		assertTrue(GameScreen.score > score);
		feed(g, 0, 0x10, 0);
		assertEquals(1, GameScreen.stageIndex);
		step(g, 3);
		// both stages stand in the map while the view pans up to the new one
		assertEquals(40, ((Sprite)get(g, "level")).y);
		run(g, () -> state() == 7);
		assertEquals(20, ((Sprite)get(g, "level")).y);
	}

	@Test
	public void pauseMenuAndLevelSelect() throws Exception
	{
		// The level select starts hidden, so the pause menu has 3 rows.
		App.altKeys = false;
		final GameScreen g = play(0, 0);
		// 0x4000 opens the pause menu.
		feed(g, 0x4000);
		assertNotNull(get(g, "menuItems"));
		assertEquals(3, get(g, "menuCount"));
		// continue closes it
		feed(g, 0x10);
		assertEquals(null, get(g, "menuItems"));
		// the volume row cycles the volume
		feed(g, 0x4000, 0x202, 0x10);
		assertEquals(100, App.volumeLevel);
		// left and right together add the level select; right picks 1-2
		press(g, LEFT);
		press(g, RIGHT);
		release(LEFT);
		release(RIGHT);
		assertTrue(App.altKeys);
		assertEquals(4, get(g, "menuCount"));
		feed(g, 0x101, 0x808, 0x10);
		assertEquals(1, GameScreen.stageIndex);
		assertEquals(4, state());
		// quit to the title saves the progress
		run(g, () -> state() == 7);
		feed(g, 0x4000, 0x101, 0x101, 0x10);
		waitFor(() -> App.titleScene.active);
		// Byte 1 of the settings record is the volume, as in MenuTest.
		assertEquals(100, GameLoop.readRecords("settings")[0][1]);
	}

	/**
	 * A shooter and the top centre keep firing, a spent shot arming the next; knocked enemies wear
	 * the shooter down to 1, and then the player's attack destroys it.
	 */
	@Test
	public void shootersKeepFiringAndShooterFalls() throws Exception
	{
		final GameScreen g = play(3, 2);
		final Sprite p = g.enemies[0];
		p.setHit((byte)1, 100000);
		Sprite shooter = null;
		// The last type-3 sprite found is taken as the shooter.
		for (Sprite e : g.enemies) if (e != null && e.type == 3) shooter = e;
		int fromShooter = 0, fromTop = 0;
		for (int i = 0; i < 600; i++)
		{
			step(g, 1);
			for (Sprite e : g.enemies)
			{
				if (e != null && e.type == 4 && e.tag != -1)
				{
					// owner -3 marks a shot from the top centre.
					if (e.owner == -3) fromTop++;
					else fromShooter++;
					// Marking a counted shot keeps it from being counted again on later ticks.
					e.tag = -1;
				}
			}
		}
		assertTrue(fromShooter > 1 && fromTop > 1);
		for (int i = 0; i < 3; i++)
		{
			final Sprite e = enemy(g);
			e.setPos(shooter.body.x, shooter.body.y);
			e.knock(0, 0, 8);
			e.health = 0;
			step(g, 1);
		}
		assertEquals(1, shooter.health);
		final int score = GameScreen.score;
		attack(g, shooter.body.x - (12 << 8), shooter.body.y);
		assertEquals(-1, shooter.type);
		// Destroying the shooter scores exactly 500.
		assertEquals(score + 500, GameScreen.score);
	}

	@Test
	public void mapCollisions()
	{
		// A bare sprite used only as a map.
		final Sprite map = new Sprite((byte[])null);
		map.overlay = new byte[1024];
		java.util.Arrays.fill(map.overlay, (byte)-1);
		map.x = 4;
		map.y = 4;
		map.tag = map.height = 64;
		// The overlay is 4 cells wide, so index 1 * 4 + 1 is row 1, column 1. That cell becomes
		// the platform and all others hold -1.
		map.overlay[1 * 4 + 1] = 0;
		// a fall onto the platform at row 1 (top 16) stops there
		int[] box = { 16 << 8, 0, 24 << 8, 12 << 8 };
		// The bottom moves from 12 to 20 and passes the platform top at 16, so the fall stops
		// there and returns 8.
		assertEquals(8, map.collide(box, 0, 8 << 8, false));
		assertEquals(16 << 8, box[3]);
		// falling through it goes on down; the map's bottom always holds
		assertEquals(0, map.collide(box, 0, 1 << 8, true));
		assertEquals(8, map.collide(box, 0, 100 << 8, true));
		// The box stops at the map's bottom, at height 64.
		assertEquals(64 << 8, box[3]);
		// a rise passes the platform from below, the top stops it
		assertEquals(4, map.collide(box, 0, -100 << 8, false));
		assertEquals(0, box[1]);
		// the sides are walls
		assertEquals(1, map.collide(box, -30 << 8, 0, false));
		assertEquals(0, box[0]);
		assertEquals(2, map.collide(box, 100 << 8, 0, false));
		assertEquals(64 << 8, box[2]);
	}
}
