/*
 * Runs a tile-based action platformer on a full-screen canvas. run() loads text, fonts and title
 * images, then loops: it loads a level, waits out the intro splash, and calls updateFrame roughly
 * every 88 ms while paint draws whatever state the loop left. Level bytes, entity definitions,
 * animation frames and sprite parts are read from GameData.store into parallel arrays; actors and
 * bullets live in column-wise int[field][slot] tables that movement, collision and drawing share.
 * keyPressed and keyReleased run on the UI thread and only record lastKey and flags, which the
 * game thread consumes in processInput. loadActorDef caches one type's animation ranges in fields,
 * so it must run for an actor before those fields are read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	int screenHeight;
	int centerY;
	int menuKey;
	int screenWidth;
	int centerX;
	int dialogMaxX;
	int dataOffset;
	static String[][] strings;
	/**
	 * Hint and speech texts, wrapped once at screen width in run(); showLabel indexes into them
	 * using hintTable ranges, and a leading '_' marks a text spoken by the nearest actor of
	 * speakerType.
	 */
	String[] labels;
	int effectSlots;
	Image arrowImage;
	int speakerTick;
	int spawnIndex;
	int paletteB2;
	static boolean lowMemoryMode = false;
	int paletteB1;
	boolean outlineCross;
	boolean outlineText;
	/**
	 * One entry per animation frame, each a run of 3-byte triples (x offset, y offset, part
	 * number); a negative part number draws that part mirrored, and an entry with no used triple
	 * is null.
	 */
	byte[][] frames;
	/**
	 * Eleven attribute rows per sprite or tile id, indexed [attribute][id]: 0 and 1 are the source
	 * position in the sheet, 2 and 3 the size, 4 and 5 a draw offset, 6 the tile height read by
	 * tileAt, 7 an alternate id shown while fastBlink is set, 8 equals 1 on ladder tiles, and 10
	 * the sheet index.
	 */
	short[][] spriteAttrs;
	/**
	 * Half the width and height of each sprite, recomputed together with spriteAttrs.
	 */
	byte[][] spriteHalves;
	boolean chainActive;
	boolean running;
	int climbFrames;
	int climbStart;
	int menuItemCount;
	int menuIndex;
	boolean menuOpen;
	boolean menuOutlineDue;
	static boolean showTitle;
	/**
	 * Eight values per sprite part: 0 and 1 the source position, 2 and 3 the size, 4 and 5 the
	 * offset from the frame origin, 6 the sheet, 7 flag bits (1 hit box, 2 chain start, 4
	 * horizontal chain end, 8 vertical chain end); all-zero parts are null.
	 */
	short[][] parts;
	int menuTextWidth;
	static byte selectedLevel;
	static byte maxLevel;
	boolean hitFlag;
	boolean prevHitFlag;
	int scrollExtraSteps;
	boolean clampScroll;
	Image placeholderImage;
	boolean finished;
	boolean overlayActive = false;
	boolean introDone = false;
	boolean promptVisible = false;
	boolean clipResetPending;
	int barHeight;
	long lastHealTime;
	boolean dialogSideReset;
	int fillB;
	int fillG;
	int fillR;
	Assets font;
	boolean starfieldMode;
	int viewHeight;
	boolean gameActive;
	int paletteG2;
	static boolean verticalControl;
	static boolean godMode;
	boolean horizontalBlocked;
	long lastAmmoTime;
	int paletteG1;
	int pageHeight;
	static boolean mutableImages;
	Image emblemImage;
	int jumpFrames;
	int jumpStart;
	boolean selectRequested;
	boolean backRequested;
	int lastKey;
	int dieFrames;
	int die2Frames;
	int dieStart;
	int die2Start;
	int framePartCount;
	int debugFrameCount;
	boolean keyHandled;
	boolean keyConsumed;
	int spriteSheetCount;
	int spawnCount;
	int blockCount;
	int spriteCount;
	static int musicTrack;
	int loadStep;
	/**
	 * Cycles 0 to 3 every 128 ms in updateAnimPhase; drawLevelIntro shows the emblem only in
	 * phases 2 and 3.
	 */
	byte animPhase;
	static int reservedSize;
	static int demoOffsetY;
	static int maxDepth;
	int lastLevel;
	Image groundStrip;
	int loadTotal;
	/**
	 * Tile ids indexed [column][row], stored as bytes and read as unsigned 0..255; 0 is an empty
	 * cell filled with the level's fill colour.
	 */
	byte[][] tileMap;
	/**
	 * Rows per effect slot: 0 is the base part number (127 while active, 0 when free), 1 and 2 the
	 * world position, 5 the current frame, 6 the frame count, 7 the tick counter, 8 ticks per
	 * frame and 9 the remaining repeats.
	 */
	int[][] effectTable;
	byte[] levelData;
	int[] bandColors;
	/**
	 * Column-wise actor table, 25 rows by slot. Row 0 is the type (positive alive, negative
	 * finished but still drawn, 0 empty), 1 and 2 the top-left world position of a 20-pixel cell,
	 * 3 the jump step, 4 facing (above 0 means left), 5 the frame, 6 and 7 the last dx and dy, 8
	 * and 9 the previous position, 10 and 11 the size, 12 health, 13 speed, 14 climb speed, 18 an
	 * on-screen counter, 19 grounded, 20 to 22 the probed tile and climb flags, 24 half width.
	 * Slot 0 is the player; slots from actorCount to actorCap hold objects.
	 */
	int[][] actors;
	/**
	 * Column-wise bullet table: row 0 is the shooter's type (0 free), 1 and 2 the centre, 3 and 4
	 * the velocity, 5 and 6 the size, 7 the explosion counter, 9 the damage, 10 the kind, 11 and
	 * 12 half sizes, 13 the owner slot, 14 the age, 15 a stuck target plus one, 16 the countdown
	 * to the tracer line.
	 */
	int[][] bullets;
	/**
	 * For each map cell, the object slot plus one that occupies it, or 0; spawnActor fills it and
	 * updateNeighbors, checkCollisions and drawTiles read it.
	 */
	byte[][] occupancy;
	int[] movePattern;
	/**
	 * Only counters[0][1] is used, as the ammunition for attackMode 1: pickups of type 9 add 2 and
	 * each strong shot spends 1.
	 */
	byte[][] counters;
	static boolean inMenu;
	MainMenu menu;
	static boolean saveEnabled;
	String[] textLines;
	int walkFrames;
	int walkStart;
	boolean ignoreProximity;
	int proximityX;
	int proximityY;
	byte[] roomData;
	byte[][] entityDefs;
	int movePatternLength;
	private Random random;
	int paletteSplit;
	byte attackMode;
	static String cipherName;
	static boolean mutableSprites;
	static boolean stayOnLevel;
	static boolean optionsHidden;
	int lastPalette;
	int actorCount;
	int actorCap;
	Image[] tileImages;
	Image[] spriteImages;
	int blockCols;
	int blockRows;
	boolean dialogOnLeft;
	boolean onLadder;
	boolean moveOk;
	long lastShotTime;
	int hintPriority;
	long nextHeartbeatTime;
	int loadedDefType;
	long frameTimeMillis;
	boolean repaintRequest;
	static int spareCounter;
	int edgeMargin;
	int projectileCount;
	int paletteR2;
	boolean levelComplete;
	boolean redrawPending;
	boolean tickFlag;
	boolean loadBarOnly;
	boolean loadBlink;
	int paletteR1;
	boolean saveDue;
	boolean pauseState;
	int demoScrollDir;
	static boolean debugFlag = false;
	int gemsLeft;
	long lastGemTime;
	int initialKey;
	int textOffset;
	int idleFrames;
	int idleStart;
	long lastDamageTime;
	static boolean initializing;
	boolean needsFullRedraw;
	long lastSpawnTime;
	int speakerType;
	int speakerIndex;
	Thread gameThread;
	/**
	 * Three rows per hint topic: the first label index, the number of labels and the percent
	 * chance of showing one.
	 */
	int[][] hintTable;
	long introStartTime;
	long animTickTime;
	long lastHintTime;
	boolean hudBlink;
	/**
	 * Which of the 12 part sheets the current level needs; markUsedSheets fills it and loadLevel
	 * clears it once loadSpriteSheets has used it.
	 */
	boolean[] loadedFlags;
	int partOffset;
	Image[] spriteSheets;
	int debugFrame;
	int paintCounter;
	/**
	 * One flag per label, set once that label has been shown, so showHint prefers unseen texts.
	 */
	static boolean[] hintShown;
	long lastEventTime;
	int attackFrames;
	int attack2Frames;
	int attackStart;
	int attack2Start;
	byte[] rawLevelBytes;
	boolean fastBlink;
	boolean mediumBlink;
	boolean slowBlink;
	int frameIndex;
	int dialogWidth;
	boolean introSplashActive;
	int counterSize;
	int loadBarMax;
	int loadBarWidth;
	int loadBarDrawn;
	boolean levelWon = false;
	long lastTickTime;
	long lastDrawTickTime;
	long fastBlinkTime;
	long mediumBlinkTime;
	long slowBlinkTime;
	long frameIndexTime;
	int scrollSpeed;
	int visibleCols;
	int tileCols;
	int mapCols;
	int mapWidthPx;
	int dialogX;
	int cameraX;
	int lastCameraX;
	int maxCameraX;
	int loadBarX;
	int hudOffsetY;
	int viewOffsetY;
	int heartbeatOffset;
	int visibleRows;
	int tileRows;
	int mapRows;
	int mapHeightPx;
	int letterboxHeight;
	int dialogY;
	int cameraY;
	int maxCameraY;
	static boolean extraFlag;
	static int playerScore;
	/**
	 * Set when the player takes 10 or more damage; while checkHitWindow keeps it, bullets and
	 * hazards skip the player and the health bar blinks.
	 */
	boolean recentlyHit;

	static {
		showTitle = true;
		optionsHidden = true;
		saveEnabled = true;
		maxLevel = 0;
		extraFlag = true;
		mutableImages = true;
		mutableSprites = mutableImages;
		stayOnLevel = true;
		reservedSize = 32;
		cipherName = "AES";
		musicTrack = 10;
		verticalControl = false;
		godMode = false;
		// Starts equal to maxLevel, which is 0 here; GameData.load is expected to replace both.
		selectedLevel = maxLevel;
		spareCounter = 0;
		maxDepth = 8;
		inMenu = false;
		initializing = true;
		demoOffsetY = 0;
	}

	public GameCanvas() {
		starfieldMode = false;
		finished = false;
		mapCols = 10;
		mapRows = 10;
		mapWidthPx = 0;
		mapHeightPx = 0;
		menuOpen = false;
		outlineText = false;
		outlineCross = true;
		pauseState = false;
		viewOffsetY = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewHeight = screenHeight;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// Tiles are 20 pixels square throughout; one extra column and row is added so a partly
		// scrolled view still fills the screen.
		tileCols = screenWidth / 20;
		tileRows = viewHeight / 20;
		visibleCols = tileCols + 1;
		visibleRows = tileRows + 1;
		cameraX = 0;
		cameraY = 0;
		maxCameraX = mapWidthPx;
		maxCameraY = mapHeightPx;
		fillR = 0;
		fillG = 100;
		fillB = 255;
		actorCount = 25;
		// Slots from actorCount up to actorCap are reserved for objects flagged 0x80 in their
		// definition, so pickups and hazards never take a moving actor's slot.
		actorCap = actorCount + 60;
		projectileCount = 15;
		random = new Random();
		loadTotal = 1000;
		loadBarX = 0;
		loadBarMax = screenWidth - 2 * loadBarX;
		loadBarWidth = 0;
		loadBarDrawn = 0;
		loadStep = 0;
		bandColors = new int[]{12961221, 16777215, 8684676, 0, 2960685, 5592405};
		groundStrip = null;
		framePartCount = 8;
		debugFrameCount = 35;
		paletteSplit = 128;
		// Only a starting value; loadSpriteAttrs replaces it with the real number of sprite
		// records.
		spriteCount = paletteSplit + 5 + 32;
		spriteSheetCount = 10;
		hudBlink = false;
		debugFrame = -1;
		chainActive = false;
		partOffset = 0;
		speakerTick = 0;
		heartbeatOffset = 0;
		fastBlink = false;
		fastBlinkTime = 0L;
		mediumBlink = false;
		mediumBlinkTime = 0L;
		slowBlink = false;
		slowBlinkTime = 0L;
		frameIndexTime = 0L;
		hudOffsetY = 0;
		menuIndex = 0;
		menuItemCount = 7;
		menuTextWidth = 0;
		menuOutlineDue = true;
		introStartTime = 0L;
		barHeight = 0;
		clipResetPending = true;
		needsFullRedraw = false;
		loadBarOnly = false;
		redrawPending = false;
		repaintRequest = false;
		initialKey = KEY_NUM4;
		lastCameraX = 0;
		demoScrollDir = 1;
		clampScroll = true;
		onLadder = false;
		frameTimeMillis = 0L;
		lastEventTime = 0L;
		gameActive = false;
		running = false;
		introSplashActive = false;
		lastPalette = -1;
		lastLevel = -1;
		gemsLeft = 0;
		spawnIndex = 0;
		blockCols = 4;
		blockRows = 5;
		blockCount = 200;
		dataOffset = 9;
		spawnCount = 70;
		paletteR1 = 0;
		paletteG1 = 255;
		paletteB1 = 0;
		paletteR2 = 255;
		paletteG2 = 0;
		paletteB2 = 0;
		attackMode = 0;
		counterSize = 2;
		counters = new byte[1][counterSize + 1];
		horizontalBlocked = false;
		idleStart = 0;
		idleFrames = 0;
		walkStart = 1;
		walkFrames = 4;
		jumpStart = 5;
		jumpFrames = 7;
		climbStart = 6;
		climbFrames = 4;
		attackStart = 12;
		attackFrames = 4;
		attack2Start = 12;
		attack2Frames = 4;
		dieStart = 17;
		dieFrames = 4;
		die2Start = 21;
		die2Frames = 2;
		loadedDefType = 0;
		proximityX = 277;
		proximityY = 277;
		ignoreProximity = false;
		lastShotTime = 0L;
		lastDamageTime = 0L;
		recentlyHit = false;
		moveOk = true;
		edgeMargin = 20;
		scrollSpeed = 2;
		// Extra camera steps allowed per frame, half a screen in tiles: a 176-pixel screen gives
		// 176 / 2 / 20 = 4.
		scrollExtraSteps = screenWidth / 2 / 20;
		menuKey = KEY_POUND;
		backRequested = false;
		selectRequested = false;
		lastKey = 0;
		keyHandled = true;
		keyConsumed = false;
		levelComplete = false;
		saveDue = true;
		effectSlots = 22;
		dialogWidth = screenWidth * 2 / 3;
		pageHeight = screenHeight * 2 / 3;
		// The dialog box is centred; the right shift applies after the subtraction, so a 176-wide
		// screen with a 117-wide box gives x = 29.
		dialogX = screenWidth - dialogWidth >> 1;
		dialogY = screenHeight - pageHeight >> 1;
		speakerType = -1;
		dialogSideReset = true;
		textOffset = 0;
		speakerIndex = 0;
		dialogMaxX = screenWidth * 2 / 3;
		hintPriority = 0;
		lastHintTime = 0L;
		initializing = true;
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewHeight = screenHeight;
		MainMenu.screenWidth = screenWidth;
		MainMenu.screenHeight = screenHeight;
		// The thread is only created here; startGame starts it, and a thread can be started only
		// once.
		gameThread = new Thread(this);
	}

	/**
	 * One game tick: moves actors, scrolls and clamps the camera, paints synchronously, advances
	 * the blink timers, runs attack and death animations, bullets and explosions, then sleeps so
	 * each tick lasts about 88 ms. Actor updates only run while a level is being played, or in the
	 * demo level below 1.
	 */
	private void updateFrame() {
		long startTime = System.currentTimeMillis();
		try {
			// While the vertical draw offset of sprite 57 is positive it drops by 2 per tick; the
			// catch covers the case where the table is not loaded yet.
			if (spriteAttrs[5][57] > 0) {
				spriteAttrs[5][57] -= 2;
			}
		} catch (Exception e1) {}
		boolean playing = gameActive && (!inMenu || GameData.level < 1);
		if (playing) {
			hitFlag = false;
			updateActors();
			scrollCamera();
			keepOnScreen();
			updateNeighbors(0);
			// The sound plays only on the tick when the player starts touching an active type-20
			// object, not on every tick of contact.
			if (hitFlag != prevHitFlag) {
				prevHitFlag = hitFlag;
				if (hitFlag) {
					playSound(8);
				}
			}
			try {
				boolean climbing = isOnClimbTile(0);
				if (climbing != onLadder) {
					if (climbing) {
						// snap the player onto the ladder column
						actors[1][0] = (actors[1][0] + 10) / 20 * 20;
					}
					onLadder = climbing;
				}
			} catch (Exception e1) {}
			// A dialog page stays for about 3.5 seconds before advanceText moves to the next page
			// or closes it.
			if (textLines != null && startTime - lastHintTime > 3510L) {
				lastHintTime = startTime;
				advanceText();
			}
		}
		// Without a player in slot 0 the demo level moves the camera one pixel per tick from its
		// previous position and pins it to the bottom of the map plus demoOffsetY.
		if (GameData.level < 1 && actors[0][0] != 1) {
			// demo mode: the camera drifts across the map
			cameraX = lastCameraX;
			cameraX += demoScrollDir;
			cameraY = maxCameraY + demoOffsetY;
		}
		// Clamping also reverses the demo drift: reaching either horizontal edge flips
		// demoScrollDir, so the camera sweeps back and forth.
		if (cameraX < 0) {
			cameraX = 0;
			demoScrollDir = 1;
		}
		if (cameraX > maxCameraX) {
			cameraX = maxCameraX;
			demoScrollDir = -1;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		// clampScroll is cleared when the player falls out of the map, letting the camera follow
		// below the bottom edge.
		if (clampScroll && cameraY > maxCameraY) {
			cameraY = maxCameraY;
		}
		lastCameraX = cameraX;
		repaint();
		// serviceRepaints makes paint finish before the timers below change, so one frame is drawn
		// with one consistent blink state.
		serviceRepaints();
		updateFastBlink();
		updateMediumBlink();
		updateSlowBlink();
		updateHeartbeat();
		if (overlayActive) {
			advanceFrameIndex();
		}
		hudBlink = !hudBlink;
		if (playing) {
			try {
				for (int k = 0; k < actorCount; k++) {
					updateActionAnim(k);
				}
			} catch (Exception e1) {}
			try {
				// Frame 23 is the hit flinch applyDamage gives the player; resetting it here makes
				// the flinch last one tick.
				if (actors[5][0] == 23) {
					actors[5][0] = 0;
				}
			} catch (Exception e1) {}
			updateBullets();
			updateEffects();
		}
		long elapsed = System.currentTimeMillis() - startTime;
		frameTimeMillis = elapsed;
		// With elapsed = 30 ms the thread sleeps 58 ms; a tick that already took 88 ms or more is
		// not slowed further.
		long frameTime = 88L;
		if (elapsed < frameTime) {
			try {
				Thread.sleep(frameTime - elapsed);
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * Advances each active explosion: every row-8 ticks its frame grows by one, halfway through
	 * the frames damageNearby hurts actors around it, and after the last frame a repeat is used up
	 * and the slot is freed when none remain. With spawnEffect's values (5 frames, 2 ticks each, 1
	 * repeat) the damage lands on frame 2 and the slot frees after 10 ticks.
	 */
	private final void updateEffects() {
		if (effectTable == null) {
			return;
		}
		for (int k = 0; k < effectSlots; k++) {
			if (effectTable[0][k] > 0) {
				effectTable[7][k]++;
				if (effectTable[7][k] >= effectTable[8][k]) {
					effectTable[7][k] = 0;
					effectTable[5][k]++;
					if (effectTable[5][k] == effectTable[6][k] >> 1) {
						damageNearby(-1, effectTable[1][k], effectTable[2][k]);
					}
					if (effectTable[5][k] >= effectTable[6][k]) {
						effectTable[5][k] = 0;
						effectTable[3][k] = 0;
						effectTable[4][k] = 0;
						effectTable[9][k]--;
						if (effectTable[9][k] <= 0) {
							effectTable[0][k] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a byte as 0..255: -1 becomes 255, -128 becomes 128.
	 */
	private static int toUnsigned(byte val) {
		int result = val;
		if (val < 0) {
			result = 256 + val;
		}
		return result;
	}

	/**
	 * Moves the camera in scrollSpeed steps until the player sits near a target point, with a
	 * tolerance of scrollSpeed + 1 pixels. Horizontally the number of steps is limited to what the
	 * player can move plus scrollExtraSteps; vertically to two steps, so the camera follows
	 * smoothly rather than jumping.
	 */
	private final void scrollCamera() {
		int tolerance = scrollSpeed + 1;
		// keep the player a quarter screen behind the side he faces
		int targetX = screenWidth >> 2;
		// Row 4 above 0 means facing left; on a 176-wide screen the target is x = 44 when facing
		// right and 176 - 44 - 20 = 112 when facing left, leaving more view ahead of the player.
		if (actors[4][0] > 0) {
			targetX = screenWidth - targetX - 20;
		}
		int screenX = actors[1][0] - cameraX;
		int maxSteps = actors[13][0] / scrollSpeed + 1 + scrollExtraSteps;
		for (int steps = 0; Math.abs(screenX - targetX) > tolerance && steps < maxSteps; steps++) {
			if (screenX < targetX) {
				scrollLeft();
			} else {
				scrollRight();
			}
			screenX = actors[1][0] - cameraX;
		}
		// The player is normally kept three quarters down the view; holding key 8 moves the target
		// to a quarter so more of what lies below comes into view.
		int quarter = viewHeight >> 2;
		int targetY = viewHeight - quarter - 20;
		if (lastKey == KEY_NUM8) {
			targetY = quarter;
		}
		int screenY = actors[2][0] - cameraY;
		for (int steps = 0; Math.abs(screenY - targetY) > tolerance && steps < 2; steps++) {
			if (screenY < targetY) {
				scrollUp();
			} else {
				scrollDown();
			}
			screenY = actors[2][0] - cameraY;
		}
	}

	/**
	 * 6000 in row 22 is the flag applyProbe stores when ladders lead both up and down from the
	 * actor's cell.
	 */
	private final boolean isOnClimbTile(int actor) {
		if (actors[22][actor] == 6000) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the in-game pause menu as a framed box centred in the view. Hidden items are skipped
	 * when counting and drawing: item 3 (level choice) while maxLevel is below 1 and item 2 while
	 * optionsHidden is set. Item 1 and item 2 show the last and second to last label when sound or
	 * hints are off, and item 3 has the selected level appended.
	 */
	private final void drawMenu(Graphics g) {
		// Clearing the dialog keeps drawDialog from painting a speech box on top of the menu.
		textLines = null;
		int length = strings[2].length;
		// The widest label is measured once and kept in menuTextWidth for later frames.
		if (menuTextWidth <= 0) {
			for (int k = 0; k < length; k++) {
				int width = MainMenu.resources.stringWidth(strings[2][k]);
				if (width > menuTextWidth) {
					menuTextWidth = width;
				}
			}
		}
		int lineHeight = MainMenu.resources.fontHeight() + 3;
		int visibleItems = menuItemCount;
		if (maxLevel < 1) {
			visibleItems--;
		}
		if (optionsHidden) {
			visibleItems--;
		}
		int boxHeight = lineHeight * visibleItems;
		int boxWidth = menuTextWidth;
		int x = (screenWidth - boxWidth) / 2;
		// If the box would not fit the view, each line loses one pixel of spacing.
		if (boxHeight >= viewHeight) {
			lineHeight = MainMenu.resources.fontHeight() + 2;
			boxHeight = lineHeight * visibleItems;
		}
		int y = viewOffsetY + (viewHeight - boxHeight) / 2;
		g.setFont(MainMenu.font);
		g.setClip(0, viewOffsetY, screenWidth, viewHeight);
		int color = g.getColor();
		g.setColor(126, 63, 0);
		g.fillRect(x - 7, y - 7, boxWidth + 7 + 7, boxHeight + 7 + 7);
		g.setColor(255, 252, 0);
		g.drawRect(x - 7, y - 7, boxWidth + 7 + 7 - 1, boxHeight + 7 + 7 - 1);
		g.setColor(0);
		g.drawRect(x - 7 - 1, y - 7 - 1, boxWidth + 7 + 7 - 1 + 2, boxHeight + 7 + 7 - 1 + 2);
		if (arrowImage != null) {
			g.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), viewOffsetY + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		for (int item = 0; item < menuItemCount; item++) {
			if ((item != 3 || maxLevel >= 1) && (item != 2 || !optionsHidden)) {
				int label = item;
				String suffix = "";
				if (item == 1 && !GameData.soundEnabled) {
					label = length - 1;
				}
				if (item == 2 && !GameData.hintsEnabled) {
					label = length - 2;
				}
				if (item == 3) {
					suffix = "" + selectedLevel;
				}
				g.setColor(0);
				String text = strings[2][label] + suffix;
				// The outline pass draws the text offset in black around each label; with
				// outlineCross only the four straight neighbours are used. menuOutlineDue is
				// cleared at the end so the outline is drawn once after each world redraw.
				if (menuOutlineDue && outlineText) {
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							if ((dx != 0 || dy != 0) && (!outlineCross || dx == 0 || dy == 0)) {
								MainMenu.resources.drawString(g, text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
				if (item == menuIndex) {
					g.setColor(0, 12, 245);
					g.fillRect(x - 7, y - 1, boxWidth + 7 + 7, lineHeight - 1);
					g.setColor(201, 127, 11);
					g.drawRect(x - 7, y - 2, boxWidth + 7 + 7 - 1, lineHeight);
				}
				g.setColor(MainMenu.textColor);
				MainMenu.resources.drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
			}
		}
		g.setColor(color);
		menuOutlineDue = false;
	}

	private final void resetSpawnIndex() {
		spawnIndex = 0;
	}

	/**
	 * Starts an explosion at a world position: the sound plays only when it is within about a
	 * screen of the player, and the first free slot is reset and filled. The table is created on
	 * first use.
	 */
	private final void spawnEffect(int x, int y) {
		if (Math.abs(x - actors[1][0]) < screenWidth + 20 && Math.abs(y - actors[2][0]) < screenHeight + 20) {
			playSound(1);
		}
		if (effectTable == null) {
			effectTable = new int[10][effectSlots];
		}
		byte slot;
		for (slot = 0; slot < effectSlots && effectTable[0][slot] > 0; slot++) {}
		for (int row = 0; row < effectTable.length; row++) {
			effectTable[row][slot] = 0;
		}
		// The base part 127 plus the frame index selects the drawn part, so an explosion shows
		// parts 127 to 131.
		effectTable[0][slot] = 127;
		effectTable[1][slot] = x;
		effectTable[2][slot] = y;
		effectTable[6][slot] = 5;
		effectTable[8][slot] = 2;
		effectTable[9][slot] = 1;
	}

	/**
	 * Reads resource "ca" once into frames, 24 bytes (eight triples) per frame. Each frame is
	 * trimmed to the triples it uses: the scan stops at the first all-zero triple, but any later
	 * triple with a non-zero part extends the kept length. For example, triples 0 and 1 used, 2
	 * empty and 3 used keeps 12 bytes.
	 */
	private final void loadFrameTable() {
		if (frames != null) {
			return;
		}
		int entrySize = framePartCount * 3;
		byte[] data = GameData.store.readBytes("ca", -1);
		int count = data.length / entrySize;
		frames = new byte[count][];
		int pos = 0;
		for (int k = 0; k < count; k++) {
			byte[] entry = new byte[entrySize];
			for (int b = 0; b < entrySize; b++) {
				entry[b] = data[pos];
				pos++;
			}
			int used;
			for (used = 0; used < entrySize; used += 3) {
				if (entry[used] == 0 && entry[used + 1] == 0 && entry[used + 2] == 0) {
					for (int rest = used; rest < entrySize; rest += 3) {
						if (entry[rest + 2] != 0) {
							used = rest + 3;
						}
					}
					break;
				}
			}
			if (used > 0) {
				frames[k] = new byte[used];
				System.arraycopy(entry, 0, frames[k], 0, used);
			} else {
				frames[k] = null;
			}
		}
	}

	/**
	 * Reads resource "cc2", 11 bytes per sprite, into spriteAttrs and recomputes spriteHalves.
	 * Attributes 0, 1, 7 and 10 are stored unsigned; the rest stay signed so offsets can be
	 * negative. Two spare columns are allocated after the last sprite.
	 */
	private final void loadSpriteAttrs() {
		if (spriteAttrs != null && spriteHalves == null) {
			return;
		}
		byte[] data = GameData.store.readBytes("cc2", -1);
		spriteCount = data.length / 11;
		int count = spriteCount;
		spriteAttrs = new short[11][count + 2];
		spriteHalves = new byte[2][count + 2];
		int pos = 0;
		for (int k = 0; k < count; k++) {
			for (int row = 0; row < 11; row++) {
				spriteAttrs[row][k] = data[pos];
				pos++;
			}
			if (spriteAttrs[0][k] < 0) {
				spriteAttrs[0][k] += 256;
			}
			if (spriteAttrs[1][k] < 0) {
				spriteAttrs[1][k] += 256;
			}
			if (spriteAttrs[7][k] < 0) {
				spriteAttrs[7][k] += 256;
			}
			if (spriteAttrs[10][k] < 0) {
				spriteAttrs[10][k] += 256;
			}
			spriteHalves[0][k] = (byte) (spriteAttrs[2][k] / 2);
			spriteHalves[1][k] = (byte) (spriteAttrs[3][k] / 2);
		}
	}

	/**
	 * Reads resource "cu2", 8 bytes per part; columns 0, 1 and 6 are made unsigned and all-zero
	 * rows become null so drawPart skips them. The frame table is loaded first because
	 * markUsedSheets needs both.
	 */
	private final void loadParts() {
		loadFrameTable();
		if (parts != null) {
			return;
		}
		byte[] data = GameData.store.readBytes("cu2", -1);
		int count = data.length / 8;
		parts = new short[count][8];
		int pos = 0;
		for (int k = 0; k < count; k++) {
			boolean used = false;
			for (int col = 0; col < 8; col++) {
				parts[k][col] = data[pos];
				if (data[pos] != 0) {
					used = true;
				}
				pos++;
			}
			if (parts[k][0] < 0) {
				parts[k][0] += 256;
			}
			if (parts[k][1] < 0) {
				parts[k][1] += 256;
			}
			if (parts[k][6] < 0) {
				parts[k][6] += 256;
			}
			if (!used) {
				parts[k] = null;
			}
		}
	}

	/**
	 * Prepares the loading bar before a level loads. The loop finds the largest multiple of 7 not
	 * above screenWidth - 7 (176 gives 168, centred at x = 4); with the title shown the bar spans
	 * the whole width. loadTotal counts one step per sprite if sprite images must be loaded, plus
	 * 540 steps (12 sheets times 45) if the part sheets must be loaded.
	 */
	private final void resetLayout() {
		loadBlink = false;
		for (int width = 0; width <= screenWidth - 7; width += 7) {
			loadBarMax = width;
		}
		loadBarX = (screenWidth - loadBarMax) / 2;
		if (showTitle) {
			loadBarX = 0;
			loadBarMax = screenWidth;
		}
		// A negative drawn width makes the first stepLoading call paint the bar.
		loadBarDrawn = -100;
		loadBarWidth = 0;
		loadStep = 0;
		int total = 0;
		if (spriteImages == null) {
			total = spriteCount;
		}
		if (spriteSheets == null) {
			total += 540;
		}
		loadTotal = total;
		if (needsFullRedraw) {
			repaint();
			serviceRepaints();
		}
		loadStep = 0;
	}

	/**
	 * Reads resource "mua" once, 27 bytes per actor type, stored row-wise so entityDefs[row][type
	 * - 1] gives one attribute. Rows used here: 0 first frame entry, 1 width, 2 height, 3 speed, 4
	 * climb speed, 5 health, 7 to 24 animation ranges, 25 spawn x offset, 26 flag bits.
	 */
	private final void loadEntityDefs() {
		if (entityDefs != null) {
			return;
		}
		byte[] data = GameData.store.readBytes("mua", -1);
		int count = data.length / 27;
		entityDefs = new byte[27][count];
		int pos = 0;
		for (int k = 0; k < count; k++) {
			for (int row = 0; row < 27; row++) {
				entityDefs[row][k] = data[pos];
				pos++;
			}
		}
	}

	/**
	 * Loads the tile and sprite sheets for the level's palette. With mutableSprites each tile is
	 * cut into its own opaque image filled with the level's fill colour, so drawTiles can draw it
	 * without clipping; otherwise each sheet is loaded whole and, with mutableImages, copied onto
	 * an opaque image of that colour. Each handled sprite advances the loading bar, and the final
	 * loop pads the progress to spriteCount.
	 */
	private final void loadImages() {
		loadSpriteAttrs();
		if (!mutableImages) {
			mutableSprites = false;
		}
		byte palette = levelData[2];
		int count = spriteAttrs[0].length;
		if (spriteImages != null) {
			return;
		}
		tileImages = null;
		if (spriteImages == null) {
			spriteImages = new Image[spriteSheetCount];
		}
		if (mutableSprites) {
			tileImages = new Image[count];
		}
		int perSheet = spriteCount / spriteImages.length;
		int progress = 0;
		for (int sheet = 0; sheet < spriteImages.length; sheet++) {
			if (sheet < 8) {
				// Sheets 0 to 7 belong to palettes by (sheet - 1) / 3, which truncates toward
				// zero: palette 0 uses sheets 0 to 3, palette 1 sheets 4 to 6, palette 2 sheet 7.
				// lowMemoryMode loads every sheet.
				if (lowMemoryMode || palette == (sheet - 1) / 3) {
					try {
						Image image = GameData.loadImage("/l" + sheet + ".png");
						if (mutableSprites) {
							for (int k = 0; k < count; k++) {
								if (spriteAttrs[10][k] == sheet) {
									if (image != null && tileImages[k] == null && spriteAttrs[2][k] != 0 && spriteAttrs[3][k] != 0) {
										tileImages[k] = Image.createImage(spriteAttrs[2][k], spriteAttrs[3][k]);
										Graphics ig = tileImages[k].getGraphics();
										ig.setColor(fillR, fillG, fillB);
										ig.fillRect(0, 0, spriteAttrs[2][k], spriteAttrs[3][k]);
										ig.drawImage(image, -spriteAttrs[0][k], -spriteAttrs[1][k], Graphics.TOP | Graphics.LEFT);
									}
									progress++;
									stepLoading();
								}
							}
						} else if (spriteImages[sheet] == null) {
							if (!mutableImages) {
								spriteImages[sheet] = image;
							} else {
								spriteImages[sheet] = Image.createImage(image.getWidth(), image.getHeight());
								Graphics ig = spriteImages[sheet].getGraphics();
								ig.setColor(fillR, fillG, fillB);
								ig.fillRect(0, 0, image.getWidth(), image.getHeight());
								ig.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
							}
						}
					} catch (Exception e1) {}
				}
			} else {
				// Sheets 8 and 9 are loaded as they are, for every palette.
				try {
					if (spriteImages[sheet] == null) {
						spriteImages[sheet] = GameData.loadImage("/l" + sheet + ".png");
					}
				} catch (Exception e1) {}
			}
			if (!mutableSprites || sheet >= 8) {
				for (int k = 0; k < perSheet; k++) {
					progress++;
					stepLoading();
				}
			}
		}
		for (int k = progress; k < spriteCount; k++) {
			stepLoading();
		}
	}

	/**
	 * Reads resource "tlkm" once, three unsigned bytes per hint topic, into hintTable; a resource
	 * shorter than three bytes leaves hintTable null.
	 */
	private final void loadHintTable() {
		if (hintTable != null) {
			return;
		}
		String name = "tlkm";
		int count = GameData.store.getSize(name) / 3;
		if (count < 1) {
			return;
		}
		hintTable = new int[3][count];
		byte[] data = GameData.store.readBytes(name, hintTable[0].length * hintTable.length);
		int pos = 0;
		for (int k = 0; k < hintTable[0].length; k++) {
			for (int row = 0; row < hintTable.length; row++) {
				hintTable[row][k] = toUnsigned(data[pos]);
				pos++;
			}
		}
	}

	/**
	 * Loads part sheets "/u0.png" to "/u11.png" into the first 12 of 24 slots, skipping sheets
	 * markUsedSheets found unused; a sheet that fails to load stays null and drawPart catches the
	 * failure. Each sheet adds 45 loading steps, matching the 540 counted in resetLayout.
	 */
	private final void loadSpriteSheets() {
		loadParts();
		if (spriteSheets != null) {
			return;
		}
		spriteSheets = new Image[24];
		for (int k = 0; k < 12; k++) {
			Image image = null;
			boolean needed = true;
			if (loadedFlags != null && !loadedFlags[k]) {
				needed = false;
			}
			if (needed) {
				try {
					image = GameData.loadImage("/u" + k + ".png");
				} catch (Exception e1) {}
			}
			try {
				spriteSheets[k] = image;
			} catch (Exception e1) {}
			for (int s = 0; s < 45; s++) {
				stepLoading();
			}
		}
	}

	/**
	 * Walks the level's spawn records (x, y, type) and marks every part sheet used by each type's
	 * first frame. A type whose sheet is absent from the store is replaced: types 1 to 5 by the
	 * last fully available type from 2 to 5 (3 until one is seen), others by 0, which removes
	 * them. The replaced record is checked again by stepping back one record.
	 */
	private final void markUsedSheets() {
		if (lowMemoryMode) {
			return;
		}
		loadedFlags = new boolean[12];
		boolean[] missing = new boolean[12];
		for (int k = 0; k < missing.length; k++) {
			if (GameData.store.getSize("u" + k) <= 0) {
				missing[k] = true;
			}
		}
		int ptr = dataOffset;
		try {
			byte fallback = 3;
			for (int k = 0; k < spawnCount; k++) {
				ptr++;
				ptr++;
				byte type = levelData[ptr];
				boolean retry = false;
				boolean usesMissing = false;
				if (type > 0) {
					int first = entityDefs[0][type - 1];
					if (first < 0) {
						first += 256;
					}
					int entry = first;
					for (int p = 0; p < frames[entry].length; p += 3) {
						int part = frames[entry][2 + p];
						if (part < 0) {
							part = -part;
						}
						if (part > 0) {
							try {
								short sheet = parts[part - 1][6];
								loadedFlags[sheet] = true;
								if (missing[sheet]) {
									usesMissing = true;
								}
							} catch (Exception e1) {}
						}
					}
					// actors whose sprite sheet is missing are replaced or dropped
					if (usesMissing) {
						byte replacement;
						if (type < 6) {
							replacement = fallback;
							retry = true;
						} else {
							replacement = 0;
						}
						levelData[ptr] = replacement;
					} else if (type > 1 && type < 6) {
						fallback = type;
					}
				}
				ptr++;
				if (retry) {
					k--;
					ptr -= 3;
				}
			}
		} catch (Exception e1) {}
		// Sheets 5 and 6 are always kept, whatever the spawn list uses.
		loadedFlags[5] = true;
		loadedFlags[6] = true;
	}

	/**
	 * Climbs down by the actor's climb speed when the probed climb flags show a ladder below (2000
	 * or 6000) and reports whether it did.
	 */
	private final boolean tryClimbDown(int actor) {
		if (actors[22][actor] != 6000 && actors[22][actor] != 2000) {
			return false;
		}
		actors[2][actor] += actors[14][actor];
		advanceClimbFrame(actor);
		return true;
	}

	private final void drawClipped(Graphics g) {
		clipResetPending = false;
		g.setClip(0, viewOffsetY, screenWidth, viewHeight);
	}

	/**
	 * Draws the end-of-level screen. The first call after loadLevel (placeholderImage still null)
	 * sets up: in starfield mode actors 1 and up become stars with random velocities (x -5..4, y
	 * 2..11), and a won level shows hint 1 with overlayActive briefly cleared, because showHint
	 * does nothing while the overlay is active. Later calls grow black bars 16 pixels per frame
	 * over the player until they pass the centre, which sets introDone.
	 */
	private final void drawOverlay(Graphics g) {
		g.setClip(0, viewOffsetY, screenWidth, viewHeight);
		try {
			if (placeholderImage == null) {
				placeholderImage = Image.createImage(1, 1);
				barHeight = 0;
				if (starfieldMode) {
					for (int k = 1; k < actors[0].length; k++) {
						actors[0][k] = 0;
						actors[1][k] = Math.abs(random.nextInt() % screenWidth);
						actors[2][k] = Math.abs(random.nextInt() % viewHeight);
						actors[13][k] = random.nextInt() % 10 >> 1;
						actors[14][k] = 2 + Math.abs(random.nextInt() % 10);
					}
				}
				boolean wasOverlay = overlayActive;
				textLines = null;
				overlayActive = false;
				if (levelWon) {
					showHint(1, true);
				}
				overlayActive = wasOverlay;
			}
			placeholderImage.getWidth();
			g.setColor(0);
			if (!starfieldMode) {
				g.fillRect(0, 0, screenWidth, barHeight);
				g.fillRect(0, screenHeight - barHeight, screenWidth, screenHeight - (screenHeight - barHeight));
				try {
					// The player is drawn in frame 28 for a lost level and frame 0 for a won one,
					// between the bars.
					actors[0][0] = 1;
					actors[5][0] = 28;
					if (levelWon) {
						actors[5][0] = 0;
					}
					drawActorAt(g, 0);
				} catch (Exception e1) {}
				redrawPending = true;
			}
			if (!introDone) {
				barHeight += 16;
				if (barHeight > centerY) {
					introStartTime = System.currentTimeMillis();
					introDone = true;
					redrawPending = true;
				}
			}
			// Each star moves by its velocity and wraps at the view edges, so the field scrolls
			// endlessly.
			if (starfieldMode) {
				for (int k = 1; k < 20; k++) {
					if (actors[0][k] == 0 && (actors[13][k] != 0 || actors[14][k] != 0)) {
						drawSprite(g, 230, actors[1][k], actors[2][k] + viewOffsetY);
						actors[1][k] += actors[13][k];
						actors[2][k] += actors[14][k];
						if (actors[2][k] < 0) {
							actors[2][k] += viewHeight;
						}
						if (actors[2][k] > viewHeight) {
							actors[2][k] -= viewHeight;
						}
						if (actors[1][k] < 0) {
							actors[1][k] += screenWidth;
						}
						if (actors[1][k] > screenWidth) {
							actors[1][k] -= screenWidth;
						}
					}
				}
				return;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Chooses the speaker for a dialog: the nearest actor of the given type, or any actor when the
	 * type is negative, that drawActors currently counts as on screen (row 18 above 0). Distance
	 * is half the Manhattan distance to the player; with no candidate the dialog is dropped.
	 */
	private final void findNearestTarget(int type) {
		speakerIndex = 0;
		int best = mapWidthPx + mapHeightPx;
		int found = -1;
		for (int k = 1; k < actorCap; k++) {
			if (actors[0][k] != 0 && actors[18][k] > 0 && (actors[0][k] == type || type < 0 && k > 0)) {
				int dist = (Math.abs(actors[1][0] - actors[1][k]) + Math.abs(actors[2][0] - actors[2][k])) / 2;
				if (dist < best) {
					best = dist;
					found = k;
				}
			}
		}
		if (found < 0) {
			textLines = null;
			return;
		}
		speakerIndex = found;
	}

	/**
	 * Wraps a label into textLines and sizes the dialog box. The wrap width is a third of the
	 * text's width held between centerX and dialogMaxX: on a 176-wide screen (88 to 117) a
	 * 600-pixel text wraps at 117. Any failure leaves no dialog.
	 */
	private final void showLabel(int index) {
		try {
			speakerIndex = 0;
			String s;
			if (labels[index].charAt(0) != '_') {
				s = labels[index];
			} else {
				s = labels[index].substring(1, labels[index].length());
				findNearestTarget(speakerType);
				speakerType = -1;
			}
			int wrapWidth = font.stringWidth(s) / 3;
			if (wrapWidth < centerX) {
				wrapWidth = centerX;
			}
			if (wrapWidth > dialogMaxX) {
				wrapWidth = dialogMaxX;
			}
			textLines = GameData.wrapText(s, font, wrapWidth, true);
			int widest = 0;
			for (int k = 0; k < textLines.length; k++) {
				int width = font.stringWidth(textLines[k]);
				if (widest < width) {
					widest = width;
				}
			}
			dialogWidth = widest;
			dialogSideReset = true;
			textOffset = 0;
			lastHintTime = System.currentTimeMillis();
			return;
		} catch (Exception e1) {
			textLines = null;
			return;
		}
	}

	static void leaveMenu() {
		inMenu = false;
	}

	/**
	 * Shows this canvas and starts the game thread; calling it a second time would throw, since a
	 * thread starts only once.
	 */
	final void startGame() {
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		running = true;
		gameThread.start();
	}

	public final void hideNotify() {
		super.hideNotify();
	}

	/**
	 * Turns 0..255 into a signed byte value: 200 becomes -56.
	 */
	private static byte toSignedByte(int val) {
		int result = val;
		if (val > 127) {
			result = val - 256;
		}
		return (byte) result;
	}

	/**
	 * Records a key for the game thread. The negative codes -1 to -4 are folded into keys 2, 8, 4
	 * and 6, -5 and -6 into 5, and -7 into menuKey, so the rest of the code only checks digit
	 * keys. Select-type keys set selectRequested and all others backRequested; either one lets the
	 * run loop process lastKey.
	 */
	protected final void keyPressed(int key) {
		if (inMenu) {
			menu.pressKey(key);
			return;
		}
		if (key == -1) {
			key = KEY_NUM2;
		}
		if (key == -2) {
			key = KEY_NUM8;
		}
		if (key == -3) {
			key = KEY_NUM4;
		}
		if (key == -4) {
			key = KEY_NUM6;
		}
		if (key == -6 || key == -5) {
			key = KEY_NUM5;
		}
		if (key == -7) {
			key = menuKey;
		}
		if (key == KEY_NUM5 && !gameActive || key == KEY_STAR || key == menuKey || key == KEY_NUM0 || menuOpen) {
			selectRequested = true;
			backRequested = false;
		} else {
			backRequested = true;
			selectRequested = false;
		}
		keyHandled = false;
		lastKey = key;
	}

	/**
	 * A key released after the game thread handled it stops repeating; a key released before it
	 * was handled is marked consumed, so processInput still acts on it once and then clears it.
	 */
	protected final void keyReleased(int key) {
		if (inMenu) {
			menu.releaseKey();
			return;
		}
		if (keyHandled) {
			lastKey = 0;
			return;
		}
		keyConsumed = true;
	}

	/**
	 * Handles keys while the pause menu is open. Keys 2 and 8 move the selection, jumping over
	 * hidden items and wrapping at both ends; keys 4, 5 and 6 act on the selected item. gameActive
	 * is cleared first so the world does not move behind the menu.
	 */
	private final void handleMenuKey() {
		gameActive = false;
		switch (lastKey) {
			case KEY_NUM2:
				menuIndex--;
				if (menuIndex == 2 && optionsHidden) {
					menuIndex--;
				}
				if (menuIndex == 3 && maxLevel < 1) {
					menuIndex--;
				}
				if (menuIndex < 0) {
					menuIndex = menuItemCount - 1;
					return;
				}
				break;
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
				saveDue = true;
				switch (menuIndex) {
					case 0:
						menuOpen = false;
						break;
					case 1:
						GameData.soundEnabled = !GameData.soundEnabled;
						if (!GameData.soundEnabled) {
							closeSound();
						}
						saveGame();
						break;
					case 2:
						GameData.hintsEnabled = !GameData.hintsEnabled;
						saveGame();
						break;
					// Right adds one and left nets minus one (plus one, then minus two); the level
					// wraps between 0 and maxLevel, so with maxLevel 3, left from 0 gives 3.
					case 3:
						selectedLevel++;
						if (lastKey == KEY_NUM4) {
							selectedLevel -= 2;
						}
						if (selectedLevel > maxLevel) {
							selectedLevel = 0;
						}
						if (selectedLevel < 0) {
							selectedLevel = maxLevel;
						}
						saveGame();
						break;
					case 4:
						GameData.progress = 0;
						saveGame();
						startLevel();
						menuOpen = false;
						break;
					case 5:
						saveSettings();
						levelComplete = false;
						menuOpen = false;
						gameActive = true;
						enterMenu();
						break;
					// Clearing running ends both loops in run(), which then saves and exits.
					case 6:
						saveSettings();
						running = false;
						return;
					default:
						break;
				}
				redrawPending = true;
				break;
			case KEY_NUM8:
				menuIndex++;
				if (menuIndex == 2 && optionsHidden) {
					menuIndex++;
				}
				if (menuIndex == 3 && maxLevel < 1) {
					menuIndex++;
				}
				if (menuIndex >= menuItemCount) {
					menuIndex = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies lastKey for one tick. With the overlay showing, key 5 or menuKey after the prompt
	 * appears restarts the level or leaves to the main menu. Otherwise key * toggles a pause in
	 * which 4, 6, 2 and 8 move the camera 10 pixels, menuKey opens the menu, and normal play turns
	 * keys into walking, climbing, jumping, crouching and attacks for the player in slot 0.
	 */
	private final void handleInput() {
		keyHandled = true;
		// Debug keys: 7 drops a type-6 actor above the player, 1 cycles a forced animation frame
		// for every actor and 3 turns that off.
		if (MainMenu.debugMode) {
			if (lastKey == KEY_NUM7 && gameActive) {
				spawnActor(6, actors[1][0], 0);
				lastKey = 0;
			}
			if (lastKey == KEY_NUM1) {
				lastKey = 0;
				debugFrame++;
				if (debugFrame >= debugFrameCount) {
					debugFrame = 0;
				}
				System.out.println("mul=" + debugFrame);
			}
			if (lastKey == KEY_NUM3) {
				lastKey = 0;
				debugFrame = -1;
			}
		}
		if (overlayActive) {
			if (promptVisible && (lastKey == KEY_NUM5 || lastKey == menuKey)) {
				if (levelWon) {
					if (levelComplete) {
						startLevel();
					} else {
						enterMenu();
						MainMenu.showCredits = starfieldMode;
					}
					return;
				}
				startLevel();
			}
			return;
		}
		if (lastKey == KEY_STAR) {
			pauseState = !pauseState;
		}
		if (lastKey == menuKey) {
			if (pauseState) {
				pauseState = false;
				return;
			}
			menuOpen = !menuOpen;
		}
		if (menuOpen) {
			handleMenuKey();
			return;
		}
		redrawPending = true;
		boolean isLeft = false;
		boolean isRight = false;
		boolean isUp = false;
		boolean isDown = false;
		boolean isFire = false;
		switch (lastKey) {
			case KEY_NUM2:
				isUp = true;
				break;
			case KEY_NUM4:
				isLeft = true;
				break;
			case KEY_NUM5:
				isFire = true;
				break;
			case KEY_NUM6:
				isRight = true;
				break;
			case KEY_NUM8:
				isDown = true;
				break;
			default:
				break;
		}
		if (pauseState) {
			if (isLeft) {
				cameraX -= 10;
			}
			if (isRight) {
				cameraX += 10;
			}
			if (isUp) {
				cameraY -= 10;
			}
			if (isDown) {
				cameraY += 10;
			}
			return;
		}
		if (actors == null) {
			return;
		}
		loadActorDef(0);
		// The player may move only when alive, not in its death frames, and with non-zero health.
		boolean readyToMove = actors[0][0] > 0 && actors[5][0] < dieStart && actors[12][0] != 0;
		if (readyToMove) {
			if (isLeft) {
				actors[4][0] = 1;
				turnLeft(0);
			}
			if (isRight) {
				actors[4][0] = 0;
				turnRight(0);
			}
			if (verticalControl) {
				if (isUp) {
					actors[2][0] = actors[2][0] - actors[13][0];
				}
				if (isDown) {
					actors[8][0] = -1;
					actors[5][0] = jumpStart;
					actors[2][0] = actors[2][0] + actors[13][0];
				}
			} else {
				// Key 2 first tries a ladder; only if no ladder applies and the player stands on
				// ground does a jump start. The key is marked consumed so a held key does not jump
				// again.
				if (isUp && !tryClimbUp(0) && applyProbe(0)) {
					updateJump(0);
					keyConsumed = true;
				}
				if (isDown && !tryClimbDown(0)) {
					// Setting the previous x to -1 makes the next updateIdleAnim take its "moved"
					// branch instead of resetting the new frame to idle.
					actors[8][0] = -1;
					if (actors[5][0] < attackStart) {
						actors[5][0] = 2;
					}
					loadActorDef(0);
				}
			}
			if (isFire && actors[5][0] < attackStart) {
				attackMode = 0;
				actors[8][0] = -1;
				actors[5][0] = attackStart;
				playSound(0);
			}
		}
		// Key 0 fires the second attack mode, which spawnBullet turns into a 100-damage shot while
		// ammunition remains.
		if (lastKey == KEY_NUM0 && actors[5][0] < attackStart) {
			attackMode = 1;
			actors[8][0] = -1;
			actors[5][0] = attackStart;
			playSound(0);
		}
	}

	private final void processInput() {
		handleInput();
		if (keyConsumed) {
			lastKey = 0;
			keyConsumed = false;
		}
	}

	/**
	 * Hard limits after the smooth scroll: the player's 20-pixel cell is kept edgeMargin pixels
	 * from the sides and 20 pixels from the top and bottom, moving the camera at most 20 steps per
	 * tick.
	 */
	private final void keepOnScreen() {
		int leftBound = edgeMargin;
		int rightBound = screenWidth - edgeMargin;
		int screenLeft = actors[1][0] - cameraX;
		int screenRight = screenLeft + 20;
		for (int steps = 0; (screenLeft < leftBound || screenRight > rightBound) && steps < 20; steps++) {
			if (screenLeft < leftBound) {
				scrollLeft();
			}
			if (screenRight > rightBound) {
				scrollRight();
			}
			screenLeft = actors[1][0] - cameraX;
			screenRight = screenLeft + 20;
		}
		int bottomBound = viewHeight - 20;
		int screenTop = actors[2][0] - cameraY;
		int screenBottom = screenTop + 20;
		for (int steps = 0; (screenTop < 20 || screenBottom > bottomBound) && steps < 20; steps++) {
			if (screenTop < 20) {
				scrollUp();
			}
			if (screenBottom > bottomBound) {
				scrollDown();
			}
			screenTop = actors[2][0] - cameraY;
			screenBottom = screenTop + 20;
		}
	}

	/**
	 * Places the owner's stationary bullet over a part flagged as a hit box, so a melee attack's
	 * hit area follows the drawn animation. x and y are screen positions and are turned back into
	 * world positions; only enemies (owner above 0) are matched. The age is reset so updateBullet
	 * does not expire the box while it keeps being attached.
	 */
	private final void attachProjectile(int owner, int part, int x, int y, int extraHeight) {
		int worldX = x + cameraX;
		int worldY = y + cameraY;
		int ownerType = actors[0][owner];
		for (int b = 0; b < projectileCount; b++) {
			if (owner > 0 && bullets[0][b] == ownerType && bullets[13][b] == owner) {
				bullets[1][b] = worldX;
				bullets[2][b] = worldY;
				bullets[14][b] = 0;
				short width = parts[part - 1][2];
				int height = parts[part - 1][3] + extraHeight;
				if (height < 1) {
					height = 1;
				}
				bullets[5][b] = width;
				bullets[6][b] = height;
				bullets[11][b] = width >> 1;
				bullets[12][b] = height >> 1;
				bullets[1][b] = worldX + bullets[11][b];
				bullets[2][b] = worldY + bullets[12][b];
				return;
			}
		}
	}

	/**
	 * Draws the title background and, in animation phases 2 and 3, the level emblem. The emblem's
	 * x grows with the level across the screen and its y follows a curve: with maxDepth 8, level 1
	 * gives remaining 8 and y = top - 64 * top / 64 = 0, level 8 gives y = top - top / 64, each
	 * then lowered by a sixth of the title height. Any failure ends the splash.
	 */
	final void drawLevelIntro(Graphics g) {
		try {
			if (!introSplashActive) {
				return;
			}
			drawTitleBackground(g);
			if (emblemImage == null) {
				drawPromptArrow(g);
			}
			if ((animPhase & 2) <= 0) {
				return;
			}
			int height = MainMenu.titleImage.getHeight();
			int x = centerX;
			int y = centerY;
			try {
				int remaining = maxDepth - GameData.level + 1;
				int top = height - emblemImage.getHeight() - (height >> 2);
				x = 5 + (GameData.level - 1) * (screenWidth - emblemImage.getWidth()) / (maxDepth + 1);
				y = top - remaining * remaining * top / (maxDepth * maxDepth);
				y = y + height / 6;
			} catch (Exception e2) {}
			g.drawImage(emblemImage, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		} catch (Exception e1) {
			introSplashActive = false;
			return;
		}
	}

	private static boolean reloadSettings() {
		GameData.load();
		return true;
	}

	/**
	 * Runs one movement tick for every moving actor. Jumps continue unless the actor is on a
	 * ladder, enemies chase the player, and gravity applies only to actors near the player or
	 * otherwise relevant, so distant ones stay frozen. tickFlag is set every 510 ms for the idle
	 * animations updated at the end.
	 */
	private final void updateActors() {
		boolean spawnTick = false;
		long now = System.currentTimeMillis();
		if (now > lastSpawnTime + 3500L) {
			lastSpawnTime = now;
			spawnTick = true;
		}
		tickFlag = false;
		if (now > lastTickTime + 510L) {
			lastTickTime = now;
			tickFlag = true;
		}
		int px = actors[1][0];
		int py = actors[2][0];
		int start = 0;
		// With verticalControl the player is moved by its keys alone and gravity is skipped for
		// slot 0.
		if (verticalControl) {
			start = 1;
		}
		for (int entity = 0; entity < actorCount; entity++) {
			if (actors[0][entity] != 0) {
				loadActorDef(entity);
				if (actors[0][entity] > 0) {
					if (actors[3][entity] > 0) {
						if (!isOnClimbTile(entity)) {
							updateJump(entity);
						} else {
							actors[3][entity] = 0;
						}
					}
					if (entity > 0) {
						updateChase(entity);
					}
				}
				if (actors[3][entity] <= 0 && entity >= start && (Math.abs(actors[1][entity] - px) < proximityX && Math.abs(actors[2][entity] - py) < proximityY || ignoreProximity
						|| !isGrounded(entity) || actors[18][entity] > 0 || GameData.level < 1)) {
					// An actor placed above the map does not fall; it acts as a spawner, adding a
					// new actor of its type at its x every 3.5 seconds.
					if (actors[2][entity] < 0) {
						if (spawnTick) {
							spawnActor(actors[0][entity], actors[1][entity], 0);
						}
					} else {
						updateGravity(entity);
					}
				}
				updateIdleAnim(entity);
			}
		}
	}

	/**
	 * Prepares the current GameData.level. On a level change, or with no level data, it reads the
	 * level's 444-byte record, sets the map size and colours and stamps the tile blocks; it then
	 * resets the actor and bullet tables, reloads images when the palette changed, spawns actors,
	 * counts gems, fills the loading bar and queues the intro splash and hint 3. The resource
	 * loads must keep their order: markUsedSheets needs the level data, entity definitions, frames
	 * and parts before loadSpriteSheets reads loadedFlags.
	 */
	private void loadLevel() {
		textLines = null;
		boolean levelChanged = GameData.level != lastLevel;
		// Actors are updated only within proximityX and proximityY of the player, so both are
		// raised to at least a screen plus 10 pixels.
		if (proximityX < screenWidth + 10) {
			proximityX = screenWidth + 10;
		}
		if (proximityY < screenHeight + 10) {
			proximityY = screenHeight + 10;
		}
		clampScroll = true;
		levelComplete = false;
		saveDue = true;
		overlayActive = false;
		introDone = false;
		promptVisible = false;
		levelWon = false;
		starfieldMode = false;
		placeholderImage = null;
		loadedFlags = null;
		redrawPending = false;
		menuOpen = false;
		viewHeight = screenHeight;
		viewOffsetY = 0;
		tileCols = screenWidth / 20;
		tileRows = viewHeight / 20;
		visibleCols = tileCols;
		visibleRows = tileRows;
		if (tileCols * 20 < screenWidth) {
			visibleCols = tileCols + 1;
		}
		if (tileRows * 20 < viewHeight) {
			visibleRows = tileRows + 1;
		}
		loadSpriteAttrs();
		if (levelChanged || levelData == null || tileMap == null || occupancy == null) {
			if (!lowMemoryMode) {
				spriteSheets = null;
			}
			levelData = null;
			int levelSlots = maxDepth + 1;
			// Layout of a record: bytes 0 to 8 are the header, then spawnCount 3-byte spawn
			// records, then 3-byte block records. With the values set in the constructor, 9 + 70 *
			// 3 = 219 and blockCount = 148 - 70 - 3 = 75 blocks end exactly at 219 + 225 = 444.
			blockCount = 148 - spawnCount - dataOffset / 3;
			byte status = 0;
			if (rawLevelBytes == null) {
				// Resource "ll" is read first; if its first byte is not positive, "lm" is tried,
				// and the loop repeats until one of them starts with a non-zero byte.
				while (status == 0) {
					rawLevelBytes = GameData.store.readBytes("ll", 444 * levelSlots);
					try {
						Thread.sleep(17L);
					} catch (Exception e1) {}
					if (rawLevelBytes[0] > 0) {
						break;
					}
					rawLevelBytes = GameData.store.readBytes("lm", 444 * levelSlots);
					status = rawLevelBytes[0];
				}
			}
			levelData = new byte[444];
			int index = GameData.level - 1;
			if (index < 0) {
				index = 0;
			}
			int pos = 444 * index;
			for (int k = 0; k < 444; k++) {
				levelData[k] = rawLevelBytes[pos];
				pos++;
			}
			if (!lowMemoryMode) {
				rawLevelBytes = null;
			}
			// Header bytes: 0 and 1 are the last column and row, 2 the palette, 3 to 5 and 6 to 8
			// two colours whose average fills empty tiles: (0, 255, 0) and (255, 0, 0) give (127,
			// 127, 0).
			mapCols = toUnsigned(levelData[0]);
			mapRows = toUnsigned(levelData[1]);
			paletteR1 = toUnsigned(levelData[3]);
			paletteG1 = toUnsigned(levelData[4]);
			paletteB1 = toUnsigned(levelData[5]);
			paletteR2 = toUnsigned(levelData[6]);
			paletteG2 = toUnsigned(levelData[7]);
			paletteB2 = toUnsigned(levelData[8]);
			try {
				fillR = (paletteR1 + paletteR2) / 2;
				fillG = (paletteG1 + paletteG2) / 2;
				fillB = (paletteB1 + paletteB2) / 2;
			} catch (Exception e1) {}
			// The map has mapCols + 1 columns of 20 pixels, so 9 gives a 200-pixel-wide map and
			// maxCameraX = 200 - screenWidth.
			mapWidthPx = (mapCols + 1) * 20;
			mapHeightPx = (mapRows + 1) * 20;
			maxCameraX = mapWidthPx - screenWidth;
			maxCameraY = mapHeightPx - viewHeight;
			tileMap = new byte[mapCols + 1][mapRows + 1];
			occupancy = new byte[mapCols + 1][mapRows + 1];
			if (lastPalette != levelData[2]) {
				roomData = null;
			}
			placeBlocks();
		}
		actors = new int[25][actorCap + 1];
		bullets = new int[18][projectileCount + 1];
		// A palette change drops every sheet and waits briefly after System.gc so the new sheets
		// can be loaded; the next paint shows the title screen.
		if (!lowMemoryMode && lastPalette != levelData[2]) {
			spriteImages = null;
			tileImages = null;
			spriteSheets = null;
			System.gc();
			try {
				Thread.sleep(33L);
			} catch (Exception e1) {}
			needsFullRedraw = true;
		} else {
			requestRedraw();
		}
		if (GameData.level != lastLevel && !lowMemoryMode) {
			spriteSheets = null;
		}
		if (spriteImages == null) {
			spriteSheets = null;
		}
		lastPalette = levelData[2];
		loadSpriteAttrs();
		resetLayout();
		loadParts();
		loadFrameTable();
		loadEntityDefs();
		markUsedSheets();
		counters = new byte[1][counterSize + 1];
		gemsLeft = 0;
		if (GameData.level < 1) {
			spawnInitialActors();
		} else if (reloadSettings()) {
			spawnInitialActors();
		}
		// Type 7 actors are the gems the player must collect; checkWinLose keeps the level running
		// while any remain.
		for (int k = 0; k < actorCap; k++) {
			if (actors[0][k] == 7) {
				gemsLeft++;
			}
		}
		cameraX = actors[1][0];
		cameraY = actors[2][0];
		if (!lowMemoryMode) {
			roomData = null;
		}
		loadImages();
		loadSpriteSheets();
		loadedFlags = null;
		// If nothing was left to load, the bar is given screenWidth steps so it still runs once,
		// and the level counts as changed so the splash shows.
		if (loadTotal <= 0) {
			loadStep = 0;
			loadTotal = screenWidth;
			levelChanged = true;
		}
		while (loadStep < loadTotal) {
			stepLoading();
		}
		if (arrowImage == null) {
			try {
				arrowImage = GameData.loadImage("/ar.png");
			} catch (Exception e1) {}
		}
		// Adding 999 ms delays the first win or loss check after loading.
		lastEventTime = System.currentTimeMillis() + 999L;
		lastLevel = GameData.level;
		if (!inMenu && levelChanged) {
			introSplashActive = true;
		} else {
			redrawPending = true;
		}
		letterboxHeight = centerY;
		textLines = null;
		showHint(3, true);
	}

	/**
	 * Returns the height attribute (row 6) of the tile at a map cell rather than its id; cells
	 * outside the map and failures give 0, which callers treat as empty.
	 */
	private final byte tileAt(int x, int y) {
		byte height = 0;
		try {
			int tile = tileMap[x][y];
			if (tile < 0) {
				tile += 256;
			}
			height = (byte) spriteAttrs[6][tile];
		} catch (Exception e1) {}
		return height;
	}

	/**
	 * Switches to the main menu: the view is reset, part sheets are dropped, settings are saved if
	 * due, and the level returns to 0 unless MainMenu.keepLevel is set. The menu object is made
	 * once and only resized afterwards.
	 */
	private final void enterMenu() {
		menuOpen = false;
		viewOffsetY = 0;
		viewHeight = screenHeight;
		if (!lowMemoryMode) {
			spriteSheets = null;
		}
		if (saveDue) {
			saveGame();
		}
		if (!MainMenu.keepLevel && saveEnabled) {
			gameActive = false;
			GameData.level = 0;
		}
		if (menu == null) {
			menu = new MainMenu(this);
		} else {
			MainMenu.updateScreenSize();
		}
		inMenu = true;
	}

	private final void updateFastBlink() {
		long now = System.currentTimeMillis();
		if (now < fastBlinkTime + 233L) {
			return;
		}
		fastBlinkTime = now;
		fastBlink = !fastBlink;
	}

	private final void updateMediumBlink() {
		long now = System.currentTimeMillis();
		if (now < mediumBlinkTime + 333L) {
			return;
		}
		mediumBlinkTime = now;
		mediumBlink = !mediumBlink;
	}

	private final void updateSlowBlink() {
		long now = System.currentTimeMillis();
		if (now < slowBlinkTime + 433L) {
			return;
		}
		slowBlinkTime = now;
		slowBlink = !slowBlink;
	}

	/**
	 * Steps 0 to 6 every 133 ms while the overlay is shown.
	 */
	private final void advanceFrameIndex() {
		long now = System.currentTimeMillis();
		if (now < frameIndexTime + 133L) {
			return;
		}
		frameIndexTime = now;
		frameIndex++;
		if (frameIndex > 6) {
			frameIndex = 0;
		}
	}

	/**
	 * Moves the health icon in a beat: offset -1, then +1, then 0, with 77 ms between the first
	 * steps and a rest of health times 10 ms. At 100 health the rest is 1000 ms and at 20 it is
	 * 200 ms, so the beat quickens as health drops.
	 */
	private final void updateHeartbeat() {
		long now = System.currentTimeMillis();
		if (now > nextHeartbeatTime) {
			long delay = 77L;
			switch (heartbeatOffset) {
				case -1:
					heartbeatOffset = 1;
					break;
				case 1:
					heartbeatOffset = 0;
					delay = 1000L;
					if (actors != null) {
						delay = actors[12][0] * 10;
					}
					break;
				default:
					heartbeatOffset = -1;
					break;
			}
			nextHeartbeatTime = now + delay;
		}
	}

	private final void updateAnimPhase() {
		long now = System.currentTimeMillis();
		if (now - animTickTime < 128L) {
			return;
		}
		animTickTime = now;
		animPhase++;
		if (animPhase > 3) {
			animPhase = 0;
		}
	}

	/**
	 * Steps the walk cycle, or the climb cycle on a ladder. With walkStart 1 and walkFrames 4 the
	 * frames run 1, 2, 3, 4, 1; an actor in an attack or death frame keeps its frame.
	 */
	private final void advanceFrame(int i) {
		if (isOnClimbTile(i)) {
			advanceClimbFrame(i);
			return;
		}
		int frame = actors[5][i];
		frame++;
		if (frame < walkStart) {
			frame = walkStart;
		}
		if (frame >= walkStart + walkFrames) {
			frame = walkStart;
		}
		if (actors[5][i] < attackStart) {
			actors[5][i] = frame;
		}
	}

	private final void advanceClimbFrame(int i) {
		int frame = actors[5][i];
		frame++;
		if (frame < climbStart || frame >= climbStart + climbFrames) {
			frame = climbStart;
		}
		if (actors[5][i] < attackStart) {
			actors[5][i] = frame;
		}
	}

	/**
	 * Animates an actor that is not attacking: row 8 and 9 hold its position from the previous
	 * call, and only when it has not moved and stands on ground does it show climbing, finish a
	 * landing or play its idle cycle. Otherwise the current position is stored for the next call.
	 * Its caller must have loaded the actor's definition, which this method reloads.
	 */
	private final void updateIdleAnim(int i) {
		if (i == 0 && actors[5][i] == 2) {
			return;
		}
		if (actors[0][i] > 0) {
			loadActorDef(i);
			if (actors[5][i] < attackStart && actors[12][i] != 0) {
				if (actors[3][i] <= 0 && actors[1][i] == actors[8][i] && actors[2][i] == actors[9][i]) {
					if (isGrounded(i)) {
						if (isOnClimbTile(i)) {
							if (actors[5][i] < climbStart) {
								actors[5][i] = climbStart;
							}
							if (actors[5][i] >= climbStart + climbFrames && actors[5][i] < attackStart) {
								actors[5][i] = climbStart;
							}
							if (actors[3][i] > 0) {
								actors[3][i] = 0;
							}
							return;
						}
						if (actors[5][i] >= jumpStart && actors[5][i] < jumpStart + jumpFrames - 1) {
							actors[5][i]++;
						} else {
							if (actors[5][i] >= idleStart && actors[5][i] < idleStart + idleFrames) {
								// Idle frames advance on tickFlag, or every call for type 15;
								// types 7 and 30 hold their frame half the time at random, so
								// identical pickups do not animate in step.
								if (tickFlag || actors[0][i] == 15) {
									actors[5][i]++;
									if ((actors[0][i] == 7 || actors[0][i] == 30) && randomPercent() < 50) {
										actors[5][i]--;
									}
								}
								if (actors[5][i] >= idleStart + idleFrames) {
									actors[5][i] = idleStart;
								}
								// Type 22 changes its collision height with its frame: 45 pixels
								// from frame 2 up, 25 below.
								if (actors[0][i] == 22) {
									if (actors[5][i] >= 2) {
										actors[11][i] = 45;
									} else {
										actors[11][i] = 25;
									}
								}
							} else {
								actors[5][i] = idleStart;
							}
							// Definition flag 1 makes a standing actor fire a low shot on every
							// idle update.
							if (actors[0][i] > 0 && (entityDefs[26][actors[0][i] - 1] & 1) != 0) {
								spawnBullet(i, true);
							}
						}
					}
				} else {
					actors[8][i] = actors[1][i];
					actors[9][i] = actors[2][i];
				}
			}
			if (actors[0][i] == 20) {
				checkOverlap(i, 0);
			}
		}
	}

	/**
	 * A separate 155 ms timer run from drawWorld; it overwrites the tickFlag set by updateActors,
	 * so objects animated while drawTiles paints them step on this shorter period.
	 */
	private final void updateTick() {
		long now = System.currentTimeMillis();
		tickFlag = false;
		if (now > lastDrawTickTime + 155L) {
			lastDrawTickTime = now;
			tickFlag = true;
		}
	}

	/**
	 * Moves an actor horizontally by dx in strides of 4 pixels (2 for the player), checking the
	 * spot lead pixels ahead with canMoveTo, and returns the distance actually moved. A blocked
	 * stride is retried one pixel at a time, and a blocked single pixel stops the move. For an
	 * enemy and dx = 10 the strides are 4, 4, 1, 1, since the last 2 pixels are shorter than a
	 * stride.
	 */
	private final int moveSteps(int entity, int dx) {
		if (dx == 0) {
			return 0;
		}
		int distance = dx;
		int step = 4;
		if (entity == 0) {
			step = 2;
		}
		int absDx = dx;
		if (dx < 0) {
			absDx = -absDx;
		}
		if (step > absDx) {
			step = absDx;
		}
		int stride = step;
		int lead = getLookAhead(entity);
		int moved = 0;
		if (distance < 0) {
			step = -step;
			distance = -distance;
			lead = -lead;
		}
		for (int done = 0; done < distance; done += stride) {
			if (stride > 1 && done > distance - stride) {
				stride = 1;
				if (step < 0) {
					step = -1;
				} else {
					step = 1;
				}
			}
			if (canMoveTo(entity, actors[1][entity] + lead + step, actors[2][entity])) {
				actors[1][entity] += step;
				moved += step;
			} else {
				if (stride <= 1) {
					return moved;
				}
				done -= stride;
				stride = 1;
				if (step < 0) {
					step = -1;
				} else {
					step = 1;
				}
			}
		}
		return moved;
	}

	/**
	 * Walks the actor left by its speed, faces it left and keeps the distance moved in row 6.
	 */
	private final void turnLeft(int i) {
		int dx = moveSteps(i, -actors[13][i]);
		actors[4][i] = 1;
		actors[6][i] = dx;
		advanceFrame(i);
	}

	private final void turnRight(int i) {
		int dx = moveSteps(i, actors[13][i]);
		actors[4][i] = 0;
		actors[6][i] = dx;
		advanceFrame(i);
	}

	/**
	 * Enemy behaviour for types 1 to 5 near the player (or near the camera in the demo). ahead is
	 * the player's distance in the direction the enemy faces: within 40 pixels vertically, an
	 * enemy walks toward a player more than 20 pixels ahead, may attack between 10 pixels ahead
	 * and a screen away, and turns round once the player is more than 30 pixels behind. Type 4
	 * uses its second attack from beyond 40 pixels, type 5 keeps walking, and a walker that did
	 * not move turns back.
	 */
	private final void updateChase(int i) {
		int px = actors[1][0];
		int py = actors[2][0];
		if (GameData.level < 1) {
			px = cameraX;
			py = cameraY;
		}
		loadActorDef(i);
		if (actors[0][i] < 6 && actors[0][i] > 0 && actors[5][i] < attackStart
				&& (Math.abs(actors[1][i] - px) < proximityX && Math.abs(actors[2][i] - py) < proximityY || ignoreProximity || actors[18][i] > 0 || GameData.level < 1)) {
			boolean walked = false;
			boolean charge = false;
			boolean inRange = false;
			if (actors[0][0] > 0) {
				int ahead = actors[1][i] - px;
				int dy = actors[2][i] - py;
				if (actors[4][i] <= 0) {
					ahead = -ahead;
				}
				if (Math.abs(dy) < 40) {
					if (ahead <= screenWidth) {
						if (ahead > 10) {
							if (ahead > 20) {
								if (actors[4][i] > 0) {
									turnLeft(i);
								} else {
									turnRight(i);
								}
								walked = true;
								if (ahead > 40 && actors[0][i] == 4) {
									charge = true;
								}
							}
							inRange = true;
							// Only an enemy currently on screen attacks, and only on 53% of its
							// chances; tryAttack adds a shared cooldown.
							if (actors[18][i] > 0 && randomPercent() < 53) {
								tryAttack(i, charge);
							}
						} else {
							if (actors[4][i] > 0) {
								turnLeft(i);
							} else {
								turnRight(i);
							}
							walked = true;
						}
					}
					if (-ahead > 30) {
						actors[4][i]++;
						if (actors[4][i] > 1) {
							actors[4][i] = 0;
						}
						actors[6][i] = -actors[6][i];
						walked = false;
					}
				}
			}
			if (actors[0][i] == 5 && isGrounded(i) && (walked || !inRange)) {
				if (actors[4][i] > 0) {
					turnLeft(i);
				} else {
					turnRight(i);
				}
				walked = true;
			}
			if (!inRange && walked && actors[8][i] == actors[1][i] && actors[9][i] == actors[2][i] && isGrounded(i)) {
				actors[4][i]++;
				if (actors[4][i] > 1) {
					actors[4][i] = 0;
				}
				actors[6][i] = -actors[6][i];
				if (actors[4][i] > 0) {
					turnLeft(i);
				} else {
					turnRight(i);
				}
			}
		}
		// Also ends the player's hit protection once its time has passed.
		checkHitWindow(false);
	}

	/**
	 * Moves the dialog one page on: with pageHeight 138 and a 14-pixel font that is 9 lines; past
	 * the last line the dialog closes.
	 */
	private final void advanceText() {
		try {
			textOffset += pageHeight / font.fontHeight();
			if (textOffset >= textLines.length) {
				textOffset = 0;
				textLines = null;
			}
			return;
		} catch (Exception e1) {
			textLines = null;
			return;
		}
	}

	/**
	 * Stamps the level's block records onto tileMap; each record is column, row and a block number
	 * where 0 means no block.
	 */
	private final void placeBlocks() {
		int pos = dataOffset + spawnCount * 3;
		try {
			for (int k = 0; k < blockCount; k++) {
				int blockX = toUnsigned(levelData[pos]);
				pos++;
				int blockY = toUnsigned(levelData[pos]);
				pos++;
				int block = toUnsigned(levelData[pos]);
				pos++;
				if (block > 0) {
					writeBlock(block - 1, blockX, blockY);
				}
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	private final boolean isFacingRight(int entity) {
		if (actors[4][entity] <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws in layers. A pending repaintRequest or full redraw draws only a title frame and
	 * returns. Otherwise the main menu, the loading bar, the world, the pause menu, the end
	 * overlay, the prompt arrow, a debug frame time and the dialog are drawn as their flags ask,
	 * and the main menu is drawn last over a running game.
	 */
	public final void paint(Graphics g) {
		// Nothing is drawn until run() has loaded the text and images.
		if (initializing) {
			return;
		}
		try {
			if (repaintRequest) {
				if (showTitle) {
					needsFullRedraw = true;
				} else {
					try {
						MainMenu.drawTitleText(g, strings[1][5], false);
					} catch (Exception e1) {}
				}
			}
			if (needsFullRedraw) {
				try {
					MainMenu.drawTitle(g);
				} catch (Exception e1) {}
			}
			if (repaintRequest || needsFullRedraw) {
				repaintRequest = false;
				needsFullRedraw = false;
				return;
			}
			if (inMenu && !gameActive) {
				try {
					menu.paintMenu(g);
					return;
				} catch (Exception e1) {
					return;
				}
			}
			if (finished) {
				return;
			}
			if (loadBarOnly) {
				drawLoadingBar(g);
				return;
			}
			if (redrawPending) {
				drawWorld(g);
			}
			if (menuOpen) {
				drawMenu(g);
			}
			if (overlayActive) {
				drawOverlay(g);
			}
			if (introDone) {
				drawClipped(g);
			}
			if (promptVisible) {
				drawPromptArrow(g);
			}
			if (MainMenu.debugMode) {
				MainMenu.resources.drawString(g, "" + frameTimeMillis, 1, screenHeight - 1 - MainMenu.resources.fontHeight(), Graphics.TOP | Graphics.LEFT);
			}
			if (textLines != null) {
				drawDialog(g);
			}
		} catch (Exception e1) {}
		if (inMenu && gameActive) {
			try {
				menu.paintMenu(g);
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	// Returns {y, floor y, tile column, tile row, climb flags}; flag 2000 means a ladder leads down, 4000 up, 6000 both.
	private final int[] probeTile(int x, int y) {
		// The probe starts with floor y 1 so a failed probe does not look grounded. Column (x +
		// 10) / 20 is the column under the actor's centre.
		int[] probe = new int[5];
		probe[1] = 1;
		try {
			int tx = (x + 10) / 20;
			int ty = y / 20;
			probe[2] = tx;
			probe[3] = ty;
			int offsetInTile = y - ty * 20;
			int floorTile = 0;
			int drop = 20;
			int row = ty;
			int aboveRow = ty;
			int upperRow = ty;
			int belowTile = 0;
			int aboveTile = 0;
			if (aboveRow > 0 && aboveRow - 1 <= mapRows) {
				aboveTile = tileMap[tx][aboveRow - 1];
			}
			// The floor is looked for in the actor's row and up to two rows below; each empty row
			// passed reduces drop by 20, so the floor height found is placed in its own row.
			if (row <= mapRows) {
				if (tileAt(tx, row) <= 0) {
					row++;
					upperRow++;
					drop -= 20;
				}
				try {
					belowTile = tileMap[tx][upperRow];
				} catch (Exception e1) {}
			}
			if (row <= mapRows && tileAt(tx, row) <= 0) {
				row++;
				drop -= 20;
			}
			byte height = 0;
			if (row <= mapRows) {
				height = tileAt(tx, row);
				floorTile = tileMap[tx][row];
			}
			if (belowTile < 0) {
				belowTile += 256;
			}
			if (aboveTile < 0) {
				aboveTile += 256;
			}
			if (floorTile < 0) {
				floorTile += 256;
			}
			// A tile height h puts the floor h - 1 pixels into the row; with no floor found the
			// surface is set 40 pixels down, which keeps the actor falling.
			int surface = height - 1;
			if (height <= 0) {
				surface = 40;
			}
			horizontalBlocked = false;
			probe[4] = floorTile;
			int floorY = ty * 20 + surface - drop;
			// A ladder tile in the row under the actor gives 2000; a ladder above, or a ladder
			// below once the actor is 5 or more pixels into its row, adds 4000, giving 4000 or
			// 6000.
			if (spriteAttrs[8][belowTile] == 1) {
				probe[4] = 2000;
			}
			if (spriteAttrs[8][aboveTile] == 1 || probe[4] == 2000 && offsetInTile >= 5) {
				if (probe[4] < 2000) {
					probe[4] = 0;
				}
				probe[4] += 4000;
			}
			probe[0] = y;
			probe[1] = floorY;
		} catch (Exception e1) {}
		return probe;
	}

	/**
	 * Probes at the actor's current world position.
	 */
	private final int[] probeActorTile(int i) {
		return probeTile(actors[1][i], actors[2][i]);
	}

	/**
	 * Starts a bullet's short explosion; a bullet with 100 or more damage also starts an area
	 * explosion through spawnEffect.
	 */
	private final void explodeBullet(int i) {
		if (bullets[7][i] <= 0) {
			bullets[7][i] = 1;
			if (bullets[9][i] >= 100) {
				spawnEffect(bullets[1][i], bullets[2][i]);
			}
		}
	}

	/**
	 * Forces one title-frame paint through paint's repaintRequest branch and waits for it.
	 */
	final void requestRedraw() {
		repaintRequest = true;
		repaint();
		serviceRepaints();
	}

	/**
	 * Moves one flying bullet. Inside the map and within 40 pixels of the screen it checks
	 * collisions; outside it explodes. It then moves by its velocity and refreshes the owner's
	 * frame, which re-attaches melee boxes. A bullet without velocity explodes after three ticks
	 * without being re-attached.
	 */
	private final void updateBullet(int i) {
		int x = bullets[1][i];
		int y = bullets[2][i];
		int screenX = x - cameraX;
		int screenY = y - cameraY;
		if (bullets[7][i] < 0 && bullets[8][i] >= 3) {
			bullets[7][i]++;
		}
		if (x >= -20 && x <= mapWidthPx && y > -20 && y <= mapHeightPx && screenX >= -40 && screenX <= screenWidth + 40 && screenY >= -40 && screenY <= screenHeight + 40) {
			checkCollisions(i);
			bullets[8][i] |= 2;
		} else {
			explodeBullet(i);
		}
		// Row 16 counts down every tick; drawProjectiles draws the tracer line only on the tick it
		// reaches 0, so a shot flashes once after a short random delay, and low shots start at -1
		// and never show one.
		bullets[16][i]--;
		if (bullets[0][i] > 0 && bullets[7][i] <= 0) {
			bullets[1][i] += bullets[3][i];
			bullets[2][i] += bullets[4][i];
			int owner = bullets[13][i];
			try {
				// without graphics this only refreshes the owner's attached hit boxes
				drawActorAt(null, owner);
			} catch (Exception e1) {}
			bullets[14][i]++;
			if (bullets[3][i] == 0 && bullets[4][i] == 0 && bullets[14][i] > 2) {
				explodeBullet(i);
			}
		}
	}

	/**
	 * Runs flying bullets; an exploding bullet counts 1 to 3 and its slot is freed on the next
	 * tick.
	 */
	private final void updateBullets() {
		for (int i = 0; i < projectileCount; i++) {
			if (bullets[0][i] > 0) {
				if (bullets[7][i] <= 0) {
					updateBullet(i);
				} else {
					bullets[7][i]++;
					if (bullets[7][i] > 3) {
						bullets[0][i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Deals damage to an actor, from a bullet or, with bullet -1, from a fall, a hazard or an
	 * explosion. Object slots take damage only if solid or of type 7, 15 or 22, and dying actors
	 * only absorb the bullet. Bullets of kind 4 and 15 grab or carry their target instead of
	 * exploding; others move onto the target, push it back and explode. When health reaches 0 the
	 * actor is pushed by the full amount and killed.
	 */
	private final void applyDamage(int bullet, int target, int amount) {
		loadActorDef(target);
		int push = 0;
		if (target >= actorCount && !isSolidActor(target) && actors[0][target] != 22 && actors[0][target] != 7 && actors[0][target] != 15) {
			return;
		}
		if (actors[5][target] >= dieStart) {
			if (bullet >= 0) {
				explodeBullet(bullet);
			}
			return;
		}
		if (bullet >= 0) {
			boolean consume = true;
			int owner = bullets[13][bullet];
			// A kind-4 bullet from an owner in frame 15 or above does no damage; from frame 21 it
			// pulls the target to the hit point and 5 pixels toward the owner and sticks to it
			// through row 15.
			if (bullets[10][bullet] == 4 && actors[5][bullets[13][bullet]] >= 15) {
				if (actors[5][owner] >= 21) {
					if (Math.abs(bullets[1][bullet] - (actors[1][owner] + 10)) < Math.abs(actors[1][target] - actors[1][owner])) {
						actors[1][target] = bullets[1][bullet] - 10;
					}
					if (isFacingRight(bullets[13][bullet])) {
						actors[1][target] -= 5;
					} else {
						actors[1][target] += 5;
					}
					bullets[15][bullet] = target + 1;
				}
				return;
			}
			if (bullets[10][bullet] == 15) {
				if (actors[5][owner] < 5) {
					if (isGrounded(target)) {
						return;
					}
				} else if (bullets[2][bullet] < actors[2][target]) {
					actors[2][target] = bullets[2][bullet];
					actors[1][target] = bullets[1][bullet] - 10;
					return;
				}
				bullets[15][bullet] = target + 1;
				consume = false;
			}
			bullets[1][bullet] = actors[1][target] + 10;
			bullets[2][bullet] = actors[2][target] + 20 - 1;
			bullets[16][bullet] = -1;
			// The player shows the one-tick flinch frame 23 unless already attacking.
			if (target == 0 && actors[5][target] < attackStart) {
				actors[5][target] = 23;
				actors[9][target] = actors[2][target] - 1;
			}
			// Knockback is half the bullet's horizontal speed, and half of that is applied now: a
			// speed-20 shot pushes 5 pixels, 10 more if the hit kills.
			if (consume) {
				if (actors[0][target] < 6) {
					push = bullets[3][bullet] >> 1;
					moveSteps(target, push >> 1);
				}
				explodeBullet(bullet);
			}
		}
		if (target == 0 && godMode) {
			return;
		}
		actors[12][target] -= amount;
		if (actors[12][target] <= 0) {
			moveSteps(target, push);
			killActor(target, false);
			return;
		}
		// Hits of 10 or more start the player's 2.3-second protection used by checkCollisions and
		// triggerPickup.
		if (target == 0 && amount >= 10) {
			lastDamageTime = System.currentTimeMillis();
			recentlyHit = true;
		}
	}

	private final void applyBulletDamage(int bullet, int target) {
		applyDamage(bullet, target, bullets[9][bullet]);
	}

	private final void startLevel() {
		playTrack(musicTrack, true);
		loadLevel();
	}

	/**
	 * Draws the playfield: tile terrain, then objects, actors, bullets and explosions inside the
	 * view, then the health HUD, a yellow frame while paused and the closing letterbox. Once the
	 * overlay bars have closed, only the starfield ending keeps the world drawn.
	 */
	private final void drawWorld(Graphics g) {
		if (introDone && !starfieldMode) {
			return;
		}
		menuOutlineDue = true;
		if (menuOpen) {
			redrawPending = false;
		}
		g.setClip(0, viewOffsetY, screenWidth, viewHeight);
		g.setColor(0);
		updateTick();
		drawTiles(g, true, false);
		drawTiles(g, false, true);
		drawActors(g);
		drawProjectiles(g);
		drawEffects(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (!overlayActive) {
			drawHealthBar(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (pauseState) {
			g.setColor(255, 255, 10);
			g.drawRect(0, viewOffsetY, screenWidth - 1, viewHeight - 1);
		}
		drawLetterbox(g);
	}

	/**
	 * Draws the tiles or the objects standing on them, from one tile above and left of the view to
	 * one past it. The first pass fills empty cells with the level colour and off-map cells with
	 * black; the second pass draws each object found in occupancy.
	 */
	private final void drawTiles(Graphics g, boolean terrain, boolean objects) {
		int color = g.getColor();
		int firstCol = cameraX / 20;
		int firstRow = cameraY / 20;
		int offX = cameraX - firstCol * 20;
		int offY = cameraY - firstRow * 20;
		int startX = -20 - offX;
		int cellY = -20 - offY + viewOffsetY;
		if (objects) {
			paintCounter++;
		}
		for (int row = -1; row <= visibleRows; row++) {
			int cellX = startX;
			for (int col = -1; col <= visibleCols; col++) {
				int tileX = col + firstCol;
				int tileY = row + firstRow;
				if (tileX >= 0 && tileX <= mapCols && tileY >= 0 && tileY <= mapRows) {
					if (terrain) {
						int tile = tileMap[tileX][tileY];
						if (tile < 0) {
							tile += 256;
						}
						// While fastBlink is set, tile ids below paletteSplit with an alternate id
						// in attribute 7 are drawn as that id, animating the terrain.
						if (fastBlink && tile < paletteSplit && spriteAttrs[7][tile] != 0) {
							tile = spriteAttrs[7][tile];
						}
						if (tile != 0) {
							if (mutableSprites) {
								try {
									g.drawImage(tileImages[tile], cellX + spriteAttrs[4][tile], cellY + spriteAttrs[5][tile], Graphics.TOP | Graphics.LEFT);
								} catch (Exception e1) {}
							} else {
								drawSprite(g, tile, cellX, cellY);
							}
						} else {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(fillR, fillG, fillB);
							g.fillRect(cellX, cellY, 20, 20);
						}
					}
					if (objects) {
						int slot = occupancy[tileX][tileY] - 1;
						// Row 18 of an object slot holds the number of the pass that last drew it,
						// so an object registered in several cells is drawn once per pass.
						if (slot >= 0 && actors[0][slot] != 0 && actors[18][slot] != paintCounter) {
							updateActionAnim(slot);
							updateIdleAnim(slot);
							drawActorAt(g, slot);
							actors[18][slot] = paintCounter;
						}
					}
				} else if (terrain) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(cellX, cellY, 20, 20);
				}
				cellX += 20;
			}
			cellY += 20;
		}
		g.setColor(color);
	}

	/**
	 * Every 1.777 seconds, unless a menu or overlay is shown, counts the living player and enemies
	 * (types 1 to 5). The level goes on while the player lives and gems remain, or while both
	 * sides live; otherwise the overlay opens as a win if the player lives. A win raises the level
	 * and the highest level reached; passing maxDepth returns to level 1 with the starfield
	 * ending.
	 */
	private final void checkWinLose() {
		long now = System.currentTimeMillis();
		if (now - lastEventTime >= 1777L && !menuOpen && !overlayActive && !finished) {
			lastEventTime = now;
			int players = 0;
			int enemies = 0;
			for (int k = 0; k < actorCount; k++) {
				if (actors[0][k] > 0 && actors[0][k] < 6 && actors[12][k] > 0) {
					if (k == 0) {
						players++;
					} else {
						enemies++;
					}
				}
			}
			if (players > 0 && gemsLeft > 0) {
				return;
			}
			if (!levelWon) {
				if (players > 0 && enemies > 0) {
					return;
				}
				levelWon = players > 0;
			}
			menuOpen = false;
			overlayActive = true;
			if (levelWon) {
				GameData.dirty = true;
				playSound(3);
				if (!stayOnLevel) {
					GameData.level++;
				}
				if (GameData.level > GameData.maxLevelReached) {
					GameData.maxLevelReached = GameData.level;
				}
				// With maxDepth 8, winning level 8 makes maxLevelReached 9, which is clamped to 8
				// and ends the game.
				if (GameData.maxLevelReached > maxDepth) {
					GameData.maxLevelReached = maxDepth;
					GameData.progress = 0;
					GameData.level = 1;
					starfieldMode = true;
					levelComplete = false;
				} else {
					starfieldMode = false;
					levelComplete = true;
				}
			} else {
				playSound(4);
				levelComplete = true;
			}
			saveDue = true;
			saveGame();
			return;
		}
	}

	/**
	 * Draws an explosion as its current part twice, plain and mirrored, so it is symmetric around
	 * its position.
	 */
	private final void drawEffect(Graphics g, int i) {
		try {
			if (overlayActive || effectTable[0][i] <= 0) {
				return;
			}
			int part = effectTable[0][i] + effectTable[5][i];
			int x = effectTable[1][i] - cameraX;
			int y = effectTable[2][i] - cameraY;
			drawPart(g, part, x, y, false);
			drawPart(g, part, x, y, true);
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Draws the HUD: sprite 230 with the heartbeat offset, then a health bar up to two thirds of
	 * the screen width filled in proportion to health from 0 to 100 (50 health over 80 pixels
	 * fills 40). The bar blinks after a hit and for 1.333 seconds after healing; the gem count
	 * (sprite 250) and the ammunition count (sprite 224, bottom left) follow.
	 */
	private final void drawHealthBar(Graphics g) {
		long now = System.currentTimeMillis();
		int rowY = hudOffsetY + 3;
		drawSprite(g, 230, 2, rowY + heartbeatOffset);
		int barX = 2 + spriteAttrs[2][230] + 2;
		int barEnd = screenWidth - screenWidth / 3;
		int barY = rowY;
		int barWidth = barEnd - barX;
		int health = actors[12][0];
		if (health < 0) {
			health = 0;
		}
		if (health > 100) {
			health = 100;
		}
		int fill = health * barWidth / 100;
		g.setClip(0, 0, screenWidth, screenHeight);
		boolean showBar = actors[12][0] > 0;
		if (!overlayActive && recentlyHit && hudBlink) {
			showBar = false;
		}
		if (showBar && (now - lastHealTime > 1333L || fastBlink)) {
			g.setColor(16711680);
			g.fillRect(barX, barY, fill, 5);
			g.setColor(0);
			g.drawRect(barX, barY, barWidth, 5);
		}
		int countY = rowY + (spriteAttrs[3][230] + 2);
		if (gemsLeft > 0 || now - lastGemTime < 1333L && fastBlink) {
			drawSprite(g, 250, 2, countY);
			int textY = countY + (spriteAttrs[3][250] - MainMenu.resources.fontHeight() >> 1);
			MainMenu.resources.drawString(g, "" + gemsLeft, 2 + spriteAttrs[2][250] + 2, textY, Graphics.TOP | Graphics.LEFT);
		}
		if (counters[0][1] > 0 && (now - lastAmmoTime > 1333L || fastBlink)) {
			int iconY = screenHeight - spriteAttrs[3][224] - 3;
			drawSprite(g, 224, 2, iconY);
			int textX = 2 + (spriteAttrs[2][224] + 2);
			int textY = iconY + (spriteAttrs[3][224] - MainMenu.resources.fontHeight() >> 1);
			MainMenu.resources.drawString(g, "" + counters[0][1], textX, textY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Adds one unit of loading progress. The bar is repainted only after it has grown by minStep
	 * pixels (4, or the ground strip's width with the title) or at the last step, so a 168-pixel
	 * bar over 1000 steps repaints about every 24 steps.
	 */
	private final void stepLoading() {
		if (showTitle) {
			updateAnimPhase();
		}
		try {
			loadBarWidth = loadStep * loadBarMax / loadTotal;
			int minStep = 4;
			try {
				if (showTitle) {
					minStep = groundStrip.getWidth();
				}
			} catch (Exception e1) {}
			if (loadBarWidth >= loadBarDrawn + minStep || loadStep >= loadTotal - 1) {
				loadBarOnly = true;
				repaint();
				serviceRepaints();
				loadBarOnly = false;
				try {
					Thread.sleep(1L);
				} catch (Exception e1) {}
				loadBarDrawn = loadBarWidth;
			}
			if (loadStep < loadTotal) {
				loadStep++;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Draws the loading bar as 8-pixel blocks with 5-pixel squares; the last block alternates
	 * between a square and a larger box. With the title shown, the title background is drawn
	 * instead.
	 */
	private final void drawLoadingBar(Graphics g) {
		if (showTitle) {
			drawTitleBackground(g);
			return;
		}
		int y = screenHeight - loadBarX - 7 - 3;
		g.setColor(0);
		g.fillRect(loadBarX, y, loadBarMax, 8);
		int end = loadBarWidth + loadBarX - 8;
		g.setColor(13, 144, 0);
		int x;
		for (x = loadBarX; x < end; x += 8) {
			g.fillRect(x + 1, y + 1, 5, 5);
		}
		if (loadBlink) {
			g.setColor(1572608);
			g.fillRect(x, y, 7, 7);
		} else {
			g.fillRect(x + 1, y + 1, 5, 5);
		}
		loadBlink = !loadBlink;
	}

	/**
	 * Draws two sets of coloured bands below the title image with the ground strip between them,
	 * tiled only up to loadBarWidth so the strip acts as the progress bar, and the loading text
	 * while steps remain. Any failure switches the title off.
	 */
	private final void drawTitleBackground(Graphics g) {
		try {
			if (lowMemoryMode && MainMenu.titleImage != null) {
				g.drawImage(MainMenu.titleImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
			}
		} catch (Exception e1) {}
		try {
			int top = centerY;
			try {
				top = MainMenu.titleImage.getHeight();
			} catch (Exception e1) {}
			int bands = bandColors.length;
			int stripHeight = groundStrip.getHeight() + bands + bands;
			// The strip is moved up so it always fits on screen.
			if (top > screenHeight - stripHeight) {
				top = screenHeight - stripHeight;
			}
			int offset = 0;
			for (int pass = 0; pass < 2; pass++) {
				for (int k = 0; k < bands; k++) {
					g.setColor(bandColors[k]);
					g.drawLine(0, top + k + offset, screenWidth, top + k + offset);
				}
				offset = stripHeight - bands;
			}
			for (int x = 0; x < loadBarWidth; x += groundStrip.getWidth()) {
				g.drawImage(groundStrip, x, top + bands, Graphics.TOP | Graphics.LEFT);
			}
			if (loadStep < loadTotal) {
				MainMenu.resources.drawString(g, strings[1][0], centerX - (MainMenu.resources.stringWidth(strings[1][0]) >> 1), top + (stripHeight - MainMenu.resources.fontHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			}
			return;
		} catch (Exception e1) {
			showTitle = false;
			return;
		}
	}

	/**
	 * Draws one sprite by clipping to its rectangle, trimmed at the right and bottom of the
	 * screen, and drawing its whole sheet shifted so the sprite's source area lands there. Sheet
	 * numbers below 128 index spriteImages, higher ones spriteSheets minus 128.
	 */
	private final void drawSprite(Graphics g, int sprite, int x, int y) {
		try {
			int drawX = x + spriteAttrs[4][sprite];
			int drawY = y + spriteAttrs[5][sprite];
			if (spriteAttrs[2][sprite] <= 0 || spriteAttrs[3][sprite] <= 0) {
				// a sprite without size is drawn as two other sprites
				if (spriteAttrs[2][sprite] == 0 && spriteAttrs[3][sprite] == 0 && spriteAttrs[0][sprite] != 0 && spriteAttrs[1][sprite] != 0) {
					drawSprite(g, spriteAttrs[0][sprite], drawX, drawY);
					drawSprite(g, spriteAttrs[1][sprite], drawX, drawY);
				}
				return;
			}
			if (drawX >= screenWidth || drawY >= screenHeight) {
				return;
			}
			int width = spriteAttrs[2][sprite];
			int height = spriteAttrs[3][sprite];
			if (width > screenWidth - drawX) {
				width = screenWidth - drawX;
			}
			if (height > screenHeight - drawY) {
				height = screenHeight - drawY;
			}
			g.setClip(drawX, drawY, width, height);
			if (spriteAttrs[10][sprite] < 128) {
				g.drawImage(spriteImages[spriteAttrs[10][sprite]], drawX - spriteAttrs[0][sprite], drawY - spriteAttrs[1][sprite], Graphics.TOP | Graphics.LEFT);
				return;
			}
			g.drawImage(spriteSheets[spriteAttrs[10][sprite] - 128], drawX - spriteAttrs[0][sprite], drawY - spriteAttrs[1][sprite], Graphics.TOP | Graphics.LEFT);
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Opens the view with black bars that shrink 32 pixels per frame: starting from centerY 104
	 * they are gone after four frames.
	 */
	private final void drawLetterbox(Graphics g) {
		if (letterboxHeight <= 0) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, letterboxHeight);
		g.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
		letterboxHeight -= 32;
	}

	/**
	 * Draws one sprite part with its bottom edge at baseY plus its offset. Mirroring negates the x
	 * offset, anchors the part by its right edge and draws the sheet flipped; the source x is
	 * flipped within the sheet, so on a 100-pixel sheet a 20-wide part at x = 10 is read from x =
	 * 70. Here sheet numbers below 128 index spriteSheets and higher ones spriteImages.
	 */
	private final void drawPart(Graphics g, int part, int baseX, int baseY, boolean mirrored) {
		try {
			if (parts[part] == null) {
				return;
			}
			int sheet = parts[part][6];
			int anchor = Graphics.LEFT;
			int transform = 0;
			int dx = parts[part][4] + partOffset;
			if (mirrored) {
				dx = -dx;
				anchor = Graphics.RIGHT;
				// horizontal flip
				transform = DirectGraphics.FLIP_HORIZONTAL;
			}
			int x = baseX + dx;
			int y = baseY + parts[part][5];
			if (parts[part][2] != 0 && parts[part][3] != 0) {
				int top = y - parts[part][3];
				if (anchor == Graphics.RIGHT) {
					x -= parts[part][2];
				}
				int width = parts[part][2];
				int height = parts[part][3];
				if (x + width >= 0 && top + height >= 0 && x < screenWidth && top < screenHeight) {
					if (width > screenWidth - x) {
						width = screenWidth - x;
					}
					if (height > screenHeight - top) {
						height = screenHeight - top;
					}
					g.setClip(x, top, width, height);
					int srcX = parts[part][0];
					if (sheet < 128) {
						if (mirrored) {
							srcX = spriteSheets[sheet].getWidth() - parts[part][0] - parts[part][2];
						}
						DirectUtils.getDirectGraphics(g).drawImage(spriteSheets[sheet], x - srcX, top - parts[part][1], Graphics.TOP | Graphics.LEFT, transform);
					} else {
						sheet -= 128;
						g.drawImage(spriteImages[sheet], x - srcX, top - parts[part][1], Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Draws an actor's current frame at a screen position, the origin being the middle of its
	 * 20-pixel cell's bottom. Each triple places one part; flagged parts also place melee hit
	 * boxes and draw chains, repeating the chain-start part up to a later part horizontally or
	 * vertically. A frame without data falls back to the type's idle start frame. Called with a
	 * null Graphics, drawing fails inside drawPart but the hit boxes are still attached.
	 */
	private final void drawActorFrame(Graphics g, int actor, int x, int y) {
		int chainPart = 0;
		int chainX = 0;
		int chainY = 0;
		short chainStep = 2;
		chainActive = false;
		if (actor == 0 && inMenu) {
			return;
		}
		try {
			int type = actors[0][actor];
			if (type == 0) {
				return;
			}
			int frame = actors[5][actor];
			if (type < 0) {
				type = -type;
			}
			int def = type - 1;
			// Definition flag 0x10 makes the actor bob: one pixel up, or one pixel down while
			// fastBlink is set.
			if ((entityDefs[26][def] & 0x10) != 0) {
				y--;
				if (fastBlink) {
					y += 2;
				}
			}
			if (debugFrame >= 0) {
				frame = debugFrame;
			}
			int originX = x + 10;
			int originY = y + 20;
			int firstFrame = entityDefs[0][def];
			if (firstFrame < 0) {
				firstFrame += 256;
			}
			int entry = firstFrame + frame;
			if (frames[entry] == null && frame >= 0) {
				frame = entityDefs[7][def];
				entry = firstFrame + frame;
			}
			if (frames[entry] == null) {
				return;
			}
			boolean facingRight = isFacingRight(actor);
			// Types 6 and above ignore facing; only parts stored negative are mirrored.
			if (type >= 6) {
				facingRight = false;
			}
			for (int k = 0; k < frames[entry].length; k += 3) {
				boolean mirrored = facingRight;
				int offX = frames[entry][k];
				int part = frames[entry][2 + k];
				if (part < 0) {
					part = -part;
					mirrored = !mirrored;
				}
				if (mirrored) {
					offX = -offX;
				}
				if (part > 0) {
					drawPart(g, part - 1, originX + offX, originY + frames[entry][1 + k], mirrored);
					short flags = parts[part - 1][7];
					boolean hitBox = (flags & 1) > 0;
					boolean chainStart = (flags & 2) > 0;
					boolean chainHorizontal = (flags & 4) > 0;
					boolean chainVertical = (flags & 8) > 0;
					// repeat the chain part between the chain start and this part
					if (chainActive && chainHorizontal) {
						int partX = originX + offX;
						if (partX < chainX) {
							int from = partX + parts[part - 1][2];
							if (from < chainX) {
								for (int px = from; px < chainX; px += chainStep) {
									drawPart(g, chainPart - 1, px, chainY, mirrored);
								}
							}
						} else {
							int from = partX - parts[part - 1][2];
							if (from > chainX) {
								for (int px = from; px > chainX; px -= chainStep) {
									drawPart(g, chainPart - 1, px, chainY, mirrored);
								}
							}
						}
					}
					int bottom;
					if (chainActive && chainVertical && (bottom = originY + frames[entry][1 + k] - parts[part - 1][3]) > chainY) {
						for (int py = chainY; py <= bottom; py += parts[chainPart - 1][3]) {
							drawPart(g, chainPart - 1, chainX, py, mirrored);
						}
					}
					if (hitBox) {
						int boxX = originX + offX;
						int offset = partOffset;
						if (mirrored) {
							boxX -= parts[part - 1][2];
							offset = -offset;
						}
						int extraHeight = 0;
						// The second attack of type 4 uses a hit box 5 pixels shorter for its
						// first part.
						if (part == 1 && type == 4 && frame >= attack2Start) {
							extraHeight = -5;
						}
						attachProjectile(actor, part, boxX + offset, originY + frames[entry][1 + k] - parts[part - 1][3], extraHeight);
					}
					if (chainStart) {
						chainActive = true;
						chainPart = part;
						chainX = originX + offX;
						chainY = originY + frames[entry][1 + k];
						chainStep = parts[chainPart - 1][2];
					}
				}
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Draws an actor at its camera-relative position. Every third actor pass, an on-screen actor
	 * of type 1 or 7 may start hint 0 or 7 with itself as speaker type.
	 */
	private final void drawActorAt(Graphics g, int actor) {
		int x = actors[1][actor] - cameraX;
		int y = actors[2][actor] - cameraY + viewOffsetY;
		int middleX = x + 10;
		drawActorFrame(g, actor, x, y);
		if (actors[18][actor] > 0 && actors[0][actor] > 0 && speakerTick == 0 && middleX > 0 && middleX < screenWidth && y > 0 && y < screenHeight) {
			speakerType = Math.abs(actors[0][actor]);
			if (speakerType == 1) {
				showHint(0, false);
			}
			if (speakerType == 7) {
				showHint(7, false);
			}
		}
	}

	/**
	 * A value from 0 to 99.
	 */
	private int randomPercent() {
		return Math.abs(random.nextInt() % 100);
	}

	/**
	 * Joins two bytes high first as unsigned: (1, 44) gives 300.
	 */
	static final int combineBytes(byte high, byte low) {
		return 256 * toUnsigned(high) + toUnsigned(low);
	}

	/**
	 * Splits a 16-bit value high byte first: 300 gives {1, 44}, and -1 is read as 65535, giving
	 * {-1, -1}.
	 */
	static final byte[] splitShort(int val) {
		if (val < 0) {
			val = 65536 + val;
		}
		byte[] data = new byte[2];
		int high = val / 256;
		int low = val - 256 * high;
		data[0] = toSignedByte(high);
		data[1] = toSignedByte(low);
		return data;
	}

	/**
	 * Joins two bytes as a signed 16-bit value: bytes (-1, -2) give 65534, which becomes -2.
	 */
	static final int bytesToSigned(byte high, byte low) {
		int number = 256 * toUnsigned(high) + toUnsigned(low);
		if (number > 32767) {
			number -= 65536;
		}
		return number;
	}

	/**
	 * Game thread. It loads the font (a second one if resources "cf2" and "fnt2" exist), strings,
	 * labels, the hint table and title images, then allows painting. The outer loop prepares a
	 * level and waits for a key to end the intro splash; the inner loop polls every 7 ms, handles
	 * input, checks for a win or loss, decides whether the world moves and runs updateFrame.
	 * Leaving the loop saves progress, stops music and exits.
	 */
	public final void run() {
		if (MainMenu.resources == null) {
			MainMenu.init();
		}
		if (GameData.store.getSize("cf2") > 0 && GameData.store.getSize("fnt2") > 0) {
			font = Assets.load("2", "2");
		} else {
			font = MainMenu.resources;
		}
		try {
			strings = GameData.store.readStrings("st");
			labels = GameData.wrapText(GameData.store.readText("tlk", '='), font, screenWidth, false);
			if (hintShown == null) {
				hintShown = new boolean[labels.length];
			}
			loadHintTable();
			// Options stay hidden, and hints off, unless every text resource above loaded.
			optionsHidden = false;
		} catch (Exception e1) {}
		GameData.load();
		if (optionsHidden) {
			GameData.hintsEnabled = false;
		}
		try {
			MainMenu.titleImage = GameData.loadImage("/il0.png");
			emblemImage = GameData.loadImage("/il2.png");
		} catch (Exception e1) {}
		try {
			groundStrip = GameData.loadImage("/il1.png");
		} catch (Exception e1) {
			showTitle = false;
		}
		if (debugFlag || !lowMemoryMode) {
			MainMenu.titleImage = null;
		}
		initializing = false;
		try {
			Thread.sleep(33L);
		} catch (Exception e1) {}
		gameActive = false;
		if (inMenu) {
			saveDue = false;
			enterMenu();
			saveDue = true;
			menu.run();
		} else {
			needsFullRedraw = true;
		}
		boolean wasInMenu = inMenu;
		while (running) {
			// Returning to the level already loaded only repaints; any other case reloads.
			if (gameActive && GameData.level >= 1 && GameData.level == lastLevel) {
				requestRedraw();
			} else {
				loadLevel();
			}
			lastKey = 0;
			while (introSplashActive) {
				updateAnimPhase();
				if (lastKey != 0) {
					introSplashActive = false;
				}
				needsFullRedraw = true;
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(7L);
				} catch (Exception e1) {}
			}
			redrawPending = true;
			lastKey = 0;
			keyHandled = true;
			keyConsumed = false;
			while (running) {
				if (inMenu) {
					requestRedraw();
					wasInMenu = inMenu;
					menu.run();
					continue;
				}
				if (inMenu != wasInMenu) {
					wasInMenu = inMenu;
					break;
				}
				try {
					Thread.sleep(7L);
				} catch (Exception e1) {}
				if (lastKey != 0 && (selectRequested || backRequested)) {
					processInput();
					selectRequested = false;
				}
				if (inMenu) {
					continue;
				}
				checkWinLose();
				// The world moves only when no menu, pause, ending, overlay or prompt is up.
				gameActive = !(menuOpen || pauseState || finished || overlayActive || introDone || promptVisible);
				if (introDone) {
					gameActive = false;
					// The continue prompt appears 777 ms after the overlay bars close.
					if (!promptVisible && System.currentTimeMillis() > introStartTime + 777L) {
						promptVisible = true;
					}
				}
				if (finished || introSplashActive) {
					break;
				}
				updateFrame();
			}
			if (finished) {
				break;
			}
		}
		needsFullRedraw = false;
		requestRedraw();
		try {
			Thread.sleep(7L);
		} catch (Exception e1) {}
		GameData.dirty = true;
		GameData.save();
		stopMusic();
		GameMidlet.exit();
	}

	/**
	 * Marks a game to resume: progress 1 and the current level go into settings slots 8 and 9
	 * before saving.
	 */
	private void saveSettings() {
		saveDue = false;
		GameData.progress = 1;
		GameData.settings[8] = (byte) GameData.progress;
		GameData.settings[9] = (byte) GameData.level;
		GameData.save();
	}

	private void saveGame() {
		saveDue = false;
		GameData.save();
	}

	/**
	 * Clears the moving actor slots and spawns each record of the level's spawn list at its tile
	 * position times 20. The y byte is signed, but values below -3 are wrapped to 0..255, so only
	 * -3 to -1 stay negative and make a spawner above the map.
	 */
	private final void spawnInitialActors() {
		resetSpawnIndex();
		int ptr = dataOffset;
		for (int k = 0; k < actorCount; k++) {
			actors[0][k] = 0;
		}
		for (int k = 0; k < spawnCount; k++) {
			try {
				int x = toUnsigned(levelData[ptr]);
				ptr++;
				int y = levelData[ptr];
				ptr++;
				int type = toUnsigned(levelData[ptr]);
				ptr++;
				if (y < -3) {
					y += 256;
				}
				if (type > 0) {
					spawnActor(type, x * 20, y * 20);
				}
			} catch (Exception e1) {}
		}
	}

	/**
	 * Copies block number block from resource "obg" plus the palette onto tileMap: blockCols by
	 * blockRows tiles (20 bytes with the defaults, so block 2 reads bytes 40 to 59) starting at
	 * the given cell. Zero tiles leave the existing tile, and cells outside the map are skipped.
	 */
	private final void writeBlock(int block, int blockX, int blockY) {
		int blockSize = blockCols * blockRows;
		try {
			if (roomData == null) {
				roomData = GameData.store.readBytes("obg" + levelData[2], -1);
			}
			int pos = block * blockSize;
			for (int y = blockY; y < blockY + blockRows; y++) {
				for (int x = blockX; x < blockX + blockCols; x++) {
					byte tile = roomData[pos];
					try {
						if (tile != 0) {
							tileMap[x][y] = tile;
						}
					} catch (Exception e1) {}
					pos++;
				}
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Loads one type's animation ranges from entityDefs into the shared fields. The result is
	 * cached by type, so slots of the same type reuse it, and the adjustments for types 1 and 22
	 * below are evaluated only when the cached type changes.
	 */
	private final void loadActorDef(int entity) {
		loadEntityDefs();
		int type = actors[0][entity];
		if (type < 0) {
			type = -type;
		}
		if (loadedDefType == type) {
			return;
		}
		int def = type - 1;
		if (def < 0) {
			return;
		}
		idleStart = entityDefs[7][def];
		idleFrames = entityDefs[8][def];
		walkStart = entityDefs[9][def];
		walkFrames = entityDefs[10][def];
		jumpStart = entityDefs[13][def];
		jumpFrames = entityDefs[14][def];
		climbStart = entityDefs[15][def];
		climbFrames = entityDefs[16][def];
		attackStart = entityDefs[17][def];
		attackFrames = entityDefs[18][def];
		attack2Start = entityDefs[19][def];
		attack2Frames = entityDefs[20][def];
		dieStart = entityDefs[21][def];
		dieFrames = entityDefs[22][def];
		die2Start = entityDefs[23][def];
		die2Frames = entityDefs[24][def];
		loadedDefType = type;
		// For the player the collision height is 42, or 23 while crouching (frame 2) or in frames
		// 19 to 20, where the attack uses the second range and idle is held on frame 2.
		if (type == 1) {
			actors[11][0] = 42;
			if (actors[5][0] == 2 || actors[5][0] >= 19 && actors[5][0] <= 20) {
				attackStart = attack2Start;
				idleStart = 2;
				idleFrames = 1;
				actors[11][0] = 23;
			}
		}
		if (type == 22 && actors[5][entity] == 1 && randomPercent() < 57) {
			idleFrames = 2;
		}
	}

	public final void showNotify() {
		super.showNotify();
		if (menuOpen) {
			redrawPending = true;
		}
		repaint();
	}

	/**
	 * Plays a sound through SoundPlayer, loading it on first use. Track numbers below musicTrack
	 * are effects and are not played in the demo level; musicTrack itself is the music, chosen
	 * whenever music is true, and effect calls with a music number are ignored.
	 */
	public static final void playTrack(int track, boolean music) {
		if (GameData.level < 1 && track < musicTrack) {
			return;
		}
		if (!music && track >= musicTrack) {
			return;
		}
		if (GameData.soundEnabled) {
			if (SoundPlayer.player == null) {
				SoundPlayer.init(GameMidlet.soundSource);
			}
			if (music) {
				track = musicTrack;
			}
			SoundPlayer.play(track);
		}
	}

	private static void playSound(int soundNum) {
		playTrack(soundNum, false);
	}

	public static void stopMusic() {
		SoundPlayer.stop();
	}

	public static void closeSound() {
		SoundPlayer.close();
	}

	/**
	 * Checks overlaps with the objects registered in the actor's cached tile cell and the cell
	 * below it; updateFrame uses it for the player and refreshHit for movement.
	 */
	private final void updateNeighbors(int actor) {
		try {
			int tx = actors[20][actor];
			int ty = actors[21][actor] + 1;
			for (int k = 0; k < 2; k++) {
				int other = occupancy[tx][ty] - 1;
				if (other >= 0 && actors[0][other] > 0) {
					checkOverlap(other, actor);
				}
				ty--;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Tests a flying bullet against every moving actor, then against the tile under its centre and
	 * the object standing there. A bullet stuck to a target (row 15) damages it each tick instead.
	 */
	private final void checkCollisions(int bullet) {
		if (bullets[15][bullet] > 0) {
			applyBulletDamage(bullet, bullets[15][bullet] - 1);
			return;
		}
		int left = bullets[1][bullet] - bullets[11][bullet];
		int top = bullets[2][bullet] - bullets[12][bullet];
		int right = left + bullets[5][bullet];
		int bottom = top + bullets[6][bullet];
		boolean lastCheck = false;
		for (int k = 0; k <= actorCount; k++) {
			if (k == actorCount) {
				// after the actors, test the tile and the object standing on it
				try {
					int tx = bullets[1][bullet] / 20;
					int ty = bullets[2][bullet] / 20;
					if (tileAt(tx, ty) != 0) {
						explodeBullet(bullet);
						return;
					}
					k = occupancy[tx][ty] - 1;
					if (k >= 0 && actors[0][k] == 20 && actors[5][k] <= 0) {
						explodeBullet(bullet);
						return;
					}
					if (k < 0 || actors[0][k] <= 0) {
						return;
					}
					lastCheck = true;
				} catch (Exception e1) {
					return;
				}
			}
			if (actors[0][k] > 0) {
				int actorLeft = actors[1][k] + 10 - actors[24][k];
				int actorTop = actors[2][k] + 20 - actors[11][k];
				int actorRight = actorLeft + actors[10][k];
				int actorBottom = actorTop + actors[11][k];
				// Kind-1 bullets hit only non-player actors and all other kinds only the player; a
				// bullet never hits its owner, and the player is skipped while protected after a
				// hit.
				if (left < actorRight && right > actorLeft && top < actorBottom && bottom > actorTop
						&& (actors[0][k] == 1 && bullets[10][bullet] != 1 || actors[0][k] != 1 && bullets[10][bullet] == 1) && k != bullets[13][bullet]
						&& (k != 0 || !recentlyHit)) {
					applyBulletDamage(bullet, k);
				}
			}
			if (lastCheck) {
				return;
			}
		}
	}

	/**
	 * Shows a random hint text for a topic, when hints are on in a level with no overlay or menu.
	 * A forced hint uses chance 110 so it always appears; a displayed hint of equal or higher
	 * priority is not replaced, and topics 0 and 7 appear at most once a second. The text is
	 * picked from the topic's range preferring unseen labels: with first 10 and count 3 one of
	 * labels 10 to 12 is chosen.
	 */
	private final void showHint(int topic, boolean force) {
		if (GameData.hintsEnabled && GameData.level >= 1 && !overlayActive && !inMenu && !optionsHidden) {
			try {
				if (force) {
					textLines = null;
				}
				if (labels != null && hintShown != null) {
					long now = System.currentTimeMillis();
					if (!GameData.hintsEnabled) {
						return;
					}
					loadHintTable();
					int first = hintTable[0][topic];
					int count = hintTable[1][topic];
					int chance = hintTable[2][topic];
					if (force) {
						chance = 110;
					}
					if (chance > 0 && count > 0 && first >= 0) {
						if (textLines != null && chance <= hintPriority) {
							return;
						}
						if (topic == 0 || topic == 7) {
							if (!force && now < lastHintTime + 1000L) {
								return;
							}
							lastHintTime = now;
						}
						hintPriority = chance;
						if (randomPercent() > chance) {
							return;
						}
						int pick = 0;
						boolean used = true;
						int tries = 0;
						while (used) {
							int offset = Math.abs(random.nextInt() % count);
							if (offset >= count) {
								offset = count - 1;
							}
							pick = offset + first;
							try {
								used = hintShown[pick];
							} catch (Exception e1) {}
							tries++;
							// After 2 * count tries that only find seen labels, the whole range is
							// marked unseen so the search ends.
							if (used && tries > count * 2) {
								for (int slot = first; slot < first + count; slot++) {
									try {
										hintShown[slot] = false;
									} catch (Exception e1) {}
								}
							}
						}
						try {
							showLabel(pick);
						} catch (Exception e1) {}
						try {
							hintShown[pick] = true;
							return;
						} catch (Exception e1) {
							return;
						}
					}
					return;
				}
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * The arrow is drawn half beyond the left edge at the bottom; drawMenu draws it half beyond
	 * the right edge.
	 */
	private final void drawPromptArrow(Graphics g) {
		if (arrowImage != null) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Kills an actor. A killed enemy gives hint 2 and a sound, a gem lowers the count, and solid
	 * actors leave an explosion. Type 6 is removed and other objects except 22 become negative and
	 * inert; actors start their death frames (the second set with altDeath), and the player also
	 * vibrates.
	 */
	private final void killActor(int actor, boolean altDeath) {
		loadActorDef(actor);
		if (actor > 0 && actors[0][actor] < 6) {
			showHint(2, false);
			playSound(9);
		}
		if (actors[0][actor] == 7) {
			gemsLeft--;
			if (gemsLeft < 0) {
				gemsLeft = 0;
			}
			showHint(6, false);
		}
		if (isSolidActor(actor)) {
			spawnBullet(actor, false);
		}
		if (actors[0][actor] >= 6 && actors[0][actor] != 22) {
			if (actors[0][actor] == 6) {
				actors[0][actor] = 0;
				return;
			}
			actors[0][actor] = -actors[0][actor];
			if (actors[0][actor] != -15) {
				actors[5][actor] = -1;
			}
			return;
		}
		if (actors[5][actor] < dieStart) {
			actors[5][actor] = dieStart;
			if (altDeath) {
				actors[5][actor] = die2Start;
			}
			lastEventTime = System.currentTimeMillis();
			actors[23][actor] = 0;
			if (actor == 0) {
				actors[23][actor] = 3;
			}
			if (actor == 0) {
				vibrate();
				return;
			}
			playSound(5);
		}
	}

	/**
	 * Advances attack and death animations. Row 15 counts up by 6 per tick in attacks and by 1 in
	 * death, and the frame moves when it reaches 2, so attacks step every tick and deaths every
	 * second tick. The shot of an attack is fired on its third frame; at the end of a death the
	 * type is negated, keeping the last frame drawn while updates skip it.
	 */
	private final void updateActionAnim(int actor) {
		if (actors[0][actor] > 0) {
			loadActorDef(actor);
			boolean attacking = actors[5][actor] >= attackStart && actors[5][actor] < attackStart + attackFrames;
			boolean attacking2 = !attacking && actors[5][actor] >= attack2Start && actors[5][actor] < attack2Start + attack2Frames;
			boolean dying = actors[5][actor] >= dieStart && actors[5][actor] < dieStart + dieFrames;
			boolean dying2 = !dying && actors[5][actor] >= die2Start && actors[5][actor] < die2Start + die2Frames;
			if (attacking || attacking2 || dying || dying2) {
				actors[15][actor]++;
				if (!dying && !dying2) {
					actors[15][actor] += 5;
				}
				if (actors[15][actor] < 2) {
					return;
				}
				actors[15][actor] = 0;
				actors[5][actor]++;
				if (attacking && actors[5][actor] == attackStart + 2) {
					spawnBullet(actor, false);
				}
				if (attacking2 && actors[5][actor] == attack2Start + 2) {
					spawnBullet(actor, true);
				}
				if (attacking && actors[5][actor] == attackStart + attackFrames) {
					actors[5][actor] = idleStart;
				}
				if (attacking2 && actors[5][actor] == attack2Start + attack2Frames) {
					actors[5][actor] = idleStart;
				}
				if (dying && actors[5][actor] == dieStart + dieFrames) {
					if (actors[0][actor] == 22) {
						spawnBullet(actor, false);
						actors[5][actor] = -1;
						actors[0][actor] = -22;
						return;
					}
					actors[0][actor] = -actors[0][actor];
					actors[5][actor]--;
				}
				if (dying2 && actors[5][actor] == die2Start + die2Frames) {
					actors[0][actor] = -actors[0][actor];
					actors[5][actor]--;
				}
			}
		}
	}

	/**
	 * Places a new actor of a type in the first empty slot of its range: slot 0 for the player
	 * only, 1 to actorCount - 1 for other actors, and the object range for types flagged 0x80.
	 * When the range is full nothing is spawned. During loading (before the first redraw) the
	 * actor is dropped to the ground with up to 100 gravity steps.
	 */
	private final void spawnActor(int type, int x, int y) {
		loadEntityDefs();
		if (type == 6 && redrawPending && Math.abs(x - actors[1][0]) < screenWidth) {
			playSound(7);
		}
		int def = type - 1;
		byte width = entityDefs[1][def];
		byte height = entityDefs[2][def];
		byte speed = entityDefs[3][def];
		byte climbSpeed = entityDefs[4][def];
		byte health = entityDefs[5][def];
		int spawnX = x + entityDefs[25][def];
		int first = 0;
		if (type > 1) {
			first = 1;
		}
		int last = actorCount;
		boolean isObject = false;
		if ((entityDefs[26][def] & 0x80) != 0) {
			first = actorCount;
			last = actorCap;
			isObject = true;
		}
		for (int slot = first; slot < last; slot++) {
			if (actors[0][slot] == 0 && (type == 1 || slot != 0)) {
				for (int row = 0; row < actors.length; row++) {
					actors[row][slot] = 0;
				}
				actors[0][slot] = type;
				actors[1][slot] = spawnX;
				actors[2][slot] = y;
				if (slot > 0 && randomPercent() < 50 && !overlayActive) {
					actors[4][slot] = 1;
				}
				actors[10][slot] = width;
				actors[11][slot] = height;
				actors[12][slot] = health;
				actors[13][slot] = speed;
				actors[14][slot] = climbSpeed;
				actors[24][slot] = width / 2;
				loadActorDef(slot);
				if (!redrawPending && y >= 0) {
					for (int k = 0; k < 100; k++) {
						updateGravity(slot);
						if (isGrounded(slot)) {
							break;
						}
					}
				}
				actors[5][slot] = 0;
				if (isObject) {
					// objects are registered in the occupancy grid for collision lookups
					int objX = actors[1][slot];
					int objY = actors[2][slot];
					int tx = (objX + 10) / 20;
					int ty = (objY + 20) / 20;
					int columns = 1;
					int rows = 1;
					// Objects 40 or more pixels wide are registered across width / 20 rows of
					// cells spreading out from the centre: width 60 marks columns tx - 2 to tx +
					// 2. Each mark covers a cell and the one below, a third cell for type 15, and
					// extra cells upward for objects taller than 20 pixels.
					if (width >= 40) {
						columns = 3;
						rows = width / 20;
					}
					for (int r = 0; r < rows; r++) {
						for (int col = 0; col < columns; col++) {
							int cellX = tx;
							int cellY = ty;
							if (col == 1) {
								cellX = tx - r;
							}
							if (col == 2) {
								cellX = tx + r;
							}
							try {
								if (occupancy[cellX][cellY] == 0 || col == 0 && r == 0) {
									try {
										occupancy[cellX][cellY] = (byte) (slot + 1);
									} catch (Exception e1) {}
									try {
										occupancy[cellX][cellY + 1] = (byte) (slot + 1);
									} catch (Exception e1) {}
								}
							} catch (Exception e1) {}
							if (type == 15) {
								try {
									occupancy[cellX][cellY + 2] = (byte) (slot + 1);
								} catch (Exception e1) {}
							}
							if (height > 20) {
								for (int h = 0; h < height; h += 20) {
									cellY--;
									try {
										if (occupancy[cellX][cellY] == 0) {
											occupancy[cellX][cellY] = (byte) (slot + 1);
										}
									} catch (Exception e1) {}
								}
							}
						}
					}
					return;
				}
				return;
			}
		}
	}

	/**
	 * Applies a touched object to an actor. Type 7 is a gem, type 8 adds 50 health up to 100 (80
	 * becomes 100, and it stays if health is full), and type 9 gives the player two shots. Types
	 * 11, 13 and 16 take 1 health per touch from a grounded, unprotected actor and stay. Collected
	 * items are removed from the two occupancy cells at their position.
	 */
	private final void triggerPickup(int item, int player) {
		if (actors[0][item] <= 6) {
			return;
		}
		long now = System.currentTimeMillis();
		switch (actors[0][item]) {
			case 7:
				gemsLeft--;
				if (gemsLeft < 0) {
					gemsLeft = 0;
				}
				lastGemTime = now;
				break;
			case 8:
				if (actors[12][player] >= 100) {
					return;
				}
				actors[12][player] += 50;
				if (actors[12][player] > 100) {
					actors[12][player] = 100;
				}
				if (player == 0) {
					lastHealTime = now;
				}
				playSound(2);
				break;
			case 9:
				if (player > 0) {
					return;
				}
				counters[0][1] += 2;
				lastAmmoTime = now;
				playSound(6);
				break;
			case 11:
			case 13:
			case 16:
				if (isGrounded(player) && (player != 0 || !recentlyHit)) {
					applyDamage(-1, player, 1);
				}
				return;
			case 20:
				return;
			default:
				return;
		}
		actors[0][item] = 0;
		try {
			int tx = (actors[1][item] + 10) / 20;
			int ty = (actors[2][item] + 20) / 20;
			if (occupancy[tx][ty] == item + 1) {
				occupancy[tx][ty] = 0;
			}
			if (occupancy[tx][ty + 1] == item + 1) {
				occupancy[tx][ty + 1] = 0;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Tests whether two actors' boxes overlap; the box spans half width either side of the cell's
	 * middle and height up from its bottom. Types 17, 19 and 23 block movement, and type 20 is set
	 * to frame 1 by the player's first touch, then reports contact through hitFlag and no longer
	 * blocks.
	 */
	private final void checkOverlap(int other, int actor) {
		int left = actors[1][actor] + 10 - actors[24][actor];
		int top = actors[2][actor] + 20 - actors[11][actor];
		int right = left + actors[10][actor];
		int bottom = top + actors[11][actor];
		if (other == actor) {
			return;
		}
		if (actors[0][other] > 0) {
			int otherLeft = actors[1][other] + 10 - actors[24][other];
			int otherTop = actors[2][other] + 20 - actors[11][other];
			int otherRight = otherLeft + actors[10][other];
			int otherBottom = otherTop + actors[11][other];
			if (left < otherRight && right > otherLeft && top < otherBottom && bottom > otherTop) {
				if (actor == 0) {
					triggerPickup(other, actor);
				}
				if (actors[0][other] >= 6) {
					switch (actors[0][other]) {
						case 17:
						case 19:
						case 23:
							break;
						case 20:
							if (actors[5][other] > 0) {
								if (actor == 0) {
									hitFlag = true;
									return;
								}
								return;
							}
							if (actor == 0) {
								actors[5][other] = 1;
								hitFlag = true;
								return;
							}
							break;
						default:
							return;
					}
					// solid objects block movement towards them
					if (isFacingRight(actor) ^ actors[1][actor] > actors[1][other]) {
						moveOk = false;
					}
				}
			}
		}
	}

	/**
	 * Runs one step of the jump pattern held in row 3 as an index into {dx, dy, frame} triples:
	 * the actor rises 0, 10, 5 and 2 pixels while moving forward up to 10 pixels per step,
	 * mirrored when facing left. After the last step the index returns to 0 and gravity takes
	 * over.
	 */
	private final void updateJump(int entity) {
		if (movePattern == null) {
			// steps of {dx, dy, frame} for a jump
			movePattern = new int[]{0, 0, jumpStart, 10, -10, jumpStart + 1, 10, -5, jumpStart + 2, 10, -2, jumpStart + 3};
			movePatternLength = movePattern.length;
		}
		int step = actors[3][entity];
		if (step == 0) {
			actors[19][entity] = 0;
		}
		try {
			int dx = movePattern[step];
			step++;
			int dy = movePattern[step];
			if (actors[4][entity] > 0) {
				dx = -dx;
			}
			moveSteps(entity, dx);
			actors[6][entity] = dx;
			actors[2][entity] += dy;
			if (actors[2][entity] < 1) {
				actors[2][entity] = 1;
			}
			actors[7][entity] = dy;
			step++;
			if (actors[5][entity] < attackStart) {
				actors[5][entity] = movePattern[step];
				if (actors[5][entity] >= jumpStart + jumpFrames) {
					actors[5][entity] = jumpStart + jumpFrames - 1;
				}
			}
			step++;
		} catch (Exception e1) {}
		if (step >= movePatternLength) {
			step = 0;
			actors[16][entity] = 0;
		}
		actors[3][entity] = step;
	}

	/**
	 * Climbs up by the climb speed when the climb flags show a ladder above (4000 or 6000).
	 */
	private final boolean tryClimbUp(int actor) {
		if (actors[22][actor] != 6000 && actors[22][actor] != 4000) {
			return false;
		}
		actors[2][actor] -= actors[14][actor];
		advanceClimbFrame(actor);
		return true;
	}

	/**
	 * One gravity tick. A grounded actor stops; definition flag 0x40 makes an actor hover.
	 * Otherwise the fall speed grows by 2 per tick, 1, 3, 5 and so on up to 30 pixels, moving one
	 * pixel at a time until ground is probed, while the last horizontal movement continues.
	 */
	private final void updateGravity(int actor) {
		if (applyProbe(actor)) {
			actors[6][actor] = 10;
			actors[7][actor] = 10;
			return;
		}
		if (actors[0][actor] > 0 && (entityDefs[26][actors[0][actor] - 1] & 0x40) != 0) {
			actors[19][actor] = 1;
			return;
		}
		int fall = Math.abs(actors[7][actor]);
		if (fall <= 0) {
			fall = 1;
		}
		actors[7][actor] = fall + 2;
		if (fall > 30) {
			fall = 30;
		}
		int steps;
		for (steps = 0; steps < fall; steps++) {
			if (!applyProbe(actor)) {
				actors[2][actor]++;
			} else if (actors[5][actor] < attackStart) {
				actors[5][actor] = jumpStart + jumpFrames - 2;
			}
		}
		if (steps == fall - 1) {
			horizontalBlocked = false;
		}
		int dx = actors[6][actor];
		if (!horizontalBlocked) {
			dx = moveSteps(actor, dx);
		}
		actors[6][actor] = dx;
		if (actors[0][actor] < 6 && steps > 0 && (!horizontalBlocked || actor == 0) && actors[5][actor] < attackStart) {
			if (actors[5][actor] >= jumpStart && actors[5][actor] < jumpStart + jumpFrames - 3) {
				actors[5][actor]++;
			} else if (actors[5][actor] < jumpStart) {
				actors[5][actor] = jumpStart + 3;
			}
		}
		// Type 6 alternates frames 1 and 2 as it falls and shows frame 0 on the ground, exploding
		// after a fall of 20 or more pixels.
		if (actors[0][actor] >= 6) {
			if (actors[0][actor] == 6) {
				if (isGrounded(actor) && fall >= 20) {
					spawnBullet(actor, false);
				}
				if (actors[5][actor] == 1) {
					actors[5][actor] = 2;
				} else {
					actors[5][actor] = 1;
				}
				if (isGrounded(actor)) {
					actors[5][actor] = 0;
				}
			} else {
				actors[5][actor] = 0;
			}
		} else {
			// falling damage
			int damage;
			// Fall damage counts only during play: a stored fall speed of 25 gives (25 - 22) * 14
			// = 42 damage.
			if (redrawPending && actors[7][actor] >= 20 && (damage = (actors[7][actor] - 2 - 20) * 14) > 0) {
				applyDamage(-1, actor, damage);
			}
		}
		// Falling below the map sets health to 0, allows the next win or loss check at once and,
		// for the player, lets the camera follow below the map.
		if (actors[2][actor] > mapHeightPx) {
			actors[2][actor] = mapHeightPx;
			actors[6][actor] = 0;
			actors[12][actor] = 0;
			lastEventTime = 0L;
			if (actor == 0) {
				clampScroll = false;
			}
		}
	}

	/**
	 * Definition flag 2 marks a solid type; an unknown type is not solid.
	 */
	private final boolean isSolid(int type) {
		try {
			if ((entityDefs[26][type - 1] & 2) == 0) {
				return false;
			}
			return true;
		} catch (Exception e1) {
			return false;
		}
	}

	private final boolean isSolidActor(int index) {
		return isSolid(actors[0][index]);
	}

	/**
	 * Probes the actor's position, stores the cell and climb flags in rows 20 to 22 and the
	 * grounded state in row 19, and returns that state. On a ladder the current y counts as the
	 * floor, so the actor hangs; an upward-only ladder holds only while it moves up. A floor
	 * within 2 pixels is snapped to.
	 */
	private final boolean applyProbe(int actor) {
		int[] probe = probeActorTile(actor);
		try {
			if (probe[4] >= 2000 && actors[5][actor] < dieStart) {
				if (probe[4] == 6000 || probe[4] == 2000) {
					probe[1] = probe[0];
				}
				if (actors[2][actor] < actors[9][actor] && probe[4] == 4000) {
					probe[1] = probe[0];
				}
			}
		} catch (Exception e1) {}
		boolean grounded = probe[0] == probe[1];
		if (!grounded && Math.abs(probe[0] - probe[1]) < 3) {
			actors[2][actor] += probe[1] - probe[0];
			grounded = true;
		}
		try {
			actors[20][actor] = probe[2];
			actors[21][actor] = probe[3];
			actors[22][actor] = probe[4];
		} catch (Exception e1) {}
		if (grounded) {
			actors[19][actor] = 1;
		} else {
			actors[19][actor] = 0;
		}
		return grounded;
	}

	private final boolean isGrounded(int actor) {
		if (actors[19][actor] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether an actor may stand at a new x: inside the map, with a floor no more than 10
	 * pixels above (the actor is lifted onto it), and not blocked by a solid object. A grounded
	 * enemy that is not jumping also refuses ledges more than 10 pixels down unless a ladder is
	 * there.
	 */
	private final boolean canMoveTo(int actor, int newX, int y) {
		boolean ok = false;
		boolean checkGround = actor > 0;
		if (checkGround) {
			if (actors[3][actor] > 0) {
				checkGround = false;
			}
			if (!isGrounded(actor)) {
				checkGround = false;
			}
		}
		if (newX >= 0 && newX + 20 <= mapWidthPx) {
			ok = true;
			int currentY = actors[2][actor];
			int[] probe = probeTile(newX, y);
			if (probe[1] < currentY || checkGround && probe[1] > currentY) {
				if (Math.abs(currentY - probe[1]) <= 10) {
					if (probe[1] < currentY) {
						actors[2][actor] = probe[1];
					}
				} else {
					ok = false;
				}
			}
			if (checkGround && !ok && probe[4] >= 2000) {
				ok = true;
			}
		}
		if (ok) {
			ok = refreshHit(actor);
		}
		return ok;
	}

	/**
	 * moveOk is reset, then checkOverlap clears it when the actor walks into a solid object.
	 */
	private final boolean refreshHit(int actor) {
		moveOk = true;
		updateNeighbors(actor);
		return moveOk;
	}

	private static void vibrate() {
		if (GameData.vibrationEnabled) {
			try {
				SoundPlayer.vibrate();
				return;
			} catch (Exception e1) {
				return;
			}
		}
	}

	/**
	 * Starts an attack's bullet. Player and type-3 shots fly at 20 pixels a tick; other types make
	 * a still melee box that attachProjectile keeps on the animation. Damage is 10, 20 for type 4,
	 * 50 for type 5, 100 for the player's ammunition shot, and 120 for the explosion a solid actor
	 * or type 22 leaves when not firing low. Enemies use only the first half of the bullet slots.
	 */
	private final void spawnBullet(int shooter, boolean lowShot) {
		int type = actors[0][shooter];
		int damage = 10;
		if (shooter == 0 && attackMode == 1 && counters[0][attackMode] > 0) {
			damage = 100;
			counters[0][attackMode]--;
		}
		if (type == 5) {
			damage = 50;
		}
		if (type == 4) {
			damage = 20;
		}
		int x = actors[1][shooter] + 10;
		int y = actors[2][shooter] - 10 - 2;
		if (shooter == 0 && actors[11][shooter] < 40) {
			lowShot = true;
		}
		if (shooter == 0 && lowShot) {
			y += 10;
		}
		int speed = 20;
		if (type > 1 && type != 3) {
			speed = 0;
		}
		int offsetX = (actors[10][shooter] >> 1) + 5;
		boolean dropped = false;
		if (!lowShot && (isSolidActor(shooter) || actors[0][shooter] == 22)) {
			damage = 120;
			offsetX = 0;
			y = actors[2][shooter] + 20 - 2;
			dropped = true;
		}
		if (actors[4][shooter] > 0) {
			offsetX = -offsetX;
			speed = -speed;
		}
		int limit = projectileCount;
		if (shooter > 0) {
			limit = projectileCount >> 1;
		}
		int slot = 0;
		while (slot < limit) {
			// A slot is taken unless free, or unless it is this shooter's own still melee box,
			// which is reused instead of filling more slots.
			if (bullets[0][slot] > 0 && (speed != 0 || dropped || bullets[13][slot] != shooter)) {
				slot++;
				continue;
			}
			bullets[0][slot] = type;
			bullets[1][slot] = x + offsetX;
			bullets[2][slot] = y;
			bullets[3][slot] = speed;
			bullets[4][slot] = 0;
			bullets[5][slot] = 10;
			bullets[6][slot] = 10;
			bullets[7][slot] = 0;
			bullets[8][slot] = 0;
			bullets[9][slot] = damage;
			bullets[10][slot] = type;
			bullets[11][slot] = 5;
			bullets[12][slot] = 5;
			bullets[13][slot] = shooter;
			bullets[14][slot] = 0;
			bullets[15][slot] = 0;
			bullets[16][slot] = randomPercent() * visibleCols / 150;
			if (lowShot) {
				bullets[16][slot] = -1;
			}
			if (dropped) {
				explodeBullet(slot);
				if (actors[0][shooter] == 22) {
					actors[0][shooter] = -actors[0][shooter];
				}
				return;
			}
			break;
		}
	}

	private final void drawEffects(Graphics g) {
		if (effectTable != null) {
			for (int i = 0; i < effectSlots; i++) {
				if (effectTable[0][i] > 0) {
					drawEffect(g, i);
				}
			}
			return;
		}
	}

	/**
	 * Player ammunition shots are drawn as part 115, mirrored when flying left; tracer lines are
	 * drawn for kinds 1 and 3.
	 */
	private final void drawProjectiles(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16776960);
		for (int i = 0; i < projectileCount; i++) {
			if (bullets[0][i] == 1 && bullets[9][i] >= 100) {
				drawPart(g, 115, bullets[1][i] - cameraX, bullets[2][i] - cameraY, bullets[3][i] < 0);
			} else if (bullets[0][i] > 0 && bullets[16][i] == 0 && (bullets[10][i] == 1 || bullets[10][i] == 3)) {
				int x = bullets[1][i] - cameraX;
				int y = bullets[2][i] - cameraY;
				g.drawLine(x, y, x + 10, y);
			}
		}
	}

	/**
	 * Draws the dialog page above its speaker's head. The box side is chosen when the label
	 * starts, toward the screen centre, and is forced away from the edges beyond dialogMaxX; the
	 * box is then held inside the screen. A speaker whose type has no height uses 50 pixels.
	 */
	private final void drawDialog(Graphics g) {
		try {
			g.setClip(0, 0, screenWidth, screenHeight);
			int lineHeight = font.fontHeight();
			g.setFont(MainMenu.font);
			int shown = 0;
			int linesPerPage = pageHeight / font.fontHeight();
			int count = textLines.length - textOffset;
			if (count > linesPerPage) {
				count = linesPerPage;
			}
			int textHeight = lineHeight * count;
			int boxWidth = dialogWidth + 6;
			int boxHeight = textHeight + 7;
			int speaker = speakerIndex;
			if (speaker < 0 || speaker >= actorCap) {
				speaker = 0;
			}
			if (actors[0][speaker] == 0) {
				speaker = 0;
			}
			int x = actors[1][speaker] - cameraX + 10;
			if (dialogSideReset) {
				dialogOnLeft = x > centerX;
			}
			dialogSideReset = false;
			if (x > dialogMaxX) {
				dialogOnLeft = true;
			}
			if (x < screenWidth - dialogMaxX) {
				dialogOnLeft = false;
			}
			x += 6;
			byte speakerHeight = 50;
			try {
				speakerHeight = entityDefs[2][Math.abs(actors[0][speaker]) - 1];
			} catch (Exception e1) {}
			int y = actors[2][speaker] - cameraY + 20 - speakerHeight - boxHeight - 2;
			if (dialogOnLeft) {
				x -= boxWidth;
			}
			if (x - 4 < 0) {
				x = 4;
			}
			if (x + dialogWidth > screenWidth) {
				x = screenWidth - dialogWidth;
			}
			if (y - 4 < 0) {
				y = 4;
			}
			if (y + textHeight > screenHeight) {
				y = screenHeight - textHeight;
			}
			int boxX = x - 1 - 3;
			int boxY = y - 4;
			g.setColor(126, 63, 0);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(215, 135, 0);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			boxX--;
			boxY--;
			boxWidth += 2;
			boxHeight += 2;
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			for (int line = textOffset; line < textLines.length && shown < linesPerPage; shown++, line++) {
				font.drawString(g, textLines[line], x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	/**
	 * Draws moving actors from the last slot down, so the player in slot 0 ends on top. Row 18
	 * counts how many passes an actor has been on screen, up to 100, and returns to 0 when it
	 * leaves, which is what marks an actor as seen for attacks, speech and targeting. Type 4 in
	 * frames 15 and up stays drawn 60 pixels beyond the edges.
	 */
	private final void drawActors(Graphics g) {
		if (overlayActive) {
			return;
		}
		for (int i = actorCount - 1; i >= 0; i--) {
			if (actors[0][i] != 0) {
				int x = actors[1][i] - cameraX;
				int y = actors[2][i] - cameraY + viewOffsetY;
				int middleX = x + 10;
				int footY = y + 20;
				int margin = 40;
				if (actors[0][i] == 4 && actors[5][i] >= 15) {
					margin = 60;
				}
				if (middleX >= -margin && middleX <= screenWidth + margin && footY >= -20 && footY <= viewHeight + viewOffsetY + actors[11][i] + 10) {
					drawActorAt(g, i);
					if (actors[18][i] < 100) {
						actors[18][i]++;
					}
				} else {
					actors[18][i] = 0;
				}
			}
		}
		speakerTick++;
		if (speakerTick > 2) {
			speakerTick = 0;
		}
	}

	/**
	 * The player checks 9 pixels ahead, others half their width plus 20; climb flag 1000 reduces
	 * this to 1.
	 */
	private final int getLookAhead(int entity) {
		int lookAhead = 9;
		if (entity > 0) {
			lookAhead = actors[24][entity] + 20;
		}
		if (actors[22][entity] == 1000) {
			lookAhead = 1;
		}
		return lookAhead;
	}

	/**
	 * Starts an enemy attack if the shared 850 ms cooldown has passed and, except for type 2, no
	 * tile with height lies in the actor's row between its column and the player's. The cooldown
	 * is taken even when the line is blocked.
	 */
	private final boolean tryAttack(int entity, boolean secondary) {
		long now = System.currentTimeMillis();
		if (now < lastShotTime + 850L) {
			return false;
		}
		lastShotTime = now;
		int tileX = actors[20][entity];
		int tileY = actors[21][entity];
		int playerX = actors[20][0];
		if (actors[0][entity] != 2 && tileX != playerX) {
			int dir = 1;
			if (playerX < tileX) {
				dir = -1;
			}
			for (int x = tileX; x != playerX; x += dir) {
				if (tileAt(x, tileY) != 0) {
					return false;
				}
			}
		}
		actors[8][entity] = -1;
		actors[5][entity] = attackStart;
		if (secondary) {
			actors[5][entity] = attack2Start;
		}
		return true;
	}

	/**
	 * Damages every living moving actor within 40 pixels in both directions, scaled by the larger
	 * distance from 70 down to 0: 10 pixels away gives 70 * 30 / 40 = 52.
	 */
	private final void damageNearby(int bullet, int x, int y) {
		for (int actor = 0; actor < actorCount; actor++) {
			if (actors[0][actor] > 0) {
				int dx = Math.abs(actors[1][actor] - x);
				int dy = Math.abs(actors[2][actor] - y);
				if (dx <= 40 && dy <= 40) {
					if (dx < dy) {
						dx = dy;
					}
					int power = 70 * (40 - dx) / 40;
					if (power > 0) {
						applyDamage(bullet, actor, power);
					}
				}
			}
		}
	}

	private final void scrollDown() {
		cameraY += scrollSpeed;
	}

	private final void scrollLeft() {
		cameraX -= scrollSpeed;
	}

	private final void scrollRight() {
		cameraX += scrollSpeed;
	}

	private final void scrollUp() {
		cameraY -= scrollSpeed;
	}

	/**
	 * Returns true while the player is within 2.3 seconds of a hit, and clears the hit flag once
	 * that time has passed.
	 */
	private final boolean checkHitWindow(boolean ignore) {
		if (recentlyHit && !ignore) {
			long now = System.currentTimeMillis();
			if (now < lastDamageTime + 2300L) {
				return true;
			}
			recentlyHit = false;
		}
		return false;
	}
}
