package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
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
			final Sequence s = new Sequence(Sequence.PPQ, 24);
			final Track t = s.createTrack();
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
			MidiSystem.write(s, 0, out);
		}
		else
		{
			final AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), f, 800), AudioFileFormat.Type.WAVE, out);
		}
		return Manager.createPlayer(new ByteArrayInputStream(out.toByteArray()), type);
	}

	@Test
	public void playersGoThroughTheirStates() throws Exception
	{
		for (String type : new String[] { "audio/midi", "audio/x-wav" })
		{
			final Player p = make(type);
			assertEquals(type, 300, p.getState());
			p.setLoopCount(2);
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

	@Test(expected = MediaException.class)
	public void unknownTypeThrows() throws Exception
	{
		Manager.createPlayer(new ByteArrayInputStream(new byte[0]), "audio/mpeg");
	}
}
