import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field here is static, so all instances of this canvas share one copy of the game state,
 * and each array keeps the size it gets when the class loads.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable,
		Tickable, Runnable {
	static int optionIndex = -1;
	static int optionsRowX;

	static int optionsRowY = 0;
	static boolean onOptionsRow = false;

	private static int tabCursor = 0;
	private static int shopTab = 0;

	private static int itemRow = 0;
	private static int tabItem = 0;
	private static int lastItemRow = 5;
	static int gridCursor = -1;

	static int gridSize = 2;
	static boolean onTabRow = true;
	static boolean[] skippedEntries = new boolean[5];

	private static int selectedStage = 0;

	private static int nextItemIndex = 0;
	private static int[] columnSizes = new int[4];

	private static int selectedColumn = 0;
	private static Unit[] unitGrid = new Unit[40];

	private static int selectedRow = 0;
	static int chapterServedCount = 0;
	// chapterServedCount above is the chapter's served count that Unit reads. Below: the selection's
	// column and row before a move.
	private static int previousColumn = 0;
	private static int previousRow = 0;
	/**
	 * The rows are ragged, with lengths 12, 15, 15, 18, 20, 20 and 20, and every entry is 0 to 3.
	 * Bound any index into a row by that row's own length.
	 */
	static int[][] itemColumns = { { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 2 },
			{ 1, 1, 2, 2, 2, 1, 1, 1, 1, 0, 2, 2, 1, 0, 0},
			{ 3, 3, 2, 3, 3, 1, 1, 1, 1, 3, 3, 2, 1, 3, 0},
			{ 0, 0, 0, 2, 2, 3, 3, 3, 3, 3, 1, 1, 2, 2, 0, 1, 2, 2},
			{ 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 2, 0, 3, 1, 3, 3, 3},
			{ 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 0, 0, 3, 3, 2, 3},
			{ 0, 0, 0, 0, 0, 0, 3, 3, 2, 2, 2, 2, 2, 2, 0, 3, 1, 3, 3, 3} };
	static int dragKind = -1;
	private static int keyLeft = 655363;
	private static int keyDown = 786436;
	private static int actionKeyOk = 524289;
	static int actionKeyNext = 917506;
	public static int keyFire = 720901;

	private static int savedClipX = -1;
	private static int savedClipY = -1;
	private static int savedClipWidth = -1;

	private static int savedClipHeight = -1;
	static int leftSoftKey = -1;
	private static int rightSoftKey = -1;

	private static boolean flagA = false;

	private static int[] animA = null;
	private static int[] startupLoadSteps = { 30, 36, 41, 39, 38, 1, 31, 32, 0, 33, 34, 6,
			142, 140, 0, 37, 40, 141, 35 };
	private static int[] mapLoadSteps = { 30, 145, 22, 21, 20, 23, 47, 6, 140, 0,
			156, 48 };
	private static int[] shopLoadSteps = { 46, 143, 20, 42, 43, 6, 140, 0, 2, 44, 0,
			45, 148, 157, 54 };

	/**
	 * This is identical to shopLoadSteps except at one position, where it holds 149 instead of 148.
	 */
	private static int[] levelLoadSteps = { 46, 143, 20, 42, 43, 6, 140, 0, 2, 44,
			0, 45, 149, 157, 54 };
	private static int[] defaultRows = { 52, 146, 50, 49, 50, 51, 6, 140, 0,
			149, 157, 54 };
	private static int[] tutorialLoadSteps = { 46, 143, 20, 23, 42, 43, 6, 140, 0, 2,
			44, 0, 45, 157, 54 };
	private static int[] finaleLoadSteps = { 22, 21, 20, 34, 23, 156, 6, 53, 140,
			0 };
	private static int[] helpLoadSteps = { 30, 152, 6, 151, 140, 0 };
	private static int[] pauseLoadSteps = { 46, 153, 150 };
	private static int[] menuLoadSteps = { 30, 22, 21, 20, 34, 23, 156, 6, 142, 140,
			0 };

	// Sprites step 43 requests for every level; 96 is the shadow Unit draws under the walkers.
	private static int[] alwaysLoadedIds = { 31, 48, 22, 23, 47, 32, 30, 29, 27, 26,
			37, 36, 35, 34, 39, 38, 40, 41, 42, 46, 25, 28, 43, 45, 94, 95, 96 };
	/**
	 * This flat table is read in groups of four. The first entry of each group runs from 0 to 34
	 * without ever decreasing, and several neighbouring groups share it. Within such a run the
	 * fourth entries rise and the largest is 100, as in 50 then 100 for the groups starting with
	 * 0. Some groups hold -1 there instead. Edits must add or remove whole groups of four.
	 */
	static int[] spawnTable = { 0, 1, 0, 50, 0, 1, 1, 100, 1, 1, 0, 30, 1, 1, 1,
			60, 1, 0, 0, 100, 2, 1, 0, 25, 2, 1, 1, 50, 2, 0, 0, 100, 3, 1, 1,
			40, 3, 0, 2, 80, 3, 0, 1, 100, 4, 1, 0, 20, 4, 0, 2, 60, 4, 2, 0,
			100, 5, 1, 2, 30, 5, 0, 2, 80, 5, 2, 0, 100, 6, 1, 2, 30, 6, 0, 2,
			60, 6, 3, 1, 100, 7, 0, 2, 30, 7, 3, 1, 60, 7, 4, 0, 100, 8, 3, 1,
			30, 8, 4, 0, 60, 8, 5, 1, 100, 9, 4, 0, 30, 9, 5, 1, 60, 9, 11, 0,
			100, 10, 2, 0, 30, 10, 4, 1, 60, 10, 5, 0, 100, 11, 2, 0, 30, 11,
			11, 0, 60, 11, 6, 0, 100, 12, 1, 0, 30, 12, 3, 0, 70, 12, 6, 0, 100,
			13, 0, 1, 30, 13, 6, 0, 60, 13, 7, 0, 100, 14, 1, 1, 20, 14, 5, 0,
			50, 14, 7, 0, 100, 15, 1, 2, 30, 15, 5, 1, 100, 16, 1, 2, 30, 16, 4,
			1, 70, 16, 8, 0, 100, 17, 0, 1, 30, 17, 8, 0, 100, 18, 8, 0, 50, 18,
			9, 0, 100, 19, 5, 1, 30, 19, 11, 0, 60, 19, 9, 0, 100, 20, 3, 0, 30,
			20, 5, 1, 70, 20, 8, 0, 100, 21, 0, 2, 30, 21, 11, 0, 70, 21, 14, 0,
			100, 21, 15, 0, -1, 22, 1, 2, 30, 22, 9, 0, 70, 22, 14, 1, 100, 22,
			15, 1, -1, 23, 5, 1, 30, 23, 9, 0, 60, 23, 10, 0, 100, 24, 9, 0, 30,
			24, 14, 1, 60, 24, 15, 1, -1, 24, 10, 0, 100, 25, 10, 0, 70, 25, 0,
			1, 100, 26, 1, 0, 30, 26, 4, 1, 70, 26, 16, 0, 100, 27, 16, 0, 70,
			27, 17, 0, 100, 28, 14, 0, 30, 28, 15, 0, -1, 28, 10, 0, 70, 28, 17,
			0, 100, 29, 9, 0, 30, 29, 16, 0, 60, 29, 17, 0, 100, 30, 11, 0, 30,
			30, 7, 0, 60, 30, 8, 1, 100, 31, 0, 0, 30, 31, 14, 1, 60, 31, 15, 1,
			-1, 31, 18, 0, 100, 32, 2, 0, 20, 32, 9, 0, 50, 32, 18, 0, 100, 33,
			1, 1, 40, 33, 3, 0, 70, 33, 14, 1, 100, 33, 15, 1, -1, 34, 8, 1, 30,
			34, 16, 0, 70, 34, 18, 0, 100 };
	/**
	 * These are 19 pairs, 38 ints in all. The first entry of each pair counts 0 to 18 in step, and
	 * the second is always 0 or 1.
	 */
	static int[] itemCategories = { 0, 1, 1, 1, 2, 0, 3, 0, 4, 0, 5, 1, 6, 0, 7,
			1, 8, 1, 9, 0, 10, 1, 11, 1, 12, 1, 13, 0, 14, 0, 15, 0, 16, 1, 17,
			1, 18, 1 };
	/**
	 * These are eight groups of five. Their first entries read 0, 1, 1, 2, 2, 3, 3, 4, and their
	 * last entries read 0, 0, 30, 0, 3, 6, 11, 16.
	 */
	static int[] enemySpawns = { 0, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 30,
			2, 0, 0, 0, 0, 2, 0, 1, 0, 3, 3, 0, 0, 0, 6, 3, 0, 1, 0, 11, 4, 0,
			0, 0, 16 };

	private static int[] buffer = new int[200];
	private static String creditsText = "";
	private static int[] quickStartMenuItems = { 21, 22, 25, 82, 37, 27, 26, 28 };
	/**
	 * This matches quickStartMenuItems except for the first entry, which is 23 here and 21 there.
	 */
	private static int[] continueMenuItems = { 23, 22, 25, 82, 37, 27, 26, 28 };
	private static int[] pauseMenuItems = { 278, 283, 288, 291, 292, 290 };
	private static int[] slotMenuItems = { 32, 32, 32 };

	// Local tables built during class setup and never read.
	static {
		int[] pairA = { 12, 13 };
		int[] pairB = { 286, 287 };
		int[] pairC = { 4, 5 };
		int[] pairD = { 299, 300 };
	}

	private static int[] optionsMenuItems = { 10, 98, 86 };
	private static int[] shortOptionsItems = { 283, 285 };
	private static int[] languageIds = { 0 };
	private static int[] modeMenuItems = { 78, 79 };
	private static int[] savedSelections = new int[11];
	private static int[] menuItemIds = new int[20];
	public static int activeSlot = -1;
	private static byte[][] slotRecords = new byte[4][394];
	
	/**
	 * This has the same 4 by 394 shape as slotRecords, but holds ints instead of bytes.
	 */
	public static int[][] slotData = new int[4][394];
	
	private static byte[] settingsRecord = new byte[3];
	private static int storedVolume = -1;
	private static Image logoImage = null;
	
	private static boolean fastPath=false;
	private static int chunkCount=0;
	private static int[][] effectParams=null;
	private static Image fontImage=null;
	private static Graphics logoGraphics=null;
	private static int logoX=0;
	private static int logoY=0;
	
	static boolean firstFrame = true;
	public static boolean debugEnabled = false;
	private static int lastSfx = -1;
	private static int lastTrack = -1;
	/**
	 * Each slot starts out holding its own index, 0 through 6.
	 */
	private static int[] unloadTrackIds = new int[] { 0, 1, 2, 3, 4, 5, 6 };

	private static boolean cheatEnabled = false;

	// Local tables built during class setup and never read.
	static {
		boolean[] initialToggles = { true, true, false, false, false, false,
				false, true, true, true, true, true, true, true, true, true,
				true, false, false };
		int[] typeCodes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3,
				4, 3, 4, 4, 4, 3, 2, 3, 3, 3, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3,
				3, 4, 4, 4, 4, 4, 4, 1, 3, 4, 4, 3 };
	}

	static int goalMoney = 0;
	static int expertGoal = 0;
	static int goalPerCustomer = 0;
	static int basePay = 0;
	static int totalMoney = 0;
	static int dayMoney = 0;
	static int servedCount = 0;
	static int lostCount = 0;
	static int customerTotal = 100;
	private static int bonusInterval = 2;

	private static int lastSpawnSecond = 0;

	static boolean applyState = true;

	private static int bonusTimer = 0;
	static int countdownLeft = Integer.MAX_VALUE;
	private static int hudValueY = 0;
	private static int scoreY = 0;
	private static boolean scored = false;
	static boolean exitRequested = false;
	private static boolean[] flags2 = new boolean[2];
	private static String[] slotNames = { "", "", "", "SYSTEM" };
	private static String enteredName = "";
	private static boolean[] completedFlags = new boolean[100];
	private static boolean[] axisHeld = new boolean[2];
	private static int[] helpPageTextIds = { 119, 124, 124, 127, 127, 131, 136,
			141, 146, 151, 158, 158, 164, 167, 170, 173 };
	private static int[] firstKeySequence = { 8, 14, 13, 14, 9, 9 };
	private static int[] secondKeySequence = { 12, 8, 10, 10, 8 };

	private static boolean showingIntroText = false;
	private static boolean introTextLoaded = false;
	/**
	 * There are 15 pairs of consecutive values, stepping by 2 from 252/253 up to 280/281.
	 * playTips below has the same shape, from 479/480 up to 507/508.
	 */
	private static short[][] menuTips = { { 252, 253 }, { 254, 255 },
			{ 256, 257 }, { 258, 259 }, { 260, 261 }, { 262, 263 },
			{ 264, 265 }, { 266, 267 }, { 268, 269 }, { 270, 271 },
			{ 272, 273 }, { 274, 275 }, { 276, 277 }, { 278, 279 },
			{ 280, 281 } };
	private static short[][] playTips = { { 479, 480 }, { 481, 482 },
			{ 483, 484 }, { 485, 486 }, { 487, 488 }, { 489, 490 },
			{ 491, 492 }, { 493, 494 }, { 495, 496 }, { 497, 498 },
			{ 499, 500 }, { 501, 502 }, { 503, 504 }, { 505, 506 },
			{ 507, 508 } };
	private static boolean itemConfirmed = false;
	private static int confirmBlinkTimer = 15;
	private static boolean linkNotOpened = true;

	public static boolean isBusy = false;
	private static int creditsVisibleLines = 10;
	private static int creditsY = 40;
	private static int creditsScrollSpeed = 1;
	private static int creditsFirstLine = 0;

	public static boolean[] doorOpen = new boolean[7];
	private static int letterCursor = 0;
	private static boolean nameTaken = false;
	private static int firstLetterCell = 107;
	/**
	 * Java rejects a forward reference by simple name in a static initializer, so these four
	 * fields must stay in this order. As written they hold 107, 132, 133 and 134.
	 */
	private static int lastLetterCell = firstLetterCell + 25;
	private static int deleteCell = lastLetterCell + 1;
	private static int confirmCell = deleteCell + 1;

	private static boolean[] hintShown = new boolean[4];
	private static boolean slotDialogArmed = false;
	private static int tickerScroll = -140;
	private static boolean[] boardFlags = new boolean[] { false, false, false,
			false };
	private static boolean[] firstTabNew = new boolean[] { false, false, false,
			false, false };
	private static boolean[] secondTabNew = new boolean[] { false, false, false,
			false };
	private static boolean[] thirdTabNew = new boolean[2];
	private static boolean[] lastTabNew = new boolean[3];
	/**
	 * firstTabNew must stay declared above this line for the same reason. It gives 5 rows of 3, and
	 * changing firstTabNew's length changes the row count here.
	 */
	private static boolean[][] firstTabSlotNew = new boolean[firstTabNew.length][3];

	private static boolean[] thirdTabSlotNew = new boolean[4];

	private static boolean[] buttonHeld = new boolean[2];
	private static boolean[] resultsExitFlags = new boolean[2];

	private static int[] tabPosX = new int[5];
	private static int cellWidth2 = -1;
	private static int cellHeight2 = -1;
	private static int infoTopLine = 0;
	private static int infoLineTimer = 0;
	private static int hudWidth = -1;
	private static int cursorCell = 0;
	private static int cursorColumn = 0;
	private static int cursorRow = 0;
	private static boolean cellChanged = false;
	private static int[] stageStates = new int[35];
	private static int[] areaBasePos = new int[14];

	private static int[] areaPos = new int[14];
	private static int marqueeOffset = 0;
	private static int[] comboSequence = { 17, 1, 7, 9, 2, 13, 15, 17 };
	private static int[] comboKeys = { 16, 17, 1, 2, 17 };
	private static int comboIndex = 0;
	private static int mapOffsetX = 0;

	private static int achievementPanelX = 176;
	private static boolean[] achievementFlags = new boolean[5];
	private static boolean[] achievementHighlighted = new boolean[5];
	private static int blinkTimer = 0;
	private static int expertLevelCount = 0;
	private static int topLevelCount = 0;
	public static int doorOpenCount = 0;
	private static int totalServed = 0;

	public static int purchaseCount = 0;

	private static boolean[] actionButtonState = new boolean[2];

	private static boolean resumeRequested = true;




	private static boolean refreshRequested = true;
	private static int[] choiceOutcomes = new int[5];
	private static int[] choicePos = new int[2];

	private static int[] itemY = new int[2];
	static int cameraX2 = 100;
	private static int[] sequenceDirections = new int[4];
	private static int[] sequenceMarkerFrames = new int[4];
	private static boolean sparkleBurst = false;
	/**
	 * The eight angles are 45 degrees apart, start at 90 and wrap past 315 to 0. sparkleLife has
	 * one slot for each entry.
	 */
	private static int[] sparkleAngles = { 90, 135, 180, 225, 270, 315, 0, 45 };
	private static int sparkleCount = 0;
	private static int[] sparkleLife = new int[8];
	private static int[] hintTable = { 0, 1, 1, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 0,
			0, 0, 2, 0, 1, 2, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2,
			1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	private static int dayLength = 30000;
	private static int dayElapsed = 0;
	private static int playFadeAlpha = 0;
	private static boolean isFadeIn = false;
	private static int stateAfterFade = 0;
	private static int fadeHoldCount = 0;

	static int cameraDown = 0;

	static int lostOutcome = 1;
	private static int resumeSoundDelay = -1;
	private static int resumeHoldTime = -1;
	private static int previewTrack = 2;
	private static boolean musicPaused = false;
	static final boolean IS_ENABLED = true;
	static int scrollX;
	static int scrollY;
	static int cursorPosX;
	static int cursorPosY;
	static int anchorX;
	static int anchorY;
	private static int easeDivisor;
	private static boolean cursorEasing;
	private static Sprite mainSprite;
	private static Sprite2 cursorSprite;
	private static Sprite2 cursor;
	private static int previousStage;
	static int[] valueTable;
	static int[][] gridPosX;
	static int[][] gridPosY;
	public static int screenId;
	private static boolean toggled;
	private static int[] offsets;
	private static int[] indices;
	private static String[] texts;
	private static boolean ready;
	private static byte[] byteData;
	public static boolean visible;
	private static int[] slotValues;
	static boolean[] optionFlags;
	private static String message;
	private static Sprite2 overlaySprite;
	static boolean gameOver;
	private static boolean[] markers;
	public static boolean debugMode;
	private static boolean[] extraFlags;
	private static boolean[] stateFlags;
	private static boolean[] switchFlags;
	private static Sprite2 effectSprite;
	private static int cellWidth;
	private static int cellHeight;
	private static int cellOffsetX;
	private static int cellOffsetY;
	static int stage;
	public static boolean pressedFlag;
	private static int mapView;
	static int selectedArea;
	private static boolean cursorMoving;
	private static Unit currentActor;
	private static boolean fullscreen;
	static boolean miniGameActive;
	static int mode;
	static int playMode;
	static int frameDelta;

	private void updateGame() {
		if (isInputBlocked()) {
			return;
		}
		switch (screenId) {
			case 13 :
				easeDivisor = 8;
				switch (mapView) {
					case 0 : {
						cursor.setPosition(cursorPosX - scrollX, cursorPosY - scrollY);
						cursor.setAnimation(4, -1);
						if (isKeyPressed(keyLeft) && !cursorEasing) {
							// Stepping back from the first level wraps to the last.
							int level = selectedArea-1 < 0 ? levelCellCount-1 : selectedArea-1;
							// step back over skipped levels and empty slots
							for (int i = 0; i < Updatable.BONUS_AREAS.length && (level != Updatable.BONUS_AREAS[i] || --level >= 0); i++) {}
							// A level whose first slot is 0 is empty and is skipped.
							for (; level >= 0 && stageStates[level*5] == 0; level--) {}
							if (level >= 0) {
								if (selectedArea != level) {
									playSound(0, 11, false);
								}
								selectedArea = level;
							}
						} else if (isKeyPressed(keyDown) && !cursorEasing) {
							// Stepping forward from the last level wraps to 0.
							int level = selectedArea+1 > levelCellCount-1 ? 0 : selectedArea+1;
							int i = 0;
							while (i < Updatable.BONUS_AREAS.length) {
								if (level != Updatable.BONUS_AREAS[i]) {
									i++;
									continue;
								}
								level++;
								if (level > levelCellCount-1) {
									level = 0;
									break;
								}
								i++;
							}
							for (; level <= levelCellCount-1 && stageStates[level*5] == 0; level++) {}
							if (level <= levelCellCount-1) {
								playSound(0, 11, false);
								selectedArea = level;
							} else {
								selectedArea = 0;
							}
						}
						int targetX = areaPos[selectedArea<<1] + scrollX;
						int targetY = areaPos[(selectedArea<<1) + 1] + scrollY;
						easeCursorTo(targetX, targetY);
						scrollToward(targetX, targetY, columnGap<<1, 205);
						mapOffsetX = -scrollX;
						return;
					}
					case 1 : {
						cursor.setAnimation(0, -1);
						previousStage = selectedStage;
						if (isKeyPressed(keyLeft)) {
							selectedStage = selectedStage-1<0 ? 0 : selectedStage-1;
							if (previousStage != selectedStage) {
								playSound(0, 11, false);
							}
						} else if (isKeyPressed(keyDown) && stageStates[selectedArea*5 + selectedStage + 1] != 0) {
							selectedStage = selectedStage+1>4 ? 4 : selectedStage+1;
							if (previousStage != selectedStage) {
								playSound(0, 11, false);
							}
						}
						previousStage = selectedStage;
						int[] pos = itemPosition(selectedStage, 80, areaPos[selectedArea<<1], areaPos[(selectedArea<<1) + 1]);
						if (stageStates[selectedArea*5 + selectedStage] != 0) {
							easeCursorTo(pos[0]+scrollX, pos[1]+scrollY);
						}
						break;
					}
					default :
						break;
				}
				return;
			case 41 :
			case 42 :
				easeDivisor = 4;
				// With the bridge down, only two fixed cursor positions are offered.
				if (Unit.buyDialogOpen) {
					if (isKeyPressed(keyLeft)) {
						playSound(0, 11, false);
						cursorPosX = 83;
						cursorPosY = 182+scrollY;
					} else if (isKeyPressed(keyDown)) {
						playSound(0, 11, false);
						cursorPosX = 150;
						cursorPosY = 182+scrollY;
					}
					break;
				}
				// Animation 5 is started once by fire below. Its end confirms the current level:
				// the group row, then the item list, then a grid entry.
				if (cursor.getAnimation() == 5 && cursor.isFinished()) {
					// Confirming on the group row makes tabCursor the chosen group and opens its
					// item list at entry 0.
					if (onTabRow) {
						shopTab = tabCursor;
						itemRow = 0;
						tabItem = 0;
						gridCursor = -1;
						onTabRow = false;
						if (screenId == 42 && stage == 3) {
							gridSize = 0;
						} else {
							gridSize = countAvailable();
						}
						Unit.tabOpen[shopTab] = true;
						playSound(0, 9, false);
						// Only the chosen group of the four stays set in Unit.tabOpen.
						for (int i = 0; i < 4; i++) {
							if (i != shopTab) {
								Unit.tabOpen[i] = false;
							}
						}
						resetSelections();
						markSelected(0);
						resetPointer();
					} else if (gridCursor == -1) {
						tabItem = itemRow;
						gridSize = countAvailable();

						// Each case leaves exactly one entry of the chosen group selected and
						// marked.
						switch (shopTab) {
							case 0 :
								Unit.firstTabSelected[tabItem] = true;
								Unit.firstTabMarked[tabItem] = true;
								firstTabNew[tabItem] = false;
								for (int i = 0; i < Unit.firstTabSelected.length; i++) {
									if (i != tabItem) {
										Unit.firstTabSelected[i] = false;
										Unit.firstTabMarked[i] = false;
									}
								}
								break;
							case 1 :
								Unit.secondTabSelected[tabItem] = true;
								Unit.secondTabMarked[tabItem] = true;
								secondTabNew[tabItem] = false;
								for (int i = 0; i < Unit.secondTabSelected.length; i++) {
									if (i != tabItem) {
										Unit.secondTabSelected[i] = false;
										Unit.secondTabMarked[i] = false;
									}
								}
								break;
							case 2 :
								Unit.thirdTabSelected[tabItem] = true;
								Unit.thirdTabMarked[tabItem] = true;
								thirdTabNew[tabItem] = false;
								for (int i = 0; i < Unit.thirdTabSelected.length; i++) {
									if (i != tabItem) {
										Unit.thirdTabSelected[i] = false;
										Unit.thirdTabMarked[i] = false;
									}
								}
								break;
							case 3 :
								Unit.lastTabSelected[tabItem] = true;
								Unit.lastTabMarked[tabItem] = true;
								lastTabNew[tabItem] = false;
								for (int i = 0; i < Unit.lastTabSelected.length; i++) {
									if (i != tabItem) {
										Unit.lastTabSelected[i] = false;
										Unit.lastTabMarked[i] = false;
									}
								}
								break;
						}
						resetPointer();
						playSound(0, 9, false);
					} else {
						pointerPressed(cursorPosX, cursorPosY-scrollY);
					}
					cursor.setAnimation(0, -1);
				}
				if (cursor.getAnimation() == 0) {
					if (isKeyPressed(keyLeft)) {
						playSound(0, 11, false);
						if (onTabRow) {
							tabCursor = tabCursor-1<0 ? 0 : tabCursor-1;
						} else {
							gridCursor = gridCursor-1<-1 ? -1 : gridCursor-1;
						}
					} else if (isKeyPressed(keyDown)) {
						playSound(0, 11, false);
						if (onTabRow) {
							tabCursor = tabCursor+1>3 ? 3 : tabCursor+1;
						} else {
							// With gridSize 0 the clamp keeps gridCursor at -1, so the grid
							// cannot be entered when nothing is available.
							gridCursor = gridCursor+1>gridSize-1 ? gridSize-1 : gridCursor+1;
						}
					} else if (isKeyPressed(actionKeyOk)) {
						playSound(0, 11, false);
						if (gridCursor == -1) {
							itemRow = itemRow-1<-1 ? -1 : itemRow-1;

							if (itemRow == -1) {
								tabCursor = shopTab;
								onTabRow = true;
							}
						} else if (gridSize == 4) {
							// A grid of 4 entries is laid out in rows of 2, so moving up subtracts
							// 2. At the top row it returns to the group row.
							if (gridCursor > 1) {
								gridCursor -= 2;
							} else {
								tabCursor = shopTab;
								onTabRow = true;
							}
						} else if (gridSize == 5) {
							if (gridCursor > 2) {
								gridCursor -= 3;
							} else {
								tabCursor = shopTab;
								onTabRow = true;
							}
						} else {
							tabCursor = shopTab;
							onTabRow = true;
						}
					} else if (isKeyPressed(actionKeyNext)) {
						playSound(0, 11, false);
						if (onTabRow) {
							onTabRow = false;
							itemRow = 0;
						} else {
							if (gridCursor == -1) {
								itemRow = itemRow+1>lastItemRow ? lastItemRow : itemRow+1;
							} else {
								if (gridSize == 4) {
									if (gridCursor < 2) {
										gridCursor += gridCursor == 2 ? 2 : 2;
									}
								} else if (gridSize == 5) {
									if (gridCursor < 3) {
										gridCursor += gridCursor == 2 ? 2 : 3;
									}
								}
							}
						}
					}
					int cursorX=0;
					int cursorY=0;
					if (onTabRow) {
						// Group cells are cellWidth+6 apart, starting at 18. For example, with
						// cellWidth 20 and tabCursor 2 the cursor goes to x 80.
						cursorX = 18+cellWidth/2 + tabCursor*(cellWidth+6);
						cursorY = 13+cellHeight/2+scrollY;
					} else {
						if (gridCursor == -1) {
							cursorX = 8+cellOffsetX/2;
							cursorY = 48+cellOffsetY/2 + itemRow*(cellOffsetY-1)+scrollY;
						} else {
							cursorX = gridPosX[gridSize-1][gridCursor];
							cursorY = gridPosY[gridSize-1][gridCursor]-5;
						}
					}
					easeCursorTo(cursorX, cursorY);
					if (isKeyPressed(keyFire) && !cursorEasing) {
						// Confirmation is only allowed on screen 41, or on screen 42 in the listed
						// stage-specific positions.
						if (screenId == 41 || (screenId == 42 && (stage == 3 && tabCursor == 3
								|| stage == 4 && itemRow == 0
								|| stage == 6 && !onTabRow && shopTab == 3 && gridCursor == 0
								))) {
							cursor.setFrame(0);
							cursor.setPosition(cursorPosX-scrollX, cursorPosY-scrollY);
							cursor.setAnimation(5, 1);
							cursorSprite.setAnimation(3, 1);
						}
					}
				}
				break;
			case 43 :
			case 44 :
				easeDivisor = 4;
				// onOptionsRow marks the options row as active. optionIndex -1 means the cursor has
				// returned to the saved anchor.
				if (onOptionsRow) {
					if (isKeyPressed(keyLeft)) {
						optionIndex = optionIndex-1<0 ? 0 : optionIndex-1;
					} else if (isKeyPressed(keyDown)) {
						optionIndex = optionIndex+1>Unit.listedPowerUps.length-1 ? Unit.listedPowerUps.length-1 : optionIndex+1;
					} else if (isKeyPressed(actionKeyOk)) {
						optionIndex = 0;
						cursorPosX = optionsRowX;
						cursorPosY = optionsRowY;
					} else if (isKeyPressed(actionKeyNext)) {
						optionIndex = -1;
						cursorPosX = anchorX;
						cursorPosY = anchorY;
					} else if (isKeyPressed(keyFire)) {
						if (onOptionsRow && optionIndex != -1) {
							pointerPressed(cursorPosX-scrollX, cursorPosY-scrollY);
							onOptionsRow = false;
							cursorPosX = anchorX;
							cursorPosY = anchorY;
						}
						clearKeyStates();
					}
					if (optionIndex != -1) {
						// Options are 26 px apart (an open icon and its gap), starting at optionsRowX.
						cursorPosX = optionsRowX+optionIndex*26;
						cursorPosY = optionsRowY;
					}
				} else {
					// Remembers the position before this move so moveSelection can restore it.
					previousColumn = selectedColumn;
					previousRow = selectedRow;

					if (isKeyPressed(keyLeft)) {
						moveSelection(0);
					} else if (isKeyPressed(keyDown)) {
						moveSelection(1);
					} else if (isKeyPressed(actionKeyOk)) {
						moveSelection(2);
					} else if (isKeyPressed(actionKeyNext)) {
						moveSelection(3);
					}
					Unit actor = unitGrid[selectedColumn*10+selectedRow];
					Sprite actorSprite = actor.animator.getSprite();
					if (actor.unitKind == 10 && Unit.machineItemCount > 0) {
						int cursorX = Unit.machineItemPositions[(Unit.machineItemCount-1)<<1];
						int cursorY = Unit.machineItemPositions[((Unit.machineItemCount-1)<<1) + 1];
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					} else if (actor.unitKind == 11 && Unit.rackItemCount > 0) {
						int cursorX = 0;
						int cursorY = 0;
						for (int i = Unit.rackItemCount-1; i >= 0; i--) {
							// Aims at the highest-index target whose state is 0. In dragKind 25, or
							// when no such target exists, it aims at the actor's centre.
							if (Unit.rackItemFrames[i] == 0 && dragKind != 25) {
								cursorX = Unit.rackItemPositions[0][i<<1] + 7;
								cursorY = Unit.rackItemPositions[0][(i<<1) + 1] + 7;
								break;
							} else {
								cursorX = actor.posX;
								cursorY = actor.posY + actorSprite.getOffsetY(0) + actorSprite.getFrameHeight(0)/2;
							}
						}
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					} else {
						int cursorX = actor.posX;
						int cursorY = actor.posY + actorSprite.getOffsetY(0) + actorSprite.getFrameHeight(0)/2;
						easeCursorTo(cursorX, cursorY);
						scrollToward(cursorX, cursorY, 292, 220);
					}
					// While dragKind is not -1 the cursor drags, and fire releases it and ends the
					// drag.
					if (dragKind != -1) {
						cursorSprite.setAnimation(1, -1);
						pointerDragged(cursorPosX, cursorPosY);
						if (isKeyPressed(keyFire) && !cursorEasing) {
							cursorSprite.setAnimation(2, 1);
							dragKind = -1;
							pointerReleased(cursorPosX, cursorPosY);
							clearKeyStates();
						}
					} else {
						if (isKeyPressed(keyFire) && !cursorEasing) {
							cursorSprite.setAnimation(3, 1);
							pointerPressed(cursorPosX, cursorPosY);
						}
					}
				}
				break;
		}
	}

	private void updatePanels() {
		if (isInputBlocked()) {
			return;
		}
		if (dragKind != 23 && dragKind != 25) {
			cursorSprite.update(frameDelta);
			// Animation 0 is the resting cursor and is not advanced.
			if (cursor.getAnimation() != 0) {
				cursor.update(frameDelta);
				cursor.draw();
			}
			// After a one-shot animation ends, the looping animation 0 resumes.
			if (cursorSprite.isFinished()) {
				cursorSprite.setAnimation(0, -1);
			}
			cursorSprite.setPosition(cursorPosX - scrollX, cursorPosY - scrollY);
			cursorSprite.draw();
		}
	}

	/**
	 * Moves the cursor one step toward the target on each axis. The step is the remaining distance
	 * divided by easeDivisor, but never less than 4, and it is clamped so it never overshoots. For
	 * example, with easeDivisor 4, a 100 px gap gives a 25 px step and a 10 px gap gives 4. cursorEasing
	 * stays true until both axes sit on the target, and callers ignore move and fire keys while it
	 * is true.
	 */
	private static void easeCursorTo(int targetX, int targetY) {

		int dx = Math.abs(cursorPosX - targetX) / easeDivisor < 4 ? 4 : Math.abs(cursorPosX - targetX) / easeDivisor;
		int dy = Math.abs(cursorPosY - targetY) / easeDivisor < 4 ? 4 : Math.abs(cursorPosY - targetY) / easeDivisor;
		cursorEasing = false;
		if (cursorPosX > targetX) {
			cursorPosX = cursorPosX - dx < targetX ? targetX : cursorPosX - dx;
			cursorEasing = true;
		} else if (cursorPosX < targetX) {
			cursorPosX = cursorPosX + dx > targetX ? targetX : cursorPosX + dx;
			cursorEasing = true;
		}
		if (cursorPosY > targetY) {
			cursorPosY = cursorPosY - dy < targetY ? targetY : cursorPosY - dy;
			cursorEasing = true;
		} else if (cursorPosY < targetY) {
			cursorPosY = cursorPosY + dy > targetY ? targetY : cursorPosY + dy;
			cursorEasing = true;
		}
	}

	/**
	 * Any true condition suppresses cursor input and panel updates for this frame.
	 */
	private static boolean isInputBlocked() {
		if (miniGameActive || mode == 3 || mode == 1 || mode == 9
				|| (screenId == 44 && stage == 1) || (screenId == 43 && mode == 8) || (screenId == 43 && debugMode)
				|| cursorMoving || fullscreen || stage == 1 || (moveStep > 0 && moveStep < 10)
				|| (screenId == 44 && stage == 17)
				|| (screenId == 13 && mapView == 1 && playMode == 1)
				|| (screenId == 13 && mapView == 2)
				|| (screenId == 41 && gameOver)
				|| mode == 6) {

			return true;
		}

		return false;
	}

	static void saveCursorAnchor() {
		// Records where the cursor returns to after leaving the options row.
		if (Unit.listedPowerUps != null && Unit.activePowerUp == -1) {
			anchorX = cursorPosX;
			anchorY = cursorPosY;
			onOptionsRow = true;
		}
	}

	private static void resetMenuState() {
		tabCursor = 0;
		shopTab = 0;
		itemRow = 0;
		tabItem = 0;
		lastItemRow = 0;
		gridCursor = -1;
		// Must run after shopTab and tabItem are reset, because the count reads them through
		// currentSlotKind().
		gridSize = countAvailable();
		onTabRow = true;
	}

	private static int currentSlotKind() {
		int kind = -1;
		if (shopTab == 0) {
			kind = tabItem + 5;
		} else if (shopTab == 1) {
			kind = 22;
		} else if (shopTab == 2) {
			if (tabItem == 0) {
				kind = 4;
			} else {
				kind = 10;
			}
		} else if (shopTab == 3) {
			if (tabItem == 0) {
				kind = 11;
			} else if (tabItem == 1) {
				kind = 3;
			} else if (tabItem == 2) {
				kind = 16;
			}
		}
		return kind;
	}

	static void setPendingText(int x, int y, String text) {
		// The first argument is passed on as the kind and the second as the grid index, with -1 as
		// the slot.
		setPendingTextIfMatch(x, y, -1, text);
	}

	static void setPendingTextIfMatch(int kind, int index, int slot, String text) {
		// Text is only taken when the cursor rests exactly on grid entry index, using the same
		// position formula as the grid cursor. gridSize must be at least 1 here. A kind of -1
		// matches any slot kind. For kind 22, the slot must also equal tabItem.
		if (cursorPosX == gridPosX[gridSize-1][index] && cursorPosY == gridPosY[gridSize-1][index]-5) {
			int current = currentSlotKind();
			if (kind != -1 && current == 22 && slot != tabItem) {
				return;
			}
			if (kind != -1 && current != kind) {
				return;
			}
			descriptionText = text;
		}
	}

	// Position of the entry among those not yet completed.
	static int availableIndex(int index) {
		int result = index;
		for (int i = 0; i < index; i++) {
			if (skippedEntries[i]) {
				result--;
			}
		}
		return result;
	}

	/**
	 * Clears skippedEntries, then counts entries of the current kind that are not yet complete, marking
	 * completed ones in skippedEntries by listIndex. For kinds 22 and 11, only the first matching actor
	 * decides, giving 0 when complete and 1 otherwise. Kind 16 comes from Actor.specialCount().
	 */
	static int countAvailable() {
		int kind = currentSlotKind();
		for (int i = 0; i < skippedEntries.length; i++) {
			skippedEntries[i] = false;
		}
		if (kind == 16) {
			return Unit.countChoosableSlots();
		} else {
			int count = 0;
			int done = 0;
			for (Unit actor = Unit.slots[1]; actor != null; actor = actor.nextUnit) {
				if (actor.unitKind == kind) {
					if (kind == 22) {
						if (actor.boxKind == tabItem) {
							return actor.index >= actor.levelCap ? 0 : 1;
						}
					} else {
						if (kind == 11) {
							return actor.index >= actor.levelCap ? 0 : 1;
						}
						skippedEntries[actor.slotIndex] = actor.index >= actor.levelCap;
						if (skippedEntries[actor.slotIndex]) {
							done++;
						}
						count++;
					}
				}
			}
			return count-done;
		}
	}

	/**
	 * Both arguments are ignored, and scroll always returns to the origin.
	 */
	private static void resetScroll(int unusedX, int unusedY) {
		scrollX = 0;
		scrollY = 0;
	}

	/**
	 * Scrolls only when the cursor leaves the window 58..117 horizontally or 68..136 vertically in
	 * screen space. The step is distance divided by easeDivisor, but at least 8. Scroll is kept
	 * within 0..limitW-176 and 0..limitH-205, so a limitW of 292 allows scrollX up to 116, and a
	 * limitH of 205 never scrolls vertically.
	 */
	private static void scrollToward(int targetX, int targetY, int limitW, int limitH) {
		int dx = Math.abs(cursorPosX - targetX) / easeDivisor < 8 ? 8 : Math.abs(cursorPosX - targetX) / easeDivisor;
		int dy = Math.abs(cursorPosY - targetY) / easeDivisor < 8 ? 8 : Math.abs(cursorPosY - targetY) / easeDivisor;
		if (cursorPosX - scrollX < 58) {
			scrollX = scrollX - dx < 0 ? 0 : scrollX - dx;
		}
		if (cursorPosX - scrollX > 117) {
			scrollX = scrollX + dx > limitW - 176 ? limitW - 176 : scrollX + dx;
		}
		if (cursorPosY - scrollY < 68) {
			scrollY = scrollY - dy < 0 ? 0 : scrollY - dy;
		}
		if (cursorPosY - scrollY > 136) {
			scrollY = scrollY + dy > limitH - 205 ? limitH - 205 : scrollY + dy;
		}
	}

	private static void initItems() {
		unitGrid = null;
		// 4 columns of 10 entries, indexed column*10+row.
		unitGrid = new Unit[40];
		columnSizes = new int[4];
		nextItemIndex = 0;
		selectedColumn = 0;
		selectedRow = 0;
	}

	/**
	 * itemColumns[selectedArea] lists, in insertion order, the column of each accepted item. Other
	 * kinds are ignored and use no entry. Each column owns 10 array slots starting at column*10,
	 * and only 10 fit before the next column's range.
	 */
	private static void addItem(int kind, Unit actor) {
		switch (kind) {
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 16 :
				int column = itemColumns[selectedArea][nextItemIndex++];
				int slot = column * 10;
				unitGrid[slot + columnSizes[column]++] = actor;
				if (kind == 12) {
					selectedColumn = column;
				}
				break;
		}
	}

	/**
	 * Orders entries by x, ascending. A pair with a null on either side is left alone, so entries
	 * never move past an empty slot. Afterwards the row is placed on the type 12 entry of the
	 * current column.
	 */
	private static void sortItemsByX() {
		int length = 40;
		Unit[] arr = unitGrid;
		int mod = 0;
		Unit actor = null;
		boolean flag = true;
		while (flag) {
			flag = false;
			mod++;
			for (int i = 0; i < length - mod; i++) {
				if (arr[i] == null || arr[i+1] == null) {
					continue;
				}
				if (arr[i].posX <= arr[i+1].posX) {
					continue;
				}
				actor = arr[i];
				arr[i] = arr[i+1];
				arr[i+1] = actor;
				flag = true;
			}
		}
		int start = selectedColumn*10;
		int end = start+columnSizes[selectedColumn];
		for (int i = start; i < end; i++) {
			actor = unitGrid[i];
			if (actor == null) continue;
			if (actor.unitKind == 12) {
				selectedRow = i-start;
				break;
			}
		}
	}

	private static boolean isCurrentSelectable() {
		return isSelectable(selectedColumn, selectedRow);
	}

	// True when the entry has to be skipped by the selection cursor.
	private static boolean isSelectable(int column, int row) {
		Unit actor = unitGrid[column*10+row];
		if (actor == null || actor.groupIndex == -1 || actor.index < 0) {
			return true;
		} else {
			if (dragKind == 2 && actor.unitKind != 5 && actor.unitKind != 7 && actor.unitKind != 6
					&& actor.unitKind != 8 && actor.unitKind != 9) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Direction 0 and 1 move within the column, and 2 and 3 move to the previous or next column
	 * among 0..3. Entries for which isSelectable is true are skipped. If nothing usable is found,
	 * the position saved in previousColumn and previousRow is restored.
	 */
	private static void moveSelection(int direction) {
		switch (direction) {
			case 0 :
				selectedRow = selectedRow-1<0 ? 0 : selectedRow-1;
				while (isCurrentSelectable()) {
					selectedRow--;
					if (selectedRow < 0) {
						selectedRow = previousRow;
						break;
					}
				}
				break;
			case 1 :
				selectedRow = selectedRow+1>columnSizes[selectedColumn]-1 ? columnSizes[selectedColumn]-1 : selectedRow+1;
				while (isCurrentSelectable()) {
					selectedRow++;
					if (selectedRow > columnSizes[selectedColumn]-1) {
						selectedRow = previousRow;
						break;
					}
				}
				break;
			case 2 :
				selectedColumn = selectedColumn-1<0 ? 0 : selectedColumn-1;
				while (isCurrentSelectable()) {
					selectedRow = findSelectableInRow(selectedRow);
					if (selectedRow < 0) {
						if (selectedColumn > 0) {
							selectedRow = previousRow;
							// Keeps moving left while a column has no usable entry.
							moveSelection(2);
						} else {
							selectedColumn = previousColumn;
							selectedRow = previousRow;
							break;
						}
					}
				}
				break;
			case 3 :
				selectedColumn = selectedColumn+1>3 ? 3 : selectedColumn+1;
				while (isCurrentSelectable()) {
					selectedRow = findSelectableInRow(selectedRow);
					if (selectedRow < 0) {
						if (selectedColumn < 3) {
							selectedRow = previousRow;
							moveSelection(3);
						} else {
							selectedColumn = previousColumn;
							selectedRow = previousRow;
							break;
						}
					}
				}
				break;
		}
	}

	/**
	 * Looks for a usable row at or below start first, then above it. Returns -1 when the column
	 * has none.
	 */
	private static int findSelectableInRow(int start) {
		int savedStart = start;
		while (start >= 0 && isSelectable(selectedColumn, start)) {
			start--;
		}
		if (start != -1) {
			return start;
		} else {
			start = savedStart;
			while (start < columnSizes[selectedColumn] && isSelectable(selectedColumn, start)) {
				start++;
			}
			if (start < columnSizes[selectedColumn]) {
				return start;
			} else {
				return -1;
			}
		}
	}

	/**
	 * On screens 41..44 this is true unless miniGameActive is set and fewer than 1000 ms have
	 * passed since inputStartTime.
	 */
	private static boolean isIdleExpired() {
		if (screenId >= 41 && screenId <= 44) {
			if (miniGameActive) {
				if (System.currentTimeMillis()-inputStartTime > 1000) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * keys packs two key codes, the first in the low 16 bits and the second above them. The second
	 * is only checked when the shifted value is positive. For example, (5<<16)|3 is pressed when
	 * either 3 or 5 was pressed.
	 */
	public static boolean isKeyPressed(int keys) {
		int key1 = keys & 0xFFFF;
		int key2;
		if ((key2 = keys >> 16) > 0) {
			if (isKeyPressedOnce(key1) || isKeyPressedOnce(key2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return isKeyPressedOnce(key1);
		}
	}

	public static boolean isKeyHeld(int keys) {
		int key1 = keys & 0xFFFF;
		int key2;
		if ((key2 = keys >> 16) > 0) {
			if (isKeyDown(key1) || isKeyDown(key2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return isKeyDown(key1);
		}
	}
   public static Graphics screenGraphics = null;
   private static int screenHeight = 220;
   public static Sprite[] sprites;
   static int elapsedTime;
   private static boolean restoreScreen;
   private static int nextState;
   private static int languageIndex;
   static boolean dialogOpen;
   private static Unit currentSprite;
   private static int[] angleTable;
   private static int angle90 = degreesToAngle(90);
   private static int angle180 = degreesToAngle(180);
   private static int angle270 = degreesToAngle(270);
   private static int angle360 = degreesToAngle(360);

   private static void drawNameEntry() {
      cursorSprite.update(frameDelta);
      if (dialogOpen) {
         // Both sprite slots are loaded before their first use in this block.
         if (sprites[7] == null) {
            playSlotSound(7, 1, 0, 24);
         }

         if (sprites[6] == null) {
            playSlotSound(6, 1, 0, 24);
         }

         sprites[7].drawFrame(screenGraphics, 1, 11, 6, 0);
         int titleWidth = sprites[7].getFrameWidth(0);
         sprites[7].drawFrame(screenGraphics, 0, 88 - (titleWidth >> 1), 1, 0);
         sprites[7].getFrameHeight(0);
         sprites[162].drawString(screenGraphics, getTableString(35), 88, 9, 3);
         int keyHeight = sprites[7].getFrameHeight(7);
         int keyWidth = sprites[7].getFrameWidth(7);
         // Five keys are spread across 132 pixels starting at x 22, which leaves a 22 pixel margin
         // on each side of the 176 pixel screen.
         int keyStep = (132 - keyWidth) / 4;
         int x = 22;
         int y = 48;

         // letter grid A..Z, five keys per row
         for(int letterIndex = 0; letterIndex < 26; ++letterIndex) {
            String letter = String.valueOf((char)('A' + letterIndex));
            if (letterCursor - firstLetterCell == letterIndex && itemConfirmed) {
               // confirmBlinkTimer / 2 % 2 switches the highlight frame every two ticks.
               sprites[7].drawFrame(screenGraphics, confirmBlinkTimer / 2 % 2 == 0 ? 7 : 8, x, y, 0);
            } else {
               sprites[7].drawFrame(screenGraphics, 7, x, y, 0);
            }

            if (letter != null) {
               sprites[162].drawString(screenGraphics, letter, x + (keyWidth >> 1), y + (keyHeight >> 1), 3);
            }

            if (letterIndex + firstLetterCell == letterCursor) {
               cursorSprite.setPosition(x + 7, y + 8);
            }

            x += keyStep;
            if ((letterIndex + 1) % 5 == 0) {
               x = 22;
               y += 22;
            }
         }

         if (letterCursor == deleteCell && itemConfirmed) {
            sprites[7].drawFrame(screenGraphics, confirmBlinkTimer / 2 % 2 == 0 ? 10 : 11, x, y, 0);
         } else {
            sprites[7].drawFrame(screenGraphics, 10, x, y, 0);
         }

         if (26 + firstLetterCell == letterCursor) {
            cursorSprite.setPosition(x + 7, y + 8);
         }

         if (itemConfirmed && letterCursor == confirmCell) {
            if (letterCursor == confirmCell) {
               sprites[6].drawFrame(screenGraphics, (confirmBlinkTimer / 2 % 2 == 0 ? 14 : 15), 62, 177, 0);
            }
         } else if (enteredName.length() <= 0 || nameTaken) {
            sprites[6].drawFrame(screenGraphics, 15, 62, 177, 0);
         } else {
            sprites[6].drawFrame(screenGraphics, 14, 62, 177, 0);
         }

         if (27 + firstLetterCell == letterCursor) {
            cursorSprite.setPosition(85, 184);
         }
      }

      cursorSprite.draw();
      int boxHeight = sprites[7].getFrameHeight(7);
      int boxWidth = sprites[7].getFrameWidth(6);
      // Subtraction binds tighter than the shift, so this is (176 - boxWidth) / 2, centring the
      // box.
      sprites[7].drawFrame(screenGraphics, 6, 176 - boxWidth >> 1, 21, 0);
      sprites[162].drawString(screenGraphics, enteredName, 88, (21 + (boxHeight >> 1)), 3);
      // blinking caret while the name is shorter than 8 characters
      if (enteredName.length() < 8 && (System.currentTimeMillis() & 256L) != 0L) {
         sprites[162].measure(enteredName);
         // Half of 176 plus the measured width gives the right edge of the centred text, so the
         // caret follows the last character.
         sprites[162].drawString(screenGraphics, "_", (176 + Sprite.getLastWidth()) / 2 + sprites[162].getCharSpacing(), (21 + (boxHeight >> 1)), 3);
      }
   }

   private static void fillScreen(int color) {
      screenGraphics.setColor(color);

      int x = 0;
      int y = 0;
      int w = 176;
      int h = 205;
      // clipRect intersects with the current clip, so it can only narrow it. The clip is left
      // narrowed after this method returns.
      screenGraphics.clipRect(x, y, w, h);
      fillScreen(0, 0, 176, 205);
   }

   public static final String getText(int key) {
      return getTableString(key);
   }

   static String formatMoney(int value) {
      String result;
      if (value >= 1000) {
         // thousands separator depends on the selected language
         String separator = "";
         // Languages 2, 4, 6 and 10 group with a space only from 10000 up, and 11 and 14 with a
         // dot only from 10000 up, so 1234 stays "$1234" for them. An unlisted language returns
         // the plain number.
         switch (languageIndex) {
            case 0:
            case 7:
            case 8:
            case 9:
               separator = ",";
               break;
            case 1:
            case 5:
               separator = ".";
               break;
            case 2:
            case 4:
            case 6:
            case 10:
               if (value >= 10000) {
                  separator = " ";
               }
               break;
            case 3:
            case 12:
            case 13:
               separator = " ";
               break;
            case 11:
            case 14:
               if (value >= 10000) {
                  separator = ".";
               }
               break;
            default:
               return "$" + value;
         }

         result = "";
         int groupValue = value % 1000;
         if (groupValue < 0) {
            groupValue = -groupValue;
         }

         int rest = value / 1000;
         // Groups are built right to left. For 1000005 with ",": "005", then ",005", then
         // "000,005", then "1,000,005". Inner groups keep their zero padding; the leading group is
         // added unpadded.
         while (0 != groupValue || 0 != rest) {
            if (groupValue < 10) {
               result = groupValue < 0 ? "00" + (-groupValue) + result : "00" + groupValue + result;
            } else if (groupValue < 100) {
               result = groupValue < 0 ? "0" + (-groupValue) + result : "0" + groupValue + result;
            } else {
               result = groupValue < 0 ? (-groupValue) + result : groupValue + result;
            }

            groupValue = rest % 1000;
            rest /= 1000;
            if (0 != rest) {
               result = separator + result;
               continue;
            }

            if (0 != groupValue) {
               result = groupValue + separator + result;
               groupValue = 0;
            }
         }
      } else {
         result = "" + value;
      }

      return "$" + result;
   }

   /**
    * Both ASCII and full-width forms are listed.
    */
   private static boolean isOpeningPunct(char ch) {
      return '\'' == ch || '"' == ch || '(' == ch || '（' == ch || '‘' == ch || '“' == ch || '…' == ch || '–' == ch || '—' == ch || '―' == ch;
   }

   private static boolean isClosingPunct(char ch) {
      return '’' == ch || '”' == ch || ')' == ch || '）' == ch || '。' == ch || '，' == ch || '？' == ch || '：' == ch || '；' == ch || '！' == ch || ',' == ch || '.' == ch || '?' == ch || ':' == ch || ';' == ch || '!' == ch;
   }

   // Returns the direction of the vector as one of 8 sectors.
   public static int computeAngle(int y, int wsin) {
      int sectorSize = angle90 / 2;
      int halfSector = sectorSize / 2;
      // The table is built on the first call. The index is the smaller component shifted left 8
      // and divided by the larger, so it is 0..256 and needs 257 entries.
      if (angleTable == null) {
         angleTable = new int[257];

         for(int i = 0; i < 257; ++i) {
            angleTable[i] = 256 > 0 ? (i > 0 ? binarySearchAngle(0, angle90, (i << 8) / 256) : (i == 0 ? 0 : binarySearchAngle(angle270, angle360, (i << 8) / 256))) : (256 == 0 ? (i > 0 ? angle90 : (i == 0 ? 0 : angle270)) : (i > 0 ? binarySearchAngle(angle90, angle180, (i << 8) / 256) : (i == 0 ? angle180 : binarySearchAngle(angle180, angle270, (i << 8) / 256))));
         }
      }

      int angle;
      // A zero y is handled first so no branch below divides by zero. Each branch divides by the
      // larger magnitude, keeping the index within the table.
      if (y == 0) {
         angle = wsin > 0 ? angle90 : (wsin == 0 ? 0 : angle270);
      } else if (y > 0) {
         if (wsin >= 0) {
            if (y >= wsin) {
               angle = angleTable[(wsin << 8) / y];
            } else {
               angle = angle90 - angleTable[(y << 8) / wsin];
            }
         } else {
            int negWsin = -wsin;
            if (y >= negWsin) {
               angle = angle360 - angleTable[(negWsin << 8) / y];
            } else {
               angle = angle270 + angleTable[(y << 8) / negWsin];
            }
         }
      } else {
         int negY = -y;
         if (wsin >= 0) {
            if (negY >= wsin) {
               angle = angle180 - angleTable[(wsin << 8) / negY];
            } else {
               angle = angle90 + angleTable[(negY << 8) / wsin];
            }
         } else {
            int negWsin = -wsin;
            if (negY >= negWsin) {
               angle = angle180 + angleTable[(negWsin << 8) / negY];
            } else {
               angle = angle270 - angleTable[(negY << 8) / negWsin];
            }
         }
      }

      // Adding half a sector centres each of the 8 sectors on its direction, so sector 0 spans
      // half a sector on either side of angle 0. The modulo folds angles near 360 back to 0.
      return ((angle + halfSector) % angle360) / sectorSize % 8;
   }

   private static void saveClip() {
      savedClipX = screenGraphics.getClipX();
      savedClipY = screenGraphics.getClipY();
      savedClipWidth = screenGraphics.getClipWidth();
      savedClipHeight = screenGraphics.getClipHeight();
   }

   private static void restoreClip() {
      // This must follow saveClip. Afterwards the saved fields read -1 until the next save.
      setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      savedClipX = -1;
      savedClipY = -1;
      savedClipWidth = -1;
      savedClipHeight = -1;
   }

   static void enterState(int state) {
      // Key states and the current state are cleared before the next state is recorded.
      clearKeyStates();
      resetPointer();
      nextState = state;
      restoreScreen = true;
   }
    private static boolean stateFlag;
    private static Sprite2 markerSprite;
    static boolean initialized;
    static int frameTick;
    static boolean inputLocked;
    static int stepCount;
    private static long lastTime;
    static int[] palette;
    private static boolean keyRepeat;
    private static boolean keyReleased;
    private static boolean paintPending;
    private static int[] keyCodes;
    private static int[] keyStates;
    private static int[] loadSteps;
    static int nextScreen;
    private static int listIndex;
    private static int listLength;
    private static boolean loadFinished;
    private static boolean hasSave;
    private static int loadDelay;
    private static byte[] spriteRequests;
    private static short[] cellData;
    private static int[] scoreTable;
    private static int[] menuOffsets;
    private static int[] itemValues;
    static int selectedItem;
    private static int pendingAction;
    private static String[] labels;
    static boolean isMenuReady;
    static int difficulty;
    private static int choice;
    private static byte[] resourceData;
    private static byte[] decodeBuffer;
    private static boolean soundOn;
    private static boolean isMusicOn;
    private static boolean isHintOn;
    private static boolean pendingClose;
    private static boolean fromMenu2;
    static boolean levelComplete;
    private static Sprite2 cache;
    private static Sprite2 bannerSprite;
    static int returnState;
    private static boolean resumePending;
    private static boolean musicPending;
    private static int helpPage;
    private static String noticeText;
    private static short[] noticeLines;
    private static int tipIndex;
    private static boolean tipChosen;
    private static int loadProgress;
    private static boolean waitForKey;
    private static boolean scrolling;
    public static boolean menuConfirmed;
    private static boolean hasKey;
    private static boolean[] keyHeld;
    private static boolean[] slotUsed;
    private static boolean[] levelUnlocked;
    private static int slideY;
    private static Unit tutorialMark;
    private static long lastStepTime;
    private static Sprite2 cutsceneSprite;
    public static boolean cheatCodeEntered;
    private static Unit activeBlock;
    private static boolean saveFlag;
    private static int battleDelay;
    private static boolean fadeActive;
    public static boolean playPaused;
    private static Image[] icons;
    private static Sprite activeButton;
    private static Sprite2 backgroundSprite;
    private static int fadeDirection;
    private static int fadeTime;
    private static boolean alternateHint;
    private static boolean backPressed;
    private static int frameDelayOverride = -1;
    private static String charset = "UTF-8";

    /**
     * Dispatches a state-machine message to the handler of the current screen.
     */
    private void handleMessage(int message)
    {
        // A handler that throws is caught and traced here, so the state machine keeps running and
        // takes the next message as usual.
        try
        {
            switch ( screenId )
            {
                case 1:
                {
                    if (message == 0) {
                        charset = "UTF-8";
                        icons = new Image[2];
                        // Every screen indexes into these 330-entry tables, so sprite numbers used
                        // elsewhere must stay below 330.
                        sprites = new Sprite[330];
                        spriteRequests = new byte[330];
                        cellData = new short[330];
                        decodeBuffer = new byte[47];
                        soundOn = false;
                        isMusicOn = false;
                        isHintOn = false;
                        playPaused = false;
                        languageIndex = 0;
                    }
                    if (message == 1) {
                        enterState(2);
                    }
                    if (message == 2) {
                        screenGraphics.setColor(0);
                        fillScreen(0, 0, 176, 205);
                    }
                    if (message == 4) {
                        playPaused = false;
                    }
                    if (message == 5) {
                    	playPaused = true;
                    }
                    return;
                }
                case 2:
                {
                    if (message == 0)
                    {
                        // Every openArchive is closed before the next one opens. Sprites created
                        // in between read their data from the archive that is currently open.
                        openArchive("/4");
                        sprites[160] = createSprite(0, 1, true, true);
                        sprites[161] = createSprite(1, 1, false, false);
                        closeArchive();
                        openArchive("/7");
                        sprites[167] = createSprite(3, 1, false, false);
                        sprites[167].buildImage(0, 4, -1);
                        sprites[167].buildImage(0, 6, -1);
                        sprites[168] = createSprite(4, 1, true, true);
                        closeArchive();
                        // dialogOpen works as a repaint request. Screens paint only while it or
                        // backPressed is set, and most clear it after painting. Anything that
                        // changes visible content must set it.
                        dialogOpen = true;
                    }

                    if (message == 1)
                    {
                        if (!showingIntroText) {
                            if (!introTextLoaded)
                            {
                                // introTextLoaded makes the localisation load run once, even though message
                                // 1 arrives on every update.
                                introTextLoaded = true;
                                openArchive("/2");
                                // Stage 31 runs while archive "/2" is open and stage 32 after it
                                // is closed. Moving either call across closeArchive changes which
                                // data they can read.
                                runLoadStep(31);
                                closeArchive();
                                runLoadStep(32);
                                languageIndex = languageIds[0];
                                // languageIds[0] selects the language code used for the text file name.
                                loadLocalizedText("/" + getLanguageCode(languageIndex), 0);
                                creditsText = "";
                                noticeText = getTableString(196);
                                sprites[163].setCharSpacing(4);
                                noticeLines = sprites[163].wrapText(noticeText, 166, 999999);
                                sprites[163].setCharSpacing(0);
                            }
                            // The logo shows until elapsedTime passes 3500. The wrapped text then
                            // shows until it passes 7500, when the loader starts with the
                            // startupLoadSteps layout.
                            if (elapsedTime > 3500) {
                                showingIntroText = true;
                                dialogOpen = true;
                            }
                        }
                        else if (elapsedTime > 7500) {
                            loadSteps = startupLoadSteps;
                            enterState(4);
                        }
                    }

                    if (message == 2)
                    {
                        if ((dialogOpen) || (backPressed)) {
                            screenGraphics.setColor(0);
                            fillScreen(0, 0, 176, 205);
                            if (!showingIntroText) {
                                // 88, 102 is the centre of the 176 by 205 screen used throughout
                                // this method.
                                sprites[160].drawFrame(screenGraphics, 0, 88, 102, 0);
                            } else {
                                sprites[163].setCharSpacing(4);
                                sprites[163].drawWrapped(screenGraphics, noticeText, noticeLines, 88, 102, 0, 999, 3);
                                sprites[163].setCharSpacing(0);
                            }
                            dialogOpen = false;
                        }
                    }

                    if (message == 3)
                    {
                        // Only the logo and its text are dropped here. Sprite 161 is kept because
                        // the loading screen builds its marker from it.
                        sprites[160] = null;
                        noticeText = null;
                        noticeLines = null;
                    }
                    return;
                }
                case 3:
                {
                    if (message == 0) {
                        startMenu(9, 0, false);
                        isMenuReady = true;
                        fadeDirection = 1;
                        fadeTime = 0;
                        confirmBlinkTimer = 15;
                        itemConfirmed = false;
                        tipIndex = -1;
                        tipChosen = false;
                    }
                    if (message == 1) {
                        if (exitRequested) {
                            exitRequested = false;
                            // difficulty is compared with the id given to startMenu(9, ...) above.
                            // Answer 1 turns music and sound on, and any other answer turns both
                            // off.
                            if (difficulty == 9) {
                                if (choice == 1) {
                                    isMusicOn = true;
                                    soundOn = true;
                                } else {
                                    isMusicOn = false;
                                    soundOn = false;
                                }
                            }
                        }
                        // Every update leaves for state 5, whether or not an answer arrived.
                        enterState(5);
                    }
                    if (message == 2) {
                        fillScreen(16640767);
                    }
                    return;
                }
                case 4:
                {
                    if (message == 0) {
                        setSoftKeys(-1, -1, false);
                        resetList();
                        if (parentScreen == 13) {
                            // The boolean is stored as 1 or 0 in field 391 of the current slot
                            // before that slot is saved.
                            slotData[activeSlot][391] = saveFlag ? 1 : 0;
                            saveSlot(activeSlot);
                        }
                        frameDelayOverride = 1;
                        if (sprites[161] != null) {
                            activeBlock = new Unit();
                            activeBlock.animator = new Sprite2(sprites[161], 0, 0);
                            activeBlock.animator.setAnimation(0, -1);
                        }
                        loadProgress = 0;
                        stopSound(0);
                        if (!tipChosen) {
                            // One index picks the tip from both menuTips and playTips, so both
                            // tables must be valid at every index this can return. tipChosen
                            // keeps the same tip for the whole load. Screens that reset
                            // tipChosen get a fresh tip on the next load.
                            tipIndex = randomRange(0, playTips.length);
                            tipChosen = true;
                        }
                        // The screen waits for a key only when the target state is above 0 and not
                        // 3. Otherwise loadDelay is 6.
                        if (waitForKey = nextScreen > 0 && nextScreen != 3) {
                            loadDelay = 0;
                        } else {
                            loadDelay = 6;
                        }
                    }
                    if (message == 3) {
                        setFrameDelay(-1);
                        loadSteps = null;
                    }
                    if (message == 1) {
                        // For the layout used after the splash, the first 3 load steps are drawn
                        // without sub-step animation.
                        if (screenId == 4 && loadSteps == startupLoadSteps && listIndex < 3) {
                            hasSave = false;
                        }
                        // Each update advances the load by one step, handles events and services
                        // the frame. It then yields so other threads get time during the load.
                        tickQueue();
                        processPending();
                        idle();
                        Thread.yield();
                    }
                    if (message == 2) {
                        setClipRect(0, 0, 176, 205);
                        setColor(16640767);
                        fillScreen(0, 0, 176, 205);
                        // This step's position on the 139 pixel wide bar; the marker is drawn at
                        // loadProgress, the furthest one so far.
                        int barX;
                        if (hasSave && requestCount > 0) {
                            int nextIndex = listIndex + 2 < listLength ? listIndex + 2 : listLength;
                            // loadTotal is a divisor on every path here, so it must be above zero
                            // before this screen paints.
                            int start = 139 * (listIndex + 1) / listLength;
                            int end = nextIndex * 139 / listLength;
                            int stepWidth = (end - start) / requestCount;
                            // Worked example with loadTotal 10, loadIndex 3 and requestCount 4: start
                            // = 139*4/10 = 55, end = 5*139/10 = 69, stepWidth = 14/4 = 3. At
                            // idleTicks 1 this gives 55 + 3*2 = 61, and the result is capped at end.
                            if ((barX = 139 * (listIndex + 1) / listLength + stepWidth * (idleTicks + 1)) > end) {
                                barX = end;
                            }
                        } else {
                            barX = 139 * (listIndex + 1) / listLength;
                        }
                        if (barX > 139) {
                            barX = 139;
                        }
                        // loadProgress only grows, so the marker never moves back during one load.
                        // Message 0 resets it to 0.
                        if (barX > loadProgress) {
                            loadProgress = barX;
                        }
                        // Targets 41 and 42 show the selected slot's picture and texts. Targets
                        // 43, 44, 10 and 48 take their tip from playTips, and other targets use
                        // menuTips. No tip is shown before the first load step, or when nextState
                        // is -1.
                        if (nextScreen != 41 && nextScreen != 42) {
                            if (nextScreen != -1 && listIndex > 0) {
                                if (nextScreen != 43 && nextScreen != 44 && nextScreen != 10 && nextScreen != 48) {
                                    if (nextScreen != -1) {
                                        if (getText(menuTips[tipIndex][0]) != "") {
                                            sprites[162].drawString(screenGraphics, getText(menuTips[tipIndex][0]), 88, 36, 17);
                                        }
                                        Unit.label = "\\1" + getText(menuTips[tipIndex][1]) + "\\0";
                                        Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                        int lineHeight = sprites[163].getLineSpacing();
                                        // Font 163 is shared by all screens. Its line height is
                                        // forced to 10 only for this text and then put back.
                                        sprites[163].setLineSpacing(10);
                                        sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 70, 0, 9999, 17);
                                        sprites[163].setLineSpacing(lineHeight);
                                    }
                                } else {
                                    if (getText(playTips[tipIndex][0]) != "") {
                                        sprites[162].drawString(screenGraphics, getText(playTips[tipIndex][0]), 88, 36, 17);
                                    }
                                    Unit.label = "\\1" + getText(playTips[tipIndex][1]) + "\\0";
                                    Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                    int lineHeight = sprites[163].getLineSpacing();
                                    sprites[163].setLineSpacing(10);
                                    sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 70, 0, 9999, 17);
                                    sprites[163].setLineSpacing(lineHeight);
                                }
                            }
                        } else {
                            // stageStates keeps 5 ints per slot. The first one picks between the
                            // slot's two frames: slot 2 with a nonzero value draws frame 2*2+1 =
                            // 5.
                            int unlocked = stageStates[selectedArea * 5] == 0 ? 0 : 1;
                            sprites[14].drawFrame(screenGraphics, (selectedArea << 1) + unlocked, 88, 33, 0);
                            if (listIndex > 0) {
                                sprites[162].drawString(screenGraphics, getText(250 + selectedArea), 88, 53, 3);
                                Unit.label = "\\1" + getText(257 + selectedArea) + "\\0";
                                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                int lineHeight = sprites[163].getLineSpacing();
                                sprites[163].setLineSpacing(10);
                                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 100, 0, 9999, 3);
                                sprites[163].setLineSpacing(lineHeight);
                            }
                        }
                        // Once loading is done and a key is awaited, only the blinking prompt is
                        // drawn and the bar is skipped.
                        if (loadFinished && waitForKey) {
                            drawBlinkingText(88, 195);
                            break;
                        }
                        if (waitForKey && (!waitForKey || loadFinished)) {
                            return;
                        }
                        Graphics g = screenGraphics;
                        int barWidth = sprites[167].getFrameWidth(2);
                        int barHeight = sprites[167].getFrameHeight(2);
                        // The filled part scales with the drawn frame's width rather than 139.
                        // With a 140 pixel frame at loadIndex 4 of 10, the filled part is 140*5/10
                        // = 70 pixels.
                        int filled = barWidth * (listIndex + 1) / listLength;
                        sprites[167].drawFrame(g, 2, 18, 185, 0);
                        // The clip limits frame 3 to the filled width, so it shows over the empty
                        // bar drawn as frame 2. The full screen clip is restored right after,
                        // because later drawing assumes it.
                        setClipRect(18, 185, filled, barHeight);
                        sprites[167].drawFrame(g, 3, 18, 185, 0);
                        setClipRect(0, 0, 176, 205);
                        if (activeBlock != null) {
                            // The marker sits at loadProgress from the bar's left edge at x 18,
                            // shifted 2 pixels left.
                            activeBlock.animator.setPosition(loadProgress + 18 - 2, 185);
                            activeBlock.animator.update(frameDelta);
                            activeBlock.animator.draw();
                            return;
                        }
                    }
                    return;
                }
                case 5:
                {
                    if (message == 0) {
                        setSoftKeys(-1, -1, false);
                        fadeDirection = 1;
                        fadeTime = 0;
                        triggerSound(0);
                    }
                    if (message == 1) {
                        int key;
                        if (((key = findFirstPressed()) == 5) || (key == 11)) {
                            enterState(6);
                        }
                        if ((consumeRelease()) || ((pointerGesture))) {
                            enterState(6);
                        }
                    }
                    if (message == 2) {
                        fillScreen(0);
                        sprites[5].drawFrame(screenGraphics, 0, 0, 0, 0);
                        sprites[5].drawFrame(screenGraphics, 1, 0, 0, 0);
                        // Bit 0x200 of the clock flips every 512 ms, so the label blinks with a
                        // period of about 1024 ms.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            setClipRect(0, 0, 176, 205);
                            drawLabel(162, getText(15), 88, 14, 3);
                        }
                        drawLabel(162, getText(178), 88, 195, 3);
                    }
                    if (message == 3) {
                        cache = null;
                        activeButton = null;
                        backgroundSprite = null;
                    }
                    return;
                }
                case 6:
                {
                    updateMainMenu(message);
                    return;
                }
                case 8:
                {
                    if (message == 0) {
                        setItemList(2, optionsMenuItems, 2);
                        labels = new String[optionsMenuItems.length];
                        buildMenuLabels(optionsMenuItems, labels);
                        setSoftKeys(0, 1, false);
                        fadeDirection = 1;
                        fadeTime = 0;
                        confirmBlinkTimer = 15;
                        itemConfirmed = false;
                        dialogOpen = true;
                        if (parentScreen == 14) {
                            parentScreen = 6;
                        }
                    }
                    if (message == 1) {
                        if (exitRequested) {
                            exitRequested = false;
                            fadeTime = 0;
                            fadeDirection = 1;
                        } else {
                            moveCursor();
                            int key = findFirstPressed();
                            if ((key == 18) || (key == 5) || (key == 11)) {
                                // Only the low 28 bits of a hitbox entry are compared as the item
                                // id, and the top 4 bits are ignored. All menus below test items
                                // this way.
                                if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 10) {
                                    soundOn = (!soundOn);
                                    // Item 10 flips both sound flags. It restarts the music when
                                    // music becomes on and stops it otherwise.
                                    if (isMusicOn = !isMusicOn) {
                                        triggerSound(0);
                                    } else {
                                        stopSound(0);
                                    }
                                    buildMenuLabels(optionsMenuItems, labels);
                                }
                                if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 11) {
                                    // When music is turned off, musicPaused records that it was
                                    // paused, not stopped. Turning it back on then resumes it
                                    // instead of restarting. Leaving this screen clears
                                    // musicPaused.
                                    if (isMusicOn = !isMusicOn) {
                                        if (!musicPaused) {
                                            stopSound(0);
                                            triggerSound(0);
                                        } else {
                                            SoundPlayer.resume(0);
                                        }
                                    } else {
                                        musicPaused = true;
                                        SoundPlayer.pause(0);
                                    }
                                    buildMenuLabels(optionsMenuItems, labels);
                                } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 98) {
                                    isHintOn = (!isHintOn);
                                    vibrateIfEnabled(500);
                                    buildMenuLabels(optionsMenuItems, labels);
                                    // The hint setting is saved right away, unlike the sound
                                    // toggles.
                                    saveSettings();
                                } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 86) {
                                    itemConfirmed = true;
                                    playSoundEffect(9);
                                }
                                dialogOpen = true;
                            } else if (key == 19) {
                                playSoundEffect(10);
                                pendingAction = 4;
                                nextScreen = 6;
                            }
                        }
                        // The confirmed item blinks for 15 updates before its action runs. Screens
                        // 10, 37 and 47 use the same countdown.
                        if ((itemConfirmed) && (--confirmBlinkTimer <= 0)) {
                            pendingAction = 4;
                            nextScreen = 14;
                        }
                        updateFade(true);
                        if (parentScreen == 10) {
                            pendingClose = false;
                        }
                    }
                    if ((message == 2) && 
                            (dialogOpen || backPressed)) {
                        paintPanels(screenGraphics);
                        if (!isMenuReady) {
                            drawMenuItems(135, labels);
                            sprites[162].drawString(screenGraphics, getText(27).toUpperCase(), 88, 76, 3);
                            setClipRect(0, 0, 176, 205);
                            return;
                        }
                    }
                    if (message == 3) {
                        // Remembers the cursor position for this menu.
                        savedSelections[2] = selectedItem;
                        musicPaused = false;
                    }
                    return;
                }
                case 10:
                {
                    if (message == 0) {
                        resetPointer();
                        confirmBlinkTimer = 15;
                        itemConfirmed = false;
                        playPaused = true;
                        setItemList(5, pauseMenuItems, 3);
                        labels = new String[pauseMenuItems.length];
                        buildMenuLabels(pauseMenuItems, labels);
                        setSoftKeys(0, -1, false);
                        fadeDirection = 1;
                        fadeTime = 0;
                        tipIndex = -1;
                        tipChosen = false;
                        setClipRect(0, 0, 176, 205);
                        dialogOpen = true;
                        clearKeyStates();
                    }
                    if (message == 3) {
                        itemConfirmed = false;
                        playPaused = false;
                        // Records that the pause menu was the last screen, so screens opened from
                        // it can route back.
                        parentScreen = 10;
                        clearKeyStates();
                        menuConfirmed = false;
                    }
                    if (message == 1) {
                        if (exitRequested) {
                            exitRequested = false;
                            fadeTime = 0;
                            fadeDirection = 1;
                            // Each confirmation id maps to its own action. 249 goes through the
                            // loader to the main menu, 248 goes through the loader to state 13,
                            // and 294 restarts the level. Only answer 1 acts.
                            if (difficulty == 249 && choice == 1) {
                                enterState(4);
                                pendingAction = 0;
                                nextScreen = 6;
                                loadSteps = menuLoadSteps;
                                miniGameActive = false;
                                break;
                            }
                            if (difficulty == 248 && choice == 1) {
                                enterState(4);
                                pendingAction = 0;
                                nextScreen = 13;
                                loadSteps = mapLoadSteps;
                                miniGameActive = false;
                                break;
                            }
                            if (difficulty == 294 && choice == 1) {
                                resetPointer();
                                restartLevel();
                                break;
                            }
                        } else {
                            moveCursor();
                            int key = findFirstPressed();
                            // When forcedKey is not -1 it replaces the key that was actually read.
                            if (gestureKey != -1) {
                                key = gestureKey;
                            }
                            if (key == 18 || key == 5 || key == 11) {
                                // Item 283 toggles sound in place and redraws labels without
                                // closing the menu. Every other item starts the blink countdown
                                // first.
                                if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 283) {
                                    isMusicOn = !isMusicOn;
                                    soundOn = !soundOn;
                                    playSoundEffect(9);
                                    buildMenuLabels(pauseMenuItems, labels);
                                    dialogOpen = true;
                                } else {
                                    playSoundEffect(9);
                                    itemConfirmed = true;
                                }
                            }
                            if (itemConfirmed) {
                                dialogOpen = true;
                                menuConfirmed = true;
                                if (--confirmBlinkTimer <= 0) {
                                    if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 278) {
                                        enterState(returnState);
                                        playPendingSound();
                                    } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 288) {
                                        fromMenu2 = true;
                                        parentScreen = 10;
                                        nextScreen = 34;
                                        loadSteps = helpLoadSteps;
                                        enterState(4);
                                    } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 291) {
                                        pendingAction = 2;
                                        startMenu(248, 0, true);
                                    } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 292) {
                                        pendingAction = 2;
                                        startMenu(249, 0, true);
                                    } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 290) {
                                        pendingAction = 2;
                                        startMenu(294, 0, true);
                                    }
                                }
                            }
                            updateFade(true);
                        }
                    }
                    if (message == 2 && (dialogOpen || backPressed)) {
                        drawScreen();
                        if (!isMenuReady) {
                            setFillColor(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                            if (sprites[7] == null) {
                                playSlotSound(7, 1, 0, 24);
                            }
                            int titleHeight = sprites[7].getFrameHeight(0);
                            int titleWidth = sprites[7].getFrameWidth(0);
                            // The minus binds tighter than the shift, so this is (176 - width) /
                            // 2. A 100 pixel frame is drawn at x 38, centred on y 35.
                            sprites[7].drawFrame(screenGraphics, 0, 176 - titleWidth >> 1, 35 - (titleHeight >> 1), 0);
                            sprites[162].drawString(screenGraphics, getText(275), 88, 35, 3);
                            drawMenuItems(105, labels);
                            setClipRect(0, 0, 176, 205);
                        }
                        dialogOpen = false;
                    }
                    return;
                }
                case 11:
                {
                    updateOptionsMenu(message);
                    return;
                }
                case 13:
                {
                    updateStageMap(message);
                    return;
                }
                case 14:
                {
                    updateCredits(message);
                    return;
                }
                case 34:
                {
                    if (message == 0) {
                        setSoftKeys(-1, 1, false);
                        tipIndex = -1;
                        tipChosen = false;
                        setSoftKeys(-1, 1, false);
                        dialogOpen = true;
                        helpPage = 0;
                    }
                    if (message == 1) {
                        if (isKeyPressed(keyLeft)) {
                            playSoundEffect(11);
                            // Pages wrap over 15 entries. Going back from page 0 gives (0 - 1 +
                            // 15) % 15 = 14.
                            helpPage = (helpPage - 1 + 15) % 15;
                            dialogOpen = true;
                        } else if (isKeyPressed(keyDown)) {
                            playSoundEffect(11);
                            helpPage = (helpPage + 1 + 15) % 15;
                            dialogOpen = true;
                        } else if (isKeyHeld(19)) {
                            dialogOpen = true;
                            // Opened from the pause menu, back returns through the loader to state
                            // 10. Opened from anywhere else, it goes straight to the main menu.
                            if (parentScreen == 10) {
                                fromMenu2 = false;
                                nextScreen = 10;
                                loadSteps = pauseLoadSteps;
                                playSoundEffect(10);
                                enterState(4);
                            } else {
                                enterState(6);
                                playSoundEffect(10);
                            }
                        }
                    }
                    if ((message == 2) && (dialogOpen)) {
                        paintPanels(screenGraphics);
                        drawHelpPage();
                        sprites[162].drawString(screenGraphics, getText(26).toUpperCase(), 88, 11, 3);
                    }
                    return;
                }
                case 35:
                {
                    updateNameEntry(message);
                    return;
                }
                case 36:
                {
                    updateSlotSelect(message);
                    return;
                }
                case 37:
                {
                    if (message == 0) {
                        setItemList(3, modeMenuItems, 3);
                        setSoftKeys(0, 1, false);
                        fadeDirection = 1;
                        fadeTime = 0;
                        dialogOpen = true;
                        confirmBlinkTimer = 15;
                        itemConfirmed = false;
                    }
                    if (message == 1) {
                        int key = findFirstPressed();
                        moveCursor();
                        if ((key == 18) || (key == 5) || (key == 11)) {
                            itemConfirmed = true;
                            playSoundEffect(9);
                        } else if (key == 19) {
                            playSoundEffect(10);
                            triggerSound(0);
                            pendingAction = 4;
                            nextScreen = 6;
                        }
                        if ((itemConfirmed) && (--confirmBlinkTimer <= 0)) {
                            // Items 78 and 79 start the same game state 13 and differ only in
                            // playMode, 0 or 1.
                            if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 78) {
                                parentScreen = 37;
                                playMode = 0;
                                nextScreen = 13;
                                loadSteps = mapLoadSteps;
                                enterState(4);
                                loadPlayerRecord();
                                mapView = 0;
                                battleDelay = 48;
                            } else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 79) {
                                parentScreen = 37;
                                playMode = 1;
                                nextScreen = 13;
                                loadSteps = mapLoadSteps;
                                enterState(4);
                                loadPlayerRecord();
                                mapView = 0;
                                battleDelay = 48;
                            }
                        }
                        updateFade(true);
                    }
                    if ((message == 2) && 
                            (dialogOpen || backPressed)) {
                        paintPanels(screenGraphics);
                        if (!isMenuReady) {
                            drawMenuItems(135, (String[])null);
                            sprites[162].drawString(screenGraphics, getText(37).toUpperCase(), 88, 85, 3);
                            setClipRect(0, 0, 176, 205);
                            return;
                        }
                    }
                    return;
                }
                case 39:
                {
                    if (message == 2) {
                        drawDebugMessage();
                    }
                    if (message == 3) {
                        // totalMoney is stored in field 7 of the current slot and saved when this
                        // screen closes.
                        slotData[activeSlot][7] = totalMoney;
                        saveSlot(activeSlot);
                    }
                    return;
                }
                case 40:
                {
                    if (message == 2) {
                        drawDebugMessage();
                    }
                    return;
                }
                case 41:
                {
                    updateShop(message);
                    return;
                }
                case 42:
                {
                    if (message == 0) {
                        // Every message is passed to the state 41 handler first. The tutorial adds
                        // its checks and drawing on top.
                        updateShop(0);
                        // On re-entry with returnState already 42, the tutorial setup is skipped
                        // so the current stage and pointer survive a trip through the pause menu.
                        if (returnState == 42) {
                            return;
                        }
                        returnState = 42;
                        inPlay = true;
                        cellWidth2 = sprites[22].getFrameWidth(13);
                        cellHeight2 = sprites[22].getFrameHeight(13);
                        lastStepTime = System.currentTimeMillis();
                        cutsceneSprite = new Sprite2(sprites[95], 0, 0);
                        cutsceneSprite.setAnimation(0, -1);
                        infoLineTimer = (infoTopLine = 0);
                        hudWidth = -1;
                    }
                    if (message == 1) {
                        updateShop(1);
                        switch (stage)
                        {
                            case 0:
                                // Stage 0 waits until bridgeTimer exceeds 205 and at least 1000 ms
                                // have passed since entry.
                                if ((slideY > 205) && 
                                        (System.currentTimeMillis() - lastStepTime > 1000L)) {
                                    stage += 1;
                                }
                                break;
                            case 1:
                            case 2:
                            case 5:
                                if (isKeyHeld(keyFire)) {
                                    stage += 1;
                                }
                                break;
                            case 3:
                                if ((Unit.tabOpen[tabCursor]) && 
                                        (Unit.tabTextIds[tabCursor] - 121 == 3)) {
                                    stage += 1;
                                }
                                break;
                            case 4:
                                if ((Unit.tabOpen[tabCursor]) && 
                                        (Unit.tabTextIds[tabCursor] - 121 == 3) && (Unit.lastTabSelected[0])) {
                                    stage += 1;
                                }
                                break;
                            case 6:
                                if ((Unit.buyDialogOpen) && 
                                        (Unit.unitToBuy.unitKind == 11)) {
                                    stage += 1;
                                }
                                break;
                            case 7:
                                if (Unit.buyDialogOpen) break;
                                stage += 1;
                                lastStepTime = System.currentTimeMillis();
                                // Field 362 of the slot is set and saved when the drag ends, so
                                // the completed tutorial is stored before its last page.
                                slotData[activeSlot][362] = 1;
                                alternateHint = true;
                                saveSlot(activeSlot);
                                break;
                            case 8:
                                // For 1000 ms after stage 7 input is ignored, so a fire key that
                                // is still held does not skip the last page.
                                if (System.currentTimeMillis() - lastStepTime < 1000L) {
                                    resetPointer();
                                    return;
                                }
                                if (isKeyHeld(keyFire)) {
                                    stage += 1;
                                    enterState(41);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    if (message == 2) {
                        updateShop(2);
                        // The font's line height is saved before the stage drawing and restored
                        // after the switch, whichever stage changed it.
                        int lineHeight = sprites[163].getLineSpacing();

                        switch (stage)
                        {
                            case 1:
                            {
                                sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                                sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                                sprites[162].drawString(screenGraphics, getText(355), 88, 33, 3);
                                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                    sprites[162].drawString(screenGraphics, getText(357), 88, 180, 3);
                                }
                                int wrapWidth = sprites[22].getFrameWidth(0) - 16;
                                Unit.label = getText(356);
                                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, wrapWidth, 999999);
                                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                                break;
                            }
                            case 2:
                                drawScrollingText(358);
                                break;
                            case 3:
                            {
                                // Points at the fourth cell in the row. With cellWidth 20 this is
                                // 18 + 10 + 3*26 = 106.
                                int pointerX = 18 + cellWidth / 2 + 3 * (cellWidth + 6);
                                int pointerY = 13 + cellHeight / 2;
                                cutsceneSprite.setPosition(pointerX, pointerY);
                                cutsceneSprite.update(frameDelta);
                                cutsceneSprite.draw();
                                drawScrollingText(364);
                                break;
                            }
                            case 4:
                            {
                                int pointerX = 8 + cellOffsetX / 2;
                                int pointerY = 48 + cellOffsetY / 2 + 0 * (cellOffsetY - 1);
                                cutsceneSprite.setPosition(pointerX, pointerY);
                                cutsceneSprite.update(frameDelta);
                                cutsceneSprite.draw();
                                drawScrollingText(365);
                                break;
                            }
                            case 5:
                                drawScrollingText(366);
                                break;
                            case 6:
                            {
                                int pointerX = gridPosX[0][0];
                                // The enemy's map y minus scrollY gives its screen y.
                                int pointerY = gridPosY[0][0] - scrollY;
                                cutsceneSprite.setPosition(pointerX, pointerY);
                                cutsceneSprite.update(frameDelta);
                                cutsceneSprite.draw();
                                drawScrollingText(368);
                                break;
                            }
                            case 7:
                                cutsceneSprite.setPosition(83, 178);
                                cutsceneSprite.update(frameDelta);
                                cutsceneSprite.draw();
                                break;
                            case 8:
                            {
                                sprites[22].drawFrame(screenGraphics, 0, 88, 102, 0);
                                sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                                sprites[162].drawString(screenGraphics, getText(370), 88, 33, 3);
                                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                    sprites[162].drawString(screenGraphics, getText(357), 88, 180, 3);
                                }
                                // The text is wrapped 10 pixels narrower than on the stage 1 page.
                                int wrapWidth = sprites[22].getFrameWidth(0) - 16 - 10;
                                Unit.label = getText(371);
                                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, wrapWidth, 999999);
                                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                                break;
                            }
                            default:
                                break;
                        }

                        sprites[163].setLineSpacing(lineHeight);
                    }
                    if (message == 3) {
                        updateShop(3);
                    }
                    return;
                }
                case 43:
                {
                    GameCanvas canvas = this;
                    if (message == 0) {
                        if (hasKey) {
                            triggerSound(mapSoundId(selectedArea));
                            hasKey = false;
                        } else {
                            playPendingSound();
                        }
                        tipIndex = -1;
                        tipChosen = false;
                        returnState = 43;
                        inPlay = true;
                        setSoftKeys(2, -1, false);
                        loadSteps = null;
                        parentScreen = 43;
                        resetPointer();
                    }
                    if (message == 1) {
                        int key = findFirstPressed();
                        if (!cheatCodeEntered) {
                            // The comboKeys sequence advances only on an exact key match. Another key resets
                            // it, and -1 leaves progress as it is. Completing it sets cheatCodeEntered
                            // and stops further checks.
                            if ((key ^ comboKeys[comboIndex]) == 0) {
                                comboIndex += 1;
                                if (comboIndex >= comboKeys.length) {
                                    cheatCodeEntered = (!cheatCodeEntered);
                                    comboIndex = 0;
                                }
                            } else if (key != -1) {
                                comboIndex = 0;
                            }
                        }
                        // Opening the pause menu clears both held-button flags, so no button stays
                        // held when play resumes.
                        if (isKeyPressed(18)) {
                            playPaused = true;
                            enterState(10);
                            // Both held flags are cleared in one assignment.
                            buttonHeld[0] = (buttonHeld[1] = false);
                        }
                        updateLevel();
                        
                        canvas.updateGame();

                        boolean fadingIn = isFadeIn;
                        if (fadeActive) {
                            int target = fadingIn ? 255 : 16;
                            int step = fadingIn ? 24 : -48;
                            playFadeAlpha += step;
                            // After a step the alpha is clamped to the target, and fadeHoldCount
                            // counts the updates spent there, up to 12. Fading in by 24 from 0
                            // reaches 264 after 11 updates and is clamped to 255. Fading out by 48
                            // from 255 drops to 15 after 5 updates and is clamped to 16.
                            if (((fadingIn) && (playFadeAlpha >= target)) || ((!fadingIn) && (playFadeAlpha <= target)))
                            {
                                playFadeAlpha = target;
                                fadeHoldCount = Math.min(fadeHoldCount + 1, 12);
                                // applyState(stateAfterFade) runs only once the screen has stayed
                                // fully covered for 12 updates. stateAfterFade is then set to -1 so
                                // the same state is not applied again.
                                if ((fadingIn) && (fadeHoldCount == 12)) {
                                    applyState(stateAfterFade);
                                    stateAfterFade = -1;
                                    // If applyState left no fade running, or left a fade-in, a
                                    // fade-out from 255 starts here so the screen always uncovers
                                    // after the switch.
                                    if ((!fadeActive) || (isFadeIn)) {
                                        playFadeAlpha = 255;
                                        fadeActive = true;
                                        isFadeIn = false;
                                        fadeHoldCount = 0;
                                    }
                                }
                                else if (!fadingIn) {
                                    // A finished fade-out turns the overlay off. The alpha then
                                    // stays at 16 until the next fade sets it.
                                    fadeActive = false;
                                }
                            }
                        }
                        handleInput();
                        if (debugMode) {
                            playPaused = true;
                            // The debug overlay keeps the game paused. Fire closes it only after
                            // isIdleExpired allows.
                            if ((isKeyHeld(keyFire)) && 
                                    (isIdleExpired())) {
                                playPaused = false;
                                debugMode = false;
                                playSoundEffect(9);
                                resetPointer();
                                clearKeyStates();
                            }
                        }
                        // In mode 8 with no screen switch pending, dialog 464 opens.
                        if ((screenId == 43) && (mode == 8) && 
                                (nextState == -1)) {
                            startMenu(464, 1, false);
                            isMenuReady = true;
                        }
                    }
                    if (message == 2) {
                        canvas.drawScreen();
                        canvas.updatePanels();
                        // Paused play is dimmed, except when state 44 is current.
                        if ((playPaused) && (screenId != 44)) {
                            setFillColor(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                        }
                        if (debugMode) {
                            setFillColor(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                            sprites[22].getFrameWidth(0);
                            sprites[22].getFrameHeight(0);
                            sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                            sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                            int titleWidth = sprites[22].getFrameWidth(1);
                            sprites[22].drawFrame(screenGraphics, 1, 176 - titleWidth >> 1, 24, 0);
                            sprites[14].drawFrame(screenGraphics, (selectedArea << 1) + 1, 88, 85, 0);
                            sprites[162].drawString(screenGraphics, getText(265), 88, 33, 3);
                            sprites[22].getFrameWidth(6);
                            Unit.label = getText(465);
                            Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 144, 999999);
                            int lineHeight = sprites[163].getLineSpacing();
                            sprites[163].setLineSpacing(12);
                            sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 132, 0, 9999, 3);
                            sprites[163].setLineSpacing(lineHeight);
                            drawBlinkingText(88, 195);
                        }
                        if (fadeActive) {
                            // playFadeAlpha goes in the top byte with zero in the low 24 bits. At 255
                            // the colour is 0xFF000000.
                            setFillColor(0 | playFadeAlpha << 24);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                        }
                    }

                    if (message == 4) {
                        // Message 4 opens the pause menu, except in mode 8 on this screen.
                        if ((screenId != 43) || (mode != 8)) {
                            enterState(10);
                        }
                    }
                    if (message == 5) {
                        playPaused = true;
                    }
                    return;
                }
                case 44:
                {
                    updateTutorial(message);
                    return;
                }
                case 45:
                {
                    return;
                }
                case 46:
                {
                    updateSlotConfirm(message);
                    return;
                }
                case 47:
                {
                    if (message == 0) {
                        confirmBlinkTimer = 15;
                        itemConfirmed = false;
                        setSoftKeys(-1, -1, false);
                    }
                    if (message == 1) {
                        if (isKeyPressed(keyFire)) {
                            itemConfirmed = true;
                        }
                        // A fire press starts the 15-update blink, and then state 36 follows.
                        if ((itemConfirmed) && (--confirmBlinkTimer <= 0)) {
                            enterState(36);
                        }
                    }
                    if (message == 2) {
                        paintPanels(screenGraphics);
                        sprites[167].drawFrame(screenGraphics, 7, 88, 102, 0);
                        sprites[163].drawString(screenGraphics, getText(174), 88, 70, 3);
                        Unit.label = getText(175);
                        Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 125, 999999);
                        int lineHeight = sprites[163].getLineSpacing();
                        sprites[163].setLineSpacing(10);
                        sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                        sprites[163].setLineSpacing(lineHeight);
                        drawBlinkingText(88, 195);
                    }
                    return;
                }
                case 48:
                {
                    if (message == 0) {
                        tipIndex = -1;
                        tipChosen = false;
                        if (sprites[51] != null) {
                            activeBlock = new Unit();
                            activeBlock.animator = new Sprite2(sprites[51], 0, 0);
                            activeBlock.animator.setAnimation(2, -1);
                        }
                        triggerSound(0);
                        Unit.label = getText(474);
                        Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 166, 999999);
                    }
                    int key;
                    if ((message == 1) && 
                            (((key = findFirstPressed()) == 5) || (key == 11))) {
                        nextScreen = 6;
                        loadSteps = menuLoadSteps;
                        enterState(4);
                    }
                    if (message == 2) {
                        sprites[5].drawFrame(screenGraphics, 0, 0, 0, 0);
                        sprites[162].drawString(screenGraphics, getText(265), 88, 1, 17);
                        setFillColor(-2130706433);
                        fillPatternRect(screenGraphics, 0, 16, 176, 70);
                        sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 16, 0, 9999, 17);
                        if (activeBlock != null) {
                            // The animation is set again on every paint, so frames drawn here
                            // always come from animation 3.
                            activeBlock.animator.setAnimation(3, -1);
                            activeBlock.animator.setPosition(88, 127);
                            activeBlock.animator.update(frameDelta);
                            activeBlock.animator.draw();
                        }
                        sprites[63].drawFrame(screenGraphics, 73, 61, 171, 0);
                        sprites[57].drawFrame(screenGraphics, 73, 87, 171, 0);
                        sprites[69].drawFrame(screenGraphics, 73, 113, 171, 0);
                        sprites[61].drawFrame(screenGraphics, 73, 48, 184, 0);
                        sprites[66].drawFrame(screenGraphics, 73, 74, 184, 0);
                        sprites[53].drawFrame(screenGraphics, 67, 100, 184, 0);
                        sprites[56].drawFrame(screenGraphics, 73, 126, 184, 0);
                        drawBlinkingText(88, 198);
                    }
                    if (message == 3) {
                        cache = null;
                        bannerSprite = null;
                        if (activeBlock != null) {
                            // The marker sprite is released before the reference is dropped.
                            activeBlock.animator.release();
                            activeBlock = null;
                            return;
                        }
                    }
                    return;
                }
                case 49:
                {
                    handleCommand(message);
                    return;
                }
                default:
                {
                    new StringBuffer().append("State [").append(screenId).append("] is undefined. Message sent was: ")
                            .append(message);
                    break;
                }
            }
            return;
        }
        catch (Exception e)
        {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(screenId).append("]");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Restarts the current level from the pause menu: the same in-place retry the failed-level
     * dialog runs (GameCanvas.10 handleInput, choice 1 of 464), then play resumes in returnState.
     */
    private static void restartLevel() {
        stopSound(0);
        Unit.finishedFlag = false;
        resetLevel();
        // The slot sprite is loaded on demand when it is absent.
        if (GameCanvas.sprites[Lookup.slotSprites[selectedArea]] == null) {
            playSlotSound(Lookup.slotSprites[selectedArea], 1, 0, 24);
        }
        loadSprite(165, 4, 1, false, false);
        loadSprite(166, 5, 1, false, false);
        Unit.workerUnit.onAction(2);
        applyState(1);
        debugEnabled = true;
        setSoftKeys(2, -1, false);
        clearKeyStates();
        if (playPaused) {
            playPaused = false;
        }

        dialogOpen = true;
        enterState(returnState);
    }
    static int offY;
    private static boolean dirty4;
    private static boolean loaded;
    static boolean forceRefresh;
    private static int actionTimer;
    static boolean busy;

    /**
     * This stores the selection shown by drawSoftKeys and clears dirty4.
     */
    private static void setSoftKeys(int index, int timer, boolean flag) {
        leftSoftKey = index;
        rightSoftKey = timer;
        dirty4 = false;
    }

    private static void drawSoftKeys() {
        // Nothing is drawn while actors are frozen. On screens 41 and 42, drawing also needs
        // slideY of at least 205 and must not have both gameOver and introDone set.
        if (!Unit.timeFrozen && (screenId != 42 && screenId != 41 || slideY >= 205 && (!gameOver || !introDone))) {
            if (sprites != null && sprites[162] != null) {
                sprites[162].setPalette(0);
                if (leftSoftKey != -1) {
                    if (leftSoftKey == 0) {
                        sprites[168].drawFrame(screenGraphics, 0, 1, 204, 0);
                    } else if (leftSoftKey == 2) {
                        sprites[168].drawFrame(screenGraphics, 2, 1, 204, 0);
                    }
                }
                if (rightSoftKey != -1) {
                    if (rightSoftKey == 1) {
                        sprites[168].drawFrame(screenGraphics, 1, 175, 204, 0);
                        // Frame 1 returns early, so text 303 is drawn only with frame 3.
                        return;
                    }
                    if (rightSoftKey == 3) {
                        sprites[168].drawFrame(screenGraphics, 3, 175, 204, 0);
                        // The caption appears only on screens 44 and 42.
                        if (screenId == 44 || screenId == 42) {
                            sprites[162].drawString(screenGraphics, getTableString(303), 154, 203, 40);
                        }
                    }
                }
            }
        }
    }

    private static void clearSoftKeys() {
        // The value -1 means no selection frame is drawn for that side.
        rightSoftKey = -1;
        leftSoftKey = -1;
        dirty4 = false;
    }

    private static void resetList() {
        loadFinished = false;
        loaded = true;
        listIndex = 0;
        listLength = loadSteps.length;
        hasSave = false;
        // This compares array identity, not contents. Sound 0 stops only when the active layout is
        // shopLoadSteps or menuLoadSteps itself.
        if (loadSteps == shopLoadSteps || loadSteps == menuLoadSteps) {
            stopSound(0);
        }
    }

    private static boolean processPending() {
        // This only acts when a load is pending and loadFinished is set. Otherwise the pointer is
        // reset and busy is cleared.
        if (loaded && loadFinished) {
            // Any positive target other than 3 waits until the fire key is pressed. Returning
            // false here leaves loaded, loadFinished and nextScreen as they are, so the same
            // transition is tried again on the next call.
            if (nextScreen > 0 && nextScreen != 3 && !isKeyPressed(keyFire)) {
                return false;
            }
            enterState(nextScreen);
            // Screens 6 and 13 skip the table setup but still clear the pending state below.
            if (nextScreen != 6 && nextScreen != 13) {
                // The level and the tutorial level both start with the worker walking in.
                if (nextScreen == 43 || nextScreen == 44) {
                    applyState(1);
                } else if (nextScreen == 41 || nextScreen == 42) {
                    // Tab x positions start at 18 and step by the measured line height plus 6. For
                    // example, a height of 10 gives 18, 34, 50 and so on.
                    int lineHeight = sprites[23].getFrameHeight(11);
                    for (int i = 0; i < tabPosX.length; i++) {
                        tabPosX[i] = 18 + i * (lineHeight + 6);
                    }
                    for (int i = 0; i < thirdTabSlotNew.length; i++) {
                        thirdTabSlotNew[i] = false;
                    }
                    for (int i = 0; i < thirdTabNew.length; i++) {
                        thirdTabNew[i] = false;
                    }
                    for (int i = 0; i < boardFlags.length; i++) {
                        boardFlags[i] = false;
                    }
                    for (int i = 0; i < firstTabNew.length; i++) {
                        firstTabNew[i] = false;
                    }
                    for (int i = 0; i < secondTabNew.length; i++) {
                        secondTabNew[i] = false;
                    }
                    for (int i = 0; i < lastTabNew.length; i++) {
                        lastTabNew[i] = false;
                    }
                    for (int i = 0; i < firstTabSlotNew.length; i++) {
                        for (int col = 0; col < firstTabSlotNew[i].length; col++) {
                            firstTabSlotNew[i][col] = false;
                        }
                    }

                    // Rebuild the flag tables from every actor list
                    for (int index = 0; index < 4; index++) {
                        Unit entry = Unit.slots[index];
                        Object next = null;
                        Unit actor;
                        for (; entry != null; entry = actor) {
                            // The successor is read before this entry is processed.
                            actor = entry.nextUnit;
                            switch (entry.unitKind) {
                                case 3:
                                    lastTabNew[1] = entry.canUpgrade;
                                    break;
                                case 4:
                                case 10:
                                    if (entry.unitKind == 4) {
                                        thirdTabSlotNew[entry.slotIndex] = entry.canUpgrade;
                                        break;
                                    }
                                    if (entry.unitKind == 10) {
                                        thirdTabNew[1] = entry.canUpgrade;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    // Kinds 5 to 9 map to firstTabSlotNew rows 0 to 4.
                                    firstTabSlotNew[entry.unitKind - 5][entry.slotIndex] = entry.canUpgrade;
                                    break;
                                case 11:
                                    lastTabNew[0] = entry.canUpgrade;
                                    break;
                                case 16:
                                    for (int slot = 0; slot < Unit.listedPowerUps.length; slot++) {
                                        // This is true when any slot's state is 0 or 3, or is 2
                                        // with its flagged bit set. The break keeps the first
                                        // match, so a later slot cannot reset it to false.
                                        lastTabNew[2] = Unit.powerUpStates[Unit.listedPowerUps[slot][0]] == 0 || Unit.powerUpStates[Unit.listedPowerUps[slot][0]] == 3
                                                || Unit.powerUpStates[Unit.listedPowerUps[slot][0]] == 2 && Unit.done2[Unit.listedPowerUps[slot][0]];
                                        if (lastTabNew[2]) {
                                            break;
                                        }
                                    }
                                    break;
                                case 22:
                                    secondTabNew[entry.boxKind] = entry.canUpgrade;
                                    break;
                                default:
                                    break;
                            }
                            // The summaries are recomputed after each actor, so they reflect every
                            // actor seen so far. thirdTabNew[0] means any thirdTabSlotNew entry is set,
                            // and firstTabNew[row] means any cell in that row is set. With an empty
                            // table, the value stays false from the clearing above.
                            switch (entry.unitKind) {
                                case 4:
                                    for (int i = 0; i < thirdTabSlotNew.length; i++) {
                                        thirdTabNew[0] = false;
                                        if (thirdTabSlotNew[i]) {
                                            thirdTabNew[0] = true;
                                            break;
                                        }
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    for (int i = 0; i < firstTabSlotNew[entry.unitKind - 5].length; i++) {
                                        firstTabNew[entry.unitKind - 5] = false;
                                        if (firstTabSlotNew[entry.unitKind - 5][i]) {
                                            firstTabNew[entry.unitKind - 5] = true;
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // These four screens restart actor updates and the action timer.
            if (nextScreen == 43 || nextScreen == 44 || nextScreen == 41 || nextScreen == 42) {
                Unit.flushQueues();
                actionTimer = 0;
            }
            // The pending state is cleared so the transition runs only once.
            loaded = false;
            nextScreen = -1;
            return true;
        }
        resetPointer();
        busy = false;
        return false;
    }
    static int baseValue;
    static int offsetValue;
    static int depthValue;
    static int extraValue;
    static int levelBonus;
    static boolean optionFlag;
    private static Unit[] actorSlots;
    public static int counter;
    private static int[] table8;
    private static int[] table9;
    private static int[] table5;
    private static int[] table10;
    static int[] table16;
    /**
     * Indexed by slot count minus one, then by slot. Each row has five entries.
     */
    public static int posX;
    public static int posY;
    private static boolean visibleFlag;
    private static int[] extraIds;
    private static int[] spareIds;
    private static int[] cachedIds;
    private static int[] reservedIds;
    private static int[] tempIds;
    private static boolean loadingDone;
    private static int requestCount;
    private static int textMode;
    private static int levelObjectCount;
    /**
     * Filled by step 42 and read by step 43. Step 23 resets levelObjectCount to 0.
     */
    private static int[] levelObjectIds = new int[100];
    private static String textBuffer;
    private static short[] textOffsets;
    private static int[] miscIds;
    private static String[] strings;
    private static Image backBuffer;
    static Graphics backGraphics;
    private static byte[] byteBuffer;
    static boolean needsRefresh;
    static boolean levelStarted;
    static boolean levelFinished;
    static boolean badgeAnimating;
    private static boolean[] slotFlags;
    private static Sprite2 loadingAnim;
    private static boolean hasFirstEffect;
    private static boolean hasSecondEffect;
    private static int firstEffect;
    private static int secondEffect;
    private static boolean levelEnding;
    private static int[] recordList;
    private static int[] recordValues;
    private static String lastMessage;
    private static boolean skipProfileLoad;
    public static boolean hudVisible;
    private static int savedNameCount;
    private static boolean[] unlockFlags;
    static int stageStep;
    private static int[] stageValues;
    static int stageIndex;
    private static boolean heroesReady;
    private static Unit leadActor;
    private static Unit secondActor;
    private static Unit thirdActor;
    private static Unit fourthActor;
    private static Unit fifthActor;
    private static Sprite2 effectAnim;
    public static boolean extraMode;
    private static int tutorialStep;
    // Read under other names: the loader's chapter is the area (selectedArea), Unit's is the
    // stage (currentLevel, which the chapter mode starts at selectedArea * 5).
    static int chapterIndex;
    static int currentLevel;
    private static Unit cursorActor;
    static boolean levelReady;
    private static Sprite overlaySheet;
    private static Sprite2 overlayAnim;
    private static String pendingText;
    private static boolean levelLoaded;
    static int pendingIndex;
    private static boolean introPlayed;
    private static boolean continueGame;
    static GameCanvas instance;
    private static byte[] recordData;
    private static String langFrench = "FR";
    private static String langItalian = "IT";
    private static String langKorean = "KR";

    // Runs one loading, reset or release step, chosen by its id.
    private static void runLoadStep(int step) {
        // Every case either returns or breaks, and nothing follows the switch, so both end the
        // step. Unknown ids do nothing.
        switch (step) {
            case 0:
                closeArchive();
                return;
            case 1:
                openArchive("/2");
                return;
            case 6:
                openArchive("/7");
                return;
            case 20:
                // Undoes what steps 34 and 47 set up, then releases the rest of the graphics
                // and sounds. The text table stays: every layout loads it (30 or 46) before this
                // step.
                overlaySheet = null;
                overlayAnim = null;
                // The graphics are dropped before the image they draw into.
                backGraphics = null;
                backBuffer = null;
                sprites[169] = null;
                markUnusedSlots();
                restartQueuedSounds();
                return;
            case 21:
                SoundPlayer.unload(0);
                SoundPlayer.unload(1);
                return;
            case 22:
                Unit.clearAll();
                loadingAnim = null;
                return;
            case 23:
                // tutorialStep is reset only in state 6, and other states keep it across levels.
                if (nextScreen == 6) {
                    tutorialStep = 0;
                }
                hasFirstEffect = false;
                hasSecondEffect = false;
                inputLocked = false;
                Unit.rackItemCount = 0;
                Unit.finishedFlag = false;
                Unit.initialized = false;
                // Each row is walked to its own length, so the grid rows may differ in size.
                // gridTimers must have the same shape as gridState.
                for (int row = 0; row < Unit.rackItemHomes.length; row++) {
                    for (int col = 0; col < Unit.rackItemHomes[row].length; col++) {
                        Unit.rackItemHomes[row][col] = 0;
                        Unit.rackItemPositions[row][col] = 0;
                    }
                }
                pendingIndex = -1;
                savedNameCount = 0;
                // The first refresh of the next stage recounts the stations and starts the day's
                // countdown, as resetLevel arranges for a retry.
                forceRefresh = true;
                countdownRunning = false;
                bonusTimer = 0;
                // Starting at Integer.MAX_VALUE means any recorded time is lower.
                countdownLeft = Integer.MAX_VALUE;
                levelObjectCount = 0;
                firstFrame = true;
                stageIndex = 0;
                leadActor = null;
                secondActor = null;
                thirdActor = null;
                fourthActor = null;
                fifthActor = null;
                heroesReady = false;
                stageStep = 0;
                selectedItem = -1;
                dayElapsed = 0;
                servedCount = 0;
                lostCount = 0;
                chapterServedCount = 0;
                lastSpawnSecond = 0;
                dayMoney = 0;
                spawnedCount = 0;
                levelFinished = false;
                Unit.payLineStayedShort = true;
                Unit.helpUsed = false;
                // enemySpawns is made of groups of five ints, and only the second and fourth of
                // each group are cleared. For example, a length of 20 gives 4 groups and clears
                // indices 1, 3, 6, 8, 11, 13, 16 and 18.
                for (int entry = 0; entry < enemySpawns.length / 5; entry++) {
                    enemySpawns[entry * 5 + 1] = 0;
                    enemySpawns[entry * 5 + 3] = 0;
                }
                Unit.decorationCount = 0;
                Unit.queueSize = 0;
                Unit.clipBoxCount = 0;
                // Fresh arrays are created instead of clearing the old ones. Code still holding an
                // old array keeps its old contents.
                Unit.workerQueue = new int[5];
                Unit.pairSpawnAllowed = true;
                Unit.activeCount = 0;
                Unit.doorCustomers = new Unit[3];
                Unit.seatRouteCount = 0;
                Unit.leavingRouteCount = 0;
                Unit.passerByRouteCount = 0;
                Unit.waypointCount = 0;
                Unit.doorCustomerCount = 0;
                Unit.payCounterFlashing = false;
                Unit.timeFrozen = false;
                Unit.clearAll();
                Unit.resetTables();
                Unit.resetBoard();
                Unit.first = null;
                Unit.current = null;
                Unit.thirdHelper = null;
                Unit.fourthHelper = null;
                badgeAnimating = false;
                levelEnding = false;
                // No play phase runs until a stage starts one: the map and the shop draw over the
                // play screen, which would otherwise still show the last results.
                mode = 0;
                return;
            case 30:
                {
                    String packName;
                    // The pack path is "/" followed by the name given for languageIndex. Step 46
                    // loads the same pack with mode 1.
                    loadLocalizedText(packName = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString(), 0);
                    textMode = 0;
                    return;
                }
            case 31:
                sprites[162] = createSprite(0, 1, false, false);
                sprites[163] = createSprite(1, 31, false, false);
                sprites[164] = createSprite(2, 1, false, false);
                // Only sprite 162 gets palette mode -1. Step 32 later sets the palette shared by
                // 162 to 164.
                sprites[162].setPaletteMode(-1);
                sprites[165] = createSprite(4, 1, false, false);
                sprites[166] = createSprite(5, 1, false, false);
                return;
            case 32:
                {
                    short[] palette = (short[]) readObject(3);
                    // Step 31 must have filled sprites 162 to 164 first. The palette is read from
                    // object 3 of whichever pack is open at this point.
                    sprites[162].setColors(palette);
                    sprites[163].setColors(palette);
                    sprites[164].setColors(palette);
                    return;
                }
            case 33:
                setSlotVisible(1, 1, 24);
                return;
            case 34:
                openArchive("/5");
                mainSprite = createSprite(2, 1, true, true);
                (cursorSprite = new Sprite2(mainSprite, 0, 0)).setAnimation(0, -1);
                cursor = new Sprite2(mainSprite, 0, 0);
                // Each pack is closed before the next is opened. Sprite 5 is only queued and is
                // loaded when step 140 runs.
                closeArchive();
                setSlotVisible(5, 1, 24);
                openArchive("/7");
                overlaySheet = createSprite(2, 1, true, true);
                (overlayAnim = new Sprite2(overlaySheet, 0, 0)).setAnimation(0, -1);
                closeArchive();
                return;
            case 35:
                {
                    openArchive("/5");
                    byte[] imageData = loadBytes(0);
                    icons[1] = Image.createImage(imageData, 0, imageData.length);
                    closeArchive();
                    ScreenSetup.attach(GloftSALL.midlet, instance, 176, 205);
                    return;
                }
            case 36:
                return;
            case 37:
                nextScreen = 5;
                nextScreen = 3;
                return;
            case 38:
                loadSineTable("/1", 0, 1);
                return;
            case 39:
                activeSlot = 0;
                // activeSlot is set back to 0 before profiles 0 to 3 are read.
                for (int profile = 0; profile < 4; profile++) {
                    loadSlot(profile);
                }
                break;
            case 40:
                openArchive("/0");
                SoundPlayer.allocate(47);
                clearSpriteSlots();
                // The slot count must equal the 47 allocated just above.
                for (int slot = 0; slot < 47; slot++) {
                    resetTrack(slot);
                }
                break;
            case 41:
                {
                    openArchive("/6");
                    readObject(0);
                    readObject(1);
                    readObject(2);
                    readObject(3);
                    readObject(4);
                    // Only objects 5, 8, 9, 10 and 16 are kept. The other objects are read and
                    // discarded.
                    table5 = (int[]) readObject(5);
                    readObject(6);
                    readObject(7);
                    table8 = (int[]) readObject(8);
                    table9 = (int[]) readObject(9);
                    table10 = (int[]) readObject(10);
                    readObject(11);
                    readObject(12);
                    readObject(13);
                    readObject(14);
                    readObject(15);
                    table16 = (int[]) readObject(16);
                    // Row n holds the positions for n + 1 slots, and -1 fills the unused columns.
                    // Row 1 puts two slots at x 73 and 131 on y 116. Row 3 makes a 2x2 grid at
                    // (73,91), (131,91), (73,145) and (131,145).
                    gridPosX = new int[][]{{102, -1, -1, -1, -1}, {73, 131, -1, -1, -1}, {65, 101, 137, -1, -1},
                            {73, 131, 73, 131, -1}, {65, 101, 137, 73, 131}};
                    gridPosY = new int[][]{{116, -1, -1, -1, -1}, {116, 116, -1, -1, -1}, {116, 116, 116, -1, -1},
                            {91, 91, 145, 145, -1}, {91, 91, 91, 145, 145}};
                    closeArchive();
                    return;
                }
            case 42:
                {
                    if (playMode == 1) {
                        // Play mode 1 opens pack selectedArea * 5 + 13, so chapter 2 gives "/23".
                        // Other modes open currentLevel + 9, so stage 3 gives "/12". Step 45 opens
                        // the same pack.
                        openArchive(new StringBuffer().append("/").append(selectedArea * 5 + 4 + 9).toString());
                    } else {
                        openArchive(new StringBuffer().append("/").append(currentLevel + 9).toString());
                    }
                    byte[] data;
                    if ((data = loadBytes(0)) != null) {
                        int offset = 0;
                        // Each record is a run of little-endian 16-bit fields; the fifth holds the count beyond five.
                        while (offset < data.length) {
                            int fieldCount = (data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff;
                            // A stored count of 3 gives 8 fields, so the record spans 16 bytes and
                            // offset moves past it.
                            fieldCount += 5;
                            int[] fields = new int[fieldCount];
                            int[] params = new int[10];
                            int actorType = -1;
                            for (int field = 0; field < fieldCount; field++) {
                                fields[field] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                                offset += 2;
                            }
                            params[0] = fields[2];
                            params[1] = fields[3];
                            params[2] = fields[7];
                            params[3] = fields[0];
                            params[4] = fields[6];
                            params[5] = fields[1];
                            int objectType;
                            if ((objectType = params[3]) == 90) {
                                // Object 90 has its second parameter moved on by one. Step 45 does
                                // the same, so the sprite lookup sees the same value that creation
                                // does.
                                params[1] = fields[3] + 1;
                            }
                            // Objects 201 to 220 all become actor type 2. None of them are cases
                            // in the switch, so nothing overrides this.
                            if (objectType >= 201 && objectType <= 220) {
                                actorType = 2;
                            }
                            switch (objectType) {
                                case 8:
                                    actorType = -10;
                                    break;
                                case 9:
                                    actorType = -20;
                                    break;
                                case 10:
                                    actorType = 1;
                                    params[6] = fields[5];
                                    break;
                                case 23:
                                    actorType = 22;
                                    params[6] = fields[5];
                                    break;
                                case 31:
                                    actorType = 26;
                                    break;
                                case 83:
                                    actorType = 9;
                                    break;
                                case 84:
                                    actorType = 4;
                                    break;
                                case 85:
                                    actorType = 5;
                                    break;
                                case 86:
                                    actorType = 7;
                                    break;
                                case 87:
                                    actorType = 6;
                                    break;
                                case 88:
                                    actorType = 8;
                                    break;
                                case 89:
                                    actorType = 10;
                                    break;
                                case 90:
                                    actorType = 16;
                                    break;
                                case 91:
                                    actorType = 12;
                                    break;
                                case 97:
                                    actorType = 21;
                                    params[6] = fields[5];
                                    break;
                                case 99:
                                    actorType = 24;
                                    params[6] = fields[5];
                                    break;
                                case 100:
                                    actorType = 11;
                                    params[6] = fields[5];
                                    break;
                                case 200:
                                    actorType = 3;
                                    break;
                                default:
                                    break;
                            }
                            int spriteId;
                            // The object-type to actor-type mapping here must stay in step with
                            // the one in step 45. This pass creates no actors. It only collects
                            // the sprite ids that step 43 will request, so an object type added
                            // only to step 45 would get an actor without its sprite.
                            if (actorType != -1 && (spriteId = Unit.getSpriteIndex(actorType, params)) != -1) {
                                levelObjectIds[levelObjectCount++] = spriteId;
                            }
                        }
                    }
                    closeArchive();
                    return;
                }
            case 43:
                {
                    // The item table holds groups of four ints: level, index into
                    // ItemTable.itemSprites, and palette bit, with the fourth unused here. At most
                    // eight entries may match one level, since the match arrays hold eight.
                    int[] itemTable = spawnTable;
                    if (playMode == 1) {
                        itemTable = Unit.areaSpawnTable;
                    }
                    int[] itemSprites = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int[] itemFrames = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int entryCount = itemTable.length / 4;
                    int matchCount = 0;
                    for (int entry = 0; entry < entryCount; entry++) {
                        int level = itemTable[entry << 2];
                        int matches;
                        // Play mode 1 matches entries against the chapter, and every other mode
                        // matches against the stage number.
                        if ((matches = playMode == 1 ? selectedArea == level ? 1 : 0 : currentLevel == level ? 1 : 0) != 0) {
                            itemSprites[matchCount] = ItemTable.itemSprites[itemTable[(entry << 2) + 1]];
                            itemFrames[matchCount] = itemTable[(entry << 2) + 2];
                            matchCount++;
                        }
                    }
                    miniGameActive = false;
                    // The item slots start as a new array of ten zeros for each level.
                    Unit.itemCount = 0;
                    Unit.itemSlots = new int[10];
                    // Sprite ids 15 to 159 are checked one by one. Each one ends up either
                    // requested once with its palette mask and flags, or skipped.
                    for (int spriteId = 15; spriteId < 160; spriteId++) {
                        int paletteMask = 1;
                        // Every id starts with flags 24, and the tests below set it to 0 for the
                        // listed ids.
                        int requestFlags = 24;
                        int needed = 0;
                        int baseItem = 0;
                        int isItem = 0;
                        int isAltItem = 0;
                        for (int index = 0; index < ItemTable.itemSprites.length; index++) {
                            if (spriteId == ItemTable.itemSprites[index]) {
                                isItem = 1;
                                baseItem = spriteId;
                                // An item sprite starts with no palette bits, so only the frames
                                // of matched entries are loaded. An alternate sprite keeps bit 0.
                                paletteMask = 0;
                                break;
                            }
                            if (spriteId == Tables.spriteForType[index]) {
                                isAltItem = 1;
                                baseItem = ItemTable.itemSprites[index];
                                break;
                            }
                        }
                        if (isItem != 0 || isAltItem != 0) {
                            for (int index = 0; index < matchCount; index++) {
                                if (baseItem == itemSprites[index]) {
                                    needed = 1;
                                    // Matched frames 1 and 3 give an item sprite mask of 10
                                    // (binary 1010). For the alternate sprite they give 11.
                                    paletteMask |= 1 << itemFrames[index];
                                }
                            }
                            // Item sprites not used this level are skipped, even if they appear in
                            // alwaysLoadedIds.
                            if (needed == 0) {
                                continue;
                            }
                        }
                        // States 41 and 42 never load alternate item sprites but always load
                        // sprite 24.
                        if ((nextScreen == 41 || nextScreen == 42) && isAltItem != 0) {
                            needed = 0;
                        }
                        // Play mode 2 never loads sprites 23 and 47 through this loop.
                        if (playMode == 2 && (spriteId == 23 || spriteId == 47)) {
                            needed = 0;
                        }
                        if ((nextScreen == 41 || nextScreen == 42) && spriteId == 24) {
                            needed = 1;
                        }
                        if (isItem == 0 && isAltItem == 0) {
                            int isChapterSprite = 0;
                            for (int index = 0; index < ItemTable.chapterSprites.length; index++) {
                                if (spriteId == ItemTable.chapterSprites[index]) {
                                    isChapterSprite = 1;
                                    break;
                                }
                            }
                            if (isChapterSprite != 0) {
                                // This subtraction gives the chapter only if
                                // ItemTable.chapterSprites is a run of consecutive ids starting at
                                // chapterSprites[0]. Only the current chapter's sprite is kept,
                                // and none at all in states 41 and 42.
                                int chapter = spriteId - ItemTable.chapterSprites[0];
                                if (selectedArea != chapter || nextScreen == 41 || nextScreen == 42) {
                                    continue;
                                }
                                needed = 1;
                            }
                        }
                        // Ids 97 to 103 are never requested by this loop. Step 54 loads the single
                        // one needed, 97 + selectedArea, straight from pack "/7".
                        if (spriteId < 97 || spriteId > 103) {
                            // Sprite 44 is needed on stages that are multiples of 5, such as 0, 5
                            // and 10, and in states 42 and 44.
                            if (spriteId == 44 && (currentLevel % 5 == 0 || nextScreen == 42 || nextScreen == 44)) {
                                needed = 1;
                            }
                            // Both searches stop as soon as the id is known to be needed.
                            for (int index = 0; index < alwaysLoadedIds.length && needed == 0; index++) {
                                if (spriteId == alwaysLoadedIds[index]) {
                                    needed = 1;
                                }
                            }
                            // levelObjectIds was filled by step 42, so that step must run first
                            // for level objects to have their sprites.
                            for (int index = 0; index < levelObjectCount && needed == 0; index++) {
                                if (spriteId == levelObjectIds[index]) {
                                    needed = 1;
                                }
                            }
                            if (nextScreen != 41 && nextScreen != 42) {
                                switch (spriteId) {
                                    case 28:
                                        requestFlags = 0;
                                        break;
                                    case 34:
                                        paletteMask = 3;
                                        break;
                                    case 40:
                                        paletteMask = 1;
                                        break;
                                    case 41:
                                        paletteMask = 7;
                                        break;
                                    case 51:
                                        // Profile fields 36 and 32 to 35 choose a single palette
                                        // bit. A value of 2 gives mask 4, and a negative value
                                        // falls back to mask 1.
                                        if (slotData[activeSlot][36] >= 0) {
                                            paletteMask = 1 << slotData[activeSlot][36];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 90:
                                        if (slotData[activeSlot][32] >= 0) {
                                            paletteMask = 1 << slotData[activeSlot][32];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 91:
                                        if (slotData[activeSlot][33] >= 0) {
                                            paletteMask = 1 << slotData[activeSlot][33];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 92:
                                        if (slotData[activeSlot][34] >= 0) {
                                            paletteMask = 1 << slotData[activeSlot][34];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 93:
                                        if (slotData[activeSlot][35] >= 0) {
                                            paletteMask = 1 << slotData[activeSlot][35];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (spriteId) {
                                    case 28:
                                    case 34:
                                    case 38:
                                    case 39:
                                    case 40:
                                    case 42:
                                    case 43:
                                    case 45:
                                    case 46:
                                    case 48:
                                        // In states 41 and 42 these sprites are never requested,
                                        // even when they are listed as always loaded.
                                        needed = 0;
                                        break;
                                    case 41:
                                    case 51:
                                        paletteMask = 7;
                                        break;
                                    case 90:
                                    case 91:
                                    case 92:
                                    case 93:
                                        paletteMask = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (needed != 0) {
                                if (spriteId >= 71 && spriteId <= 89) {
                                    requestFlags = 0;
                                }
                                if (spriteId >= 51 && spriteId <= 70) {
                                    requestFlags = 0;
                                }
                                if (spriteId >= 90 && spriteId <= 93) {
                                    requestFlags = 0;
                                }
                                if (spriteId >= 104 && spriteId <= 119 && spriteId != 118 && spriteId != 119 && spriteId != 105 && spriteId != 106
                                        && spriteId != 104 && spriteId != 114 && spriteId != 107 && spriteId != 108 && spriteId != 112 && spriteId != 109
                                        && spriteId != 110 && spriteId != 111 && spriteId != 117) {
                                    requestFlags = 0;
                                }
                                if (spriteId >= 120 && spriteId <= 158 && spriteId != 120 && spriteId != 121 && spriteId != 122 && spriteId != 129
                                        && spriteId != 130 && spriteId != 131 && spriteId != 152 && spriteId != 153 && spriteId != 124 && spriteId != 127
                                        && spriteId != 136 && spriteId != 137 && spriteId != 155 && spriteId != 133 && spriteId != 138 && spriteId != 140
                                        && spriteId != 141 && spriteId != 142 && spriteId != 156 && spriteId != 144 && spriteId != 145 && spriteId != 157
                                        || spriteId == 22 || spriteId == 23 || spriteId == 25 || spriteId == 26 || spriteId == 32 || spriteId == 34
                                        || spriteId == 35 && playMode == 1 || spriteId == 27 || spriteId == 40 || spriteId == 42 || spriteId == 43
                                        || spriteId == 44 || spriteId == 46 || spriteId == 48 || spriteId == 49 || spriteId == 50 || spriteId == 28) {
                                    requestFlags = 0;
                                }
                                if (spriteId == 23) {
                                    requestFlags = 0;
                                }
                                // Sprites 23 and 47 are not requested in states 43 and 44. Step
                                // 151 requests 23 for those states.
                                if (spriteId != 23 && spriteId != 47 || nextScreen != 44 && nextScreen != 43) {
                                    if (playMode != 1 && (spriteId == 108 || spriteId == 109 || spriteId == 110 || spriteId == 111 || spriteId == 107
                                            || spriteId == 112)) {
                                        requestFlags = 0;
                                    }
                                    if (spriteId >= 15 && spriteId <= 21) {
                                        requestFlags = 0;
                                    }
                                    setSlotVisible(spriteId, paletteMask, requestFlags);
                                }
                            }
                        }
                    }
                    // Sprite 29 is requested with flags 24 whatever the loop decided.
                    setSlotVisible(29, 1, 24);
                    return;
                }
            case 45:
                {
                    selectedItem = -1;
                    Unit.clearAll();
                    Unit.resetTables();
                    Unit.resetBoard();
                    Unit.first = null;
                    Unit.current = null;
                    Unit.thirdHelper = null;
                    Unit.fourthHelper = null;
                    dayElapsed = 0;
                    servedCount = 0;
                    lostCount = 0;
                    chapterServedCount = 0;
                    lastSpawnSecond = 0;
                    dayMoney = 0;
                    // Unlimited credits start at 100000. Otherwise profile field 7 gives the
                    // starting credits.
                    if (cheatActive) {
                        totalMoney = 100000;
                    } else if (slotData[activeSlot][7] != 0) {
                        totalMoney = slotData[activeSlot][7];
                    } else {
                        totalMoney = 0;
                    }
                    spawnedCount = 0;
                    levelFinished = false;
                    if (playMode == 1) {
                        openArchive(new StringBuffer().append("/").append(selectedArea * 5 + 4 + 9).toString());
                    } else {
                        openArchive(new StringBuffer().append("/").append(currentLevel + 9).toString());
                    }
                    // The level is cleared before parsing, so the records below build it from
                    // empty.
                    initItems();
                    byte[] data;
                    if ((data = loadBytes(0)) != null) {
                        int offset = 0;
                        while (offset < data.length) {
                            int fieldCount = (data[offset + 8 + 1] & 0xff) << 8 | data[offset + 8] & 0xff;
                            fieldCount += 5;
                            int[] fields = new int[fieldCount];
                            int[] params = new int[10];
                            int actorType = -1;
                            for (int field = 0; field < fieldCount; field++) {
                                fields[field] = (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                                offset += 2;
                            }
                            params[0] = fields[2];
                            params[1] = fields[3];
                            params[2] = fields[7];
                            params[3] = fields[0];
                            params[4] = fields[6];
                            params[5] = fields[1];
                            int objectType;
                            if ((objectType = params[3]) == 90) {
                                params[1] = fields[3] + 1;
                            }
                            int triggerValue = -1;
                            if (objectType == 101 && Unit.clipBoxCount < Unit.clipBoxes.length) {
                                // The short casts make values above 32767 negative before the add.
                                // For example, field 6 = 65535 counts as -1. Spawn points take
                                // four ints each: x, y, field 8 and field 9. The continue means no
                                // actor is made for them.
                                Unit.clipBoxes[Unit.clipBoxCount << 2] = (short) fields[2] + (short) fields[6];
                                Unit.clipBoxes[(Unit.clipBoxCount << 2) + 1] = (short) fields[3] + (short) fields[7];
                                Unit.clipBoxes[(Unit.clipBoxCount << 2) + 2] = fields[8];
                                Unit.clipBoxes[(Unit.clipBoxCount << 2) + 3] = fields[9];
                                Unit.clipBoxCount++;
                                continue;
                            }
                            if (objectType != 9 && objectType != 8) {
                                if (objectType == 6) {
                                    int x = fields[2];
                                    int y = fields[3];
                                    // Fields are unsigned 16-bit; coordinates are signed.
                                    if (x > 32767) {
                                        // For example, 65526 becomes -10.
                                        x -= 65536;
                                    }
                                    if (y > 32767) {
                                        y -= 65536;
                                    }
                                    Unit.waypoints[Unit.waypointCount][0] = x;
                                    Unit.waypoints[Unit.waypointCount][1] = y;
                                    Unit.waypoints[Unit.waypointCount][2] = fields[1];
                                    Unit.waypointCount++;
                                } else if (objectType == 7) {
                                    // Field 14 picks the table. Values 0 to 2 append a row, and
                                    // the third table takes no field 15. Values 3 to 7 each fill a
                                    // single path, so a later record of the same kind overwrites
                                    // an earlier one. Any other value is ignored.
                                    switch (fields[14]) {
                                        case 0:
                                            Unit.seatRoutes[Unit.seatRouteCount][0] = fields[8];
                                            Unit.seatRoutes[Unit.seatRouteCount][1] = fields[9];
                                            Unit.seatRoutes[Unit.seatRouteCount][2] = fields[10];
                                            Unit.seatRoutes[Unit.seatRouteCount][3] = fields[11];
                                            Unit.seatRoutes[Unit.seatRouteCount][4] = fields[12];
                                            Unit.seatRoutes[Unit.seatRouteCount][5] = fields[13];
                                            Unit.seatRoutes[Unit.seatRouteCount][6] = fields[1];
                                            Unit.seatRoutes[Unit.seatRouteCount][7] = fields[15];
                                            Unit.seatRouteCount++;
                                            break;
                                        case 1:
                                            Unit.leavingRoutes[Unit.leavingRouteCount][0] = fields[8];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][1] = fields[9];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][2] = fields[10];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][3] = fields[11];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][4] = fields[12];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][5] = fields[13];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][6] = fields[1];
                                            Unit.leavingRoutes[Unit.leavingRouteCount][7] = fields[15];
                                            Unit.leavingRouteCount++;
                                            break;
                                        case 2:
                                            Unit.passerByRoutes[Unit.passerByRouteCount][0] = fields[8];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][1] = fields[9];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][2] = fields[10];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][3] = fields[11];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][4] = fields[12];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][5] = fields[13];
                                            Unit.passerByRoutes[Unit.passerByRouteCount][6] = fields[1];
                                            Unit.passerByRouteCount++;
                                            break;
                                        case 3:
                                            Unit.workerRoute[0] = fields[8];
                                            Unit.workerRoute[1] = fields[9];
                                            Unit.workerRoute[2] = fields[10];
                                            Unit.workerRoute[3] = fields[11];
                                            Unit.workerRoute[4] = fields[12];
                                            Unit.workerRoute[5] = fields[13];
                                            Unit.workerRoute[6] = fields[1];
                                            break;
                                        case 4:
                                            Unit.firstHelperRoute[0] = fields[8];
                                            Unit.firstHelperRoute[1] = fields[9];
                                            Unit.firstHelperRoute[2] = fields[10];
                                            Unit.firstHelperRoute[3] = fields[11];
                                            Unit.firstHelperRoute[4] = fields[12];
                                            Unit.firstHelperRoute[5] = fields[13];
                                            Unit.firstHelperRoute[6] = fields[1];
                                            break;
                                        case 5:
                                            Unit.secondHelperRoute[0] = fields[8];
                                            Unit.secondHelperRoute[1] = fields[9];
                                            Unit.secondHelperRoute[2] = fields[10];
                                            Unit.secondHelperRoute[3] = fields[11];
                                            Unit.secondHelperRoute[4] = fields[12];
                                            Unit.secondHelperRoute[5] = fields[13];
                                            Unit.secondHelperRoute[6] = fields[1];
                                            break;
                                        case 6:
                                            Unit.thirdHelperRoute[0] = fields[8];
                                            Unit.thirdHelperRoute[1] = fields[9];
                                            Unit.thirdHelperRoute[2] = fields[10];
                                            Unit.thirdHelperRoute[3] = fields[11];
                                            Unit.thirdHelperRoute[4] = fields[12];
                                            Unit.thirdHelperRoute[5] = fields[13];
                                            Unit.thirdHelperRoute[6] = fields[1];
                                            break;
                                        case 7:
                                            Unit.fourthHelperRoute[0] = fields[8];
                                            Unit.fourthHelperRoute[1] = fields[9];
                                            Unit.fourthHelperRoute[2] = fields[10];
                                            Unit.fourthHelperRoute[3] = fields[11];
                                            Unit.fourthHelperRoute[4] = fields[12];
                                            Unit.fourthHelperRoute[5] = fields[13];
                                            Unit.fourthHelperRoute[6] = fields[1];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (objectType == 98) {
                                    // Field 8 is multiplied by 1000, so 90 gives 90000.
                                    dayLength = fields[8] * 1000;
                                    goalMoney = fields[9];
                                    expertGoal = fields[10];
                                    goalPerCustomer = fields[11];
                                    basePay = fields[12];
                                    customerTotal = fields[13];
                                    if (playMode != 1 && playMode != 0) {
                                        // Outside play modes 0 and 1 the size is four ints per
                                        // level actor, so 12 actors give 48. Modes 0 and 1 always
                                        // get 400.
                                        Unit.servedCustomers = new int[customerTotal << 1 << 1];
                                    } else {
                                        Unit.servedCustomers = new int[400];
                                    }
                                    if (selectedArea == 5) {
                                        // Only chapter 5 gets a new enemies array sized to
                                        // customerTotal. Other chapters keep whatever
                                        // Actor.enemies already holds.
                                        Unit.decorationPool = new Unit[customerTotal];
                                    }
                                    if (playMode != 1 && playMode != 0) {
                                        for (int hero = 0; hero < 5; hero++) {
                                            // Profile fields 37 to 41 give the starting levels of
                                            // heroes 0 to 4.
                                            Unit.powerUpStates[hero] = slotData[activeSlot][hero + 37];
                                            int setting;
                                            // A field value of 0xffff (65535) means no setting for
                                            // this hero, and the profile level stands.
                                            if (((setting = fields[hero + 14]) ^ 0xffff) != 0) {
                                                // Setting 3 locks a hero whose level is 2 or lower
                                                // and raises a negative level to 0. Setting 0 raises
                                                // a negative level to 0 and leaves other levels
                                                // alone.
                                                if (setting == 3 && Unit.powerUpStates[hero] <= 2) {
                                                    Unit.done2[hero] = true;
                                                    Unit.powerUpStates[hero] = Unit.powerUpStates[hero] <= 0 ? 0 : Unit.powerUpStates[hero];
                                                } else if (setting == 0 && Unit.powerUpStates[hero] < 0) {
                                                    Unit.powerUpStates[hero] = setting;
                                                }
                                            }
                                        }
                                        // The hero order is built only after the levels and locks
                                        // above are final.
                                        Unit.listedPowerUps = Unit.collectActiveSlots(true);
                                        firstEffect = fields[19];
                                        secondEffect = fields[20];
                                        // 0xffff means no effect. The first effect is also ignored
                                        // when it is 6 or 12, which the second effect is not.
                                        if ((firstEffect ^ 0xffff) != 0 && firstEffect != 6 && firstEffect != 12) {
                                            hasFirstEffect = true;
                                        }
                                        if ((secondEffect ^ 0xffff) != 0) {
                                            hasSecondEffect = true;
                                        }
                                    }
                                }
                            } else {
                                // Only objects 8 and 9 carry a trigger value. Every other object
                                // passes -1.
                                triggerValue = fields[8];
                                if (objectType == 9) {
                                    Unit.exitSide = fields[9];
                                }
                            }
                            switch (objectType) {
                                case 83:
                                case 84:
                                case 85:
                                case 86:
                                case 87:
                                case 88:
                                    params[7] = fields[8];
                                    params[8] = fields[9];
                                    // Object 84 takes its third extra value from field 11, and the
                                    // other types in this group take it from field 10.
                                    if (objectType == 84) {
                                        params[9] = fields[11];
                                        break;
                                    }
                                    params[9] = fields[10];
                                    break;
                                case 89:
                                case 100:
                                    params[7] = fields[8];
                                    if (objectType == 89) {
                                        params[8] = fields[9];
                                        break;
                                    }
                                    params[8] = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (objectType >= 201 && objectType <= 220) {
                                actorType = 2;
                            }
                            switch (objectType) {
                                case 8:
                                    actorType = -10;
                                    break;
                                case 9:
                                    actorType = -20;
                                    break;
                                case 10:
                                    actorType = 1;
                                    params[6] = fields[5];
                                    break;
                                case 23:
                                    actorType = 22;
                                    params[7] = fields[8];
                                    params[6] = fields[5];
                                    params[9] = fields[9];
                                    break;
                                case 31:
                                    actorType = 26;
                                    break;
                                case 83:
                                    actorType = 9;
                                    if (playMode != 1) {
                                        Unit.enableWishRows(4);
                                    }
                                    break;
                                case 84:
                                    // A field 6 of 9 takes the variant from field 10. Otherwise it
                                    // is field 6 modulo 3, so 7 gives 1. Step 148 rounds the
                                    // animations of type-4 actors to multiples of 3.
                                    if (objectType == 84 && fields[6] == 9) {
                                        params[6] = fields[10];
                                    } else {
                                        params[6] = fields[6] % 3;
                                    }
                                    actorType = 4;
                                    break;
                                case 85:
                                    actorType = 5;
                                    if (playMode != 1) {
                                        Unit.enableWishRows(0);
                                    }
                                    break;
                                case 86:
                                    actorType = 7;
                                    if (playMode != 1) {
                                        Unit.enableWishRows(2);
                                    }
                                    break;
                                case 87:
                                    actorType = 6;
                                    if (playMode != 1) {
                                        Unit.enableWishRows(1);
                                    }
                                    break;
                                case 88:
                                    actorType = 8;
                                    if (playMode != 1) {
                                        Unit.enableWishRows(3);
                                    }
                                    break;
                                case 89:
                                    params[2] = 1;
                                    actorType = 10;
                                    params[9] = fields[10];
                                    break;
                                case 90:
                                    params[2] = 1;
                                    actorType = 16;
                                    break;
                                case 91:
                                    params[2] = 1;
                                    actorType = 12;
                                    break;
                                case 97:
                                    actorType = 21;
                                    params[6] = fields[5];
                                    break;
                                case 99:
                                    actorType = 24;
                                    params[6] = fields[5];
                                    break;
                                case 100:
                                    actorType = 11;
                                    params[6] = fields[5];
                                    params[9] = fields[9];
                                    break;
                                case 200:
                                    params[2] = 1;
                                    params[7] = fields[8];
                                    actorType = 3;
                                    break;
                                default:
                                    break;
                            }
                            // Actor type 1 (object 10) is never created here, even though step 42
                            // preloads its sprite. Types -10 and -20 (objects 8 and 9) are created
                            // and get the trigger value from field 8.
                            if (actorType != -1 && actorType != 1) {
                                Unit actor = Unit.createUnit(actorType, params, triggerValue);
                                if (actorType == 4) {
                                    // The gate slot is chosen by field 9, and its variant follows
                                    // the same rule used for params[6] above.
                                    Unit.seatsByNumber[fields[9]] = actor;
                                    if (fields[6] == 9) {
                                        Unit.seatsByNumber[fields[9]].animationVariant = fields[10];
                                    } else {
                                        Unit.seatsByNumber[fields[9]].animationVariant = fields[6] % 3;
                                    }
                                }
                                addItem(actorType, actor);
                            }
                        }
                        // finishLevel runs only when level data was found, and only after every
                        // record has been turned into actors.
                        sortItemsByX();
                        // The service rows the stations above flagged become the customers' table.
                        Unit.buildWishTable();
                    }
                    closeArchive();
                    // Play modes 0 to 2 always start the music. Any other mode starts it only on
                    // stage 0 before the intro has played.
                    if (playMode == 0 || playMode == 1 || !introPlayed && currentLevel == 0 || playMode == 2) {
                        playSound(0, 1, false);
                    }
                    // This is set even when the level data is missing, in which case finishLevel
                    // is skipped.
                    levelLoaded = true;
                    return;
                }
            case 46:
                {
                    String packName;
                    loadLocalizedText(packName = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString(), 1);
                    textMode = 1;
                    // Text mode 1 starts with an empty buffer, and the offsets stay null until
                    // they are filled.
                    textBuffer = "";
                    textOffsets = null;
                    return;
                }
            case 47:
                openArchive("/5");
                sprites[169] = createSprite(1, 1, true, true);
                // Sprite 169 is loaded at once rather than queued because its frame width is
                // needed here: the map is two halves of columnGap. Step 20 drops it.
                columnGap = sprites[169].getFrameWidth(0) >> 1;
                closeArchive();
                setSlotVisible(9, 3, 24);
                setSlotVisible(10, 1, 24);
                setSlotVisible(22, 1, 0);
                setSlotVisible(51, 1, 0);
                setSlotVisible(11, 1, 0);
                setSlotVisible(12, 1, 0);
                setSlotVisible(13, 1, 0);
                setSlotVisible(14, 1, 0);
                setSlotVisible(26, 1, 0);
                setSlotVisible(6, 1, 0);
                setSlotVisible(28, 1, 0);
                setSlotVisible(29, 1, 24);
                setSlotVisible(31, 1, 24);
                setSlotVisible(95, 1, 24);
                return;
            case 48:
                initHud();
                return;
            case 49:
                // Chapter 3, for example, requests sprite 18.
                setSlotVisible(15 + selectedArea, 1, 0);
                return;
            case 50:
                markUnusedSlots();
                // Yields after freeing, giving other threads a turn before the next step.
                Thread.yield();
                return;
            case 51:
                {
                    int[] itemTable = spawnTable;
                    if (playMode == 1) {
                        itemTable = Unit.areaSpawnTable;
                    }
                    int[] itemSprites = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int[] itemFrames = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int entryCount = itemTable.length / 4;
                    int matchCount = 0;
                    for (int entry = 0; entry < entryCount; entry++) {
                        int level = itemTable[entry << 2];
                        int matches;
                        if ((matches = playMode == 1 ? selectedArea == level ? 1 : 0 : currentLevel == level ? 1 : 0) != 0) {
                            itemSprites[matchCount] = ItemTable.itemSprites[itemTable[(entry << 2) + 1]];
                            itemFrames[matchCount] = itemTable[(entry << 2) + 2];
                            matchCount++;
                        }
                    }
                    // Unlike step 43, ids start at 22, and item sprites without a match stay
                    // unrequested because needed stays 0.
                    for (int spriteId = 22; spriteId < 160; spriteId++) {
                        int paletteMask = 1;
                        int needed = 0;
                        int baseItem = 0;
                        int isItem = 0;
                        int isAltItem = 0;
                        for (int index = 0; index < ItemTable.itemSprites.length; index++) {
                            if (spriteId == ItemTable.itemSprites[index]) {
                                isItem = 1;
                                baseItem = spriteId;
                                paletteMask = 0;
                                break;
                            }
                            if (spriteId == Tables.spriteForType[index]) {
                                isAltItem = 1;
                                baseItem = ItemTable.itemSprites[index];
                                break;
                            }
                        }
                        if (isItem != 0 || isAltItem != 0) {
                            for (int index = 0; index < matchCount; index++) {
                                if (baseItem == itemSprites[index]) {
                                    needed = 1;
                                    paletteMask |= 1 << itemFrames[index];
                                }
                            }
                        }
                        // These ids are requested whatever the level's items are.
                        switch (spriteId) {
                            case 28:
                            case 34:
                            case 38:
                            case 39:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 45:
                            case 46:
                            case 48:
                                needed = 1;
                                break;
                            default:
                                break;
                        }
                        switch (spriteId) {
                            case 34:
                            case 90:
                            case 91:
                            case 92:
                            case 93:
                                paletteMask = 3;
                                break;
                            case 40:
                                paletteMask = 1;
                                break;
                            case 41:
                                paletteMask = 7;
                                break;
                            default:
                                break;
                        }
                        if (needed != 0) {
                            // Flags default to 0 here, unlike step 43. Ids 37 to 39, and 35
                            // outside play mode 1, get 24.
                            int requestFlags = 0;
                            if (spriteId == 37 || spriteId == 39 || spriteId == 38 || spriteId == 35 && playMode != 1) {
                                requestFlags = 24;
                            }
                            setSlotVisible(spriteId, paletteMask, requestFlags);
                        }
                    }
                    // Sprite 14 is requested with flags 0 whatever the loop decided.
                    setSlotVisible(14, 1, 0);
                    return;
                }
            case 52:
                for (int spriteId = 0; spriteId < 160; spriteId++) {
                    for (int index = 0; index < ItemTable.itemSprites.length; index++) {
                        // Every item and alternate sprite still held is released and its slot
                        // cleared. Ids not in use are skipped by the null check.
                        if ((spriteId == ItemTable.itemSprites[index] || spriteId == Tables.spriteForType[index]) && sprites[spriteId] != null) {
                            sprites[spriteId].release();
                            sprites[spriteId] = null;
                        }
                    }
                }
                if (sprites[23] != null) {
                    sprites[23].release();
                    sprites[23] = null;
                }
                if (sprites[47] != null) {
                    sprites[47].release();
                    sprites[47] = null;
                    // Return and break both end the step here.
                    return;
                }
                break;
            case 53:
                for (int index = 0; index < Updatable.workerSpriteIds.length; index++) {
                    int spriteId;
                    // Negative ids mark empty entries and are skipped.
                    if ((spriteId = Updatable.workerSpriteIds[index]) >= 0) {
                        int requestFlags = 0;
                        setSlotVisible(spriteId, 1, 0);
                    }
                }
                for (int index = 0; index < Updatable.customerSpriteIds.length; index++) {
                    int spriteId;
                    if ((spriteId = Updatable.customerSpriteIds[index]) >= 0) {
                        int requestFlags = 0;
                        setSlotVisible(spriteId, 1, 0);
                    }
                }
                // Sprite 50 is requested with flags 24, unlike the worker and customer sprites above.
                setSlotVisible(50, 1, 24);
                return;
            case 54:
                // The shop (41, 42) writes its prices with sprite 165 too, which a played stage's
                // intro has released.
                if (nextScreen >= 41 && nextScreen <= 44) {
                    openArchive("/2");
                    sprites[165] = createSprite(4, 1, false, false);
                    sprites[166] = createSprite(5, 1, false, false);
                    // The palette is applied to sprite 165 only, not to 166.
                    short[] palette = (short[]) readObject(3);
                    sprites[165].setColors(palette);
                    closeArchive();
                    openArchive("/7");
                    // The pack entry index equals the sprite slot, 97 + selectedArea. For example,
                    // chapter 2 uses entry and slot 99.
                    sprites[97 + selectedArea] = createSprite(97 + selectedArea, 1, false, false);
                    closeArchive();
                }
                if (!continueGame) {
                    levelBonus = 0;
                } else {
                    // A continued game restores the saved bonus, and a new game starts at 0.
                    levelBonus = savedLevelBonus();
                }
                Unit.unitToBuy = null;
                return;
            case 140:
                if (!hasSave) {
                    hasSave = true;
                    requestCount = countActiveSlots();
                    new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                }
                // The first call of a batch records the request count. hasSave keeps the
                // result of each processing call, and once it is false the next call starts a new
                // batch. Callers repeat this step until then.
                hasSave = hasPendingFlags();
                return;
            case 141:
                if (!hasSave) {
                    hasSave = true;
                    requestCount = countActiveTracks();
                    new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
                }
                // Same batching as step 140, applied to sound requests.
                hasSave = hasPlayableTrack();
                return;
            case 142:
                setSlotVisible(44, 1, 0);
                setSlotVisible(23, 1, 0);
                setSlotVisible(36, 1, 0);
                setSlotVisible(27, 1, 0);
                setSlotVisible(29, 1, 24);
                setSlotVisible(30, 1, 24);
                setSlotVisible(13, 1, 0);
                setSlotVisible(14, 1, 0);
                setSlotVisible(51, 1, 0);
                setSlotVisible(8, 1, 24);
                return;
            case 143:
                for (int slot = 0; slot < 3; slot++) {
                    if (slotNames[slot].length() > 0) {
                        savedNameCount++;
                    }
                }
                if (savedNameCount > 0) {
                    // savedNameCount is reset only by step 23, so running this step again without
                    // that reset adds to the earlier count. Profile field 375 of profile 0 stores
                    // the total.
                    slotData[0][375] = savedNameCount;
                    saveSlot(0);
                    if (activeSlot > 0) {
                        // Profiles 1 up to the current activeSlot are saved as well as profile
                        // 0.
                        for (int profile = 1; profile <= activeSlot; profile++) {
                            saveSlot(profile);
                        }
                    }
                }
                break;
            case 145:
                if (skipProfileLoad) {
                    // skipProfileLoad lasts for one call only. It is cleared here, and the profile
                    // is neither loaded nor created.
                    skipProfileLoad = false;
                    return;
                }
                if (!slotExists(activeSlot)) {
                    initSlotRecord(activeSlot);
                }
                loadSlot(activeSlot);
                // The loaded profile is written back only when a current name is set.
                if (enteredName.length() > 0) {
                    saveSlot(activeSlot);
                    return;
                }
                break;
            case 146:
                for (int hero = 0; hero < 3; hero++) {
                    // Palettes 0 to 2 of sprite 51 are remapped for every hero except the active
                    // one.
                    if (hero != Unit.workerLevel) {
                        sprites[51].freeImage(hero, -1);
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    if (sprites[slot + 90] != null) {
                        if (Unit.helperLevels[slot] >= 0) {
                            // A palette of 0 or 1 remaps the other one, so a palette of 0 remaps
                            // 1. A negative value remaps both.
                            sprites[slot + 90].freeImage(1 - Unit.helperLevels[slot], -1);
                        } else {
                            sprites[slot + 90].freeImage(0, -1);
                            sprites[slot + 90].freeImage(1, -1);
                        }
                    }
                }
                break;
            case 148:
                for (int layer = 0; layer < 4; layer++) {
                    Unit actor = Unit.slots[layer];
                    Object previous = null;
                    Unit next;
                    for (; actor != null; actor = next) {
                        next = actor.nextUnit;
                        int animation;
                        if (actor.unitKind == 4 && (animation = actor.animator.getAnimation()) % 3 != 0) {
                            // Type-4 actors drop back to the first animation of their group of
                            // three, so 7 becomes 6 and 8 becomes 6. Step 149 restarts them.
                            actor.animator.setAnimation(animation - animation % 3);
                        }
                    }
                }
                break;
            case 149:
                for (int layer = 0; layer < 4; layer++) {
                    Unit actor = Unit.slots[layer];
                    Object previous = null;
                    Unit next;
                    for (; actor != null; actor = next) {
                        next = actor.nextUnit;
                        if (actor.unitKind == 4) {
                            // The animation is chosen again from the actor's direction and current
                            // animation, after step 148 has rounded it.
                            actor.animator.setAnimation(Unit.animationForLevel(actor, actor.index, actor.animator.getAnimation()), -1);
                        }
                    }
                }
                break;
            case 150:
                if (nextScreen != 41 && nextScreen != 42) {
                    int[] ids = {22, 28, 26, 31};
                    for (int index = 0; index < ids.length; index++) {
                        // loadSpriteNow loads at once instead of queueing. Sprite 31 gets flags 24
                        // and the others 0.
                        if (ids[index] != 31) {
                            showSlot(ids[index], 1, 0);
                        } else {
                            showSlot(ids[index], 1, 24);
                        }
                    }
                    break;
                }
                // For next states 41 and 42, only a copy of sprite 24 is queued.
                setSlotState(24, 1, 0, 24);
                return;
            case 151:
                setSlotVisible(23, 1, 0);
                setSlotVisible(7, 1, 0);
                setSlotVisible(13, 1, 0);
                if (nextScreen == 41 || nextScreen == 42) {
                    setSlotVisible(29, 1, 24);
                    setSlotVisible(14, 1, 0);
                }
                if (currentLevel % 5 != 0) {
                    setSlotVisible(44, 1, 0);
                }
                if (nextScreen != 43 && nextScreen != 44) {
                    break;
                }
                setSlotVisible(23, 1, 24);
                return;
            case 152:
                if (nextScreen != 41 && nextScreen != 42) {
                    // This list must match the one in step 150 so that every sprite loaded there
                    // is freed.
                    int[] ids = {22, 28, 26, 31};
                    for (int index = 0; index < ids.length; index++) {
                        if (sprites[ids[index]] != null) {
                            sprites[ids[index]].release();
                            sprites[ids[index]] = null;
                        }
                    }
                    break;
                }
                if (sprites[24] != null) {
                    sprites[24].release();
                    sprites[24] = null;
                    return;
                }
                break;
            case 153:
                // Step 153 frees the sprites that step 151 requests. Sprite 44 is freed under the
                // same stage test that requested it.
                if (nextScreen != 41 && nextScreen != 42 && sprites[23] != null) {
                    sprites[23].release();
                    sprites[23] = null;
                }
                if (sprites[7] != null) {
                    sprites[7].release();
                    sprites[7] = null;
                }
                if (sprites[13] != null) {
                    sprites[13].release();
                    sprites[13] = null;
                }
                if ((nextScreen == 41 || nextScreen == 42) && sprites[14] != null) {
                    sprites[14].release();
                    sprites[14] = null;
                }
                // Stages that are not multiples of 5 loaded sprite 44 in step 151. For multiples
                // of 5 it is left alone.
                if (currentLevel % 5 != 0 && sprites[44] != null) {
                    sprites[44].release();
                    sprites[44] = null;
                }
                // In next states 43 and 44, step 151 requested sprite 23 with flags 24, so it is
                // freed here again.
                if (nextScreen != 43 && nextScreen != 44 || sprites[23] == null) {
                    break;
                }
                sprites[23].release();
                sprites[23] = null;
                return;
            case 156:
                // The map's cell places from "/8" (the layouts run it while no pack is open).
                loadLevels();
                return;
            case 157:
                {
                    int artIndex;
                    if (nextScreen != 41 && nextScreen != 42) {
                        artIndex = stageArtIndex(selectedArea);
                    } else {
                        // States 41 and 42 always use stage art 1.
                        artIndex = 1;
                    }
                    // -1 from stageArtIndex means no art is loaded for the chapter.
                    if (artIndex != -1) {
                        loadStageArt(artIndex);
                    }
                    break;
                }
            default:
                break;
        }
    }

    // Step 48: the HUD measures its texts anew.
    private static void initHud() {
        hudWidth = -1;
    }

    // Step 54 for a continued game: the money saved in the slot.
    private static int savedLevelBonus() {
        return slotData[activeSlot][7];
    }

    // Art sets of step 157 (0 none, 1 the shop, 2 a stage): the sprites that those
    // screens draw and no other step requests.
    private static final int[][] stageArt = { {}, { 24, 32, 47, 114 },
            { 25, 32, 34, 35, 41, 46, 48, 108, 109, 110, 111, 116 } };

    private static int stageArtIndex(int chapter) {
        return 2;
    }

    private static void loadStageArt(int art) {
        for (int i = 0; i < stageArt[art].length; i++) {
            showSlot(stageArt[art][i], 1, 0);
        }
    }

    // Clears the request flags of the 47 sound tracks, so step 40 starts from an empty table.
    private static void clearSpriteSlots() {
        for (int track = 0; track < 47; track++) {
            decodeBuffer[track] = 0;
        }
    }
    private static int[] dataFlags;
    private static boolean isPressed;
    public static int screenSubState;
    private static int idleTicks, levelTicks;
    private static int[] indexOffsets;
    private static int scrollOffset;
    private static int cursorX, cursorY;
    private static int gamePart;
    private static String bannerText;
    private static boolean connected;
    private static int dialogTextHeight;
    private static long goalBadgeRestTime;
    private static boolean flagH;

    private static String dialogText;

    private static boolean dialogClosed;
    private static int dialogHold;

    private static void tickQueue() {
        try {
            // Exceptions from one stage are printed and swallowed so the queue keeps advancing.
            if (listIndex < listLength) runLoadStep(loadSteps[listIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!loadFinished) {
            // While hasSave is set, the list does not advance and only idle ticks are counted.
            if (hasSave) {
                ++idleTicks;
            } else {
                if (listIndex < listLength) ++listIndex;
                idleTicks = 0;
                if (listIndex >= listLength) {
                    // After the list is exhausted, loadFinished is set on the seventh further tick
                    // when levelTicks starts at 0.
                    if (levelTicks > 5) loadFinished = true;
                    ++levelTicks;
                }

                resetPointer();
                busy = false;
            }
        }
    }

    private static Sprite createSprite(int resourceId, int imageMask, boolean buildImages, boolean releaseData) {
        return createSpriteFull(resourceId, imageMask, 0, 0, buildImages, releaseData, false, false);
    }

    private static Sprite createSpriteFull(int resourceId, int imageMask, int offsetX, int offsetY, boolean buildImages, boolean releaseData, boolean persistent, boolean directImages) {
        Sprite sprite = new Sprite();
        sprite.load(decodeResource(resourceId), 0);
        if (persistent) {
            sprite.setPersistent(true);
        }

        // one image is built for each bit set in the mask
        for (int bit = 0; imageMask >> bit != 0; ++bit) {
            if ((imageMask >> bit & 1) != 0 && buildImages) {
                if (directImages) {
                    sprite.buildImage(bit, 0, -1);
                } else {
                    sprite.buildImage(bit, 0, -1);
                }
            }
        }

        // Data is released only when images were built from it.
        if (buildImages && releaseData) sprite.releaseData();

        return sprite;
    }

    // Handles the pending slots in order until one of them is not finished yet.
    private static boolean hasPendingFlags() {
        int slot;
        boolean stalled;
        for (boolean done = (slot = findNextActiveSlot(0)) == -1; !done; done = stalled || slot == -1) {
            // An unload returns true and the loop goes on. A load returns false and stops it, so
            // one call performs at most one sprite load. The result is true while another active
            // slot lies beyond the last one handled.
            stalled = done || !applyFlags(slot);
            slot = findNextActiveSlot(slot + 1);
        }

        return slot >= 0;
    }

    private static void flushPendingFlags() {
        // Restarts at the same slot rather than slot + 1. It moves on only because applyFlags
        // clears bits 0 and 1 of the slot it handled.
        for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
            applyFlags(slot);
        }

    }

    /**
     * Handles one slot's request byte. Bit 0 asks for a load, bit 1 for an unload and bit 2 only
     * reports done. Bit 3 builds images, bit 4 then releases the raw data, bit 5 marks the sprite
     * persistent and bit 7 uses direct images. The resource id is the slot number itself. Returns
     * false only after a load (or a bit-0 request on a slot that already has a sprite).
     */
    private static boolean applyFlags(int slot) {
        boolean done = false;
        if ((spriteRequests[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean buildImages = (spriteRequests[slot] & 8) != 0;
                boolean releaseData = (spriteRequests[slot] & 16) != 0;
                boolean persistent = (spriteRequests[slot] & 32) != 0;
                boolean directImages = (spriteRequests[slot] & 128) != 0;
                sprites[slot] = createSpriteFull(slot, cellData[slot], 0, 0, buildImages, releaseData, persistent, directImages);
            }
            // -8 clears the three request bits and keeps the attribute bits, so the slot no
            // longer counts as active (also when the sprite was already there).
            spriteRequests[slot] &= -8;
        } else if ((spriteRequests[slot] & 2) != 0) {
            // 0xFFFF means drop the whole sprite. Any other mask frees only images that are both
            // loaded and requested. With 0b0110 loaded and 0b0011 requested, only image 1 is
            // freed.
            if ((cellData[slot] & '\uffff') == '\uffff') {
                sprites[slot].release();
                sprites[slot] = null;
                spriteRequests[slot] = 0;
            } else {
                int loaded = getSlotAttributeMask(slot);

                for (int bit = 0; bit < 16; ++bit) {
                    if ((loaded & cellData[slot] & 1 << bit) != 0) {
                        sprites[slot].freeImage(bit, -1);
                    }
                }

                spriteRequests[slot] &= -3;
            }

            cellData[slot] = 0;
            done = true;
        } else if ((spriteRequests[slot] & 4) != 0) {
            done = true;
        }

        return done;
    }

    private static void markUnusedSlots() {
        for (int slot = 0; slot < 160; ++slot) {
            // 68 is bits 2 and 6. Slots with either set are never released here, and neither are
            // the slots in PERSISTENT_SLOTS. Only the first 160 slots are examined, though the
            // request scans run to 330.
            if ((spriteRequests[slot] & 68) == 0) {
                boolean unused = true;

                for (int i = 0; i < Tickable.PERSISTENT_SLOTS.length; ++i) {
                    if (slot == Tickable.PERSISTENT_SLOTS[i]) {
                        unused = false;
                        break;
                    }
                }

                if (unused) {
                    setSlotState(slot, '\uffff', 1, 0);
                }
            }
        }

    }

    private static void showSlot(int slot, int imageMask, int requestFlags) {
        playSlotSound(slot, 1, 0, requestFlags);
    }

    private static void playSlotSound(int slot, int imageMask, int state, int requestFlags) {
        setSlotState(slot, imageMask, 0, requestFlags);
        // Loads the sprite at once from archive "/7" instead of leaving the request for the
        // per-frame queue.
        openArchive("/7");
        applyFlags(slot);
        applyFlags(slot);
        closeArchive();
    }

    private static void setSlotVisible(int slot, int imageMask, int requestFlags) {
        setSlotState(slot, imageMask, 0, requestFlags);
    }

    private static void setSlotState(int slot, int imageMask, int state, int requestFlags) {
        if (state == 0) {
            // A load request is skipped when the sprite exists and already has every requested
            // image and attribute flag. With mask 0b0011 loaded and 0b0101 requested, ~0b0011 &
            // 0b0101 = 0b0100, so image 2 is missing and the request stands.
            boolean missingImages = (~getSlotAttributeMask(slot) & imageMask) != 0;
            boolean missingFlags = (~(spriteRequests[slot] & -8) & requestFlags) != 0;
            // With no flags, any existing sprite counts as enough, whatever images it has.
            if (requestFlags == 0) {
                missingFlags = false;
                missingImages = false;
            }

            if (sprites[slot] != null && !missingImages && !missingFlags) {
                // The sprite is kept: an unload still pending (step 20) is dropped.
                spriteRequests[slot] &= -3;
                return;
            }
        } else if (state == 1) {
            // An unload cancels a pending load. If no sprite exists, nothing is recorded.
            if ((spriteRequests[slot] & 1) != 0) {
                spriteRequests[slot] = 0;
            }

            if (sprites[slot] == null) {
                return;
            }
        }

        // Overwrites the whole request byte, dropping earlier flags. The mask is stored as a
        // short, so only 16 image bits survive.
        spriteRequests[slot] = (byte) (1 << state | requestFlags);
        cellData[slot] = (short) imageMask;
    }

    private static int findNextActiveSlot(int start) {
        for (int slot = start; slot < 330; ++slot) {
            if ((spriteRequests[slot] & 3) != 0) return slot;
        }

        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;

        for (int slot = 0; slot < 330; ++slot) {
            if ((spriteRequests[slot] & 1) != 0) ++count;
        }

        return count;
    }

    private static int getSlotAttributeMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        } else {
            int mask = 0;

            for (int bit = 0; bit < 16; ++bit) {
                if (!sprites[slot].hasImage(bit)) {
                    if ((spriteRequests[slot] & 32) != 0) {
                    }
                } else {
                    mask |= 1 << bit;
                }
            }

            return mask;
        }
    }

    private static void loadSprite(int slot, int resourceId, int frame, boolean buildImages, boolean releaseData) {
        if (sprites[slot] == null) {
            openArchive("/2");
            sprites[slot] = createSprite(resourceId, 1, false, false);
            // The mapping entry must be read before the archive is closed. The sprite's images are
            // not built here (buildImages is false).
            short[] mapping = (short[]) readObject(3);
            sprites[slot].setColors(mapping);
            closeArchive();
        }
    }

    private static void setItemList(int label, int[] items, int visibleRows) {
        indexOffsets = items;
        cursorX = items.length;

        for (int i = 0; i < cursorX; ++i) {
            menuItemIds[i] = items[i];
        }

        scrollOffset = 0;
        cursorY = visibleRows;
        // The previous cursor position is restored per label, with a negative label starting at 0.
        if ((selectedItem = label < 0 ? 0 : savedSelections[label]) >= cursorX) selectedItem = 0;

        // Scrolls so the selected item sits on the last visible row. With 4 rows and item 6
        // selected, scrollOffset is 3 and rows 3 to 6 are shown.
        if (selectedItem > cursorY - 1) scrollOffset = selectedItem - (cursorY - 1);

    }

    private static void removeItem(int label, boolean refresh) {
        boolean swapped = false;

        for (int i = 0; i < cursorX; ++i) {
            if (menuItemIds[i] == label) {
                // Bit 31 marks the match, then every later entry is shifted down one place. This
                // reads menuItemIds[cursorX], so the array needs one spare entry past the last item.
                menuItemIds[i] |= -2147483648;
                swapped = true;
            }

            if (swapped) {
                menuItemIds[i] = menuItemIds[i + 1];
            }
        }

        if (swapped) {
            --cursorX;

            if (selectedItem >= cursorX) selectedItem = 0;

            if (selectedItem > cursorY - 1) scrollOffset = selectedItem - (cursorY - 1);
        }
    }

    private static void replaceItem(int label, int replacement) {
        for (int i = 0; i < cursorX; ++i) {
            if (menuItemIds[i] == label) {
                menuItemIds[i] = replacement;
                break;
            }
        }

    }

    private static void moveCursor() {
        if (!itemConfirmed) {
            if (isKeyPressed(actionKeyOk)) {
                playSound(0, 11, false);

                // disabled entries are skipped, wrapping around at the top
                do {
                    if (--selectedItem < scrollOffset) --scrollOffset;
                    if (selectedItem < 0) {
                        selectedItem = cursorX - 1;
                        // Wrapping to the last item shows the final page, e.g. 7 items with 4 rows
                        // gives scrollOffset 3.
                        scrollOffset = 0 > cursorX - cursorY ? 0 : cursorX - cursorY;
                    }
                } while ((menuItemIds[selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
                dialogOpen = true;
            }

            if (isKeyPressed(actionKeyNext)) {
                playSound(0, 11, false);

                // disabled entries are skipped, wrapping around at the bottom
                do {
                    if (++selectedItem > scrollOffset + cursorY - 1) ++scrollOffset;
                    if (selectedItem == cursorX) {
                        selectedItem = 0;
                        scrollOffset = 0;
                    }
                } while ((menuItemIds[selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
                dialogOpen = true;
            }

        }
    }

    private static boolean updateFade(boolean force) {
        // fadeDirection gives the fade direction: positive rises, negative falls, zero is idle. A
        // pending action starts a falling fade when idle. fadeTime stays within 0 to 300 and
        // moves by frameDelta each frame.
        if (pendingAction != 0 && fadeDirection == 0) fadeDirection = -1;

        if (fadeDirection > 0) {
            fadeTime += frameDelta;
            dialogOpen = true;
            if (fadeTime > 300) {
                fadeTime = 300;
                fadeDirection = 0;
                return true;
            }
        } else if (fadeDirection < 0) {
            fadeTime -= frameDelta;
            dialogOpen = true;
            if (fadeTime <= 0) {
                fadeTime = 0;
                fadeDirection = 0;
                // The action runs only once the fade has fallen to 0. Actions 2 and 3 then fade
                // back in with isMenuReady set or cleared. Returns true only on the frame a fade
                // finishes.
                if (pendingAction == 4) {
                    enterState(nextScreen);
                } else if (pendingAction == 1) {
                    enterState(4);
                    playSound(0, 9, false);
                } else if (pendingAction == 2) {
                    isMenuReady = true;
                    fadeDirection = 1;
                } else if (pendingAction == 3) {
                    isMenuReady = false;
                    fadeDirection = 1;
                    dialogHold = 1;
                }

                pendingAction = 0;
                return true;
            }
        }

        return false;
    }

    private static void drawMenuItems(int top, String[] labels) {
        // Centres the rows on top at 30 px spacing. With 4 visible rows and top 160, rows sit at
        // 115, 145, 175 and 205.
        int y = top - ((cursorX < cursorY ? cursorX : cursorY) - 1) * 15;
        int shift = 0;
        if (screenId == 11) {
            shift = 10;
        } else if (screenId == 36) {
            shift = 0;
        }

        if (screenId != 10 && screenId != 6 && screenId != 11)
            sprites[167].drawFrame(screenGraphics, 7, 88, 123 - shift, 0);

        if (cursorX > cursorY)
            sprites[167].drawFrame(screenGraphics, 1, 88, y - 24, 0);

        // Entries change the shared font palette, so it is restored after the loop.
        int savedPalette = sprites[162].getPalette();

        String upperText;
        for (int row = 0; row < (cursorX < cursorY ? cursorX : cursorY); ++row) {
            int item;
            if ((item = (scrollOffset + row) % cursorX) >= 0) {
                String text;
                if (indexOffsets != null) {
                    // Low 28 bits hold the string id. Bit 31 greys out and disables an entry, bit
                    // 29 greys it but leaves it selectable, bit 30 adds the icon.
                    text = getTableString(menuItemIds[item] & 268435455);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    text = buffer.append(getTableString(0)).append(" ").append(item + 1).toString();
                }

                upperText = text;
                sprites[162].measure(upperText.toUpperCase());
                if ((menuItemIds[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    sprites[162].setPalette(2);
                } else if (row + scrollOffset == selectedItem) {
                    sprites[162].setPalette(1);
                    if ((menuItemIds[item] & 536870912) == 536870912)
                        sprites[162].setPalette(2);
                    if (!itemConfirmed) {
                        sprites[167].drawFrame(screenGraphics, 4, 88, y, 0);
                    } else {
                        // Alternates frames 4 and 6 every two ticks of confirmBlinkTimer.
                        sprites[167].drawFrame(screenGraphics, confirmBlinkTimer / 2 % 2 == 0 ? 4 : 6, 88, y, 0);
                    }
                } else {
                    sprites[162].setPalette(0);
                    if ((menuItemIds[item] & 536870912) == 536870912)
                        sprites[162].setPalette(2);
                }

                if ((menuItemIds[item] & 1073741824) == 1073741824) {
                    dialogClosed = GraphicsUtil.drawImage(screenGraphics, icons[1], 175, y - 5, 24);
                }

                if (labels == null) {
                    if (row + scrollOffset != selectedItem) {
                        sprites[167].drawFrame(screenGraphics, 6, 88, y, 0);
                    }

                    sprites[162].drawString(screenGraphics, upperText.toUpperCase(), 88, y, 3);
                } else {
                    if (row + scrollOffset != selectedItem) {
                        sprites[167].drawFrame(screenGraphics, 6, 88, y, 0);
                    }

                    sprites[162].drawString(screenGraphics, labels[item].toUpperCase(), 88, y, 3);
                }
            }

            y += 30;
        }

        sprites[162].setPalette(savedPalette);
        if (cursorX > cursorY)
            sprites[167].drawFrame(screenGraphics, 0, 88, y - 30 + 24, 0);

    }

    private static void buildMenuLabels(int[] keys, String[] labels) {
        int onText = 12;
        int offText = 13;
        int soundKey = 10;
        int musicKey = 11;
        int hintKey = 98;
        // textMode == 1 (the in-game texts loaded) switches to a second set of string ids for the
        // toggle names and their on/off values.
        if (textMode == 1) {
            onText = 286;
            offText = 287;
            soundKey = 283;
            musicKey = 284;
            hintKey = 285;
        }

        // Toggle entries read "name: on/off". labels must be at least as long as keys.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] == soundKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (soundOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else if (keys[i] == musicKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (isMusicOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else if (keys[i] == hintKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (isHintOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else {
                labels[i] = getTableString(keys[i]);
            }
        }

    }
    private static void startMenu(int messageId, int choiceValue, boolean connectedState) {
        gamePart = 1;
        connected = connectedState;
        difficulty = messageId;
        bannerText = getTableString(messageId);
        choice = choiceValue;
        // Wraps to 127 px. The text height is read after prepareText, so that order must stay.
        dialogText = sprites[163].wrapText(bannerText, 127);
        sprites[163].measure(dialogText);
        dialogTextHeight = Sprite.getLastHeight();
        dialogOpen = true;
        confirmBlinkTimer = 15;
        itemConfirmed = false;
    }

    private static void initSlotRecord(int level) {
        // level must be 0 to 3. slotData must already hold a row array, because its row is
        // replaced on every call while the slotRecords row is reused.
        if (slotRecords == null) {
            slotRecords = new byte[4][394];
        }

        if (slotRecords[level] == null) {
            slotRecords[level] = new byte[394];
        }

        slotData[level] = new int[394];
        slotRecords[level][14] = 0;
        slotData[level][14] = 0;
        slotRecords[level][15] = 0;
        slotData[level][15] = 0;
        slotRecords[level][16] = -1;
        slotData[level][16] = -1;
        slotRecords[level][17] = -1;
        slotData[level][17] = -1;
        slotRecords[level][11] = 0;
        slotData[level][11] = 0;
        slotRecords[level][12] = 0;
        slotData[level][12] = 0;
        slotRecords[level][13] = -1;
        slotData[level][13] = -1;
        slotRecords[level][18] = 0;
        slotData[level][18] = 0;
        slotRecords[level][19] = 0;
        slotData[level][19] = 0;
        slotRecords[level][20] = -1;
        slotData[level][20] = -1;
        slotRecords[level][21] = 0;
        slotData[level][21] = 0;
        slotRecords[level][22] = 0;
        slotData[level][22] = 0;
        slotRecords[level][23] = -1;
        slotData[level][23] = -1;
        slotRecords[level][24] = 0;
        slotData[level][24] = 0;
        slotRecords[level][25] = -1;
        slotData[level][25] = -1;
        slotRecords[level][26] = -1;
        slotData[level][26] = -1;
        slotRecords[level][27] = 0;
        slotData[level][27] = 0;
        slotRecords[level][28] = -1;
        slotData[level][28] = -1;
        slotRecords[level][29] = -1;
        slotData[level][29] = -1;
        slotRecords[level][30] = -1;
        slotData[level][30] = -1;
        slotRecords[level][31] = -1;
        slotData[level][31] = -1;
        slotRecords[level][32] = -1;
        slotData[level][32] = -1;
        slotRecords[level][33] = -1;
        slotData[level][33] = -1;
        slotRecords[level][34] = -1;
        slotData[level][34] = -1;
        slotRecords[level][35] = -1;
        slotData[level][35] = -1;
        slotRecords[level][36] = 0;
        slotData[level][36] = 0;
        slotRecords[level][37] = -1;
        slotData[level][37] = -1;
        slotRecords[level][38] = -1;
        slotData[level][38] = -1;
        slotRecords[level][39] = -1;
        slotData[level][39] = -1;
        slotRecords[level][40] = 2;
        slotData[level][40] = 2;
        slotRecords[level][41] = -1;
        slotData[level][41] = -1;

        for (int i = 0; i < 35; ++i) {
            slotData[level][i + 42] = 0;
            slotRecords[level][(i << 2) + 42] = 0;
            slotRecords[level][(i << 2) + 42 + 1] = 0;
            slotRecords[level][(i << 2) + 42 + 2] = 0;
            slotRecords[level][(i << 2) + 42 + 3] = 0;
        }

        for (int i = 0; i < 7; ++i) {
            slotData[level][i + 182] = 0;
            slotRecords[level][(i << 2) + 182] = 0;
            slotRecords[level][(i << 2) + 182 + 1] = 0;
            slotRecords[level][(i << 2) + 182 + 2] = 0;
            slotRecords[level][(i << 2) + 182 + 3] = 0;
        }

        for (int i = 0; i < 35; ++i) {
            slotRecords[level][i + 322] = 0;
            slotData[level][i + 322] = 0;
        }

        // Set after the loop above, which zeroes index 322.
        slotData[level][322] = 1;
        slotRecords[level][357] = 0;
        slotData[level][357] = 0;
        slotRecords[level][358] = 0;
        slotData[level][358] = 0;
        slotRecords[level][359] = 0;
        slotData[level][359] = 0;
        slotRecords[level][360] = 0;
        slotData[level][360] = 0;
        slotRecords[level][361] = 0;
        slotData[level][361] = 0;
        slotRecords[level][362] = 0;
        slotData[level][362] = 0;

        for (int i = 0; i < 10; ++i) {
            slotRecords[level][i + 363] = 0;
        }

        slotRecords[level][377] = 0;
        slotData[level][377] = 0;
        slotRecords[level][378] = 0;
        slotData[level][378] = 0;
        slotRecords[level][379] = 0;
        slotData[level][379] = 0;
        slotRecords[level][380] = 0;
        slotData[level][380] = 0;
        slotRecords[level][376] = 0;
        slotData[level][376] = 0;
        slotRecords[level][381] = 0;
        slotData[level][381] = 0;

        for (int i = 0; i < 7; ++i) {
            slotRecords[level][i + 382] = 0;
            slotData[level][i + 382] = 0;
        }

        slotRecords[level][389] = 0;
        slotData[level][389] = 0;
        slotRecords[level][391] = 1;
        slotData[level][391] = 1;
    }
  static int frameCount;

  static int tickCount;

  static boolean needsRepaint;

  private static int[] rowOffsets;

  private static int[] rowCounts;

  static int[][] gridData;

  private static boolean hasExtraData;

  private static boolean tutorialDone;

  private static long currentTime;

  private static Display display;

  private static long elapsedMillis;

  // Reads a save slot record; a missing or invalid record resets all four slots.
  private static void loadSlot(int slot) {
    Object store = null;
    try {
      // RMS record ids start at 1, so slot s lives in record s + 1.
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      if (((RecordStore) store).getNumRecords() > slot)
        slotRecords[slot] = ((RecordStore) store).getRecord(slot + 1);
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    // Any slot that is unreadable, shorter than 394 bytes or lacking the marker 1 in byte 0 resets
    // all four slots. Each is rebuilt, saved and reloaded, so the reload sees the marker that
    // saveSlot writes.
    if (slotRecords[slot] == null || slotRecords[slot].length < 394 || slotRecords[slot][0] != 1) {
      for (int i = 0; i < 4; i++) {
        initSlotRecord(i);
        saveSlot(i);
        loadSlot(i);
      }
      activeSlot = 0;
    } else {
      languageIndex = slotRecords[slot][1];
      languageIndex = languageIds[0];
      if (slotData == null) {
        slotData = new int[4][394];
      }
      // Bytes 7 to 10 form one big-endian int; the & 255 masks undo byte sign extension, e.g. 0x00
      // 0x00 0x01 0x2C gives 300.
      slotData[slot][7] = ((slotRecords[slot][7] & 255) << 24) + ((slotRecords[slot][8] & 255) << 16) + ((slotRecords[slot][9] & 255) << 8) + (slotRecords[slot][10] & 255);
      // Single-byte fields are copied sign-extended, so stored values above 127 read back as
      // negative.
      slotData[slot][11] = slotRecords[slot][11];
      slotData[slot][12] = slotRecords[slot][12];
      slotData[slot][13] = slotRecords[slot][13];
      slotData[slot][14] = slotRecords[slot][14];
      slotData[slot][15] = slotRecords[slot][15];
      slotData[slot][16] = slotRecords[slot][16];
      slotData[slot][17] = slotRecords[slot][17];
      slotData[slot][18] = slotRecords[slot][18];
      slotData[slot][19] = slotRecords[slot][19];
      slotData[slot][20] = slotRecords[slot][20];
      slotData[slot][21] = slotRecords[slot][21];
      slotData[slot][22] = slotRecords[slot][22];
      slotData[slot][23] = slotRecords[slot][23];
      slotData[slot][24] = slotRecords[slot][24];
      slotData[slot][25] = slotRecords[slot][25];
      slotData[slot][26] = slotRecords[slot][26];
      slotData[slot][27] = slotRecords[slot][27];
      slotData[slot][28] = slotRecords[slot][28];
      slotData[slot][29] = slotRecords[slot][29];
      slotData[slot][30] = slotRecords[slot][30];
      slotData[slot][31] = slotRecords[slot][31];
      slotData[slot][32] = slotRecords[slot][32];
      slotData[slot][33] = slotRecords[slot][33];
      slotData[slot][34] = slotRecords[slot][34];
      slotData[slot][35] = slotRecords[slot][35];
      slotData[slot][36] = slotRecords[slot][36];
      slotData[slot][37] = slotRecords[slot][37];
      slotData[slot][38] = slotRecords[slot][38];
      slotData[slot][39] = slotRecords[slot][39];
      slotData[slot][40] = slotRecords[slot][40];
      slotData[slot][41] = slotRecords[slot][41];
      // Thirty-five ints packed four bytes each in bytes 42 to 181 land in fields 42 to 76, e.g.
      // int 2 comes from bytes 50 to 53.
      for (int i = 0; i < 35; i++) {
        slotData[slot][42 + i] = ((slotRecords[slot][42 + (i << 2)] & 255) << 24) + ((slotRecords[slot][42 + (i << 2) + 1] & 255) << 16) + ((slotRecords[slot][42 + (i << 2) + 2] & 255) << 8) + (slotRecords[slot][42 + (i << 2) + 3] & 255);
      }
      // Seven ints from bytes 182 to 209 land in fields 182 to 188.
      for (int i = 0; i < 7; i++) {
        slotData[slot][182 + i] = ((slotRecords[slot][182 + (i << 2)] & 255) << 24) + ((slotRecords[slot][182 + (i << 2) + 1] & 255) << 16) + ((slotRecords[slot][182 + (i << 2) + 2] & 255) << 8) + (slotRecords[slot][182 + (i << 2) + 3] & 255);
      }
      for (int i = 0; i < 35; i++) {
        slotData[slot][322 + i] = slotRecords[slot][322 + i];
        // stageStates mirrors these 35 values for the slot just loaded.
        stageStates[i] = slotData[slot][322 + i];
      }
      slotData[slot][357] = slotRecords[slot][357];
      slotData[slot][358] = slotRecords[slot][358];
      slotData[slot][359] = slotRecords[slot][359];
      slotData[slot][360] = slotRecords[slot][360];
      slotData[slot][361] = slotRecords[slot][361];
      slotData[slot][362] = slotRecords[slot][362];
      slotData[slot][374] = slotRecords[slot][374];
      slotData[slot][375] = slotRecords[slot][375];
      activeSlot = slot;
      // The name is ten bytes at 363 to 372; trim drops padding and zero bytes.
      byte[] tempArr = new byte[10];
      for (int i = 0; i < 10; i++) {
        tempArr[i] = slotRecords[slot][363 + i];
      }
      slotNames[slot] = new String(tempArr).trim();
      tutorialDone = slotData[slot][357] == 1;
      listAchieved = slotData[slot][358] == 1;
      sliderAchieved = slotData[slot][359] == 1;
      sequenceAchieved = slotData[slot][360] == 1;
      alternateHint = slotData[slot][362] == 1;
      // Bytes 377 to 380 form one big-endian int, read the same way as bytes 7 to 10.
      slotData[slot][377] = ((slotRecords[slot][377] & 255) << 24) + ((slotRecords[slot][378] & 255) << 16) + ((slotRecords[slot][379] & 255) << 8) + (slotRecords[slot][380] & 255);
      slotData[slot][376] = slotRecords[slot][376];
      slotData[slot][381] = slotRecords[slot][381];
      for (int i = 0; i < 7; i++) {
        slotData[slot][382 + i] = slotRecords[slot][382 + i];
      }
      slotData[slot][389] = slotRecords[slot][389];
      slotData[slot][390] = slotRecords[slot][390];
      slotData[slot][391] = slotRecords[slot][391];
      slotData[slot][392] = slotRecords[slot][392];
      hasExtraData = slotData[slot][391] == 1;
    }
  }

  // Packs the slot's values into its record (ints as four big-endian bytes) and stores it.
  public static void saveSlot(int slot) {
    Object store = null;
    byte[] nameBytes = null;
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // The record is rebuilt through initSlotRecord only when the store has no record for this
      // slot yet.
      if (slot >= ((RecordStore) store).getNumRecords() || ((RecordStore) store).getRecord(slot + 1) == null) {
        initSlotRecord(slot);
      }
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    // Byte 0 set to 1 is the marker loadSlot requires before it trusts the record.
    slotRecords[slot][0] = 1;
    slotRecords[slot][1] = (byte) languageIndex;
    slotRecords[slot][2] = (byte) ((soundOn || isMusicOn) ? 1 : 0);
    // The byte cast keeps only the low eight bits, so >> and >>> give the same stored byte here.
    slotRecords[slot][7] = (byte) (slotData[slot][7] >> 24);
    slotRecords[slot][8] = (byte) (slotData[slot][7] >>> 16);
    slotRecords[slot][9] = (byte) (slotData[slot][7] >>> 8);
    slotRecords[slot][10] = (byte) (slotData[slot][7]);
    slotRecords[slot][11] = (byte) slotData[slot][11];
    slotRecords[slot][12] = (byte) slotData[slot][12];
    slotRecords[slot][13] = (byte) slotData[slot][13];
    slotRecords[slot][14] = (byte) slotData[slot][14];
    slotRecords[slot][15] = (byte) slotData[slot][15];
    slotRecords[slot][16] = (byte) slotData[slot][16];
    slotRecords[slot][17] = (byte) slotData[slot][17];
    slotRecords[slot][18] = (byte) slotData[slot][18];
    slotRecords[slot][19] = (byte) slotData[slot][19];
    slotRecords[slot][20] = (byte) slotData[slot][20];
    slotRecords[slot][21] = (byte) slotData[slot][21];
    slotRecords[slot][22] = (byte) slotData[slot][22];
    slotRecords[slot][23] = (byte) slotData[slot][23];
    slotRecords[slot][24] = (byte) slotData[slot][24];
    slotRecords[slot][25] = (byte) slotData[slot][25];
    slotRecords[slot][26] = (byte) slotData[slot][26];
    slotRecords[slot][27] = (byte) slotData[slot][27];
    slotRecords[slot][28] = (byte) slotData[slot][28];
    slotRecords[slot][29] = (byte) slotData[slot][29];
    slotRecords[slot][30] = (byte) slotData[slot][30];
    slotRecords[slot][31] = (byte) slotData[slot][31];
    slotRecords[slot][32] = (byte) slotData[slot][32];
    slotRecords[slot][33] = (byte) slotData[slot][33];
    slotRecords[slot][34] = (byte) slotData[slot][34];
    slotRecords[slot][35] = (byte) slotData[slot][35];
    slotRecords[slot][36] = (byte) slotData[slot][36];
    slotRecords[slot][37] = (byte) slotData[slot][37];
    slotRecords[slot][38] = (byte) slotData[slot][38];
    slotRecords[slot][39] = (byte) slotData[slot][39];
    slotRecords[slot][40] = (byte) slotData[slot][40];
    slotRecords[slot][41] = (byte) slotData[slot][41];
    // Same layout that loadSlot reads: int i goes to bytes 42 + 4i to 45 + 4i, high byte first.
    for (int i = 0; i < 35; i++) {
      slotRecords[slot][42 + (i << 2)] = (byte) (slotData[slot][42 + i] >> 24);
      slotRecords[slot][42 + (i << 2) + 1] = (byte) (slotData[slot][42 + i] >>> 16);
      slotRecords[slot][42 + (i << 2) + 2] = (byte) (slotData[slot][42 + i] >>> 8);
      slotRecords[slot][42 + (i << 2) + 3] = (byte) (slotData[slot][42 + i]);
    }
    for (int i = 0; i < 7; i++) {
      slotRecords[slot][182 + (i << 2)] = (byte) (slotData[slot][182 + i] >> 24);
      slotRecords[slot][182 + (i << 2) + 1] = (byte) (slotData[slot][182 + i] >>> 16);
      slotRecords[slot][182 + (i << 2) + 2] = (byte) (slotData[slot][182 + i] >>> 8);
      slotRecords[slot][182 + (i << 2) + 3] = (byte) (slotData[slot][182 + i]);
    }
    for (int i = 0; i < 35; i++) {
      slotRecords[slot][322 + i] = (byte) slotData[slot][322 + i];
    }
    slotRecords[slot][357] = (byte) slotData[slot][357];
    slotRecords[slot][358] = (byte) slotData[slot][358];
    slotRecords[slot][359] = (byte) slotData[slot][359];
    slotRecords[slot][360] = (byte) slotData[slot][360];
    slotRecords[slot][361] = (byte) slotData[slot][361];
    slotRecords[slot][362] = (byte) slotData[slot][362];
    // An empty name leaves the stored name bytes as they are. The name is written into the record
    // of activeSlot as the ten bytes from 363 that loading reads back, zero-padded.
    if (enteredName.length() > 0) {
      nameBytes = enteredName.getBytes();
      for (int i = 0; i < 10; i++) {
        slotRecords[activeSlot][363 + i] = i < nameBytes.length ? nameBytes[i] : 0;
      }
      slotNames[activeSlot] = enteredName;
    }
    slotRecords[slot][374] = (byte) slotData[slot][374];
    slotRecords[slot][375] = (byte) slotData[slot][375];
    slotRecords[slot][377] = (byte) (slotData[slot][377] >> 24);
    slotRecords[slot][378] = (byte) (slotData[slot][377] >> 16);
    slotRecords[slot][379] = (byte) (slotData[slot][377] >> 8);
    slotRecords[slot][380] = (byte) slotData[slot][377];
    slotRecords[slot][376] = (byte) slotData[slot][376];
    slotRecords[slot][381] = (byte) slotData[slot][381];
    for (int i = 0; i < 7; i++) {
      slotRecords[slot][382 + i] = (byte) slotData[slot][382 + i];
    }
    slotRecords[slot][389] = (byte) slotData[slot][389];
    slotRecords[slot][390] = (byte) slotData[slot][390];
    slotRecords[slot][391] = (byte) slotData[slot][391];
    slotRecords[slot][392] = (byte) slotData[slot][392];
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // addRecord takes the next free id, so slot ids line up with records only if slots are first
      // added in order 0 to 3.
      if (slot < ((RecordStore) store).getNumRecords() && ((RecordStore) store).getRecord(slot + 1) != null) {
        ((RecordStore) store).setRecord(slot + 1, slotRecords[slot], 0, slotRecords[slot].length);
      } else {
        ((RecordStore) store).addRecord(slotRecords[slot], 0, slotRecords[slot].length);
      }
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
      try {
        ((RecordStore) store).closeRecordStore();
      } catch (Exception closeException) {
      }
    }
  }

  private static boolean slotExists(int slot) {
    Object store = null;
    boolean exists = false;
    try {
      store = RecordStore.openRecordStore("Sally_s_Studio", true);
      // Any failure to open or read the store reports the slot as missing.
      exists = slot < ((RecordStore) store).getNumRecords() && ((RecordStore) store).getRecord(slot + 1) != null;
      ((RecordStore) store).closeRecordStore();
    } catch (Exception exception) {
    }
    return exists;
  }

  private static boolean hasAnySlotName() {
    // Only slots 0 to 2 are checked.
    for (int i = 2; i >= 0; i--) {
      if (slotNames[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  // Settings record: volume, vibration flag, second option flag.
  private static void loadSettings() {
    Object store = null;
    try {
      // Settings live in their own store, one record of three bytes: volume 0 to 100, then the
      // isHintOn and linkNotOpened flags.
      store = RecordStore.openRecordStore("SallyStudio2", true);
      if (((RecordStore) store).getNumRecords() > 0) {
        settingsRecord = ((RecordStore) store).getRecord(1);
      } else {
        // First run stores full volume 100 with the current flags.
        settingsRecord[0] = 100;
        settingsRecord[1] = isHintOn ? (byte) 1 : 0;
        settingsRecord[2] = linkNotOpened ? (byte) 1 : 0;
        ((RecordStore) store).addRecord(settingsRecord, 0, settingsRecord.length);
      }
      ((RecordStore) store).closeRecordStore();
      // An exception above skips these lines, leaving volume and flags unchanged.
      SoundPlayer.setVolume(settingsRecord[0]);
      storedVolume = settingsRecord[0];
      isHintOn = settingsRecord[1] == 1;
      linkNotOpened = settingsRecord[2] == 1;
    } catch (Exception exception) {
      try {
        ((RecordStore) store).closeRecordStore();
      } catch (Exception closeException) {
      }
    }
  }

  private static void saveSettings() {
    Object store = null;
    try {
      Controllable player = SoundPlayer.getPlayer(0);
      int volume = storedVolume;
      if (player != null) {
        // A live player's volume takes precedence over the last stored value in storedVolume.
        volume = ((VolumeControl) player.getControl("VolumeControl")).getLevel();
      }
      // Clamping to 0 to 100 keeps the volume within a signed byte.
      if (volume > 100) {
        volume = 100;
      } else if (volume < 0) {
        volume = 0;
      }
      settingsRecord[0] = (byte) volume;
      settingsRecord[1] = isHintOn ? (byte) 1 : 0;
      settingsRecord[2] = linkNotOpened ? (byte) 1 : 0;
      store = RecordStore.openRecordStore("SallyStudio2", true);
      if (((RecordStore) store).getNumRecords() > 0) {
        ((RecordStore) store).setRecord(1, settingsRecord, 0, settingsRecord.length);
      } else {
        // The very first save always stores volume 100, whatever the player reports.
        settingsRecord[0] = 100;
        ((RecordStore) store).addRecord(settingsRecord, 0, settingsRecord.length);
      }
      ((RecordStore) store).closeRecordStore();
      SoundPlayer.setVolume(settingsRecord[0]);
      storedVolume = settingsRecord[0];
    } catch (Exception exception) {
      try {
        ((RecordStore) store).closeRecordStore();
      } catch (Exception closeException) {
      }
    }
  }

  private static void drawLabel(int index, String text, int x, int y, int anchor) {
    sprites[162].setPalette(0);
    sprites[162].drawString(screenGraphics, text, 88, y, 3);
  }

  private static void paintPanels(Graphics g) {
    int height = 0;
    if (sprites[5] != null) {
      sprites[5].drawFrame(g, 0, 0, 0, 0);
    }
    if (sprites[167] != null) {
      height = sprites[167].getFrameHeight(5);
      sprites[167].drawFrame(screenGraphics, 5, 88, height >> 1, 0);
    }
  }

  // Works through pending tracks while each one is ready; true if a pending track remains after that.
  private static boolean hasPlayableTrack() {
    boolean eod = false;
    int i = nextActiveTrack(0);
    if (i == -1) {
      eod = true;
    }
    while (!eod) {
      boolean ready = updateTrack(i);
      // i moves on before the loop test, so the result reflects the track after the one that was
      // not ready.
      i = nextActiveTrack(i + 1);
      eod = !ready || i == -1;
    }
    if (i >= 0) {
      return true;
    }
    return false;
  }

  // Bits 0 and 2 of a track's flags ask for loading, bits 1 and 3 for unloading.
  private static boolean updateTrack(int idx) {
    boolean done = false;
    // No flags means nothing is pending, which counts as done.
    if (decodeBuffer[idx] == 0) {
      return true;
    }
    if ((decodeBuffer[idx] & (1 | (1 << 2))) != 0) {
      if (SoundPlayer.isLoaded(idx)) {
        return true;
      }
      try {
        SoundPlayer.load("/3", idx);
        // Only bit 0 is cleared; a bit 2 request stays set, and later calls return true because
        // the track is then loaded.
        decodeBuffer[idx] &= ~(1);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      // A load pass always reports not done, so hasPlayableTrack stops after at most one load per
      // call.
      done = false;
    } else if ((decodeBuffer[idx] & ((1 << 1) | (1 << 3))) != 0) {
      if (!SoundPlayer.isLoaded(idx)) {
        return true;
      }
      try {
        // The unload flags are not cleared here, so the track stays active for nextActiveTrack.
        SoundPlayer.unload(idx);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      done = true;
    }
    return done;
  }

  private static void resetTrack(int track) {
    setTrackState(track, 0);
  }

  private static void setTrackState(int track, int state) {
    switch (state) {
      case 0:
        if (SoundPlayer.isLoaded(track)) {
          return;
        }
        break;
      case 1:
        // A loaded track whose last request was bit 2 ignores an unload request.
        if (SoundPlayer.isLoaded(track) && (decodeBuffer[track] & (1 << 2)) == 1 << 2) {
          return;
        }
        if (!SoundPlayer.isLoaded(track)) {
          // Unloading a track that never finished loading just cancels its pending load.
          if ((decodeBuffer[track] & (1 | (1 << 2))) != 0) {
            decodeBuffer[track] = 0;
          }
          return;
        }
        break;
      case 3:
        if (!SoundPlayer.isLoaded(track)) {
          if ((decodeBuffer[track] & (1 | (1 << 2))) != 0) {
            decodeBuffer[track] = 0;
          }
          return;
        }
        break;
      default:
        break;
    }
    // The request replaces all earlier flags with the single bit 1 << state; state must stay below
    // 8 to fit the byte.
    decodeBuffer[track] = (byte) (1 << state);
  }

  private static void applyTrackState(int track, int state) {
    setTrackState(track, state);
    updateTrack(track);
  }

  private static int nextActiveTrack(int trackIndex) {
    // Tracks are numbered 0 to 46, so decodeBuffer needs at least 47 entries.
    for (int i = trackIndex; i < 47; i++) {
      if (decodeBuffer[i] != 0) {
        return i;
      }
    }
    return -1;
  }

  private static int countActiveTracks() {
    int result = 0;
    for (int i = 0; i < 47; i++) {
      // Only bit 0 requests are counted; bit 2 loads are not.
      if ((decodeBuffer[i] & 1) != 0) {
        result++;
      }
    }
    return result;
  }

  private static void restartQueuedSounds() {
    for (int i = 0; i < unloadTrackIds.length; i++) {
      if (SoundPlayer.isLoaded(unloadTrackIds[i])) {
        // Each loaded track listed in unloadTrackIds gets an unload request that is run at once.
        applyTrackState(unloadTrackIds[i], 1);
      }
    }
  }

  private static void ensureTrackIdle(int trackIndex) {
    if (SoundPlayer.isLoaded(trackIndex)) {
      return;
    }
    // Only a track that is not loaded gets a load request.
    applyTrackState(trackIndex, 0);
  }

  public static int mapSoundId(int id) {
    // Id 2 and any id above 5 have no mapping and give -1.
    if (id == 0) {
      return 2;
    } else if (id == 1) {
      return 3;
    } else if (id == 3) {
      return 4;
    } else if (id == 4) {
      return 5;
    } else if (id == 5) {
      return 6;
    }
    return -1;
  }

  public static void playSoundEffect(int sfxId) {
    playSound(0, sfxId, false);
  }

  public static void triggerSound(int sfxId) {
    playSound(0, sfxId, false);
  }

  private static void playPendingSound() {
    // When nextState is 44, none of the blocking conditions apply.
    if ((cheatEnabled || playPaused || lastTrack == -1 || screenId == 10 || screenId == 11 || screenId == 4 || screenId == 49) && nextState != 44) {
      return;
    }
    playSound(0, lastTrack, false);
  }

  private static boolean isValidSlot(int id) {
    // Valid ids are 0 to 8.
    if (id < 0 || 9 <= id) {
      return false;
    }
    return true;
  }

  public static void playSound(int channel, int sfxId, boolean loop) {
    new StringBuffer().append("Request sound ").append(sfxId);
    if (screenId == 49) {
      return;
    }
    // Both isMusicOn and soundOn must be set, and screen 49 is always silent.
    if (!isMusicOn) {
      return;
    }
    if (!soundOn) {
      return;
    }
    try {
      // A request that arrives while channel 0 is still playing is dropped, not queued.
      if (!SoundPlayer.isPlaying(0)) {
        new StringBuffer().append("Play FSX:").append(sfxId);
        SoundPlayer.play(0, sfxId, 1, 100, 0);
        lastSfx = sfxId;
      }
    } catch (Exception exception) {
    }
  }

  public static void stopSound(int channel) {
    if (isValidSlot(lastSfx)) {
      SoundPlayer.stop(0);
    } else {
      if (!isValidSlot(lastSfx)) {
        SoundPlayer.stop(0);
      }
    }
  }

  private static void stopAllSounds() {
    stopSound(0);
  }

  private static void vibrateIfEnabled(int duration) {
    // isHintOn doubles as the vibration switch stored in the settings record.
    if (!isHintOn) {
      return;
    }
    // After each vibration, the next one waits until currentTime passes 200 ms beyond the last
    // one.
    if (elapsedMillis >= currentTime) {
      return;
    }
    display.vibrate(duration);
    elapsedMillis = currentTime + 200L;
  }
    private static Sprite2 mainSheet;
    private static Sprite2 extraSheet;
    private static int[] indexTable;
    private static int[][] pointTable;
    private static int[] starPosA;
    private static int[] starPosB;
    private static int[] badgePos;
    static int[] tileIds;
    private static int[] menuLayout;
    private static int[] mainMenuItems;
    private static int[] optionLayout;
    private static String messageText;
    private static int[] timings;
    static int[] offsetsX;
    static int[] offsetsY;
    private static int[] frameSteps;
    static byte[] saveData;
    private static int animTimer;
    private static int goalBadgeStep;
    private static int goalBadgeX;
    private static int goalBadgeSpeed;
    private static int fallTimer;
    private static int revealedCount;
    static int badgeAnimTime;
    static boolean clockAtEnd;
    private static int badgeTimer;
    static int stageCount;
    static int panelX;
    private static int progress;
    private static int progressTarget;
    private static boolean progressRising;
    static int parentScreen;
    static boolean paused;
    private static int infoIndex;
    private static boolean[] keyPressed;
    private static boolean creditsDone;
    private static Unit focusActor;
    public static boolean forceGoalTier;
    private static Unit selectedActor;
    private static int animPhase;
    private static int sequenceProgress;
    private static int bounceOffset;
    static int dayOutcome;
    private static int animFrame;
    private static String languageCode = "FR";

    /**
     * Draws one frame to screenGraphics. It either renders the static layer once, or draws the
     * background, actors, the HUD for the current mode and then the hint overlay.
     */
    private void drawScreen() {
        setClipRect(0, 0, 176, 205);
        // On the first frame of screens 43 and 44 the static layer is drawn once into the back
        // buffer, and the method returns without drawing anything else that frame. Later frames
        // only blit that buffer.
        if (firstFrame && (screenId == 43 || screenId == 44)) {
            GameCanvas self = this;
            if (backBuffer == null) {
                // The buffer is created once and reused. At 292x220 it is larger than the 176x205
                // screen clip, which leaves room to scroll across it.
                backBuffer = Image.createImage(292, 220);
            }
            // Scroll is zeroed before and after the static render, so the layer is drawn at the
            // buffer origin and play starts unscrolled.
            resetScroll(0, 0);
            // backGraphics is non-null only while drawStatic runs. Resetting the target to null
            // and then to screenGraphics sends every later draw back to the screen.
            setCurrentGraphics(backGraphics = backBuffer.getGraphics());
            Unit.drawStaticLayer();
            backGraphics = null;
            setCurrentGraphics(null);
            setCurrentGraphics(screenGraphics);
            resetScroll(0, 0);
            firstFrame = false;
            // The selected slot's sprite and, except in playMode 1, sprites 108-111 and 116 are
            // released once the static layer holds their pixels.
            if (sprites[15 + selectedArea] != null) {
                sprites[15 + selectedArea].release();
                sprites[15 + selectedArea] = null;
            }
            if (playMode != 1) {
                if (sprites[108] != null) {
                    sprites[108].release();
                    sprites[108] = null;
                }
                if (sprites[109] != null) {
                    sprites[109].release();
                    sprites[109] = null;
                }
                if (sprites[110] != null) {
                    sprites[110].release();
                    sprites[110] = null;
                }
                if (sprites[111] != null) {
                    sprites[111].release();
                    sprites[111] = null;
                }
                if (sprites[116] != null) {
                    sprites[116].release();
                    sprites[116] = null;
                }
            }
            return;
        }
        if (screenId != 41 && screenId != 42) {
            if (returnState != 41 && returnState != 42) {
                Graphics screen = screenGraphics;
                Image logo = backBuffer;
                // The back buffer is drawn at the negated scroll offset. The value 20 matches
                // Graphics.TOP | LEFT (16 | 4).
                int offsetX = -scrollX;
                int offsetY = -scrollY;
                int width = 20;
                int y = offsetY;
                int x = offsetX;
                Image image = logo;
                Graphics graphics = screen;
                drawImageSafe(screen, image, x, y, 20, true);
            } else {
                sprites[24].drawFrame(screenGraphics, 0, 88, 102, 0);
            }
        } else {
            if (sprites[24] != null) {
                sprites[24].drawFrame(screenGraphics, 0, 88, 102, 0);
                sprites[24].drawFrame(screenGraphics, 3, 88, 102, 0);
            }
            sprites[23].drawFrame(screenGraphics, 50, 88, 102, 0);
        }
        // Actors are drawn with the clip widened to the back-buffer size. The screen clip is
        // restored before the HUD is drawn.
        setClipRect(0, 0, 292, 220);
        Unit.drawUnits();
        setClipRect(0, 0, 176, 205);
        l1: {
            if (!isBusy && !playPaused) {
                if (screenId == 43 || screenId == 44 || screenId == 10 || screenId == 11) {
                    drawBackground(screenGraphics);
                    if (playMode != 1 && playMode != 0 && sprites[48] != null) {
                        int spriteCount = sprites[48].getFrameCount();
                        int frame;
                        // The frame follows dayElapsed in steps of dayLength / spriteCount and is
                        // clamped to 0..spriteCount-1. For example, dayLength 6000 with 6 frames
                        // gives a step of 1000, so dayElapsed 3500 shows frame 3. Sound 16 plays
                        // only on the first frame that reaches the last image, because
                        // clockAtEnd guards it.
                        if ((frame = Math.max(0, Math.min(dayElapsed / (dayLength / spriteCount), spriteCount - 1))) >= spriteCount - 1) {
                            if (!clockAtEnd) {
                                playSoundEffect(16);
                            }
                            clockAtEnd = true;
                        }
                        sprites[48].drawFrame(screenGraphics, frame, 176, 0, 0);
                    }
                }
                if (mode == 3 && !playPaused) {
                    if (overlayClosable) {
                        if (!isBusy) {
                            setFillColor(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                            sprites[22].getFrameWidth(0);
                            sprites[22].getFrameHeight(0);
                            sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                            if (infoIndex >= 17) {
                                sprites[44].drawFrame(screenGraphics, infoIndex - 17, 88, 102, 0);
                            } else {
                                sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                            }
                            int textWidth = sprites[22].getFrameWidth(20);
                            // Subtraction binds tighter than the shift, so this is (176 - width) /
                            // 2 and centres the frame. A width of 100 gives x = 38.
                            sprites[22].drawFrame(screenGraphics, 20, 176 - textWidth >> 1, 24, 0);
                            drawBlinkingText(88, 195);
                            if (infoIndex < 17) {
                                // Info entries 12 and 13 each show two sprites, so entries above
                                // 13 shift the slot by two. Entry 12 uses slots 12 and 13, entry
                                // 13 uses 14 and 15, and entry 14 uses slot 16.
                                int slot = infoIndex;
                                int spriteIndex = ItemTable.itemSprites[slot];
                                if (infoIndex != 12 && infoIndex != 13) {
                                    if (infoIndex > 13) {
                                        slot += 2;
                                        spriteIndex = ItemTable.itemSprites[slot];
                                    }
                                    int level = 0;
                                    // spawnTable holds four ints per entry: level, slot, palette
                                    // and a fourth value not read here. The last match wins, and
                                    // palette 0 is used when nothing matches.
                                    int count = spawnTable.length / 4;
                                    for (int idx = 0; idx < count; idx++) {
                                        int entryLevel = spawnTable[idx << 2];
                                        if (currentLevel == entryLevel && slot == spawnTable[(idx << 2) + 1]) {
                                            level = spawnTable[(idx << 2) + 2];
                                        }
                                    }
                                    sprites[spriteIndex].setPalette(level);
                                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 88, 94, 0);
                                } else {
                                    if (infoIndex == 13) {
                                        slot++;
                                        spriteIndex = ItemTable.itemSprites[slot];
                                    }
                                    int secondSprite = ItemTable.itemSprites[slot + 1];
                                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 74, 94, 0);
                                    sprites[secondSprite].drawAnimFrame(screenGraphics, 14, 0, 102, 94, 0);
                                }
                            }
                            // Entries below 17 have three texts each, starting at 144, so entry 5
                            // uses 159, 160 and 161. Entries from 17 on have two each, starting at
                            // 234, so entry 18 uses 236 and 237. The shift applies after the
                            // subtraction, which doubles (infoIndex - 17).
                            int textIdA = 144 + infoIndex * 3;
                            int textIdB = 145 + infoIndex * 3;
                            if (infoIndex >= 17) {
                                textIdA = 234 + (infoIndex - 17 << 1);
                                textIdB = 235 + (infoIndex - 17 << 1);
                            }
                            int textY = sprites[22].getFrameWidth(0) - 16;
                            Unit.label = getText(textIdA);
                            Unit.infoGlyphs = sprites[162].wrapText(Unit.label, textY, 999999);
                            int savedFont = sprites[162].getLineSpacing();
                            // The font sprite is shared, so its line spacing is saved, set to 10
                            // for this block and restored afterwards.
                            sprites[162].setLineSpacing(10);
                            sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 32, 0, 9999, 3);
                            sprites[162].setLineSpacing(savedFont);
                            sprites[22].getFrameWidth(0);
                            Unit.label = getText(textIdB);
                            if (infoIndex < 17) {
                                int textIdC = 146 + infoIndex * 3;
                                // Entries below 17 get their third text joined after a line break,
                                // so both texts wrap as one block.
                                Unit.label = new StringBuffer().append(Unit.label).append("\n\\1 ").append(getText(textIdC)).toString();
                            }
                            sprites[163].setPalette(0);
                            Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 144, 999999);
                            int savedSpacing = sprites[163].getLineSpacing();
                            sprites[163].setLineSpacing(10);
                            sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 138, 0, 9999, 3);
                            sprites[163].setLineSpacing(savedSpacing);
                        }
                    } else {
                        String label = new StringBuffer().append(getText(271)).append(": ").toString();
                        // This shows the next threshold: goalMoney until dayMoney passes it, then
                        // expertGoal.
                        String value = formatMoney(dayMoney > goalMoney ? expertGoal : goalMoney);
                        String timeText = "";
                        if (playMode == 0) {
                            // In playMode 0 the goal is customerTotal * goalPerCustomer, and the time is
                            // dayLength * 2 / 1000. A dayLength of 30000 shows 60.
                            value = formatMoney(customerTotal * goalPerCustomer);
                            timeText = new StringBuffer().append((dayLength << 1) / 1000).append(getText(476)).toString();
                            // Thresholds are pushed to Integer.MAX_VALUE in playMode 0 and 1.
                            // Later tier tests against goalMoney and expertGoal then fail for these
                            // modes.
                            goalMoney = Integer.MAX_VALUE;
                            expertGoal = Integer.MAX_VALUE;
                        } else if (playMode == 1) {
                            label = "";
                            value = "";
                            goalMoney = Integer.MAX_VALUE;
                            expertGoal = Integer.MAX_VALUE;
                        }
                        String itemName = getText(Lookup.nameIds[selectedArea]).toUpperCase();
                        // stageCount steps through the intro panel, one stage per frame until its
                        // exit test passes. Stage 6 tears the panel down.
                        switch (stageCount) {
                            case 0:
                                // The panel moves right by 14 per frame until it passes x 96.
                                sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                if (!playPaused) {
                                    panelX += 14;
                                }
                                if (panelX > 96) {
                                    stageCount++;
                                }
                                break;
                            case 1:
                                sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                if (!playPaused) {
                                    // The panel then moves back by 7 per frame and snaps to the
                                    // centre, 88. progress starts the fade from 255.
                                    panelX -= 7;
                                }
                                if (panelX < 88) {
                                    panelX = 88;
                                    progress = 255;
                                    stageCount++;
                                }
                                break;
                            case 2:
                                sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                // Starting at 255 and losing 8 per frame, progress first goes
                                // negative on the 33rd frame (255 - 256 = -1). playMode 1 then
                                // jumps straight to stage 5.
                                if (progress < 0) {
                                    if (playMode == 1) {
                                        actionTimer = 88;
                                        progress = 0;
                                        progressTarget = 80;
                                        progressRising = true;
                                        stageCount = 5;
                                    } else {
                                        progress = 0;
                                        actionTimer = 0;
                                        stageCount++;
                                    }
                                }
                                sprites[162].drawString(screenGraphics, itemName, panelX, 110, 3);
                                progress -= 8;
                                break;
                            case 3:
                                // On screens 10 and 11 the label is neither drawn nor advanced.
                                // Stage 3 ends only once actionTimer is above 88.
                                if (screenId != 10 && screenId != 11) {
                                    sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                    sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                    if (!playPaused) {
                                        actionTimer += 6;
                                    }
                                }
                                if (actionTimer > 88) {
                                    actionTimer = 88;
                                    progress = 0;
                                    progressTarget = 80;
                                    progressRising = true;
                                    stageCount++;
                                }
                                break;
                            case 4:
                                {
                                    sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                    sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                    enableEffect(11);
                                    setEffectParam(11, 1, progressTarget);
                                    setEffectParam(11, 2, progress);
                                    if (playMode != 1) {
                                        sprites[166].drawFrame(screenGraphics, 0, 88, 112, 0);
                                    }
                                    disableEffect(11);
                                    int pad = 0;
                                    if (!playPaused) {
                                        // progress rises by 8 per frame and is clamped at 125,
                                        // then falls by 8 until it goes negative. progressTarget
                                        // moves by one each frame alongside it, starting from 80.
                                        if (progressRising) {
                                            progressTarget++;
                                            if ((progress += 8) > 125) {
                                                progress = 125;
                                                progressRising = false;
                                            }
                                        } else {
                                            progressTarget--;
                                            if ((progress -= 8) < 0) {
                                                progressTarget = 100;
                                                progress = 125;
                                                stageCount++;
                                            }
                                        }
                                    }
                                    sprites[165].drawString(screenGraphics, value, 88, 112, 3);
                                    sprites[162].drawString(screenGraphics, timeText, 88, 156, 3);
                                    break;
                                }
                            case 5:
                                enableEffectAndInit(11, true);
                                setEffectParam(11, 1, progressTarget);
                                setEffectParam(11, 2, progress);
                                sprites[Lookup.slotSprites[selectedArea]].drawFrame(screenGraphics, 0, panelX, 102, 0);
                                sprites[162].drawString(screenGraphics, label, actionTimer, 95, 3);
                                sprites[165].drawString(screenGraphics, value, 88, 112, 3);
                                // From 125, progress falls by 25 per frame and reaches below zero
                                // on the sixth frame. It is then clamped to 0.
                                if (!playPaused && (progress -= 25) < 0) {
                                    progress = 0;
                                    stageCount++;
                                }
                                disableEffect(11);
                                sprites[162].drawString(screenGraphics, timeText, 88, 156, 3);
                                break;
                            case 6:
                                resetScroll(false, -1);
                                applyState(5);
                                resetPointer();
                                enableEffect(11);
                                setEffectParam(11, 2, 255);
                                disableEffect(11);
                                if (sprites[165] != null) {
                                    sprites[165].release();
                                    sprites[165] = null;
                                }
                                // Sprite 166 stays: Unit.render writes the pay and tip with it
                                // during play.
                                if (sprites[97 + selectedArea] != null) {
                                    sprites[97 + selectedArea].release();
                                    sprites[97 + selectedArea] = null;
                                }
                                // Sprite 44 is kept when currentLevel is a multiple of 5. It is
                                // released on every other level.
                                if (sprites[44] != null && currentLevel % 5 != 0) {
                                    sprites[44].release();
                                    sprites[44] = null;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (mode != 5) {
                    if (mode == 6 && dayMoney >= goalMoney) {}
                    if (mode != 7) {
                        if (mode == 6) {
                            resultShown = true;
                            // elapsed is read before frameDelta is added, so each phase test uses
                            // the time at the start of this frame.
                            int elapsed = animTimer;
                            animTimer += frameDelta;
                            if (elapsed < 1200) {
                                // The two bars meet at the centre at 1000 ms (barY 102). By 1200
                                // ms they have crossed to 122.
                                int barY = elapsed * 102 / 1000;
                                sprites[46].drawFrame(screenGraphics, 1, 88, barY, 0);
                                sprites[46].drawFrame(screenGraphics, 1, 88, 205 - barY, 0);
                            } else if (elapsed < 2500) {
                                int radius;
                                // radius grows by 88 per second from 1000 ms, so at 2000 ms radius
                                // is 88 and rim is 66. Between 2500 and 3000 ms nothing extra is
                                // drawn.
                                int rim = (radius = (elapsed - 1000) * 88 / 1000) * 3 / 4;
                                // two rings of eight sparks, the inner one rotated by half a step
                                for (int step = 0; step < 8; step++) {
                                    // The product is shifted right by 8, which treats sine and
                                    // cosine as 256-scaled. x is scaled by 176/205 so the rings
                                    // stay round on the non-square screen.
                                    int x1 = (radius * sine(degreesToAngle(step * 45)) >> 8) * 176 / 205;
                                    int y1 = radius * cosine(degreesToAngle(step * 45)) >> 8;
                                    int x2 = (rim * sine(degreesToAngle(step * 45 + 23)) >> 8) * 176 / 205;
                                    int y2 = rim * cosine(degreesToAngle(step * 45 + 23)) >> 8;
                                    sprites[35].drawAnimFrame(screenGraphics, 2, 0, x1 + 88, y1 + 102, 0);
                                    sprites[35].drawAnimFrame(screenGraphics, 2, 0, x2 + 88, y2 + 102, 0);
                                }
                                sprites[46].drawFrame(screenGraphics, 1, 88, 102, 0);
                            } else if (elapsed >= 3000) {
                                // Once at least 3000 ms have passed, the outcome is settled once
                                // and the timers are reset. revealedCount 1 starts the item reveal.
                                applyState(9);
                                revealedCount = 1;
                                animTimer = 0;
                                scored = false;
                                int won = 0;
                                // playMode 0 wins when servedCount reaches customerTotal, and playMode 1
                                // wins only when dayOutcome is 0. Other modes lose only when dayMoney
                                // is below both thresholds.
                                if (playMode == 0) {
                                    if (servedCount >= customerTotal) {
                                        triggerSound(7);
                                        won = 1;
                                    }
                                } else if (playMode == 1) {
                                    if (dayOutcome == 0) {
                                        triggerSound(7);
                                        won = 1;
                                    } else {
                                        triggerSound(8);
                                    }
                                } else if (dayMoney < goalMoney && dayMoney < expertGoal) {
                                    triggerSound(8);
                                } else {
                                    triggerSound(7);
                                    won = 1;
                                }
                                // Only modes other than 0 and 1 save. servedCount is added to
                                // totalServed and stored at index 377 with totalMoney at index 7, then
                                // the slot is saved.
                                if ((won != 0 || forceGoalTier) && playMode != 0 && playMode != 1) {
                                    totalServed += servedCount;
                                    slotData[activeSlot][377] = totalServed;
                                    slotData[activeSlot][7] = totalMoney;
                                    saveSlot(activeSlot);
                                }
                            }
                        } else if (mode == 9) {
                            sprites[25].drawFrame(screenGraphics, 0, 88, 102, 0);
                            // spent is servedCount * basePay, and the target is 120% of customerTotal *
                            // basePay. For example, customerTotal 50 and basePay 4 give a target of
                            // 240.
                            int spent = servedCount * basePay;
                            int remaining = dayMoney - spent;
                            int target = customerTotal * basePay * 120 / 100;
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(266)).append(" ").toString(), 3, 45, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(267)).append(" ").toString(), 3, 58, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(268)).append(" ").toString(), 3, 71, 6);
                            sprites[163].setPalette(2);
                            sprites[163].drawString(screenGraphics, formatMoney(spent), 77, 45, 6);
                            sprites[163].drawString(screenGraphics, formatMoney(remaining), 77, 58, 6);
                            sprites[163].drawString(screenGraphics, formatMoney(dayMoney), 77, 71, 6);
                            sprites[163].setPalette(0);
                            sprites[35].drawFrame(screenGraphics, starPosA[0], starPosA[1] - 14, starPosA[2], 0);
                            sprites[35].drawFrame(screenGraphics, starPosB[0], starPosB[1] - 14, starPosB[2], 0);
                            sprites[163].setPalette(2);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(269)).append(" ").toString(), 19, 87, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append("").append(lostCount).toString(), 105, 87, 6);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append(getText(270)).append(" ").toString(), 19, 100, 6);
                            sprites[163].drawString(screenGraphics, new StringBuffer().append("").append(servedCount).toString(), 114, 100, 6);
                            sprites[163].setPalette(0);
                            // The rating badge appears once every collected item has been
                            // revealed. Frame 5 is the lowest tier, 4 the middle tier and 2
                            // reaching the target.
                            if (revealedCount >= servedCount) {
                                // When the incremented value is 20 or less it is incremented a
                                // second time, so the timer rises by two per frame and is capped
                                // at 20.
                                badgeTimer = ++badgeTimer > 20 ? 20 : ++badgeTimer;
                                if (playMode == 0) {
                                    sprites[46].drawFrame(screenGraphics, 5, 110, 35, 0);
                                } else if (dayMoney >= goalMoney && dayMoney < expertGoal) {
                                    sprites[46].drawFrame(screenGraphics, 5, 110, 35, 0);
                                } else if (dayMoney >= expertGoal && dayMoney < target) {
                                    sprites[46].drawFrame(screenGraphics, 4, 110, 35, 0);
                                } else if (dayMoney >= target) {
                                    sprites[46].drawFrame(screenGraphics, 2, 110, 35, 0);
                                }
                            }
                            sprites[22].drawFrame(screenGraphics, 1, badgePos[0], badgePos[1] - 2, 0);
                            sprites[162].drawString(screenGraphics, getText(265), 88, 10, 3);
                            if (servedCount <= 14) {
                                if (servedCount <= 7) {
                                    // Up to 7 items sit in one row, centred in 105 px of 15 px
                                    // cells. A servedCount of 3 starts at x = 10 + 30 = 40.
                                    int cardX = 10 + (105 - 15 * servedCount) / 2;
                                    int cardCount = 0;
                                    for (int slot = 0; slot < Unit.servedCustomers.length / 2 && slot < revealedCount; slot++) {
                                        // collectedItems holds pairs of (item id, palette). Ids
                                        // start at 201, so id - 201 indexes ItemTable.itemSprites,
                                        // and empty pairs are zero.
                                        if (Unit.servedCustomers[slot << 1] > 0) {
                                            int spriteIdx = ItemTable.itemSprites[Unit.servedCustomers[slot << 1] - 201];
                                            sprites[spriteIdx].setPalette(Unit.servedCustomers[(slot << 1) + 1]);
                                            sprites[spriteIdx].drawAnimFrame(screenGraphics, 14, 0, cardX, 167, 0);
                                            int cardWidth = sprites[spriteIdx].getAnimationFrame(14, 0);
                                            cardX += sprites[spriteIdx].getFrameWidth(cardWidth);
                                            cardX += 2;
                                        }
                                    }
                                } else {
                                    int uniqueCount = 0;
                                    int cardCount = 0;
                                    int shownCount = 0;
                                    for (int idx = 0; idx < Unit.servedCustomers.length / 2 && idx < revealedCount; idx++) {
                                        if (Unit.servedCustomers[idx << 1] > 0) {
                                            if (++shownCount > 14) {
                                                break;
                                            }
                                            int colShift = 0;
                                            int rowShift = 0;
                                            // Items 8-14 form a second row 15 px lower and shifted
                                            // 7 px right. The 9th item lands at x = 10 + 15 + 7 =
                                            // 32, y = 174.
                                            if (shownCount > 7) {
                                                colShift = 7;
                                                rowShift = 15;
                                            }
                                            int cellX = 10 + 15 * ((shownCount - 1) % 7) + colShift;
                                            int cellY = rowShift + 159;
                                            int spriteIdx = ItemTable.itemSprites[Unit.servedCustomers[idx << 1] - 201];
                                            sprites[spriteIdx].setPalette(Unit.servedCustomers[(idx << 1) + 1]);
                                            sprites[spriteIdx].drawAnimFrame(screenGraphics, 14, 0, cellX, cellY, 0);
                                        }
                                    }
                                }
                                // One more item is revealed every other frame.
                                if (animFrame % 2 == 0 && revealedCount < Unit.servedCustomers.length / 2) {
                                    revealedCount++;
                                }
                            } else {
                                // up to five (sprite, palette, count) triples for grouped display
                                int[] tallies = {-1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0};
                                int distinct = 0;
                                for (int idx = 0; idx < Unit.servedCustomers.length / 2; idx++) {
                                    if (Unit.servedCustomers[idx << 1] > 0) {
                                        int sprite = ItemTable.itemSprites[Unit.servedCustomers[idx << 1] - 201];
                                        int itemPalette = Unit.servedCustomers[(idx << 1) + 1];
                                        int found = 0;
                                        for (int group = 0; group < tallies.length / 3; group++) {
                                            if (sprite == tallies[group * 3] && itemPalette == tallies[group * 3 + 1]) {
                                                tallies[group * 3 + 2]++;
                                                found = 1;
                                                break;
                                            }
                                        }
                                        if (found == 0) {
                                            for (int group = 0; group < tallies.length / 3; group++) {
                                                if (tallies[group * 3] == -1 && tallies[group * 3 + 1] == -1) {
                                                    tallies[group * 3] = sprite;
                                                    tallies[group * 3 + 1] = itemPalette;
                                                    tallies[group * 3 + 2] = 1;
                                                    distinct++;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Groups are spaced evenly across 105 px. Three groups give a
                                // spacing of 26, at x 36, 62 and 88.
                                int spacing = 105 / (distinct + 1);
                                int cursorX = spacing + 10;
                                for (int t = 0; t < distinct; t++) {
                                    int groupSprite = tallies[t * 3];
                                    int groupPalette = tallies[t * 3 + 1];
                                    int groupCount = tallies[t * 3 + 2];
                                    String countLabel = new StringBuffer().append("X ").append(groupCount).toString();
                                    sprites[groupSprite].setPalette(groupPalette);
                                    sprites[groupSprite].drawAnimFrame(screenGraphics, 14, 0, cursorX, 175, 0);
                                    sprites[163].setPalette(1);
                                    sprites[163].drawString(screenGraphics, countLabel, cursorX - 6, 175, 6);
                                    sprites[163].setPalette(0);
                                    cursorX += spacing;
                                }
                                if (animFrame % 2 == 0 && revealedCount < Unit.servedCustomers.length / 2) {
                                    revealedCount++;
                                }
                            }
                            sprites[28].drawFrame(screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            // Fire requests the exit, except on screens 10, 39, 40, 8 and 45.
                            if (screenId != 10 && screenId != 39 && screenId != 40 && screenId != 8 && screenId != 45 && isKeyPressed(keyFire)) {
                                resultsExitFlags[1] = true;
                            }
                            // scored limits this to one score update per results screen.
                            // forceGoalTier forces tier 2 and is then cleared.
                            if (!scored && playMode != 1 && playMode != 0) {
                                if (dayMoney >= goalMoney && dayMoney < expertGoal || forceGoalTier) {
                                    updateScore(2);
                                    if (forceGoalTier) {
                                        forceGoalTier = false;
                                    }
                                } else if (dayMoney >= expertGoal && dayMoney < target) {
                                    updateScore(3);
                                } else if (dayMoney >= target) {
                                    updateScore(4);
                                }
                                scored = true;
                            }
                            if (resultsExitFlags[1] && parentScreen != 10) {
                                resultsExitFlags[1] = false;
                                badgeTimer = 0;
                                if (playMode == 2) {
                                    playMode = -1;
                                }
                                loadSteps = mapLoadSteps;
                                flagH = true;
                                nextScreen = 13;
                                parentScreen = 43;
                                // In modes other than 0 and 1, levels from 29 on return to the
                                // alternate menu and screen 48 instead of screen 13.
                                if (playMode != 1 && playMode != 0 && currentLevel >= 29) {
                                    loadSteps = finaleLoadSteps;
                                    nextScreen = 48;
                                }
                                pendingAction = 0;
                                enterState(4);
                                playSoundEffect(9);
                                // Leaving here skips the boss badge and the mode 8 overlay for
                                // this frame.
                                break l1;
                            }
                        }
                    }
                } else {
                    // The label switches from text 271 to text 272 once the first threshold has
                    // been reached.
                    String climbLabel = goalBadgeStep > 0 ? getText(272) : getText(271);
                    // goalBadgeStep runs in four steps. 0 waits for the first threshold, 1 shows
                    // badge frame 3 until its drop is done, 2 waits for expertGoal, and 3 shows
                    // badge frame 0. From 4 on nothing happens.
                    switch (goalBadgeStep) {
                        case 0:
                            if (!playPaused) {
                                updateScroll();
                            }
                            // In playMode 0 the first threshold is customerTotal * goalPerCustomer rather than
                            // goalMoney.
                            if (dayMoney >= goalMoney && playMode != 0 || dayMoney >= customerTotal * goalPerCustomer && playMode == 0) {
                                goalBadgeStep = 1;
                                resetScroll(false, 0);
                                playSoundEffect(18);
                            }
                            break;
                        case 1:
                            {
                                if (!playPaused) {
                                    updateScroll();
                                }
                                boolean z = false;
                                if (!playPaused) {
                                    z = isGoalBadgeDone();
                                }
                                if (z) {
                                    fallTimer = 0;
                                    goalBadgeStep = 2;
                                }
                                sprites[46].drawFrame(screenGraphics, 3, goalBadgeX, 36, 0);
                                break;
                            }
                        case 2:
                            if (dayMoney >= expertGoal) {
                                goalBadgeStep = 3;
                                goalBadgeX = 0;
                                goalBadgeSpeed = 0;
                                goalBadgeRestTime = 0L;
                                playSoundEffect(18);
                            }
                            break;
                        case 3:
                            {
                                boolean z = false;
                                if (!playPaused) {
                                    z = isGoalBadgeDone();
                                }
                                if (z) {
                                    fallTimer = 0;
                                    goalBadgeStep = 4;
                                }
                                sprites[46].drawFrame(screenGraphics, 0, goalBadgeX, 36, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    if (playMode == 0) {
                        if (dayOutcome == -1) {
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, getText(273), 103, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(dayMoney), 103, scoreY + 12, 3);
                            Sprite label = sprites[163];
                            Graphics screen = screenGraphics;
                            int bestMs;
                            String bestText;
                            // milliseconds shown as HH:MM:SS
                            if ((bestMs = countdownLeft) >= 0 && bestMs != Integer.MAX_VALUE) {
                                int hours = bestMs / 3600000;
                                int minutes = bestMs % 3600000 / 60000;
                                int seconds = bestMs % 60000 / 1000;
                                String hText = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).toString();
                                String mText = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
                                String sText = new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).toString();
                                String joined;
                                bestText = joined = new StringBuffer().append(hText).append(":").append(mText).append(":").append(sText)
                                        .toString();
                            } else {
                                bestText = "";
                            }
                            label.drawString(screen, bestText, 41, hudValueY + 1, 3);
                        }
                    } else {
                        sprites[163].setPalette(5);
                        sprites[163].drawString(screenGraphics, getText(273), 103, scoreY + 1, 3);
                        sprites[163].setPalette(1);
                        sprites[163].drawString(screenGraphics, formatMoney(dayMoney), 103, scoreY + 12, 3);
                        int best = dayMoney > goalMoney ? expertGoal : goalMoney;
                        if (playMode == 1) {
                            String title = getText(274);
                            int bestValue = slotData[activeSlot][182 + selectedArea];
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, title, 41, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(bestValue), 41, hudValueY + 12, 3);
                        } else {
                            sprites[163].setPalette(5);
                            sprites[163].drawString(screenGraphics, climbLabel, 41, scoreY + 1, 3);
                            sprites[163].setPalette(1);
                            sprites[163].drawString(screenGraphics, formatMoney(best), 41, scoreY + 12, 3);
                        }
                    }
                    sprites[163].setPalette(0);
                }
                if (badgeAnimating) {
                    // The badge animation runs for 1000 ms of accumulated frameDelta, and
                    // badgeAnimating clears when it ends.
                    badgeAnimTime += frameDelta;
                    if (Unit.drawTimedAnimation(sprites[35], 5, 289, scoreY + 1, 0, badgeAnimTime, 1000)) {
                        badgeAnimating = false;
                    }
                }
                if (mode == 8) {
                    setFillColor(-2145246686);
                    fillPatternRect(screenGraphics, 0, 0, 176, 205);
                    Unit.timeFrozen = true;
                    int logoWidth = sprites[22].getFrameWidth(1);
                    sprites[22].drawFrame(screenGraphics, 1, 176 - logoWidth >> 1, 10, 0);
                    sprites[162].drawString(screenGraphics, getText(463), 88, 19, 3);
                }
            } else {
                drawBackground(screenGraphics);
            }
        }
        if (miniGameActive) {
            // && binds tighter than ||, so parentScreen 10 skips the overlay only off screens 43 and
            // 44, while mode 8 and screen 10 always skip it.
            if (mode == 8 || screenId == 10 || parentScreen == 10 && screenId != 43 && screenId != 44) {
                return;
            }
            int hintCode = 0;
            // Phase 0 waits for resultShown, or for miniGameType 7 with button 0 held. The button
            // flag is consumed so one press starts only one sequence.
            if (animPhase == 0) {
                if (resultShown || miniGameType == 7 && actionButtonState[0]) {
                    actionButtonState[0] = false;
                    animPhase = 1;
                    resultTimer = 29;
                    failFrame = 0;
                    if (Unit.workerUnit.next.wishResult == 0) {
                        sparkleBurst = true;
                        sparkleCount = 0;
                        int[] bufA = sparkleLife;
                        int[] bufB = sparkleLife;
                        int[] bufC = sparkleLife;
                        // All eight sparkleLife entries are zeroed.
                        sparkleLife[3] = 0;
                        bufC[2] = 0;
                        bufB[1] = 0;
                        bufA[0] = 0;
                        int[] bufD = sparkleLife;
                        int[] bufE = sparkleLife;
                        int[] bufF = sparkleLife;
                        sparkleLife[7] = 0;
                        bufF[6] = 0;
                        bufE[5] = 0;
                        bufD[4] = 0;
                    }
                }
            } else if (resultTimer > 0) {
                resultTimer--;
            } else {
                // After the 29-frame countdown, phase 1 advances to 2, which ends the sequence.
                // There is a 30% chance of sound 41 or 43 by item category, then the target is
                // unlocked and set to state 3.
                resultTimer = 3;
                if (++animPhase > 1) {
                    int roll;
                    int hintType;
                    if (Unit.workerUnit.next.wishResult == 0 && (roll = randomRange(0, 100)) < 30 && (hintType = Unit.findSoundGroup(Unit.workerUnit.next.boxKind)) != -1) {
                        playSoundEffect(hintType == 0 ? 41 : 43);
                    }
                    Unit.workerUnit.next.setWishMode(3);
                    Unit.workerUnit.next.target.miniGameOpen = false;
                    Unit.workerUnit.next.target.pendingSkip = true;
                    miniGameActive = false;
                    return;
                }
            }
            l7: switch (miniGameType) {
                case 6:
                    {
                        // isSame selects icon frame 0 against 2 and text 9 against 8.
                        int isSame = dialIndex == dialTarget ? 1 : 0;
                        sprites[22].drawFrame(screenGraphics, 19, 23, 25, 0);
                        sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                        switch (animPhase) {
                            case 0:
                                if (Unit.workerUnit.next.lockState == 0) {
                                    if (!arrowUsed && hintBlinkTimer < 40) {
                                        // For the first 40 frames the pair blinks, alternating
                                        // every 10 frames. hintBlinkTimer 15 gives 15 % 20 = 15,
                                        // so frames 4 and 5 are shown.
                                        sprites[26].drawFrame(screenGraphics, hintBlinkTimer % 20 < 10 ? 2 : 4, 88, 102 - bounceOffset, 0);
                                        sprites[26].drawFrame(screenGraphics, hintBlinkTimer % 20 < 10 ? 3 : 5, 88, 102 - bounceOffset, 0);
                                        hintBlinkTimer++;
                                    } else if (!inputBlocked) {
                                        sprites[26].drawFrame(screenGraphics, !leftPressed ? 2 : 4, 88, 102 - bounceOffset, 0);
                                        sprites[26].drawFrame(screenGraphics, !rightPressed ? 3 : 5, 88, 102 - bounceOffset, 0);
                                    }
                                    if (!creditsDone) {
                                        drawBlinkingText(88, 168);
                                    }
                                    sprites[34].setPalette(1);
                                    sprites[34].drawFrame(screenGraphics, dialTarget, 88, 102, 0);
                                    sprites[34].setPalette(0);
                                    sprites[34].drawFrame(screenGraphics, dialIndex, 88, 102, 0);
                                    int width;
                                    int labelX = (width = sprites[22].getFrameWidth(16)) - 15;
                                    Unit.label = getText(resultTimer >= 0 ? 2 + dialIndex : 0);
                                    Unit.infoGlyphs = sprites[162].wrapText(Unit.label, labelX, 999999);
                                    int savedFont = sprites[162].getLineSpacing();
                                    sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 33, 0, 9999, 3);
                                    sprites[162].setLineSpacing(savedFont);
                                    break l7;
                                }
                                break;
                            case 1:
                                if (Unit.workerUnit.next.lockState == 0) {
                                    // itemId is offset by 201 into Tables.spriteForType, the same base
                                    // as collectedItems.
                                    int spriteIdx = Tables.spriteForType[Unit.workerUnit.next.boxKind - 201];
                                    sprites[spriteIdx].setPalette(puzzlePalette);
                                    sprites[spriteIdx].drawFrame(screenGraphics, isSame != 0 ? 0 : 2, 88, 165, 0);
                                    sprites[22].drawFrame(screenGraphics, 4, 88, 102, 0);
                                    drawPuzzleResult(24);
                                    sprites[162].drawString(screenGraphics, getText(isSame != 0 ? 9 : 8), 88, 33, 3);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                case 7:
                    switch (animPhase) {
                        case 0:
                            drawStageSlide(true);
                            break l7;
                        case 1:
                            drawStageSlide(false);
                            drawPuzzleResult(25);
                            break;
                        default:
                            break;
                    }
                    return;
                case 8:
                    switch (animPhase) {
                        case 0:
                            drawChoicePanel(true);
                            break l7;
                        case 1:
                            drawChoicePanel(false);
                            drawPuzzleResult(26);
                            break;
                        default:
                            break;
                    }
                    return;
                case 9:
                    switch (animPhase) {
                        case 0:
                            drawSequencePuzzle(true);
                            return;
                        case 1:
                            drawSequencePuzzle(false);
                            drawPuzzleResult(27);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] startValues;
    private static int[] endValues;
    private static int[] minValues;
    private static int[] maxValues;
    private static boolean ending;
    static int spawnedCount;
    private static boolean countdownRunning;
    private static int timedGoalMoney;
    private static boolean[] statusEffects;
    public static boolean completed;

    private static void updateLevel() {
        Unit.flushQueues();
        if (busy) {
            Unit.initialized = false;
        }

        if (mode == 5) {
            if (!Unit.finishedFlag && !(mode == 1) && !fadeActive) {
                // interval is a modulo divisor at the refresh check, so a levelTable entry of 0
                // would throw. levelTable is read with a stride of 30 per level.
                byte interval = 9;
                if (playMode == 1) {
                    interval = Unit.levelData[currentLevel * 30];
                }
                if (!playPaused) {
                    dayElapsed += frameDelta;
                    if (countdownRunning) {
                        bonusTimer += frameDelta;
                        if (playMode == 0) {
                            // Only counts down while countdownRunning is set, and it is clamped at 0 so
                            // the end check sees exactly 0.
                            if ((countdownLeft -= frameDelta) < 0) {
                                countdownLeft = 0;
                            }
                        }
                    }
                }

                // dayElapsed sums frameDelta, so 4500 gives second 4 and 999 gives second 0. After
                // resetLevel both dayElapsed and lastSpawnSecond are 0, so the first refresh waits until
                // second 1.
                int seconds = dayElapsed / 1000;
                // lastSpawnSecond holds the last second a spawn fired, so each spawn below fires at most
                // once per second value.
                if (lastSpawnSecond != seconds) {
                    // bonusInterval must be nonzero here or the modulo throws; after each bonus
                    // spawn it is redrawn with randomRange(1, 5).
                    if (seconds % bonusInterval == 0) {
                        if (Unit.pendingSpawn > 0) {
                            lastSpawnSecond = seconds;
                            Unit.spawnCustomer(-22);
                            bonusInterval = randomRange(1, 5);
                        }
                    }

                    // A refresh runs on every interval-th second, whenever forceRefresh forces it, or in
                    // playMode 0 whenever Actor.findActive() returns an actor.
                    if (seconds % interval == 0 || forceRefresh || ((playMode == 0) && Unit.findFreeSeat() != null)) {
                        if (forceRefresh) {
                            // Actor types 5 to 9 are tallied into typeCounts slots 0 to 4; every
                            // other type is ignored.
                            for (Unit actor = Unit.slots[1]; actor != null; actor = actor.nextUnit) {
                                int typeIndex = -1;
                                switch (actor.unitKind) {
                                    case 5:
                                        typeIndex = 0;
                                        break;
                                    case 6:
                                        typeIndex = 1;
                                        break;
                                    case 7:
                                        typeIndex = 2;
                                        break;
                                    case 8:
                                        typeIndex = 3;
                                        break;
                                    case 9:
                                        typeIndex = 4;
                                        break;
                                }

                                if (typeIndex != -1) {
                                    Unit.typeCounts[typeIndex]++;
                                }
                            }

                            // enemySpawns uses 5 ints per entry. Field 4 is compared against
                            // currentLevel and field 1 selects the pairing rule. allPaired is only
                            // ever ANDed here, so one failing entry keeps it false.
                            for (int i = 0; i < enemySpawns.length / 5; i++) {
                                if (currentLevel >= enemySpawns[i * 5 + 4]) {
                                    if (enemySpawns[i * 5 + 1] == 1) {
                                        Unit.pairSpawnAllowed = Unit.pairSpawnAllowed && (Unit.typeCounts[enemySpawns[i * 5]] >= 2);
                                    }
                                }
                            }

                            if (playMode == 0) {
                                // The countdown restarts at twice dayLength, so 30 gives 60. The
                                // target dayMoney must reach is customerTotal times goalPerCustomer.
                                countdownLeft = dayLength << 1;
                                timedGoalMoney = customerTotal * goalPerCustomer;
                            }

                        }
                        lastSpawnSecond = seconds;
                        Unit.spawnCustomer(-11);
                        // Cleared after the refresh, so the recount above runs once per
                        // resetLevel, which sets forceRefresh again.
                        forceRefresh = false;
                    }
                }
            }

            // resetLevel sets countdownLeft to Integer.MAX_VALUE, so this end check cannot fire until a
            // refresh assigns a real countdown.
            if (countdownLeft <= 0) {
                if (playMode == 0) {
                    // Reaching the target records dayMoney in column 42 + currentLevel when it beats
                    // the stored value, saves it, then changes state. Falling short restores
                    // lostOutcome and applies state 8.
                    if (dayMoney >= timedGoalMoney) {
                        dayOutcome = 0;
                        if (dayMoney > slotData[activeSlot][42 + currentLevel]) {
                            slotData[activeSlot][42 + currentLevel] = dayMoney;
                            saveSlot(activeSlot);
                        }
                        Unit.workerUnit.onAction(19);
                    } else {
                        dayOutcome = lostOutcome;
                        applyState(8);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the level in place: reloads sprites, restores actor stats and lists, and zeroes the
     * counters that updateLevel uses.
     */
    private static void resetLevel() {
        // Each archive is opened, read and closed before the next is opened; the palette read from
        // "/2" must be applied while that archive is still open.
        openArchive("/2");
        GameCanvas.sprites[165] = createSprite(4, 1, true, false);
        GameCanvas.sprites[166] = createSprite(5, 1, false, false);
        short[] palette = (short[]) readObject(3);
        GameCanvas.sprites[165].setColors(palette);
        closeArchive();

        openArchive("/7");
        GameCanvas.sprites[97 + selectedArea] = createSprite(97 + selectedArea, 1, false, false);
        closeArchive();

        Unit.resetBoard();
        Unit.workerUnit.previewX = -1;
        Unit.workerUnit.previewY = -1;
        Unit.workerUnit.onTrip = false;
        // The worker walks in along its route again, not along the path of its last errand.
        Unit.workerUnit.hasPath = false;
        Unit.machineState = 0;
        Unit.machineItemCount = 0;
        Unit.heldUnit = null;
        Unit.initialized = false;
        dragKind = -1;
        cursorSprite.setAnimation(0, -1);
        Unit.timeFrozen = false;

        // Upgrade levels come from columns 37 to 41 of the current slot's slotData row.
        for (int i = 0; i < 5; i++) {
            Unit.powerUpStates[i] = slotData[activeSlot][i + 37];
        }

        Unit.listedPowerUps = Unit.collectActiveSlots(false);
        Unit.activePowerUp = -1;
        Unit.hotspotsInit = false;

        for (int i = 0; i < Unit.rackItemFrames.length; i++) {
            Unit.rackItemFrames[i] = 0;
        }

        for (int i = 0; i < 10; i++) {
            if (Unit.seatsByNumber[i] != null) {
                Unit.seatsByNumber[i].next = null;
            }
        }

        for (int i = 0; i < Unit.highlightTargets.length; i++) {
            Unit.highlightTargets[i] = 0;
        }

        // Only row 0 of stats is restored, and only as far as baseStats[0] is long.
        for (int i = 0; i < Unit.rackItemHomes[0].length; i++) {
            Unit.rackItemPositions[0][i] = Unit.rackItemHomes[0][i];
        }

        // The loop has no update clause. next is captured before remove(), so the walk never
        // relies on a removed actor's links.
        for (Unit actor = Unit.slots[1]; actor != null; ) {
            actor.next = null;
            actor.servingHelper = null;
            actor.isOccupied = false;
            actor.miniGameOpen = false;
            actor.pendingSkip = false;
            actor.reservedBy = -1;

            // In playMode 1 each actor returns to its home route, and its animation is
            // re-resolved for that route.
            if (playMode == 1) {
                actor.index = actor.initialLevel;
                actor.workerWaypoint = -1;
                int currentAnimation = actor.animator.getAnimation();
                int levelAnimation = Unit.animationForLevel(actor, actor.index, currentAnimation);
                actor.animator.setAnimation(levelAnimation, -1);
            }

            // Types 2 and 23 are removed from the list on reset
            if (actor.unitKind == 2 || actor.unitKind == 23) {
                Unit nextActor = actor.nextUnit;
                actor.unlink();
                actor = nextActor;
            } else {
                actor = actor.nextUnit;
            }
        }

        miniGameActive = false;
        dayOutcome = -1;
        lostCount = 0;
        servedCount = 0;
        spawnedCount = 0;
        chapterServedCount = 0;
        if (playMode == 0 || playMode == 1) {
            ;
        } else {
            totalMoney -= dayMoney;
        }
        dayMoney = 0;
        dayElapsed = 0;
        lastSpawnSecond = 0;
        forceRefresh = true;
        clockAtEnd = false;
        countdownRunning = false;
        // Integer.MAX_VALUE keeps the end check in updateLevel idle until the first refresh.
        countdownLeft = Integer.MAX_VALUE;
        actionTimer = 0;
        Unit.rightEdgeMarkers = 0;
    }

    /**
     * Drop-in animation: goalBadgeSpeed grows by 1 each call and is added to goalBadgeX, so five calls
     * move it 1+2+3+4+5 = 15.
     */
    private static boolean isGoalBadgeDone() {
        // The sprite stops when its frame bottom reaches the 176-pixel line.
        if (goalBadgeX < 176 - sprites[46].getFrameHeight(3)) {
            goalBadgeSpeed++;
            goalBadgeX += goalBadgeSpeed;
        } else {
            // goalBadgeRestTime of 0 means "not yet at rest". The first call at rest stamps the time and
            // zeroes goalBadgeSpeed, so the exit fall starts slow again.
            if (goalBadgeRestTime == 0L) {
                goalBadgeRestTime = System.currentTimeMillis();
                goalBadgeSpeed = 0;
            }
            // Holds for 2000 ms, then falls until goalBadgeX passes 176 and reports done.
            if (System.currentTimeMillis() - goalBadgeRestTime > 2000) {
                goalBadgeSpeed++;
                goalBadgeX += goalBadgeSpeed;
                if (goalBadgeX > 176) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void resetScroll(boolean b, int offscreenMode) {
        // A negative offscreenMode also rewinds scoreY and goalBadgeStep. Otherwise only the hudValueY
        // slide and the badge drop restart.
        if (offscreenMode < 0) {
            scoreY = -25;
            hudValueY = -25;
            goalBadgeStep = 0;
            goalBadgeX = 0;
            goalBadgeSpeed = 0;
            goalBadgeRestTime = 0L;
        } else {
            hudValueY = -25;
            goalBadgeX = 0;
            goalBadgeSpeed = 0;
            goalBadgeRestTime = 0L;
        }
    }


    private static void updateScroll() {
        int prevValueY = hudValueY;
        // scoreY slides to 0 first and hudValueY slides only after it. From -25 in steps of 2,
        // each slide takes 13 calls (-25, -23, ... -1, then clamped to 0).
        if ((scoreY != 0) || (hudValueY != 0)) {
            if (scoreY < 0) {
                // The sound plays only on the first step, while scoreY is still exactly -25.
                if ((scoreY == -25) && soundOn) {
                    playSound(0, 14, false);
                }
                scoreY = Math.min(0, scoreY + 2);
            } else {
                hudValueY = Math.min(0, hudValueY + 2);
            }

            // prevValueY < 0 makes this fire once, on the call where the hudValueY slide lands on 0. In
            // playMode 0 that starts the countdownLeft countdown.
            if ((playMode == 0) && (hudValueY == 0) && (prevValueY < 0)) {
                countdownRunning = true;
                bonusTimer = 0;
            }
        }
    }

    private static void handleInput() {
        // While Actor is locked, neither the end-screen choice nor pause is processed.
        if (Unit.pickerOpen) {
            return;
        }

        // exitRequested is cleared first, so the choice is acted on once.
        if ((mode == 8) && exitRequested) {
            exitRequested = false;
            if (difficulty == 464) {
                // Choice 1 restarts the current level. Any other choice leaves for the screen
                // given by mapLoadSteps and nextScreen.
                if (choice == 1) {
                    stopSound(0);
                    Unit.finishedFlag = false;
                    resetLevel();
                    // The slot sprite is loaded on demand when it is absent.
                    if (GameCanvas.sprites[Lookup.slotSprites[selectedArea]] == null) {
                        playSlotSound(Lookup.slotSprites[selectedArea], 1, 0, 24);
                    }
                    loadSprite(165, 4, 1, false, false);
                    loadSprite(166, 5, 1, false, false);
                    Unit.workerUnit.onAction(2);
                    applyState(1);
                    debugEnabled = true;
                    setSoftKeys(2, -1, false);
                    clearKeyStates();
                    if (playPaused) {
                        playPaused = false;
                    }

                    dialogOpen = true;

                } else {
                    loadSteps = mapLoadSteps;
                    nextScreen = 13;
                    parentScreen = 43;
                    enterState(4);
                    playSound(0, 9, false);
                    flags2[1] = false;
                    Unit.finishedFlag = false;

                    if (playPaused) {
                        playPaused = false;
                    }

                    dialogOpen = true;
                }
            }
        }

        // Back pauses only when not already paused. Key 18 pauses from any mode except 8.
        if ((backPressed && !playPaused) || (isKeyPressed(18) && !(mode == 8))) {
            playPaused = true;
            enterState(10);
            buttonHeld[0] = false;
            buttonHeld[1] = false;
            playSound(0, 11, false);
            if (backPressed) {
                // A back press with a pending action sets busy, which makes updateLevel mute Actor
                // sound after its update.
                if (Unit.heldUnit != null) {
                    busy = true;
                    Unit.flushQueues();
                }
            }
        }
    }

    private static void drawBlinkingText(int x, int y) {
        String string = "Press 5";
        // Text modes 0 and 1 (the menu and the in-game texts) take the prompt from the string
        // table; any other mode keeps "Press 5".
        if (textMode == 0) {
            string = getTableString(16);
        }
        if (textMode == 1) {
            string = getTableString(277);
        }

        // Blinks on a 512 ms cycle
        if ((System.currentTimeMillis() & 0x200) != 0) {
            // Bit 0x200 of the clock flips every 512 ms, so the text is shown for 512 ms of each
            // 1024 ms.
            sprites[162].drawString(screenGraphics, string, x, y, 3);
        } else if (playPaused) {
            if (!debugMode) {
                sprites[162].drawString(screenGraphics, string, x, y, 3);
            }
        }
    }

    private static void drawBackground(Graphics screenGraphics) {
        // Modes 41 and 42 draw no background frame.
        if (!(returnState == 41) && !(returnState == 42)) {
            sprites[31].drawFrame(screenGraphics, 0, 88, 0, 0);
        }
    }

    private static void drawDebugMessage() {
        sprites[162].drawString(screenGraphics, "Function drawscence had remove", 88, 85, 3);
    }

    /**
     * Draws help page helpPage, from 0 to 14, with a footer such as "3/15". Each page's
     * strings run from helpPageTextIds[helpPage] (the title) up to the next offset.
     */
    private static void drawHelpPage() {
        if (parentScreen == 10) {
            screenGraphics.setColor(0xffecfe);
            fillScreen(0, 0, 176, 205);
        }

        // Sprite 7 is loaded on first use, before any of its frames are drawn.
        if (sprites[7] == null) {
            playSlotSound(7, 1, 0, 24);
        }

        sprites[7].drawFrame(screenGraphics, 12, 0, 0, 0);
        sprites[7].drawFrame(screenGraphics, 4, 67, 178, 0);
        sprites[7].drawFrame(screenGraphics, 2, 109, 178, 0);

        String title = getTableString(helpPageTextIds[helpPage]);

        // The line count is the gap to the next offset minus the title line, so offsets 10 and 14
        // give 3. helpPageTextIds must therefore hold an entry at helpPage + 1.
        int lineCount = helpPageTextIds[helpPage + 1] - helpPageTextIds[helpPage] - 1;
        if (helpPage == 1) {
            lineCount = 1;
        } else {
            if (helpPage == 2) {
                lineCount--;
            } else {
                if (helpPage == 10) {
                    lineCount = 2;
                } else {
                    if (helpPage == 11) {
                        lineCount -= 2;
                    } else {
                        if (helpPage == 3) {
                            lineCount = 1;
                        } else {
                            if (helpPage == 4) {
                                lineCount--;
                            }
                        }
                    }
                }
            }
        }

        // A negative lineCount, from a table gap too small for the page adjustments above, throws
        // NegativeArraySizeException.
        String[] strings = new String[lineCount];

        for (int stringIndex = 0; stringIndex < strings.length; stringIndex++) {
            // Page 14 keeps embedded newlines. Pages 2 and 4 skip one string after the title and
            // page 11 skips two, matching the reduced counts above.
            if (helpPage == 14) {
                strings[stringIndex] = getTableString(helpPageTextIds[helpPage] + 1 + stringIndex);
            } else {
                if (helpPage == 2) {
                    strings[stringIndex] = getTableString(helpPageTextIds[helpPage] + 1 + stringIndex + 1).replace('\n', ' ');
                } else {
                    if (helpPage == 11) {
                        strings[stringIndex] = getTableString(helpPageTextIds[helpPage] + 1 + stringIndex + 2).replace('\n', ' ');
                    } else {
                        if (helpPage == 4) {
                            strings[stringIndex] = getTableString(helpPageTextIds[helpPage] + 1 + stringIndex + 1).replace('\n', ' ');
                        } else {
                            strings[stringIndex] = getTableString(helpPageTextIds[helpPage] + 1 + stringIndex).replace('\n', ' ');
                        }
                    }
                }
            }
        }

        if (helpPage != 10 && helpPage != 13) {
            if (helpPage == 12) {
                sprites[162].drawString(screenGraphics, title, 88, 27, 3);
            } else {
                sprites[162].drawString(screenGraphics, title, 88, 22, 3);
            }
        } else {
            sprites[162].drawString(screenGraphics, title, 88, 22, 3);
        }

        // Every case sets the spacing to 10, so the caller's spacing is saved here and restored at
        // the end.
        int savedSpacing = sprites[163].getLineSpacing();

        switch (helpPage) {
            case 0: {
                Unit.infoText = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText += strings[j] + "\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 102, 0, 9999, 3);

                break;
            }
            case 1:
            case 2: {
                if (helpPage == 1) {
                    for (int iconIndex = 0; iconIndex < 5; iconIndex++) {
                        sprites[36].drawFrame(screenGraphics, iconIndex + 72, 21 + iconIndex * 29, 71, 0);
                        sprites[44].drawFrame(screenGraphics, iconIndex + 9, 21 + iconIndex * 29, 90, 0);
                    }
                } else {
                    sprites[36].drawFrame(screenGraphics, 73, 69, 58, 0);
                    sprites[44].drawFrame(screenGraphics, 14, 75, 108, 0);
                    sprites[44].drawFrame(screenGraphics, 10, 90, 70, 0);
                }

                Unit.infoText = strings[0];
                Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 109, 0, 9999, 17);

                break;
            }
            case 3:
            case 4: {
                if (helpPage == 3) {
                    for (int iconIndex = 0; iconIndex < 5; iconIndex++) {
                        sprites[36].drawFrame(screenGraphics, iconIndex + 77, 20 + iconIndex * 30, 68, 0);
                    }
                }

                int line = 0;

                // Lines advance 12 pixels by the value wrapText leaves in Sprite.lineMetrics[0],
                // starting from y 108, or 86 on page 4.
                int topY = 108;
                if (helpPage == 4) {
                    topY = 86;
                }
                for (int l = 0; l < strings.length; l++) {
                    Unit.infoText = strings[l];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, topY + 12 * line - 0, 0, 9999, 3);
                    line += Sprite.lineMetrics[0];
                }

                break;
            }
            case 5:
            case 6: {
                Unit.infoText = "";
                for (int j = 0; j < strings.length; j++) {
                    // Strings are paired, with a blank line after every second one.
                    Unit.infoText += strings[j] + (j % 2 == 1 ? "\n\n" : "\n");
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 102, 0, 9999, 3);

                break;
            }
            case 7: {
                int line = 0;
                // Even-index strings are labels. widths and rows record each label's half width
                // plus offset and its line count, so icons sit beside the label's last line. This
                // page needs at least 4 strings.
                int[] widths = new int[strings.length / 2];
                int[] rows = new int[strings.length / 2];
                int[] offsets = new int[]{14, 5};

                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText = strings[j];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 34 + line * 19, 0, 9999, 17);
                    line += Sprite.lineMetrics[0];

                    if (j % 2 == 0) {
                        sprites[163].measure(Unit.infoText);
                        widths[j / 2] = Sprite.getLastWidth() / 2 + offsets[j / 2];
                        rows[j / 2] = line;
                    }
                }

                sprites[29].drawFrame(screenGraphics, 0, 88 + widths[0] + 6, 34 + (rows[0] - 1) * 19 + 12, 0);
                sprites[30].drawFrame(screenGraphics, 2, 88 + widths[1] + 6, 34 + (rows[1] - 1) * 19 + 2, 0);

                break;
            }
            case 8: {
                int line = 0;
                // As on page 7 but left-aligned at x 7 with full widths and a 20-pixel pitch;
                // needs at least 4 strings.
                int[] widths = new int[strings.length / 2];
                int[] rows = new int[strings.length / 2];
                int[] offsets = new int[]{10, 4};

                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText = strings[j];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 7, 34 + line * 20, 0, 9999, 20);
                    line += Sprite.lineMetrics[0];

                    if (j % 2 == 0) {
                        sprites[163].measure(Unit.infoText);
                        widths[j / 2] = Sprite.getLastWidth();
                        rows[j / 2] = line;
                    }
                }

                sprites[27].drawFrame(screenGraphics, 20, 7 + widths[0] + 6, 34 + (rows[0] - 1) * 20 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 2, 7 + widths[1] + 6, 34 + (rows[1] - 1) * 20 + 10, 0);

                for (int pass = 0; pass < 4; pass++) {
                    int iconOffsetY = pass % 2 == 0 ? -6 : 4;
                    sprites[23].drawFrame(screenGraphics, 9, 7 + widths[0] + 6 + 16, 34 + (rows[0] - 1) * 20 + iconOffsetY + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 7, 7 + widths[1] + 6 + 16, 34 + (rows[1] - 1) * 20 + iconOffsetY + 10, 0);
                }
                break;
            }
            case 9: {
                int line = 0;
                // Three labels are used, so this page needs at least 6 strings.
                int[] widths = new int[strings.length / 2];
                int[] rows = new int[strings.length / 2];

                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText = strings[j];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 7, 28 + line * 17, 0, 9999, 20);
                    line += Sprite.lineMetrics[0];

                    if (j % 2 == 0) {
                        sprites[163].measure(Unit.infoText);
                        widths[j / 2] = Sprite.getLastWidth();
                        rows[j / 2] = line;
                    }
                }

                sprites[27].drawFrame(screenGraphics, 7, 7 + widths[0] + 6, 28 + (rows[0] - 1) * 17 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 13, 7 + widths[1] + 6, 28 + (rows[1] - 1) * 17 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 25, 7 + widths[2] + 6, 28 + (rows[2] - 1) * 17 + 10, 0);

                for (int pass = 0; pass < 4; pass++) {
                    int iconOffsetY = pass % 2 == 0 ? -6 : 4;
                    sprites[23].drawFrame(screenGraphics, 1, 7 + widths[0] + 6 + 16, 28 + (rows[0] - 1) * 17 + iconOffsetY + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 0, 7 + widths[1] + 6 + 16, 28 + (rows[1] - 1) * 17 + iconOffsetY + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 2, 7 + widths[2] + 6 + 16, 28 + (rows[2] - 1) * 17 + iconOffsetY + 10, 0);
                }
                break;
            }
            case 10:
            case 11: {
                int line = 0;
                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText = strings[j];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 54 + line * 12, 0, 9999, 17);
                    line += Sprite.lineMetrics[0];
                }
                break;
            }
            case 12: {
                int line = 0;
                enableEffectAndInit(11, false);
                setEffectParam(11, 1, 100);
                setEffectParam(11, 2, 1000);
                // count grows for each index where isBonusArea is true. Exactly five frames are
                // drawn, skipping those indices, and line advances only when a frame is drawn.
                int count = 5;
                for (int i = 0; i < count; i++) {
                    if (isBonusArea(i)) {
                        count++;
                    } else {
                        sprites[14].drawFrame(screenGraphics, (i << 1) + 1, 26 + line * 29, 65 + line % 2 * 20, 0);
                        line++;
                    }
                }

                // Effect 11 is active only while the tile frames above are drawn.
                disableEffect(11);

                int row = 0;
                for (int i = 0; i < strings.length; i++) {
                    Unit.infoText = strings[i];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 122 + row * 12, 0, 9999, 3);
                    row += Sprite.lineMetrics[0];
                }

                break;
            }
            case 13: {
                for (int iconColumn = 0; iconColumn < 5; iconColumn++) {
                    int iconDrop = 0;
                    // Icons 1 and 3 drop 22 pixels and icon 2 drops 66.
                    if (iconColumn == 3 || iconColumn == 1) {
                        iconDrop = 22;
                    } else {
                        if (iconColumn == 2) {
                            iconDrop = 66;
                        }
                    }
                    sprites[13].drawFrame(screenGraphics, (iconColumn << 1) + 1, 27 + iconColumn * 29, 109 + iconDrop, 0);
                }

                Unit.infoText = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText += strings[j] + "\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 58, 0, 9999, 3);

                sprites[51].drawAnimFrame(screenGraphics, 1, 5, 85, 131, 0);

                break;
            }
            case 14: {
                Unit.infoText = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.infoText += strings[j] + "\n\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                break;
            }
        }

        sprites[163].setPalette(0);
        sprites[163].drawString(screenGraphics, (helpPage + 1) + "/" + 15, 88, 185, 3);
        sprites[163].setPalette(0);

        // Restores the spacing saved before the switch, so the caller's text layout is unchanged.
        sprites[163].setLineSpacing(savedSpacing);
    }
	static int globalState;
	static int globalMode;
	static int keyState;
	static int lastKey;
	private static boolean running;
	static boolean suspended;
	public static int activeCount;
	private static boolean canvasShown;
	private static int[] layoutItems;
	private static int[] pauseItems;
	private static int[] optionItems;
	private static int[] extraItems;
	private static boolean screenReady;
	private static short[] creditsWrap;
	private static boolean inPlay;
	private static int firstSequenceIndex;
	private static int secondSequenceIndex;
	private static int creditsLineHeight;
	private static boolean introShowing;
	private static int introPage;
	private static int unlockFrame;
	private static int loopState;
	private static MIDlet midlet;

	/**
	 * Screen handler driven by phase: 0 sets up the menu, 1 runs per-frame input, 2 paints, and 3
	 * stores the selected item in savedSelections[0].
	 */
	private void updateMainMenu(int phase) {
		if (phase == 0) {
			playSound(0, 0, false);
			inPlay = false;
			tipIndex = -1;
			tipChosen = false;
			int longMenu = 0;
			// The 389 flag in slot 0 is set after the first committed name, so after that the
			// continueMenuItems list is always used.
			if (!(hasAnySlotName()) && slotData[0][389] != 1) {
				longMenu = 0;
			} else {
				longMenu = 1;
			}
			confirmBlinkTimer = 15;
			itemConfirmed = false;
			setSoftKeys(0, -1, false);
			if (longMenu != 0) {
				setItemList(0, continueMenuItems, 3);
			} else {
				setItemList(0, quickStartMenuItems, 3);
			}
			fadeDirection = 1;
			fadeTime = 0;
			playMode = -1;
			dayOutcome = -1;
			currentLevel = 0;
			enteredName = "";
			firstFrame = true;
			playPaused = false;
			dialogOpen = true;
			if (!hasAnySlotName()) {
				removeItem(23, true);
			}
			switch (Platform.getLinkState()) {
				case -1:
					removeItem(25, true);
					break;
				case 0:
					replaceItem(25, 1610612761);
					break;
				case 1:
					replaceItem(25, 1610612817);
					break;
				case 2:
					replaceItem(25, 1610612816);
					break;
				default:
					break;
			}
			if (!Platform.hasExtraLink()) {
				removeItem(82, true);
			} else {
				replaceItem(82, 536870994);
			}
		}
		if (phase == 3) {
			savedSelections[0] = selectedItem;
		}
		if (phase == 1) {
			if (exitRequested) {
				exitRequested = false;
				fadeTime = 0;
				fadeDirection = 1;
				if (difficulty == 17 && choice == 1) {
					stopSound(0);
					loopState = -1;
					return;
				}
			} else {
				// Two key sequences; completing either one sets pendingAction to 2.
				sequenceCheck: {
					int sequenceKey;
					// A key that breaks a sequence resets its progress to 0 and is not counted as
					// that sequence's first key. A -1 (nothing pressed) keeps the progress.
					// Finishing the first sequence skips the second check for that frame.
					if ((sequenceKey = findFirstPressed()) == firstKeySequence[firstSequenceIndex]) {
						if (++firstSequenceIndex == firstKeySequence.length) {
							firstSequenceIndex = 0;
							pendingAction = 2;
							break sequenceCheck;
						}
					} else if (sequenceKey != -1) {
						firstSequenceIndex = 0;
					}
					if (sequenceKey == secondKeySequence[secondSequenceIndex]) {
						if (++secondSequenceIndex == secondKeySequence.length) {
							secondSequenceIndex = 0;
							pendingAction = 2;
						}
					} else if (sequenceKey != -1) {
						secondSequenceIndex = 0;
					}
				}
				moveCursor();
				int pressed = findFirstPressed();
				if (pressed == 18 || pressed == 5 || pressed == 11) {
					itemConfirmed = true;
					playSound(0, 9, false);
				}
				if (itemConfirmed) {
					--confirmBlinkTimer;
				}

				if (itemConfirmed && confirmBlinkTimer <= 0) {
					// Only the low 28 bits (mask 0x0FFFFFFF) hold the item id compared here, so
					// the top four bits never change which branch runs.
					if ((menuItemIds[selectedItem] & 268435455) == 22) {
						tutorialDone = false;
						listAchieved = false;
						sliderAchieved = false;
						sequenceAchieved = false;
						alternateHint = false;
						activeSlot = 0;
						int usedSlots = 0;
						// The last slotNames entry is not a save slot and is never counted. When
						// every slot is named, state 47 is entered instead of name entry. If no
						// slot has flag 390 clear, activeSlot stays 0.
						for (int i = 0; i < slotNames.length - 1; ++i) {
							if (slotNames[i].length() > 0) {
								++usedSlots;
							}
						}

						if (usedSlots < slotNames.length - 1) {
							for (int i = 0; i < slotNames.length - 1; ++i) {
								if (slotData[i][390] == 0) {
									activeSlot = i;
									break;
								}
							}
							parentScreen = 6;
							enterState(35);
						} else {
							enterState(47);
						}
					} else if ((menuItemIds[selectedItem] & 268435455) == 25
							|| (menuItemIds[selectedItem] & 268435455) == 80 || (menuItemIds[selectedItem] & 268435455) == 81) {
						// The hazard setting is cleared and persisted before the link opens.
						if (linkNotOpened) {
							linkNotOpened = false;
							saveSettings();
						}

						parentScreen = 6;
						int linkTextId = 14;
						Platform.openUrl(getTableString(linkTextId), 0);
						enterState(49);
						stopSound(0);
					} else if ((menuItemIds[selectedItem] & 268435455) == 82) {
						if (Platform.hasExtraLink()) {
							parentScreen = 6;
							Platform.openExtraLink();
							enterState(49);
							stopSound(0);
						}
					} else if ((menuItemIds[selectedItem] & 268435455) == 27) {
						pendingAction = 4;
						nextScreen = 8;
						savedSelections[2] = 0;
					} else if ((menuItemIds[selectedItem] & 268435455) == 37) {
						parentScreen = 6;
						enterState(37);
					} else if ((menuItemIds[selectedItem] & 268435455) == 26) {
						parentScreen = 6;
						enterState(34);
					} else if ((menuItemIds[selectedItem] & 268435455) == 86) {
						pendingAction = 4;
						nextScreen = 14;
					} else if ((menuItemIds[selectedItem] & 268435455) == 28) {
						pendingAction = 2;
						startMenu(17, 0, true);
						confirmBlinkTimer = 15;
					} else if ((menuItemIds[selectedItem] & 268435455) == 21) {
						tutorialDone = false;
						listAchieved = false;
						sliderAchieved = false;
						sequenceAchieved = false;
						alternateHint = false;
						activeSlot = 0;
						playMode = 2;
						selectedArea = 0;
						currentLevel = 0;
						loadPlayerRecord();
						unlockFrame = 48;
						enteredName = "SALLY";
						nextScreen = 44;
						// The slot is marked used and saved before play starts.
						slotData[activeSlot][390] = 1;
						saveSlot(activeSlot);
						loadSteps = tutorialLoadSteps;
						enterState(4);
					} else if ((menuItemIds[selectedItem] & 268435455) == 23) {
						parentScreen = 6;
						enterState(36);
					}
				}
			}
			updateFade(true);
		}
		if (phase == 2) {
			// A closed dialog forces one full repaint.
			if (dialogClosed) {
				dialogOpen = true;
				dialogClosed = false;
			}

			if (dialogOpen || backPressed) {
				paintPanels(screenGraphics);
				if (!isMenuReady) {
					drawMenuItems(135, (String[]) null);
					setClipRect(0, 0, 176, 205);
				}
			}
		}
	}

	private static void updateCredits(int phase) {
		if (phase == 0) {
			creditsText = "";

			// Table strings 191 to 249 inclusive give 59 lines. A null string becomes an empty
			// line.
			for (int i = 191; i <= 249; ++i) {
				String line = getTableString(i);
				creditsText = new StringBuffer().append(creditsText).append(line != null ? line : "").append("\n").toString();
			}

			String template = creditsText;
			String version = midlet.getAppProperty("MIDlet-Version");
			// The MIDlet-Version property is substituted into the credits template.
			creditsText = formatString(template, new String[]{version});
			short[] wrapped;
			// Element 0 of the wrapped array is read below as the number of wrapped lines. It
			// drives both the end-of-credits check and the last partial page.
			creditsWrap = new short[(wrapped = sprites[163].wrapText(creditsText, 156, 0)).length];

			for (int i = 0; i < wrapped.length; ++i) {
				creditsWrap[i] = wrapped[i];
			}

			creditsFirstLine = 0;
			setSoftKeys(-1, 1, false);
			// creditsLineHeight is one text line's height. The text starts creditsFirstLine lines below the top
			// edge at 21. For example, a height of 10, a gap of 2 and 12 lines give a start of 21
			// + 144 = 165.
			creditsLineHeight = sprites[163].getFontHeight() + sprites[163].getLineSpacing();
			creditsY = 21 + creditsLineHeight * creditsVisibleLines;
		}

		if (phase == 1) {
			creditsScrollSpeed = 1;
			// Holding key 14 or 2 doubles the scroll speed. Back is only checked while neither is
			// held.
			if (!isKeyDown(14) && !isKeyDown(2)) {
				if (isKeyPressed(19)) {
					playSound(0, 10, false);
					enterState(8);
				}
			} else {
				creditsScrollSpeed = 2;
			}

			// Once the text has moved up a full line past y 21, the first drawn line advances and
			// the offset returns to 21, so only creditsVisibleLines lines are ever drawn.
			if ((creditsY -= creditsScrollSpeed) <= 21 - creditsLineHeight) {
				++creditsFirstLine;
				creditsY = 21;
			}

			// After the last line the credits restart from the bottom.
			if (creditsFirstLine >= creditsWrap[0]) {
				creditsFirstLine = 0;
				creditsY = 21 + creditsLineHeight * creditsVisibleLines;
			}
		}

		if (phase == 2) {
			screenGraphics.setColor(0);
			fillRect(screenGraphics, 0, 0, 176, 205);
			setClip(screenGraphics, 0, 21, 176, 163);
			// Near the end only the remaining lines are drawn, so the range never passes the line
			// count.
			if (creditsFirstLine + creditsVisibleLines < creditsWrap[0]) {
				sprites[163].drawWrapped(screenGraphics, creditsText, creditsWrap, 88, creditsY, creditsFirstLine, creditsFirstLine + creditsVisibleLines, 17);
			} else {
				sprites[163].drawWrapped(screenGraphics, creditsText, creditsWrap, 88, creditsY, creditsFirstLine, creditsWrap[0] - creditsFirstLine, 17);
			}

			setClip(screenGraphics, 0, 0, 176, 205);
			// The opaque black (0xFF000000) bars fade the top and bottom 15 pixels of the scroll
			// area.
			drawGradientBar(0, 21, 176, 15, 0, -16777216, 16);
			drawGradientBar(0, 169, 176, 15, -16777216, 0, 16);
			int titleId = 86;
			sprites[162].drawString(screenGraphics, getTableString(titleId), 88, 10, 3);
			sprites[168].drawFrame(screenGraphics, 4, 88, 184, 0);
		}

	}

	private void updateNameEntry(int phase) {
		if (phase == 0) {
			setSoftKeys(-1, 1, false);
			enteredName = "";
			itemConfirmed = false;
			// letterCursor is the letter-grid cursor. firstLetterCell..deleteCell-1 are letters, deleteCell
			// deletes and confirmCell confirms. A row holds 5 cells, so up and down step by 5.
			letterCursor = firstLetterCell;
			dialogOpen = true;
		}

		if (phase == 1) {
			// nameTaken becomes true only if the typed name equals an existing slot name. Every
			// non-matching slot resets it to false before the break.
			for (int i = 0; i < slotNames.length - 1; ++i) {
				if (enteredName.length() > 0 && enteredName.equals(slotNames[i])) {
					nameTaken = true;
					break;
				}

				nameTaken = false;
			}

			if (findFirstPressed() == 5 || findFirstPressed() == 11) {
				cursorSprite.setAnimation(3, -1);
			}

			// Up from the confirm cell moves back one cell, not a whole row.
			if (isKeyPressed(actionKeyOk) && letterCursor >= firstLetterCell + 5) {
				playSound(0, 11, false);
				if (letterCursor < confirmCell) {
					letterCursor -= 5;
				} else {
					--letterCursor;
				}

				dialogOpen = true;
			} else if (isKeyPressed(actionKeyNext)) {
				playSound(0, 11, false);
				// Down from the last row jumps straight to the confirm cell.
				if (letterCursor <= deleteCell - 5) {
					letterCursor += 5;
				} else {
					letterCursor = confirmCell;
				}

				dialogOpen = true;
			} else if (isKeyPressed(keyLeft) && letterCursor > firstLetterCell) {
				playSound(0, 11, false);
				--letterCursor;
				dialogOpen = true;
			} else if (isKeyPressed(keyDown) && letterCursor < confirmCell) {
				playSound(0, 11, false);
				++letterCursor;
				dialogOpen = true;
			} else if (isKeyPressed(keyFire)) {
				itemConfirmed = true;
				// The press is refused, with no sound and no blink, for a letter when the name
				// already has 8 chars, for confirm with an empty name, and for any duplicate name.
				// The letter or delete edit below still runs within the 8-char limit.
				if (enteredName.length() >= 8 && letterCursor < deleteCell || letterCursor == confirmCell && enteredName.length() <= 0 || nameTaken) {
					itemConfirmed = false;
				}

				if (itemConfirmed) {
					playSound(0, 9, false);
				}

				confirmBlinkTimer = 15;
				if (letterCursor >= firstLetterCell && letterCursor < deleteCell) {
					if (enteredName.length() < 8) {
						enteredName = enteredName.substring(0, enteredName.length());
						// The cell offset picks the letter. For example, letterCursor = firstLetterCell + 2
						// appends 'C'.
						enteredName = new StringBuffer().append(enteredName).append(String.valueOf((char) ('A' + (letterCursor - firstLetterCell)))).toString();
					}
				} else if (letterCursor == deleteCell && enteredName.length() > 0) {
					enteredName = enteredName.substring(0, enteredName.length() - 1);
				}

				cursorSprite.setAnimation(0, -1);
				dialogOpen = true;
			}

			// On a letter the blink lasts 8 frames (15 down by 2). On confirm it counts down by 1
			// for 15 frames and then commits the slot.
			if (itemConfirmed) {
				if (letterCursor != confirmCell) {
					confirmBlinkTimer -= 2;
					if (confirmBlinkTimer < 0) {
						confirmBlinkTimer = 0;
						itemConfirmed = false;
					}
				} else if (enteredName.length() <= 0 && slotNames[activeSlot].length() <= 0 || nameTaken) {
					confirmBlinkTimer = -99;
					itemConfirmed = false;
				} else if (--confirmBlinkTimer <= 0) {
					introShowing = true;
					mapOffsetX = 0;
					introPage = 0;
					currentLevel = 0;
					selectedArea = 0;
					unlockFrame = 48;
					slotData[activeSlot][390] = 1;
					saveSlot(activeSlot);
					nextScreen = 13;
					loadSteps = mapLoadSteps;
					mapView = 0;
					loadPlayerRecord();
					enterState(4);
					// The slot-0 flag 389 is written and saved only once, and only when playMode
					// is neither 0 nor 1.
					if (playMode != 1 && playMode != 0 && slotData[0][389] == 0) {
						slotData[0][389] = 1;
						saveSlot(0);
					}
				}
			} else if (isKeyHeld(19)) {
				activeSlot = -1;
				enteredName = "";
				playSound(0, 10, false);
				playSound(0, 0, false);
				enterState(parentScreen);
			}
		}

		if (phase == 2) {
			if (dialogOpen) {
				paintPanels(screenGraphics);
			}

			drawNameEntry();
			// The duplicate-name message uses palette 2, and palette 0 is restored for later text.
			if (nameTaken) {
				sprites[163].setPalette(2);
				int messageId = 38;
				sprites[163].drawString(screenGraphics, getTableString(messageId), 118, 168, 3);
				sprites[163].setPalette(0);
			}
		}

	}

	private void updateSlotSelect(int phase) {
		if (phase == 0) {
			confirmBlinkTimer = 15;
			itemConfirmed = false;
			setItemList(4, slotMenuItems, 3);
			labels = new String[slotMenuItems.length];

			buildMenuLabels(slotMenuItems, labels);

			int slot;
			// Names of slots 0..3 replace the built labels, so labels and slotNames need at least 4
			// entries.
			for (slot = 0; slot < 4; ++slot) {
				if (slotNames[slot].length() > 0) {
					labels[slot] = slotNames[slot];
				}
			}

			setSoftKeys(0, 1, false);
			fadeDirection = 1;
			fadeTime = 0;
			dialogOpen = true;
			// The highlight follows activeSlot if that slot is named. Otherwise it moves to the
			// first named slot of 0..2. If none is named, every mark is cleared and activeSlot
			// is left as it was.
			if (activeSlot != -1) {
				if (slotNames[activeSlot].length() <= 0) {
					for (slot = 0; slot < 3; ++slot) {
						hintShown[slot] = false;
					}

					for (slot = 0; slot < 3; ++slot) {
						if (slotNames[slot].length() > 0) {
							activeSlot = slot;
							hintShown[slot] = true;
							break;
						}
					}
				} else {
					hintShown[activeSlot] = true;
					for (slot = 0; slot < 3; ++slot) {
						if (slot != activeSlot) {
							hintShown[slot] = false;
						}
					}
				}
			} else if (activeSlot == -1) {
				for (slot = 0; slot < 3; ++slot) {
					hintShown[slot] = false;
				}

				for (slot = 0; slot < 3; ++slot) {
					if (slotNames[slot].length() > 0) {
						activeSlot = slot;
						hintShown[slot] = true;
						break;
					}
				}
			}

			// Name entry returns to parentScreen, which is 36 while it was entered from this screen.
			// The value is reset to 6 here so that later backs leave to 6.
			if (parentScreen == 36) {
				parentScreen = 6;
			}
		}

		if (phase == 1) {
			if (exitRequested) {
				exitRequested = false;
				// Answer 1 to dialog 177 reinitialises and saves the slot, then reopens this
				// screen.
				if (difficulty == 177) {
					if (choice == 1) {
						enteredName = "";
						resetSlot(activeSlot);
						enterState(36);
					} else {
						setSoftKeys(0, 1, false);
					}
				}
			}

			moveCursor();
			int pressed;
			if ((pressed = findFirstPressed()) == 18 || pressed == 5 || pressed == 11) {
				itemConfirmed = true;
				playSound(0, 9, false);
			}

			// Key 16 on a named slot arms the dialog 177 path through slotDialogArmed instead of
			// starting play.
			if (pressed == 16) {
				activeSlot = selectedItem;
				if (slotNames[activeSlot].length() > 0) {
					playSound(0, 11, false);
					slotDialogArmed = true;
					itemConfirmed = true;
				}
			} else if (pressed == 19) {
				playSound(0, 10, false);
				pendingAction = 4;
				nextScreen = 6;
			}

			if (itemConfirmed) {
				dialogOpen = true;
				// After the 15-frame blink the choice resolves: the dialog, name entry for an
				// empty slot, or play in the named slot.
				if (--confirmBlinkTimer <= 0) {
					activeSlot = selectedItem;
					if (slotDialogArmed) {
						if (slotNames[activeSlot].length() > 0) {
							startMenu(177, 0, false);
							isMenuReady = true;
							itemConfirmed = false;
						}

						slotDialogArmed = false;
					} else {
						if (slotNames[selectedItem].length() <= 0) {
							parentScreen = 36;
							enterState(35);
						} else {
							nextScreen = 13;
							loadSteps = mapLoadSteps;
							mapView = 0;
							loadPlayerRecord();
							enterState(4);
							parentScreen = -1;
						}

						itemConfirmed = false;
					}

					dialogOpen = true;
				}
			}

			updateFade(true);
		}

		if (phase == 2) {
			if (isMenuReady) {
				paintPanels(screenGraphics);
			} else {
				paintPanels(screenGraphics);
				drawMenuItems(137, labels);
				int titleId = 31;
				sprites[162].drawString(screenGraphics, getTableString(titleId).toUpperCase(), 88, 76, 3);
				setClipRect(0, 0, 176, 205);
				dialogOpen = false;
				if (slotNames[selectedItem].length() > 0) {
					saveClip();
					setClipRect(18, 189, 140, 15);
					int tickerId = 250;
					// The ticker scrolls left one pixel per frame. Past its drawn width it
					// restarts at tickerScroll = -140, which is x 176, just off the right edge of the
					// clip.
					sprites[163].drawString(screenGraphics, getTableString(tickerId), 36 - tickerScroll, 189, 0);
					++tickerScroll;
					if (tickerScroll >= Sprite.getLastWidth()) {
						tickerScroll = -140;
					}

					restoreClip();
				}
			}
		}

	}

	/**
	 * After the reset, activeSlot is the first named slot of 0..2, or -1 if none is named.
	 * hintShown entries after that slot keep their old values.
	 */
	private static void resetSlot(int slot) {
		initSlotRecord(slot);
		saveSlot(slot);
		loadSlot(slot);
		activeSlot = -1;

		for (int i = 0; i < 3; ++i) {
			hintShown[i] = false;
			if (slotNames[i].length() > 0) {
				activeSlot = i;
				hintShown[i] = true;
				return;
			}
		}
	}

	private void updateSlotConfirm(int phase) {
		if (phase == 0) {
			sprites[163].setPalette(0);
			confirmBlinkTimer = 15;
			itemConfirmed = false;
			setItemList(4, slotMenuItems, 3);
			labels = new String[slotMenuItems.length];
			buildMenuLabels(slotMenuItems, labels);

			int slot;
			for (slot = 0; slot < 4; ++slot) {
				if (slotNames[slot].length() > 0) {
					labels[slot] = slotNames[slot];
				}
			}

			setSoftKeys(0, 1, false);
			// -1 means no slot has been chosen yet, and only the first confirm picks one.
			activeSlot = -1;
		}

		if (phase == 1) {
			moveCursor();
			int pressed;
			if ((pressed = findFirstPressed()) == 18 || pressed == 5 || pressed == 11 || pressed == 16) {
				if (activeSlot == -1) {
					activeSlot = selectedItem;
					if (slotNames[selectedItem].length() <= 0) {
						parentScreen = 36;
						enterState(35);
					} else {
						startMenu(177, 0, false);
						isMenuReady = true;
					}
				}
			} else if (pressed == 19) {
				// Back with nothing chosen leaves to screen 6. Otherwise it goes to state 46.
				if (activeSlot == -1) {
					pendingAction = 4;
					nextScreen = 6;
				} else {
					enterState(46);
				}
			}

			if (exitRequested) {
				exitRequested = false;
				if (difficulty == 177) {
					if (choice == 1) {
						if (activeSlot == -1) {
							activeSlot = selectedItem;
							nextScreen = 13;
							loadSteps = mapLoadSteps;
							mapView = 0;
							enterState(4);
						} else {
							enteredName = "";
							resetSlot(activeSlot);
							enterState(46);
						}
					} else {
						enterState(46);
					}
				}
			}

			updateFade(true);
		}

		if (phase == 2) {
			if (dialogOpen || backPressed) {
				paintPanels(screenGraphics);
				drawMenuItems(135, labels);
			}

			int messageId = 177;
			Unit.label = getTableString(messageId);
			Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 146, 999999);
			int savedLineSpacing = sprites[163].getLineSpacing();
			sprites[163].setLineSpacing(10);
			sprites[163].setLineSpacing(savedLineSpacing);
			if (activeSlot >= 0) {
				sprites[162].drawString(screenGraphics, slotNames[activeSlot], 88, 168, 3);
			}

			if (isMenuReady) {
				paintPanels(screenGraphics);
			}
		}

		// The font palette is restored on leaving the screen.
		if (phase == 3) {
			sprites[163].setPalette(0);
		}

	}
    static int globalCounter;
    static int globalIndex;
    private static Sprite2 cursorAnimation;
    private static Sprite2 selectionAnimation;
    private static Unit[] actorPool;
    static int menuIndex;
    static int[][] layoutTable;
    static int[][] offsetTable;
    private static int[] bufferValues;
    private static int[] extraValues;
    private static String titleText;
    private static boolean[] unlockedFlags;
    private static Sprite2 effectAnimation;
    private static boolean[] visitedFlags;
    static boolean popupVisible;
    private static int popupType;
    private static boolean[] tabHasNew = new boolean[4];
    private static boolean[] enabledFlags;
    private static int introFrame;
    private static boolean introPaused;
    private static boolean introDone;
    private static Sprite2 bannerAnimation;
    private static int slideHeight;
    private static String descriptionText;
    private static Unit targetActor;
    private static Unit playerActor;

    private void updateShop(int phase) {
        if (phase == 0) {
            playSound(0, 1, false);
            setSoftKeys(2, 3, false);
            cellWidth = sprites[23].getFrameWidth(11);
            cellHeight = sprites[23].getFrameHeight(11);
            cellOffsetX = sprites[23].getFrameWidth(19);
            cellOffsetY = sprites[23].getFrameHeight(19);
            slideHeight = sprites[47].getFrameHeight(0);
            // The slide is only placed above the screen on a fresh start, so re-entering keeps its
            // position.
            if (introFrame == 0) {
                slideY = -slideHeight;
            }
            for (int idx = 0; idx < Unit.tabOpen.length; idx++) {
                Unit.tabOpen[idx] = false;
            }
            resetSelections();
            // Every tab flag is cleared first, so exactly one tab is selected.
            Unit.tabOpen[shopTab] = true;
            markSelected(tabItem);
            bannerAnimation = new Sprite2(sprites[24], 88, 106);
            bannerAnimation.setAnimation(0, -1);
            resetScroll(0, 0);
        }
        if (phase == 1) {
            updateGame();
            boolean wasPaused = introPaused;
            // The slide holds still for frames 8 to 24, and input opens at frame 32. introFrame
            // only counts while the slide is still moving.
            introPaused = introFrame > 7 && introFrame < 25;
            introDone = introFrame >= 32;
            // wasPaused holds the previous frame's pause flag, so the sound plays once, on the
            // frame the pause starts.
            if (!wasPaused && introPaused) {
                playSound(0, 14, false);
            }
            // The slide moves a quarter of its height per frame until it is fully past the
            // 205-high screen. For example, a height of 40 moves 10 px per frame.
            if (slideY < 205 + slideHeight) {
                introFrame++;
                if (!introPaused) {
                    slideY += slideHeight >> 2;
                }
            }
            if (!introDone) {
                resetPointer();
            }
            if (introDone && !popupVisible && !Unit.buyDialogOpen) {
                for (int idx = 0; idx < 4; idx++) {
                    Unit actor = Unit.slots[idx];
                    Unit next;
                    for (; actor != null; actor = next) {
                        // next is read before release, so the walk does not rely on the node once
                        // it is released.
                        next = actor.nextUnit;
                        actor.handlePurchaseTap();
                    }
                }
                for (int idx = 0; idx < 4; idx++) {
                    for (int pass = 0; pass < firstTabNew.length; pass++) {
                        switch (idx) {
                        case 0:
                            // Reset and break together leave the flag true only if some entry is
                            // set.
                            for (int row = 0; row < firstTabNew.length; row++) {
                                tabHasNew[idx] = false;
                                if (firstTabNew[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.tabOpen[idx]) {
                                // lastItemRow follows the selected tab, so it is the last row
                                // index of that tab.
                                lastItemRow = firstTabNew.length - 1;
                            }
                            break;
                        case 1:
                            for (int row = 0; row < secondTabNew.length; row++) {
                                tabHasNew[idx] = false;
                                if (secondTabNew[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.tabOpen[idx]) {
                                lastItemRow = secondTabNew.length - 1;
                            }
                            break;
                        case 2:
                            // Only the first two entries of thirdTabNew are looked at here.
                            tabHasNew[idx] = thirdTabNew[0] || thirdTabNew[1];
                            if (Unit.tabOpen[idx]) {
                                lastItemRow = thirdTabNew.length - 1;
                            }
                            break;
                        case 3:
                            for (int row = 0; row < lastTabNew.length; row++) {
                                tabHasNew[idx] = false;
                                if (lastTabNew[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.tabOpen[idx]) {
                                lastItemRow = lastTabNew.length - 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                handleInput();
                // The first confirm sets save field 362, stores the slot, and re-enters state 41
                // at step 9. A later confirm, with no overlay open, leaves for state 4.
                if (isKeyPressed(19)) {
                    playSound(0, 9, false);
                    if (!alternateHint) {
                        slotData[activeSlot][362] = 1;
                        alternateHint = true;
                        saveSlot(activeSlot);
                        Unit.buyDialogOpen = false;
                        stage = 9;
                        gridSize = countAvailable();
                        enterState(41);
                    } else if (!Unit.buyDialogOpen) {
                        // The sheet is nulled as well as released, because drawing checks for null
                        // to stop the banner.
                        if (sprites[24] != null) {
                            sprites[24].release();
                            sprites[24] = null;
                        }
                        nextScreen = 43;
                        // Both names now refer to the same array.
                        loadSteps = levelLoadSteps;
                        enterState(4);
                        // Money is written into field 7 before the slot is saved, so the stored
                        // slot holds the current balance.
                        slotData[activeSlot][7] = totalMoney;
                        saveSlot(activeSlot);
                        // rackItemHomes[0] must be at least as long as rackItemPositions[0].
                        for (int idx = 0; idx < Unit.rackItemPositions[0].length; idx++) {
                            Unit.rackItemHomes[0][idx] = Unit.rackItemPositions[0][idx];
                        }
                        resetSelections();
                        resetMenuState();
                        pendingAction = 1;
                    }
                }
            } else if (Unit.buyDialogOpen) {
                Unit.confirmSelection(Unit.unitToBuy);
            }
            // Action text takes priority over item text. While a choice is active, the last
            // description is kept.
            if (onTabRow) {
                descriptionText = getTableString(Unit.tabTextIds[tabCursor]);
            } else if (gridCursor == -1) {
                switch (shopTab) {
                case 0:
                    descriptionText = getTableString(Unit.firstTabTextIds[itemRow]);
                    break;
                case 1:
                    descriptionText = getTableString(Unit.secondTabTextIds[itemRow]);
                    break;
                case 2:
                    descriptionText = getTableString(Unit.thirdTabTextIds[itemRow]);
                    break;
                case 3:
                    descriptionText = getTableString(Unit.lastTabTextIds[itemRow]);
                    break;
                default:
                    break;
                }
            }
        }
        if (phase == 2) {
            drawScreen();
            for (int idx = 0; idx < 4; idx++) {
                // Tab frames are 15 + idx when selected and 11 + idx otherwise.
                sprites[23].drawFrame(screenGraphics, (Unit.tabOpen[idx] ? 15 : 11) + idx, tabPosX[idx], 13, 0);
                if (Unit.tabOpen[idx]) {
                    switch (idx) {
                    case 0:
                        for (int sub = 0; sub < Unit.firstTabSelected.length; sub++) {
                            // Rows overlap by one pixel. For example, with cellOffsetY 20 the rows
                            // start at 48, 67 and 86.
                            sprites[23].drawFrame(screenGraphics, (Unit.firstTabSelected[sub] ? 24 : 19) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (firstTabNew[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 1:
                        for (int sub = 0; sub < Unit.secondTabSelected.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.secondTabSelected[sub] ? 33 : 29) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (secondTabNew[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 2:
                        for (int sub = 0; sub < Unit.thirdTabSelected.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.thirdTabSelected[sub] ? 39 : 37) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (thirdTabNew[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 3:
                        for (int sub = 0; sub < Unit.lastTabSelected.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.lastTabSelected[sub] ? 44 : 41) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (lastTabNew[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            for (int idx = 0; idx < 4; idx++) {
                if (tabHasNew[idx]) {
                    drawSlotMarker(idx, true);
                }
            }
            if (sprites[24] != null) {
                sprites[24].drawFrame(screenGraphics, 1, 88, 102, 0);
                bannerAnimation.update(frameDelta);
                bannerAnimation.draw();
            }
            sprites[31].drawFrame(screenGraphics, 1, 88, 0, 0);
            sprites[163].drawString(screenGraphics, formatMoney(totalMoney), 88, 1, 3);
            if (screenId == 41) {
                short[] lines = sprites[163].wrapText(descriptionText, 97, 9999);
                sprites[163].drawWrapped(screenGraphics, descriptionText, lines, 67, 162, 0, 2, 20);
            }
            if (popupVisible && introDone) {
                setFillColor(-2145246686);
                fillPatternRect(screenGraphics, 0, 0, 176, 205);
                sprites[22].getFrameWidth(0);
                sprites[22].getFrameHeight(0);
                sprites[22].drawFrame(screenGraphics, 0, 88, 102, 0);
                sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                int labelWidth = sprites[22].getFrameWidth(16);
                // The shift binds after the subtraction, so this is (176 - labelWidth) / 2, which
                // centres the label on the 176-wide screen. For example, a label 120 wide lands at
                // x 28.
                sprites[22].drawFrame(screenGraphics, 16, 176 - labelWidth >> 1, 23, 0);
                // Text ids of the popup's title and body, and the sprite of its picture
                int titleTextId = -1;
                int bodyTextId = -1;
                int pictureSprite = -1;
                switch (popupType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    pictureSprite = 27;
                    titleTextId = 195 + (popupType << 2);
                    bodyTextId = 196 + (popupType << 2);
                    break;
                case 4:
                    pictureSprite = 27;
                    titleTextId = 211;
                    bodyTextId = 212;
                    break;
                case 5:
                case 6:
                    pictureSprite = 111 + (popupType - 5);
                    // Types 5 and 6 take ids two apart after the type-4 pair: type 5 gives 213/214
                    // and type 6 gives 215/216. The shift binds after the subtraction.
                    titleTextId = 211 + (popupType - 4 << 1);
                    bodyTextId = 212 + (popupType - 4 << 1);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    pictureSprite = 27;
                    // Types 7 to 10 step by four from 197, so their pairs sit between those of
                    // types 0 to 3. For example, type 7 gives 197/198 and type 0 gives 195/196.
                    titleTextId = 197 + (popupType - 7 << 2);
                    bodyTextId = 198 + (popupType - 7 << 2);
                    break;
                default:
                    break;
                }
                // Records are four ints each, so record << 2 is the record's first field. At most
                // four records may match the current level, or the arrays overrun. Only the second
                // match is drawn; if fewer than two match, type 0 and palette 0 are used.
                if (pictureSprite != 27) {
                    int[] spriteTypes = new int[4];
                    int[] palettes = new int[4];
                    int recordCount = spawnTable.length / 4;
                    int found = 0;
                    for (int record = 0; record < recordCount; record++) {
                        int level = spawnTable[record << 2];
                        if (currentLevel == level) {
                            spriteTypes[found] = spawnTable[(record << 2) + 1];
                            palettes[found] = spawnTable[(record << 2) + 2];
                            found++;
                        }
                    }
                    int spriteIndex = ItemTable.itemSprites[spriteTypes[1]];
                    sprites[spriteIndex].setPalette(palettes[1]);
                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 36, 105, 0);
                    sprites[36].drawFrame(screenGraphics, 75 + (popupType - 5), 32, 44, 0);
                    sprites[32].drawFrame(screenGraphics, 1, 88, 77, 0);
                    sprites[pictureSprite].drawFrame(screenGraphics, 0, 135, 82, 0);
                } else {
                    sprites[114].drawFrame(screenGraphics, 0, 73, 70, 0);
                    // Types 7 to 10 use frame (type - 7) * 6 + 5, and the lower types use type * 6
                    // + 2. For example, type 8 gives frame 11 and type 2 gives frame 14.
                    sprites[pictureSprite].drawFrame(screenGraphics, (popupType > 6 ? popupType - 7 : popupType) * 6 + (popupType > 6 ? 5 : 2), 84, 38, 0);
                }
                int textWidth = labelWidth - 6;
                Unit.label = getTableString(titleTextId);
                Unit.infoGlyphs = sprites[162].wrapText(Unit.label, textWidth, 999999);
                // Spacing is saved and restored so the 10 used here does not change other text
                // drawn with this sheet.
                int titleSpacing = sprites[162].getLineSpacing();
                sprites[162].setLineSpacing(10);
                sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 32, 0, 9999, 3);
                sprites[162].setLineSpacing(titleSpacing);
                Unit.label = getTableString(bodyTextId);
                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 144, 999999);
                int bodySpacing = sprites[163].getLineSpacing();
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 130, 0, 9999, 3);
                sprites[163].setLineSpacing(bodySpacing);
                // Blinking prompt
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    sprites[162].drawString(screenGraphics, getTableString(277), 88, 195, 3);
                }
            }
            if (Unit.buyDialogOpen) {
                Unit.drawSelectionInfo(Unit.unitToBuy);
            }
            sprites[47].drawFrame(screenGraphics, 0, 88, slideY, 0);
            updatePanels();
            // The empty-list message shows outside state 42, and only once the slide is below y
            // 153 and no popup is up.
            if (gridSize == 0 && screenId != 42) {
                String message = getTableString(478);
                short[] lines = sprites[163].wrapText(message, 97, 9999);
                if (!popupVisible && slideY > 153) {
                    sprites[163].drawWrapped(screenGraphics, message, lines, 104, 84, 0, 2, 3);
                }
            }
        }
    }

    /**
     * Clears the active and marked flags of all four tabs, but leaves the "new" flags alone.
     */
    private static void resetSelections() {
        for (int row = 0; row < Unit.firstTabSelected.length; row++) {
            Unit.firstTabSelected[row] = false;
            Unit.firstTabMarked[row] = false;
        }
        for (int row = 0; row < Unit.secondTabSelected.length; row++) {
            Unit.secondTabSelected[row] = false;
            Unit.secondTabMarked[row] = false;
        }
        for (int row = 0; row < Unit.thirdTabSelected.length; row++) {
            Unit.thirdTabSelected[row] = false;
            Unit.thirdTabMarked[row] = false;
        }
        for (int row = 0; row < Unit.lastTabSelected.length; row++) {
            Unit.lastTabSelected[row] = false;
            Unit.lastTabMarked[row] = false;
        }
    }

    /**
     * In state 41, any shopTab other than 0, 1 or 2 marks tab 3. In state 42, only tab 3 can
     * be marked, and only after step 4. Marking a slot clears its "new" flag.
     */
    private static void markSelected(int slot) {
        if (screenId == 41) {
            if (shopTab == 0) {
                Unit.firstTabSelected[slot] = true;
                Unit.firstTabMarked[slot] = true;
                firstTabNew[slot] = false;
                return;
            }
            if (shopTab == 1) {
                Unit.secondTabSelected[slot] = true;
                Unit.secondTabMarked[slot] = true;
                secondTabNew[slot] = false;
                return;
            }
            if (shopTab == 2) {
                Unit.thirdTabSelected[slot] = true;
                Unit.thirdTabMarked[slot] = true;
                thirdTabNew[slot] = false;
                return;
            }
            Unit.lastTabSelected[slot] = true;
            Unit.lastTabMarked[slot] = true;
            lastTabNew[slot] = false;
            return;
        }
        if (screenId == 42 && shopTab == 3 && stage > 4) {
            Unit.lastTabSelected[slot] = true;
            Unit.lastTabMarked[slot] = true;
            lastTabNew[slot] = false;
        }
    }

    /**
     * The marker alternates between frames 51 and 52 every 1024 ms. With inPanel, slot is a tab
     * index and the marker sits on that tab. Otherwise slot is a row, and the marker sits 10 px
     * below the row's top.
     */
    private static void drawSlotMarker(int slot, boolean inPanel) {
        int icon = 51;
        if ((System.currentTimeMillis() & 1024L) != 0L) {
            icon = 52;
        }
        if (inPanel) {
            sprites[23].drawFrame(screenGraphics, icon, tabPosX[slot] + 30, 31, 0);
            return;
        }
        sprites[23].drawFrame(screenGraphics, icon, 10, 58 + slot * (cellOffsetY - 1), 0);
    }

    /**
     * Runs one phase of the tutorial scene. 0 sets up, 1 updates, 2 draws, 3 tears down unless
     * paused, 4 unpauses and 5 pauses. Phase 0 must run again after any teardown, because
     * resetTutorial nulls tutorialMark and the stage actors that phases 1 and 2 use.
     */
    private void updateTutorial(int phase) {
        if (phase == 0) {
            if (hasKey) {
                playSound(0, mapSoundId(selectedArea), false);
                hasKey = false;
            }
            tipIndex = -1;
            tipChosen = false;
            returnState = 44;
            inPlay = true;
            playPaused = false;
            finished = false;
            // Scans actor list 1 for slot 0 actors by type. If a type appears more than once, the
            // last one wins. A type that is absent keeps its previous value. The draw and update
            // cases for those stages dereference these actors.
            Unit actor = Unit.slots[1];
            if (stage > 1) {
                setSoftKeys(2, 3, false);
            } else {
                setSoftKeys(2, -1, false);
            }
            for (; actor != null; actor = actor.nextUnit) {
                if (actor.slotIndex == 0) {
                    if (actor.unitKind == 5) {
                        firstStation = actor;
                    } else if (actor.unitKind == 6) {
                        secondStation = actor;
                    } else if (actor.unitKind == 7) {
                        thirdStation = actor;
                    } else if (actor.unitKind == 16) {
                        currentSprite = actor;
                    }
                }
            }

            tutorialMark = new Unit();
            tutorialMark.animator = new Sprite2(sprites[95], 0, 0);
            tutorialMark.animator.setAnimation(0, -1);

            cellWidth2 = sprites[22].getFrameWidth(0xd);
            cellHeight2 = sprites[22].getFrameHeight(0xd);

            sprites[163].setCharSpacing(0);
            // The value -1 matches no message id, so the first showMessage call always restarts
            // the text scroll.
            hudWidth = -1;
        }
        if (phase == 2) {
            // Once the tutorial is finished or skipped, resetTutorial has nulled the actors.
            // Returning here keeps the draw cases from touching them.
            if (finished) {
                return;
            }
            drawScreen();
            final int savedLineSpacing = sprites[163].getLineSpacing();
            // Offset of the bouncing tutorial arrows
            int bounce;
            // The % is applied before the <<, so bounce is (animFrame % 10) * 2, from 0 to 18. The
            // direction flips each time it reaches 0. On the falling half bounce becomes 10 -
            // bounce, from 10 down to -8. Example: animFrame 13 gives 6, or 4 when bounceRising is
            // false.
            if ((bounce = animFrame % 10 << 1) == 0) {
                bounceRising = !bounceRising;
            }
            if (!bounceRising) {
                bounce = 10 - bounce;
            }
            switch (stage) {
                case 1: {
                    sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                    sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                    // Bit 0x200 of the clock changes every 512 ms, so the prompt is on for 512 ms
                    // and off for 512 ms.
                    if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
                        sprites[162].drawString(screenGraphics, getTableString(306), 88, 195, 3);
                    }
                    sprites[162].drawString(screenGraphics, getTableString(304), 88, 33, 3);
                    sprites[22].getFrameWidth(0);
                    Unit.infoText = getTableString(305);
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 144, 999999);
                    sprites[163].setLineSpacing(12);
                    sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                    break;
                }
                case 2: {
                    // tutorialCustomer is first set when stage 1 advances, so only stages 2 and up may
                    // dereference it.
                    if (tutorialCustomer.action == 3) {
                        if (Unit.heldUnit == null) {
                            tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                            tutorialMark.animator.draw();
                            showMessage(307, 308);
                        } else {
                            showMessage(-1, 308);
                        }
                    }
                    if (tutorialCustomer.action != 2) {
                        drawTutorialArrow(8, firstStation.posX - 26 + bounce, firstStation.posY - 39 + bounce - scrollY);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (tutorialCustomer.mode == 2 && firstStation.target != Unit.slots[0x0]) {
                        tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(310, 311);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (Unit.heldUnit == null) {
                        tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(312, 313);
                    } else {
                        showMessage(-1, 314);
                    }
                    drawTutorialArrow(8, secondStation.posX - 26 + bounce, secondStation.posY - 21 + bounce - scrollY);
                    break;
                }
                case 5: {
                    if (secondStation.target != Unit.slots[0x0]) {
                        tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(315, 316);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (!arrowUsed) {
                        showMessage(-1, 318);
                    }
                    // This is the same condition whose negation sets creditsDone in the stage 6
                    // update.
                    if (dialIndex == dialTarget && animPhase == 0 && !leftPressed && !rightPressed) {
                        showMessage(319, 320);
                        inputBlocked = true;
                        break;
                    }
                    break;
                }
                case 7: {
                    if (tutorialCustomer.action == 11) {
                        showMessage(-1, 321);
                        break;
                    }
                    break;
                }
                case 8: {
                    if (Unit.payCounter.target != Unit.slots[0x0] && !payHintDone) {
                        tutorialMark.animator.setPosition(Unit.payCounter.posX - scrollX, Unit.payCounter.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(342, 343);
                        break;
                    }
                    break;
                }
                case 9: {
                    if (tutorialCustomer.mode == 0x1) {
                        drawTutorialArrow(8, secondStation.posX - 26 + bounce, secondStation.posY - 39 + bounce - scrollY);
                        if (Unit.heldUnit == null) {
                            tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                            tutorialMark.animator.draw();
                            showMessage(-1, 322);
                            break;
                        } else {
                            showMessage(-1, 323);
                            break;
                        }
                    } else {
                        break;
                    }
                }
                case 10: {
                    if (currentSprite.action != 0x10) {
                        tutorialMark.animator.setPosition(currentSprite.posX - scrollX, currentSprite.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(335, 336);
                        break;
                    } else {
                        tutorialMark.animator.setPosition(currentSprite.posX - scrollX, currentSprite.posY - scrollY - 40);
                        tutorialMark.animator.draw();
                        showMessage(337, 338);
                        break;
                    }
                }
                case 11: {
                    showMessage(339, 340);
                    break;
                }
                case 13: {
                    if (!arrowUsed) {
                        showMessage(-1, 327);
                    }
                    if (dialIndex == dialTarget && animPhase == 0) {
                        showMessage(328, 329);
                    }
                    break;
                }
                case 14: {
                    if (Unit.heldUnit == null) {
                        tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(330, 331);
                    } else {
                        showMessage(-1, 332);
                    }
                    drawTutorialArrow(7, thirdStation.posX + bounce, thirdStation.posY - 21 - bounce - scrollY);
                    break;
                }
                case 15: {
                    if (tutorialCustomer.mode == 2 && thirdStation.target != Unit.slots[0x0]) {
                        tutorialMark.animator.setPosition(tutorialCustomer.posX - scrollX, tutorialCustomer.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(333, 334);
                        break;
                    }
                    break;
                }
                case 16: {
                    if (Unit.payCounter.target != Unit.slots[0x0] && !payHintDone) {
                        tutorialMark.animator.setPosition(Unit.payCounter.posX - scrollX, Unit.payCounter.posY - 18 - scrollY);
                        tutorialMark.animator.draw();
                        showMessage(342, 343);
                        break;
                    }
                    break;
                }
                case 17: {
                    sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                    sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
                    sprites[162].drawString(screenGraphics, getTableString(344), 88, 33, 3);
                    final int textWidth = sprites[22].getFrameWidth(0x0) - 16;
                    Unit.infoText = getTableString(345);
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, textWidth, 999999);
                    sprites[163].setLineSpacing(12);
                    drawBlinkingText(88, 180);
                    scrollX = 0;
                    final Sprite sprite = sprites[163];
                    final String source = Unit.infoText;
                    final int previousCharSpacing = sprites[163].getCharSpacing();
                    sprites[163].setCharSpacing(0);
                    final int previousLineSpacing = sprite.getLineSpacing();
                    sprite.setLineSpacing(10);
                    // Wrap the text again so that punctuation never starts or ends a line on its own
                    final short[] breaks = sprite.wrapText(source, 144, 999999);
                    String result = "";
                    String carry = "";
                    short start = 0;
                    // wrapText returns the line count in breaks[0] and then three shorts per line;
                    // breaks[line * 3 + 1] is the end index of that line in source, which also
                    // becomes the start of the next one.
                    for (int line = 0; line < breaks[0]; ++line) {
                        // No separator goes before the first line, and none where the source
                        // already has its own '\n' at the break, since that character starts the
                        // next substring.
                        if (start != 0 && (start >= source.length() || source.charAt(start) != '\n')) {
                            result = new StringBuffer().append(result).append("\n").toString();
                        }
                        final String part = new StringBuffer().append(carry).append(source.substring(start, breaks[line * 3 + 1])).toString();
                        carry = "";
                        // Each wrapped line must hold at least one character, counting any carried
                        // mark; charAt(0) throws on an empty part.
                        final char first = part.charAt(0);
                        if (result.length() > 0) {
                            // A line that is a single punctuation mark is pulled back onto the
                            // previous line. The separator just added is dropped, and a break goes
                            // after the mark instead.
                            if (part.length() == 1) {
                                if (!isOpeningPunct(first) && !isClosingPunct(first)) {
                                    result = new StringBuffer().append(result).append(part).toString();
                                }
                                else {
                                    final String head = result.substring(0, result.length() - 1);
                                    result = new StringBuffer().append(head).append(part).append("\n").toString();
                                }
                            }
                            else {
                                // Closing punctuation at the start of a line moves to the end of
                                // the previous line, and the rest of the line follows after a new
                                // break.
                                if (isClosingPunct(first)) {
                                    final String head = result.substring(0, result.length() - 1);
                                    final String mark = part.substring(0, 1);
                                    final String rest = part.substring(1, part.length());
                                    result = new StringBuffer().append(head).append(mark).append("\n").append(rest).toString();
                                }
                                else {
                                    result = new StringBuffer().append(result).append(part).toString();
                                }
                                // Opening punctuation left at the end of the joined text is cut
                                // off and carried to the front of the next line, so it never ends
                                // a line.
                                if (isOpeningPunct(result.charAt(result.length() - 1))) {
                                    carry = result.substring(result.length() - 1, result.length());
                                    result = result.substring(0, result.length() - 1);
                                }
                            }
                        }
                        else {
                            result = new StringBuffer().append(result).append(part).toString();
                        }
                        start = breaks[line * 3 + 1];
                    }
                    // The result is drawn with drawString and relies on the inserted '\n'
                    // characters, so line spacing 10 and char spacing 0 must stay set until here.
                    // Both are restored just below.
                    sprite.drawString(screenGraphics, result, 88, 102, 3);
                    sprites[163].setLineSpacing(previousLineSpacing);
                    sprites[163].setCharSpacing(previousCharSpacing);
                    break;
                }
                default: {
                    break;
                }
            }
            sprites[163].setLineSpacing(savedLineSpacing);
            if (stage > 1) {
                // Frame 18 replaces frame 17 while skipButtonPressed is set. The drawn button lies
                // inside the drag rectangle tested in the update phase at 457,308 (133x44).
                sprites[22].drawFrame(screenGraphics, 17 + (skipButtonPressed ? 1 : 0), 467, 313, 0);
                sprites[162].drawString(screenGraphics, getTableString(303), 523, 329, 3);
            }
            updatePanels();
            if (playPaused) {
                // -2145246686 is 0x80222222 in hex. It fills the whole 176x205 screen while
                // paused.
                setFillColor(-2145246686);
                fillRect(screenGraphics, 0, 0, 176, 205);
            }
        }
        if (phase == 3 && !playPaused) {
            resetTutorial();
        }
        if (phase == 4) {
            playPaused = false;
        }
        if (phase == 5) {
            playPaused = true;
        }
        // Update order matters: the world and game logic step first, then the stage checks, then
        // skip handling, and handleInput runs last. Each stage advances by at most one per frame,
        // and only when its condition holds.
        if (phase == 1) {
            updateLevel();
            updateGame();
            tutorialMark.animator.update(frameDelta);
            switch (stage) {
                case 0: {
                    if (Unit.workerUnit.action == 20) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 1: {
                    // actionButtonState[0] only drives the pressed look of the button. Only
                    // actionButtonState[1] advances the stage, and it is cleared in the same frame.
                    if (isKeyPressed(keyFire) && isIdleExpired()) {
                        actionButtonState[0] = true;
                        setSoftKeys(2, 3, false);
                    } else if (dragged) {
                        actionButtonState[0] = isDraggedIn(149, 268, 286, 87);
                    }
                    if (isKeyHeld(keyFire) && isIdleExpired()) {
                        actionButtonState[0x1] = true;
                        actionButtonState[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (actionButtonState[0x1]) {
                        actionButtonState[0x1] = false;
                        ++stage;
                        tutorialCustomer = Unit.spawnCustomer(-11);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (tutorialCustomer.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (tutorialCustomer.mode == 4) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 4: {
                    if (tutorialCustomer.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 5: {
                    if (miniGameActive) {
                        ++stage;
                        creditsDone = true;
                        break;
                    }
                    break;
                }
                case 6: {
                    if (!miniGameActive) {
                        ++stage;
                        inputBlocked = false;
                    }
                    // creditsDone is false only while dialIndex equals dialTarget, animPhase is 0,
                    // and neither leftPressed nor rightPressed is set.
                    creditsDone = (dialIndex != dialTarget || animPhase != 0 || leftPressed || rightPressed);
                    break;
                }
                case 7: {
                    // Entering stage 8 resets selectedColumn, gives selectedRow 4 and clears
                    // payHintDone.
                    if (Unit.payCounter.next != null) {
                        ++stage;
                        selectedColumn = 0;
                        selectedRow = 4;
                        payHintDone = false;
                    }
                    break;
                }
                case 8: {
                    if (Unit.payCounter.next == null && tutorialCustomer.action == 13) {
                        ++stage;
                        tutorialCustomer = Unit.spawnCustomer(-11);
                    }
                    // payHintDone latches once the selected actor reaches slots[0]. It stays set,
                    // hiding the stage 8 and 16 hint, until it is cleared on entering stage 8 or
                    // stage 16.
                    if (Unit.payCounter.target == Unit.slots[0x0]) {
                        payHintDone = true;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (tutorialCustomer.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 10: {
                    if (currentSprite.action == 17) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 11: {
                    if (isKeyPressed(keyFire)) {
                        actionButtonState[0] = true;
                    } else if (dragged) {
                        actionButtonState[0] = isDraggedIn(62, 121 + cellHeight2 - 14 - 5, 135, 44);
                    }
                    if (isKeyHeld(keyFire)) {
                        actionButtonState[0x1] = true;
                        actionButtonState[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (actionButtonState[0x1]) {
                        ++stage;
                        actionButtonState[0x1] = false;
                        break;
                    }
                    break;
                }
                case 12: {
                    if (miniGameActive) {
                        ++stage;
                        creditsDone = true;
                        break;
                    }
                    break;
                }
                case 13: {
                    if (!miniGameActive && tutorialCustomer.mode != 3) {
                        ++stage;
                    }
                    if (arrowUsed) {
                        creditsDone = false;
                        break;
                    }
                    break;
                }
                case 14: {
                    if (tutorialCustomer.mode == 2) {
                        ++stage;
                        break;
                    }
                    break;
                }
                case 15: {
                    if (tutorialCustomer.mode == 7) {
                        ++stage;
                        payHintDone = false;
                        break;
                    }
                    break;
                }
                case 16: {
                    if (Unit.payCounter.next == null && tutorialCustomer.action == 13) {
                        ++stage;
                        // Completing the last step writes 1 at index 0x165 (357) and saves the
                        // slot. The skip path below writes the same value, so finishing and
                        // skipping persist the same way.
                        slotData[activeSlot][0x165] = 1;
                        tutorialDone = true;
                        saveSlot(activeSlot);
                    }
                    if (Unit.payCounter.target == Unit.slots[0x0]) {
                        payHintDone = true;
                        break;
                    }
                    break;
                }
                case 17: {
                    if (isKeyPressed(keyFire) && isIdleExpired()) {
                        actionButtonState[0x0] = true;
                    }
                    if (isKeyHeld(keyFire)) {
                        actionButtonState[0x1] = true;
                        actionButtonState[0x0] = false;
                        playSound(0, 9, false);
                    }
                    if (actionButtonState[0x1]) {
                        finished = true;
                        actionButtonState[0x1] = false;
                        ++stage;
                        Unit.workerUnit.previewX = -1;
                        Unit.workerUnit.previewY = -1;
                        Unit.workerUnit.setWishMode(2);
                        enterState(43);
                        // Indices 37 to 41 of the level's slot are copied into Unit.powerUpStates[0..4].
                        for (int i = 0; i < 5; ++i) {
                            Unit.powerUpStates[i] = slotData[activeSlot][i + 37];
                        }
                        Unit.listedPowerUps = Unit.collectActiveSlots(false);
                        applyState(1);
                        break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Skipping is only offered after stage 1, matching the button drawn in phase 2.
            if (stage > 1) {
                if (isKeyPressed(19)) {
                    playSound(0, 9, false);
                    skipButtonPressed = true;
                    setSoftKeys(-1, -1, false);
                    stopSound(0);
                } else if (dragged) {
                    skipButtonPressed = isDraggedIn(457, 308, 133, 44);
                }
                if (isKeyHeld(19)) {
                    completedFlags[3] = true;
                    skipButtonPressed = false;
                    playSound(0, 9, false);
                }
                // completedFlags[3] is set by the held key and consumed in the same frame.
                // resetTutorial runs before the state change, and finished stops further drawing.
                if (completedFlags[3]) {
                    resetTutorial();
                    Unit.workerUnit.previewX = -1;
                    Unit.workerUnit.previewY = -1;
                    Unit.workerUnit.setWishMode(2);
                    enterState(43);
                    applyState(1);
                    completedFlags[3] = false;
                    finished = true;
                    scrollY = (scrollX = 0);
                    slotData[activeSlot][0x165] = 1;
                    tutorialDone = true;
                    saveSlot(activeSlot);
                }
            }
            handleInput();
            if (!miniGameActive) {
                // Unless miniGameActive is set, the pressed looks are cleared every frame, so they
                // last only as long as the input does.
                skipButtonPressed = (actionButtonState[0x0] = false);
            }
        }
    }
    
    private static void resetTutorial() {
        resetLevel();
        Unit.heldUnit = null;
        stage = 0;
        tutorialCustomer = null;
        firstStation = null;
        secondStation = null;
        thirdStation = null;
        currentSprite = null;
        tutorialMark = null;
        inputBlocked = false;
        creditsDone = false;
        miniGameActive = false;
    }
    
    /**
     * Shows message messageId, with message leadId before it unless leadId is negative. Only
     * messageId identifies the message, so switching between (307, 308) and (-1, 308) keeps the
     * scroll position.
     */
    private static void showMessage(final int leadId, final int messageId) {
        sprites[163].setLineSpacing(10);
        if (leadId >= 0) {
            Unit.infoText = new StringBuffer().append(getTableString(leadId)).append(" ").append(getTableString(messageId)).toString();
        }
        else {
            Unit.infoText = getTableString(messageId);
        }
        if (hudWidth != messageId) {
            infoTopLine = 0;
            infoLineTimer = 0;
            hudWidth = messageId;
        }
        // The wrap width is 166, which is the 176-wide screen less 10.
        Unit.infoGlyphs = sprites[163].wrapText(Unit.infoText, 88 + 88 - 10, 999999);
        // infoLineTimer gathers frameDelta until it reaches 4000, and then the view moves two lines.
        // With 5 lines infoTopLine goes 0, 2, 4, then back to 0, because wrapping restarts once fewer
        // than two lines lie ahead.
        if (infoLineTimer < 4000) {
            infoLineTimer += frameDelta;
        }
        else {
            if (infoTopLine < Unit.infoGlyphs[0x0] - 2) {
                infoTopLine += 2;
            }
            else {
                infoTopLine = 0;
            }
            infoLineTimer = 0;
        }
        sprites[31].drawFrame(screenGraphics, 5, 88, 0, 0);
        final int panelHeight = sprites[31].getFrameHeight(5);
        // Two lines are drawn starting at line infoTopLine, placed vertically around the middle of
        // panel frame 5.
        sprites[163].drawWrapped(screenGraphics, Unit.infoText, Unit.infoGlyphs, 88, (panelHeight >> 1) - 6, infoTopLine, 2, 3);
    }
    
    /**
     * Only x is shifted by scrollX. y is used as given, so callers that need vertical scrolling
     * subtract scrollY themselves.
     */
    private static void drawTutorialArrow(final int frame, final int x, final int y) {
        sprites[44].drawFrame(screenGraphics, frame, x - scrollX, y, 0);
    }
    
    /**
     * Uses the same two-line paging as showMessage, keyed by string textId and wrapped to width 97.
     */
    private static void drawScrollingText(final int textId) {
        final String text = getTableString(textId);
        final short[] lines = sprites[163].wrapText(text, 177 - 80, 9999);
        if (hudWidth != textId) {
            infoTopLine = 0;
            infoLineTimer = 0;
            hudWidth = textId;
        }
        if (infoLineTimer < 4000) {
            infoLineTimer += frameDelta;
        }
        else {
            if (infoTopLine < lines[0x0] - 2) {
                infoTopLine += 2;
            }
            else {
                infoTopLine = 0;
            }
            infoLineTimer = 0;
        }
        sprites[163].drawWrapped(screenGraphics, text, lines, 67, 162, infoTopLine, 2, 20);
    }
    
    private void updateOptionsMenu(final int phase) {
        if (phase == 0) {
            setItemList(2, shortOptionsItems, 3);
            labels = new String[shortOptionsItems.length];
            buildMenuLabels(shortOptionsItems, labels);
            confirmBlinkTimer = 15;
            itemConfirmed = false;
            isMenuReady = true;
            setSoftKeys(0, 1, false);
            fadeDirection = 1;
            fadeTime = 0;
            dialogOpen = true;
        }
        if (phase == 3) {
            savedSelections[2] = selectedItem;
            isMenuReady = false;
        }
        if (phase == 1) {
            moveCursor();
            int pressed = findFirstPressed();
            // A value other than -1 in gestureKey overrides the key found this frame.
            if (gestureKey != -1) {
                pressed = gestureKey;
            }
            if (pressed == 18 || pressed == 5 || pressed == 11) {
                // Only the low 28 bits of a hitbox hold the item id compared here.
                if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 0x11B) {
                    soundOn = !soundOn;
                    playSound(0, 9, false);
                    buildMenuLabels(shortOptionsItems, labels);
                }
                else if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 0x11C) {
                    isMusicOn = !isMusicOn;
                    if (isMusicOn) {
                        // Play the next music track even while sound is switched off
                        final boolean savedSoundOn = soundOn;
                        final int savedLastSfx = lastSfx;
                        if (!savedSoundOn) {
                            soundOn = true;
                        }
                        playSound(0, previewTrack, false);
                        // The preview track cycles 2, 3, 4, 5, 6, then wraps to 2. After track 6
                        // the counter reaches 7 and is reset.
                        if (++previewTrack > 6) {
                            previewTrack = 2;
                        }
                        musicPaused = true;
                        if (!savedSoundOn) {
                            soundOn = false;
                        }
                        lastSfx = savedLastSfx;
                    }
                    else {
                        stopSound(0);
                        musicPaused = false;
                    }
                    buildMenuLabels(shortOptionsItems, labels);
                }
                if ((menuItemIds[selectedItem] & 0xFFFFFFF) == 0x11D) {
                    isHintOn = !isHintOn;
                    vibrateIfEnabled(500);
                    buildMenuLabels(shortOptionsItems, labels);
                    // Of the three toggles, only this one calls saveSettings here.
                    saveSettings();
                }
                dialogOpen = true;
            }
            else if (pressed == 19) {
                playSound(0, 10, false);
                pendingAction = 4;
                nextScreen = 10;
            }
            updateFade(true);
        }
        // Drawing happens only when dialogOpen or backPressed is set. dialogOpen is cleared
        // afterwards, so the menu redraws only after setup or a change.
        if (phase == 2 && (dialogOpen || backPressed)) {
            drawScreen();
            setFillColor(-2145246686);
            fillRect(screenGraphics, 0, 0, 176, 205);
            final int titleHeight = sprites[7].getFrameHeight(0);
            final int titleWidth = sprites[7].getFrameWidth(0);
            final int menuPanelHeight = sprites[167].getFrameHeight(7);
            // The minus is applied before the >>, so the title is centred on the 176-wide screen.
            // A frame 100 wide gives x = 38.
            sprites[7].drawFrame(screenGraphics, 0, 176 - titleWidth >> 1, 113 - menuPanelHeight / 2 - titleHeight, 0);
            sprites[162].drawString(screenGraphics, getTableString(289).toUpperCase(), 88, 113 - menuPanelHeight / 2 - titleHeight / 2, 3);
            drawMenuItems(105, labels);
            setClipRect(0, 0, 176, 205);
            dialogOpen = false;
        }
    }
    
    /**
     * Copies the 35 cell states at indices 322 to 356 of the level's slot, ending just before
     * index 0x165. Modes 0 and 1 switch to level 3 first.
     */
    private static void loadPlayerRecord() {
        if (playMode == 1 || playMode == 0) {
            activeSlot = 3;
            for (int i = 0; i < 35; ++i) {
                stageStates[i] = slotData[activeSlot][i + 322];
            }
        }
        else {
            for (int j = 0; j < 35; ++j) {
                stageStates[j] = slotData[activeSlot][j + 322];
            }
        }
        for (int k = 0; k < 35; ++k) {
            stageStates[k] = slotData[activeSlot][k + 322];
        }
    }
    private static Sprite2 pointerAnimation;
    private static int[][] mapData;
    static int[] settings;
    static int[][] levelObjects;
    private static int[] itemX;
    private static boolean loading;
    private static int[] itemWidths;
    private static int[] itemHeights;
    private static int[] menuValues;
    private static int[] menuTargets;
    private static int[] menuStates;
    private static boolean touchActive;
    private static Image background;
    private static byte[] saveBuffer;
    private static boolean resumed;
    static boolean redraw;
    private static boolean menuVisible;
    private static boolean bounceRising;
    private static boolean skipButtonPressed;
    private static Unit tutorialCustomer;
    private static Unit firstStation;
    private static Unit secondStation;
    private static Unit thirdStation;
    private static boolean finished;
    private static boolean payHintDone;
    private static Sprite2 highlightAnimation;
    private static boolean dragged;
    private static int gestureKey = -1;
    
    static {
        GameCanvas.frenchCode = "FR";
        GameCanvas.screenGraphics = null;
    }
    private static int[] comboKeys2;
    private static int levelCellCount;
    private Sprite2 panelArrow;
    private static int columnGap;
    private static boolean cheatActive;
    /**
     * True while the panel slides closed.
     */
    private static boolean panelClosing;
    private static int panelWidth;
    private static Unit mapPointer;
    private static int achievementCount;
    private static boolean nextPending;
    private static int focusX;
    private static int focusY;
    private static int[] targetPos;
    private static int[] deltaPos;

    // phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void updateStageMap(final int phase) {
        // Entry: chooses the starting sub-state, rebuilds the counters from stageStates and reloads
        // the stored values for activeSlot.
        if (phase == 0) {
            playSound(0, 0, false);
            GameCanvas.itemConfirmed = false;
            GameCanvas.confirmBlinkTimer = 15;
            setSoftKeys(-1, 1, false);
            // Outside screens 43 and 10, or in mode 1, the screen starts on the cell list at the
            // highest open cell. Otherwise it reopens the stages of the current selectedArea.
            if (GameCanvas.parentScreen != 43 && GameCanvas.parentScreen != 10 || GameCanvas.playMode == 1) {
                GameCanvas.selectedArea = GameCanvas.levelCellCount - 1;
                // Walks down from the last cell to the highest one without a tile whose first
                // stage is open. At least one such cell must exist, or the index runs below zero.
                while (isBonusArea(GameCanvas.selectedArea) || GameCanvas.stageStates[GameCanvas.selectedArea * 5] == 0) {
                    --GameCanvas.selectedArea;
                }
                GameCanvas.mapView = 0;
                resetScroll(0, 0);
            }
            else {
                GameCanvas.mapView = 1;
            }
            // Panel width. For example, a width of 160 moves 20 px per update, so opening or
            // closing takes eight updates.
            GameCanvas.panelWidth = GameCanvas.sprites[12].getFrameWidth(0);
            if (GameCanvas.sprites[51] != null) {
                GameCanvas.activeBlock = new Unit();
                GameCanvas.activeBlock.animator = new Sprite2(GameCanvas.sprites[51], 0, 0);
                GameCanvas.activeBlock.animator.setAnimation(2, -1);
            }
            if (GameCanvas.mapPointer == null && GameCanvas.sprites[95] != null) {
                GameCanvas.mapPointer = new Unit();
                GameCanvas.mapPointer.animator = new Sprite2(GameCanvas.sprites[95], 0, 0);
                GameCanvas.mapPointer.animator.setAnimation(0, -1);
            }
            // The tests are nested, so a stage in state 4 counts in all three totals and a stage
            // in state 3 in the first two.
            GameCanvas.blinkTimer = (GameCanvas.expertLevelCount = (GameCanvas.topLevelCount = 0));
            int cell = 0;
            while (cell < GameCanvas.levelCellCount) {
                int slot = 0;
                while (slot < 5) {
                    if (GameCanvas.stageStates[cell * 5 + slot] >= 2) {
                        ++GameCanvas.blinkTimer;
                        if (GameCanvas.stageStates[cell * 5 + slot] >= 3) {
                            ++GameCanvas.expertLevelCount;
                            if (GameCanvas.stageStates[cell * 5 + slot] >= 4) {
                                ++GameCanvas.topLevelCount;
                            }
                        }
                    }
                    ++slot;
                }
                ++cell;
            }
            // Seven doors are read from row entries 382 to 388; only the value 1 counts as open.
            int door = 0;
            while (door < 7) {
                GameCanvas.doorOpen[door] = (GameCanvas.slotData[GameCanvas.activeSlot][door + 382] == 1);
                ++door;
            }
            GameCanvas.totalServed = GameCanvas.slotData[GameCanvas.activeSlot][377];
            GameCanvas.doorOpenCount = GameCanvas.slotData[GameCanvas.activeSlot][376];
            GameCanvas.purchaseCount = GameCanvas.slotData[GameCanvas.activeSlot][381];
            // Capped to the targets shown in the panel, so the display never reads above 25/25 or
            // 5/5.
            if (GameCanvas.blinkTimer > 25) {
                GameCanvas.blinkTimer = 25;
            }
            if (GameCanvas.expertLevelCount > 25) {
                GameCanvas.expertLevelCount = 25;
            }
            if (GameCanvas.topLevelCount > 25) {
                GameCanvas.topLevelCount = 25;
            }
            if (GameCanvas.doorOpenCount > 5) {
                GameCanvas.doorOpenCount = 5;
            }
            GameCanvas.achievementFlags[0] = (GameCanvas.blinkTimer >= 25);
            GameCanvas.achievementFlags[1] = (GameCanvas.purchaseCount >= 64);
            GameCanvas.achievementFlags[3] = (GameCanvas.expertLevelCount >= 25);
            GameCanvas.achievementFlags[4] = (GameCanvas.topLevelCount >= 25);
            GameCanvas.achievementFlags[2] = (GameCanvas.totalServed >= 500);
            GameCanvas.achievementCount = 0;
            int flag = 0;
            while (flag < 5) {
                if (GameCanvas.achievementFlags[flag]) {
                    ++GameCanvas.achievementCount;
                }
                ++flag;
            }
            if (GameCanvas.achievementCount > 5) {
                GameCanvas.achievementCount = 5;
            }
        }
        update:
        if (phase == 1) {
            if (GameCanvas.introShowing) {
                GameCanvas.areaPos[0] = 88;
                GameCanvas.areaPos[1] = 123;
                if (isKeyPressed(GameCanvas.keyFire)) {
                    if (++GameCanvas.introPage >= 5) {
                        GameCanvas.introShowing = false;
                        GameCanvas.mapView = 0;
                    }
                    clearKeyStates();
                }
            }
            else {
                // The panel opens by an eighth of its width per update. The subtraction happens
                // inside the condition, only while the panel is still short of fully open, and the
                // result is clamped so it stops exactly at 176 - panelWidth.
                if (GameCanvas.cursorMoving && GameCanvas.achievementPanelX > 176 - GameCanvas.panelWidth && (GameCanvas.achievementPanelX -= GameCanvas.panelWidth >> 3) < 176 - GameCanvas.panelWidth) {
                    GameCanvas.achievementPanelX = 176 - GameCanvas.panelWidth;
                }
                // Closing slides the panel right by the same step until it reaches 176. Only then
                // does panelClosing clear, and opening is refused until it does.
                if (GameCanvas.panelClosing) {
                    if (GameCanvas.achievementPanelX < 176) {
                        if ((GameCanvas.achievementPanelX += GameCanvas.panelWidth >> 3) > 176) {
                            GameCanvas.achievementPanelX = 176;
                        }
                    }
                    else {
                        GameCanvas.panelClosing = false;
                    }
                }
                this.updateGame();
                if (GameCanvas.cursorMoving) {
                    if (isKeyPressed(GameCanvas.actionKeyOk)) {
                        playSound(0, 11, false);
                        // With only two rows, both keys toggle between 0 and 1. Adding 2 before %
                        // 2 keeps the result non-negative: 0 becomes -1 + 2 = 1.
                        GameCanvas.cursorRow = (GameCanvas.cursorRow = --GameCanvas.cursorRow + 2) % 2;
                    }
                    else if (isKeyPressed(GameCanvas.actionKeyNext)) {
                        playSound(0, 11, false);
                        GameCanvas.cursorRow = (GameCanvas.cursorRow = ++GameCanvas.cursorRow + 2) % 2;
                    }
                    else if (isKeyPressed(GameCanvas.keyFire)) {
                        // A cell can be picked only from row 0 and only if its first stage is
                        // open. Picking it closes the panel and opens that cell's stages.
                        if (GameCanvas.stageStates[GameCanvas.cursorCell * 5] != 0 && GameCanvas.cursorRow == 0) {
                            GameCanvas.selectedStage = 0;
                            playSound(0, 9, false);
                            GameCanvas.mapView = 1;
                            GameCanvas.selectedArea = GameCanvas.cursorCell;
                            GameCanvas.moveStep = 10;
                            computeVelocity();
                            // The picked cell is pinned to 88,123, where its door frame is drawn
                            // in the stage view.
                            GameCanvas.areaPos[GameCanvas.selectedArea << 1] = 88;
                            GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1] = 123;
                            GameCanvas.cursorMoving = false;
                            GameCanvas.panelClosing = true;
                        }
                        clearKeyStates();
                    }
                    switch (GameCanvas.cursorRow) {
                        case 0:
                            if (isKeyPressed(GameCanvas.keyLeft)) {
                                playSound(0, 11, false);
                                // Steps the cursor cyclically and skips cells where isBonusArea
                                // is true. For example, with seven cells, cursor 0 moves to (-1 +
                                // 7) % 7 = 6. If every cell contained a tile this loop would not
                                // end.
                                GameCanvas.cursorCell = (--GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                while (isBonusArea(GameCanvas.cursorCell)) {
                                    GameCanvas.cursorCell = (--GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                }
                                break;
                            }
                            if (isKeyPressed(GameCanvas.keyDown)) {
                                playSound(0, 11, false);
                                GameCanvas.cursorCell = (++GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                while (isBonusArea(GameCanvas.cursorCell)) {
                                    GameCanvas.cursorCell = (++GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                }
                            }
                            break;
                        case 1:
                            if (isKeyPressed(GameCanvas.keyLeft)) {
                                playSound(0, 11, false);
                                // Moving between achievements restarts the description ticker.
                                GameCanvas.marqueeOffset = -140;
                                GameCanvas.cursorColumn = (--GameCanvas.cursorColumn + 5) % 5;
                            }
                            else if (isKeyPressed(GameCanvas.keyDown)) {
                                playSound(0, 11, false);
                                GameCanvas.marqueeOffset = -140;
                                GameCanvas.cursorColumn = (++GameCanvas.cursorColumn + 5) % 5;
                            }
                            // Exactly one achievement is marked as highlighted.
                            int column = 0;
                            while (column < 5) {
                                GameCanvas.achievementHighlighted[column] = false;
                                ++column;
                            }
                            GameCanvas.achievementHighlighted[GameCanvas.cursorColumn] = true;
                            break;
                        default:
                            break;
                    }
                }
                switch (GameCanvas.mapView) {
                    case 0: {
                        if (GameCanvas.fullscreen) {
                            if (isKeyPressed(GameCanvas.keyFire)) {
                                GameCanvas.nextPending = true;
                            }
                            break;
                        }
                        if (isKeyPressedOnce(16) && !GameCanvas.panelClosing) {
                            // The panel exists only in modes other than 0 and 1.
                            if (GameCanvas.playMode != 1 && GameCanvas.playMode != 0 && !GameCanvas.cursorMoving) {
                                playSound(0, 11, false);
                                GameCanvas.cursorCell = GameCanvas.selectedArea;
                                GameCanvas.cursorMoving = true;
                            }
                        }
                        else if (isKeyPressed(19)) {
                            // With the panel closed, back leaves for screen 6. With it open, back
                            // starts closing it and leaves the map input for later updates.
                            playSound(0, 10, false);
                            if (!GameCanvas.cursorMoving) {
                                GameCanvas.loadSteps = GameCanvas.menuLoadSteps;
                                GameCanvas.nextScreen = 6;
                                enterState(4);
                                break update;
                            }
                            GameCanvas.panelClosing = true;
                            GameCanvas.cursorMoving = false;
                        }
                        final int slot = GameCanvas.selectedArea;
                        // Fire enters the selected cell. cellChanged makes the next stage paint
                        // take selectedStage from the computed currentLevel.
                        if (!GameCanvas.cursorMoving && isKeyPressed(GameCanvas.keyFire) && !GameCanvas.cursorEasing) {
                            GameCanvas.cellChanged = true;
                            GameCanvas.mapView = 1;
                            GameCanvas.selectedArea = slot;
                            computeVelocity();
                            playSound(0, 29, false);
                            clearKeyStates();
                            break;
                        }
                        if (GameCanvas.nextPending) {
                            playSound(0, 12, false);
                            if ((GameCanvas.currentLevel + 1) / 5 > 4 && GameCanvas.mapOffsetX > 176 - (GameCanvas.columnGap << 1)) {
                                if (GameCanvas.mapOffsetX - 20 > 176 - (GameCanvas.columnGap << 1)) {
                                    GameCanvas.mapOffsetX -= 20;
                                }
                                else {
                                    GameCanvas.mapOffsetX = -((GameCanvas.columnGap << 1) - 176);
                                }
                            }
                            else {
                                // Stages are numbered cell * 5 + stage. For example, currentLevel
                                // 9 becomes 10, giving selectedArea 2 and selectedStage 0.
                                GameCanvas.selectedArea = ++GameCanvas.currentLevel / 5;
                                GameCanvas.selectedStage = GameCanvas.currentLevel % 5;
                                GameCanvas.nextPending = false;
                            }
                        }
                        break;
                    }
                    case 1:
                        if (!GameCanvas.fullscreen) {
                            // In mode 1, fire jumps straight to the cell's first stage and back
                            // returns to the cell list.
                            if (GameCanvas.playMode == 1) {
                                if (isKeyPressed(GameCanvas.keyFire)) {
                                    playSound(0, 9, false);
                                    GameCanvas.cursor.setAnimation(0, -1);
                                    GameCanvas.currentLevel = GameCanvas.selectedArea * 5;
                                    GameCanvas.nextScreen = 43;
                                    GameCanvas.loadSteps = GameCanvas.levelLoadSteps;
                                    enterState(4);
                                    break update;
                                }
                                if (isKeyPressed(19)) {
                                    GameCanvas.mapView = 0;
                                    break update;
                                }
                                break;
                            }
                            if (isKeyPressedOnce(16) && !GameCanvas.panelClosing) {
                                if (GameCanvas.playMode != 1 && GameCanvas.playMode != 0 && !GameCanvas.itemConfirmed) {
                                    if (!GameCanvas.cursorMoving) {
                                        playSound(0, 11, false);
                                    }
                                    GameCanvas.cursorCell = GameCanvas.selectedArea;
                                    GameCanvas.cursorMoving = true;
                                }
                            }
                            else if (isKeyPressed(19) && !GameCanvas.itemConfirmed) {
                                playSound(0, 10, false);
                                GameCanvas.unlockFrame = 0;
                                if (GameCanvas.cursorMoving) {
                                    GameCanvas.panelClosing = true;
                                    GameCanvas.cursorMoving = false;
                                }
                                else {
                                    GameCanvas.mapView = 0;
                                    // The cursor is kept in scrolled coordinates; paint subtracts
                                    // scrollX and scrollY again before drawing it.
                                    GameCanvas.cursorPosX = GameCanvas.areaPos[GameCanvas.selectedArea << 1] + GameCanvas.scrollX;
                                    GameCanvas.cursorPosY = GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1] + GameCanvas.scrollY;
                                }
                            }
                            else if (!GameCanvas.cursorMoving && isKeyPressed(GameCanvas.keyFire) && !GameCanvas.cursorEasing) {
                                GameCanvas.itemConfirmed = true;
                                clearKeyStates();
                                playSound(0, 9, false);
                            }
                            if (GameCanvas.itemConfirmed) {
                                --GameCanvas.confirmBlinkTimer;
                                if (GameCanvas.stageStates[GameCanvas.selectedArea * 5 + GameCanvas.selectedStage] != 0 && GameCanvas.confirmBlinkTimer <= 0) {
                                    GameCanvas.currentLevel = GameCanvas.selectedArea * 5 + GameCanvas.selectedStage;
                                    GameCanvas.mapView = 2;
                                }
                            }
                        }
                        break;
                    case 2: {
                        boolean confirmed = false;
                        if (GameCanvas.playMode == 0) {
                            if (isKeyPressed(GameCanvas.keyFire)) {
                                confirmed = true;
                                playSound(0, 9, false);
                            }
                            else if (isKeyPressed(19)) {
                                playSound(0, 10, false);
                                GameCanvas.mapView = 1;
                                GameCanvas.itemConfirmed = false;
                                GameCanvas.confirmBlinkTimer = 15;
                                clearKeyStates();
                                break update;
                            }
                        }
                        else {
                            confirmed = true;
                        }
                        if (confirmed) {
                            // Screen choice: 44 for stage 0 when tutorialDone is false outside
                            // modes 0 and 1. 43 in modes 0 and 1, or when both entry 7 of the row
                            // and totalMoney are not positive. Otherwise 42 or 41, picked by
                            // alternateHint.
                            if (GameCanvas.tutorialDone || GameCanvas.currentLevel != 0 || GameCanvas.playMode == 0 || GameCanvas.playMode == 1) {
                                if (GameCanvas.playMode == 0 || GameCanvas.playMode == 1 || (GameCanvas.slotData[GameCanvas.activeSlot][7] <= 0 && GameCanvas.totalMoney <= 0)) {
                                    GameCanvas.nextScreen = 43;
                                    GameCanvas.loadSteps = GameCanvas.levelLoadSteps;
                                }
                                else {
                                    if (!GameCanvas.alternateHint) {
                                        GameCanvas.nextScreen = 42;
                                        resetMenuState();
                                    }
                                    else {
                                        GameCanvas.nextScreen = 41;
                                        resetMenuState();
                                    }
                                    GameCanvas.loadSteps = GameCanvas.shopLoadSteps;
                                }
                            }
                            else {
                                GameCanvas.nextScreen = 44;
                                GameCanvas.loadSteps = GameCanvas.shopLoadSteps;
                            }
                            GameCanvas.unlockFrame = 0;
                            enterState(4);
                            GameCanvas.parentScreen = 13;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Entering the key combo unlocks every stage.
                final int pressed = findFirstPressed();
                if (!GameCanvas.cheatActive) {
                    // The XOR is zero only when the key equals the expected combo entry. A
                    // different key restarts the sequence. A result of -1 neither advances nor
                    // restarts it, so frames without a press are ignored.
                    if ((pressed ^ GameCanvas.comboSequence[GameCanvas.comboIndex]) == 0) {
                        if (++GameCanvas.comboIndex >= GameCanvas.comboSequence.length) {
                            // cheatActive is false here, so this sets it. This method never clears
                            // it again.
                            GameCanvas.cheatActive = !GameCanvas.cheatActive;
                            GameCanvas.comboIndex = 0;
                        }
                    }
                    else if (pressed != -1) {
                        GameCanvas.comboIndex = 0;
                    }
                }
                // While active, this runs every update. It writes 4 into every stage and into the
                // stored copy starting at index 322, so that row needs room for 322 +
                // stageStates.length entries.
                if (GameCanvas.cheatActive) {
                    int state = 0;
                    while (state < GameCanvas.stageStates.length) {
                        GameCanvas.stageStates[state] = (GameCanvas.slotData[GameCanvas.activeSlot][state + 322] = 4);
                        ++state;
                    }
                    GameCanvas.totalMoney = 80000;
                }
            }
        }
        // Breaking out of paint skips the panel, the titles and updatePanels for this frame.
        paint:
        if (phase == 2) {
            fillScreen(0);
            GameCanvas.sprites[169].drawFrame(GameCanvas.screenGraphics, 0, GameCanvas.mapOffsetX, 0, 0);
            if (GameCanvas.cheatActive) {
                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, "Cheat!", 400, 30, 17);
            }
            if (GameCanvas.introShowing) {
                clearSoftKeys();
                int cell = 0;
                while (cell < GameCanvas.levelCellCount) {
                    int gap = 0;
                    if (cell > 3) {
                        gap = GameCanvas.columnGap;
                    }
                    // Cells after index 3 sit columnGap further right, and every cell moves with
                    // mapOffsetX. For example, base x 100, columnGap 30 and mapOffsetX 0
                    // place cell 4 at x 130.
                    GameCanvas.areaPos[cell << 1] = GameCanvas.mapOffsetX + GameCanvas.areaBasePos[cell << 1] + gap;
                    GameCanvas.areaPos[(cell << 1) + 1] = GameCanvas.areaBasePos[(cell << 1) + 1];
                    ++cell;
                }
                GameCanvas.sprites[9].setPalette(0);
                GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 15, 0, 29, 0);
                final int textId = 186 + GameCanvas.introPage;
                Unit.label = getTableString(textId);
                Unit.infoGlyphs = GameCanvas.sprites[163].wrapText(Unit.label, 114, 999999);
                GameCanvas.sprites[163].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 59, 69, 0, 9999, 3);
                GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                drawBlinkingText(88, 195);
            }
            else {
                setSoftKeys(-1, 1, false);
                switch (GameCanvas.mapView) {
                    case 0:
                        // When moveCursor returns false, the rest of this paint, including the
                        // panel and updatePanels, is skipped.
                        if (moveCursor(-1)) {
                            int cell = 0;
                            while (cell < GameCanvas.levelCellCount) {
                                if (!isBonusArea(cell)) {
                                    int gap = 0;
                                    if (cell > 3) {
                                        gap = GameCanvas.columnGap;
                                    }
                                    GameCanvas.areaPos[cell << 1] = GameCanvas.mapOffsetX + GameCanvas.areaBasePos[cell << 1] + gap;
                                    GameCanvas.areaPos[(cell << 1) + 1] = GameCanvas.areaBasePos[(cell << 1) + 1];
                                    final int cellX = GameCanvas.areaPos[cell << 1];
                                    final int cellY = GameCanvas.areaPos[(cell << 1) + 1];
                                    if (GameCanvas.stageStates[cell * 5] == 0) {
                                        GameCanvas.sprites[9].setPalette(1);
                                    }
                                    else {
                                        GameCanvas.sprites[9].setPalette(0);
                                    }
                                    GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, cell + 7, cellX, cellY, 0);
                                    if (!GameCanvas.introShowing && GameCanvas.stageStates[cell * 5] != 0) {
                                        GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[cell]).toUpperCase(), cellX, cellY + 12, 3);
                                    }
                                    enableEffectAndInit(11, true);
                                    setEffectParam(11, 1, 100);
                                    if (GameCanvas.stageStates[cell * 5] != 0) {
                                        GameCanvas.sprites[14].drawFrame(GameCanvas.screenGraphics, (cell << 1) + (GameCanvas.doorOpen[cell] ? 1 : 0) + 14, GameCanvas.areaPos[cell << 1], GameCanvas.areaPos[(cell << 1) + 1], 0);
                                    }
                                    disableEffect(11);
                                }
                                ++cell;
                            }
                            break;
                        }
                        break paint;
                    case 1:
                        if (GameCanvas.playMode == 1) {
                            GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            // Entry 182 + selectedArea chooses between texts 101 and 102 and is
                            // shown formatted when nonzero; zero shows nothing.
                            final int textId = GameCanvas.slotData[GameCanvas.activeSlot][182 + GameCanvas.selectedArea] != 0 ? 101 : 102;
                            Unit.label = getTableString(textId);
                            Unit.infoGlyphs = GameCanvas.sprites[162].wrapText(Unit.label, 127, 999999);
                            GameCanvas.sprites[162].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                            final String money = (GameCanvas.slotData[GameCanvas.activeSlot][182 + GameCanvas.selectedArea] != 0) ? formatMoney(GameCanvas.slotData[GameCanvas.activeSlot][182 + GameCanvas.selectedArea]) : "";
                            GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, money, 88, 131, 3);
                            break paint;
                        }
                        if (moveCursor(1)) {
                            setFillColor(-2145246686);
                            fillPatternRect(GameCanvas.screenGraphics, 0, 0, 176, 205);
                            GameCanvas.sprites[9].setPalette(0);
                            GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, GameCanvas.selectedArea, GameCanvas.areaPos[GameCanvas.selectedArea << 1], GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1], 0);
                            int completed = 0;
                            int slot = 0;
                            while (slot < 5) {
                                if (GameCanvas.stageStates[GameCanvas.selectedArea * 5 + slot] >= 2) {
                                    ++completed;
                                }
                                ++slot;
                            }
                            int level;
                            // Until the unlock animation passes 22, the focus sits on the last
                            // completed stage, or on stage 4 once all five are done. For example,
                            // selectedArea 2 with three completed stages puts focus on stage
                            // position 2 and sets currentLevel to 12.
                            if (GameCanvas.unlockFrame <= 22) {
                                if (completed >= 5) {
                                    final int[] focusPos = itemPosition(4, 80, GameCanvas.areaPos[GameCanvas.selectedArea << 1], GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1]);
                                    GameCanvas.focusX = focusPos[0];
                                    GameCanvas.focusY = focusPos[1];
                                    level = GameCanvas.selectedArea * 5 + 5 - 1;
                                }
                                else {
                                    final int[] focusPos = itemPosition(completed - 1, 80, GameCanvas.areaPos[GameCanvas.selectedArea << 1], GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1]);
                                    GameCanvas.focusX = focusPos[0];
                                    GameCanvas.focusY = focusPos[1];
                                    level = ((completed != 0) ? (GameCanvas.selectedArea * 5 + completed - 1) : (GameCanvas.selectedArea * 5 + completed));
                                }
                                GameCanvas.currentLevel = level;
                            }
                            slot = 0;
                            while (slot < 5) {
                                if (GameCanvas.stageStates == null) {
                                    break paint;
                                }
                                int frame = 0;
                                final int[] slotPos = itemPosition(slot, 80, GameCanvas.areaPos[GameCanvas.selectedArea << 1], GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1]);
                                // State to frame: 0 gives 8, 1 gives 6, 2 gives 4, 3 gives 0 and 4
                                // gives 2. Adding 1 gives the blink variant.
                                switch (GameCanvas.stageStates[GameCanvas.selectedArea * 5 + slot]) {
                                    case 0:
                                        // Reads the stage before this one. It stays inside the
                                        // selected cell only while stage 0 of that cell is
                                        // nonzero, which the entry loop and the panel both check.
                                        // A locked stage 0 would instead read the previous cell's
                                        // last stage, or index -1 for cell 0.
                                        if (GameCanvas.stageStates[GameCanvas.selectedArea * 5 + slot - 1] >= 2) {
                                            final int[] prevPos = itemPosition(slot - 1, 80, GameCanvas.areaPos[GameCanvas.selectedArea << 1], GameCanvas.areaPos[(GameCanvas.selectedArea << 1) + 1]);
                                            GameCanvas.cursorPosX = prevPos[0] + GameCanvas.scrollX;
                                            GameCanvas.cursorPosY = prevPos[1] + GameCanvas.scrollY;
                                            ++GameCanvas.unlockFrame;
                                            // Unlock animation, driven by unlockFrame counting
                                            // paint frames. Values 0 to 9 hold frame 8. Values 10
                                            // to 21 step through frames 8 to 11, one every three
                                            // counts; for example, unlockFrame 16 gives 8 + 6 / 3 =
                                            // 10. At 22 the path is captured, and above 22 the
                                            // block walks to the new stage.
                                            if (GameCanvas.unlockFrame >= 10 && GameCanvas.unlockFrame < 22) {
                                                frame = 8 + (GameCanvas.unlockFrame - 10) / 3;
                                                break;
                                            }
                                            if (GameCanvas.unlockFrame == 22) {
                                                ++GameCanvas.currentLevel;
                                                frame = 12;
                                                // Start and distance are captured once, so each
                                                // later frame moves a fixed eighth of the original
                                                // distance, not of what is left. For example, focus
                                                // at x 40 and the new stage at x 80 move 5 px per
                                                // frame and arrive after eight frames.
                                                GameCanvas.targetPos = new int[2];
                                                GameCanvas.deltaPos = new int[2];
                                                GameCanvas.targetPos[0] = slotPos[0];
                                                GameCanvas.targetPos[1] = slotPos[1];
                                                GameCanvas.deltaPos[0] = slotPos[0] - GameCanvas.focusX;
                                                GameCanvas.deltaPos[1] = slotPos[1] - GameCanvas.focusY;
                                                break;
                                            }
                                            if (GameCanvas.unlockFrame > 22) {
                                                frame = 12;
                                                final int stepX = GameCanvas.deltaPos[0] / 8;
                                                final int stepY = GameCanvas.deltaPos[1] / 8;
                                                // X is clamped only against passing the target to
                                                // the right; Y is clamped in whichever direction
                                                // deltaPos[1] points. Arrival needs both coordinates
                                                // to land exactly on targetPos.
                                                GameCanvas.focusX = ((GameCanvas.focusX + stepX > GameCanvas.targetPos[0]) ? GameCanvas.targetPos[0] : (GameCanvas.focusX + stepX));
                                                if (GameCanvas.deltaPos[1] > 0) {
                                                    GameCanvas.focusY = ((GameCanvas.focusY + stepY > GameCanvas.targetPos[1]) ? GameCanvas.targetPos[1] : (GameCanvas.focusY + stepY));
                                                }
                                                else {
                                                    GameCanvas.focusY = ((GameCanvas.focusY + stepY < GameCanvas.targetPos[1]) ? GameCanvas.targetPos[1] : (GameCanvas.focusY + stepY));
                                                }
                                                GameCanvas.activeBlock.animator.setAnimation(6, -1);
                                                // On arrival the stage becomes state 1 and selectedStage
                                                // follows the new currentLevel. unlockFrame jumps to
                                                // 40, so the block above stops recomputing focus and
                                                // currentLevel.
                                                if (GameCanvas.focusX == GameCanvas.targetPos[0] && GameCanvas.focusY == GameCanvas.targetPos[1]) {
                                                    GameCanvas.selectedStage = ++GameCanvas.currentLevel % 5;
                                                    GameCanvas.deltaPos[0] = 0;
                                                    GameCanvas.deltaPos[1] = 0;
                                                    GameCanvas.unlockFrame = 40;
                                                    GameCanvas.activeBlock.animator.setAnimation(2, -1);
                                                    GameCanvas.stageStates[GameCanvas.selectedArea * 5 + slot] = 1;
                                                }
                                                break;
                                            }
                                            frame = 8;
                                            break;
                                        }
                                        frame = 8;
                                        break;
                                    case 1:
                                        frame = 6;
                                        // The stage in state 1 is the current one, so the block
                                        // rests on it.
                                        GameCanvas.currentLevel = GameCanvas.selectedArea * 5 + slot;
                                        GameCanvas.focusX = slotPos[0];
                                        GameCanvas.focusY = slotPos[1];
                                        break;
                                    case 2:
                                        frame = 4;
                                        break;
                                    case 3:
                                        frame = 0;
                                        break;
                                    case 4:
                                        frame = 2;
                                        break;
                                    default:
                                        break;
                                }
                                if (GameCanvas.selectedStage == slot && GameCanvas.itemConfirmed) {
                                    // The chosen stage alternates with the next frame every two
                                    // updates of confirmBlinkTimer.
                                    frame = ((GameCanvas.confirmBlinkTimer / 2 % 2 == 0) ? frame : (frame + 1));
                                }
                                // Stage numbers are shown from 1 and only on stages that are not
                                // locked.
                                GameCanvas.sprites[10].drawFrame(GameCanvas.screenGraphics, frame, slotPos[0], slotPos[1], 0);
                                if (GameCanvas.stageStates[GameCanvas.selectedArea * 5 + slot] != 0) {
                                    GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, "" + (slot + 1), slotPos[0], slotPos[1], 3);
                                }
                                ++slot;
                            }
                            GameCanvas.sprites[14].drawFrame(GameCanvas.screenGraphics, (GameCanvas.selectedArea << 1) + (GameCanvas.doorOpen[GameCanvas.selectedArea] ? 1 : 0), 88, 123, 0);
                            if (GameCanvas.mapPointer != null) {
                                // The cursor is stored in scrolled coordinates and converted back
                                // to screen coordinates here.
                                GameCanvas.mapPointer.animator.setPosition(GameCanvas.cursorPosX - GameCanvas.scrollX, GameCanvas.cursorPosY - GameCanvas.scrollY);
                                GameCanvas.mapPointer.animator.update(GameCanvas.frameDelta);
                                GameCanvas.mapPointer.animator.draw();
                            }
                            if (GameCanvas.activeBlock != null) {
                                // Set when a cell is entered from the map. selectedStage is synced
                                // once, after this paint has worked out currentLevel.
                                if (GameCanvas.cellChanged) {
                                    GameCanvas.selectedStage = (GameCanvas.currentLevel % 5);
                                    GameCanvas.cellChanged = false;
                                }
                                GameCanvas.activeBlock.animator.setPosition(GameCanvas.focusX, GameCanvas.focusY);
                                GameCanvas.activeBlock.animator.update(GameCanvas.frameDelta);
                                GameCanvas.activeBlock.animator.draw();
                            }
                            break;
                        }
                        break paint;
                    case 2:
                        if (GameCanvas.playMode == 0) {
                            GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            final int textId = GameCanvas.slotData[GameCanvas.activeSlot][42 + GameCanvas.currentLevel] != 0 ? 101 : 102;
                            Unit.label = getTableString(textId);
                            Unit.infoGlyphs = GameCanvas.sprites[162].wrapText(Unit.label, 127, 999999);
                            GameCanvas.sprites[162].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                            final String money = (GameCanvas.slotData[GameCanvas.activeSlot][42 + GameCanvas.currentLevel] != 0) ? formatMoney(GameCanvas.slotData[GameCanvas.activeSlot][42 + GameCanvas.currentLevel]) : "";
                            GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, money, 88, 131, 3);
                            break paint;
                        }
                        // Soft keys are hidden while sub-state 2 starts the stage.
                        setSoftKeys(-1, -1, false);
                        break;
                    default:
                        break;
                }
                if (GameCanvas.mapView == 0 || GameCanvas.mapView == 1) {
                    if (!GameCanvas.cursorMoving && !GameCanvas.panelClosing) {
                        // Bit 0x200 of the millisecond clock flips every 512 ms, so the hint shows
                        // for 512 ms and hides for 512 ms.
                        if (GameCanvas.playMode != 1 && GameCanvas.playMode != 0 && !GameCanvas.fullscreen && (System.currentTimeMillis() & 0x200L) != 0x0L) {
                            GameCanvas.sprites[163].drawOutlinedString(GameCanvas.screenGraphics, getTableString(251), 88, 182, 3);
                        }
                    }
                    else {
                        GameCanvas.sprites[12].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.achievementPanelX, 0, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 0, GameCanvas.achievementPanelX + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 1, GameCanvas.achievementPanelX + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.achievementPanelX + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 3, GameCanvas.achievementPanelX + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 4, GameCanvas.achievementPanelX + 88, 102, 0);
                        GameCanvas.sprites[163].setPalette(3);
                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(103), GameCanvas.achievementPanelX + 88, 7, 3);
                        GameCanvas.sprites[163].setPalette(0);
                        final String[] progress = new String[4];
                        progress[0] = "" + GameCanvas.blinkTimer + "/" + 25;
                        progress[1] = "" + GameCanvas.expertLevelCount + "/" + 25;
                        progress[2] = "" + GameCanvas.doorOpenCount + "/" + 5;
                        progress[3] = "" + GameCanvas.achievementCount + "/" + 5;
                        // Spacing is restored afterwards so later text on sprites[163] keeps its
                        // own spacing.
                        final int spacing = GameCanvas.sprites[163].getCharSpacing();
                        GameCanvas.sprites[163].setCharSpacing(8);
                        int row = 0;
                        // Rows are 32 px apart. Row 0 pairs labels 105 and 108 with progress[0]
                        // and progress[3]; row 1 pairs 106 and 107 with progress[1] and
                        // progress[2].
                        while (row < 2) {
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(row + 105), GameCanvas.achievementPanelX + 62, 70 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, progress[row], GameCanvas.achievementPanelX + 61, 90 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(108 - row), GameCanvas.achievementPanelX + 62 + 77, 70 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, progress[3 - row], GameCanvas.achievementPanelX + 61 + 77, 90 + (row << 5), 17);
                            ++row;
                        }
                        GameCanvas.sprites[163].setCharSpacing(spacing);
                        int offset = 0;
                        // Runs once, for the cell under the cursor.
                        while (offset <= 0) {
                            final int cell = offset + GameCanvas.cursorCell;
                            final int cellX = GameCanvas.achievementPanelX + 90;
                            final int cellY = 64;
                            if (GameCanvas.stageStates[cell * 5] == 0) {
                                GameCanvas.sprites[9].setPalette(1);
                            }
                            else {
                                GameCanvas.sprites[9].setPalette(0);
                            }
                            GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, cell + 7, cellX, cellY, 0);
                            if (!GameCanvas.introShowing && GameCanvas.stageStates[cell * 5] != 0) {
                                GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 11, cellX + 22, cellY + 12 - 56, 0);
                                GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[cell]).toUpperCase(), cellX + 52, cellY + 12 - 43, 3);
                            }
                            ++offset;
                        }
                        if (this.panelArrow == null) {
                            this.panelArrow = new Sprite2(GameCanvas.sprites[11], 88, 54);
                        }
                        // The selection arrow appears only once the panel is fully open: at y 54
                        // for row 0 and y 161 for row 1.
                        if (GameCanvas.achievementPanelX == 176 - GameCanvas.panelWidth) {
                            if (GameCanvas.cursorRow == 0) {
                                this.panelArrow.setAnimation(0, -1);
                                this.panelArrow.setPosition(88, 54);
                                this.panelArrow.draw();
                            }
                            else {
                                this.panelArrow.setAnimation(1, -1);
                                this.panelArrow.setPosition(88, 161);
                                this.panelArrow.draw();
                            }
                            this.panelArrow.update(GameCanvas.frameDelta);
                        }
                        GameCanvas.sprites[163].setPalette(3);
                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(104), GameCanvas.achievementPanelX + 88, 138, 3);
                        int achievement = 0;
                        while (achievement < 5) {
                            final int iconWidth = GameCanvas.sprites[13].getFrameWidth(achievement << 1);
                            if (GameCanvas.achievementHighlighted[achievement]) {
                                // Icons are 29 px apart from achievementPanelX + 27. The highlight is
                                // centred on the icon and as wide as its frame.
                                final int highlightX = GameCanvas.achievementPanelX + 27 + achievement * 29;
                                setFillColor(-2136342528);
                                fillPatternRect(GameCanvas.screenGraphics, highlightX - iconWidth / 2, 147, iconWidth, 27);
                            }
                            final int iconX = GameCanvas.achievementPanelX + 27 + achievement * 29;
                            GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics, (achievement << 1) + (GameCanvas.achievementFlags[achievement] ? 1 : 0), iconX, 173, 0);
                            if (GameCanvas.achievementHighlighted[achievement] && GameCanvas.cursorRow == 1) {
                                GameCanvas.sprites[163].setPalette(3);
                                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 109), GameCanvas.achievementPanelX + 18, 173, 0);
                                // Depends on getLastWidth reporting the title just drawn, so the
                                // progress text follows directly after it.
                                final int titleWidth = Sprite.getLastWidth();
                                GameCanvas.sprites[163].setPalette(2);
                                // The targets shown match the thresholds used for achievementFlags
                                // on entry.
                                switch (achievement) {
                                    case 0:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.blinkTimer + "/" + 25, GameCanvas.achievementPanelX + 18 + titleWidth, 173, 0);
                                        break;
                                    case 1:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.purchaseCount + "/" + 64, GameCanvas.achievementPanelX + 18 + titleWidth, 173, 0);
                                        break;
                                    case 2:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.totalServed + "/" + 500, GameCanvas.achievementPanelX + 18 + titleWidth, 173, 0);
                                        break;
                                    case 3:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.expertLevelCount + "/" + 25, GameCanvas.achievementPanelX + 18 + titleWidth, 173, 0);
                                        break;
                                    case 4:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.topLevelCount + "/" + 25, GameCanvas.achievementPanelX + 18 + titleWidth, 173, 0);
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.sprites[163].setPalette(0);
                                // Measured first so getLastWidth holds the description width for
                                // the test and the wrap point below.
                                GameCanvas.sprites[163].measure(getTableString(achievement + 114));
                                // Descriptions wider than the box scroll as a ticker.
                                if (Sprite.getLastWidth() > 140) {
                                    // The clip is saved and restored so the 140 px box does not
                                    // cut off later drawing.
                                    saveClip();
                                    setClipRect(GameCanvas.achievementPanelX + 18, 185, 140, 20);
                                    GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 114), GameCanvas.achievementPanelX + 18 - GameCanvas.marqueeOffset, 185, 0);
                                    // One pixel per frame. Once the text has fully passed the left
                                    // edge it restarts at -140, which puts it just beyond the
                                    // right edge of the box.
                                    if (++GameCanvas.marqueeOffset >= Sprite.getLastWidth()) {
                                        GameCanvas.marqueeOffset = -140;
                                    }
                                    restoreClip();
                                }
                                else {
                                    GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 114), GameCanvas.achievementPanelX + 18, 185, 0);
                                }
                            }
                            ++achievement;
                        }
                        if (GameCanvas.cursorRow == 0 && GameCanvas.stageStates[GameCanvas.cursorCell * 5] != 0) {
                            GameCanvas.sprites[163].setPalette(0);
                            if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
                                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(282), 88, 185, 3);
                            }
                        }
                    }
                }
                if (GameCanvas.mapView == 1 && !GameCanvas.cursorMoving) {
                    GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[GameCanvas.selectedArea]).toUpperCase(), 88, 14, 3);
                }
                // While fullscreen, every frame forces sub-state 0 and resets the selection. The
                // overlay itself waits until moveStep is at most 0, and a pending next clears
                // fullscreen.
                if (GameCanvas.fullscreen) {
                    if (GameCanvas.moveStep <= 0) {
                        setFillColor(-2145246686);
                        fillPatternRect(GameCanvas.screenGraphics, 0, 0, 176, 205);
                        GameCanvas.sprites[6].getFrameWidth(0);
                        final int frameHeight = GameCanvas.sprites[6].getFrameHeight(0);
                        GameCanvas.sprites[6].drawFrame(GameCanvas.screenGraphics, 0, 88, (frameHeight >> 1) + 15, 0);
                        GameCanvas.sprites[6].drawFrame(GameCanvas.screenGraphics, 1, 88, 15, 0);
                        // Text for the group just reached. For example, currentLevel 9 gives 179 +
                        // 2 = 181.
                        final int textId = 179 + (GameCanvas.currentLevel + 1) / 5;
                        GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(179), 88, 15, 3);
                        Unit.label = getTableString(textId);
                        Unit.infoGlyphs = GameCanvas.sprites[163].wrapText(Unit.label, 124, 999999);
                        GameCanvas.sprites[163].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 88, 15 + (frameHeight >> 1) - 7, 0, 9999, 3);
                        GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 0, 88, 122, 0);
                        if (GameCanvas.nextPending) {
                            GameCanvas.fullscreen = false;
                        }
                        drawBlinkingText(88, 195);
                    }
                    GameCanvas.mapView = 0;
                    clearSoftKeys();
                }
                this.updatePanels();
            }
        }
        if (phase == 3) {
            if (GameCanvas.mapPointer != null) {
                if (GameCanvas.mapPointer.animator != null) {
                    GameCanvas.mapPointer.animator = null;
                }
                // Dropping mapPointer here makes the next entry build a fresh one.
                GameCanvas.mapPointer = null;
            }
            if (this.panelArrow != null) {
                this.panelArrow = null;
            }
            if (GameCanvas.activeBlock != null) {
                // activeBlock always gets its animation when it is created, so release has an
                // object to act on.
                GameCanvas.activeBlock.animator.release();
                GameCanvas.activeBlock = null;
            }
        }
    }
    static final int DRAG_RESET = -1000;
    static int menuScroll;
    static boolean loadPending;
    static int loadState;
    private static long inputStartTime;
    static int[] params;
    static int[][] grid;
    static int[] sizes;
    private static short[] shortData;
    private static int[] colorTargets;
    private static String title;
    public static int currentSlot;
    private static byte[] archiveData;
    private static Image bgImage;
    static boolean stateChanged;
    private static boolean started;
    private static boolean exiting;
    private static boolean[] effectFlags;
    private static boolean[] soundFlags;
    /** width and height of frame 13 of sprite 22; -1 until measured. */
    private static int bubbleWidth;
    private static int bubbleHeight;
    private static int moveStep;
    private static int moveVelX;
    private static int moveVelY;
    private static int pressX;          // press position (sentinel -1000)
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int releaseX;
    private static int releaseY;
    static boolean pressed;
    static boolean released;
    private static int[] choiceOrder;
    private static int dialTarget;
    private static int dialIndex;
    private static int sliderMax;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static int resultTimer;
    private static int miniGameType;
    static int puzzlePalette;
    private static boolean successSoundPlayed;
    private static boolean arrowUsed;
    private static int hintBlinkTimer;
    private static boolean resultShown;
    private static boolean failVibrated;
    private static int variant;
    private static int correctIndex;
    private static int chosenIndex;
    private static int choicesSlideOffset;
    private static int chosenCardRise;
    private static boolean listPositioned;
    private static int sliderTarget;
    private static int sliderValue;
    private static int panelOffset;
    private static boolean lastStepCorrect;
    private static boolean listAchieved;
    private static boolean sliderAchieved;

    private static void updateScore(int score) {
        // save best score per level
        stageStates[currentLevel] = stageStates[currentLevel] <= score ? score : stageStates[currentLevel];
        // Row 3 of saveData holds the highest score reached across all slots, so it only ever
        // grows. Level scores start at column 322.
        slotData[activeSlot][322 + currentLevel] = stageStates[currentLevel];
        if (stageStates[currentLevel] > slotData[3][322 + currentLevel]) {
            slotData[3][322 + currentLevel] = stageStates[currentLevel];
        }

        // Levels 4, 9, 14 and so on end an area. For currentLevel at most 34, the else branch only
        // sees levels whose next level is in the same area, so currentLevel + 1 stays within 34
        // there.
        if ((currentLevel + 1) % 5 == 0) {
            if (currentLevel < 34) {
                // unlock new area(s) and adjust level
                if (stageStates[currentLevel + 1] == 0) {
                    fullscreen = true;
                    // unlock consecutive areas
                    while (isBonusArea(currentLevel / 5 + 1) && currentLevel < 34) {
                        currentLevel += 5;
                    }
                    // finished
                    if (currentLevel >= 34) {
                        currentLevel = 34;
                        fullscreen = false;
                    }
                }
                unlockFrame = 48;

                // unlock next level
                if (currentLevel < 34) {
                    // A best score of 1 marks a level as unlocked but not yet scored; a higher
                    // stored score is kept.
                    stageStates[currentLevel + 1] = (stageStates[currentLevel + 1] <= 1) ? 1
                            : stageStates[currentLevel + 1];
                    // save new unlocked level
                    slotData[activeSlot][322 + currentLevel + 1] = stageStates[currentLevel + 1];
                    if (stageStates[currentLevel + 1] > slotData[3][322 + currentLevel + 1]) {
                        slotData[3][322 + currentLevel + 1] = stageStates[currentLevel + 1];
                    }
                }
            }
        }
        else {
            if (stageStates[currentLevel + 1] == 0) {
                unlockFrame = 0;
                // unlock next level
                slotData[activeSlot][322 + currentLevel + 1] = 1;
                if (slotData[3][322 + currentLevel + 1] <= 0) {
                    slotData[3][322 + currentLevel + 1] = 1;
                    saveSlot(3);
                }
            }
            else if (stageStates[currentLevel + 1] > 0) {
                unlockFrame = 48;
            }
        }
        // save best score of all
        saveSlot(activeSlot);
        saveSlot(3);
    }

    /**
     * Loads the level cell positions from the level archive.
     */
    private static void loadLevels() {
        openArchive("/8");
        levelCellCount = 0;

        int count;
        byte[] data;
        if ((data = decodeResource(0)) != null) {
            int pos = 0;
            while (pos < data.length) {
                // Each record is a run of little-endian 16-bit words. Word 4 (bytes 8 and 9 of the
                // record) holds the record's extra length, so a record spans that value plus 5
                // words. Example: word 4 = 7 gives 12 words, 24 bytes. A truncated archive throws
                // ArrayIndexOutOfBoundsException here or in the copy loop below.
                count = ((data[pos + 8 + 1] & 0xFF) << 8) | (data[pos + 8] & 0xFF);
                count += 5;
                int record[] = new int[count];
                for (int i = 0; i < count; i++) {
                    record[i] = ((data[pos + 1] & 0xFF) << 8) | (data[pos] & 0xFF);
                    pos += 2;
                }
                switch (record[0]) {
                    case 22:
                        levelCellCount++;
                        for (int i = 0; i < record.length; i += 1) {
                            // A type-22 record places cell record[8], with X from word 2 and Y
                            // from word 3 moved down 29 pixels. areaBasePos keeps X,Y pairs, so
                            // it needs room for twice the highest cell index plus two.
                            areaBasePos[record[8] << 1] = record[2];
                            areaBasePos[(record[8] << 1) + 1] = record[3] + 29;
                        }
                        break;
                }
            }
        }
        closeArchive();

        if (cursorSprite != null) {
            // Loading ends by resetting the controller when one exists and by clearing loadState
            // and loadPending, so code polling those sees the load as done.
            cursorSprite.setAnimation(0, -1);
        }

        loadState = -1;
        loadPending = false;
    }

    /**
     * get a coordinate array for sub-menu sprites placed around a centre point.
     *
     * @param index sprite's index in the sub-menu
     * @param column not used
     * @param x the sub-menu centre's X coor
     * @param y the sub-menu centre's Y coor
     * @return a int Array: {X,Y}
     */
    private static int[] itemPosition(int index, int column, int x, int y) {
        // Indexes 0 to 4 lie on an arc that is symmetric about x and dips below the centre; any
        // other index yields {0, 0}.
        int[] is = new int[2];
        switch (index) {
            case 0:
                is[0] = x - 59;
                is[1] = y - 4;
                return is;
            case 1:
                is[0] = x - 44;
                is[1] = y + 28;
                return is;
            case 2:
                is[0] = x;
                is[1] = y + 36;
                return is;
            case 3:
                is[0] = x + 44;
                is[1] = y + 28;
                return is;
            case 4:
                is[0] = x + 59;
                is[1] = y - 4;
                return is;
        }
        return is;
    }

    /**
     * Moves the selected cell one step towards (direction 1) or away from
     * (direction -1) the centre point (88, 123) and draws it.
     *
     * @param direction +1 or -1
     * @return true when the animation has finished
     */
    private static boolean moveCursor(int direction) {
        int x;
        int y;
        int sx;
        int sy;
        // Velocities are 8.8 fixed point, so step * vel >> 8 is the pixel offset after that many
        // steps. Example: a cell at x 28 has moveVelX 1536, and at step 5 it is drawn at
        // 28 + 30 = 58.
        x = areaPos[selectedArea << 1] + ((moveStep * moveVelX) >> 8);
        y = areaPos[(selectedArea << 1) + 1] + ((moveStep * moveVelY) >> 8);
        if (direction == 1) {
            // Clamping at the centre keeps rounding from carrying the cell past (88, 123) on the
            // way in.
            sx = (moveVelX > 0) ? ((x > 88) ? 88 : x) : ((x < 88) ? 88 : x);
            sy = (moveVelY > 0) ? ((y > 123) ? 123 : y) : ((y < 123) ? 123 : y);
        } else {
            // On the way back areaPos already holds the centre, so the position is measured
            // backwards from it with the same velocity. computeVelocity must not run between the
            // two directions.
            sx = areaPos[selectedArea << 1] - (((10 - moveStep) * moveVelX) >> 8);
            sy = areaPos[(selectedArea << 1) + 1]
                    - (((10 - moveStep) * moveVelY) >> 8);
        }

        // Width grows from 40 at step 0 to 90 at step 10.
        int width = 40 + moveStep * 5;
        // Effect 11 is on only for this draw, and every exit path turns it off again.
        enableEffectAndInit(11, true);
        setEffectParam(11, 1, width);
        sprites[9].setPalette(0);

        // draw move motion
        if (direction == 1) {
            if (moveStep >= 10) {
                // snap to the centre
                areaPos[selectedArea << 1] = 88;
                areaPos[(selectedArea << 1) + 1] = 123;
                disableEffect(11);
                return true;
            }
            sprites[9].drawFrame(screenGraphics, selectedArea, sx, sy, 0);
            moveStep++;
        }
        // reverse
        else if (direction == -1) {
            if (moveStep <= 0) {
                disableEffect(11);
                return true;
            }
            sprites[9].drawFrame(screenGraphics, selectedArea, sx, sy, 0);
            moveStep--;
        }
        disableEffect(11);
        return false;
    }

    /**
     * Computes the per-step velocity (8.8 fixed point) that brings the selected
     * cell to the centre point (88, 123) in 10 steps.
     */
    private static void computeVelocity() {
        int dx;
        int dy;

        dx = 88 - areaPos[selectedArea << 1];
        dy = 123 - areaPos[(selectedArea << 1) + 1];
        // Division by 10 truncates toward zero; the snap at step 10 in moveCursor still lands the
        // cell exactly on the centre.
        moveVelX = (dx << 8) / 10;
        moveVelY = (dy << 8) / 10;
    }

    // whether the given area is one of the bonus areas
    private static boolean isBonusArea(int area) {
        boolean found = false;
        for (int i = 0; i < Updatable.BONUS_AREAS.length; i += 1) {
            if (area == Updatable.BONUS_AREAS[i]) {

                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only commands 0, 1, 2, 4 and 5 do anything. For command 1, a pressed key with no listed
     * mapping leaves id 0, which is still passed to Hud.activate; state 6 is entered only when
     * activation succeeds.
     */
    private static void handleCommand(int cmd) {
        if (cmd == 0) {
            // clear the selection
            setSoftKeys(-1, -1, false);
        }
        if (cmd == 1) {
            int hudKey = 0;
            switch (findFirstPressed()) {
                case 1:
                case 8:
                    hudKey = 21;
                    break;
                case 2:
                case 14:
                    hudKey = 32;
                    break;
                case 3:
                case 10:
                    hudKey = 23;
                    break;
                case 4:
                case 12:
                    hudKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    hudKey = 25;
                    break;
                case 19:
                    hudKey = 26;
                    break;
            }
            if (Hud.activate(hudKey)) enterState(6);
        }
        if (cmd == 2) {
            Hud.draw(screenGraphics);
        }
        if (cmd == 4) {
            Hud.setVisible(false);
        }
        if (cmd == 5) {
            Hud.setVisible(true);
        }
    }

    /**
     * Each pointer event leaves exactly one of pressed, dragged and released set, so polling code
     * only sees the latest kind of event.
     */
    protected final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
        pressed = true;
        dragged = false;
        released = false;
        Hud.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
        pressed = false;
        dragged = true;
        released = false;
        Hud.pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        pressed = false;
        dragged = false;
        released = true;
        Hud.pointerReleased(x, y);
    }

    public static void resetPointer() {
        // -1000 lies outside any screen area, so hit tests fail after a reset until a new event
        // arrives.
        pressX = DRAG_RESET;
        pressY = DRAG_RESET;
        dragX = DRAG_RESET;
        dragY = DRAG_RESET;
        releaseX = DRAG_RESET;
        releaseY = DRAG_RESET;
        pressed = false;
        dragged = false;
        released = false;
    }

    /**
     * Whether a press lies inside the given area; consumes the press if so.
     */
    public static boolean wasPressedIn(int x, int y, int w, int h) {
        // Edges are exclusive: with x 10 and w 20, only pressX 11 to 29 hits. A hit clears
        // pressed, so one press triggers only one control.
        if (pressed && x < pressX && y < pressY && pressX < x + w && pressY < y + h) {
            pressed = false;
            return true;
        }
        return false;
    }

    private static boolean isDraggedIn(int x, int y, int w, int h) {
        // Unlike wasPressedIn, this does not consume the drag, so one drag can match several areas
        // in the same frame.
        if (dragged && x < dragX && y < dragY && dragX < x + w && dragY < y + h) {
            return true;
        }
        return false;
    }

    public static boolean isPressed() {
        return pressed;
    }

    public static boolean isDragged() {
        return dragged;
    }

    /**
     * Resets the release-occurred flag and returns its previous value.
     *
     * @return true if a pointer release was registered since the last consume.
     */
    private static boolean consumeRelease() {
        if (released) {
            released = false;
            return true;
        }
        return false;
    }

    /**
     * rectangle is {left, top, right, bottom}, with all edges inclusive.
     */
    static boolean inRect(int hitX, int hitY, int[] rectangle) {
        if (hitX < rectangle[0]) {
            return false;
        }
        if (hitX > rectangle[2]) {
            return false;
        }
        if (hitY < rectangle[1]) {
            return false;
        }
        if (hitY > rectangle[3]) {
            return false;
        }
        return true;
    }

    /**
     * Both arrays are {left, top, right, bottom}; rectangles that only share an edge count as
     * overlapping.
     */
    static boolean rectsOverlap(int[] firstRect, int[] secondRect) {
        if (firstRect[0] > secondRect[2]) {
            return false;
        }
        if (firstRect[2] < secondRect[0]) {
            return false;
        }
        if (firstRect[1] > secondRect[3]) {
            return false;
        }
        if (firstRect[3] < secondRect[1]) {
            return false;
        }
        return true;
    }

    /** @return press X (-1000 after a reset). */
    static int getPressX() {
        return pressX;
    }

    /** @return press Y (-1000 after a reset). */
    static int getPressY() {
        return pressY;
    }

    /** @return release X (-1000 after a reset). */
    static int getReleaseX() {
        return releaseX;
    }

    /** @return release Y (-1000 after a reset). */
    static int getReleaseY() {
        return releaseY;
    }

    /** @return drag X (-1000 after a reset). */
    static int getDragX() {
        return dragX;
    }

    /** @return drag Y (-1000 after a reset). */
    static int getDragY() {
        return dragY;
    }

    /**
     * Switches the mode. Mode 1 moves each present actor back to its first slot, and sounds armed
     * by mode 9 play once on entering mode 6 or 8. Pointer input is always cleared at the end, so
     * the event that caused the switch is not seen again by the new mode.
     */
    static void applyState(int newMode) {
        mode = newMode;
        Unit.activePowerUp = -1;

        if (mode == 1) {
            if (Unit.workerUnit != null) {
                int[] is = Unit.findWaypoint(Unit.workerRoute[0]);
                Unit.workerUnit.setPosition(is[0], is[1]);
                Unit.workerUnit.onAction(2);
                // hasKey and refreshRequested are set only when the main actor exists.
                hasKey = true;
                refreshRequested = true;
            }
            if (Unit.first != null) {
                int[] is = Unit.findWaypoint(Unit.firstHelperRoute[0]);
                Unit.first.setPosition(is[0], is[1]);
                Unit.first.onAction(2);
            }
            if (Unit.current != null) {
                int[] is = Unit.findWaypoint(Unit.secondHelperRoute[0]);
                Unit.current.setPosition(is[0], is[1]);
                Unit.current.onAction(2);
            }
            if (Unit.thirdHelper != null) {
                int[] is = Unit.findWaypoint(Unit.thirdHelperRoute[0]);
                Unit.thirdHelper.setPosition(is[0], is[1]);
                Unit.thirdHelper.onAction(2);
            }
            if (Unit.fourthHelper != null) {
                int[] is = Unit.findWaypoint(Unit.fourthHelperRoute[0]);
                Unit.fourthHelper.setPosition(is[0], is[1]);
                Unit.fourthHelper.onAction(2);
            }
            firstFrame = true;
            menuScroll = 0;
            menuIndex = 0;

            // no selection
            sprites[24] = null;
        }

        if (mode == 6 && resumeRequested) {
            resumeRequested = false;
            playSound(0, 19, false);
        }

        if (mode == 8 && refreshRequested) {
            refreshRequested = false;
            playSound(0, 8, false);
        }

        // Mode 9 arms both sounds; each plays once, the next time mode 6 or mode 8 is entered.
        if (mode == 9) {
            resumeRequested = true;
            refreshRequested = true;
        }

        // A story stage's intro opens on the card of what is new there, closed with fire: the
        // customer type whose first spawnTable row is this stage (entries 0-16, slots 12/13 and
        // 14/15 as pairs), or on an area's first stage the area's card (17 + area, sprite 44).
        if (mode == 3 && playMode != 0 && playMode != 1) {
            infoIndex = -1;
            for (int idx = 0; idx < spawnTable.length / 4; idx++) {
                int slot = spawnTable[(idx << 2) + 1];
                int first = 0;
                while (spawnTable[(first << 2) + 1] != slot) {
                    first++;
                }
                if (first == idx && spawnTable[idx << 2] == currentLevel) {
                    infoIndex = slot < 12 ? slot : slot < 16 ? 12 + (slot - 12) / 2 : slot - 2;
                }
            }
            if (currentLevel % 5 == 0) {
                infoIndex = 17 + currentLevel / 5;
            }
            overlayClosable = infoIndex != -1;
        }

        resetPointer();
    }

    /**
     * initiate states
     */
    static void startMiniGame(int gameType) {
        miniGameType = gameType;
        switch (gameType) {
            case 9:
                sliderMax = 4;
                sequenceProgress = -1;
                lastStepCorrect = true;
                for (int i = 0; i < 4; i++) {
                    sequenceDirections[i] = randomRange(0, 2);
                    sequenceMarkerFrames[i] = 0;
                }

                break;
            case 8:
                sliderMax = 5;
                // random target value
                sliderTarget = randomRange(0, 5);
                sliderValue = -1;
                panelOffset = 0;
                break;
            case 7:
                sliderMax = 5;
                // random parameters
                correctIndex = randomRange(0, 5);
                chosenIndex = -1;
                listPositioned = false;
                // The correct answer always carries value 0.
                choiceOutcomes[correctIndex] = 0;
                int hasValueOne = 0;
                int hasValueTwo = 0;
                // repeat until the other answers hold both a 1 and a 2
                while (true) {
                    for (int i = 0; i < 5; i++) {
                        if (i != correctIndex) {
                            int value = randomRange(1, 3);
                            choiceOutcomes[i] = value;
                            if (value == 1) hasValueOne = 1;
                            else if (value == 2) hasValueTwo = 1;
                        }
                    }

                    if (hasValueOne != 0 && hasValueTwo != 0) {
                        break;
                    }
                    // regenerate a new set
                    hasValueOne = 0;
                    hasValueTwo = 0;
                }
                break;
            case 6:
                // Requires Unit.workerUnit.next to be set. choiceOrder and the picks are rebuilt only
                // for body type 0 and otherwise keep their earlier values.
                if (Unit.workerUnit.next.lockState == 0) {
                    sliderMax = 6;
                    int choiceCount = 6;
                    choiceOrder = new int[6];
                    int rotation = randomRange(0, choiceCount);
                    dialTarget = randomRange(0, choiceCount);
                    dialIndex = randomRange(0, choiceCount);
                    // Redraws until the two picks differ.
                    while (dialIndex == dialTarget) {
                        dialIndex = randomRange(0, choiceCount);
                    }
                    // rotated order of the choices
                    for (int i = 0; i < choiceCount; i++) {
                        // Adding choiceCount before the modulo keeps the result non-negative, since
                        // Java's % keeps the sign of the dividend. Example: rotation 2 gives {4, 5, 0,
                        // 1, 2, 3}.
                        choiceOrder[i] = (i - rotation + choiceCount) % choiceCount;
                    }
                }
                if (screenId == 44) {
                    variant = 1;
                } else variant = 0;
                break;
            default:
                break;
        }

        inputStartTime = 0L;
        miniGameActive = true;
        resultTimer = -1;
        resultShown = false;
        downPressed = false;
        upPressed = false;
        rightPressed = false;
        leftPressed = false;
        actionButtonState[1] = false;
        actionButtonState[0] = false;
        resetPointer();

        // The focused actor is put back at its home position with no destination or velocity and
        // then released, so nothing carries over into the new stage.
        if (Unit.heldUnit != null) {
            // stop it
            Unit.heldUnit.dragging = false;
            Unit.heldUnit.dragActive = false;
            // reset offset
            Unit.heldUnit.posX = Unit.heldUnit.lastX;
            Unit.heldUnit.posY = Unit.heldUnit.lastY;
            Unit.heldUnit.drawLayer = Unit.heldUnit.baseDrawLayer;
            Unit.heldUnit.previewAnimation = -1;
            Unit.heldUnit.previewY = -1;
            Unit.heldUnit.previewX = -1;
            Unit.heldUnit.attackRange = 0;
            Unit.heldUnit.pairOffsetX = 0;
            if (Unit.heldUnit.target != null) {
                Unit.heldUnit.applyModeAnimation(false, -1);
            }
            Unit.heldUnit = null;
        }
        animPhase = 0;
        successSoundPlayed = false;
        arrowUsed = false;
        hintBlinkTimer = 0;
        failVibrated = false;
        // The bubble frame is measured only once, so sprites[22] must be loaded by the first call.
        if (bubbleWidth == -1 || bubbleHeight == -1) {
            bubbleWidth = sprites[22].getFrameWidth(13);
            bubbleHeight = sprites[22].getFrameHeight(13);
        }
    }

    /**
     * Draws the answer-picking stage. With playing true the choices slide in; with false they slide
     * out, the chosen card rises and the header reacts to the chosen answer's value.
     */
    private static void drawStageSlide(boolean playing) {
        int textId = 12;

        int expression = 1;
        if (listPositioned) {
            expression = choiceOutcomes[chosenIndex];
            Unit.workerUnit.next.wishResult = expression;
        }
        sprites[22].drawFrame(screenGraphics, 5, 88 - choicesSlideOffset - 22, 102, 0);
        // selection bubbles arranged on the right
        for (int i = 0; i < 5; i++) {
            int x = 152 - choicesSlideOffset;
            int y = 61 + i * 25;
            // skip selected
            if (!listPositioned || i != chosenIndex) {
                sprites[40].drawFrame(screenGraphics, i + 6, x, y, 0);
            }
        }

        if (playing) {
            // choicesSlideOffset moves between 0 and 100 in steps of 14, and chosenCardRise between 0
            // and 25 in steps of 4; both are clamped at the ends.
            if ((choicesSlideOffset -= 14) < 0) choicesSlideOffset = 0;

            chosenCardRise = 0;
        } else {
            if ((choicesSlideOffset += 14) > 100) choicesSlideOffset = 100;

            if ((chosenCardRise += 4) > 25) chosenCardRise = 25;

            if (expression == 0) textId = 13;
            else if (expression == 1) textId = 11;
            else if (expression == 2) textId = 8;
        }
        // frame for header
        sprites[22].drawFrame(screenGraphics, 19, 1, 25, 0);

        // The arrows show only once the list has fully slid in.
        if (choicesSlideOffset == 0) {
            sprites[42].drawFrame(screenGraphics, 12, 133, 26, 0);
            sprites[42].drawFrame(screenGraphics, 14, 133, 182, 0);
        }
        // left frame
        sprites[22].drawFrame(screenGraphics, 1, 3, 24, 0);

        // boxKind must be at least 201, since boxKind - 201 indexes Tables.spriteForType.
        int spriteIndex = Tables.spriteForType[Unit.workerUnit.next.boxKind - 201];
        sprites[spriteIndex].setPalette(puzzlePalette);
        sprites[spriteIndex].drawFrame(screenGraphics, expression, 63, 167, 0);

        sprites[40].drawFrame(screenGraphics, 0, 99, 62, 0);
        sprites[40].drawFrame(screenGraphics, 1 + correctIndex, 102, 62, 0);
        sprites[162].drawString(screenGraphics, getText(textId), 66, 33, 3);
        if (listPositioned) {
            int cardX = choicePos[0] - choicesSlideOffset;
            if (playing) {
                int clipX;
                // clip away the header while the card slides
                setClipRect(clipX = sprites[22].getFrameWidth(19), 0, 176 - clipX, 205);
                sprites[40].drawFrame(screenGraphics, 6 + chosenIndex + 5, cardX, choicePos[1] - chosenCardRise, 0);
                // Later draws expect the full 176 by 205 screen clip back.
                setClipRect(0, 0, 176, 205);
            } else {
                sprites[40].drawFrame(screenGraphics, 6 + chosenIndex + 5, choicePos[0], choicePos[1] - chosenCardRise, 0);
            }
        }
        // The rising figure is clipped to a 29 by 64 window.
        setClipRect(91, 100, 29, 64);

        int firstFigureFrame = ((0xe2dc & (1 << (Unit.workerUnit.next.boxKind - 201))) == 0) ? 1 : 0;
        if (Unit.workerUnit.next.boxKind - 201 <= 1) {
            sprites[41].setPalette(puzzlePalette);
        } else {
            sprites[41].setPalette(0);
        }

        // hintTable holds three palettes per sprite row, so puzzlePalette must stay in 0 to 2 to
        // remain in its row. Example: a sprite two past spriteForType[0] with puzzlePalette 1 uses
        // entry 7.
        int hintRow = spriteIndex - Tables.spriteForType[0];
        sprites[41].setPalette(hintTable[hintRow * 3 + puzzlePalette]);
        sprites[41].drawFrame(screenGraphics, firstFigureFrame != 0 ? 0 : 1, 104, 145 - chosenCardRise, 0);

        setClipRect(0, 0, 176, 205);

        // frame for bubble
        sprites[22].drawFrame(screenGraphics, 4, 66, 102, 0);

        if (animPhase != 1) drawBlinkingText(66, 168);

        if (!listAchieved) showMessage(-1, 348);
    }

    /**
     * Draws the guessing panel. With playing true it shows the guess and target cards; with false it
     * slides the panel out 14 pixels per frame down to -97 and shows the main actor's reaction.
     */
    private static void drawChoicePanel(boolean playing) {
        int textId = 15;

        sprites[22].drawFrame(screenGraphics, 5, 88 + panelOffset - 22, 102, 0);
        // more up: skip at the last value
        if (sliderValue < sliderMax - 1) {
            int frame;
            // Until the hint is dismissed, the up arrow blinks for the first 40 frames, switching
            // frame every 10; after that it follows upPressed.
            if (!arrowUsed && hintBlinkTimer < 40) {
                frame = ((hintBlinkTimer % 20) < 10) ? 12 : 13;
                hintBlinkTimer++;
            } else {
                frame = !upPressed ? 12 : 13;
            }

            sprites[42].drawFrame(screenGraphics, frame, 131 + panelOffset, 81, 0);
            sprites[42].setPalette(0);
        }
        // more down: skip at the first value
        if (sliderValue > 0) {
            int frame = !downPressed ? 14 : 15;
            sprites[42].drawFrame(screenGraphics, frame, 131 + panelOffset, 127, 0);
            sprites[42].setPalette(0);
        }
        // frame for header
        sprites[22].drawFrame(screenGraphics, 19, 1, 25, 0);
        // left frame
        sprites[22].drawFrame(screenGraphics, 1, 3, 24, 0);
        // text (header)
        if (sliderValue != -1) {
            // A sliderValue of -1 (no guess yet) never reaches here, so the default header stays.
            if (sliderValue > sliderTarget) textId = 18;
            else if (sliderValue < sliderTarget) textId = 17;
            else textId = 19;
        }

        sprites[162].drawString(screenGraphics, getText(textId), 66, 33, 3);

        if (playing) {
            // Frame 6 stands for no guess; guesses 0 to 4 use frames 7 to 11.
            int guessCard = (sliderValue == -1) ? 6 : 7 + sliderValue;
            sprites[42].drawFrame(screenGraphics, guessCard, 18, 158, 0);
            sprites[42].drawFrame(screenGraphics, 1 + sliderTarget, 18, 158, 0);
            // The marker rises 8 pixels per target step, so target 3 draws it at y 80.
            sprites[42].drawFrame(screenGraphics, 0, 58, 104 - (sliderTarget << 3), 0);
        } else {
            if ((panelOffset -= 14) < -97) {
                panelOffset = -97;
            }
        }

        // Any mismatch, including no guess at all, gives expression 2.
        int resultExpression = (sliderValue == sliderTarget) ? 0 : 2;

        Unit.workerUnit.next.wishResult = resultExpression;
        if (!playing) {
            int spriteIndex = Tables.spriteForType[Unit.workerUnit.next.boxKind - 201];
            sprites[spriteIndex].setPalette(puzzlePalette);
            sprites[spriteIndex].drawFrame(screenGraphics, resultExpression, 71, 174, 0);
        }

        sprites[22].drawFrame(screenGraphics, 4, 66, 102, 0);

        if (playing && (sliderValue != -1)) drawBlinkingText(66, 168);

        if (!sliderAchieved && !arrowUsed)
            showMessage(-1, 349);
    }

    static int                  levelIndex;
    private static SoundPlayer soundManager;
    static int                  pressedKeys;
    static boolean[]            keyFlags;
    private static Unit[]       scenes;
    private static int[]        closeButtonRect;
    private static int          fadeAlpha;
    private static int[]        frameTable;
    private static boolean      loopEnabled;
    private static int[]        zoneTable;
    private static int[]        bonusTable;
    private static int[]        hitTable;
    private static boolean      assetsLoaded;
    private static boolean      overlayClosable;
    private static boolean      infoClosable;
    private static boolean[]    closeButtonState;
    private static boolean      closeButtonReady;
    private static boolean      quitRequested;
    public static boolean       isPaused;
    private static boolean[]    keysHeld;
    private static boolean[]    keysReleased;
    private static boolean      infoReady;
    private static boolean      inputBlocked;
    private static Unit         activeScene;
    static boolean              pointerGesture;
    static boolean              pointerPending;
    private static int          gestureCooldown;
    private static int          failFrame;
    private static boolean      stepEntered;
    private static boolean      sequenceAchieved;
    private static boolean      inPaint;
    private long                frameStartMillis;
    private static long         lastTickMillis;
    private static Hashtable    defaultKeyMap;
    private static Hashtable    keyMap;
    private static boolean      keysConfigured;

    // Draws the sequence puzzle: the instruction text, the step markers and, while active, the arrows.
    private static void drawSequencePuzzle(boolean active) {
        // Text 21 while active, 22 once every step matches, 8 otherwise.
        int textId = 21;
        if (!active) {
            if (sequenceProgress == sequenceDirections.length) {
                textId = 22;
            } else {
                textId = 8;
            }
        }
        // Outcome codes read by drawPuzzleResult: 2 means no step entered (progress 0 or the
        // untouched -1), 1 means partly done, 0 means every step matched.
        int outcome = 2;
        if (sequenceProgress > 0) {
            outcome = 1;
            if (sequenceProgress == sequenceDirections.length) {
                outcome = 0;
            }
        }
        Unit.workerUnit.next.wishResult = outcome;
        sprites[22].drawFrame(screenGraphics, 19, 23, 25, 0);
        // The table index is kind - 201, so kind must be at least 201.
        int typeSprite = Tables.spriteForType[Unit.workerUnit.next.boxKind - 201];
        sprites[typeSprite].setPalette(puzzlePalette);
        sprites[typeSprite].drawFrame(screenGraphics, outcome, 88, 166, 0);
        sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
        int frameWidth;
        int textWidth = (frameWidth = sprites[22].getFrameWidth(1)) - 15;
        Unit.label = getText(textId);
        Unit.infoGlyphs = sprites[162].wrapText(Unit.label, textWidth, 999999);
        // The font style is restored after the wrapped draw, so later text is unaffected.
        int style = sprites[162].getPalette();
        sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 32, 0, 9999, 3);
        sprites[162].setPalette(style);
        sprites[22].drawFrame(screenGraphics, 4, 88, 102, 0);
        sprites[43].drawFrame(screenGraphics, 12, 88, 53, 0);
        // Markers sit 20 px apart from x 56. Direction 0 uses frames 0–3 and other directions 4–7.
        // Done steps show frame 3 with frame 13 on top.
        for (int step = 0; step < sequenceDirections.length; step++) {
            int frame = sequenceMarkerFrames[step];
            if (step < sequenceProgress) {
                frame = 3;
            }
            int offset = sequenceDirections[step] == 0 ? 0 : 4;
            sprites[43].drawFrame(screenGraphics, offset + frame, 56 + step * 20, 55, 0);
            if (step < sequenceProgress) {
                sprites[43].drawFrame(screenGraphics, 13, 56 + step * 20, 55, 0);
            }
        }
        if (active) {
            int leftFrame;
            int rightFrame;
            // Arrows blink until the player has used them once
            if (!arrowUsed && hintBlinkTimer < 40) {
                // A 20-call cycle of 10 lit and 10 unlit. The cap at 40 gives two blinks.
                leftFrame = hintBlinkTimer % 20 < 10 ? 8 : 9;
                rightFrame = hintBlinkTimer % 20 < 10 ? 10 : 11;
                hintBlinkTimer++;
            } else {
                leftFrame = !leftPressed ? 8 : 9;
                rightFrame = !rightPressed ? 10 : 11;
            }
            sprites[43].drawFrame(screenGraphics, leftFrame, 46, 102, 0);
            sprites[43].drawFrame(screenGraphics, rightFrame, 130, 102, 0);
            if (!lastStepCorrect && sequenceProgress < sequenceDirections.length) {
                int right = sequenceDirections[sequenceProgress] == 0 ? 1 : 0;
                sprites[43].drawFrame(screenGraphics, 14, right != 0 ? 130 : 46, 102, 0);
            }
        }
        // The confirm arrow appears only after the first step has been entered.
        if (active && sequenceProgress != -1) {
            drawBlinkingText(88, 168);
        }
        // The hint stays until the sequence has been confirmed once or an arrow used.
        if (!sequenceAchieved && !arrowUsed) {
            showMessage(-1, 350);
        }
    }

    // Draws the result of a finished puzzle: sparkles on success, the fail animation otherwise.
    private static void drawPuzzleResult(int successSound) {
        // Only outcome 0 shows sparkles. The success sound plays once per result, guarded by
        // successSoundPlayed.
        if (Unit.workerUnit.next.wishResult == 0) {
            if (!successSoundPlayed) {
                playSound(0, successSound, false);
                successSoundPlayed = true;
            }
            if (sparkleBurst) {
                // One sparkle is added per call until there are 8, and each lives 8 calls.
                if (sparkleCount < 8) {
                    sparkleLife[sparkleCount] = 8;
                    sparkleCount++;
                }
                int aliveMask = 0;
                for (int index = 0; index < 8; index++) {
                    if (sparkleLife[index] != 0) {
                        // Degrees become 256 steps per turn: 90° gives 64. The trig result is
                        // shifted right by 8, so the radius is 50 px.
                        int angle = (sparkleAngles[index] << 8) / 360;
                        // Mini-games 7 and 8 draw the ring 19 px to the left.
                        int x = 88 + (50 * cosine(angle) >> 8) + (miniGameType != 7 && miniGameType != 8 ? 0 : -19);
                        int y = 102 + (50 * sine(angle) >> 8);
                        // The offset shrinks as life runs out: life 8 gives 15 px and life 1 gives
                        // 1 px.
                        int rise = sparkleLife[index] * 15 / 8;
                        sprites[38].drawFrame(screenGraphics, 0, x, y + rise, 0);
                        sparkleLife[index]--;
                        if (sparkleLife[index] != 0) {
                            // One bit per living sparkle. When no bit remains, the burst ends.
                            aliveMask |= 1 << index;
                        }
                    }
                }
                if (aliveMask == 0) {
                    sparkleBurst = false;
                }
            }
            if (sparkleCount == 8) {
                // resultTimer drops to 0 once 29 - resultTimer reaches 13. The value 3 set on
                // confirm gives 26, so it resets at once.
                int remaining = 29 - resultTimer;
                int alpha;
                if ((alpha = 255 - remaining * 20) <= 0) {
                    resultTimer = 0;
                }
                sprites[38].drawFrame(screenGraphics, 17, 88, 145, 0);
                return;
            }
        } else if (Unit.workerUnit.next.wishResult != 1 && Unit.workerUnit.next.wishResult == 2) {
            // failFrame advances each call but is drawn only while below the animation's frame
            // count.
            if (resultTimer < 29) {
                int frameCount = sprites[38].getAnimationLength(0);
                if (failFrame < frameCount) {
                    int remaining = 29 - resultTimer;
                    int alpha;
                    if ((alpha = 255 - remaining * 20) <= 0) {
                        resultTimer = 0;
                    }
                    sprites[38].drawAnimFrame(screenGraphics, 0, failFrame, 88, 145, 0);
                }
                failFrame++;
            }
            // The fail vibration fires once per result.
            if (!failVibrated) {
                vibrateIfEnabled(200);
                failVibrated = true;
            }
        }
    }

    // Allocates the close button's press/release pair and its x, y, width, height rect, and
    // places the results screen's row icons (frame, x, y) and badge (x, y).
    private static void initDefaults() {
        closeButtonState = new boolean[2];
        closeButtonRect = new int[4];
        starPosA = new int[] { 0, 19, 87 };
        starPosB = new int[] { 1, 19, 100 };
        badgePos = new int[] { 25, 26 };
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        loopState = -1;
        inPaint = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initDefaults();
        keyMap = new Hashtable();
        // Number keys, '#', '*' and the soft keys
        (defaultKeyMap = new Hashtable()).put(new Integer(48), new Integer(6));
        defaultKeyMap.put(new Integer(49), new Integer(7));
        defaultKeyMap.put(new Integer(50), new Integer(1));
        defaultKeyMap.put(new Integer(51), new Integer(9));
        defaultKeyMap.put(new Integer(52), new Integer(3));
        defaultKeyMap.put(new Integer(53), new Integer(5));
        defaultKeyMap.put(new Integer(54), new Integer(4));
        defaultKeyMap.put(new Integer(55), new Integer(13));
        defaultKeyMap.put(new Integer(56), new Integer(2));
        defaultKeyMap.put(new Integer(57), new Integer(15));
        defaultKeyMap.put(new Integer(35), new Integer(17));
        defaultKeyMap.put(new Integer(42), new Integer(16));
        defaultKeyMap.put(new Integer(-6), new Integer(18));
        defaultKeyMap.put(new Integer(-7), new Integer(19));
        // Directional keys and select
        keyMap.put(new Integer(-5), new Integer(5));
        keyMap.put(new Integer(-1), new Integer(1));
        keyMap.put(new Integer(-2), new Integer(2));
        keyMap.put(new Integer(-3), new Integer(3));
        keyMap.put(new Integer(-4), new Integer(4));
        lastTickMillis = System.currentTimeMillis();
        frameStartMillis = lastTickMillis;
        chunkCount = 0;
        (effectParams = new int[13][])[8] = new int[6];
        initEffect(8);
        effectParams[10] = new int[2];
        initEffect(10);
        effectParams[11] = new int[3];
        initEffect(11);
        logoX = 0;
        keysConfigured = true;
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        // isPressed makes the first frame run the entry message for screen 1.
        screenId = 1;
        nextState = -1;
        restoreScreen = false;
        isPressed = true;
        fadeAlpha = 0;
        elapsedTime = 0;
        // This replaces the field's initial -1.
        frameDelayOverride = 0;
    }

    /**
     * Per-frame step, in this order: pointer gestures, mini-game input, the close button, screen
     * switching, the menu, volume saving, the dialog drawing, then the countdowns.
     */
    private void updateFrame() {
        // Screen 49 skips gesture handling entirely, and gestureCooldown is not counted down there.
        if (screenId != 49) {
            // While gestureCooldown runs, no new gesture is read and gestureKey keeps its last value.
            if (gestureCooldown > 0) {
                gestureCooldown--;
            } else {
                gestureKey = -1;
                pointerGesture = false;
                // Turn a finished pointer drag into a key action
                if (consumeRelease()) {
                    pointerGesture = true;
                    // releaseX and releaseY hold the release point here and are compared with
                    // the press point.
                    int deltaX = releaseX - pressX;
                    int deltaY;
                    int action;
                    // The larger axis decides the direction, and ties go horizontal. A drag of (5,
                    // -20) gives up (1).
                    if (Math.abs(deltaY = releaseY - pressY) > Math.abs(deltaX)) {
                        action = deltaY > 0 ? 2 : 1;
                    } else {
                        action = deltaX > 0 ? 4 : 3;
                    }
                    int absX = Math.abs(deltaX);
                    int absY = Math.abs(deltaY);
                    // Movement within 8 px on both axes counts as a tap, which is select (5).
                    if (absX <= 8 && absY <= 8) {
                        action = 5;
                    }
                    // Releases at y 165 or below become soft keys: x up to 176 gives 18, anything
                    // right of 176 gives 19.
                    if (releaseX <= 176) {
                        if (releaseY >= 165) {
                            action = 18;
                        }
                    } else if (releaseX >= 0 && releaseY >= 165) {
                        action = 19;
                    }
                    gestureKey = action;
                }
                // pointerPending is only set here, never cleared.
                if (pressed) {
                    pointerPending = true;
                }
            }
        }
        // Mini-game input runs only in play (inPlay, set by screens 42 to 44), in phase 0 (animPhase),
        // outside screens 10 and 11, without overlay 8 and while not paused.
        if (miniGameActive && (inPlay && animPhase == 0 && screenId != 10 && screenId != 11
                && mode != 8 && !isPaused)) {
            // 0 marks that no start time has been taken yet, so the first eligible frame sets it.
            if (inputStartTime == 0L) {
                inputStartTime = System.currentTimeMillis();
            }
            switch (miniGameType) {
                case 6:
                    if (Unit.workerUnit.next.lockState == 0) {
                        if (isKeyPressed(keyFire) && isIdleExpired()) {
                            actionButtonState[0] = true;
                        } else if (dragged) {
                            actionButtonState[0] = isDraggedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            actionButtonState[1] = true;
                            actionButtonState[0] = false;
                        }
                        // The dial resolves on the press itself, while the slider and sequence
                        // wait for the release. outcome 0 means a match and 2 a miss.
                        if (actionButtonState[0]) {
                            resultTimer = 3;
                            playSound(0, 9, false);
                            if (dialIndex == dialTarget) {
                                Unit.workerUnit.next.wishResult = 0;
                                playSound(0, 24, false);
                            } else {
                                Unit.workerUnit.next.wishResult = 2;
                                playSound(0, 28, false);
                            }
                            actionButtonState[1] = false;
                            resultShown = true;
                        }
                        rightPressed = false;
                        leftPressed = false;
                        if (isKeyPressed(keyLeft) && !inputBlocked) {
                            leftPressed = true;
                            arrowUsed = true;
                            playSound(0, 20, false);
                        }
                        if (leftPressed) {
                            // Adding 6 before the modulo keeps the index non-negative: 0 - 1 + 6
                            // gives 5.
                            dialIndex = (dialIndex - 1 + 6) % 6;
                            // Left wins. The break stops right from also moving the dial in the
                            // same frame.
                            break;
                        }
                        if (isKeyPressed(keyDown) && !inputBlocked) {
                            rightPressed = true;
                            arrowUsed = true;
                            playSound(0, 20, false);
                        }
                        if (rightPressed) {
                            dialIndex = (dialIndex + 1 + 6) % 6;
                        }
                    }
                    break;
                case 7:
                    if (!listPositioned) {
                        if (chosenIndex < 0) {
                            chosenIndex = 0;
                        }
                        listPositioned = true;
                        // Rows 1–4 are indented and row 0 is not. Each row is 25 px lower, so row
                        // 2 sits at y 111. The break makes new input wait one frame.
                        choicePos[0] = 152 - (chosenIndex == 0 ? 0 : choicesSlideOffset);
                        choicePos[1] = 61 + 25 * chosenIndex;
                        itemY[0] = choicePos[0];
                        itemY[1] = choicePos[1];
                        break;
                    }
                    if (isKeyPressed(keyFire) && isIdleExpired()) {
                        actionButtonState[0] = true;
                        choicePos[0] = 104;
                        choicePos[1] = 145 - chosenCardRise + 10;
                        playSound(0, 23, false);
                        if (!listAchieved) {
                            // Slot 358 is set and saved on the first confirm only.
                            slotData[activeSlot][358] = 1;
                            listAchieved = true;
                            saveSlot(activeSlot);
                        }
                    }
                    if (isKeyPressed(actionKeyNext) && isIdleExpired()) {
                        // Five rows, 0–4, wrapping both ways. Down is checked before up and
                        // breaks, so down wins.
                        if (chosenIndex < 4) {
                            chosenIndex++;
                        } else {
                            chosenIndex = 0;
                        }
                        listPositioned = false;
                        break;
                    }
                    if (isKeyPressed(actionKeyOk) && isIdleExpired()) {
                        if (chosenIndex > 0) {
                            chosenIndex--;
                        } else {
                            chosenIndex = 4;
                        }
                        listPositioned = false;
                    }
                    break;
                case 8:
                    downPressed = false;
                    upPressed = false;
                    if (isKeyPressed(actionKeyOk) && isIdleExpired()) {
                        upPressed = true;
                        arrowUsed = true;
                        playSound(0, 21, false);
                    }
                    if (upPressed) {
                        // The slider stays within 0 to sliderMax - 1. From the untouched -1, up
                        // gives 0.
                        if (++sliderValue >= sliderMax) {
                            sliderValue = sliderMax - 1;
                        }
                        break;
                    }
                    // While sliderValue is still -1, down and confirm are both ignored, so the
                    // first move must be up.
                    if (isKeyPressed(actionKeyNext) && isIdleExpired() && sliderValue != -1) {
                        downPressed = true;
                        arrowUsed = true;
                        playSound(0, 21, false);
                    }
                    if (downPressed) {
                        if (--sliderValue < 0) {
                            sliderValue = 0;
                        }
                        break;
                    }
                    if (sliderValue != -1) {
                        if (isKeyPressed(keyFire) && isIdleExpired()) {
                            actionButtonState[0] = true;
                        } else if (dragged) {
                            actionButtonState[0] = isDraggedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            actionButtonState[1] = true;
                            actionButtonState[0] = false;
                        }
                        if (actionButtonState[1]) {
                            resultTimer = 3;
                            if (sliderValue == sliderTarget) {
                                playSound(0, 26, false);
                            } else {
                                playSound(0, 28, false);
                            }
                            // Slot 359 is recorded on the first confirm, whether or not the value
                            // matched.
                            if (!sliderAchieved) {
                                slotData[activeSlot][359] = 1;
                                sliderAchieved = true;
                                saveSlot(activeSlot);
                            }
                            actionButtonState[1] = false;
                            resultShown = true;
                        }
                    }
                    break;
                case 9:
                    if (isKeyPressed(keyLeft) && isIdleExpired()) {
                        leftPressed = true;
                        arrowUsed = true;
                    } else if (isKeyPressed(keyDown) && isIdleExpired()) {
                        rightPressed = true;
                        arrowUsed = true;
                    } else if (sequenceProgress != -1) {
                        if (isKeyPressed(keyDown) && isIdleExpired()) {
                            actionButtonState[0] = true;
                        } else if (dragged) {
                            actionButtonState[0] = isDraggedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            actionButtonState[1] = true;
                            actionButtonState[0] = false;
                        }
                    }
                    if (leftPressed) {
                        dialIndex = (dialIndex - 1 + 6) % 6;
                        stepEntered = true;
                        playSound(0, 22, false);
                    } else if (rightPressed) {
                        dialIndex = (dialIndex + 1 + 6) % 6;
                        stepEntered = true;
                        playSound(0, 22, false);
                    } else if (actionButtonState[1]) {
                        resultTimer = 3;
                        if (sequenceProgress == sequenceDirections.length) {
                            playSound(0, 27, false);
                        } else {
                            playSound(0, 28, false);
                        }
                        // Slot 360 is recorded on the first confirm, whether or not the sequence
                        // was complete.
                        if (!sequenceAchieved) {
                            slotData[activeSlot][360] = 1;
                            sequenceAchieved = true;
                            saveSlot(activeSlot);
                        }
                        actionButtonState[1] = false;
                        resultShown = true;
                    }
                    if (stepEntered) {
                        // The first step entered turns the untouched -1 into progress 0.
                        if (sequenceProgress == -1) {
                            sequenceProgress = 0;
                        }
                        // Left enters 0 and right enters 1.
                        int direction = leftPressed ? 0 : 1;
                        // The length check stops indexing past the end. Once complete, any further
                        // step counts as wrong and progress stays put.
                        if (sequenceProgress < sequenceDirections.length && direction == sequenceDirections[sequenceProgress]) {
                            sequenceProgress++;
                            lastStepCorrect = true;
                        } else {
                            playSound(0, 28, false);
                            lastStepCorrect = false;
                        }
                        stepEntered = false;
                    }
                    // Arrow flags last one frame in this mini-game.
                    rightPressed = false;
                    leftPressed = false;
                    break;
                default:
                    break;
            }
        }
        // Close button of overlays and info screens
        if ((overlayClosable && mode == 3 || infoClosable && (screenId == 41 || screenId == 42))
                && (screenId != 41 && screenId != 42 || infoReady)
                && (screenId != 10 && screenId != 39 && screenId != 40 && screenId != 8 && screenId != 45)) {
            // The pointer is reset once when the close button first becomes active, so an earlier
            // touch cannot press it.
            if (!closeButtonReady) {
                resetPointer();
                closeButtonReady = true;
            }
            if (isKeyPressed(keyFire) && isIdleExpired()) {
                closeButtonState[0] = true;
            } else if (dragged) {
                // If the rect is x, y, width, height, the hit area grows 10 px left, 11 right, 5
                // up and 6 down.
                closeButtonState[0] = isDraggedIn(closeButtonRect[0] - 10, closeButtonRect[1] - 5,
                        closeButtonRect[2] + 21, closeButtonRect[3] + 11);
            }
            if (isKeyReleased(keyFire) && isIdleExpired()) {
                closeButtonState[1] = true;
                closeButtonState[0] = false;
            }
            // A release closes the overlay when overlay 3 is up; otherwise it closes info screens
            // 41 and 42.
            if (closeButtonState[1]) {
                if (mode == 3) {
                    overlayClosable = false;
                } else if (screenId == 41 || screenId == 42) {
                    infoClosable = false;
                }
                playSound(0, 9, false);
                closeButtonState[1] = false;
                resetPointer();
                closeButtonReady = false;
            }
            // A frame that produced a pointer gesture leaves no press or release pending on the
            // button.
            if (pointerGesture) {
                closeButtonState[1] = false;
                closeButtonState[0] = false;
            }
        }
        // Order matters here. Message 3 runs while screenId still holds the old screen, then the
        // switch happens, and isPressed makes the entry message 0 run further down in this same
        // frame.
        if (restoreScreen) {
            handleMessage(3);
            restoreScreen = false;
            isPressed = true;
            screenId = nextState;
            nextState = -1;
            resetPointer();
        }
        // Counters restart before the entry message, so the new screen counts from zero.
        if (isPressed) {
            isPressed = false;
            fadeAlpha = 0;
            elapsedTime = 0;
            handleMessage(0);
        }
        if (isMenuReady) {
            // A pointer gesture overrides any key pressed in the same frame.
            int action = findFirstPressed();
            if (gestureKey != -1) {
                action = gestureKey;
            }
            // Up and down (1, 2) and actions 8 and 14 toggle between the two rows. From choice 2
            // this gives (2 + 1) % 2 = 1. The toggle is ignored while confirming or once action 3
            // is pending.
            if (gamePart == 1 && !ending && pendingAction != 3 && (action == 2 || action == 14 || action == 1 || action == 8)) {
                playSound(0, 11, false);
                choice = (choice + 1) % 2;
                dialogOpen = true;
            }
            if (action == 18 || action == 5 || action == 11) {
                playSound(0, 9, false);
                ending = true;
            }
            // Confirm after the button has blinked for a while
            if (ending && --blinkTimer <= 0) {
                pendingAction = 3;
                exitRequested = true;
                ending = false;
                blinkTimer = 15;
            }
            // A soft key 19 while connected exits at once with choice 2, which hides the cursor.
            if (gamePart == 1 && connected && action == 19 && !ending && pendingAction != 3) {
                playSound(0, 10, false);
                exitRequested = true;
                pendingAction = 3;
                choice = 2;
            }
            if (exitRequested && (choice == 0 || choice == 2) && (screenId == 10 || screenId == 6)) {
                setSoftKeys(0, -1, false);
            }
            // updateFade may clear isMenuReady. When it does, key states are cleared before
            // message 1, so the keys that closed the menu never reach the scene.
            updateFade(true);
            if (!isMenuReady) {
                clearKeyStates();
                handleMessage(1);
            }
        } else {
            handleMessage(1);
        }
        fadeAlpha++;
        elapsedTime += frameDelta;
        SoundPlayer.update();
        // Store the volume whenever the player has changed it
        if (screenId >= 5) {
            try {
                Controllable controllable;
                if ((controllable = SoundPlayer.getPlayer(0)) != null) {
                    int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                    if (storedVolume != level) {
                        // Clamped to 0–100, the VolumeControl level range, before it is stored in
                        // one byte. Byte 1 holds vibration and byte 2 holds hints.
                        if (level > 100) {
                            level = 100;
                        } else if (level < 0) {
                            level = 0;
                        }
                        settingsRecord[0] = (byte) level;
                        settingsRecord[1] = (byte) (isHintOn ? 1 : 0);
                        settingsRecord[2] = (byte) (linkNotOpened ? 1 : 0);
                        RecordStore store;
                        // The store is opened only to count its records and is closed again at
                        // once; loadSettings and saveSettings do the actual work.
                        int numRecords = (store = RecordStore.openRecordStore("SallyStudio2", true)).getNumRecords();
                        store.closeRecordStore();
                        // storedVolume -1 means nothing has been synced yet. If records already
                        // exist, the stored settings are loaded instead of being overwritten by
                        // the player's current level.
                        if (numRecords > 0 && storedVolume == -1) {
                            loadSettings();
                        } else {
                            saveSettings();
                        }
                        storedVolume = settingsRecord[0];
                    }
                }
            } catch (Exception e1) {}
        }
        // While dialogHold runs, the whole draw step is skipped.
        if (dialogHold > 0) {
            dialogHold--;
        } else {
            if (isMenuReady) {
                handleMessage(2);
                boolean alternateText = inPlay;
                // The clip grows from the centre as fadeTime rises: fadeTime 150 gives
                // revealWidth 88 and x (176 - 88) >> 1 = 44, and 300 gives the full 176 px. The
                // shift binds after the subtraction.
                int revealWidth = 176 * fadeTime / 300;
                setClipRect(176 - revealWidth >> 1, 0, revealWidth, 205);
                int boxHeight = dialogTextHeight;
                // textMode 1 (the in-game texts) forces the alternate texts 299 and 300 in place of
                // 4 and 5.
                if (textMode == 1) {
                    alternateText = true;
                }
                if (gamePart == 0) {
                    if (sprites[167] != null) {
                        sprites[167].drawFrame(screenGraphics, 7, 88, 102, 0);
                    }
                    if (screenId == 3) {
                        int topFrameHeight = sprites[167].getFrameHeight(5);
                        sprites[167].drawFrame(screenGraphics, 5, 88, topFrameHeight >> 1, 0);
                    }
                    sprites[162].drawString(screenGraphics, dialogText, 88, 122, 3);
                } else if (gamePart == 1) {
                    // The two-choice box is 108 px taller than the plain message.
                    boxHeight += 108;
                    if (sprites[167] != null) {
                        sprites[167].drawFrame(screenGraphics, 7, 88, 102, 0);
                    }
                    if (screenId == 3) {
                        int topFrameHeight = sprites[167].getFrameHeight(5);
                        sprites[167].drawFrame(screenGraphics, 5, 88, topFrameHeight >> 1, 0);
                    }
                    // Box height and dialogTextHeight cancel out apart from rounding. dialogTextHeight 20
                    // gives 122 - 64 + 10 = 68, and dialogTextHeight 0 gives 122 - 54 + 0 = 68.
                    int textY = 122 - (boxHeight >> 1) + (dialogTextHeight >> 1);
                    sprites[163].setPalette(0);
                    sprites[163].drawString(screenGraphics, dialogText, 88, textY, 3);
                    // The first row sits dialogTextHeight / 2 + 20 below the text. The second row is
                    // 30 px further down.
                    int rowY = textY + ((dialogTextHeight >> 1) + 30 - 10);
                    Sprite font = sprites[162];
                    // Text 4 is measured only to get a line height for the cursor. The same height
                    // is used when the alternate texts 299 and 300 are shown.
                    font.measure(getText(4));
                    int textHeight = Sprite.getLastHeight();
                    if (choice != 2) {
                        // choice 1 puts the cursor beside the first row and choice 0 puts it 30 px
                        // lower. choice 2 shows no cursor.
                        sprites[167].drawFrame(screenGraphics, 8, 21, rowY - 2 - (textHeight >> 1) + (choice == 1 ? 0 : 30), 0);
                    }
                    sprites[162].setPalette(choice == 1 ? 1 : 0);
                    if (ending && choice == 1) {
                        // Frames 4 and 6 alternate every 2 frames while the confirm countdown
                        // runs.
                        sprites[167].drawFrame(screenGraphics, blinkTimer / 2 % 2 == 0 ? 4 : 6, 88, rowY, 0);
                    } else {
                        sprites[167].drawFrame(screenGraphics, choice == 1 ? 4 : 6, 88, rowY, 0);
                    }
                    int yesTextId;
                    sprites[162].drawString(screenGraphics, getText(yesTextId = alternateText ? 299 : 4), 88, rowY, 3);
                    rowY += 30;
                    if (ending && choice == 0) {
                        sprites[167].drawFrame(screenGraphics, blinkTimer / 2 % 2 == 0 ? 4 : 6, 88, rowY, 0);
                    } else {
                        sprites[167].drawFrame(screenGraphics, choice == 0 ? 4 : 6, 88, rowY, 0);
                    }
                    sprites[162].setPalette(choice == 0 ? 1 : 0);
                    int noTextId;
                    sprites[162].drawString(screenGraphics, getText(noTextId = alternateText ? 300 : 5), 88, rowY, 3);
                }
                // Selection 1 is offered only while connected in the two-choice dialog.
                if (gamePart == 1) {
                    if (connected) {
                        setSoftKeys(0, 1, false);
                    } else {
                        setSoftKeys(0, -1, false);
                    }
                } else {
                    setSoftKeys(0, -1, false);
                }
                drawSoftKeys();
                dialogOpen = true;
            } else {
                handleMessage(2);
                drawSoftKeys();
            }
        }
        // The pending sound plays once when resumeSoundDelay counts down to zero or below, and -1 then
        // marks it idle. A value of exactly 0 also plays it.
        if (resumeSoundDelay > 0) {
            resumeSoundDelay -= frameDelta;
        } else if (resumeSoundDelay != -1) {
            playPendingSound();
            resumeSoundDelay = -1;
        }
        // While resumeHoldTime runs, dialogOpen is forced true every frame.
        if (resumeHoldTime > 0) {
            dialogOpen = true;
            resumeHoldTime -= frameDelta;
            return;
        }
        resumeHoldTime = -1;
    }
	private static int[] animC;
	private static short[] shortTable;
	private static byte[] byteTable;
	private static byte[][] dataRows;
	private static boolean pausedFlag;
	private static boolean endFlag;
	private static boolean[] levelFlags;
	private static boolean[] stageFlags;
	private static boolean[] itemFlags;
	private Sprite sprite;
	public static boolean optionEnabled;
	static boolean refreshNeeded;
	private static boolean axisHeld2;
	private static boolean hintShown2;
	private static Graphics paintGraphics = null;
	private static Graphics bufferGraphics = null;
	static boolean gamePaused;
	private static long lastPaintMillis;
	private static int screenWidth = 176;
	private static int frameMillis = 66;
	static int accumulatedMillis;
	private static byte[] frameKeyStates;
	private static byte[] liveKeyStates;
	private static int keyLockMillis;
	private static int keyCount = 24;
	private static Random random;
	private static int[] sinTable;
	private static String archiveName;
	private static InputStream resourceStream;
	private static int archiveMode;
	private static byte[] archiveBytes;
	private static int archiveBytesPos;
	private static int archiveReadPos;
	private static short blockCount;
	private static int[] blockIndex;
	private static short segmentCount;
	private static short[] segmentOffsets;
	private static int currentSegment;
	static int flagByte;
	private static boolean compressedFlag;
	private static byte[] skipBuffer;
	private static byte[][] byteRows;
	private static byte[] inputBuffer;
	private static int inputLength;
	private static long decoderRange;
	private static long codeValue;
	private static byte[] outputBuffer;
	private static int inputPos;
	private static short[] probabilities;
	private static long savedTime;
	private static int bytesRead = 0;
	private static String frenchCode = "FR";

	public final void pauseGame() {
		if (!gamePaused) {
			gamePaused = true;
			Sprite.releaseAll();
			stopAllSounds();
		}

		resumeSoundDelay = 2000;
		resumeHoldTime = 10000;
		handleMessage(5);
		if (screenId == 4 && loadSteps == startupLoadSteps) {
			try {
				runLoadStep(20);
			} catch (Exception e) {
			}
		}
		Thread.yield();
	}

	public final void resumeGame() {
		if (gamePaused) {
			// Resetting the timestamps makes the first frame after a resume measure from now, not
			// from before the pause.
			currentTime = lastTickMillis = frameStartMillis = System
					.currentTimeMillis();
			gamePaused = false;
			enableFullScreen();
			backPressed = true;
			if (!inPaint) {
				repaint();
			}
			clearKeyStates();
		}
		axisHeld2 = false;
		hintShown2 = false;
		dialogOpen = true;
		if (difficulty == 464) {
			choice = 1;
		} else {
			choice = 0;
		}
		Thread.yield();
		handleMessage(4);
		if (screenId == 4 && loadSteps == startupLoadSteps) {
			openArchive("/8");
			closeArchive();
			resetList();
		}
		Thread.yield();
	}

	protected final void startGameLoop() {
		// A non-negative loopState means the loop thread is already running, so no second thread
		// starts.
		if (loopState >= 0) {
			return;
		}

		screenWidth = 176;
		screenHeight = 220;

		frameKeyStates = new byte[keyCount];
		liveKeyStates = new byte[keyCount];

		final long now = System.currentTimeMillis();

		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}

		// This must be set before the thread starts, since run loops only while loopState is
		// non-negative.
		loopState = 0;
		new Thread(this).start();
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void showNotify() {
		resumeGame();
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	private void enableFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	protected static final void stopGameLoop() {
		loopState = -1;
	}

	public final void run() {
		try {
			enableFullScreen();

			inPaint = false;
			while (loopState >= 0) {

				if (!gamePaused) {
					repaint();
					serviceRepaints();
					backPressed = false;
					final long now = System.currentTimeMillis();

					// Taking the minimum keeps the elapsed time from going negative if the clock
					// moves back.
					frameStartMillis = Math.min(frameStartMillis, now);
					// A value of -1 means normal pacing and 0 only yields. A positive value sleeps
					// that many milliseconds whatever the frame took.
					if (frameDelayOverride >= 0) {
						if (frameDelayOverride == 0) {
							Thread.yield();
						} else {
							Thread.sleep(frameDelayOverride);
						}
					} else {
						// Frames are paced to 66 ms. A frame that took 20 ms sleeps 46 ms, and the
						// sleep is never shorter than 1 ms.
						Thread.sleep(Math.max(1L, frameMillis - (now - frameStartMillis)));
					}
					frameStartMillis = System.currentTimeMillis();
					continue;
				}
				// While paused nothing is painted, and the loop just polls every millisecond.
				frameStartMillis = Math.min(frameStartMillis, System.currentTimeMillis());
				Thread.sleep(1L);
			}
		} catch (Exception e) {
			// Any exception ends the loop, and the MIDlet is then destroyed.
			loopState = -1;
		}

		frameKeyStates = null;
		liveKeyStates = null;
		byteRows = null;

		midlet.notifyDestroyed();
	}

	public final void paint(final Graphics g) {
		bufferGraphics = g;

		long elapsedMillis = System.currentTimeMillis() - lastPaintMillis;

		// A long gap between paints is handled as a pause and resume
		if (elapsedMillis > 5000L && lastPaintMillis != 0L) {
			pauseGame();
			resumeGame();
		}
		lastPaintMillis = System.currentTimeMillis();

		// inPaint stops a nested paint call from running a second frame update.
		if (!gamePaused && !inPaint) {
			inPaint = true;

			// Each liveKeyStates slot is 0 when up, 1..126 for frames held, and negative once
			// released. frameKeyStates receives this frame's value before the live value advances.
			for (int i = 0; i < keyCount; i++) {

				frameKeyStates[i] = liveKeyStates[i];

				if (liveKeyStates[i] != 0) {
					if (liveKeyStates[i] < 0) {
						liveKeyStates[i] = 0;
					} else if (liveKeyStates[i] < 126) {
						liveKeyStates[i]++;

						// Slots 18 and up are negated at once, so they read as pressed for one
						// frame and as released on the next.
						if (i >= 18) {
							liveKeyStates[i] = (byte) -liveKeyStates[i];
						}
					}
				}
			}

			// While this countdown runs, key states are kept cleared
			if (keyLockMillis > 0) {
				// Integer.MAX_VALUE makes the countdown endless, so keys stay cleared until keyLockMillis
				// is changed.
				if (keyLockMillis != Integer.MAX_VALUE) {
					keyLockMillis -= frameDelta;
				}

				clearKeyStates();
			}

			currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - lastTickMillis);
			if (frameDelta < 0) {
				frameDelta = 0;
			}

			// Clamp the frame time to one second
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}

			lastTickMillis = currentTime;
			accumulatedMillis += frameDelta;

			animFrame++;

			try {
				paintGraphics = g;
				screenGraphics = g;

				updateFrame();
			} catch (Exception e) {
				loopState = -1;
			}

			inPaint = false;

			bufferGraphics = null;
		}
	}

	private static void setFrameDelay(final int waitTime) {
		frameDelayOverride = waitTime;
	}

	protected final void keyPressed(final int keyCode) {
		final byte keyIndex = lookupKeyCode(keyCode);

		if (liveKeyStates == null) {
			return;
		}

		// Repeat events for a key already down are ignored, so its held count is not reset.
		if (liveKeyStates[keyIndex] > 0) {
			return;
		}

		// A release not yet seen by a frame is dropped, so the new press starts at 1.
		if (liveKeyStates[keyIndex] < 0) {
			liveKeyStates[keyIndex] = 0;
		}

		if (liveKeyStates[keyIndex] < 126) {
			liveKeyStates[keyIndex]++;
		}
	}

	protected final void keyReleased(final int keyCode) {
		final byte keyIndex = lookupKeyCode(keyCode);

		if (liveKeyStates == null) {
			return;
		}

		// A negative state marks a released key
		if (liveKeyStates[keyIndex] > 0) {
			liveKeyStates[keyIndex] = (byte) -liveKeyStates[keyIndex];
		}
	}

	private static void putKeyMapping(final boolean flag, final int key, final int value) {
		Integer keyInt = new Integer(key);
		final Integer existing = (Integer) keyMap.get(keyInt);
		if (existing != null) {
			keyMap.remove(keyInt);
		}
		keyMap.put(keyInt, new Integer(value));
	}

	/**
	 * Unmapped codes, and every code before keyMap exists, land on slot 0. keyMap is
	 * checked before defaultKeyMap.
	 */
	private static byte lookupKeyCode(final int keyCode) {
		Integer keyInt = new Integer(keyCode);
		if (keyMap == null) {
			return 0;
		}
		Integer mapped = (Integer) keyMap.get(keyInt);
		if (mapped != null) {
			return mapped.byteValue();
		}
		Integer mappedAlt = (Integer) defaultKeyMap.get(keyInt);
		if (mappedAlt != null) {
			return mappedAlt.byteValue();
		}
		return 0;
	}

	public static void clearKeyStates() {
		if (frameKeyStates == null || liveKeyStates == null) {
			return;
		}

		for (int i = 0; i < keyCount; i++) {
			frameKeyStates[i] = 0;
			liveKeyStates[i] = 0;
		}
	}

	private static boolean isKeyDown(final int keyId) {
		return frameKeyStates[keyId] > 0;
	}

	/**
	 * The scan runs from the highest slot down, so when several keys went down this frame the
	 * highest index wins. It returns -1 if none did.
	 */
	private static int findFirstPressed() {
		int i = keyCount;
		while (--i >= 0) {
			if (frameKeyStates[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	static boolean isKeyPressedOnce(final int keyId) {
		return frameKeyStates[keyId] == 1;
	}

	static boolean isKeyReleasedRecently(final int keyId) {
		return frameKeyStates[keyId] < 0;
	}

	/**
	 * keys packs two key codes like isKeyPressed: the first in the low 16 bits, the second above
	 * them, checked only when positive.
	 */
	static boolean isKeyReleased(final int keys) {
		final int key1 = keys & 0xFFFF;
		final int key2 = keys >> 16;
		if (key2 > 0) {
			return isKeyReleasedRecently(key1) || isKeyReleasedRecently(key2);
		}
		return isKeyReleasedRecently(key1);
	}

	//-------------------------------------------------------------------------
	// Math
	//-------------------------------------------------------------------------

	private static void loadSineTable(String filename, int param2, int param3) {
		openArchive(filename);
		// Object 0 becomes the sine table. Object 1 is read but not kept.
		sinTable = (int[]) readObject(0);
		readObject(1);
		closeArchive();
	}

	static final int toFixedPoint(final int value) {
		return value << 8;
	}

	static final int fromFixedPoint(final int value) {
		// For example, 384 (1.5) becomes 2 and -384 becomes -1.
		return value + 128 >> 8; // Rounds the fixed point value
	}

	// Number between min and max, excluding max
	static int randomRange(final int min, final int max) {
		// Equal bounds return max directly, which avoids a modulo by zero.
		if (max == min) {
			return max;
		}

		int ran = random.nextInt();
		if (ran < 0) {
			ran = -ran;
		}

		return min + ran % (max - min);
	}

	private static int degreesToAngle(final int degrees) {
		// A full turn is 256 units: 90 gives 64, 180 gives 128 and 360 gives 256.
		return (degrees << 8) / 360;
	}

	private static int cosine(final int angle) {
		return sine(angle90 - angle);
	}

	private static int sine(int angle) {
		if (angle < 0) {
			angle = -angle;
		}

		// Masking with 255 wraps the angle into one turn, which relies on angle360 being a power
		// of two.
		int modifiedAngle = angle & angle360 - 1;

		// sinTable covers one quarter turn, indices 0..64, and the other quarters are mirrored and
		// negated from it.
		if (modifiedAngle <= angle90) {
			return sinTable[modifiedAngle];
		}
		if (modifiedAngle < angle180) {
			int index = angle180 - modifiedAngle;
			return -sinTable[index];
		}
		if (modifiedAngle <= angle270) {
			int index = modifiedAngle - angle180;
			return -sinTable[index];
		}
		int index = angle360 - modifiedAngle;
		return sinTable[index];
	}

	private static int cotangent(int a) {
		int s = sine(a);

		if (s == 0) {
			return Integer.MAX_VALUE;
		}
		// This returns cosine over sine scaled by 256, or Integer.MAX_VALUE where the sine is
		// zero.
		return (cosine(a) << 8) / s;
	}

	// Finds the angle between low and high whose cotangent is closest below value
	private static int binarySearchAngle(int low, int high, int value) {
		while (low + 1 < high) {
			int middle = low + high >> 1;
			if (value > cotangent(middle)) {
				low = middle;
				continue;
			}

			high = middle;
		}

		if (value >= cotangent(high)) {
			return high;
		}
		return low;
	}

	private static int divideFixed(final int dividend, final int divisor) {
		// Shifting one extra bit, adding 1 and halving rounds the quotient to nearest:
		// divideFixed(1, 3) is 171 >> 1 = 85. The long keeps the shifted dividend from
		// overflowing, and a zero divisor throws.
		return (int) (((long) dividend << 8 << 1) / divisor + 1L) >> 1;
	}

	static final int absValue(final int x) {
		return Math.abs(x);
	}

	// Compressed resources are LZMA streams: 5 property bytes, then the unpacked size
	private static byte[] decodeResource(final int fileIndex) {
		int fileSize = readSize(fileIndex);
		byte[] decoded = null;

		if (compressedFlag) {
			try {
				byte[] inBuf = new byte[fileSize + 1];
				readFully(resourceStream, inBuf, 0, fileSize);

				int realLen = 0;
				// Only the low four bytes of the eight-byte size field are used, so the unpacked
				// size must fit in an int.
				for (int i = 0; i < 4; i++) {
					realLen += (inBuf[i + 5] & 0xff) << (i << 3);
				}

				// The property byte packs (pb * 5 + lp) * 9 + lc. For example, 93 gives pb 2, lp 0
				// and lc 3.
				int props = inBuf[0] & 0xff;
				int pb = props / 45;
				int rest = props % 45;
				int lp = rest / 9;
				int lc = rest % 9;
				// The table holds 1846 fixed probabilities plus 768 per literal context. With lc 3
				// and lp 0 that is 1846 + 6144 = 7990.
				int numProbs = 1846 + (768 << lc + lp);

				outputBuffer = new byte[realLen];
				probabilities = new short[numProbs];

				int outSize = realLen;
				int state = 0;
				int prevWasMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int nowPos = 0;
				int posStateMask = (1 << pb) - 1;
				int literalPosMask = (1 << lp) - 1;

				if (probabilities.length >= numProbs) {
					for (int i = 0; i < numProbs; i++) {
						probabilities[i] = 1024;
					}

					inputBuffer = inBuf;
					inputLength = inBuf.length;
					// Range decoding starts after the 5 property bytes and 8 size bytes, and the
					// next five bytes prime codeValue.
					inputPos = 13;
					codeValue = 0L;
					decoderRange = 4294967295L;
					// The spare last byte is set to 0xFF, so a normalisation read one byte past
					// the packed data stays inside the array.
					inBuf[inputLength - 1] = -1;
					for (int i = 0; i < 5; i++) {
						codeValue = codeValue << 8 | inputBuffer[inputPos++] & 0xff;
					}

					while (nowPos < outSize) {
						int posState = nowPos & posStateMask;
						// The bases 0, 192, 204, 216, 228, 240, 432, 688, 802, 818, 1332 and 1846
						// follow the standard LZMA probability layout and must stay in step with
						// numProbs.
						if (decodeBit(0 + (state << 4) + posState) == 0) {
							// Literal byte
							int probsBase = 1846 + 768 * (((nowPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
							// After a literal the state falls back: states below 4 go to 0, states
							// 4 to 9 drop by 3, and 10 and 11 drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							if (prevWasMatch != 0) {
								// Right after a match, the literal is coded against the byte at
								// distance rep0. Once a bit differs, the rest of it is decoded as
								// a plain literal.
								byte matchByte = outputBuffer[nowPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(probsBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										while (symbol < 256) {
											symbol = symbol << 1 | decodeBit(probsBase + symbol);
										}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xff;
								prevWasMatch = 0;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probsBase + symbol)) < 256) {
								}
								prevByte = symbol & 0xff;
							}
							outputBuffer[nowPos++] = (byte) prevByte;
							continue;
						}

						prevWasMatch = 1;
						int len;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// Single byte repeated from rep0
									state = state < 7 ? 9 : 11;
									prevByte = outputBuffer[nowPos - rep0] & 0xff;
									outputBuffer[nowPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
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
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								// For example, posSlot 6 gives 2 direct bits and base 8. That puts
								// rep0 in 8..11, and the increment below turns it into a distance
								// of 9..12.
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									// Direct bits, decoded without probabilities
									int count = numDirectBits - 4;
									long range = decoderRange;
									long code = codeValue;
									int result = 0;
									for (int i = count; i > 0; i--) {
										range >>= 1;
										result <<= 1;
										if (code >= range) {
											code -= range;
											result |= 1;
										}
										// The range is renormalised when it falls below 2^24,
										// shifting in one more input byte.
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | inputBuffer[inputPos++] & 0xff;
										}
									}
									decoderRange = range;
									codeValue = code;
									rep0 = base + (result << 4) + decodeReverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							rep0++;
						}

						// Matches are at least two bytes long. The copy also stops at outSize, so
						// a length cannot run past the buffer.
						len += 2;
						do {
							prevByte = outputBuffer[nowPos - rep0] & 0xff;
							outputBuffer[nowPos++] = (byte) prevByte;
						} while (--len > 0 && nowPos < outSize);
					}
				}

				// If any exception is thrown the method returns null, because decoded is set
				// only after a full decode.
				probabilities = null;
				inputBuffer = null;
				archiveReadPos += fileSize;
				decoded = outputBuffer;
				outputBuffer = null;
			} catch (Exception ex) {
			}
		} else {
			readFully(decoded = new byte[fileSize], 0, decoded.length);
		}
		return decoded;
	}

	private static void loadBlockIndex() {
		int blockAmount;
		if (currentSegment == segmentCount - 1) {
			blockAmount = blockCount - segmentOffsets[currentSegment];
		} else {
			blockAmount = segmentOffsets[currentSegment + 1]
					- segmentOffsets[currentSegment];
		}

		// Each entry is a little-endian 32-bit offset, and one extra entry closes the last block.
		// The last segment's count runs up to blockCount.
		blockIndex = new int[blockAmount + 1];
		for (int i = 0; i < blockAmount + 1; i++) {
			blockIndex[i] = readByte() & 0xff | (readByte() & 0xff) << 8
					| ((readByte() & 0xff) << 16
					| (readByte() & 0xff) << 24);
		}
	}

	static final void openArchive(String archive) {
		archiveMode = 1;

		// The archive is reopened only when the name differs. The same name keeps the open stream
		// and its read position.
		if (archiveName == null || archive == null
				|| archive.compareTo(archiveName) != 0) {
			closeArchive();
			archiveName = archive;
			archiveBytes = null;
			archiveBytesPos = 0;

			resourceStream = openResource(archiveName);
			// The header holds the block count, the segment count, then one 16-bit first-block id
			// per segment, all little-endian.
			blockCount = (short) readShort();

			segmentOffsets = new short[segmentCount = (short) readShort()];
			for (int i = 0; i < segmentCount; i++) {
				segmentOffsets[i] = (short) readShort();
			}
			currentSegment = 0;
			loadBlockIndex();
		}
	}

	private static InputStream openResource(String resourceName) {
		InputStream stream = null;
		if (archiveMode == 3) {
			stream = new ByteArrayInputStream(archiveBytes, archiveBytesPos, archiveBytes.length - archiveBytesPos);
		} else if (archiveMode != 2 && archiveMode == 1) {
			stream = "".getClass().getResourceAsStream(resourceName);
		}
		return stream;
	}

	private static void closeArchive() {
		closeStreamQuietly();
		if (archiveMode == 3) {
			archiveBytes = null;
		}
	}

	private static final void closeStreamQuietly() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		// archiveReadPos must match the stream position, so it returns to 0 on every close.
		archiveReadPos = 0;
	}

	private static int readSize(int id) {
		int wantedSegment;
		int skipAmount;

		// This picks the last segment whose first block id is at most id. Segment 0 is the named
		// file, and later segments are name.1, name.2 and so on.
		for (wantedSegment = segmentCount - 1; wantedSegment >= 0; wantedSegment--) {
			if (segmentOffsets[wantedSegment] <= id) {
				break;
			}
		}

		if (currentSegment != wantedSegment) {
			currentSegment = wantedSegment;
			closeArchive();
			if (currentSegment == 0) {
				String name = archiveName;
				// to avoid recursion.
				archiveName = null;
				openArchive(name);
			} else {
				resourceStream = openResource(archiveName + "."
						+ currentSegment);
				loadBlockIndex();
			}
		} else if (resourceStream == null) {
			if (currentSegment == 0) {
				String name = archiveName;
				archiveName = null; // to avoid recursion.
				openArchive(name);
			} else {
				resourceStream = openResource(archiveName + "."
						+ currentSegment);
			}
		}
		// blockIndex holds blockAmount + 1 absolute offsets, so block id spans from entry id to
		// entry id + 1.
		id -= segmentOffsets[currentSegment];
		int skipFrom = blockIndex[id];
		int blockSize = blockIndex[id + 1] - blockIndex[id];

		skipAmount = skipFrom;
		if (archiveReadPos != skipAmount) {
			// The stream cannot seek backwards, so a block behind the current position forces a
			// reopen at offset 0. Blocks ahead are reached by skipping.
			if (archiveReadPos > skipAmount) {
				closeStreamQuietly();
				if (currentSegment == 0) {
					resourceStream = openResource(archiveName);
				} else {
					resourceStream = openResource(archiveName + "."
							+ currentSegment);
				}
			} else {
				skipAmount -= archiveReadPos;
			}
			skipBytes(skipAmount);
		}

		compressedFlag = false;
		// The first byte of a non-empty block is its flag, and it is not counted in the returned
		// size.
		if (blockSize > 0) {
			readFlag(readByte() & 0xff);
			blockSize--;
		}

		return blockSize;
	}

	// Values of 127 and above mark a compressed block
	private static void readFlag(final int flag) {
		// For example, flag 130 stores 3 and marks the block compressed, while 100 stays 100 and
		// uncompressed.
		flagByte = flag;
		if (flag >= 127) {
			flagByte -= 127;
			compressedFlag = true;
		}
	}

	static final byte[] loadBytes(final int fileIndex) {
		return decodeResource(fileIndex);
	}

	private static void skipBytes(int skipAmount) {
		if (skipAmount == 0) {
			return;
		}
		if (archiveMode == 3) {
			archiveReadPos += skipAmount;
			try {
				while (skipAmount > 0) {
					skipAmount = (int) (skipAmount - resourceStream.skip(skipAmount));
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		while (skipAmount > 256) {
			readFully(skipBuffer, 0, 256);
			skipAmount -= 256;
		}
		if (skipAmount > 0) {
			readFully(skipBuffer, 0, skipAmount);
		}
	}

	private static int readByte() {
		int b = 0;
		try {
			b = resourceStream.read();
		} catch (Exception e) {
		}
		// The position advances even when the read fails, keeping offsets in step with the index.
		archiveReadPos++;
		return b;
	}

	private static int readShort() {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	private static int readFully(final byte[] buffer, final int offset, final int num) {
		int readPosition = offset;
		int toread = num;
		try {
			while (toread > 0) {
				int numRead = resourceStream.read(buffer, readPosition, toread);
				toread -= numRead;
				readPosition += numRead;
			}
		} catch (Exception e) {
		}

		archiveReadPos += num;
		return num;
	}

	private static Object readObject(int resourceIndex) {
		readSize(resourceIndex);
		// bytesRead is cleared first, and its value after an uncompressed read is added to
		// archiveReadPos.
		bytesRead = 0;
		Object resourceObject;
		if (compressedFlag) {
			byte[] tmpBuffer = decodeResource(resourceIndex);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(tmpBuffer);
			resourceObject = readObject(byteStream);
		} else {
			resourceObject = readObject(resourceStream);
			archiveReadPos += bytesRead;
		}
		return resourceObject;
	}
	static boolean effectHasAlpha;
	static int effectWidth;
	static int effectHeight;

	// ---
	// - エフェクトの初期値
	// ---
	private static void initEffect(int effect) {
		switch (effect) {
		case 0:
			break;
		case 1:
			break;
		case 7:
			break;
		case 8:
			// Band defaults: start 0, length 40, colour 0xFFFFFF, gradDir local to the image,
			// fastness 8. An alpha mode of -1 leaves the caller's flag unchanged in resolveAlpha.
			effectParams[8][1] = 0;
			effectParams[8][2] = 40;
			effectParams[8][3] = 16777215;
			effectParams[8][4] = 0;
			effectParams[8][5] = 8;
			effectParams[8][0] = -1;
			break;
		case 9:
			break;
		case 10:
			// Alpha defaults to 255. Scale defaults to 100 percent with ma -1, the no-op case in
			// applyEffect.
			effectParams[10][1] = 255;
			effectParams[10][0] = -1;
			break;
		case 11:
			effectParams[11][1] = 100;
			effectParams[11][2] = -1;
			effectParams[11][0] = -1;
			break;
		}
	}

	static final void enableEffect(int effect) {
		enableEffectAndInit(effect, false);
	}

	/**
	 * Only this path with doInit true resets the effect's parameters; enableEffect keeps the current
	 * ones.
	 */
	static void enableEffectAndInit(int effect, boolean doInit) {
		chunkCount |= 1 << effect;
		// 0x27f のいずれかを立てるとそのグループの他のビットを落とす
		if ((1 << effect & 639) != 0) {
			chunkCount = chunkCount & -640 | 1 << effect;
		}
		// 下位 5 ビットは別マスクにも記録する
		if ((1 << effect & 31) != 0) {
			logoX |= 1 << effect;
		}
		if (doInit) {
			initEffect(effect);
		}
	}

	static final void disableEffect(int effect) {
		chunkCount &= ~(1 << effect);
		// This keeps logoX in step with enableEffectAndInit, which mirrors bits 0..4 there.
		if ((1 << effect & 31) != 0) {
			logoX &= ~(1 << effect);
		}
	}

	static final boolean isEffectEnabled(int effect) {
		boolean f = false;
		if ((chunkCount & 1 << effect) != 0) {
			f = true;
		}
		return f;
	}

	static final int getEffectMask() {
		// 7648 covers bits 5, 6, 7, 8, 10, 11 and 12. clearEffectMask clears exactly these, since
		// -7649 is ~7648.
		return chunkCount & 7648;
	}

	static final void clearEffectMask() {
		chunkCount &= -7649;
	}

	static final void setEffectParam(int effect, int index, int value) {
		effectParams[effect][index] = value;
	}

	static final int getEffectParam(int effect, int index) {
		return effectParams[effect][index];
	}

	// 1 なら強制的に false、2 なら強制的に true、それ以外は引数のまま
	private static final boolean resolveAlpha(boolean hasA, int alphaMode) {
		if (alphaMode == 1) {
			hasA = false;
		} else if (alphaMode == 2) {
			hasA = true;
		}
		return hasA;
	}

	// ---
	// - 画像の RGB を取り出してエフェクトを適用
	// ---
	static final int[] filterImage(Graphics g, Image image, int x, int y, int w, int h, int ch, boolean hasA, boolean v) {
		int[] rgbData = Sprite.getSharedBuffer((int[]) null);
		getImageRgb(image, rgbData, 0, w, 0, 0, w, h);
		return applyEffect(g, rgbData, x, y, w, h, ch, hasA, v);
	}

	// ---
	// - 有効なエフェクトを RGB データに適用する
	// - 直接描画した場合・該当なしの場合は null を返す
	// ---
	static final int[] applyEffect(Graphics g, int[] rgbData, int x, int y, int w, int h, int ch, boolean hasA, boolean v) {
		// These statics tell the caller the output size and whether it has alpha. They are set
		// before any return, so they hold even when null comes back.
		effectHasAlpha = hasA;
		effectWidth = w;
		effectHeight = h;
		// ---
		// - 変形
		// ---
		if ((chunkCount & 7552) != 0) {
			if ((ch & 4) != 0) {
				// 幅と高さを入れ替える
				effectWidth = h;
				effectHeight = w;
				w = effectWidth;
				h = effectHeight;
			}
			rgbData = Sprite.transform(rgbData, w, h, ch);
		}

		// - 出力先バッファ
		int[] tempdata = Sprite.getWorkBuffer(rgbData, w, h);

		// ---
		// - 拡縮
		// ---
		if ((chunkCount & 2048) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[11][0]);
			// Scale 100 with ma -1 changes nothing, so the buffer (transformed if a transform ran)
			// is handed back undrawn.
			if (effectParams[11][1] == 100 && effectParams[11][2] == -1) {
				return rgbData;
			}
			int mm = effectParams[11][1];
			int ma = effectParams[11][2];

			int tempdatalength = rgbData.length;
			int data_index_counter = 0;
			// Output size in percent plus one. For example, w 40 at mm 150 gives 61 columns.
			int tempwidth = w * mm / 100 + 1;
			int tempheight = h * mm / 100 + 1;
			if (tempwidth > 0) {
				// This is the number of output rows that fit the work buffer. Rows are drawn in
				// strips of this height whenever the buffer fills.
				int heightsize = tempdata.length / tempwidth;
				int stripHeight = heightsize;
				int ystart = y;
				// The loops read these as source steps in 1/256 pixel units: rowmu >> 8 and
				// tmpheightm >> 8 give the source column and row.
				int sourceStepX = divideFixed(w << 8, tempwidth << 8);
				int sourceStepY = divideFixed(h << 8, tempheight << 8);
				if (ma < 0) {
					// 下の行から逆順に埋めて、バッファが埋まるごとに描画
					int tempcols = heightsize * tempwidth;
					int colindex_origin = (tempwidth - 1) * sourceStepX;
					int secondsection_heightsize = tempheight % heightsize;
					if (secondsection_heightsize == 0) {
						secondsection_heightsize = heightsize;
					}
					int firstsection_heightsize = secondsection_heightsize;
					int data_index = (secondsection_heightsize) * tempwidth;
					int tempy = y + tempheight - secondsection_heightsize;
					int tempheight_counter = tempheight;
					int tempheight_counter2 = tempheight_counter * sourceStepY;
					while (--tempheight_counter >= 0) {
						// The reverse branch fills strips from the bottom up, and the first strip
						// is the partial one (tempheight % heightsize). For example, tempheight 61
						// and heightsize 25 give 11 rows at y+50, then 25 rows at y+25, then 25
						// rows at y. This way every later strip is full.
						int colindex = (((tempheight_counter2 -= sourceStepY) >> 8) * w << 8) + colindex_origin;
						int tempwidth_counter = tempwidth;
						while (--tempwidth_counter >= 0) {
							tempdata[--data_index] = rgbData[colindex >> 8];
							colindex -= sourceStepX;
						}
						if (--secondsection_heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, tempy, tempwidth, firstsection_heightsize, hasA);
							secondsection_heightsize = firstsection_heightsize = stripHeight;
							tempy -= stripHeight;
							data_index = tempcols;
						}
					}
				} else if (!(useAlpha) && !(hasA)) { // 不透明
					// ma replaces every pixel's alpha, so it is expected in 0..255. Source reads
					// past the end become 0, which is fully transparent.
					int cg = ma << 24;

					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += sourceStepY) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += sourceStepX) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								tempdata[data_index_counter++] = cg | rgbData[localTexCoordX] & 16777215;
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, stripHeight, true);
							ystart += stripHeight;
							heightsize = stripHeight;
							data_index_counter = 0;
						}
					}
				} else if (!(useAlpha) && hasA) { // 透過色（0xff00ff）
					int cg = ma << 24;

					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += sourceStepY) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += sourceStepX) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								int localTexColor = rgbData[localTexCoordX] & 16777215;
								// 0xFF00FF is the colour key. It becomes alpha 0 rather than being
								// scaled.
								if (localTexColor != 16711935) {
									tempdata[data_index_counter++] = cg | localTexColor;
								} else {
									tempdata[data_index_counter++] = 0;
								}
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, stripHeight, true);
							ystart += stripHeight;
							heightsize = stripHeight;
							data_index_counter = 0;
						}
					}
				} else { // 半透明
					for (int itmpheighty = 0, tmpheightm = 0; itmpheighty < tempheight; itmpheighty++, tmpheightm += sourceStepY) {
						int texCoordY = (tmpheightm >> 8) * w;
						for (int itmpwidthx = 0, rowmu = 0; itmpwidthx < tempwidth; itmpwidthx++, rowmu += sourceStepX) {
							int localTexCoordX;
							if ((localTexCoordX = texCoordY + (rowmu >> 8)) < tempdatalength) {
								int localTexAlpha = rgbData[localTexCoordX] >>> 24;
								// Source alpha is scaled by ma/256. For example, alpha 255 with ma
								// 128 gives 127.
								int am = localTexAlpha * ma >> 8;
								int cg = (am & 255) << 24;
								tempdata[data_index_counter++] = cg | rgbData[localTexCoordX] & 16777215;
							} else {
								tempdata[data_index_counter++] = 0;
							}
						}
						if (--heightsize == 0) {
							drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, stripHeight, true);
							ystart += stripHeight;
							heightsize = stripHeight;
							data_index_counter = 0;
						}
					}
				}
				// 残りの行を描画
				if (heightsize != stripHeight) {
					drawRgbPart(g, tempdata, 0, tempwidth, x, ystart, tempwidth, stripHeight - heightsize, true);
				}
			}
			return null;
		}
		// ---
		// - アルファ
		// ---
		else if ((chunkCount & 1024) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[10][0]);
			int DE = effectParams[10][1];
			int maxIndex = w * h;
			int[] exrgbdata = rgbData;
			// The alpha is clamped to 0..255. Multiplying by it and shifting >> 8 is not exact:
			// 255 * 255 >> 8 gives 254.
			DE = DE < 0 ? 0 : (DE > 255 ? 255 : DE);
			int ia = DE & 255;
			if (useAlpha) {
				while (maxIndex > 0) {
					--maxIndex;
					int srcA = exrgbdata[maxIndex] >>> 24;
					int dstA = srcA * ia >> 8;
					int a = (dstA & 255) << 24;
					tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | a;
				}
			}
			else if (hasA) {
				ia <<= 24;
				while (maxIndex > 0) {
					--maxIndex;
					if ((exrgbdata[maxIndex] & 16777215) != 16711935) {
						tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | ia;
					} else {
						tempdata[maxIndex] = 0;
					}
				}
			}
			else {
				ia <<= 24;
				while (maxIndex > 0) {
					--maxIndex;
					tempdata[maxIndex] = exrgbdata[maxIndex] & 16777215 | ia;
				}
			}
			// The returned tempdata always carries alpha here, whichever branch filled it.
			effectHasAlpha = true;
			return tempdata;
		}
		else if ((chunkCount & 128) != 0) {
			// 128 が立っているときは帯グラデーションを行わない
		}
		// ---
		// - 帯状グラデーション（元画像を描いた上に重ねる）
		// ---
		else if ((chunkCount & 256) != 0) {
			boolean useAlpha = resolveAlpha(v, effectParams[8][0]);

			int[] exrgbdata = rgbData;
			int gradDir = effectParams[8][1];
			int gradLength = effectParams[8][2];
			int gradColor = effectParams[8][3] & 16777215;
			int gradFastness = effectParams[8][5];
			int gradFastest = (1 << gradFastness) - 1;
			int data_index = 0;
			int tempwidth, tempheight;
			tempwidth = w;
			tempheight = h;
			// A nonzero [4] makes gradDir a screen x at the band centre. For example, gradDir 100,
			// x 30 and length 40 give local columns 51..89 centred on 70.
			if (effectParams[8][4] != 0) {
				gradDir -= x;
				gradDir -= gradLength >> 1;
			}

			// The source is drawn first, and the returned tempdata is the band overlay for the
			// caller to draw over it.
			drawRgbPart(g, rgbData, 0, tempwidth, x, y, tempwidth, tempheight, true);
			if (!useAlpha) {
				for (int row = 0; row < tempheight; row++) {
					for (int col = 0; col < tempwidth; col++) {
						int ia;
						ia = 0;
						// Only pixels with a nonzero source alpha get the band. gradLength must be
						// at least 2, because it divides by gradLength >> 1.
						if (col > gradDir && col < gradDir + gradLength && (exrgbdata[data_index] & 4278190080L) != 0) {
							// With fastness 8 the peak is 255 at the centre. Ten columns away,
							// (2560 - 1) / 20 = 127, which gives 128.
							ia = gradFastest - (((col - (gradDir + (gradLength >> 1)) < 0 ? -(col - (gradDir + (gradLength >> 1))) : col - (gradDir + (gradLength >> 1))) << gradFastness) - 1) / (gradLength >> 1);
						}
						tempdata[data_index] = (ia & 255) << 24 | gradColor;
						data_index++;
					}
				}
			} else {
				for (int row = 0; row < tempheight; row++) {
					for (int col = 0; col < tempwidth; col++) {
						int ia;
						ia = 0;
						if (col > gradDir && col < gradDir + gradLength && (exrgbdata[data_index] & 4278190080L) != 0) {
							ia = gradFastest - ((col - (gradDir + (gradLength >> 1)) < 0 ? -(col - (gradDir + (gradLength >> 1))) : col - (gradDir + (gradLength >> 1))) << gradFastness) / (gradLength >> 1);
						}
						int am = exrgbdata[data_index] >>> 24;
						tempdata[data_index] = ((am * ia >> 8) & 255) << 24 | gradColor;
						data_index++;
					}
				}
			}
			effectHasAlpha = true;
			return tempdata;
		}

		return null;
	}

	public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int direction) {
		int sr = (startColor >> 16) & 0xFF;
		int sg = (startColor >> 8) & 0xFF;
		int sb = startColor & 0xFF;
		int er = (endColor >> 16) & 0xFF;
		int eg = (endColor >> 8) & 0xFF;
		int eb = endColor & 0xFF;
		int redDiff = er - sr;
		int greenDiff = eg - sg;
		int blueDiff = eb - sb;
		int ex = x + width - 1;
		int ey = y + height - 1;
		int redFixed = sr << 16;
		int greenFixed = sg << 16;
		int blueFixed = sb << 16;

		// Direction 4 runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom,
		// with startColor on the first line drawn. Any other value draws nothing.
		if (direction == 4) {
			int distance = ex - x;
			// 16.16 step per line. For example, 0 to 255 over 256 columns gives 65536, one level
			// per column. A single column makes distance 0, so at least two lines are needed.
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = ex; pos >= x; pos--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(pos, y, pos, ey);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 8) {
			int distance = ex - x;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = x; pos <= ex; pos++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(pos, y, pos, ey);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 16) {
			int distance = ey - y;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = ey; pos >= y; pos--) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(x, pos, ex, pos);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		} else if (direction == 32) {
			int distance = ey - y;
			int redInc = (redDiff << 16) / distance;
			int greenInc = (greenDiff << 16) / distance;
			int blueInc = (blueDiff << 16) / distance;
			for (int pos = y; pos <= ey; pos++) {
				setColorRgb(redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
				drawLineCurrent(x, pos, ex, pos);
				redFixed += redInc;
				greenFixed += greenInc;
				blueFixed += blueInc;
			}
		}
	}

	// 幅 176・高さ 15 の縦グラデーション帯を fillEnd から fillStart へ描く
	private static void drawGradientBar(int posX, int posY, int barWidth, int barHeight, int fillStart, int fillEnd, int dashOffset) {
		int horizontalSpan = 176;
		int startFillColor = fillEnd;
		int endFillColor = fillStart;
		int currentFillColor = fillEnd;
		int[] gradientBuffer = Sprite.getSharedBuffer((int[]) null);
		int columnWidth = horizontalSpan;
		// The column width is capped so that all 15 rows fit the shared buffer.
		int maxColumnWidth = gradientBuffer.length / 15;
		if (columnWidth >= maxColumnWidth) {
			columnWidth = maxColumnWidth;
		}
		int startAlpha = startFillColor >>> 24;
		int startRed = (startFillColor >> 16) & 0xFF;
		int startGreen = (startFillColor >> 8) & 0xFF;
		int startBlue = startFillColor & 0xFF;
		int endAlpha = endFillColor >>> 24;
		int endRed = (endFillColor >> 16) & 0xFF;
		int endGreen = (endFillColor >> 8) & 0xFF;
		int endBlue = endFillColor & 0xFF;
		// Each row steps by 1/14 of the difference, so row 14 reaches the colour passed as
		// fillStart.
		int alphaFixed = (endAlpha - startAlpha << 16) / 14;
		int redFixed = (endRed - startRed << 16) / 14;
		int greenFixed = (endGreen - startGreen << 16) / 14;
		int blueFixed = (endBlue - startBlue << 16) / 14;
		int accAlpha = startAlpha << 16;
		int accRed = startRed << 16;
		int accGreen = startGreen << 16;
		int accBlue = startBlue << 16;
		int pos = 0;
		for (int gradientHeight = 0; gradientHeight < 15; gradientHeight++) {
			for (int gradientWidth = columnWidth; --gradientWidth >= 0;) {
				gradientBuffer[pos] = currentFillColor;
				pos++;
			}
			accAlpha += alphaFixed;
			accRed += redFixed;
			accGreen += greenFixed;
			accBlue += blueFixed;
			// The accumulators are 8.16, so each channel is shifted onto its ARGB byte. Alpha can
			// overflow into the sign bit, but the mask keeps only the top byte.
			int accAlphaInt = accAlpha << 8 & 0xFF000000;
			int accRedInt = accRed & 0xFF0000;
			int accGreenInt = accGreen >> 8 & 0xFF00;
			int accBlueInt = accBlue >> 16 & 0xFF;
			currentFillColor = accAlphaInt | accRedInt | accGreenInt | accBlueInt;
		}
		int drawWidth = 0;
		// The strip is repeated across 176 pixels and the last piece is clipped. For example, a
		// 66-column cap draws 66, 66 and 44.
		for (; horizontalSpan > 0; horizontalSpan -= columnWidth) {
			drawWidth = columnWidth;
			if (drawWidth >= horizontalSpan) {
				drawWidth = horizontalSpan;
			}
			drawRgb(screenGraphics, gradientBuffer, 0, columnWidth, posX, posY, drawWidth, 15, true);
			posX += columnWidth;
		}
	}

	// アンチエイリアス付きの線を、端点ごとのアルファを補間しながら描く
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
		int xDiff = x2 - x1;
		int yDiff = y2 - y1;
		if ((xDiff < 0 ? -xDiff : xDiff) > (yDiff < 0 ? -yDiff : yDiff)) {
			// X軸主導
			int swapTmp;
			// The endpoints, along with their alphas, are swapped so the loop always runs forward
			// on the major axis while the fade stays tied to each end. Equal spans take the Y
			// branch.
			if (x2 < x1) {
				swapTmp = x1; x1 = x2; x2 = swapTmp;
				swapTmp = y1; y1 = y2; y2 = swapTmp;
				swapTmp = alpha1; alpha1 = alpha2; alpha2 = swapTmp;
			}
			xDiff = x2 - x1;
			yDiff = y2 - y1;
			int slope = 0;
			if (xDiff != 0) {
				slope = (yDiff << 16) / xDiff;
			}
			int y = (y1 << 16) + 0;
			int xStart = x1;
			int y16 = y + slope;
			int xEndLimit = x2;
			int aSlope = 0;
			if (xDiff != 0) {
				aSlope = (alpha2 - alpha1 << 16) / xDiff;
			}
			int[] psSrc = Sprite.getSharedBuffer((int[]) null);
			int a = alpha1 << 16;
			// x2 itself is excluded, so a zero-length line draws nothing.
			for (int x = xStart; x < xEndLimit; x++) {
				int yInt = y16 >> 16;
				int yFrac = y16 & 65535;
				int firstCoverage = 65535 - yFrac;
				// Coverage is split between two neighbouring pixels by the fraction. At alpha 255
				// and fraction 0, 255 * (255 << 16) leaves 0xFE in the top byte even though the
				// product wraps negative.
				psSrc[0] = ((firstCoverage >> 8) * a & ~0xffffff) | color;
				psSrc[1] = ((yFrac >> 8) * a & ~0xffffff) | color;
				drawRgb(g, psSrc, 0, 1, x, yInt, 1, 2, true);
				y16 += slope;
				a += aSlope;
			}
		} else {
			// Y軸主導
			int swapTmp;
			if (y2 < y1) {
				swapTmp = x1; x1 = x2; x2 = swapTmp;
				swapTmp = y1; y1 = y2; y2 = swapTmp;
				swapTmp = alpha1; alpha1 = alpha2; alpha2 = swapTmp;
			}
			xDiff = x2 - x1;
			yDiff = y2 - y1;
			int slope = 0;
			if (yDiff != 0) {
				slope = (xDiff << 16) / yDiff;
			}
			int x = (x1 << 16) + 0;
			int yStart = y1;
			int x16 = x + slope;
			int yEndLimit = y2;
			int aSlope = 0;
			if (yDiff != 0) {
				aSlope = (alpha2 - alpha1 << 16) / yDiff;
			}
			int a = alpha1 << 16;
			int[] psSrc = Sprite.getSharedBuffer((int[]) null);
			for (int y = yStart; y < yEndLimit; y++) {
				int xInt = x16 >> 16;
				int xFrac = x16 & 65535;
				int firstCoverage = 65535 - xFrac;
				psSrc[0] = ((firstCoverage >> 8) * a & ~0xffffff) | color;
				psSrc[1] = ((xFrac >> 8) * a & ~0xffffff) | color;
				drawRgb(g, psSrc, 0, 2, xInt, y, 2, 1, true);
				x16 += slope;
				a += aSlope;
			}
		}
	}
    static Graphics imageGraphics;
    private static boolean[] statusFlags;
    private static String[] textLines;
    public static boolean repaintPending;
    private static boolean[] visibleFlags;
    private static Image[] images;
    private static int stringCount;
    private static byte[] encodedBytes;
    private static int[] encodedOffsets;
    private static String[] languageNames;
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String italianCode = "IT";
    private static String spanishCode = "ES";
    private static String brazilCode = "BR";
    private static String portugueseCode = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String koreanCode = "KR";
    private static String russianCode = "RU";
    private static String turkishCode = "TR";
    private static String polishCode = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";
    private static int fillColor;
    private static int[] fillPixels;

    /**
     * Runs once; later calls keep the rows already loaded. The stream field is saved and restored
     * so a stream the caller had open stays current.
     */
    private static void loadArchive(String path) {
        if (byteRows == null) {
            InputStream previousStream = resourceStream;
            resourceStream = GameCanvas.openResource(path);
            // Layout is a row count followed by each row's length and bytes.
            int count = GameCanvas.readShort();
            byteRows = new byte[count][];
            for (int i = 0; i < count; ++i) {
                int length = GameCanvas.readShort();
                GameCanvas.byteRows[i] = new byte[length];
                GameCanvas.readFully(GameCanvas.byteRows[i], 0, length);
            }
            try {
                resourceStream.close();
            }
            catch (Exception exception) {
            }
            resourceStream = previousStream;
        }
    }

    /**
     * loadArchive must have run first, or byteRows is null here. An index past the end, a negative
     * one or a decoding failure all give "".
     */
    static String getArchiveString(int index) {
        if (index >= byteRows.length) {
            return "";
        }
        try {
            return new String(byteRows[index], "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Probabilities are 11-bit (2048 stands for 1.0), so the range is split at (range >> 11) *
        // p; a bit below the bound is 0, otherwise 1.
        long scaledRange = decoderRange >> 11;
        long bound = scaledRange * probabilities[index];
        if (codeValue < bound) {
            decoderRange = bound;
            // This parses as (2048 - p) >> 5, so p moves 1/32 of the way toward 2048, e.g. 1024
            // becomes 1056.
            probabilities[index] += 2048 - probabilities[index] >> 5;
            // Once the range drops below 2^24, one more input byte is shifted in, so inputBuffer
            // must hold enough bytes past inputPos or the read throws.
            if (decoderRange < 16777216L) {
                codeValue = codeValue << 8 | 0xFF & inputBuffer[inputPos++];
                decoderRange <<= 8;
            }
            return 0;
        }
        decoderRange -= bound;
        codeValue -= bound;
        // After a 1, p loses 1/32 of itself, e.g. 1024 becomes 992.
        probabilities[index] -= probabilities[index] >> 5;
        if (decoderRange < 16777216L) {
            codeValue = codeValue << 8 | 0xFF & inputBuffer[inputPos++];
            decoderRange <<= 8;
        }
        return 1;
    }

    /**
     * Bit-tree decode, most significant bit first: value starts at 1 and each bit picks a child,
     * so slots base+1 to base+2^bitCount-1 are used. For 3 bits 1,0,1 value goes 1, 3, 6, 13, and
     * 13 - 8 gives 5.
     */
    private static int decodeBits(int base, int bitCount) {
        int value = 1;
        int remaining = bitCount;
        while (remaining > 0) {
            value = (value << 1) + GameCanvas.decodeBit(base + value);
            --remaining;
        }
        return value - (1 << bitCount);
    }

    /**
     * Returns 0-7 from a low tree, 8-15 from a mid tree or 16-271 from a 256-entry high tree. base
     * and base+1 are the two choice bits, and each posState owns 8 slots in the low and mid trees,
     * so posState must stay below 16.
     */
    private static int decodeLength(int base, int posState) {
        if (GameCanvas.decodeBit(base) == 0) {
            return GameCanvas.decodeBits(base + 2 + (posState << 3), 3);
        }
        if (GameCanvas.decodeBit(base + 1) == 0) {
            return 8 + GameCanvas.decodeBits(base + 130 + (posState << 3), 3);
        }
        return 16 + GameCanvas.decodeBits(base + 258, 8);
    }

    /**
     * Same tree walk as decodeBits, but the first bit decoded is the lowest bit of the result:
     * bits 1,1,0 give 3.
     */
    private static int decodeReverseBits(int base, int bitCount) {
        int index = 1;
        int result = 0;
        int bit = 0;
        while (bit < bitCount) {
            int decoded = GameCanvas.decodeBit(base + index);
            index = (index << 1) + decoded;
            result |= decoded << bit;
            ++bit;
        }
        return result;
    }

    /**
     * null selects the back buffer.
     */
    private static void setCurrentGraphics(Graphics graphics) {
        if (graphics == null) {
            screenGraphics = paintGraphics;
        } else {
            screenGraphics = graphics;
        }
    }

    static final void idle() {
    }

    private static void setColor(int color) {
        screenGraphics.setColor(color);
    }

    /**
     * Each component must be 0-255, or it spills into the neighbouring channel.
     */
    private static void setColorRgb(int red, int green, int blue) {
        screenGraphics.setColor(0xFF000000 | red << 16 | green << 8 | blue);
    }

    static final void setClipRect(int x, int y, int width, int height) {
        GameCanvas.setClip(screenGraphics, x, y, width, height);
    }

    static final int clipXOf(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int clipYOf(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int clipWidthOf(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int clipHeightOf(Graphics graphics) {
        return graphics.getClipHeight();
    }

    private static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics graphics) {
        return graphics != null;
    }

    private static void drawLineCurrent(int x1, int y1, int x2, int y2) {
        GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillScreen(int x, int y, int width, int height) {
        GameCanvas.fillRect(screenGraphics, 0, 0, 176, 205);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRect(int x, int y, int width, int height) {
        screenGraphics.drawRect(x, y, width, height);
    }

    /**
     * Exceptions from drawImage are ignored, so a failed draw leaves the target unchanged.
     */
    private static void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor, boolean flag) {
        try {
            graphics.drawImage(image, x, y, anchor);
        }
        catch (Exception exception) {
        }
    }

    static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    static final void drawRgb(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgbTransformed(graphics, rgb, offset, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawRgbTransformed(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean reserved, int transform) {
        if (transform != 0) {
            // bit 4 of the transform swaps the width and the height
            if ((transform & 4) != 0) {
                int swap = width;
                width = height;
                height = swap;
                scanLength = width;
            }
            rgb = Sprite.transform(rgb, width, height, transform);
        }
        // The back buffer is limited by the screen size; any other target by the far edge of its
        // clip.
        if (graphics == paintGraphics) {
            GameCanvas.drawRgbClipped(graphics, screenWidth, screenHeight, rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
            return;
        }
        GameCanvas.drawRgbClipped(graphics, graphics.getClipX() + graphics.getClipWidth(), graphics.getClipY() + graphics.getClipHeight(), rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Works in untranslated coordinates, so every exit path must restore the translation.
     */
    private static void drawRgbClipped(Graphics graphics, int limitX, int limitY, int[] rgb, int scanLength, int column, int row, int x, int y, int width, int height, boolean processAlpha) {
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        int drawX = x + translateX;
        int drawY = y + translateY;
        int offset = column + row * scanLength;
        // Nothing is drawn when the rectangle lies wholly outside 0..limit.
        if (drawX >= limitX || drawX + width <= 0 || drawY >= limitY || drawY + height <= 0) {
            graphics.translate(translateX, translateY);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (clipX >= limitX || clipX + clipWidth <= 0 || clipY >= limitY || clipY + clipHeight <= 0) {
            graphics.translate(translateX, translateY);
            return;
        }
        if (drawX <= 0) {
            // Left trim: drawX -5 skips 5 source pixels and narrows the width by 5.
            offset -= drawX;
            width += drawX;
            drawX = 0;
        }
        if (drawX + width >= limitX) {
            width = limitX - drawX;
        }
        if (drawY + height >= limitY) {
            height = limitY - drawY;
        }
        if (drawY <= 0) {
            // Top trim skips whole source rows, scanLength pixels each.
            offset -= drawY * scanLength;
            height += drawY;
            drawY = 0;
        }
        if (offset > 0) {
            // copy the visible pixels to the start of a new array; the caller's array stays as it is
            int length = rgb.length;
            int target = 0;
            int[] visible = new int[length - offset];
            for (int source = offset; source < length; ++source) {
                visible[target++] = rgb[source];
            }
            rgb = visible;
            offset = 0;
        }
        graphics.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
        graphics.translate(translateX, translateY);
    }

    static final int getDisplayColor(int color) {
        return screenGraphics.getDisplayColor(color);
    }

    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final Graphics getImageGraphics(Image image) {
        return image.getGraphics();
    }

    public static final void getImageRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    // Header byte: high nibble is the element size, bit 3 selects a 16-bit length,
    // low bits give the array type (0..2 plain arrays, otherwise nested arrays).
    private static Object readObject(InputStream inputStream) {
        Object result = null;
        try {
            int header = GameCanvas.readByte(inputStream);
            int elementSize = header >> 4;
            int type = header & 7;
            int length = (header & 8) != 0 ? GameCanvas.readShort(inputStream) : GameCanvas.readByte(inputStream);
            switch (type) {
                case 0: {
                    byte[] byteArray = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        byteArray[i] = (byte)GameCanvas.readByte(inputStream);
                    }
                    result = byteArray;
                    break;
                }
                case 1: {
                    short[] shortArray = new short[length];
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            shortArray[i] = (byte)GameCanvas.readByte(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            shortArray[i] = (short)GameCanvas.readShort(inputStream);
                        }
                    }
                    result = shortArray;
                    break;
                }
                case 2: {
                    int[] intArray = new int[length];
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (byte)GameCanvas.readByte(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = (short)GameCanvas.readShort(inputStream);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            intArray[i] = GameCanvas.readInt(inputStream);
                        }
                    }
                    result = intArray;
                    break;
                }
                default: {
                    Object[] objectArray;
                    switch (type & 3) {
                        case 0: {
                            // elementSize 2 builds an array of plain arrays; any other size builds
                            // one more level, each element read recursively.
                            objectArray = elementSize == 2 ? (Object[])new byte[length][] : (Object[])new byte[length][][];
                            break;
                        }
                        case 1: {
                            objectArray = elementSize == 2 ? (Object[])new short[length][] : (Object[])new short[length][][];
                            break;
                        }
                        default: {
                            objectArray = elementSize == 2 ? (Object[])new int[length][] : (Object[])new int[length][][];
                        }
                    }
                    for (int i = 0; i < length; ++i) {
                        objectArray[i] = GameCanvas.readObject(inputStream);
                    }
                    result = objectArray;
                    break;
                }
            }
        }
        catch (Exception exception) {
        }
        return result;
    }

    /**
     * At end of stream read() gives -1, which is returned uncounted rather than thrown.
     */
    private static int readByte(InputStream inputStream) throws IOException {
        int value;
        if ((value = inputStream.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort(InputStream inputStream) throws IOException {
        return GameCanvas.readByte(inputStream) & 0xFF | (GameCanvas.readByte(inputStream) & 0xFF) << 8;
    }

    private static int readInt(InputStream inputStream) throws IOException {
        return GameCanvas.readByte(inputStream) & 0xFF | (GameCanvas.readByte(inputStream) & 0xFF) << 8 | ((GameCanvas.readByte(inputStream) & 0xFF) << 16 | (GameCanvas.readByte(inputStream) & 0xFF) << 24);
    }

    /**
     * bytesRead always advances by the full length, even if the loop stops early on an exception.
     */
    private static int readFully(InputStream inputStream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = inputStream.read(buffer, position, remaining);
                remaining -= read;
                position += read;
            }
        }
        catch (Exception exception) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Indices 0 to 14 map to two-letter codes; any other index gives null.
     */
    private static String getLanguageCode(int index) {
        switch (index) {
            case 0: {
                return englishCode;
            }
            case 1: {
                return germanCode;
            }
            case 2: {
                return frenchCode;
            }
            case 3: {
                return italianCode;
            }
            case 4: {
                return spanishCode;
            }
            case 5: {
                return brazilCode;
            }
            case 6: {
                return portugueseCode;
            }
            case 7: {
                return japaneseCode;
            }
            case 8: {
                return chineseCode;
            }
            case 9: {
                return koreanCode;
            }
            case 10: {
                return russianCode;
            }
            case 11: {
                return turkishCode;
            }
            case 12: {
                return polishCode;
            }
            case 13: {
                return czechCode;
            }
            case 14: {
                return dutchCode;
            }
        }
        return null;
    }

    /**
     * encodedOffsets[0] stays 0 and entry i spans offsets[i] to offsets[i+1], so the last offset
     * is the total byte count. The return value counts those bytes plus 4 per offset: 3 entries in
     * 40 bytes give 40 + 16 = 56.
     */
    private static int readStringTable(InputStream inputStream) {
        try {
            stringCount = GameCanvas.readInt(inputStream);
            encodedOffsets = new int[stringCount + 1];
            for (int i = 1; i < stringCount + 1; ++i) {
                GameCanvas.encodedOffsets[i] = GameCanvas.readInt(inputStream);
            }
            encodedBytes = new byte[GameCanvas.encodedOffsets[stringCount]];
            GameCanvas.readFully(inputStream, encodedBytes, 0, GameCanvas.encodedBytes.length);
        }
        catch (Exception exception) {
        }
        return GameCanvas.encodedBytes.length + (stringCount + 1 << 2);
    }

    private static void loadLocalizedText(String archiveName, int entry) {
        // The old table is dropped before the archive is opened, so a failed load leaves an empty
        // table, not stale text.
        GameCanvas.clearStringTable();
        GameCanvas.openArchive(archiveName);
        GameCanvas.readSize(entry);
        if (compressedFlag) {
            // A compressed entry is decoded whole into memory and parsed from there.
            byte[] data = GameCanvas.decodeResource(entry);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            GameCanvas.readStringTable(stream);
        } else {
            GameCanvas.readStringTable(resourceStream);
        }
        GameCanvas.closeArchive();
    }

    /**
     * Handles 1- to 3-byte sequences only; a 4-byte, malformed or truncated sequence makes the
     * whole result "". One char per input byte is always enough room. Example: 0xC3 0xA9 gives
     * 0xE9.
     */
    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];
        int charCount = 0;
        int pos = offset;
        int end = offset + length;
        while (pos < end) {
            if ((bytes[pos] & 0x80) == 0) {
                chars[charCount++] = (char)bytes[pos++];
                continue;
            }
            if ((bytes[pos] & 0xF0) == 224 && pos + 2 < end && (bytes[pos + 1] & 0xC0) == 128 && (bytes[pos + 2] & 0xC0) == 128) {
                chars[charCount++] = (char)((bytes[pos] & 0xF) << 12 | (bytes[pos + 1] & 0x3F) << 6 | bytes[pos + 2] & 0x3F);
                pos += 3;
                continue;
            }
            if ((bytes[pos] & 0xE0) == 192 && pos + 1 < end && (bytes[pos + 1] & 0xC0) == 128) {
                chars[charCount++] = (char)((bytes[pos] & 0x1F) << 6 | bytes[pos + 1] & 0x3F);
                pos += 2;
                continue;
            }
            return "";
        }
        return new String(chars, 0, charCount);
    }

    private static String getTableString(int index) {
        try {
            int length;
            // An empty entry gives null, not "", and so does an index outside the table.
            if ((length = encodedOffsets[index + 1] - encodedOffsets[index]) == 0) {
                return null;
            }
            // Other charsets go through the platform decoder.
            if (!charset.equals("UTF-8")) {
                return new String(encodedBytes, encodedOffsets[index], length, charset);
            }
            return GameCanvas.decodeUtf8(encodedBytes, encodedOffsets[index], length);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void clearStringTable() {
        if (languageNames != null) {
            for (int i = 0; i < stringCount; ++i) {
                languageNames[i] = null;
            }
            languageNames = null;
        }
        encodedOffsets = null;
        encodedBytes = null;
        stringCount = 0;
    }

    // Replaces the placeholders "%s0" to "%s9" with the matching arguments.
    private static String formatString(String format, String[] args) {
        String result = "";
        // 37 is '%'. A string without one comes back as the same object.
        if (format.indexOf(37) < 0) {
            return format;
        }
        int copyStart = 0;
        int search = 0;
        do {
            int argIndex;
            // A '%' as the last character ends the scan and is copied literally.
            if ((search = format.indexOf(37, search)) >= 0 && search != format.length() - 1) {
                if (format.charAt(search + 1) == 's') {
                    argIndex = -1;
                    if (search + 2 < format.length()) {
                        // 48 is '0'. A "%s" at the end or followed by a non-digit is kept as
                        // written.
                        argIndex = format.charAt(search + 2) - 48;
                    }
                    if (argIndex >= 0 && argIndex <= 9) {
                        result = new StringBuffer().append(result).append(format.substring(copyStart, search)).toString();
                        // args must have at least argIndex+1 entries. "Lv %s0/%s1" with {"3", "9"}
                        // gives "Lv 3/9".
                        result = new StringBuffer().append(result).append(args[argIndex]).toString();
                        copyStart = search + 3;
                        search = copyStart;
                        continue;
                    }
                    ++search;
                    continue;
                }
                ++search;
                continue;
            }
            result = new StringBuffer().append(result).append(format.substring(copyStart)).toString();
            search = -1;
        } while (search >= 0);
        return result;
    }

    /**
     * Fills the 256-pixel buffer used by fillPatternRect with one ARGB color. Calling it again
     * with the same color does not refill.
     */
    public static void setFillColor(int color) {
        if (color != fillColor || fillPixels == null) {
            fillColor = color;
            if (fillPixels == null) {
                fillPixels = new int[256];
            }
            for (int i = 256; i > 0; fillPixels[--i] = color) {
            }
        }
    }

    /**
     * setFillColor must have run first. The rectangle is cut to the current clip, and the clip is
     * narrowed to that area so the 16x16 tiles cannot spill past it. The old clip is restored
     * afterwards.
     */
    public static void fillPatternRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        GameCanvas.setClip(graphics, left, top, visibleWidth, visibleHeight);
        // Under 256 pixels the whole area fits in the buffer with scan equal to its width, e.g. 15
        // x 17 = 255.
        if (visibleWidth * visibleHeight < 256) {
            GameCanvas.drawRgb(graphics, fillPixels, 0, visibleWidth, left, top, visibleWidth, visibleHeight, true);
        } else {
            // the fill buffer holds 256 pixels, so larger areas are covered in 16x16 tiles
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;
            for (int tileX = left; tileX < right; tileX += 16) {
                for (int tileY = top; tileY < bottom; tileY += 16) {
                    GameCanvas.drawRgb(graphics, fillPixels, 0, 16, tileX, tileY, 16, 16, true);
                }
            }
        }
        GameCanvas.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    static void drawBorder(Graphics graphics, int x, int y, int width, int height, int color) {
        // The top byte of color is used as alpha for every edge, the low 24 bits as the RGB.
        int alpha = color >>> 24;
        int rgb = color & 0xFFFFFF;
        GameCanvas.drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        GameCanvas.drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    private static final void drawRgbPart(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        GameCanvas.drawRgb(graphics, rgb, 0, scanLength, x, y, width, height, processAlpha);
    }
    /**
     * Read by Unit.drawUnits and Unit.drawStaticLayer: units and the static layer are drawn only
     * while it is above 0, and at 1 the station kinds also copy baseDrawLayer into drawLayer each frame.
     * Nothing sets it, so it starts at 1.
     */
    static int drawPass = 1;
    /**
     * Power-up durations in seconds, two per picker slot (slot * 2 + level / 2 - 1). The values
     * are placeholders; a pick starts only at 10 seconds or more (Unit action 16).
     */
    static int[] powerUpDurations = { 15, 30, 15, 30, 15, 30, 15, 30, 15, 30 };
    /**
     * Customer turn limits, divided by 50 when a customer is created (turnMinimum, turnLimit). The
     * values are placeholders: two turns, as the tutorial level's fixed limits.
     */
    static int minTurnsScaled = 100;
    static int maxTurnsScaled = 100;
}
