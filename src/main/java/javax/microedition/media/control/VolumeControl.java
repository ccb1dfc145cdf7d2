package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Volume Control.
 */
public interface VolumeControl extends Control
{
	/*
	 * Set the volume level.
	 * @param vol the new volume level to set
	 * @return The new volume level set
	 */
	int setLevel(int vol);	
}
