final class Unit {
    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean moving;
    private boolean active3;
    private boolean carrying = false;
    static Unit headNode;
    static Unit first;
    static Unit current;
    static Unit headC;
    static Unit fourthBox;
    private Unit owner;
    static Unit freeNode;
    static Unit[] pool;
    static int frameTimer;
    static boolean initialized;
    Unit next;
    boolean active2;
    boolean isHidden;
    private static boolean finished;
    private boolean attacking;
    private boolean armed;
    static int[] counters = new int[5];
    static boolean[] done2 = new boolean[5];
    static int[][] routes;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    static int difficulty2;
    private static int comboCount = 0;
    /**
     * Each row is [x, y, frame].
     */
    private static int[][] hotspots = new int[8][3];
    public static boolean hotspotsInit;
    static int freezeCount = 0;
    static int[] itemCounts = new int[8];
    static boolean finishedFlag;
    private Unit nextNode;
    static int boxIndex = 0;
    /**
     * Four boxes as (x, y) pairs. routes2 holds their current positions and is reset from these.
     */
    static int[][] boxPositions = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[][] routes2 = new int[][]{{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] boxUsed = new int[4];
    public static boolean[] coinFlags;
    int index;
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
    private int[] pathX;
    private int cycleState;
    private int boardH;
    int rank;
    static int queueSize;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int slotIndex;
    int behaviorCode;
    Sprite2 animator;
    private Sprite2 childA;
    int lastX;
    int lastY;
    private static int[] activeKeys;
    static int attackMode;
    private static int[][] costTable;
    private int[] frameIndices;

    static void loadSlotStates() {
        for (int i = 0; i < 5; ++i) {
            // Columns 37 to 41 of the level row hold the five slot counters.
            if (GameCanvas.bestScores2[GameCanvas.currentLevel2][i + 37] != -1) {
                Unit.counters[i] = GameCanvas.bestScores2[GameCanvas.currentLevel2][i + 37];
                continue;
            }
            Unit.counters[i] = -1;
        }
    }

    static int[][] collectActiveSlots(boolean nonEmpty) {
        int n = 0;
        // With nonEmpty, counters of 0 or more qualify; otherwise only counters of 1 or more.
        // Counters {-1,0,2,-1,5} give {{1,0},{2,2},{4,5}} with nonEmpty and {{2,2},{4,5}} without.
        // Returns null, not an empty array, when nothing qualifies.
        int threshold = (nonEmpty ? -1 : 0);
        for (int i = 0; i < 5; ++i) {
            if (counters[i] <= threshold) continue;
            ++n;
        }
        if (n == 0) {
            return null;
        }
        int[][] out = new int[n][2];
        int j = 0;
        for (int i = 0; i < 5; ++i) {
            if (counters[i] <= threshold) continue;
            out[j][0] = i;
            out[j][1] = counters[i];
            ++j;
        }
        return out;
    }

    private static void initGauge(int anchor, int base) {
        int b;
        boundsLeft = 0;
        int d = 110 - anchor;
        int dist = (d > 0 ? d : -d) - 200;
        if (dist < 0) {
            dist = 0;
        }
        // dist is how far past 200 the anchor lies from 110, and every 3 units of it lower the
        // height by 1. With anchor 410 and base 40, dist is 100 and b is 40 + 10 - 33 = 17. A b of
        // 30 or more is replaced by cameraY + 50.
        boundsTop = comboCount = (b = base + 10 - 100 * dist / 300) < 30 ? b : GameCanvas.scrollY + 30 + 20;
        boundsRight = 0;
        difficulty2 = -1;
    }

    /**
     * Called once per frame. Rising opens the width to 24 in steps of 8 and the height toward
     * comboCount in steps of 25. Falling closes the width and keeps the height at least half of
     * comboCount.
     */
    private static void updateGauge(boolean rising) {
        if (rising) {
            boundsLeft = Math.min(boundsLeft + 8, 24);
            boundsTop = Math.min(boundsTop + 25, comboCount);
        } else {
            boundsLeft = Math.max(boundsLeft - 8, 0);
            boundsTop = Math.max(boundsTop - 25, comboCount >> 1);
            // Closing with a slot picked resets that slot's counter to -1 on every falling call.
            if (difficulty2 != -1) {
                counters[difficulty2] = -1;
            }
        }
    }

    private static boolean drawSlotIcons(int cx, int baseY, int[][] icons) {
        if (icons == null) {
            return false;
        }
        boolean handled = false;
        int nIcons = icons.length;
        // In state 44 only slot 3's icon is drawn, so the row is sized for one icon. Skipped icons
        // do not advance x.
        if (GameCanvas.screenId == 44 || GameCanvas.gameMode4 == 44) {
            nIcons = 1;
        }
        // Centres the row on cx. Each icon takes boundsLeft + 2, plus a 2 margin, so 3 fully open
        // icons are 3 * 26 + 2 = 80 wide and start at cx - 40.
        int startX = cx - ((nIcons * (boundsLeft + 2) + 2) >> 1);
        int x = startX - GameCanvas.scrollX + 2 + (boundsLeft >> 1);
        GameCanvas.homeX = x + GameCanvas.scrollX;
        // This works out to baseY - 50. The two cameraY terms cancel, so cameraX2 does not follow
        // the camera.
        GameCanvas.fireCount = baseY - 30 + GameCanvas.scrollY + (-20 - GameCanvas.scrollY);
        for (int i = 0; i < icons.length; ++i) {
            if (GameCanvas.screenId == 44 || GameCanvas.gameMode4 == 44) {
                if (icons[i][0] != 3) continue;
            }
            int idx = icons[i][0] * 6 + icons[i][1];
            // icons only react to taps once the gauge is fully open
            if (boundsTop == comboCount && boundsLeft == 24) {
                int[] hit = new int[]{x - 12, baseY - boundsTop - 12, 24, 24};
                if (GameCanvas.wasPressedIn(hit[0], hit[1], hit[2], hit[3])) {
                    if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
                        if (counters[icons[i][0]] == 0 || counters[icons[i][0]] == 3 || counters[icons[i][0]] == 2 && done2[icons[i][0]]) {
                            Unit.beginSelection(null, true, icons[i][0]);
                        }
                    } else if (GameCanvas.mode > 0) {
                        --idx;
                        difficulty2 = icons[i][0];
                        // Reads frameDelays[slot * 2 + counter / 2 - 1] and scales it to
                        // milliseconds. Slot 1 at counter 4 reads index 3.
                        boundsRight = GameCanvas.frameDelays[(difficulty2 << 1) + ((icons[i][1] >> 1) - 1)] * 1000;
                    }
                    // handled is set on any tap in the hit box, even if nothing was started.
                    handled = true;
                }
            }
            GameCanvas.sprites[29].drawFrame(GameCanvas.screenGraphics, idx, x, baseY - boundsTop, 0);
            x += boundsLeft + 2;
        }
        return handled;
    }

    /**
     * Flags each routes row in keyDownFlags and returns how many rows are still choosable. routes
     * must be non-null here, since collectActiveSlots returns null when no slot qualifies.
     */
    static int countBlockedSlots() {
        int skipped = 0;
        for (int i = 0; i < routes.length; ++i) {
            // The want test only changes the outcome for slot 4. A counter of 5 already fails the
            // choosable test, but slot 4 at 2 is flagged even when done2 would allow it.
            int want = (routes[i][0] == 4 ? 2 : 5);
            // notAvail is 0 when the slot cannot be chosen now: its counter is not 0 or 3, and not
            // 2 with done2 set.
            int notAvail = counters[routes[i][0]] != 0 && counters[routes[i][0]] != 3 && (counters[routes[i][0]] != 2 || !done2[routes[i][0]]) ? 0 : 1;
            GameCanvas.flags[i] = counters[routes[i][0]] == want || notAvail == 0;
            if (!GameCanvas.flags[i]) continue;
            ++skipped;
        }
        return routes.length - skipped;
    }

    private static void initHotspot(int i) {
        // The frame is difficulty2 * 4 plus a random variant. Rows 4 to 7 are shifted right by 120
        // to 180, and each row sits 60 to 120 further on.
        hotspots[i][2] = (difficulty2 << 2) + GameCanvas.randomRange(0, 3);
        if (i <= 3) {
            hotspots[i][0] = GameCanvas.randomRange(0, 60) + GameCanvas.randomRange(60, 120) * i;
        } else {
            hotspots[i][0] = GameCanvas.randomRange(120, 180) + GameCanvas.randomRange(60, 120) * (i - 4);
        }
        // Difficulty 0 starts rows at -30 or 40 so they can fall; the others start at 90 or 120 so
        // they can rise.
        if (i > 3) {
            if (difficulty2 == 0) {
                hotspots[i][1] = 40;
            } else {
                hotspots[i][1] = 120;
            }
        } else if (difficulty2 == 0) {
            hotspots[i][1] = -30;
        } else {
            hotspots[i][1] = 90;
        }
    }

    private static void drawHotspotMenu() {
        if (!hotspotsInit) {
            for (int k = 0; k < 8; ++k) {
                Unit.initHotspot(k);
            }
            hotspotsInit = true;
        }
        GameCanvas.enableFlagAndInit(11, true);
        GameCanvas.setEffectParam(11, 2, 128);
        GameCanvas.setEffectParam(11, 1, 100);
        int downSpeed = 100;
        switch (difficulty2) {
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
            GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, hotspots[i][2], hotspots[i][0], hotspots[i][1], 0);
            if (!GameCanvas.suspended && !GameCanvas.debugMode) {
                if (i == 1 || i == 7) {
                    // Each row has its own speed, and integer division truncates toward zero.
                    // downSpeed 30 moves row 5 by 3 and row 0 by 1 (from 1.8); -40 moves row 0 by
                    // -2.
                    hotspots[i][1] = hotspots[i][1] + downSpeed * 8 / 100;
                } else if (i == 5 || i == 6) {
                    hotspots[i][1] = hotspots[i][1] + downSpeed * 12 / 100;
                } else if (i == 2 || i == 4) {
                    hotspots[i][1] = hotspots[i][1] + downSpeed * 10 / 100;
                } else {
                    hotspots[i][1] = hotspots[i][1] + downSpeed * 6 / 100;
                }
                // Difficulty 0 drifts down and respawns past 120. The others drift up and respawn
                // once y is under 40, matching the start heights from initHotspot.
                if (difficulty2 == 0) {
                    if (hotspots[i][1] > 120) {
                        Unit.initHotspot(i);
                    }
                    continue;
                }
                if (hotspots[i][1] >= 40) continue;
                Unit.initHotspot(i);
                continue;
            }
        }
        GameCanvas.disableFlag(11);
    }

    static boolean drawScaledSprite(Sprite sprite, int img, int x, int y, int startFrame, int current, int total) {
        boolean done = false;
        int frames = sprite.getAnimationLength(img);
        // Maps progress current/total onto the frame count, so 45 of 100 on a 10-frame image gives
        // frame 4. From the last frame on it clamps and reports done. total must not be 0.
        if ((current = current * frames / total) >= frames - 1) {
            current = frames - 1;
            done = true;
        }
        // These states always show frame 0, but done still follows progress.
        if (GameCanvas.screenId == 10 || GameCanvas.screenId == 11 || GameCanvas.mode >= 8) {
            current = 0;
        }
        sprite.drawAnimFrame(GameCanvas.screenGraphics, img, current, x, y, 0);
        return done;
    }

    /**
     * attackMode runs 0, 1, 2, then back to 0. It waits for freezeCount to reach 0, plays
     * animation 8 on childA, spawns, then waits until freezeCount is 0 again.
     */
    private void updateSequence() {
        if (Unit.attackMode == 0) {
            if (Unit.freezeCount <= 0) {
                GameCanvas.playSound(0, 50, false);
                Unit.attackMode = 1;
                this.childA.setAnimation(8, 1);
                this.childA.setPosition(this.posX, this.posY - 40);
            }
        } else if (Unit.attackMode == 1) {
            if (this.childA.isFinished()) {
                freezeCount = index + 1;
                for (int i = 0; i < freezeCount; ++i) {
                    // Spawns index + 1 units of kind 23 at the (x, y) pairs in itemCounts, with
                    // codes from 1000 up. itemCounts holds 4 pairs, so index must stay at 3 or
                    // less.
                    Unit u = Unit.createUnit(23, new int[]{itemCounts[i << 1], itemCounts[(i << 1) + 1], 2, 0, -1, i + 1000, 0, 0, 0, 0}, -1);
                    Sprite spr = GameCanvas.sprites[31];
                    u.animator = new Sprite2(spr, itemCounts[i << 1], itemCounts[(i << 1) + 1]);
                    u.animator.setAnimation(0, -1);
                }
                Unit.attackMode = 2;
                GameCanvas.stopSound(0);
                if (fourthBox != null && fourthBox.frameIndices != null) {
                    fourthBox.applyPosition(fourthBox.frameIndices);
                }
                GameCanvas.playSoundEffect(27);
            }
        } else if (Unit.attackMode == 2 && freezeCount <= 0) {
            attackMode = 0;
            finishedFlag = false;
        }
    }

    private static Unit spawnFromBox(int boxId) {
        // behaviorCode is boxId + 800 so drawTarget and releaseTarget can recover the box.
        // boxPositions holds 4 (x, y) pairs, so boxId is 0 to 3.
        return Unit.createUnit(25, new int[]{boxPositions[0][boxId << 1], boxPositions[0][(boxId << 1) + 1], 2, 0, -1, boxId + 800, 0, 0, 0, 0}, -1);
    }

    private void drawTarget() {
        if (this.nextNode != null) {
            // Shift binds looser than minus, so this reads ((behaviorCode - 800) << 1). Box 2
            // (code 802) uses routes2[0][4] and [5].
            GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 2, routes2[0][this.nextNode.behaviorCode - 800 << 1] - GameCanvas.scrollX, routes2[0][(this.nextNode.behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
        }
    }

    private void drawTargetAt(int x, int y) {
        if (this.nextNode != null) {
            GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 2, x - GameCanvas.scrollX - 9, y - GameCanvas.scrollY - 29, 0);
        }
    }

    private void releaseTarget() {
        if (this.nextNode != null) {
            // Sends the box back to its home in boxPositions, keeping routes2, posX/posY and
            // lastX/lastY in step. It then frees the box and unlinks both sides.
            routes2[0][this.nextNode.behaviorCode - 800 << 1] = this.nextNode.posX = this.nextNode.lastX = boxPositions[0][this.nextNode.behaviorCode - 800 << 1];
            routes2[0][(this.nextNode.behaviorCode - 800 << 1) + 1] = this.nextNode.posY = this.nextNode.lastY = boxPositions[0][(this.nextNode.behaviorCode - 800 << 1) + 1];
            boxUsed[this.nextNode.behaviorCode - 800] = 0;
            this.nextNode.next = null;
            this.nextNode = null;
        }
    }

    /**
     * Maps a level step to an animation index per kind. Kind 4 gives 3 * step + rank for steps 0
     * to 2, and ignores rank in state 41; step 2 with rank 1 gives 7. Kinds 5 to 9 use the step
     * itself, and kind 10 doubles steps 1 to 3. Anything else returns base.
     */
    static int scaleByType(Unit u, int step, int base) {
        int result = base;
        switch (u.kind2) {
            case 4: {
                switch (step) {
                    case 0: {
                        result = step + (GameCanvas.screenId == 41 ? 0 : u.rank);
                        break;
                    }
                    case 1: 
                    case 2: {
                        result = step * 3 + (GameCanvas.screenId == 41 ? 0 : u.rank);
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
                switch (step) {
                    case 0: 
                    case 1: 
                    case 2: {
                        result = step;
                    }
                }
                break;
            }
            case 10: {
                switch (step) {
                    case 0: {
                        result = step;
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: {
                        result = step << 1;
                    }
                }
                break;
            }
        }
        return result;
    }

    private static void beginSelection(Unit focus, boolean sessionStart, int slot) {
        Unit.disabled = true;
        Unit.focusUnit = focus;
        Unit.selectSlot = -1;
        if (sessionStart) {
            Unit.selectSlot = slot;
        }
        // The cursor starts at 190. confirmSelection cancels on fire at 190 and commits on fire
        // release at 104. Clearing key states keeps the opening tap from counting.
        GameCanvas.cursorX3 = 190;
        GameCanvas.cursorY3 = 192 + GameCanvas.scrollY;
        GameCanvas.clearKeyStates();
    }

    static void confirmSelection(Unit selected) {
        int millis3 = 0;
        if (selected != null) {
            millis3 = Unit.damageOf(selected);
        } else {
            int t = -1;
            // Without a unit, the slot's counter must be 0, 2 or 3 so t picks column 0 or 1 of
            // costTable.
            if (Unit.counters[Unit.selectSlot] == 0) {
                t = 0;
            }
            if (Unit.counters[Unit.selectSlot] == 3 || Unit.counters[Unit.selectSlot] == 2) {
                t = 1;
            }
            millis3 = costTable[Unit.selectSlot][t];
        }
        if (GameCanvas.isKeyPressedOnce(GameCanvas.keyFire) && GameCanvas.cursorX3 == 190 && GameCanvas.screenId != 42) {
            Unit.disabled = false;
            Unit.focusUnit = null;
            Unit.selectSlot = -1;
            Unit.label = null;
            Unit.infoGlyphs = null;
            GameCanvas.playSoundEffect(21);
            confirmFlags[1] = false;
            GameCanvas.clearKeyStates();
        }
        if (GameCanvas.isKeyReleasedRecently(GameCanvas.keyFire) && GameCanvas.cursorX3 == 104) {
            GameCanvas.playSoundEffect(25);
            GameCanvas.ballX -= millis3;
            ++GameCanvas.ballX;
            if (selected != null) {
                if (selected.moving) {
                    selected.moving = false;
                }
                if (selected.kind2 != 11) {
                    if (selected.kind2 == 22) {
                        selected.animator.setAnimation(1, -1);
                    } else {
                        int oldMax = selected.animator.getAnimation();
                        // The animation is scaled for index + 1, the level being reached. Kind 22
                        // always uses animation 1, and kind 11 keeps its current one.
                        int newMax = Unit.scaleByType(selected, selected.index + 1, oldMax);
                        selected.animator.setAnimation(newMax, -1);
                    }
                }
                ++selected.index;
                selected.autoSend = selected.index < selected.lastQueued;
                Unit.disabled = false;
                Unit.focusUnit = null;
                if (selected.kind2 == 11) {
                    // boxIndex is one past the new level, so the spawned box is the one numbered
                    // by the new index. All route positions then return home.
                    boxIndex = selected.index + 1;
                    Unit.spawnFromBox(boxIndex - 1);
                    boxUsed[boxIndex - 1] = 0;
                    for (int j = 0; j < boxPositions[0].length; ++j) {
                        routes2[0][j] = boxPositions[0][j];
                    }
                }
                // Level row layout: 11 to 13 kind 5, 14 to 17 kind 4, 18 to 20 kind 6, 21 to 23
                // kind 7, 24 to 26 kind 8, 27 to 29 kind 9, 30 kind 10, 31 kind 11, 32 to 35 kind
                // 22 boxes, 36 kind 3. A slotIndex outside its span overwrites the next kind's
                // column.
                switch (selected.kind2) {
                    case 3: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][36] = scrollX2 = selected.index;
                        break;
                    }
                    case 4: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][14 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 5: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][11 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 6: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][18 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 7: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][21 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 8: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][24 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 9: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][27 + selected.slotIndex] = selected.index;
                        break;
                    }
                    case 10: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][30] = selected.index;
                        break;
                    }
                    case 11: {
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][31] = selected.index;
                        break;
                    }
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
                                headC = selected;
                                break;
                            }
                            case 3: {
                                fourthBox = selected;
                            }
                        }
                        boardCells[selected.boxKind] = selected.index;
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][32 + selected.boxKind] = selected.index;
                    }
                }
            } else {
                // Slot counters step 0 to 2, and 2 or 3 to 5. routes is rebuilt so the new state
                // shows at once.
                if (counters[selectSlot] == 0) {
                    counters[selectSlot] = 2;
                } else if (counters[selectSlot] == 3 || counters[selectSlot] == 2) {
                    counters[selectSlot] = 5;
                }
                Unit.routes = Unit.collectActiveSlots(true);
                GameCanvas.bestScores2[GameCanvas.currentLevel2][37 + selectSlot] = counters[selectSlot];
                Unit.disabled = false;
                Unit.focusUnit = null;
            }
            GameCanvas.bestScores2[GameCanvas.currentLevel2][381] = GameCanvas.ballX;
            blockedTiles[1] = false;
            GameCanvas.frameCounter = GameCanvas.countAvailable();
            if (selected != null) {
                if (!selected.autoSend || GameCanvas.frameCounter == 0) {
                    GameCanvas.bulletCount = -1;
                }
            } else {
                try {
                    // routes is indexed by selectSlot here. Any exception, such as routes being
                    // null or too short, also sets mapWidth to -1.
                    int notAvail = counters[Unit.routes[Unit.selectSlot][0]] != 0 && counters[Unit.routes[Unit.selectSlot][0]] != 3 && (counters[Unit.routes[Unit.selectSlot][0]] != 2 || !done2[Unit.routes[Unit.selectSlot][0]]) ? 0 : 1;
                    if (notAvail == 0 || GameCanvas.frameCounter == 0) {
                        GameCanvas.bulletCount = -1;
                    }
                }
                catch (Exception e) {
                    GameCanvas.bulletCount = -1;
                }
            }
            GameCanvas.clearKeyStates();
            GameCanvas.bestScores2[GameCanvas.currentLevel2][7] = GameCanvas.ballX;
            // Every level row write, including column 7, must come before saveRecord.
            GameCanvas.saveSlot(GameCanvas.currentLevel2);
        }
        // Both flags are cleared on every call, whether or not anything was pressed.
        blockedTiles[0] = false;
        confirmFlags[0] = false;
    }

    static void drawSelectionInfo(Unit selected) {
        int millis3 = 0;
        if (selected != null) {
            millis3 = Unit.damageOf(selected);
        } else {
            int t = -1;
            if (Unit.counters[Unit.selectSlot] == 0) {
                t = 0;
            }
            if (Unit.counters[Unit.selectSlot] == 3 || Unit.counters[Unit.selectSlot] == 2) {
                t = 1;
            }
            millis3 = costTable[Unit.selectSlot][t];
        }
        GameCanvas.sprites[26].drawFrame(GameCanvas.screenGraphics, 2, 160, 120, 0);
        label = GameCanvas.getText(143);
        infoGlyphs = GameCanvas.sprites[165].wrapText(label, 140, 999999);
        int yy = 120 + 14 + GameCanvas.sprites[165].getTextHeight(infoGlyphs[0]) + 10;
        GameCanvas.sprites[165].drawWrapped(GameCanvas.screenGraphics, label, infoGlyphs, 148, 134, 0, 9999, 17);
        GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(millis3), 148, yy, 17);
    }

    private void autoAdvance() {
        // Jumps only when index is non-negative, count is ahead of it and next is empty. index
        // then equals count, and the animation is rescaled for that level.
        if (this.index >= 0 && this.count > this.index && this.next == null) {
            this.index = this.count;
            int oldMax = this.animator.getAnimation();
            int newMax = Unit.scaleByType(this, this.index, oldMax);
            this.animator.setAnimation(newMax, -1);
            GameCanvas.firstFrame = true;
        }
    }

    private void loadFrameData() {
        Sprite s;
        this.bounds = null;
        this.bounds = new short[4];
        if (this.animator != null && (s = this.animator.getSprite()) != null) {
            int[] r = new int[4];
            s.getFrameRect(0, 0, r, 0);
            if (this.kind2 == 21) {
                for (int j = 0; j < 4; ++j) {
                    this.bounds[j] = (short)r[j];
                }
                // Kind 21 keeps frame 0's rectangle and registers itself in pool while there is
                // room. frameTimer is the next free pool index.
                if (pool.length > frameTimer) {
                    pool[frameTimer++] = this;
                }
                return;
            }
            int frm = this.animator.getFrame();
            // A negative frame copies the whole table; otherwise it takes the four values at frame
            // * 4. Bit 0x400 picks compactData over flags.
            if (frm < 0) {
                this.bounds = null;
                this.bounds = (s.format & 0x400) == 0 ? new short[s.rects.length] : new short[s.wideRects.length];
                for (int j = 0; j < this.bounds.length; ++j) {
                    this.bounds[j] = (s.format & 0x400) == 0 ? (short)s.rects[j] : s.wideRects[j];
                }
            } else {
                for (int j = 0; j < 4; ++j) {
                    this.bounds[j] = (s.format & 0x400) == 0 ? (short)s.rects[(frm << 2) + j] : s.wideRects[(frm << 2) + j];
                }
            }
            if (this.kind2 == 2) {
                short[] arrs = this.bounds;
                // Kind 2 keeps only the lower half. A height of 15 moves the top down by 7 and
                // leaves 8.
                arrs[1] = (short)(arrs[1] + (this.bounds[3] / 2));
                this.bounds[3] = (short)(this.bounds[3] - this.bounds[3] / 2);
            }
        }
    }

    private void advanceFrame() {
        // boardH 4 cycles 3, 1, 2, 0. boardH 8 cycles 3, 7, 1, 6, 2, 4, 0, 5. Other boardH values
        // or states leave cycleState unchanged.
        if (this.boardH == 4) {
            if (this.cycleState == 3) {
                this.cycleState = 1;
            } else if (this.cycleState == 1) {
                this.cycleState = 2;
            } else if (this.cycleState == 2) {
                this.cycleState = 0;
            } else if (this.cycleState == 0) {
                this.cycleState = 3;
            }
        } else if (this.boardH == 8) {
            if (this.cycleState == 3) {
                this.cycleState = 7;
            } else if (this.cycleState == 7) {
                this.cycleState = 1;
            } else if (this.cycleState == 1) {
                this.cycleState = 6;
            } else if (this.cycleState == 6) {
                this.cycleState = 2;
            } else if (this.cycleState == 2) {
                this.cycleState = 4;
            } else if (this.cycleState == 4) {
                this.cycleState = 0;
            } else if (this.cycleState == 0) {
                this.cycleState = 5;
            } else if (this.cycleState == 5) {
                this.cycleState = 3;
            }
        }
    }
}
