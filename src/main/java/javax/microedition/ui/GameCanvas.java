package javax.microedition.ui;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JPanel;

/**
 * A 240x320 screen buffer shown twice its size in a Swing panel. repaint() paints into the buffer
 * on the calling thread; desktop keys are queued as phone key codes until update() delivers them.
 */
public abstract class GameCanvas
{
	private static final int WIDTH = 240;
	private static final int HEIGHT = 320;

	/**
	 * The buffer is also the lock shared by paint and paintComponent, so Swing never shows a
	 * half-painted frame.
	 */
	private final Image screen = Image.create(WIDTH, HEIGHT);
	/**
	 * Key presses { 1, code } and releases { 0, code } waiting for update(), filled on the Swing
	 * thread.
	 */
	private final Queue<int[]> keys = new ConcurrentLinkedQueue<>();
	/**
	 * Codes held down, read only on the Swing thread; auto-repeated presses are dropped.
	 */
	private final Set<Integer> held = new HashSet<>();
	final JPanel panel = new JPanel()
	{
		@Override
		protected void paintComponent(java.awt.Graphics g)
		{
			synchronized (screen)
			{
				g.drawImage(screen.image, 0, 0, getWidth(), getHeight(), null);
			}
		}
	};

	protected GameCanvas()
	{
		// Twice the buffer size; paintComponent scales the buffer to whatever size the panel has.
		panel.setPreferredSize(new Dimension(WIDTH * 2, HEIGHT * 2));
		panel.setFocusable(true);
		panel.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				final int code = code(e.getKeyCode());
				// held.add fails for an auto-repeated press, so a held key queues one press only.
				if (code != 0 && held.add(code)) keys.add(new int[] { 1, code });
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				final int code = code(e.getKeyCode());
				// Unmapped keys (code 0) never enter held, and keys already released on focus loss
				// are gone from it, so neither queues a release.
				if (held.remove(code)) keys.add(new int[] { 0, code });
			}
		});
		// Keys held when the window loses focus never report their release, so release them now.
		panel.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				for (int code : held) keys.add(new int[] { 0, code });
				held.clear();
			}
		});
	}

	/**
	 * Arrows give -1 to -4, Enter and Space -5 (fire), digits 48 to 57, F1 and Q -6 (left soft
	 * key), F2, Escape and Backspace -7 (right soft key); other keys 0.
	 */
	private static int code(int key)
	{
		switch (key)
		{
			case KeyEvent.VK_UP: return -1;
			case KeyEvent.VK_DOWN: return -2;
			case KeyEvent.VK_LEFT: return -3;
			case KeyEvent.VK_RIGHT: return -4;
			case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: return -5;
			case KeyEvent.VK_F1: case KeyEvent.VK_Q: return -6;
			case KeyEvent.VK_F2: case KeyEvent.VK_ESCAPE: case KeyEvent.VK_BACK_SPACE: return -7;
		}
		// Digits give their character codes: VK_5 gives '5', which is 53.
		if (key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9) return '0' + key - KeyEvent.VK_0;
		if (key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9) return '0' + key - KeyEvent.VK_NUMPAD0;
		return 0;
	}

	public static int screenWidth()
	{
		return WIDTH;
	}

	public static int screenHeight()
	{
		return HEIGHT;
	}

	public int getWidth()
	{
		return WIDTH;
	}

	public int getHeight()
	{
		return HEIGHT;
	}

	/**
	 * True: paint may draw straight into the screen buffer.
	 */
	public boolean isDoubleBuffered()
	{
		return true;
	}

	/**
	 * Paints a frame into the screen buffer with a fresh Graphics, then has Swing show it.
	 */
	public void repaint()
	{
		synchronized (screen)
		{
			// A fresh Graphics starts black with a full-screen clip and no translation, so nothing
			// carries over from the last frame.
			paint(screen.getGraphics());
		}
		// This only asks Swing to repaint; the panel is drawn later on the Swing thread.
		panel.repaint();
	}

	/**
	 * Delivers the keys pressed and released since the last call, in order. A key pressed and
	 * released within one tick stays pressed until the next call, so the scene sees the tap.
	 */
	public void update()
	{
		final Set<Integer> pressed = new HashSet<>();
		// peek comes before poll, so an entry left by the return stays queued.
		for (int[] key; (key = keys.peek()) != null; keys.poll())
		{
			if (key[0] == 1)
			{
				pressed.add(key[1]);
				keyPressed(key[1]);
			}
			else if (pressed.contains(key[1])) return;
			else keyReleased(key[1]);
		}
	}

	public abstract void paint(Graphics g);

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);
}
