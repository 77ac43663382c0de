import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one game state.
 */
public final class GameCanvas extends Canvas implements Updatable, Drawable, Tickable, Runnable {
    static final int DRAG_RESET = -1000;
    static int menuScroll;
    static int menuIndex;
    private static Sprite2 cursorSprite;
    static boolean loadPending;
    static int counter;
    private static Unit[] actors;
    static int loadState;
    private static long inputStartTime;
    private static int[] keyStates;
    static int[] params;
    static int[][] grid;
    public static int screenId;
    private static int[] keyCodes;
    static int[] offsetsX;
    static int[] offsetsY;
    static int[] sizes;
    private static String message;
    private static short[] shortData;
    private static int[] colors;
    private static int[] colorTargets;
    private static String title;
    public static int currentSlot;
    public static int[][] saveData;
    private static byte[] archiveData;
    private static Image bgImage;
    static boolean firstFrame;
    static boolean redraw;
    private static long lastTime;
    static boolean stateChanged;
    static boolean needsRepaint;
    private static boolean initialized;
    private static boolean started;
    private static boolean exiting;
    private static boolean hasKey;
    public static boolean debugMode;
    private static boolean[] effectFlags;
    private static boolean[] soundFlags;
    private static Unit currentActor;
    /** width and height of frame 13 of sprite 22; -1 until measured. */
    private static int bubbleWidth;
    private static int bubbleHeight;
    private static int levelCellCount;
    private static int[] bestScores;
    private static int[] levelCellPos;
    private static int[] cellPos;
    private static int moveStep;
    private static int moveVelX;
    private static int moveVelY;
    static int selectedSlot;
    static int currentLevel;
    private static boolean areaUnlocked;
    private static int alphaLevel;
    private static int pressX;          // press position (sentinel -1000)
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int releaseX;
    private static int releaseY;
    static boolean pressed;
    private static boolean dragged;
    static boolean released;
    private static int[] choiceOrder;
    private static int dialTarget;
    private static int dialIndex;
    private static int sliderMax;
    static boolean miniGameActive;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean[] buttonHeld2;
    private static int resultTimer;
    private static int miniGameDelay;
    private static int miniGameType;
    static int puzzlePalette;
    private static boolean successSoundPlayed;
    private static boolean arrowUsed;
    private static int hintBlinkTimer;
    private static boolean resultShown;
    private static boolean failVibrated;
    private static boolean resumeRequested;
    private static boolean refreshRequested;
    private static int variant;
    private static int correctIndex;
    private static int chosenIndex;
    private static int[] choiceAnswers;
    private static int[] choicePos;
    private static int listIndent;
    private static int listBottomOffset;
    private static boolean listPositioned;
    private static int sliderTarget;
    private static int sliderValue;
    private static int panelOffset;
    private static int sequenceProgress;
    private static int[] optionValues;
    private static int[] optionDefaults;
    private static boolean lastStepCorrect;
    private static int[] hintTable;
    public static Sprite[] sprites;
    static int mode;
    private static boolean listAchieved;
    private static boolean sliderAchieved;
    public static Graphics screenGraphics = null;
    private static Display display;

    private static void updateScore(int score) {
        // save best score per level
        cellStates[currentLevel] = cellStates[currentLevel] <= score ? score : cellStates[currentLevel];
        // Row 3 of saveData holds the highest score reached across all slots, so it only ever
        // grows. Level scores start at column 322.
        bestScores2[currentLevel2][322 + currentLevel] = cellStates[currentLevel];
        if (cellStates[currentLevel] > bestScores2[3][322 + currentLevel]) {
            bestScores2[3][322 + currentLevel] = cellStates[currentLevel];
        }

        // Levels 4, 9, 14 and so on end an area. For currentLevel at most 34, the else branch only
        // sees levels whose next level is in the same area, so currentLevel + 1 stays within 34
        // there.
        if ((currentLevel + 1) % 5 == 0) {
            if (currentLevel < 34) {
                // unlock new area(s) and adjust level
                if (cellStates[currentLevel + 1] == 0) {
                    areaUnlocked = true;
                    // unlock consecutive areas
                    while (containsTile(currentLevel / 5 + 1) && currentLevel < 34) {
                        currentLevel += 5;
                    }
                    // finished
                    if (currentLevel >= 34) {
                        currentLevel = 34;
                        areaUnlocked = false;
                    }
                }
                alphaLevel = 48;

                // unlock next level
                if (currentLevel < 34) {
                    // A best score of 1 marks a level as unlocked but not yet scored; a higher
                    // stored score is kept.
                    cellStates[currentLevel + 1] = (cellStates[currentLevel + 1] <= 1) ? 1
                            : cellStates[currentLevel + 1];
                    // save new unlocked level
                    bestScores2[currentLevel2][322 + currentLevel + 1] = cellStates[currentLevel + 1];
                    if (cellStates[currentLevel + 1] > bestScores2[3][322 + currentLevel + 1]) {
                        bestScores2[3][322 + currentLevel + 1] = cellStates[currentLevel + 1];
                    }
                }
            }
        }
        else {
            if (cellStates[currentLevel + 1] == 0) {
                alphaLevel = 0;
                // unlock next level
                bestScores2[currentLevel2][322 + currentLevel + 1] = 1;
                if (bestScores2[3][322 + currentLevel + 1] <= 0) {
                    bestScores2[3][322 + currentLevel + 1] = 1;
                    saveSlot(3);
                }
            }
            else if (cellStates[currentLevel + 1] > 0) {
                alphaLevel = 48;
            }
        }
        // save best score of all
        saveSlot(currentLevel2);
        saveSlot(3);
    }

    /**
     * Loads the level cell positions from the level archive.
     */
    private static void loadLevels() {
        openArchive("/8");
        levelCellCount = 0;

        int count;
        byte[] tmp;
        if ((tmp = decodeResource(0)) != null) {
            int pos = 0;
            while (pos < tmp.length) {
                // Each record is a run of little-endian 16-bit words. Word 4 (bytes 8 and 9 of the
                // record) holds the record's extra length, so a record spans that value plus 5
                // words. Example: word 4 = 7 gives 12 words, 24 bytes. A truncated archive throws
                // ArrayIndexOutOfBoundsException here or in the copy loop below.
                count = ((tmp[pos + 8 + 1] & 0xFF) << 8) | (tmp[pos + 8] & 0xFF);
                count += 5;
                int settings[] = new int[count];
                for (int i = 0; i < count; i++) {
                    settings[i] = ((tmp[pos + 1] & 0xFF) << 8) | (tmp[pos] & 0xFF);
                    pos += 2;
                }
                switch (settings[0]) {
                    case 22:
                        levelCellCount++;
                        for (int i = 0; i < settings.length; i += 1) {
                            // A type-22 record places cell settings[8], with X from word 2 and Y
                            // from word 3 moved down 29 pixels. levelCellPos keeps X,Y pairs, so
                            // it needs room for twice the highest cell index plus two.
                            levelCellPos[settings[8] << 1] = settings[2];
                            levelCellPos[(settings[8] << 1) + 1] = settings[3] + 29;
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
     * @param i the direction (+1|-1)
     * @return true when the animation has finished
     */
    private static boolean moveCursor(int i) {
        int x;
        int y;
        int sx;
        int sy;
        // Velocities are 8.8 fixed point, so step * vel >> 8 is the pixel offset after that many
        // steps. Example: a cell at x 28 has velX 1536, and at step 5 it is drawn at 28 + 30 = 58.
        x = cellPos[selectedSlot << 1] + ((moveStep * moveVelX) >> 8);
        y = cellPos[(selectedSlot << 1) + 1] + ((moveStep * moveVelY) >> 8);
        if (i == 1) {
            // Clamping at the centre keeps rounding from carrying the cell past (88, 123) on the
            // way in.
            sx = (moveVelX > 0) ? ((x > 88) ? 88 : x) : ((x < 88) ? 88 : x);
            sy = (moveVelY > 0) ? ((y > 123) ? 123 : y) : ((y < 123) ? 123 : y);
        } else {
            // On the way back cellPos already holds the centre, so the position is measured
            // backwards from it with the same velocity. computeVelocity must not run between the
            // two directions.
            sx = cellPos[selectedSlot << 1] - (((10 - moveStep) * moveVelX) >> 8);
            sy = cellPos[(selectedSlot << 1) + 1]
                    - (((10 - moveStep) * moveVelY) >> 8);
        }

        // Width grows from 40 at step 0 to 90 at step 10.
        int width = 40 + moveStep * 5;
        // Effect 11 is on only for this draw, and every exit path turns it off again.
        enableFlagAndInit(11, true);
        setEffectParam(11, 1, width);
        sprites[9].setPalette(0);

        // draw move motion
        if (i == 1) {
            if (moveStep >= 10) {
                // snap to the centre
                cellPos[selectedSlot << 1] = 88;
                cellPos[(selectedSlot << 1) + 1] = 123;
                disableFlag(11);
                return true;
            }
            sprites[9].drawFrame(screenGraphics, selectedSlot, sx, sy, 0);
            moveStep++;
        }
        // reverse
        else if (i == -1) {
            if (moveStep <= 0) {
                disableFlag(11);
                return true;
            }
            sprites[9].drawFrame(screenGraphics, selectedSlot, sx, sy, 0);
            moveStep--;
        }
        disableFlag(11);
        return false;
    }

    /**
     * Computes the per-step velocity (8.8 fixed point) that brings the selected
     * cell to the centre point (88, 123) in 10 steps.
     */
    private static void computeVelocity() {
        int dx;
        int dy;

        dx = 88 - cellPos[selectedSlot << 1];
        dy = 123 - cellPos[(selectedSlot << 1) + 1];
        // Division by 10 truncates toward zero; the snap at step 10 in moveCursor still lands the
        // cell exactly on the centre.
        moveVelX = (dx << 8) / 10;
        moveVelY = (dy << 8) / 10;
    }

    // whether the given area is one of the bonus areas
    private static boolean containsTile(int i0) {
        boolean b1 = false;
        for (int i = 0; i < Updatable.BONUS_AREAS.length; i += 1) {
            if (i0 == Updatable.BONUS_AREAS[i]) {

                b1 = true;
                break;
            }
        }
        return b1;
    }

    /**
     * Only commands 0, 1, 2, 4 and 5 do anything. For command 1, a pressed key with no listed
     * mapping leaves id 0, which is still passed to Hud.activate; state 6 is entered only when
     * activation succeeds.
     */
    private static void handleCommand(int cmd) {
        if (cmd == 0) {
            // clear the selection
            setSelection(-1, -1, false);
        }
        if (cmd == 1) {
            int GENERAL_ID = 0;
            switch (findFirstPressed()) {
                case 1:
                case 8:
                    GENERAL_ID = 21;
                    break;
                case 2:
                case 14:
                    GENERAL_ID = 32;
                    break;
                case 3:
                case 10:
                    GENERAL_ID = 23;
                    break;
                case 4:
                case 12:
                    GENERAL_ID = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    GENERAL_ID = 25;
                    break;
                case 19:
                    GENERAL_ID = 26;
                    break;
            }
            boolean b1;
            if (b1 = Hud.activate(GENERAL_ID)) enterState(6);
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
    static boolean inRect(int variableX, int variableY, int[] rectangle) {
        if (variableX < rectangle[0]) {
            return false;
        }
        if (variableX > rectangle[2]) {
            return false;
        }
        if (variableY < rectangle[1]) {
            return false;
        }
        if (variableY > rectangle[3]) {
            return false;
        }
        return true;
    }

    /**
     * Both arrays are {left, top, right, bottom}; rectangles that only share an edge count as
     * overlapping.
     */
    static boolean rectsOverlap(int[] variable, int[] rectangle2) {
        if (variable[0] > rectangle2[2]) {
            return false;
        }
        if (variable[2] < rectangle2[0]) {
            return false;
        }
        if (variable[1] > rectangle2[3]) {
            return false;
        }
        if (variable[3] < rectangle2[1]) {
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
    static void applyState(int i0) {
        mode = i0;
        Unit.difficulty2 = -1;

        if (mode == 1) {
            if (Unit.headNode != null) {
                int[] is = Unit.findRoute(Unit.mapWidths[0]);
                Unit.headNode.setPosition(is[0], is[1]);
                Unit.headNode.onAction(2);
                // hasKey and refreshRequested are set only when the main actor exists.
                hasKey = true;
                refreshRequested = true;
            }
            if (Unit.first != null) {
                int[] is = Unit.findRoute(Unit.mapHeights[0]);
                Unit.first.setPosition(is[0], is[1]);
                Unit.first.onAction(2);
            }
            if (Unit.current != null) {
                int[] is = Unit.findRoute(Unit.mapStarts[0]);
                Unit.current.setPosition(is[0], is[1]);
                Unit.current.onAction(2);
            }
            if (Unit.headC != null) {
                int[] is = Unit.findRoute(Unit.mapGoals[0]);
                Unit.headC.setPosition(is[0], is[1]);
                Unit.headC.onAction(2);
            }
            if (Unit.fourthBox != null) {
                int[] is = Unit.findRoute(Unit.editMode[0]);
                Unit.fourthBox.setPosition(is[0], is[1]);
                Unit.fourthBox.onAction(2);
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

        resetPointer();
    }

    /**
     * initiate states
     */
    static void enterStage(int i0) {
        miniGameType = i0;
        switch (i0) {
            case 9:
                sliderMax = 4;
                sequenceProgress = -1;
                lastStepCorrect = true;
                for (int i = 0; i < 4; i++) {
                    optionValues[i] = randomRange(0, 2);
                    optionDefaults[i] = 0;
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
                choiceAnswers[correctIndex] = 0;
                int BadFlag = 0;
                int GoodFlag = 0;
                // repeat until the other answers hold both a 1 and a 2
                while (true) {
                    for (int i = 0; i < 5; i++) {
                        if (i != correctIndex) {
                            int value = randomRange(1, 3);
                            choiceAnswers[i] = value;
                            if (value == 1) BadFlag = 1;
                            else if (value == 2) GoodFlag = 1;
                        }
                    }

                    if (BadFlag != 0 && GoodFlag != 0) {
                        break;
                    }
                    // regenerate a new set
                    BadFlag = 0;
                    GoodFlag = 0;
                }
                break;
            case 6:
                // Requires Actor.mainActor to be set. choiceOrder and the picks are rebuilt only
                // for body type 0 and otherwise keep their earlier values.
                if (Unit.headNode.next.lockState == 0) {
                    sliderMax = 6;
                    int sparks = 6;
                    choiceOrder = new int[6];
                    int RND = randomRange(0, sparks);
                    dialTarget = randomRange(0, sparks);
                    dialIndex = randomRange(0, sparks);
                    // Redraws until the two picks differ.
                    while (dialIndex == dialTarget) {
                        dialIndex = randomRange(0, sparks);
                    }
                    // rotated order of the choices
                    for (int i = 0; i < sparks; i++) {
                        // Adding sparks before the modulo keeps the result non-negative, since
                        // Java's % keeps the sign of the dividend. Example: RND 2 gives {4, 5, 0,
                        // 1, 2, 3}.
                        choiceOrder[i] = (i - RND + sparks) % sparks;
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
        buttonHeld2[1] = false;
        buttonHeld2[0] = false;
        resetPointer();

        // The focused actor is put back at its home position with no destination or velocity and
        // then released, so nothing carries over into the new stage.
        if (Unit.captive != null) {
            // stop it
            Unit.captive.dragging = false;
            Unit.captive.dragActive = false;
            // reset offset
            Unit.captive.posX = Unit.captive.lastX;
            Unit.captive.posY = Unit.captive.lastY;
            Unit.captive.damage = Unit.captive.armor;
            Unit.captive.dragZ = -1;
            Unit.captive.dragY2 = -1;
            Unit.captive.dragX2 = -1;
            Unit.captive.attackRange = 0;
            Unit.captive.bobX = 0;
            if (Unit.captive.target != null) {
                Unit.captive.emit(false, -1);
            }
            Unit.captive = null;
        }
        miniGameDelay = 0;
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
     * Draws the answer-picking stage. With i0 true the choices slide in; with false they slide
     * out, the chosen card rises and the header reacts to the chosen answer's value.
     */
    private static void drawStageSlide(boolean i0) {
        int textId = 12;

        int expression = 1;
        if (listPositioned) {
            expression = choiceAnswers[chosenIndex];
            Unit.headNode.next.colorIndex = expression;
        }
        sprites[22].drawFrame(screenGraphics, 5, 88 - listIndent - 22, 102, 0);
        // selection bubbles arranged on the right
        for (int i = 0; i < 5; i++) {
            int x = 152 - listIndent;
            int y = 61 + i * 25;
            // skip selected
            if (!listPositioned || i != chosenIndex) {
                sprites[40].drawFrame(screenGraphics, i + 6, x, y, 0);
            }
        }

        if (i0) {
            // slideOffset moves between 0 and 100 in steps of 14, and cardRise between 0 and 25 in
            // steps of 4; both are clamped at the ends.
            if ((listIndent -= 14) < 0) listIndent = 0;

            listBottomOffset = 0;
        } else {
            if ((listIndent += 14) > 100) listIndent = 100;

            if ((listBottomOffset += 4) > 25) listBottomOffset = 25;

            if (expression == 0) textId = 13;
            else if (expression == 1) textId = 11;
            else if (expression == 2) textId = 8;
        }
        // frame for header
        sprites[22].drawFrame(screenGraphics, 19, 1, 25, 0);

        // The arrows show only once the list has fully slid in.
        if (listIndent == 0) {
            sprites[42].drawFrame(screenGraphics, 12, 133, 26, 0);
            sprites[42].drawFrame(screenGraphics, 14, 133, 182, 0);
        }
        // left frame
        sprites[22].drawFrame(screenGraphics, 1, 3, 24, 0);

        // typeId must be at least 201, since typeId - 201 indexes Tables.spriteForType.
        int spriteIndex = Tables.spriteForType[Unit.headNode.next.boxKind - 201];
        sprites[spriteIndex].setPalette(puzzlePalette);
        sprites[spriteIndex].drawFrame(screenGraphics, expression, 63, 167, 0);

        sprites[40].drawFrame(screenGraphics, 0, 99, 62, 0);
        sprites[40].drawFrame(screenGraphics, 1 + correctIndex, 102, 62, 0);
        sprites[162].drawString(screenGraphics, getText(textId), 66, 33, 3);
        if (listPositioned) {
            int cardX = choicePos[0] - listIndent;
            if (i0) {
                int clipX;
                // clip away the header while the card slides
                setClipRect(clipX = sprites[22].getFrameWidth(19), 0, 176 - clipX, 205);
                sprites[40].drawFrame(screenGraphics, 6 + chosenIndex + 5, cardX, choicePos[1] - listBottomOffset, 0);
                // Later draws expect the full 176 by 205 screen clip back.
                setClipRect(0, 0, 176, 205);
            } else {
                sprites[40].drawFrame(screenGraphics, 6 + chosenIndex + 5, choicePos[0], choicePos[1] - listBottomOffset, 0);
            }
        }
        // The rising figure is clipped to a 29 by 64 window.
        setClipRect(91, 100, 29, 64);

        int isFlag = ((0xe2dc & (1 << (Unit.headNode.next.boxKind - 201))) == 0) ? 1 : 0;
        if (Unit.headNode.next.boxKind - 201 <= 1) {
            sprites[41].setPalette(puzzlePalette);
        } else {
            sprites[41].setPalette(0);
        }

        // hintTable holds three palettes per sprite row, so paletteIndex must stay in 0 to 2 to
        // remain in its row. Example: a sprite two past spriteForType[0] with paletteIndex 1 uses
        // entry 7.
        int hintRow = spriteIndex - Tables.spriteForType[0];
        sprites[41].setPalette(hintTable[hintRow * 3 + puzzlePalette]);
        sprites[41].drawFrame(screenGraphics, isFlag != 0 ? 0 : 1, 104, 145 - listBottomOffset, 0);

        setClipRect(0, 0, 176, 205);

        // frame for bubble
        sprites[22].drawFrame(screenGraphics, 4, 66, 102, 0);

        if (miniGameDelay != 1) drawBlinkingText(66, 168);

        if (!listAchieved) showMessage(-1, 348);
    }

    /**
     * Draws the guessing panel. With i0 true it shows the guess and target cards; with false it
     * slides the panel out 14 pixels per frame down to -97 and shows the main actor's reaction.
     */
    private static void drawChoicePanel(boolean i0) {
        int textId = 15;

        sprites[22].drawFrame(screenGraphics, 5, 88 + panelOffset - 22, 102, 0);
        // more up: skip at the last value
        if (sliderValue < sliderMax - 1) {
            int frame;
            // Until the hint is dismissed, the up arrow blinks for the first 40 frames, switching
            // frame every 10; after that it follows arrowUpHighlight.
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
            // A guessValue of -1 (no guess yet) never reaches here, so the default header stays.
            if (sliderValue > sliderTarget) textId = 18;
            else if (sliderValue < sliderTarget) textId = 17;
            else textId = 19;
        }

        Sprite v = sprites[162];
        Graphics g2 = screenGraphics;
        v.drawString(g2, getText(textId), 66, 33, 3);

        if (i0) {
            // Frame 6 stands for no guess; guesses 0 to 4 use frames 7 to 11.
            int which_card = (sliderValue == -1) ? 6 : 7 + sliderValue;
            sprites[42].drawFrame(screenGraphics, which_card, 18, 158, 0);
            sprites[42].drawFrame(screenGraphics, 1 + sliderTarget, 18, 158, 0);
            // The marker rises 8 pixels per target step, so target 3 draws it at y 80.
            sprites[42].drawFrame(screenGraphics, 0, 58, 104 - (sliderTarget << 3), 0);
        } else {
            if ((panelOffset -= 14) < -97) {
                panelOffset = -97;
            }
        }

        // Any mismatch, including no guess at all, gives expression 2.
        int shuri = (sliderValue == sliderTarget) ? 0 : 2;

        Unit.headNode.next.colorIndex = shuri;
        if (!i0) {
            int spriteIndex = Tables.spriteForType[Unit.headNode.next.boxKind - 201];
            sprites[spriteIndex].setPalette(puzzlePalette);
            sprites[spriteIndex].drawFrame(screenGraphics, shuri, 71, 174, 0);
        }

        sprites[22].drawFrame(screenGraphics, 4, 66, 102, 0);

        if (i0 && (sliderValue != -1)) drawBlinkingText(66, 168);

        if (!sliderAchieved && !arrowUsed)
            showMessage(-1, 349);
    }

}
