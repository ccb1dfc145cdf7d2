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
		return g.sprites[1].children[((Number)get(g, "playerIndex")).intValue()];
	}

	/** Whether a boss shot, thrown minion, straight shot or orbiting part is out. */
	private static boolean attacking(GameScreen g)
	{
		for (Sprite e : g.enemies) if (e != null && (e.type == 4 || e.type == 11)) return true;
		for (Sprite s : g.sprites[0].children) if (s.kind == 2 && s.tag == -3) return true;
		return g.sprites[1].children[0].kind == 2 && g.sprites[1].children[0].tag == -4;
	}

	/** Plays boss stage episode-5 until the boss is beaten and the stage is clear. */
	static GameScreen beat(int episode) throws Exception
	{
		final GameScreen g = play(episode, 4);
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
		thrown.moveTo(0, 0, 8);
		thrown.health = 0;
		step(g, 1);
		assertEquals(90, health(g));
		// fire, the attack box in the body, takes 5 a hit
		for (int hit = 0; health(g) > 0; hit++)
		{
			assertTrue("episode " + episode + " health " + health(g), hit < 20);
			final int before = health(g);
			attack(g, body(g).x - (30 << 8), body(g).y + (12 << 8));
			step(g, 8);
			assertEquals(before - 5, health(g));
		}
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
			assertEquals(episode + 1, App.unlockedStages);
			assertEquals(episode + 1, GameLoop.readRecords("settings")[0][3]);
		}
	}

	/** Beats the last boss, lets the loop run again and goes on from the stage clear into the ending. */
	static void toEnding() throws Exception
	{
		final GameScreen g = beat(4);
		// a resumed loop shows the paused notice first, which a key ends
		GameLoop.instance.resume();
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
				assertEquals(speed == 256 ? 512 : 256, now);
				runs.add(run + 1);
				speed = now;
				run = 0;
			}
			assertTrue(runs.size() >= 5);
			for (int r : runs.subList(1, runs.size())) assertEquals(32, r);
		}
		finally
		{
			scripts[0] = kept;
		}
	}
}
