/*
 * Builds players from MIDI or WAVE bytes generated in memory. make writes either a one-beat note
 * or a tenth of a second of silent 16-bit mono sound at 8000 Hz, and passes those bytes to
 * Manager.createPlayer. The tests walk a player through its state codes, check that bad types or
 * bytes fail, play a finished sound again, and check that volume receivers are closed.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * Needs a sound device; without a card run under stubs/with-null-sound.
 */
public class PlayerTest
{
	private static Player make(String type) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (type.equals("audio/midi"))
		{
			// At 24 ticks a quarter note, the note runs from tick 0 to 24, so the sequence lasts
			// one beat.
			final Sequence s = new Sequence(Sequence.PPQ, 24);
			final Track t = s.createTrack();
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
			MidiSystem.write(s, 0, out);
		}
		else
		{
			final AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
			// 1600 zero bytes at 2 bytes a frame make the 800 frames given, which is 0.1 s at 8000
			// Hz.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), f, 800), AudioFileFormat.Type.WAVE, out);
		}
		return Manager.createPlayer(new ByteArrayInputStream(out.toByteArray()), type);
	}

	@Test
	public void playersGoThroughTheirStates() throws Exception
	{
		// The asserted codes are 300 on creation and after stop or rewind, 400 while started, 100
		// after prefetch and 0 after deallocate. Once at 0, start must throw
		// IllegalStateException.
		for (String type : new String[] { "audio/midi", "audio/x-wav" })
		{
			final Player p = make(type);
			assertEquals(type, 300, p.getState());
			p.setLoopCount(2);
			// The sequencer counts repeats after the first play
			if (p instanceof MidiPlayer) assertEquals(1, ((MidiPlayer)p).getSequencer().getLoopCount());
			assertEquals(type, 50, ((VolumeControl)p.getControl("VolumeControl")).setLevel(50));
			p.start();
			assertEquals(type, 400, p.getState());
			p.stop();
			assertEquals(type, 300, p.getState());
			p.prefetch();
			assertEquals(type, 100, p.getState());
			p.rewind();
			assertEquals(type, 300, p.getState());
			p.deallocate();
			assertEquals(type, 0, p.getState());
			try
			{
				p.start();
				fail(type);
			}
			catch (IllegalStateException e) { }
		}
	}

	@Test
	public void unknownTypeOrUnreadableMediaThrows() throws Exception
	{
		for (String type : new String[] { "audio/mpeg", "audio/midi", "audio/x-wav" })
		{
			try
			{
				// Ten zero bytes are readable as neither MIDI nor WAVE, so every type, the
				// unsupported audio/mpeg included, must end in MediaException.
				Manager.createPlayer(new ByteArrayInputStream(new byte[10]), type);
				fail(type);
			}
			catch (MediaException e) { }
		}
	}

	@Test
	public void playersPlayAgainAfterTheirEnd() throws Exception
	{
		for (String type : new String[] { "audio/midi", "audio/x-wav" })
		{
			final Player p = make(type);
			p.start();
			// Both sounds are short enough to start and stop by themselves within waitRunning's
			// limit.
			assertTrue(type, waitRunning(p, true));
			assertTrue(type, waitRunning(p, false));
			Thread.sleep(100); // the sequencer's thread finishes the end after it stops running
			p.start();
			assertTrue(type, waitRunning(p, true));
			p.deallocate();
		}
	}

	private static boolean waitRunning(Player p, boolean running) throws InterruptedException
	{
		// Polls the sequencer or clip under the player every 10 ms, up to 300 times, which is
		// about 3 seconds.
		for (int i = 0; i < 300; i++)
		{
			if ((p instanceof MidiPlayer ? ((MidiPlayer)p).getSequencer().isRunning() : ((WavePlayer)p).getClip().isRunning()) == running) return true;
			Thread.sleep(10);
		}
		return false;
	}

	@Test
	public void midiVolumeControlsCloseTheirReceivers() throws Exception
	{
		final MidiPlayer p = (MidiPlayer)make("audio/midi");
		p.getControl("VolumeControl");
		// The first transmitter's receiver is read after each getControl call. After deallocate,
		// both must refuse messages, which a closed Receiver does by throwing
		// IllegalStateException.
		final Receiver first = p.getSequencer().getTransmitters().get(0).getReceiver();
		p.getControl("VolumeControl");
		final Receiver second = p.getSequencer().getTransmitters().get(0).getReceiver();
		p.deallocate();
		for (Receiver r : new Receiver[] { first, second })
		{
			try
			{
				r.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), -1);
				fail();
			}
			catch (IllegalStateException e) { }
		}
	}
}
