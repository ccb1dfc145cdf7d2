package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Transmitter;

/**
 * Plays MIDI data through a javax.sound.midi Sequencer with the same state numbers as WavePlayer.
 */
public final class MidiPlayer implements Player
{
	private Sequence sequence; /* MIDI data in memory */
	private Sequencer sequencer; /* Sequencer we will use to play the MIDI */
	private int state; /* Player state */
	
	/* MIDI player constructor, takes as argument:
		stream- input stream of the media
	*/
	public MidiPlayer(InputStream stream) throws MediaException
	{
		// Any load or open failure is rethrown as MediaException with the original message.
		try
		{
			sequence = MidiSystem.getSequence(stream); // Load the MIDI data
			// Not tied to the default synthesizer: the volume control connects it to the one it sets
			sequencer = MidiSystem.getSequencer(false); // Create a Sequencer
			sequencer.open(); // Open and allocate the Sequencer
			sequencer.setSequence(sequence);
			state = 300; // Set the state of player
		}
		catch (Exception e) { throw new MediaException(e.getMessage()); }
	}

	/**
	 * Stop the Player and release its resources.
	 * Afterwards prefetch(), rewind(), start() and stop() throw IllegalStateException.
	 */
	@Override
	public final void deallocate()
	{
		// Repeat calls do nothing once the state is 0.
		if (state != 0)
		{
			if (sequencer.isRunning()) sequencer.stop(); // Stop
			// Close the receivers the volume controls gave, which closing the sequencer leaves open
			for (Transmitter t : sequencer.getTransmitters()) if (t.getReceiver() != null) t.getReceiver().close();
			if (sequencer.isOpen()) sequencer.close(); // And Close the Sequence
			state = 0; // Set the state
		}
	}
	
	/**
	 * Stop the Player and reset its state to 100.
	 */
	@Override
	public final void prefetch()
	{
		// If player was deallocated
		// throws IllegalStateException
		if (this.state == 0) throw new IllegalStateException();
		// Player is already reset, so return immediatly
		if (this.state == 100 || this.state == 200) return;
		// States 300 and 400 reach this point; the sequence position is kept, and start() rewinds
		// later.
		if (this.sequencer.isRunning()) this.sequencer.stop(); // Stop if we are playing
		this.state = 100; // Set new state
	}
	
	/**
	 * Get the player's current state.
	 */
	@Override
	public final int getState() { return this.state; }

	/**
	 * Reset the Player's media to the beginning.
	 */
	@Override
	public final void rewind() throws MediaException
	{
		// Player is already started so return immediatly
		if (this.state == 400) return;
		
		// If player was deallocated
		// throws IllegalStateException
		if (this.state == 0) throw new IllegalStateException();
		
		// Sequencer failures are rethrown as MediaException with the original message.
		try
		{
			if (this.sequencer.isRunning()) this.sequencer.stop(); // If we're playing, stop
			// By tick: setMicrosecondPosition takes the sequencer's locks in another order than its
			// thread does as a sequence ends, and the two can deadlock
			this.sequencer.setTickPosition(0); // Reset position
			this.state = 300; // Set new state
		}
		catch (Exception e) { throw new MediaException(e.getMessage()); }
	}
	
	/**
	 * Set the number of times to loop this Player's media.
	 * @throws IllegalArgumentException if count is other than -1 or greater than 0
	 */
	@Override
	public final void setLoopCount(int count)
	{
		// Accepts -1 or any count of 1 or more; like WavePlayer it subtracts one, since the
		// sequencer counts repeats after the first play.
		if (count == 0 || count < -1) throw new IllegalArgumentException();
		this.sequencer.setLoopCount(count == -1 ? count : count - 1);
	}
	
	/**
	 * Start the Player.
	 */
	@Override
	public final void start() throws MediaException
	{
		// If player was deallocated
		// throws IllegalStateException
		if (this.state == 0) throw new IllegalStateException();
		
		// A sequence that has ended on its own plays again from the beginning
		if (this.state == 400 && !this.sequencer.isRunning()) this.state = 100;
		// If the player was reset, rewind the media first
		if (this.state == 100 || this.state == 200) this.rewind();
		// A rewind from state 100 or 200 leaves state 300, so this check only returns for a player
		// that is still playing.
		if (this.state == 400) return; // Player is already started so return
		this.sequencer.start(); // Start the Sequence
		this.state = 400; // Set the state
	}
	
	@Override
	public final void stop()
	{
		// If player was deallocated
		// throws IllegalStateException
		if (state == 0) throw new IllegalStateException();
		
		// No running check is made, so this also runs on a player that is already stopped.
		this.sequencer.stop(); // Stop sequence
		this.state = 300; // Set the state
	}

	/**
	 * Get the specified control.
	 * @param type the type of control to get
	 * @return the Control, or null if the control is not supported
	 */
	@Override
	public final Control getControl(String type)
	{
		Control wantedControl = null;
		try
		{
			// The type is prefixed with "MIDI", so "VolumeControl" loads MIDIVolumeControl from
			// the control package.
			String className = new StringBuilder("MIDI").append(type).toString();
			// A name holding a dot is taken as a full class name and is not moved into the control
			// package.
			if (className.indexOf('.') == -1) className = "javax.microedition.media.control." + className;
			// The control class needs a public no-argument constructor; a missing class or failed
			// cast yields null.
			wantedControl = (Control)Class.forName(className).newInstance();
			wantedControl = wantedControl.attach(this);
		}
		catch (Exception e) { e.printStackTrace(); }
		return wantedControl;
	}
	
	/**
	 * Lets MIDIVolumeControl reach the sequencer to route its output.
	 */
	public final Sequencer getSequencer() { return sequencer; }
}
