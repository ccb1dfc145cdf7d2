package unnamed;

import static org.junit.Assert.*;
import static unnamed.Driver.*;

import app.App;
import javax.microedition.media.MidiPlayer;
import org.junit.Test;

/** Needs a sound device: run under stubs/with-null-sound. */
public class MusicTest
{
	static void plays(String track)
	{
		assertEquals(track, App.musicTrack);
		// 400 is a Player's STARTED state.
		assertEquals(400, ((MidiPlayer)App.musicPlayer).getState());
	}

	static void fire(GameScreen t)
	{
		tap(FIRE);
		waitFor(() -> ((Number)get(t, "timer")).intValue() == 0);
		// The tick that set timer 0 acts only on the next tick.
		ticks(1); // the tick that set timer 0 acts
	}

	@Test public void menuAndGameMusicFollowTheOptions() throws Exception
	{
		final GameScreen t = toMenu();
		plays("/menu.mid");
		tap(DOWN); tap(DOWN);
		fire(t); // Options
		fire(t); // music off
		// Music off drops the player rather than muting it.
		assertNull(App.musicPlayer);
		fire(t);
		plays("/menu.mid");
		tap(DOWN);
		fire(t); // volume 100
		fire(t); // volume 0
		// Volume 0 also drops the player.
		assertNull(App.musicPlayer);
		fire(t); // 20
		plays("/menu.mid");
		GameLoop.instance.setScene(App.gameScreen);
		waitFor(() -> "/game.mid".equals(App.musicTrack));
		plays("/game.mid");
	}

	/** Only the volume-set synthesizer may sound, also after the level changes. */
	@Test public void musicSoundsOnlyAtTheSetVolume() throws Exception
	{
		final GameScreen t = toMenu();
		tap(DOWN); tap(DOWN);
		fire(t);
		tap(DOWN);
		fire(t); // 55 -> 100 on the playing music
		assertEquals(100, App.volumeLevel);
		// One transmitter means only one synthesizer is fed: the one set to the volume.
		assertEquals(1, ((MidiPlayer)App.musicPlayer).getSequencer().getTransmitters().size());
	}
}
