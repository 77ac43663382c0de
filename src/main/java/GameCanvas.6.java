import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state is all static. runLoadStep runs one numbered loading, reset or release
 * step per call, and several steps rely on earlier ones having run.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int baseValue;
    static int offsetValue;
    static int depthValue;
    static int extraValue;
    private static Sprite mainSprite;
    private static Sprite2 cursorSprite;
    private static Sprite2 cursor;
    static int levelBonus;
    static boolean optionFlag;
    static boolean[] optionFlags;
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
    static int[][] slotPositionsX;
    static int[][] slotPositionsY;
    public static int posX;
    public static int posY;
    private static boolean visibleFlag;
    private static int[] extraIds;
    private static int[] spareIds;
    private static int[] cachedIds;
    private static int[] reservedIds;
    private static int[] tempIds;
    private static int[] alwaysLoadedIds;
    static int[] spawnTable;
    /**
     * Groups of five ints. Step 23 clears the second and fourth of each group.
     */
    static int[] progressTable;
    private static int gameState;
    private static boolean loadingDone;
    private static boolean requestsRunning;
    private static int requestCount;
    private static int textMode;
    private static int levelObjectCount;
    /**
     * Filled by step 42 and read by step 43. Step 23 resets levelObjectCount to 0.
     */
    private static int[] levelObjectIds;
    private static String textBuffer;
    private static short[] textOffsets;
    private static int[] miscIds;
    private static String[] strings;
    private static String statusText;
    public static int currentLevel2;
    private static byte[][] resourceData;
    public static int[][] bestScores2;
    private static Image backBuffer;
    static Graphics backGraphics;
    static boolean redrawAll;
    private static byte[] byteBuffer;
    static int firstLevelParam;
    static int secondLevelParam;
    static int thirdLevelParam;
    static int fourthLevelParam;
    static int playerCredits;
    static int roundBonus;
    static int roundHits;
    static int roundMisses;
    static int levelActorCount;
    static int roundCombo;
    private static int roundTimer;
    static boolean needsRefresh;
    private static boolean pauseRequested;
    private static int pauseTimer;
    static int roundTicks;
    /**
     * Set to Integer.MAX_VALUE by step 23.
     */
    private static int bestTime;
    static boolean levelStarted;
    static boolean levelFinished;
    private static boolean bossActive;
    private static boolean[] slotFlags;
    private static String[] labels2;
    private static Sprite2 loadingAnim;
    static int nextGameState;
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
    public static boolean inputLocked;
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
    private static int hudHalfWidth;
    private static boolean unlimitedCredits;
    public static boolean extraMode;
    private static int tutorialStep;
    static int chapterIndex;
    static int currentLevel;
    private static Unit cursorActor;
    static boolean levelReady;
    static boolean spritesPending;
    private static int levelTimeLimit;
    private static int levelTimer;
    private static int creditsSpeed;
    private static Image[] icons;
    public static Sprite[] sprites;
    private static Sprite overlaySheet;
    private static Sprite2 overlayAnim;
    private static String pendingText;
    static int selectedItem;
    static int gameMode2;
    private static boolean levelLoaded;
    static int pendingIndex;
    private static boolean introPlayed;
    private static boolean continueGame;
    private static long lastTime;
    static GameCanvas instance;
    private static byte[] recordData;
    private static long startTime;
    private static String langFrench = "FR";
    private static String langItalian = "IT";
    private static String langKorean = "KR";
    private static byte[] decodeBuffer;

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
                // Undoes what steps 34 and 47 set up, then releases the rest of the graphics,
                // texts and sounds.
                overlaySheet = null;
                overlayAnim = null;
                // The graphics are dropped before the image they draw into.
                backGraphics = null;
                backBuffer = null;
                sprites[169] = null;
                markUnusedSlots();
                clearStringTable();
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
                if (gameState == 6) {
                    tutorialStep = 0;
                }
                hasFirstEffect = false;
                hasSecondEffect = false;
                inputLocked = false;
                Unit.boxIndex = 0;
                Unit.finishedFlag = false;
                Unit.initialized = false;
                // Each row is walked to its own length, so the grid rows may differ in size.
                // gridTimers must have the same shape as gridState.
                for (int row = 0; row < Unit.boxPositions.length; row++) {
                    for (int col = 0; col < Unit.boxPositions[row].length; col++) {
                        Unit.boxPositions[row][col] = 0;
                        Unit.routes2[row][col] = 0;
                    }
                }
                pendingIndex = -1;
                savedNameCount = 0;
                needsRefresh = true;
                pauseRequested = false;
                pauseTimer = 0;
                // Starting at Integer.MAX_VALUE means any recorded time is lower.
                bestTime = Integer.MAX_VALUE;
                levelObjectCount = 0;
                redrawAll = true;
                stageIndex = 0;
                leadActor = null;
                secondActor = null;
                thirdActor = null;
                fourthActor = null;
                fifthActor = null;
                heroesReady = false;
                stageStep = 0;
                selectedItem = -1;
                levelTimer = 0;
                roundHits = 0;
                roundMisses = 0;
                roundTicks = 0;
                roundTimer = 0;
                roundBonus = 0;
                roundCombo = 0;
                levelFinished = false;
                Unit.allowAction = true;
                Unit.buildMode = false;
                // progressTable is made of groups of five ints, and only the second and fourth of
                // each group are cleared. For example, a length of 20 gives 4 groups and clears
                // indices 1, 3, 6, 8, 11, 13, 16 and 18.
                for (int entry = 0; entry < progressTable.length / 5; entry++) {
                    progressTable[entry * 5 + 1] = 0;
                    progressTable[entry * 5 + 3] = 0;
                }
                Unit.frameTimer = 0;
                Unit.spawnTimer = 0;
                Unit.hitBoxCount = 0;
                // Fresh arrays are created instead of clearing the old ones. Code still holding an
                // old array keeps its old contents.
                Unit.actorQueue = new int[5];
                Unit.isRunning = true;
                Unit.activeCount = 0;
                Unit.activeNodes = new Unit[3];
                Unit.rowCount = 0;
                Unit.pathCount2 = 0;
                Unit.laneCount = 0;
                Unit.upgradeLevel = 0;
                Unit.cursor = 0;
                Unit.finished = false;
                Unit.alerted = false;
                Unit.clearAll();
                Unit.resetTables();
                Unit.resetBoard();
                Unit.first = null;
                Unit.current = null;
                Unit.headC = null;
                Unit.fourthBox = null;
                bossActive = false;
                levelEnding = false;
                return;
            case 30:
                {
                    String packName;
                    // The pack path is "/" followed by the name given for creditsSpeed. Step 46
                    // loads the same pack with mode 1.
                    loadLocalizedText(packName = new StringBuffer().append("/").append(getLanguageCode(creditsSpeed)).toString(), 0);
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
                gameState = 5;
                gameState = 3;
                return;
            case 38:
                loadResource("/1", 0, 1);
                return;
            case 39:
                currentLevel2 = 0;
                // currentLevel2 is set back to 0 before profiles 0 to 3 are read.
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
                    slotPositionsX = new int[][]{{102, -1, -1, -1, -1}, {73, 131, -1, -1, -1}, {65, 101, 137, -1, -1},
                            {73, 131, 73, 131, -1}, {65, 101, 137, 73, 131}};
                    slotPositionsY = new int[][]{{116, -1, -1, -1, -1}, {116, 116, -1, -1, -1}, {116, 116, 116, -1, -1},
                            {91, 91, 145, 145, -1}, {91, 91, 91, 145, 145}};
                    closeArchive();
                    return;
                }
            case 42:
                {
                    if (gameMode2 == 1) {
                        // Play mode 1 opens pack chapterIndex * 5 + 13, so chapter 2 gives "/23".
                        // Other modes open currentLevel + 9, so stage 3 gives "/12". Step 45 opens
                        // the same pack.
                        openArchive(new StringBuffer().append("/").append(chapterIndex * 5 + 4 + 9).toString());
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
                    if (gameMode2 == 1) {
                        itemTable = Unit.hitCounts;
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
                        if ((matches = gameMode2 == 1 ? chapterIndex == level ? 1 : 0 : currentLevel == level ? 1 : 0) != 0) {
                            itemSprites[matchCount] = ItemTable.itemSprites[itemTable[(entry << 2) + 1]];
                            itemFrames[matchCount] = itemTable[(entry << 2) + 2];
                            matchCount++;
                        }
                    }
                    spritesPending = false;
                    // The item slots start as a new array of ten zeros for each level.
                    Unit.itemCount = 0;
                    Unit.itemSlots = new int[10];
                    // Sprite ids 15 to 159 are checked one by one. Each one ends up either
                    // requested once with its palette mask and flags, or skipped.
                    for (int spriteId = 15; spriteId < 160; spriteId++) {
                        int paletteMask = 1;
                        // Every id starts with flags 24, and the tests below set it to 0 for the
                        // listed ids.
                        int flags = 24;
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
                        if ((gameState == 41 || gameState == 42) && isAltItem != 0) {
                            needed = 0;
                        }
                        // Play mode 2 never loads sprites 23 and 47 through this loop.
                        if (gameMode2 == 2 && (spriteId == 23 || spriteId == 47)) {
                            needed = 0;
                        }
                        if ((gameState == 41 || gameState == 42) && spriteId == 24) {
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
                                if (chapterIndex != chapter || gameState == 41 || gameState == 42) {
                                    continue;
                                }
                                needed = 1;
                            }
                        }
                        // Ids 97 to 103 are never requested by this loop. Step 54 loads the single
                        // one needed, 97 + chapterIndex, straight from pack "/7".
                        if (spriteId < 97 || spriteId > 103) {
                            // Sprite 44 is needed on stages that are multiples of 5, such as 0, 5
                            // and 10, and in states 42 and 44.
                            if (spriteId == 44 && (currentLevel % 5 == 0 || gameState == 42 || gameState == 44)) {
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
                            if (gameState != 41 && gameState != 42) {
                                switch (spriteId) {
                                    case 28:
                                        flags = 0;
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
                                        if (bestScores2[currentLevel2][36] >= 0) {
                                            paletteMask = 1 << bestScores2[currentLevel2][36];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 90:
                                        if (bestScores2[currentLevel2][32] >= 0) {
                                            paletteMask = 1 << bestScores2[currentLevel2][32];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 91:
                                        if (bestScores2[currentLevel2][33] >= 0) {
                                            paletteMask = 1 << bestScores2[currentLevel2][33];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 92:
                                        if (bestScores2[currentLevel2][34] >= 0) {
                                            paletteMask = 1 << bestScores2[currentLevel2][34];
                                            break;
                                        }
                                        paletteMask = 1;
                                        break;
                                    case 93:
                                        if (bestScores2[currentLevel2][35] >= 0) {
                                            paletteMask = 1 << bestScores2[currentLevel2][35];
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
                                    flags = 0;
                                }
                                if (spriteId >= 51 && spriteId <= 70) {
                                    flags = 0;
                                }
                                if (spriteId >= 90 && spriteId <= 93) {
                                    flags = 0;
                                }
                                if (spriteId >= 104 && spriteId <= 119 && spriteId != 118 && spriteId != 119 && spriteId != 105 && spriteId != 106
                                        && spriteId != 104 && spriteId != 114 && spriteId != 107 && spriteId != 108 && spriteId != 112 && spriteId != 109
                                        && spriteId != 110 && spriteId != 111 && spriteId != 117) {
                                    flags = 0;
                                }
                                if (spriteId >= 120 && spriteId <= 158 && spriteId != 120 && spriteId != 121 && spriteId != 122 && spriteId != 129
                                        && spriteId != 130 && spriteId != 131 && spriteId != 152 && spriteId != 153 && spriteId != 124 && spriteId != 127
                                        && spriteId != 136 && spriteId != 137 && spriteId != 155 && spriteId != 133 && spriteId != 138 && spriteId != 140
                                        && spriteId != 141 && spriteId != 142 && spriteId != 156 && spriteId != 144 && spriteId != 145 && spriteId != 157
                                        || spriteId == 22 || spriteId == 23 || spriteId == 25 || spriteId == 26 || spriteId == 32 || spriteId == 34
                                        || spriteId == 35 && gameMode2 == 1 || spriteId == 27 || spriteId == 40 || spriteId == 42 || spriteId == 43
                                        || spriteId == 44 || spriteId == 46 || spriteId == 48 || spriteId == 49 || spriteId == 50 || spriteId == 28) {
                                    flags = 0;
                                }
                                if (spriteId == 23) {
                                    flags = 0;
                                }
                                // Sprites 23 and 47 are not requested in states 43 and 44. Step
                                // 151 requests 23 for those states.
                                if (spriteId != 23 && spriteId != 47 || gameState != 44 && gameState != 43) {
                                    if (gameMode2 != 1 && (spriteId == 108 || spriteId == 109 || spriteId == 110 || spriteId == 111 || spriteId == 107
                                            || spriteId == 112)) {
                                        flags = 0;
                                    }
                                    if (spriteId >= 15 && spriteId <= 21) {
                                        flags = 0;
                                    }
                                    setSlotVisible(spriteId, paletteMask, flags);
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
                    Unit.headC = null;
                    Unit.fourthBox = null;
                    levelTimer = 0;
                    roundHits = 0;
                    roundMisses = 0;
                    roundTicks = 0;
                    roundTimer = 0;
                    roundBonus = 0;
                    // Unlimited credits start at 100000. Otherwise profile field 7 gives the
                    // starting credits.
                    if (unlimitedCredits) {
                        playerCredits = 100000;
                    } else if (bestScores2[currentLevel2][7] != 0) {
                        playerCredits = bestScores2[currentLevel2][7];
                    } else {
                        playerCredits = 0;
                    }
                    roundCombo = 0;
                    levelFinished = false;
                    if (gameMode2 == 1) {
                        openArchive(new StringBuffer().append("/").append(chapterIndex * 5 + 4 + 9).toString());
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
                            if (objectType == 101 && Unit.hitBoxCount < Unit.hitBoxes.length) {
                                // The short casts make values above 32767 negative before the add.
                                // For example, field 6 = 65535 counts as -1. Spawn points take
                                // four ints each: x, y, field 8 and field 9. The continue means no
                                // actor is made for them.
                                Unit.hitBoxes[Unit.hitBoxCount << 2] = (short) fields[2] + (short) fields[6];
                                Unit.hitBoxes[(Unit.hitBoxCount << 2) + 1] = (short) fields[3] + (short) fields[7];
                                Unit.hitBoxes[(Unit.hitBoxCount << 2) + 2] = fields[8];
                                Unit.hitBoxes[(Unit.hitBoxCount << 2) + 3] = fields[9];
                                Unit.hitBoxCount++;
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
                                    Unit.mapRows[Unit.upgradeLevel][0] = x;
                                    Unit.mapRows[Unit.upgradeLevel][1] = y;
                                    Unit.mapRows[Unit.upgradeLevel][2] = fields[1];
                                    Unit.upgradeLevel++;
                                } else if (objectType == 7) {
                                    // Field 14 picks the table. Values 0 to 2 append a row, and
                                    // the third table takes no field 15. Values 3 to 7 each fill a
                                    // single path, so a later record of the same kind overwrites
                                    // an earlier one. Any other value is ignored.
                                    switch (fields[14]) {
                                        case 0:
                                            Unit.chunkTable[Unit.rowCount][0] = fields[8];
                                            Unit.chunkTable[Unit.rowCount][1] = fields[9];
                                            Unit.chunkTable[Unit.rowCount][2] = fields[10];
                                            Unit.chunkTable[Unit.rowCount][3] = fields[11];
                                            Unit.chunkTable[Unit.rowCount][4] = fields[12];
                                            Unit.chunkTable[Unit.rowCount][5] = fields[13];
                                            Unit.chunkTable[Unit.rowCount][6] = fields[1];
                                            Unit.chunkTable[Unit.rowCount][7] = fields[15];
                                            Unit.rowCount++;
                                            break;
                                        case 1:
                                            Unit.mapTiles[Unit.pathCount2][0] = fields[8];
                                            Unit.mapTiles[Unit.pathCount2][1] = fields[9];
                                            Unit.mapTiles[Unit.pathCount2][2] = fields[10];
                                            Unit.mapTiles[Unit.pathCount2][3] = fields[11];
                                            Unit.mapTiles[Unit.pathCount2][4] = fields[12];
                                            Unit.mapTiles[Unit.pathCount2][5] = fields[13];
                                            Unit.mapTiles[Unit.pathCount2][6] = fields[1];
                                            Unit.mapTiles[Unit.pathCount2][7] = fields[15];
                                            Unit.pathCount2++;
                                            break;
                                        case 2:
                                            Unit.lanes[Unit.laneCount][0] = fields[8];
                                            Unit.lanes[Unit.laneCount][1] = fields[9];
                                            Unit.lanes[Unit.laneCount][2] = fields[10];
                                            Unit.lanes[Unit.laneCount][3] = fields[11];
                                            Unit.lanes[Unit.laneCount][4] = fields[12];
                                            Unit.lanes[Unit.laneCount][5] = fields[13];
                                            Unit.lanes[Unit.laneCount][6] = fields[1];
                                            Unit.laneCount++;
                                            break;
                                        case 3:
                                            Unit.mapWidths[0] = fields[8];
                                            Unit.mapWidths[1] = fields[9];
                                            Unit.mapWidths[2] = fields[10];
                                            Unit.mapWidths[3] = fields[11];
                                            Unit.mapWidths[4] = fields[12];
                                            Unit.mapWidths[5] = fields[13];
                                            Unit.mapWidths[6] = fields[1];
                                            break;
                                        case 4:
                                            Unit.mapHeights[0] = fields[8];
                                            Unit.mapHeights[1] = fields[9];
                                            Unit.mapHeights[2] = fields[10];
                                            Unit.mapHeights[3] = fields[11];
                                            Unit.mapHeights[4] = fields[12];
                                            Unit.mapHeights[5] = fields[13];
                                            Unit.mapHeights[6] = fields[1];
                                            break;
                                        case 5:
                                            Unit.mapStarts[0] = fields[8];
                                            Unit.mapStarts[1] = fields[9];
                                            Unit.mapStarts[2] = fields[10];
                                            Unit.mapStarts[3] = fields[11];
                                            Unit.mapStarts[4] = fields[12];
                                            Unit.mapStarts[5] = fields[13];
                                            Unit.mapStarts[6] = fields[1];
                                            break;
                                        case 6:
                                            Unit.mapGoals[0] = fields[8];
                                            Unit.mapGoals[1] = fields[9];
                                            Unit.mapGoals[2] = fields[10];
                                            Unit.mapGoals[3] = fields[11];
                                            Unit.mapGoals[4] = fields[12];
                                            Unit.mapGoals[5] = fields[13];
                                            Unit.mapGoals[6] = fields[1];
                                            break;
                                        case 7:
                                            Unit.editMode[0] = fields[8];
                                            Unit.editMode[1] = fields[9];
                                            Unit.editMode[2] = fields[10];
                                            Unit.editMode[3] = fields[11];
                                            Unit.editMode[4] = fields[12];
                                            Unit.editMode[5] = fields[13];
                                            Unit.editMode[6] = fields[1];
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (objectType == 98) {
                                    // Field 8 is multiplied by 1000, so 90 gives 90000.
                                    levelTimeLimit = fields[8] * 1000;
                                    if (gameMode2 != 1 && gameMode2 != 0) {
                                        int baseTime = levelTimeLimit;
                                        int timeCopy = levelTimeLimit;
                                        levelTimeLimit = baseTime + 0;
                                    }
                                    firstLevelParam = fields[9];
                                    secondLevelParam = fields[10];
                                    thirdLevelParam = fields[11];
                                    fourthLevelParam = fields[12];
                                    levelActorCount = fields[13];
                                    if (gameMode2 != 1 && gameMode2 != 0) {
                                        // Outside play modes 0 and 1 the size is four ints per
                                        // level actor, so 12 actors give 48. Modes 0 and 1 always
                                        // get 400.
                                        Unit.highScores = new int[levelActorCount << 1 << 1];
                                    } else {
                                        Unit.highScores = new int[400];
                                    }
                                    if (chapterIndex == 5) {
                                        // Only chapter 5 gets a new enemies array sized to
                                        // levelActorCount. Other chapters keep whatever
                                        // Actor.enemies already holds.
                                        Unit.pool = new Unit[levelActorCount];
                                    }
                                    if (gameMode2 != 1 && gameMode2 != 0) {
                                        for (int hero = 0; hero < 5; hero++) {
                                            // Profile fields 37 to 41 give the starting levels of
                                            // heroes 0 to 4.
                                            Unit.counters[hero] = bestScores2[currentLevel2][hero + 37];
                                            int setting;
                                            // A field value of 0xffff (65535) means no setting for
                                            // this hero, and the profile level stands.
                                            if (((setting = fields[hero + 14]) ^ 0xffff) != 0) {
                                                // Setting 3 locks a hero whose level is 2 or lower
                                                // and raises a negative level to 0. Setting 0 raises
                                                // a negative level to 0 and leaves other levels
                                                // alone.
                                                if (setting == 3 && Unit.counters[hero] <= 2) {
                                                    Unit.done2[hero] = true;
                                                    Unit.counters[hero] = Unit.counters[hero] <= 0 ? 0 : Unit.counters[hero];
                                                } else if (setting == 0 && Unit.counters[hero] < 0) {
                                                    Unit.counters[hero] = setting;
                                                }
                                            }
                                        }
                                        // The hero order is built only after the levels and locks
                                        // above are final.
                                        Unit.routes = Unit.collectActiveSlots(true);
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
                                    Unit.enemyX = fields[9];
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
                                    if (gameMode2 != 1) {
                                        Unit.flagRows(4);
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
                                    if (gameMode2 != 1) {
                                        Unit.flagRows(0);
                                    }
                                    break;
                                case 86:
                                    actorType = 7;
                                    if (gameMode2 != 1) {
                                        Unit.flagRows(2);
                                    }
                                    break;
                                case 87:
                                    actorType = 6;
                                    if (gameMode2 != 1) {
                                        Unit.flagRows(1);
                                    }
                                    break;
                                case 88:
                                    actorType = 8;
                                    if (gameMode2 != 1) {
                                        Unit.flagRows(3);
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
                                    Unit.activeNodes2[fields[9]] = actor;
                                    if (fields[6] == 9) {
                                        Unit.activeNodes2[fields[9]].rank = fields[10];
                                    } else {
                                        Unit.activeNodes2[fields[9]].rank = fields[6] % 3;
                                    }
                                }
                                addItem(actorType, actor);
                            }
                        }
                        // finishLevel runs only when level data was found, and only after every
                        // record has been turned into actors.
                        sortItemsByY();
                    }
                    closeArchive();
                    // Play modes 0 to 2 always start the music. Any other mode starts it only on
                    // stage 0 before the intro has played.
                    if (gameMode2 == 0 || gameMode2 == 1 || !introPlayed && currentLevel == 0 || gameMode2 == 2) {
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
                    loadLocalizedText(packName = new StringBuffer().append("/").append(getLanguageCode(creditsSpeed)).toString(), 1);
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
                // needed here. A first frame 40 wide gives hudHalfWidth 20. Step 20 drops it.
                hudHalfWidth = sprites[169].getFrameWidth(0) >> 1;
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
                setSlotVisible(15 + chapterIndex, 1, 0);
                return;
            case 50:
                markUnusedSlots();
                // Yields after freeing, giving other threads a turn before the next step.
                Thread.yield();
                return;
            case 51:
                {
                    int[] itemTable = spawnTable;
                    if (gameMode2 == 1) {
                        itemTable = Unit.hitCounts;
                    }
                    int[] itemSprites = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int[] itemFrames = {-1, -1, -1, -1, -1, -1, -1, -1};
                    int entryCount = itemTable.length / 4;
                    int matchCount = 0;
                    for (int entry = 0; entry < entryCount; entry++) {
                        int level = itemTable[entry << 2];
                        int matches;
                        if ((matches = gameMode2 == 1 ? chapterIndex == level ? 1 : 0 : currentLevel == level ? 1 : 0) != 0) {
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
                            int flags = 0;
                            if (spriteId == 37 || spriteId == 39 || spriteId == 38 || spriteId == 35 && gameMode2 != 1) {
                                flags = 24;
                            }
                            setSlotVisible(spriteId, paletteMask, flags);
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
                for (int index = 0; index < Updatable.heroSpriteIds.length; index++) {
                    int spriteId;
                    // Negative ids mark empty entries and are skipped.
                    if ((spriteId = Updatable.heroSpriteIds[index]) >= 0) {
                        int flags = 0;
                        setSlotVisible(spriteId, 1, 0);
                    }
                }
                for (int index = 0; index < Updatable.extraSpriteIds.length; index++) {
                    int spriteId;
                    if ((spriteId = Updatable.extraSpriteIds[index]) >= 0) {
                        int flags = 0;
                        setSlotVisible(spriteId, 1, 0);
                    }
                }
                // Sprite 50 is requested with flags 24, unlike the hero and extra sprites above.
                setSlotVisible(50, 1, 24);
                return;
            case 54:
                if (gameState == 43 || gameState == 44) {
                    openArchive("/2");
                    sprites[165] = createSprite(4, 1, false, false);
                    sprites[166] = createSprite(5, 1, false, false);
                    // The palette is applied to sprite 165 only, not to 166.
                    short[] palette = (short[]) readObject(3);
                    sprites[165].setColors(palette);
                    closeArchive();
                    openArchive("/7");
                    // The pack entry index equals the sprite slot, 97 + chapterIndex. For example,
                    // chapter 2 uses entry and slot 99.
                    sprites[97 + chapterIndex] = createSprite(97 + chapterIndex, 1, false, false);
                    closeArchive();
                }
                if (!continueGame) {
                    levelBonus = 0;
                } else {
                    // A continued game restores the saved bonus, and a new game starts at 0.
                    levelBonus = savedLevelBonus();
                }
                Unit.focusUnit = null;
                return;
            case 140:
                if (!requestsRunning) {
                    requestsRunning = true;
                    requestCount = countActiveSlots();
                    new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                }
                // The first call of a batch records the request count. requestsRunning keeps the
                // result of each processing call, and once it is false the next call starts a new
                // batch. Callers repeat this step until then.
                requestsRunning = hasPendingFlags();
                return;
            case 141:
                if (!requestsRunning) {
                    requestsRunning = true;
                    requestCount = countActiveTracks();
                    new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
                }
                // Same batching as step 140, applied to sound requests.
                requestsRunning = hasPlayableTrack();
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
                    if (labels2[slot].length() > 0) {
                        savedNameCount++;
                    }
                }
                if (savedNameCount > 0) {
                    // savedNameCount is reset only by step 23, so running this step again without
                    // that reset adds to the earlier count. Profile field 375 of profile 0 stores
                    // the total.
                    bestScores2[0][375] = savedNameCount;
                    saveSlot(0);
                    if (currentLevel2 > 0) {
                        // Profiles 1 up to the current currentLevel2 are saved as well as profile
                        // 0.
                        for (int profile = 1; profile <= currentLevel2; profile++) {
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
                if (!slotExists(currentLevel2)) {
                    initTileTable(currentLevel2);
                }
                loadSlot(currentLevel2);
                // The loaded profile is written back only when a current name is set.
                if (statusText.length() > 0) {
                    saveSlot(currentLevel2);
                    return;
                }
                break;
            case 146:
                for (int hero = 0; hero < 3; hero++) {
                    // Palettes 0 to 2 of sprite 51 are remapped for every hero except the active
                    // one.
                    if (hero != Unit.scrollX2) {
                        sprites[51].freeImage(hero, -1);
                    }
                }
                for (int slot = 0; slot < 4; slot++) {
                    if (sprites[slot + 90] != null) {
                        if (Unit.boardCells[slot] >= 0) {
                            // A palette of 0 or 1 remaps the other one, so a palette of 0 remaps
                            // 1. A negative value remaps both.
                            sprites[slot + 90].freeImage(1 - Unit.boardCells[slot], -1);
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
                        if (actor.kind2 == 4 && (animation = actor.animator.getAnimation()) % 3 != 0) {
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
                        if (actor.kind2 == 4) {
                            // The animation is chosen again from the actor's direction and current
                            // animation, after step 148 has rounded it.
                            actor.animator.setAnimation(Unit.scaleByType(actor, actor.index, actor.animator.getAnimation()), -1);
                        }
                    }
                }
                break;
            case 150:
                if (nextGameState != 41 && nextGameState != 42) {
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
                if (nextGameState == 41 || nextGameState == 42) {
                    setSlotVisible(29, 1, 24);
                    setSlotVisible(14, 1, 0);
                }
                if (currentLevel % 5 != 0) {
                    setSlotVisible(44, 1, 0);
                }
                if (nextGameState != 43 && nextGameState != 44) {
                    break;
                }
                setSlotVisible(23, 1, 24);
                return;
            case 152:
                if (nextGameState != 41 && nextGameState != 42) {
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
                if (nextGameState != 41 && nextGameState != 42 && sprites[23] != null) {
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
                if ((nextGameState == 41 || nextGameState == 42) && sprites[14] != null) {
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
                if (nextGameState != 43 && nextGameState != 44 || sprites[23] == null) {
                    break;
                }
                sprites[23].release();
                sprites[23] = null;
                return;
            case 156:
                loadStageArt(0);
                return;
            case 157:
                {
                    int artIndex;
                    if (gameState != 41 && gameState != 42) {
                        artIndex = stageArtIndex(chapterIndex);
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
        return bestScores2[currentLevel2][7];
    }

    // Art sets of steps 156 and 157 (0 the map, 1 the shop, 2 a stage): the sprites that those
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
}
