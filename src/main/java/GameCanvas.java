/*
 * Runs the whole game on one full-screen Nokia canvas: a thread repaints it about every 70 ms, and
 * each paint samples keys, advances the state machine in updateState by one frame, applies screen
 * shake and drops one-frame key presses. States run from boot loading and splash screens through
 * menus built from levelData, stepwise level loading, gameplay, pause, life-lost, results and
 * exit. Loading is cut into small steps so the progress bar redraws between them, and every
 * resource is LZMA-decoded by the range decoder at the end. Most state is static, shared with
 * Actor and PlayerController; progress persists in one 512-byte record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so its own thread drives the frame loop, and SoundListener so
 * soundStateChanged learns when a Nokia Sound stops; static code such as markTiles and startSound
 * reaches the instance through GloftSUUP.controller.
 */
public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {

	/**
	 * Set by the constructor; used to make this canvas current and to call destroyApp when the
	 * frame loop ends.
	 */
	public static GloftSUUP midlet;
	public static Graphics screenGraphics;
	/**
	 * Current screen of the updateState switch; apart from the constructor's initial 0 it changes
	 * only through setState, so each change also clears input.
	 */
	public static int state;
	/**
	 * Incremented by every paint; state 21 decrements it again so the pause menu does not advance
	 * it.
	 */
	public static int frameCount;
	public static boolean running = true;
	public static long frameNow;
	public static long frameStart;
	public static boolean paused = false;
	/**
	 * Bits of the status bar that drawDirty must repaint: 1 the upgrades[0] counter, 2 the
	 * upgrades[1] icon, 4 the upgrades[2] number, 8 the letter icons (which also repaints the
	 * number), 0x10 one extra module. The value 31 additionally repaints the whole bar background.
	 */
	public static int redrawFlags;
	public static Actor[] sprites;
	/**
	 * Five setupActor arguments for each of the three status bar sprites that createSprites
	 * builds.
	 */
	public static int[] spriteData = { 3, 26, 0, -2, 0, 3, 27, 1, 52, 0, 3, 1,
			2, 134, 0 };
	public static int animFrame;
	public static int cameraX;
	public static int cameraY;
	/**
	 * 192x208 off-screen tile image used as a wrapping ring buffer, one tile column and 28 rows
	 * larger than the 176x180 play view, so newly scrolled-in tiles can be drawn at positions
	 * taken modulo its size.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static Image[] tileImages;
	public static int[] tileCols;
	/**
	 * Layers 0 and 1 hold one byte per cell for drawing (bit 7 mirrors, the low 7 bits pick the
	 * tile); layer 2 is the collision map with two 4-bit types per byte.
	 */
	public static byte[][] tileMaps;
	boolean needsRedraw;
	int mapCount;
	int[] mapWidths;
	int[] mapHeights;
	int[] mapPixelWidths;
	int[] mapPixelHeights;
	int[] mapIds;
	/**
	 * Step of updateLoading, started at 1 by beginLoadSequence and held at 5 once finished.
	 */
	static int levelStartStep;
	public static byte checkpointCounter;
	/**
	 * Checkpoint snapshot restored by resetLevel(true): 0 and 1 position, 2 facing, 3 to 6
	 * upgrades, 7 gear index, 8 to 10 rewards.
	 */
	public static int[] savedState = new int[11];
	/**
	 * Upgrade values (indices 3, 4 and 5) a level starts with; set by difficulty, by bonus-level
	 * entry or at the end of the previous level.
	 */
	public static int[] pendingState = new int[11];
	public static int messageIndex = -1;
	public static int messageTimer;
	/**
	 * Tile window, in tile coordinates, that the ring buffer currently holds; updateVisibleTiles
	 * compares against it to draw only new rows and columns.
	 */
	public static int lastTileX;
	public static int lastTileXEnd;
	public static int lastTileY;
	public static int lastTileYEnd;
	/**
	 * One-tile scratch image: a tile is first cut out of the tileset into it, so the whole scratch
	 * image can then be drawn, optionally mirrored, into the ring buffer.
	 */
	private static Image tileBuffer = Image.createImage(16, 16);
	private static Graphics tileBufferGraphics = tileBuffer.getGraphics();
	/**
	 * DirectGraphics for bufferGraphics, created together with the ring buffer in loadProgress;
	 * needed only for mirrored tiles.
	 */
	private static DirectGraphics directGraphics = null;
	/**
	 * Up to seven slope surfaces at once; slot i of edgeActors pairs with five ints in edgeData
	 * starting at i*5: left x, y at left, right x, y at right, and a mode value.
	 */
	static Actor[] edgeActors = new Actor[7];
	int[] edgeData = new int[35];
	/**
	 * Set by isBelowEdge to whether worldX lies in the left half of the surface while the sprite
	 * moves away.
	 */
	boolean edgeSide;
	public static int loadCount = 0;
	public static int outroTimer = 0;
	public static int skipBlackoutTimer;
	public static int levelIndex;
	public static boolean levelMusicPending;
	/**
	 * Either a frame counter (logo, title and outro blinking) or a millisecond timestamp (timed
	 * splash and intro screens), depending on the state.
	 */
	long stateTimer;
	/**
	 * Height in pixels of the black letterbox bars drawn by drawSlideTransition, kept within 0 to
	 * 28.
	 */
	public static int slideOffset;
	public static boolean slideIn = true;
	/**
	 * World rectangle of the play view as left, top, right, bottom, refreshed by every moveCamera
	 * call.
	 */
	static int[] cameraBounds = new int[4];
	/**
	 * Point in world coordinates the camera centres on; 88 and 90 are half the 176x180 view, so
	 * the camera's top-left is this point minus them.
	 */
	int touchX = 88;
	int touchY = 90;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static int shakeTime;
	/**
	 * Actor whose speed widens the smooth camera's per-frame step; moveCamera falls back to the
	 * player and clears it after each call, so it must be set again every frame.
	 */
	public static Actor focusSprite;
	static boolean smoothCamera = true;
	static boolean slowDown = false;
	static int cameraSpeed = 6;
	static int loadPhase;
	static int loadTarget;
	static int loadSource;
	/**
	 * Contents of the Config resource: fileNames and fileSizes describe the packed data files, and
	 * recordTable holds four ints per loadable record as described above loadRecordStep.
	 */
	static int configLength;
	static byte[] configData;
	static String[] fileNames;
	static int[] fileSizes;
	static int[] recordTable;
	static int recordCount;
	/**
	 * Per-module flags read from the Mi resource; bit 8 marks modules that also get palette 1 in
	 * sprite slots 17 to 19.
	 */
	public static byte[] modulePaletteFlags;
	public static String[] texts;
	static SpriteSheet[] spriteSets;
	/**
	 * Chosen language, -1 until the player picks one; it selects the language bit 16+languageIndex
	 * tested in the record table and the section read from the Text resource.
	 */
	public static short languageIndex = -1;
	public static boolean saveNeeded;
	static int openFileIndex = -1;
	/**
	 * Record table position, plus one, where the next loadRecordStep call resumes; 0 requests the
	 * unload pass first.
	 */
	static int loadStep = 1;
	static int bytesRead = 0;
	/**
	 * Count of sprite sets and sounds passed so far in the current record scan; they index
	 * spriteSets and soundRaw, so they must stay in step with the scan position across calls.
	 */
	static int spriteSlot = 0;
	static int soundSlot = 0;
	/**
	 * Loading bar value in percent; several paths let it pass 100 and it is clamped when drawn.
	 */
	static int progress;
	static int loadSubstate;
	static int languageLoadStep;
	/**
	 * Level mode bits read from the scene header: 1 walk, 2 auto-scroll, 4 free-move, queried
	 * through isWalkMode and its siblings.
	 */
	static int mapFlags;
	static int mapLoadStep;
	static int tileDataStep;
	static int sceneObjectCount;
	/**
	 * Scene data read by loadSceneStep: per scene object a flag, a length and a list of layers,
	 * each naming an actor id and holding eight bytes per keyframe.
	 */
	static short[] sceneLengths;
	static byte[] sceneFlags;
	static byte[] sceneLayerCounts;
	static short[][] layerActorIds;
	static byte[][] layerKeyCounts;
	static byte[][][] layerData;
	static int sceneCount;
	/**
	 * Input bits from mapKeyCode: keyPressedBits and keyRawBits are written by the key callbacks,
	 * keyDownBits and keyHeldBits are the per-frame copies game logic reads, and keyReleasedBits
	 * collects releases until the next frame.
	 */
	static int keyPressedBits;
	static int keyDownBits;
	static int keyRawBits;
	static int keyHeldBits;
	static int keyReleasedBits;
	/**
	 * The single open resource stream; every read helper uses it, so only one resource is read at
	 * a time.
	 */
	static DataInputStream dataStream;
	static int recordIndex;
	static int entryCount;
	/**
	 * Offset table from readOffsets, with entryCount+1 entries so entry i spans offsets[i] to
	 * offsets[i+1].
	 */
	static int[] offsets;
	public static Random random = new Random();

	// per menu: selection, item count, visible rows, default item, first row y,
	// row spacing, ..., then (text id, flags) pairs from index 10
	public static short[][] levelData = new short[][] {
			{ 0, 8, 5, 1, 80, 22, 3, 1, 2, 0, 92, 1, 93, 1, 95, 1, 97, 1, 140,
					1, 141, 1, 98, 1, 138, 1 },
			{ 0, 6, 6, 0, 55, 22, 3, 1, 4, 1, 172, 1, 175, 1, 141, 1, 173, 1,
					174, 1, 138, 1 },
			{ 0, 11, 5, 0, 70, 22, 3, 1, 4, 1, 145, 1, 146, 1, 147, 1, 148, 1,
					149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1 },
			{ 0, 8, 5, 0, 70, 22, 3, 1, 4, 1, 156, 1, 157, 1, 158, 1, 159, 1,
					160, 1, 161, 1, 162, 1, 163, 1 },
			{ 0, 1, 1, 0, 90, 25, 3, 1, 2, 1, -1, 1 },
			{ 0, 3, 3, 0, 85, 22, 3, 1, 4, 1, 175, 1, 104, 1, 105, 1 },
			{ 0, 1, 1, 0, 50, 0, 3, 0, 4, 1, -1, 1 },
			{ 0, 1, 1, 0, 50, 25, 3, 0, 4, 1, -1, 1 },
			{ 0, 1, 1, 0, 85, 25, 3, 1, 4, 1, -1, 1 },
			{ 0, 7, 5, 0, 65, 22, 3, 1, 4, 1, 69, 1, 70, 1, 71, 1, 72, 1, 73,
					1, 74, 1, 75, 1 },
			{ 0, 3, 3, 0, 90, 22, 3, 1, 4, 1, 116, 1, 117, 1, 118, 1 },
			{ 0, 11, 11, 0, 40, 14, 3, 0, 4, 1, 145, 1, 146, 1, 147, 1, 148, 1,
					149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1 },
			{ 0, 1, 1, 0, 85, 22, 3, 1, 2, 1, 175, 1 } };
	/**
	 * Per main level, the index of the bonus level it leads to minus 11, or -1 when it has none.
	 */
	public static int[] levelOrder;
	public static int navDepth;
	/**
	 * Up to five saved menu positions, each as menu, scroll offset and selection, pushed on
	 * entering a submenu.
	 */
	public static int[][] navStack = new int[5][3];
	/**
	 * Index into levelData of the menu on screen.
	 */
	public static int currentLevel;
	public static int selectedIndex;
	public static int scrollOffset;
	public static int itemCount;
	public static int transitionTimer;
	public static int transitionStage;
	public static short[] items;
	public static boolean needsMenuRedraw = true;
	public static boolean firstFrame = true;
	public static int hintId = -1;
	public static int hintTimer = 0;
	public static boolean hintDismissed = false;
	/**
	 * Saved progress fields; bonusBits and collectedBits are bit sets indexed by levelOrder
	 * values.
	 */
	public static short unlockedLevels = 1;
	public static short collectedBits = 0;
	public static short bonusBits = 0;
	public static short storyStage = 0;
	public static short campaignStage = 0;
	/**
	 * Best score per main level, shown in menu 11 and saved.
	 */
	public static int[] scores = new int[11];
	public static boolean showingCredits;
	public static boolean confirmPending;
	public static boolean bonusOpen;
	public static int difficulty;
	public static int moveStep = 3;
	public static int scrollVelocity = 0;
	public static String levelTitle;
	public static int headerColor = 3860223;
	/**
	 * Selector animation per menu row: the first eleven for the level menu (2), the rest for the
	 * bonus menu (3).
	 */
	public static int[] selectorFrames = { 0, 2, 0, 2, 0, 1, 0, 0, 1, 0, 2, 0,
			0, 0, 0, 0, 0, 0, 0 };
	public static int selectorAnim = 0;
	public static int cursor;
	public static int cursorMax;
	public static int helpPage = 0;
	public static int listScroll = 0;
	public static boolean popupOpen = false;
	public static boolean helpOpen = false;
	public static int returnState;
	public static int rewardTotal = 0;
	public static int[] rewards = new int[4];
	// sprite set, frame and y offset of each result row icon
	public static short[] resultIcons = { 2, 0, -10, 3, 29, -14, 2, 2, -13 };
	/**
	 * Points per unit of rewards[0..3]; the last is a penalty.
	 */
	public static int[] rewardMultipliers = { 10, 100, 50, -100 };
	/**
	 * Difficulty multipliers in tenths, applied to rewards 0 and 2: 5, 10 and 15 give x0.5, x1 and
	 * x1.5.
	 */
	public static final int[] bonusFactors = { 5, 10, 15 };
	public static int currentTextId = -1;
	public static int textTimer = -1;
	/**
	 * For each main level a pair of first and last text ids of its opening dialog.
	 */
	public static short[] introDialogRanges = { 186, 186, 187, 187, 188, 193, 194,
			200, 201, 207, 208, 211, 212, 214, 215, 219, 220, 224, 225, 232,
			233, 238 };
	/**
	 * Line offset of the dialog page on screen within the current text, -1 before the first page.
	 */
	public static int textScroll = -1;
	public static String speakerName = "";
	public static String speakerCode;
	/**
	 * Set to 0 once a text with a speaker other than "M:" appears, which keeps the upper dialog
	 * box visible until the dialog ends.
	 */
	public static int infoIndex = -1;
	public static String textBody;
	public static byte[] saveBytes = null;
	public static int saveOffset;
	public static boolean saveWriting;
	public static boolean cheatMode = false;
	public static int cheatPos = 0;
	/**
	 * Key bits that must be pressed in this order on the main menu to toggle cheatMode.
	 */
	public static final int[] cheatCodes = { 32768, 1024, 2048, 8192, 1024,
			2048, 8192 };
	/**
	 * Raw bytes of each sound until buildSound turns them into a Sound and drops them.
	 */
	public static byte[][] soundRaw = new byte[10][];
	public static boolean soundOn = false;
	/**
	 * Id of the sound last started, -1 when none.
	 */
	private static int activeSoundId = -1;
	private static int soundLoops = 0;
	/**
	 * Set by soundStateChanged when the active sound stops by itself.
	 */
	public static boolean soundFinished;
	/**
	 * Cleared while menu music 0 plays and kept cleared if it ran to its end, so startSound will
	 * not restart it until something sets it again.
	 */
	public static boolean soundEnabled = true;
	/**
	 * Music saved by suspendMusic for restoreMusic to bring back after the app is shown again.
	 */
	public static int pendingSound = -1;
	public static int pendingLoops = 0;
	private static Sound[] sounds = new Sound[10];
	/**
	 * Sounds that suspendMusic records for resumption; any other sound is simply lost on hide.
	 */
	public static final short[] resumableSounds = { 0, 9, 1 };
	public static int restoreSoundId = -1;
	/**
	 * Shared cache: compressed resource bytes under their name String and tile images under an
	 * Integer id; nothing is ever removed from it.
	 */
	private static Hashtable resourceCache = new Hashtable();
	/**
	 * Range decoder state: input buffer and read position, the 32-bit range and code kept in
	 * longs, the output buffer and the adaptive bit probabilities.
	 */
	static byte[] decoderInput;
	static int decoderInputLength;
	static long decoderRange;
	static long decoderCode;
	static int decoderPos;
	static byte[] decodedOutput;
	static short[] probabilities;

	/**
	 * Frame loop: each pass repaints synchronously and then spins, yielding, until 70 ms have
	 * passed since the frame began.
	 */
	public final void run() {
		while (running) {
			frameStart = System.currentTimeMillis();
			try {
				repaint();
				serviceRepaints();
			} catch (Exception e1) {
			}
			// The second condition ends the wait at once if the clock goes backwards.
			do {
				frameNow = System.currentTimeMillis();
				Thread.yield();
			} while (frameNow < frameStart + 70 && frameNow >= frameStart);
		}
		// Reached only after state 25 clears running.
		midlet.destroyApp(true);
	}

	/**
	 * Called from hideNotify; the paused flag makes repeated calls harmless.
	 */
	private static void pause() {
		if (paused) {
			return;
		}
		paused = true;
		suspendMusic();
		clearInput();
	}

	/**
	 * Resuming during gameplay (17) or the outro (22) drops into the pause menu (menu 1, state 21)
	 * instead of continuing, and everything on screen is marked for a full redraw.
	 */
	private static void resume() {
		if (!paused) {
			return;
		}
		paused = false;
		if (state == 17 || state == 22) {
			enterLevel(1);
			setState(21);
		}
		needsMenuRedraw = true;
		firstFrame = true;
		redrawFlags = 31;
		// Must run after the state change above, since restoreMusic decides by state what to
		// replay.
		restoreMusic();
		// The first pause-menu entry is selected unless a sub-screen of the pause menu is open.
		if ((state == 21) && (currentLevel == 1) && (popupOpen == false)
				&& (helpOpen == false)) {
			selectedIndex = 0;
		}
		clearInput();
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	/**
	 * Order matters: key events collected since the last frame are sampled before updateState uses
	 * them, and presses seen this frame are discarded afterwards so each press acts for one frame
	 * only.
	 */
	public final void paint(Graphics g) {
		screenGraphics = g;
		frameCount++;
		updateInput();
		updateState();
		updateShake();
		if (cheatMode) {
			spriteSets[0].drawTextAligned(screenGraphics, "CHEAT MODE", 5, 30, 0);
		}
		clearPressedKeys();
	}

	/**
	 * Starts with state 0, so the first paint runs initGame; the frame thread starts at once.
	 */
	public GameCanvas(GloftSUUP m) {
		midlet = m;
		state = 0;
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Loads the saved progress first so languageIndex is known before the boot loader picks the
	 * text language.
	 */
	private void initGame() {
		Actor.canvas = this;
		stateTimer = 0;
		loadOrSaveProgress(1);
		resetLoadProgress();
	}

	/**
	 * Repaints the status bar background behind one area by clipping module 0 of sprite set 3 to
	 * it, then resets the clip to the whole screen.
	 */
	private static void drawBanner(int x, int boxWidth) {
		setClip(screenGraphics, x, 0, boxWidth, 28);
		spriteSets[3].paintModule(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
		setClip(screenGraphics, 0, 0, 176, 208);
	}

	public static void requestRedraw(int flag) {
		redrawFlags |= flag;
	}

	/**
	 * Forces a full bar redraw and rebuilds the three status sprites from spriteData, five values
	 * each.
	 */
	private static void createSprites() {
		redrawFlags = 31;
		sprites = new Actor[3];
		for (int i = 0; i < 3; i++) {
			sprites[i] = new Actor();
			sprites[i].setupActor(spriteData[i * 5], spriteData[(i * 5) + 1],
					spriteData[(i * 5) + 2], spriteData[(i * 5) + 3],
					spriteData[(i * 5) + 4]);
		}
	}

	// Redraws the parts of the status bar flagged in redrawFlags.
	public static void drawDirty() {
		// 31 is every flag at once, and only then are the full background and the two fixed
		// modules drawn.
		if (redrawFlags == 31) {
			spriteSets[3].paintModule(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
			spriteSets[3].paintModule(screenGraphics, 5, 0, 31, 0, 0, 0, 0);
			spriteSets[3].paintModule(screenGraphics, 28, 0, 94, 0, 0, 0, 0);
		}
		if ((redrawFlags & 0x10) != 0) {
			spriteSets[3].paintModule(screenGraphics, 21, 0, -2, 0, 0, 0, 0);
			redrawFlags &= ~0x10;
		}
		if ((redrawFlags & 1) != 0) {
			// Negative counts show as 0.
			int value;
			if ((value = Actor.player.upgrades[0]) < 0) {
				value = 0;
			}
			drawBanner(37, 8);
			// One or two digit modules counted from 6; for example 12 draws module 7 at x 37 and
			// module 8 at x 44.
			if (value < 10) {
				spriteSets[3].paintModule(screenGraphics, 6 + value, 0, 37, 0, 0,
						0, 0);
			} else {
				spriteSets[3].paintModule(screenGraphics, 6 + value / 10, 0, 37,
						0, 0, 0, 0);
				spriteSets[3].paintModule(screenGraphics, 6 + value % 10, 0, 44,
						0, 0, 0, 0);
			}
			redrawFlags &= ~1;
		}
		if ((redrawFlags & 2) != 0) {
			drawBanner(52, 36);
			int frame;
			// upgrades[1] of 1 gives module 23, which is animated: its flag is kept so it redraws
			// every frame with the next animFrame, while other values draw frame 0 once. Inside
			// the pause menu the animation is held at frame 0.
			if ((frame = 23 + Actor.player.upgrades[1] - 1) != 23
					|| state == 21) {
				animFrame = 0;
			}
			spriteSets[3].paintModule(screenGraphics, frame, animFrame, 52, 0, 0,
					0, 0);
			animFrame = (animFrame + 1) % spriteSets[3].getFrameCount(frame);
			if (frame != 23) {
				redrawFlags &= ~2;
			}
		}
		// Flag 8 also enters here, because the letter icons drawn below share the area with this
		// number; only flag 4 is cleared.
		if ((redrawFlags & 0xc) != 0) {
			drawBanner(113, 18);
			int tens = Actor.player.upgrades[2] / 10;
			spriteSets[3].paintModule(screenGraphics, 6 + tens, 0, 113, 0, 0, 0,
					0);
			int ones = Actor.player.upgrades[2] % 10;
			spriteSets[3].paintModule(screenGraphics, 6 + ones, 0, 120, 0, 0, 0,
					0);
			redrawFlags &= ~4;
		}
		if ((redrawFlags & 8) != 0) {
			drawBanner(134, 45);
			spriteSets[3].paintModule(screenGraphics, 29, 0, 134, 0, 0, 0, 0);
			// Bits 1 to 4 of upgrades[3] each add one letter module, 16 to 19.
			for (int bit = 1; bit < 5; bit++) {
				if ((Actor.player.upgrades[3] & (1 << bit)) != 0) {
					spriteSets[3].paintModule(screenGraphics, 16 + bit - 1, 0,
							134, 0, 0, 0, 0);
				}
			}
			redrawFlags &= ~8;
		}
		for (int i = 0; i < 3; i++) {
			sprites[i].drawStatusSprite(false);
		}
	}

	// The 192x208 back buffer wraps around; blit it in up to four pieces.
	private void drawScrollingBackground() {
		// sx, sy are where the view's top-left falls in the ring buffer and sx2, sy2 where its
		// right and bottom edges fall; when an end is smaller than its start the view wraps past
		// the buffer edge on that axis. For example x 180 gives sx 180 and sx2 164, so 12 columns
		// come from x 180 and 164 from x 0, drawn at screen x 12.
		int x = cameraX + shakeX;
		int y = cameraY + shakeY;
		int sx = x % 192;
		int sy = y % 208;
		int sx2 = (x + 176) % 192;
		int sy2 = (y + 180) % 208;
		if (sx2 > sx) {
			if (sy2 > sy) {
				// Screen y 28 is the top of the play view below the status bar.
				drawMapTile(screenGraphics, sx, sy, 176, 180, 0, 28);
				return;
			}
			drawMapTile(screenGraphics, sx, sy, 176, 208 - sy, 0, 28);
			drawMapTile(screenGraphics, sx, 0, 176, sy2, 0, 236 - sy);
			return;
		}
		if (sy2 > sy) {
			drawMapTile(screenGraphics, sx, sy, 192 - sx, 180, 0, 28);
			drawMapTile(screenGraphics, 0, sy, sx2, 180, 192 - sx, 28);
			return;
		}
		drawMapTile(screenGraphics, sx, sy, 192 - sx, 208 - sy, 0, 28);
		drawMapTile(screenGraphics, sx, 0, 192 - sx, sy2, 0, 236 - sy);
		drawMapTile(screenGraphics, 0, sy, sx2, 208 - sy, 192 - sx, 28);
		drawMapTile(screenGraphics, 0, 0, sx2, sy2, 192 - sx, 236 - sy);
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so that (srcX, srcY)
	 * lands on (dstX, dstY); anchor 20 is TOP|LEFT.
	 */
	private static void drawMapTile(Graphics g, int srcX, int srcY, int w,
			int h, int dstX, int dstY) {
		setClip(g, dstX, dstY, w, h);
		g.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
	}

	private static void beginLoadSequence() {
		levelStartStep = 1;
	}

	/**
	 * Final part of level loading, one step per call; returns true only once step 5 is reached,
	 * and loadProgress keeps calling it until then.
	 */
	private boolean updateLoading() {
		boolean done = false;
		switch (levelStartStep) {
		case 1:
			resetRewards();
			levelStartStep = 2;
			break;
		case 2:
			Actor.resetActors(false);
			// The level's start position and the pendingState upgrades become the first
			// checkpoint.
			savedState[0] = Actor.player.posX;
			savedState[1] = Actor.player.posY;
			savedState[2] = Actor.player.facingLeft ? 1 : 0;
			savedState[3] = (Actor.player.upgrades[1] = pendingState[3]);
			savedState[4] = (Actor.player.upgrades[0] = pendingState[4]);
			savedState[5] = (Actor.player.upgrades[2] = pendingState[5]);
			savedState[6] = 0;
			savedState[10] = 0;
			savedState[8] = 0;
			savedState[9] = 0;
			recordIndex = 0;
			levelStartStep = 3;
			break;
		case 3:
			levelStartStep = 4;
			break;
		case 4:
			// Forces a full tile redraw and snaps the camera, so the first frame does not scroll
			// in from elsewhere.
			needsRedraw = true;
			setTouchPoint(88, 90);
			Actor.player.updateCamera(false);
			moveCamera(false);
			levelStartStep = 5;
			break;
		case 5:
			done = true;
			break;
		default:
			break;
		}
		return done;
	}

	/**
	 * Restarts the level: with fromCheckpoint it returns to the savedState snapshot, otherwise to
	 * the level start with upgrades from pendingState. A new PlayerController takes the old one's
	 * slot, collision edits are rolled back, every actor is unspawned and all edge surfaces are
	 * dropped.
	 */
	private void resetLevel(boolean fromCheckpoint) {
		pendingSound = -1;
		restoreSoundId = -1;
		pendingLoops = 1;
		outroTimer = 0;
		savedState[4] = Actor.player.upgrades[0];
		slideOffset = 0;
		int index = Actor.player.index;
		// A fresh controller clears all per-life player state; it reuses the old index so
		// Actor.actors stays consistent.
		Actor.player = new PlayerController();
		Actor.player.index = index;
		Actor.actors[index] = Actor.player;
		Actor.bubbleTimer = 0;
		Actor.flashTimer = 0;
		byte start = 0;
		if (fromCheckpoint) {
			start = Actor.checkpointChangeCount;
		}
		// undo the collision changes made after the checkpoint
		for (int i = start; i < Actor.tileChangeCount; i++) {
			// tileChanges holds pairs of cell index and earlier type; an even index lives in the
			// low nibble of byte index/2, an odd one in the high nibble.
			if ((Actor.tileChanges[i * 2] % 2) == 0) {
				tileMaps[2][Actor.tileChanges[i * 2] / 2] &= 0xf0;
				tileMaps[2][Actor.tileChanges[i * 2] / 2] |= Actor.tileChanges[(i * 2) + 1] & 0xf;
			} else {
				tileMaps[2][Actor.tileChanges[i * 2] / 2] &= 0xf;
				tileMaps[2][Actor.tileChanges[i * 2] / 2] |= (Actor.tileChanges[(i * 2) + 1] & 0xf) << 4;
			}
		}
		// With fromCheckpoint, changes made before the checkpoint are kept. Otherwise every change is
		// undone.
		Actor.tileChangeCount = start;
		// Clears spawn flags and pool slots so resetActors can spawn actors again from scratch.
		for (int i = 0; i < Actor.actorCount; i++) {
			Actor.spawned[i] = false;
		}
		for (int i = 0; i < Actor.poolSize; i++) {
			Actor.poolSlots[i] = -1;
		}
		Actor.poolCursor = 0;
		Actor.resetActors(fromCheckpoint);
		for (int i = 0; i < 7; i++) {
			edgeActors[i] = null;
		}
		// Clearing this flag stops any scene sequence that was playing.
		Actor.sceneActor.facingLeft = false;
		if (fromCheckpoint) {
			Actor.player.setPosition(savedState[0], savedState[1]);
			Actor.player.facingLeft = savedState[2] == 1;
			// A checkpoint restart always sets upgrades[1] to 3 rather than a saved value.
			Actor.player.upgrades[1] = 3;
			Actor.player.upgrades[0] = savedState[4];
			Actor.player.upgrades[2] = savedState[5];
			Actor.player.upgrades[3] = savedState[6];
			PlayerController.gearIndex = savedState[7];
			rewards[0] = savedState[8];
			rewards[2] = savedState[9];
			rewards[1] = savedState[10];
		} else {
			savedState[0] = Actor.player.posX;
			savedState[1] = Actor.player.posY;
			savedState[2] = Actor.player.facingLeft ? 1 : 0;
			savedState[3] = (Actor.player.upgrades[1] = pendingState[3]);
			savedState[4] = (Actor.player.upgrades[0] = pendingState[4]);
			savedState[5] = (Actor.player.upgrades[2] = pendingState[5]);
			savedState[6] = (Actor.player.upgrades[3] = 0);
			savedState[8] = 0;
			savedState[9] = 0;
			savedState[10] = 0;
			resetRewards();
		}
		// Full redraw of tiles and status bar, and the camera snaps onto the player without
		// smoothing.
		needsRedraw = true;
		redrawFlags = 31;
		messageIndex = -1;
		setTouchPoint(Actor.player.posX, Actor.player.posY);
		Actor.player.updateCamera(false);
		moveCamera(false);
		setCameraFlags(false, false, false);
		Actor.updateActors();
	}

	/**
	 * Draw order: status bar, new tiles into the ring buffer, ring buffer to screen, then actors
	 * and message clipped to the play area below y 28, then soft key icons over the full screen.
	 */
	private void renderFrame(Graphics g) {
		setClip(g, 0, 0, 176, 208);
		drawDirty();
		updateVisibleTiles(needsRedraw);
		drawScrollingBackground();
		needsRedraw = false;
		setClip(g, 0, 28, 176, 180);
		Actor.paintAll(g);
		if (isFreeMoveMode()) {
			Actor.paintSparkles(g);
		}
		drawMessage(g);
		setClip(g, 0, 0, 176, 208);
		drawArrows(1, -1);
	}

	/**
	 * Message 185 lasts 10 frames (20 halved), every other one 40 frames.
	 */
	static void showMessage(int index) {
		messageIndex = index;
		messageTimer = index == 185 ? 20 : 40;
		if (185 == index) {
			messageTimer >>= 1;
		}
	}

	private static void drawMessage(Graphics g) {
		// Fire ends the message early; with the timer at 0 it is still drawn this frame and then
		// stops.
		if (isKeyPressed(786432) && messageTimer > 0) {
			messageTimer = 0;
		}
		// Post-decrement: a timer of 40 draws 41 frames; after that the timer keeps falling below
		// zero, which state 17 reads as no message showing.
		if (messageTimer-- < 0) {
			return;
		}
		if (messageIndex < 0 || messageIndex >= texts.length) {
			return;
		}
		int textHeight = spriteSets[0].measure(texts[messageIndex], 150);
		setClip(g, 0, 0, 176, 208);
		g.setColor(16777215);
		fillRoundRect(g, 8, 34, 160, textHeight + 20, 5, 5);
		g.setColor(6858980);
		fillRoundRect(g, 9, 35, 158, textHeight + 20 - 2, 5, 5);
		spriteSets[0].drawText(g, texts[messageIndex], 13, 44, 150, 20);
		spriteSets[3].paintModule(screenGraphics, 31, 0, 16, 27, 0, 0, 0);
		// The white triangle blinks, shown 5 of every 10 frames.
		if (messageTimer % 10 < 5) {
			g.setColor(16777215);
			fillTriangle(g, 158, 34 + textHeight + 20 - 7, 164, 34
					+ textHeight + 20 - 7, 161, 34 + textHeight + 20 - 7 + 3);
		}
	}

	// Draws only the tile rows/columns that scrolled into view.
	private void updateVisibleTiles(boolean forceFullRedraw) {
		// The view is 176x180, so 11 columns and 12 rows always cover it, partly visible tiles
		// included; for example camera x 40 gives tile columns 2 to 13.
		int cameraScreenX = cameraX + shakeX;
		int cameraScreenY = cameraY + shakeY;
		int startTileX = cameraScreenX / 16;
		int startTileY = cameraScreenY / 16;
		int endTileX = startTileX + 10 + 1;
		int endTileY = startTileY + 11 + 1;
		// A full redraw also resets the remembered window, so the two checks below find nothing
		// more to add.
		if (forceFullRedraw) {
			drawMapRegion(startTileX, startTileY, endTileX, endTileY);
			lastTileX = startTileX;
			lastTileY = startTileY;
			lastTileXEnd = endTileX;
			lastTileYEnd = endTileY;
		}
		// Moving right draws only columns past the old end, for example old end 14 and new end 15
		// draws column 15; moving left draws from the new start up to the old start minus one. Old
		// columns stay in the buffer and are overwritten as it wraps.
		if (lastTileX != startTileX) {
			int xmin;
			int xmax;
			if (lastTileX < startTileX) {
				xmin = lastTileXEnd + 1;
				xmax = endTileX;
			} else {
				xmin = startTileX;
				xmax = lastTileX - 1;
			}
			drawMapRegion(xmin, startTileY, xmax, endTileY);
			lastTileX = startTileX;
			lastTileXEnd = endTileX;
		}
		// Same for rows, with the bottom edge also compared.
		if (lastTileY != startTileY || lastTileYEnd != endTileY) {
			int ymin;
			int ymax;
			if (lastTileY < startTileY) {
				ymin = lastTileYEnd + 1;
				ymax = endTileY;
			} else {
				ymin = startTileY;
				ymax = lastTileY - 1;
			}
			drawMapRegion(startTileX, ymin, endTileX, ymax);
			lastTileY = startTileY;
			lastTileYEnd = endTileY;
		}
	}

	/**
	 * Draws map tiles minX..maxX by minY..maxY, inclusive, into the ring buffer at their wrapped
	 * positions. Coordinates are clipped to the map, except that in loop mode the right side is
	 * unbounded and wraps instead.
	 */
	private void drawMapRegion(int minX, int minY, int maxX, int maxY) {
		if (minX < 0) {
			minX = 0;
		}
		if (minY < 0) {
			minY = 0;
		}
		if (maxX >= mapWidths[0] && !Actor.loopMode) {
			maxX = mapWidths[0] - 1;
		}
		if (maxY >= mapHeights[0]) {
			maxY = mapHeights[0] - 1;
		}
		int bufY = minY * 16 % 208;
		int bufStartX = minX * 16 % 192;
		setClip(bufferGraphics, 0, 0, 192, 208);
		// Layer 0 is always drawn; layer 1 is drawn over it when the map has more than one layer.
		int layerCount = (tileMaps.length > 1 ? 1 : 0);
		for (int y = minY; y <= maxY; y++) {
			int bufX = bufStartX;
			for (int x = minX; x <= maxX; x++) {
				int gridX = x;
				// Past tileEndX the columns repeat the loop section; for example tileStartX 10,
				// tileEndX 30, tileDeltaX 20 and x 35 give column 10 + 25 % 20 = 15.
				if (Actor.loopMode && x >= Actor.tileEndX) {
					gridX = Actor.tileStartX
							+ (x - Actor.tileStartX) % Actor.tileDeltaX;
				}
				int mapIndex = mapWidths[0] * y + gridX;
				for (int layer = 0; layer <= layerCount; layer++) {
					int tileData = tileMaps[layer][mapIndex] & 0xff;
					int flip = 0;
					// the high bit mirrors the tile horizontally
					if ((tileData & 0x80) != 0) {
						flip = DirectGraphics.FLIP_HORIZONTAL;
					}
					int tileIndex;
					// Index 127 leaves the cell untouched, so a layer-1 cell holding it lets layer
					// 0 show through.
					if ((tileIndex = tileData & 0x7f) != 127) {
						// Position of the tile within the tileset image, which is tileCols tiles
						// wide.
						int srcY = tileIndex / tileCols[0] * 16;
						int srcX = tileIndex % tileCols[0] * 16;
						if (flip == 0) {
							tileBufferGraphics.drawImage(tileImages[0], -srcX,
									-srcY, 20);
							bufferGraphics.drawImage(tileBuffer, bufX, bufY, 20);
						} else {
							tileBufferGraphics.drawImage(tileImages[0], -srcX,
									-srcY, 20);
							directGraphics.drawImage(tileBuffer, bufX, bufY,
									20, flip);
						}
					}
				}
				bufX += 16;
				// Buffer columns and rows wrap at 192 and 208 pixels to match
				// drawScrollingBackground.
				if (bufX >= 192) {
					bufX -= 192;
				}
			}
			bufY += 16;
			if (bufY >= 208) {
				bufY -= 208;
			}
		}
	}

	// Collision layer 2 packs two 4-bit tile types per byte; 15 means empty.
	final int getTileType(int tx, int ty) {
		// Cells outside the collision map count as type 3.
		int width = mapWidths[2];
		int height = mapHeights[2];
		if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
			int index;
			int type;
			// Example: width 40 and cell (5, 2) give index 85, odd, so the type is the high nibble
			// of byte 42.
			if (((index = width * ty + tx) & 1) == 0) {
				type = tileMaps[2][index >> 1] & 0xf;
			} else {
				type = tileMaps[2][index >> 1] >> 4 & 0xf;
			}
			if (type == 15) {
				type = -1;
			}
			return type;
		}
		return 3;
	}

	/**
	 * Writes one collision cell's 4-bit type. With recordChange the value the cell had before its
	 * first change is logged once in Actor.tileChanges, so resetLevel can restore it however often
	 * the cell changes.
	 */
	private void setTile(int tx, int ty, int type, boolean recordChange) {
		int width = mapWidths[2];
		int height = mapHeights[2];
		if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
			int index = width * ty + tx;
			if (recordChange) {
				int found = 0;
				for (int i = 0; i < Actor.tileChangeCount; i++) {
					if (Actor.tileChanges[i * 2] == index) {
						found = 1;
						break;
					}
				}
				if (found == 0) {
					Actor.tileChanges[Actor.tileChangeCount * 2] = (short) index;
					if (index % 2 == 0) {
						Actor.tileChanges[Actor.tileChangeCount * 2 + 1] = (short) (tileMaps[2][index / 2] & 0xf);
					} else {
						Actor.tileChanges[Actor.tileChangeCount * 2 + 1] = (short) (tileMaps[2][index / 2] >> 4 & 0xf);
					}
					Actor.tileChangeCount++;
				}
			}
			if (index % 2 == 0) {
				tileMaps[2][index / 2] &= 0xf0;
				tileMaps[2][index / 2] |= type & 0xf;
				return;
			}
			tileMaps[2][index / 2] &= 0xf;
			tileMaps[2][index / 2] |= (type & 0xf) << 4;
			return;
		}
	}

	/**
	 * Auto-scroll levels have no tile collision: every pixel reads as empty.
	 */
	public final byte getTileAtPixel(int x, int y) {
		if (isAutoScrollMode()) {
			return -1;
		}
		if (x >= 0 && x < mapPixelWidths[2] && y >= 0 && y < mapPixelHeights[2]) {
			return (byte) getTileType(x / 16, y / 16);
		}
		return 3;
	}

	/**
	 * Types -1, 2 and 3 count as passable for isClearPath; isPlainTile is the exact opposite.
	 */
	public static final boolean isSpecialTile(int type) {
		if ((type != -1) && (type != 3) && (type != 2)) {
			return false;
		}
		return true;
	}

	public static final boolean isPlainTile(int type) {
		if ((type != -1) && (type != 3) && (type != 2)) {
			return true;
		}
		return false;
	}

	/**
	 * bounds is a pixel rectangle left, top, right, bottom; every tile it touches, edges included,
	 * gets the type.
	 */
	public static final void markTiles(int[] bounds, int type,
			boolean recordChange) {
		int left = bounds[0] / 16;
		int right = bounds[2] / 16;
		int top = bounds[1] / 16;
		int bottom = bounds[3] / 16;
		for (int column = left; column <= right; column++) {
			for (int row = top; row <= bottom; row++) {
				// Goes through the controller instance because setTile uses the instance's map
				// sizes.
				GloftSUUP.controller.setTile(column, row, type, recordChange);
			}
		}
	}

	/**
	 * clearLevel sets edgeActors to null, so this must run before surfaces are added in a new
	 * level.
	 */
	public static void ensureEdgeActors() {
		if (edgeActors == null) {
			edgeActors = new Actor[7];
		}
	}

	/**
	 * Registers a slope surface in the first empty slot. A type 4 actor forms a surface together
	 * with Actor.actors[config[0]], stored with the smaller x first; a type 35 actor uses its box
	 * from left-bottom to right-top. Duplicates are looked for only among the slots before the
	 * first empty one.
	 */
	public final void addEdgeActor(Actor sprite) {
		short surfIndex = sprite.config[0];
		// The partner actor is taken from the pool if it is not spawned, so it exists before its
		// position is read.
		if (!Actor.spawned[surfIndex] && Actor.isPooled(surfIndex)) {
			Actor.acquire(surfIndex);
		}
		int i;
		for (i = 0; i < 7 && edgeActors[i] != null; i++) {
			if (sprite.type == 4) {
				if (sprite == edgeActors[i]
						|| Actor.actors[surfIndex] == edgeActors[i]) {
					return;
				}
			} else {
				if (sprite.type != 35) {
					break;
				}
				if (sprite == edgeActors[i]) {
					return;
				}
			}
		}
		if (i < 7) {
			edgeActors[i] = sprite;
			if (sprite.type == 4) {
				Actor other = Actor.actors[surfIndex];
				if (sprite.posX > other.posX) {
					edgeData[i * 5] = other.posX;
					edgeData[(i * 5) + 1] = other.posY;
					edgeData[(i * 5) + 2] = sprite.posX;
					edgeData[(i * 5) + 3] = sprite.posY;
				} else {
					edgeData[i * 5] = sprite.posX;
					edgeData[(i * 5) + 1] = sprite.posY;
					edgeData[(i * 5) + 2] = other.posX;
					edgeData[(i * 5) + 3] = other.posY;
				}
			} else if (sprite.type == 35) {
				edgeData[i * 5] = sprite.box[0];
				edgeData[(i * 5) + 1] = sprite.box[3];
				edgeData[(i * 5) + 2] = sprite.box[2];
				edgeData[(i * 5) + 3] = sprite.box[1];
			}
			// The actor's anim becomes the surface mode that clampToEdge tests for 4; attachToEdge
			// may overwrite it.
			edgeData[(i * 5) + 4] = sprite.anim;
		}
	}

	/**
	 * Frees the slot holding this actor or, for type 4, its partner; nothing happens when neither
	 * is found.
	 */
	public static void removeEdgeActor(Actor sprite) {
		short surfIndex = sprite.config[0];
		if (!Actor.spawned[surfIndex] && Actor.isPooled(surfIndex)) {
			Actor.acquire(surfIndex);
		}
		int i;
		for (i = 0; i < 7; i++) {
			if (edgeActors[i] == null) {
				continue;
			}
			if (sprite.type == 4) {
				if (sprite != edgeActors[i]
						&& Actor.actors[sprite.config[0]] != edgeActors[i]) {
					continue;
				}
				break;
			}
			if (sprite.type == 35 && sprite == edgeActors[i]) {
				break;
			}
		}
		if (i < 7) {
			edgeActors[i] = null;
		}
	}

	/**
	 * Returns the Y the sprite may take on its attached surface: the line's height is interpolated
	 * at worldX, for example x 0..64 and y 100..132 give 116 at x 32. Mode 4 uses edgeY so the
	 * sprite hangs below the line; otherwise a Y below the line is raised onto it. Outside the
	 * surface's x range worldY is returned unchanged.
	 */
	public final int clampToEdge(int worldX, int worldY, Actor sprite) {
		if (sprite.slopeIndex < 0) {
			return worldY;
		}
		int hangsBelow = (edgeData[(sprite.slopeIndex * 5) + 4] == 4) ? 1 : 0;
		int x1 = edgeData[sprite.slopeIndex * 5];
		int x2 = edgeData[(sprite.slopeIndex * 5) + 2];
		if (worldX <= x2 && worldX >= x1) {
			int y1 = edgeData[(sprite.slopeIndex * 5) + 1];
			int y2 = edgeData[(sprite.slopeIndex * 5) + 3];
			int descending = edgeData[(sprite.slopeIndex * 5) + 1] < edgeData[(sprite.slopeIndex * 5) + 3] ? 1
					: 0;
			int onSurf;
			// At exactly an endpoint the sprite is nudged one pixel sideways, the direction chosen
			// by the slope.
			if (worldX == x2) {
				if (descending != 0) {
					sprite.posX--;
				} else {
					sprite.posX++;
				}
				onSurf = y2;
			} else if (worldX == x1) {
				if (descending != 0) {
					sprite.posX--;
				} else {
					sprite.posX++;
				}
				onSurf = y1;
			} else {
				onSurf = (y2 - y1) * (worldX - x1) / (x2 - x1) + y1;
			}
			if (hangsBelow != 0) {
				if (sprite.box[1] < onSurf) {
					return sprite.edgeY(sprite.anim, sprite.frame,
							sprite.flipMode, onSurf, true) + 2;
				}
				return worldY;
			}
			if (worldY > onSurf) {
				return onSurf;
			}
			return worldY;
		}
		return worldY;
	}

	/**
	 * Returns the Y of whichever endpoint is nearer in x; on a tie the right endpoint wins.
	 */
	public final int edgeLevelAt(int worldX, int currentSurfY, int surfaceIndex) {
		if (surfaceIndex < 0) {
			return currentSurfY;
		}
		int x1 = edgeData[surfaceIndex * 5];
		int x2 = edgeData[(surfaceIndex * 5) + 2];
		if (abs(x1 - worldX) < abs(x2 - worldX)) {
			return edgeData[(surfaceIndex * 5) + 1];
		}
		return edgeData[(surfaceIndex * 5) + 3];
	}

	public final int nearestEdgeX(int worldX, int surfaceIndex) {
		if (surfaceIndex < 0) {
			return worldX;
		}
		int x1 = edgeData[surfaceIndex * 5];
		int x2 = edgeData[(surfaceIndex * 5) + 2];
		if (abs(x1 - worldX) < abs(x2 - worldX)) {
			return edgeData[surfaceIndex * 5];
		}
		return edgeData[(surfaceIndex * 5) + 2];
	}

	/**
	 * True when the point is on or under the interpolated line within the surface's x range.
	 */
	public final boolean isBelowEdge(int worldX, int worldY, Actor sprite) {
		if (sprite.slopeIndex < 0) {
			return false;
		}
		if (edgeActors[sprite.slopeIndex] == null) {
			return false;
		}
		int x1 = edgeData[sprite.slopeIndex * 5];
		int x2 = edgeData[(sprite.slopeIndex * 5) + 2];
		if (sprite.isMovingAway()) {
			edgeSide = worldX < x1 + x2 >> 1;
		}
		if (worldX <= x2 && worldX >= x1) {
			int y1 = edgeData[(sprite.slopeIndex * 5) + 1];
			int y2 = edgeData[(sprite.slopeIndex * 5) + 3];
			if (worldY >= (y2 - y1) * (worldX - x1) / (x2 - x1) + y1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * True when the point lies within half a view of the camera target on both axes.
	 */
	public final boolean isNearTouch(int worldX, int worldY) {
		if (abs(touchX - worldX) < 88 && abs(touchY - worldY) < 90) {
			return true;
		}
		return false;
	}

	// Walks the segment in 4 pixel steps and fails on the first blocking tile.
	public final boolean isClearPath(int srcX, int srcY, int dstX, int dstY) {
		// Steps along whichever axis changes more and recomputes the other by interpolation; the
		// start point is tested first and the destination may be stepped over. For example (0,0)
		// to (10,3) tests x 0, 4 and 8.
		int dx = dstX - srcX;
		int dy = dstY - srcY;
		int currentX = srcX;
		int currentY = srcY;
		if (dx == 0 && dy == 0) {
			return true;
		}
		if (abs(dx) > abs(dy)) {
			while (isWithin(currentX, srcX, dstX)) {
				if (!isSpecialTile(getTileAtPixel(currentX, currentY))) {
					return false;
				}
				currentX += dx > 0 ? 4 : -4;
				currentY = (dstY - srcY) * (currentX - srcX) / (dstX - srcX)
						+ srcY;
			}
		} else if (abs(dx) <= abs(dy)) {
			while (isWithin(currentY, srcY, dstY)) {
				if (!isSpecialTile(getTileAtPixel(currentX, currentY))) {
					return false;
				}
				currentY += dy > 0 ? 4 : -4;
				currentX = (dstX - srcX) * (currentY - srcY) / (dstY - srcY)
						+ srcX;
			}
		}
		return true;
	}

	/**
	 * Finds the surface with the smallest vertical distance to the point among those spanning
	 * worldX and reachable by a clear vertical path; in auto-scroll levels only surfaces whose row
	 * is 0 to 2 below the given layer count. Returns the slot or -1.
	 */
	public final int findNearestEdge(int worldX, int worldY, int layer) {
		int best = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < 7; i++) {
			int layerDiff;
			if (edgeActors[i] != null
					&& (!isAutoScrollMode() || (layerDiff = layer
							- edgeActors[i].row) >= 0 && layerDiff <= 2)) {
				int x1 = edgeData[i * 5];
				int y1 = edgeData[(i * 5) + 1];
				int x2 = edgeData[(i * 5) + 2];
				int y2 = edgeData[(i * 5) + 3];
				if (isInRange(worldX, x1, x2)) {
					int edgeY = (y2 - y1) * (worldX - x1) / (x2 - x1) + y1;
					if (isClearPath(worldX, worldY, worldX, edgeY)
							&& abs(worldY - edgeY) < bestDist) {
						bestDist = abs(worldY - edgeY);
						best = i;
					}
				}
			}
		}
		return best;
	}

	/**
	 * Attaches the sprite to the nearest surface under its box[1] and reports success; failure
	 * leaves slopeIndex at -1, which makes the edge helpers return their inputs unchanged.
	 */
	public final boolean attachToEdge(Actor sprite) {
		int index;
		if ((index = findNearestEdge(sprite.posX, sprite.box[1],
				sprite.row)) == -1) {
			sprite.slopeIndex = -1;
			return false;
		}
		sprite.slopeIndex = index;
		Actor edgeActor;
		if ((edgeActor = edgeActors[index]).type != 4) {
			// For surfaces other than type 4 the mode is 0 when the surface actor plays anim 2 and
			// 1 otherwise.
			edgeData[(index * 5) + 4] = (edgeActor.anim == 2 ? 0 : 1);
		}
		return true;
	}

	private void clearMapData() {
		mapWidths = null;
		mapHeights = null;
		mapPixelWidths = null;
		mapPixelHeights = null;
	}

	/**
	 * Runs on the life-lost screen (state 19). Once a death animation (28, 54 or 65) has finished,
	 * goes to game over (20) with no lives left, otherwise to the retry screen (18). Otherwise the
	 * camera moves at most 4 px per frame toward the player, and on arrival the death animation
	 * for the level's mode starts with sound 8.
	 */
	private static void moveCameraTowardPlayer() {
		if (Actor.player.isAnimFinished()) {
			if ((Actor.player.anim == 28) || (Actor.player.anim == 54)
					|| (Actor.player.anim == 65)) {
				if (Actor.player.upgrades[0] <= 0) {
					setState(20);
					return;
				}
				setState(18);
				return;
			}
			if (Actor.player.hasFlag(16384)) {
				Actor.player.setFlag(16384, false);
			}
			int targetX = Actor.player.posX - 88;
			int targetY = Actor.player.posY + Actor.player.posZ - 150 + 28;
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int adx = dx >= 0 ? dx : -dx;
			int ady = dy >= 0 ? dy : -dy;
			if (adx > ady) {
				if (adx > 4) {
					// The minor axis is scaled by a ratio in 8-bit fixed point; for example dx 20,
					// dy 10 gives pitch 128, then dx 4 and dy 2.
					int pitch = (dy << 8) / dx;
					dy = ((dx = (dx > 0 ? 4 : -4)) * pitch) >> 8;
				}
			} else if (ady > 4) {
				int pitch = (dx << 8) / dy;
				dx = ((dy = (dy > 0 ? 4 : -4)) * pitch) >> 8;
			}
			cameraX += dx;
			cameraY += dy;
			if ((cameraX == targetX) && (cameraY == targetY)) {
				if (isWalkMode()) {
					Actor.player.playAnim(28, 28, false);
				} else if (isAutoScrollMode()) {
					Actor.player.playAnim(54, 54, false);
				} else if (isFreeMoveMode()) {
					Actor.player.playAnim(65, 65, false);
				}
				playSound(8, 1, true);
			}
		}
	}

	/**
	 * Draws a 48-pixel white disc behind the player on the black screen, then the player on top.
	 */
	private static void drawPlayerSpotlight() {
		screenGraphics.setColor(16777215);
		screenGraphics.fillArc(Actor.player.posX - cameraX - 24,
				Actor.player.posY + Actor.player.posZ - cameraY - 24 + 28
						- 16, 48, 48, 0, 360);
		Actor.player.paint(screenGraphics);
	}

	/**
	 * Intro pages use cursor 0 and 1, shown as texts 90 and 91.
	 */
	private static void resetScroll() {
		cursor = 0;
		cursorMax = 1;
	}

	private static void drawIntroPage() {
		drawArrows(-1, 0);
		spriteSets[0].drawText(screenGraphics, texts[90 + cursor], 88, 104,
				156, 3);
	}

	/**
	 * One frame of the current screen; most cases end by changing state through setState or by
	 * returning after their own clearInput.
	 */
	private void updateState() {
		switch (state) {
		// Boot: load saved progress, then the Config resource, then the logo loader.
		case 0:
			initGame();
			setState(1);
			return;
		case 1:
			loadConfig();
			setState(2);
			return;
		case 2:
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			// Sprite set 1 exists only after the first records load; its frames play one per paint
			// before loading continues.
			if (spriteSets[1] != null) {
				spriteSets[1].paintModule(screenGraphics, 0, (int) stateTimer,
						88, 104, 0, 0, 0);
			}
			if (spriteSets[1] != null
					&& stateTimer < (spriteSets[1].getFrameCount(0) - 1)) {
				stateTimer++;
				return;
			}
			drawProgressBar();
			// Each call adds 5 to progress, and state 3 starts once phase 100 sees it reach 100.
			if (updateBootLoad()) {
				resetLoadProgress();
				stateTimer = System.currentTimeMillis();
				setState(3);
				return;
			}
			break;
		case 3:
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			spriteSets[1].paintModule(screenGraphics, 1, 0, 88, 104, 0, 0, 0);
			// Two splash screens, each held for 3 seconds.
			if (System.currentTimeMillis() - stateTimer > 3000) {
				stateTimer = System.currentTimeMillis();
				setState(4);
				return;
			}
			break;
		case 4:
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			spriteSets[1].paintModule(screenGraphics, 2, 0, 88, 60, 0, 0, 0);
			spriteSets[0].drawText(screenGraphics, texts[16], 88, 100, 156, 17);
			spriteSets[0].drawText(screenGraphics, texts[17], 88, 170, 156, 17);
			if (System.currentTimeMillis() - stateTimer > 3000) {
				resetScroll();
				stateTimer = System.currentTimeMillis();
				setState(5);
				needsMenuRedraw = true;
				return;
			}
			break;
		case 5:
			if (needsMenuRedraw) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 176, 208);
				drawIntroPage();
				needsMenuRedraw = false;
			}
			// Each intro page advances after 3 seconds or on the right soft key.
			if (System.currentTimeMillis() - stateTimer <= 3000
					&& !isKeyPressed(131072)) {
				break;
			}
			if (cursor < cursorMax) {
				cursor++;
				needsMenuRedraw = true;
				stateTimer = System.currentTimeMillis();
				clearInput();
				return;
			}
			stateTimer = 0;
			// Without a saved language the language menu (9) comes next; otherwise the sound
			// prompt of state 9.
			if (languageIndex == -1) {
				enterLevel(9);
				setState(10);
				return;
			}
			enterLevel(4);
			setState(9);
			return;
		// Reloads menu data after leaving a level; updateMenuLoad switches to the target state
		// itself.
		case 6:
			drawLoadingScreen(false);
			if (updateMenuLoad()) {
				loadCount = 0;
				needsMenuRedraw = true;
				progress = 0;
				return;
			}
			break;
		// Menu music plays on the main menu; the cheat sequence is checked before the menu acts on
		// the key.
		case 8:
			if (currentLevel == 0) {
				playSound(0, 1, saveNeeded);
			}
			handleCheatSequence();
			handleInput();
			drawMenu(false);
			clearInput();
			return;
		case 9:
			drawMenu(false);
			// Left soft key turns sound on and starts menu music, right soft key turns it off;
			// both lead to the title screen.
			if (isKeyPressed(65536)) {
				setState(12);
				soundOn = true;
				playSound(0, 1, true);
			} else if (isKeyPressed(131072)) {
				setState(12);
				soundOn = false;
			}
			clearInput();
			return;
		case 10:
			handleInput();
			drawMenu(false);
			clearInput();
			return;
		case 11:
			drawLoadingScreen(false);
			// Loads the new language's texts, then its records, then fills the bar past 100 at 5
			// per frame before saving the choice and returning to the menus.
			progress += 5;
			if (languageLoadStep == 1) {
				try {
					loadTexts(languageIndex);
					languageLoadStep = 2;
					return;
				} catch (Exception e1) {
					return;
				}
			}
			if (languageLoadStep == 2) {
				if (loadRecordStep(1)) {
					languageLoadStep = 3;
					return;
				}
				break;
			}
			if (progress > 100) {
				loadCount = 0;
				progress = 0;
				needsMenuRedraw = true;
				loadOrSaveProgress(0);
				if (navDepth > 0) {
					setState(8);
				} else {
					items = null;
					enterLevel(4);
					setState(9);
				}
				levelTitle = null;
				return;
			}
			break;
		case 12: {
			spriteSets[16].paintModule(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
			spriteSets[9 + languageIndex].paintModule(screenGraphics, 0, 0, 88,
					3, 0, 0, 0);
			int textHeight = spriteSets[0].measure(texts[103], 150);
			setClip(screenGraphics, 13, 184 - (textHeight >> 1), 150,
					textHeight);
			// The prompt shows 2 frames out of every 5.
			if ((stateTimer++) % 5 < 2) {
				spriteSets[0].drawText(screenGraphics, texts[103], 88, 184,
						150, 3);
			}
			if (isKeyPressed(786432) || isKeyHeld(786432)) {
				setClip(screenGraphics, 0, 0, 176, 208);
				// Drops sprite sets 1 and 16 and zeroes their group masks, so no later load brings
				// them back.
				clearRecords(1, -1, 0, true);
				clearRecords(16, -1, 0, true);
				needsMenuRedraw = true;
				enterLevel(0);
				setState(8);
			}
			clearInput();
			return;
		}
		case 15:
			// drawMenu returns true once the slide-out has finished; a main level first passes
			// through the difficulty menu (10) unless that menu is already on screen.
			if (drawMenu(true)) {
				if ((levelIndex < 11) && (currentLevel != 10)) {
					enterLevel(10);
					setState(8);
					return;
				}
				setState(16);
				return;
			}
			// Drives the slide-out: the stage jumps to 10 and the timer counts up to 18.
			if (transitionStage < 10) {
				transitionStage = 10;
			}
			if ((transitionStage == 10) && (transitionTimer < 18)) {
				transitionTimer++;
				return;
			}
			break;
		case 16:
			drawLoadingScreen(true);
			// Loads one step per frame; after reaching 100 it waits ten more frames before play
			// starts. Main levels start with their opening dialog and closed letterbox bars.
			if (loadProgress(levelIndex) == 100) {
				if (levelIndex < 11) {
					textTimer = 0;
					currentTextId = introDialogRanges[(levelIndex * 2)];
					slideOffset = 28;
					slideIn = false;
				} else {
					slideOffset = 0;
					slideIn = true;
					textTimer = -1;
				}
				Actor.bubbleTimer = 0;
				if (++loadCount >= 10) {
					createSprites();
					setState(17);
					levelMusicPending = true;
					return;
				}
			}
			break;
		case 17: {
			if (cheatMode) {
				handleCheatSequence();
			}
			Actor.updateActors();
			// The world advances only while no dialog runs and no message shows, except message
			// 185, which lets play continue.
			if ((textTimer == -1)
					&& ((messageTimer < 0) || ((messageTimer >= 0) && (messageIndex == 185)))) {
				// While Actor.sceneActor.facingLeft is set a scene sequence plays. The right soft
				// key skips it: four black frames, then the sequence is run to its end in one go.
				if (Actor.sceneActor.facingLeft) {
					if ((skipBlackoutTimer == 0) && (isKeyPressed(131072))) {
						skipBlackoutTimer = 4;
						cameraX = Actor.sceneActor.posX - 88;
						cameraY = Actor.sceneActor.posY - 90;
						return;
					}
					if (skipBlackoutTimer > 0) {
						setClip(screenGraphics, 0, 0, 176, 208);
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 176, 208);
						if (--skipBlackoutTimer != 0) {
							return;
						}
						while (Actor.sceneActor.facingLeft) {
							Actor.sceneActor.playScene();
						}
					} else {
						Actor.sceneActor.playScene();
					}
				} else {
					Actor.updateEnabled();
					if (isFreeMoveMode()) {
						Actor.updateSparkles();
					}
				}
			}
			// When the camera reaches its target after a finished PlayerController move, the
			// camera speed returns to its default of 6.
			if (moveCamera(smoothCamera)
					&& PlayerController.finished) {
				PlayerController.finished = false;
				cameraSpeed = 6;
			}
			smoothCamera = true;
			slowDown = false;
			renderFrame(screenGraphics);
			// Letterbox bars show during scenes and dialog, while player params[0] is above 1, or
			// while the bars are still sliding.
			if (Actor.sceneActor.facingLeft || (textTimer > -1)
					|| (Actor.player.params[0] > 1) || (slideOffset > 0)) {
				drawSlideTransition();
			}
			if (Actor.bubbleTimer > 0) {
				Actor.bubbleTimer--;
				if (Actor.bubbleTimer == 0) {
					Actor.player.setFlipped(false);
				}
			}
			if (textTimer > -1) {
				updateDialog();
				drawDialog(screenGraphics);
			}
			// Left soft key opens the pause menu, remembering music 1 or 9 so it can restart on
			// resume.
			if (isKeyPressed(65536)) {
				if ((activeSoundId != 1) && (activeSoundId != 9)) {
					restoreSoundId = -1;
				} else {
					restoreSoundId = activeSoundId;
				}
				enterLevel(1);
				setState(21);
			}
			setClip(screenGraphics, 0, 0, 176, 208);
			if (levelMusicPending) {
				playSound(9, 1, true);
				levelMusicPending = false;
				return;
			}
			break;
		}
		case 18:
			setClip(screenGraphics, 0, 0, 176, 208);
			drawDirty();
			setClip(screenGraphics, 0, 28, 176, 180);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.setColor(16777215);
			spriteSets[0].drawText(screenGraphics, texts[183], 88, 70, 150, 17);
			drawArrows(3, 2);
			setClip(screenGraphics, 0, 0, 176, 208);
			drawPlayerSpotlight();
			// Left soft key or fire retries from the checkpoint; right soft key quits to the main
			// menu through menu loading.
			if ((!isKeyPressed(65536)) && (!isKeyPressed(786432))) {
				if (isKeyPressed(131072)) {
					clearLevel(true);
					resetLoadProgress();
					clearNavStack();
					needsMenuRedraw = true;
					startLoad(18, 8);
					setState(6);
					return;
				}
				break;
			}
			resetLevel(true);
			setState(17);
			return;
		case 19:
			moveCameraTowardPlayer();
			setClip(screenGraphics, 0, 0, 176, 208);
			drawDirty();
			setClip(screenGraphics, 0, 28, 176, 208);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			drawPlayerSpotlight();
			setClip(screenGraphics, 0, 0, 176, 208);
			drawArrows(-1, -1);
			return;
		case 20:
			setClip(screenGraphics, 0, 0, 176, 208);
			drawDirty();
			setClip(screenGraphics, 0, 28, 176, 208);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			screenGraphics.setColor(16777215);
			spriteSets[0].drawText(screenGraphics, texts[171], 88, 70, 150, 17);
			drawPlayerSpotlight();
			drawArrows(-1, 4);
			// Right soft key leaves for the main menu through menu loading.
			if (isKeyPressed(131072)) {
				clearLevel(true);
				resetLoadProgress();
				clearNavStack();
				needsMenuRedraw = true;
				startLoad(20, 8);
				setState(6);
				return;
			}
			break;
		case 21:
			// Cancels paint's increment, so anything keyed to frameCount holds still while paused.
			frameCount--;
			if (helpOpen) {
				drawHelpPages(false);
				handleHelpInput();
			} else if (popupOpen) {
				drawInfoScreen(items[(selectedIndex * 2)]);
				handleConfirmDialog();
			} else {
				drawMenu(false);
				handleItemSelect();
			}
			clearInput();
			return;
		case 22: {
			// Type 49 actors get consecutive outroIndex values in the order initTimed is called.
			int outroIndex = 0;
			// The outro runs in three phases over outroTimer: begin at 0, step until 1, then end.
			for (int i = 0; i < (outroTimer == 0 ? Actor.actorCount
					: Actor.activeCount); i++) {
				Actor actor;
				// On the first frame every actor not in the pool is checked; later frames check
				// only the active list.
				if ((outroTimer == 0 ? !Actor.isPooled(i)
						: !Actor.isPooled(Actor.activeActors[i].index))
						&& (actor = outroTimer == 0 ? Actor.actors[i]
								: Actor.activeActors[i]).type == 49) {
					if (outroTimer == 0) {
						actor.initTimed(outroIndex++);
					} else if (outroTimer == 1) {
						actor.setDone();
					} else {
						actor.updateTimer();
					}
				}
			}
			Actor.updateActors();
			// The outro lasts 64 frames with sound 1, then the level ends in state 23.
			if (outroTimer == 0) {
				outroTimer = 64;
				playSound(1, 1, true);
				redrawFlags = 31;
			} else if (--outroTimer <= 0) {
				setState(23);
			}
			renderFrame(screenGraphics);
			if ((stateTimer++) % 5 < 2) {
				spriteSets[0].drawText(screenGraphics, texts[184], 88, 104,
						150, 3);
			}
			if (isKeyPressed(65536)) {
				if ((activeSoundId != 1) && (activeSoundId != 9)) {
					restoreSoundId = -1;
				} else {
					restoreSoundId = activeSoundId;
				}
				enterLevel(1);
				setState(21);
				return;
			}
			break;
		}
		case 23:
			// Lives and upgrades[2] carry over into the next level; upgrades[1] resets to 3.
			pendingState[3] = 3;
			pendingState[4] = Actor.player.upgrades[0];
			pendingState[5] = Actor.player.upgrades[2];
			if (levelIndex < 11 && scores[levelIndex] < computeScore()) {
				scores[levelIndex] = computeScore();
			}
			stopSound();
			// Main levels (0..10) go to the results screen. A bonus level reached from a main
			// level resumes with the next main level: if levelOrder[3] is 2, bonus level 13 leads
			// to level 4. A bonus level started from the bonus menu returns to the main menu.
			if (levelIndex < 11) {
				applyLevelResult();
				clearLevel(false);
				confirmPending = false;
				startLoad(23, 24);
				setState(6);
			} else if (levelIndex < 19 && !bonusOpen) {
				int found = -1;
				for (int i = 0; i < levelOrder.length; i++) {
					if (levelOrder[i] + 11 == levelIndex) {
						found = i;
					}
				}
				if (found < 0) {
					System.out.println("***can't find main level!");
				}
				levelIndex = found + 1;
				clearLevel(false);
				Actor.clearActor(Actor.secondaryActor);
				Actor.secondaryActor = null;
				resetLoadProgress();
				setState(16);
			} else {
				clearLevel(true);
				resetLoadProgress();
				startLoad(23, 8);
				setState(6);
			}
			// Progress is saved at every level end, after scores and unlocks are updated.
			loadOrSaveProgress(0);
			return;
		case 24:
			drawResults();
			handleResultsInput();
			break;
		case 25:
			// Ends the frame loop, which then destroys the app.
			running = false;
			return;
		default:
			break;
		}
	}

	/**
	 * Clearing input keeps the key that caused the change from acting again in the new state.
	 * Entering menus with storyStage 2 queues hint 100 for 30 frames.
	 */
	public static void setState(int newState) {
		if ((storyStage == 2) && (newState == 8)) {
			hintId = 100;
			hintTimer = 30;
		}
		clearInput();
		state = newState;
		needsMenuRedraw = true;
	}

	private static void drawSlideTransition() {
		// Nothing to draw once the bars have slid fully open.
		if ((slideOffset <= 0) && slideIn) {
			return;
		}
		setClip(screenGraphics, 0, 0, 176, slideOffset);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 176, slideOffset);
		setClip(screenGraphics, 0, 208 - slideOffset, 176, slideOffset);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 208 - slideOffset, 176, slideOffset);
		screenGraphics.setColor(16777215);
		drawArrows(1, 0);
		// The bars move 27 px per frame and are clamped to 0..28, so opening takes two frames, 28
		// to 1 to 0.
		if (slideIn) {
			redrawFlags = 31;
			slideOffset -= 27;
		} else {
			slideOffset += 27;
		}
		slideOffset = clamp(slideOffset, 0, 28);
	}

	final void setTouchPoint(int x, int y) {
		touchX = x;
		touchY = y;
	}

	/**
	 * updateShake flips the offsets' sign every frame, so a nonzero offset jitters for time
	 * frames.
	 */
	public static void setShake(int x, int y, int time) {
		shakeX = x;
		shakeY = y;
		shakeTime = time;
	}

	/**
	 * Sets Actor's snapX and snapY flags and whether the next moveCamera call smooths.
	 */
	public static void setCameraFlags(boolean lockX, boolean lockY,
			boolean smooth) {
		Actor.snapX = lockX;
		Actor.snapY = lockY;
		smoothCamera = smooth;
	}

	private static void updateShake() {
		if (shakeTime == 0) {
			return;
		}
		// When the time runs out the offsets return to zero.
		if (--shakeTime == 0) {
			shakeX = 0;
			shakeY = 0;
			return;
		}
		shakeX *= -1;
		shakeY *= -1;
	}

	// Moves the camera toward the touch point, limited by the focus sprite's speed.
	private boolean moveCamera(boolean smooth) {
		boolean reached = false;
		if (focusSprite == null) {
			focusSprite = Actor.player;
		}
		// Targets are clamped to the map so the view never shows outside it; loop mode has no real
		// right limit because the map repeats.
		int targetX = clamp(touchX - 88, 0, Actor.loopMode ? 268435455
				: mapPixelWidths[0] - 176);
		int targetY = clamp(touchY - 90, 0, mapPixelHeights[0] - 180);
		if (smooth) {
			int dx = targetX - cameraX;
			int dy = targetY - cameraY;
			int adx = dx >= 0 ? dx : -dx;
			int ady = dy >= 0 ? dy : -dy;
			if (adx > ady) {
				// The step limit is the focus actor's speed in whole pixels (speeds carry 8
				// fraction bits) plus cameraSpeed, minus 10 when slowing; for example speedX 768
				// gives 3 + 6 = 9 px.
				int limit = (abs(focusSprite.speedX) >> 8) + cameraSpeed;
				if (slowDown) {
					limit -= 10;
				}
				if (adx > limit) {
					int pitch = (dy << 8) / dx;
					dy = ((dx = (dx > 0 ? limit : -limit)) * pitch) >> 8;
				}
			} else {
				int limit = (abs(focusSprite.speedY) >> 8) + cameraSpeed;
				if (ady > limit) {
					int pitch = (dx << 8) / dy;
					dx = ((dy = (dy > 0 ? limit : -limit)) * pitch) >> 8;
				}
			}
			cameraX += dx;
			cameraY += dy;
		} else {
			cameraX = targetX;
			cameraY = targetY;
		}
		// Reached means the camera x now equals the clamped target x, checked before the target is
		// moved.
		if (touchX == cameraX + 88) {
			reached = true;
		}
		// The target is reset to the current view centre, so the camera holds still unless a
		// caller sets a new target.
		touchX = cameraX + 88;
		touchY = cameraY + 90;
		cameraBounds[0] = cameraX;
		cameraBounds[1] = cameraY;
		cameraBounds[2] = cameraX + 176;
		cameraBounds[3] = cameraY + 180;
		focusSprite = null;
		// Counts each pass of the view's right edge beyond the next loop boundary in looping
		// auto-scroll levels.
		if (isAutoScrollMode() && Actor.loopMode
				&& (cameraBounds[2] >= Actor.pixelEndX + Actor.loopsPassed
						* Actor.pixelDeltaX)) {
			Actor.loopsPassed++;
		}
		return reached;
	}

	static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Inclusive range test that accepts the bounds in either order.
	 */
	private static boolean isWithin(int value, int a, int b) {
		if (a < b) {
			if (value >= a && value <= b) {
				return true;
			}
			return false;
		}
		if (value >= b && value <= a) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the Config resource: a byte length and that many config bytes, the data file names and
	 * sizes, and four ints per record. It then runs the unload pass and loads every group 0 record
	 * before reading the Bin tables. Read errors end it silently.
	 */
	private void loadConfig() {
		try {
			openResource("/Config");
			configLength = readByte();
			configData = new byte[configLength];
			readFully(configData);
			Actor.loadTypeTables();
			byte count;
			fileNames = new String[(count = readByte())];
			fileSizes = new int[count];
			for (int i = 0; i < count; i++) {
				fileNames[i] = readString();
			}
			for (int i = 0; i < count; i++) {
				fileSizes[i] = readInt();
			}
			recordCount = readByte();
			recordTable = new int[recordCount * 4];
			for (int i = 0; i < recordTable.length; i++) {
				recordTable[i] = readInt();
			}
			spriteSets = new SpriteSheet[49];
			// The first call does the unload pass; the following calls load one record each until
			// it returns true.
			while (!loadRecordStep(0)) {
			}
			loadData();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * The Text resource starts with an offset table per language; the reader skips to the chosen
	 * language, then reads a count and that many strings into a new array.
	 */
	private static void loadTexts(int index) throws Exception {
		openResource("/Text");
		readOffsets();
		skipBytes(offsets[index]);
		if (texts != null) {
			texts = null;
		}
		short count;
		texts = new String[(count = readShort())];
		for (int i = 0; i < count; i++) {
			texts[i] = readString();
		}
	}

	/**
	 * Texts 16 to 117 are not needed inside a level and are dropped during level loading;
	 * returning to the menus reloads them through loadTexts.
	 */
	private static void clearTexts() {
		for (int i = 16; i < 118; i++) {
			texts[i] = null;
		}
	}

	private static void drawProgressBar() {
		screenGraphics.setColor(16777215);
		screenGraphics.fillRect(0, 189, 176, 8);
		screenGraphics.setColor(6416098);
		if (progress > 100) {
			progress = 100;
		}
		// Filled part in one colour, the rest in another; for example progress 50 fills 88 of 176
		// pixels.
		screenGraphics.fillRect(0, 190, (176 * progress) / 100, 6);
		screenGraphics.setColor(291000);
		screenGraphics.fillRect((176 * progress) / 100, 190,
				176 - (176 * progress) / 100, 6);
	}

	/**
	 * Boot loader, one phase per call: module flags from Mi, texts, then group 1 records one per
	 * call. Each call adds 5 to progress, and only phase 100 with progress at 100 reports
	 * completion; errors are swallowed and the phase is tried again.
	 */
	private boolean updateBootLoad() {
		boolean done = false;
		try {
			switch (loadPhase) {
			case 1:
				loadPhase = 2;
				break;
			case 2: {
				openResource("/Mi");
				modulePaletteFlags = new byte[readShort()];
				readFully(modulePaletteFlags);
				loadPhase = 4;
				break;
			}
			case 4:
				if (languageIndex == -1) {
					loadTexts(0);
				} else {
					loadTexts(languageIndex);
				}
				loadPhase = 5;
				break;
			case 5:
				loadPhase = 7;
				break;
			case 7:
				if (loadRecordStep(1)) {
					loadPhase = 100;
				}
				break;
			case 100:
				if (progress >= 100) {
					done = true;
					spriteSets[0].lineSpacing = 0;
				}
				break;
			default:
				break;
			}
			progress += 5;
		} catch (Exception e1) {
		}
		return done;
	}

	/**
	 * Prepares updateMenuLoad: source is the state that started it and target the state to enter
	 * afterwards.
	 */
	private static void startLoad(int source, int target) {
		loadPhase = 1;
		loadTarget = target;
		loadSource = source;
		progress = 0;
	}

	/**
	 * Menu loader: texts, then group 1 records one per call, then the switch to the target state.
	 * The previous menu comes back from the nav stack if one was saved, otherwise the main menu;
	 * unless the source is 14, menu music is allowed again.
	 */
	private boolean updateMenuLoad() {
		boolean done = false;
		try {
			switch (loadPhase) {
			case 1:
				progress += 5;
				loadTexts(languageIndex);
				loadPhase = 7;
				break;
			case 7:
				if (loadRecordStep(1)) {
					loadPhase = 100;
					progress = 100;
				}
				progress += 6;
				break;
			case 100:
				done = true;
				setState(loadTarget);
				if (navDepth > 0) {
					restoreNavState();
				} else if (loadTarget == 8) {
					enterLevel(0);
				}
				if (loadSource != 14) {
					soundEnabled = true;
					saveNeeded = true;
				}
				spriteSets[0].lineSpacing = 0;
				break;
			default:
				break;
			}
		} catch (Exception e1) {
		}
		return done;
	}

	// Each record is 4 ints: kind (0 sprite set, 1 sprite continuation, 2 sound)
	// with a loaded bit 0x100, group mask, file index and language mask, offset.
	// Step 0 unloads what the group does not need; later steps load one record each.
	private boolean loadRecordStep(int group) {
		// Step 0 is a single pass that frees everything the group no longer needs. Both spriteSlot
		// and soundSlot are counted again from zero here.
		if (loadStep == 0) {
			// Slot counters start over because this pass walks the whole table from the start.
			spriteSlot = 0;
			soundSlot = 0;
			int i = 0;
			while (i < recordCount) {
				int base = i * 4;
				// A kind 0 record and the kind 1 records after it form one sprite set in one slot;
				// bits in mask are positions within the set of records the group still needs.
				if ((recordTable[base + 0] & 0xff) == 0) {
					int mask = 0;
					int j = i;
					do {
						// A record is unloaded when it is loaded but not in the group, or when it
						// is loaded and restricted by language bits that exclude languageIndex.
						if ((recordTable[(j * 4) + 1] & (1 << group)) == 0
								&& (recordTable[(j * 4) + 0] & 0x100) != 0
								|| (recordTable[(j * 4) + 2] & ~0xffff) != 0
								&& (recordTable[(j * 4) + 2] & (1 << (16 + languageIndex))) == 0
								&& (recordTable[(j * 4) + 0] & 0x100) != 0) {
							if (spriteSets[spriteSlot] != null
									&& spriteSets[spriteSlot].decodedCache != null) {
								spriteSets[spriteSlot].decodedCache[j - i] = null;
							}
							recordTable[(j * 4) + 0] &= 0xff;
						} else if ((recordTable[(j * 4) + 1] & (1 << group)) != 0) {
							mask |= (1 << j - i);
						}
						j++;
					} while (j < recordCount
							&& (recordTable[(j * 4) + 0] & 0xff) == 1);
					// A set with no record left in the group is dropped entirely.
					if (spriteSets[spriteSlot] != null && mask == 0) {
						spriteSets[spriteSlot] = null;
					}
					i = j;
					spriteSlot++;
					continue;
				}
				if ((recordTable[base + 0] & 0xff) == 2) {
					if ((recordTable[base + 1] & (1 << group)) == 0
							&& (recordTable[base + 0] & 0x100) != 0) {
						soundRaw[soundSlot] = null;
						recordTable[base + 0] &= 0xff;
					}
					i++;
					soundSlot++;
				}
			}
			// Frees the dropped data and yields so other threads can run before loading starts.
			collectGarbage();
			spriteSlot = 0;
			soundSlot = 0;
			loadStep++;
			for (int k = 0; k < 300; k++) {
				Thread.yield();
			}
			return false;
		}
		// Resumes scanning where the last call stopped. Each call loads at most one sprite set or
		// sound and returns false with loadStep pointing past it, so loading spreads over frames;
		// a call that reaches the table's end closes the stream and returns true.
		int i;
		int j = 0;
		int k;
		if ((i = loadStep - 1) < recordCount) {
			j = 1;
			k = 1;
		} else {
			k = 0;
		}
		scanLoop: while (true) {
			if (k != 0) {
				int flag = j;
				while (flag != 0) {
					int base = i * 4;
					if ((recordTable[base + 0] & 255) == 0) {
						int mask = 0;
						int bits = 0;
						int m = i;
						do {
							// A record is loaded when it is in the group, not yet marked loaded,
							// and either has no language bits or matches languageIndex.
							if (((recordTable[(m * 4) + 1] & (1 << group)) != 0)
									&& ((recordTable[(m * 4) + 0] & 256) == 0)
									&& (((recordTable[(m * 4) + 2] & ~0xffff) == 0) || ((recordTable[(m * 4) + 2] & (1 << (16 + languageIndex))) != 0))) {
								bits |= (1 << m - i);
								// Marked loaded before the read, so a read that fails is not
								// attempted again.
								recordTable[(m * 4) + 0] |= 256;
							}
							if ((recordTable[(m * 4) + 1] & (1 << group)) != 0) {
								mask |= (1 << m - i);
							}
						} while ((++m < recordCount)
								&& (recordTable[(m * 4) + 0] & 255) == 1);
						// Only sets with at least one record to load are read; mask names every
						// record of the set in the group, so their palettes are cached together.
						if (bits != 0) {
							loadRecord(i, mask, m);
							flag = 0;
						}
						i = m;
						spriteSlot++;
					} else if ((recordTable[base + 0] & 255) == 2) {
						if (((recordTable[base + 1] & (1 << group)) != 0)
								&& (recordTable[base + 0] & 256) == 0) {
							loadRecord(i, 0, i + 1);
							recordTable[base + 0] |= 256;
							flag = 0;
						}
						i++;
						soundSlot++;
					}
					if (i >= recordCount) {
						k = 0;
						continue scanLoop;
					}
				}
				if (i < recordCount) {
					loadStep = i + 1;
					return false;
				}
				// Closing also resets loadStep to 0, so the next call for any group starts with
				// the unload pass.
				closeStream();
				return true;
			}
			j = 0;
			k = 1;
		}
	}

	/**
	 * Reads one sprite set or sound from its data file. Its length runs from its offset to the
	 * next record's offset, or to the end of the file when the next record has offset 0 or there
	 * is none.
	 */
	private void loadRecord(int index, int mask, int end) {
		int lastInFile = 0;
		if ((end == recordCount) || (recordTable[(end * 4) + 3] == 0)) {
			lastInFile = 1;
		}
		int base = index * 4;
		int length;
		if (lastInFile != 0) {
			length = fileSizes[recordTable[base + 2] & 0xffff]
					- recordTable[base + 3];
		} else {
			length = recordTable[(end * 4) + 3] - recordTable[base + 3];
		}
		try {
			// The file is reopened only when it changes; readBytes can only move forward, so
			// records in one file must come in increasing offset order.
			if ((recordTable[base + 2] & 0xffff) != openFileIndex) {
				openFileIndex = recordTable[base + 2] & 0xffff;
				openResource(new StringBuffer().append("/")
						.append(fileNames[openFileIndex]).toString());
				bytesRead = 0;
			}
			if ((recordTable[base + 0] & 0xff) == 0) {
				if (spriteSets[spriteSlot] != null) {
					spriteSets[spriteSlot] = null;
				}
				spriteSets[spriteSlot] = new SpriteSheet();
				spriteSets[spriteSlot].load(
						readBytes(recordTable[base + 3], length), 0);
				// Slots 17-19 take palette variants from fixed ranges of modulePaletteFlags. For example,
				// slot 18 covers entries 144..271, and an entry with bit 8 also prepares palette
				// 1.
				if ((spriteSlot >= 17) && (spriteSlot <= 19)) {
					// Slot 17 covers entries 0 to 143 and slot 19 entries 272 to 313.
					spriteSets[spriteSlot].usesAnimShift = true;
					int from = 0;
					int count = 144;
					if (spriteSlot == 18) {
						from = 144;
						count = 128;
					} else if (spriteSlot == 19) {
						from = 272;
						count = 42;
					}
					for (int i = 0; i < count; i++) {
						spriteSets[spriteSlot].cachePalette(0, i, i, -1);
						if ((modulePaletteFlags[from + i] & 8) != 0) {
							spriteSets[spriteSlot].cachePalette(1, i, i, -1);
						}
					}
				} else if (spriteSlot != 38) {
					// Other sets cache palette i for each record position i in mask; slot 38
					// caches none.
					for (int i = 0; i < spriteSets[spriteSlot].moduleCount; i++) {
						if ((mask & (1 << i)) != 0) {
							spriteSets[spriteSlot].cachePalette(i, 0, -1, -1);
						}
					}
				}
				spriteSets[spriteSlot].release();
				return;
			}
			// Sound records are indexed by soundSlot, not spriteSlot.
			soundRaw[soundSlot] = readBytes(recordTable[base + 3], length);
			createSound(soundSlot);
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Forward-only read from the open file: skips to offset when it lies ahead, otherwise reads
	 * from where the stream is.
	 */
	private static byte[] readBytes(int offset, int len) throws Exception {
		int diff;
		if ((diff = offset - bytesRead) > 0) {
			skipBytes(diff);
			bytesRead += diff;
		}
		byte[] bytes;
		readFully(bytes = new byte[len]);
		bytesRead += len;
		return bytes;
	}

	/**
	 * Frees the index-th record of kind 0 (a sprite set) or kind 2 (a sound) and marks it
	 * unloaded; sub picks one record within a set, -1 all of them. With clearFlags its group mask
	 * is zeroed so no group loads it again. A sprite set is dropped only when none of its decoded
	 * caches remain.
	 */
	private static void clearRecords(int index, int sub, int type,
			boolean clearFlags) {
		if ((type != 0) && (type != 2)) {
			return;
		}
		int count = 0;
		for (int i = 0; i < recordCount; i++) {
			int base = i * 4;
			if ((recordTable[base + 0] & 255) == type) {
				if (count == index) {
					if (type == 0) {
						int j = i;
						int free = 1;
						do {
							if ((sub < 0) || (sub == j - i)) {
								if (clearFlags) {
									recordTable[(j * 4) + 1] = 0;
								}
								recordTable[(j * 4) + 0] &= 255;
								if (spriteSets[index].decodedCache != null) {
									spriteSets[index].decodedCache[j - i] = null;
								}
							}
							if ((spriteSets[index].decodedCache != null)
									&& (spriteSets[index].decodedCache[j - i] != null)) {
								free = 0;
							}
							j++;
						} while ((j < recordCount)
								&& ((recordTable[(j * 4) + 0] & 255) == 1));
						if (free != 0) {
							spriteSets[index] = null;
							return;
						}
						return;
					}
					if (clearFlags) {
						recordTable[base + 1] = 0;
					}
					recordTable[base + 0] &= 255;
					soundRaw[index] = null;
					return;
				}
				count++;
			}
		}
	}

	/**
	 * Resets level loading to its first substate and the menu or boot loader to phase 1.
	 */
	private static void resetLoadProgress() {
		progress = 0;
		loadPhase = 1;
		loadSubstate = 1;
	}

	/**
	 * Level loader, one substate per call, in the order 1, 0, 3, 6, 5, 4, 2, 7, 8: unload unneeded
	 * records, drop menu texts and create the ring buffer once, read map, tileset and scene, load
	 * the level's records (group level+2), then set up the player. Errors leave the substate
	 * unchanged, so it runs again next frame; the returned progress reaches 100 only in substate
	 * 8.
	 */
	private int loadProgress(int level) {
		try {
			switch (loadSubstate) {
			case 1:
				progress++;
				pendingSound = -1;
				restoreSoundId = -1;
				pendingLoops = 1;
				loadSubstate = 0;
				break;
			case 0:
				loadRecordStep(level + 2);
				clearTexts();
				if (buffer == null) {
					buffer = Image.createImage(192, 208);
					bufferGraphics = buffer.getGraphics();
					directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
				}
				progress++;
				loadSubstate = 3;
				break;
			case 3:
				beginMapLoad();
				loadSubstate = 6;
				progress++;
				break;
			case 6:
				if (loadMapStep(level)) {
					loadSubstate = 5;
					beginTileLoad();
				} else {
					progress++;
				}
				break;
			case 5:
				if (loadTileStep()) {
					loadSubstate = 4;
					beginSceneLoad();
				} else {
					progress++;
				}
				break;
			case 4:
				if (loadSceneStep(level)) {
					loadSubstate = 2;
				} else {
					progress++;
				}
				break;
			case 2:
				if (loadRecordStep(level + 2)) {
					beginLoadSequence();
					loadSubstate = 7;
				} else {
					progress++;
				}
				break;
			case 7:
				if (updateLoading()) {
					loadSubstate = 8;
				} else {
					progress++;
				}
				break;
			case 8:
				progress += 5;
				if (progress > 100) {
					progress = 100;
				}
				break;
			default:
				break;
			}
		} catch (Exception e1) {
		}
		collectGarbage();
		return progress;
	}

	/**
	 * Drops all per-level data: map arrays, tile images, scene data, edge surfaces, collision
	 * edits and dialog state; with releaseActors the actors too.
	 */
	private void clearLevel(boolean releaseActors) {
		Actor.activeCount = 0;
		Actor.checkpointChangeCount = 0;
		Actor.tileChangeCount = 0;
		outroTimer = 0;
		messageIndex = -1;
		for (int i = 0; i < 7; i++) {
			if (edgeActors != null) {
				edgeActors[i] = null;
			}
		}
		edgeActors = null;
		clearMapData();
		tileMaps = null;
		tileImages = null;
		tileCols = null;
		mapIds = null;
		sceneFlags = null;
		sceneLengths = null;
		sceneLayerCounts = null;
		layerActorIds = null;
		layerKeyCounts = null;
		layerData = null;
		textBody = "";
		textScroll = -1;
		infoIndex = -1;
		speakerName = "";
		if (releaseActors) {
			Actor.clearAll();
		}
		collectGarbage();
	}

	private static void beginMapLoad() {
		mapLoadStep = 1;
	}

	/**
	 * Reads resource Map<index>: a map count, then per map an id byte, width and height as shorts,
	 * and its cells. Step 4 reads one map per call, so large maps spread over frames.
	 */
	private boolean loadMapStep(int index) throws Exception {
		boolean done = false;
		switch (mapLoadStep) {
		case 1:
			openResource(new StringBuffer().append("/Map").append(index).toString());
			mapLoadStep = 2;
			break;
		case 2:
			mapLoadStep = 3;
			break;
		case 3:
			mapCount = readByte();
			mapWidths = new int[mapCount];
			mapHeights = new int[mapCount];
			mapPixelWidths = new int[mapCount];
			mapPixelHeights = new int[mapCount];
			tileMaps = new byte[mapCount][];
			tileCols = new int[mapCount];
			mapIds = new int[mapCount];
			mapLoadStep = 4;
			recordIndex = 0;
			break;
		case 4: {
			int i;
			if ((i = recordIndex) < mapCount) {
				mapIds[i] = readByte();
				mapWidths[i] = readShort();
				mapHeights[i] = readShort();
				// Maps use 16-pixel tiles.
				mapPixelWidths[i] = mapWidths[i] * 16;
				mapPixelHeights[i] = mapHeights[i] * 16;
				int cells = mapWidths[i] * mapHeights[i];
				if (i == 2) {
					// collision layer: one nibble per cell, two cells per byte
					int packed = (cells + 1) / 2;
					tileMaps[2] = new byte[packed];
					// The file has one byte per collision cell with the type in its low 4 bits;
					// each pair becomes one byte, the first cell low, so 3 then 15 gives 0xF3.
					for (int n = 0; n < cells / 2; n++) {
						byte low = readByte();
						tileMaps[i][n] = (byte) (low & 15);
						byte high = readByte();
						tileMaps[i][n] |= (high & 15) << 4;
					}
					// An odd cell count leaves the last cell alone in the low nibble.
					if ((cells % 2) == 1) {
						byte last = readByte();
						tileMaps[i][packed - 1] = (byte) (last & 15);
					}
				} else {
					tileMaps[i] = new byte[cells];
					readFully(tileMaps[i]);
				}
				recordIndex++;
				break;
			}
			mapLoadStep = 5;
			break;
		}
		case 5:
			closeStream();
			done = true;
			break;
		default:
			break;
		}
		return done;
	}

	private static void beginTileLoad() {
		tileDataStep = 1;
	}

	/**
	 * Returns the map layer that uses tileset id, or -1.
	 */
	private int findMapForTileset(int id) {
		int length = mapIds.length;
		for (int i = 0; i < length; i++) {
			if (mapIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads the Tile resource: an offset table, then one image per entry. Only the image whose id
	 * belongs to layer 0 is decoded (and cached); the others are skipped, so every drawn layer
	 * uses tileImages[0].
	 */
	private boolean loadTileStep() throws Exception {
		boolean done = false;
		switch (tileDataStep) {
		case 1:
			openResource("/Tile");
			tileDataStep = 2;
			break;
		case 2:
			readOffsets();
			tileDataStep = 3;
			break;
		case 3:
			tileImages = new Image[mapCount];
			recordIndex = 0;
			tileDataStep = 4;
			break;
		case 4: {
			int i;
			if ((i = recordIndex) < entryCount) {
				int slot = findMapForTileset(i);
				int size = offsets[i + 1] - offsets[i];
				if (slot == 0) {
					byte[] data;
					readFully(data = new byte[size]);
					tileImages[slot] = getCachedImage(i, data);
					tileCols[slot] = tileImages[slot].getWidth() / 16;
				} else {
					skipBytes(size);
				}
				recordIndex++;
				break;
			}
			tileDataStep = 5;
			break;
		}
		case 5:
			closeStream();
			done = true;
			break;
		default:
			break;
		}
		return done;
	}

	private static void beginSceneLoad() {
		sceneCount = 1;
	}

	/**
	 * Reads resource Scene<index>: a header with mapFlags and the actor range for Actor.setRange,
	 * then the scene objects. Several steps only advance, so the sequence spans frames.
	 */
	private static boolean loadSceneStep(int index) throws Exception {
		boolean done = false;
		switch (sceneCount) {
		case 1:
			openResource(new StringBuffer().append("/Scene").append(index)
					.toString());
			sceneCount = 2;
			break;
		case 2:
			sceneCount = 3;
			break;
		case 3:
			mapFlags = readByte();
			readByte();
			readByte();
			readShort();
			readShort();
			Actor.setRange(readShort(), readShort(), readShort());
			sceneCount = 4;
			break;
		case 4:
			Actor.initActors();
			sceneCount = 5;
			break;
		case 5:
			readShort();
			sceneObjectCount = readByte();
			sceneFlags = new byte[sceneObjectCount];
			sceneLengths = new short[sceneObjectCount];
			sceneLayerCounts = new byte[sceneObjectCount];
			layerActorIds = new short[sceneObjectCount][];
			layerKeyCounts = new byte[sceneObjectCount][];
			layerData = new byte[sceneObjectCount][][];
			for (int i = 0; i < sceneObjectCount; i++) {
				sceneFlags[i] = readByte();
				sceneLengths[i] = readShort();
				byte layers = readByte();
				sceneLayerCounts[i] = layers;
				layerActorIds[i] = new short[layers];
				layerKeyCounts[i] = new byte[layers];
				layerData[i] = new byte[layers][];
				for (int j = 0; j < layers; j++) {
					layerActorIds[i][j] = readShort();
					byte keyCount = readByte();
					layerKeyCounts[i][j] = keyCount;
					// Each layer entry takes 8 bytes of data per keyframe.
					layerData[i][j] = new byte[keyCount * 8];
					readFully(layerData[i][j]);
				}
			}
			sceneCount = 6;
			break;
		case 6:
			sceneCount = 7;
			break;
		case 7:
			sceneCount = 8;
			break;
		case 8:
			closeStream();
			done = true;
			break;
		default:
			break;
		}
		return done;
	}

	/**
	 * Maps Nokia key codes to input bits: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left
	 * soft key, -7 right soft key, and 35, 42, 48 to 57 for '#', '*' and the digits. Up, down,
	 * left, right become 1, 2, 4, 8, digits 16 to 8192, '*' 16384, '#' 32768, left soft 65536,
	 * right soft 131072, select 524288.
	 */
	private static int mapKeyCode(int code) {
		switch (code) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
			return 524288;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 50:
			return 64;
		case 51:
			return 128;
		case 52:
			return 256;
		case 53:
			return 512;
		case 54:
			return 1024;
		case 55:
			return 2048;
		case 56:
			return 4096;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	static boolean isKeyHeld(int bit) {
		if ((keyHeldBits & bit) != 0) {
			return true;
		}
		return false;
	}

	private static boolean anyKeyDown() {
		if (keyDownBits != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True only in the frame a key went down, since keyDownBits is copied from keyPressedBits.
	 */
	static boolean isKeyPressed(int bit) {
		if ((keyDownBits & bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the frame's snapshot. A release removes its bits from the raw set, and the pressed set
	 * becomes what is still down.
	 */
	private static void updateInput() {
		keyHeldBits = keyRawBits;
		keyDownBits = keyPressedBits;
		if (keyReleasedBits != 0) {
			keyPressedBits = keyRawBits &= ~keyReleasedBits;
		}
		keyReleasedBits = 0;
	}

	/**
	 * A press the game has seen this frame is cleared; one that arrived during the frame survives
	 * to the next.
	 */
	private static void clearPressedKeys() {
		if ((keyDownBits & keyPressedBits) != 0) {
			keyPressedBits = 0;
		}
	}

	/**
	 * Replaces rather than adds, so only the last key pressed counts.
	 */
	protected final void keyPressed(int code) {
		int bits = mapKeyCode(code);
		keyRawBits = bits;
		keyPressedBits = bits;
	}

	/**
	 * Repeats only feed the held bits; soft keys do not repeat.
	 */
	protected final void keyRepeated(int code) {
		if ((code != -6) && (code != -7)) {
			keyRawBits |= mapKeyCode(code);
		}
	}

	/**
	 * Drops every key, so nothing carries into the next frame or state.
	 */
	private static void clearInput() {
		keyHeldBits = 0;
		keyDownBits = 0;
		keyRawBits = 0;
		keyPressedBits = 0;
	}

	protected final void keyReleased(int code) {
		keyReleasedBits |= mapKeyCode(code);
	}

	/**
	 * Level mode tests on mapFlags from the scene header; a level may set more than one bit.
	 */
	public static boolean isWalkMode() {
		if ((mapFlags & 1) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isAutoScrollMode() {
		if ((mapFlags & 2) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isFreeMoveMode() {
		if ((mapFlags & 4) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Zero counts as negative.
	 */
	public static int signOf(int value) {
		if (value > 0) {
			return 1;
		}
		return -1;
	}

	/**
	 * Inclusive range test with bounds in either order.
	 */
	public static boolean isInRange(int value, int a, int b) {
		if ((value <= a && value >= b) || (value <= b && value >= a)) {
			return true;
		}
		return false;
	}

	/**
	 * Closes any open stream and opens the named resource fully decoded in memory; failures are
	 * swallowed.
	 */
	private static void openResource(String name) {
		try {
			if (dataStream != null) {
				offsets = null;
				dataStream.close();
			}
			dataStream = new DataInputStream(openDecodedStream(name));
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Besides closing, resets the record loader's position, slot counters and open file, so the
	 * next loadRecordStep starts with its unload pass.
	 */
	private static void closeStream() {
		if (dataStream != null) {
			spriteSlot = 0;
			soundSlot = 0;
			openFileIndex = -1;
			bytesRead = 0;
			loadStep = 0;
			offsets = null;
			try {
				dataStream.close();
				dataStream = null;
				return;
			} catch (IOException e1) {
				return;
			}
		}
	}

	/**
	 * Reads a count and count offsets, with offsets[0] fixed at 0, so entry i spans offsets[i] to
	 * offsets[i+1].
	 */
	private static void readOffsets() throws Exception {
		recordIndex = 0;
		entryCount = readShort();
		offsets = new int[entryCount + 1];
		offsets[0] = 0;
		for (int i = 1; i < entryCount + 1; i++) {
			offsets[i] = readInt();
		}
	}

	/**
	 * Skips by reading in chunks of at most 5120 bytes.
	 */
	private static void skipBytes(int count) throws Exception {
		int chunk;
		for (; count > 0; count -= chunk) {
			byte[] data = new byte[chunk = count > 5120 ? 5120 : count];
			readInto(dataStream, data, 0, chunk);
		}
	}

	static byte readByte() throws Exception {
		byte[] data = new byte[1];
		readInto(dataStream, data, 0, 1);
		return data[0];
	}

	static void readFully(byte[] buf) throws Exception {
		readInto(dataStream, buf, 0, buf.length);
	}

	private static String readString() throws Exception {
		return dataStream.readUTF();
	}

	/**
	 * Big-endian 16-bit value, sign-extended by the cast.
	 */
	static short readShort() throws Exception {
		byte[] data = new byte[2];
		readInto(dataStream, data, 0, 2);
		return (short) readUnsignedShort(data, 0);
	}

	/**
	 * Big-endian and unsigned; for example bytes 0x01, 0x2C give 300.
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
	}

	/**
	 * Big-endian 32-bit value.
	 */
	private static int readInt() throws Exception {
		byte[] data = new byte[4];
		readInto(dataStream, data, 0, 4);
		return (data[0] & 255) << 24 | (data[1] & 255) << 16
				| (data[2] & 255) << 8 | data[3] & 255;
	}

	/**
	 * Value from min to max inclusive; for example 2..5 gives 2 plus the value mod 4.
	 */
	public static int randomRange(int min, int max) {
		int value;
		if ((value = random.nextInt()) < 0) {
			value = -value;
		}
		return min + (value % (max - min + 1));
	}

	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	// Integer square root: table-based first guess, then Newton iterations.
	public static int sqrt(long input) {
		// Zero and negative inputs give 0.
		if (input <= 0L) {
			return 0;
		}
		long rest = input;
		byte shift = 0;
		// Reduces the input to its top hexadecimal digit, with shift counting the four-bit groups
		// removed.
		while (rest > 15L) {
			rest >>= 4;
			shift += 4;
		}
		// The top digit selects three bits of the packed constant that adjust the shift, and
		// shifting the input right by half the total gives a first guess near the root.
		long guess = input >> ((byte) (shift + (4919131752702878224L >> (byte) (rest * 4L) & 7L)) >> 1);
		while (true) {
			// Newton step; stops once a step changes the guess by at most 1. For example 100 with
			// guess 12 gives 10 and then 10 again.
			long next = guess + input / guess >> 1;
			if ((guess - next) <= 1L && (next - guess) <= 1L) {
				return (int) next;
			}
			guess = next;
		}
	}

	public static int abs(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	private static void fillRoundRect(Graphics g, int x, int y, int w, int h,
			int arcW, int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	// Fills a triangle by drawing lines from the base (x1,y1)-(x2,y2) to the apex.
	private static void fillTriangle(Graphics g, int x1, int y1, int x2,
			int y2, int apexX, int apexY) {
		// The longer axis of the base is walked one pixel at a time so the fan of lines to the
		// apex leaves no gaps.
		int i = 0;
		int adx = x1 > x2 ? x1 - x2 : x2 - x1;
		int ady = y1 > y2 ? y1 - y2 : y2 - y1;
		if (adx >= ady) {
			for (; i <= adx; i++) {
				g.drawLine(x1 + (x1 < x2 ? i : -i), y1
						+ (x1 < x2 ? i * (y1 - y2) / (x1 - x2) : -i
								* (y1 - y2) / (x1 - x2)), apexX, apexY);
				g.drawLine(x2 + (x1 > x2 ? i : -i), y2
						+ (x1 > x2 ? i * (y1 - y2) / (x1 - x2) : -i
								* (y1 - y2) / (x1 - x2)), apexX, apexY);
			}
		} else {
			for (; i <= ady; i++) {
				g.drawLine(x1
						+ (y1 < y2 ? i * (x1 - x2) / (y1 - y2) : -i
								* (x1 - x2) / (y1 - y2)), y1 + (y1 < y2 ? i
						: -i), apexX, apexY);
				g.drawLine(x2
						+ (y1 > y2 ? i * (x1 - x2) / (y1 - y2) : -i
								* (x1 - x2) / (y1 - y2)), y2 + (y1 > y2 ? i
						: -i), apexX, apexY);
			}
		}
	}

	/**
	 * Opens or closes the Bin resource.
	 */
	private static void openBinary(boolean open) {
		if (open) {
			openResource("/Bin");
			return;
		}
		closeStream();
	}

	/**
	 * Reads count big-endian ints from the open stream; any failure returns null.
	 */
	private static int[] readIntArray(int count) {
		try {
			int[] values = new int[count];
			for (int i = 0; i < count; i++) {
				values[i] = dataStream.readInt();
			}
			return values;
		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * The Bin resource holds levelOrder (11 ints), then 19 further ints, then PlayerController's
	 * 91-value sine table.
	 */
	private static void loadData() {
		openBinary(true);
		levelOrder = readIntArray(11);
		readIntArray(19);
		PlayerController.sinTable = readIntArray(91);
		openBinary(false);
	}

	/**
	 * Saves the current menu, scroll and selection; at most five levels deep.
	 */
	private static void pushNavState() {
		navStack[navDepth][0] = currentLevel;
		navStack[navDepth][2] = selectedIndex;
		navStack[navDepth][1] = scrollOffset;
		navDepth++;
	}

	private static void clearNavStack() {
		navDepth = 0;
	}

	private static void popNavStack() {
		navDepth--;
	}

	/**
	 * Runs before a menu's items are built, so it can change visibility flags and labels in
	 * levelData first. Sound stops except when entering the main menu from the menus (state 8) or
	 * coming from the title (12).
	 */
	private static void onMenuEnter(int menu) {
		if ((menu != 0 || state != 8) && state != 12) {
			stopSound();
		}
		switch (menu) {
		case 0:
			// Flag bit 1 makes an entry visible: the main menu's third entry needs collectedBits
			// and its first a started campaign.
			setItemFlag(0, 2, (short) 1, collectedBits != 0);
			setItemFlag(0, 0, (short) 1, campaignStage != 0);
			return;
		case 1:
			// The sound entry shows the on or off label; returnState remembers where the pause
			// menu returns to.
			setItemType(menu, 1, soundOn ? (short) 175 : (short) 176);
			if (state != 21) {
				returnState = state;
				return;
			}
			break;
		case 2:
			for (int i = 0; i < levelData[2][1]; i++) {
				// Only the first unlockedLevels entries of the level menu are visible.
				setItemFlag(2, i, (short) 1, i < unlockedLevels);
			}
			if (campaignStage == 2) {
				hintId = 102;
				hintTimer = 30;
				return;
			}
			break;
		case 3:
			for (int i = 0; i < 8; i++) {
				setItemFlag(3, i, (short) 1, (1 << i & collectedBits) != 0);
			}
			break;
		case 4:
			// items still holds the previous menu here, so the confirmation text depends on the
			// entry chosen there.
			if (items != null) {
				switch (items[(selectedIndex * 2)]) {
				case 93:
					setItemType(menu, 0, (short) 107);
					return;
				case 105:
					setItemType(menu, 0, (short) 108);
					break;
				case 138:
					setItemType(menu, 0, (short) 179);
					return;
				default:
					break;
				}
				return;
			}
			setItemType(menu, 0, (short) 109);
			return;
		case 5:
			setItemType(menu, 0, soundOn ? (short) 175 : (short) 176);
			return;
		case 6:
			fillVersionText();
			return;
		case 7:
			helpPage = 0;
			return;
		case 11:
			listScroll = 0;
			break;
		case 12:
			setItemType(menu, 0, soundOn ? (short) 175 : (short) 176);
			return;
		default:
			break;
		}
	}

	/**
	 * Switches to a levelData menu: counts visible entries, copies their (text id, flags) pairs
	 * into items and places the selection on the menu's default entry. For example if the default
	 * is entry 1 and entry 0 is hidden, the selection becomes position 0.
	 */
	private static void enterLevel(int level) {
		needsMenuRedraw = true;
		onMenuEnter(level);
		currentLevel = level;
		itemCount = 0;
		for (int i = 0; i < levelData[currentLevel][1]; i++) {
			if ((levelData[currentLevel][10 + (i * 2) + 1] & 1) != 0) {
				itemCount++;
			}
		}
		int count = 0;
		selectedIndex = 0;
		if (items != null) {
			items = null;
		}
		items = new short[itemCount * 2];
		for (int i = 0; i < levelData[currentLevel][1]; i++) {
			if ((levelData[currentLevel][10 + (i * 2) + 1] & 1) != 0) {
				if (i == levelData[level][3]) {
					selectedIndex = count;
				}
				items[(count * 2)] = levelData[currentLevel][10 + (i * 2)];
				items[(count * 2) + 1] = levelData[currentLevel][10 + (i * 2)
						+ 1];
				count++;
			}
		}
		// The main menu, as long as its first entry is text 92, always opens at the top.
		if ((level == 0) && (levelData[level][10] == 92)) {
			selectedIndex = 0;
		}
		scrollOffset = 0;
		selectorAnim = 0;
	}

	/**
	 * Pops one saved menu and restores its selection and scroll.
	 */
	private static void restoreNavState() {
		if (navDepth > 0) {
			navDepth--;
			enterLevel(navStack[navDepth][0]);
			selectedIndex = navStack[navDepth][2];
			scrollOffset = navStack[navDepth][1];
		}
	}

	/**
	 * Keeps a one-row margin around the selection when the list is longer than the visible rows.
	 * With 11 items and 5 rows, moving down to index 4 from scroll 0 gives scroll 1, and wrapping
	 * up to the last item gives scroll 6.
	 */
	private static int clampScroll(boolean scrollUp) {
		if (levelData[currentLevel][2] < itemCount) {
			if (scrollUp) {
				if (selectedIndex == itemCount - 1) {
					scrollOffset = itemCount - levelData[currentLevel][2];
				} else if (selectedIndex < scrollOffset + 1) {
					scrollOffset = selectedIndex - 1;
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else {
				if (selectedIndex == 0) {
					scrollOffset = 0;
				} else if (selectedIndex > scrollOffset
						+ levelData[currentLevel][2] - 2) {
					scrollOffset = selectedIndex
							- levelData[currentLevel][2] + 2;
				}
				if (scrollOffset > itemCount - levelData[currentLevel][2]) {
					scrollOffset = itemCount - levelData[currentLevel][2];
				}
			}
		}
		return scrollOffset;
	}

	private static void setItemFlag(int level, int index, short flag, boolean on) {
		short current = levelData[level][10 + (index * 2) + 1];
		if (on) {
			levelData[level][10 + (index * 2) + 1] = (short) (current | flag);
			return;
		}
		levelData[level][10 + (index * 2) + 1] = (short) (current & ~flag);
	}

	private static void setItemType(int level, int index, short type) {
		levelData[level][10 + (index * 2)] = type;
	}

	private static void selectPrevItem() {
		if (itemCount < 2) {
			return;
		}
		// Wraps from the first item to the last.
		selectedIndex = (selectedIndex + itemCount - 1) % itemCount;
		scrollOffset = (short) clampScroll(true);
	}

	private static void selectNextItem() {
		if (itemCount < 2) {
			return;
		}
		selectedIndex = (selectedIndex + 1) % itemCount;
		scrollOffset = (short) clampScroll(false);
	}

	/**
	 * Moves the menu selection up or down; menu 4 ignores it and menu 11 scrolls its list instead.
	 */
	private static void handleDirection() {
		needsMenuRedraw = true;
		selectorAnim = 0;
		switch (currentLevel) {
		case 0:
		case 2:
		case 3:
		case 5:
		case 9:
		case 10: {
			if (itemCount < 2) {
				return;
			}
			int oldScroll = scrollOffset;
			if (isKeyPressed(1)) {
				selectPrevItem();
				// scrollVelocity is set when the selection moved without scrolling; handleInput
				// clears it again before drawing.
				if ((oldScroll == scrollOffset) && (selectedIndex != itemCount - 1)) {
					scrollVelocity = -moveStep;
					return;
				}
				break;
			}
			selectNextItem();
			if ((oldScroll == scrollOffset) && (selectedIndex != 0)) {
				scrollVelocity = moveStep;
				return;
			}
			break;
		}
		case 4:
			return;
		case 11:
			if (isKeyPressed(1)) {
				listScroll--;
				if (listScroll < 0) {
					listScroll = 0;
					return;
				}
				break;
			}
			if (isKeyPressed(2)) {
				listScroll++;
				if (listScroll + 11 > 11) {
					listScroll = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * While a hint is up, direction and soft keys are ignored and fire dismisses it; nothing is
	 * read while scrollVelocity is nonzero.
	 */
	private static void handleInput() {
		if (scrollVelocity == 0) {
			if (isKeyPressed(1) || isKeyPressed(2)) {
				if (hintTimer <= 0) {
					handleDirection();
				}
			} else if (isKeyPressed(65536) || isKeyPressed(131072)) {
				if (hintTimer <= 0) {
					handleConfirm();
				}
			} else if (isKeyPressed(786432)) {
				if (hintTimer > 0) {
					hintDismissed = true;
				} else if (currentLevel != 4) {
					activateItem();
				}
			} else if ((currentLevel == 7)
					&& (isKeyPressed(4) || isKeyPressed(8))) {
				turnHelpPage();
			}
		}
		if (scrollVelocity > 0) {
			scrollVelocity = 0;
			if (scrollVelocity == 0) {
				needsMenuRedraw = true;
				return;
			}
		} else if (scrollVelocity < 0) {
			scrollVelocity = 0;
			if (scrollVelocity == 0) {
				needsMenuRedraw = true;
			}
		}
	}

	/**
	 * Left soft key activates only where the menu's index 7 is 1, right soft key goes back only
	 * where index 9 is 1.
	 */
	private static void handleConfirm() {
		if (isKeyPressed(65536) && (levelData[currentLevel][7] == 1)) {
			activateItem();
		} else if (isKeyPressed(131072) && (levelData[currentLevel][9] == 1)) {
			restoreNavState();
		}
		needsMenuRedraw = true;
	}

	/**
	 * Pushes the current position before entering a submenu so the back key can return. The third
	 * difficulty entry is refused with hint 101 while storyStage is 0.
	 */
	private static void activateItem() {
		switch (currentLevel) {
		case 0:
			pushNavState();
			activateMainMenuItem();
			break;
		case 2:
			pushNavState();
			activateStartLevel();
			break;
		case 3:
			pushNavState();
			activateBonusLevel();
			break;
		case 4:
			pushNavState();
			activateReset();
			break;
		case 5:
			pushNavState();
			activateSettingsItem();
			break;
		case 9:
			pushNavState();
			activateLanguage();
			break;
		case 10:
			if ((selectedIndex == 2) && (storyStage == 0)) {
				hintId = 101;
				hintTimer = 30;
				break;
			}
			pushNavState();
			activateCampaign();
			break;
		default:
			break;
		}
		needsMenuRedraw = true;
	}

	private static void activateMainMenuItem() {
		// Entries are identified by text id, so hiding entries does not change what each one does.
		switch (items[(selectedIndex * 2)]) {
		case 92:
			enterLevel(2);
			return;
		case 93:
			if (campaignStage == 0) {
				enterLevel(10);
				return;
			}
			enterLevel(4);
			return;
		case 95:
			enterLevel(3);
			return;
		case 97:
			enterLevel(11);
			break;
		case 98:
			enterLevel(6);
			return;
		case 138:
			enterLevel(4);
			return;
		case 140:
			enterLevel(5);
			return;
		case 141:
			enterLevel(7);
			return;
		default:
			break;
		}
	}

	private static void activateSettingsItem() {
		switch (items[(selectedIndex * 2)]) {
		case 104:
			enterLevel(9);
			return;
		case 105:
			enterLevel(4);
			break;
		case 175:
		case 176:
			restoreNavState();
			// The label flips between the on and off texts and sound follows it.
			items[(selectedIndex * 2)] = soundOn ? (short) 176 : (short) 175;
			soundOn = !soundOn;
			if (soundOn) {
				playSound(2, 1, true);
				soundEnabled = true;
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void activateStartLevel() {
		// The selection is the level number, which holds because locked levels are hidden only at
		// the end of the list.
		levelIndex = selectedIndex;
		transitionTimer = 0;
		transitionStage = 0;
		setState(15);
	}

	private static void activateBonusLevel() {
		// Bonus entries use texts 156 onward for levels 11 onward; for example text 158 starts
		// level 13. Bonus levels start with upgrades[0] of 1 and bonusOpen set.
		levelIndex = items[(selectedIndex * 2)] - 156 + 11;
		transitionTimer = 0;
		transitionStage = 0;
		pendingState[3] = 3;
		pendingState[4] = 1;
		pendingState[5] = 0;
		bonusOpen = true;
		setState(15);
	}

	private static void activateCampaign() {
		// Starting upgrades[0] by difficulty: 5, 3 or 1.
		difficulty = selectedIndex;
		if (difficulty == 0) {
			pendingState[3] = 3;
			pendingState[4] = 5;
		} else if (difficulty == 1) {
			pendingState[3] = 3;
			pendingState[4] = 3;
		} else {
			pendingState[3] = 3;
			pendingState[4] = 1;
		}
		pendingState[5] = 0;
		// The first campaign start marks it begun, resets unlocks and saves.
		if (campaignStage == 0) {
			campaignStage = 2;
			unlockedLevels = 1;
			levelIndex = 0;
			loadOrSaveProgress(0);
		}
		if (levelIndex < 11) {
			textScroll = -1;
			textTimer = 0;
			currentTextId = introDialogRanges[(levelIndex * 2)];
			slideOffset = 28;
			slideIn = false;
		}
		transitionTimer = 0;
		transitionStage = 0;
		setState(15);
	}

	private static void activateLanguage() {
		// Discards the position activateItem pushed, since state 11 chooses where to return.
		languageIndex = (short) selectedIndex;
		popNavStack();
		progress = 0;
		languageLoadStep = 1;
		setState(11);
		levelTitle = texts[139];
	}

	private static void activateReset() {
		// Reset menu actions by text id: 107 starts a new campaign, 108 erases all progress, 179
		// quits.
		switch (items[(selectedIndex * 2)]) {
		case 107:
			campaignStage = 0;
			levelIndex = 0;
			bonusBits = 0;
			unlockedLevels = 1;
			loadOrSaveProgress(0);
			popNavStack();
			navStack[navDepth - 1][2] = 0;
			enterLevel(10);
			return;
		case 108:
			// Each main menu entry that will disappear (campaign and bonus) moves the saved main
			// menu selection and scroll up one.
			if (campaignStage != 0) {
				navStack[navDepth - 3][1]--;
				navStack[navDepth - 3][2]--;
			}
			if (collectedBits != 0) {
				navStack[navDepth - 3][1]--;
				navStack[navDepth - 3][2]--;
			}
			if (navStack[0][1] < 0) {
				navStack[0][1] = 0;
			}
			campaignStage = 0;
			storyStage = 0;
			collectedBits = 0;
			bonusBits = 0;
			unlockedLevels = 1;
			for (int i = 0; i < 11; i++) {
				scores[i] = 0;
			}
			loadOrSaveProgress(0);
			popNavStack();
			restoreNavState();
			break;
		case 179:
			setState(25);
			return;
		default:
			break;
		}
	}

	/**
	 * Picks soft key icons from the menu's index 7 and 9 flags; the language screens show no back
	 * icon.
	 */
	private static void drawNavButtons() {
		int left = -1;
		int right = -1;
		if ((levelData[currentLevel][7] == 1) && !helpOpen) {
			if (state == 11) {
				left = -1;
			} else {
				left = 3;
			}
		}
		if (levelData[currentLevel][9] == 1) {
			if ((state == 10) || (state == 11)) {
				right = -1;
			} else {
				if (currentLevel == 4) {
					right = 2;
				} else {
					right = 4;
				}
			}
		}
		drawArrows(left, right);
	}

	/**
	 * Soft key icons from sprite set 6 sit in the bottom corners: anchor 36 is BOTTOM|LEFT and 40
	 * BOTTOM|RIGHT; a negative frame means no icon for that key.
	 */
	private static void drawArrows(int left, int right) {
		for (int i = 0; i < 2; i++) {
			if ((i == 0) && (left >= 0)) {
				spriteSets[6].paintModule(screenGraphics, left, 0, 10, 208, 36,
						0, 0);
			} else if (right >= 0) {
				spriteSets[6].paintModule(screenGraphics, right, 0, 176, 208, 40,
						0, 0);
			}
		}
	}

	private static void drawArrow(int x, int y, int frame) {
		spriteSets[4].paintModule(screenGraphics, frame, 0, x, y, 0, 0, 0);
	}

	/**
	 * Vertical gradient in 5 px bands; for example band 0 is (0, 142, 252) and band 205 is (7, 9,
	 * 80).
	 */
	private static void drawSkyBackground() {
		for (int y = 0; y < 208; y += 5) {
			screenGraphics.setColor(0 + (8 * y) / 208, 142 + (-135 * y) / 208,
					252 + (-175 * y) / 208);
			screenGraphics.fillRect(0, y, 176, 5);
		}
	}

	/**
	 * Draws a menu and returns false only while a slide-out still has frames left. Background and
	 * rows are redrawn only when flagged, on the first frame and during transitions; the selector
	 * and selected row are redrawn every frame so they can animate. Menus 6, 7 and 11 have their
	 * own drawers.
	 */
	private static boolean drawMenu(boolean transition) {
		if (currentLevel == 6) {
			drawCredits(0);
			return true;
		}
		if (currentLevel == 7) {
			drawHelpPages(true);
			return true;
		}
		if (currentLevel == 11) {
			drawListMenu();
			return true;
		}
		if (firstFrame || needsMenuRedraw || transition
				|| (scrollVelocity != 0)) {
			drawSkyBackground();
			if (currentLevel == 0) {
				spriteSets[9 + languageIndex].paintModule(screenGraphics, 0, 0,
						88, 3, 0, 0, 0);
			} else if ((currentLevel != 1) && (currentLevel != 12)) {
				if ((currentLevel != 4) || (items[selectedIndex * 2] == 179)) {
					int titleId = 0;
					screenGraphics.setColor(headerColor);
					screenGraphics.fillRect(0, 0, 176, 25);
					switch (currentLevel) {
					case 2:
						titleId = 92;
						break;
					case 3:
						titleId = 95;
						break;
					case 4:
						titleId = 138;
						break;
					case 5:
						titleId = 140;
						break;
					case 9:
						titleId = 104;
						break;
					case 10:
						titleId = 115;
						break;
					default:
						break;
					}
					setClip(screenGraphics, 0, 0, 176, 208);
					spriteSets[8].drawText(screenGraphics, texts[titleId], 88,
							1, 150, 1);
					spriteSets[5].paintModule(screenGraphics, 10, 0, 0, 12, 0,
							0, 0);
				}
			} else {
				redrawFlags = 31;
				drawDirty();
			}
			// Up and down arrows show when rows are hidden above or below.
			if ((currentLevel != 4) && (itemCount > 1)
					&& (itemCount > levelData[currentLevel][2]) && !transition) {
				if (scrollOffset > 0) {
					drawArrow(88, levelData[currentLevel][4]
							- levelData[currentLevel][5], 2);
				}
				if (scrollOffset + levelData[currentLevel][2] < itemCount) {
					drawArrow(88, levelData[currentLevel][4]
							+ (levelData[currentLevel][5] * levelData[currentLevel][2]), 3);
				}
			}
			if ((scrollVelocity != 0) && (currentLevel != 4)) {
				drawSelector(false);
			}
			for (int item = scrollOffset; item < scrollOffset
					+ ((levelData[currentLevel][2] > itemCount) ? itemCount
							: levelData[currentLevel][2]); item++) {
				int x = 88;
				int anchor = 3;
				if (currentLevel == 0) {
					x = 44;
					anchor = 6;
				}
				int y = levelData[currentLevel][4]
						+ (levelData[currentLevel][5] * (item - scrollOffset));
				if (transition) {
					// During the slide, rows converge on the selected row as transitionStage goes from
					// 0 to 10.
					y += ((selectedIndex - item)
							* levelData[currentLevel][5] * transitionStage) / 10;
				}
				drawItem(item, x, y, anchor);
			}
			if ((!transition) && (hintTimer <= 0)) {
				drawNavButtons();
			}
			if (needsMenuRedraw) {
				needsMenuRedraw = false;
			}
			// The very first frame also flags the following frame for a full redraw.
			if (firstFrame) {
				firstFrame = false;
				needsMenuRedraw = true;
			}
		}
		if ((scrollVelocity == 0) && (currentLevel != 4)) {
			drawSelector(transition && (transitionStage == 10));
		}
		if ((currentLevel != 4) || needsMenuRedraw) {
			drawItem(selectedIndex, currentLevel == 0 ? 44 : 88,
					levelData[currentLevel][4]
							+ (levelData[currentLevel][5] * (selectedIndex - scrollOffset)),
					currentLevel == 0 ? 6 : 3);
		}
		spriteSets[0].currentPalette = 0;
		// A hint that ends this frame applies its effect: storyStage 1 on the main menu,
		// campaignStage 1 on the level menu, or the third entry selected on the difficulty menu.
		if (hintTimer > 0) {
			drawHint();
			if (hintTimer == 0) {
				if (currentLevel == 0) {
					storyStage = 1;
					loadOrSaveProgress(0);
					selectedIndex = 0;
				} else if (currentLevel == 2) {
					campaignStage = 1;
					loadOrSaveProgress(0);
				} else if (currentLevel == 10) {
					selectedIndex = 2;
				}
			}
		}
		if (transition && (transitionTimer < 18)) {
			return false;
		}
		return true;
	}

	/**
	 * Draws one menu row; the pause menu uses the plain font, other menus highlight the selected
	 * row with palette 2. Level rows also show whether their bonus is collected, and entry 118
	 * shows an extra icon while storyStage is 0.
	 */
	private static void drawItem(int index, int x, int y, int anchor) {
		if (state == 21) {
			spriteSets[0].drawText(screenGraphics, texts[items[index * 2]], x,
					y, 150, anchor);
		} else {
			if ((index == selectedIndex) && (currentLevel != 1)
					&& (currentLevel != 12) && (currentLevel != 4)) {
				spriteSets[8].currentPalette = 2;
			} else {
				spriteSets[8].currentPalette = 0;
			}
			spriteSets[8].drawText(screenGraphics, texts[items[(index * 2)]],
					x, y, 150, anchor);
			spriteSets[8].currentPalette = 0;
		}
		if ((currentLevel == 2) && (levelOrder[index] >= 0)) {
			if ((1 << levelOrder[index] & bonusBits) != 0) {
				spriteSets[5].paintModule(screenGraphics, 3, 0, 132, y, 0, 0, 0);
			} else {
				spriteSets[5].paintModule(screenGraphics, 4, 0, 132, y, 0, 0, 0);
			}
		}
		if ((items[(index * 2)] == 118) && (storyStage == 0)) {
			// measure sets SpriteSheet.maxLineWidth, which places the icon after the text.
			spriteSets[8].measure(texts[118]);
			spriteSets[5].paintModule(screenGraphics, 11, 0, x
					+ SpriteSheet.maxLineWidth + 10, y, 0, 0, 0);
		}
	}

	/**
	 * Draws the animated selector bar at the selected row. The previous animation frame's bounds
	 * are repainted with sky first, then the bar and the next frame; during a slide-out the sprite
	 * moves 8 px right per transition frame.
	 */
	private static void drawSelector(boolean slidingOut) {
		int[] frameInfo = new int[4];
		int baseX = 25;
		int y = levelData[currentLevel][4]
				+ (levelData[currentLevel][5] * (selectedIndex - scrollOffset))
				+ (levelData[currentLevel][5] * -scrollVelocity / moveStep);
		int set;
		int frame;
		switch (currentLevel) {
		case 0:
		case 1:
		case 5:
		case 9:
		case 12:
			set = 4;
			frame = 0;
			break;
		case 2:
			set = 5;
			frame = selectorFrames[selectedIndex];
			break;
		case 3:
			set = 5;
			frame = selectorFrames[selectedIndex + 11];
			break;
		default:
			set = 5;
			frame = 0;
			break;
		}
		spriteSets[set].getBounds(frameInfo, frame, (selectorAnim - 1 + spriteSets[set]
				.getFrameCount(frame)) % spriteSets[set].getFrameCount(frame), 32);
		setClip(screenGraphics, 25 + frameInfo[0], y + frameInfo[1],
				frameInfo[2] - frameInfo[0], frameInfo[3] - frameInfo[1]);
		drawSkyBackground();
		if (slidingOut) {
			baseX = 25 + transitionTimer * 8;
		}
		setClip(screenGraphics, 0, 0, 176, 208);
		screenGraphics.setColor(15752312);
		screenGraphics.fillRect(0, y - 10 - 1, 176, 22);
		screenGraphics.setColor(16773120);
		screenGraphics.fillRect(0, y - 10, 176, 20);
		spriteSets[set].paintModule(screenGraphics, frame, selectorAnim, baseX,
				y, 0, 0, 0);
		selectorAnim++;
		if (slidingOut) {
			setClip(screenGraphics, baseX + frameInfo[2], y - 10, 176 - baseX,
					20);
		}
		if (selectorAnim >= spriteSets[set].getFrameCount(frame)) {
			selectorAnim = 0;
		}
	}

	/**
	 * Draws the hint box centred at y 100 and counts its timer down by one per call; it closes on
	 * timeout or dismissal and forces a menu redraw.
	 */
	private static void drawHint() {
		int height = spriteSets[0].measure(texts[hintId], 140) + 20;
		screenGraphics.setColor(16777215);
		fillRoundRect(screenGraphics, 13, 100 - height / 2, 150, height, 5, 5);
		screenGraphics.setColor(6858980);
		fillRoundRect(screenGraphics, 15, 100 - height / 2 + 2, 146,
				height - 4, 5, 5);
		spriteSets[0].drawText(screenGraphics, texts[hintId], 88, 100, 140, 3);
		if (hintTimer % 10 < 5) {
			screenGraphics.setColor(16777215);
			fillTriangle(screenGraphics, 152, 100 + height / 2 - 8, 158,
					100 + height / 2 - 8, 155, 100 + height / 2 - 8 + 3);
		}
		hintTimer--;
		if ((hintTimer <= 0) || hintDismissed) {
			hintId = -1;
			hintTimer = 0;
			hintDismissed = false;
			needsMenuRedraw = true;
		}
	}

	private static void applyLevelResult() {
		// Completing the furthest unlocked level unlocks the next; for example level 2 with 3
		// unlocked gives 4.
		if (levelIndex >= unlockedLevels - 1) {
			unlockedLevels = (short) (levelIndex + 2);
		}
		// all four bonus letters collected
		if ((levelOrder[levelIndex] != -1)
				&& ((1 << levelOrder[levelIndex] & bonusBits) == 0)
				&& ((Actor.player.upgrades[3] & 0x1e) == 30)) {
			bonusBits |= 1 << levelOrder[levelIndex];
			short previous = collectedBits;
			collectedBits |= 1 << levelOrder[levelIndex];
			if (previous != collectedBits) {
				hintId = 99;
				hintTimer = 30;
			}
		}
		// Finishing the last level on the middle difficulty sets storyStage 2 once.
		if ((levelIndex == 10) && (difficulty == 1)
				&& (storyStage == 0)) {
			storyStage = 2;
		}
		loadOrSaveProgress(0);
	}

	/**
	 * The first frame or a flagged redraw paints the full screen with the title and, for levels,
	 * name and description; later frames clip to the bottom 33 px so only the bar and its marker
	 * redraw.
	 */
	private static void drawLoadingScreen(boolean showLevel) {
		if (progress == 0) {
			stopSound();
		}
		if (progress != 0 && !needsMenuRedraw) {
			setClip(screenGraphics, 0, 175, 176, 33);
		}
		drawSkyBackground();
		setClip(screenGraphics, 0, 0, 176, 208);
		if ((progress == 0) || needsMenuRedraw) {
			if (spriteSets[0] != null) {
				spriteSets[0].drawText(screenGraphics,
						levelTitle != null ? levelTitle : texts[139], 88, 170,
						150, 33);
			}
			if (showLevel && (spriteSets[0] != null)) {
				spriteSets[0].drawTextAligned(screenGraphics, texts[145 + levelIndex],
						12, 33, 20);
			}
			if (showLevel && (spriteSets[0] != null)) {
				spriteSets[0].drawText(screenGraphics, texts[119 + levelIndex],
						12, 59, 152, 20);
			}
		}
		drawProgressBar();
		if (spriteSets[4] != null) {
			spriteSets[4].paintModule(screenGraphics, 1, 0, 176 * progress / 100,
					186, 0, 0, 0);
		}
		if (needsMenuRedraw) {
			needsMenuRedraw = false;
		}
	}

	/**
	 * Credit pages are texts 76 to 89 (cursorMax 13). An "X.X.X" marker past the first character
	 * of text 76 is replaced with the MIDlet-Version application property.
	 */
	private static void fillVersionText() {
		spriteSets[0].lineSpacing = 0;
		cursorMax = 13;
		cursor = 0;
		int marker;
		if ((marker = texts[76].indexOf("X.X.X")) > 0) {
			String version = GloftSUUP.instance
					.getAppProperty("MIDlet-Version");
			texts[76] = new StringBuffer()
					.append(texts[76].substring(0, marker))
					.append(version)
					.append(texts[76].substring(marker + 5,
							texts[76].length())).toString();
		}
		spriteSets[0].lineSpacing = 0;
	}

	/**
	 * Credits pager; kind 0 is the menu screen with header, kind 1 the end-of-game screen 10 px
	 * higher. Up or down wraps through the pages, so page 0 up gives page 13, and a page turn
	 * repaints only the text area.
	 */
	private static void drawCredits(int kind) {
		int dirty = 0;
		int offsetY = (kind == 0) ? 10 : 0;
		if (isKeyPressed(3)) {
			if (isKeyPressed(1)) {
				cursor--;
			} else {
				cursor++;
			}
			cursor = (cursor + cursorMax + 1) % (cursorMax + 1);
			if (!needsMenuRedraw) {
				dirty = 1;
			}
		}
		if (!needsMenuRedraw && dirty == 0) {
			return;
		}
		needsMenuRedraw = false;
		if (dirty != 0) {
			setClip(screenGraphics, 0, 38 + offsetY, 176, 132);
		}
		drawSkyBackground();
		if (kind == 0) {
			screenGraphics.setColor(headerColor);
			screenGraphics.fillRect(0, 0, 176, 25);
			spriteSets[8].drawText(screenGraphics, texts[98], 88, 1, 150, 1);
			spriteSets[5].paintModule(screenGraphics, 10, 0, 0, 12, 0, 0, 0);
			drawArrows(-1, 4);
		} else {
			drawArrows(-1, 0);
		}
		spriteSets[0].lineSpacing = 0;
		drawArrow(88, 35 + offsetY, 2);
		drawArrow(88, 173 + offsetY, 3);
		spriteSets[0].drawText(screenGraphics, texts[76 + cursor], 88,
				104 + offsetY, 176, 3);
		spriteSets[0].lineSpacing = 0;
		setClip(screenGraphics, 0, 0, 176, 208);
	}

	/**
	 * Left goes back and right forward through three pages, wrapping.
	 */
	private static void turnHelpPage() {
		if (isKeyPressed(4)) {
			helpPage = (helpPage + 3 - 1) % 3;
		} else {
			helpPage = (helpPage + 3 + 1) % 3;
		}
		needsMenuRedraw = true;
	}

	/**
	 * redraw true draws a menu header, false the status bar for the pause screen; both redraw only
	 * when flagged.
	 */
	private static void drawHelpPages(boolean redraw) {
		if (needsMenuRedraw) {
			String label = texts[255 + helpPage];
			drawSkyBackground();
			if (redraw) {
				screenGraphics.setColor(headerColor);
				screenGraphics.fillRect(0, 0, 176, 25);
				spriteSets[8].drawText(screenGraphics, texts[141], 88, 1, 150, 1);
				spriteSets[5].paintModule(screenGraphics, 10, 0, 0, 12, 0, 0, 0);
			} else {
				redrawFlags = 31;
				drawDirty();
			}
			drawArrow(30, 52, 5);
			drawArrow(146, 52, 4);
			spriteSets[0].currentPalette = 0;
			spriteSets[0].drawText(screenGraphics, texts[142 + helpPage],
					88, 45, 150, 1);
			spriteSets[0].drawText(screenGraphics, label, 88, 70, 150, 17);
			drawNavButtons();
			needsMenuRedraw = false;
		}
	}

	/**
	 * High score table: one row per level text from menu 11, with its best score or "--".
	 */
	private static void drawListMenu() {
		if (needsMenuRedraw) {
			drawSkyBackground();
			drawNavButtons();
			screenGraphics.setColor(headerColor);
			screenGraphics.fillRect(0, 0, 176, 25);
			spriteSets[8].drawText(screenGraphics, texts[97], 88, 1, 150, 1);
			spriteSets[5].paintModule(screenGraphics, 10, 0, 0, 12, 0, 0, 0);
			int y = levelData[currentLevel][4];
			for (int row = listScroll; row < levelData[currentLevel][2]
					+ listScroll; row++) {
				spriteSets[0].currentPalette = 1;
				spriteSets[0].drawTextAligned(screenGraphics,
						texts[levelData[currentLevel][10 + (row * 2)]], 17, y, 6);
				spriteSets[0].currentPalette = 0;
				if (scores[row] > 0) {
					spriteSets[0].drawTextAligned(screenGraphics, new StringBuffer()
							.append("").append(scores[row]).toString(), 158, y,
							10);
				} else {
					spriteSets[0].drawTextAligned(screenGraphics, "--", 158, y, 10);
				}
				y += levelData[currentLevel][5];
			}
			if (listScroll > 0) {
				drawArrow(88, levelData[currentLevel][4]
						- levelData[currentLevel][5], 2);
			}
			if (listScroll + levelData[currentLevel][2] < itemCount) {
				drawArrow(88, levelData[currentLevel][4]
						+ (levelData[currentLevel][5] * levelData[currentLevel][2]), 3);
			}
			needsMenuRedraw = false;
		}
	}

	/**
	 * Pause menu input: fire or left soft key activates the entry, right soft key resumes (or
	 * leaves the sound submenu 12), and up or down move with wrap. Resuming restores returnState
	 * and the remembered music.
	 */
	private static void handleItemSelect() {
		if (isKeyPressed(786432) || isKeyHeld(786432) || isKeyPressed(65536)) {
			needsMenuRedraw = true;
			switch (items[selectedIndex * 2]) {
			case 138:
			case 173:
			case 174:
				popupOpen = true;
				return;
			case 141:
				helpPage = 0;
				helpOpen = true;
				return;
			case 172:
				redrawFlags = 31;
				setState(returnState);
				playSound(restoreSoundId, 1, false);
				restoreSoundId = -1;
				return;
			case 175:
			case 176:
				items[(selectedIndex * 2)] = soundOn ? (short) 176 : (short) 175;
				soundOn = !soundOn;
				if (soundOn) {
					playSound(2, 1, true);
				}
				break;
			default:
				break;
			}
			return;
		}
		if (isKeyPressed(131072)) {
			if (currentLevel == 12) {
				enterLevel(1);
				selectedIndex = 1;
				return;
			}
			redrawFlags = 31;
			setState(returnState);
			playSound(restoreSoundId, 1, false);
			restoreSoundId = -1;
			return;
		}
		if (isKeyPressed(2)) {
			selectedIndex = (selectedIndex + 1) % itemCount;
			needsMenuRedraw = true;
			return;
		}
		if (isKeyPressed(1)) {
			selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
			needsMenuRedraw = true;
		}
	}

	/**
	 * Confirmation screen for exit (138), restart (173) or quit (174), drawn once per redraw
	 * request.
	 */
	private static void drawInfoScreen(int itemType) {
		if (needsMenuRedraw) {
			redrawFlags = 31;
			drawDirty();
			setClip(screenGraphics, 0, 28, 176, 180);
			drawSkyBackground();
			screenGraphics.setColor(16494655);
			setClip(screenGraphics, 0, 0, 176, 208);
			int textId = 0;
			switch (itemType) {
			case 138:
				textId = 179;
				break;
			case 173:
				textId = 181;
				break;
			case 174:
				textId = 182;
				break;
			default:
				break;
			}
			spriteSets[0].drawText(screenGraphics, texts[textId], 88, 85, 150, 1);
			drawArrows(3, 2);
			needsMenuRedraw = false;
		}
	}

	private static void handleHelpInput() {
		if (!isKeyPressed(4) && !isKeyPressed(8)) {
			if (isKeyPressed(131072)) {
				helpOpen = false;
				needsMenuRedraw = true;
			}
			return;
		}
		turnHelpPage();
	}

	/**
	 * Left soft key confirms: 138 ends the app, 173 restarts the level from its start with the
	 * intro dialog, 174 frees the level and loads the menus. Right soft key returns to the pause
	 * menu.
	 */
	private void handleConfirmDialog() {
		if (isKeyPressed(65536)) {
			needsMenuRedraw = true;
			switch (items[selectedIndex * 2]) {
			case 138:
				setState(25);
				popupOpen = false;
				return;
			case 173:
				if (levelIndex < 11) {
					textScroll = -1;
					textTimer = 0;
					currentTextId = introDialogRanges[(levelIndex * 2)];
					slideOffset = 28;
					slideIn = false;
				}
				resetLevel(false);
				setState(17);
				levelMusicPending = true;
				popupOpen = false;
				break;
			case 174:
				clearLevel(true);
				resetLoadProgress();
				clearNavStack();
				startLoad(21, 8);
				setState(6);
				popupOpen = false;
				return;
			default:
				break;
			}
			return;
		}
		if (isKeyPressed(131072)) {
			popupOpen = false;
			needsMenuRedraw = true;
		}
	}

	private static void resetRewards() {
		rewards[0] = 0;
		rewards[1] = 0;
		rewards[2] = 0;
		rewards[3] = 0;
	}

	/**
	 * Sums each reward times its points, scaled in tenths by difficulty for rewards 0 and 2;
	 * negative totals become 0. For example difficulty 2 and rewards 10, 2, 3, 1 give 150 + 200 +
	 * 225 - 100 = 475.
	 */
	private static int computeScore() {
		int total = 0;
		for (int i = 0; i < 4; i++) {
			int factor = 10;
			if ((i == 0) || (i == 2)) {
				factor = bonusFactors[difficulty];
			}
			total += rewards[i] * rewardMultipliers[i] * factor / 10;
		}
		if (total > 0) {
			return total;
		}
		return 0;
	}

	/**
	 * Results input. Once drawResults has set hintTimer to -1 (no hint running), left soft key
	 * moves on: after level 10 the credits, otherwise the next level, or its bonus level when all
	 * four letters were collected. Right soft key asks to quit, and in that prompt left soft key
	 * confirms.
	 */
	private void handleResultsInput() {
		if (confirmPending) {
			if (isKeyPressed(65536)) {
				clearLevel(true);
				resetLoadProgress();
				clearNavStack();
				setState(8);
				enterLevel(0);
				return;
			}
			if (isKeyPressed(131072)) {
				confirmPending = false;
				clearInput();
			}
			return;
		}
		if (isKeyPressed(65536) && hintTimer < 0) {
			if (!showingCredits && levelIndex == 10) {
				saveNeeded = true;
				showingCredits = true;
				fillVersionText();
				return;
			}
			if (showingCredits) {
				return;
			}
			if (levelIndex < 18 && levelIndex != 10) {
				if ((Actor.player.upgrades[3] & 0x1e) == 30
						&& levelOrder[levelIndex] != -1) {
					levelIndex = levelOrder[levelIndex] + 11;
					bonusOpen = false;
				} else {
					levelIndex++;
				}
				clearLevel(true);
				resetLoadProgress();
				setState(16);
			}
			return;
		}
		if (!isKeyPressed(786432) && !isKeyHeld(786432)) {
			if (isKeyPressed(131072) && hintTimer < 0) {
				if (showingCredits) {
					showingCredits = false;
					clearLevel(true);
					resetLoadProgress();
					clearNavStack();
					enterLevel(0);
					setState(8);
					return;
				}
				confirmPending = true;
				clearInput();
			}
		} else if (hintTimer > 1) {
			hintDismissed = true;
			return;
		}
	}

	/**
	 * Results screen: three reward rows with icons, the penalty row, the total and a grade. The
	 * grade takes rewards 0 plus five times rewards 2 as a percentage of rewardTotal, floored at
	 * 61; for example 30 and 4 of 60 give 83 percent and grade 1, drawn as module 6.
	 */
	private static void drawResults() {
		if (confirmPending) {
			drawSkyBackground();
			spriteSets[0].drawText(screenGraphics, texts[182], 88, 104, 150, 3);
			drawArrows(3, 2);
			return;
		}
		if (!showingCredits) {
			int total = computeScore();
			drawSkyBackground();
			spriteSets[8].drawText(screenGraphics, texts[110], 88, 15, 150, 3);
			int rowY = 38;
			for (int i = 0; i < 3; i++) {
				int factor = 10;
				if ((i == 0) || (i == 2)) {
					factor = bonusFactors[difficulty];
				}
				spriteSets[resultIcons[(i * 3)]].paintModule(screenGraphics,
						resultIcons[(i * 3) + 1], 0, 15,
						rowY + resultIcons[(i * 3) + 2], 0, 0, 0);
				if (i == 1) {
					for (int bit = 1; bit < 5; bit++) {
						if ((Actor.player.upgrades[3] & (1 << bit)) != 0) {
							spriteSets[3].paintModule(screenGraphics,
									16 + bit - 1, 0, 15, rowY - 14, 0, 0, 0);
						}
					}
				}
				spriteSets[0].drawText(screenGraphics, new StringBuffer()
						.append("x ").append(rewards[i]).toString(), 105, rowY,
						150, 6);
				spriteSets[0].drawText(screenGraphics, new StringBuffer()
						.append("")
						.append(rewards[i] * rewardMultipliers[i] * factor / 10)
						.toString(), 166, rowY, 150, 10);
				rowY += 26;
			}
			spriteSets[8].drawText(screenGraphics, texts[111], 15, rowY + 0,
					150, 6);
			spriteSets[0].currentPalette = 1;
			spriteSets[0].drawText(screenGraphics, new StringBuffer()
					.append("x ").append(rewards[3]).toString(), 105, rowY,
					150, 6);
			spriteSets[0].drawText(screenGraphics, new StringBuffer()
					.append("").append(rewards[3] * -100).toString(), 166,
					rowY, 150, 10);
			spriteSets[0].currentPalette = 0;
			rowY += 26;
			spriteSets[8].drawText(screenGraphics, texts[112], 15, rowY + 0,
					150, 6);
			spriteSets[0].drawText(screenGraphics, new StringBuffer()
					.append("").append(total).toString(), 166, rowY, 150, 10);
			rowY += 36;
			int percent;
			if ((percent = (rewards[0] + (rewards[2] * 5)) * 100
					/ rewardTotal) < 61) {
				percent = 61;
			}
			int grade = 3 - (percent - 61) / 10;
			spriteSets[8].drawText(screenGraphics, texts[113], 15, rowY - 1,
					150, 6);
			spriteSets[5].paintModule(screenGraphics, 5 + grade, 0, 125,
					rowY - 14, 0, 0, 0);
			if (hintTimer > 1) {
				drawHint();
				return;
			}
			hintTimer = -1;
			drawArrows(0, 4);
			return;
		}
		drawCredits(1);
	}

	// Texts prefixed "M:" are spoken by the main character; others get a second box.
	private static void drawDialog(Graphics g) {
		// The first two characters name the speaker and the rest is the text.
		if ((currentTextId != -1) && (textScroll >= 0)) {
			textBody = texts[currentTextId].substring(2);
			speakerCode = texts[currentTextId].substring(0, 2);
			boolean mainSpeaker = false;
			if (speakerCode.compareTo("M:") == 0) {
				mainSpeaker = true;
			} else {
				infoIndex = 0;
				if (speakerCode.compareTo("C:") == 0) {
					speakerName = texts[254];
				} else if (speakerCode.compareTo("T:") == 0) {
					speakerName = texts[251];
				} else if (speakerCode.compareTo("G:") == 0) {
					speakerName = texts[252];
				} else if (speakerCode.compareTo("L:") == 0) {
					speakerName = texts[253];
				}
			}
			if ((currentTextId >= 0) && (currentTextId < texts.length)) {
				// Dialog boxes are three lines high.
				int boxHeight = 3 * spriteSets[0].getLineHeight();
				int labelHeight = spriteSets[0].getLineHeight();
				setClip(g, 0, 0, 176, 208);
				g.setColor(16777215);
				fillRoundRect(g, 1, 125, 135, boxHeight + 10, 5, 5);
				fillRoundRect(g, 1, 125 - labelHeight - 2, 135,
						labelHeight + 2, 5, 5);
				g.setColor(6858980);
				g.setColor(mainSpeaker ? 6858980 : 4751520);
				fillRoundRect(g, 2, 125 + 1, 133, boxHeight + 10 - 2, 5, 5);
				fillRoundRect(g, 2, 125 - labelHeight - 2 + 1, 133,
						labelHeight + 2 - 2, 5, 5);
				spriteSets[0].drawText(screenGraphics, texts[250], 68,
						125 - labelHeight - 1, 125, 17);
				if (mainSpeaker) {
					spriteSets[0].drawWrappedText(screenGraphics, textBody, 6,
							125 + 5, 125, textScroll, 3, 20);
					if (textTimer % 10 < 5) {
						g.setColor(16777215);
						fillTriangle(g, 125 + 1, 125 + boxHeight + 10 - 7,
								125 + 7, 125 + boxHeight + 10 - 7, 125 + 4,
								125 + boxHeight + 10 - 7 + 3);
					}
				}
				// The upper box appears for any speaker other than "M:" and stays once shown; the
				// current text goes in the lower box for "M:" and in the upper one otherwise.
				if (infoIndex != -1) {
					g.setColor(16777215);
					fillRoundRect(g, 40, 45, 135, boxHeight + 10, 5, 5);
					fillRoundRect(g, 40, 45 - labelHeight - 2, 135,
							labelHeight + 2, 5, 5);
					g.setColor(mainSpeaker ? 4751520 : 6858980);
					fillRoundRect(g, 40 + 1, 45 + 1, 133, boxHeight + 10 - 2,
							5, 5);
					fillRoundRect(g, 40 + 1, 45 - labelHeight - 2 + 1, 133,
							labelHeight + 2 - 2, 5, 5);
					spriteSets[0].drawText(screenGraphics, speakerName, 107,
							45 - labelHeight - 1, 125, 17);
					if (!mainSpeaker) {
						spriteSets[0].drawWrappedText(screenGraphics, textBody,
								45, 45 + 5, 125, textScroll, 3, 20);
						if (textTimer % 10 < 5) {
							g.setColor(16777215);
							fillTriangle(g, 165, 45 + boxHeight + 10 - 7, 171,
									45 + boxHeight + 10 - 7, 168, 45
											+ boxHeight + 10 - 7 + 3);
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the dialog: each page stays 60 frames, and right soft key or fire turns it at once.
	 * textScroll counts lines in steps of 3, and when a text's pages run out the next text id
	 * follows; for example 7 lines show pages at 0, 3 and 6 and move on at 9.
	 */
	private static void updateDialog() {
		if (isKeyPressed(131072) || isKeyPressed(786432)) {
			textTimer = 0;
		}
		if (textTimer == 0) {
			if (textScroll == -1) {
				textScroll = 0;
			} else {
				textScroll += 3;
				int lines;
				if ((lines = spriteSets[0].countLinesAfterPrefix(texts[currentTextId], 125)) <= 3
						|| textScroll / 3 > (lines + 3 - 1) / 3 - 1) {
					textScroll = 0;
					currentTextId++;
				}
			}
			if (textScroll >= 0) {
				textTimer = 60;
			}
			// Passing the level's last dialog text or pressing right soft key ends the dialog,
			// opens the bars and shows the level's message 239+levelIndex.
			if ((currentTextId > introDialogRanges[(levelIndex * 2) + 1])
					|| isKeyPressed(131072)) {
				textTimer = -1;
				currentTextId = -1;
				slideIn = true;
				textScroll = -1;
				infoIndex = -1;
				speakerName = "";
				redrawFlags = 31;
				showMessage(239 + levelIndex);
				return;
			}
		} else {
			textTimer--;
		}
	}

	// Writes or reads one little-endian 16-bit value of the save record.
	private static int serializeShort(int value) {
		int result = value;
		if (saveWriting) {
			saveBytes[(saveOffset++)] = (byte) (value & 255);
			saveBytes[(saveOffset++)] = (byte) (value >> 8 & 255);
		} else {
			// Reading sign-extends, so 0xFFFF comes back as -1. For example, languageIndex -1 is
			// saved as FF FF.
			result = (short) ((saveBytes[(saveOffset++)] & 255) | (saveBytes[(saveOffset++)] & 255) << 8);
		}
		// Every field goes through this call in both directions, so the order of calls below is
		// the record layout.
		return result;
	}

	// mode 1 loads the progress record, mode 0 saves it.
	private static void loadOrSaveProgress(int mode) {
		// A missing record or one not 512 bytes long is invalid; loading then serializes the
		// current values into a fresh buffer instead of reading, leaving them unchanged, and
		// nothing is stored.
		int invalid = 0;
		if (mode == 1) {
			try {
				RecordStore store;
				if ((store = RecordStore.openRecordStore("SURFSUP", true))
						.getNumRecords() > 0) {
					saveBytes = store.getRecord(1);
					invalid = saveBytes.length != 512 ? 1 : 0;
				} else {
					invalid = 1;
				}
				store.closeRecordStore();
			} catch (Exception e1) {
			}
		}
		if ((mode != 0) && (invalid == 0)) {
			saveWriting = false;
		} else {
			saveBytes = new byte[512];
			saveWriting = true;
		}
		saveOffset = 0;
		languageIndex = (short) serializeShort(languageIndex);
		campaignStage = (short) serializeShort(campaignStage);
		unlockedLevels = (short) serializeShort(unlockedLevels);
		collectedBits = (short) serializeShort(collectedBits);
		storyStage = (short) serializeShort(storyStage);
		bonusBits = (short) serializeShort(bonusBits);
		// Scores are kept as 16-bit values; 34 bytes are used in all.
		for (int i = 0; i < 11; i++) {
			scores[i] = (short) serializeShort(scores[i]);
		}
		if (mode == 0) {
			RecordStore store = null;
			try {
				// The record store holds one record, added on the first save and replaced as
				// record 1 afterwards.
				if ((store = RecordStore.openRecordStore("SURFSUP", true))
						.getNumRecords() == 0) {
					store.addRecord(saveBytes, 0, 512);
				} else {
					store.setRecord(1, saveBytes, 0, 512);
				}
				store.closeRecordStore();
			} catch (Exception e1) {
				// a failed write still closes the store it opened
				try {
					store.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
		saveBytes = null;
		collectGarbage();
	}

	/**
	 * On the main menu each expected key advances the sequence and any other key restarts it;
	 * completing it toggles cheatMode. With it on, '*' unlocks everything and '#' one more level
	 * on the main menu, while in play '*' ends the level and '#' sets upgrade 0 to 99.
	 */
	private static void handleCheatSequence() {
		if ((state == 8) && (currentLevel == 0)) {
			if (isKeyPressed(cheatCodes[cheatPos])) {
				cheatPos++;
				if (cheatPos == cheatCodes.length) {
					cheatPos = 0;
					cheatMode = !cheatMode;
				}
			} else if (anyKeyDown()) {
				cheatPos = 0;
			}
		}
		if (cheatMode) {
			if ((state == 8) && (currentLevel == 0)) {
				if (isKeyPressed(16384)) {
					if (campaignStage == 0) {
						campaignStage = 2;
					}
					unlockedLevels = 11;
					bonusBits = 255;
					collectedBits = 255;
					needsMenuRedraw = true;
					enterLevel(0);
					return;
				}
				if (isKeyPressed(32768) && (unlockedLevels < 11)) {
					if (campaignStage == 0) {
						campaignStage = 2;
					}
					bonusBits |= (1 << levelOrder[unlockedLevels]);
					collectedBits |= (1 << levelOrder[unlockedLevels]);
					unlockedLevels++;
					needsMenuRedraw = true;
					enterLevel(0);
					return;
				}
			} else if (state == 17) {
				if (isKeyPressed(16384)) {
					setState(22);
					return;
				}
				if (isKeyPressed(32768) && (Actor.player != null)) {
					Actor.player.setUpgrade(0, 99);
				}
			}
		}
	}

	/**
	 * Builds the Sound, then collects garbage.
	 */
	private static void createSound(int index) {
		buildSound(index);
		collectGarbage();
	}

	// Data starting with "RIFF" is a WAV sample, anything else a tone sequence.
	private static void buildSound(int index) {
		// The raw bytes are dropped once the Sound exists, so each sound is built once per load.
		if (soundRaw != null && soundRaw[index] != null) {
			try {
				if (soundRaw[index][0] == 82 && soundRaw[index][1] == 73
						&& soundRaw[index][2] == 70 && soundRaw[index][3] == 70) {
					sounds[index] = new Sound(soundRaw[index], 5);
				} else {
					sounds[index] = new Sound(soundRaw[index], 1);
				}
				soundRaw[index] = null;
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * Called on hide: if one of the resumable sounds is really playing it is stopped and
	 * remembered with its loop count; anything else is forgotten.
	 */
	private static void suspendMusic() {
		for (int i = 0; i < resumableSounds.length; i++) {
			if (activeSoundId == resumableSounds[i]
					&& playingSound() == resumableSounds[i]) {
				pendingSound = activeSoundId;
				if (activeSoundId != 0) {
					restoreSoundId = activeSoundId;
				}
				pendingLoops = soundLoops;
				stopSound();
				return;
			}
		}
		pendingSound = -1;
	}

	/**
	 * Called on show: on the main menu or title the menu music restarts; elsewhere the id is only
	 * set as active without playing.
	 */
	private static void restoreMusic() {
		if (pendingSound != -1) {
			if (state == 8 && currentLevel == 0 || state == 12) {
				playSound(0, pendingLoops, false);
			} else {
				activeSoundId = pendingSound;
			}
		}
		pendingSound = -1;
	}

	/**
	 * Higher values win: startSound refuses a sound whose priority is below that of the active
	 * one.
	 */
	private static int soundPriority(int id) {
		switch (id) {
		case -1:
			return 0;
		case 0:
			return 4;
		case 1:
		case 8:
		case 9:
			return 2;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return 1;
		default:
			return 0;
		}
	}

	public static void playSound(int soundId, int loop, boolean unused) {
		startSound(soundId, loop);
	}

	/**
	 * Plays a loaded sound when sound is on and priority allows. A sound already playing is left
	 * alone; otherwise the active one is stopped first. Starting menu music clears soundEnabled
	 * until it stops.
	 */
	private static void startSound(int soundId, int loops) {
		if (soundId >= 0 && soundId < 10 && soundOn && sounds[soundId] != null) {
			if (soundPriority(soundId) < soundPriority(activeSoundId)) {
				return;
			}
			if (soundId == 0 && !soundEnabled) {
				return;
			}
			try {
				if (playingSound() == soundId) {
					return;
				}
				if (soundId != activeSoundId) {
					stopCurrentSound();
				}
				sounds[soundId].setSoundListener(GloftSUUP.controller);
				sounds[soundId].play(loops);
				activeSoundId = soundId;
				soundLoops = loops;
				if (soundId == 0) {
					soundEnabled = false;
				}
				return;
			} catch (Exception e1) {
				stopCurrentSound();
				return;
			}
		}
	}

	private static void stopSound() {
		stopCurrentSound();
	}

	/**
	 * Stops the active sound and waits, yielding, until it reports stopped (state 1; 0 is
	 * playing). For menu music, soundEnabled comes back only if it was stopped before finishing.
	 */
	private static void stopCurrentSound() {
		if (activeSoundId >= 0 && sounds[activeSoundId] != null) {
			try {
				if (sounds[activeSoundId].getState() == 0) {
					sounds[activeSoundId].stop();
					while (sounds[activeSoundId].getState() != 1) {
						Thread.yield();
					}
				}
				if (activeSoundId == 0) {
					soundEnabled = !soundFinished;
				}
				activeSoundId = -1;
				soundLoops = 0;
				soundFinished = false;
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * Returns the active id only while its Sound reports playing.
	 */
	private static int playingSound() {
		if (activeSoundId >= 0 && sounds[activeSoundId] != null
				&& sounds[activeSoundId].getState() == 0) {
			return activeSoundId;
		}
		return -1;
	}

	/**
	 * Event 1 is a stop. A loop count above 1 is counted down; otherwise the stop of the active
	 * sound marks it finished and clears it.
	 */
	public final void soundStateChanged(Sound sound, int event) {
		switch (event) {
		case 1:
			if (soundLoops != 0 && soundLoops != 1) {
				if (soundLoops > 1) {
					soundLoops--;
				}
				break;
			}
			if (activeSoundId >= 0 && sound == sounds[activeSoundId]) {
				soundFinished = true;
				stopSound();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads one byte at a time and returns how many arrived, fewer than length at end of stream.
	 */
	private static final int readInto(InputStream stream, byte[] buf,
			int offset, int length) throws Exception {
		byte[] single = new byte[1];
		int pos = offset;
		for (int i = 0; i < length && stream.read(single) == 1; i++) {
			buf[pos] = single[0];
			pos++;
		}
		return pos - offset;
	}

	/**
	 * Reads at most 40960 bytes into an array of exactly the length read and closes the stream.
	 */
	private static final byte[] readAll(InputStream stream) throws Exception {
		byte[] chunk = new byte[40960];
		int length;
		byte[] result = new byte[length = readInto(stream, chunk, 0,
				chunk.length)];
		System.arraycopy(chunk, 0, result, 0, length);
		stream.close();
		return result;
	}

	/**
	 * Returns the compressed bytes of a resource, reading them once and keeping them cached.
	 */
	private static final byte[] getCachedResource(String name) {
		byte[] data;
		if ((data = (byte[]) resourceCache.get(name)) == null) {
			try {
				data = readAll("".getClass().getResourceAsStream(name));
				resourceCache.put(name, data);
			} catch (Exception e1) {
			}
		}
		return data;
	}

	/**
	 * Decodes an image once per id; later calls return the cached one whatever data they pass.
	 */
	private static final Image getCachedImage(int id, byte[] data) {
		Integer key = new Integer(id);
		Image image;
		if ((image = (Image) resourceCache.get(key)) == null) {
			try {
				image = Image.createImage(data, 0, data.length);
				resourceCache.put(key, image);
			} catch (Exception e1) {
			}
		}
		return image;
	}

	private static InputStream openDecodedStream(String name) {
		return new ByteArrayInputStream(loadResource(name));
	}

	// Resources are LZMA-compressed; what follows is a range decoder for them.
	private static int nextInputByte() {
		// Reading past the end supplies 0xFF bytes.
		if (decoderPos == decoderInputLength) {
			return 255;
		}
		return decoderInput[decoderPos++] & 0xff;
	}

	/**
	 * Starts decoding with the range at 2^32-1 and the first five input bytes shifted into code.
	 */
	private static void initDecoder(byte[] input, int length) {
		decoderInput = input;
		decoderInputLength = length;
		decoderPos = 0;
		decoderCode = 0L;
		decoderRange = 4294967295L;
		for (int i = 0; i < 5; i++) {
			decoderCode = decoderCode << 8 | nextInputByte();
		}
	}

	/**
	 * Decodes one bit with an adaptive probability of 0 out of 2048: the range splits at bound, a
	 * 0 moves the probability 1/32 of the way toward 2048 and a 1 moves it 1/32 toward 0. Below
	 * 2^24 the range is renormalised with one more input byte. A fresh 1024 splits the range in
	 * half.
	 */
	private static int decodeBit(int index) {
		long bound = (decoderRange >> 11) * probabilities[index];
		if (decoderCode < bound) {
			decoderRange = bound;
			int delta = 2048 - probabilities[index];
			probabilities[index] += delta >> 5;
			if (decoderRange < 16777216L) {
				decoderCode = decoderCode << 8 | nextInputByte();
				decoderRange <<= 8;
			}
			return 0;
		}
		decoderRange -= bound;
		decoderCode -= bound;
		probabilities[index] -= probabilities[index] >> 5;
		if (decoderRange < 16777216L) {
			decoderCode = decoderCode << 8 | nextInputByte();
			decoderRange <<= 8;
		}
		return 1;
	}

	/**
	 * Decodes a literal after a match, using the byte at distance rep0 as context while its bits
	 * agree with the decoded ones; after the first difference it continues as a plain literal.
	 */
	private static int decodeMatchedLiteral(int base, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			if (matchBit != bit) {
				for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {
				}
				return symbol;
			}
		} while (symbol < 256);
		return symbol;
	}

	/**
	 * Decodes 8 bits most significant first through a binary tree; the result is 256 to 511 and
	 * callers keep the low byte.
	 */
	private static int decodeLiteral(int base) {
		int symbol = 1;
		while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {
		}
		return symbol;
	}

	/**
	 * Decodes bits of a value most significant first; for example 3 bits walk nodes 1 to 7, end at
	 * 8 to 15, and subtracting 8 leaves 0 to 7.
	 */
	private static int decodeBitTree(int base, int bits) {
		int symbol = 1;
		for (int i = bits; i > 0; i--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}
		return symbol - (1 << bits);
	}

	/**
	 * Length in three bands: 0 to 7 and 8 to 15 with per-position-state trees, 16 to 271 with one
	 * shared tree; decodeStream adds 2.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base + 0) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTree(base + 258, 8);
	}

	/**
	 * Like decodeBitTree, but the bits come least significant first.
	 */
	private static int decodeReverseBitTree(int base, int bits) {
		int index = 1;
		int symbol = 0;
		for (int i = 0; i < bits; i++) {
			int bit = decodeBit(base + index);
			index = (index << 1) + bit;
			symbol |= bit << i;
		}
		return symbol;
	}

	/**
	 * Decodes bits with fixed even odds, without probabilities, by halving the range.
	 */
	private static int decodeDirectBits(int bits) {
		long range = decoderRange;
		long code = decoderCode;
		int result = 0;
		for (int i = bits; i > 0; i--) {
			range >>= 1;
			result <<= 1;
			if (code >= range) {
				code -= range;
				result |= 1;
			}
			if (range < 16777216L) {
				range <<= 8;
				code = code << 8 | nextInputByte();
			}
		}
		decoderRange = range;
		decoderCode = code;
		return result;
	}

	/**
	 * Standard LZMA decoding into decodedOutput until outputLength bytes exist; returns 2 when
	 * bufferSize is too small for the probability table, otherwise 0. The table size depends on lc
	 * and lp, for example 1846 + 768*8 = 7990 for lc 3 and lp 0. Distances index back into the
	 * output itself, so the whole output serves as the dictionary.
	 */
	private static int decodeStream(int bufferSize, int lc, int lp, int pb,
			byte[] input, int inputLength, int outputLength) {
		int probCount = 1846 + (768 << lc + lp);
		short[] probs = probabilities;
		int lzState = 0;
		int afterMatch = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int pos = 0;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		if (bufferSize < probCount * 2) {
			return 2;
		}
		for (int i = 0; i < probCount; i++) {
			probs[i] = 1024;
		}
		initDecoder(input, inputLength);
		while (pos < outputLength) {
			int posState = pos & posMask;
			// First decision: literal or match, in the context of state and position.
			if (decodeBit(0 + (lzState << 4) + posState) == 0) {
				// Literal model selected by the low lp bits of the position and the top lc bits of
				// the previous byte.
				int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
				// State update after a literal.
				if (lzState < 4) {
					lzState = 0;
				} else if (lzState < 10) {
					lzState -= 3;
				} else {
					lzState -= 6;
				}
				if (afterMatch != 0) {
					prevByte = decodeMatchedLiteral(literalBase,
							decodedOutput[pos - rep0]) & 0xff;
					afterMatch = 0;
				} else {
					prevByte = decodeLiteral(literalBase) & 0xff;
				}
				decodedOutput[pos++] = (byte) prevByte;
				continue;
			}
			afterMatch = 1;
			int length;
			// Repeat match: reuses one of the last four distances.
			if (decodeBit(192 + lzState) == 1) {
				if (decodeBit(204 + lzState) == 0) {
					// Short repeat: a single byte copied from distance rep0.
					if (decodeBit(240 + (lzState << 4) + posState) == 0) {
						lzState = lzState < 7 ? 9 : 11;
						prevByte = decodedOutput[pos - rep0] & 0xff;
						decodedOutput[pos++] = (byte) prevByte;
						continue;
					}
				} else {
					// The chosen one of rep1 to rep3 moves to the front and the ones before it
					// shift down.
					int distance;
					if (decodeBit(216 + lzState) == 0) {
						distance = rep1;
					} else {
						if (decodeBit(228 + lzState) == 0) {
							distance = rep2;
						} else {
							distance = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = distance;
				}
				length = decodeLength(1332, posState);
				lzState = lzState < 7 ? 8 : 11;
			} else {
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				lzState = lzState < 7 ? 7 : 10;
				length = decodeLength(818, posState);
				int slot;
				if ((slot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
					// Slots from 4 carry extra bits; slot 10 has 4 extra bits over base 32, so
					// distances 32 to 47. Slots below 14 use reverse bit trees, larger ones direct
					// bits plus 4 aligned bits.
					int directBits = (slot >> 1) - 1;
					int base = (2 | slot & 1) << directBits;
					if (slot < 14) {
						rep0 = base
								+ decodeReverseBitTree(688 + base - slot - 1,
										directBits);
					} else {
						rep0 = base + (decodeDirectBits(directBits - 4) << 4)
								+ decodeReverseBitTree(802, 4);
					}
				} else {
					rep0 = slot;
				}
				// Stored distances are one less than the real one.
				rep0++;
			}
			// Lengths decode from 0, so 2 is added; copying stops at the end of the output.
			length += 2;
			do {
				prevByte = decodedOutput[pos - rep0] & 0xff;
				decodedOutput[pos++] = (byte) prevByte;
			} while (--length > 0 && pos < outputLength);
		}
		return 0;
	}

	/**
	 * Splits the 13-byte header from the compressed body, decodes, then frees the probability
	 * table.
	 */
	private static void decompress(byte[] data) {
		byte[] header = new byte[13];
		byte[] body = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, body, 0, body.length);
		decompressBody(header, body);
		probabilities = null;
		collectGarbage();
	}

	// Header: properties byte, dictionary size, then the little-endian output size.
	private static void decompressBody(byte[] header, byte[] body) {
		// The properties byte is (pb*5 + lp)*9 + lc, and the loops below recover the parts; for
		// example 93 gives pb 2, lp 0 and lc 3. The output size comes from header bytes 5 to 8,
		// little-endian.
		try {
			int[] props = new int[13];
			for (int i = 0; i < 5; i++) {
				props[i] = header[i] & 0xff;
			}
			int outputSize = 0;
			for (int i = 0; i < 4; i++) {
				outputSize += (header[i + 5] & 0xff) << i * 8;
			}
			int remainder = props[0];
			int pb = 0;
			for (; remainder >= 45; remainder -= 45) {
				pb++;
			}
			int lp = 0;
			for (; remainder >= 9; remainder -= 9) {
				lp++;
			}
			int lc = remainder;
			int bufferSize = (1846 + (768 << lc + lp)) * 2;
			decodedOutput = new byte[outputSize];
			probabilities = new short[bufferSize / 2];
			decodeStream(bufferSize, lc, lp, pb, body, body.length, outputSize);
			collectGarbage();
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Reads a resource without caching; any failure gives null.
	 */
	private static final byte[] readResource(String name) {
		try {
			return readAll("".getClass().getResourceAsStream(name));
		} catch (Exception e1) {
			return null;
		}
	}

	// The logo is read directly; every other resource goes through the cache.
	private static synchronized byte[] loadResource(String name) {
		// The logo's compressed bytes are read directly and not cached. Synchronized because the
		// decoder state is static; the result is taken out of decodedOutput and the field cleared,
		// and failures give null.
		try {
			decompress(name.toLowerCase().equals("/logo") ? readResource(name)
					: getCachedResource(name));
			collectGarbage();
			byte[] result = decodedOutput;
			decodedOutput = null;
			return result;
		} catch (Exception e1) {
			return null;
		}
	}
}
