package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Plays sampled audio fully loaded into a javax.sound.sampled Clip.
 */
public final class WavePlayer implements Player
{
	private AudioInputStream audioStream; // Audio stream of the sound file
	private Clip clip; // Clip of the sound file
	private int state; // Player state
	/**
	 * Holds the count passed to Clip.loop, that is repeats after the first play; -1 is
	 * Clip.LOOP_CONTINUOUSLY.
	 */
	private int loopCount; // Internal loopcount
	
	public WavePlayer(InputStream stream) throws MediaException
	{
		try
		{
			// Get AudioInputStream from the InputStream,
			// wrapped in a buffered input stream if needed
			audioStream = AudioSystem.getAudioInputStream(stream instanceof BufferedInputStream ? (BufferedInputStream)stream : new BufferedInputStream(stream));
			audioStream.getFormat(); // Get format
			clip = AudioSystem.getClip(); // Create Clip for the audio data
			// The whole stream is read into memory here.
			clip.open(audioStream); // Put the data in the clip
			// Loops cover the whole clip, since an end of -1 means the last frame.
			clip.setLoopPoints(0, -1);
			// Zero repeats plays the sound once.
			loopCount = 0;
			state = 300; // Set the state of player
		}
		// Any load or open failure is rethrown as MediaException with the original message.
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
			if (clip.isRunning()) clip.stop(); // Stop
			if (clip.isOpen()) clip.close(); // And Close the Clip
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
		// The frame position is kept; start() rewinds from state 100.
		if (this.clip.isRunning()) this.clip.stop(); // Stop if we are playing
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
		
		// Clip failures are rethrown as MediaException with the original message.
		try
		{
			if (this.clip.isRunning()) this.clip.stop(); // If we're playing, stop
			this.clip.setFramePosition(0); // Reset position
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
		if (count == 0 || count < -1) throw new IllegalArgumentException();
		loopCount = count; // Set new loop count
		// Example: a count of 3 stores 2, so the clip plays once and repeats twice.
		if (count != -1) loopCount--; // Because once has already been done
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
		
		// A clip that has ended on its own plays again from the beginning
		if (this.state == 400 && !this.clip.isRunning()) this.state = 100;
		// If the player was reset, rewind the media first
		if (this.state == 100 || this.state == 200) this.rewind();
		// A rewind from state 100 or 200 leaves state 300, so this check only returns for a player
		// that is still playing.
		if (this.state == 400) return; // Player is already started so return
		// The loop count is read at start, so setLoopCount must come before start to take effect.
		this.clip.loop(loopCount); // Start the clip
		this.state = 400; // Set the state
	}
	
	@Override
	public final void stop()
	{
		// If player was deallocated
		// throws IllegalStateException
		if (state == 0) throw new IllegalStateException();
		
		// No running check is made, so this also runs on a player that is already stopped.
		this.clip.stop(); // Stop clip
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
			// The type is prefixed with "Wave", so "VolumeControl" loads WaveVolumeControl.
			String className = new StringBuilder("Wave").append(type).toString();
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
	 * Lets WaveVolumeControl reach the clip's gain control.
	 */
	public final Clip getClip() { return clip; }
}
