package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.app.GameHost;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.storage.RecordStore;
import javax.microedition.ui.GameCanvas;
import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;
import javax.microedition.ui.Platform;

/**
 * Runs the frame loop on its own thread, switches scenes, maps keys to bits and holds the resource
 * and audio helpers.
 */
public final class GameLoop extends GameCanvas implements Runnable
{
	public static GameLoop instance;
	public Thread thread;
	
	private boolean active;
	private GameHost host;
	private boolean stopRequested;
	public boolean paused;
	private boolean updating;
	public int[] keyMap;
	public short keyState;
	public long frameDelay;
    /**
     * Only the loop thread assigns this, from pendingScene, so a scene swap takes effect between
     * frames.
     */
    private Scene scene;
	private Scene pendingScene;
	private boolean sceneWasActive;
	private boolean sceneReady;
	/**
	 * When true the scene draws straight to the screen; otherwise it draws through cachedImage.
	 */
	private boolean doubleBuffered;
	private Image cachedImage;
    private Graphics graphics;
	
	private GameLoop(GameHost host)
	{
		this.host = host;
		active = true;
		stopRequested = false;
		paused = false;
		updating = true;
		keyState = 0;
		// Target frame time in milliseconds, about 15 frames per second.
		frameDelay = 66;
		doubleBuffered = isDoubleBuffered();
		// Slots 0 to 14 map one key to one bit of keyState; slots 15 to 18 each set two bits.
		keyMap = new int[19];
		
		// Read the key map
		final byte[] keymapBuffer = readBytes("/keymap.bin");
		// The file length picks the format: 19 big-endian shorts, 19 ints or 19 bytes; other
		// lengths leave all keys 0, and a missing file throws NullPointerException.
		switch (keymapBuffer.length)
		{
			case 38:
			{
				int indexA = 0;
				int indexB = 0;
				while (indexA < 19)
				{
					// The short cast sign-extends, so 0xFFFF becomes -1.
					keyMap[indexA] = (short)(((keymapBuffer[indexB] & 0xff) << 8) | (keymapBuffer[indexB + 1] & 0xff));
					indexA++;
					indexB += 2;
				}
				break;
			}
			
			case 76:
			{
				int indexA = 0;
				int indexB = 0;
				while (indexA < 19)
				{
					keyMap[indexA] = readInt(keymapBuffer, indexB);
					indexA++;
					indexB += 4; 
				}
				break; 
			}
			
			case 19:
			{
				// Bytes are signed, so values of 128 and above become negative.
				for (int i = 0; i < 19; i++) keyMap[i] = keymapBuffer[i];
				break;
			}
		}
		
		// Make sure the Scene is set to non-ready so we can switch
		// to an initial Scene during initialization
		sceneReady = false;
	}
	
	public static GameLoop launch(GameHost host)
	{
		// Set before the thread starts so code run from the loop can use instance.
		instance = new GameLoop(host);

		// Set host
		Platform.register(host);
		
		// Set this game loop
		Platform.setCurrent(instance);
		
		// Start
		instance.thread = new Thread(instance);
		// Started last so the loop never runs before it is registered and made current.
		instance.thread.start();
		
		return instance;
	}
	
	public final void reset()
	{
		// Reset Scene
		if (sceneReady) scene.onReset();
	}
	
	public final void paint(Graphics g)
	{
		// If something is not ready, abort
		if (!sceneReady) return;
		
		// Paint depending on current state
		if (updating)
		{
			if (doubleBuffered)
			{
				// Game rendering
				scene.draw(g);
			}
			else
			{
				// Draw through an off-screen image
				if (cachedImage == null)
				{
					// Created once at the canvas size of the first paint and never resized.
					cachedImage = Image.create(getWidth(), getHeight());
					graphics = cachedImage.getGraphics();
				}
				
				// Setup clip first in case the Scene wants to use it
                graphics.setClip(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
                
                // Game rendering
                scene.draw(graphics);
                
                // Draw to screen
                g.drawImage(cachedImage, 0, 0, 0);
			}
		}
	}
	
	/**
	 * Ticks about every frameDelay milliseconds while updating, and polls every millisecond while
	 * paused.
	 */
	public final void run()
	{
		while (!stopRequested)
		{
			// If we can update, do so
			if (updating)
			{
				final long now = System.currentTimeMillis();
				
				// Update the Scene unless paused
				if (!paused)
				{
					// While paused, ticks skip this call and only run update and repaint.
					if (scene != null && sceneReady) scene.update();
				}
				
				// Update game and repaint
				update();
				repaint();
				
				// Sleep to maintain frame rate
                final long delta = System.currentTimeMillis() - now;
                // Example: a 20 ms tick with frameDelay 66 sleeps 46 ms; a slower tick does not
                // sleep.
                if (delta < frameDelay)
                {
                    try { Thread.sleep(frameDelay - delta); }
                    catch (InterruptedException e) { }
                }
			}
			else
			{
				// This keeps the paused loop from busy-spinning and still lets scene switches
				// happen.
				try { Thread.sleep(1); }
				catch (InterruptedException e) { }
			}
			
			// Has the Scene switched?
			if (scene != pendingScene)
			{
				// Don't draw since the Scene is about to be replaced
				sceneReady = false;
				
				// Deactivate old Scene
				if (scene != null)
				{
					// Notify the old Scene
					scene.onHide();
					
					// If the old Scene wasn't active before, deactivate it
					if (!sceneWasActive) scene.deactivate(); 
				}
				
				// Assign new Scene
				scene = pendingScene;
				
				// Activate new Scene
				if (scene != null)
				{
					// Was the Scene active before?
					sceneWasActive = scene.active;
					
					// If not, activate it
					if (!sceneWasActive) scene.activate();
					
					// If the new Scene is ready, set a couple of other variables
					if (scene.isReady())
					{
						// If we're not updating, notify the Scene
						if (!updating) scene.setPaused(false);
						
						// We can draw it immediately
						sceneReady = true;
					}
				}
			}
		}
		
		// Always false here, since the loop only exits once a stop is requested.
		if (!stopRequested) return;
		
		// Stop was requested, so reset the loop flags
		paused = false;
		// Cleared so a new thread started on this instance would run.
		stopRequested = false;
		
		// Exit application if required
		if (active) GameHost.exit();
		
		// After this launch must be called again to get a loop.
		instance = null;
	}
	
	/**
	 * Called with true, this also exits the application once the loop ends.
	 */
	public final synchronized void quit(boolean active)
	{
		// The pending scene is cleared, so the old one gets onHide before the loop stops.
		setScene(null);
		this.active = active;
		stopRequested = true;
	}
	
	public final synchronized void setScene(Scene scene)
	{
		// Stops drawing and input for the current scene until the loop thread makes the swap.
		sceneReady = false;
		pendingScene = scene;
	}
	
	/**
	 * Notifies the GameLoop that the specified key has been pressed.
	 */
 	public final void keyPressed(int keyCode)
 	{
		boolean found = false;
		// Single-key slots are searched from 14 down, so a code mapped twice sets only the higher
		// bit.
		for (int i = 14;  i >= 0; i--)
		{
			if (keyCode == keyMap[i])
			{
				keyState |= (1 << i);
				found = true;
				break;
			}
		}
		
		if (!found)
		{
			// Keys 15 to 18 each press two of the first four keys at once
			if (keyCode == keyMap[15])
			{
				// 5 sets bits 0 and 2, 9 bits 0 and 3, 6 bits 1 and 2, 0xa bits 1 and 3.
				keyState |= 5;
			}
			else if (keyCode == keyMap[16])
			{
				keyState |= 9;
			}
			else if (keyCode == keyMap[17])
			{
				keyState |= 6;
			}
			else if (keyCode == keyMap[18])
			{
				keyState |= 0xa;
			}
		}
		
		// Can we update?
		if (updating)
		{
			// Read once: the loop thread may swap the scene, even to none, after the ready check
			final Scene current = scene;
			// If scene is ready, forward the keypress
			if (sceneReady && current != null) current.onKey(keyCode);
		}
 	}

	/**
	 * Notifies the GameLoop that the specified key has been released.
	 */
	public final void keyReleased(int keyCode)
	{
		// The same search order as keyPressed, so a press and its release clear the same bit.
		boolean found = false;
		for (int i = 14; i >= 0; i--)
		{
			if (keyCode == keyMap[i])
			{
				keyState &= ~(1 << i);
				found = true;
				break;
			}
		}
		
		if (!found)
		{
			// Keys 15 to 18 each release two of the first four keys at once
			if (keyCode == keyMap[15])
			{
				// Clears the same bit pairs that keyPressed set.
				keyState &= ~5;
			}
			else if (keyCode == keyMap[16])
			{
				keyState &= ~9;
			}
			else if (keyCode == keyMap[17])
			{
				keyState &= ~6;
			}
			else if (keyCode == keyMap[18])
			{
				keyState &= ~0xa;
			}
		}
	}

	// Pause updating and painting
	public final void pause()
	{
		// Stops painting; the loop keeps running and only sleeps.
		updating = false;
		paused = true;
		// The scene gets false on pause and true on resume, the reverse of what the flag name
		// suggests.
		if (sceneReady) scene.setPaused(false);
	}
 
	// Resume updating and painting
 	public final void resume()
	{
		updating = true;
		// The paused flag is cleared here only when no scene is ready.
		if (sceneReady) scene.setPaused(true);
		else paused = false;
	}

 	/**
 	 * The desktop has no vibration device, so the duration is not read; only the host is
 	 * registered again.
 	 */
 	public final void vibrate(int duration)
 	{
 		Platform.register(host);
 	}
	
	// --- Audio ---

	public static void setVolume(Object o, int vol)
	{
		// Works only for players whose control class can attach to them, such as the ones Manager
		// creates.
		VolumeControl control = (VolumeControl)((Player)o).getControl("VolumeControl");
        if (control != null) control.setLevel(vol);
	}
	
	/**
	 * Returns null when the resource is missing or no player can be made; errors are swallowed,
	 * and the stream of a player that could not be made is closed.
	 */
	private Object openPlayer(String path, String type)
	{
 		Player player = null;
		InputStream is = null;
 		try
 		{
			is = openResource(path);
    		if (is != null) player = Manager.createPlayer(is, type);
 		}
 		catch (Exception _e)
 		{
 			try { if (is != null) is.close(); }
 			catch (IOException _x) { }
 		}
 		return player;
	}
	
	/**
	 * Creates a {@code Player} instance.
	 * 
	 * @param path Path to resource
	 * @param type Type of stream
	 * 
	 * @return The created {@code Player} instance, or {@code null} if the
	 * operation failed.
	 */
	public final Object loadPlayer(String path, String type)
	{
		return openPlayer(path, type);
	}
	
	public final void closePlayer(Object o)
	{
		// Null is accepted and does nothing.
		final Player p = (Player)o;
		if (p != null)
		{
 			try
 			{
 				// stop and prefetch throw IllegalStateException on a player already deallocated,
 				// which is ignored.
 				p.stop();
 				p.prefetch();
			}
			catch (Exception _e) { }
		}
		// Runs even if stopping failed, so resources are always released.
		if (p != null) p.deallocate();
	}	
	
	public static void playLooped(Object o, int count)
	{
		if (o == null) return;
		final Player p = (Player)o;
		// A player already started is left playing, and its loop count is not changed.
		if (p.getState() == 400) return;
		try
		{
			// Set before start, since WavePlayer reads its loop count when starting.
			p.setLoopCount(count);
   			p.rewind();
    		p.start();
		}
		catch (Exception e) { }
	}
	
	// --- Resources ---
	
	public final InputStream openResource(String path)
	{
		// Returns null when the resource is missing.
		return getClass().getResourceAsStream(path);
	}
	
	/**
	 * Opens a {@code DataInputStream} into a resource.
	 * 
	 * @param path Resource path
	 * 
	 * @return The open {@code DataInputStream} instance.
	 */
	public final DataInputStream openDataResource(String path)
	{
		// A missing resource gives a stream holding null that fails on its first read.
		return new DataInputStream(openResource(path));
	}
	/**
     * Reads exactly {@code length} bytes from a stream into the buffer.
     *
     * @param stream The input stream to read data from.
     * @param buffer The buffer to fill.
     * @param offset The position in the buffer to start at.
     * @param length The number of bytes to read.
     */
	public static final void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException
	{
		// A single read may return fewer bytes, so this loops until length bytes arrive.
		while (length > 0)
		{
			final int read = stream.read(buffer, offset, length);
			// A stream that ends early throws rather than leaving the buffer part filled.
			if (read < 0) throw new EOFException();
			length -= read;
			offset += read;
		}
	}
	
	public static void writeInt(int v, byte[] b, int p)
	{
		// Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4.
		b[p] = (byte)(v >>> 24);
		b[p + 1] = (byte)(v >>> 16);
		b[p + 2] = (byte)(v >>> 8);
		b[p + 3] = (byte)v;
	}
	
	public static int readInt(byte[] b, int p)
	{
		// Masking each byte stops sign extension; bytes FF FF FF FE give -2.
		return ((b[p] & 0xff) << 24)
			| ((b[p + 1] & 0xff) << 16)
			| ((b[p + 2] & 0xff) << 8)
			| ((b[p + 3] & 0xff));
	}
	
	/**
	 * Returns null if the store is missing or any read fails.
	 */
	public static byte[][] readRecords(String recordStore)
	{
		byte[][] bytes = null;
		RecordStore rs = null;
		try
		{
			// Open reader
			rs = RecordStore.open(recordStore, false);

	        final int numRecords = rs.size();
	        bytes = new byte[numRecords][];
	        // Record ids start at 1, so array index i holds record i + 1.
	        for (int i = 0; i < numRecords; i++) bytes[i] = rs.getRecord(i + 1);
		}
		catch (Exception e)
		{
		}
		// Closed even when a read fails
		finally
		{
			if (rs != null) rs.close();
		}
        return bytes;
	}
	
	public static void writeRecords(String recordStore, byte[][] bytes)
	{
		try
		{
			// Open writer
			final RecordStore rs = RecordStore.open(recordStore, true);
			for (int i = 0; i <= 0; i++)
			{
				// Only bytes[0] is written: an empty store gets it as a new record, and otherwise
				// record 1 is overwritten.
				if (rs.size() <= 0) rs.addRecord(bytes[0], 0, bytes[0].length);
				else rs.setRecord(1, bytes[0], 0, bytes[0].length);
			}
			// Any failure skips close and is ignored.
			rs.close();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads the contents of an entire resource file to a byte array.
	 * @param path The name of the resource to read.
	 * @return The contents of the resource as an array of bytes, or null if
	 * the resource does not exist.
	 */	
	private byte[] readBytes(String path) {
		byte[] data = null;
		InputStream is = openResource(path);

		if (is != null) {
			data = readAll(is);
			try {
				is.close();
			} catch (Exception err) {
			}
		}

		// Null when the resource is missing; an empty resource also gives null.
		return data;
	} // end of readBytes()

	/**
	 * Reads all of a stream. The data read is returned as an array
	 * of bytes.
	 *
	 * @param inStream The input stream to read data from.
	 * @return The input stream as an array of bytes.
	 */
	private static byte[] readAll(InputStream inStream)
	{
		// Stays null if the stream is empty or the first read fails.
		byte[] bytes = null;

		// Read errors end the reading
		try
		{
			final byte[] buffer = new byte[1024];
			int read;

			do
			{
				read = inStream.read(buffer);
				if (read != -1)
				{
					int offset = (bytes != null ? bytes.length : 0);
					// The array grows on every read, so reading n bytes copies about n squared
					// over 2048 bytes.
					byte[] newArray = new byte[offset + read];
					if (bytes != null)
						System.arraycopy(bytes, 0, newArray, 0, bytes.length);
					System.arraycopy(buffer, 0, newArray, offset, read);
					bytes = newArray;
				}
			} while (read != -1);
		}
		catch (IOException ex)
		{
		}

		return bytes;
	} // end of readAll()
	
	/**
     * Returns the requested image.
     * @param path The path to the image, without the ".png" extension.
     * @return The requested image.
     */
	public final Image loadImage(String path)
	{
		Image i = null;
        // "/title" becomes "/title.png".
        final String f = path + ".png";
        try
        {
        	i = Image.load(f);
        }
        catch (IOException e) { }
        // Null when the image fails to load.
        return i;
	}
}
