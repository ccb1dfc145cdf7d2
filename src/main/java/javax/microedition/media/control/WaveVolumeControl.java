package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.WavePlayer;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Volume Control.
 */
public class WaveVolumeControl implements VolumeControl
{
	private Clip clip; // Clip we are using
	private FloatControl gainControl; // For setting volume
	
	/**
	 * Attach the volume control to the player.
	 * @note This method is called externally
	 * @return The volume control we just attached
	 */
	@Override
	public final Control attach(Player player)
	{
		this.clip = ((WavePlayer)player).getClip();
		// Fails with IllegalArgumentException if the clip line has no master gain control.
		this.gainControl = (FloatControl)this.clip.getControl(FloatControl.Type.MASTER_GAIN);
		this.clip.getControl(BooleanControl.Type.MUTE);
		return this;
	}
	
	/**
	 * Sets the volume for the player.
	 * @param vol The volume level to set
	 * @return The volume set
	 */
	@Override
	public final int setLevel(int vol)
	{
		// A fraction of full volume: 50 gives 0.5.
		final double fraction = vol / 100.0;
		// Linear to decibels, 20 times log10; 0.5 gives about -6.02 dB, and 100 gives 0 dB.
		float lvl = (float)(Math.log(fraction) / Math.log(10.0) * 20.0);
		// Keep the gain inside the control's range, volume 0 gives -Infinity
		lvl = Math.max(this.gainControl.getMinimum(), Math.min(this.gainControl.getMaximum(), lvl));
		this.gainControl.setValue(lvl);
		
		return vol;
	}
}
