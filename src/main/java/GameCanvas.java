import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field here is static, so all instances of this canvas share one copy of the game state,
 * and each array keeps the size it gets when the class loads.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable,
		Tickable, Runnable {
	static int menuState = -1;
	static int homeX;

	static int fireCount = 0;
	static boolean soundEnabled = false;

	private static int cameraX = 0;
	private static int cameraY = 0;

	private static int itemIndex = 0;
	private static int selectedSlot2 = 0;
	private static int delayFrames = 5;
	static int bulletCount = -1;

	static int frameCounter = 2;
	static boolean flagB3 = true;
	static boolean[] flags = new boolean[5];

	private static int pageIndex = 0;

	private static int itemCursor = 0;
	private static int[] itemCounts = new int[4];

	private static int columnIndex = 0;
	private static Unit[] actors = new Unit[40];

	private static int livesLeft = 0;
	private static int comboCount = 0;
	private static int hitCount2 = 0;
	/**
	 * The rows are ragged, with lengths 12, 15, 15, 18, 20, 20 and 20, and every entry is 0 to 3.
	 * Bound any index into a row by that row's own length.
	 */
	private static int[][] levelData = { { 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 2 },
			{ 1, 1, 2, 2, 2, 1, 1, 1, 1, 0, 2, 2, 1, 0, 0},
			{ 3, 3, 2, 3, 3, 1, 1, 1, 1, 3, 3, 2, 1, 3, 0},
			{ 0, 0, 0, 2, 2, 3, 3, 3, 3, 3, 1, 1, 2, 2, 0, 1, 2, 2},
			{ 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 2, 0, 3, 1, 3, 3, 3},
			{ 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 0, 0, 3, 3, 2, 3},
			{ 0, 0, 0, 0, 0, 0, 3, 3, 2, 2, 2, 2, 2, 2, 0, 3, 1, 3, 3, 3} };
	static int mode = -1;
	private static int keyLeft = 655363;
	private static int keyDown = 786436;
	private static int actionKeyOk = 524289;
	static int actionKeyNext = 917506;
	public static int keyFire = 720901;

	private static long startTime = 0L;

	private static int pauseDelay = -1;
	private static int bonusTimer2 = -1;
	private static int comboCount2 = -1;

	private static int pendingEffect = -1;
	static int dialogIndex = -1;
	private static int dialogTimer = -1;

	private static boolean flagA = false;

	private static int[] animA = null;
	private static int[] animB = { 30, 36, 41, 39, 38, 1, 31, 32, 0, 33, 34, 6,
			142, 140, 0, 37, 40, 141, 35 };
	private static int[] menuItems = { 30, 145, 22, 21, 20, 23, 47, 6, 140, 0,
			156, 48 };
	private static int[] animD = { 46, 143, 20, 42, 43, 6, 140, 0, 2, 44, 0,
			45, 148, 157, 54 };

	/**
	 * This is identical to animD except at one position, where it holds 149 instead of 148.
	 */
	private static int[] menuItemsD = { 46, 143, 20, 42, 43, 6, 140, 0, 2, 44,
			0, 45, 149, 157, 54 };
	private static int[] defaultRows = { 52, 146, 50, 49, 50, 51, 6, 140, 0,
			149, 157, 54 };
	private static int[] defaultSlots = { 46, 143, 20, 23, 42, 43, 6, 140, 0, 2,
			44, 0, 45, 157, 54 };
	private static int[] altMenuItems = { 22, 21, 20, 34, 23, 156, 6, 53, 140,
			0 };
	private static int[] menuItemsH = { 30, 152, 6, 151, 140, 0 };
	private static int[] heights = { 46, 153, 150 };
	private static int[] itemIds = { 30, 22, 21, 20, 34, 23, 156, 6, 142, 140,
			0 };

	private static int[] menuItemsK = { 31, 48, 22, 23, 47, 32, 30, 29, 27, 26,
			37, 36, 35, 34, 39, 38, 40, 41, 42, 46, 25, 28, 43, 45, 94, 95 };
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
	static int[] soundLengths = { 0, 1, 1, 1, 2, 0, 3, 0, 4, 0, 5, 1, 6, 0, 7,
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
	private static int[] columnMeta = { 21, 22, 25, 82, 37, 27, 26, 28 };
	/**
	 * This matches columnMeta except for the first entry, which is 23 here and 21 there.
	 */
	private static int[] colWidths = { 23, 22, 25, 82, 37, 27, 26, 28 };
	private static int[] mainMenu = { 278, 283, 288, 291, 292, 290 };
	private static int[] cursorPositions = { 32, 32, 32 };

	// Local tables built during class setup and never read.
	static {
		int[] pairA = { 12, 13 };
		int[] pairB = { 286, 287 };
		int[] pairC = { 4, 5 };
		int[] pairD = { 299, 300 };
	}

	private static int[] colors = { 10, 98, 86 };
	private static int[] alphas = { 283, 285 };
	private static int[] angles = { 0 };
	private static int[] bestScores = { 78, 79 };
	private static int[] cursorHistory = new int[11];
	private static int[] hitboxes = new int[20];
	public static int currentLevel2 = -1;
	private static byte[][] tileData = new byte[4][394];
	
	/**
	 * This has the same 4 by 394 shape as tileData, but holds ints instead of bytes.
	 */
	public static int[][] bestScores2 = new int[4][394];
	
	private static byte[] rawData = new byte[3];
	private static int bufferPos = -1;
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
	private static int[] cursorIndexes = new int[] { 0, 1, 2, 3, 4, 5, 6 };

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

	static int gravityX = 0;
	static int enemyCount = 0;
	static int rowWidth = 0;
	static int bossCount = 0;
	static int ballX = 0;
	static int ballY = 0;
	static int combo = 0;
	static int collectCount = 0;
	static int gravity = 100;
	private static int bonusInterval = 2;

	private static int gameMode3 = 0;

	static boolean applyState = true;

	private static int bonusTimer = 0;
	static int bestTime = Integer.MAX_VALUE;
	private static int dashCooldown = 0;
	private static int scoreY = 0;
	static boolean exitRequested = false;
	private static boolean[] flags2 = new boolean[2];
	private static String[] labels2 = { "", "", "", "SYSTEM" };
	private static String statusText = "";
	private static boolean[] completedFlags = new boolean[100];
	private static boolean[] axisHeld = new boolean[2];
	private static int[] dialogOffsets = { 119, 124, 124, 127, 127, 131, 136,
			141, 146, 151, 158, 158, 164, 167, 170, 173 };
	private static int[] colOffsets = { 8, 14, 13, 14, 9, 9 };
	private static int[] priceTable = { 12, 8, 10, 10, 8 };

	private static boolean dirty2 = false;
	private static boolean flagE = false;
	/**
	 * There are 15 pairs of consecutive values, stepping by 2 from 252/253 up to 280/281.
	 * iconTable below has the same shape, from 479/480 up to 507/508.
	 */
	private static short[][] fontTable = { { 252, 253 }, { 254, 255 },
			{ 256, 257 }, { 258, 259 }, { 260, 261 }, { 262, 263 },
			{ 264, 265 }, { 266, 267 }, { 268, 269 }, { 270, 271 },
			{ 272, 273 }, { 274, 275 }, { 276, 277 }, { 278, 279 },
			{ 280, 281 } };
	private static short[][] iconTable = { { 479, 480 }, { 481, 482 },
			{ 483, 484 }, { 485, 486 }, { 487, 488 }, { 489, 490 },
			{ 491, 492 }, { 493, 494 }, { 495, 496 }, { 497, 498 },
			{ 499, 500 }, { 501, 502 }, { 503, 504 }, { 505, 506 },
			{ 507, 508 } };
	private static boolean activeFlag = false;
	private static int blinkTimer2 = 15;
	private static boolean hazardOn = true;

	public static boolean isBusy = false;
	private static int lineSpacing = 10;
	private static int scrollY2 = 40;
	private static int moveSpeed = 1;
	private static int jumpHeight = 0;

	public static boolean[] doorOpen = new boolean[7];
	private static int bossPhase = 0;
	private static boolean hasMap = false;
	private static int cursorMin = 107;
	/**
	 * Java rejects a forward reference by simple name in a static initializer, so these four
	 * fields must stay in this order. As written they hold 107, 132, 133 and 134.
	 */
	private static int layoutHeightA = cursorMin + 25;
	private static int cursorMax = layoutHeightA + 1;
	private static int cursorLimit = cursorMax + 1;

	private static boolean[] hintShown = new boolean[4];
	private static boolean isPlayerHit = false;
	private static int baseY = -140;
	private static boolean[] boardFlags = new boolean[] { false, false, false,
			false };
	private static boolean[] collisionB = new boolean[] { false, false, false,
			false, false };
	private static boolean[] activeFlags = new boolean[] { false, false, false,
			false };
	private static boolean[] collisionD = new boolean[2];
	private static boolean[] collisionE = new boolean[3];
	/**
	 * collisionB must stay declared above this line for the same reason. It gives 5 rows of 3, and
	 * changing collisionB's length changes the row count here.
	 */
	private static boolean[][] cellFlags = new boolean[collisionB.length][3];

	private static boolean[] bridgeDown = new boolean[4];

	private static boolean[] buttonHeld = new boolean[2];
	private static boolean[] flagsE = new boolean[2];

	private static int[] counters = new int[5];
	private static int cellWidth2 = -1;
	private static int cellHeight2 = -1;
	private static int cursorX2 = 0;
	private static int cursorY2 = 0;
	private static int hudWidth = -1;
	private static int cursorCell = 0;
	private static int cursorColumn = 0;
	private static int cursorRow = 0;
	private static boolean cellChanged = false;
	private static int[] cellStates = new int[35];
	private static int[] cellBaseX = new int[14];

	private static int[] cellPos = new int[14];
	private static int activeEnemies = 0;
	private static int[] comboSequence = { 17, 1, 7, 9, 2, 13, 15, 17 };
	private static int[] comboKeys = { 16, 17, 1, 2, 17 };
	private static int comboIndex = 0;
	private static int comboTimer = 0;
	private static int reserveCounter = 0;

	private static int horizon = 176;
	private static boolean[] achievementFlags = new boolean[5];
	private static boolean[] keyDownState = new boolean[5];
	private static int blinkTimer = 0;
	private static int blinkCount = 0;
	private static int blinkRate = 0;
	public static int bulletSpeed = 0;
	private static int medalCount = 0;
	private static int musicVolume = 0;

	public static int bonusCount = 0;

	private static boolean[] buttonHeld2 = new boolean[2];

	private static boolean resumeRequested = true;




	private static boolean refreshRequested = true;
	private static int[] choiceAnswers = new int[5];
	private static int[] choicePos = new int[2];

	private static int[] itemY = new int[2];
	static int cameraX2 = 100;
	private static int[] optionValues = new int[4];
	private static int[] optionDefaults = new int[4];
	private static boolean hasMoved = false;
	/**
	 * The eight angles are 45 degrees apart, start at 90 and wrap past 315 to 0. angleBuffer has
	 * one slot for each entry.
	 */
	private static int[] angles2 = { 90, 135, 180, 225, 270, 315, 0, 45 };
	private static int angleIndex = 0;
	private static int[] angleBuffer = new int[8];
	private static int[] hintTable = { 0, 1, 1, 0, 0, 2, 1, 1, 1, 0, 0, 0, 0, 0,
			0, 0, 2, 0, 1, 2, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2,
			1, 1, 0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	private static int baseTimer = 30000;
	private static int checkpoint = 0;
	private static int fadeAlpha2 = 0;
	private static boolean isFadeIn = false;
	private static boolean helpOpen = false;
	private static int creditsTick = 0;
	private static int creditsOffset = 0;

	static int cameraDown = 0;

	static int cameraLag = 1;
	private static int cameraSpeed2 = -1;
	private static int cameraAccel = -1;
	private static int cameraDrag = 2;
	private static boolean cameraEnabled = false;
	static final boolean IS_ENABLED = true;

}
