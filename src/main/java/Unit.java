// This file is the first of nine parts of the Unit class. This part holds the
// field declarations and the static setup, plus the routine that flushes the
// unit queues. Members declared in the other parts that this part uses:
//   private static void insert(Unit unit, int slot)
//   final void unlink()
//   private void updateState()
//   private int sortKey()
final class Unit {
    /**
     * One list head per queue; flushQueues walks exactly these four, so the loop bound there must
     * change with this length.
     */
    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean moving;
    private boolean active3;
    private boolean carrying = false;
    private int pendingCount = 0;
    private int spare;
    private static int soundState;
    static int tickCount;
    static Unit headNode;
    static Unit first;
    static Unit current;
    static Unit headC;
    static Unit fourthBox;
    Unit owner;
    static Unit captive;
    static Unit freeNode;
    static Unit[] pool;
    static int frameTimer;
    static int pendingSpawn = 0;
    static boolean initialized;
    static int[] hitBoxes = new int[40];
    static int hitBoxCount;
    Unit target;
    Unit next;
    boolean blocked;
    boolean active2;
    boolean isHidden;
    private int depthLevel;
    int dragX2;
    int lastX;
    int dragZ;
    private int attackDelay = 0;
    static int cursor;
    public static Unit[] activeNodes;
    private static int activeCount;
    public static boolean allowAction;
    public static boolean buildMode;
    private int health;
    static boolean finished;
    private static int flashTimer;
    private int bonus;
    int kind;
    private int lastX2;
    private int lastY2;
    private int health2;
    private int pending;
    private boolean attacking;
    private boolean armed;
    private int cooldown;
    int colorIndex;
    private boolean hovered;
    private boolean isEnabled;
    private int lastShotTime;
    private int endTime;
    private boolean charged;
    private boolean hidden;
    static boolean alerted;
    private int iconId;
    private boolean hasKey;
    private boolean active;
    private boolean hasWeapon;
    private boolean facingLeft;
    private boolean facingRight;
    private boolean dead;
    private boolean done;
    static int[] counters = new int[5];
    private static int[] pieceTypes = new int[5];
    static boolean[] done2 = new boolean[5];
    static int[][] routes;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    static int difficulty;
    private static int comboCount = 0;
    public static boolean allowRoutes;
    private static int[][] hotspots = new int[8][3];
    public static boolean hotspotsInit;
    static int freezeCount = 0;
    static int[] itemCounts = new int[8];
    static boolean finishedFlag;
    private Unit nextNode;
    private int lastState;
    static int boxIndex = 0;
    static int[][] boxPositions = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[][] routes2 = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] boxUsed = new int[4];
    public static boolean[] enabled = {false, false, false, false};
    public static short[] colorCodes;
    public static boolean[] spellUnlocked;
    public static boolean[] doorFlags;
    public static short[] tileIds;
    public static boolean[] enemyFlags;
    public static boolean[] enabledSlots;
    public static short[] itemIds;
    public static boolean[] coinFlags;
    public static boolean[] enabledPairs;
    public static short[] soundIds;
    public static boolean[] barracksUnlocked;
    public static boolean[] enabledGroups;
    public static short[] spriteIds;
    int index;
    int cellY;
    boolean autoSend;
    int lastQueued;
    int count;
    static boolean disabled;
    static Unit focusUnit;
    private static int selectSlot;
    static String label;
    static short[] infoGlyphs;
    private static boolean[] confirmFlags;
    private static boolean[] blockedTiles;
    private short[] bounds;
    private static byte[] encodedData;
    private int[] cellValues;
    private int[] firstTouch;
    private int[] pathSteps;
    private int cycleState;
    private int boardX;
    private int boardY;
    private int boardW;
    private int boardH;
    private int frameIndex;
    private PathFinder pathFinder;
    int rank;
    private static int pathCount;
    private static int pathIndex;
    private static int[][] colorTable;
    private int cursorX;
    private int cursorY;
    private int dragX;
    private int dragY;
    private int scrollX;
    private int scrollY;
    private int targetY;
    boolean autoFire;
    private int facing;
    private boolean attacked;
    private static int baseSpeed;
    private int fireRateDiv = 1;
    private int fireRateMul = 1;
    private int jumpHeight;
    private int fallCount = 0;
    private boolean isWinner;
    static int[] actorQueue;
    static int queueSize;
    int ammo;
    private boolean isBonus;
    boolean hasPath;
    private int[] currentRow;
    private int enemyCount;
    static int[][] mapRows;
    static int[][] chunkTable;
    static int[][] mapTiles;
    static int[][] lanes;
    static int[] mapWidths;
    static int[] mapHeights;
    static int[] mapStarts;
    static int[] mapGoals;
    static int[] editMode;
    static int rowCount;
    static int pathCount2;
    static int laneCount;
    static int upgradeLevel;
    static Unit[] activeNodes2;
    private int assignedRow;
    private static int currentIndex;
    static boolean isRunning;
    static int[] levelOffsets;
    static byte[] levelData;
    static int[] hitCounts;
    /**
     * Link to the next unit in the same slot list. flushQueues also borrows it to chain units
     * waiting to be re-inserted.
     */
    Unit nextUnit;
    private Unit prev;
    private Unit partner;
    private String bubbleText;
    private int actionTimer;
    private int actionCount;
    int boxKind;
    int groupIndex = -1;
    int kind2;
    int posX;
    int posY;
    int damage;
    int armor;
    int slotIndex;
    private int attackPower;
    private int defensePower;
    /**
     * Sort key seen at the last flush. It starts at 0, so a new unit whose key is 0 is not
     * re-inserted on its first flush.
     */
    private int lastSortKey;
    private int cost;
    private boolean isCollected;
    int behaviorCode;
    private int fadeAlpha;
    private int fadeSpeed;
    private int shakeAmount;
    static int[] highScores;
    Sprite2 animator;
    private Sprite2 childA;
    private Sprite2 childB;
    private Sprite2 childC;
    boolean dragging;
    boolean dragActive;
    int flagCount;
    int lastY;
    private int bounceCount;
    private int dashTimer;
    int bobX;
    int attackRange;
    int targetIndex = -1;
    static int[] activeKeys;
    int action;
    private int ownSlot = -1;
    int mode;
    private int action2;
    private int deathCount;
    boolean dead2;
    int branchType;
    private int chargeState;
    private static int bombCount;
    static int attackMode;
    private static int[][] damageTable;
    private static int[][] costTable;
    private static int[][] rewardTable;
    static int[] flatTable;
    static int flatCount;
    static int forkTotal;
    private int bonusPoints;
    private int remaining;
    private int powerTime;
    private boolean forced;
    private int blinkTime;
    private int lastMove = -1;
    private int moveCount = 0;
    private boolean isOpen;
    private int routeSelector;
    private int[] frameIndices;
    private static int musicVolume;
    private static int direction;
    static int enemyX;
    static int occupancy;
    private static int[] kills;
    private static int[] losses;

    static {
        boolean[] defaultFlags = {false, false, false, false};
        colorCodes = new short[]{121, 122, 123, 124};
        // Each pair of flag arrays below is sized to match the id array that follows it (5, 4, 2
        // and 3 entries). Keep the lengths in step when adding ids.
        spellUnlocked = new boolean[5];
        doorFlags = new boolean[5];
        tileIds = new short[]{125, 126, 127, 128, 129};
        enemyFlags = new boolean[4];
        enabledSlots = new boolean[4];
        itemIds = new short[]{130, 131, 132, 133};
        coinFlags = new boolean[2];
        enabledPairs = new boolean[2];
        soundIds = new short[]{134, 135};
        barracksUnlocked = new boolean[3];
        enabledGroups = new boolean[3];
        spriteIds = new short[]{136, 137, 138};
        // Starts as null, not as an empty array.
        infoGlyphs = null;
        confirmFlags = new boolean[2];
        blockedTiles = new boolean[2];
        colorTable = new int[256][2];
        // Held in GameCanvas fixed-point form, so mix it only with other toFixed values, not raw
        // integers.
        baseSpeed = GameCanvas.toFixedPoint(20);
        isRunning = true;
        levelData = new byte[]{9, 5, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9,
                6, 2, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 7, 2, 2, 2, 1,
                0, 1, 1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 2, 2, 2, 0, 2, 1, 0, 0,
                0, 0, 0, 2, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 9, 2, 2, 2, 2, 0, 2, 2, 0, 0, 0, 0, 0, 2, 2,
                0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 6, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
                0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 7, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0,
                0, 0, 0, 0, 9, 8, 2, 2, 2, 1, 0, 1, 1, 1, 1, 0, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9,
                9, 2, 2, 2, 2, 0, 2, 1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2,
                2, 0, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 2, 3, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 7, 1, 1, 1, 1, 0, 1, 0, 1,
                0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 8, 2, 1, 1, 1, 0, 1, 1, 1, 0, 0, 0, 0, 2,
                1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 9, 2, 2, 2, 1, 0, 2, 1, 1, 1, 0, 0, 0, 2, 1, 1, 0, 1, 2,
                1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0, 2, 2, 2, 1, 0, 0, 0, 2, 2, 1, 0, 1, 3, 1, 0, 0, 0,
                2, 0, 1, 0, 0, 1, 9, 11, 2, 2, 2, 2, 0, 2, 2, 2, 2, 0, 0, 0, 2, 2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 0, 1, 0,
                1, 1, 9, 8, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 9, 9, 2,
                1, 2, 1, 0, 1, 1, 1, 0, 1, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 2, 2, 2, 0,
                2, 1, 1, 1, 1, 0, 0, 2, 2, 0, 0, 1, 2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 2, 1,
                1, 1, 0, 2, 2, 1, 0, 1, 2, 1, 1, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 0, 2,
                2, 2, 0, 2, 3, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 9, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1,
                0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 10, 2, 1, 2, 1, 0, 1, 1, 1, 1, 1, 0, 0, 2, 1, 0, 0, 1, 1, 1, 0, 0, 0,
                1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2, 2, 1, 2, 1, 1, 1, 1, 1, 0, 2, 1, 1, 0, 1, 2, 1, 1, 0, 0, 2, 0, 1, 0,
                0, 1, 9, 12, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 1, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 13,
                2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 2, 1, 1, 1, 1, 1, 9, 10, 1, 1, 1, 1,
                0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 9, 11, 2, 2, 2, 1, 0, 2, 1, 2,
                1, 2, 1, 0, 2, 1, 1, 0, 1, 1, 1, 0, 0, 0, 2, 0, 1, 0, 0, 1, 9, 12, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 0,
                2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 1, 1, 0, 1, 1, 9, 13, 3, 3, 2, 2, 2, 3, 2, 3, 2, 2, 2, 1, 2, 2, 2, 2,
                2, 2, 1, 1, 1, 0, 2, 1, 1, 1, 1, 1, 9, 14, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 2, 3, 2, 2,
                1, 1, 3, 1, 1, 1, 1, 1, 9, 11, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0,
                0, 0, 0, 2, 9, 12, 2, 1, 2, 1, 0, 2, 1, 2, 1, 2, 1, 0, 2, 1, 1, 0, 1, 2, 1, 0, 0, 0, 2, 0, 2, 0, 0, 2,
                9, 13, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 0, 2, 2, 2, 0, 1, 2, 1, 1, 0, 0, 2, 2, 2, 0, 2, 2, 9, 14, 3, 3,
                2, 2, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 2, 1, 1, 1, 3, 2, 2, 2, 2, 2, 9, 15, 3, 3, 3, 3, 3, 3,
                3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 9, 12, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1,
                1, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 2, 0, 0, 2, 9, 13, 2, 2, 2, 1, 0, 2, 1, 2, 1, 2, 2, 0, 2, 1,
                1, 0, 1, 2, 1, 0, 0, 0, 2, 2, 2, 0, 2, 2, 9, 14, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 0, 2, 3,
                1, 1, 0, 0, 3, 2, 2, 2, 2, 2, 9, 15, 3, 3, 2, 2, 2, 3, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 3, 4, 1, 1, 1, 1,
                3, 2, 2, 2, 2, 2, 9, 16, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 2, 2, 2, 2, 3, 2, 2, 2,
                2, 2};
        hitCounts = new int[]{
                0, 1, 0, 20, 0, 0, 2, 60, 0, 2, 0, 100, 1, 5, 0, 30,
                1, 4, 0, 100, 2, 1, 0, 30, 2, 11, 0, 60, 3, 1, 2, 30,
                3, 9, 0, 70, 3, 8, 0, 100, 4, 5, 1, 50, 4, 9, 0, 100,
                5, 0, 0, 30, 5, 16, 0, 60, 5, 17, 0, 100, 6, 0, 0, 30,
                6, 16, 0, 60, 6, 17, 0, 100, 7, 0, 0, 30, 7, 16, 0, 60,
                7, 17, 0, 100
        };
        activeKeys = new int[4];
        bombCount = 0;
        attackMode = 0;
        // Rows 0 to 2 are all zero. Row 10 has five entries and every other row four, so code
        // reading a row should go by that row's own length.
        damageTable = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1500, 3000, 5000, 77777}, {200, 1000, 2500, 77777},
                {200, 1000, 4000, 77777}, {800, 1500, 5000, 77777}, {800, 1500, 4000, 77777}, {800, 2000, 5000, 77777},
                {800, 2000, 4000, 77777}, {1000, 2000, 4000, 7000, 777777}, {200, 600, 1000, 1500, 77777}};
        costTable = new int[][]{{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777}};
        rewardTable = new int[][]{{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000}};
    }

    // Re-inserts units whose sort key changed, then updates kind-25 units before all others.
    static void flushQueues() {
        // Each queue is fully re-sorted and updated before the next queue is touched.
        for (int q = 0; q < 4; q++) {
            Unit u = slots[q];
            Unit pivot = null;
            while (u != null) {
                // The successor is saved first because unlink and the relink below rewrite
                // nextUnit.
                Unit next = u.nextUnit;
                int k;
                // Only units whose key changed since the last flush leave their place. Units with
                // unchanged keys keep their position, so an unchanged list costs one sortKey call
                // per unit.
                if ((k = u.sortKey()) != u.lastSortKey) {
                    u.lastSortKey = k;
                    // The unit must be off the slot list before nextUnit is reused as the
                    // pending-chain link. Otherwise the list would be cut at this unit.
                    u.unlink();
                    // The unit is pushed onto the front of the pending chain. The chain therefore
                    // holds changed units in reverse list order. For example, list order A, B, C
                    // becomes C, B, A.
                    u.nextUnit = pivot;
                    pivot = u;
                }
                u = next;
            }
            // Changed units go back in through insert in that reversed order. Because nextUnit was
            // saved before each call, insert is free to rewrite it.
            u = pivot;
            while (u != null) {
                Unit next = u.nextUnit;
                insert(u, q);
                u = next;
            }
            // Kind-25 units update before the other units of this queue only. All of queue 0 still
            // updates before any kind-25 unit in queue 1.
            u = slots[q];
            while (u != null) {
                // The successor is saved before updateState, so the walk does not read u.nextUnit
                // after the call.
                Unit next = u.nextUnit;
                if (u.kind2 == 25)
                    u.updateState();
                u = next;
            }
            // If updateState changes a unit's sort key, that unit keeps its current place until
            // the next flushQueues call.
            u = slots[q];
            while (u != null) {
                Unit next = u.nextUnit;
                if (u.kind2 != 25)
                    u.updateState();
                u = next;
            }
        }
    }

}
