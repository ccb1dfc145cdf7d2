package javax.microedition.media;

import java.io.InputStream;

public final class Manager
{
	/**
	 * The array is local to this block and is not kept after class loading.
	 */
	static
	{
		String[] soundTypes =
		{
			"audio/x-wav",
			"audio/basic",
			"audio/mpeg",
			"audio/midi",
			"audio/x-tone-seq"
		};
	}
	
	/**
	 * Create a Player for playing the audio data
	 * from the input stream.
	 */
	public static Player createPlayer(InputStream stream, String type) throws MediaException
	{
		// Players that fail to load throw MediaException.
		Player createdPlayer = null;
		
		// Only wave and midi are supported
		if ("audio/midi".equalsIgnoreCase(type))
		{
			// Type matching ignores case, so "AUDIO/MIDI" is accepted too.
			createdPlayer = new MidiPlayer(stream);
		}
		else if ("audio/x-wav".equalsIgnoreCase(type))
		{
			createdPlayer = new WavePlayer(stream);
		}
		
		// If we can't create a player for the desired type
		// throws MediaExeption
		if (createdPlayer == null)
			throw new MediaException("Type not supported: " + type);
		
		// Only MIDI and WAV types reach this point; any other type, including null, throws above.
		return createdPlayer;
	}
}
