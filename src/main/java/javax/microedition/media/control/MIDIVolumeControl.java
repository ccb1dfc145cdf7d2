package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MidiPlayer;
import javax.microedition.media.Player;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

/**
 * Sets volume on every synthesizer channel, with the player's sequencer feeding that synthesizer.
 */
public class MIDIVolumeControl implements VolumeControl
{
	/**
	 * One synthesizer serves every control, so attaching again opens no other one.
	 */
	private static Synthesizer shared;
	private Synthesizer synthesizer; // For setting volume
	private Receiver receiver;
	
	/**
	 * Attach the volume control to the player.
	 * @note This method is called externally
	 * @return The volume control we just attached
	 */
	@Override
	public final Control attach(Player player)
	{	        
		// Failures are printed and give no control, as for a control that is not supported.
		try
		{
			// See if the player's sequencer is a synth, if it is, we can use it
			// otherwise we need to get a synth, and set its receiver to be the
			// player's transmitter's receiver, so the playing sequence
			// can also be controlled by the synthesizer
			if (((MidiPlayer)player).getSequencer() instanceof Synthesizer)
			{
				this.synthesizer = (Synthesizer)((MidiPlayer)player).getSequencer();
			}
			else
			{
				if (shared == null) shared = MidiSystem.getSynthesizer(); // Get the default synthesizer
				this.synthesizer = shared;
			}
			// The synthesizer is opened here, since its channels are only usable once it is open.
			this.synthesizer.open(); // Open the synthesizer
			// If there is no soundbank, use the default receiver
			if (this.synthesizer.getDefaultSoundbank() == null)
			{
				// Without a soundbank the synthesizer would play no notes, so output goes to the
				// system default receiver.
				this.receiver = MidiSystem.getReceiver();
			}
			else
			{
				this.receiver = this.synthesizer.getReceiver(); // Get the receiver
			}
			// Earlier controls' outputs and their receivers are closed, so only this control's
			// synthesizer sounds
			for (Transmitter t : ((MidiPlayer)player).getSequencer().getTransmitters())
			{
				if (t.getReceiver() != null) t.getReceiver().close();
				t.close();
			}
			// Set the sequencer's transmitter's receiver to be the obtained receiver
			((MidiPlayer)player).getSequencer().getTransmitter().setReceiver(this.receiver);
		}
		catch (Exception e) { e.printStackTrace(); return null; }

		// A new control is made for each getControl call, and each one takes over the output.
		return this;
	}

	/**
	 * Sets the MIDI volume for the player.
	 * @param vol The MIDI volume level to set
	 * @return The MIDI volume set
	 */
	@Override
	public final int setLevel(int vol)
	{
		MidiChannel[] channels = this.synthesizer.getChannels(); // Get the available channels
		// Maps 0 to 100 onto MIDI 0 to 127 and truncates; 50 gives 63, and values above 100 go
		// past 127.
		final int lvl = (int)(127 * (double)vol / 100); // Volume level
		
		// Set the volume for each channel
		for (int i = 0; i < channels.length; i++) channels[i].controlChange(7, lvl);
		// Returns the given percentage, not the MIDI level.
		return vol;
	}
}
