package javax.microedition.media;

/**
 * States used by the implementations are 0 deallocated, 100 and 200 reset, 300 stopped and 400
 * started.
 */
public interface Player {
	/**
	 * Get the specified control.
	 * 
	 * @param type the type of control to get
	 * @return the Control, or <code>null</code> if the control is not supported
	 */
	Control getControl(String type);

	/**
	 * Stop the Player and release its resources. Afterwards prefetch(),
	 * rewind(), start() and stop() throw IllegalStateException.
	 */
	void deallocate();

	/**
	 * Stop the Player and reset its state.
	 */
	void prefetch();

	/**
	 * Get the player's current state.
	 */
	public int getState();

	/**
	 * Reset the Player's media to the beginning.
	 */
	void rewind() throws MediaException;

	/**
	 * Set the number of times to loop this Player's media.
	 * 
	 * @param count the number of times to loop playback
	 */
	void setLoopCount(int count);

	/**
	 * Start the Player.
	 */
	void start() throws MediaException;

	/**
	 * Leaves the player in state 300 so start() resumes without rewinding.
	 */
	void stop();
}
