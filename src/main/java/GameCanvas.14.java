import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so it is shared by every instance and kept between screens; only
 * bitSource belongs to an instance. runState drives the screen through enter, update, paint and
 * leave.
 */
public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int scrollX;
    static int scrollY;
    static int cursorX3;
    static int cursorY3;
    private static boolean paused3;
    private static Sprite2 cursorSprite;
    private static Sprite2 cursor;
    static int frameCounter;
    static boolean flagB3;
    private static int pageIndex;
    static int mode;
    private static int keyLeft;
    private static int keyDown;
    private static int actionKeyOk;
    private static int actionKeyNext;
    public static int keyFire;
    private static int[] comboKeys2;
    static int[] tileIds;
    static int[][] tileMap;
    static int[][] enemyData;
    private static int[] animA;
    private static int[] animD;
    private static int[] menuItemsD;
    private static int[] defaultRows;
    private static int[] itemIds;
    private static int[] activeLayout;
    private static int nextScreen;
    private static int[] alphas;
    private static String[] labels;
    public static int currentLevel2;
    public static int[][] bestScores2;
    private static Image logoImage;
    static int ballX;
    private static int gameMode4;
    private static boolean dirty2;
    private static boolean activeFlag;
    private static int blinkTimer2;
    public static boolean[] doorOpen;
    public static boolean debugMode;
    private static boolean[] boardFlags;
    private static boolean[] activeFlags;
    private static Unit currentSprite;
    private static Unit currentMenuItem;
    private static int levelCellCount;
    private static int cursorCell;
    private static int cursorColumn;
    private static int cursorRow;
    private Sprite2 bitSource;
    private static boolean cellChanged;
    /**
     * Five entries per cell at cell * 5 + stage. 0 is locked, 1 open, and 2 to 4 count as
     * completed.
     */
    private static int[] cellStates;
    private static int[] cellBaseX;
    /**
     * One x,y pair per cell at cell << 1 and (cell << 1) + 1.
     */
    private static int[] cellPos;
    private static int columnGap;
    /**
     * Pixel offset of the scrolling achievement description.
     */
    private static int activeEnemies;
    private static int[] comboSequence;
    private static boolean cheatActive;
    public static boolean debugMode2;
    private static int comboIndex;
    private static int comboTimer;
    /**
     * Sub-state: 0 is the cell list, 1 the five stages of selectedSlot, 2 starting the chosen
     * stage.
     */
    private static int battleTick;
    static int selectedSlot;
    static int currentLevel;
    /**
     * Horizontal offset applied to the background and every cell position.
     */
    private static int reserveCounter;
    private static Unit activeBlock;
    /**
     * True while the panel slides closed.
     */
    private static boolean scrollLocked;
    /**
     * True while the panel is open; keys then drive the panel.
     */
    private static boolean cursorMoving;
    /**
     * Left x of the sliding panel: 176 is fully closed and 176 - panStep fully open.
     */
    private static int horizon;
    private static int panStep;
    private static boolean introShowing;
    private static Unit focusItem;
    private static boolean[] achievementFlags;
    private static boolean[] keyDownState;
    private static int blinkTimer;
    private static int blinkCount;
    private static int blinkRate;
    public static int bulletSpeed;
    private static int achievementCount;
    private static int medalCount;
    public static int bonusCount;
    private static boolean fullscreen;
    private static boolean nextPending;
    private static int frameLimit;
    private static int focusX;
    private static int focusY;
    private static int[] targetPos;
    private static int[] deltaPos;
    /**
     * Frame counter for the stage unlock animation; 0 restarts it and 40 marks it finished.
     */
    private static int alphaLevel;
    public static Sprite[] sprites;
    static int gameMode2;
    private static boolean cameraLocked;
    private static boolean alternateHint;
    public static Graphics screenGraphics = null;
    private static Display display;
    static int frameDelta;

    // n: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void runState(final int n) {
        // Entry: chooses the starting sub-state, rebuilds the counters from cellStates and reloads
        // the stored values for currentLevel2.
        if (n == 0) {
            playSound(0, 0, false);
            GameCanvas.activeFlag = false;
            GameCanvas.blinkTimer2 = 15;
            setSelection(-1, 1, false);
            // Outside screens 43 and 10, or in mode 1, the screen starts on the cell list at the
            // highest open cell. Otherwise it reopens the stages of the current selectedSlot.
            if (GameCanvas.gameMode4 != 43 && GameCanvas.gameMode4 != 10 || GameCanvas.gameMode2 == 1) {
                GameCanvas.selectedSlot = GameCanvas.levelCellCount - 1;
                // Walks down from the last cell to the highest one without a tile whose first
                // stage is open. At least one such cell must exist, or the index runs below zero.
                while (containsTile(GameCanvas.selectedSlot) || GameCanvas.cellStates[GameCanvas.selectedSlot * 5] == 0) {
                    --GameCanvas.selectedSlot;
                }
                GameCanvas.battleTick = 0;
                resetScroll(0, 0);
            }
            else {
                GameCanvas.battleTick = 1;
            }
            // Panel width. For example, a width of 160 moves 20 px per update, so opening or
            // closing takes eight updates.
            GameCanvas.panStep = GameCanvas.sprites[12].getFrameWidth(0);
            if (GameCanvas.sprites[51] != null) {
                GameCanvas.activeBlock = new Unit();
                GameCanvas.activeBlock.animator = new Sprite2(GameCanvas.sprites[51], 0, 0);
                GameCanvas.activeBlock.animator.setAnimation(2, -1);
            }
            if (GameCanvas.focusItem == null && GameCanvas.sprites[95] != null) {
                GameCanvas.focusItem = new Unit();
                GameCanvas.focusItem.animator = new Sprite2(GameCanvas.sprites[95], 0, 0);
                GameCanvas.focusItem.animator.setAnimation(0, -1);
            }
            // The tests are nested, so a stage in state 4 counts in all three totals and a stage
            // in state 3 in the first two.
            GameCanvas.blinkTimer = (GameCanvas.blinkCount = (GameCanvas.blinkRate = 0));
            int cell = 0;
            while (cell < GameCanvas.levelCellCount) {
                int slot = 0;
                while (slot < 5) {
                    if (GameCanvas.cellStates[cell * 5 + slot] >= 2) {
                        ++GameCanvas.blinkTimer;
                        if (GameCanvas.cellStates[cell * 5 + slot] >= 3) {
                            ++GameCanvas.blinkCount;
                            if (GameCanvas.cellStates[cell * 5 + slot] >= 4) {
                                ++GameCanvas.blinkRate;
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
                GameCanvas.doorOpen[door] = (GameCanvas.bestScores2[GameCanvas.currentLevel2][door + 382] == 1);
                ++door;
            }
            GameCanvas.medalCount = GameCanvas.bestScores2[GameCanvas.currentLevel2][377];
            GameCanvas.bulletSpeed = GameCanvas.bestScores2[GameCanvas.currentLevel2][376];
            GameCanvas.bonusCount = GameCanvas.bestScores2[GameCanvas.currentLevel2][381];
            // Capped to the targets shown in the panel, so the display never reads above 25/25 or
            // 5/5.
            if (GameCanvas.blinkTimer > 25) {
                GameCanvas.blinkTimer = 25;
            }
            if (GameCanvas.blinkCount > 25) {
                GameCanvas.blinkCount = 25;
            }
            if (GameCanvas.blinkRate > 25) {
                GameCanvas.blinkRate = 25;
            }
            if (GameCanvas.bulletSpeed > 5) {
                GameCanvas.bulletSpeed = 5;
            }
            GameCanvas.achievementFlags[0] = (GameCanvas.blinkTimer >= 25);
            GameCanvas.achievementFlags[1] = (GameCanvas.bonusCount >= 64);
            GameCanvas.achievementFlags[3] = (GameCanvas.blinkCount >= 25);
            GameCanvas.achievementFlags[4] = (GameCanvas.blinkRate >= 25);
            GameCanvas.achievementFlags[2] = (GameCanvas.medalCount >= 500);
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
        if (n == 1) {
            if (GameCanvas.introShowing) {
                GameCanvas.cellPos[0] = 88;
                GameCanvas.cellPos[1] = 123;
                if (isKeyPressed(GameCanvas.keyFire)) {
                    if (++GameCanvas.frameLimit >= 5) {
                        GameCanvas.introShowing = false;
                        GameCanvas.battleTick = 0;
                    }
                    clearKeyStates();
                }
            }
            else {
                final GameCanvas canvas = this;
                // The panel opens by an eighth of its width per update. The subtraction happens
                // inside the condition, only while the panel is still short of fully open, and the
                // result is clamped so it stops exactly at 176 - panStep.
                if (GameCanvas.cursorMoving && GameCanvas.horizon > 176 - GameCanvas.panStep && (GameCanvas.horizon -= GameCanvas.panStep >> 3) < 176 - GameCanvas.panStep) {
                    GameCanvas.horizon = 176 - GameCanvas.panStep;
                }
                // Closing slides the panel right by the same step until it reaches 176. Only then
                // does scrollLocked clear, and opening is refused until it does.
                if (GameCanvas.scrollLocked) {
                    if (GameCanvas.horizon < 176) {
                        if ((GameCanvas.horizon += GameCanvas.panStep >> 3) > 176) {
                            GameCanvas.horizon = 176;
                        }
                    }
                    else {
                        GameCanvas.scrollLocked = false;
                    }
                }
                canvas.updateGame();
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
                        if (GameCanvas.cellStates[GameCanvas.cursorCell * 5] != 0 && GameCanvas.cursorRow == 0) {
                            GameCanvas.pageIndex = 0;
                            playSound(0, 9, false);
                            GameCanvas.battleTick = 1;
                            GameCanvas.selectedSlot = GameCanvas.cursorCell;
                            GameCanvas.comboTimer = 10;
                            computeVelocity();
                            // The picked cell is pinned to 88,123, where its door frame is drawn
                            // in the stage view.
                            GameCanvas.cellPos[GameCanvas.selectedSlot << 1] = 88;
                            GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1] = 123;
                            GameCanvas.cursorMoving = false;
                            GameCanvas.scrollLocked = true;
                        }
                        clearKeyStates();
                    }
                    switch (GameCanvas.cursorRow) {
                        case 0:
                            if (isKeyPressed(GameCanvas.keyLeft)) {
                                playSound(0, 11, false);
                                // Steps the cursor cyclically and skips cells where containsTile
                                // is true. For example, with seven cells, cursor 0 moves to (-1 +
                                // 7) % 7 = 6. If every cell contained a tile this loop would not
                                // end.
                                GameCanvas.cursorCell = (--GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                while (containsTile(GameCanvas.cursorCell)) {
                                    GameCanvas.cursorCell = (--GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                }
                                break;
                            }
                            if (isKeyPressed(GameCanvas.keyDown)) {
                                playSound(0, 11, false);
                                GameCanvas.cursorCell = (++GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                while (containsTile(GameCanvas.cursorCell)) {
                                    GameCanvas.cursorCell = (++GameCanvas.cursorCell + GameCanvas.levelCellCount) % GameCanvas.levelCellCount;
                                }
                            }
                            break;
                        case 1:
                            if (isKeyPressed(GameCanvas.keyLeft)) {
                                playSound(0, 11, false);
                                // Moving between achievements restarts the description ticker.
                                GameCanvas.activeEnemies = -140;
                                GameCanvas.cursorColumn = (--GameCanvas.cursorColumn + 5) % 5;
                            }
                            else if (isKeyPressed(GameCanvas.keyDown)) {
                                playSound(0, 11, false);
                                GameCanvas.activeEnemies = -140;
                                GameCanvas.cursorColumn = (++GameCanvas.cursorColumn + 5) % 5;
                            }
                            // Exactly one achievement is marked as highlighted.
                            int column = 0;
                            while (column < 5) {
                                GameCanvas.keyDownState[column] = false;
                                ++column;
                            }
                            GameCanvas.keyDownState[GameCanvas.cursorColumn] = true;
                            break;
                        default:
                            break;
                    }
                }
                switch (GameCanvas.battleTick) {
                    case 0: {
                        if (GameCanvas.fullscreen) {
                            if (isKeyPressed(GameCanvas.keyFire)) {
                                GameCanvas.nextPending = true;
                            }
                            break;
                        }
                        if (isKeyPressedOnce(16) && !GameCanvas.scrollLocked) {
                            // The panel exists only in modes other than 0 and 1.
                            if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0 && !GameCanvas.cursorMoving) {
                                playSound(0, 11, false);
                                GameCanvas.cursorCell = GameCanvas.selectedSlot;
                                GameCanvas.cursorMoving = true;
                            }
                        }
                        else if (isKeyPressed(19)) {
                            // With the panel closed, back leaves for screen 6. With it open, back
                            // starts closing it and leaves the map input for later updates.
                            playSound(0, 10, false);
                            if (!GameCanvas.cursorMoving) {
                                GameCanvas.activeLayout = GameCanvas.itemIds;
                                GameCanvas.nextScreen = 6;
                                enterState(4);
                                break update;
                            }
                            GameCanvas.scrollLocked = true;
                            GameCanvas.cursorMoving = false;
                        }
                        final int slot = GameCanvas.selectedSlot;
                        // Fire enters the selected cell. cellChanged makes the next stage paint
                        // take pageIndex from the computed currentLevel.
                        if (!GameCanvas.cursorMoving && isKeyPressed(GameCanvas.keyFire) && !GameCanvas.paused3) {
                            GameCanvas.cellChanged = true;
                            GameCanvas.battleTick = 1;
                            GameCanvas.selectedSlot = slot;
                            computeVelocity();
                            playSound(0, 29, false);
                            clearKeyStates();
                            break;
                        }
                        if (GameCanvas.nextPending) {
                            playSound(0, 12, false);
                            if ((GameCanvas.currentLevel + 1) / 5 > 4 && GameCanvas.reserveCounter > 176 - (GameCanvas.columnGap << 1)) {
                                if (GameCanvas.reserveCounter - 20 > 176 - (GameCanvas.columnGap << 1)) {
                                    GameCanvas.reserveCounter -= 20;
                                }
                                else {
                                    GameCanvas.reserveCounter = -((GameCanvas.columnGap << 1) - 176);
                                }
                            }
                            else {
                                // Stages are numbered cell * 5 + stage. For example, currentLevel
                                // 9 becomes 10, giving selectedSlot 2 and pageIndex 0.
                                GameCanvas.selectedSlot = ++GameCanvas.currentLevel / 5;
                                GameCanvas.pageIndex = GameCanvas.currentLevel % 5;
                                GameCanvas.nextPending = false;
                            }
                        }
                        break;
                    }
                    case 1:
                        if (!GameCanvas.fullscreen) {
                            // In mode 1, fire jumps straight to the cell's first stage and back
                            // returns to the cell list.
                            if (GameCanvas.gameMode2 == 1) {
                                if (isKeyPressed(GameCanvas.keyFire)) {
                                    playSound(0, 9, false);
                                    GameCanvas.cursor.setAnimation(0, -1);
                                    GameCanvas.currentLevel = GameCanvas.selectedSlot * 5;
                                    GameCanvas.nextScreen = 43;
                                    GameCanvas.activeLayout = GameCanvas.menuItemsD;
                                    enterState(4);
                                    break update;
                                }
                                if (isKeyPressed(19)) {
                                    GameCanvas.battleTick = 0;
                                    break update;
                                }
                                break;
                            }
                            if (isKeyPressedOnce(16) && !GameCanvas.scrollLocked) {
                                if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0 && !GameCanvas.activeFlag) {
                                    if (!GameCanvas.cursorMoving) {
                                        playSound(0, 11, false);
                                    }
                                    GameCanvas.cursorCell = GameCanvas.selectedSlot;
                                    GameCanvas.cursorMoving = true;
                                }
                            }
                            else if (isKeyPressed(19) && !GameCanvas.activeFlag) {
                                playSound(0, 10, false);
                                GameCanvas.alphaLevel = 0;
                                if (GameCanvas.cursorMoving) {
                                    GameCanvas.scrollLocked = true;
                                    GameCanvas.cursorMoving = false;
                                }
                                else {
                                    GameCanvas.battleTick = 0;
                                    // The cursor is kept in scrolled coordinates; paint subtracts
                                    // scrollX and scrollY again before drawing it.
                                    GameCanvas.cursorX3 = GameCanvas.cellPos[GameCanvas.selectedSlot << 1] + GameCanvas.scrollX;
                                    GameCanvas.cursorY3 = GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1] + GameCanvas.scrollY;
                                }
                            }
                            else if (!GameCanvas.cursorMoving && isKeyPressed(GameCanvas.keyFire) && !GameCanvas.paused3) {
                                GameCanvas.activeFlag = true;
                                clearKeyStates();
                                playSound(0, 9, false);
                            }
                            if (GameCanvas.activeFlag) {
                                --GameCanvas.blinkTimer2;
                                if (GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + GameCanvas.pageIndex] != 0 && GameCanvas.blinkTimer2 <= 0) {
                                    GameCanvas.currentLevel = GameCanvas.selectedSlot * 5 + GameCanvas.pageIndex;
                                    GameCanvas.battleTick = 2;
                                }
                            }
                        }
                        break;
                    case 2: {
                        boolean confirmed = false;
                        if (GameCanvas.gameMode2 == 0) {
                            if (isKeyPressed(GameCanvas.keyFire)) {
                                confirmed = true;
                                playSound(0, 9, false);
                            }
                            else if (isKeyPressed(19)) {
                                playSound(0, 10, false);
                                GameCanvas.battleTick = 1;
                                GameCanvas.activeFlag = false;
                                GameCanvas.blinkTimer2 = 15;
                                clearKeyStates();
                                break update;
                            }
                        }
                        else {
                            confirmed = true;
                        }
                        if (confirmed) {
                            // Screen choice: 44 for stage 0 when cameraLocked is false outside
                            // modes 0 and 1. 43 in modes 0 and 1, or when both entry 7 of the row
                            // and ballX are not positive. Otherwise 42 or 41, picked by
                            // alternateHint.
                            if (GameCanvas.cameraLocked || GameCanvas.currentLevel != 0 || GameCanvas.gameMode2 == 0 || GameCanvas.gameMode2 == 1) {
                                if (GameCanvas.gameMode2 == 0 || GameCanvas.gameMode2 == 1 || (GameCanvas.bestScores2[GameCanvas.currentLevel2][7] <= 0 && GameCanvas.ballX <= 0)) {
                                    GameCanvas.nextScreen = 43;
                                    GameCanvas.activeLayout = GameCanvas.menuItemsD;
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
                                    GameCanvas.activeLayout = GameCanvas.animD;
                                }
                            }
                            else {
                                GameCanvas.nextScreen = 44;
                                GameCanvas.activeLayout = GameCanvas.animD;
                            }
                            GameCanvas.alphaLevel = 0;
                            enterState(4);
                            GameCanvas.gameMode4 = 13;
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
                // cellStates.length entries.
                if (GameCanvas.cheatActive) {
                    int state = 0;
                    while (state < GameCanvas.cellStates.length) {
                        GameCanvas.cellStates[state] = (GameCanvas.bestScores2[GameCanvas.currentLevel2][state + 322] = 4);
                        ++state;
                    }
                    GameCanvas.ballX = 80000;
                }
            }
        }
        // Breaking out of paint skips the panel, the titles and updatePanels for this frame.
        paint:
        if (n == 2) {
            fillScreen(0);
            GameCanvas.sprites[169].drawFrame(GameCanvas.screenGraphics, 0, GameCanvas.reserveCounter, 0, 0);
            if (GameCanvas.cheatActive) {
                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, "Cheat!", 400, 30, 17);
            }
            if (GameCanvas.introShowing) {
                resetSelection();
                int cell = 0;
                while (cell < GameCanvas.levelCellCount) {
                    int gap = 0;
                    if (cell > 3) {
                        gap = GameCanvas.columnGap;
                    }
                    // Cells after index 3 sit columnGap further right, and every cell moves with
                    // reserveCounter. For example, base x 100, columnGap 30 and reserveCounter 0
                    // place cell 4 at x 130.
                    GameCanvas.cellPos[cell << 1] = GameCanvas.reserveCounter + GameCanvas.cellBaseX[cell << 1] + gap;
                    GameCanvas.cellPos[(cell << 1) + 1] = GameCanvas.cellBaseX[(cell << 1) + 1];
                    ++cell;
                }
                GameCanvas.sprites[9].setPalette(0);
                GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 15, 0, 29, 0);
                final int textId = 186 + GameCanvas.frameLimit;
                Unit.label = getTableString(textId);
                Unit.infoGlyphs = GameCanvas.sprites[163].wrapText(Unit.label, 114, 999999);
                GameCanvas.sprites[163].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 59, 69, 0, 9999, 3);
                GameCanvas.sprites[28].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                drawBlinkingText(88, 195);
            }
            else {
                setSelection(-1, 1, false);
                final GameCanvas canvas = this;
                switch (GameCanvas.battleTick) {
                    case 0:
                        // When moveCursor returns false, the rest of this paint, including the
                        // panel and updatePanels, is skipped.
                        if (moveCursor(-1)) {
                            int cell = 0;
                            while (cell < GameCanvas.levelCellCount) {
                                if (!containsTile(cell)) {
                                    int gap = 0;
                                    if (cell > 3) {
                                        gap = GameCanvas.columnGap;
                                    }
                                    GameCanvas.cellPos[cell << 1] = GameCanvas.reserveCounter + GameCanvas.cellBaseX[cell << 1] + gap;
                                    GameCanvas.cellPos[(cell << 1) + 1] = GameCanvas.cellBaseX[(cell << 1) + 1];
                                    final int cellX = GameCanvas.cellPos[cell << 1];
                                    final int cellY = GameCanvas.cellPos[(cell << 1) + 1];
                                    if (GameCanvas.cellStates[cell * 5] == 0) {
                                        GameCanvas.sprites[9].setPalette(1);
                                    }
                                    else {
                                        GameCanvas.sprites[9].setPalette(0);
                                    }
                                    GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, cell + 7, cellX, cellY, 0);
                                    if (!GameCanvas.introShowing && GameCanvas.cellStates[cell * 5] != 0) {
                                        GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[cell]).toUpperCase(), cellX, cellY + 12, 3);
                                    }
                                    enableFlagAndInit(11, true);
                                    setEffectParam(11, 1, 100);
                                    if (GameCanvas.cellStates[cell * 5] != 0) {
                                        GameCanvas.sprites[14].drawFrame(GameCanvas.screenGraphics, (cell << 1) + (GameCanvas.doorOpen[cell] ? 1 : 0) + 14, GameCanvas.cellPos[cell << 1], GameCanvas.cellPos[(cell << 1) + 1], 0);
                                    }
                                    disableFlag(11);
                                }
                                ++cell;
                            }
                            break;
                        }
                        break paint;
                    case 1:
                        if (GameCanvas.gameMode2 == 1) {
                            GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            // Entry 182 + selectedSlot chooses between texts 101 and 102 and is
                            // shown formatted when nonzero; zero shows nothing.
                            final int textId = GameCanvas.bestScores2[GameCanvas.currentLevel2][182 + GameCanvas.selectedSlot] != 0 ? 101 : 102;
                            Unit.label = getTableString(textId);
                            Unit.infoGlyphs = GameCanvas.sprites[162].wrapText(Unit.label, 127, 999999);
                            GameCanvas.sprites[162].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                            final String money = (GameCanvas.bestScores2[GameCanvas.currentLevel2][182 + GameCanvas.selectedSlot] != 0) ? formatMoney(GameCanvas.bestScores2[GameCanvas.currentLevel2][182 + GameCanvas.selectedSlot]) : "";
                            GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, money, 88, 131, 3);
                            break paint;
                        }
                        if (moveCursor(1)) {
                            initPalette(-2145246686);
                            fillPatternRect(GameCanvas.screenGraphics, 0, 0, 176, 205);
                            GameCanvas.sprites[9].setPalette(0);
                            GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, GameCanvas.selectedSlot, GameCanvas.cellPos[GameCanvas.selectedSlot << 1], GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1], 0);
                            int completed = 0;
                            int slot = 0;
                            while (slot < 5) {
                                if (GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + slot] >= 2) {
                                    ++completed;
                                }
                                ++slot;
                            }
                            int level;
                            // Until the unlock animation passes 22, the focus sits on the last
                            // completed stage, or on stage 4 once all five are done. For example,
                            // selectedSlot 2 with three completed stages puts focus on stage
                            // position 2 and sets currentLevel to 12.
                            if (GameCanvas.alphaLevel <= 22) {
                                if (completed >= 5) {
                                    final int[] focusPos = itemPosition(4, 80, GameCanvas.cellPos[GameCanvas.selectedSlot << 1], GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1]);
                                    GameCanvas.focusX = focusPos[0];
                                    GameCanvas.focusY = focusPos[1];
                                    level = GameCanvas.selectedSlot * 5 + 5 - 1;
                                }
                                else {
                                    final int[] focusPos = itemPosition(completed - 1, 80, GameCanvas.cellPos[GameCanvas.selectedSlot << 1], GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1]);
                                    GameCanvas.focusX = focusPos[0];
                                    GameCanvas.focusY = focusPos[1];
                                    level = ((completed != 0) ? (GameCanvas.selectedSlot * 5 + completed - 1) : (GameCanvas.selectedSlot * 5 + completed));
                                }
                                GameCanvas.currentLevel = level;
                            }
                            slot = 0;
                            while (slot < 5) {
                                if (GameCanvas.cellStates == null) {
                                    break paint;
                                }
                                int frame = 0;
                                final int[] slotPos = itemPosition(slot, 80, GameCanvas.cellPos[GameCanvas.selectedSlot << 1], GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1]);
                                // State to frame: 0 gives 8, 1 gives 6, 2 gives 4, 3 gives 0 and 4
                                // gives 2. Adding 1 gives the blink variant.
                                switch (GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + slot]) {
                                    case 0:
                                        // Reads the stage before this one. It stays inside the
                                        // selected cell only while stage 0 of that cell is
                                        // nonzero, which the entry loop and the panel both check.
                                        // A locked stage 0 would instead read the previous cell's
                                        // last stage, or index -1 for cell 0.
                                        if (GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + slot - 1] >= 2) {
                                            final int[] prevPos = itemPosition(slot - 1, 80, GameCanvas.cellPos[GameCanvas.selectedSlot << 1], GameCanvas.cellPos[(GameCanvas.selectedSlot << 1) + 1]);
                                            GameCanvas.cursorX3 = prevPos[0] + GameCanvas.scrollX;
                                            GameCanvas.cursorY3 = prevPos[1] + GameCanvas.scrollY;
                                            ++GameCanvas.alphaLevel;
                                            // Unlock animation, driven by alphaLevel counting
                                            // paint frames. Values 0 to 9 hold frame 8. Values 10
                                            // to 21 step through frames 8 to 11, one every three
                                            // counts; for example, alphaLevel 16 gives 8 + 6 / 3 =
                                            // 10. At 22 the path is captured, and above 22 the
                                            // block walks to the new stage.
                                            if (GameCanvas.alphaLevel >= 10 && GameCanvas.alphaLevel < 22) {
                                                frame = 8 + (GameCanvas.alphaLevel - 10) / 3;
                                                break;
                                            }
                                            if (GameCanvas.alphaLevel == 22) {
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
                                            if (GameCanvas.alphaLevel > 22) {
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
                                                // On arrival the stage becomes state 1 and pageIndex
                                                // follows the new currentLevel. alphaLevel jumps to
                                                // 40, so the block above stops recomputing focus and
                                                // currentLevel.
                                                if (GameCanvas.focusX == GameCanvas.targetPos[0] && GameCanvas.focusY == GameCanvas.targetPos[1]) {
                                                    GameCanvas.pageIndex = ++GameCanvas.currentLevel % 5;
                                                    GameCanvas.deltaPos[0] = 0;
                                                    GameCanvas.deltaPos[1] = 0;
                                                    GameCanvas.alphaLevel = 40;
                                                    GameCanvas.activeBlock.animator.setAnimation(2, -1);
                                                    GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + slot] = 1;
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
                                        GameCanvas.currentLevel = GameCanvas.selectedSlot * 5 + slot;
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
                                if (GameCanvas.pageIndex == slot && GameCanvas.activeFlag) {
                                    // The chosen stage alternates with the next frame every two
                                    // updates of blinkTimer2.
                                    frame = ((GameCanvas.blinkTimer2 / 2 % 2 == 0) ? frame : (frame + 1));
                                }
                                // Stage numbers are shown from 1 and only on stages that are not
                                // locked.
                                GameCanvas.sprites[10].drawFrame(GameCanvas.screenGraphics, frame, slotPos[0], slotPos[1], 0);
                                if (GameCanvas.cellStates[GameCanvas.selectedSlot * 5 + slot] != 0) {
                                    GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, "" + (slot + 1), slotPos[0], slotPos[1], 3);
                                }
                                ++slot;
                            }
                            GameCanvas.sprites[14].drawFrame(GameCanvas.screenGraphics, (GameCanvas.selectedSlot << 1) + (GameCanvas.doorOpen[GameCanvas.selectedSlot] ? 1 : 0), 88, 123, 0);
                            if (GameCanvas.focusItem != null) {
                                // The cursor is stored in scrolled coordinates and converted back
                                // to screen coordinates here.
                                GameCanvas.focusItem.animator.setPosition(GameCanvas.cursorX3 - GameCanvas.scrollX, GameCanvas.cursorY3 - GameCanvas.scrollY);
                                GameCanvas.focusItem.animator.update(GameCanvas.frameDelta);
                                GameCanvas.focusItem.animator.draw();
                            }
                            if (GameCanvas.activeBlock != null) {
                                // Set when a cell is entered from the map. pageIndex is synced
                                // once, after this paint has worked out currentLevel.
                                if (GameCanvas.cellChanged) {
                                    GameCanvas.pageIndex = (GameCanvas.currentLevel % 5);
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
                        if (GameCanvas.gameMode2 == 0) {
                            GameCanvas.sprites[22].drawFrame(GameCanvas.screenGraphics, 0, 88, 102, 0);
                            drawBlinkingText(88, 195);
                            final int textId = GameCanvas.bestScores2[GameCanvas.currentLevel2][42 + GameCanvas.currentLevel] != 0 ? 101 : 102;
                            Unit.label = getTableString(textId);
                            Unit.infoGlyphs = GameCanvas.sprites[162].wrapText(Unit.label, 127, 999999);
                            GameCanvas.sprites[162].drawWrapped(GameCanvas.screenGraphics, Unit.label, Unit.infoGlyphs, 88, 102, 0, 9999, 3);
                            final String money = (GameCanvas.bestScores2[GameCanvas.currentLevel2][42 + GameCanvas.currentLevel] != 0) ? formatMoney(GameCanvas.bestScores2[GameCanvas.currentLevel2][42 + GameCanvas.currentLevel]) : "";
                            GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, money, 88, 131, 3);
                            break paint;
                        }
                        // Soft keys are hidden while sub-state 2 starts the stage.
                        setSelection(-1, -1, false);
                        break;
                    default:
                        break;
                }
                if (GameCanvas.battleTick == 0 || GameCanvas.battleTick == 1) {
                    if (!GameCanvas.cursorMoving && !GameCanvas.scrollLocked) {
                        // Bit 0x200 of the millisecond clock flips every 512 ms, so the hint shows
                        // for 512 ms and hides for 512 ms.
                        if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0 && !GameCanvas.fullscreen && (System.currentTimeMillis() & 0x200L) != 0x0L) {
                            GameCanvas.sprites[163].drawOutlinedString(GameCanvas.screenGraphics, getTableString(251), 88, 182, 3);
                        }
                    }
                    else {
                        GameCanvas.sprites[12].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.horizon, 0, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 0, GameCanvas.horizon + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 1, GameCanvas.horizon + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 2, GameCanvas.horizon + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 3, GameCanvas.horizon + 88, 102, 0);
                        GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 4, GameCanvas.horizon + 88, 102, 0);
                        GameCanvas.sprites[163].setPalette(3);
                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(103), GameCanvas.horizon + 88, 7, 3);
                        GameCanvas.sprites[163].setPalette(0);
                        final String[] progress = new String[4];
                        progress[0] = "" + GameCanvas.blinkTimer + "/" + 25;
                        progress[1] = "" + GameCanvas.blinkCount + "/" + 25;
                        progress[2] = "" + GameCanvas.bulletSpeed + "/" + 5;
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
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(row + 105), GameCanvas.horizon + 62, 70 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, progress[row], GameCanvas.horizon + 61, 90 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(108 - row), GameCanvas.horizon + 62 + 77, 70 + (row << 5), 17);
                            GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, progress[3 - row], GameCanvas.horizon + 61 + 77, 90 + (row << 5), 17);
                            ++row;
                        }
                        GameCanvas.sprites[163].setCharSpacing(spacing);
                        int offset = 0;
                        // Runs once, for the cell under the cursor.
                        while (offset <= 0) {
                            final int cell = offset + GameCanvas.cursorCell;
                            final int cellX = GameCanvas.horizon + 90;
                            final int cellY = 64;
                            if (GameCanvas.cellStates[cell * 5] == 0) {
                                GameCanvas.sprites[9].setPalette(1);
                            }
                            else {
                                GameCanvas.sprites[9].setPalette(0);
                            }
                            GameCanvas.sprites[9].drawFrame(GameCanvas.screenGraphics, cell + 7, cellX, cellY, 0);
                            if (!GameCanvas.introShowing && GameCanvas.cellStates[cell * 5] != 0) {
                                GameCanvas.sprites[11].drawFrame(GameCanvas.screenGraphics, 11, cellX + 22, cellY + 12 - 56, 0);
                                GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[cell]).toUpperCase(), cellX + 52, cellY + 12 - 43, 3);
                            }
                            ++offset;
                        }
                        if (canvas.bitSource == null) {
                            canvas.bitSource = new Sprite2(GameCanvas.sprites[11], 88, 54);
                        }
                        // The selection arrow appears only once the panel is fully open: at y 54
                        // for row 0 and y 161 for row 1.
                        if (GameCanvas.horizon == 176 - GameCanvas.panStep) {
                            if (GameCanvas.cursorRow == 0) {
                                canvas.bitSource.setAnimation(0, -1);
                                canvas.bitSource.setPosition(88, 54);
                                canvas.bitSource.draw();
                            }
                            else {
                                canvas.bitSource.setAnimation(1, -1);
                                canvas.bitSource.setPosition(88, 161);
                                canvas.bitSource.draw();
                            }
                            canvas.bitSource.update(GameCanvas.frameDelta);
                        }
                        GameCanvas.sprites[163].setPalette(3);
                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(104), GameCanvas.horizon + 88, 138, 3);
                        int achievement = 0;
                        while (achievement < 5) {
                            final int iconWidth = GameCanvas.sprites[13].getFrameWidth(achievement << 1);
                            if (GameCanvas.keyDownState[achievement]) {
                                // Icons are 29 px apart from horizon + 27. The highlight is
                                // centred on the icon and as wide as its frame.
                                final int highlightX = GameCanvas.horizon + 27 + achievement * 29;
                                initPalette(-2136342528);
                                fillPatternRect(GameCanvas.screenGraphics, highlightX - iconWidth / 2, 147, iconWidth, 27);
                            }
                            final int iconX = GameCanvas.horizon + 27 + achievement * 29;
                            GameCanvas.sprites[13].drawFrame(GameCanvas.screenGraphics, (achievement << 1) + (GameCanvas.achievementFlags[achievement] ? 1 : 0), iconX, 173, 0);
                            if (GameCanvas.keyDownState[achievement] && GameCanvas.cursorRow == 1) {
                                GameCanvas.sprites[163].setPalette(3);
                                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 109), GameCanvas.horizon + 18, 173, 0);
                                // Depends on getLastWidth reporting the title just drawn, so the
                                // progress text follows directly after it.
                                final int titleWidth = Sprite.getLastWidth();
                                GameCanvas.sprites[163].setPalette(2);
                                // The targets shown match the thresholds used for achievementFlags
                                // on entry.
                                switch (achievement) {
                                    case 0:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.blinkTimer + "/" + 25, GameCanvas.horizon + 18 + titleWidth, 173, 0);
                                        break;
                                    case 1:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.bonusCount + "/" + 64, GameCanvas.horizon + 18 + titleWidth, 173, 0);
                                        break;
                                    case 2:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.medalCount + "/" + 500, GameCanvas.horizon + 18 + titleWidth, 173, 0);
                                        break;
                                    case 3:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.blinkCount + "/" + 25, GameCanvas.horizon + 18 + titleWidth, 173, 0);
                                        break;
                                    case 4:
                                        GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, " " + GameCanvas.blinkRate + "/" + 25, GameCanvas.horizon + 18 + titleWidth, 173, 0);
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
                                    setClipRect(GameCanvas.horizon + 18, 185, 140, 20);
                                    GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 114), GameCanvas.horizon + 18 - GameCanvas.activeEnemies, 185, 0);
                                    // One pixel per frame. Once the text has fully passed the left
                                    // edge it restarts at -140, which puts it just beyond the
                                    // right edge of the box.
                                    if (++GameCanvas.activeEnemies >= Sprite.getLastWidth()) {
                                        GameCanvas.activeEnemies = -140;
                                    }
                                    restoreClip();
                                }
                                else {
                                    GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(achievement + 114), GameCanvas.horizon + 18, 185, 0);
                                }
                            }
                            ++achievement;
                        }
                        if (GameCanvas.cursorRow == 0 && GameCanvas.cellStates[GameCanvas.cursorCell * 5] != 0) {
                            GameCanvas.sprites[163].setPalette(0);
                            if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
                                GameCanvas.sprites[163].drawString(GameCanvas.screenGraphics, getTableString(282), 88, 185, 3);
                            }
                        }
                    }
                }
                if (GameCanvas.battleTick == 1 && !GameCanvas.cursorMoving) {
                    GameCanvas.sprites[162].drawString(GameCanvas.screenGraphics, getTableString(Lookup.nameIds[GameCanvas.selectedSlot]).toUpperCase(), 88, 14, 3);
                }
                // While fullscreen, every frame forces sub-state 0 and resets the selection. The
                // overlay itself waits until comboTimer is at most 0, and a pending next clears
                // fullscreen.
                if (GameCanvas.fullscreen) {
                    if (GameCanvas.comboTimer <= 0) {
                        initPalette(-2145246686);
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
                    GameCanvas.battleTick = 0;
                    resetSelection();
                }
                canvas.updatePanels();
            }
        }
        if (n == 3) {
            if (GameCanvas.focusItem != null) {
                if (GameCanvas.focusItem.animator != null) {
                    GameCanvas.focusItem.animator = null;
                }
                // Dropping focusItem here makes the next entry build a fresh one.
                GameCanvas.focusItem = null;
            }
            if (this.bitSource != null) {
                this.bitSource = null;
            }
            if (GameCanvas.activeBlock != null) {
                // activeBlock always gets its animation when it is created, so release has an
                // object to act on.
                GameCanvas.activeBlock.animator.release();
                GameCanvas.activeBlock = null;
            }
        }
    }
}
