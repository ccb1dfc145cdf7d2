package javax.microedition.ui;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.microedition.app.GameHost;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import unnamed.GameLoop;

/**
 * Puts the canvas in the program's window, which pauses the loop while minimised and ends the
 * program when closed.
 */
public final class Platform
{
	private Platform()
	{
	}

	/**
	 * The desktop needs nothing from the host: it has no vibration device to pulse.
	 */
	public static void register(GameHost host)
	{
	}

	/**
	 * Shows the canvas in a window; a headless JVM gets none.
	 */
	public static void setCurrent(GameCanvas canvas)
	{
		if (GraphicsEnvironment.isHeadless()) return;
		// The window is built on the Swing thread, so setCurrent returns before it shows.
		SwingUtilities.invokeLater(() ->
		{
			final JFrame frame = new JFrame("Unnamed");
			// Closing only goes through windowClosing, which lets a running loop stop before the
			// program exits.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					final GameLoop loop = GameLoop.instance;
					// The loop exits the program once it stops.
					if (loop != null) loop.quit(true);
					else GameHost.exit();
				}

				@Override
				public void windowIconified(WindowEvent e)
				{
					final GameLoop loop = GameLoop.instance;
					if (loop != null) loop.pause();
				}

				@Override
				public void windowDeiconified(WindowEvent e)
				{
					final GameLoop loop = GameLoop.instance;
					if (loop == null) return;
					loop.resume();
					loop.reset();
				}
			});
			frame.add(canvas.panel);
			// The size stays at the panel's preferred size, twice the screen.
			frame.setResizable(false);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// The panel is focusable, and it needs focus for its key listener to get the keys.
			canvas.panel.requestFocusInWindow();
		});
	}
}
