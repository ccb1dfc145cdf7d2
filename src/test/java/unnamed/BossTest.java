package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Driver.*;

import app.App;

import java.util.ArrayList;

import org.junit.Test;

public class BossTest
{
	private static int health(GameScreen g)
	{
		return ((Number)get(g, "bossHealth")).intValue();
	}

	private static Sprite body(GameScreen g)
	{
		// The boss's body sprite, as beat uses it.
		return g.sprites[1].children[((Number)get(g, "playerIndex")).intValue()];
	}

	/** Whether a boss shot, thrown minion, straight shot or orbiting part is out. */
	private static boolean attacking(GameScreen g)
	{
		for (Sprite e : g.enemies) if (e != null && (e.type == 4 || e.type == 11)) return true;
		for (Sprite s : g.sprites[0].children) if (s.kind == 2 && s.tag == -3) return true;
		return g.sprites[1].children[0].kind == 2 && g.sprites[1].children[0].tag == -4;
	}

	/** Holds a key down or lets it go for a held loop, pressing it only when it was up. */
	private static void key(GameScreen g, int code, boolean down, boolean[] held)
	{
		// Key codes are negative; held is indexed by -code, so the array must reach the largest
		// code's magnitude.
		if (down && !held[-code]) press(g, code);
		else if (!down && held[-code]) release(code);
		held[-code] = down;
	}

	/**
	 * Plays boss stage episode-5 until the boss is beaten and the stage is clear: from the floor,
	 * with the keys, as a user does. The player is made unhurt, so this plays for the boss's
	 * reach, not for dodging.
	 */
	static GameScreen beat(int episode) throws Exception
	{
		final GameScreen g = play(episode, 4);
		// Boss types run 1, 2, 3, 2, 1 for episodes 0 to 4.
		assertEquals(episode < 3 ? episode + 1 : 5 - episode, g.bossType);
		final Sprite p = g.enemies[0];
		p.setHit((byte)1, 100000);
		final int x = body(g).x, y = body(g).y;
		boolean attacked = false;
		for (int i = 0; i < 600 && !attacked; i++)
		{
			step(g, 1);
			attacked = attacking(g);
		}
		assertTrue(attacked);
		assertTrue(body(g).x != x || body(g).y != y);
		// an enemy knocked into the boss takes 10
		final Sprite thrown = g.enemies[g.spawnSprite((short)6, body(g).x, body(g).y)];
		thrown.knock(0, 0, 8);
		thrown.health = 0;
		step(g, 1);
		assertEquals(90, health(g));
		// Positions carry 8 fraction bits; d below is in whole pixels.
		final int width = ((Sprite)get(g, "level")).tag << 8;
		final boolean[] held = new boolean[8];
		boolean retreat = false;
		int jumps = 0;
		for (int tick = 0; health(g) > 0; tick++)
		{
			assertTrue("episode " + episode + " health " + health(g), tick < 3000);
			final Sprite b = body(g);
			// beside the boss, 34 to 42 px from its middle and facing it, on the player's side
			// unless that is off the stage; too near or facing away, the player walks off and back
			int side = p.body.x < b.x ? -1 : 1;
			// If the 40 px spot on that side is within 8 px of either stage edge, the player uses
			// the other side.
			if (b.x + side * (40 << 8) < 8 << 8 || b.x + side * (40 << 8) > width - (8 << 8)) side = -side;
			final int d = (p.body.x - b.x) * side >> 8;
			final boolean facing = (p.body.flags & 1) == (side < 0 ? 0 : 1);
			// A retreat ends only beyond 46 px, so the player backs well off before coming in
			// again. After that, the player walks in while d > 40 and stands still from 34 to 40.
			if (d < 34 || d <= 42 && !facing) retreat = true;
			else if (d > 46) retreat = false;
			final int go = retreat ? side : d > 40 ? -side : 0;
			key(g, LEFT, go < 0, held);
			key(g, RIGHT, go > 0, held);
			// a jump from the floor (an actor's facing is 0 on the ground), the second at its top and
			// fire at the top of that; fire takes 5 a hit, an enemy it knocks into the boss 10, and
			// both may land in one tick
			if (p.facing == 0) jumps = 0;
			final boolean jump = p.facing == 0 ? !retreat && d <= 42 : jumps == 1 && p.vy >= 0;
			key(g, UP, jump, held);
			final boolean fire = jumps == 2 && p.vy > -1024 && facing;
			key(g, FIRE, fire, held);
			if (jump || fire) jumps++;
			final int before = health(g);
			step(g, 1);
			// 5 for a fire hit, 10 for a knock, 15 for both in one tick.
			assertTrue(java.util.Arrays.asList(0, 5, 10, 15).contains(before - health(g)));
		}
		// Codes run from UP down to FIRE, so this lets go of every key still held.
		for (int code = UP; code >= FIRE; code--) key(g, code, false, held);
		for (int i = 0; i < 400 && state() != 8; i++) step(g, 1);
		assertEquals(0, g.bossType);
		assertEquals(8, state());
		return g;
	}

	@Test
	public void everyBossIsBeatenAndUnlocksTheNextEpisode() throws Exception
	{
		for (int episode = 0; episode < 4; episode++)
		{
			beat(episode);
			assertEquals(episode + 1, App.unlockedEpisodes);
			// The unlocked count is also saved, as column 3 of the settings record's first row.
			assertEquals(episode + 1, GameLoop.readRecords("settings")[0][3]);
		}
	}

	/** Beats the last boss, lets the loop run again and goes on from the stage clear into the ending. */
	static void toEnding() throws Exception
	{
		final GameScreen g = beat(4);
		// a resumed loop shows the paused notice first, which a key ends
		GameLoop.instance.resume();
		// FIRE is tapped on every poll because one tap may land before the paused notice is up.
		waitFor(() -> {
			tap(FIRE);
			return scene() != g;
		});
	}

	/**
	 * A label marks the place after it, a loop set to n runs its body n + 1 times and a halt of n
	 * lasts n * 16 ticks: here speed 1 for 2 * 16 ticks, then speed 2 for 32, over and over.
	 */
	@Test
	public void bossScriptLabelsLoopsAndHalts() throws Exception
	{
		// The scripts array is static and shared; the finally block puts the original back even
		// when an assert fails.
		final byte[][] scripts = (byte[][])get(null, "bossScripts");
		final byte[] kept = scripts[0];
		scripts[0] = new byte[] { 7, 0, 1, 4, 1, 9, 0, 1, 4, 2, 3, 1, 8, 1, 10, 0, 2, 3, 2, 8, 2, 5, 1 };
		try
		{
			final GameScreen g = play(0, 4);
			final ArrayList<Integer> runs = new ArrayList<Integer>();
			int speed = (Integer)get(g, "scrollStart"), run = 0;
			for (int i = 0; i < 200; i++)
			{
				step(g, 1);
				final int now = (Integer)get(g, "scrollStart");
				if (now == speed)
				{
					run++;
					continue;
				}
				// Speeds 256 and 512 are 1 and 2 with 8 fraction bits, and they must alternate.
				assertEquals(speed == 256 ? 512 : 256, now);
				runs.add(run + 1);
				speed = now;
				run = 0;
			}
			assertTrue(runs.size() >= 5);
			// The first run began before counting, so only the later ones must last 2 * 16 = 32
			// ticks. 200 ticks give room for at least five changes.
			for (int r : runs.subList(1, runs.size())) assertEquals(32, r);
		}
		finally
		{
			scripts[0] = kept;
		}
	}
}
