import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int frameCount;
    static int stageIndex;
    private static Sprite2 cursorSprite;
    static int stepCount;
    private static Unit[] actors;
    private static int[][] valueTable;
    static int mode;
    private static int[] menuItems;
    static int[] enemySpawns;
    private static int[] activeLayout;
    private static int nextScreen;
    private static int promptMode;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] startValues;
    private static int[] endValues;
    private static int[] minValues;
    private static int[] maxValues;
    private static boolean ending;
    private static int difficulty;
    private static int choice;
    public static int currentLevel2;
    private static byte[][] tileData;
    public static int[][] bestScores2;
    private static byte[] rawData;
    public static boolean debugEnabled;
    private static boolean soundOn;
    static int rowWidth;
    static int ballX;
    static int ballY;
    static int missCount;
    static int collectCount;
    static int gravity;
    static int hitCount;
    private static int bonusInterval;
    private static int gameMode3;
    static boolean dirty3;
    private static boolean isBlocked;
    private static int bonusTimer;
    static int comboCount;
    private static int bestTime;
    private static int jumpsLeft;
    private static int dashCooldown;
    private static int scoreY;
    private static int climbCooldown;
    private static int introOffset;
    private static int airTime;
    private static long archiveSeed;
    static boolean bossDefeated;
    private static int actionTimer;
    private static boolean[] flags2;
    private static int gameMode4;
    static int currentMode;
    private static int dialogIndex2;
    private static int[] dialogOffsets;
    private static boolean stateFlag;
    public static boolean debugMode;
    private static boolean[] statusEffects;
    private static boolean[] boardFlags;
    private static boolean[] buttonHeld;
    private static Unit currentActor;
    public static boolean completed;
    static int selectedSlot;
    static int currentLevel;
    static boolean busy;
    static boolean cutsceneDone2;
    private static int baseTimer;
    private static int checkpoint;
    private static boolean helpOpen;
    public static boolean paused2;
    public static Sprite[] sprites;
    private static boolean dialogOpen;
    static int gameMode2;
    static int cameraUp;
    static int cameraLag;
    public static Graphics screenGraphics = null;
    private static boolean backPressed;
    private static Display display;
    static int frameDelta;

    private static void updateLevel() {
        Unit.flushQueues();
        if (busy) {
            Unit.initialized = false;
        }

        if (mode == 5) {
            if (!Unit.finishedFlag && !(mode == 1) && !helpOpen) {
                // interval is a modulo divisor at the refresh check, so a levelTable entry of 0
                // would throw. levelTable is read with a stride of 30 per level.
                byte interval = 9;
                if (gameMode2 == 1) {
                    interval = Unit.levelData[currentLevel * 30];
                }
                if (!paused2) {
                    checkpoint += frameDelta;
                    if (isBlocked) {
                        bonusTimer += frameDelta;
                        if (gameMode2 == 0) {
                            // Only counts down while isBlocked is set, and it is clamped at 0 so
                            // the end check sees exactly 0.
                            if ((bestTime -= frameDelta) < 0) {
                                bestTime = 0;
                            }
                        }
                    }
                }

                // checkpoint sums frameDelta, so 4500 gives second 4 and 999 gives second 0. After
                // resetLevel both checkpoint and gameMode3 are 0, so the first refresh waits until
                // second 1.
                int seconds = checkpoint / 1000;
                // gameMode3 holds the last second a spawn fired, so each spawn below fires at most
                // once per second value.
                if (gameMode3 != seconds) {
                    // bonusInterval must be nonzero here or the modulo throws; after each bonus
                    // spawn it is redrawn with randomRange(1, 5).
                    if (seconds % bonusInterval == 0) {
                        if (Unit.pendingSpawn > 0) {
                            gameMode3 = seconds;
                            Unit.spawnNode(-22);
                            bonusInterval = randomRange(1, 5);
                        }
                    }

                    // A refresh runs on every interval-th second, whenever dirty3 forces it, or in
                    // gameMode2 0 whenever Actor.findActive() returns an actor.
                    if (seconds % interval == 0 || dirty3 || ((gameMode2 == 0) && Unit.findWaitingActor() != null)) {
                        if (dirty3) {
                            // Actor types 5 to 9 are tallied into typeCounts slots 0 to 4; every
                            // other type is ignored.
                            for (Unit actor = Unit.slots[1]; actor != null; actor = actor.nextUnit) {
                                int typeIndex = -1;
                                switch (actor.kind2) {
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
                                        Unit.isRunning = Unit.isRunning && (Unit.typeCounts[enemySpawns[i * 5]] >= 2);
                                    }
                                }
                            }

                            if (gameMode2 == 0) {
                                // The countdown restarts at twice baseTimer, so 30 gives 60. The
                                // target ballY must reach is gravity times rowWidth.
                                bestTime = baseTimer << 1;
                                jumpsLeft = gravity * rowWidth;
                            }

                        }
                        gameMode3 = seconds;
                        Unit.spawnNode(-11);
                        // Cleared after the refresh, so the recount above runs once per
                        // resetLevel, which sets dirty3 again.
                        dirty3 = false;
                    }
                }
            }

            // resetLevel sets bestTime to Integer.MAX_VALUE, so this end check cannot fire until a
            // refresh assigns a real countdown.
            if (bestTime <= 0) {
                if (gameMode2 == 0) {
                    // Reaching the target records ballY in column 42 + currentLevel when it beats
                    // the stored value, saves it, then changes state. Falling short restores
                    // cameraLag and applies state 8.
                    if (ballY >= jumpsLeft) {
                        cameraUp = 0;
                        if (ballY > bestScores2[currentLevel2][42 + currentLevel]) {
                            bestScores2[currentLevel2][42 + currentLevel] = ballY;
                            saveSlot(currentLevel2);
                        }
                        Unit.headNode.onAction(19);
                    } else {
                        cameraUp = cameraLag;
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
        GameCanvas.sprites[97 + selectedSlot] = createSprite(97 + selectedSlot, 1, false, false);
        closeArchive();

        Unit.resetBoard();
        Unit.headNode.dragX2 = -1;
        Unit.headNode.dragY2 = -1;
        Unit.headNode.autoFire = false;
        Unit.attackMode = 0;
        Unit.freezeCount = 0;
        Unit.captive = null;
        Unit.initialized = false;
        mode = -1;
        cursorSprite.setAnimation(0, -1);
        Unit.alerted = false;

        // Upgrade levels come from columns 37 to 41 of the current slot's bestScores2 row.
        for (int i = 0; i < 5; i++) {
            Unit.counters[i] = bestScores2[currentLevel2][i + 37];
        }

        Unit.routes = Unit.collectActiveSlots(false);
        Unit.difficulty2 = -1;
        Unit.pickerShown = false;

        for (int i = 0; i < Unit.boxUsed.length; i++) {
            Unit.boxUsed[i] = 0;
        }

        for (int i = 0; i < 10; i++) {
            if (Unit.activeNodes2[i] != null) {
                Unit.activeNodes2[i].next = null;
            }
        }

        for (int i = 0; i < Unit.activeKeys.length; i++) {
            Unit.activeKeys[i] = 0;
        }

        // Only row 0 of stats is restored, and only as far as baseStats[0] is long.
        for (int i = 0; i < Unit.boxPositions[0].length; i++) {
            Unit.routes2[0][i] = Unit.boxPositions[0][i];
        }

        // The loop has no update clause. next is captured before remove(), so the walk never
        // relies on a removed actor's links.
        for (Unit actor = Unit.slots[1]; actor != null; ) {
            actor.next = null;
            actor.owner = null;
            actor.blocked = false;
            actor.active2 = false;
            actor.pendingSkip = false;
            actor.reservedBy = -1;

            // In gameMode2 1 each actor returns to its home route, and its animation is
            // re-resolved for that route.
            if (gameMode2 == 1) {
                actor.index = actor.initialLevel;
                actor.targetIndex = -1;
                int l = actor.animator.getAnimation();
                int l2 = Unit.scaleByType(actor, actor.index, l);
                actor.animator.setAnimation(l2, -1);
            }

            // Types 2 and 23 are removed from the list on reset
            if (actor.kind2 == 2 || actor.kind2 == 23) {
                Unit actor2 = actor.nextUnit;
                actor.unlink();
                actor = actor2;
            } else {
                actor = actor.nextUnit;
            }
        }

        cutsceneDone2 = false;
        cameraUp = -1;
        collectCount = 0;
        missCount = 0;
        hitCount = 0;
        comboCount = 0;
        if (gameMode2 == 0 || gameMode2 == 1) {
            ;
        } else {
            ballX -= ballY;
        }
        ballY = 0;
        checkpoint = 0;
        gameMode3 = 0;
        dirty3 = true;
        bossDefeated = false;
        isBlocked = false;
        // Integer.MAX_VALUE keeps the end check in updateLevel idle until the first refresh.
        bestTime = Integer.MAX_VALUE;
        actionTimer = 0;
        Unit.tickCount = 0;
    }

    /**
     * Drop-in animation: airTime grows by 1 each call and is added to introOffset, so five calls
     * move it 1+2+3+4+5 = 15.
     */
    private static boolean isIntroDone() {
        // The sprite stops when its frame bottom reaches the 176-pixel line.
        if (introOffset < 176 - sprites[46].getFrameHeight(3)) {
            airTime++;
            introOffset += airTime;
        } else {
            // archiveSeed of 0 means "not yet at rest". The first call at rest stamps the time and
            // zeroes airTime, so the exit fall starts slow again.
            if (archiveSeed == 0L) {
                archiveSeed = System.currentTimeMillis();
                airTime = 0;
            }
            // Holds for 2000 ms, then falls until introOffset passes 176 and reports done.
            if (System.currentTimeMillis() - archiveSeed > 2000) {
                airTime++;
                introOffset += airTime;
                if (introOffset > 176) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void resetScroll(boolean b, int offscreenMode) {
        // A negative offscreenMode also rewinds scoreY and climbCooldown. Otherwise only the dash
        // slide and the intro drop restart.
        if (offscreenMode < 0) {
            scoreY = -25;
            dashCooldown = -25;
            climbCooldown = 0;
            introOffset = 0;
            airTime = 0;
            archiveSeed = 0L;
        } else {
            dashCooldown = -25;
            introOffset = 0;
            airTime = 0;
            archiveSeed = 0L;
        }
    }


    private static void updateScroll() {
        int prevDash = dashCooldown;
        // scoreY slides to 0 first and dashCooldown slides only after it. From -25 in steps of 2,
        // each slide takes 13 calls (-25, -23, ... -1, then clamped to 0).
        if ((scoreY != 0) || (dashCooldown != 0)) {
            if (scoreY < 0) {
                // The sound plays only on the first step, while scoreY is still exactly -25.
                if ((scoreY == -25) && soundOn) {
                    playSound(0, 14, false);
                }
                scoreY = Math.min(0, scoreY + 2);
            } else {
                dashCooldown = Math.min(0, dashCooldown + 2);
            }

            // prevDash < 0 makes this fire once, on the call where the dash slide lands on 0. In
            // gameMode2 0 that starts the bestTime countdown.
            if ((gameMode2 == 0) && (dashCooldown == 0) && (prevDash < 0)) {
                isBlocked = true;
                bonusTimer = 0;
            }
        }
    }

    private static void handleInput() {
        // While Actor is locked, neither the end-screen choice nor pause is processed.
        if (Unit.pickerOpen) {
            return;
        }

        // ending is cleared first, so the choice is acted on once.
        if ((mode == 8) && ending) {
            ending = false;
            if (difficulty == 464) {
                // Choice 1 restarts the current level. Any other choice leaves for the screen
                // given by menuItems and nextScreen.
                if (choice == 1) {
                    stopSound(0);
                    Unit.finishedFlag = false;
                    resetLevel();
                    // The slot sprite is loaded on demand when it is absent.
                    if (GameCanvas.sprites[Lookup.slotSprites[selectedSlot]] == null) {
                        playSlotSound(Lookup.slotSprites[selectedSlot], 1, 0, 24);
                    }
                    loadSprite(165, 4, 1, false, false);
                    loadSprite(166, 5, 1, false, false);
                    Unit.headNode.onAction(2);
                    applyState(1);
                    debugEnabled = true;
                    setSelection(2, -1, false);
                    clearKeyStates();
                    if (paused2) {
                        paused2 = false;
                    }

                    dialogOpen = true;

                } else {
                    activeLayout = menuItems;
                    nextScreen = 13;
                    gameMode4 = 43;
                    enterState(4);
                    playSound(0, 9, false);
                    flags2[1] = false;
                    Unit.finishedFlag = false;

                    if (paused2) {
                        paused2 = false;
                    }

                    dialogOpen = true;
                }
            }
        }

        // Back pauses only when not already paused. Key 18 pauses from any mode except 8.
        if ((backPressed && !paused2) || (isKeyPressed(18) && !(mode == 8))) {
            paused2 = true;
            enterState(10);
            buttonHeld[0] = false;
            buttonHeld[1] = false;
            playSound(0, 11, false);
            if (backPressed) {
                // A back press with a pending action sets busy, which makes updateLevel mute Actor
                // sound after its update.
                if (Unit.captive != null) {
                    busy = true;
                    Unit.flushQueues();
                }
            }
        }
    }

    private static void drawBlinkingText(int x, int y) {
        String string = "Press 5";
        // Prompt modes 0 and 1 take their text from the string table; any other mode keeps "Press
        // 5".
        if (promptMode == 0) {
            string = getTableString(16);
        }
        if (promptMode == 1) {
            string = getTableString(277);
        }

        // Blinks on a 512 ms cycle
        if ((System.currentTimeMillis() & 0x200) != 0) {
            // Bit 0x200 of the clock flips every 512 ms, so the text is shown for 512 ms of each
            // 1024 ms.
            sprites[162].drawString(screenGraphics, string, x, y, 3);
        } else if (paused2) {
            if (!debugMode) {
                sprites[162].drawString(screenGraphics, string, x, y, 3);
            }
        }
    }

    private static void drawBackground(Graphics screenGraphics) {
        // Modes 41 and 42 draw no background frame.
        if (!(currentMode == 41) && !(currentMode == 42)) {
            sprites[31].drawFrame(screenGraphics, 0, 88, 0, 0);
        }
    }

    private static void drawDebugMessage() {
        sprites[162].drawString(screenGraphics, "Function drawscence had remove", 88, 85, 3);
    }

    /**
     * Draws help page dialogIndex2, from 0 to 14, with a footer such as "3/15". Each page's
     * strings run from dialogOffsets[dialogIndex2] (the title) up to the next offset.
     */
    private static void drawDialog() {
        if (gameMode4 == 10) {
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

        String title = getTableString(dialogOffsets[dialogIndex2]);

        // The line count is the gap to the next offset minus the title line, so offsets 10 and 14
        // give 3. dialogOffsets must therefore hold an entry at dialogIndex2 + 1.
        int i5 = dialogOffsets[dialogIndex2 + 1] - dialogOffsets[dialogIndex2] - 1;
        if (dialogIndex2 == 1) {
            i5 = 1;
        } else {
            if (dialogIndex2 == 2) {
                i5--;
            } else {
                if (dialogIndex2 == 10) {
                    i5 = 2;
                } else {
                    if (dialogIndex2 == 11) {
                        i5 -= 2;
                    } else {
                        if (dialogIndex2 == 3) {
                            i5 = 1;
                        } else {
                            if (dialogIndex2 == 4) {
                                i5--;
                            }
                        }
                    }
                }
            }
        }

        // A negative i5, from a table gap too small for the page adjustments above, throws
        // NegativeArraySizeException.
        String[] strings = new String[i5];

        for (int k9 = 0; k9 < strings.length; k9++) {
            // Page 14 keeps embedded newlines. Pages 2 and 4 skip one string after the title and
            // page 11 skips two, matching the reduced counts above.
            if (dialogIndex2 == 14) {
                strings[k9] = getTableString(dialogOffsets[dialogIndex2] + 1 + k9);
            } else {
                if (dialogIndex2 == 2) {
                    strings[k9] = getTableString(dialogOffsets[dialogIndex2] + 1 + k9 + 1).replace('\n', ' ');
                } else {
                    if (dialogIndex2 == 11) {
                        strings[k9] = getTableString(dialogOffsets[dialogIndex2] + 1 + k9 + 2).replace('\n', ' ');
                    } else {
                        if (dialogIndex2 == 4) {
                            strings[k9] = getTableString(dialogOffsets[dialogIndex2] + 1 + k9 + 1).replace('\n', ' ');
                        } else {
                            strings[k9] = getTableString(dialogOffsets[dialogIndex2] + 1 + k9).replace('\n', ' ');
                        }
                    }
                }
            }
        }

        if (dialogIndex2 != 10 && dialogIndex2 != 13) {
            if (dialogIndex2 == 12) {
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

        switch (dialogIndex2) {
            case 0: {
                Unit.text = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.text += strings[j] + "\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 102, 0, 9999, 3);

                break;
            }
            case 1:
            case 2: {
                if (dialogIndex2 == 1) {
                    for (int k2 = 0; k2 < 5; k2++) {
                        sprites[36].drawFrame(screenGraphics, k2 + 72, 21 + k2 * 29, 71, 0);
                        sprites[44].drawFrame(screenGraphics, k2 + 9, 21 + k2 * 29, 90, 0);
                    }
                } else {
                    sprites[36].drawFrame(screenGraphics, 73, 69, 58, 0);
                    sprites[44].drawFrame(screenGraphics, 14, 75, 108, 0);
                    sprites[44].drawFrame(screenGraphics, 10, 90, 70, 0);
                }

                Unit.text = strings[0];
                Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 109, 0, 9999, 17);

                break;
            }
            case 3:
            case 4: {
                if (dialogIndex2 == 3) {
                    for (int k2 = 0; k2 < 5; k2++) {
                        sprites[36].drawFrame(screenGraphics, k2 + 77, 20 + k2 * 30, 68, 0);
                    }
                }

                int line = 0;

                // Lines advance 12 pixels by the value wrapText leaves in Sprite.lineMetrics[0],
                // starting from y 108, or 86 on page 4.
                int i8 = 108;
                if (dialogIndex2 == 4) {
                    i8 = 86;
                }
                for (int l = 0; l < strings.length; l++) {
                    Unit.text = strings[l];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, i8 + 12 * line - 0, 0, 9999, 3);
                    line += Sprite.lineMetrics[0];
                }

                break;
            }
            case 5:
            case 6: {
                Unit.text = "";
                for (int j = 0; j < strings.length; j++) {
                    // Strings are paired, with a blank line after every second one.
                    Unit.text += strings[j] + (j % 2 == 1 ? "\n\n" : "\n");
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 102, 0, 9999, 3);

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

                for (int m3 = 0; m3 < strings.length; m3++) {
                    Unit.text = strings[m3];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 34 + line * 19, 0, 9999, 17);
                    line += Sprite.lineMetrics[0];

                    if (m3 % 2 == 0) {
                        sprites[163].measure(Unit.text);
                        widths[m3 / 2] = Sprite.getLastWidth() / 2 + offsets[m3 / 2];
                        rows[m3 / 2] = line;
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

                for (int m3 = 0; m3 < strings.length; m3++) {
                    Unit.text = strings[m3];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 7, 34 + line * 20, 0, 9999, 20);
                    line += Sprite.lineMetrics[0];

                    if (m3 % 2 == 0) {
                        sprites[163].measure(Unit.text);
                        widths[m3 / 2] = Sprite.getLastWidth();
                        rows[m3 / 2] = line;
                    }
                }

                sprites[27].drawFrame(screenGraphics, 20, 7 + widths[0] + 6, 34 + (rows[0] - 1) * 20 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 2, 7 + widths[1] + 6, 34 + (rows[1] - 1) * 20 + 10, 0);

                for (int m3 = 0; m3 < 4; m3++) {
                    int i8 = m3 % 2 == 0 ? -6 : 4;
                    sprites[23].drawFrame(screenGraphics, 9, 7 + widths[0] + 6 + 16, 34 + (rows[0] - 1) * 20 + i8 + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 7, 7 + widths[1] + 6 + 16, 34 + (rows[1] - 1) * 20 + i8 + 10, 0);
                }
                break;
            }
            case 9: {
                int line = 0;
                // Three labels are used, so this page needs at least 6 strings.
                int[] widths = new int[strings.length / 2];
                int[] rows = new int[strings.length / 2];

                for (int m3 = 0; m3 < strings.length; m3++) {
                    Unit.text = strings[m3];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 7, 28 + line * 17, 0, 9999, 20);
                    line += Sprite.lineMetrics[0];

                    if (m3 % 2 == 0) {
                        sprites[163].measure(Unit.text);
                        widths[m3 / 2] = Sprite.getLastWidth();
                        rows[m3 / 2] = line;
                    }
                }

                sprites[27].drawFrame(screenGraphics, 7, 7 + widths[0] + 6, 28 + (rows[0] - 1) * 17 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 13, 7 + widths[1] + 6, 28 + (rows[1] - 1) * 17 + 10, 0);
                sprites[27].drawFrame(screenGraphics, 25, 7 + widths[2] + 6, 28 + (rows[2] - 1) * 17 + 10, 0);

                for (int m3 = 0; m3 < 4; m3++) {
                    int i8 = m3 % 2 == 0 ? -6 : 4;
                    sprites[23].drawFrame(screenGraphics, 1, 7 + widths[0] + 6 + 16, 28 + (rows[0] - 1) * 17 + i8 + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 0, 7 + widths[1] + 6 + 16, 28 + (rows[1] - 1) * 17 + i8 + 10, 0);
                    sprites[23].drawFrame(screenGraphics, 2, 7 + widths[2] + 6 + 16, 28 + (rows[2] - 1) * 17 + i8 + 10, 0);
                }
                break;
            }
            case 10:
            case 11: {
                int line = 0;
                for (int m3 = 0; m3 < strings.length; m3++) {
                    Unit.text = strings[m3];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 54 + line * 12, 0, 9999, 17);
                    line += Sprite.lineMetrics[0];
                }
                break;
            }
            case 12: {
                int line = 0;
                enableFlagAndInit(11, false);
                setEffectParam(11, 1, 100);
                setEffectParam(11, 2, 1000);
                // count grows for each index where containsTile is true. Exactly five frames are
                // drawn, skipping those indices, and line advances only when a frame is drawn.
                int count = 5;
                for (int i = 0; i < count; i++) {
                    if (containsTile(i)) {
                        count++;
                    } else {
                        sprites[14].drawFrame(screenGraphics, (i << 1) + 1, 26 + line * 29, 65 + line % 2 * 20, 0);
                        line++;
                    }
                }

                // Effect 11 is active only while the tile frames above are drawn.
                disableFlag(11);

                int row = 0;
                for (int i = 0; i < strings.length; i++) {
                    Unit.text = strings[i];
                    Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                    sprites[163].setLineSpacing(10);
                    sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 122 + row * 12, 0, 9999, 3);
                    row += Sprite.lineMetrics[0];
                }

                break;
            }
            case 13: {
                for (int i3 = 0; i3 < 5; i3++) {
                    int j8 = 0;
                    // Icons 1 and 3 drop 22 pixels and icon 2 drops 66.
                    if (i3 == 3 || i3 == 1) {
                        j8 = 22;
                    } else {
                        if (i3 == 2) {
                            j8 = 66;
                        }
                    }
                    sprites[13].drawFrame(screenGraphics, (i3 << 1) + 1, 27 + i3 * 29, 109 + j8, 0);
                }

                Unit.text = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.text += strings[j] + "\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 58, 0, 9999, 3);

                sprites[51].drawAnimFrame(screenGraphics, 1, 5, 85, 131, 0);

                break;
            }
            case 14: {
                Unit.text = "";
                for (int j = 0; j < strings.length; j++) {
                    Unit.text += strings[j] + "\n\n";
                }
                Unit.infoGlyphs = sprites[163].wrapText(Unit.text, 162, 999999);
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.text, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                break;
            }
        }

        sprites[163].setPalette(0);
        sprites[163].drawString(screenGraphics, (dialogIndex2 + 1) + "/" + 15, 88, 185, 3);
        sprites[163].setPalette(0);

        // Restores the spacing saved before the switch, so the caller's text layout is unchanged.
        sprites[163].setLineSpacing(savedSpacing);
    }

}
