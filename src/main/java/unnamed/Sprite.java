package unnamed;

import app.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

/**
 * One class in six roles, picked by the constructor: sheet, animation set, level map, sprite group
 * (and the sprites in it), font and actor. Fields are shared between the roles with other meanings:
 * for a group x is its capacity, for a font the line height, for an actor its slot in parent and y
 * its flag bits, for a sprite x and y are its 8.8 position.
 */
public final class Sprite
{
	/** Scratch vector for moveVec. */
	public static int[] vec = new int[2];
	/** Body box of each actor type in 8.8, relative to its position (the bottom centre). */
	public static int[][] centers = new int[12][];
	/** Cells of the marked tiles 0-6 of the level, that the boss scripts fly to. */
	public static int[] spriteIndexes = new int[7];

	private static Sprite actorSheet;
	private static Sprite[] sets = new Sprite[12];
	private static short[] scratchBox = new short[4];
	/**
	 * 384 in 8.8 is 1.5 px per tick added to a fall each tick.
	 */
	private static final int GRAVITY = 384;
	/**
	 * Walking speed in 8.8 per tick, indexed by actor type: 768 is 3 px a tick.
	 */
	private static final int[] SPEEDS = { 0, 768, 512, 0, 0, 384, 256, 384, 512, 640, 384, 384 };

	public int x, y, vx, vy;
	public int kind, flags, facing, tag, anim, shiftY, type, health, speed, targetVx, targetVy;
	public byte owner;
	public boolean visible;
	public short frameIndex;
	public short[] frameData;
	public byte[] cells, overlay, backLayer, frontLayer;
	public Sprite frame, data, body, parent;
	public Sprite[] frames, children;
	public Image image;
	public Image[] images, floorImages;
	public short[][] hitBoxes;
	public int loadedId, height, totalLength, drawStart, drawX, drawY, drawRows, drawCols, rowSkip;

	// actor timers: knock flight, blinking, attack, dropping through platforms
	private int moveTicks, hitTicks, attackTicks, dropTicks;
	private boolean launched;

	/** A sheet frame, an animation, a group's sprite or an animation set (loadAnim). */
	public Sprite() { }

	/** A sheet: loadSheet fills it. */
	public Sprite(short sheet) { }

	/** A level map: GameScreen gives it its layers, loadLevel fills them. */
	public Sprite(byte[] map)
	{
		// -1 makes the first loadLevel load the tile image for any episode from 0 up.
		loadedId = -1;
	}

	/** A sprite group of the given capacity. */
	public Sprite(int capacity, byte group)
	{
		// Capacity; spawn, reset and updateAll loop up to it.
		x = capacity;
		visible = true;
		children = new Sprite[capacity];
		// Every slot holds a sprite from the start; kind 0 marks it free.
		for (int i = 0; i < capacity; i++) children[i] = new Sprite();
	}

	/**
	 * A font read from a .fnt resource: image, line height, space width, spacing, cell width and
	 * height, columns, then the characters of the image in order.
	 */
	public Sprite(String fontPath)
	{
		try
		{
			final ArrayList<String> lines = readLines(fontPath);
			final String[] head = lines.remove(0).split("\\s+");
			image = Image.load(head[0] + ".png");
			x = Integer.parseInt(head[1]);
			kind = Integer.parseInt(head[2]);
			flags = Integer.parseInt(head[3]);
			final int cellW = Integer.parseInt(head[4]), cellH = Integer.parseInt(head[5]), columns = Integer.parseInt(head[6]);
			// Spaces are removed, so glyph lines may be spaced out, and a space never gets a glyph
			// (charWidth gives it kind).
			final String chars = String.join("", lines).replace(" ", "");
			// Six bytes a glyph: 1 and 2 its x, y in the image, 4 its height, 5 its width; 0 and 3
			// stay 0.
			cells = new byte[chars.length() * 6];
			frameData = new short[256];
			for (int i = 0; i < chars.length(); i++)
			{
				final char ch = chars.charAt(i);
				// Characters from 256 up get no entry; characters below 256 without a glyph keep
				// entry 0 and draw glyph 0.
				if (ch < 256) frameData[ch] = (short)(i * 6);
				// With 16 columns and cells 8 wide, glyph 18 sits at x 16 in the second row.
				cells[i * 6 + 1] = (byte)(i % columns * cellW);
				cells[i * 6 + 2] = (byte)(i / columns * cellH);
				cells[i * 6 + 4] = (byte)cellH;
				cells[i * 6 + 5] = (byte)cellW;
			}
		}
		catch (IOException e) { throw new IllegalStateException("Font missing: " + fontPath, e); }
	}

	/** An actor: setup gives it a type and a body. */
	public Sprite(byte actor)
	{
		// Type -1 marks an actor not in use; act, kill and isAlive test for it.
		type = -1;
	}

	/** The lines of a text resource that are neither blank nor comments. */
	private static ArrayList<String> readLines(String path) throws IOException
	{
		final String[] text = App.readText(path, null, 0);
		if (text == null) throw new IOException("Missing resource " + path);
		final ArrayList<String> lines = new ArrayList<String>();
		for (String line : text)
		{
			// "# " starts a comment; a lone '#' is a map tile or a glyph
			if (!line.trim().isEmpty() && !line.startsWith("# ")) lines.add(line.trim());
		}
		return lines;
	}

	private static short[] shorts(String text)
	{
		text = text.trim();
		// A blank box set gives null rather than an empty array.
		if (text.isEmpty()) return null;
		final String[] t = text.split("\\s+");
		final short[] out = new short[t.length];
		for (int i = 0; i < t.length; i++) out[i] = Short.parseShort(t[i]);
		return out;
	}

	// --- Sheet ---

	/**
	 * Reads one frame a line: image, offset x y, then the box sets after '|'.
	 */
	public Sprite loadSheet(String path) throws IOException
	{
		final ArrayList<String> lines = readLines(path);
		final HashMap<String, Image> loaded = new HashMap<String, Image>();
		frames = new Sprite[lines.size()];
		for (int i = 0; i < frames.length; i++)
		{
			// Limit -1 keeps trailing empty parts, so a line ending in "|" still gets its (null)
			// box set.
			final String[] parts = lines.get(i).split("\\|", -1);
			final String[] t = parts[0].trim().split("\\s+");
			final Sprite f = frames[i] = new Sprite();
			// Each image file is read once per sheet and shared by the frames that use it.
			if ((f.image = loaded.get(t[0])) == null) loaded.put(t[0], f.image = Image.load(t[0] + ".png"));
			f.x = Integer.parseInt(t[1]);
			f.y = Integer.parseInt(t[2]);
			if (parts.length > 1)
			{
				f.hitBoxes = new short[2][];
				// Only the first two box sets after the frame data are kept.
				for (int s = 1; s < parts.length && s < 3; s++) f.hitBoxes[s - 1] = shorts(parts[s]);
			}
		}
		return this;
	}

	/**
	 * Draws frame i with its offset at x, y; flags bit 0 mirrors it horizontally, bit 1
	 * vertically. Frame -1 draws nothing.
	 */
	public void drawFrame(Graphics g, int i, int x, int y, int flags)
	{
		if (i < 0) return;
		final Sprite f = frames[i];
		if ((flags & 3) == 0)
		{
			g.drawImage(f.image, x + f.x, y + f.y, 0);
			return;
		}
		// The offset is mirrored about x: offset -4 and width 16 at x 100 draw at 96 unmirrored
		// and at 88 mirrored.
		final int dx = (flags & 1) != 0 ? x - f.x - f.image.getWidth() : x + f.x;
		final int dy = (flags & 2) != 0 ? y - f.y - f.image.getHeight() : y + f.y;
		g.drawMirrored(f.image, dx, dy, flags & 3);
	}

	public void release()
	{
		frames = null;
	}

	// --- Animation set ---

	/**
	 * Reads one animation a line: its id, then frame, x, y and time for each pose.
	 */
	public Sprite loadAnim(String path, Sprite sheet) throws IOException
	{
		final ArrayList<String> lines = readLines(path);
		data = sheet;
		children = new Sprite[lines.size()];
		for (int i = 0; i < children.length; i++)
		{
			final short[] values = shorts(lines.get(i));
			final Sprite a = children[i] = new Sprite();
			a.frameIndex = values[0];
			// values[0] is the animation id; the rest come in fours: frame, x, y, time.
			a.frameData = new short[values.length - 1];
			System.arraycopy(values, 1, a.frameData, 0, a.frameData.length);
		}
		return this;
	}

	public int indexOf(int id)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (children[i].frameIndex == id) return i;
		}
		return -1;
	}

	public void unload()
	{
		children = null;
		data = null;
	}

	// --- Font ---

	/**
	 * Draws text at x, y. Text anchors: 1 centres it, 2 or 8 ends it at x, 32 puts its bottom at
	 * y; otherwise x, y is its top-left.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null) return;
		// Anchor 10 is 2 | 8; either bit ends the text at x.
		if ((anchor & 1) != 0) x -= width(text) >> 1;
		else if ((anchor & 10) != 0) x -= width(text);
		for (int i = 0; i < text.length(); i++)
		{
			final char ch = text.charAt(i);
			drawChar(g, ch, x, y, anchor & 32);
			// flags holds the font's spacing between characters.
			x += charWidth(ch) + flags;
		}
	}

	/** Draws one glyph at x, y with the anchors of draw, clipped to its cell. */
	public void drawChar(Graphics g, char ch, int x, int y, int anchor)
	{
		// this.x is the font's line height.
		if ((anchor & 32) != 0) y -= this.x;
		if ((anchor & 1) != 0) x -= charWidth(ch) >> 1;
		else if ((anchor & 10) != 0) x -= charWidth(ch);
		if (ch == ' ' || ch >= 256) return;
		final int glyph = frameData[ch];
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// The clip is narrowed to the glyph's cell so neighbouring glyphs in the image don't show;
		// the caller's clip comes back after.
		g.clipRect(x, y + cells[glyph + 3], cells[glyph + 5], cells[glyph + 4]);
		// & 0xff reads cell positions from 128 to 255 back unsigned.
		g.drawImage(image, x - (cells[glyph + 1] & 0xff), y + cells[glyph + 3] - (cells[glyph + 2] & 0xff), 0);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Advances of all characters, with the spacing between them but not after the last. */
	public int width(String text)
	{
		int w = 0;
		// Two characters 6 wide with spacing 1 measure 13.
		for (int i = 0; i < text.length(); i++) w += charWidth(text.charAt(i)) + (i > 0 ? flags : 0);
		return w;
	}

	public int charWidth(char ch)
	{
		// kind is the space width; characters from 256 up take it too and draw nothing.
		if (ch == ' ' || ch >= 256) return kind;
		return cells[frameData[ch] + 5];
	}

	// --- Level map ---

	/**
	 * Reads /levels/episode-stage.txt: key lines (boss, shots, time, start, enemy, item, mark),
	 * then "map" and one row of cells a line: '.' empty, '=' platform, '#' background tile. The
	 * stage is written at the front of the layers, so a stage kept at their end stays below it.
	 */
	public void loadLevel(int episode, int stage)
	{
		final GameScreen screen = App.gameScreen;
		try
		{
			if (loadedId != episode)
			{
				images = new Image[] { Image.load("/tiles" + episode + ".png") };
				loadedId = episode;
			}
			final ArrayList<String> lines = readLines("/levels/" + episode + "-" + stage + ".txt");
			final int mapStart = lines.indexOf("map") + 1;
			// The map width comes from the first row, so every row must be at least that long.
			x = lines.get(mapStart).length();
			y = lines.size() - mapStart;
			// Pixel size with 16 px tiles: 40 columns make 640 px.
			tag = x << 4;
			height = y << 4;
			for (int row = 0; row < y; row++)
			{
				final String cellRow = lines.get(mapStart + row);
				for (int col = 0; col < x; col++)
				{
					final char c = cellRow.charAt(col);
					// cells and overlay must already hold x * y bytes; -1 marks an empty cell.
					cells[row * x + col] = (byte)(c == '#' ? 0 : -1);
					overlay[row * x + col] = (byte)(c == '=' ? 0 : -1);
				}
			}
			for (int i = 0; i < mapStart - 1; i++)
			{
				final String[] t = lines.get(i).split("\\s+");
				final int a = Integer.parseInt(t[1]);
				// The last two tokens are a cell; px is its centre and py its bottom. Column 3,
				// row 5 give 56, 96.
				final int px = t.length > 2 ? (Integer.parseInt(t[t.length - 2]) << 4) + 8 : 0;
				final int py = t.length > 2 ? (Integer.parseInt(t[t.length - 1]) << 4) + 16 : 0;
				switch (t[0])
				{
					case "boss": screen.bossType = (byte)a; break;
					case "shots": screen.startIndex = (byte)a; break;
					case "time": totalLength = a; break;
					// The camera is stored in 8.8.
					case "start": screen.camX = px << 8; screen.camY = py << 8; break;
					case "enemy": screen.spawnSprite((short)a, px << 8, py << 8); break;
					case "item": screen.spawnItem(px, py, 0, 0, a, 0); break;
					// py - 16 >> 4 recovers the row: 96 gives row 5.
					case "mark": spriteIndexes[a] = (py - 16 >> 4) * x + (px >> 4); break;
				}
			}
		}
		catch (IOException e) { throw new IllegalStateException("Stage missing: " + episode + "-" + stage, e); }
	}

	/** The floor tiles: the one tile image at path (first and cut are not needed for it). */
	public static Image[] loadFloor(String path, int first, boolean cut)
	{
		try { return new Image[] { Image.load(path + ".png") }; }
		catch (IOException e) { return null; }
	}

	/** Sets the view size within the map and the camera limits it gives. */
	public void resize(int w, int h)
	{
		vx = Math.min(w, tag);
		vy = Math.min(h, height);
		// targetVx and speed hold the largest camera x and y: a 640 px map in a 240 px view gives
		// 400.
		targetVx = tag - vx;
		speed = height - vy;
	}

	/**
	 * Moves the camera (type, targetVy) to x, y within the map, part of the way when smooth, and
	 * works out the window of cells to draw.
	 */
	public void scrollTo(int x, int y, boolean smooth, boolean force)
	{
		x = App.clamp(x, 0, targetVx);
		y = App.clamp(y, 0, height - vy);
		if (smooth)
		{
			// type and targetVy hold the camera; a smooth move goes at most 8 px a call.
			x = App.approach(type, x, 8);
			y = App.approach(targetVy, y, 8);
		}
		if (!force && x == type && y == targetVy) return;
		type = x;
		targetVy = y;
		// drawStart is the first visible cell and drawX, drawY the offset of its partial tile: x
		// 37 gives column 2 and drawX -5.
		drawStart = (y >> 4) * this.x + (x >> 4);
		drawX = -(x & 15);
		drawY = -(y & 15);
		// One column more covers a partial tile, but never more than the cells left in the row.
		drawCols = Math.min(this.x - (x >> 4), (vx >> 4) + 1);
		drawRows = Math.min(this.y - (y >> 4), (vy >> 4) + 1);
		rowSkip = this.x - drawCols;
	}

	/** Counts the seconds of play (15 ticks) against the stage's par time, which the bonus reads. */
	public void update()
	{
		final GameScreen screen = App.gameScreen;
		// Counts once every 15 frames while in play and stops at the par time.
		if (screen.inPlay && screen.scrollPos < totalLength && App.frameCount % 15 == 0) screen.scrollPos++;
	}

	/**
	 * Moves an 8.8 box (x0, y0, x1, y1) by vx, vy. The map's sides are walls (bits 1 left, 2
	 * right), its top a ceiling (4); platforms stop a fall from above (8) unless fall through is
	 * set, and so does the bottom of the map.
	 */
	public int collide(int[] box, int vx, int vy, boolean fallThrough)
	{
		int bits = 0;
		if (box[0] + vx < 0)
		{
			vx = -box[0];
			bits |= 1;
		}
		else if (box[2] + vx > tag << 8)
		{
			vx = (tag << 8) - box[2];
			bits |= 2;
		}
		box[0] += vx;
		box[2] += vx;
		// Only the top of the map stops upward motion; platforms let a rise pass from below.
		if (vy < 0 && box[1] + vy < 0)
		{
			vy = -box[1];
			bits |= 4;
		}
		else if (vy > 0)
		{
			final int from = box[3], to = box[3] + vy;
			// Starts at the first 16 px row top at or below the box bottom (4096 is 16 << 8): 5000
			// rounds to 8192. Every row top the move crosses is tested, so a fast fall can't skip
			// a platform.
			for (int top = (from + 4095 >> 12) << 12; top <= to; top += 4096)
			{
				// The bottom of the map stops a fall even when falling through.
				if (top >= height << 8 || !fallThrough && platformAt(box[0], box[2], top))
				{
					vy = top - from;
					bits |= 8;
					break;
				}
			}
		}
		box[1] += vy;
		box[3] += vy;
		return bits;
	}

	/** Whether a platform lies under any part of x0..x1 on the row whose top is at top (8.8). */
	private boolean platformAt(int x0, int x1, int top)
	{
		final int row = top >> 12;
		// Rows below the map count as platform.
		if (row >= y) return true;
		// x1 - 1 >> 12 keeps a box ending exactly on a tile edge from reaching into the next tile.
		for (int col = Math.max(0, x0 >> 12); col <= Math.min(x - 1, x1 - 1 >> 12); col++)
		{
			if (overlay[row * x + col] != -1) return true;
		}
		return false;
	}

	// --- Group ---

	/**
	 * Puts animation anim of set into slot (-1: the first free one) at pixel x, y and returns the
	 * slot, or -1 when the group is full. Flags bit 0 mirrors it; n 0 hides it.
	 */
	public short spawn(Sprite set, int slot, int anim, int x, int y, int flags, int tag, int n)
	{
		if (slot < 0)
		{
			for (slot = 0; slot < this.x && children[slot].kind != 0; slot++) { }
			if (slot == this.x) return -1;
		}
		final Sprite s = children[slot];
		// Given in pixels, stored in 8.8.
		s.x = x << 8;
		s.y = y << 8;
		s.vx = s.vy = 0;
		attach(slot, set, anim, flags, tag, n);
		return (short)slot;
	}

	/** Puts a single frame of a sheet, with no animation, into slot. */
	public void spawnPart(Sprite sheet, int slot, int frame, int x, int y, int flags, int tag)
	{
		final Sprite s = children[slot];
		s.kind = 2;
		s.data = sheet;
		s.frameData = null;
		s.frameIndex = (short)frame;
		s.frame = sheet.frames[frame];
		s.x = x << 8;
		s.y = y << 8;
		s.vx = s.vy = s.anim = s.shiftY = 0;
		s.flags = flags;
		s.facing = flags & 1;
		s.tag = tag;
		s.visible = true;
	}

	/** Gives the sprite in slot another animation, keeping its place and velocity. */
	public void attach(int slot, Sprite set, int anim, int flags, int tag, int n)
	{
		final Sprite s = children[slot];
		s.kind = 2;
		s.flags = flags;
		s.facing = flags & 1;
		s.tag = tag;
		s.visible = n != 0;
		s.play(set, anim);
	}

	/** Sets the velocity of the sprite in slot. */
	public void setVelocity(int slot, int vx, int vy)
	{
		if (slot < 0) return;
		children[slot].vx = vx;
		children[slot].vy = vy;
	}

	public void remove(int slot)
	{
		children[slot].kind = 0;
	}

	public void reset()
	{
		for (int i = 0; i < x; i++) children[i].kind = 0;
	}

	/** Moves each live sprite by its velocity and plays its animation. */
	public void updateAll()
	{
		for (int i = 0; i < x; i++)
		{
			final Sprite s = children[i];
			// Kind 2 marks a live sprite.
			if (s.kind != 2) continue;
			s.x += s.vx;
			s.y += s.vy;
			// health is the pose and speed the ticks left in it; time 0 holds the pose
			if (s.frameData != null && s.speed > 0 && --s.speed == 0)
			{
				// Each pose takes four entries, so health steps by 4 and wraps to the first pose.
				if ((s.health += 4) >= s.frameData.length) s.health = 0;
				s.pose();
			}
		}
	}

	private void play(Sprite set, int id)
	{
		final int k = set.indexOf(id);
		data = set.data;
		type = id;
		health = 0;
		// An id the set lacks leaves frameIndex -1, which drawFrame draws as nothing.
		frameData = k < 0 ? null : set.children[k].frameData;
		if (frameData == null)
		{
			frameIndex = -1;
			frame = null;
			return;
		}
		pose();
	}

	private void pose()
	{
		frameIndex = frameData[health];
		// A frame of -1 in the data shows nothing for that pose; a mirrored sprite negates the
		// pose's x offset.
		frame = frameIndex < 0 ? null : data.frames[frameIndex];
		anim = (flags & 1) != 0 ? -frameData[health + 1] : frameData[health + 1];
		shiftY = frameData[health + 2];
		// A negative time ends the sprite and frees its slot; time 0 holds the pose, since
		// updateAll counts down only from above 0.
		if ((speed = frameData[health + 3]) < 0) kind = 0;
	}

	// --- Actor ---

	/**
	 * Makes this an actor of type id with a body in group at slot (-1: the first free one).
	 */
	public Sprite setup(int id, Sprite group, int slot)
	{
		final Sprite set = loadSet(id);
		type = id;
		parent = group;
		// From here x holds the body's slot in group.
		x = group.spawn(set, slot, 10, 0, 0, 0, 0, 1);
		body = group.children[x];
		// y is cleared along with the rest; it holds the actor's flag bits.
		y = flags = tag = kind = targetVx = targetVy = vy = 0;
		moveTicks = hitTicks = attackTicks = dropTicks = 0;
		launched = false;
		anim = 10;
		facing = 1;
		owner = 0;
		speed = SPEEDS[id];
		// projectiles and the freed companion never count as enemies left
		health = id == 3 ? 100 : id == 2 || id == 4 ? 0 : 1;
		// a jumper's jump strength
		vx = id == 5 ? 2560 : 0;
		if (centers[id] == null)
		{
			final short[] b = body.frame != null && body.frame.hitBoxes != null ? body.frame.hitBoxes[0] : null;
			// With no box in the frame, the body is 12 px wide and 16 px tall, standing on the
			// position.
			centers[id] = b == null ? new int[] { -6 << 8, -16 << 8, 6 << 8, 0 } : new int[] { b[0] << 8, b[1] << 8, b[2] << 8, b[3] << 8 };
		}
		return this;
	}

	/** Places the body at an 8.8 position (its bottom centre). */
	public void setPos(int x, int y)
	{
		body.x = x;
		body.y = y;
	}

	/**
	 * Plays animation id (-1 keeps the one playing) facing dir (0 right, 1 left, -1 keeps it).
	 * An animation the set lacks is not played; frame is not used.
	 */
	public void setAnim(int id, int dir, int frame)
	{
		if (dir >= 0 && dir != body.facing)
		{
			body.facing = dir;
			// Bit 0 of the body's flags mirrors it, so dir 1 sets it.
			body.flags = body.flags & ~1 | dir;
		}
		final Sprite set = loadSet(type);
		// walking and standing don't cut an attack short
		if (attackTicks > 0 && id < 30) return;
		// An id the set lacks leaves anim unchanged.
		if (id >= 0 && id != anim && set.indexOf(id) >= 0)
		{
			anim = id;
			body.play(set, id);
		}
	}

	/** Jumps with upward speed v. */
	public void jump(int v)
	{
		vy = -v;
		facing = 1;
		attackTicks = 0;
		setAnim(30, -1, 0);
	}

	/** Attacks: the attack animation's frames carry the box that hits. */
	public void attack()
	{
		attackTicks = 8;
		setAnim(50, -1, 0);
	}

	/** Drops through the platform underfoot. */
	public void dropThrough()
	{
		dropTicks = 2;
		facing = 1;
		setAnim(40, -1, 0);
	}

	/** Whether the actor stands on a platform above the bottom row. */
	public boolean canDropThrough(Sprite map)
	{
		// On the actor, facing 0 means standing on ground; its direction is body.facing. The
		// bottom row can't be dropped through.
		return facing == 0 && (body.y >> 8) < map.height - 16;
	}

	public boolean isAlive()
	{
		// A knocked actor (moveTicks not 0) doesn't count as alive.
		return type != -1 && health != 0 && moveTicks == 0;
	}

	/** Returns 1 when facing right and -1 when facing left. */
	public int getDirection()
	{
		return body.facing == 0 ? 1 : -1;
	}

	/** Walks in direction dir (1 right, -1 left) at the actor's speed. */
	public void setDir(int dir)
	{
		// speed is in 8.8 per tick.
		targetVx = dir * speed;
		setAnim(20, dir < 0 ? 1 : 0, 0);
	}

	public void turn(int dir)
	{
		setAnim(-1, dir, 0);
	}

	/**
	 * Knocks the actor: it flies at vx, vy for time ticks and cannot act. Then it dies if its
	 * health is 0, or recovers.
	 */
	public void knock(int vx, int vy, int time)
	{
		targetVx = vx;
		this.vy = vy;
		facing = 1;
		launched = false;
		attackTicks = 0;
		if (type != 4) setAnim(100, -1, 0);
		// the player can't be hit again while knocked, and a while after
		if (type == 0) setHit((byte)1, time + 24);
		// A time of 0 ends the knock at once.
		if ((moveTicks = time) == 0) endKnock();
	}

	/** Throws the actor: it flies at vx, vy until it lands, then acts as usual. */
	public void launch(int vx, int vy)
	{
		targetVx = vx;
		this.vy = vy;
		facing = 1;
		launched = true;
		setAnim(30, vx < 0 ? 1 : 0, 0);
	}

	/** Kind 1 leaves the actor unhurt, blinking, for time ticks. */
	public void setHit(byte kind, int time)
	{
		this.kind = kind;
		hitTicks = time;
	}

	/** Removes the actor with an effect. */
	public void kill()
	{
		if (type == -1) return;
		App.gameScreen.spawnEffectAt(this, 100);
		remove();
	}

	/** Destroys a shooter for 500 points. */
	public void explode()
	{
		GameScreen.score += 500;
		App.gameScreen.spawnEffectAt(this, 101);
		remove();
	}

	/** Restores the player when the hook comes back. */
	public void revive()
	{
		health = 1;
		kind = 0;
		hitTicks = 0;
		body.visible = true;
	}

	/**
	 * Picks a new behaviour for an enemy when its think time runs out: flags 1 or 2 walk (2 turns
	 * back once when blocked), a flyer (10) chases the player once it has come near (y bit 4).
	 * Nothing changes while it flies knocked or thrown.
	 */
	public void init(Sprite map, int dir)
	{
		// knocked or thrown, it keeps its flight
		if (moveTicks != 0 || launched) return;
		switch (type)
		{
			case 1:
			case 2:
			case 4:
				tag = 1000;
				break;
			case 3:
				flags = 0;
				tag = 60;
				turn(App.gameScreen.enemies[0].body.x < body.x ? 1 : 0);
				break;
			case 10:
				// dx is in pixels; once set, bit 4 of y stays until setup or remove clears y.
				final int dx = App.gameScreen.enemies[0].body.x - body.x >> 8;
				if (Math.abs(dx) < 120) y |= 4;
				flags = (y & 4) != 0 ? 1 : 0;
				tag = App.randRange(20, 60);
				break;
			default:
				flags = 1 + App.randInt(2);
				tag = App.randRange(30, 90);
				// dir -1 picks a random direction.
				setDir(dir != -1 ? dir : App.randInt(2) == 0 ? 1 : -1);
				break;
		}
	}

	/**
	 * Walks by vx on the ground: 1 when a wall blocks it, 2 when it would walk off its platform
	 * (with edges), else it moves and 0.
	 */
	public int step(Sprite map, int vx, boolean edges)
	{
		final int[] b = box();
		final int from = b[0];
		// collide moves the box sideways only here, so only its wall bits matter.
		if ((map.collide(b, vx, 0, false) & 3) != 0) return 1;
		// Tests a 1 px (256 in 8.8) strip at the leading edge, at foot height.
		if (edges && !map.platformAt(vx > 0 ? b[2] - 256 : b[0], vx > 0 ? b[2] : b[0] + 256, b[3]))
			return 2;
		// The body moves only by the distance the box actually travelled.
		body.x += b[0] - from;
		return 0;
	}

	/** The body box in 8.8 world coordinates. */
	private int[] box()
	{
		final int[] c = centers[type];
		return new int[] { body.x + c[0], body.y + c[1], body.x + c[2], body.y + c[3] };
	}

	/**
	 * One tick of the actor: blinking, the carried hook, falling and moving against the map, knock
	 * flights, and the kinds that move by themselves (player, companion, flyer).
	 */
	public void act(Sprite map)
	{
		if (type == -1) return;
		final GameScreen screen = App.gameScreen;
		if (hitTicks > 0)
		{
			// Blinks two ticks on, two off, and is shown again when the count reaches 0.
			body.visible = --hitTicks == 0 || (hitTicks & 2) == 0;
			if (hitTicks == 0) kind = 0;
		}
		if ((y & 8) != 0)
		{
			// Bit 8 of y means the actor carries the hook, kept at the top of its body box.
			final Sprite hook = screen.sprites[2].children[screen.hookIndex];
			hook.x = body.x;
			hook.y = body.y + centers[type][1];
		}
		if (type == 0 && health == 0 && moveTicks == 0)
		{
			// a lethal hit that came with no knock
			if (body.kind == 2) endKnock();
			return;
		}
		if (type == 10 && moveTicks == 0)
		{
			final int[] b = box();
			final int fromX = b[0], fromY = b[1];
			// A flyer ignores gravity and passes through platforms.
			map.collide(b, targetVx, targetVy, true);
			body.x += b[0] - fromX;
			body.y += b[1] - fromY;
			return;
		}
		// targetVy is a vertical speed used once, then cleared.
		if (targetVy != 0)
		{
			vy = targetVy;
			targetVy = 0;
		}
		if (type == 1) follow(screen.enemies[0]);
		// grounded walkers are moved by step
		final boolean walking = facing == 0 && moveTicks == 0 && type > 1;
		// The fall is capped at 3840, 15 px a tick.
		if ((vy += GRAVITY) > 3840) vy = 3840;
		final int[] b = box();
		final int fromX = b[0], fromY = b[1], fall = vy;
		// While dropTicks lasts, the fall passes through platforms.
		final int bits = map.collide(b, walking ? 0 : targetVx, vy, dropTicks > 0);
		if (dropTicks > 0) dropTicks--;
		body.x += b[0] - fromX;
		body.y += b[1] - fromY;
		if ((bits & 0xc) != 0) vy = 0;
		// A knocked actor bounces off walls.
		if ((bits & 3) != 0 && moveTicks != 0) targetVx = -targetVx;
		// Gravity makes vy positive every tick, so a grounded actor lands again each tick.
		final boolean landed = (bits & 8) != 0 && fall > 0;
		if (moveTicks != 0)
		{
			if (health == 0 && type > 1 && type != 4) hitShooter(screen);
			if (type == 4 && landed)
			{
				vanish(screen);
				return;
			}
			if (--moveTicks == 0) endKnock();
			return;
		}
		if (landed && facing != 0)
		{
			facing = 0;
			if (launched)
			{
				launched = false;
				targetVx = 0;
				tag = 0;
			}
			if (attackTicks == 0) setAnim(type > 1 || targetVx == 0 ? 10 : 20, -1, 0);
		}
		else if (!landed)
		{
			facing = 1;
		}
		if (attackTicks > 0)
		{
			// After an attack: the fall pose in the air, else standing or walking.
			if (--attackTicks == 0) setAnim(facing != 0 ? 35 : targetVx == 0 ? 10 : 20, -1, 0);
		}
		else if (facing != 0 && anim != 40 && anim != 100)
		{
			setAnim(vy < 0 ? 30 : 35, -1, 0);
		}
	}

	/** The companion walks after the player and jumps up after it now and then. */
	private void follow(Sprite player)
	{
		final int dx = player.body.x - body.x >> 8;
		// Within 24 px of the player the companion stands still.
		targetVx = Math.abs(dx) > 24 ? (dx > 0 ? speed : -speed) : 0;
		if (facing == 0)
		{
			setAnim(targetVx == 0 ? 10 : 20, targetVx == 0 ? -1 : dx > 0 ? 0 : 1, 0);
			// When the player is over 32 px higher, a jump comes with a 1 in 16 chance each tick.
			if (player.body.y < body.y - (32 << 8) && App.randInt(16) == 0) jump(3328);
		}
	}

	/** A knocked enemy that strikes a shooter takes a third of its health and is spent. */
	private void hitShooter(GameScreen screen)
	{
		// Slot 0 is the player, so only slots 1 to 15 are searched.
		for (int i = 1; i < 16; i++)
		{
			final Sprite e = screen.enemies[i];
			if (e != null && e.type == 3 && e.health > 1)
			{
				final int[] a = box(), b = e.box();
				// Overlap is inclusive: boxes that only touch count as a hit.
				if (a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1])
				{
					// Never below 1: from 100 a shooter goes to 67, 34, then 1, after which it
					// can't be hit this way.
					e.health = Math.max(1, e.health - 33);
					// act decrements moveTicks right after this, so the knock ends this same tick.
					moveTicks = 1;
					return;
				}
			}
		}
	}

	/** The end of a knock flight: death for 100 points, the freed companion leaves, else recovery. */
	private void endKnock()
	{
		final GameScreen screen = App.gameScreen;
		if (type == 0)
		{
			if (health != 0)
			{
				setAnim(10, -1, 0);
				return;
			}
			// A respawn is set only while lives remain.
			if (--screen.lives > 0) screen.respawnTimer = 32;
			parent.remove(x);
		}
		else if (type == 2 || type == 4)
		{
			vanish(screen);
		}
		else if (health == 0)
		{
			GameScreen.score += 100;
			kill();
		}
		else
		{
			tag = 0;
			setAnim(10, -1, 0);
		}
	}

	/** Removes the actor quietly; a spent shot arms its shooter's next one. */
	private void vanish(GameScreen screen)
	{
		// owner is -3 or the slot of a shooter (type 3) that is still there.
		if (type == 4 && (owner == -3 || owner >= 0 && screen.enemies[owner].type == 3)) GameScreen.addProjectile(owner);
		remove();
	}

	/** Frees the actor's slot and body, dropping the hook it carries. */
	private void remove()
	{
		if ((y & 8) != 0)
		{
			final Sprite hook = App.gameScreen.sprites[2].children[App.gameScreen.hookIndex];
			hook.tag &= ~0x800000;
			// The hook is let go and thrown up at 8 px a tick.
			hook.vy = -2048;
		}
		// y is cleared only after the hook check above has read its flag.
		y = 0;
		type = -1;
		parent.remove(x);
	}

	// --- Shared ---

	/** Scales v to the length speed, keeping its direction. */
	public static void moveVec(int[] v, int speed)
	{
		// Squares are taken as doubles so they can't overflow int: (3, 4) with speed 10 becomes
		// (6, 8).
		final long length = (long)Math.sqrt((double)v[0] * v[0] + (double)v[1] * v[1]);
		if (length == 0) return;
		// The long product keeps v * speed from overflowing before the division.
		v[0] = (int)(v[0] * (long)speed / length);
		v[1] = (int)(v[1] * (long)speed / length);
	}

	/** Box i of set of a sprite's frame in pixel world coordinates, mirrored with the sprite. */
	public static void hitBox(Sprite s, int set, int i, short[] out)
	{
		final short[] b = s.frame.hitBoxes[set];
		final int px = s.x >> 8, py = s.y >> 8;
		// A mirrored box swaps and negates its x edges: -2 to 6 at px 100 becomes 94 to 102.
		if ((s.flags & 1) != 0)
		{
			out[0] = (short)(px - b[i + 2]);
			out[2] = (short)(px - b[i]);
		}
		else
		{
			out[0] = (short)(px + b[i]);
			out[2] = (short)(px + b[i + 2]);
		}
		out[1] = (short)(py + b[i + 1]);
		out[3] = (short)(py + b[i + 3]);
	}

	/** The animation set of actor type id, read from /set<id>.a over the actor sheet, cached. */
	public static Sprite loadSet(int id)
	{
		// Each type's set is read once and kept until releaseCaches.
		if (sets[id] == null)
		{
			try
			{
				// The actor sheet is loaded the first time any set needs it.
				if (actorSheet == null) initCaches();
				sets[id] = new Sprite().loadAnim("/set" + id + ".a", actorSheet);
			}
			catch (IOException e) { throw new IllegalStateException("Set missing: " + id, e); }
		}
		return sets[id];
	}

	public static void initCaches()
	{
		try { actorSheet = new Sprite((short)0).loadSheet("/actors.s"); }
		catch (IOException e) { throw new IllegalStateException("Actor sheet missing", e); }
	}

	public static void releaseCaches()
	{
		for (int i = 0; i < sets.length; i++) sets[i] = null;
	}

	public static void releaseAll()
	{
		releaseCaches();
		actorSheet = null;
		// Clearing centers makes setup work out each type's body box again.
		for (int i = 0; i < centers.length; i++) centers[i] = null;
	}
}
