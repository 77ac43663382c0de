

/**
 * Models every actor of a shop level as a Unit told apart by unitKind: walking kind-2 units with
 * hearts and patience, the kind-3 unit kept in workerUnit, kind-22 helpers, station kinds 3 to 12,
 * kind-23 machine items, kind-25 rack boxes and the kind-16 power-up button. Units live in four
 * doubly linked lists headed by slots and kept sorted by sortKey; createUnit builds a unit and
 * inserts it into list 1. Each frame flushQueues re-sorts units whose key changed and runs
 * updateState on each, and drawStaticLayer and drawUnits then paint them through render and
 * update. Static fields shared by all units (heldUnit, workerQueue, payLineTaken, powerUpStates,
 * the rack and machine arrays) carry drags, the worker's task queue, the pay line and purchases.
 * Changed levels, states and money are written into GameCanvas.slotData before saveSlot.
 */
final class Unit {
    /**
     * Heads of the four sorted lists. flushQueues, drawUnits and drawStaticLayer walk all four,
     * while createUnit inserts into list 1 and most searches for other units (free slots, kind-2
     * units under a dragged item) read slots[1] only.
     */
    static Unit[] slots = new Unit[4];
    /**
     * Level of the kind-3 unit. render uses it as that unit's palette, and confirmSelection writes
     * it to save column 36 together with the unit's index.
     */
    public static int workerLevel;
    /**
     * Levels of the kind-22 units indexed by boxKind 0 to 3; render uses the entry as the palette,
     * and the values mirror save columns 32 to 35.
     */
    public static int[] helperLevels = new int[4];
    /**
     * Set by createUnit when data[9] is 1 and the unit starts at level -1; confirmSelection clears
     * it when the unit is bought.
     */
    private boolean forSale;
    /**
     * Set by setMarkerAnimations when wishedStation is 5 to 9 and by pay mode 7, cleared by pay
     * modes 8 and 10; update draws marks, hearts and service overlays only while it is true.
     */
    boolean showMarks;
    /**
     * Set in update when the mode-3 service wait animation ends; updateState then settles the wish
     * through setWishMode(4) and clears it again.
     */
    private boolean serviceDone = false;
    /**
     * Milliseconds the mode-3 service wait has run; it drives drawTimedAnimation and returns to 0
     * when the wait ends.
     */
    private int serviceTime = 0;
    int spare;
    private static int soundState;
    /**
     * The kind-3 unit recorded by createUnit. It walks to slots taken from workerQueue, takes
     * payments at payCounter, and receives onAction(19) when served plus lost units reach the goal
     * count.
     */
    static Unit workerUnit;
    /**
     * first, current, thirdHelper and fourthHelper are the kind-22 units with boxKind 0 to 3 whose
     * saved level is 0 or more, or that were just bought; slot kinds 5, 7, 8 and 10 each reserve
     * one of them.
     */
    static Unit first;
    static Unit current;
    static Unit thirdHelper;
    static Unit fourthHelper;
    /**
     * Helper reserved by this slot when it dispatched one; mode-3 settlement drops the reference
     * when that helper's index is above 0.
     */
    Unit servingHelper;
    /**
     * The one unit the pointer currently holds, or null. Every pick-up path checks it first so
     * only one unit is dragged at a time, and every release path sets it back to null.
     */
    static Unit heldUnit;
    /**
     * The kind-12 unit. Its next is the unit standing at pay place 0, and its queuePosition marks
     * the pay task inside workerQueue.
     */
    static Unit payCounter;
    // The kind-21 units walkers bump into (four places; the level settings of chapter 5 give more).
    static Unit[] decorationPool = new Unit[4];
    /**
     * Number of filled decorationPool entries, which is also the index loadBounds writes the next
     * kind-21 unit to.
     */
    static int decorationCount;
    /**
     * Counts taps on the kind-10 slot since the last reset; sound 24 plays only when it is 0.
     */
    static int pendingSpawn = 0;
    /**
     * Set when a drag moves a unit or starts from a drag gesture; the drop into a slot requires
     * it, so a bare press and release over a slot places nothing.
     */
    static boolean initialized;
    /**
     * Wall rectangles stored as x, y, width, height in groups of four ints, clipBoxCount of them;
     * render clips walking sprites against them, and the 40 ints hold up to 10 walls.
     */
    static int[] clipBoxes = new int[40];
    static int clipBoxCount;
    /**
     * For a kind-2 unit, the slot it stands in; for workerUnit and the helpers, the slot they walk
     * to or serve. A slot and its occupant point at each other through target and next.
     */
    Unit target;
    /**
     * Reverse link: a slot's occupant, the unit workerUnit or a helper serves, or for a kind-25
     * box the unit it was given to.
     */
    Unit next;
    /**
     * True while a kind-2 unit stands in this slot; the drop code, the removal code and the pay
     * path keep it in step with next.
     */
    boolean isOccupied;
    /**
     * Set when this slot's mini game starts; updateState returns early both for the slot and for
     * the unit standing in it while it is set.
     */
    boolean miniGameOpen;
    boolean isHidden;
    private int depthLevel;
    /**
     * Drop preview position shown while the held unit hovers over a free matching slot; -1 in
     * either coordinate means no preview.
     */
    int previewX;
    /**
     * lastX and lastY hold the position saved at pick-up; a release that is not a drop puts the
     * unit back there, and render draws the held unit there with effect 11.
     */
    int lastX;
    /**
     * Animation id stored by applyModeAnimation(true, ...) for the hover preview, or -1; update
     * switches the dragged unit and its partner to it.
     */
    int previewAnimation;
    /**
     * Slot-side flag, 1 right after a unit is dropped in, which makes drawUnits play childC until
     * that animation finishes.
     */
    private int dropEffect = 0;
    /**
     * Shared by areas 1 and 5: on area 1 it counts matching spawned units, on area 5 it is the
     * next write index into doorCustomers.
     */
    static int doorCustomerCount;
    /**
     * Units recorded on area 5 by spawnCustomer; updateState counts those standing at a kind-9
     * slot and clears the array after the award.
     */
    public static Unit[] doorCustomers;
    /**
     * Recount of doorCustomers standing at a kind-9 slot, rebuilt from 0 on every kind-2 update on
     * area 5.
     */
    static int activeCount;
    /**
     * Cleared by claimSlot whenever a pay place above 0 is taken; action 19 on area 3 gives its
     * award only while it is still true.
     */
    public static boolean payLineStayedShort;
    /**
     * Set by running a power-up or by giving a kind-23 item or kind-25 box to a unit; the area 6
     * award requires it to be false.
     */
    public static boolean helpUsed;
    private int health;
    /**
     * Set when a unit enters pay mode 8 at place 0; render then plays animation 7 of sprite 37
     * over payCounter for 1000 ms and clears it.
     */
    static boolean payCounterFlashing;
    /**
     * Milliseconds of the payCounter flash, reset to 0 by setPayMode(8) and advanced by frameDelta
     * in render.
     */
    private static int flashTimer;
    /**
     * Set by setPayMode(8) from basePay and heartCount, then added to dayMoney (and totalMoney
     * outside playModes 0 and 1) and shown by the float text.
     */
    private int payment;
    /**
     * Float text style: 0 draws frame 18 of sprite 40 above the unit, 1 draws the payment as
     * basePay plus bonus near payCounter.
     */
    private int floatTextKind;
    private int floatTextX;
    private int floatTextY;
    /**
     * Lives of a kind-2 unit, kept from 0 to 5 and drawn as five icons; at 0 updateState counts
     * the unit as lost and sends it away with onAction(13).
     */
    private int heartCount;
    /**
     * 1 after a gain and -1 after a loss; while non-zero, render keeps the float text running, and
     * it returns to 0 when the text ends.
     */
    private int healthChangeSign;
    /**
     * losingHeart and armed are set together by tickPatience when patience runs out; update plays
     * the loss animation on the first living icon and then calls changeHealth(-1, 0).
     */
    private boolean losingHeart;
    private boolean armed;
    /**
     * Milliseconds of patience left, set to 45000 on creation, on a drop, on each settled wish and
     * each time it runs out.
     */
    private int patienceTime;
    /**
     * Outcome read by setWishMode(4): 0 adds a heart, 2 removes one, and any other value leaves
     * hearts unchanged.
     */
    int wishResult;
    /**
     * True while an idle puff plays on the first living icon; the puff ends when its animation
     * reports done.
     */
    private boolean smoking;
    /**
     * Refreshed in update: true when patienceTime is 11250 or less, which doubles the puff clock
     * and selects the state-1 marker frames.
     */
    private boolean lowPatience;
    private int lastSmokeTime;
    private int smokeTime;
    /**
     * Set when a kind-25 box is given to this unit; it forces facingRight and is cleared when
     * patience runs out or the box is released in mode 2.
     */
    private boolean charged;
    /**
     * True while givenItem holds a box; a box dropped on a unit that already holds one is ignored.
     */
    private boolean holdsGivenItem;
    /**
     * True while power-up 0 runs: action-1 units stop moving, patience stops, and the -22 unit is
     * drawn on its saved frame.
     */
    static boolean timeFrozen;
    /**
     * Frame of the -22 unit saved once when power-up 0 starts; frozenFrameSaved guards the save.
     */
    private int frozenFrame;
    private boolean frozenFrameSaved;
    private boolean hasWeapon;
    /**
     * facingLeft and facingRight come from the slot kind and level, or from charged and done;
     * either one lowers patience drain by 12 ms per frame and changes the life icon frames.
     */
    private boolean facingLeft;
    private boolean facingRight;
    /**
     * Guards the single extra heart given while power-up 1 runs.
     */
    private boolean powerUpHeartGiven;
    /**
     * Set when the float text of a marked unit ends; like charged, it forces facingRight.
     */
    private boolean done;
    /**
     * Per-slot power-up state, -1 when absent; the values the code sets and tests are 0, 2, 3 and
     * 5, and they mirror save columns 37 to 41.
     */
    static int[] powerUpStates = new int[5];
    /**
     * Per-slot values read from chapter columns 25 to 29 minus 1; a negative value makes the slot
     * absent, 0 gives state 2 and more gives 5.
     */
    private static int[] stagePowerUps = new int[5];
    /**
     * Per-slot flag that lets a slot in state 2 be bought again.
     */
    static boolean[] done2 = new boolean[5];
    /**
     * Rows of {slot, state} from collectActiveSlots; drawn as the shop power-up row and as the
     * picker's icons, and reloaded on each button tap.
     */
    static int[][] listedPowerUps;
    /**
     * Picker size: gaugeWidth grows to 24 and gaugeHeight moves between half and all of
     * gaugeFullHeight; icons take taps only when both are full.
     */
    private static int gaugeWidth;
    private static int gaugeHeight;
    /**
     * Milliseconds left for the running power-up, set from powerUpDurations when an icon is tapped
     * and counted down in action 17.
     */
    private static int powerUpTimeLeft;
    private static int gaugeFullHeight = 0;
    public static boolean allowRoutes;
    /**
     * Eight particles, each x, y and a sprite 39 frame, drawn by drawHotspots while a power-up
     * runs.
     */
    static int[][] powerUpParticles = new int[8][3];
    /**
     * Cleared when a power-up ends so drawHotspots lays out fresh particles the next time one
     * runs.
     */
    public static boolean hotspotsInit;
    /**
     * Number of kind-23 items still on the floor; the machine cycle in updateMachine waits for it
     * to reach 0.
     */
    static int machineItemCount = 0;
    /**
     * Four x, y pairs around the kind-10 unit, filled by createUnit; updateMachine spawns items
     * there.
     */
    static int[] machineItemPositions = new int[8];
    /**
     * Set when the machine is done for now; kind 10 then only runs updateMachine, which clears it
     * in state 2 once all items are used.
     */
    static boolean finishedFlag;
    /**
     * Kind-25 box handed to this unit; releaseHeldItem sends it back home and unlinks both sides.
     */
    private Unit givenItem;
    /**
     * Boxes in play, one more than the kind-11 level; boxes 0 to rackItemCount - 1 exist as
     * kind-25 units.
     */
    static int rackItemCount = 0;
    /**
     * Home x, y pairs of the four boxes, laid out by createUnit for kind 11 according to
     * selectedArea.
     */
    static int[][] rackItemHomes = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Current x, y pairs of the four boxes; kind-25 code writes them while dragging and reads them
     * back on each press, so they outlive the unit's own posX and posY.
     */
    static int[][] rackItemPositions = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Sprite 32 frame per box: 0 at rest, 2 while given to a unit.
     */
    static int[] rackItemFrames = new int[4];
    public static boolean[] tabOpen = {false, false, false, false};
    /**
     * Shop tab data: each Selected array picks which station kinds drawUnits and handlePurchaseTap
     * show on screens 41 and 42, and each TextIds array holds label text ids.
     */
    public static short[] tabTextIds;
    public static boolean[] firstTabSelected;
    public static boolean[] firstTabMarked;
    public static short[] firstTabTextIds;
    public static boolean[] secondTabSelected;
    public static boolean[] secondTabMarked;
    public static short[] secondTabTextIds;
    public static boolean[] thirdTabSelected;
    public static boolean[] thirdTabMarked;
    public static short[] thirdTabTextIds;
    public static boolean[] lastTabSelected;
    public static boolean[] lastTabMarked;
    public static short[] lastTabTextIds;
    /**
     * Upgrade level, -1 when not bought; priceOf, animationForLevel and the save columns all read
     * it, and the draw loops skip stations below 0.
     */
    int index;
    int cellY;
    /**
     * True while index is below levelCap; a shop tap starts the purchase only when it is set.
     */
    boolean canUpgrade;
    /**
     * Highest level, data[7] - 1, or -1 when data[7] is 0.
     */
    int levelCap;
    /**
     * Level given by a new chapter; autoAdvance copies it into index once no unit stands in the
     * slot.
     */
    int count;
    /**
     * True from beginSelection until confirmSelection buys or cancels; handlePurchaseTap and the
     * power-up row ignore taps meanwhile.
     */
    static boolean buyDialogOpen;
    /**
     * Unit being bought, or null when a power-up slot is bought instead.
     */
    static Unit unitToBuy;
    /**
     * Power-up slot being bought, or -1.
     */
    private static int selectedPowerUp;
    static String label;
    static short[] infoGlyphs;
    private static boolean[] confirmFlags;
    private static boolean[] blockedTiles;
    /**
     * Hit box: x and y offsets from posX and posY, then width and height, rebuilt by loadBounds on
     * each update.
     */
    private short[] bounds;
    /**
     * Walk grid of 50 by 35 cells (1750 bytes); -1 marks a blocked cell and 0 an open one.
     */
    private static byte[] pathGrid;
    int[] cellValues;
    /**
     * pathStart and pathGoal are the cells computePath connects; -1 in any coordinate means that
     * end is unset.
     */
    private int[] pathStart;
    private int[] pathGoal;
    /**
     * Heading passed to findPath; setPathCell sets it to 3 for a new start or turns it with
     * rotateHeading.
     */
    private int pathHeading;
    /**
     * Costs and direction count passed to PathFinder.init; createUnit sets 10, 14, 5 and 8 for
     * walking units.
     */
    private int pathStraightCost;
    private int pathDiagonalCost;
    private int pathTurnCost;
    private int pathDirections;
    /**
     * Path length from the last computePath, or -1 when the ends changed since then or no path
     * exists.
     */
    private int pathStepCount;
    /**
     * Created only for kinds 2, 3 and 22, the units that walk.
     */
    private PathFinder pathFinder;
    /**
     * Copied from data[6] for kind 4 and from the seat for kind 2; it offsets the idle and level
     * animation ids.
     */
    int animationVariant;
    /**
     * pathCorners holds the turning points of workerUnit's path; pathCornerCount rows are valid
     * and nextPathCorner is the next one to walk to.
     */
    private static int pathCornerCount;
    private static int nextPathCorner;
    private static int[][] pathCorners;
    /**
     * Cell under posX and posY (pixels / 8), refreshed at the top of the walking kinds' cases.
     */
    private int cellColumn;
    private int cellRow;
    /**
     * Index of the next path point for walkers other than workerUnit; it counts down to 0, the end
     * of the path.
     */
    private int pathPointIndex;
    /**
     * Cell and pixel of the current step target; the pixel is the cell's centre, column * 8 + 4.
     */
    private int targetColumn;
    private int targetRow;
    private int targetPixelX;
    private int targetY;
    /**
     * True from the moment a path is taken until arrival; the worker and helpers are only
     * dispatched while it is false.
     */
    boolean onTrip;
    /**
     * 0 up, 1 left, 2 right, 3 down, set by updateSpeed and added to the walk animation base by
     * updateAnimation.
     */
    private int facing;
    /**
     * Set when patience runs out with 2 or fewer hearts and cleared when hearts rise above 2; it
     * selects the angry animations and markers.
     */
    private boolean isAngry;
    private static int baseSpeed;
    private int speedFactor = 1;
    private int speedDivisor = 1;
    /**
     * Walk speed in fixed point after all factors; velocityX and velocityY take it with a sign.
     */
    private int walkSpeed;
    /**
     * Milliseconds into the walk animation as drawn by drawTimedAnimation.
     */
    private int walkAnimTime = 0;
    /**
     * True when the target slot had no occupant at dispatch, so arrival serves nobody.
     */
    private boolean sentToEmpty;
    /**
     * behaviorCodes of slots waiting for workerUnit, in order; entry 0 is the next task and freed
     * tail entries hold -1.
     */
    static int[] workerQueue;
    /**
     * Entries in use at the front of workerQueue; enqueuing writes at this index and increments
     * it.
     */
    static int queueSize;
    // -1: not in workerQueue (removeFromQueue and the tap test read it so).
    int queuePosition = -1;
    /**
     * True while the unit follows a computed path; false while it follows walkRoute waypoints.
     */
    boolean hasPath;
    /**
     * Row of waypoint ids; 65535 ends the row, and at most six entries are walked.
     */
    private int[] walkRoute;
    private int routeStep;
    /**
     * Waypoint rows of x, y and id, searched by findWaypoint on column 2.
     */
    static int[][] waypoints;
    /**
     * Arrival routes whose column 7 is the seat number each leads to.
     */
    static int[][] seatRoutes;
    static int[][] leavingRoutes;
    static int[][] passerByRoutes;
    static int[] workerRoute;
    static int[] firstHelperRoute;
    static int[] secondHelperRoute;
    static int[] thirdHelperRoute;
    static int[] fourthHelperRoute;
    static int seatRouteCount;
    static int leavingRouteCount;
    static int passerByRouteCount;
    static int waypointCount;
    /**
     * Seat units by number, up to 10; a seat is free when its next is null and its index is 0 or
     * more.
     */
    static Unit[] seatsByNumber;
    private int seatRow;
    /**
     * Seat number found by the last findFreeSeat, 0 when none was free.
     */
    private static int freeSeatIndex;
    /**
     * Starts true; spawnCustomer clears it after making a pair.
     */
    static boolean pairSpawnAllowed;
    static int[] levelOffsets;
    /**
     * 30 bytes per chapter, read at currentLevel * 30 or stageIndex * 30 plus a column. Levels are
     * stored plus 1, so 0 means absent; columns 2, 4, 7, 9 and 11 plus slotIndex feed kinds 5 to
     * 9, 14 plus slotIndex kind 4, 18 kind 10, 19 the rack box count, 20 to 23 the helpers, 24
     * kind 3 and 25 to 29 the power-up slots.
     */
    static byte[] levelData;
    /**
     * Rows of four ints used by spawnCustomer when playMode is 1: area id, item offset added to
     * 201, the value that becomes customerPalette, and the roll threshold.
     */
    static int[] areaSpawnTable;
    /**
     * nextUnit and prev link the units of one sorted list; insert and unlink keep both directions
     * consistent.
     */
    Unit nextUnit;
    private Unit prev;
    /**
     * The other unit of a pair spawned together; the two are picked up, dropped, counted and sent
     * away together.
     */
    private Unit partner;
    /**
     * Hint text for this station on the shop screens, rebuilt by drawBubble and passed on by
     * handlePurchaseTap.
     */
    private String bubbleText;
    /**
     * 0 for the first unit of a pair and 1 for the second; in action 2 the second one counts
     * actionCount up to 15 before it starts to walk.
     */
    private int actionTimer;
    private int actionCount;
    /**
     * For kind 2 the item id (201 plus a table offset); for kind 22 the helper index 0 to 3.
     */
    int boxKind;
    /**
     * List index the unit sits in, or -1 while unlinked.
     */
    int groupIndex = -1;
    int unitKind;
    int posX;
    int posY;
    /**
     * Main sort field: 1000 while held so the unit sorts after everything, -1 for units painted by
     * drawStaticLayer. baseDrawLayer is the value restored after a drag.
     */
    int drawLayer;
    int baseDrawLayer;
    /**
     * Spot index in the save row and the shop grid; kind 10 always uses 0.
     */
    int slotIndex;
    private int velocityX;
    private int velocityY;
    /**
     * sortKey value at the last flushQueues; a difference means the unit must be re-inserted.
     */
    private int lastSortKey;
    /**
     * Palette of a kind-2 unit from data[7]; recorded in servedCustomers and handed to the mini
     * game as puzzlePalette.
     */
    private int customerPalette;
    private boolean isCollected;
    /**
     * Identifies a unit in queues and lookups: 10000 plus spawn number for spawned kind-2 units,
     * -22 for those walking passerByRoutes, 800 plus box number for kind 25, 1000 plus item number
     * for kind 23, and data[5] for the rest.
     */
    int behaviorCode;
    /**
     * turnMinimum and turnLimit come from minTurnsScaled and maxTurnsScaled divided by 50;
     * turnsTaken counts settled wishes.
     */
    private int turnMinimum;
    private int turnLimit;
    private int turnsTaken;
    /**
     * Two ints per spawned unit: boxKind and palette once served, with -1 in the first entry until
     * then.
     */
    static int[] servedCustomers;
    Sprite2 animator;
    /**
     * For kind 2, childA draws the wish marker and childB and childC overlays from sprite 37;
     * slots use childC for the drop effect and kind 10 uses childA for the machine animation.
     */
    private Sprite2 childA;
    private Sprite2 childB;
    private Sprite2 childC;
    /**
     * On a held unit, true while it is dragged; on a slot, true while a matching held unit hovers
     * over it.
     */
    boolean dragging;
    boolean dragActive;
    int flagCount;
    int lastY;
    private int grabOffsetX;
    private int grabOffsetY;
    /**
     * Horizontal offset added while a pair is dragged so the two units are drawn side by side.
     */
    int pairOffsetX;
    int attackRange;
    /**
     * Waypoint id from data[8] for kind 10, used as the walk goal instead of the slot's box; -1
     * means none.
     */
    int workerWaypoint = -1;
    /**
     * Drop preview marks: entries 0 and 2 hold slot behaviorCodes and entries 1 and 3 hold 1 while
     * that slot should flash.
     */
    static int[] highlightTargets;
    /**
     * Current action set by onAction; updateState and render branch on it.
     */
    int action;
    /**
     * Pay place 0 to 3 claimed by claimSlot, -1 before a place is taken and -2 once paid.
     */
    private int payLinePlace = -1;
    /**
     * Sub-state: 1 to 4 through setWishMode while wishing, 5 to 10 through setPayMode while
     * paying.
     */
    int mode;
    /**
     * Station kind 5 to 9 this unit wants next; a drop only lands on a free slot of that kind.
     */
    private int wishedStation;
    /**
     * Row of wishTable reached so far, -1 before the first wish.
     */
    private int wishRow;
    boolean wishHasMiniGame;
    int branchType;
    /**
     * 0 idle, 1 while a blink plays; startBlink only starts a blink from 0.
     */
    private int chargeState;
    /**
     * Frames left in the current blink, shared by all units because it is static.
     */
    private static int blinkFramesLeft;
    /**
     * Machine cycle: 0 waits for items to run out, 1 plays the machine animation, 2 has items out.
     */
    static int machineState;
    /**
     * Prices by unitKind row; priceOf reads column index + 1, except kind 3 which reads column
     * index.
     */
    private static int[][] levelPrices;
    private static int[][] powerUpPrices;
    private static int[][] helperPrices;
    /**
     * wishRowCount rows of five ints copied by buildWishTable from GameCanvas.enemySpawns.
     */
    static int[] wishTable;
    static int wishRowCount;
    static int forkTotal;
    /**
     * forksTaken, remaining, plannedFork and forksForced track the fork rows (column 3 set) that
     * advance must still route the unit through.
     */
    private int forksTaken;
    private int remaining;
    private int plannedFork;
    private boolean forksForced;
    /**
     * Number of random or scanned picks made by the last advance call.
     */
    private int pickAttempts;
    /**
     * Float text phase: -1 idle, 0 fade in, 1 hold, 2 rise and fade; floatTextFrame counts frames
     * within the phase.
     */
    private int floatTextPhase = -1;
    private int floatTextFrame = 0;
    /**
     * Set by onAction(13) while the unit walks by path to the first waypoint of its leaving route;
     * on arrival it switches to walking the route.
     */
    private boolean leavingRoutePending;
    private int leavingRouteIndex;
    /**
     * Last waypoint of fourthHelper's route; updateMachine sends the helper there once items are
     * out.
     */
    private int[] walkEndWaypoint;
    /**
     * Line directions 0 to 3 taken from createUnit's param for kinds -10 and -20; they choose how
     * places are laid out and which way pay mode 10 steps.
     */
    private static int doorLineDirection;
    private static int payLineDirection;
    /**
     * Selects the kind-3 end animation in onAction(11) and the row offset used when the worker
     * walks to kind 12.
     */
    static int exitSide;
    /**
     * Bit n is set while pay place n is taken; claimSlot sets bits, and paid or removed units
     * clear theirs.
     */
    static int payLineTaken;
    /**
     * Five coordinates from computeLinePlaces: four places and the shared other coordinate, in
     * tile units.
     */
    private static int[] doorLinePlaces;
    private static int[] payLinePlaces;

    static {
        boolean[] defaultFlags = {false, false, false, false};
        // Text ids for the four tab labels; each later array lists the ids of its tab's entries.
        tabTextIds = new short[]{121, 122, 123, 124};
        firstTabSelected = new boolean[5];
        firstTabMarked = new boolean[5];
        firstTabTextIds = new short[]{125, 126, 127, 128, 129};
        secondTabSelected = new boolean[4];
        secondTabMarked = new boolean[4];
        secondTabTextIds = new short[]{130, 131, 132, 133};
        thirdTabSelected = new boolean[2];
        thirdTabMarked = new boolean[2];
        thirdTabTextIds = new short[]{134, 135};
        lastTabSelected = new boolean[3];
        lastTabMarked = new boolean[3];
        lastTabTextIds = new short[]{136, 137, 138};
        infoGlyphs = null;
        confirmFlags = new boolean[2];
        blockedTiles = new boolean[2];
        // pathCorners has 256 rows, so a workerUnit path can record at most 255 corners plus the
        // closing point.
        pathCorners = new int[256][2];
        // Held in GameCanvas fixed-point form, so mix it only with other toFixedPoint values, not raw
        // integers.
        baseSpeed = GameCanvas.toFixedPoint(20);
        pairSpawnAllowed = true;
        // Bytes for many chapters in 30-byte rows; the column layout is described where levelData
        // is declared.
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
        // spawnCustomer takes the first row of the area whose threshold exceeds its roll; for area
        // 0 a roll of 45 passes the row with threshold 20 and takes the one with 60.
        areaSpawnTable = new int[]{
                0, 1, 0, 20, 0, 0, 2, 60, 0, 2, 0, 100, 1, 5, 0, 30,
                1, 4, 0, 100, 2, 1, 0, 30, 2, 11, 0, 60, 3, 1, 2, 30,
                3, 9, 0, 70, 3, 8, 0, 100, 4, 5, 1, 50, 4, 9, 0, 100,
                5, 0, 0, 30, 5, 16, 0, 60, 5, 17, 0, 100, 6, 0, 0, 30,
                6, 16, 0, 60, 6, 17, 0, 100, 7, 0, 0, 30, 7, 16, 0, 60,
                7, 17, 0, 100
        };
        highlightTargets = new int[4];
        blinkFramesLeft = 0;
        machineState = 0;
        // Row by unitKind, column by level step: a kind-5 station at index -1 costs
        // levelPrices[5][0], 200, and at index 0 costs 1000.
        levelPrices = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1500, 3000, 5000, 77777}, {200, 1000, 2500, 77777},
                {200, 1000, 4000, 77777}, {800, 1500, 5000, 77777}, {800, 1500, 4000, 77777}, {800, 2000, 5000, 77777},
                {800, 2000, 4000, 77777}, {1000, 2000, 4000, 7000, 777777}, {200, 600, 1000, 1500, 77777}};
        // Column 0 is paid from state 0, column 1 from state 2 or 3.
        powerUpPrices = new int[][]{{1000, 3000}, {1500, 4000}, {1000, 2000}, {2000, 2000}, {2800, 7777}};
        // Indexed by boxKind and then index + 1, so only index -1 and 0 have a price.
        helperPrices = new int[][]{{2500, 5000}, {4000, 6000}, {3000, 5000}, {3000, 4000}};
    }

    // Re-inserts units whose sort key changed, then updates kind-25 units before all others.
    static void flushQueues() {
        // Each list is handled on its own: detach units whose key changed, re-insert them, then
        // run updateState on kind 25 first and every other kind after.
        for (int q = 0; q < 4; q++) {
            Unit u = slots[q];
            Unit pivot = null;
            while (u != null) {
                // nextUnit is read before unlink because unlink clears it.
                Unit next = u.nextUnit;
                int k;
                if ((k = u.sortKey()) != u.lastSortKey) {
                    u.lastSortKey = k;
                    u.unlink();
                    // Detached units form a stack through nextUnit, so they come back in reverse
                    // order; insert places each by key, so the order does not matter.
                    u.nextUnit = pivot;
                    pivot = u;
                }
                u = next;
            }
            u = pivot;
            while (u != null) {
                Unit next = u.nextUnit;
                insert(u, q);
                u = next;
            }
            u = slots[q];
            while (u != null) {
                // next is captured first because updateState may unlink the unit, as kind -1 and
                // removed stations do.
                Unit next = u.nextUnit;
                if (u.unitKind == 25)
                    u.updateState();
                u = next;
            }
            u = slots[q];
            while (u != null) {
                Unit next = u.nextUnit;
                if (u.unitKind != 25)
                    u.updateState();
                u = next;
            }
        }
    }
	/**
	 * Vertical offset of the wish marker, -65 or -50, set by setMarkerAnimations.
	 */
	private int markerOffsetY;

	/**
	 * Markers pinned to the right and left screen edges this frame; each one moves the next 10 px
	 * lower.
	 */
	static int rightEdgeMarkers;
	private static int leftEdgeMarkers;
	static int touchItemIndex;
	static int scoreBuffer[] = new int[40];
	/**
	 * True while the kind-16 picker is open; drawUnits then draws its icons.
	 */
	public static boolean pickerOpen;
	private static int slotGrid[][] = new int[8][3];
	public static boolean[] extraVisible;
	private int sortKey;
	
	static void drawUnits() {
		// Reset each frame because update stacks off-screen markers at the screen edges using
		// these counts.
		rightEdgeMarkers = 0;
		leftEdgeMarkers = 0;
		
		for (int i = 0; i < 4; i++) {
			Unit u = slots[i];
			
			// Screens 41 and 42 take the shop branch below, which draws only stations whose tab
			// entry is selected.
			if (GameCanvas.screenId != 41 && GameCanvas.screenId != 42) {
				if (GameCanvas.drawPass > 0) {
					for (; u != null; u = u.nextUnit) {
						// Pass 1 gives the station kinds their baseDrawLayer back, undoing the
						// 1000 a drag may have set.
						if (GameCanvas.drawPass == 1) {
							switch (u.unitKind) {
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 22:
								u.drawLayer = u.baseDrawLayer;
								break;
							default:
								break;
							}
						}
						boolean flashed = false;
						// highlightTargets[0] is non-zero only while a held unit previews a drop
						// on a slot.
						if (highlightTargets[0] != 0) {
							switch (u.unitKind) {
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								for (int j = 0; j < 2; j++) {
									// highlightTargets holds two pairs here: entries 0 and 2 are
									// behavior codes, and entries 1 and 3 are flash flags. A
									// flashed unit is painted through effect 11 and skips its
									// normal render for this frame.
									if (u.behaviorCode == highlightTargets[j << 1] && highlightTargets[(j << 1) + 1] == 1 && u.index >= 0) {
										GameCanvas.enableEffect(11);
										GameCanvas.setEffectParam(11, 1, 120);
										GameCanvas.setEffectParam(11, 2, 1000);
										u.animator.setPosition(u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY);
										u.animator.draw();
										GameCanvas.disableEffect(11);
										flashed = true;
									}
								}
								break;
							default:
								break;
							}
						}
						// Only units with drawLayer of at least 0 are drawn here. Units left at -1
						// are drawn by drawStaticLayer instead.
						if (!flashed && u.drawLayer >= 0 && (u.index >= 0 || u.unitKind == 11)) {
							u.render();
							u.update();
							// A kind-9 slot draws its occupant's marks at once, plus the queue
							// number when the slot is queued and the occupant waits in mode 2.
							if (u.unitKind == 9 && u.next != null) {
								u.next.update();
								if (u.queuePosition >= 0 && u.next.mode == 2) {
									GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY, 0);
									// Frame is queuePosition plus 3, so an queuePosition of 0 draws frame 3.
									GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, u.queuePosition + 3, u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY, 0);
								}
							}
						}
						switch (u.unitKind) {
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							// A dropEffect of 1 plays the childC overlay each frame until it
							// finishes, then clears the delay.
							if (1 == u.dropEffect && heldUnit == null && u.isOccupied) {
								u.childC.setPosition(u.posX - GameCanvas.scrollX, u.posY - GameCanvas.scrollY);
								u.childC.draw();
								if (u.childC.isFinished()) {
									u.dropEffect = 0;
								}
							}
							break;
						default:
							break;
						}
					}
				}
			} else {
				// Shop branch: each station kind is rendered only while its tab entry is selected;
				// kinds 11 and 16 draw their own rows.
				for (; u != null; u = u.nextUnit) {
					switch (u.unitKind) {
					case 3:
						if (lastTabSelected[1])
							u.render();
						break;

					case 4:
						if (thirdTabSelected[0])
							u.render();
						break;

					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						if (firstTabSelected[u.unitKind - 5])
							u.render();
						break;

					case 10:
						if (thirdTabSelected[1])
							u.render();
						break;

					case 11:
						if (lastTabSelected[0]) {
							// The rack is drawn at grid row 0, column 0.
							int x = GameCanvas.gridPosX[0][0];
							int y = GameCanvas.gridPosY[0][0] - GameCanvas.scrollY;
							// Level -1 shows one frame-3 icon; a level below levelCap shows one
							// icon per rack box.
							if (u.index == -1) {
								GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 3, x - 12, y - 20, 0);
							} else if (u.index >= u.levelCap) {
								break;
							} else {
								// Centers rackItemCount icons spaced 12 apart. For example, x=100 and
								// rackItemCount=3 gives 76, so the icons are drawn at 76, 88 and 100.
								int startX = x - (rackItemCount - 1) * 12 / 2 - 12;
								for (int i2 = 0; i2 < rackItemCount; i2++) {
									GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 0, startX + i2 * 12, y - 20, 0);
								}
							}
							// Text ids come in pairs from 415: index -1 gives 415 and index 0
							// gives 417; parseCode reads the id after it.
							int bubbleTextId = 415 + ((u.index + 1) << 1);
							parseCode(bubbleTextId + 1);
							u.drawBubble(x, y, 3, bubbleTextId);
						}	
						break;

					case 16:
						if (lastTabSelected[2]) {
							int selectedPrice = 0;
							int[][] offers = Unit.listedPowerUps;
							for (int c = 0; c < offers.length; c++) {
								int price = 0;
								// Level column into powerUpPrices: state 0 maps to 0, and states 2
								// or 3 map to 1.
								int lv = -1;
								// lv stays -1 for state 5, but that state is the cap for slots
								// other than 4, so the table is not read for it.
								if (Unit.powerUpStates[offers[c][0]] == 0) {
									lv = 0;
								} else if (Unit.powerUpStates[offers[c][0]] == 3 || Unit.powerUpStates[offers[c][0]] == 2) {
									lv = 1;
								}
								// Kind 4 is maxed at state 2, every other kind at 5. A maxed
								// hotspot has price 0.
								int maxLv = offers[c][0] == 4 ? 2 : 5;
								boolean maxed = Unit.powerUpStates[offers[c][0]] == maxLv;
								if (!maxed) {
									price = powerUpPrices[offers[c][0]][lv];
								}
								boolean have = offers[c][1] > 0;
								// Icon frame in sprite 29: six frames per slot plus the state, so
								// slot 2 in state 5 gives 17.
								int index = offers[c][0] * 6 + offers[c][1];
								// mark is true when the slot can be bought now; only then is its
								// price drawn.
								boolean mark = Unit.powerUpStates[offers[c][0]] == 0 || Unit.powerUpStates[offers[c][0]] == 3 || (Unit.powerUpStates[offers[c][0]] == 2 && done2[offers[c][0]]);
								// skippedEntries is filled by countChoosableSlots; skipped rows
								// get no icon and no hint text.
								if (!GameCanvas.skippedEntries[c]) {
									int mapIndex = GameCanvas.availableIndex(c);
									final int x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][mapIndex];
									final int y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][mapIndex] - GameCanvas.scrollY;
									if (GameCanvas.gridCursor == mapIndex)
										selectedPrice = price;
									GameCanvas.sprites[29].drawFrame(GameCanvas.screenGraphics, index, x, y - 10, 0);
									if (!maxed && mark)
										GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(price), x, y + 10, 3);
									// 闪烁提示可升级
									if (!maxed && mark && GameCanvas.totalMoney >= price && Unit.powerUpStates[offers[c][0]] != 0) {
										// Bit 1024 of the clock flips every 1024 ms, alternating
										// frames 53 and 54 for a blinking arrow.
										if ((System.currentTimeMillis() & 1024) != 0) {
											GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 53, x + 12, y - 24, 0);
										} else {
											GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 54, x + 12, y - 24, 0);
										}
									}
									if (GameCanvas.totalMoney >= price) {
										int hintTextId;
										// Slot 4 uses text 461; the others use 445 + slot * 4 +
										// column * 2, so slot 1 at column 1 gives 451.
										hintTextId = offers[c][0] == 4 ? 461 : (445 + offers[c][0] * (offers[c][0] == 4 ? 0 : 4) + (lv << 1));

										String s2 = have ? GameCanvas.getText(139) : GameCanvas.getText(140);
										String msg2 = GameCanvas.getText(hintTextId) + "\n" + s2;
										GameCanvas.setPendingText(-1, mapIndex, msg2);
									} else {
										GameCanvas.setPendingText(-1, mapIndex, GameCanvas.getText(477));
									}
								}
							}
							// A gridCursor of -1 means no hotspot is selected. buyDialogOpen blocks
							// a repeat.
							if (GameCanvas.isKeyPressed(GameCanvas.keyFire) && GameCanvas.gridCursor != -1 && !GameCanvas.popupVisible && !buyDialogOpen && GameCanvas.totalMoney >= selectedPrice) {
								// Maps the cursor's grid index back to its row in offers; select
								// stays 0 if no row matches.
								int select = 0;
								for (int i2 = 0; i2 < offers.length; i2++) {
									if (!GameCanvas.skippedEntries[i2]) {
										if (GameCanvas.gridCursor == GameCanvas.availableIndex(i2)) {
											select = i2;
											break;
										}
									}
								}
								GameCanvas.playSoundEffect(20);
								beginSelection(null, true, offers[select][0]);
							}
						}
						break;

					case 22:
						if (secondTabSelected[u.boxKind])
							u.render();
						break;

					default:
						break;
					}
				}
			}
			// After each list, the kind-16 unit draws the power-up icons while the picker is open
			// or on the shop screens.
			if (GameCanvas.drawPass > 0) {
				for (Unit v = slots[i]; v != null; v = v.nextUnit) {
					if (v.unitKind == 16 && (pickerOpen && v.action == 16 || GameCanvas.screenId == 41 || GameCanvas.screenId == 42)) {
						drawSlotIcons(v.posX, v.posY, listedPowerUps);
					}
				}
			}
		}
	}

	static void drawStaticLayer() {
		// Runs outside the shop screens; only units whose drawLayer is -1 after the reset below
		// are painted here, before drawUnits paints the rest.
		if (GameCanvas.screenId != 41 && GameCanvas.screenId != 42 && GameCanvas.drawPass > 0) {
			// The background goes to backGraphics before any unit is drawn.
			if (GameCanvas.sprites[15 + GameCanvas.selectedArea] != null) {
				GameCanvas.sprites[15 + GameCanvas.selectedArea].drawFrame(GameCanvas.backGraphics, 0, 0, 0, 0);
			}
			// Station kinds get their baseDrawLayer back first, so a station created with layer -1
			// is painted here every frame.
			for (int i = 0; i < 4; i++) {
				for (Unit u = slots[i]; u != null; u = u.nextUnit) {
					switch (u.unitKind) {
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						u.drawLayer = u.baseDrawLayer;
						break;
					default:
						break;
					}
					// Only units whose drawLayer is still -1 are drawn here.
					if (u.drawLayer == -1 && (u.index >= 0 || u.unitKind == 11)) {
						u.render();
					}
				}
			}
		}
	}

	static void clearAll() {
		for (int i = 0; i < 4; i++) {
			// unlink on a head moves slots[i] to its successor, so the loop empties each list one
			// head at a time.
			while (slots[i] != null) {
				slots[i].unlink();
			}
		}
	}

	// 按排序键插入到指定层的链表
	private static void insert(Unit u, int idx) {
		u.groupIndex = idx;
		// The key is cached in sortKey; comparisons below call sortKey() fresh on each existing
		// unit.
		u.sortKey = u.sortKey();
		Unit iPre = null;
		Unit v;
		// Stops at the first unit whose key is equal or greater, so a new unit goes in front of
		// equal keys: keys 10, 20, 30 plus a new 20 give 10, new 20, 20, 30.
		for (v = slots[idx]; v != null && u.sortKey > v.sortKey(); v = v.nextUnit)
			iPre = v;

		u.prev = iPre;
		u.nextUnit = v;
		if (iPre == null)
			slots[idx] = u;
		else
			iPre.nextUnit = u;
		if (v != null)
			v.prev = u;
	}

	final void unlink() {
		// A unit without prev is a head, so the list head moves to its successor; groupIndex must
		// still name the unit's list here.
		if (prev != null)
			prev.nextUnit = nextUnit;
		else
			slots[groupIndex] = nextUnit;
		if (nextUnit != null)
			nextUnit.prev = prev;

		// Cleared so a later insert or unlink starts from a detached state.
		groupIndex = -1;
		nextUnit = null;
		prev = null;
	}

	public static int getSpriteIndex(int type, int[] param) {
		int image = -1;
		// Returns an index into GameCanvas.sprites, or -1 for kinds without a sprite (unknown
		// kinds, -10 and -20). Kinds 1, 11, 21, 22 and 24 look up param[6] in a Config table, kind
		// 2 the item id in param[3], station kinds Config.costs by kind, and 23, 25 and 26 fixed
		// sprites.
		switch (type) {

		case 1:
			image = Config.typeA[param[6]];
			break;

		case 2:
			// Type 2 needs param[3] of at least 201 to index ItemTable.itemSprites.
			image = ItemTable.itemSprites[param[3] - 201];
			break;

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			image = Config.costs[type];
			break;

		case 11:
			image = Config.typeC[param[6]];
			break;

		case 21:
			image = Config.typeD[param[6]];
			break;

		case 22:
			image = Config.helperSprites[param[6]];
			break;

		case 23:
			image = 31;
			break;

		case 24:
			image = Config.typeF[param[6]];
			break;

		case 25:
			image = 32;
			break;

		case 26:
			image = 161;
			break;

		default:
			break;
		}
		return image;
	}

	private void setMarkerAnimations() {

		// animA is the childA marker animation and animB the childB overlay; mode 2 switches
		// stations 5 to 9 to their waiting set, and stations 7 and 8 also depend on
		// wishHasMiniGame.
		int animA = -1, animB = -1;
		showMarks = true;
		switch (wishedStation) {
		case 5:
			animA = (mode == 2 ? 9 : 0);
			animB = 0;
			break;
		case 6:
			animA = (mode == 2 ? 10 : 1);
			animB = 2;
			break;
		case 7:
			if (mode == 2) {
				if (wishHasMiniGame)
					animA = 11;
				else
					animA = 15;
			} else
				animA = 2;
			animB = 1;
			break;
		case 8:
			if (mode == 2) {
				if (wishHasMiniGame)
					animA = 12;
				else
					animA = 16;
			} else
				animA = 3;
			animB = 3;
			break;
		case 9:
			animA = (mode == 2 ? 13 : 4);
			animB = 4;
			break;
		default:
			showMarks = false;
			break;
		}
		// Action 11 always shows 14; an angry unit in action 13 or 14 shows 5.
		if (action == 11) {
			animA = 14;
		} else if ((action == 13 || action == 14) && isAngry)
			animA = 5;
		// A partner with a lower wishRow switches this unit to animation 7. With an equal
		// wishRow the partner is synced to the same animation.
		if (partner != null && wishRow >= 0 && !isAngry) {
			if (wishRow > partner.wishRow)
				animA = 7;
			else if (wishRow == partner.wishRow) {
				if (action != 11)
					partner.childA.setAnimation(animA, -1);
			}
		}

		childA.setAnimation(animA, -1);
		childB.setAnimation(animB, -1);
		childC.setAnimation(9, -1);

		// The marker sits 65 px above the unit, or 50 px when the current frame is listed in
		// Config.frameIds.
		markerOffsetY = -65;
		if (action != 11) {
			int currentFrame = animator.getFrame();
			for (int i = 0; i < Config.frameIds.length; i++) {
				if (Config.frameIds[i] == currentFrame) {
					markerOffsetY = -50;
					return;
				}
			}
		}
	}
    private Unit linked;
    int previewY;
    /**
     * Set while power-up 4 runs; a shielded unit keeps at least one heart and uses its own icon
     * frames.
     */
    private boolean shielded;
    /**
     * Index of the running power-up slot, or -1.
     */
    static int activePowerUp;

    private void update() {
        // Draws the overlays of a kind-2 unit with showMarks: drag preview, the five life icons
        // with their puffs, the mode-3 service animation and the wish marker. drawUnits calls it,
        // so the heart-loss and puff timers advance only while the unit is drawn.
        if (showMarks && unitKind == 2 && childA != null) {
            // Actions 1 and 2 draw nothing, and action 13 is drawn only after the unit has turned
            // angry.
            if (action != 1 && action != 2 && (action != 13 || isAngry)) {
                // Drag preview: the partner is drawn first at its preview or offset position, then
                // this unit, each with the charging flash and any given box.
                if (heldUnit != null && heldUnit == this && unitKind == 2 && dragging) {
                    if (partner != null) {
                        if (partner.previewAnimation != -1 && partner.animator.getAnimation() != partner.previewAnimation) {
                            partner.animator.setAnimation(partner.previewAnimation, -1);
                        }
                        int x = partner.posX;
                        int y = partner.posY;
                        x += partner.pairOffsetX;
                        if (partner.previewX != -1 && partner.previewY != -1) {
                            x = partner.previewX;
                            y = partner.previewY;
                        }
                        partner.drawCharging(x, y);
                        partner.drawHeldItemAt(x, y);
                    }
                    if (previewAnimation != -1 && animator.getAnimation() != previewAnimation) {
                        animator.setAnimation(previewAnimation, -1);
                    }
                    int x = posX;
                    int y = posY;
                    x += pairOffsetX;
                    // The drag coordinates replace the position only when both are set; -1 in
                    // either keeps posX + pairOffsetX and posY.
                    if (previewX != -1 && previewY != -1) {
                        x = previewX;
                        y = previewY;
                    }
                    drawCharging(x, y);
                    drawHeldItemAt(x, y);
                }
                // A held unit and its partner are drawn by the drag branch above, so they get no
                // life icons here.
                if (unitKind == 2 && (heldUnit == null || heldUnit != null && heldUnit != this && heldUnit.partner != this) && action != 13) {
                    if ((GameCanvas.screenId != 43 || GameCanvas.mode != 8) && !GameCanvas.isBusy) {
                        // life icon frame, smoke animation frame and idle smoke frame
                        int heartFrame = 25;
                        int smokeAnimation = 3;
                        int idleSmokeFrame = 6;
                        // Plain life frames are the default; shielded and the facing flags choose
                        // others, and the running power-up is applied last so it wins.
                        if (shielded) {
                            heartFrame = 16;
                            if (heartCount <= 1) {
                                smokeAnimation = 2;
                                idleSmokeFrame = 16;
                            } else if (facingLeft) {
                                smokeAnimation = 1;
                                idleSmokeFrame = 10;
                            } else if (facingRight) {
                                smokeAnimation = 1;
                                idleSmokeFrame = 10;
                            }
                        } else if (facingLeft) {
                            heartFrame = 8;
                            smokeAnimation = 1;
                            idleSmokeFrame = 10;
                        } else if (facingRight) {
                            smokeAnimation = 1;
                            idleSmokeFrame = 10;
                        }
                        if (activePowerUp != -1) {
                            switch (activePowerUp) {
                                case 0:
                                    heartFrame = 24;
                                    smokeAnimation = 4;
                                    idleSmokeFrame = 24;
                                    break;
                                case 2:
                                    heartFrame = 8;
                                    smokeAnimation = 1;
                                    idleSmokeFrame = 10;
                                    break;
                                case 4:
                                    shielded = true;
                                    heartFrame = 16;
                                    if (heartCount <= 1) {
                                        smokeAnimation = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Icons start 21 px right of the unit and step 10 px left, so the fifth
                        // sits 19 px left of posX.
                        int heartX = posX + 21 - GameCanvas.scrollX;
                        int heartY = posY - GameCanvas.scrollY;
                        // five life icons drawn right to left; the first living one carries the smoke timer
                        for (int i = 0; i < 5; i++) {
                            int iconFrame = heartFrame;
                            // Index i counts from the rightmost icon, so the 5 - heartCount rightmost
                            // icons show the lost frame 23. With heartCount 3, icons 0 and 1 are
                            // lost, icon 2 carries the timer, and icons 3 and 4 show the living
                            // frame.
                            if (i < 5 - heartCount) {
                                iconFrame = 23;
                            }
                            // This is reached only when heartCount is 1 to 5, so lowPatience is
                            // refreshed only then; the marker state further down reads whatever
                            // value it last held.
                            if (i == 5 - heartCount) {
                                lowPatience = false;
                                int smokeClock = GameCanvas.accumulatedMillis;
                                // A patienceTime of 11250 or less doubles the clock used for the
                                // pulse, except for a shielded unit on its last life.
                                if (patienceTime <= 11250 && (!shielded || shielded && heartCount > 1)) {
                                    smokeClock = GameCanvas.accumulatedMillis << 1;
                                    lowPatience = true;
                                }
                                if (!GameCanvas.paused && !GameCanvas.dialogOpen) {
                                    smokeTime += GameCanvas.frameDelta;
                                }
                                // A heart loss plays animation 0 of sprite 39 for 1000 ms and then
                                // takes the heart; a shielded unit on its last life skips the
                                // animation and keeps it.
                                if (losingHeart && armed) {
                                    if (heartCount > 1) {
                                        if (drawTimedAnimation(GameCanvas.sprites[39], 0, heartX, heartY, 0, smokeTime, 1000)) {
                                            losingHeart = false;
                                            armed = false;
                                            changeHealth(-1, 0);
                                            lastSmokeTime = GameCanvas.accumulatedMillis;
                                            smokeTime = 0;
                                        }
                                    } else if (shielded) {
                                        losingHeart = false;
                                        armed = false;
                                        lastSmokeTime = GameCanvas.accumulatedMillis;
                                        smokeTime = 0;
                                    } else if (drawTimedAnimation(GameCanvas.sprites[39], 0, heartX, heartY, 0, smokeTime, 1000)) {
                                        losingHeart = false;
                                        armed = false;
                                        changeHealth(-1, 0);
                                        lastSmokeTime = GameCanvas.accumulatedMillis;
                                        smokeTime = 0;
                                    }
                                } else {
                                    // An idle puff restarts from zero every 5000 ms after the last
                                    // heart loss or puff, and runs on smokeTime until drawTimedAnimation
                                    // reports true.
                                    if (GameCanvas.accumulatedMillis - lastSmokeTime >= 5000 && !smoking && !GameCanvas.paused && !GameCanvas.dialogOpen) {
                                        smoking = true;
                                        lastSmokeTime = GameCanvas.accumulatedMillis;
                                        smokeClock = 0;
                                        smokeTime = 0;
                                    }
                                    if (!smoking && !lowPatience) {
                                        GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, idleSmokeFrame, heartX, heartY, 0);
                                    } else if (drawTimedAnimation(GameCanvas.sprites[39], smokeAnimation, heartX, heartY, 0, lowPatience ? smokeClock % 1000 : smokeTime, 1500)) {
                                        smoking = false;
                                    }
                                }
                            } else {
                                if (shielded && i == 4) {
                                    iconFrame = 16;
                                } else if (i > 5 - heartCount) {
                                    iconFrame = 25;
                                    if (facingLeft) {
                                        iconFrame = 8;
                                    }
                                    if (activePowerUp != -1) {
                                        switch (activePowerUp) {
                                            case 0:
                                                iconFrame = 24;
                                                break;
                                            case 2:
                                                iconFrame = 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, iconFrame, heartX, heartY, 0);
                            }
                            heartX -= 10;
                        }
                    }
                }
                // A paying unit in pay mode 8 or 9 shows only its hearts.
                if (unitKind == 2 && action == 11 && (mode == 8 || mode == 9)) {
                    return;
                }
                if (mode == 3) {
                    // Mode 3 is the service: childC flashes with effect 11, childB plays, and a
                    // wait animation times the service until serviceDone; a kind-7 target raises
                    // them by 30 px.
                    int overlayOffsetY = target.unitKind == 7 ? -30 : 0;
                    GameCanvas.enableEffectAndInit(11, true);
                    GameCanvas.setEffectParam(11, 1, 150);
                    GameCanvas.setEffectParam(11, 2, 200);
                    childC.setPosition(posX - GameCanvas.scrollX, posY + overlayOffsetY - GameCanvas.scrollY);
                    childC.draw();
                    GameCanvas.disableEffect(11);
                    childB.setPosition(posX - GameCanvas.scrollX, posY + overlayOffsetY - GameCanvas.scrollY);
                    childB.draw();
                    // Unlike smokeTime, this timer keeps running while a dialog is open and stops
                    // only on pause.
                    if (!GameCanvas.paused) {
                        serviceTime += GameCanvas.frameDelta;
                    }
                    if (childA.getAnimation() != 8) {
                        // The wait is 6000 ms by default, 4000 ms at a kind 5, 7 or 8 slot above
                        // index 0, and 1000 ms when the wish has a mini game.
                        int waitMillis = 6000;
                        switch (target.unitKind) {
                            case 5:
                            case 7:
                            case 8:
                                if (target.index > 0) {
                                    waitMillis = 4000;
                                }
                                break;
                            default:
                                break;
                        }
                        // A mini-game wish of the target's next unit shortens the wait to 1000 ms, overriding
                        // the 4000 set above.
                        if (target.next.wishHasMiniGame) {
                            waitMillis = 1000;
                        }
                        // serviceDone is set when the wait ends and is not cleared in this method, so
                        // the wait and the screen change run once until something else resets it.
                        if (!serviceDone) {
                            int waitX = -100;
                            // At -100 the wait animation is drawn off-screen, so only kinds 5 and
                            // 8 show it while the others just time it.
                            int waitY = -100;
                            if (target.unitKind == 5 || target.unitKind == 8) {
                                waitX = posX - GameCanvas.scrollX;
                                waitY = posY - GameCanvas.scrollY;
                            }
                            if (drawTimedAnimation(GameCanvas.sprites[38], 8, waitX, waitY, 0, serviceTime, waitMillis)) {
                                // Sound 49 marks the end of the wait, except at kind 6.
                                if (target.unitKind != 6) {
                                    GameCanvas.playSoundEffect(49);
                                }
                                serviceDone = true;
                                serviceTime = 0;
                            }
                        }
                    }
                } else {
                    int screenX = posX + pairOffsetX - GameCanvas.scrollX;
                    int screenY = posY - GameCanvas.scrollY;
                    int state = !isAngry && !lowPatience ? 0 : 1;
                    // State 1, meaning angry or low on patience, uses the first frame of each pair and
                    // state 0 the second; modes 1 and 4 choose the pair by wishedStation 5 to 9.
                    int wishFrame = state != 0 ? 17 : 18;
                    if (mode == 1 || mode == 4) {
                        switch (wishedStation) {
                            case 5:
                                wishFrame = state != 0 ? 32 : 33;
                                break;
                            case 6:
                                wishFrame = state != 0 ? 42 : 43;
                                break;
                            case 7:
                                wishFrame = state != 0 ? 37 : 38;
                                break;
                            case 8:
                                wishFrame = state != 0 ? 22 : 23;
                                break;
                            case 9:
                                wishFrame = state != 0 ? 27 : 28;
                                break;
                            default:
                                break;
                        }
                    }
                    int markerY = screenY + markerOffsetY;
                    int markerX = screenX + 5;
                    int markerFrame = wishFrame;
                    boolean pinnedToEdge = false;
                    // markers off the screen edge are stacked at the left or right border
                    if (markerX < 0) {
                        markerX = 12;
                        markerY = 70 + leftEdgeMarkers * 10;
                        leftEdgeMarkers++;
                        pinnedToEdge = true;
                    } else if (markerX > 320) {
                        markerX = 308;
                        markerY = 70 + rightEdgeMarkers * 10;
                        rightEdgeMarkers++;
                        pinnedToEdge = true;
                    }
                    if (pinnedToEdge && state == 0) {
                        markerFrame = 83;
                        if (mode == 1 || mode == 4) {
                            // For wishedStation 5 to 9 this picks frames 84 to 88; other units use 83.
                            markerFrame = 83 + (wishedStation - 5 + 1);
                        }
                    }
                    GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, markerFrame, markerX, markerY, 0);
                    childA.setPosition(markerX, markerY);
                }
                // In mode 3 childA is not drawn; the marker branch is the only place its position
                // is set.
                if (mode != 3) {
                    childA.draw();
                }
                return;
            }
            return;
        }
    }

    private void resetOffsets() {
        // Clears drag offsets; a kind-2 unit also returns to animation 5.
        attackRange = 0;
        pairOffsetX = 0;
        if (unitKind == 2) {
            animator.setAnimation(5, -1);
        }
    }

    /**
     * Fills five entries: four values 4 apart and, in index 4, the other coordinate. Direction 0 with
     * base 100 and offset 50 gives 100, 96, 92, 88, 50. Direction 2 steps up from offset instead and
     * stores base in index 4. Any other direction leaves all five at zero. A new array is made on each
     * call and stored in doorLinePlaces or payLinePlaces.
     */
    private static void computeLinePlaces(boolean forDoorLine, int base, int offset, int lineDirection) {
        int[] delta = new int[4 + 1];
        int i;
        int j;
        switch (lineDirection) {
            case 0:
                for (i = 0; i < 4; i = i + 1) {
                    delta[i] = base - (i * 2 * 2);
                }
                delta[4] = offset;
                break;
            case 1:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = base + (j * 2 * 2);
                }
                delta[4] = offset;
                break;
            case 2:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = offset + (j * 2 * 2);
                }
                delta[4] = base;
                break;
            case 3:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = offset - (j * 2 * 2);
                }
                delta[4] = base;
                break;
            default:
                break;
        }
        if (forDoorLine) {
            doorLinePlaces = delta;
        } else {
            payLinePlaces = delta;
        }
    }

    /**
     * Reads payLinePlaces, so computeLinePlaces with forDoorLine false must have run first or a
     * NullPointerException follows. Directions 0 and 1 return delta[place] at mid and index 4
     * otherwise, and directions 2 and 3 swap these. Any other direction gives -1. A place outside 0
     * to 4 throws when it is used as an index.
     */
    private static int linePlaceCoordinate(boolean forDoorLine, int place, boolean atMid) {
        int[] delta = payLinePlaces;
        int slotCoordinate = -1;
        // Example with payLineDirection 0 and places {100, 96, 92, 88, 50}: place 2 with atMid
        // gives 92, and without gives 50.
        switch (payLineDirection) {
            case 0:
            case 1:
                if (!atMid) {
                    slotCoordinate = delta[4];
                    break;
                } else {
                    slotCoordinate = delta[place];
                    break;
                }
            case 2:
            case 3:
                if (!atMid) {
                    slotCoordinate = delta[place];
                    break;
                } else {
                    slotCoordinate = delta[4];
                    break;
                }
            default:
                break;
        }
        return slotCoordinate;
    }

    /**
     * Each spot kind shows its hint first, then accepts a tap only once unlocked and under its
     * index cap: kinds 3 to 9 need an index below 2, kinds 10 and 11 below 3, and kind 22 at 0 or
     * less. A tap opens screen 20 and, with canUpgrade and enough money, starts the selection at
     * once.
     */
    final void handlePurchaseTap() {
        // An open buy dialog blocks every tap.
        if (buyDialogOpen) {
            return;
        }
        // gridSize 0 means no spot is offered, and the grid arrays below are read at row gridSize
        // - 1.
        if (GameCanvas.gridSize == 0) {
            return;
        }
        // Nothing is offered for a spot whose index equals levelCap.
        if (index == levelCap) {
            return;
        }
        int[] range = new int[4];
        // ldIndex is this spot's shop column after skipped spots are removed.
        int ldIndex = GameCanvas.availableIndex(slotIndex);
        // The tap box is 40 by 40 px, centred on the grid spot, where the shop's cursor presses
        // (5 px above the spot).
        range[0] = GameCanvas.gridPosX[GameCanvas.gridSize - 1][ldIndex] - 20;
        range[1] = GameCanvas.gridPosY[GameCanvas.gridSize - 1][ldIndex] - 20;
        range[2] = 40;
        range[3] = 40;
        switch (unitKind) {
            case 3:
                // The hint text is set for every spot of a handled kind, even while its tab entry
                // is off.
                GameCanvas.setPendingText(unitKind, ldIndex, bubbleText);
                if (lastTabSelected[1]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            // Without canUpgrade or enough money the tap only plays the sound.
                            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                GameCanvas.setPendingText(unitKind, ldIndex, bubbleText);
                if (thirdTabSelected[0]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                GameCanvas.setPendingText(unitKind, ldIndex, bubbleText);
                // Kinds 5 to 9 map to firstTabSelected entries 0 to 4.
                if (firstTabSelected[unitKind - 5]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 10:
                GameCanvas.setPendingText(unitKind, ldIndex, bubbleText);
                if (thirdTabSelected[1] && index < 3) {
                    // Kind 10 ignores taps on screen 42.
                    if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3]) && GameCanvas.screenId != 42) {
                        GameCanvas.playSoundEffect(20);
                        if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                            beginSelection(this, false, -1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 11:
                GameCanvas.setPendingText(unitKind, ldIndex, bubbleText);
                if (lastTabSelected[0]) {
                    if (index < 3) {
                        // On stage 42, taps count only while stage is 6.
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3]) && (GameCanvas.screenId != 42 || (GameCanvas.screenId == 42 && GameCanvas.stage == 6))) {
                            GameCanvas.playSoundEffect(20);
                            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 22:
                GameCanvas.setPendingTextIfMatch(unitKind, ldIndex, boxKind, bubbleText);
                // secondTabSelected is indexed by boxKind, so boxKind must lie within its length.
                if (secondTabSelected[boxKind]) {
                    if (index <= 0) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
    static int tick;
    static int[] history = new int[40];
    static int stageIndex;
    boolean pendingSkip;
    /**
     * behaviorCode of the slot this helper serves, or -1 when it is free.
     */
    int reservedBy;
    /**
     * Counts blinks started; a release resets it to 0, so only the first pick-up after a release
     * blinks.
     */
    private int waitTicks;
    private boolean visible;
    private boolean flipped;
    private boolean marked;
    /**
     * Slot kind seen at the last release in mode 2; onAction(2) seeds it with 4.
     */
    private int lastTargetKind;
    public static boolean[] lockedCells;
    public static boolean[] visitedCells;
    public static boolean[] openCells;
    /**
     * Scratch cell handed to setPathCell.
     */
    private int[] touchedCell;
    /**
     * Set once a slot has sent the worker or a helper, so the head-of-queue check does not send
     * again; cleared on arrival, on enqueue and when the worker goes idle.
     */
    private boolean sequenceLocked;
    static int[] spawnData;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int[] spawnOrder;
    /**
     * Set when a box is given; the next tap on this unit's slot is consumed instead of queueing.
     */
    private boolean queueSkip;
    private int[] extraState;
    private static int[] scratchX;
    private static int[] scratchY;

    private void updateState() {
        // Nothing updates from mode 8 on.
        if (GameCanvas.mode >= 8) {
            return;
        }
        // The held unit's animator stays on its current frame while it is dragged.
        if (this.animator != null && heldUnit != this) {
            this.animator.update(GameCanvas.frameDelta);
        }
        if (this.childA != null) {
            this.childA.update(GameCanvas.frameDelta);
        }
        if (this.childB != null) {
            this.childB.update(GameCanvas.frameDelta);
        }
        if (this.childC != null) {
            this.childC.update(GameCanvas.frameDelta);
        }
        // Releasing the pointer zeroes waitTicks, so the next pick-up calls startBlink.
        if (GameCanvas.pointerGesture) {
            this.waitTicks = 0;
        }
        // autoAdvance runs before loadBounds so the bounds match any animation it just changed.
        autoAdvance();
        loadBounds();
        // The box is stored as left, top, right, bottom, not width and height. This is the form
        // inRect and rectsOverlap receive. Example: posX 100 with bounds {-8, -16, 16, 16}
        // gives left 92 and right 108.
        int[] box = new int[4];
        box[0] = this.posX + this.bounds[0];
        box[1] = this.posY + this.bounds[1];
        box[2] = box[0] + this.bounds[2];
        box[3] = box[1] + this.bounds[3];
        int pointerX = GameCanvas.getPressX();
        int pointerY = GameCanvas.getPressY();
        // With mode above 0 and outside playMode 1, units of kind 4 to 10 with index -1 are unlinked before
        // any per-kind logic runs, and the frame ends.
        if (GameCanvas.mode > 0 && GameCanvas.playMode != 1) {
            boolean removeNode;
            removeNode = false;
            switch (this.unitKind) {
            case 4:
                if (this.index == -1) {
                    removeNode = true;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (this.index == -1) {
                    removeNode = true;
                }
                break;
            default:
                removeNode = false;
            }
            if (removeNode) {
                unlink();
                return;
            }
        }
        states: switch (this.unitKind) {
        case -1:
            unlink();
            break;

        case 2:
            // cellColumn and cellRow are refreshed before movement and path code read them.
            this.cellColumn = this.posX / 8;
            this.cellRow = this.posY / 8;
            if (this.target != null) {
                // The area awards below run only outside playModes 0 and 1.
                if (GameCanvas.playMode != 1 && GameCanvas.playMode != 0) {
                    // Each award fires once. It is guarded by debugMode and its doorOpen
                    // entry, sets its flag in the current level record, stores the pre-incremented
                    // doorOpenCount and saves. Keep the increment before the store.
                    if ((GameCanvas.selectedArea == 0) && (this.target.unitKind == 4)
                            && ((this.boxKind - 201) == 2) && (this.action == 3) && !GameCanvas.debugMode
                            && !GameCanvas.doorOpen[0]) {
                        GameCanvas.debugMode = true;
                        GameCanvas.doorOpen[0] = true;
                        GameCanvas.slotData[GameCanvas.activeSlot][382] = 1;
                        GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                        GameCanvas.saveSlot(GameCanvas.activeSlot);
                    }

                    if ((GameCanvas.selectedArea == 1) && ((this.boxKind - 201) == 11)
                            && (this.action > 2) && (Unit.activePowerUp == 3) && (Unit.doorCustomerCount >= 2)
                            && !GameCanvas.debugMode && !GameCanvas.doorOpen[1]) {
                        GameCanvas.debugMode = true;
                        GameCanvas.doorOpen[1] = true;
                        GameCanvas.slotData[GameCanvas.activeSlot][383] = 1;
                        GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                        GameCanvas.saveSlot(GameCanvas.activeSlot);
                    }

                    // activeCount is recounted from zero each frame, and only when doorCustomerCount is
                    // above 0. After the award, doorCustomers is cleared so that the same customers
                    // cannot count again.
                    if ((GameCanvas.selectedArea == 5)) {
                        Unit.activeCount = 0;
                        if (Unit.doorCustomerCount > 0) {
                            for (int ori = 0; ori < Unit.doorCustomers.length; ori++) {
                                if ((Unit.doorCustomers[ori] != null) && (Unit.doorCustomers[ori].target != null)
                                        && (Unit.doorCustomers[ori].target.unitKind == 9)) {
                                    Unit.activeCount++;
                                }
                            }
                        }

                        if ((Unit.activeCount >= 3) && !GameCanvas.debugMode && !GameCanvas.doorOpen[5]) {
                            GameCanvas.debugMode = true;
                            GameCanvas.doorOpen[5] = true;
                            GameCanvas.slotData[GameCanvas.activeSlot][387] = 1;
                            GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                            GameCanvas.saveSlot(GameCanvas.activeSlot);

                            for (int ori = 0; ori < Unit.doorCustomers.length; ori++) {
                                Unit.doorCustomers[ori] = null;
                            }
                            Unit.activeCount = 0;
                        }
                    }
                }

                // Facing flags come from the slot kind and level; charged or done force
                // facingRight.
                switch (this.target.unitKind) {
                case 5:
                case 7:
                case 8:
                    if ((this.target.index == 2) || this.charged || this.done) {
                        this.facingRight = true;
                    } else {
                        this.facingRight = false;
                        this.facingLeft = false;
                    }
                    break;

                case 4:
                case 6:
                case 9:
                    if ((this.target.index == 1) || this.charged || this.done) {
                        this.facingRight = true;
                    } else if (this.target.index == 2) {
                        this.facingRight = false;
                        this.facingLeft = true;
                    } else {
                        this.facingRight = false;
                        this.facingLeft = false;
                    }
                    break;

                default:
                    this.facingRight = false;
                    this.facingLeft = false;
                }
            }

            // The powerUpHeartGiven flag makes this changeHealth(1, 0) happen only once.
            if ((this.heartCount > 0) && (this.action >= 3) && (Unit.activePowerUp == 1) && !this.powerUpHeartGiven) {
                this.changeHealth(1, 0);
                this.powerUpHeartGiven = true;
            }
            // Action 13 marks a unit already dying and leavingRoutePending exempts it. Detaching from the slot
            // and queue comes before the kill count and onAction(13).
            if ((this.heartCount <= 0) && (this.action != 13) && !this.leavingRoutePending) {
                if (this.target != null) {
                    removeFromQueue(this.target);
                    this.target.isOccupied = false;
                    this.target.next = null;
                    this.target = null;
                }
                if (this.action == 11) {
                    if (Unit.payCounter.next == this) {
                        Unit.payCounter.next = null;
                    }
                    // This clears only this unit's bit in payLineTaken. For payLinePlace 2, the mask is
                    // ~(1 << 2), and bit 2 is cleared. Java masks the shift count to its low 5
                    // bits, so payLinePlace must be 0 to 31 for the intended bit to be hit.
                    Unit.payLineTaken &= ((1 << this.payLinePlace) ^ 0xffffffff);
                }

                // This is the goal check: the served and the lost customers (servedCount plus
                // lostCount) reaching spawnedCount (when gameOver) or customerTotal (otherwise) send
                // the workerUnit to action 19. The same check recurs at 339, 675 and 1766.
                GameCanvas.lostCount++;
                if ((GameCanvas.playMode != 1) && (GameCanvas.playMode != 0)) {
                    if (GameCanvas.gameOver) {
                        if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.spawnedCount) {
                            Unit.workerUnit.onAction(19);
                        }
                    } else {
                        if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.customerTotal) {
                            Unit.workerUnit.onAction(19);
                        }
                    }
                }

                this.onAction(13);
                this.setMarkerAnimations();

                releaseHeldItem();

                // The partner dies with this unit, goes through the same detach steps and counts
                // as a second kill. The partner leaves angry (isAngry).
                if (this.partner != null) {
                    if (this.partner.target != null) {
                        removeFromQueue(this.partner.target);
                        this.partner.target.isOccupied = false;
                        this.partner.target.next = null;
                        this.partner.target = null;
                    }

                    if (this.partner.action == 11) {
                        if (Unit.payCounter.next == this.partner) {
                            Unit.payCounter.next = null;
                        }
                        Unit.payLineTaken &= ((1 << this.partner.payLinePlace) ^ 0xffffffff);
                    }

                    GameCanvas.lostCount++;
                    if ((GameCanvas.playMode != 1) && (GameCanvas.playMode != 0)) {
                        if (GameCanvas.gameOver) {
                            if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.spawnedCount) {
                                Unit.workerUnit.onAction(19);
                            }
                        } else {
                            if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.customerTotal) {
                                Unit.workerUnit.onAction(19);
                            }
                        }
                    }

                    this.partner.isAngry = true;
                    this.partner.onAction(13);
                    this.partner.setMarkerAnimations();
                    this.partner.releaseHeldItem();
                }

                return;
            }

            // Action switch for kind 2: 1 walks a passing route, 2 walks in, 3 to 10 stand in a
            // slot, 11 pays, and 13 and 14 leave; actions that break out of it walk through
            // updateMovement below.
            switch (this.action) {
            case 1:
                // Action 1 walks unless time is frozen; the -22 unit saves its frame once when
                // power-up 0 starts.
                if (!Unit.timeFrozen) {
                    this.updateMovement();
                }
                if ((Unit.activePowerUp == 0) && !this.frozenFrameSaved && (this.behaviorCode == -22)) {
                    this.frozenFrame = this.animator.getFrame();
                    this.frozenFrameSaved = true;
                }
                break states;

            case 2:
                if ((this.partner != null) && (this.actionTimer != 0)) {
                    if (this.actionCount < 15) {
                        this.actionCount++;
                        return;
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // While the slot runs a mini game the unit does nothing.
                if (this.target.miniGameOpen) {
                    return;
                }
                // An angry unit whose health is back above 2 is angry no longer, and emits.
                if (this.isAngry && this.heartCount > 2) {
                    this.isAngry = false;
                    this.applyModeAnimation(false, -1);
                }
                // Mode 3 skips the patience tick. The delay is -12 when facing left, on
                // activePowerUp 2, or when facing right. Otherwise it is 0.
                if (this.mode != 3) {
                    int delay = 0;
                    if (!this.facingLeft && Unit.activePowerUp != 2) {
                        if (this.facingRight) {
                            delay = -12;
                        }
                    } else {
                        delay = -12;
                    }
                    this.tickPatience(delay);
                }
                switch (this.mode) {
                case 1:
                case 4: {
                    int[] targetBox = new int[4];
                    targetBox[0] = this.target.posX + this.target.bounds[0];
                    targetBox[1] = this.target.posY + this.target.bounds[1];
                    targetBox[2] = this.target.bounds[2] + targetBox[0];
                    targetBox[3] = this.target.bounds[3] + targetBox[1];
                    // the partner is still carried in its own slot
                    boolean partnerBusy = this.partner != null && this.partner.target != null
                            && (this.partner.mode == 3 || this.partner.action == 11 && this.partner.mode == 8);
                    // Input is handled by only one unit of a pair: the one whose priority is
                    // negative or not above its partner's. Another kind already held blocks
                    // pick-up.
                    if (!partnerBusy && !GameCanvas.exitRequested
                            && (this.partner == null || this.wishRow < 0 || this.wishRow <= this.partner.wishRow)
                            && (heldUnit == null || heldUnit.unitKind == 2)) {
                        // A release while held snaps the unit and its partner back to lastX and
                        // lastY, restores drawLayer from baseDrawLayer and resets the drag markers to
                        // -1.
                        if (GameCanvas.pointerGesture && heldUnit == this) {
                            this.dragging = false;
                            this.dragActive = false;
                            this.posX = this.lastX;
                            this.posY = this.lastY;
                            this.drawLayer = this.baseDrawLayer;
                            this.previewAnimation = -1;
                            this.previewY = -1;
                            this.previewX = -1;
                            this.attackRange = 0;
                            this.pairOffsetX = 0;
                            heldUnit = null;
                            if (this.target != null) {
                                this.applyModeAnimation(false, -1);
                            }
                            if (this.partner != null) {
                                this.partner.posX = this.partner.lastX;
                                this.partner.posY = this.partner.lastY;
                                this.partner.drawLayer = this.partner.baseDrawLayer;
                                this.partner.previewAnimation = -1;
                                this.partner.previewY = -1;
                                this.partner.previewX = -1;
                                this.partner.attackRange = 0;
                                this.partner.pairOffsetX = 0;
                                if (this.partner.target != null) {
                                    this.partner.applyModeAnimation(false, -1);
                                }
                            }
                            return;
                        }
                        // Pressing on either the unit or its slot (targetBox) picks it up.
                        // drawLayer is 1000 while held.
                        if (GameCanvas.isPressed()
                                && (heldUnit == null && GameCanvas.inRect(pointerX, pointerY, box)
                                        || GameCanvas.inRect(pointerX, pointerY, targetBox))) {
                            GameCanvas.dragKind = this.unitKind;
                            this.lastX = this.posX;
                            this.lastY = this.posY;
                            this.attackRange = 0;
                            this.pairOffsetX = 0;
                            this.resetOffsets();
                            this.dragging = true;
                            this.dragActive = true;
                            // grabOffsetX and grabOffsetY hold the grab offset, so the unit stays under the
                            // finger at the same relative spot. With the pointer at 120 and posX
                            // at 100, grabOffsetX is 20. A later drag point of 150 then gives posX 130.
                            this.grabOffsetX = pointerX - this.lastX;
                            this.grabOffsetY = pointerY - this.lastY;
                            this.drawLayer = 1000;
                            heldUnit = this;
                            if (this.waitTicks <= 0) {
                                this.startBlink();
                            }
                            if (this.partner != null) {
                                this.partner.resetOffsets();
                                this.partner.lastX = this.partner.posX;
                                this.partner.lastY = this.partner.posY;
                                this.partner.grabOffsetX = pointerX - this.partner.lastX;
                                this.partner.grabOffsetY = pointerY - this.partner.lastY;
                                this.partner.drawLayer = 1000;
                                // A press pick-up keeps this unit in place and offsets only the
                                // partner by the full gap.
                                int gap = Math.abs(this.posX - this.partner.posX);
                                if (this.posX < this.partner.posX) {
                                    this.pairOffsetX = 0;
                                    this.partner.pairOffsetX = -gap;
                                } else {
                                    this.pairOffsetX = 0;
                                    this.partner.pairOffsetX = gap;
                                }
                                if (this.waitTicks <= 0) {
                                    this.partner.startBlink();
                                }
                            }
                        }
                        if (GameCanvas.isDragged() && heldUnit == null) {
                            int dragPointX = GameCanvas.getDragX();
                            int dragPointY = GameCanvas.getDragY();
                            if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                                this.lastX = this.posX;
                                this.lastY = this.posY;
                                this.attackRange = 0;
                                this.pairOffsetX = 0;
                                this.resetOffsets();
                                this.dragging = true;
                                this.dragActive = true;
                                this.grabOffsetX = dragPointX - this.lastX;
                                this.grabOffsetY = dragPointY - this.lastY;
                                this.drawLayer = 1000;
                                heldUnit = this;
                                initialized = true;
                                if (this.waitTicks <= 0) {
                                    this.startBlink();
                                }
                                if (this.partner != null) {
                                    this.partner.resetOffsets();
                                    this.partner.lastX = this.partner.posX;
                                    this.partner.lastY = this.partner.posY;
                                    this.partner.grabOffsetX = dragPointX - this.partner.lastX;
                                    this.partner.grabOffsetY = dragPointY - this.partner.lastY;
                                    this.partner.drawLayer = 1000;
                                    // A drag pick-up splits the gap: each unit is offset half of
                                    // it toward the other.
                                    int gap = Math.abs((this.posX - this.partner.posX) / 2);
                                    if (this.posX < this.partner.posX) {
                                        this.pairOffsetX = gap;
                                        this.partner.pairOffsetX = -gap;
                                    } else {
                                        this.pairOffsetX = -gap;
                                        this.partner.pairOffsetX = gap;
                                    }
                                    if (this.waitTicks <= 0) {
                                        this.partner.startBlink();
                                    }
                                }
                            }
                        }
                        if (GameCanvas.isDragged() && heldUnit == this && this.dragActive) {
                            this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                            this.posY = GameCanvas.getDragY() - this.grabOffsetY;
                            initialized = true;
                            if (this.partner != null) {
                                this.partner.posX = GameCanvas.getDragX() - this.partner.grabOffsetX;
                                this.partner.posY = GameCanvas.getDragY() - this.partner.grabOffsetY;
                            }
                        }
                        break;
                    }
                    // Input owned by the partner, or another kind being held, ends the update here
                    // without walking.
                    return;
                }

                case 2:
                    // A release after the slot kind changed returns any given box.
                    if (GameCanvas.pointerGesture && this.lastTargetKind != this.target.unitKind) {
                        this.lastTargetKind = this.target.unitKind;
                        if (this.holdsGivenItem) {
                            this.releaseHeldItem();
                            this.holdsGivenItem = false;
                            this.charged = false;
                        }
                    }
                    break;

                case 3:
                    // A pendingSkip consumes one delivery without setting result. Otherwise result
                    // is 0 when the target's servingHelper has index above 0 (it is then dropped),
                    // and 1 in all other cases.
                    if (this.serviceDone) {
                        if (this.target.pendingSkip) {
                            this.target.pendingSkip = false;
                        } else if (this.target.servingHelper != null && this.target.servingHelper.index > 0) {
                            this.wishResult = 0;
                            this.target.servingHelper = null;
                        } else {
                            this.wishResult = 1;
                        }
                        this.setWishMode(4);
                        this.serviceDone = false;
                        GameCanvas.resetPointer();
                    }
                    break;

                default:
                    break;
                }
                break states;

            case 11:
                // prevSlot is the place before claimSlot, used to spot a unit whose place just
                // changed.
                int prevSlot = this.payLinePlace;
                this.claimSlot();
                switch (this.mode) {
                case 5:
                    if (this.payLinePlace != -1) {
                        this.clearPathEnds();

                        // Without a slot the path starts from an 8 px box around the unit.
                        int left = posX - 4;
                        int top = posY - 4;
                        short width = 8;

                        if (this.target != null) {
                            left = this.target.posX + this.target.bounds[0];
                            top = this.target.posY + this.target.bounds[1];
                            width = this.target.bounds[2];
                        }
                        // Start cell: the middle column of the slot box, one row above its top,
                        // clamped to the grid.
                        int tileLeft = left / 8;
                        int tileRight = (left + width) / 8;
                        int tileTop = top / 8;
                        int maxLeft = Math.max(tileLeft, 0);
                        int maxTop = Math.max(tileTop, 0);
                        int minRight = Math.min(tileRight, 49);

                        // The start point is written to touchedCell before setPathCell(0), and the slot
                        // point before setPathCell(1). computePath reads both, so this order must
                        // be kept.
                        this.touchedCell[0] = (minRight + maxLeft) >> 1;
                        this.touchedCell[1] = maxTop - 1;

                        this.setPathCell(0);
                        this.touchedCell[0] = linePlaceCoordinate(false, this.payLinePlace, true);
                        this.touchedCell[1] = linePlaceCoordinate(false, this.payLinePlace, false);
                        this.setPathCell(1);
                        this.computePath();
                        // A pathStepCount above 0 means computePath found steps. isCollected makes
                        // the path setup run once per trip.
                        if (!this.onTrip && (this.pathStepCount > 0)) {
                            this.onTrip = true;
                            this.pathPointIndex = this.pathStepCount;
                            this.setPayMode(6);

                            if (this.target != null) {
                                this.target.isOccupied = false;
                                this.target.next = null;
                                this.target = null;
                            }

                            this.advanceTarget();
                            this.updateSpeed();
                            this.updateAnimation();
                        }
                        this.releaseHeldItem();
                    }
                    break;

                case 6:
                    this.updateMovement();
                    break;

                case 7:
                    this.showMarks = true;
                    // Current tile of the unit, compared with its pay place tile.
                    int tx = this.posX / 8;
                    int ty = this.posY / 8;
                    this.touchedCell[0] = linePlaceCoordinate(false, this.payLinePlace, true);
                    this.touchedCell[1] = linePlaceCoordinate(false, this.payLinePlace, false);

                    int dx = Math.abs(tx - this.touchedCell[0]);
                    int dy = Math.abs(ty - this.touchedCell[1]);
                    // Staying needs the same place and not being exactly 2 tiles off along one
                    // axis; otherwise mode 10 steps the unit 16 px (2 tiles) toward place 0 and
                    // comes back to mode 7.
                    if ((prevSlot == this.payLinePlace) && ((dx != 2) || (dy != 0)) && ((dx != 0) || (dy != 2))) {
                        // At place 0 the unit pays once it stands on the place tile and workerUnit
                        // is in action 11; off the tile it plans a new path through mode 5.
                        if (this.payLinePlace == 0) {
                            if ((tx == this.touchedCell[0]) && (ty == this.touchedCell[1])) {
                                if (Unit.workerUnit.action == 11) {
                                    this.setPayMode(8);
                                }
                            } else {
                                this.setPayMode(5);
                            }
                        }
                        this.tickPatience(0);
                        // A tap on this unit enqueues payCounter's behaviorCode once (queuePosition -1 means
                        // not queued). queuePosition then holds its queue index. The queue never grows past
                        // workerQueue.length.
                        if (GameCanvas.pointerGesture && !GameCanvas.exitRequested
                                && GameCanvas.inRect(GameCanvas.getReleaseX(),
                                        GameCanvas.getReleaseY(), box) && (Unit.payCounter.queuePosition == -1)
                                && (Unit.queueSize < Unit.workerQueue.length)) {
                            Unit.payCounter.queuePosition = Unit.queueSize;
                            Unit.payCounter.sequenceLocked = false;
                            Unit.workerQueue[Unit.queueSize] = Unit.payCounter.behaviorCode;
                            Unit.queueSize++;
                            Unit.payCounter.startBlink();
                        }
                    } else {
                        this.setPayMode(10);
                        return;
                    }
                    break;

                case 8:
                    this.showMarks = false;
                    // Pay mode 8 plays the pay animation; its end books the sale.
                    if (this.animator.isFinished()) {
                        // The finished unit frees its payLineTaken bit. payLinePlace becomes -2, which
                        // differs from the -1 used for no slot. It then writes a (boxKind, customerPalette)
                        // pair at index 2 * servedCount before servedCount grows. With servedCount 3,
                        // that is entries 6 and 7, so servedCustomers needs two entries per servedCount step.
                        Unit.payLineTaken &= ((1 << this.payLinePlace) ^ 0xffffffff);
                        this.payLinePlace = -2;
                        Unit.servedCustomers[GameCanvas.servedCount << 1] = this.boxKind;
                        Unit.servedCustomers[(GameCanvas.servedCount << 1) + 1] = this.customerPalette;
                        GameCanvas.servedCount++;
                        GameCanvas.chapterServedCount++;

                        if ((GameCanvas.playMode != 1) && (GameCanvas.playMode != 0)) {
                            if (GameCanvas.gameOver) {
                                if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.spawnedCount) {
                                    Unit.workerUnit.onAction(19);
                                }
                            } else {
                                if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.customerTotal) {
                                    Unit.workerUnit.onAction(19);
                                }
                            }
                        }

                        // totalMoney grows only outside modes 0 and 1, while dayMoney always grows. Mode 1
                        // keeps the best dayMoney per slot at entry 182 + selectedArea.
                        if ((GameCanvas.playMode != 0) && (GameCanvas.playMode != 1)) {
                            GameCanvas.totalMoney += this.payment;
                        }
                        GameCanvas.dayMoney += this.payment;

                        if ((GameCanvas.playMode == 1)
                                && (GameCanvas.dayMoney > GameCanvas.slotData[GameCanvas.activeSlot][182
                                        + GameCanvas.selectedArea])) {
                            GameCanvas.slotData[GameCanvas.activeSlot][182 + GameCanvas.selectedArea] = GameCanvas.dayMoney;
                            GameCanvas.saveSlot(GameCanvas.activeSlot);
                        }

                        this.setPayMode(9);
                    }
                    break;

                case 10:
                    this.showMarks = false;
                    // Each step moves 16 px against the line direction, which is toward place 0
                    // for all four layouts of computeLinePlaces.
                    switch (Unit.payLineDirection) {
                    case 0:
                        this.posX += 16;
                        break;

                    case 1:
                        this.posX -= 16;
                        break;

                    case 2:
                        this.posY -= 16;
                        break;

                    case 3:
                        this.posY += 16;
                        break;

                    default:
                        break;
                    }
                    this.target = null;
                    // A unit arriving at place 0 while payCounter has no link becomes that link.
                    if ((this.payLinePlace == 0) && (Unit.payCounter.next == null)) {
                        Unit.payCounter.next = this;
                    }
                    this.setPayMode(7);
                    break;

                default:
                    break;
                }

                break states;

            // Actions 13 and 14 break out to updateMovement below, like action 2.
            case 13:
            case 14:
                break;

            default:
                break states;
            }
            this.updateMovement();
            break;

        case 3:
            this.cellColumn = this.posX / 8;
            this.cellRow = this.posY / 8;

            // A pending cheat code sends the worker idle, adds 10000 money, enters state 6 and
            // sets forceGoalTier.
            if (GameCanvas.cheatCodeEntered) {
                this.onAction(15);
                GameCanvas.totalMoney += 10000;
                GameCanvas.applyState(6);
                GameCanvas.playSoundEffect(30);
                GameCanvas.cheatCodeEntered = false;
                GameCanvas.forceGoalTier = true;
            }

            switch (this.action) {
            case 2:
                this.updateMovement();
                // The camera follows the walking worker: scrollX is posX - 160 clamped to 0 to 80,
                // so posX 300 gives 80 and posX 100 gives 0.
                GameCanvas.scrollX = this.posX - 160;
                GameCanvas.scrollX = GameCanvas.scrollX < 0 ? 0 : GameCanvas.scrollX;
                GameCanvas.scrollX = GameCanvas.scrollX > 80 ? 80 : GameCanvas.scrollX;
                GameCanvas.cursorPosX = this.posX;
                GameCanvas.cursorPosY = this.posY;
                // Save column 389 of slot 0 is set once, the first time this runs on screen 43
                // outside playModes 0 and 1.
                if ((GameCanvas.screenId == 43) && (GameCanvas.playMode != 1) && (GameCanvas.playMode != 0)
                        && (GameCanvas.slotData[0][389] == 0)) {
                    GameCanvas.slotData[0][389] = 1;
                    GameCanvas.saveSlot(0);
                }
                break;

            case 11:
                int animation;
                // Sequences 8, 9, 14 and 17 restart when they finish. Action 11 ends once every
                // payLineTaken bit is clear.
                if (((animation = this.animator.getAnimation()) == 9) || (animation == 14) || (animation == 8) || (animation == 17)) {
                    if (this.animator.isFinished()) {
                        this.animator.setAnimation(animation, -1);
                    }
                }
                // When no pay place is taken the worker goes idle and the pay task leaves the
                // queue.
                if (Unit.payLineTaken == 0) {
                    this.onAction(15);
                    removeFromQueue(payCounter);
                }
                break;

            case 12:
                // Action 12 serves the unit in next: animation 26 plays during its service, and
                // the worker goes idle when the service ends in mode 4 or when a kind-5 service
                // animation finishes.
                if (this.next != null) {
                    boolean restart = false;
                    switch (this.next.mode) {
                    case 3:
                        if (this.animator.getAnimation() != 26) {
                            int flag = -1;
                            if (this.next.target.unitKind == 5) {
                                flag = 1;
                            }
                            this.animator.setAnimation(26, flag);
                        } else if ((this.next.target.unitKind == 5) && (this.animator.isFinished())) {
                            restart = true;
                        }
                        break;

                    case 4:
                        restart = true;
                        break;

                    default:
                        break;
                    }

                    if (restart) {
                        this.onAction(15);
                        removeFromQueue(this.next.target);
                    }
                }
                break;

            case 14:
                this.updateMovement();
                break;

            case 15:
                this.clearPathEnds();
                // Idle has no walk: a walk cut short by onAction(15) (a customer leaving its
                // station) must not keep the worker from the next task in workerQueue.
                this.onTrip = false;
                if (this.target != null) {
                    this.target.sequenceLocked = false;
                }
                break;

            case 19:
                // Action 19 waits for animation 1 to finish, then picks the result state.
                if (this.animator.isFinished()) {
                    this.onAction(15);
                    // Below the score threshold the level goes to stage 8. Otherwise it goes to
                    // stage 6, or to an award that moves the workerUnit to action 21.
                    if (((GameCanvas.dayMoney < GameCanvas.goalMoney) && (GameCanvas.playMode != 0))
                            || ((GameCanvas.dayMoney < (GameCanvas.customerTotal * GameCanvas.goalPerCustomer))
                                    && (GameCanvas.playMode == 0))) {
                        GameCanvas.applyState(8);
                    } else {
                        if ((GameCanvas.playMode == 1) || (GameCanvas.playMode == 0)) {
                            GameCanvas.applyState(6);
                        } else {
                            if ((GameCanvas.selectedArea == 3) && !GameCanvas.doorOpen[3]) {
                                if (!Unit.payLineStayedShort || (GameCanvas.dayMoney < GameCanvas.expertGoal)) {
                                    GameCanvas.applyState(6);
                                } else if (!GameCanvas.debugMode) {
                                    GameCanvas.debugMode = true;
                                    GameCanvas.doorOpen[3] = true;
                                    GameCanvas.slotData[GameCanvas.activeSlot][385] = 1;
                                    GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                                    GameCanvas.saveSlot(GameCanvas.activeSlot);
                                    Unit.workerUnit.onAction(21);
                                }
                            } else {
                                if ((GameCanvas.selectedArea == 4) && !GameCanvas.doorOpen[4]) {
                                    // flag0 starts at 1 and counts entries 342 to 345 that equal
                                    // 4, skipping entry ori. With ori in 0..3 the count tops out
                                    // at 4, which is below 5. So this award is reachable only when
                                    // currentLevel % 5 is 4 and all four entries equal 4.
                                    int ori = GameCanvas.currentLevel % 5;
                                    // The threshold is 120 percent of customerTotal * basePay,
                                    // using integer division. For example, 10 * 50 gives 600.
                                    int awardThreshold = (120 * (GameCanvas.customerTotal * GameCanvas.basePay)) / 100;
                                    if (GameCanvas.dayMoney < awardThreshold) {
                                        GameCanvas.applyState(6);
                                    } else {
                                        int flag0 = 1;
                                        for (int i = 0; i < 4; i++) {
                                            if ((i != ori)
                                                    && (GameCanvas.slotData[GameCanvas.activeSlot][(i + 342)] == 4)) {
                                                flag0++;
                                            }
                                        }

                                        if (flag0 < 5) {
                                            GameCanvas.applyState(6);
                                        } else {
                                            if (!GameCanvas.debugMode) {
                                                GameCanvas.debugMode = true;
                                                GameCanvas.doorOpen[4] = true;
                                                GameCanvas.slotData[GameCanvas.activeSlot][386] = 1;
                                                GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                                                GameCanvas.saveSlot(GameCanvas.activeSlot);
                                                Unit.workerUnit.onAction(21);
                                            }
                                        }
                                    }
                                } else {
                                    if ((GameCanvas.selectedArea == 6) && !GameCanvas.doorOpen[6]) {
                                        if (!Unit.helpUsed && (GameCanvas.dayMoney >= GameCanvas.expertGoal)) {
                                            if (!GameCanvas.debugMode) {
                                                GameCanvas.debugMode = true;
                                                GameCanvas.doorOpen[6] = true;
                                                GameCanvas.slotData[GameCanvas.activeSlot][388] = 1;
                                                GameCanvas.slotData[GameCanvas.activeSlot][376] = ++GameCanvas.doorOpenCount;
                                                GameCanvas.saveSlot(GameCanvas.activeSlot);
                                                Unit.workerUnit.onAction(21);
                                            }
                                        } else {
                                            GameCanvas.applyState(6);
                                        }
                                    } else {
                                        GameCanvas.applyState(6);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 20:
                if (this.animator.isFinished()) {
                    this.onAction(15);
                }
                break;

            case 21:
                // Action 21 waits for debugMode to clear before entering stage 6.
                if ((GameCanvas.doorOpen[4] || GameCanvas.doorOpen[3] || GameCanvas.doorOpen[6]) && !GameCanvas.debugMode) {
                    GameCanvas.applyState(6);
                }
                break;

            default:
                break;
            }
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
            // Slot kinds freeze while their mini game runs (miniGameOpen is set at 1181) and once
            // removed (index -1).
            if (this.miniGameOpen || (this.index == -1)) {
                return;
            }

            if ((GameCanvas.mode < 5) && (GameCanvas.mode != 2)) {
                return;
            }

            // On screen 44, only slotIndex 0 reacts, and stage limits which kinds may act.
            if (GameCanvas.screenId == 44) {
                if (this.slotIndex != 0) {
                    return;
                }

                if ((GameCanvas.stage == 2) && (this.unitKind != 5)) {
                    return;
                } else if ((this.unitKind == 12) && (GameCanvas.stage != 8) && (GameCanvas.stage != 16)) {
                    return;
                }
                if ((this.unitKind == 6) && ((GameCanvas.stage == 10) || (GameCanvas.stage == 11))) {
                    return;
                }
            }

            // Once finishedFlag is set, kind 10 only updates its machine and resets
            // pendingSpawn, so the first-tap screen shows again later.
            if ((this.unitKind == 10) && Unit.finishedFlag) {
                this.updateMachine();
                Unit.pendingSpawn = 0;
                return;
            }

            // Helper dispatch: a free helper of the slot's kind walks to a cell beside the slot
            // when the occupant waits in mode 2, or for kind 10 at any time.
            boolean canReserve = false;
            Unit reservedHelper = null;
            // Each slot kind reserves its own helper unit: 5 uses first, 7 uses second, 8 uses
            // thirdHelper and 10 uses fourthHelper. Kinds 6, 9 and 12 never set canReserve. A helper
            // qualifies only when it exists, is not on a trip and has reservedBy set to -1.
            if (((this.isOccupied && !this.next.wishHasMiniGame) || (this.unitKind == 10))
                    && (GameCanvas.screenId != 44)) {
                switch (this.unitKind) {
                case 5:
                    reservedHelper = Unit.first;
                    if ((Unit.first != null) && !Unit.first.onTrip && (Unit.first.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 7:
                    reservedHelper = Unit.current;
                    if ((Unit.current != null) && !Unit.current.onTrip && (Unit.current.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 8:
                    reservedHelper = Unit.thirdHelper;
                    if ((Unit.thirdHelper != null) && !Unit.thirdHelper.onTrip && (Unit.thirdHelper.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 10:
                    reservedHelper = Unit.fourthHelper;
                    if ((Unit.fourthHelper != null) && !Unit.fourthHelper.onTrip
                            && (Unit.fourthHelper.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                default:
                    break;
                }
            }
            if (canReserve && (reservedHelper != null) && ((this.isOccupied && (this.next.mode == 2)) || (this.unitKind == 10))
                    && (reservedHelper.action == 15)) {
                // The helper's own tile becomes the start cell.
                reservedHelper.clearPathEnds();
                reservedHelper.touchedCell[0] = reservedHelper.posX / 8;
                reservedHelper.touchedCell[1] = reservedHelper.posY / 8;
                reservedHelper.setPathCell(0);
                int ax = this.posX + this.bounds[0];
                int ay = this.posY + this.bounds[1];
                short bw = this.bounds[2];
                short bh = this.bounds[3];
                // Kind 10 with a waypoint aims at that waypoint instead of its box.
                if ((this.unitKind == 10) && (this.workerWaypoint != -1)) {
                    int[] tgt = findWaypoint(this.workerWaypoint);
                    ax = tgt[0];
                    ay = tgt[1];
                    bw = 0;
                    bh = 0;
                }
                // Goal is one column right of and one row above the bottom-right tile of the box,
                // clamped to the grid.
                int tx = (ax + bw) / 8;
                int ty = (ay + bh) / 8;
                int clampX = Math.min(tx, 49);
                int clampY = Math.min(ty, 34);
                reservedHelper.touchedCell[0] = clampX + 1;
                reservedHelper.touchedCell[1] = clampY - 1;
                if ((reservedHelper.touchedCell[1] * 8) >= 285) {
                    reservedHelper.touchedCell[1] = 34;
                }
                if ((reservedHelper.touchedCell[0] * 8) >= 400) {
                    reservedHelper.touchedCell[0] = 49;
                }
                reservedHelper.setPathCell(1);
                reservedHelper.computePath();
                sequenceLocked = true;
                // A pathStepCount of -1 means no path was found. If the helper already stands on the
                // target tile, it goes straight to action 12 instead.
                if (!reservedHelper.onTrip && (reservedHelper.pathStepCount != -1)) {
                    reservedHelper.onTrip = true;
                    reservedHelper.pathPointIndex = reservedHelper.pathStepCount;
                    reservedHelper.onAction(14);
                    reservedHelper.target = this;
                    reservedHelper.sentToEmpty = false;

                    if (!this.isOccupied || (this.next == null)) {
                        reservedHelper.sentToEmpty = true;
                    }
                } else if ((reservedHelper.touchedCell[0] == reservedHelper.pathStart[0]) && (reservedHelper.touchedCell[1] == reservedHelper.pathStart[1])) {
                    reservedHelper.onAction(12);
                }
                // reservedBy holds the slot's code until the helper is released, so the helper is
                // not reserved twice.
                reservedHelper.reservedBy = this.behaviorCode;
                reservedHelper.next = this.next;
                this.servingHelper = reservedHelper;
            }
            if (this.isOccupied) {
                box[1] = box[1];
            }

            // A slot at the queue head that has no occupant leaves the queue, except kinds 10 and
            // 12.
            if ((this.queuePosition == 0) && (this.behaviorCode == Unit.workerQueue[0]) && !this.isOccupied
                    && (this.unitKind != 12) && (this.unitKind != 10)) {
                removeFromQueue(this);
            }

            // queuePosition caches this unit's index in workerQueue. If the queue has shifted, the index is
            // found again by behaviorCode. If the code is absent, queuePosition is left unchanged.
            if (this.queuePosition > 0) {
                if (this.behaviorCode != Unit.workerQueue[this.queuePosition]) {
                    for (int z = 0; z < Unit.workerQueue.length; z++) {
                        if (Unit.workerQueue[z] == this.behaviorCode) {
                            this.queuePosition = z;
                            break;
                        }
                    }
                }
            }

            // The slot at the head of workerQueue sends workerUnit when it is idle and this slot
            // has not already sent it (sequenceLocked).
            if ((this.behaviorCode == Unit.workerQueue[0]) && !this.sequenceLocked && !Unit.workerUnit.onTrip) {
                Unit.workerUnit.clearPathEnds();
                if (Unit.workerUnit != null) {
                    Unit.workerUnit.touchedCell[0] = Unit.workerUnit.posX / 8;
                    Unit.workerUnit.touchedCell[1] = Unit.workerUnit.posY / 8;
                    Unit.workerUnit.setPathCell(0);
                }
                // ori and flag keep the worker's start tile for the arrival test below.
                int ori = Unit.workerUnit.touchedCell[0];
                int flag = Unit.workerUnit.touchedCell[1];
                int sx;
                int sy;
                short sw;
                short sh;

                if (this.unitKind == 12) {
                    // The scan stops one entry before the first empty one, so widths {3, 7, 65535,
                    // ...} give slot 1. If entry 5 is in use, slot 5 is taken at once. The chosen
                    // width is then looked up with findWaypoint.
                    int slot;
                    // last used entry, 65535 marks an empty one
                    for (slot = 0; slot <= 5; slot++) {
                        if (Unit.workerRoute[slot] == 65535) {
                            slot--;
                            break;
                        }
                        if (Unit.workerRoute[5] != 65535) {
                            slot = 5;
                            break;
                        }
                    }
                    int[] tgt = findWaypoint(Unit.workerRoute[slot]);
                    sx = tgt[0];
                    sy = tgt[1];
                    sw = 0;
                    sh = 0;
                } else if ((this.unitKind == 10) && (this.workerWaypoint != -1)) {
                    int[] tgt = findWaypoint(this.workerWaypoint);
                    sx = tgt[0];
                    sy = tgt[1];
                    sw = 0;
                    sh = 0;
                } else {
                    sx = this.posX + this.bounds[0];
                    sy = this.posY + this.bounds[1];
                    sw = this.bounds[2];
                    sh = this.bounds[3];
                }
                int tx = (sx + sw) / 8;
                int ty = (sy + sh) / 8;
                int clampX = Math.min(tx, 49);
                int clampY = Math.min(ty, 34);
                // The default target is one row above the clamped tile. Kind 12 on exitSide 1 to
                // 3 targets one row below instead.
                int rowOffset = -1;
                if (this.unitKind == 12) {
                    switch (exitSide) {
                    case 0:
                        rowOffset = -1;
                        break;

                    case 1:
                        rowOffset = 1;
                        break;

                    case 2:
                    case 3:
                        rowOffset = 1;
                        break;

                    default:
                        break;
                    }
                }
                Unit.workerUnit.touchedCell[0] = clampX + 1;
                Unit.workerUnit.touchedCell[1] = clampY + rowOffset;

                if ((Unit.workerUnit.touchedCell[1] * 8) >= 285) {
                    Unit.workerUnit.touchedCell[1] = 34;
                }
                if ((Unit.workerUnit.touchedCell[0] * 8) >= 400) {
                    Unit.workerUnit.touchedCell[0] = 49;
                }
                // This is taken before setPathCell and computePath. It is true only when the
                // workerUnit already stood on the destination tile, and that is what triggers the
                // arrival handling below.
                int atTarget = ((ori == Unit.workerUnit.touchedCell[0]) && (flag == Unit.workerUnit.touchedCell[1])) ? 1 : 0;
                Unit.workerUnit.setPathCell(1);
                Unit.workerUnit.computePath();
                this.sequenceLocked = true;
                if ((Unit.workerUnit != null) && !Unit.workerUnit.onTrip && (Unit.workerUnit.pathStepCount != -1)) {
                    Unit.workerUnit.onTrip = true;
                    Unit.workerUnit.pathPointIndex = Unit.workerUnit.pathStepCount;
                    Unit.workerUnit.onAction(14);
                    Unit.workerUnit.target = this;
                    Unit.workerUnit.sentToEmpty = false;

                    if (!this.isOccupied || (this.next == null)) {
                        Unit.workerUnit.sentToEmpty = true;
                    }
                }

                // Kind 12 arrival may advance a mode-7 unit and always returns after screen 25.
                // Kind 10 sets finishedFlag only for machineState 0 with machineItemCount at or below 0.
                if (atTarget != 0) {
                    if (this.unitKind == 12) {
                        if ((this.next != null) && (this.next.action == 11) && (this.next.mode == 7)) {
                            this.next.setPayMode(8);
                            Unit.workerUnit.onAction(11);
                            this.sequenceLocked = false;
                            Unit.workerUnit.target = null;
                        }
                        GameCanvas.playSoundEffect(25);
                        return;
                    } else if (this.unitKind == 10) {
                        if ((Unit.machineState == 0) && (Unit.machineItemCount <= 0)) {
                            Unit.finishedFlag = true;
                            removeFromQueue(this);
                        }
                        return;
                    } else {
                        // On arrival at a slot of kind 5 to 9 that holds a mode-2 unit, either the
                        // mini game starts (wishHasMiniGame) with puzzlePalette set from the unit's customerPalette, or
                        // the unit gets setWishMode(3). Either way the workerUnit moves on to
                        // action 12.
                        if (this.isOccupied && (this.next != null) && !GameCanvas.exitRequested
                                && (this.next.mode == 2) && (heldUnit == null)) {
                            Unit.workerUnit.next = this.next;
                            if (this.next.wishHasMiniGame) {
                                GameCanvas.startMiniGame(this.unitKind);
                                this.miniGameOpen = true;
                                GameCanvas.puzzlePalette = this.next.customerPalette;
                            } else {
                                Unit.workerUnit.next.setWishMode(3);
                            }
                            this.sequenceLocked = false;
                            Unit.workerUnit.target = null;
                            Unit.workerUnit.onAction(12);
                        }
                    }
                }
            }

            // Taps are ignored while something is dragged, when a helper was picked this frame
            // (reservedHelper is set), or when the slot's unit is in mode 4.
            if (GameCanvas.pressed && (heldUnit == null) && !GameCanvas.exitRequested) {
                boolean flag = false;
                if ((this.next != null) && (this.next.mode == 4)) {
                    flag = true;
                }
                if (!flag && (reservedHelper == null)
                        && GameCanvas.inRect(GameCanvas.getPressX(),
                                GameCanvas.getPressY(), box)) {
                    // A tap on kind 10 queues the machine task and blinks the slot.
                    if (this.unitKind == 10) {
                        // Sound 24 plays only for the first tap after pendingSpawn is reset
                        // at 955.
                        if (Unit.pendingSpawn == 0) {
                            GameCanvas.playSoundEffect(24);
                        }
                        Unit.pendingSpawn++;
                        if ((this.queuePosition == -1) && (Unit.queueSize < Unit.workerQueue.length)) {
                            this.queuePosition = Unit.queueSize;
                            this.sequenceLocked = false;
                            Unit.workerQueue[Unit.queueSize] = this.behaviorCode;
                            Unit.queueSize++;
                            this.startBlink();
                        }
                        return;
                    }
                    if (this.next == null) {
                        return;
                    }
                    // An occupant in mode 2, or one waiting to pay, is queued once; a pair is
                    // queued only when its partner also waits, and then both slots enter the
                    // queue.
                    if ((this.next != null)
                            && ((this.next.mode == 2) || ((this.next.action == 11) && (this.next.mode == 7)))) {
                        boolean flag0 = false;
                        if ((this.next.partner != null) && (this.next.partner.target != null)
                                && ((this.next.partner.mode == 2) || (this.next.partner.action == 11)
                                        && (this.next.partner.mode == 7))) {
                            flag0 = true;
                        }

                        if (((this.next.partner == null) || flag0) || (this.unitKind == 12)) {
                            if (this.next.queueSkip) {
                                this.next.queueSkip = false;
                            } else {
                                if ((this.queuePosition == -1) && (Unit.queueSize < Unit.workerQueue.length)) {
                                    this.queuePosition = Unit.queueSize;
                                    this.sequenceLocked = false;
                                    Unit.workerQueue[Unit.queueSize] = this.behaviorCode;
                                    Unit.queueSize++;

                                    if (this.unitKind != 12) {
                                        this.next.startBlink();
                                        if (this.unitKind != 10) {
                                            GameCanvas.playSoundEffect(24);
                                        }
                                    } else {
                                        this.startBlink();
                                        GameCanvas.playSoundEffect(24);
                                    }
                                }
                            }
                        }

                        if (flag0) {
                            Unit partnerStation = this.next.partner.target;
                            if (this.next.partner.queueSkip) {
                                this.next.partner.queueSkip = false;
                            } else {
                                if ((partnerStation.queuePosition == -1) && (Unit.queueSize < Unit.workerQueue.length)) {
                                    partnerStation.queuePosition = Unit.queueSize;
                                    partnerStation.sequenceLocked = false;
                                    Unit.workerQueue[Unit.queueSize] = partnerStation.behaviorCode;
                                    Unit.queueSize++;

                                    if (partnerStation.unitKind != 12) {
                                        this.next.partner.startBlink();
                                    }
                                }
                            }
                        }
                    } else if ((this.queuePosition == -1) && (Unit.queueSize == 0) && (Unit.workerUnit.pathStepCount == -1)) {
                        this.sequenceLocked = false;
                        Unit.workerQueue[0] = this.behaviorCode;
                    }
                }
            }

            // Drop handling runs only on the release of a held spawned unit (code 10000 or more).
            if ((heldUnit == null) || (heldUnit.behaviorCode < 10000) || !GameCanvas.pointerGesture) {
                break;
            }

            int[] heldBox = new int[4];

            heldUnit.loadBounds();
            heldBox[0] = heldUnit.posX + heldUnit.bounds[0];
            // heldBox is the lower half of the held unit's box, so the lower body decides which
            // slot it is over.
            heldBox[1] = heldUnit.posY + heldUnit.bounds[1] + (heldUnit.bounds[3] / 2);
            heldBox[2] = heldBox[0] + heldUnit.bounds[2];
            heldBox[3] = heldBox[1] + (heldUnit.bounds[3] / 2);

            if (GameCanvas.rectsOverlap(heldBox, box)) {
                Unit other = null;

                // A paired held unit needs a second free slot of the same kind, found in the
                // slots[1] list and excluding this one. highlightTargets holds this slot's code and 1 in
                // entries 0 and 1, and the partner slot's code and 1 in entries 2 and 3. It is
                // zeroed after a drop or a cancel.
                if (!this.isOccupied && (heldUnit.getWish() == this.unitKind)) {
                    if ((heldUnit.partner != null)) {
                        for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                            if ((last.unitKind == this.unitKind) && !last.isOccupied
                                    && (last.behaviorCode != this.behaviorCode)) {
                                heldUnit.partner.previewX = last.posX;
                                heldUnit.partner.previewY = last.posY + 3;
                                heldUnit.partner.applyModeAnimation(true, this.unitKind);

                                other = last;
                                Unit.highlightTargets[2] = other.behaviorCode;
                                Unit.highlightTargets[3] = 1;
                                break;
                            }
                        }
                    }
                    if ((heldUnit.partner == null) || ((heldUnit.partner != null) && (other != null))) {
                        this.dragging = true;
                        heldUnit.previewX = this.posX;
                        heldUnit.previewY = this.posY + 3;
                        heldUnit.applyModeAnimation(true, this.unitKind);
                        Unit.highlightTargets[0] = this.behaviorCode;
                        Unit.highlightTargets[1] = 1;
                    }
                }

                // drop the dragged unit (and its partner) into this slot
                if (!this.isOccupied && GameCanvas.pointerGesture && (heldUnit.getWish() == this.unitKind)
                        && Unit.initialized
                        && ((heldUnit.partner == null) || ((heldUnit.partner != null) && (other != null)))) {
                    // Kind 9 places the unit at the slot's y, other kinds 3 px lower.
                    heldUnit.posX = heldUnit.lastX = this.posX;
                    heldUnit.posY = heldUnit.lastY = (this.unitKind == 9) ? this.posY : (this.posY + 3);
                    this.dragging = false;
                    heldUnit.previewY = heldUnit.previewX = heldUnit.previewAnimation = -1;
                    heldUnit.setWish(this.unitKind);
                    heldUnit.setWishMode(2);
                    heldUnit.setMarkerAnimations();
                    heldUnit.releaseHeldItem();

                    // releaseHeldItem runs and the previous slot is freed before target is
                    // reassigned. If target were reassigned first, the old slot would stay occupied
                    // with a stale next.
                    if (heldUnit.target != null) {
                        heldUnit.target.isOccupied = false;
                        heldUnit.target.next = null;
                    }
                    this.isOccupied = true;
                    this.next = heldUnit;
                    heldUnit.target = this;
                    heldUnit.attackRange = heldUnit.pairOffsetX = 0;
                    heldUnit.dragging = heldUnit.dragActive = false;
                    heldUnit.drawLayer = heldUnit.baseDrawLayer;

                    // The placed unit starts with a patienceTime of 45000. The slot's dropEffect
                    // becomes 1.
                    heldUnit.patienceTime = 45000;
                    this.dropEffect = 1;
                    GameCanvas.playSoundEffect(47);
                    this.childC.setAnimation(8, 1);
                    if (other != null) {
                        heldUnit.partner.posX = heldUnit.partner.lastX = other.posX;
                        heldUnit.partner.posY = heldUnit.partner.lastY = (this.unitKind == 9) ? other.posY : (other.posY + 3);
                        heldUnit.partner.previewY = heldUnit.partner.previewX = -1;
                        heldUnit.partner.previewAnimation = -1;
                        heldUnit.partner.setWish(this.unitKind);
                        heldUnit.partner.setWishMode(2);
                        heldUnit.partner.setMarkerAnimations();
                        heldUnit.partner.releaseHeldItem();

                        if (heldUnit.partner.target != null) {
                            heldUnit.partner.target.isOccupied = false;
                            heldUnit.partner.target.next = null;
                        }
                        other.isOccupied = true;
                        other.next = heldUnit.partner;
                        heldUnit.partner.target = other;
                        heldUnit.partner.attackRange = heldUnit.partner.pairOffsetX = 0;
                        heldUnit.partner.drawLayer = heldUnit.partner.baseDrawLayer;
                        heldUnit.partner.patienceTime = 45000;

                        other.dropEffect = 1;
                        other.childC.setAnimation(8, 1);
                    }
                    heldUnit = null;

                    for (int index = 0; index < Unit.highlightTargets.length; index++) {
                        Unit.highlightTargets[index] = 0;
                    }
                }
                break;
            }

            // dragging is set on a slot only while a matching unit hovers over it (1307). When the
            // release lands elsewhere, the preview on the held unit and its partner is cleared.
            if (this.dragging) {
                this.dragging = false;
                if (heldUnit.target != null) {
                    heldUnit.applyModeAnimation(false, -1);
                }
                heldUnit.previewAnimation = -1;
                heldUnit.previewY = heldUnit.previewX = -1;
                if (heldUnit.partner != null) {
                    if (heldUnit.partner.target != null) {
                        heldUnit.partner.applyModeAnimation(false, -1);
                    }
                    heldUnit.partner.previewAnimation = -1;
                    heldUnit.partner.previewY = heldUnit.partner.previewX = -1;
                }
                for (int index = 0; index < Unit.highlightTargets.length; index++) {
                    Unit.highlightTargets[index] = 0;
                }
            }
            break;

        case 16:
            // The power-up button: the default action waits for a tap, 16 shows the open picker,
            // 17 runs a power-up and 18 closes the picker. On screen 44 it is inactive until stage
            // 10.
            if ((GameCanvas.screenId == 44) && (GameCanvas.stage < 10)) {
                return;
            }
            switch (this.action) {
            default:
                if (GameCanvas.wasPressedIn(box[0], box[1], this.bounds[2], this.bounds[3])
                        && ((GameCanvas.mode == 5) || (GameCanvas.screenId == 44))) {
                    Unit.listedPowerUps = null;
                    // listedPowerUps is reloaded on each tap. The picker opens only if loading returns
                    // non-null, and the tap is consumed either way.
                    if ((Unit.listedPowerUps = collectActiveSlots(false)) != null) {
                        GameCanvas.playSoundEffect(51);
                        this.onAction(16);
                        openPicker(box[0], box[1]);
                        Unit.pickerOpen = true;
                        // The keypad's cursor moves onto the picker's row.
                        GameCanvas.saveCursorAnchor();
                    }
                    GameCanvas.resetPointer();
                }
                break;

            case 17:
                // frameDelta is subtracted each frame. The picker closes at 0 or below, except on
                // screen 44.
                powerUpTimeLeft -= GameCanvas.frameDelta;
                helpUsed = true;
                // timeFrozen follows the running power-up each frame.
                timeFrozen = activePowerUp == 0;
                if ((powerUpTimeLeft <= 0) && (GameCanvas.screenId != 44)) {
                    activePowerUp = -1;
                    timeFrozen = false;
                    Unit.hotspotsInit = false;
                    this.onAction(15);
                    GameCanvas.optionIndex = -1;
                    GameCanvas.resetPointer();
                }
                break;

            case 18:
                // This waits until the gauge is back at gaugeWidth 0 and gaugeHeight equals
                // gaugeFullHeight >> 1.
                if ((Unit.gaugeWidth == 0) && (Unit.gaugeHeight == (Unit.gaugeFullHeight >> 1))) {
                    this.onAction(15);
                } else {
                    this.resizePicker(false);
                    return;
                }
                break;

            case 16:
                if (this.drawSlotIcons(this.posX, this.posY, listedPowerUps)) {
                    return;
                }
                if (GameCanvas.isKeyPressed(GameCanvas.actionKeyNext) && (Unit.activePowerUp == -1)
                        && (GameCanvas.optionIndex == -1)) {
                    this.onAction(18);
                    Unit.pickerOpen = false;
                    GameCanvas.onOptionsRow = false;
                    GameCanvas.optionIndex = -1;
                    GameCanvas.cursorPosX = GameCanvas.anchorX;
                    GameCanvas.cursorPosY = GameCanvas.anchorY;
                    GameCanvas.clearKeyStates();
                    return;
                }
                // A powerUpTimeLeft of 10000 or more first closes the gauge and then switches to
                // action 17, which counts it down; below that the gauge keeps opening until full.
                if (Unit.powerUpTimeLeft >= 10000) {
                    if ((Unit.gaugeWidth == 0) && (Unit.gaugeHeight == (Unit.gaugeFullHeight >> 1))) {
                        this.onAction(17);
                        Unit.pickerOpen = false;
                    } else {
                        this.resizePicker(false);
                        return;
                    }
                } else if ((Unit.gaugeWidth != 24) || (Unit.gaugeHeight != Unit.gaugeFullHeight)) {
                    this.resizePicker(true);
                    return;
                }
                break;
            }
            break;

        case 21:
            // Kind 21 chains animations once each finishes: 1 goes to 3, 3 to 2, and 2 to 0;
            // updateMovement starts the chain by setting 1 when a walker touches it.
            int playingAnimation = this.animator.getAnimation();
            if (this.animator.isFinished()) {
                switch (playingAnimation) {
                case 1:
                    this.animator.setAnimation(3, 1);
                    break;

                case 2:
                    this.animator.setAnimation(0, -1);
                    break;

                case 3:
                    this.animator.setAnimation(2, 1);
                    break;

                default:
                    break;
                }
            }
            break;

        case 22:
            this.cellColumn = this.posX / 8;
            this.cellRow = this.posY / 8;
            // Kind 22 helpers: action 2 walks in, 14 walks to a slot, 12 serves the unit in next.
            switch (this.action) {
            case 2:
                updateMovement();
                break;

            case 12:
                if (this.next != null) {
                    boolean restart = false;
                    switch (this.next.mode) {
                    case 2:
                        // A unit still waiting in mode 2 is started with setWishMode(3); a
                        // mini-game wish ends the helper's service instead.
                        if (!this.next.wishHasMiniGame) {
                            this.next.setWishMode(3);
                        } else {
                            restart = true;
                        }
                        break;

                    case 3:
                        if (this.animator.getAnimation() != 6) {
                            int flag = -1;
                            if (this.next.target.unitKind == 5) {
                                // The loop flag is 2 for a kind-5 slot and -1 otherwise; a
                                // finished kind-5 animation ends the service.
                                flag = 2;
                            }
                            this.animator.setAnimation(6, flag);
                        } else if ((this.next.target.unitKind == 5) && (this.animator.isFinished())) {
                            restart = true;
                        }
                        break;

                    case 4:
                        restart = true;
                        break;

                    default:
                        break;
                    }

                    if (restart) {
                        this.onAction(15);
                        this.next = null;
                        this.reservedBy = -1;
                    }
                } else {
                    // The fourth helper with no unit decides the ending for machineState 0, or goes
                    // idle for machineState 2.
                    if (this == Unit.fourthHelper) {
                        if (Unit.machineState == 0) {
                            if (Unit.machineItemCount <= 0) {
                                Unit.finishedFlag = true;
                            }
                            if (this.animator.getAnimation() != 1) {
                                this.animator.setAnimation(1, -1);
                            }
                        } else if (Unit.machineState == 2) {
                            this.onAction(15);
                            this.reservedBy = -1;
                        }
                    }
                }
                break;

            case 14:
                updateMovement();
                break;

            default:
                break;
            }
            break;

        case 23:
            // Kind 23 machine items can be dragged onto a kind-2 unit.
            if (GameCanvas.exitRequested) {
                return;
            }

            // On release the item snaps back. If it lands on a kind-2 unit, the item is consumed:
            // machineItemCount drops, the item unlinks and the unit moves.
            if (GameCanvas.pointerGesture && (this.dragActive) && (heldUnit == this)) {
                this.posX = this.lastX;
                this.posY = this.lastY;
                int[] unitBox = new int[4];

                for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                    if (last.unitKind == 2) {
                        unitBox[0] = last.posX + last.bounds[0];
                        unitBox[1] = last.posY + last.bounds[1];
                        unitBox[2] = unitBox[0] + last.bounds[2];
                        unitBox[3] = unitBox[1] + last.bounds[3];

                        if (!GameCanvas.rectsOverlap(unitBox, box)) {
                            continue;
                        }
                        // Only a unit in actions 3 to 5 takes the item; any other overlapping unit
                        // ends the search.
                        if ((last.action != 3) && (last.action != 4) && (last.action != 5)) {
                            break;
                        }
                        this.dragging = false;
                        this.dragActive = false;
                        this.posX = this.lastX;
                        this.posY = this.lastY;
                        this.drawLayer = this.baseDrawLayer;
                        this.previewAnimation = -1;
                        this.previewY = (this.previewX = -1);
                        this.attackRange = 0;
                        this.pairOffsetX = 0;
                        Unit.helpUsed = true;
                        heldUnit = null;

                        Unit.machineItemCount--;
                        this.unlink();
                        GameCanvas.playSoundEffect(26);
                        // With the fourth helper above index 0 the receiving unit is marked, so it
                        // becomes done when its float text ends.
                        if ((Unit.fourthHelper != null) && (Unit.fourthHelper.index > 0)) {
                            last.marked = true;
                        }
                        last.changeHealth(1, 0);
                        break;
                    }
                }
                heldUnit = null;
                this.dragging = false;
                this.dragActive = false;

                this.drawLayer = this.baseDrawLayer;
                return;
            }
            // A press on the item picks it up and saves its spot for the snap back.
            if (GameCanvas.isPressed()) {
                this.lastX = this.posX;
                this.lastY = this.posY;
                this.attackRange = (this.pairOffsetX = 0);

                if ((heldUnit == null) && GameCanvas.inRect(pointerX, pointerY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.grabOffsetX = pointerX - this.lastX;
                    this.grabOffsetY = pointerY - this.lastY;
                    this.drawLayer = 1000;
                    heldUnit = this;
                    GameCanvas.dragKind = this.unitKind;
                }
            }

            if (!GameCanvas.isDragged()) {
                break;
            }

            if (heldUnit == null) {
                this.lastX = this.posX;
                this.lastY = this.posY;

                int dragPointX = GameCanvas.getDragX();
                int dragPointY = GameCanvas.getDragY();

                this.attackRange = (this.pairOffsetX = 0);

                if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.grabOffsetX = dragPointX - this.lastX;
                    this.grabOffsetY = dragPointY - this.lastY;
                    this.drawLayer = 1000;
                    heldUnit = this;
                }
            }
            if ((heldUnit == this) && this.dragActive) {
                this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                this.posY = GameCanvas.getDragY() - this.grabOffsetY;
            }
            break;

        case 25:
            // Kind 25 boxes ignore input while another kind is held, while given to a unit, and
            // during exit.
            if (((heldUnit != null) && (heldUnit.unitKind != 25)) || (this.next != null) || GameCanvas.exitRequested) {
                return;
            }

            if (GameCanvas.pointerGesture && (this.dragActive) && (heldUnit == this)) {
                // The position is kept in rackItemPositions[0] as an x,y pair at index (behaviorCode - 800)
                // * 2. So 801 uses entries 2 and 3. rackItemPositions[0] holds 8 entries and rackItemFrames holds
                // 4, so behaviorCode must be 800 to 803.
                Unit.rackItemPositions[0][(this.behaviorCode - 800) << 1] = this.posX = this.lastX;
                Unit.rackItemPositions[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = this.lastY;

                int[] unitBox = new int[4];

                for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                    if (last.unitKind == 2) {
                        unitBox[0] = last.posX + last.bounds[0];
                        unitBox[1] = last.posY + last.bounds[1];
                        unitBox[2] = unitBox[0] + last.bounds[2];
                        unitBox[3] = unitBox[1] + last.bounds[3];

                        if (!GameCanvas.rectsOverlap(unitBox, box) || last.holdsGivenItem) {
                            continue;
                        }
                        // Only a unit standing in a slot other than kind 12 takes the box; the box
                        // then sits 9 px left of and 29 px above that unit.
                        if ((last.action != 1) && (last.action != 2) && (last.target != null)
                                && (last.target.unitKind != 12)) {
                            this.dragging = false;
                            this.dragActive = false;
                            this.drawLayer = this.baseDrawLayer;
                            this.previewAnimation = -1;
                            this.previewY = (this.previewX = -1);
                            this.attackRange = 0;
                            this.pairOffsetX = 0;
                            heldUnit = null;

                            // queueSkip makes the next tap on this unit's slot be consumed without
                            // queueing.
                            last.queueSkip = true;
                            Unit.rackItemPositions[0][(this.behaviorCode - 800) << 1] = this.posX = last.posX - 9;
                            Unit.rackItemPositions[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = last.posY - 29;
                            last.givenItem = this;
                            this.next = last;
                            Unit.helpUsed = true;
                            last.charged = true;
                            last.holdsGivenItem = true;
                            Unit.rackItemFrames[this.behaviorCode - 800] = 2;
                            GameCanvas.playSoundEffect(28);
                        }
                        break;
                    }
                }

                heldUnit = null;
                this.dragging = false;
                this.dragActive = false;

                this.drawLayer = this.baseDrawLayer;
                return;
            }
            if (GameCanvas.isPressed()) {
                // A press reloads the position from rackItemPositions, so the stored pair stays the source
                // of truth.
                this.lastX = this.posX = Unit.rackItemPositions[0][(this.behaviorCode - 800) << 1];
                this.lastY = this.posY = Unit.rackItemPositions[0][((this.behaviorCode - 800) << 1) + 1];

                this.attackRange = (this.pairOffsetX = 0);

                if ((heldUnit == null) && GameCanvas.inRect(pointerX, pointerY, box)) {
                    GameCanvas.dragKind = this.unitKind;
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.grabOffsetX = pointerX - this.lastX;
                    this.grabOffsetY = pointerY - this.lastY;
                    this.drawLayer = 1000;
                    heldUnit = this;
                }
            }

            if (!GameCanvas.isDragged()) {
                break;
            }

            if (heldUnit == null) {
                this.lastX = this.posX = Unit.rackItemPositions[0][(this.behaviorCode - 800) << 1];
                this.lastY = this.posY = Unit.rackItemPositions[0][((this.behaviorCode - 800) << 1) + 1];

                int dragPointX = GameCanvas.getDragX();
                int dragPointY = GameCanvas.getDragY();

                this.attackRange = (this.pairOffsetX = 0);

                if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.grabOffsetX = dragPointX - this.lastX;
                    this.grabOffsetY = dragPointY - this.lastY;
                    this.drawLayer = 1000;
                    heldUnit = this;
                }
            }
            if ((heldUnit == this) && this.dragActive) {
                Unit.rackItemPositions[0][(this.behaviorCode - 800) << 1] = this.posX = GameCanvas.getDragX() - this.grabOffsetX;
                Unit.rackItemPositions[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = GameCanvas.getDragY()
                        - this.grabOffsetY;
            }
            break;

        default:
            break;
        }

        // After every branch that does not return, the game-over goal check runs.
        if ((GameCanvas.playMode != 1) && (GameCanvas.playMode != 0)) {
            if (GameCanvas.gameOver) {
                if ((GameCanvas.servedCount + GameCanvas.lostCount) >= GameCanvas.spawnedCount) {
                    Unit.workerUnit.onAction(19);
                }
            }
        }
    }
    static Unit tailUnit;
    int counter;
    private int[] extraData;
    int order;
    static int globalTimer;

    // Reads a number written as "%n%" at the start of the given string, or -1.
    private static int parseCode(int stringId) {
        String s = GameCanvas.getText(stringId);
        // The outer loop ends on its first pass: it returns -1 unless the text starts with %, else
        // the digits up to the next %, so "%12%abc" gives 12. Text between the signs that is not a
        // number throws NumberFormatException.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(0) != '%') {
                return -1;
            }
            if (s.charAt(0) == '%') {
                for (int j = 1; j < s.length(); j++) {
                    if (s.charAt(j) == '%') {
                        return Integer.valueOf(s.substring(1, j)).intValue();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Tables are indexed by index + 1, so index -1 reads column 0. Kind2 3 uses index directly.
     * Kind2 22 reads helperPrices only for index <= 0 and otherwise yields 0.
     */
    private static int priceOf(Unit unit) {
        int value = 0;
        // Kind 22 at index 1 or more costs 0 here. Example: kind 5 at index -1 reads
        // levelPrices[5][0], 200; kind 3 at index 0 reads levelPrices[3][0], 1500.
        if (unit.unitKind == 22) {
            if (unit.index <= 0) {
                value = helperPrices[unit.boxKind][unit.index + 1];
            }
        } else if (unit.unitKind == 3) {
            value = levelPrices[unit.unitKind][unit.index];
        } else {
            value = levelPrices[unit.unitKind][unit.index + 1];
        }
        return value;
    }

    private void drawBubble(int x, int y, int maxLevel, int textId) {
        // Units at or past levelCap draw no bubble.
        if (index >= levelCap) {
            return;
        }
        String status = index >= 0 ? GameCanvas.getText(139) : GameCanvas.getText(140);
        Sprite sprite = animator.getSprite();
        int frame = animator.getFrame();
        // By default the arrow goes beside the top right of the current frame; kind 11 places it
        // above the rack icons, 12 px per level.
        int iconX = sprite.getFrameWidth(frame) + sprite.getOffsetX(0);
        int iconY = -sprite.getFrameHeight(frame);
        // At maxLevel nothing is drawn and bubbleText keeps its old value.
        if (index != maxLevel) {
            GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(priceOf(this)), x, y + 10, 3);
            if (canUpgrade && GameCanvas.totalMoney >= priceOf(this)) {
                if (index != -1) {
                    if (unitKind == 11) {
                        iconX = (index + 1) * 12;
                        iconY = -20;
                    }
                    // blinking upgrade arrow
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 53, x + iconX, y + iconY, 0);
                    } else {
                        GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 54, x + iconX, y + iconY, 0);
                    }
                }
                // Affordable with canUpgrade shows the hint and status. Unaffordable shows string
                // 477. Affordable without canUpgrade clears the text.
                bubbleText = GameCanvas.getText(textId) + "\n" + status;
            } else if (GameCanvas.totalMoney < priceOf(this)) {
                bubbleText = GameCanvas.getText(477);
            } else {
                bubbleText = "";
            }
            // Frames 56 onward of sprite 25 number the spots by slotIndex.
            if (unitKind == 5 || unitKind == 6 || unitKind == 7 || unitKind == 9 || unitKind == 8 || unitKind == 8 || unitKind == 4) {
                GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 56 + slotIndex, x, y - sprite.getFrameHeight(frame) / 2, 0);
            }
        }
    }

    private void render() {
        // Draws one unit: shop placement and hint ids on screens 41 and 42, per-kind drawing with
        // drag, blink and wall clipping, then shop bubbles, float text, queue numbers and the
        // payCounter flash. At the end the clip returns to 0, 20, 400, 285.
        if (animator == null) {
            return;
        }
        int x = posX - GameCanvas.scrollX;
        int y = posY - GameCanvas.scrollY;
        int maxLevel = 0;
        int hintId = -1;
        int spriteTop = 0;
        // On the shop screens stations are drawn at their grid spot, raised by the sprite's top so
        // the bubble sits on it.
        if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
            // Items are placed from row gridSize - 1 of the level tables, so gridSize 0 must
            // return before that row is read.
            if (GameCanvas.gridSize == 0 || index >= levelCap) {
                return;
            }
            Sprite sprite = animator.getSprite();
            spriteTop = sprite.getFrameHeight(0) + sprite.getOffsetY(0);
            int column = GameCanvas.availableIndex(slotIndex);
            switch (unitKind) {
                case 3:
                    x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][column] - GameCanvas.scrollY - spriteTop;
                    maxLevel = 2;
                    // Text ids come in pairs: index -1 gives 423 and index 0 gives 425.
                    hintId = 423 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 4:
                    x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][column] - GameCanvas.scrollY - spriteTop;
                    maxLevel = 2;
                    // Same pairing from 373 for kind 4, so index -1 gives 373.
                    hintId = 373 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][column] - GameCanvas.scrollY - spriteTop;
                    maxLevel = 2;
                    if (unitKind == 5) {
                        // Kind 5 uses 379 + index * 2, so index 0 gives 379 and index -1 gives
                        // 377.
                        hintId = 379 + (index << 1);
                        parseCode(hintId + 1);
                        break;
                    }
                    // For example, unitKind 7 with index 0 gives 383 + 6 + 2 = 391. Each kind in 6 to
                    // 9 takes a block of six ids.
                    hintId = 383 + (unitKind - 6) * 6 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 10:
                    x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][column] - GameCanvas.scrollY - spriteTop;
                    maxLevel = 3;
                    hintId = 407 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 22:
                    x = GameCanvas.gridPosX[GameCanvas.gridSize - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.gridPosY[GameCanvas.gridSize - 1][column] - GameCanvas.scrollY - spriteTop;
                    maxLevel = 1;
                    // Each helper has a block of four ids: boxKind 1 at index -1 gives 433.
                    hintId = 429 + (boxKind << 2) + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                default:
                    break;
            }
        }
        // Only unitKind 2 (when neither heldUnit nor heldUnit's partner), 3 and 22 reach the clipping
        // code below: their plain break leaves the switch but stays inside this block. Every other
        // case uses break checkOverlap and skips clipping.
        checkOverlap: {
            switch (unitKind) {
                case 2:
                    // The heldUnit, or the unit partnered with the heldUnit, is drawn at the drag
                    // point lastX/lastY and returns early.
                    if (heldUnit != this && (heldUnit == null || heldUnit.partner == null || heldUnit.partner != this)) {
                        if (heldUnit != this && (heldUnit == null || heldUnit.partner == null || heldUnit.partner != this) && drawBlink(lastX, lastY)) {
                            return;
                        }
                        break;
                    }
                    // dragged unit is drawn at the drag position only
                    if (previewAnimation != -1 && animator.getAnimation() != 0) {
                        animator.setAnimation(0, -1);
                    }
                    GameCanvas.enableEffectAndInit(11, true);
                    GameCanvas.setEffectParam(11, 1, 100);
                    GameCanvas.setEffectParam(11, 2, 100);
                    animator.setPosition(lastX - GameCanvas.scrollX, lastY - GameCanvas.scrollY);
                    animator.draw();
                    drawHeldItem();
                    GameCanvas.disableEffect(11);
                    return;
                case 3:
                case 22:
                    break;
                case 4:
                    if (GameCanvas.mode > 0 && index < 0) {
                        return;
                    }
                    break checkOverlap;
                case 10:
                case 12:
                    if (drawBlink(posX, posY)) {
                        return;
                    }
                    break checkOverlap;
                case 23:
                    if (machineItemCount <= 0) {
                        return;
                    }
                    break checkOverlap;
                case 25:
                    if (rackItemCount <= 0) {
                        return;
                    }
                    break checkOverlap;
                case 26:
                    return;
                default:
                    break checkOverlap;
            }
            // clip the sprite against any hit box it overlaps
            if (action == 2 || action == 13 || action == 1) {
                int[] box = new int[4];
                box[0] = posX + bounds[0];
                box[1] = posY + bounds[1];
                box[2] = box[0] + bounds[2];
                box[3] = box[1] + bounds[3];
                int[] wall = new int[4];
                // Each wall is stored as x, y, width, height and turned into left, top, right,
                // bottom for rectsOverlap.
                for (int n = 0; n < clipBoxCount; n++) {
                    wall[0] = clipBoxes[n << 2];
                    wall[1] = clipBoxes[(n << 2) + 1];
                    wall[2] = wall[0] + clipBoxes[(n << 2) + 2];
                    wall[3] = wall[1] + clipBoxes[(n << 2) + 3];
                    if (GameCanvas.rectsOverlap(wall, box)) {
                        int side = -1;
                        // side records which wall edge the unit sticks out past: 0 left, 1 right,
                        // 2 top, 3 bottom.
                        if (box[0] < wall[0]) {
                            side = 0;
                        } else if (box[2] > wall[2]) {
                            side = 1;
                        } else if (box[1] < wall[1]) {
                            side = 2;
                        } else if (box[3] > wall[3]) {
                            side = 3;
                        }
                        // walkDirection comes from the walk animation: 0 and 1 for sideways
                        // animations, 2 and 3 for vertical ones.
                        int animation = animator.getAnimation();
                        int walkDirection = 0;
                        if (unitKind == 2) {
                            if (animation != 11 && animation != 2) {
                                if (animation != 10 && animation != 1) {
                                    if (animation != 12 && animation != 3) {
                                        if (animation == 9 || animation == 0) {
                                            walkDirection = 3;
                                        }
                                    } else {
                                        walkDirection = 2;
                                    }
                                } else {
                                    walkDirection = 1;
                                }
                            } else {
                                walkDirection = 0;
                            }
                        } else if (animation != 6 && animation != 30 && animation != 29) {
                            if (animation != 5 && animation != 31 && animation != 28) {
                                if (animation == 7) {
                                    walkDirection = 2;
                                } else if (animation == 4) {
                                    walkDirection = 3;
                                }
                            } else {
                                walkDirection = 1;
                            }
                        } else {
                            walkDirection = 0;
                        }
                        // Walk directions 2 and 3 clip above or below the wall. Walk directions 0
                        // and 1 clip on the side given by side.
                        if (walkDirection != 0 && walkDirection != 1) {
                            if (walkDirection == 2) {
                                GameCanvas.setClipRect(0, 20, 320, wall[1]);
                            } else if (walkDirection == 3) {
                                GameCanvas.setClipRect(0, wall[3] + 20, 320, 240 - wall[3]);
                            }
                        } else if (side == 0) {
                            GameCanvas.setClipRect(0, 20, wall[0] - GameCanvas.scrollX, 240);
                        } else {
                            GameCanvas.setClipRect(wall[2], 20, 320 - wall[2], 240);
                        }
                    }
                }
            }
        }
        // While time is frozen the -22 unit shows the frame saved when power-up 0 began.
        if (unitKind == 2 && behaviorCode == -22 && timeFrozen) {
            Sprite sprite = animator.getSprite();
            sprite.drawFrame(GameCanvas.screenGraphics, frozenFrame, x, y, 0);
        } else if (unitKind != 22 || GameCanvas.slotData[GameCanvas.activeSlot][32 + boxKind] != -1 || GameCanvas.mode <= 0) {
            if (unitKind == 3) {
                animator.setPalette(workerLevel);
                animator.getSprite().setPalette(workerLevel);
            } else if (unitKind == 22) {
                animator.setPalette(helperLevels[boxKind]);
                animator.getSprite().setPalette(helperLevels[boxKind]);
            }
            // This reads (unitKind != 23 && unitKind != 25) || heldUnit == this, so kinds 23 and 25 are
            // animated only while held.
            if (unitKind != 23 && unitKind != 25 || heldUnit == this) {
                animator.setPosition(x, y);
                // Walking units go through drawTimedAnimation, so the walk speed also sets the
                // animation speed.
                if (onTrip && (unitKind == 3 || unitKind == 2 || unitKind == 22)) {
                    if (unitKind == 2) {
                        animator.getSprite().setPalette(animator.getPalette());
                    }
                    // Multiplying before dividing keeps precision. With speedDivisor 1 and speedFactor 3 the
                    // duration is 166 ms, where dividing first would give 0. With the defaults 1
                    // and 1 it is 500 ms. walkAnimTime restarts once drawTimedAnimation reports the end.
                    if (drawTimedAnimation(animator.getSprite(), animator.getAnimation(), x, y, 0, walkAnimTime, 500 * speedDivisor / speedFactor)) {
                        walkAnimTime = 0;
                    } else {
                        walkAnimTime += GameCanvas.frameDelta;
                    }
                } else {
                    if (unitKind == 22 || unitKind == 3) {
                        animator.setPosition(x, y);
                    }
                    animator.draw();
                }
                if (unitKind == 25 && heldUnit == this) {
                    // rackItemPositions[0] holds x,y pairs indexed by (behaviorCode - 800) * 2, so
                    // behaviorCode 800 reads entries 0 and 1. Its 8 entries allow behaviorCode 800
                    // to 803, matching the 4 entries of rackItemFrames.
                    GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 1, rackItemPositions[0][behaviorCode - 800 << 1] - GameCanvas.scrollX, rackItemPositions[0][(behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
                } else if (unitKind == 2) {
                    drawHeldItem();
                }
            }
            // Frame 0 of sprite 96 is drawn over kinds 2, 3 and 22; kind 2 skips it during
            // animations 28 to 30.
            switch (unitKind) {
                case 2: {
                    int animation = animator.getAnimation();
                    if (animation != 28 && animation != 29 && animation != 30) {
                        GameCanvas.sprites[96].drawFrame(GameCanvas.screenGraphics, 0, x, y, 0);
                    }
                    break;
                }
                case 3:
                case 22:
                    GameCanvas.sprites[96].drawFrame(GameCanvas.screenGraphics, 0, x, y, 0);
                    break;
                case 10:
                    // Kind 10 shows index * 2 when idle or out, and index * 2 + 1 plus the childA
                    // machine animation while running; unbought it shows 8.
                    if (index == -1) {
                        animator.setAnimation(8, -1);
                    } else if (machineState == 0) {
                        animator.setAnimation(index << 1, -1);
                    } else if (machineState == 1) {
                        animator.setAnimation((index << 1) + 1, -1);
                        childA.setPosition(x, y - 40);
                        childA.draw();
                    } else if (machineState == 2) {
                        animator.setAnimation(index << 1, -1);
                    }
                    // The countdown digit is drawn as frame queuePosition + 3 over the base frame 2. The
                    // same pair is used for a target's timer and for payCounter.
                    if (queuePosition >= 0) {
                        GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, x, y, 0);
                        GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, queuePosition + 3, x, y, 0);
                    }
                    // Machine items that are not held are drawn with the machine while it is in
                    // state 2.
                    if (machineItemCount > 0 && machineState == 2) {
                        for (Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                            if (unit.unitKind == 23 && heldUnit != unit) {
                                unit.animator.setPosition(unit.posX - GameCanvas.scrollX, unit.posY - GameCanvas.scrollY);
                                unit.animator.draw();
                            }
                        }
                    }
                    break;
                case 11:
                    // Boxes that are neither held nor given are drawn with the rack, each with its
                    // own frame.
                    if (rackItemCount > 0) {
                        for (Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                            if (unit.unitKind == 25 && heldUnit != unit && unit.next == null) {
                                GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, rackItemFrames[unit.behaviorCode - 800],
                                        rackItemPositions[0][unit.behaviorCode - 800 << 1] - GameCanvas.scrollX,
                                        rackItemPositions[0][(unit.behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Bubbles are drawn at the base of the sprite, using the hint id chosen above.
        if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
            if (GameCanvas.gridSize == 0) {
                return;
            }
            switch (unitKind) {
                case 3:
                case 22:
                    drawBubble(x, y + spriteTop, maxLevel, hintId);
                    break;
                case 4:
                case 10:
                    drawBubble(x, y + spriteTop, maxLevel, hintId);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    drawBubble(x, y + spriteTop, maxLevel, hintId);
                    break;
                default:
                    break;
            }
        }
        // floating reward text: fade in, hold, then rise and fade out
        if (unitKind == 2) {
            if (healthChangeSign != 0 && heldUnit != this) {
                floatTextX = posX;
                floatTextY = posY;
                int textX = floatTextX - GameCanvas.scrollX;
                int baseY = floatTextY - GameCanvas.scrollY;
                boolean cancelled = healthChangeSign == -1;
                int textY = baseY;
                // Kind 0 text floats 80 px above the unit.
                switch (floatTextKind) {
                    case 0:
                        textY -= 80;
                        break;
                    // Kind 1 text is anchored to payCounter's posY rather than this unit's.
                    case 1:
                        textY = payCounter.posY - 60;
                        break;
                    default:
                        break;
                }
                if (floatTextPhase == 0) {
                    if (floatTextFrame <= 10) {
                        if (!cancelled) {
                            // Shift binds looser than minus, so this is ((10 - floatTextFrame) << 8) /
                            // 10. At floatTextFrame 5, alpha = 128 and scale = 100 + 128 = 228. At
                            // floatTextFrame 10, alpha = 256 and scale = 100.
                            int alpha = (floatTextFrame << 8) / 10;
                            int scale = 100 + (10 - floatTextFrame << 8) / 10;
                            if (alpha > 0) {
                                GameCanvas.enableEffectAndInit(11, true);
                                GameCanvas.setEffectParam(11, 1, scale);
                                GameCanvas.setEffectParam(11, 2, alpha);
                                switch (floatTextKind) {
                                    case 0:
                                        GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, textY, 0);
                                        break;
                                    case 1:
                                        GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                                GameCanvas.formatMoney(GameCanvas.basePay) + "+"
                                                + GameCanvas.formatMoney(payment - GameCanvas.basePay), textX, textY, 17);
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.setEffectParam(11, 1, 100);
                                GameCanvas.setEffectParam(11, 2, 255);
                                GameCanvas.disableEffect(11);
                            }
                        }
                        // A cancelled entry (healthChangeSign == -1) skips the fade-in and leaves this
                        // phase on the same frame. In the hold phase it draws frame 9 once and
                        // then moves straight on to the rise.
                        if (floatTextFrame == 10 || cancelled) {
                            floatTextPhase = 1;
                            floatTextFrame = 0;
                        }
                    }
                } else if (floatTextPhase == 1) {
                    // Phases begin at floatTextFrame 1 after a transition, because the reset to 0 is
                    // followed by the increment at the end. So the hold phase lasts frames 1 to
                    // 18.
                    if (floatTextFrame <= 18) {
                        if (!cancelled) {
                            switch (floatTextKind) {
                                case 0:
                                    GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, textY, 0);
                                    break;
                                case 1:
                                    GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                            GameCanvas.formatMoney(GameCanvas.basePay) + "+"
                                            + GameCanvas.formatMoney(payment - GameCanvas.basePay), textX, textY, 17);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 9, textX, textY, 0);
                        }
                        if (floatTextFrame == 18 || cancelled) {
                            floatTextPhase = 2;
                            floatTextFrame = 0;
                        }
                    }
                } else if (floatTextPhase == 2 && floatTextFrame <= 32) {
                    // For example, floatTextFrame 16 gives alpha (16 << 8) / 32 = 128, and the text has
                    // risen 32 pixels. At 32 the alpha is 0 and nothing is drawn.
                    int alpha = (32 - floatTextFrame << 8) / 32;
                    if (alpha > 0) {
                        GameCanvas.enableEffectAndInit(11, true);
                        GameCanvas.setEffectParam(11, 2, alpha);
                        int risenY = textY - (floatTextFrame << 1);
                        if (!cancelled) {
                            switch (floatTextKind) {
                                case 0:
                                    GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, risenY, 0);
                                    break;
                                case 1:
                                    GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                            GameCanvas.formatMoney(GameCanvas.basePay) + "+"
                                            + GameCanvas.formatMoney(payment - GameCanvas.basePay), textX, risenY, 17);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            int step = Math.min(5, floatTextFrame);
                            GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, step + 9, textX, risenY, 0);
                        }
                        GameCanvas.setEffectParam(11, 1, 100);
                        GameCanvas.setEffectParam(11, 2, 255);
                        GameCanvas.disableEffect(11);
                    }
                    // The entry ends here: a marked unit becomes done, and healthChangeSign is cleared so the
                    // text stops.
                    if (floatTextFrame == 32) {
                        floatTextPhase = -1;
                        floatTextFrame = 0;
                        if (marked) {
                            done = true;
                            marked = false;
                        }
                        healthChangeSign = 0;
                    }
                }
                floatTextFrame++;
            }
        }
        // Queue number over a unit waiting in mode 2 whose slot is queued.
        if (unitKind == 2 && target != null && target.queuePosition >= 0 && mode == 2) {
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, target.queuePosition + 3, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
        }
        // payCounter shows its queue number while the unit at place 0 waits in mode 7 and the
        // worker is not yet in action 11.
        if (this == payCounter && queuePosition >= 0 && payCounter.next != null && payCounter.next.mode == 7 && workerUnit.action != 11) {
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, queuePosition + 3, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
        } else if (this == payCounter && payCounterFlashing) {
            flashTimer += GameCanvas.frameDelta;
            if (drawTimedAnimation(GameCanvas.sprites[37], 7, x, y, 0, flashTimer, 1000)) {
                payCounterFlashing = false;
            }
        }
        if (unitKind != 1 && unitKind == 16 && activePowerUp != -1) {
            drawHotspots();
        }
        GameCanvas.setClipRect(0, 20, 400, 285);
    }

    private void startBlink() {
        // A blink starts only from idle, so calling again mid-blink neither restarts the count
        // nor bumps waitTicks.
        if (chargeState == 0) {
            chargeState = 1;
            blinkFramesLeft = 5;
            waitTicks++;
        }
    }

    // Draws the blinking hit flash while blinking; returns false when not blinking.
    private boolean drawBlink(int worldX, int worldY) {
        // Draws while chargeState is 1: odd counts with effect 8 and even ones plain. From 5 it
        // draws six frames (5 down to 0), three flashed, then returns to idle; blinkFramesLeft is
        // static, so all blinking units share the count.
        int x = worldX - GameCanvas.scrollX;
        int y = worldY - GameCanvas.scrollY;
        if (1 == chargeState) {
            if (1 == (blinkFramesLeft & 1)) {
                GameCanvas.enableEffect(8);
                GameCanvas.setEffectParam(8, 3, -1);
                GameCanvas.setEffectParam(8, 2, bounds[2]);
                animator.setPosition(x, y);
                animator.draw();
                GameCanvas.disableEffect(8);
            } else {
                animator.setPosition(x, y);
                animator.draw();
            }
            if (--blinkFramesLeft < 0) {
                blinkFramesLeft = 0;
                chargeState = 0;
            }
            return true;
        }
        return false;
    }

    private void drawCharging(int worldX, int worldY) {
        // Draws the unit with effect 8 using twice its bound width, for the held pair at their
        // preview spot.
        int x = worldX - GameCanvas.scrollX;
        int y = worldY - GameCanvas.scrollY;
        GameCanvas.enableEffect(8);
        GameCanvas.setEffectParam(8, 3, -1);
        GameCanvas.setEffectParam(8, 2, bounds[2] << 1);
        animator.setPosition(x, y);
        animator.draw();
        GameCanvas.disableEffect(8);
    }

    /**
     * drawLayer occupies bits 20 and up, and posY bits 10 to 19, so keys order by drawLayer, then posY.
     * For example, drawLayer 2 and posY 100 give 2097152 + 102400 = 2199552. posY must stay within 0
     * to 1023, and drawLayer below 2048, or the key spills into the higher field or the sign bit.
     */
    private int sortKey() {
        return (drawLayer << 20) + (posY << 10);
    }

    private void tickPatience(int extra) {
        if (GameCanvas.screenId != 44 && !timeFrozen) {
            // Subtracting frameDelta + extra with extra -12 slows the drain: at frameDelta 50
            // patience lasts 45000 / 38, about 1184 frames, instead of 900.
            patienceTime -= GameCanvas.frameDelta + extra;
            // Running out only arms the loss here; update takes the heart after its animation, and
            // patience refills to 45000.
            if (patienceTime <= 0) {
                charged = false;
                done = false;
                facingRight = false;
                losingHeart = true;
                armed = true;
                // This holds when heartCount is 2 or less.
                if (heartCount - 1 < 2) {
                    isAngry = true;
                    applyModeAnimation(false, -1);
                }
                if (heartCount < 0) {
                    heartCount = 0;
                }
                patienceTime = 45000;
            }
            return;
        }
    }

    static void loadSlotStates() {
        // Loads the five power-up states from save columns 37 to 41; -1 stays -1.
        for (int i = 0; i < 5; ++i) {
            // Columns 37 to 41 of the level row hold the five powerUpStates.
            if (GameCanvas.slotData[GameCanvas.activeSlot][i + 37] != -1) {
                Unit.powerUpStates[i] = GameCanvas.slotData[GameCanvas.activeSlot][i + 37];
                continue;
            }
            Unit.powerUpStates[i] = -1;
        }
    }

    static int[][] collectActiveSlots(boolean includeZero) {
        int n = 0;
        // With includeZero, powerUpStates of 0 or more qualify; otherwise only those of 1 or more.
        // Counters {-1,0,2,-1,5} give {{1,0},{2,2},{4,5}} with includeZero and {{2,2},{4,5}} without.
        // Returns null, not an empty array, when nothing qualifies.
        int threshold = (includeZero ? -1 : 0);
        for (int i = 0; i < 5; ++i) {
            if (powerUpStates[i] <= threshold) continue;
            ++n;
        }
        if (n == 0) {
            return null;
        }
        // Both passes use the same threshold, so out has exactly n rows.
        int[][] out = new int[n][2];
        int j = 0;
        for (int i = 0; i < 5; ++i) {
            if (powerUpStates[i] <= threshold) continue;
            out[j][0] = i;
            out[j][1] = powerUpStates[i];
            ++j;
        }
        return out;
    }

    private static void openPicker(int anchor, int base) {
        int height;
        // Opens the gauge: width starts at 0 and the height target depends on how far the anchor
        // lies from x 110 and on base.
        gaugeWidth = 0;
        int d = 110 - anchor;
        int dist = (d > 0 ? d : -d) - 200;
        if (dist < 0) {
            dist = 0;
        }
        // dist is how far past 200 the anchor lies from 110, and every 3 units of it lower the
        // height by 1. With anchor 410 and base 40, dist is 100 and height is 40 + 10 - 33 = 17. A
        // height of 30 or more is replaced by scrollY + 50.
        gaugeHeight = gaugeFullHeight = (height = base + 10 - 100 * dist / 300) < 30 ? height : GameCanvas.scrollY + 30 + 20;
        // Clearing powerUpTimeLeft and activePowerUp lets action 16 start with nothing running.
        powerUpTimeLeft = 0;
        activePowerUp = -1;
    }

    /**
     * Called once per frame. Opening grows the width to 24 in steps of 8 and the height toward
     * gaugeFullHeight in steps of 25. Closing shrinks the width and keeps the height at least half of
     * gaugeFullHeight.
     */
    private static void resizePicker(boolean opening) {
        if (opening) {
            gaugeWidth = Math.min(gaugeWidth + 8, 24);
            gaugeHeight = Math.min(gaugeHeight + 25, gaugeFullHeight);
        } else {
            gaugeWidth = Math.max(gaugeWidth - 8, 0);
            gaugeHeight = Math.max(gaugeHeight - 25, gaugeFullHeight >> 1);
            // Closing with a slot picked resets that slot's counter to -1 on every closing call.
            if (activePowerUp != -1) {
                powerUpStates[activePowerUp] = -1;
            }
        }
    }

    private static boolean drawSlotIcons(int cx, int baseY, int[][] icons) {
        // Lays out and draws the power-up icons above baseY and handles taps on them; returns true
        // when a tap was taken, and action 16 then stops for this frame.
        if (icons == null) {
            return false;
        }
        boolean handled = false;
        int nIcons = icons.length;
        // Screen 44, or a return to it, shows only slot 3's icon.
        if (GameCanvas.screenId == 44 || GameCanvas.returnState == 44) {
            nIcons = 1;
        }
        // Centres the row on cx. Each icon takes gaugeWidth + 2, plus a 2 margin, so 3 fully open
        // icons are 3 * 26 + 2 = 80 wide and start at cx - 40.
        int startX = cx - ((nIcons * (gaugeWidth + 2) + 2) >> 1);
        int x = startX - GameCanvas.scrollX + 2 + (gaugeWidth >> 1);
        GameCanvas.optionsRowX = x + GameCanvas.scrollX;
        // This works out to baseY - 50. The two scrollY terms cancel, so optionsRowY does not follow
        // the camera.
        GameCanvas.optionsRowY = baseY - 30 + GameCanvas.scrollY + (-20 - GameCanvas.scrollY);
        for (int i = 0; i < icons.length; ++i) {
            if (GameCanvas.screenId == 44 || GameCanvas.returnState == 44) {
                if (icons[i][0] != 3) continue;
            }
            int idx = icons[i][0] * 6 + icons[i][1];
            // icons only react to taps once the gauge is fully open
            if (gaugeHeight == gaugeFullHeight && gaugeWidth == 24) {
                int[] hit = new int[]{x - 12, baseY - gaugeHeight - 12, 24, 24};
                if (GameCanvas.wasPressedIn(hit[0], hit[1], hit[2], hit[3])) {
                    // On the shop screens a tap starts a purchase; in play it starts the power-up
                    // with a duration from powerUpDurations.
                    if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
                        if (powerUpStates[icons[i][0]] == 0 || powerUpStates[icons[i][0]] == 3 || powerUpStates[icons[i][0]] == 2 && done2[icons[i][0]]) {
                            Unit.beginSelection(null, true, icons[i][0]);
                        }
                    } else if (GameCanvas.mode > 0) {
                        --idx;
                        activePowerUp = icons[i][0];
                        // Reads powerUpDurations[slot * 2 + counter / 2 - 1] and scales it to
                        // milliseconds. Slot 1 at counter 4 reads index 3.
                        powerUpTimeLeft = GameCanvas.powerUpDurations[(activePowerUp << 1) + ((icons[i][1] >> 1) - 1)] * 1000;
                    }
                    handled = true;
                }
            }
            // Icons rise with the gauge: drawn at baseY - gaugeHeight and spaced gaugeWidth + 2
            // apart.
            GameCanvas.sprites[29].drawFrame(GameCanvas.screenGraphics, idx, x, baseY - gaugeHeight, 0);
            x += gaugeWidth + 2;
        }
        return handled;
    }

    /**
     * Flags each listedPowerUps row in GameCanvas.skippedEntries and returns how many rows are still choosable. routes
     * must be non-null here, since collectActiveSlots returns null when no slot qualifies.
     */
    static int countChoosableSlots() {
        int skipped = 0;
        for (int i = 0; i < listedPowerUps.length; ++i) {
            // A slot is also skipped once its state reaches the maximum, 2 for slot 4 and 5 for
            // the others.
            int want = (listedPowerUps[i][0] == 4 ? 2 : 5);
            // canChoose is 0 when the slot cannot be chosen now: its counter is not 0 or 3, and not
            // 2 with done2 set.
            int canChoose = powerUpStates[listedPowerUps[i][0]] != 0 && powerUpStates[listedPowerUps[i][0]] != 3 && (powerUpStates[listedPowerUps[i][0]] != 2 || !done2[listedPowerUps[i][0]]) ? 0 : 1;
            GameCanvas.skippedEntries[i] = powerUpStates[listedPowerUps[i][0]] == want || canChoose == 0;
            if (!GameCanvas.skippedEntries[i]) continue;
            ++skipped;
        }
        return listedPowerUps.length - skipped;
    }

    private static void initHotspot(int i) {
        // The frame is activePowerUp * 4 plus a random variant. Rows 4 to 7 are shifted right by 120
        // to 180, and each row sits 60 to 120 further on.
        powerUpParticles[i][2] = (activePowerUp << 2) + GameCanvas.randomRange(0, 3);
        if (i <= 3) {
            powerUpParticles[i][0] = GameCanvas.randomRange(0, 60) + GameCanvas.randomRange(60, 120) * i;
        } else {
            powerUpParticles[i][0] = GameCanvas.randomRange(120, 180) + GameCanvas.randomRange(60, 120) * (i - 4);
        }
        // Power-up 0 starts rows at -30 or 40 so they can fall; the others start at 90 or 120 so
        // they can rise.
        if (i > 3) {
            if (activePowerUp == 0) {
                powerUpParticles[i][1] = 40;
            } else {
                powerUpParticles[i][1] = 120;
            }
        } else if (activePowerUp == 0) {
            powerUpParticles[i][1] = -30;
        } else {
            powerUpParticles[i][1] = 90;
        }
    }

    private static void drawHotspots() {
        // Draws the eight particles at alpha 128, moves them by downSpeed scaled per row, and lays
        // out again any that leave their band.
        if (!hotspotsInit) {
            for (int k = 0; k < 8; ++k) {
                Unit.initHotspot(k);
            }
            hotspotsInit = true;
        }
        GameCanvas.enableEffectAndInit(11, true);
        GameCanvas.setEffectParam(11, 2, 128);
        GameCanvas.setEffectParam(11, 1, 100);
        // downSpeed is positive (falling) only for power-up 0; with integer scaling 30 * 8 / 100
        // gives 2 px a frame and -40 * 8 / 100 gives -3.
        int downSpeed = 100;
        switch (activePowerUp) {
            case 0: {
                downSpeed = 30;
                break;
            }
            case 1: 
            case 2: 
            case 4: {
                downSpeed = -40;
                break;
            }
            case 3: {
                downSpeed = -60;
            }
        }
        for (int i = 0; i < 8; ++i) {
            GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, powerUpParticles[i][2], powerUpParticles[i][0], powerUpParticles[i][1], 0);
            // Particles hold still while suspended or in debugMode.
            if (!GameCanvas.suspended && !GameCanvas.debugMode) {
                if (i == 1 || i == 7) {
                    powerUpParticles[i][1] = powerUpParticles[i][1] + downSpeed * 8 / 100;
                } else if (i == 5 || i == 6) {
                    powerUpParticles[i][1] = powerUpParticles[i][1] + downSpeed * 12 / 100;
                } else if (i == 2 || i == 4) {
                    powerUpParticles[i][1] = powerUpParticles[i][1] + downSpeed * 10 / 100;
                } else {
                    powerUpParticles[i][1] = powerUpParticles[i][1] + downSpeed * 6 / 100;
                }
                // Power-up 0 drifts down and respawns past 120. The others drift up and respawn
                // once y is under 40, matching the start heights from initHotspot.
                if (activePowerUp == 0) {
                    if (powerUpParticles[i][1] > 120) {
                        Unit.initHotspot(i);
                    }
                    continue;
                }
                if (powerUpParticles[i][1] >= 40) continue;
                Unit.initHotspot(i);
                continue;
            }
        }
        GameCanvas.disableEffect(11);
    }

    static boolean drawTimedAnimation(Sprite sprite, int animationId, int x, int y, int startFrame, int progress, int duration) {
        boolean done = false;
        int frames = sprite.getAnimationLength(animationId);
        // Maps progress/duration onto the frame count, so 45 of 100 on a 10-frame image gives
        // frame 4. From the last frame on it clamps and reports done. duration must not be 0.
        if ((progress = progress * frames / duration) >= frames - 1) {
            progress = frames - 1;
            done = true;
        }
        // On screens 10 and 11, or from mode 8 on, the first frame is drawn, yet done still comes
        // from the real progress.
        if (GameCanvas.screenId == 10 || GameCanvas.screenId == 11 || GameCanvas.mode >= 8) {
            progress = 0;
        }
        sprite.drawAnimFrame(GameCanvas.screenGraphics, animationId, progress, x, y, 0);
        return done;
    }

    /**
     * machineState runs 0, 1, 2, then back to 0. It waits for machineItemCount to reach 0, plays
     * animation 8 on childA, spawns, then waits until machineItemCount is 0 again.
     */
    private void updateMachine() {
        if (Unit.machineState == 0) {
            if (Unit.machineItemCount <= 0) {
                GameCanvas.playSound(0, 50, false);
                Unit.machineState = 1;
                this.childA.setAnimation(8, 1);
                this.childA.setPosition(this.posX, this.posY - 40);
            }
        } else if (Unit.machineState == 1) {
            if (this.childA.isFinished()) {
                machineItemCount = index + 1;
                for (int i = 0; i < machineItemCount; ++i) {
                    // Spawns index + 1 units of kind 23 at the (x, y) pairs in machineItemPositions, with
                    // codes from 1000 up. machineItemPositions holds 4 pairs, so index must stay at 3 or
                    // less.
                    Unit item = Unit.createUnit(23, new int[]{machineItemPositions[i << 1], machineItemPositions[(i << 1) + 1], 2, 0, -1, i + 1000, 0, 0, 0, 0}, -1);
                    item.animator = new Sprite2(GameCanvas.sprites[31], machineItemPositions[i << 1], machineItemPositions[(i << 1) + 1]);
                    item.animator.setAnimation(0, -1);
                }
                Unit.machineState = 2;
                GameCanvas.stopSound(0);
                // With items out, the fourth helper walks to the end of its route.
                if (fourthHelper != null && fourthHelper.walkEndWaypoint != null) {
                    fourthHelper.headFor(fourthHelper.walkEndWaypoint);
                }
                GameCanvas.playSoundEffect(27);
            }
        } else if (Unit.machineState == 2 && machineItemCount <= 0) {
            machineState = 0;
            finishedFlag = false;
        }
    }

    private static Unit spawnFromBox(int boxId) {
        // behaviorCode is boxId + 800 so drawHeldItem and releaseHeldItem can recover the box.
        // rackItemHomes holds 4 (x, y) pairs, so boxId is 0 to 3.
        return Unit.createUnit(25, new int[]{rackItemHomes[0][boxId << 1], rackItemHomes[0][(boxId << 1) + 1], 2, 0, -1, boxId + 800, 0, 0, 0, 0}, -1);
    }

    private void drawHeldItem() {
        // Draws a given box at its stored position in rackItemPositions with frame 2 of sprite 32.
        if (this.givenItem != null) {
            // Shift binds looser than minus, so this reads ((behaviorCode - 800) << 1). Box 2
            // (code 802) uses rackItemPositions[0][4] and [5].
            GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 2, rackItemPositions[0][this.givenItem.behaviorCode - 800 << 1] - GameCanvas.scrollX, rackItemPositions[0][(this.givenItem.behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
        }
    }

    private void drawHeldItemAt(int x, int y) {
        // Draws a given box at a preview position, 9 px left and 29 px above it, the same offset
        // the box takes when given.
        if (this.givenItem != null) {
            GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 2, x - GameCanvas.scrollX - 9, y - GameCanvas.scrollY - 29, 0);
        }
    }

    private void releaseHeldItem() {
        // Callers are the removal path, the pay path setup, a new drop and a slot change in mode
        // 2, so a box given to a unit is returned whenever the unit leaves that spot.
        if (this.givenItem != null) {
            // Sends the box back to its home in rackItemHomes, keeping rackItemPositions, posX/posY and
            // lastX/lastY in step. It then frees the box and unlinks both sides.
            rackItemPositions[0][this.givenItem.behaviorCode - 800 << 1] = this.givenItem.posX = this.givenItem.lastX = rackItemHomes[0][this.givenItem.behaviorCode - 800 << 1];
            rackItemPositions[0][(this.givenItem.behaviorCode - 800 << 1) + 1] = this.givenItem.posY = this.givenItem.lastY = rackItemHomes[0][(this.givenItem.behaviorCode - 800 << 1) + 1];
            rackItemFrames[this.givenItem.behaviorCode - 800] = 0;
            this.givenItem.next = null;
            this.givenItem = null;
        }
    }

    /**
     * Maps a level to an animation index per kind. Kind 4 gives 3 * level + animationVariant for levels 0
     * to 2, and ignores animationVariant in state 41; level 2 with animationVariant 1 gives 7. Kinds 5 to 9 use the level
     * itself, and kind 10 doubles levels 1 to 3. Anything else returns base.
     */
    static int animationForLevel(Unit unit, int level, int base) {
        int result = base;
        switch (unit.unitKind) {
            case 4: {
                switch (level) {
                    case 0: {
                        result = level + (GameCanvas.screenId == 41 ? 0 : unit.animationVariant);
                        break;
                    }
                    case 1: 
                    case 2: {
                        result = level * 3 + (GameCanvas.screenId == 41 ? 0 : unit.animationVariant);
                        break;
                    }
                }
                break;
            }
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                switch (level) {
                    case 0: 
                    case 1: 
                    case 2: {
                        result = level;
                    }
                }
                break;
            }
            case 10: {
                switch (level) {
                    case 0: {
                        result = level;
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: {
                        result = level << 1;
                    }
                }
                break;
            }
        }
        return result;
    }

    private static void beginSelection(Unit focus, boolean forSlot, int slot) {
        // Opens the buy dialog for a unit (focus) or for a power-up slot (forSlot with slot);
        // confirmSelection then reads unitToBuy or selectedPowerUp.
        Unit.buyDialogOpen = true;
        Unit.unitToBuy = focus;
        Unit.selectedPowerUp = -1;
        if (forSlot) {
            Unit.selectedPowerUp = slot;
        }
        // The cursor starts at 150, the right one of the two places updateGame moves it between
        // (83 and 150). confirmSelection cancels on fire at 150 and commits on fire release at
        // 83. Clearing key states keeps the opening tap from counting.
        GameCanvas.cursorPosX = 150;
        GameCanvas.cursorPosY = 182 + GameCanvas.scrollY;
        GameCanvas.clearKeyStates();
    }

    static void confirmSelection(Unit selected) {
        // Runs while the dialog is open: fire at x 150 cancels, a fire release at x 83 pays and
        // raises the level or slot state, writes the save row and saves.
        int upgradePrice = 0;
        if (selected != null) {
            upgradePrice = Unit.priceOf(selected);
        } else {
            int priceColumn = -1;
            // Without a unit, the slot's counter must be 0, 2 or 3 so priceColumn picks column 0 or
            // 1 of powerUpPrices.
            if (Unit.powerUpStates[Unit.selectedPowerUp] == 0) {
                priceColumn = 0;
            }
            if (Unit.powerUpStates[Unit.selectedPowerUp] == 3 || Unit.powerUpStates[Unit.selectedPowerUp] == 2) {
                priceColumn = 1;
            }
            upgradePrice = powerUpPrices[Unit.selectedPowerUp][priceColumn];
        }
        // Screen 42 cannot cancel.
        if (GameCanvas.isKeyPressed(GameCanvas.keyFire) && GameCanvas.cursorPosX == 150 && GameCanvas.screenId != 42) {
            Unit.buyDialogOpen = false;
            Unit.unitToBuy = null;
            Unit.selectedPowerUp = -1;
            Unit.label = null;
            Unit.infoGlyphs = null;
            GameCanvas.playSoundEffect(21);
            confirmFlags[1] = false;
            GameCanvas.clearKeyStates();
        }
        if (GameCanvas.isKeyReleased(GameCanvas.keyFire) && GameCanvas.cursorPosX == 83) {
            GameCanvas.playSoundEffect(25);
            GameCanvas.totalMoney -= upgradePrice;
            ++GameCanvas.purchaseCount;
            if (selected != null) {
                if (selected.forSale) {
                    selected.forSale = false;
                }
                if (selected.unitKind != 11) {
                    if (selected.unitKind == 22) {
                        selected.animator.setAnimation(1, -1);
                    } else {
                        // The new animation is picked for index + 1 before index is raised.
                        int oldAnimation = selected.animator.getAnimation();
                        int levelAnimation = Unit.animationForLevel(selected, selected.index + 1, oldAnimation);
                        selected.animator.setAnimation(levelAnimation, -1);
                    }
                }
                ++selected.index;
                selected.canUpgrade = selected.index < selected.levelCap;
                Unit.buyDialogOpen = false;
                Unit.unitToBuy = null;
                if (selected.unitKind == 11) {
                    // rackItemCount is one past the new level, so the spawned box is the one numbered
                    // by the new index. All route positions then return home.
                    rackItemCount = selected.index + 1;
                    Unit.spawnFromBox(rackItemCount - 1);
                    rackItemFrames[rackItemCount - 1] = 0;
                    for (int j = 0; j < rackItemHomes[0].length; ++j) {
                        rackItemPositions[0][j] = rackItemHomes[0][j];
                    }
                }
                // Each kind writes its new level to its save column: kinds 5 to 9 at 11, 18, 21,
                // 24 and 27 plus slotIndex, kind 4 at 14 plus slotIndex, kinds 10 and 11 at 30 and
                // 31.
                switch (selected.unitKind) {
                    case 3: {
                        GameCanvas.slotData[GameCanvas.activeSlot][36] = workerLevel = selected.index;
                        break;
                    }
                    case 4: {
                        GameCanvas.slotData[GameCanvas.activeSlot][14 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 5: {
                        GameCanvas.slotData[GameCanvas.activeSlot][11 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 6: {
                        GameCanvas.slotData[GameCanvas.activeSlot][18 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 7: {
                        GameCanvas.slotData[GameCanvas.activeSlot][21 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 8: {
                        GameCanvas.slotData[GameCanvas.activeSlot][24 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 9: {
                        GameCanvas.slotData[GameCanvas.activeSlot][27 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 10: {
                        GameCanvas.slotData[GameCanvas.activeSlot][30] = selected.index;
                        break;
                    }
                    case 11: {
                        GameCanvas.slotData[GameCanvas.activeSlot][31] = selected.index;
                        break;
                    }
                    // A bought helper is also registered as first, current, thirdHelper or
                    // fourthHelper by its boxKind.
                    case 22: {
                        switch (selected.boxKind) {
                            case 0: {
                                first = selected;
                                break;
                            }
                            case 1: {
                                current = selected;
                                break;
                            }
                            case 2: {
                                thirdHelper = selected;
                                break;
                            }
                            case 3: {
                                fourthHelper = selected;
                            }
                        }
                        helperLevels[selected.boxKind] = selected.index;
                        GameCanvas.slotData[GameCanvas.activeSlot][32 + selected.boxKind] = selected.index;
                    }
                }
            } else {
                // Slot counters step 0 to 2, and 2 or 3 to 5. listedPowerUps is rebuilt so the new state
                // shows at once.
                if (powerUpStates[selectedPowerUp] == 0) {
                    powerUpStates[selectedPowerUp] = 2;
                } else if (powerUpStates[selectedPowerUp] == 3 || powerUpStates[selectedPowerUp] == 2) {
                    powerUpStates[selectedPowerUp] = 5;
                }
                Unit.listedPowerUps = Unit.collectActiveSlots(true);
                GameCanvas.slotData[GameCanvas.activeSlot][37 + selectedPowerUp] = powerUpStates[selectedPowerUp];
                Unit.buyDialogOpen = false;
                Unit.unitToBuy = null;
            }
            GameCanvas.slotData[GameCanvas.activeSlot][381] = GameCanvas.purchaseCount;
            blockedTiles[1] = false;
            // gridSize is recounted so a sold-out spot leaves the grid; gridCursor goes to -1 when
            // nothing more can be bought at the spot.
            GameCanvas.gridSize = GameCanvas.countAvailable();
            if (selected != null) {
                if (!selected.canUpgrade || GameCanvas.gridSize == 0) {
                    GameCanvas.gridCursor = -1;
                }
            } else {
                try {
                    // listedPowerUps is indexed by selectedPowerUp here. Any exception, such as listedPowerUps being
                    // null or too short, also sets gridCursor to -1.
                    int canChoose = powerUpStates[Unit.listedPowerUps[Unit.selectedPowerUp][0]] != 0 && powerUpStates[Unit.listedPowerUps[Unit.selectedPowerUp][0]] != 3 && (powerUpStates[Unit.listedPowerUps[Unit.selectedPowerUp][0]] != 2 || !done2[Unit.listedPowerUps[Unit.selectedPowerUp][0]]) ? 0 : 1;
                    if (canChoose == 0 || GameCanvas.gridSize == 0) {
                        GameCanvas.gridCursor = -1;
                    }
                }
                catch (Exception e) {
                    GameCanvas.gridCursor = -1;
                }
            }
            GameCanvas.clearKeyStates();
            // Money goes to column 7 before the save.
            GameCanvas.slotData[GameCanvas.activeSlot][7] = GameCanvas.totalMoney;
            // Every level row write, including column 7, must come before saveSlot.
            GameCanvas.saveSlot(GameCanvas.activeSlot);
        }
        blockedTiles[0] = false;
        confirmFlags[0] = false;
    }

    static void drawSelectionInfo(Unit selected) {
        // Draws the dialog: panel frame 2 of sprite 26 at the centre, text 143 wrapped to 140 px,
        // and the price below the first text line. It sets label and infoGlyphs, which a cancel
        // clears.
        int upgradePrice = 0;
        if (selected != null) {
            upgradePrice = Unit.priceOf(selected);
        } else {
            int priceColumn = -1;
            if (Unit.powerUpStates[Unit.selectedPowerUp] == 0) {
                priceColumn = 0;
            }
            if (Unit.powerUpStates[Unit.selectedPowerUp] == 3 || Unit.powerUpStates[Unit.selectedPowerUp] == 2) {
                priceColumn = 1;
            }
            upgradePrice = powerUpPrices[Unit.selectedPowerUp][priceColumn];
        }
        GameCanvas.sprites[26].drawFrame(GameCanvas.screenGraphics, 2, 160, 120, 0);
        label = GameCanvas.getText(143);
        infoGlyphs = GameCanvas.sprites[165].wrapText(label, 140, 999999);
        int priceY = 120 + 14 + GameCanvas.sprites[165].getTextHeight(infoGlyphs[0]) + 10;
        GameCanvas.sprites[165].drawWrapped(GameCanvas.screenGraphics, label, infoGlyphs, 148, 134, 0, 9999, 17);
        GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(upgradePrice), 148, priceY, 17);
    }

    private void autoAdvance() {
        // Raises index to count when count is higher and the slot is free, then picks the matching
        // animation; a level given by a new chapter waits until the unit in the slot leaves. Units
        // below index 0 are left alone.
        if (this.index >= 0 && this.count > this.index && this.next == null) {
            this.index = this.count;
            int oldAnimation = this.animator.getAnimation();
            int levelAnimation = Unit.animationForLevel(this, this.index, oldAnimation);
            this.animator.setAnimation(levelAnimation, -1);
            GameCanvas.firstFrame = true;
        }
    }

    private void loadBounds() {
        // Rebuilds bounds on each update from sprite rectangle data: frame 0's rectangle for kind
        // 21, the current frame's four values otherwise.
        Sprite sprite;
        this.bounds = null;
        this.bounds = new short[4];
        if (this.animator != null && (sprite = this.animator.getSprite()) != null) {
            int[] frameRect = new int[4];
            sprite.getFrameRect(0, 0, frameRect, 0);
            if (this.unitKind == 21) {
                for (int j = 0; j < 4; ++j) {
                    this.bounds[j] = (short)frameRect[j];
                }
                // Kind 21 keeps frame 0's rectangle and registers itself in decorationPool while there is
                // room. decorationCount is the next free decorationPool index.
                if (decorationPool.length > decorationCount) {
                    decorationPool[decorationCount++] = this;
                }
                return;
            }
            int spriteFrame = this.animator.getFrame();
            // A negative frame copies the whole table; otherwise it takes the four values at frame
            // * 4. Bit 0x400 picks wideRects over rects.
            if (spriteFrame < 0) {
                this.bounds = null;
                this.bounds = (sprite.format & 0x400) == 0 ? new short[sprite.rects.length] : new short[sprite.wideRects.length];
                for (int j = 0; j < this.bounds.length; ++j) {
                    this.bounds[j] = (sprite.format & 0x400) == 0 ? sprite.rects[j] : sprite.wideRects[j];
                }
            } else {
                for (int j = 0; j < 4; ++j) {
                    this.bounds[j] = (sprite.format & 0x400) == 0 ? sprite.rects[(spriteFrame << 2) + j] : sprite.wideRects[(spriteFrame << 2) + j];
                }
            }
            // Kind 2 keeps the lower half of its box: {0, -40, 20, 40} becomes {0, -20, 20, 20}.
            if (this.unitKind == 2) {
                this.bounds[1] = (short)(this.bounds[1] + (this.bounds[3] / 2));
                this.bounds[3] = (short)(this.bounds[3] - this.bounds[3] / 2);
            }
        }
    }

    private void rotateHeading() {
        // pathDirections 4 cycles 3, 1, 2, 0. pathDirections 8 cycles 3, 7, 1, 6, 2, 4, 0, 5. Other pathDirections values
        // or states leave pathHeading unchanged.
        if (this.pathDirections == 4) {
            if (this.pathHeading == 3) {
                this.pathHeading = 1;
            } else if (this.pathHeading == 1) {
                this.pathHeading = 2;
            } else if (this.pathHeading == 2) {
                this.pathHeading = 0;
            } else if (this.pathHeading == 0) {
                this.pathHeading = 3;
            }
        } else if (this.pathDirections == 8) {
            if (this.pathHeading == 3) {
                this.pathHeading = 7;
            } else if (this.pathHeading == 7) {
                this.pathHeading = 1;
            } else if (this.pathHeading == 1) {
                this.pathHeading = 6;
            } else if (this.pathHeading == 6) {
                this.pathHeading = 2;
            } else if (this.pathHeading == 2) {
                this.pathHeading = 4;
            } else if (this.pathHeading == 4) {
                this.pathHeading = 0;
            } else if (this.pathHeading == 0) {
                this.pathHeading = 5;
            } else if (this.pathHeading == 5) {
                this.pathHeading = 3;
            }
        }
    }
   static Unit selectedUnit;
   static Unit hoveredUnit;
   private Unit parent;
   static int spawnCount;

   private void setPathCell(int role) {
      // Role 0 sets the start cell, 1 the goal cell, and 2 toggles a cell of pathGrid; touching
      // the start again turns pathHeading instead. Every call drops the previous path length, so
      // computePath must run again.
      switch(role) {
      case 0:
         // touchedCell is the cell being set. pathStart and pathGoal hold the two ends passed to
         // findPath.
         if (this.touchedCell[0] != this.pathGoal[0] || this.touchedCell[1] != this.pathGoal[1]) {
            // Setting the current start again turns its heading. Setting any other cell sets
            // pathHeading to 3, and that cell becomes the new start.
            if (this.touchedCell[0] == this.pathStart[0] && this.touchedCell[1] == this.pathStart[1]) {
               this.rotateHeading();
            } else {
               this.pathHeading = 3;
            }

            this.pathStart[0] = this.touchedCell[0];
            this.pathStart[1] = this.touchedCell[1];
         }
         break;
      case 1:
         // A goal is taken only when it differs from both the start and the current goal.
         if ((this.touchedCell[0] != this.pathStart[0] || this.touchedCell[1] != this.pathStart[1]) && (this.touchedCell[0] != this.pathGoal[0] || this.touchedCell[1] != this.pathGoal[1])) {
            this.pathGoal[0] = this.touchedCell[0];
            this.pathGoal[1] = this.touchedCell[1];
         } else if (this.touchedCell[0] == this.pathStart[0] && this.touchedCell[1] == this.pathStart[1]) {
            this.rotateHeading();
         }
         break;
      case 2:
         if ((this.touchedCell[0] != this.pathStart[0] || this.touchedCell[1] != this.pathStart[1]) && (this.touchedCell[0] != this.pathGoal[0] || this.touchedCell[1] != this.pathGoal[1])) {
            // toggle the cell in the 50-wide grid between open and blocked
            int cell = this.touchedCell[1] * 50 + this.touchedCell[0];
            if (pathGrid[cell] == -1) {
               pathGrid[cell] = 0;
            } else {
               pathGrid[cell] = -1;
            }
         } else if (this.touchedCell[0] == this.pathStart[0] && this.touchedCell[1] == this.pathStart[1]) {
            this.rotateHeading();
         }
         break;
      default:
         break;
      }

      if (this.pathStepCount != -1) {
         this.pathStepCount = -1;
      }

   }

   static void resetBoard() {
      // Allocates a fresh open grid of 50 by 35 cells; units created afterward block their cells
      // through setPathCell(2).
      pathGrid = new byte[1750];

      for(int i = 0; i < pathGrid.length; ++i) {
         pathGrid[i] = 0;
      }

   }

   private void clearPathEnds() {
      // Unsets both ends and the path length, so the next setPathCell(0) takes its cell as a new
      // start with heading 3.
      this.pathStart[0] = -1;
      this.pathStart[1] = -1;
      this.pathGoal[0] = -1;
      this.pathGoal[1] = -1;
      this.pathStepCount = -1;
   }

   private void computePath() {
      // Runs PathFinder over pathGrid when both ends are set, and pathStepCount takes its length.
      // For workerUnit the path is also reduced to its corners in pathCorners.
      this.hasPath = false;
      boolean ready = false;
      // -1 on any coordinate means that end has not been set yet; clearPathEnds sets all four to
      // -1.
      if (this.pathStart[0] != -1 && this.pathStart[1] != -1 && this.pathGoal[0] != -1 && this.pathGoal[1] != -1) {
         ready = true;
      }

      if (ready) {
         // The grid is 50 columns by 35 rows, matching the 1750 bytes of pathGrid.
         this.pathFinder.init(50, 35, pathGrid, this.pathStraightCost, this.pathDiagonalCost, this.pathTurnCost, this.pathDirections);
         this.pathFinder.findPath(this.pathStart[0], this.pathStart[1], this.pathHeading, this.pathGoal[0], this.pathGoal[1]);
         this.pathStepCount = this.pathFinder.pathLength();
         this.hasPath = true;
         if (this == workerUnit) {
            int remaining = this.pathStepCount;
            int lastX = -1;
            int lastY = -1;
            int points = 0;
            pathCornerCount = 0;

            // keep only the corner points of the path, walking it backwards
            while(remaining > 0) {
               --remaining;
               int pointX = this.pathFinder.pointX(remaining);
               int pointY = this.pathFinder.pointY(remaining);
               if (lastX != pointX && lastY != pointY) {
                  lastX = this.pathFinder.pointX(remaining + 1);
                  lastY = this.pathFinder.pointY(remaining + 1);
                  pathCorners[points][0] = lastX;
                  pathCorners[points][1] = lastY;
                  ++points;
               }
            }

            // Point 0 closes the list, so pathCorners needs one row per corner plus one.
            pathCorners[points][0] = this.pathFinder.pointX(0);
            pathCorners[points][1] = this.pathFinder.pointY(0);
            pathCornerCount = points + 1;
            // Entry 0 is never a target. advanceTarget starts reading at pathCorners[1], and the
            // head arrives once nextPathCorner reaches pathCornerCount.
            nextPathCorner = 1;
         }
      }

   }

   private void updateSpeed() {
      // Sets walkSpeed and the velocity toward the target cell. Example: a kind-3 unit at index 2
      // without power-up 3 moves at baseSpeed * 5 / 4 * 18 / 10.
      this.walkSpeed = baseSpeed;
      this.speedFactor = 1;
      this.speedDivisor = 1;
      if (this.unitKind == 3 || this.unitKind == 2 || this.unitKind == 22) {
         if (this.unitKind == 3) {
            this.walkSpeed = this.walkSpeed * 5 / 4;
         }

         if (this.index == 1) {
            if (activePowerUp == 3) {
               this.speedFactor = 3;
               this.speedDivisor = 1;
            } else {
               this.speedFactor = 14;
               this.speedDivisor = 10;
            }
         } else if (this.index == 2) {
            if (activePowerUp == 3) {
               this.speedFactor = 3;
               this.speedDivisor = 1;
            } else {
               this.speedFactor = 18;
               this.speedDivisor = 10;
            }
         } else if (activePowerUp == 3) {
            this.speedFactor = 3;
            this.speedDivisor = 1;
         }
      }

      this.walkSpeed = this.walkSpeed * this.speedFactor / this.speedDivisor;
      // targetRow and targetColumn hold the target cell, and cellRow and cellColumn hold the current one. An
      // axis that is already lined up keeps its previous velocity component.
      if (this.targetRow > this.cellRow) {
         this.facing = 3;
         this.velocityY = this.walkSpeed;
      }

      if (this.targetRow < this.cellRow) {
         this.facing = 0;
         this.velocityY = -this.walkSpeed;
      }

      int verticalFacing = this.facing;
      if (this.targetColumn > this.cellColumn) {
         this.facing = 2;
         this.velocityX = this.walkSpeed;
      }

      if (this.targetColumn < this.cellColumn) {
         this.facing = 1;
         this.velocityX = -this.walkSpeed;
      }

      int horizontalFacing = this.facing;
      // face along the axis with the larger distance
      if (Math.abs(this.targetColumn - this.cellColumn) >= Math.abs(this.targetRow - this.cellRow)) {
         this.facing = horizontalFacing;
      } else {
         this.facing = verticalFacing;
      }

      int chosenFacing = this.facing;
      // The chosen axis gets the larger of the two speeds, with the sign of the chosen facing.
      int absX = this.velocityX < 0 ? -this.velocityX : this.velocityX;
      int absY = this.velocityY < 0 ? -this.velocityY : this.velocityY;
      int speed = absX > absY ? absX : absY;
      if (chosenFacing == 3) {
         this.velocityY = speed;
      } else if (chosenFacing == 0) {
         this.velocityY = -speed;
      } else if (chosenFacing == 2) {
         this.velocityX = speed;
      } else if (chosenFacing == 1) {
         this.velocityX = -speed;
      }

   }

   private void updateAnimation() {
      // Chooses a walk animation: kind 2 uses 9 + facing (0 + facing when angry), kind 3 maps
      // computeAngle's eight results to its own ids, and kind 22 uses 2 + facing.
      int current = this.animator.getAnimation();
      int animation = 0;
      if (this.unitKind == 2) {
         animation = 9;
         if (this.isAngry) {
            animation = 0;
         }

         animation += this.facing;
      } else if (this.unitKind == 3) {
         animation = 4;
         // The row difference is negated so upward on screen is positive.
         switch(GameCanvas.computeAngle(this.targetColumn - this.cellColumn, -(this.targetRow - this.cellRow))) {
         case 0:
            animation = 6;
            break;
         case 1:
            animation = 30;
            break;
         case 2:
            animation = 4;
            break;
         case 3:
            animation = 31;
            break;
         case 4:
            animation = 5;
            break;
         case 5:
            animation = 28;
            break;
         case 6:
            animation = 7;
            break;
         case 7:
            animation = 29;
            break;
         default:
            break;
         }
      } else if (this.unitKind == 22) {
         animation = 2;
         animation += this.facing;
      }

      // The animation restarts only on a change, so a looping animation is not reset every frame;
      // walkAnimTime restarts with it.
      if (animation != current) {
         this.animator.setAnimation(animation, -1);
         this.walkAnimTime = 0;
      }

   }

   final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   private void updateMovement() {
      // Moves one step toward the current target; on reaching it, either takes the next target or
      // handles arrival by kind and action.
      if (!this.atTarget()) {
         // On areas 0, 3 and 4 a kind-2 unit walking in is moved with y raised 2 px and then put
         // back, snapping to the target y when only those 2 px remain.
         if (this.unitKind == 2 && this.action == 2 && (GameCanvas.selectedArea == 0 || GameCanvas.selectedArea == 3 || GameCanvas.selectedArea == 4)) {
            this.posY -= 2;
         }

         // Step is velocity times frameDelta shifted right by 8 and converted from fixed point;
         // Math.max or Math.min stops it at the target pixel.
         int stepX = GameCanvas.fromFixedPoint(this.velocityX * GameCanvas.frameDelta >> 8);
         int stepY = GameCanvas.fromFixedPoint(this.velocityY * GameCanvas.frameDelta >> 8);
         if (this.velocityX < 0) {
            this.posX = Math.max(this.posX + stepX, this.targetPixelX);
         } else {
            this.posX = Math.min(this.posX + stepX, this.targetPixelX);
         }

         if (this.velocityY < 0) {
            this.posY = Math.max(this.posY + stepY, this.targetY);
         } else {
            this.posY = Math.min(this.posY + stepY, this.targetY);
         }

         if (this.unitKind == 2 && this.action == 2 && (GameCanvas.selectedArea == 0 || GameCanvas.selectedArea == 3 || GameCanvas.selectedArea == 4)) {
            this.posY += 2;
            if (this.posX == this.targetPixelX && Math.abs(this.posY - this.targetY) == 2) {
               this.posY = this.targetY;
            }
         }

         if (decorationPool[0] != null && this.behaviorCode != -22) {
            // The decorationPool is scanned up to its first null entry. Each unit's bounds are x and y
            // offsets from its position, followed by width and height.
            for(int i = 0; i < decorationPool.length && decorationPool[i] != null; ++i) {
               int[] rect = new int[4];
               rect[0] = decorationPool[i].posX + decorationPool[i].bounds[0];
               rect[1] = decorationPool[i].posY + decorationPool[i].bounds[1];
               rect[2] = rect[0] + decorationPool[i].bounds[2];
               rect[3] = rect[1] + decorationPool[i].bounds[3];
               if (GameCanvas.inRect(this.posX, this.posY, rect)) {
                  // Only animations 0 and 2 switch to animation 1. The hit still sets drawLayer and
                  // baseDrawLayer to 1 whatever is playing.
                  switch(decorationPool[i].animator.getAnimation()) {
                  case 0:
                  case 2:
                     decorationPool[i].animator.setAnimation(1, 1);
                     if (this.action == 2) {
                        GameCanvas.playSoundEffect(46);
                     }
                     break;
                  default:
                     break;
                  }

                  this.drawLayer = 1;
                  this.baseDrawLayer = this.drawLayer;
               }
            }
         }

         // Kind 3 refreshes its animation every step because its animation follows the angle to
         // the target.
         if (this.unitKind == 3) {
            this.updateAnimation();
            return;
         }
      } else {
         boolean arrived;
         if (!this.hasPath) {
            // Without a path the unit follows a route row, which ends at a 65535 entry or once
            // routeStep passes 5.
            arrived = 65535 == this.walkRoute[this.routeStep] || this.routeStep > 5;
         } else if (this != workerUnit) {
            arrived = false;
            // A follower arrives only at path point 0 (pathPointIndex 0); it then snaps to the target pixel
            // and drops its path.
            if (this.atTarget() && this.pathPointIndex == 0) {
               arrived = true;
            }

            if (arrived) {
               this.posX = this.targetPixelX;
               this.posY = this.targetY;
               this.hasPath = false;
               this.pathFinder.clear(false);
            }
         } else {
            arrived = nextPathCorner >= pathCornerCount;
         }

         // Arrival clears onTrip before any kind-specific handling.
         if (arrived) {
            this.onTrip = false;
            if (this.unitKind == 3) {
               // In mode 1 the worker's arrival changes state and plays action 20.
               if (GameCanvas.mode == 1) {
                  GameCanvas.applyState(GameCanvas.screenId == 44 ? 2 : 3);
                  this.onAction(20);
                  GameCanvas.stageCount = 0;
                  GameCanvas.panelX = -130;
                  return;
               }

               this.onAction(15);
               // Arriving at payCounter starts payment for its linked unit.
               if (this.target.unitKind == 12 && this.target.next != null) {
                  this.target.next.setPayMode(8);
                  this.onAction(11);
                  this.target.sequenceLocked = false;
                  this.target = null;
                  return;
               }

               if (this.target.next != null && !this.sentToEmpty && this.target.isOccupied && this.target.next.mode == 2 && !GameCanvas.exitRequested && heldUnit == null) {
                  this.next = this.target.next;
                  if (this.target.next.wishHasMiniGame) {
                     GameCanvas.startMiniGame(this.target.unitKind);
                     this.target.miniGameOpen = true;
                     GameCanvas.puzzlePalette = this.target.next.customerPalette;
                  } else {
                     this.target.next.setWishMode(3);
                  }

                  this.target.sequenceLocked = false;
                  this.target = null;
                  this.onAction(12);
                  return;
               }
            } else if (this.unitKind == 2) {
               // A kind-2 unit that walked in takes action 3 and moves to layer 1.
               if (this.action == 2) {
                  this.onAction(3);
                  this.drawLayer = 1;
                  this.baseDrawLayer = this.drawLayer;
                  return;
               }

               if (this.action == 11) {
                  this.setPayMode(7);
                  this.target = null;
                  // The first slot-0 unit to finish action 11 while payCounter has no link becomes
                  // that link.
                  if (payCounter.next == null && this.payLinePlace == 0) {
                     payCounter.next = this;
                     return;
                  }
               } else if (this.action == 14) {
                  // After walking by path to the start of the leaving route, the unit switches to
                  // walking the route itself.
                  if (this.leavingRoutePending) {
                     this.walkRoute = leavingRoutes[this.leavingRouteIndex];
                     this.routeStep = 0;
                     this.action = 13;
                     this.leavingRoutePending = false;
                     return;
                  }
               } else if (this.action == 13 || this.action == 1) {
                  // Leaving and passing units are removed at the end of their route; in playMode 1
                  // this also checks chapter progress.
                  this.unlink();
                  if (GameCanvas.playMode == 1) {
                     if (GameCanvas.lostCount > 0) {
                        GameCanvas.dayOutcome = GameCanvas.lostOutcome;
                        workerUnit.onAction(19);
                        return;
                     }

                     // levelData holds 30 bytes per chapter, and byte 1 is the chapterServedCount
                     // threshold. Chapter 2 uses bytes 60 to 89, so its threshold is byte 61.
                     if (GameCanvas.chapterServedCount >= levelData[GameCanvas.currentLevel * 30 + 1]) {
                        GameCanvas.dayOutcome = 0;
                        GameCanvas.chapterServedCount = 0;
                        ++GameCanvas.currentLevel;
                        // Every fifth chapter stops here: the level is stepped back and no
                        // settings are loaded.
                        if (GameCanvas.currentLevel % 5 == 0) {
                           --GameCanvas.currentLevel;
                           return;
                        }

                        // load the next chapter's settings into every unit
                        for(Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                           switch(unit.unitKind) {
                           case 3:
                              unit.index = levelData[GameCanvas.currentLevel * 30 + 24] - 1;
                              break;
                           case 4:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 14 + unit.slotIndex] - 1;
                              break;
                           case 5:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 2 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 enableWishRows(0);
                              }
                              break;
                           case 6:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 4 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 enableWishRows(1);
                              }
                              break;
                           case 7:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 7 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 enableWishRows(2);
                              }
                              break;
                           case 8:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 9 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 enableWishRows(3);
                              }
                              break;
                           case 9:
                              unit.count = levelData[GameCanvas.currentLevel * 30 + 11 + unit.slotIndex] - 1;
                              if (unit.count >= 0) {
                                 enableWishRows(4);
                              }
                              break;
                           case 10:
                              unit.index = levelData[GameCanvas.currentLevel * 30 + 18] - 1;
                              break;
                           case 11: {
                              // currentLevel was already incremented, so the previous chapter's
                              // row exists. Boxes from previousBoxes up to rackItemCount - 1 are new
                              // and get spawned; going from 1 to 3 spawns boxes 1 and 2.
                              byte previousBoxes = levelData[(GameCanvas.currentLevel - 1) * 30 + 19];
                              rackItemCount = levelData[GameCanvas.currentLevel * 30 + 19];
                              unit.index = rackItemCount - 1;
                              if (unit.index >= 0 && rackItemCount > previousBoxes) {
                                 for(int box = previousBoxes; box < rackItemCount; ++box) {
                                    spawnFromBox(box);
                                    rackItemFrames[box] = 0;
                                    rackItemPositions[0][box << 1] = rackItemHomes[0][box << 1];
                                    rackItemPositions[0][(box << 1) + 1] = rackItemHomes[0][(box << 1) + 1];
                                 }
                              }
                              break;
                           }
                           case 22:
                              switch(unit.boxKind) {
                              case 0:
                                 unit.index = levelData[GameCanvas.currentLevel * 30 + 20] - 1;
                                 break;
                              case 1:
                                 unit.index = levelData[GameCanvas.currentLevel * 30 + 21] - 1;
                                 break;
                              case 2:
                                 unit.index = levelData[GameCanvas.currentLevel * 30 + 22] - 1;
                                 break;
                              case 3:
                                 unit.index = levelData[GameCanvas.currentLevel * 30 + 23] - 1;
                                 break;
                              default:
                                 break;
                              }
                              break;
                           default:
                              break;
                           }

                           switch(unit.unitKind) {
                           case 4:
                           case 5:
                           case 6:
                           case 7:
                           case 8:
                           case 9:
                              if (unit.index == -1) {
                                 unit.index = unit.count;
                              }
                              break;
                           default:
                              break;
                           }

                           if (unit.unitKind != 11 && unit.unitKind != 22 && unit.unitKind != 3) {
                              int current = unit.animator.getAnimation();
                              int animation = animationForLevel(unit, unit.index, current);
                              unit.animator.setAnimation(animation, -1);
                           }
                        }

                        // The slot order differs from the column order: slot 0 reads column 28,
                        // slot 1 column 25, slot 2 column 26, slot 3 column 29 and slot 4 column
                        // 27.
                        stagePowerUps[0] = levelData[GameCanvas.currentLevel * 30 + 28] - 1;
                        stagePowerUps[1] = levelData[GameCanvas.currentLevel * 30 + 25] - 1;
                        stagePowerUps[2] = levelData[GameCanvas.currentLevel * 30 + 26] - 1;
                        stagePowerUps[3] = levelData[GameCanvas.currentLevel * 30 + 29] - 1;
                        stagePowerUps[4] = levelData[GameCanvas.currentLevel * 30 + 27] - 1;

                        for(int i = 0; i < 5; ++i) {
                           // Absent slots get -1; a stage value of 0 gives state 2 and a higher
                           // one gives 5.
                           powerUpStates[i] = stagePowerUps[i] < 0 ? -1 : (stagePowerUps[i] == 0 ? 2 : 5);
                        }

                        listedPowerUps = collectActiveSlots(false);
                        buildWishTable();
                        GameCanvas.firstFrame = true;
                        return;
                     }
                  }
               }
            } else if (this.unitKind == 22) {
               if (this.action == 2) {
                  this.onAction(15);
                  this.drawLayer = 1;
                  this.baseDrawLayer = this.drawLayer;
                  return;
               }

               if (this.action == 14) {
                  // A helper reaching its slot starts serving and moves up 10 px.
                  this.onAction(12);
                  this.posY -= 10;
                  return;
               }
            }
         } else {
            // Not at the end yet: take the next target and refresh speed, changing the animation
            // only when the facing changed.
            this.advanceTarget();
            int previousFacing = this.facing;
            this.updateSpeed();
            if (this.facing != previousFacing) {
               this.updateAnimation();
            }
         }
      }
   }

   private boolean atTarget() {
      // Route walking arrives on the exact pixel; path walking compares cells, and a cleared path
      // (pathStepCount -1) or an index outside 0 to pathStepCount never counts as arrived.
      boolean reached = false;
      if (!this.hasPath) {
         if (this.posX == this.targetPixelX && this.posY == this.targetY) {
            reached = true;
         }
      } else if (this.pathStepCount != -1 && this.pathPointIndex >= 0 && this.pathPointIndex <= this.pathStepCount) {
         reached = false;
         if (this.cellColumn == this.targetColumn && this.cellRow == this.targetRow) {
            reached = true;
         }
      } else {
         reached = false;
      }

      return reached;
   }

   private void advanceTarget() {
      // Route walking takes the next waypoint and advances routeStep; workerUnit takes the next
      // corner; others step pathPointIndex toward 0. Pixel targets are cell centres, so column 5
      // gives 44.
      if (!this.hasPath) {
         if (this.walkRoute != null) {
            int[] point = findWaypoint(this.walkRoute[this.routeStep]);
            this.targetPixelX = point[0];
            this.targetY = point[1];
            this.targetColumn = this.targetPixelX / 8;
            this.targetRow = this.targetY / 8;
            ++this.routeStep;
         }

      } else {
         if (this == workerUnit) {
            this.targetColumn = pathCorners[nextPathCorner][0];
            this.targetRow = pathCorners[nextPathCorner][1];
            this.targetPixelX = (this.targetColumn << 3) + 4;
            this.targetY = (this.targetRow << 3) + 4;
            ++nextPathCorner;
         } else {
            if (this.pathPointIndex > 0) {
               --this.pathPointIndex;
            }

            this.targetColumn = this.pathFinder.pointX(this.pathPointIndex);
            this.targetRow = this.pathFinder.pointY(this.pathPointIndex);
            this.targetPixelX = (this.targetColumn << 3) + 4;
            this.targetY = (this.targetRow << 3) + 4;
         }

      }
   }

   private static void removeFromQueue(Unit unit) {
      if (unit.queuePosition != -1) {
         // queuePosition holds the unit's position in workerQueue. Later entries shift left, and the freed
         // last slot gets -1.
         for(int slot = unit.queuePosition; slot < workerQueue.length - 1; ++slot) {
            workerQueue[slot] = workerQueue[slot + 1];
         }

         workerQueue[workerQueue.length - 1] = -1;
         // Setting queuePosition to -1 marks the unit as not queued, so a second call does nothing.
         queueSize = Math.max(queueSize - 1, 0);
         unit.queuePosition = -1;
      }

   }

   static Unit findFreeSeat() {
      freeSeatIndex = 0;

      for(int i = 0; i < 10; ++i) {
         // Only the first 10 entries are scanned, so seatsByNumber must be at least that long. When
         // none qualifies, freeSeatIndex stays 0 and null is returned.
         if (seatsByNumber[i] != null && seatsByNumber[i].next == null && seatsByNumber[i].index >= 0) {
            freeSeatIndex = i;
            return seatsByNumber[i];
         }
      }

      return null;
   }
    static int[] canMove = new int[8];
    static int forkCount;

    static Unit spawnCustomer(int code) {
        // Creates kind-2 units from a spawn row chosen by a random roll: -22 makes one unit with
        // code -22 on layer 0, and -11 makes one unit, or two partners when the next row is a pair
        // row. Rows match selectedArea in playMode 1 and currentLevel otherwise.
        Unit unit = null;
        int[] unitData;
        (unitData = new int[8])[0] = -1;
        unitData[1] = -1;
        unitData[2] = 1;
        unitData[4] = 0;
        final int[] spawnRows = (GameCanvas.playMode == 1) ? Unit.areaSpawnTable : GameCanvas.spawnTable;
        final int roll = GameCanvas.randomRange(0, 100);
        // Each spawn row holds four ints: map id, type offset, the value copied to unitData[7], and
        // minRoll. A minRoll of -1 marks a row that spawns only as the second of a pair.
        final int rows = spawnRows.length / 4;
        int chosen = 0;
        boolean searching = true;
        if (code == -11 && Unit.pairSpawnAllowed && GameCanvas.forceRefresh) {
            int found = 0;
            for (int row = 0; row < rows; ++row) {
                final int mapId = spawnRows[row << 2];
                final int minRoll = spawnRows[(row << 2) + 3];
                boolean match;
                if (GameCanvas.playMode == 1) {
                    match = (GameCanvas.selectedArea == mapId);
                }
                else {
                    match = (GameCanvas.currentLevel == mapId);
                }
                if (match && minRoll == -1) {
                    found = 1;
                    chosen = row;
                    break;
                }
            }
            if (found != 0) {
                // The pair row holds the second unit, so the row before it supplies the first.
                chosen--;
                unitData[3] = 201 + spawnRows[(chosen << 2) + 1];
                unitData[7] = spawnRows[(chosen << 2) + 2];
                searching = false;
            }
        }
        if (searching) {
            for (int r = 0; r < rows; ++r) {
                final int mapId = spawnRows[r << 2];
                final int minRoll = spawnRows[(r << 2) + 3];
                boolean match;
                if (GameCanvas.playMode == 1) {
                    match = (GameCanvas.selectedArea == mapId);
                }
                else {
                    match = (GameCanvas.currentLevel == mapId);
                }
                if (match && roll < minRoll) {
                    unitData[3] = 201 + spawnRows[(r << 2) + 1];
                    unitData[7] = spawnRows[(r << 2) + 2];
                    chosen = r;
                    break;
                }
            }
        }
        switch (code) {
            case -22: {
                unitData[5] = -22;
                unitData[2] = 0;
                createUnit(2, unitData, -1);
                break;
            }
            case -11: {
                if (GameCanvas.playMode == 1) {
                    // Modes 0 and 1 need a free seat; other modes also stop at customerTotal or
                    // once the game is over.
                    if (findFreeSeat() == null) {
                        // Without a free seat nothing is spawned. Only the single-spawn path
                        // returns a unit; the pair path and -22 return null.
                        return null;
                    }
                }
                else if (GameCanvas.playMode == 0) {
                    if (findFreeSeat() == null) {
                        return null;
                    }
                }
                else if (GameCanvas.spawnedCount >= GameCanvas.customerTotal) {
                    return null;
                }
                else {
                    if (findFreeSeat() == null) {
                        return null;
                    }
                    if (GameCanvas.gameOver) {
                        return null;
                    }
                }
                final int nextIndex;
                // A pair follows when the row after the chosen one has -1 as its threshold.
                boolean hasNext = (nextIndex = chosen + 1) < rows && spawnRows[(nextIndex << 2) + 3] == -1;
                if (hasNext) {
                    int freeSeats = 0;
                    for (int slot = 0; slot < 10; ++slot) {
                        if (Unit.seatsByNumber[slot] != null && Unit.seatsByNumber[slot].next == null && Unit.seatsByNumber[slot].index >= 0) {
                            ++freeSeats;
                        }
                    }
                    // A pair needs at least two actors that are not yet linked (next is null) and
                    // have index >= 0. pairSpawnAllowed is cleared afterwards so only one pair spawns per
                    // run.
                    if (Unit.pairSpawnAllowed && freeSeats >= 2) {
                        unitData[5] = 10000 + GameCanvas.spawnedCount;
                        // Each spawnedCount number owns two servedCustomers entries (spawnedCount << 1).
                        // The first is reset to -1 before spawnedCount is advanced for the next spawn.
                        Unit.servedCustomers[GameCanvas.spawnedCount << 1] = -1;
                        ++GameCanvas.spawnedCount;
                        final Unit firstCustomer;
                        (firstCustomer = createUnit(2, unitData, -1)).actionTimer = 0;
                        findFreeSeat();
                        unitData[0] = -1;
                        unitData[1] = -1;
                        unitData[2] = 0;
                        unitData[3] = 201 + spawnRows[(nextIndex << 2) + 1];
                        unitData[4] = 0;
                        unitData[5] = 10000 + GameCanvas.spawnedCount;
                        unitData[7] = spawnRows[(nextIndex << 2) + 2];
                        Unit.servedCustomers[GameCanvas.spawnedCount << 1] = -1;
                        ++GameCanvas.spawnedCount;
                        final Unit secondCustomer;
                        (secondCustomer = createUnit(2, unitData, -1)).actionTimer = 1;
                        firstCustomer.partner = secondCustomer;
                        secondCustomer.partner = firstCustomer;
                        Unit.pairSpawnAllowed = false;
                    }
                    else {
                        // The refresh's forced pair is given up: without forceRefresh the call below
                        // rolls a row, as any later refresh does, and does not find this pair again.
                        GameCanvas.forceRefresh = false;
                        spawnCustomer(-11);
                    }
                }
                else {
                    unitData[5] = 10000 + GameCanvas.spawnedCount;
                    Unit.servedCustomers[GameCanvas.spawnedCount << 1] = -1;
                    ++GameCanvas.spawnedCount;
                    unit = createUnit(2, unitData, -1);
                    // Both special cases share doorCustomerCount. Slot 1 only skips a position, while slot 5
                    // stores the unit at doorCustomerCount and advances it.
                    if (GameCanvas.selectedArea == 1 && unit.boxKind - 201 == 11 && !GameCanvas.doorOpen[1]) {
                        ++Unit.doorCustomerCount;
                    }
                    else if (GameCanvas.selectedArea == 5 && unit.boxKind - 201 == 17 && !GameCanvas.doorOpen[5]) {
                        Unit.doorCustomers[Unit.doorCustomerCount++] = unit;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return unit;
    }

    private void pickRoute(final int routeKind) {
        // Chooses walkRoute by kind: 0 claims a free seat and a random seatRoutes row leading to
        // it, placing the unit at its first waypoint; 1 and 2 take random leaving or passing rows;
        // 3 to 7 take the fixed worker and helper rows. routeStep restarts at 0.
        switch (routeKind) {
            case 0: {
                final Unit unit;
                final boolean hasUnit = (unit = findFreeSeat()) != null;
                if (hasUnit) {
                    this.seatRow = Unit.freeSeatIndex;
                    this.target = unit;
                    // Seat and unit point at each other, so findFreeSeat no longer returns this
                    // seat.
                    unit.next = this;
                    this.animationVariant = unit.animationVariant;
                    if (Unit.decorationPool == null) {
                        // Without a decorationPool, baseDrawLayer and drawLayer both start at 1.
                        this.baseDrawLayer = (this.drawLayer = 1);
                    }
                }
                final int row = this.seatRow;
                final int[] candidates = new int[Unit.seatRouteCount];
                int matches = 0;
                // Only routes whose column 7 equals the seat number are candidates.
                for (int r = 0; r < Unit.seatRouteCount; ++r) {
                    if (Unit.seatRoutes[r][7] == row) {
                        candidates[matches] = r;
                        ++matches;
                    }
                }
                final int roll = GameCanvas.randomRange(0, matches);
                this.walkRoute = Unit.seatRoutes[candidates[roll]];
                final int[] pos = Unit.findWaypoint(this.walkRoute[0]);
                this.posX = pos[0];
                this.posY = pos[1];
                break;
            }
            case 1: {
                final int roll = GameCanvas.randomRange(0, Unit.leavingRouteCount);
                this.walkRoute = Unit.leavingRoutes[roll];
                break;
            }
            case 2: {
                final int roll = GameCanvas.randomRange(0, Unit.passerByRouteCount);
                this.walkRoute = Unit.passerByRoutes[roll];
                break;
            }
            case 3: {
                this.walkRoute = Unit.workerRoute;
                break;
            }
            case 4: {
                this.walkRoute = Unit.firstHelperRoute;
                break;
            }
            case 5: {
                this.walkRoute = Unit.secondHelperRoute;
                break;
            }
            case 6: {
                this.walkRoute = Unit.thirdHelperRoute;
                break;
            }
            case 7: {
                this.walkRoute = Unit.fourthHelperRoute;
                break;
            }
        }
        this.routeStep = 0;
    }

    static void resetTables() {
        // Reallocates every route and seat table at its fixed size before a level's routes and
        // seats are loaded.
        Unit.seatRouteCount = 0;
        Unit.leavingRouteCount = 0;
        Unit.passerByRouteCount = 0;
        Unit.waypoints = null;
        Unit.seatRoutes = null;
        Unit.leavingRoutes = null;
        Unit.passerByRoutes = null;
        Unit.seatsByNumber = null;
        Unit.workerRoute = null;
        // Fixed capacities: 100 waypoints of 3 ints, 100 chunks of 8, 10 tiles, 10 passerByRoutes and 10 actor
        // slots. Rows not yet filled read as zeros, so a lookup for id 0 also matches them.
        Unit.waypoints = new int[100][3];
        Unit.seatRoutes = new int[100][8];
        Unit.leavingRoutes = new int[10][8];
        Unit.passerByRoutes = new int[10][8];
        Unit.seatsByNumber = new Unit[10];
        Unit.workerRoute = new int[8];
        Unit.firstHelperRoute = new int[8];
        Unit.secondHelperRoute = new int[8];
        Unit.thirdHelperRoute = new int[8];
        Unit.fourthHelperRoute = new int[8];
    }

    /**
     * Scans all 100 waypoint rows, matching column 2. Returns the shared row itself, or null when no
     * row has that id.
     */
    public static int[] findWaypoint(final int id) {
        for (int row = 0; row < 100; ++row) {
            if (Unit.waypoints[row][2] == id) {
                return Unit.waypoints[row];
            }
        }
        return null;
    }

    static void enableWishRows(final int id) {
        // enemySpawns holds rows of five ints. Column 0 is the id, columns 1 and 3 are flags, and
        // column 4 is the chapter that unlocks the row. Id 1 also sets the fork flag in column 3.
        for (int row = 0; row < GameCanvas.enemySpawns.length / 5; ++row) {
            if (GameCanvas.enemySpawns[row * 5] == id) {
                GameCanvas.enemySpawns[row * 5 + 1] = 1;
                if (id == 1) {
                    GameCanvas.enemySpawns[row * 5 + 3] = 1;
                }
            }
        }
    }

    static void buildWishTable() {
        // Counts forks (rows with column 3 set that begin a new id) and the enabled rows unlocked
        // for currentLevel, then copies the enabled rows into wishTable.
        Unit.forkCount = 0;
        Unit.wishRowCount = 0;
        for (int row = 0; row < GameCanvas.enemySpawns.length / 5; ++row) {
            if (GameCanvas.currentLevel >= GameCanvas.enemySpawns[row * 5 + 4]) {
                // A run of consecutive rows with the same id counts as one fork.
                if (GameCanvas.enemySpawns[row * 5 + 3] == 1 && (row == 0 || GameCanvas.enemySpawns[row * 5] != GameCanvas.enemySpawns[(row - 1) * 5])) {
                    ++Unit.forkCount;
                }
                if (GameCanvas.enemySpawns[row * 5 + 1] == 1) {
                    ++Unit.wishRowCount;
                }
            }
        }
        Unit.wishTable = null;
        Unit.wishTable = new int[Unit.wishRowCount * 5];
        int filled = 0;
        // The copy keeps menu order and fills exactly wishRowCount rows, since it uses the same
        // unlock and flag tests as the count above.
        for (int idx = 0; idx < GameCanvas.enemySpawns.length / 5 && filled < Unit.wishRowCount; ++idx) {
            if (GameCanvas.currentLevel >= GameCanvas.enemySpawns[idx * 5 + 4] && GameCanvas.enemySpawns[idx * 5 + 1] == 1) {
                for (int col = 0; col < 5; ++col) {
                    Unit.wishTable[filled * 5 + col] = GameCanvas.enemySpawns[idx * 5 + col];
                }
                ++filled;
            }
        }
    }

    private void advance() {
        // Picks the next wish row and sets wishedStation from its id. A partner that is ahead is
        // copied; otherwise a row is rolled among the rows ahead, up to the planned fork, and kept
        // only if a slot of its kind is free. Passing the last row finishes the unit through
        // onAction(11).
        boolean changed = false;
        int nextIdx = this.wishRow + 1;
        // Screen 44 fixes both turn counts at 2.
        final int minTurns = (GameCanvas.screenId == 44) ? 2 : this.turnMinimum;
        final int maxTurns = (GameCanvas.screenId == 44) ? 2 : this.turnLimit;
        if (this.partner != null && this.partner.wishRow > this.wishRow) {
            nextIdx = this.partner.wishRow;
            this.plannedFork = this.partner.plannedFork;
            this.forksTaken = this.partner.forksTaken;
            this.remaining = this.partner.remaining;
            changed = true;
        }
        if (!changed) {
            if (this.wishRow < 0) {
                nextIdx = 0;
            }
            if (this.forksTaken < 0) {
                this.forksTaken = 0;
                this.remaining = Unit.forkCount;
            }
            // When the forks left equal the turns left, every remaining turn must be a fork.
            if (this.remaining == maxTurns - this.turnsTaken && this.remaining > 0) {
                this.forksForced = true;
            }
            final int[] ids = { -1, -1, -1, -1, -1, -1, -1, -1 };
            int found = 0;
            int bestIdx = -1;
            for (int idx = this.wishRow + 1; idx < Unit.wishRowCount; ++idx) {
                if (Unit.wishTable[idx * 5 + 3] == 1 && GameCanvas.currentLevel >= Unit.wishTable[idx * 5 + 4]) {
                    ids[found++] = idx;
                }
            }
            // plannedFork ends as the last later fork that shares the first later fork's id, or -1
            // when no later fork exists.
            for (int idx = 0; idx < found; ++idx) {
                if (Unit.wishTable[ids[0] * 5] == Unit.wishTable[ids[idx] * 5]) {
                    bestIdx = ids[idx];
                }
            }
            this.plannedFork = bestIdx;
            // In mode 2, stages 2 and 9 fix the row at 0 or 1.
            if (GameCanvas.mode == 2 && (GameCanvas.stage == 2 || GameCanvas.stage == 9)) {
                if (GameCanvas.stage == 2) {
                    nextIdx = 0;
                }
                else if (GameCanvas.stage == 9) {
                    nextIdx = 1;
                }
            }
            else {
                if (!this.forksForced) {
                    int end = Unit.wishRowCount;
                    // Random picks end at the planned fork, so the unit cannot skip past it.
                    if (this.plannedFork != -1) {
                        end = this.plannedFork + 1;
                    }
                    this.pickAttempts = 0;
                    int firstIdx = -1;
                    int scan = nextIdx;
                    boolean hasFree = false;
                    boolean firstPass = true;
                    // Random picks first, then a linear scan once a usable entry was seen
                    while (true) {
                        ++this.pickAttempts;
                        int roll = GameCanvas.randomRange(scan, end);
                        // After the first usable pick, rows are scanned in order from scan; past
                        // end the first usable pick is taken.
                        if (!firstPass) {
                            roll = scan;
                            if (scan++ >= end) {
                                nextIdx = firstIdx;
                                break;
                            }
                        }
                        // A pick is rejected when fewer entries remain from it than turns still
                        // owed (minTurns - turnsTaken). Example: wishRowCount 10, minTurns 4,
                        // turnsTaken 1 rejects rolls 8 and 9.
                        if (Unit.wishRowCount - roll < minTurns - this.turnsTaken) {
                            continue;
                        }
                        if (firstPass) {
                            firstIdx = roll;
                            firstPass = false;
                        }
                        int kindCode = -1;
                        // Ids 0 to 4 map to station kinds 5 to 9.
                        switch (Unit.wishTable[roll * 5]) {
                            case 0: {
                                kindCode = 5;
                                break;
                            }
                            case 1: {
                                kindCode = 6;
                                break;
                            }
                            case 2: {
                                kindCode = 7;
                                break;
                            }
                            case 3: {
                                kindCode = 8;
                                break;
                            }
                            case 4: {
                                kindCode = 9;
                                break;
                            }
                        }
                        for (Unit node = Unit.slots[1]; node != null; node = node.nextUnit) {
                            if (node.unitKind == kindCode && !node.isOccupied) {
                                hasFree = true;
                                break;
                            }
                        }
                        if (hasFree) {
                            nextIdx = roll;
                            break;
                        }
                    }
                }
                else if ((nextIdx = this.plannedFork) == -1) {
                    return;
                }
            }
        }
        // Past the last entry the unit stops advancing. It finishes only once turnsTaken has
        // reached minTurns.
        if (nextIdx >= Unit.wishRowCount) {
            if (this.turnsTaken >= minTurns) {
                this.onAction(11);
            }
            return;
        }
        boolean branched = false;
        // wishHasMiniGame is set by column 2, or by entry id 1 or 4. Two such entries of the same id in a
        // row count as a branch, which calls setWishMode(2) and drops the target from the queue.
        this.wishHasMiniGame = (Unit.wishTable[nextIdx * 5 + 2] == 1 || Unit.wishTable[nextIdx * 5] == 1 || Unit.wishTable[nextIdx * 5] == 4);
        if (this.wishHasMiniGame && this.wishRow >= 0 && Unit.wishTable[nextIdx * 5] == Unit.wishTable[this.wishRow * 5]) {
            branched = true;
        }
        // Reaching the planned fork counts it as taken.
        if ((this.wishRow = nextIdx) == this.plannedFork && !changed) {
            ++this.forksTaken;
            --this.remaining;
        }
        this.branchType = Unit.wishTable[this.wishRow * 5 + 2];
        switch (Unit.wishTable[nextIdx * 5]) {
            case 0: {
                this.setWish(5);
                break;
            }
            case 1: {
                this.setWish(6);
                break;
            }
            case 2: {
                this.setWish(7);
                break;
            }
            case 3: {
                this.setWish(8);
                break;
            }
            case 4: {
                this.setWish(9);
                break;
            }
        }
        if (branched) {
            this.setWishMode(2);
            this.setMarkerAnimations();
            removeFromQueue(this.target);
        }
    }

    final void setWishMode(final int newMode) {
        // Sets mode and applies it: 1 picks the next wish, 2 waits at the slot, 3 starts the
        // service with sound 48 except at kind 6, and 4 settles the wish and either finishes the
        // unit or picks the next wish.
        this.mode = newMode;
        switch (newMode) {
            case 1: {
                this.advance();
                return;
            }
            case 2: {
                this.applyModeAnimation(false, -1);
                return;
            }
            case 3: {
                if (this.target.unitKind != 6) {
                    GameCanvas.playSoundEffect(48);
                }
                this.applyModeAnimation(false, -1);
                break;
            }
            case 4: {
                if (this.wishResult == 0) {
                    this.changeHealth(1, 0);
                }
                else if (this.wishResult == 2) {
                    this.changeHealth(-1, 0);
                }
                this.patienceTime = 45000;
                // turnsTaken counts completed turns, and the unit finishes when it reaches the
                // limit (2 in game state 44).
                if (++this.turnsTaken >= ((GameCanvas.screenId == 44) ? 2 : this.turnLimit)) {
                    this.onAction(11);
                }
                else {
                    this.advance();
                }
                this.applyModeAnimation(false, -1);
                return;
            }
        }
    }

    private void changeHealth(final int healthStep, final int floatTextKind) {
        // Every call restarts the float text; a zero step cancels it.
        this.floatTextPhase = 0;
        this.floatTextFrame = 0;
        // heartCount stays within 0 to 5. A shielded unit is never taken below 1 by a negative step.
        if (healthStep < 0) {
            this.healthChangeSign = -1;
            --this.heartCount;
            if (this.shielded) {
                if (this.heartCount <= 0) {
                    this.heartCount = 1;
                }
            }
            else if (this.heartCount < 0) {
                this.heartCount = 0;
            }
        }
        else if (healthStep > 0) {
            this.healthChangeSign = 1;
            this.heartCount = Math.min(5, this.heartCount + 1);
        }
        else {
            this.healthChangeSign = 0;
            this.floatTextPhase = -1;
        }
        this.floatTextKind = floatTextKind;
        this.floatTextX = this.posX;
        this.floatTextY = this.posY;
    }

    private void claimSlot() {
        // Moves the unit to the lowest free pay place in front of it, or to the lowest free place
        // when it has none. If a taken place lies between the new and old place, or a newcomer's
        // place is below the highest taken one, the change is undone, so no unit passes another.
        final int oldPlace = this.payLinePlace;
        // Index of the highest occupied slot bit, -1 when none
        int bits = Unit.payLineTaken;
        int topBit = -1;
        // Example: taken bits 0b0101 give topBit 2.
        while (bits > 0) {
            bits >>= 1;
            ++topBit;
        }
        if (topBit > 0) {
            Unit.payLineStayedShort = false;
        }
        final int takenBefore = Unit.payLineTaken;
        for (int place = 0; place < 4; ++place) {
            if ((Unit.payLineTaken >> place & 0x1) == 0x0) {
                // A unit at place 0 never moves; others only move forward.
                if (this.payLinePlace == -1 || (this.payLinePlace > 0 && place < this.payLinePlace)) {
                    // With payLinePlace still -1 the shift count is masked to 31 in Java, so the clear
                    // touches only bit 31 and leaves the four slot bits alone; otherwise it
                    // releases the old slot bit in the same step that sets the new one.
                    Unit.payLineTaken = ((Unit.payLineTaken |= 1 << place) & ~(1 << this.payLinePlace));
                    this.payLinePlace = place;
                    break;
                }
            }
        }
        boolean moved = false;
        if (oldPlace != -1) {
            for (int bit = this.payLinePlace + 1; bit < oldPlace; ++bit) {
                if ((takenBefore & 1 << bit) != 0x0) {
                    moved = true;
                    break;
                }
            }
        }
        else if (this.payLinePlace >= 0 && this.payLinePlace < topBit) {
            moved = true;
        }
        if (moved) {
            this.payLinePlace = oldPlace;
            Unit.payLineTaken = takenBefore;
        }
    }

    private void setPayMode(final int newMode) {
        // Sets mode for a paying unit: 7 waits in line, 8 pays (only at place 0, otherwise the
        // mode is kept), 9 leaves; 5 and 6 only record the mode.
        final int prevMode = this.mode;
        this.mode = newMode;
        switch (newMode) {
            case 5: {
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                final int animId = this.isAngry ? 5 : 14;
                this.animator.setAnimation(animId, -1);
                return;
            }
            case 8: {
                if (this.payLinePlace == 0) {
                    Unit.payCounterFlashing = true;
                    Unit.flashTimer = 0;
                    GameCanvas.badgeAnimating = true;
                    GameCanvas.badgeAnimTime = 0;
                    // Integer arithmetic: basePay 200 with heartCount 5 gives 200 + 200*5*4/100 =
                    // 240. At heartCount 1 the bonus is just basePay.
                    this.payment = GameCanvas.basePay + GameCanvas.basePay * 5 * (this.heartCount - 1) / 100;
                    this.changeHealth(1, 1);
                    this.floatTextPhase = 1;
                    this.animator.setAnimation(22, 1);
                    return;
                }
                this.mode = prevMode;
                return;
            }
            case 9: {
                this.onAction(13);
                Unit.payCounter.next = null;
                int soundGroup;
                // Only a unit at the heartCount cap of 5 plays a sound by its sound group: 41 for
                // group 0, 43 otherwise.
                if (this.heartCount >= 5 && (soundGroup = findSoundGroup(this.boxKind)) != -1) {
                    GameCanvas.playSoundEffect((soundGroup == 0) ? 41 : 43);
                    break;
                }
                break;
            }
        }
    }

    private void setWish(final int action) {
        // Records the wished station kind and refreshes the markers.
        this.wishedStation = action;
        this.setMarkerAnimations();
    }

    /**
     * With storeOnly set, the chosen animation id is stored in previewAnimation instead of being
     * played. Otherwise previewAnimation stays -1.
     */
    final void applyModeAnimation(final boolean storeOnly, final int override) {
        this.previewAnimation = -1;
        if (this.action == 11) {
            final int animId = this.isAngry ? 5 : 14;
            if (!storeOnly) {
                this.animator.setAnimation(animId, -1);
                return;
            }
            this.previewAnimation = animId;
            return;
        }
        else {
            // Mode 1 plays the idle animation offset by animationVariant, unless only storing.
            if (this.mode == 1 && !storeOnly) {
                this.animator.setAnimation(((this.isAngry ? 6 : 15) + this.animationVariant), -1);
                return;
            }
            int animId = this.isAngry ? 5 : 14;
            // Mode 3 picks by the target's kind. Other modes use wishedStation, or the target's kind in
            // mode 4, and a non-negative override wins over both.
            if (this.mode == 3) {
                switch (this.target.unitKind) {
                    case 5: {
                        animId = 27;
                        break;
                    }
                    case 6: {
                        animId = (this.isAngry ? 28 : 29);
                        break;
                    }
                    case 7: {
                        animId = (this.isAngry ? 5 : 14);
                        break;
                    }
                    case 8: {
                        animId = 12;
                        break;
                    }
                    case 9: {
                        animId = 12;
                        break;
                    }
                }
            }
            else {
                int stationKind = this.wishedStation;
                if (this.mode == 4) {
                    stationKind = this.target.unitKind;
                }
                if (override != -1) {
                    stationKind = override;
                }
                switch (stationKind) {
                    case 5: {
                        animId = (this.isAngry ? 6 : 15);
                        break;
                    }
                    case 6: {
                        animId = (this.isAngry ? 28 : 29);
                        break;
                    }
                    case 7: {
                        animId = (this.isAngry ? 5 : 14);
                        break;
                    }
                    case 8: {
                        animId = (this.isAngry ? 5 : 14);
                        break;
                    }
                    case 9: {
                        animId = (this.isAngry ? 5 : 14);
                        break;
                    }
                }
            }
            if (!storeOnly) {
                this.animator.setAnimation(animId, -1);
                return;
            }
            this.previewAnimation = animId;
            return;
        }
    }

    private int getWish() {
        return this.wishedStation;
    }
    private Unit linkedUnit;
    static int sharedCount;
    static int[] workBuffer = new int[40];
    static int stateCounter;
    boolean flagged;
    int lastAction;
    private boolean waiting;
    public static boolean[] slotFlags = {false, false, false, false};
    public static short[] routeData;
    int initialLevel;
    static String infoText;
    static int routeLimit;

    final void onAction(int actionType) {
        // Sets action and starts it: 1, 2 and 13 pick a route and start walking, 3 to 5 seat the
        // unit and pick its first wish, 11 starts payment for kind 2 or the end animation for kind
        // 3, 12 and 14 start serving or walking, 15 is idle, and 17, 19 and 20 play a sound or
        // animation.
        action = actionType;
        switch (actionType) {
            case 1:
            case 2:
            case 13:
                switch (actionType) {
                    case 1:
                        pickRoute(2);
                        break;
                    case 2:
                        if (this == workerUnit) {
                            pickRoute(3);
                            break;
                        }
                        if (this == first) {
                            pickRoute(4);
                            break;
                        }
                        if (this == current) {
                            pickRoute(5);
                            break;
                        }
                        if (this == thirdHelper) {
                            pickRoute(6);
                            break;
                        }
                        if (this == fourthHelper) {
                            pickRoute(7);
                            // Last positive route id in the current row
                            int lastRoute = -1;
                            for (int i = 0; i < 6 && (short) walkRoute[i] > 0; i++) {
                                lastRoute = walkRoute[i];
                            }
                            if (lastRoute > 0) {
                                walkEndWaypoint = findWaypoint(lastRoute);
                            }
                            break;
                        }
                        // Units that are neither the worker nor one of the four helpers use route
                        // kind 0.
                        pickRoute(0);
                        lastTargetKind = 4;
                        break;
                    case 13: {
                        // boxKind 212 on selectedArea 1 steps the shared doorCustomerCount back by one.
                        if (GameCanvas.selectedArea == 1 && boxKind - 201 == 11) {
                            --doorCustomerCount;
                        }
                        // A random leaving route is chosen, and the unit first walks by path to
                        // its first waypoint.
                        leavingRouteIndex = GameCanvas.randomRange(0, leavingRouteCount);
                        walkRoute = leavingRoutes[leavingRouteIndex];
                        routeStep = 0;
                        leavingRoutePending = true;
                        headFor(findWaypoint(walkRoute[0]));
                        break;
                    }
                }
                // Cases 1, 2 and 13 share the walk start: first target, speed and walk animation.
                advanceTarget();
                updateSpeed();
                updateAnimation();
                return;
            case 3:
            case 4:
            case 5: {
                lastX = posX;
                lastY = posY;
                // Bonus units use animations from 6 upward and others from 15 upward, offset by
                // animationVariant.
                animator.setAnimation((isAngry ? 6 : 15) + animationVariant, -1);
                setWishMode(1);
                return;
            }
            case 11: {
                // Releasing the helper that served this unit's slot, or sending the worker idle,
                // frees whoever was tied to the slot.
                if (unitKind == 2) {
                    setMarkerAnimations();
                    setPayMode(5);
                    Unit helper = null;
                    // The helper whose reservedBy matches the target's behaviorCode is released;
                    // target must be non-null here.
                    if (first != null && first.reservedBy == target.behaviorCode) {
                        helper = first;
                    } else if (current != null && current.reservedBy == target.behaviorCode) {
                        helper = current;
                    } else if (thirdHelper != null && thirdHelper.reservedBy == target.behaviorCode) {
                        helper = thirdHelper;
                    } else if (fourthHelper != null && fourthHelper.reservedBy == target.behaviorCode) {
                        helper = fourthHelper;
                    }
                    if (helper != null) {
                        helper.onAction(15);
                        helper.next = null;
                        helper.reservedBy = -1;
                        return;
                    }
                    // With no matching helper, the worker takes the action instead and the target
                    // leaves the queue.
                    workerUnit.onAction(15);
                    removeFromQueue(target);
                    return;
                }
                if (unitKind == 3) {
                    int endAnimation = -1;
                    switch (exitSide) {
                        case 0: {
                            endAnimation = 9;
                            break;
                        }
                        case 1: {
                            endAnimation = 14;
                            break;
                        }
                        case 2:
                        case 3: {
                            endAnimation = 8;
                            break;
                        }
                    }
                    animator.setAnimation(endAnimation, 1);
                }
                break;
            }
            case 12: {
                if (unitKind != 2 && unitKind == 3) {
                    animator.setAnimation(25, -1);
                    return;
                }
                break;
            }
            case 14: {
                advanceTarget();
                updateSpeed();
                updateAnimation();
                return;
            }
            case 15: {
                if (unitKind == 2) {
                    animator.setAnimation(isAngry ? 5 : 14, -1);
                    return;
                }
                if (unitKind == 3) {
                    animator.setAnimation(0, -1);
                    return;
                }
                if (unitKind == 22) {
                    animator.setAnimation(1, -1);
                    return;
                }
                break;
            }
            case 17: {
                GameCanvas.triggerSound(EventTable.entries[machineItemCount]);
                return;
            }
            case 19: {
                animator.setAnimation(1, 1);
                return;
            }
            case 20: {
                animator.setAnimation(2, 1);
                return;
            }
        }
    }

    private void headFor(int[] waypoint) {
        // Order matters: the current tile goes in as the start with setPathCell(0) before touchedCell is
        // overwritten with the goal tile for setPathCell(1), and computePath needs both.
        clearPathEnds();
        touchedCell[0] = posX / 8;
        touchedCell[1] = posY / 8;
        setPathCell(0);
        int targetX = waypoint[0];
        int targetY = waypoint[1];
        int tileX = Math.min((targetX / 8), 49);
        int tileY = Math.min((targetY / 8), 34);
        touchedCell[0] = tileX;
        touchedCell[1] = tileY;
        if (touchedCell[1] << 3 >= 285) {
            touchedCell[1] = 34;
        }
        if (touchedCell[0] << 3 >= 400) {
            touchedCell[0] = 49;
        }
        setPathCell(1);
        computePath();
        // hasPath is set even when computePath found nothing, so atTarget then compares cells.
        hasPath = true;
        if (!onTrip && pathStepCount != -1) {
            onTrip = true;
            pathPointIndex = pathStepCount;
            onAction(14);
        }
    }

    public static Unit createUnit(int kindID, int[] data, int param) {
        // Kinds -10 and -20 only record their parameter and mark the home or away area; they are
        // never registered, and the method returns null for them. For other kinds, data[0] and
        // data[1] are the position, data[2] the baseDrawLayer, data[4] the starting animation and data[5]
        // the behavior code, while data[3] and data[6] to data[9] differ by kind.
        Unit unit = new Unit();
        // Kinds -10 and -20 record the line direction before the sprite lookup; their lines are
        // built in the switch below.
        if (kindID == -10) {
            doorLineDirection = param;
        }
        if (kindID == -20) {
            payLineDirection = param;
        }
        unit.unitKind = kindID;
        unit.behaviorCode = data[5];
        unit.childA = null;
        unit.lastAction = -1;
        unit.previewX = -1;
        unit.previewY = -1;
        unit.previewAnimation = -1;
        unit.posX = data[0];
        unit.posY = data[1];
        unit.drawLayer = data[2];
        int spriteIndex = getSpriteIndex(kindID, data);
        if (spriteIndex != -1) {
            Sprite sprite = GameCanvas.sprites[spriteIndex];
            unit.animator = new Sprite2(sprite, unit.posX, unit.posY);
            unit.animator.setAnimation(data[4], -1);
        }
        switch (unit.unitKind) {
            case -20: {
                payLineTaken = 0;
                payLinePlaces = new int[5];
                // Line places are computed in tile units from the marker's position.
                computeLinePlaces(false, unit.posX / 8, unit.posY / 8, payLineDirection);
                break;
            }
            case -10: {
                doorLinePlaces = new int[5];
                computeLinePlaces(true, unit.posX / 8, unit.posY / 8, doorLineDirection);
                break;
            }
            case 1:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
                break;
            case 2: {
                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                unit.boxKind = data[3];
                unit.customerPalette = data[7];
                unit.childB = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                unit.childA = new Sprite2(GameCanvas.sprites[38], unit.posX, unit.posY);
                unit.childC = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                unit.animator.setPalette(unit.customerPalette);
                Sprite sprite = unit.animator.getSprite();
                sprite.setPalette(unit.customerPalette);
                // Spawned units start walking in, -22 units walk a passing route, and other kind-2
                // units start seated.
                if (unit.behaviorCode >= 10000) {
                    // The turn limits are the canvas's minTurnsScaled and maxTurnsScaled divided by 50;
                    // 500 gives 10.
                    unit.turnMinimum = GameCanvas.minTurnsScaled / 50;
                    unit.turnLimit = GameCanvas.maxTurnsScaled / 50;
                    unit.turnsTaken = 0;
                    unit.wishRow = -1;
                    unit.forksTaken = -1;
                    unit.remaining = -1;
                    unit.plannedFork = -1;
                    unit.forksForced = false;
                    // onAction runs here before bounds, touchedCell, pathStart, pathGoal and pathFinder
                    // are allocated further down, so only actions that do not reach headFor
                    // can be used at this point.
                    unit.onAction(2);
                } else if (unit.behaviorCode == -22) {
                    unit.onAction(1);
                } else {
                    unit.onAction(3);
                }
                if (GameCanvas.playMode == 1) {
                    // Values below 5 give health 1, values 5 to 9 give 2 and the rest give 3;
                    // outside playMode 1 health is always 3.
                    int rand = GameCanvas.randomRange(0, 100);
                    if (rand < 5) {
                        unit.heartCount = 1;
                    } else if (rand < 10) {
                        unit.heartCount = 2;
                    } else {
                        unit.heartCount = 3;
                    }
                } else {
                    unit.heartCount = 3;
                }
                unit.patienceTime = 45000;
                break;
            }
            case 3: {
                if (data[7] == 0) {
                    // data[7] is one higher than levelCap, so 0 gives -1. canUpgrade is set when
                    // the level is below levelCap.
                    unit.levelCap = -1;
                } else {
                    unit.levelCap = data[7] - 1;
                }
                // The head's level comes from column 36 of the level table and is also kept in
                // workerLevel. The case then falls through so the head node is recorded and put on
                // action 15.
                workerLevel = unit.index = GameCanvas.slotData[GameCanvas.activeSlot][36];
                unit.canUpgrade = unit.index < unit.levelCap;
            }
            // falls through
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                if (unit.unitKind == 3) {
                    workerUnit = unit;
                    unit.onAction(15);
                } else if (unit.unitKind == 12) {
                    payCounter = unit;
                }
                break;
            }
            case 10: {
                unit.childA = new Sprite2(GameCanvas.sprites[38], unit.posX, unit.posY);
                // workerWaypoint keeps data[8] as a signed 16-bit value.
                unit.workerWaypoint = (short) data[8];
            }
            // falls through
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11: {
                if (data[7] == 0) {
                    unit.levelCap = -1;
                } else {
                    unit.levelCap = data[7] - 1;
                }
                unit.slotIndex = data[8];
                if (unit.unitKind == 10) {
                    unit.slotIndex = 0;
                }
                if (unit.unitKind == 5 || unit.unitKind == 6 || unit.unitKind == 7 || unit.unitKind == 8 || unit.unitKind == 9) {
                    unit.childC = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                }
                switch (unit.unitKind) {
                    case 4: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][14 + unit.slotIndex];
                        break;
                    }
                    case 5: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][11 + unit.slotIndex];
                        break;
                    }
                    case 6: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][18 + unit.slotIndex];
                        break;
                    }
                    case 7: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][21 + unit.slotIndex];
                        break;
                    }
                    case 8: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][24 + unit.slotIndex];
                        break;
                    }
                    case 9: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][27 + unit.slotIndex];
                        break;
                    }
                    case 10: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][30];
                        int frame;
                        // The width of the machine frame for the current level sets how far out
                        // the item spots go.
                        if (unit.index < 0) {
                            frame = 1;
                        } else {
                            frame = (unit.index << 1) + 1;
                        }
                        int width = GameCanvas.sprites[115].getFrameWidth(frame);
                        // Four corner points around the unit, the lower pair placed closer and 8 pixels lower
                        for (int corner = 0; corner < 4; corner++) {
                            int offsetY = 0;
                            int offsetX;
                            if (corner > 1) {
                                offsetX = (width >> 1) + 3;
                                offsetY = 8;
                            } else {
                                offsetX = (width >> 1) + 9;
                            }
                            // Even corners go left and odd ones right; corners 2 and 3 sit 6 px
                            // closer and 8 px lower.
                            machineItemPositions[corner << 1] = unit.posX + (corner % 2 == 0 ? -1 : 1) * offsetX;
                            machineItemPositions[(corner << 1) + 1] = unit.posY - 18 + offsetY;
                        }
                        break;
                    }
                    case 11: {
                        unit.index = GameCanvas.slotData[GameCanvas.activeSlot][31];
                        break;
                    }
                }
                unit.canUpgrade = unit.index < unit.levelCap;
                if (unit.unitKind == 4) {
                    unit.animationVariant = data[6];
                }
                unit.animator.setAnimation(animationForLevel(unit, unit.index, unit.animator.getAnimation()), -1);
                unit.forSale = data[9] == 1 && unit.index == -1;
                break;
            }
            case 22: {
                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                unit.boxKind = data[6];
                unit.reservedBy = -1;
                // Box levels are kept per boxKind in helperLevels, so boxKind must lie in 0 to 3.
                helperLevels[unit.boxKind] = unit.index = GameCanvas.slotData[GameCanvas.activeSlot][32 + unit.boxKind];
                if (unit.index == -1) {
                    if (data[7] == 0) {
                        unit.levelCap = -1;
                    } else {
                        unit.levelCap = data[7] - 1;
                    }
                } else {
                    unit.levelCap = data[7] - 1;
                }
                // Only boxes with a level of 0 or above become first, current, thirdHelper or
                // fourthHelper. A negative level leaves the box unassigned on animation 0.
                if (GameCanvas.slotData[GameCanvas.activeSlot][32 + unit.boxKind] < 0) {
                    unit.animator.setAnimation(0, -1);
                } else {
                    switch (unit.boxKind) {
                        case 0: {
                            first = unit;
                            break;
                        }
                        case 1: {
                            current = unit;
                            break;
                        }
                        case 2: {
                            thirdHelper = unit;
                            break;
                        }
                        case 3: {
                            fourthHelper = unit;
                            break;
                        }
                    }
                    unit.animator.setAnimation(1, -1);
                }
                unit.canUpgrade = unit.index < unit.levelCap;
                unit.forSale = data[9] == 1 && unit.index == -1;
                break;
            }
            default: {
                unit.unitKind = -1;
                break;
            }
        }
        // Levels stored in the save data override the level table
        if (GameCanvas.playMode == 1 || GameCanvas.playMode == 0) {
            // In playModes 0 and 1 levels come from the levelData row at stageIndex instead of the
            // save row, and stations with a level also enable their wish rows.
            switch (unit.unitKind) {
                case 3:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 24] - 1;
                    break;
                case 4:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 14 + unit.slotIndex] - 1;
                    break;
                case 5:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 2 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        enableWishRows(0);
                    }
                    break;
                case 6:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 4 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        enableWishRows(1);
                    }
                    break;
                case 7:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 7 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        enableWishRows(2);
                    }
                    break;
                case 8:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 9 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        enableWishRows(3);
                    }
                    break;
                case 9:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 11 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        enableWishRows(4);
                    }
                    break;
                case 10:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 18] - 1;
                    break;
                case 11:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 19] - 1;
                    break;
                case 22:
                    switch (unit.boxKind) {
                        case 0:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 20] - 1;
                            break;
                        case 1:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 21] - 1;
                            break;
                        case 2:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 22] - 1;
                            break;
                        case 3:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 23] - 1;
                            break;
                    }
                    break;
            }
            if (unit.unitKind != 11 && unit.unitKind != 22 && unit.unitKind != 3 && unit.animator != null) {
                int animation = unit.animator.getAnimation();
                int newAnimation = animationForLevel(unit, unit.index, animation);
                unit.animator.setAnimation(newAnimation, -1);
            }
        }
        switch (unit.unitKind) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 24:
                // && binds tighter than ||, so sprite 118 always gets drawLayer -1, while drawLayer 0
                // becomes -1 only outside playMode 1.
                if (unit.drawLayer == 0 && GameCanvas.playMode != 1 || spriteIndex == 118) {
                    unit.drawLayer = -1;
                }
                break;
            case 9:
            case 11:
            case 20:
            case 21:
                unit.drawLayer = 1;
                break;
            case 10:
            case 25:
                unit.drawLayer = 1;
                break;
        }
        if (unit.unitKind == 24 && (spriteIndex == 121 || spriteIndex == 122 || spriteIndex == 130 || spriteIndex == 133
                || spriteIndex == 135 || spriteIndex == 145 || spriteIndex == 140 || spriteIndex == 120)) {
            unit.drawLayer = 1;
        }
        // baseDrawLayer keeps the layer chosen here for restoring after drags.
        unit.baseDrawLayer = unit.drawLayer;
        unit.initialLevel = unit.index;
        unit.loadBounds();
        // Every unit gets path arrays because setPathCell(2) below uses them; only walking kinds
        // get a PathFinder.
        unit.touchedCell = new int[2];
        unit.pathStart = new int[2];
        unit.pathGoal = new int[2];
        if (unit.unitKind != 2 && unit.unitKind != 3 && unit.unitKind != 22) {
            if (unit.unitKind == 11) {
                Sprite sprite = unit.animator.getSprite();
                // Box homes by area: area 0 stacks them rising by i * 10 / 4 (offsets 0, 2, 5 and
                // 7), area 1 runs downward 10 px apart, and areas 2 to 6 run right 10 px apart.
                switch (GameCanvas.selectedArea) {
                    case 0: {
                        int startX = unit.posX - 10;
                        int startY = unit.posY + sprite.getOffsetY(0);
                        for (int i = 0; i < 4; i++) {
                            rackItemHomes[0][i << 1] = startX;
                            rackItemHomes[0][(i << 1) + 1] = startY - i * 10 / 4;
                        }
                        break;
                    }
                    case 1: {
                        int startX = unit.posX - 10;
                        int startY = unit.posY + sprite.getOffsetY(0) + (sprite.getFrameHeight(0) >> 2);
                        for (int i = 0; i < 4; i++) {
                            rackItemHomes[0][i << 1] = startX;
                            rackItemHomes[0][(i << 1) + 1] = startY + i * 10;
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        int startX = unit.posX - 15 - 10;
                        int startY = unit.posY + sprite.getOffsetY(0);
                        for (int i = 0; i < 4; i++) {
                            rackItemHomes[0][i << 1] = startX + i * 10;
                            rackItemHomes[0][(i << 1) + 1] = startY;
                        }
                        break;
                    }
                }
                if (unit.index >= 0) {
                    // There is one marker per level step, and rackItemFrames and rackItemHomes
                    // hold four, so level must not exceed 3 here.
                    rackItemCount = unit.index + 1;
                    for (int i = 0; i < rackItemCount; i++) {
                        spawnFromBox(i);
                        rackItemFrames[i] = 0;
                    }
                    for (int i = 0; i < rackItemHomes[0].length; i++) {
                        rackItemPositions[0][i] = rackItemHomes[0][i];
                    }
                }
            }
        } else {
            unit.pathStart[0] = -1;
            unit.pathStart[1] = -1;
            unit.pathGoal[0] = -1;
            unit.pathGoal[1] = -1;
            unit.pathHeading = 3;
            unit.pathStraightCost = 10;
            unit.pathDiagonalCost = 14;
            unit.pathTurnCost = 5;
            unit.pathDirections = 8;
            unit.pathStepCount = -1;
            unit.pathFinder = new PathFinder();
        }
        // Mark every tile covered by the unit's bounds, shrunk by 8 pixels on each side
        if (unit.unitKind != 18 && unit.unitKind != 17 && unit.unitKind != 1 && unit.unitKind != 19 && unit.unitKind != 20
                && unit.unitKind != 21 && unit.unitKind != 2 && unit.unitKind != 3 && unit.unitKind != 12 && unit.unitKind != 10
                && unit.unitKind != 25 && unit.unitKind != 23 && unit.unitKind != 22) {
            // Example: bounds {-20, -30, 40, 40} at (100, 200) give columns 11 to 14 and rows 22
            // to 25.
            int left = unit.posX + unit.bounds[0] + 8;
            int top = unit.posY + unit.bounds[1] + 8;
            int width = unit.bounds[2] - 16;
            int height = unit.bounds[3] - 16;
            int firstColumn = Math.max(left / 8, 0);
            int firstRow = Math.max(top / 8, 0);
            int lastColumn = Math.min((left + width) / 8, 49);
            int lastRow = Math.min((top + height) / 8, 34);
            for (int column = firstColumn; column <= lastColumn; column++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    unit.touchedCell[0] = column;
                    unit.touchedCell[1] = row;
                    unit.setPathCell(2);
                }
            }
        }
        if (kindID != -10 && kindID != -20) {
            insert(unit, 1);
            return unit;
        }
        return null;
    }

    /**
     * Scans itemCategories as key and value pairs, matching keys against n-201. Returns the value
     * of the last matching pair, or -1 when none matches.
     */
    static int findSoundGroup(int n) {
        int item = -1;
        for (int i = 0; i < GameCanvas.itemCategories.length / 2; ++i) {
            if (n - 201 != GameCanvas.itemCategories[i << 1]) continue;
            item = GameCanvas.itemCategories[(i << 1) + 1];
        }
        return item;
    }
    /**
     * Slot kinds 5 to 9 counted into entries 0 to 4 when updateLevel recounts the level; an
     * enemySpawns entry with the pairing rule needs two slots of its kind.
     */
    static int[] typeCounts = new int[5];
    // Read by the dial mini-game (GameCanvas startMiniGame type 6 and its input): only 0 sets up
    // and accepts the dial.
    int lockState;
    static int itemCount;
    static int[] itemSlots;
}
