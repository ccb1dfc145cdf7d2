/*
 * Runs three kinds of screen in one Scene subclass, chosen by mode: the no-argument constructor
 * gives the front end (mode -1: language list, sound prompt, splash, title, menus, episode list,
 * text pages), the byte constructor gives gameplay (mode 1), and the private constructor leaves
 * mode 0 for a scripted cutscene. Every Scene callback branches on mode, so many fields mean
 * different things per mode. Gameplay steps the static gameState each update (3 load art, 4 build
 * level, 6 banner, 7 play, 8 stage clear, 10 game over), and drawGame renders from it. Static
 * episode, stageIndex and score carry the menu's choice into play.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.Image;

public final class GameScreen extends Scene {
	/**
	 * Reused per mode: the highlighted row of the current front-end menu; in a cutscene 1 waiting,
	 * 2 a panel sliding in, 3 actors moving; in play the jump budget that updatePlayer copies into
	 * itemCount (set to 2 when a level is built).
	 */
	private byte phase;
	private Sprite spriteSheet;
	private Sprite animSet;
	private String[] langTexts;
	/**
	 * Front end: highlighted language row. Cutscene: index into langTexts of the shown caption, -1
	 * for none. Play: the player's current pickup action from setPlayerAction (0, 10, 11 or 13).
	 */
	private byte subState;
	/**
	 * Front end: which screen update and draw handle (0 to 10). Cutscene: caption placement, where
	 * 0 puts the box at the panel top. Play: with action 13, a counter that triggers one extra
	 * player step per tick.
	 */
	private byte screenId;
	/**
	 * Vertical scroll of a text page, or the horizontal position of a cutscene caption inside its
	 * box.
	 */
	private int textOffset;
	/**
	 * Play: index in sprites[1] of the boss body part. Cutscene: pixel width of the current
	 * caption.
	 */
	private short playerIndex;
	/**
	 * Front end: maps a menu slot number (0 to 15) to its row in menuItems, with slot 4 mapped to
	 * -1. Cutscene: frame ids of the panels shown so far, in order.
	 */
	private byte[] menuIndexes;
	/**
	 * Front end: the list scroll that eases toward targetY. Cutscene: number of panels shown.
	 * Play: compared with level.totalLength for the stage bonus.
	 */
	public int scrollPos;
	private int offsetX;
	private int offsetY;
	/**
	 * Front end: blink ticks after a confirm press. Cutscene: width of the current panel, used as
	 * its clip. Boss with orbiting parts: current orbit radius.
	 */
	private int timer;
	/**
	 * Splash delay on screen 6, height of the current cutscene panel, or the 8.8 fixed-point y of
	 * the falling game-over image.
	 */
	private int countdown;
	/**
	 * Slide targets of the current cutscene panel; in the menu targetY is the scroll goal; in play
	 * targetX is the orbit radius goal and targetY the idle timer.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Cutscene actors, five ints per slot: state (0 hidden, 1 shown, 2 leaving), x, y, frame, and
	 * index into animSet.children; 25 ints give five slots.
	 */
	private int[] animEntries;
	/**
	 * Cutscene bytecode run by updateCutscene: 1 frame shows the next panel, 2 ticks waits (0
	 * waits for a key), 3 text placement ticks shows a caption, 4 or 6 slot actor places an actor,
	 * 5 slot hides it, 7 slot sends it back and hides it, 8 clears the caption.
	 */
	private static short[] introScript = { 1, 0, 3, 0, 0, 48, 3, 1, 0, 48, 8, 6, 1, 20, 2, 1, 3, 2, 1, 32, 8, 6, 0,
			10, 6, 2, 30, 2, 1, 3, 3, 0, 48, 3, 4, 1, 48, 3, 5, 0, 48, 8, 7, 0, 7, 1, 7, 2, 2, 16, 3, 7, 0, 48, 2, 16,
			6, 0, 100, 2, 16, 6, 1, 101, 2, 16, 6, 2, 102, 2, 8, 6, 3, 103, 2, 4, 6, 4, 104, 2, 48, 7, 0, 7, 1, 7, 2,
			7, 3, 7, 4, 2, 16, 1, 1, 2, 64, 1, 2, 3, 9, 1, 48 };
	/**
	 * Same bytecode, played after the last stage of the last episode.
	 */
	private static short[] endingScript = { 1, 0, 3, 0, 1, 48, 1, 1, 2, 32, 3, 1, 0, 48, 8, 2, 16, 3, 2, 1, 32, 8, 2,
			32, 6, 0, 100, 2, 32, 6, 1, 101, 2, 16, 6, 2, 102, 2, 16 };
	/**
	 * Boss: ticks until the script resumes. Cutscene: the script read position. Menu drawing: y of
	 * the first row.
	 */
	private int waitTicks;
	/**
	 * Cutscene wait: positive counts down, -1 waits for a key, 0 runs the next command. Boss:
	 * ticks between shots. Title: slide-in distance of the side images.
	 */
	private int delay;
	private short[] script;
	/**
	 * Scene set when a cutscene ends or back is pressed.
	 */
	private Scene returnScreen;
	private Sprite font;
	/**
	 * -1 front end, 1 gameplay, 0 (left by the private constructor) cutscene.
	 */
	private int mode;
	private Image titleImage;
	private Image titleBgImage;
	private Image topImage;
	private Image bottomImage;
	private String[] menuItems;
	/**
	 * Front end: menuItems row of the first visible menu entry. Play: number of top-of-level
	 * shooters queued at level start.
	 */
	public byte startIndex;
	/**
	 * Number of rows in the current menu; in play the jumps left, refilled from phase.
	 */
	private byte itemCount;
	private String[] itemLabels;
	private Image yesImage;
	private Image noImage;
	/**
	 * Play: a jump request set by onKey and consumed by updatePlayer. Text page: whether the page
	 * scrolls by itself.
	 */
	private boolean transitionActive;
	/**
	 * Text page: scroll speed, lowest offset and highest offset. Boss: scrollLimit is the orbit
	 * step in degrees per tick, and scrollStart the speed given to moves by script op 2.
	 */
	private int scrollVel;
	private int scrollLimit;
	private int scrollStart;
	/**
	 * Lives in play (at most 9 through pickups); on a text page, the screen id to go back to.
	 */
	public byte lives;
	/**
	 * Front end: draw the soft-key labels. Play: whether keys reach the player.
	 */
	private boolean hasLabels;
	/**
	 * Front-end soft-key labels; in play, the two lines of the sliding message.
	 */
	private String leftLabel;
	private String centerLabel;
	private String rightLabel;
	private static byte gameState;
	/**
	 * Step inside the stage-clear and game-over sequences.
	 */
	private static byte stage;
	public Sprite[] sprites;
	/**
	 * Slot count of each of the five sprite groups.
	 */
	private static int[] spriteCounts = { 32, 32, 16, 5, 10 };
	/**
	 * Zero-based, shared with the menu and the pause menu.
	 */
	public static int episode;
	public static int stageIndex;
	/**
	 * The episode-stage label drawn on the HUD; its first and last characters are set each frame.
	 */
	private char[] levelLabelChars;
	public static int score;
	private Sprite level;
	/**
	 * Actor slots: 0 is the player, 1 to 15 enemies and shots; a slot whose type is -1 is free for
	 * spawnSprite.
	 */
	public Sprite[] enemies;
	public boolean inPlay;
	/**
	 * Per bossType an x,y pair (index bossType*2) from the boss body to its minion; x is mirrored
	 * when the boss turns.
	 */
	private static short[] bossOffsets = { 0, 0, -14, -31, -12, -80, 0, 0 };
	/**
	 * Per bossType four values (index bossType*4): min and max x offset, min and max y offset of
	 * the random blasts around a dying boss.
	 */
	private static int[] explosionRanges = { 0, 0, 0, 0, -35, 35, -30, 30, -20, 20, -80, 20, -20, 20, -50, 30 };
	private Sprite bossSprite;
	private Sprite bossAnim;
	/**
	 * 0 means no boss; after level setup the low nibble is the boss kind and a nonzero high nibble
	 * sets bossHasMinion.
	 */
	public byte bossType;
	private boolean bossHasMinion;
	/**
	 * 0 to 100; reaching 0 starts the death fall.
	 */
	private byte bossHealth;
	public byte bossAnimId;
	/**
	 * 1 idle, 2 lobbed shots, 3 three-way fan.
	 */
	private byte attackMode;
	/**
	 * Boss script labels (op 4 stores, ops 5 and 10 jump) and loop counters (op 9 sets, op 10
	 * counts down), five of each.
	 */
	private static short[] labelTargets = new short[5];
	private static short[] loopCounters = new short[5];
	/**
	 * Read position in the boss script, and whether updateBossAI may read more commands this tick.
	 */
	private short scriptPos;
	private boolean scriptRunning;
	/**
	 * Lets one melee hit damage the boss per attack press; updatePlayer sets it and the hit clears
	 * it.
	 */
	private boolean bossTaunted;
	private static int[] orbitRadii = { 80, 160 };
	/**
	 * Boss bytecode, one per episode, chosen by episode in updateBossAI.
	 */
	private static byte[] bossScriptOne = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 11, 1, 8, 1, 12, 2, 1, 11, 1, 8, 1, 12, 5, 1 };
	private static byte[] bossScriptTwo = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 8, 3, 3, 5, 2, 3, 11, 1, 8, 2, 12, 8, 2, 2, 2,
			8, 1, 3, 3, 2, 1, 5, 1 };
	private static byte[] bossScriptThree = { 7, 1, 1, 11, 4, 4, 1, 3, 3, 2, 2, 2, 1, 5, 1 };
	private static byte[] bossScriptFour = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 2, 3, 8, 2, 2, 2, 8, 2, 3, 6, 101, 1, 100, 10,
			2, 6, 2, 2, 101, 0, 100, 5, 8, 2, 3, 3, 2, 3, 8, 2, 3, 6, 2, 4, 8, 2, 3, 3, 2, 5, 2, 6, 2, 4, 8, 2, 2, 6, 8,
			2, 3, 6, 101, 1, 100, 10, 2, 2, 2, 6, 101, 0, 100, 5, 8, 2, 3, 3, 2, 4, 8, 2, 3, 6, 2, 3, 8, 2, 3, 3, 2, 1,
			5, 1 };
	private static byte[] bossScriptFive = { 7, 1, 1, 4, 1, 3, 3, 2, 2, 11, 1, 8, 3, 12, 2, 1, 8, 1, 3, 2, 13, 2, 2,
			2, 14, 3, 3, 8, 1, 2, 1, 2, 3, 13, 1, 8, 5, 14, 5, 1 };
	private static byte[][] bossScripts = { bossScriptOne, bossScriptTwo, bossScriptThree, bossScriptFour,
			bossScriptFive };
	private int[] tmpPos;
	private static short[] hitBoxA = new short[4];
	private static short[] hitBoxB = new short[4];
	/**
	 * Pixel widths of the digits 0 to 9, measured once on the first HUD draw.
	 */
	private static byte[] digitWidths = null;
	/**
	 * Set on the first game draw so the next update resizes the level view.
	 */
	private boolean viewportDirty;
	/**
	 * Margins that center a level smaller than the view.
	 */
	private int offsetXPix;
	private int offsetYPix;
	/**
	 * Player start position in 8.8 fixed point, used by prepareHookTurn.
	 */
	public int camX;
	public int camY;
	/**
	 * When it counts down to 0 the player is rebuilt with a brief hit flash.
	 */
	public int respawnTimer;
	/**
	 * Five pairs of (ticks left, owner): owner is an enemy slot or a negative code for shots from
	 * the top of the level.
	 */
	private static byte[] projectileSlots = new byte[10];
	/**
	 * Row and camera state used to slide from one stage to the next without a cut; see
	 * prepareScrollBuffer and scrollLevel.
	 */
	private int bufferSize;
	private int levelRows;
	private int savedRows;
	private int savedCamX;
	private int savedCamY;
	private int targetCamX;
	private int targetCamY;
	private boolean scrolling;
	private int stageTimer;
	/**
	 * Percent bonus still to be added, 10 points per unit.
	 */
	private int bonusCounter;
	/**
	 * Frames of screen shake left, and the random offset limit per axis.
	 */
	private static byte shakeTimer = 0;
	private static byte shakeX;
	private static byte shakeY;
	/**
	 * Slot in sprites[2] of the item spawned when the player is first hit.
	 */
	public int hookIndex;
	private static int[] tmpPoints = new int[4];
	/**
	 * Message phase: 1 slide in, 2 hold, 3 slide out.
	 */
	private byte boxState;
	private int msgCenterY;
	private int msgX;
	private int msgEndX;
	private int msgDelay;
	private int msgDistance;
	/**
	 * Pause menu: highlighted row, row count, widest label, total height and selected level cell
	 * (episode*5 + stage).
	 */
	private int menuIndex;
	private int menuCount;
	private int menuMaxWidth;
	private int menuHeight;
	private int selectedCell;

	// cutscene player: panels and texts come from path + ".s", ".a" and ".txt"
	private GameScreen(String path, short[] script, Scene returnScreen) {
		try {
			this.spriteSheet = new Sprite((short) 0).loadSheet(path + ".s");
			this.animSet = new Sprite().loadAnim(path + ".a", this.spriteSheet);
			this.langTexts = App.readText(App.basePath + path + ".txt", (Sprite) null, 0);
		} catch (IOException e) {
			// missing cutscene assets leave the fields unset
		}
		// mode stays 0 here, so every Scene callback takes the cutscene branch.
		this.script = script;
		this.returnScreen = returnScreen;
	}

	/**
	 * Each animation entry in frameData takes four ints: frame id at +0, x at +1, y at +2; frameX
	 * and frameY read the position of entry index.
	 */
	private static int frameX(Sprite sprite, int index) {
		return sprite.frameData[(index << 2) + 1];
	}

	private static int frameY(Sprite sprite, int index) {
		return sprite.frameData[(index << 2) + 2];
	}

	/**
	 * Front end starting at screen 0, which the first draw moves to 1 and the next update turns
	 * into the language list.
	 */
	public GameScreen() {
		this.mode = -1;
		this.screenId = 0;
		this.phase = 0;
		this.subState = 0;
	}

	/**
	 * Loads what the current screenId draws: screens 2 and 6 return early, screen 7 goes on to the
	 * title art, and screens 8 and up also load the menu sheet and texts. Any exception ends
	 * loading silently.
	 */
	private void loadScreenAssets() {
		System.gc();

		try {
			switch (this.screenId) {
			case 2:
				this.langTexts = App.readText("/lang", (Sprite) null, 0);
				return;
			case 6:
				this.topImage = GameLoop.instance.loadImage("/develop");
				this.bottomImage = GameLoop.instance.loadImage("/anyplays");
				return;
			case 7:
				this.topImage = GameLoop.instance.loadImage("/amy");
				this.bottomImage = GameLoop.instance.loadImage("/gato");
				break;
			default:
				break;
			}

			if (this.screenId >= 7) {
				// title screen images
				this.titleImage = GameLoop.instance.loadImage("/title");
				this.titleBgImage = GameLoop.instance.loadImage("/title_bg");
			}

			if (this.screenId >= 8) {
				this.itemLabels = new String[30]; // item labels
				this.spriteSheet = new Sprite((short) 0).loadSheet("/menu.s");
				this.menuItems = App.readText(App.basePath + "/menu.txt", (Sprite) null, 0);
				if (this.menuIndexes == null) {
					this.menuIndexes = new byte[16];
				}

				// Slot i below 4 gets row i, slot 4 gets -1, slot i above 4 gets row i - 1. At
				// slot 4 the arraycopy shifts menuItems rows 5 to 15 down by one, so the text of
				// row 4 is dropped and each later slot still finds its own text.
				byte count = 0;

				for (int i = 0; i < 16; ++i) {
					if (i != 4) {
						this.menuIndexes[i] = count++;
					} else {
						// slot 4 has no menu entry
						this.menuIndexes[i] = -1;
						System.arraycopy(this.menuItems, count + 1, this.menuItems, count, 16 - count - 1);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Frees what loadScreenAssets loaded for the current screenId, so it must run before screenId
	 * changes. Screen 8 falls through into 10 to also free the menu sheet and texts.
	 */
	private void unloadScreenAssets() {
		switch (this.screenId) {
		case 2:
			App.releaseText(this.langTexts);
			break;
		case 6:
			this.bottomImage = null;
			this.topImage = null;
			break;
		case 7:
			this.bottomImage = null;
			this.topImage = null;
			break;
		case 8:
			App.releaseText(this.itemLabels);
			this.itemLabels = null;
		case 10:
			this.spriteSheet.release();
			this.spriteSheet = null;
			this.menuIndexes = null;
			App.releaseText(this.menuItems);
			this.menuItems = null;
			break;
		default:
			break;
		}
		System.gc();
	}

	private void drawTitle(Graphics gfx) {
		gfx.setColor(0);
		gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
		gfx.drawImage(this.titleBgImage, App.centerX, App.screenHeight, 33);
		gfx.drawImage(this.titleImage, App.centerX, 0, 17);
	}

	/**
	 * Shows slots top to bottom as the current menu, with slot selected highlighted. Example
	 * layoutMenu(0, 5, 2): startIndex is row 0, itemCount is menuIndexes[5] + 1 = 5 because slot 4
	 * has no row, and phase is 2. Clearing the labels makes buildMenuLabels rebuild them.
	 */
	private void layoutMenu(int top, int bottom, int selected) {
		this.startIndex = this.menuIndexes[top];
		this.itemCount = (byte) (this.menuIndexes[bottom] - this.menuIndexes[top] + 1);
		this.phase = (byte) (this.menuIndexes[selected] - this.startIndex);
		this.waitTicks = Integer.MAX_VALUE;
		// Rows are 40 px apart and squeezed to fit the viewport. Example: offsetY 191, five rows,
		// phase 2 gives 2*40 - 2*((191 - 28) / 4) = 80 - 80 = 0.
		this.targetY = this.scrollPos = this.phase * 40 - this.phase * ((this.offsetY - 28) / (this.itemCount - 1));
		this.clearMenuItems();
	}

	private void clearMenuItems() {
		for (int i = 29; i >= 0; --i) {
			this.itemLabels[i] = null;
		}

	}

	/**
	 * Fills only null entries of itemLabels, so nulling one label after a setting change rebuilds
	 * just that row. On screen 8 the music, volume and sound-effect rows get their current value
	 * appended from menuItems rows 17 to 23; on screen 9 one label per unlocked episode is built.
	 */
	private void buildMenuLabels() {
		switch (this.screenId) {
		case 8:
			for (int i = 0; i < this.itemCount; ++i) {
				if (this.itemLabels[i] == null) {
					int index = this.startIndex + i;
					String label = this.menuItems[index];
					StringBuffer buffer;
					String suffix;
					if (index == this.menuIndexes[7]) { // music mode
						label = new StringBuffer().append(label).append(' ').toString();
						switch (App.musicMode) {
						case 0:
							buffer = new StringBuffer().append(label);
							suffix = this.menuItems[18];
							label = buffer.append(suffix).toString();
							break;
						case 1:
							buffer = new StringBuffer().append(label);
							suffix = this.menuItems[22];
							label = buffer.append(suffix).toString();
							break;
						case 2:
							label = new StringBuffer().append(label).append(this.menuItems[23]).toString();
							break;
						default:
							break;
						}
					} else if (index == this.menuIndexes[8]) { // music volume
						label = new StringBuffer().append(label).append(' ').toString();
						switch (App.volumeLevel) {
						case 0:
							buffer = new StringBuffer().append(label);
							suffix = this.menuItems[18];
							label = buffer.append(suffix).toString();
							break;
						case 20:
							buffer = new StringBuffer().append(label);
							suffix = this.menuItems[19];
							label = buffer.append(suffix).toString();
							break;
						case 55:
							buffer = new StringBuffer().append(label);
							suffix = this.menuItems[20];
							label = buffer.append(suffix).toString();
							break;
						case 100:
							label = new StringBuffer().append(label).append(this.menuItems[21]).toString();
							break;
						default:
							break;
						}
					} else if (index == this.menuIndexes[9]) {
						label = new StringBuffer().append(label).append(' ').toString();
						label = new StringBuffer().append(label).append(App.sfxOn ? this.menuItems[17] : this.menuItems[18]).toString();
					}

					this.itemLabels[i] = label;
				}
			}
			return;
		case 9:
			if (this.itemLabels[0] == null) {
				// One label per unlocked episode, numbered from 1. unlockedEpisodes 0 gives a single
				// entry.
				for (int i = 0; i <= App.unlockedEpisodes; ++i) {
					this.itemLabels[i] = new StringBuffer().append(App.strings[12]).append(" ").append(i + 1).toString();
				}
			}
			break;
		default:
			break;
		}
	}

	// UI functions
	private void openTextPage(String header, String path, boolean scrollable, byte menuIndex) {
		// Wraps the text to the screen width minus 4; closing the page returns to screen 8.
		System.gc();
		this.showText(App.readText(App.basePath + path, this.font, App.screenWidth - 4), scrollable, (byte) 8);
	}

	/**
	 * Switches to screen 10 with lines as the page; lives holds the screen to return to. An auto
	 * page starts below the view and runs until its last line has passed the top; otherwise a page
	 * taller than the viewport scrolls between scrollLimit and 0, and a shorter one is centered.
	 */
	private void showText(String[] lines, boolean autoScroll, byte returnScreenId) {
		this.screenId = 10;
		this.transitionActive = autoScroll;
		this.lives = returnScreenId;
		App.clearTextLines();
		App.initTextPage(this.font, lines, App.screenWidth, this.offsetY);
		GameLoop.instance.keyState = 0;
		if (this.transitionActive) {
			// Auto-scroll starts at textHeight and ends once the whole text has moved past the
			// top, which is -(line count × line height).
			this.scrollLimit = -(App.textLineCount * this.font.x);
			this.scrollVel = Math.min(1, this.font.x >> 3);
			this.textOffset = this.scrollStart = App.textHeight;
			return;
		}

		// Example: 10 lines of 16 px in a 191 px viewport give -(160 - 191) = 31, not negative, so
		// the page is centered with textOffset (191 - 160) >> 1 = 15.
		this.scrollLimit = -(App.textLineCount * this.font.x - this.offsetY);
		if (this.scrollLimit < 0) {
			this.scrollVel = 0;
			this.scrollStart = 0;
			this.textOffset = 0;
			return;
		}

		this.scrollStart = 0;
		this.scrollLimit = 0;
		this.textOffset = this.offsetY - App.textLineCount * this.font.x >> 1;
	}

	/**
	 * hasLabels turns on when either side label is given, and the center label is always cleared.
	 * drawLabels compares with the literal "" by identity to draw an icon instead of text.
	 */
	private void setSoftLabels(String left, String center, String right) {
		this.leftLabel = left;
		this.centerLabel = null;
		this.rightLabel = right;
		this.hasLabels = left != null || right != null;
	}

	// ===== Boss / gameplay fight logic =====
	private static void setSpriteFrame(Sprite sprite, int index) {
		// Sets the frame index and its frame from the animation data together, so the two never
		// disagree.
		sprite.frameIndex = (short) index;
		sprite.frame = sprite.data.frames[index];
	}

	/**
	 * Builds the boss from bossAnim at the level center: parts are spawned into sprites[1] in
	 * order until one with frame 100 or more, and the part with frame 10 is the body whose slot
	 * goes into playerIndex. Except for kind 3 a set-2 minion is spawned just before the body,
	 * which later code reads at playerIndex - 1. The script then starts at position 0 with one
	 * immediate step.
	 */
	private void initBossFight() {
		if (bossType == 0) return;

		sprites[1].reset();

		int cx = level.tag >> 1;
		int cy = level.height >> 1;

		// Kind 2 with a minion gets seven orbiting parts in slots 0 to 6, radius starting and
		// aimed at 80, angle 0, stepping 5 degrees per tick.
		if (bossType == 2 && bossHasMinion) {
			targetX = 80;
			timer = 80;
			this.offsetY = 0;
			this.scrollLimit = 5;
			for (int i = 0; i < 7; i++) {
				sprites[1].spawnPart(bossSprite, i, 4, 0, 0, 0, -4);
				setSpriteFrame(sprites[1].children[i], i);
			}
			orbitBossParts();
		}

		Sprite[] parts = bossAnim.children;
		for (int i = 0; i < parts.length && parts[i].frameIndex < 100; i++) {
			if (parts[i].frameIndex == 10) {
				if (bossType != 3)
					sprites[1].spawn(Sprite.loadSet(2), -1, 500, cx + bossOffsets[bossType << 1],
							cy + bossOffsets[(bossType << 1) + 1], 0, -2, 1);
				playerIndex = sprites[1].spawn(bossAnim, -1, parts[i].frameIndex, cx, cy, 0, -2, 1);
			} else {
				sprites[1].spawn(bossAnim, -1, parts[i].frameIndex, cx, cy, 0, -2, 1);
			}
		}

		attackMode = 1;
		waitTicks = 16;
		scriptPos = 0;
		scriptRunning = true;
		bossHealth = 100;
		bossTaunted = true;
		updateBossAI();
	}

	private void clearSpriteStates() {
		Sprite[] parts = sprites[1].children;
		for (int i = 0; i < parts.length; i++) {
			Sprite sprite = parts[i];
			parts[i].vy = 0;
			sprite.vx = 0;
		}
	}

	/**
	 * While health stays above 0 the hit only flashes (effect 100, and anim 501 on the minion). At
	 * 0 the boss stops attacking and falls at 2 px right and 3 px down per tick (8.8 fixed point),
	 * every remaining actor is exploded or killed, and the minion is swapped for a type-2 enemy
	 * knocked away. Thrown enemies deal 10 and melee 5, so from 100 that is 10 or 20 hits.
	 */
	private void damageBoss(int amount) {
		Sprite boss = sprites[1].children[playerIndex];
		if ((bossHealth -= amount) > 0) {
			if (bossType != 3)
				sprites[1].attach(playerIndex - 1, Sprite.loadSet(2), 501, boss.facing, -2, 1);
			sprites[1].spawn(bossAnim, -1, 100, boss.x >> 8, boss.y >> 8, boss.facing, -2, 1);
			return;
		}

		attackMode = 1;
		clearSpriteStates();
		boss.vx = 512;
		boss.vy = 768;
		bossHealth = 0;

		for (int i = 1; i < 16; i++) {
			Sprite enemy;
			if ((enemy = enemies[i]) != null && enemy.type != -1) {
				if (enemy.type > 1) {
					spawnEffectAt(enemy, 100);
					enemy.type = -1;
					enemy.parent.remove(enemy.x);
				} else {
					enemy.kill();
				}
			}
		}

		sprites[1].spawn(bossAnim, -1, 101, boss.x >> 8, boss.y >> 8, boss.facing, -2, 1);
		if (bossType != 3) {
			Sprite minion = sprites[1].children[playerIndex - 1];
			int idx = spawnSprite((short) 2, minion.x, minion.y);
			enemies[idx].knock(1280, -2560, 32);
			sprites[1].remove(playerIndex - 1);
		}
	}

	/**
	 * Moves the boss to (x, y) in 8.8 fixed point by shifting every active part of sprites[1] by
	 * the body's offset, so the parts keep their layout.
	 */
	private void moveAttachedTo(int x, int y) {
		Sprite boss = sprites[1].children[playerIndex];
		int dx = x - boss.x;
		int dy = y - boss.y;

		Sprite[] parts = sprites[1].children;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].kind == 2) {
				parts[i].x += dx;
				parts[i].y += dy;
			}
		}

	}

	/**
	 * Places the seven orbit parts on an ellipse around the body: radius timer eases toward
	 * targetX by 2 per tick, base angle offsetY advances by scrollLimit degrees and wraps at 360,
	 * and parts are 51 degrees apart. sinTable[angle + 90] serves as cosine, and y is halved to
	 * flatten the ring.
	 */
	private void orbitBossParts() {
		if (!bossHasMinion) return;
		Sprite group = sprites[1];
		Sprite boss = group.children[playerIndex];

		timer = App.approach(timer, targetX, 2);

		if ((this.offsetY += this.scrollLimit) >= 360) this.offsetY -= 360;

		int angle = this.offsetY;
		for (int i = 6; i >= 0; i--) {
			Sprite part = group.children[i];
			int dx = timer * App.sinTable[angle + 90] >> 8;
			int dy = timer * App.sinTable[angle] >> 8;
			part.x = boss.x + (dx << 8);
			part.y = boss.y - (dy / 2 << 8);
			// Depth frame from height: dy equal to the radius gives 4 + 2 = 6, dy 0 gives 4, dy
			// equal to minus the radius gives 2.
			setSpriteFrame(part, 4 + dy * 5 / 2 / timer);
			angle += 51;
			if (angle >= 360) angle -= 360;
		}
	}

	/**
	 * Runs the episode's boss script, then moves the whole boss group with the body's velocity,
	 * turns it when it crosses the level middle, handles the death fall and fires attacks.
	 * Commands are read while scriptRunning; ops 2 and 8 stop reading until waitTicks counts down,
	 * and op 1 ends this tick but reading goes on next tick.
	 */
	private void updateBossAI() {
		if (bossType == 0) return;
		Sprite[] childs;
		Sprite bossPart = (childs = sprites[1].children)[playerIndex];

		if (bossHealth != 0) {
			byte[] script = bossScripts[episode];
			while (scriptRunning) {
				byte op;
				switch (op = script[scriptPos++]) {
				case 2:
				case 7: {
					// Ops 2 and 7 name a marker: Sprite.spriteIndexes gives a cell index in a grid
					// level.x cells wide, and the target is that 16 px cell's center in 8.8.
					// Example: index 37 with level.x 20 is column 17, row 1, so x = (17*16 + 8) <<
					// 8 and y = (16 + 8) << 8.
					int targetIndex = Sprite.spriteIndexes[script[scriptPos++]];
					int targetPos0 = (targetIndex % level.x << 4) + 8 << 8;
					int targetPos1 = (targetIndex / level.x << 4) + 8 << 8;
					if (op == 2) {
						int diffPos0 = targetPos0 - bossPart.x;
						int diffPos1 = targetPos1 - bossPart.y;
						tmpPos[0] = diffPos0;
						tmpPos[1] = diffPos1;
						// Op 2 glides: the offset is scaled to speed scrollStart, and the wait is
						// the travel time along the longer axis.
						Sprite.moveVec(tmpPos, scrollStart);
						bossPart.vx = tmpPos[0];
						bossPart.vy = tmpPos[1];
						if (Math.abs(diffPos0) > Math.abs(diffPos1)) {
							waitTicks = diffPos0 / bossPart.vx;
						} else {
							waitTicks = diffPos1 / bossPart.vy;
						}
						scriptRunning = false;
						break;
					}
					moveAttachedTo(targetPos0, targetPos1);
					break;
				}
				case 3:
					// Speed for op 2 moves, given in whole pixels and shifted to 8.8.
					scrollStart = script[scriptPos++] << 8;
					break;
				case 4:
					// The label points just after its operand, so a jump resumes at the next
					// command.
					labelTargets[script[scriptPos++]] = scriptPos;
					break;
				case 5:
					// The operand is not skipped because scriptPos is replaced by the label.
					scriptPos = labelTargets[script[scriptPos]];
					break;
				case 8:
					clearSpriteStates();
					waitTicks = script[scriptPos++] << 4;
					scriptRunning = false;
					break;
				case 9:
					loopCounters[script[scriptPos++]] = (short) script[scriptPos++];
					break;
				case 10: {
					byte idx = script[scriptPos++];
					byte label = script[scriptPos++];
					// The counter is tested before it is decremented, so a counter set to n by op
					// 9 jumps back n times and the loop body runs n + 1 times.
					if (loopCounters[idx]-- != 0) {
						scriptPos = labelTargets[label];
					}
					break;
				}
				case 11:
				case 13:
					offsetX = 0;
					// Attack period is the operand times 16 ticks; offsetX is the tick counter
					// toward it.
					delay = script[scriptPos++] << 4;
					attackMode = op == 11 ? (byte) 2 : (byte) 3;
					break;
				case 12:
				case 14:
					attackMode = 1;
					break;
				case 100:
					scrollLimit = script[scriptPos++];
					break;
				case 101:
					targetX = orbitRadii[script[scriptPos++]];
					break;
				default:
					break;
				}
				if (op == 1) {
					break;
				}
			}

			int facingRight;
			// level.tag << 7 is half the level width in 8.8; crossing it flips every part, and the
			// minion moves to the mirrored bossOffsets position beside the body.
			if ((facingRight = bossPart.x > level.tag << 7 ? 1 : 0) != bossPart.facing) {
				for (int i = 0; i < childs.length; i++) {
					childs[i].flags ^= 1;
					childs[i].facing ^= 1;
					if (i == playerIndex) {
						if (facingRight == 0) {
							childs[i - 1].x = bossPart.x + (bossOffsets[bossType << 1] << 8);
						} else {
							childs[i - 1].x = bossPart.x - (bossOffsets[bossType << 1] << 8);
						}

						childs[i - 1].y = bossPart.y + (bossOffsets[(bossType << 1) + 1] << 8);
					}
				}
			}

			// Counts down the move or pause set by op 2 or 8; reaching 0 lets the script run again
			// on the next call.
			if (waitTicks != 0 && --waitTicks == 0)
				scriptRunning = true;
		}

		if (bossHealth == 0) {
			// Dying: on about half the ticks a blast appears at a random offset from
			// explosionRanges, the horizontal speed flips sign each tick so the fall wobbles, and
			// once the body is 40 px below the level bottom the boss is removed and bossType
			// returns to 0.
			if (App.randInt(2) == 0) {
				int i = bossType << 2;
				int effectX = (bossPart.x >> 8) + App.randRange(explosionRanges[i], explosionRanges[i + 1]);
				int effectY = (bossPart.y >> 8) + App.randRange(explosionRanges[i + 2], explosionRanges[i + 3]);
				int effectType = App.randRange(100, 101);
				sprites[4].spawn(animSet, -1, effectType, effectX, effectY, 0, 0, 1);
			}

			bossPart.vx = -bossPart.vx;
			if (bossPart.y >> 8 > level.height + 40) {
				bossType = 0;
				sprites[1].reset();
			}
		}

		// Every part copies the body's velocity so the group moves as one.
		for (int i = 0; i < childs.length; i++) {
			childs[i].vx = bossPart.vx;
			childs[i].vy = bossPart.vy;
		}

		if (bossType == 2) {
			orbitBossParts();
		}

		// offsetX counts from 0 to delay and fires on 0, so shots come every delay + 1 ticks,
		// aimed toward the level middle. Mode 2 lobs one shot (a type-11 enemy for kind 1 with a
		// minion) at 5 to 10 px sideways and 15 to 20 px up per tick; mode 3 fires three shots of
		// speed 5 px at 0, 20 and 340 degrees.
		if (attackMode == 2 || attackMode == 3) {
			if (offsetX == 0) {
				int direction = bossPart.x > level.tag << 7 ? -1 : 1;
				if (attackMode == 2) {
					int velX = direction * App.randRange(1280, 2560);
					int velY = App.randRange(3840, 5120);
					if (bossType == 1 && bossHasMinion) {
						int idx;
						if ((idx = spawnSprite((short) 11, bossPart.x, bossPart.y)) != -1) {
							enemies[idx].launch(velX, -velY);
						}
					} else {
						spawnProjectile(-2, bossPart.x, bossPart.y, velX, -velY);
					}
				} else {
					Sprite group = sprites[0];
					short shot = group.spawn(bossAnim, -1, 200, bossPart.x >> 8, bossPart.y >> 8, bossPart.flags, -3, 1);
					group.setVelocity(shot, direction * 1280, 0);
					group.setVelocity(group.spawn(bossAnim, -1, 200, bossPart.x >> 8, bossPart.y >> 8, bossPart.flags, -3, 1),
							direction * (1280 * App.cos(20)) >> 8, -(1280 * App.sin(20)) >> 8);
					group.setVelocity(group.spawn(bossAnim, -1, 200, bossPart.x >> 8, bossPart.y >> 8, bossPart.flags, -3, 1),
							direction * (1280 * App.cos(340)) >> 8, -(1280 * App.sin(340)) >> 8);
				}
			}

			if (this.offsetX++ == this.delay) this.offsetX = 0;
		}

	}

	/**
	 * Gameplay screen; gameState 0 makes the first draw move to state 2, which the next update
	 * turns into a level load.
	 */
	public GameScreen(byte flag) {
		this.mode = 1;
		this.levelLabelChars = new char[] { '0', '-', '0' };
		this.tmpPos = new int[2];
		this.camX = 0;
		this.camY = 0;
		gameState = 0;
	}

	/**
	 * Called when the scene is shown. Gameplay resets lives to 3 and score to 0, and a game that
	 * already ran returns to state 2 so the level is rebuilt. A cutscene restarts its script from
	 * the start with no caption. The front end restores the menu layout for screens 8 and up,
	 * using phase as the selection.
	 */
	public final boolean isReady() {
		if (this.mode == 1) {
			if (gameState != 0) {
				gameState = 2;
			}

			if (App.musicMode == 1) {
				App.playMusic("/game.mid", -1);
			}

			App.drawInit = false;
			this.lives = 3;
			score = 0;
			return true;
		} else if (this.mode != -1) {
			this.scrollPos = 0;
			this.waitTicks = 0;
			this.delay = 0;
			this.subState = -1;
			this.phase = 1;
			App.playMusic("/menu.mid", -1);
			return true;
		} else {
			if (this.screenId > 3) {
				App.playMusic("/menu.mid", -1);
			}

			if (this.screenId >= 8) {
				this.layoutMenu(0, 5, this.phase);
			}

			this.hasLabels = false;
			this.setSoftLabels((String) null, (String) null, (String) null);
			this.timer = 0;
			App.drawInit = false;
			return true;
		}
	}

	public final void onHide() {
		if (this.mode == 1) {
			App.stopMusic();
		} else if (this.mode == -1) {
			App.stopMusic();
		} else {
			super.onHide();
		}
	}

	/**
	 * Allocates per mode. Gameplay makes the four 1024-cell level layers (prepareScrollBuffer
	 * relies on that size), pause-menu labels, the game sheet, five sprite groups sized by
	 * spriteCounts and 16 actor slots. The cutscene loads its own font and tables. The front end
	 * loads the two soft-key icons and the current screen's assets.
	 */
	public final void activate() {
		if (this.mode == 1) {
			super.activate();
			System.gc();
			this.level = new Sprite((byte[]) null);
			Sprite level = this.level;
			System.gc();
			level.cells = new byte[1024];
			level.backLayer = new byte[1024];
			level.frontLayer = new byte[1024];
			level.overlay = new byte[1024];
			level.floorImages = Sprite.loadFloor("/floor1", 0, true);
			this.itemLabels = App.readText(App.basePath + "/gmen.txt", (Sprite) null, 0); // pause menu labels
			System.gc();
			this.font = App.font;

			try {
				this.spriteSheet = (new Sprite((short) 0)).loadSheet("/game.s");
				this.animSet = new Sprite().loadAnim("/game.a", this.spriteSheet);
			} catch (Exception e) {
			}

			this.sprites = new Sprite[5];

			for (int i = 0; i < 5; ++i) {
				this.sprites[i] = new Sprite(spriteCounts[i], (byte) 0);
			}

			Sprite.initCaches();
			this.enemies = new Sprite[16];
		} else if (this.mode != -1) {
			this.font = new Sprite("/comic.fnt");
			this.menuIndexes = new byte[16];
			this.animEntries = new int[25];
			super.activate();
		} else {
			super.activate();
			this.font = App.font;
			this.yesImage = GameLoop.instance.loadImage("/si");
			this.noImage = GameLoop.instance.loadImage("/no");
			this.loadScreenAssets();
		}
	}

	/**
	 * Releases what activate and level loading created, per mode; for gameplay each group's
	 * children are cleared up to the group's count (x) before the groups are released.
	 */
	public final void deactivate() {
		if (this.mode == 1) {
			super.deactivate();
			Sprite level = this.level;
			App.releaseImages(level.floorImages);
			level.floorImages = null;
			App.releaseImages(level.images);
			level.images = null;
			level.loadedId = -1;
			level.overlay = null;
			level.frontLayer = null;
			level.backLayer = null;
			level.cells = null;
			this.level = null;
			App.releaseText(this.itemLabels);
			this.itemLabels = null;
			this.animSet.unload();
			this.animSet = null;
			this.spriteSheet.release();
			this.spriteSheet = null;
			this.bottomImage = null;

			for (int i = 0; i < 5; ++i) {
				Sprite sprite;
				if ((sprite = this.sprites[i]).children != null) {
					for (int i1 = 0; i1 < sprite.x; ++i1) {
						sprite.children[i1] = null;
					}

					sprite.children = null;
				}
			}

			App.releaseSprites(this.sprites);
			this.sprites = null;
			Sprite.releaseAll();
			System.gc();
			return;
		}

		if (this.mode != -1) {
			Sprite sprite;
			if ((sprite = this.font).images != null) {
				for (int i = sprite.images.length - 1; i >= 0; --i) {
					sprite.images[i] = null;
				}
				sprite.images = null;
			}

			sprite.image = null;
			sprite.frameData = null;
			sprite.cells = null;
			System.gc();
			this.font = null;
			this.menuIndexes = null;
			this.animEntries = null;
			if (this.spriteSheet != null) {
				this.spriteSheet.release();
				this.spriteSheet = null;
			}

			if (this.animSet != null) {
				this.animSet.unload();
				this.animSet = null;
			}

			App.releaseText(this.langTexts);
			this.langTexts = null;
			super.deactivate();
		} else {
			super.deactivate();
			this.noImage = null;
			this.yesImage = null;
			this.unloadScreenAssets();
		}

	}

	public final void setPaused(boolean paused) {
		App.setPaused(paused);
	}

	/**
	 * Pause-menu input while menuItems is set: confirm acts on the highlighted row, 0x101 and
	 * 0x202 move the highlight with wrap, 0x4000 closes and saves, and with altKeys 0x404 and
	 * 0x808 change the level cell on row 3. Without a menu, 0x4000 during play opens it with 3
	 * rows, or 4 with altKeys. Returns false only after a level jump, so updateGame loads it in
	 * the same tick.
	 */
	private boolean handleInput() {
		boolean keepGoing = true;
		short keys = GameLoop.instance.keyState;
		if (this.menuItems != null) {
			if ((keys & 0x3010) != 0) {
				switch (this.menuIndex) {
				case 0: // continue
					closeMenu();
					break;
				case 1: // music volume
					// Volume cycles 0, 20, 55, 100, then back to 0.
					switch (App.volumeLevel) {
					case 0:
						App.volumeLevel = 20;
						break;
					case 20:
						App.volumeLevel = 55;
						break;
					case 55:
						App.volumeLevel = 100;
						break;
					case 100:
						App.volumeLevel = 0;
						break;
					default:
						break;
					}

					// Volume 0 goes through App.stopMusic instead of setting a volume.
					if (App.volumeLevel == 0) {
						App.stopMusic();
						break;
					}

					if (App.musicMode == 1) {
						App.playMusic("/game.mid", -1);
					}

					if (App.musicPlayer != null) {
						GameLoop.setVolume(App.musicPlayer, App.volumeLevel);
					}
					break;
				case 2: // quit to title
					closeMenu();
					App.saveProgress();
					GameLoop.instance.setScene(App.titleScene);
					break;
				case 3: // level select
					closeMenu();
					// Example: cell 13 is episode 2, stage 3 (zero-based), shown as 3-4 by
					// drawMenu.
					episode = this.selectedCell / 5;
					stageIndex = this.selectedCell % 5;
					scrolling = false;
					gameState = 3;
					keepGoing = false;
					break;
				default:
					break;
				}
			} else if ((keys & 0x101) != 0) {
				if (--this.menuIndex < 0) {
					this.menuIndex = this.menuCount - 1;
				}
			} else if ((keys & 0x202) != 0) {
				if (++this.menuIndex >= this.menuCount) {
					this.menuIndex = 0;
				}
			} else if ((keys & 0x4000) != 0) {
				this.closeMenu();
				App.saveProgress();
			} else if (App.altKeys) {
				if ((keys & 0x404) != 0) {
					switch (this.menuIndex) {
					case 3:
						if (--this.selectedCell < 0) {
							this.selectedCell = 24;
						}
						break;
					default:
						break;
					}
				} else if ((keys & 0x808) != 0) {
					switch (this.menuIndex) {
					case 3:
						if (++this.selectedCell > 24) {
							this.selectedCell = 0;
						}
						break;
					default:
						break;
					}
				}
			}

			GameLoop.instance.keyState = 0;
		} else if ((keys & 0x4000) != 0 && gameState == 7) {
			showMenu(this.itemLabels, !App.altKeys ? 3 : 4);
			GameLoop.instance.keyState = 0;
		}

		return keepGoing;
	}

	/**
	 * Two sprites overlap if any box in set ai of a overlaps any box in set bi of b. Each box
	 * takes 4 shorts and is converted to world coordinates by Sprite.hitBox. Inactive sprites
	 * (kind != 2) and sprites without boxes never overlap.
	 */
	private static boolean spritesOverlap(Sprite a, int ai, Sprite b, int bi) {
		if (a.kind == 2 && b.kind == 2) {
			if (a.frame != null && b.frame != null) {
				if (a.frame.hitBoxes != null && b.frame.hitBoxes != null) {
					short[] boxesA = a.frame.hitBoxes[ai];
					short[] boxesB = b.frame.hitBoxes[bi];
					if (boxesA != null && boxesB != null) {
						for (int offsetA = boxesA.length - 4; offsetA >= 0; offsetA -= 4) {
							Sprite.hitBox(a, ai, offsetA, hitBoxA);

							for (int offsetB = boxesB.length - 4; offsetB >= 0; offsetB -= 4) {
								Sprite.hitBox(b, bi, offsetB, hitBoxB);

								// Boxes hold left, top, right, bottom; boxes whose edges only
								// touch count as overlapping.
								if (hitBoxA[0] <= hitBoxB[2]
										&& hitBoxA[2] >= hitBoxB[0]
										&& hitBoxA[1] <= hitBoxB[3]
										&& hitBoxA[3] >= hitBoxB[1]) {
									return true;
								}
							}
						}

						return false;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Gameplay reacts only while not paused: with the pause menu open it polls input and rebuilds
	 * the menu if altKeys changed, and the keys mapped at 0, 8, 15 and 16 request a jump for
	 * updatePlayer. Cutscenes pass keys to Scene; the front end ignores this call.
	 */
	public final void onKey(int key) {
		if (this.mode == 1) {
			if (!App.paused) {
				if (this.menuItems != null) {
					boolean altKeysBefore = App.altKeys;
					App.pollInput();
					if (altKeysBefore != App.altKeys) {
						this.showMenu(this.itemLabels, !App.altKeys ? 3 : 4);
					}
				}

				int[] keyMap = GameLoop.instance.keyMap;
				if (key == keyMap[0] || key == keyMap[8] ||
						key == keyMap[15] || key == keyMap[16]) {
					this.transitionActive = true;
				}
			}
		} else if (this.mode != -1) {
			super.onKey(key);
		}

	}

	/**
	 * Gameplay returns to the title only from the game-over state; a cutscene returns to its
	 * caller.
	 */
	public final void onReset() {
		if (this.mode == 1) {
			App.drawInit = false;
			if (gameState == 10) {
				GameLoop.instance.setScene(App.titleScene);
			}
		} else if (this.mode == -1) {
			App.drawInit = false;
			if (this.screenId == 10) {
				// leave the text page as if back was pressed
				GameLoop.instance.keyState |= 0x4000;
			}
		} else {
			GameLoop.instance.setScene(this.returnScreen);
		}
	}

	public final void draw(Graphics gfx) {
		if (this.mode == 1) {
			this.drawGame(gfx);
		} else if (this.mode != -1) {
			this.drawCutscene(gfx);
		} else {
			if (!App.drawInit) {
				App.beginDraw(0, 0);
				App.resetView(gfx, 1, 1);
				// The menu viewport runs from y 105 to 24 px above the bottom, so its height is
				// the screen height minus 129.
				this.offsetY = App.screenHeight - 129;
			}

			switch (this.screenId) {
			case 0:
				// Screen 0 waits one draw before update loads the language list.
				this.screenId = 1;
				break;
			case 2: // language menu
				// langTexts holds pairs of display name and folder; the chosen folder becomes
				// App.basePath. With two or fewer lines nothing is drawn, since update picks the
				// only language at once.
				if (this.langTexts.length > 2) {
					gfx.setColor(9275);
					gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
					int langCount = this.langTexts.length >> 1;
					int y = langCount * this.font.x;
					y = App.screenHeight - y >> 1;

					for (int lang = 0; lang < langCount; ++lang) {
						if (lang == this.subState) {
							gfx.setColor(12375223);
							gfx.fillRect(0, y, App.screenWidth, this.font.x);
						}

						this.font.draw(gfx, this.langTexts[lang << 1], App.centerX, y, 1);
						y += this.font.x;
					}
				}
				break;
			case 3:
				gfx.setColor(9275);
				gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
				this.font.draw(gfx, App.strings[10], App.centerX, App.centerY, 17);
				break;
			case 6:
				if (this.bottomImage != null) {
					gfx.setColor(0);
					gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
					gfx.drawImage(this.bottomImage, App.centerX, App.centerY, 3);
					gfx.drawImage(this.topImage, App.centerX, App.centerY >> 1, 3);
				}
				break;
			case 7: // title screen
				if (this.topImage != null) {
					this.drawTitle(gfx);
					// delay shrinks to 0 in update, sliding the two images in from the screen
					// edges.
					gfx.drawImage(this.topImage, App.screenWidth + this.delay, App.screenHeight, 40);
					gfx.drawImage(this.bottomImage, 2 - this.delay, App.screenHeight, 36);
					if ((App.frameCount & 15) > 7) {
						this.font.draw(gfx, App.strings[0], App.centerX, App.screenHeight - 2, 33);
					}
				}
				break;
			case 8:
			case 9: {
				this.drawTitle(gfx);
				this.buildMenuLabels();
				int count = this.screenId == 8 ? this.itemCount : App.unlockedEpisodes + 1;
				// First row y: a list taller than the viewport follows the scroll (120 -
				// scrollPos), a shorter one is centered. Example: 5 rows in a 191 px viewport need
				// 4*40 + 28 = 188, so y = 105 + (191 - 160) / 2 = 120.
				this.waitTicks = (count - 1) * 40 + 28 > this.offsetY
						? 119 - this.scrollPos + 1
						: 105 + (this.offsetY - (count - 1) * 40) / 2;
				gfx.setClip(0, 105, App.screenWidth, this.offsetY);
				int y = this.waitTicks;
				short[] box = this.spriteSheet.frames[0].hitBoxes[0];
				int x = App.centerX + (box[0] + box[2] >> 1);

				for (int i = 0; i < count; ++i) {
					String label = this.itemLabels[i];
					int highlighted = 0;
					// The chosen row blinks during the 8-tick confirm delay while timer is
					// nonzero.
					if ((this.screenId == 8 && i == this.phase || this.screenId == 9 && i == episode)
							&& (this.timer == 0 || (App.frameCount & 3) > 1)) {
						highlighted = 1;
					}

					this.spriteSheet.drawFrame(gfx, highlighted, App.centerX, y, 0);
					this.font.draw(gfx, label, x, y, 17);
					y += 40;
				}

				gfx.setClip(0, 0, App.screenWidth, App.screenHeight);
				break;
			}
			case 10:
				this.drawTitle(gfx);
				this.drawTitle(gfx);
				// A scrollable page passes its offset to drawTextPage as scroll; a centered page
				// shifts its top instead.
				if (this.scrollLimit < 0) {
					App.drawTextPage(gfx, 0, 105, this.textOffset);
				} else {
					App.drawTextPage(gfx, 0, 105 + this.textOffset, 0);
				}

				gfx.setClip(0, 0, App.screenWidth, App.screenHeight);
				break;
			default:
				break;
			}

			this.drawLabels(gfx);
			App.drawFrame(gfx);
			App.drawOverlay(gfx, this.font, 0);
		}

	}

	/**
	 * Draws the cutscene on white: earlier panels stack upward from the current one, 5 px apart,
	 * until off the top; the current panel is clipped to its own size while it slides in; then
	 * actors, the caption box and a blinking hint.
	 */
	private void drawCutscene(Graphics gfx) {
		if (!App.drawInit) {
			App.beginDraw(0, 0);
			App.resetView(gfx, 1, 1);
			gfx.setColor(16777215);
			gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
		}

		int width = App.screenWidth;
		int height = App.screenHeight;
		gfx.setClip(0, 0, width, height);
		gfx.setColor(16777215);
		gfx.fillRect(0, 0, width, height);
		gfx.setClip(0, 0, width, height - 20);
		int last = this.scrollPos - 1;
		Image panel = this.spriteSheet.frames[last].image;
		int k = last - 1;
		int panelY = this.offsetY;
		// earlier panels stacked above the current one
		while (k >= 0 && panelY >= 0) {
			byte frame = this.menuIndexes[k--];
			panelY -= this.spriteSheet.frames[frame].image.getHeight() + 5;
			this.spriteSheet.drawFrame(gfx, frame, this.targetX, panelY, 0);
		}

		// timer and countdown hold the panel's width and height, so the panel and its actors are
		// cut at its edges.
		gfx.clipRect(this.offsetX, this.offsetY, this.timer, this.countdown);
		this.spriteSheet.drawFrame(gfx, this.menuIndexes[last], this.offsetX, this.offsetY, 0);
		for (int i = 0; i < this.animEntries.length; i += 5) {
			if (this.animEntries[i] != 0) {
				this.spriteSheet.drawFrame(gfx, this.animEntries[i + 3], this.offsetX + this.animEntries[i + 1],
						this.offsetY + this.animEntries[i + 2], 0);
			}
		}

		if (this.phase != 2 && this.subState != -1) {
			int boxHeight = this.font.x + 4;
			// The caption box is one line plus 4 px high, at the panel top when screenId is 0 and
			// at its bottom otherwise.
			int boxY = this.screenId == 0 ? this.offsetY : this.offsetY + panel.getHeight() - boxHeight;
			gfx.setColor(16777215);
			gfx.fillRect(this.offsetX, boxY, panel.getWidth(), boxHeight);
			gfx.setColor(0);
			gfx.drawRect(this.offsetX, boxY, panel.getWidth() - 1, boxHeight - 1);
			gfx.drawRect(this.offsetX + 1, boxY + 1, panel.getWidth() - 3, boxHeight - 3);
			this.font.draw(gfx, this.langTexts[this.subState], this.offsetX + this.textOffset, boxY + 1, 0);
		}

		if ((App.frameCount & 15) > 7) {
			gfx.setClip(0, 0, App.screenWidth, App.screenHeight);
			this.font.draw(gfx, App.strings[16], App.screenWidth - 2, App.screenHeight - 2, 34);
		}

		App.drawOverlay(gfx, this.font, 16777215);
	}

	/**
	 * Draws play: background image, margins for small levels, tile layer, floor layer, the five
	 * sprite groups with enemy health bars, then HUD (lives, level label, score, boss bar),
	 * stage-clear banner, game-over image and sliding message. States 0 and 2 draw nothing in the
	 * view, and state 0 becomes 2 here.
	 */
	private void drawGame(Graphics gfx) {
		if (!App.drawInit) {
			App.beginDraw(0, 0);
			App.resetView(gfx, 1, 1);
			gfx.setColor(9275);
			gfx.fillRect(0, 0, App.screenWidth, App.screenHeight);
			this.viewportDirty = true;
		}

		App.resetView(gfx, 2, 2);
		// The shake lasts shakeTimer frames, with a random translation of up to shakeX /
		// shakeY px each frame.
		if (shakeTimer != 0 && --shakeTimer != 0) {
			// screen shake
			gfx.translate(shakeX != 0 ? App.randRange(1, shakeX) : 0, shakeY != 0 ? App.randRange(1, shakeY) : 0);
		}

		switch (gameState) {
		case 0:
			App.drawInit = false;
			gameState = 2;
			return;
		case 2:
			return;
		case 6:
		case 7:
		case 8:
		case 10: {
			gfx.drawImage(this.bottomImage, App.midX, App.midY, 3);
			if (this.offsetXPix != 0 || this.offsetYPix != 0) {
				gfx.setColor(9275);
				gfx.fillRect(0, 0, App.viewWidth, this.offsetYPix);
				gfx.fillRect(0, App.viewHeight - this.offsetYPix, App.viewWidth, this.offsetYPix);
				gfx.fillRect(0, 0, this.offsetXPix, App.viewHeight);
				gfx.fillRect(App.viewWidth - this.offsetXPix, 0, this.offsetXPix, App.viewHeight);
			}

			// background tile layer
			Sprite map = this.level;
			int left = this.offsetXPix;
			int top = this.offsetYPix;
			gfx.setClip(left, top, map.vx, map.vy);
			int cell = map.drawStart;
			int tileY = top + map.drawY;
			// level.drawStart, drawRows, drawCols and rowSkip give the visible window of the cell
			// grid; tiles are 16 px and -1 means empty.
			for (int row = map.drawRows; row != 0; --row) {
				int tileX = left + map.drawX;
				for (int col = map.drawCols; col != 0; --col) {
					byte tile;
					if ((tile = map.cells[cell++]) != -1) {
						gfx.drawImage(map.images[tile], tileX, tileY, 0);
					}
					tileX += 16;
				}
				tileY += 16;
				cell += map.rowSkip;
			}
			gfx.setClip(0, 0, App.viewWidth, App.viewHeight);

			// floor layer, not drawn during boss fights
			if (App.gameScreen.bossType == 0) {
				gfx.setClip(left, top, map.vx, map.vy);
				cell = map.drawStart;
				// Floor tiles sit 10 px higher, so one extra row is drawn to keep the bottom of
				// the view covered.
				tileY = top + map.drawY - 10;
				for (int row = map.drawRows + 1; row != 0; --row) {
					int tileX = left + map.drawX;
					for (int col = map.drawCols; col != 0 && tileY < map.vy; --col) {
						byte tile;
						if ((tile = map.overlay[cell++]) != -1) {
							gfx.drawImage(map.floorImages[tile], tileX, tileY, 0);
						}
						tileX += 16;
					}
					tileY += 16;
					cell += map.rowSkip;
				}
				gfx.setClip(0, 0, App.viewWidth, App.viewHeight);
			}

			for (int i = 0; i < 5; ++i) {
				Sprite group = this.sprites[i];
				// Sprite positions are 8.8 fixed point; level.type and level.targetVy are
				// subtracted as the camera's pixel scroll.
				int baseX = -this.level.type + this.offsetXPix;
				int baseY = -this.level.targetVy + this.offsetYPix;
				if (group.visible) {
					for (int k = 0; k < group.x; ++k) {
						Sprite part;
						if ((part = group.children[k]).kind == 2 && part.visible) {
							int drawX = baseX + (part.x >> 8) + part.anim;
							int drawY = baseY + (part.y >> 8) + part.shiftY;
							part.data.drawFrame(gfx, part.frameIndex, drawX, drawY, part.flags & 3);
						}
					}
				}

				// enemy health bars
				if (i == 0) {
					for (int k = 0; k < 16; ++k) {
						Sprite enemy;
						if ((enemy = this.enemies[k]) != null && enemy.type == 3 && enemy.health > 1) {
							int barX = (enemy.body.x >> 8) - this.level.type + this.offsetXPix - 12;
							int barY = (enemy.body.y >> 8) - this.level.targetVy + this.offsetYPix - 50;
							// Example: health 50 fills 23*50/100 = 11 px yellow and leaves 12 px
							// red.
							int filled = 23 * enemy.health / 100;
							gfx.setColor(0);
							gfx.drawRect(barX, barY, 24, 3);
							gfx.setColor(16776960);
							gfx.fillRect(barX + 1, barY + 1, filled, 2);
							if (filled != 23) {
								gfx.setColor(16711680);
								gfx.fillRect(barX + filled + 1, barY + 1, 23 - filled, 2);
							}
						}
					}
				}
			}

			// undo the shake offset for the HUD
			if (shakeTimer != 0) {
				gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
			}

			this.spriteSheet.drawFrame(gfx, 0, 0, 0, 0);
			this.font.drawChar(gfx, (char) (48 + this.lives), 36, 7, 0);

			// level name, centered
			this.levelLabelChars[0] = (char) (49 + episode);
			this.levelLabelChars[2] = (char) (49 + stageIndex);
			Sprite fnt = this.font;
			char[] chars = this.levelLabelChars;
			int textWidth = 0;
			int k = 0;
			// Width sums each glyph's advance (cells[glyph + 5]) plus letter spacing (flags),
			// without spacing after the last character; a space uses fnt.kind.
			for (int length = chars.length; length != 0; length--) {
				char ch;
				int advance;
				if ((ch = chars[k]) == ' ') {
					advance = fnt.kind;
				} else {
					// frameData maps a char to its glyph record in cells: +0 nonzero marks a
					// composed glyph, +1 and +2 source x and y in the font image, +3 y offset, +4
					// height, +5 width. For a composed glyph +1 is the base char, +2 the accent
					// char, +3 and +4 the accent offset.
					short glyph = fnt.frameData[ch];
					advance = length > 1 ? fnt.cells[glyph + 5] + fnt.flags : (int) fnt.cells[glyph + 5];
				}
				textWidth += advance;
				k++;
			}

			int penX = App.midX - (textWidth >> 1);
			int clipX = gfx.getClipX();
			int clipY = gfx.getClipY();
			int clipW = gfx.getClipWidth();
			int clipH = gfx.getClipHeight();
			short composed = 0;
			int screenW = GameLoop.screenWidth();
			k = 0;
			for (int length = chars.length; length != 0; length--) {
				char ch;
				switch (ch = chars[k]) {
				case ' ':
					penX += fnt.kind;
					break;
				default: {
					short glyph = fnt.frameData[ch];
					if (fnt.cells[glyph] == 0) {
						if (penX + fnt.cells[glyph + 5] + fnt.flags >= 0 || penX - (fnt.cells[glyph + 5] + fnt.flags) < screenW) {
							gfx.setClip(clipX, clipY, clipW, clipH);
							// Clips to the glyph's cell and draws the whole font image shifted so
							// only that glyph shows.
							gfx.clipRect(penX, 7 + fnt.cells[glyph + 3], fnt.cells[glyph + 5], fnt.cells[glyph + 4]);
							gfx.drawImage(fnt.image, penX - (fnt.cells[glyph + 1] & 0xff),
									7 + fnt.cells[glyph + 3] - (fnt.cells[glyph + 2] & 0xff), 0);
						}
						penX += fnt.cells[glyph + 5] + fnt.flags;
						break;
					}
					// glyph made of a base glyph and an accent
					if (penX + fnt.cells[composed + 5] + fnt.flags >= 0 || penX - (fnt.cells[glyph + 5] + fnt.flags) < screenW) {
						composed = fnt.frameData[fnt.cells[glyph + 1] & 0xff];
						gfx.setClip(clipX, clipY, clipW, clipH);
						gfx.clipRect(penX, 7 + fnt.cells[composed + 3], fnt.cells[composed + 5], fnt.cells[composed + 4]);
						gfx.drawImage(fnt.image, penX - (fnt.cells[composed + 1] & 0xff),
								7 + (fnt.cells[composed + 3] & 0xff) - (fnt.cells[composed + 2] & 0xff), 0);
						if (fnt.cells[glyph + 2] != 0) {
							short accent = fnt.frameData[fnt.cells[glyph + 2] & 0xff];
							int accentX = penX + fnt.cells[glyph + 3];
							int accentY = 7 + fnt.cells[glyph + 4];
							gfx.setClip(clipX, clipY, clipW, clipH);
							gfx.clipRect(accentX, accentY + fnt.cells[accent + 3], fnt.cells[accent + 5], fnt.cells[accent + 4]);
							gfx.drawImage(fnt.image, accentX - (fnt.cells[accent + 1] & 0xff),
									accentY + fnt.cells[accent + 3] - (fnt.cells[accent + 2] & 0xff), 0);
						}
					}
					penX += fnt.cells[composed + 5] + fnt.flags;
					break;
				}
				}
				k++;
			}
			gfx.setClip(clipX, clipY, clipW, clipH);

			// score, right aligned with at least six digits
			int value = score;
			int digitX = App.viewWidth - 4;
			int digits = 6;
			if (digitWidths == null) {
				digitWidths = new byte[10];
				for (int i = 0; i < 10; i++) {
					digitWidths[i] = (byte) fnt.charWidth((char) (i + 48));
				}
			}

			int scoreClipX = gfx.getClipX();
			int scoreClipY = gfx.getClipY();
			int scoreClipW = gfx.getClipWidth();
			int scoreClipH = gfx.getClipHeight();
			do {
				int digit = value % 10;
				digitX -= digitWidths[digit];
				fnt.drawChar(gfx, (char) (digit + 48), digitX, 7, 0);
				value /= 10;
			} while (--digits > 0 || value != 0);
			gfx.setClip(scoreClipX, scoreClipY, scoreClipW, scoreClipH);

			// boss health bar
			if (this.bossType != 0 && this.bossHealth != 0 && gameState == 7) {
				// A 160 px frame with 156 px of fill at full health, 78 at 50.
				int barX = App.viewWidth - 160 >> 1;
				int filled = this.bossHealth * 156 / 100;
				gfx.setColor(0);
				gfx.drawRect(barX, 30, 159, 9);
				gfx.drawRect(barX + 1, 31, 157, 7);
				gfx.setColor(16776960);
				gfx.fillRect(barX + 2, 32, filled, 6);
			}

			// bonus points banner
			if (gameState == 8 && stage >= 3) {
				// Shown from stage 3 once the percent is known; the prompt blinks at stage 5 while
				// waiting for confirm.
				int half = this.font.x + 4 >> 1;
				gfx.setColor(2441614);
				gfx.fillRect(0, App.midY - half, App.viewWidth, half << 1);
				gfx.setColor(1453402);
				gfx.fillRect(0, App.midY - half, App.viewWidth, 1);
				gfx.fillRect(0, App.midY + half, App.viewWidth, 1);
				this.font.draw(gfx, new StringBuffer().append(App.strings[15]).append(": ").append(this.bonusCounter).append("%").toString(), App.midX, App.midY, 17);
				if (stage == 5 && (App.frameCount & 15) > 7) {
					this.font.draw(gfx, App.strings[0], App.midX, App.viewHeight - 2, 33);
				}
			}

			// game over
			if (gameState == 10 && this.noImage != null) {
				gfx.setColor(0);
				// countdown >> 8 is the image's bottom edge; everything above the image is blacked
				// out.
				gfx.fillRect(0, 0, App.viewWidth, (this.countdown >> 8) - this.noImage.getHeight() + 2);
				gfx.drawImage(this.noImage, App.midX, this.countdown >> 8, 33);
			}

			// message box
			int boxHeight;
			// Box height grows as the text nears the center: (msgDistance - distance from midX) *
			// (line height - 4) / msgDistance, full at the center and 0 at start and end. With a
			// second line the first sits above the center and the second below it, moving the
			// opposite way (viewWidth - msgX).
			if (this.leftLabel != null && (boxHeight = (this.msgDistance - Math.abs(this.msgX - App.midX))
					* (this.font.x - 4) / this.msgDistance) != 0) {
				int boxY = this.msgCenterY - (this.font.x >> 1) - (boxHeight >> 1);
				gfx.setColor(2441614);
				gfx.fillRect(0, boxY, App.viewWidth, boxHeight);
				gfx.setColor(1453402);
				gfx.fillRect(0, boxY, App.viewWidth, 1);
				gfx.fillRect(0, boxY + boxHeight - 1, App.viewWidth, 1);
				this.font.draw(gfx, this.leftLabel, this.msgX,
						this.msgCenterY, 1 | (this.rightLabel != null ? 32 : 16));
				if (this.rightLabel != null) {
					boxY = this.msgCenterY + (this.font.x >> 1) - (boxHeight >> 1);
					gfx.setColor(2441614);
					gfx.fillRect(0, boxY, App.viewWidth, boxHeight);
					gfx.setColor(1453402);
					gfx.fillRect(0, boxY, App.viewWidth, 1);
					gfx.fillRect(0, boxY + boxHeight - 1, App.viewWidth, 1);
					this.font.draw(gfx, this.rightLabel,
							App.viewWidth - this.msgX, this.msgCenterY, 1);
				}
			}
			break;
		}
		default:
			break;
		}

		App.resetView(gfx, 1, 1);
		gfx.drawImage(App.cornerImage, App.screenWidth - 1,
				App.screenHeight - 1, 40);
		this.drawMenu(gfx);
		App.drawOverlay(gfx, this.font, 0);
	}

	/**
	 * Keeps the player's extra parts in sprites[3] on the body in slot 2, with its facing; slot 4
	 * follows only while its frame index is -1.
	 */
	private void syncMinions() {
		Sprite[] children = sprites[3].children;
		Sprite source = children[2];

		for (int j = 4; j >= 0; j--) {
			if (children[j].kind == 2 && (j != 4 || children[j].frameIndex == -1)) {
				children[j].x = source.x;
				children[j].y = source.y;
				children[j].facing = source.facing;
			}
		}
	}

	/**
	 * Recreates the player in enemies[0] from sprites[3] slot 2 at camX, camY and resets the
	 * action. If the player is in the one-hit state (bit 0x10000 of y), enemies stop carrying the
	 * hook (bit 8) and the hook item vanishes with an effect.
	 */
	private void prepareHookTurn() {
		sprites[3].children[1].kind = 1;

		if (enemies[0] == null) {
			enemies[0] = new Sprite((byte) 0);
		}

		Sprite player = enemies[0];
		sprites[3].children[3].kind = 1;

		if ((player.y & 0x10000) != 0) {
			for (int i = 1; i < 16; ++i) {
				if (enemies[i] != null &&
						enemies[i].type != -1 &&
						(enemies[i].y & 8) != 0) {
					enemies[i].y &= ~8;
				}
			}

			spawnEffectOn(sprites[2].children[hookIndex], 110);
			sprites[2].remove(hookIndex);
		}

		player.setup(0, sprites[3], 2);
		enemies[0].setPos(camX, camY);
		setPlayerAction(0);
	}

	/**
	 * Clears the action parts in sprites[3] slots 0 and 4, then stores action in subState: 10 adds
	 * anim 300 in slot 0 and makes hits harmless in checkCollisions, 11 lets attacks spawn anim
	 * 301 in slot 4, 13 starts the extra step per tick in updateGame.
	 */
	private void setPlayerAction(int action) {
		sprites[3].remove(0);
		sprites[3].remove(4);

		switch (subState = (byte) action) {
			case 10:
				sprites[3].spawn(Sprite.loadSet(0), 0, 300, 0, 0, 0, 0, 1);
				return;
			case 13:
				screenId = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Left and right set a target speed of 4 px per tick (1024 in 8.8); a jump request spends one
	 * from itemCount, refilled from phase when facing is 0; 0x202 drops through a platform; 0x1010
	 * attacks. Keys are ignored while hasLabels is false, during banners. Staying in anim 10 for
	 * 64 to 96 ticks plays a random idle anim 200, 210 or 220.
	 */
	private void updatePlayer() {
		Sprite player;
		if ((player = this.enemies[0]).health == 0) {
			return;
		}

		short keys = GameLoop.instance.keyState;
		if (!hasLabels) {
			keys = 0;
			this.transitionActive = false;
		}

		if (!player.isAlive()) {
			return;
		}

		if ((keys & 0x404) != 0) {
			player.targetVx = -1024;

			if (player.facing == 0) {
				player.setAnim(20, 1, 0);
			} else {
				player.setAnim(-1, 1, -1);
			}
		} else if ((keys & 0x808) != 0) {
			player.targetVx = 1024;

			if (player.facing == 0) {
				player.setAnim(20, 0, 0);
			} else {
				player.setAnim(-1, 0, -1);
			}
		} else {
			if (player.facing == 0 && player.targetVx != 0) {
				player.setAnim(10, -1, 0);
			}

			player.targetVx = 0;
		}

		if (player.facing == 0) {
			this.itemCount = (byte) (this.phase - 1);
		}

		if (player.anim == 40
				&& (keys & 0x101) != 0) {
			this.transitionActive = true;
		}

		if (this.transitionActive) {
			if (player.facing == 0) {
				this.itemCount = this.phase;
			}

			if (this.itemCount != 0) {
				player.jump(3328);
				--this.itemCount;
			}

			this.transitionActive = false;
		} else if ((keys & 0x202) != 0 && player.canDropThrough(level)) {
			player.dropThrough();
			GameLoop.instance.keyState &= ~0x202;
		}

		if ((keys & 0x1010) != 0) {
			bossTaunted = true;
			player.attack();

			if (this.subState == 11 && (player.y & 0x10000) == 0) {
				Sprite body = this.enemies[0].body;
				sprites[3].spawn(Sprite.loadSet(0), 4, 301, body.x >> 8, body.y >> 8, body.facing, 0, 1);
			}

			GameLoop.instance.keyState &= ~0x1010;
		}

		if (player.anim == 10) {
			if (--this.targetY != 0) {
				return;
			}

			player.setAnim(200 + 10 * App.randInt(3), -1, -1);
		}

		// Any tick not spent in anim 10 restarts the idle wait.
		this.targetY = App.randRange(64, 96);
	}

	/**
	 * Steps actors in slots 1 to 15: tag 0 re-initialises the actor on the map, otherwise tag
	 * counts down each tick. Type 10 hovers with flags 0 or flies straight at the player with
	 * flags 1. Others with flags 1 or 2 walk via step: a block with flags 2 turns around and sets
	 * flags 1, block code 2 jumps with 1 chance in 10, other blocks re-initialise. Type 5 with
	 * facing 0 keeps jumping.
	 */
	private void updateEnemies() {
		for (int i = 1; i < this.enemies.length; ++i) {
			Sprite e;
			if ((e = this.enemies[i]) != null && e.type != -1) {
				Sprite map = this.level;
				if (e.tag == 0) {
					e.init(map, -1);
				}

				if (e.type == 10 && e.isAlive()) {
					switch (e.flags) {
					case 0:
						e.targetVy = 0;
						e.targetVx = 0;
						break;
					case 1:
						// head for the player
						Sprite.vec[0] = App.gameScreen.enemies[0].body.x - e.body.x;
						Sprite.vec[1] = App.gameScreen.enemies[0].body.y - e.body.y;
						Sprite.moveVec(Sprite.vec, e.speed);
						e.targetVx = Sprite.vec[0];
						e.targetVy = Sprite.vec[1];
						e.setAnim(20, e.targetVx > 0 ? 0 : 1, 0);
						break;
					default:
						break;
					}

					if (e.tag != 0) {
						--e.tag;
					}
				} else if (e.tag != 0) {
					switch (e.flags) {
					case 1:
					case 2:
						if (e.facing == 0 && e.isAlive()) {
							if (e.anim != 20) {
								e.setDir(e.getDirection());
							}

							int blocked;
							if ((blocked = e.step(map, e.targetVx, true)) != 0) {
								if (e.flags == 2) {
									e.setDir(-e.getDirection());
									e.flags = 1;
									break;
								}

								if (blocked == 2) {
									if (App.randInt(10) == 0) {
										e.targetVx = e.targetVx > 0 ? 1024 : -1024;
										e.targetVy = -3328;
										e.setAnim(e.facing == 0 ? 30 : 35, -1, 0);
										e.facing = 1;
									}
									break;
								}

								e.init(map, -1);
							}
						}
						break;
					default:
						break;
					}

					if (e.facing == 0 && e.type == 5 && e.isAlive()) {
						e.jump(e.vx);
					}

					if (e.tag != 0) {
						--e.tag;
					}
				}
			}
		}

	}

	/**
	 * Takes the first free slot from 1 (null or type -1), reusing its object, and stores the slot
	 * in body.tag so a sprite found in a group traces back to its actor (checkCollisions reads it
	 * as owner). Actors right of the level middle face the other way. Returns -1 when all 15 slots
	 * are in use.
	 */
	public final int spawnSprite(short id, int x, int y) {
		int slot = 1;

		while (slot < 16 && this.enemies[slot] != null && this.enemies[slot].type != -1) {
			++slot;
		}

		if (slot < 16) {
			Sprite enemy;
			if ((enemy = this.enemies[slot]) == null) {
				this.enemies[slot] = enemy = new Sprite((byte) 0);
			}

			enemy.setup(id, this.sprites[0], -1).setPos(x, y);
			enemy.body.tag = slot;
			if (x > this.level.tag << 7) {
				enemy.turn(1);
			}
			return slot;
		}
		return -1;
	}

	/**
	 * Spawns effect 100 at the centre of the actor's body; the effect argument is not read.
	 */
	public final void spawnEffectAt(Sprite actor, int effect) {
		int[] offsets = Sprite.centers[actor.type];
		int x = actor.body.x + (offsets[0] + offsets[2] >> 1) >> 8;
		int y = actor.body.y + (offsets[1] + offsets[3] >> 1) >> 8;
		this.sprites[4].spawn(this.animSet, -1, 100, x, y, 0, 0, 1);
	}

	/**
	 * Plays effect at the center of the sprite's first hit box.
	 */
	private void spawnEffectOn(Sprite sprite, int effect) {
		short[] box = sprite.frame.hitBoxes[0];
		int x = (sprite.x >> 8) + (box[0] + box[2] >> 1);
		int y = (sprite.y >> 8) + (box[1] + box[3] >> 1);
		this.sprites[4].spawn(this.animSet, -1, effect, x, y, 0, 0, 1);
	}

	// Projectile methods

	private static void clearProjectiles() {
		for (int i = 9; i >= 0; --i) {
			projectileSlots[i] = 0;
		}
	}

	/**
	 * A shot is actor type 4 with health 0 and its owner kept for collision rules; returns the
	 * slot or -1.
	 */
	private int spawnProjectile(int owner, int x, int y, int vx, int vy) {
		int slot;
		if ((slot = spawnSprite((short) 4, x, y)) != -1) {
			Sprite shot;
			(shot = enemies[slot]).knock(vx, vy, 32);
			shot.health = 0;
			shot.owner = (byte) owner;
		}

		return slot;
	}

	/**
	 * Queues one delayed shot in the first empty pair, firing after 32 to 80 ticks; when all five
	 * pairs are busy the request is dropped.
	 */
	public static void addProjectile(int owner) {
		int slot;
		for (slot = 0; slot < projectileSlots.length
				&& projectileSlots[slot] != 0; slot += 2) {
		}

		if (slot < projectileSlots.length) {
			projectileSlots[slot] = (byte) App.randRange(32, 80);
			projectileSlots[slot + 1] = (byte) owner;
		}
	}

	/**
	 * Counts queued shots down while inPlay; each fires once at 5 to 10 px sideways in a random
	 * direction and 15 to 20 px up. An enemy owner fires from its body only while it is still type
	 * 3; a negative owner fires from the top center of the level.
	 */
	private void updateProjectiles() {
		if (!this.inPlay) {
			return;
		}

		for (int i = 0; i < projectileSlots.length; i += 2) {
			if (projectileSlots[i] != 0 && --projectileSlots[i] == 0) {
				byte slot = projectileSlots[i + 1];
				int vx = App.randRange(1280, 2560);
				int vy = App.randRange(-5120, -3840);

				if (App.randInt(2) == 0) {
					vx = -vx;
				}

				if (slot >= 0) {
					Sprite shooter;
					if ((shooter = this.enemies[slot]).type == 3) {
						this.spawnProjectile(slot, shooter.body.x, shooter.body.y, vx, vy);
					}
				} else {
					this.spawnProjectile(slot, this.level.tag << 8 >> 1, 0, vx, vy);
				}
			}
		}

	}

	private void checkCollisions() {
		// Sprite groups: 0 enemies and shots, 1 boss, 2 items, 3 player parts, 4 effects. The bits
		// of checks choose the tests: 1 hurts the player, 2 lets the player hit, 4 allows pickup.
		// Groups 0 and 1 are only checked during play (state 7).
		Sprite body = enemies[0].body;
		Sprite boss = this.bossType != 0 ? this.sprites[1].children[this.playerIndex] : null;
		if (body.frame.hitBoxes == null) {
			return;
		}

		for (int i = 0; i < 5; ++i) {
			if (i != 1 || this.bossHealth != 0) {
				Sprite[] members = this.sprites[i].children;
				int checks = 0;
				switch (i) {
				case 0:
				case 1:
					if (gameState == 7) {
						checks = 3;
					}
					break;
				case 2:
					checks = 4;
					break;
				default:
					break;
				}

				if (checks != 0) {
					for (int slot = members.length - 1; slot >= 0; --slot) {
						Sprite other;
						if ((other = members[slot]).kind == 2) {
							// In group 0, tag is the owning actor slot from spawnSprite or a
							// negative code: -2 and -4 hurt outright, -3 is a boss shot removed on
							// contact or once 16 px past a level side.
							int owner = other.tag;
							if (i == 0) {
								if (other.tag >= 0) {
									// An actor in anim 100 touching the boss body is used up and
									// deals 10 damage.
									if (this.bossType != 0 && bossHealth != 0 &&
											enemies[owner].anim == 100 && spritesOverlap(other, 0, boss, 0)) {
										spawnEffectOn(other, 100);
										enemies[owner].type = -1;
										this.sprites[0].remove(slot);
										damageBoss(10);
									}
								} else if (other.tag == -3 && (other.x >> 8 < -16 || other.x >> 8 > this.level.tag + 16)) {
									this.sprites[i].remove(slot);
									continue;
								}
							}

							if (other.frame != null && other.frame.hitBoxes != null) {
								// Player hurt: shielded (action 10) only flashes. Otherwise the
								// first hit by a normal enemy sets the one-hit bit 0x10000, marks
								// that enemy as hook carrier (bit 8) and spawns item 150 on it; a
								// second hit, any hit by types 10 and 11, or a negative code sets
								// health 0. Knockback is 8 px and 6 up when alive, double when
								// killed.
								if ((checks & 1) != 0 && enemies[0].kind != 1 && spritesOverlap(body, 0, other, 1)) {
									Sprite player = enemies[0];
									int knockDir = body.x - other.x > 0 ? 1 : -1;
									int knockTicks = 0;
									if (owner >= 0) {
										int type = enemies[owner].type;
										if (this.subState != 10) {
											if ((player.y & 0x10000) == 0 && type != 10 && type != 11) {
												player.y |= 0x10000;
												enemies[owner].y |= 8;
												this.hookIndex = this.spawnItem(enemies[owner].body.x >> 8, enemies[owner].body.y >> 8, 0, 0, 150, 0);
											} else {
												player.health = 0;
											}

											knockTicks = 16;
										}
									} else {
										switch (other.tag) {
										case -4:
										case -2:
											knockTicks = 16;
											player.health = 0;
											break;
										case -3:
											knockTicks = 16;
											this.sprites[4].spawn(this.animSet, -1, 110, (other.x >> 8) + other.anim, (other.y >> 8) + other.shiftY, 0, 0, 1);
											this.sprites[i].remove(slot);
											knockDir = other.vx > 0 ? 1 : -1;
											if (this.subState != 10) {
												player.health = 0;
											}
											break;
										default:
											break;
										}
									}

									if (this.subState != 10) {
										player.knock((player.health != 0 ? 8 : 16) * knockDir << 8, (player.health != 0 ? -6 : -12) << 8, knockTicks);
									} else {
										player.setHit((byte) 1, 32);
									}

									setPlayerAction(0);
									// setPlayerAction can change the body's frame, so the scan
									// stops if it lost its boxes.
									if (body.frame == null || body.frame.hitBoxes == null) {
										return;
									}
								}

								// Player attack: the body's set 1, or the attack part in slot 4,
								// against the other's set 0.
								if ((checks & 2) != 0 && (spritesOverlap(body, 1, other, 0) ||
										spritesOverlap(this.sprites[3].children[4], 1, other, 0))) {
									switch (i) {
									case 0:
										if (owner >= 0 && enemies[owner].health != 0) {
											Sprite enemy;
											switch ((enemy = enemies[owner]).type) {
											case 3:
												// Type 3 explodes only at health 1 and only when the
												// player is not in the one-hit state.
												if (enemy.health == 1
														&& (this.enemies[0].y & 0x10000) == 0) {
													enemy.explode();
												}
												break;
											default: {
												int dir = this.enemies[0].getDirection();
												int jitter = App.randRange(-512, 512);
												// In the one-hit state hits only push enemies 10 px
												// without killing them and make a carrier drop the
												// hook; otherwise they fly 20 px and health goes to
												// 0.
												if ((this.enemies[0].y & 0x10000) != 0 && enemy.type != 10) {
													enemy.knock((dir * 10 << 8) + jitter, jitter - 2048, 32);
													if ((enemy.y & 8) != 0) {
														// drop the hook carried by this enemy
														Sprite hook = this.sprites[2].children[this.hookIndex];
														// Clearing 0x800000 clears bit 0x80 of the item id
														// in the tag, turning 150 into 22: the hook becomes
														// a collectible item that falls in
														// updateThrownObjects and clears the one-hit state
														// when picked up. Near either level edge it is
														// thrown toward the middle, elsewhere against the
														// player's direction.
														hook.tag &= ~0x800000;
														if (hook.x < 8192) {
															dir = -1;
														} else if (hook.x > this.level.tag - 32 << 8) {
															dir = 1;
														}

														hook.vx = -dir << 2 << 8;
														hook.vy = -3072;
														enemy.y &= ~8;
													}
													break;
												}

												enemy.knock((dir * 20 << 8) + jitter, jitter - 3584, 32);
												enemy.health = 0;
												if (enemy.type == 10) {
													enemy.y &= ~4;
												}
												break;
											}
											}
										}
										break;
									case 1:
										// Boss melee needs a -2 part, no one-hit state and
										// bossTaunted, so each attack press deals at most 5.
										if (other.tag == -2
												&& (enemies[0].y & 0x10000) == 0
												&& bossTaunted) {
											damageBoss(5);
											bossTaunted = false;
										}
										break;
									default:
										break;
									}
								}

								int item;
								// Item id is the tag's high bits; ids with bit 0x80 cannot be
								// collected, and unlisted ids score 50.
								if ((checks & 4) != 0
										&& spritesOverlap(body, 0, other, 0)
										&& i == 2
										&& ((item = other.tag >>> 16) & 0x80) == 0) {
									spawnEffectOn(other, 110);
									this.sprites[2].remove(slot);
									switch (item) {
									case 10:
										this.setPlayerAction(10);
										break;
									case 11:
										this.setPlayerAction(11);
										break;
									case 12:
										for (int k = 0; k < 16; ++k) {
											Sprite enemy;
											if ((enemy = enemies[k]) != null &&
													enemy.type >= 5 &&
													enemy.health != 0 &&
													enemy.type != 3 &&
													enemy.type != 10) {
												enemy.knock(0, App.randRange(-3840, -2560), 48);
											}
										}

										shake(5, 0, 4);
										break;
									case 13:
										this.setPlayerAction(13);
										break;
									case 19:
										// Capped at 9 because the HUD draws lives as one digit.
										if (this.lives < 9) {
											++this.lives;
										}
										break;
									case 20:
										score += 200;
										break;
									case 21:
										score += 300;
										break;
									case 22:
										enemies[0].y &= ~0x10000;
										enemies[0].revive();
										break;
									default:
										score += 50;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For a stage slide, copies the current level's x*y cells and overlay to the end of the
	 * 1024-cell buffers before loadLevel overwrites the start; copying from the top down keeps
	 * overlapping source cells intact. Example: a 20 by 10 level moves cells 0 to 199 to 824 to
	 * 1023. The camera and row count are kept for scrollLevel.
	 */
	private void prepareScrollBuffer() {
		if (!this.scrolling) {
			return;
		}
		this.savedCamX = level.type;
		this.savedCamY = level.targetVy;
		this.levelRows = level.y;
		this.bufferSize = level.x * level.y;
		int i = this.bufferSize - 1;

		// keep the old rows at the end of the buffers
		for (int i1 = 1023; i >= 0; --i1) {
			level.cells[i1] = level.cells[i];
			level.overlay[i1] = level.overlay[i];
			--i;
		}
	}

	/**
	 * Aims the camera at the player start, clamped between 0 and targetVx horizontally, at
	 * level.speed vertically; without a slide it jumps there. With one, the kept rows follow the
	 * new level's rows, the level is made taller for now, and the camera sits at the old view
	 * moved down by the new level's height, so the screen is unchanged until state 6 glides up.
	 */
	private void scrollLevel() {
		int targetX = (this.camX >> 8) - (this.level.vx >> 1);
		this.targetCamX = targetX < 0 ? 0
				: targetX > this.level.targetVx ? this.level.targetVx : targetX;
		this.targetCamY = this.level.speed;
		if (!this.scrolling) {
			this.level.scrollTo(this.targetCamX, this.targetCamY, false, true);
			return;
		}

		int i1 = this.level.x * this.level.y;
		int i2 = 1024 - this.bufferSize;

		// append the kept rows after the new level
		for (int i3 = i1; i2 < 1024; ++i3) {
			this.level.cells[i3] = this.level.cells[i2];
			this.level.overlay[i3] = this.level.overlay[i2];
			++i2;
		}

		this.savedCamY += this.level.height;
		this.savedRows = this.level.y;
		this.level.y += this.levelRows;
		this.level.height = this.level.y << 4;
		this.level.resize(this.level.vx, this.level.vy);
		this.level.scrollTo(this.savedCamX, this.savedCamY, false, true);
	}

	/**
	 * One gameplay tick: App.isBusy skips it, an open pause menu takes it, then the state machine
	 * runs; the frame counter advances unless a state returns early.
	 */
	private void updateGame() {
		if (App.isBusy()) {
			return;
		}

		if (this.menuItems != null && this.handleInput()) {
			return;
		}

		short keys = GameLoop.instance.keyState;

		switch (gameState) {
		case 0:
			return;
		case 2:
			this.scrolling = false;
			gameState = 3;
			return;
		case 3: { // load resources for the level
			Sprite.releaseCaches();
			if (this.bossAnim != null) {
				this.bossAnim.unload();
				this.bossAnim = null;
			}

			if (this.bossSprite != null) {
				this.bossSprite.release();
				this.bossSprite = null;
			}

			System.gc();
			this.inPlay = false;
			this.hasLabels = false;
			String s = new StringBuffer("/bg").append(episode + 1).toString();
			// One background image per episode, named by the one-based episode number.
			this.bottomImage = GameLoop.instance.loadImage(s);
			gameState = 4;
			break;
		}
		case 4:
			// bossType and startIndex are cleared here and read after loadLevel, so any boss or
			// top shooters come from the calls in between.
			this.bossType = 0;
			this.startIndex = 0;

			for (int i = 0; i < 5; ++i) {
				this.sprites[i].reset();
			}

			for (int i = 0; i < 16; ++i) {
				if (this.enemies[i] != null) {
					this.enemies[i].type = -1;
				}
			}

			// Slot 1 gets a type-1 actor placed at the player start.
			this.enemies[1] = (new Sprite((byte) 0)).setup(1, this.sprites[0], 0);
			this.scrollPos = 0;
			this.prepareScrollBuffer();
			this.level.loadLevel(episode + 1, stageIndex + 1);
			this.level.resize(App.viewWidth, App.viewHeight);
			this.scrollLevel();
			if (!this.scrolling) {
				this.offsetXPix = this.level.tag < App.viewWidth ? App.viewWidth - this.level.tag >> 1 : 0;
				this.offsetYPix = this.level.height < App.viewHeight ? App.viewHeight - this.level.height >> 1 : 0;
			}

			this.prepareHookTurn();
			this.enemies[1].setPos(this.camX, this.camY);

			clearProjectiles();
			for (int i = 0; i < 16; ++i) {
				// Each type-3 enemy queues one delayed shot.
				if (this.enemies[i] != null && this.enemies[i].type == 3) {
					addProjectile(i);
				}
			}

			if (this.bossType != 0) {
				// Example: 0x12 means kind 2 with orbiting parts.
				this.bossHasMinion = (this.bossType & 0xf0) != 0;
				this.bossType &= 0xf;
				byte boss = this.bossType;

				try {
					this.bossSprite = (new Sprite((short) 0)).loadSheet("/boss" + boss + ".s");
					this.bossAnim = (new Sprite()).loadAnim("/boss" + boss + ".a", this.bossSprite);
				} catch (Exception e) {
				}

				Sprite.loadSet(2);
				switch (boss) {
				case 1:
					this.bossAnimId = 7;
					if (this.bossHasMinion) {
						Sprite.loadSet(11);
					}
					break;
				case 2:
					this.bossAnimId = 8;
					break;
				case 3:
					this.bossAnimId = 2;
					break;
				default:
					break;
				}

				Sprite.loadSet(4);
				Sprite.loadSet(this.bossAnimId);
				this.initBossFight();
			}

			if (this.startIndex != 0) {
				Sprite.loadSet(4);
				Sprite.loadSet(5);

				for (int i = 0; i < this.startIndex; ++i) {
					addProjectile(-3);
				}
			}

			// Jump budget 2, idle wait reset, and the episode-stage banner slides in with delay 0,
			// so it holds until a key.
			this.transitionActive = false;
			this.phase = 2;
			this.targetY = App.randRange(64, 96);
			this.startMessage(App.strings[12], new StringBuffer().append(episode + 1).append("-").append(stageIndex + 1).toString(),
					0, App.midY);
			GameLoop.instance.keyState = 0;
			gameState = 6;
			break;
		// Banner and stage slide: the world runs without player input; once the camera has arrived
		// and the banner has left, play starts in state 7. Falls through to the viewport resize.
		case 6: {
			handleInput();
			level.update();

			for (int i = 0; i < 5; ++i) {
				this.sprites[i].updateAll();
			}

			this.syncMinions();
			boolean arrived;
			if (!this.scrolling) {
				arrived = true;
			} else {
				// Glides the camera 8 px per tick; on arrival the kept old rows are dropped by
				// restoring the new level's row count.
				this.savedCamX = App.approach(this.savedCamX, this.targetCamX, 8);
				this.savedCamY = App.approach(this.savedCamY, this.targetCamY, 8);
				this.level.scrollTo(this.savedCamX, this.savedCamY, false, false);

				if (this.level.type == this.targetCamX &&
						this.level.targetVy == this.targetCamY) {
					this.level.y = this.savedRows;
					this.level.height = this.level.y << 4;
					this.level.resize(this.level.vx, this.level.vy);
					this.level.scrollTo(this.savedCamX, this.savedCamY, false, true);
					this.scrolling = false;
					arrived = true;
				} else {
					arrived = false;
				}
			}

			if (arrived && !this.updateMessage(true)) {
				this.inPlay = true;
				this.hasLabels = true;
				GameLoop.instance.keyState = 0;
				gameState = 7;
			}
		}
		// falls through
		case 5:
			if (this.viewportDirty) {
				this.level.resize(App.viewWidth, App.viewHeight);
				this.level.scrollTo(this.level.type, this.level.targetVy, false, true);
				this.viewportDirty = false;
			}
			break;
		// Play, stage clear and game over share one update; items and boss move before the groups
		// animate, the player and enemies decide before act applies movement, and collisions see
		// the new positions.
		case 7:
		case 8:
		case 10: {
			if (this.respawnTimer != 0 && --this.respawnTimer == 0) {
				this.prepareHookTurn();
				this.enemies[0].setHit((byte) 1, 32);
				this.spawnEffectAt(this.enemies[0], 100);
			}

			this.handleInput();
			level.update();
			this.updateThrownObjects();
			this.updateBossAI();

			for (int i = 0; i < 5; ++i) {
				this.sprites[i].updateAll();
			}

			this.updatePlayer();
			this.updateEnemies();
			// alive counts actors other than types 0 and 1 with health left, plus one for a boss;
			// zero means the stage is clear.
			int alive = 0;

			Sprite enemy;
			for (int slot = 0; slot < this.enemies.length; ++slot) {
				if ((enemy = this.enemies[slot]) != null && enemy.type != -1) {
					enemy.act(this.level);
					if (enemy.type != 0 && enemy.type != 1 && enemy.health != 0) {
						++alive;
					}
				}
			}

			if (this.bossType != 0) {
				++alive;
			}

			this.checkCollisions();
			this.syncMinions();
			// Action 13: screenId goes 0 to 1 and back each tick, so the player gets a second
			// update, move and collision pass.
			if (this.subState == 13 && ++this.screenId == 1) {
				this.updatePlayer();
				this.enemies[0].act(this.level);
				this.checkCollisions();
				this.screenId = 0;
			}

			if (this.viewportDirty) {
				this.level.resize(App.viewWidth, App.viewHeight);
				this.viewportDirty = false;
				// A resized view snaps the camera onto the player; otherwise scrollTo is called
				// with the other flags, also centered on the player.
				this.level.scrollTo(
						(this.enemies[0].body.x >> 8) - (this.level.vx >> 1),
						(this.enemies[0].body.y >> 8) - (this.level.vy >> 1),
						false, true);
			} else {
				this.level.scrollTo(
						(this.enemies[0].body.x >> 8) - (this.level.vx >> 1),
						(this.enemies[0].body.y >> 8) - (this.level.vy >> 1),
						true, false);
			}

			this.updateProjectiles();
			if (gameState == 7 && alive == 0) {
				// Clearing the fifth stage of the newest episode unlocks the next, up to five
				// episodes.
				if (stageIndex == 4 && episode + 1 > App.unlockedEpisodes && episode + 1 < 5) {
					App.unlockedEpisodes = episode + 1;
					App.saveProgress();
				}

				// The clear banner starts after 80 ticks.
				this.stageTimer = 80;
				gameState = 8;
				stage = 0;
			}

			if (this.lives == 0 && gameState == 7) {
				gameState = 10;
				stage = 0;
				if (score > App.highScore) {
					App.highScore = score;
					App.saveProgress();
				}
			}

			if (gameState == 8) {
				switch (stage) {
				case 0:
					for (int slot = 1; slot < 16; ++slot) {
						if ((enemy = this.enemies[slot]) != null &&
								enemy.type != -1) {
							enemy.kill();
						}
					}

					this.inPlay = false;
					++stage;
					break;
				case 1:
					if (--this.stageTimer == 0) {
						this.hasLabels = false;
						this.startMessage(App.strings[13], App.strings[14], 32, App.midY);
						++stage;
					}
					break;
				case 2:
					if (!this.updateMessage(true)) {
						this.stageTimer = 32;
						// Bonus percent is about 100 - 100*scrollPos/totalLength, computed in 8.8:
						// scrollPos 0 gives 100, half the length gives 50.
						this.bonusCounter = 25600 - (this.scrollPos << 8) * 25600 / (this.level.totalLength << 8) >> 8;
						++stage;
					}
					break;
				case 3:
					// Waits 32 ticks, or less if a key is held, before counting.
					if (--this.stageTimer != 0 && keys == 0) {
						break;
					}
					++stage;
					break;
				case 4:
					// Adds 10 points per tick; a key adds the rest at once.
					if (keys == 0) {
						if (this.bonusCounter != 0) {
							score += 10;
							--this.bonusCounter;
							break;
						}
						++stage;
						break;
					}
					score += 10 * this.bonusCounter;
					this.bonusCounter = 0;
					++stage;
					GameLoop.instance.keyState = 0;
					break;
				case 5:
					if ((keys & 0x1010) != 0) {
						// After stage 5 the next episode starts from its first stage, and after
						// episode 5 the ending cutscene plays; other stages use the slide with
						// scrolling true.
						if (++stageIndex > 4) {
							if (++episode < 5) {
								stageIndex = 0;
								this.scrolling = false;
							} else {
								// back on the last episode, so the episode list has it selected
								episode = 4;
								GameScreen ending = new GameScreen("/ending", endingScript, App.titleScene);
								GameLoop.instance.setScene(ending);
							}
						} else {
							this.scrolling = true;
						}
						gameState = 3;
					}
					break;
				default:
					break;
				}
			}

			if (gameState == 10) {
				switch (stage) {
				case 0:
					this.hasLabels = false;
					this.stageTimer = 32;
					++stage;
					break;
				case 1:
					if (--this.stageTimer == 0) {
						this.countdown = 0;
						this.scrollVel = 0;
						this.noImage = GameLoop.instance.loadImage("/gameover");
						++stage;
					}
					break;
				case 2:
					// drop the game over image with a bounce
					if ((this.scrollVel += 512) > 3840) {
						this.scrollVel = 3840;
					}

					if ((this.countdown += this.scrollVel) >= App.viewHeight << 8 && this.scrollVel > 0) {
						this.countdown = App.viewHeight << 8;
						if ((this.scrollVel >>= 1) < 256) {
							this.scrollVel = 0;
						}

						this.scrollVel = -this.scrollVel;
					}

					if (this.countdown == App.viewHeight << 8 && this.scrollVel == 0) {
						this.startMessage(App.strings[8], App.strings[9], 0, App.viewHeight - this.noImage.getHeight() >> 1);
						++stage;
					}
					break;
				case 3:
					if (!this.updateMessage(true)) {
						this.stageTimer = 16;
						++stage;
					}
					break;
				case 4:
					if (--this.stageTimer == 0) {
						this.noImage = null;
						GameLoop.instance.setScene(App.titleScene);
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}

		++App.frameCount;
	}

	public final void update() {
		if (this.mode == 1) {
			updateGame();
			return;
		}

		if (this.mode == -1) {
			if (App.isBusy()) {
				return;
			}

			short keys = GameLoop.instance.keyState;
			if (this.screenId == 8 || this.screenId == 9) {
				// On screens 8 and 9 a confirm first starts an 8-tick blink; the press is replayed
				// as 0x3010 when it ends.
				if (this.timer == 0) {
					if ((keys & 0x3010) != 0) {
						this.timer = 8;
						keys = 0;
					}
				} else {
					// confirm again once the blink delay is over
					keys = 0;
					if (--this.timer == 0) {
						keys = 0x3010;
					}
				}
			}

			switch (this.screenId) {
			case 1:
				this.screenId = 2;
				this.loadScreenAssets();
				break;
			case 2:
				// A list of fewer than three lines, one language, is picked at once.
				if ((keys & 0x3010) == 0 && this.langTexts.length >= 3) {
					if ((keys & 0x101) != 0) {
						if (this.subState > 0) {
							--this.subState;
						}
					} else if ((keys & 0x202) != 0 && this.subState < (this.langTexts.length >> 1) - 1) {
						++this.subState;
					}
				} else {
					// The chosen pair's folder becomes the base path for every later text; screen
					// 2's assets are freed before screenId changes.
					App.basePath = "/" + this.langTexts[(this.subState << 1) + 1];
					this.unloadScreenAssets();
					App.strings = App.readText(App.basePath + "/texts.txt", (Sprite) null, 0);
					// With music on and volume above 0 a sound prompt follows (screen 3),
					// otherwise the 48-tick splash.
					if (App.musicMode != 0 && App.volumeLevel != 0) {
						this.setSoftLabels("", (String) null, "");
						this.screenId = 3;
					} else {
						this.screenId = 6;
						this.countdown = 48;
					}

					this.loadScreenAssets();
				}

				GameLoop.instance.keyState = 0;
				break;
			case 3:
				// 0x2000 keeps sound; 0x4000 sets volume 0 and saves.
				if ((keys & 0x2000) != 0) {
					this.screenId = 6;
				} else if ((keys & 0x4000) != 0) {
					App.volumeLevel = 0;
					App.saveProgress();
					this.screenId = 6;
				}

				if (this.screenId != 3) {
					this.countdown = 48;
					this.loadScreenAssets();
					this.setSoftLabels((String) null, (String) null, (String) null);
				}

				GameLoop.instance.keyState = 0;
				break;
			case 6:
				if (App.musicTrack == null) {
					App.playMusic("/menu.mid", -1);
				}

				// The splash ends after 48 ticks or on any key; the title images then start
				// off-screen by their width plus 10.
				if (--this.countdown != 0 && keys == 0) {
					break;
				}

				this.unloadScreenAssets();
				this.screenId = 7;
				this.loadScreenAssets();
				GameLoop.instance.keyState = 0;
				this.delay = this.topImage.getWidth() + 10;
				break;
			case 7:
				this.delay = App.approach(this.delay, 0, 5);
				if (keys != 0) {
					this.unloadScreenAssets();
					GameLoop.instance.keyState = 0;
					this.screenId = 8;
					this.loadScreenAssets();
					this.layoutMenu(0, 5, 0);
				}
				break;
			case 8: {
				// The right soft label is hidden only when the top menu is shown.
				this.setSoftLabels("", (String) null,
						this.startIndex == this.menuIndexes[0] ? (String) null : "");
				boolean wasMoved = false;
				if ((keys & 0x101) != 0) {
					if (--this.phase < 0) {
						this.phase = (byte) (this.itemCount - 1);
					}

					GameLoop.instance.keyState &= ~0x101;
					wasMoved = true;
				} else if ((keys & 0x202) != 0) {
					if (++this.phase >= this.itemCount) {
						this.phase = 0;
					}

					GameLoop.instance.keyState &= ~0x202;
					wasMoved = true;
				}

				if (wasMoved) {
					// Same scroll formula as layoutMenu.
					this.targetY = this.phase * 40 - this.phase * ((this.offsetY - 28) / (this.itemCount - 1));
				}

				this.scrollPos = App.approach(this.scrollPos, this.targetY,
						Math.abs(this.scrollPos - this.targetY) / 8 + 1);
				int item = this.startIndex + this.phase;
				if ((keys & 0x3010) != 0) {
					// Dispatch by slot: slot 0 opens the episode list, 2 and 3 open the submenus
					// of slots 7 to 10 and 12 to 15 whose last slots go back, 7 to 9 change a
					// setting and null that label so it is rebuilt, 1 shows the high score, 5
					// quits.
					if (item == this.menuIndexes[0]) {
						if (App.unlockedEpisodes != 0) {
							this.scrollPos = this.targetY = episode * 40
									- episode * ((this.offsetY - 28) / App.unlockedEpisodes);
						} else {
							this.targetY = 0;
							this.scrollPos = 0;
						}

						this.screenId = 9;
						this.clearMenuItems();
						this.buildMenuLabels();
						this.scrollPos = this.targetY;
					} else if (item == this.menuIndexes[2]) {
						this.layoutMenu(7, 10, 7);
						this.setSoftLabels("", (String) null, "");
					} else if (item == this.menuIndexes[7]) { // music mode
						switch (App.musicMode) {
						case 0:
							App.musicMode++;
							break;
						case 1:
							App.musicMode = 0;
							break;
						case 2:
							App.musicMode = 0;
							break;
						default:
							break;
						}

						if (App.musicMode != 0) {
							App.playMusic("/menu.mid", -1);
						} else {
							App.stopMusic();
						}

						App.saveProgress();
						this.itemLabels[this.phase] = null;
					} else if (item == this.menuIndexes[8]) { // volume
						switch (App.volumeLevel) {
						case 0:
							App.volumeLevel = 20;
							break;
						case 20:
							App.volumeLevel = 55;
							break;
						case 55:
							App.volumeLevel = 100;
							break;
						case 100:
							App.volumeLevel = 0;
							break;
						default:
							break;
						}

						if (App.musicMode != 0) {
							if (App.volumeLevel == 0) {
								App.stopMusic();
							} else {
								App.playMusic("/menu.mid", -1);
								GameLoop.setVolume(App.musicPlayer, App.volumeLevel);
							}
						}

						App.saveProgress();
						this.itemLabels[this.phase] = null;
					} else if (item == this.menuIndexes[9]) { // sfxOn
						// Vibrates once when sound effects are switched on.
						if ((App.sfxOn = !App.sfxOn) && App.sfxOn) {
							GameLoop.instance.vibrate(100);
						}

						App.saveProgress();
						this.itemLabels[this.phase] = null;
					} else if (item == this.menuIndexes[10]) { // back
						this.layoutMenu(0, 5, 2);
					} else if (item == this.menuIndexes[1]) { // high score
						this.showText(new String[] { this.menuItems[item], Integer.toString(App.highScore) },
								false, (byte) 8);
					} else if (item == this.menuIndexes[5]) { // exit game
						App.stopMusic();
						GameLoop.instance.quit(true);
					} else if (item == this.menuIndexes[3]) { // info
						this.layoutMenu(12, 15, 12);
						this.setSoftLabels("", (String) null, "");
					} else if (item == this.menuIndexes[12]) { // objects
						this.openTextPage(this.menuItems[item], "/hlp_obj.txt", false, (byte) 8);
					} else if (item == this.menuIndexes[13]) { // controls
						this.openTextPage(this.menuItems[item], "/hlp_ctrl.txt", false, (byte) 8);
					} else if (item == this.menuIndexes[14]) { // about
						this.openTextPage(this.menuItems[item], "/about.txt", true, (byte) 8);
					} else if (item == this.menuIndexes[15]) { // back
						this.layoutMenu(0, 5, 3);
					}

					GameLoop.instance.keyState &= ~0x3010;
					break;
				}

				if ((keys & 0x4000) != 0) {
					int lastItem = this.startIndex + this.itemCount - 1;
					if (lastItem == this.menuIndexes[15]) {
						this.layoutMenu(0, 5, 3);
						this.setSoftLabels("", (String) null, (String) null);
					} else if (lastItem == this.menuIndexes[10]) {
						this.layoutMenu(0, 5, 2);
						this.setSoftLabels("", (String) null, (String) null);
					}

					GameLoop.instance.keyState &= ~0x4000;
				}
				break;
			}
			// The list wraps between 0 and unlockedEpisodes; confirming the first episode plays
			// the intro cutscene, which hands over to the game screen.
			case 9: { // episode select
				this.setSoftLabels("", (String) null, "");
				boolean wasMoved = false;
				if ((keys & 0x101) != 0) {
					if (--episode < 0) {
						episode = App.unlockedEpisodes;
					}

					GameLoop.instance.keyState &= ~0x101;
					wasMoved = true;
				} else if ((keys & 0x202) != 0) {
					if (++episode > App.unlockedEpisodes) {
						episode = 0;
					}

					GameLoop.instance.keyState &= ~0x202;
					wasMoved = true;
				}

				if (wasMoved && App.unlockedEpisodes != 0) {
					this.targetY = episode * 40 - episode * ((this.offsetY - 28) / App.unlockedEpisodes);
				}

				this.scrollPos = App.approach(this.scrollPos, this.targetY,
						Math.abs(this.scrollPos - this.targetY) / 8 + 1);
				if ((keys & 0x3010) != 0) {
					this.layoutMenu(0, 5, 0);
					this.screenId = 8;
					GameLoop.instance.keyState &= ~0x3010;
					stageIndex = 0;
					if (episode == 0) {
						GameScreen intro = new GameScreen("/intro", introScript, App.gameScreen);
						GameLoop.instance.setScene(intro);
						break;
					}

					GameLoop.instance.setScene(App.gameScreen);
					break;
				}

				if ((keys & 0x4000) != 0) {
					this.screenId = 8;
					this.layoutMenu(0, 5, 0);
					GameLoop.instance.keyState &= ~0x4000;
				}
				break;
			}
			// Auto pages move up by scrollVel each tick and close once past scrollLimit; manual
			// pages speed up by 1 per tick to 5 with 0x101 or 0x202, ease back to 0 otherwise, and
			// stay between scrollLimit and scrollStart. Back closes and returns to the screen kept
			// in lives.
			case 10: { // text page
				this.setSoftLabels((String) null, (String) null, "");
				short pageKeys = GameLoop.instance.keyState;
				boolean done = false;
				if (this.transitionActive) {
					if ((this.textOffset -= this.scrollVel) < this.scrollLimit) {
						done = true;
					}
				} else if (this.scrollLimit != 0) {
					if ((pageKeys & 0x101) != 0) {
						if (this.scrollVel < 5) {
							this.scrollVel++;
						}
					} else if ((pageKeys & 0x202) != 0) {
						if (this.scrollVel > -5) {
							this.scrollVel--;
						}
					} else {
						this.scrollVel = App.approach(this.scrollVel, 0, 2);
					}

					this.textOffset += this.scrollVel;
					this.textOffset = App.clamp(this.textOffset, this.scrollLimit, this.scrollStart);
				}

				if ((pageKeys & 0x4000) != 0) {
					done = true;
				}

				if (done) {
					App.clearTextLines();
					this.scrollPos = this.targetY;
					this.screenId = this.lives;
					GameLoop.instance.keyState &= ~0x4000;
				}
				break;
			}
			default:
				break;
			}

			App.endFrame();
			++App.frameCount;
			// Clears 0x2000 and 0x4000 so one press acts once.
			GameLoop.instance.keyState &= ~0x6000;
			return;
		}

		this.updateCutscene();
	}

	/**
	 * One cutscene tick: back returns to returnScreen, the current phase waits for a key, the
	 * panel slide or the actor moves, then script commands run while delay is 0; panel and caption
	 * positions ease toward their targets.
	 */
	private void updateCutscene() {
		if (App.isBusy()) {
			return;
		}

		if ((GameLoop.instance.keyState & 0x4000) != 0) {
			GameLoop.instance.setScene(this.returnScreen);
			return;
		}

		switch (this.phase) {
		case 1:
			// A negative delay waits only for a key; a positive one counts down and a key cuts it
			// short, also hiding the caption.
			if (this.delay != 0) {
				if (this.delay > 0) {
					--this.delay;
				}

				if (GameLoop.instance.keyState != 0) {
					this.delay = 0;
					this.subState = -1;
					GameLoop.instance.keyState = 0;
				}
			}
			break;
		case 2:
			if (this.offsetX == this.targetX && this.offsetY == this.targetY) {
				this.phase = 1;
			}
			break;
		case 3: {
			boolean moving = false;
			Sprite[] actors = this.animSet.children;

			for (int i = 0; i < this.animEntries.length; i += 5) {
				if (this.animEntries[i] != 0) {
					int x = this.animEntries[i + 1];
					int y = this.animEntries[i + 2];
					// State 1 moves an actor to its pose 1 position, state 2 to pose 0 and then
					// hides it, 15 px per axis per tick.
					int pose = this.animEntries[i] == 1 ? 1 : 0;
					int goalX = frameX(actors[this.animEntries[i + 4]], pose);
					int goalY = frameY(actors[this.animEntries[i + 4]], pose);
					if (x == goalX && y == goalY) {
						if (this.animEntries[i] == 2) {
							this.animEntries[i] = 0;
						}
					} else {
						this.animEntries[i + 1] = App.approach(x, goalX, 15);
						this.animEntries[i + 2] = App.approach(y, goalY, 15);
						moving = true;
					}
				}
			}

			if (this.phase == 3 && !moving) {
				this.phase = 1;
			}
			break;
		}
		default:
			break;
		}

		// run script commands until one sets a delay
		while (this.delay == 0) {
			if (this.waitTicks < this.script.length) {
				short op;
				switch (op = this.script[this.waitTicks++]) {
				// Op 1: the new panel's height joins all earlier ones (5 px gaps), capped at the
				// area above the 20 px footer; the stack is centered and the new panel sits at its
				// bottom, sliding in from the right. Example: panels 100 and 80 high in a 300 px
				// area give stacked 185 and targetY = 57 + 185 - 80 = 162.
				case 1: { // show next panel
					short frame = this.script[this.waitTicks++];
					int screenW = GameLoop.screenWidth();
					int areaHeight = GameLoop.screenHeight() - 20;
					this.menuIndexes[this.scrollPos++] = (byte) frame;
					Image panel = this.spriteSheet.frames[this.menuIndexes[this.scrollPos - 1]].image;
					this.timer = panel.getWidth();
					this.countdown = panel.getHeight();
					int stacked = 0;
					for (int k = 0; k < this.scrollPos && stacked < areaHeight; stacked += this.spriteSheet.frames[this.menuIndexes[k]].image.getHeight(), k++) {
						if (k > 0) {
							stacked += 5;
						}
					}

					if (stacked > areaHeight) {
						stacked = areaHeight;
					}

					this.targetX = screenW - panel.getWidth() >> 1;
					this.targetY = (areaHeight - stacked >> 1) + stacked - panel.getHeight();
					this.offsetX = screenW;
					if (this.scrollPos == 1) {
						this.offsetY = this.targetY;
					} else {
						this.offsetY += this.spriteSheet.frames[this.menuIndexes[this.scrollPos - 2]].image.getHeight();
					}

					this.delay = 1;
					this.phase = 2;
					this.subState = -1;
					for (int k = 0; k < this.animEntries.length; k += 5) {
						this.animEntries[k] = 0;
					}
					continue;
				}
				// Op 2: -1 becomes a one-tick wait, 0 becomes -1 to wait for a key.
				case 2:
					this.delay = this.script[this.waitTicks++];
					switch (this.delay) {
					case -1:
						this.delay = 1;
						continue;
					case 0:
						this.delay = -1;
						continue;
					default:
						continue;
					}
				// Op 3: a caption that fits the panel starts 2 px in and waits delay; a wider one
				// starts at the panel's right edge and waits until its scroll ends.
				case 3: // show text
					this.subState = (byte) this.script[this.waitTicks++];
					this.screenId = (byte) this.script[this.waitTicks++];
					this.delay = this.script[this.waitTicks++];
					this.playerIndex = (short) this.font.width(this.langTexts[this.subState]);
					if (this.playerIndex <= this.timer) {
						this.textOffset = 2;
						continue;
					}
					this.textOffset = this.timer;
					this.delay = -1;
					continue;
				case 4:
				// Op 4 places the actor at its pose 1 position already; op 6 starts it at pose 0,
				// so phase 3 moves it to pose 1.
				case 6: { // place an actor
					short slot = this.script[this.waitTicks++];
					short actorId = this.script[this.waitTicks++];
					int pose = op == 4 ? 1 : 0;
					int base = slot * 5;
					int index = this.animSet.indexOf(actorId);
					Sprite actor = this.animSet.children[index];
					this.animEntries[base + 1] = frameX(actor, pose);
					this.animEntries[base + 2] = frameY(actor, pose);
					this.animEntries[base + 3] = actor.frameData[pose << 2];
					this.animEntries[base + 4] = index;
					this.animEntries[base] = 1;
					this.phase = 3;
					continue;
				}
				case 5:
					this.animEntries[this.script[this.waitTicks++] * 5] = 0;
					continue;
				case 7:
					// Op 7: state 2 sends the actor back to pose 0, after which it is hidden.
					this.animEntries[this.script[this.waitTicks++] * 5] = 2;
					this.phase = 3;
					continue;
				case 8:
					this.subState = -1;
					continue;
				default:
					continue;
				}
			}

			// Script exhausted: leave the cutscene.
			GameLoop.instance.setScene(this.returnScreen);
			return;
		}

		this.offsetX = App.approach(this.offsetX, this.targetX,
				Math.abs(this.offsetX - this.targetX) / 5 + 1);
		this.offsetY = App.approach(this.offsetY, this.targetY,
				Math.abs(this.offsetY - this.targetY) / 5 + 1);
		// long texts scroll through the box
		if (this.phase != 2
				&& this.subState != -1
				&& this.playerIndex > this.timer
				&& (this.textOffset -= this.font.x >> 2) < -this.playerIndex) {
			this.subState = -1;
			this.delay = 0;
		}

		++App.frameCount;
	}

	/**
	 * Starts a shake of ticks frames and, with sound effects on, a vibration of ticks*20, so
	 * shake(5, ...) vibrates 100.
	 */
	public static void shake(int ticks, int rangeX, int rangeY) {
		if (App.sfxOn) {
			GameLoop.instance.vibrate(ticks * 100 / 5);
		}

		shakeTimer = (byte) ticks;
		shakeX = 0;
		shakeY = 4;
	}

	public final int spawnItem(int x, int y, int vx, int vy, int item, int lifetime) {
		// The item's tag keeps the full id in the high bits and the lifetime in the low 16 bits:
		// 0 never expires. vx is not read: items start with no horizontal speed.
		short id = this.sprites[2].spawn(this.animSet, -1, item & 127, x, y, 0,
				item << 16 | lifetime, 1);
		this.sprites[2].setVelocity(id, 0, vy);
		return id;
	}

	/**
	 * Items without bit 0x80 fall under 2 px per tick² of gravity capped at 15 px and collide with
	 * the level by their first hit box; a nonzero lifetime in the low 16 bits counts down and
	 * removes the item with an effect at 0. After a collision the speed becomes the distance
	 * moved; hit bits 1 and 2 stop horizontal motion, 4 and 8 vertical, and 8 horizontal as well.
	 */
	private void updateThrownObjects() {
		Sprite[] items = this.sprites[2].children;

		for (int i = items.length - 1; i >= 0; i--) {
			Sprite item;
			if ((item = items[i]).kind == 2 && (item.tag >>> 16 & 0x80) == 0) {
				// The lifetime bits are nonzero before the decrement, so it cannot borrow into the
				// item id.
				if ((item.tag & 0xffff) != 0 && (--item.tag & 0xffff) == 0) {
					this.spawnEffectOn(item, 110);
					this.sprites[2].remove(i);
				} else {
					short[] box = item.frame.hitBoxes[0];
					int oldX = tmpPoints[0] = item.x + (box[0] << 8);
					int oldY = tmpPoints[1] = item.y + (box[1] << 8);
					tmpPoints[2] = item.x + (box[2] << 8);
					tmpPoints[3] = item.y + (box[3] << 8);
					if ((item.vy += 512) > 3840) {
						item.vy = 3840;
					}

					int hit;
					if ((hit = this.level.collide(tmpPoints, item.vx, item.vy, false)) != 0) {
						item.x = tmpPoints[0] - (box[0] << 8);
						item.y = tmpPoints[1] - (box[1] << 8);
						item.vx = tmpPoints[0] - oldX;
						item.vy = tmpPoints[1] - oldY;
						if ((hit & 3) != 0) {
							item.vx = 0;
						}

						if ((hit & 0xc) != 0) {
							item.vy = 0;
							if ((hit & 8) != 0) {
								item.vx = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The texts start just off the left edge by the wider width and end as far past the right
	 * edge; delayTicks 0 holds until a key. msgDistance, the travel from center to end, scales the
	 * box height in drawGame.
	 */
	private void startMessage(String text1, String text2, int delayTicks, int centerY) {
		Sprite fnt = this.font;
		this.leftLabel = text1;
		int width1 = fnt.width(text1);
		int width2;
		if (text2 != null) {
			fnt = this.font;
			this.rightLabel = text2;
			width2 = fnt.width(text2);
		} else {
			width2 = 0;
		}

		int startX = this.msgX = -Math.max(width1, width2);
		this.msgEndX = App.viewWidth - startX;
		this.msgDelay = delayTicks;
		this.msgCenterY = centerY;
		this.boxState = 1;
		this.msgDistance = Math.abs(this.msgEndX - App.midX);
	}

	/**
	 * Moves the message 30 px per tick in and out and returns false once it has left, after
	 * clearing both texts. A hold without timeout first clears keys so the press that led here
	 * does not skip it.
	 */
	private boolean updateMessage(boolean flag) {
		switch (this.boxState) {
		case 1:
			this.msgX = App.approach(this.msgX, App.midX, 30);
			if (this.msgX == App.midX) {
				if (this.msgDelay == 0) {
					GameLoop.instance.keyState = 0;
				}

				this.boxState = 2;
			}
			break;
		case 2:
			if (this.msgDelay == 0) {
				if (GameLoop.instance.keyState != 0) {
					this.boxState = 3;
				}
			} else if (--this.msgDelay == 0) {
				this.boxState = 3;
			}
			break;
		case 3:
			this.msgX = App.approach(this.msgX, this.msgEndX, 30);
			if (this.msgX == this.msgEndX) {
				this.rightLabel = null;
				this.leftLabel = null;
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Soft-key labels 10 px above the bottom; the literal "" draws the left or right icon image
	 * instead of text.
	 */
	private void drawLabels(Graphics g) {
		if (this.hasLabels) {
			int y = App.screenHeight - 10;
			if (this.leftLabel != null) {
				// left
				if (this.leftLabel == "") {
					g.drawImage(this.yesImage, 2, y, 6);
				} else {
					this.font.draw(g, this.leftLabel, 2, y, 16);
				}
			}

			if (this.centerLabel != null) {
				// middle
				this.font.draw(g, this.centerLabel, App.centerX,
						App.screenHeight - 10, 17);
			}

			if (this.rightLabel != null) {
				// right
				int x = App.screenWidth - 2;
				if (this.rightLabel == "") {
					g.drawImage(this.noImage, x, y, 10);
				} else {
					this.font.draw(g, this.rightLabel, x, y, 18);
				}
			}
		}

	}

	/**
	 * Draws the pause menu centered, with the highlighted row, the current volume appended to row
	 * 1 from labels 6 to 9, and the selected level as episode-stage on row 3.
	 */
	private void drawMenu(Graphics g) {
		if (this.menuItems == null) {
			return;
		}

		int colorBefore = g.getColor();
		int x = App.screenWidth - this.menuMaxWidth >> 1;
		int y = App.screenHeight - this.menuHeight >> 1;
		g.setColor(2245768);
		g.fillRect(x, y, this.menuMaxWidth + 2, this.menuHeight + 2);
		g.setColor(1122901);
		g.drawRect(x, y, this.menuMaxWidth + 1, this.menuHeight + 1);
		++x;
		++y;
		int tempX = x + (this.menuMaxWidth >> 1);

		for (int i = 0; i < this.menuCount; ++i) {
			if (i == this.menuIndex) {
				g.setColor(3571098);
				g.fillRect(x, y, this.menuMaxWidth, this.font.x);
			}

			String text = this.menuItems[i];
			switch (i) {
			case 1:
				text = new StringBuffer().append(text).append(' ').toString();
				switch (App.volumeLevel) {
				case 0:
					text = new StringBuffer().append(text).append(this.menuItems[6]).toString();
					break;
				case 20:
					text = new StringBuffer().append(text).append(this.menuItems[7]).toString();
					break;
				case 55:
					text = new StringBuffer().append(text).append(this.menuItems[8]).toString();
					break;
				case 100:
					text = new StringBuffer().append(text).append(this.menuItems[9]).toString();
					break;
				default:
					break;
				}
				break;
			case 3:
				text = new StringBuffer().append(text).append(" ").append(this.selectedCell / 5 + 1).append("-")
						.append(this.selectedCell % 5 + 1).toString();
				break;
			default:
				break;
			}

			this.font.draw(g, text, tempX, y, 1);
			y += this.font.x;
		}

		g.setColor(colorBefore);
	}

	/**
	 * Opens the pause menu, where count 0 means every label; width is measured over all labels,
	 * and the level cell starts at the current stage.
	 */
	private void showMenu(String[] labels, int count) {
		this.menuIndex = 0;
		this.menuCount = count != 0 ? count : labels.length;
		this.menuItems = labels;
		this.menuMaxWidth = 0;

		int itemWidth;
		for (int i = 0; i < this.menuItems.length; ++i) {
			if ((itemWidth = this.font.width(labels[i])) > this.menuMaxWidth) {
				this.menuMaxWidth = itemWidth;
			}
		}

		this.menuHeight = this.menuCount * this.font.x;
		this.selectedCell = episode * 5 + stageIndex;
	}

	private int closeMenu() {
		this.menuItems = null;
		return this.menuIndex;
	}
}
