import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared by every instance. The constructor points instance at the newest
 * canvas.
 */
public final class GameCanvas
        extends Canvas
        implements Drawable, Updatable, Tickable, Runnable {

    static int                  levelIndex;
    private static boolean      started;
    private static SoundPlayer soundManager;
    static int                  pressedKeys;
    static boolean[]            keyFlags;
    private static Unit[]       scenes;
    private static int[]        slotValues;
    private static int          keyLeft;
    private static int          keyDown;
    private static int          actionKeyOk;
    private static int          actionKeyNext;
    public static int           keyFire;
    private static long         inputStartTime;
    private static int[]        closeButtonRect;
    static int[]                levelData;
    public static int           screenId;
    private static int          nextState;
    private static boolean      restoreScreen;
    private static boolean      isPressed;
    private static int          fadeAlpha;
    public static int           elapsedTime;
    private static int[]        rowOffsets;
    private static int[]        colOffsets;
    private static int[]        frameTable;
    private static boolean      loopEnabled;
    private static int          textVariant;
    private static int[]        zoneTable;
    private static int[]        bonusTable;
    private static int[]        hitTable;
    private static int          pendingAction;
    private static boolean      isMenuReady;
    private static boolean      exitRequested;
    private static int          gamePart;
    private static int          choice;
    private static boolean      connected;
    private static int          heightOffset;
    private static boolean      cameraPaused;
    public static int           currentLevel2;
    public static int[][]       bestScores2;
    private static byte[]       rawData;
    private static int          bufferPos;
    private static Image        backBuffer;
    private static boolean      isHintOn;
    private static boolean      assetsLoaded;
    private static boolean      overlayClosable;
    private static boolean      infoClosable;
    private static boolean[]    closeButtonState;
    private static boolean      closeButtonReady;
    private static boolean      needsRepaint;
    private static boolean      quitRequested;
    private static boolean      ending;
    private static int          blinkTimer;
    private static boolean      hazardOn;
    public static boolean       isPaused;
    private static boolean[]    keysHeld;
    private static boolean[]    keysReleased;
    private static boolean      infoReady;
    private static boolean      inputBlocked;
    private static Unit         activeScene;
    private static int          pressX;
    private static int          pressY;
    private static int          releaseX;
    private static int          releaseY;
    private static boolean      pointerHeld;
    private static boolean      pointerEnabled;
    private static int          gestureKey = -1;
    static boolean              pointerGesture;
    static boolean              pointerPending;
    private static int          ghostTimer;
    private static int          dialTarget;
    private static int          dialIndex;
    private static int          sliderMax;
    static boolean              miniGameActive;
    private static boolean      leftPressed;
    private static boolean      rightPressed;
    private static boolean      upPressed;
    private static boolean      downPressed;
    private static boolean[]    buttonHeld2;
    private static int          resultTimer;
    private static int          miniGameDelay;
    private static int          miniGameType;
    static int                  puzzlePalette;
    private static int          failFrame;
    private static boolean      successSoundPlayed;
    private static boolean      arrowUsed;
    private static int          hintBlinkTimer;
    private static boolean      resultShown;
    private static boolean      failVibrated;
    private static int          chosenIndex;
    private static int[]        itemY;
    private static int[]        choicePos;
    private static int          listIndent;
    private static int          listBottomOffset;
    private static boolean      listPositioned;
    private static int          sliderTarget;
    private static int          sliderValue;
    private static int          sequenceProgress;
    private static int[]        optionValues;
    private static int[]        optionDefaults;
    private static boolean      lastStepCorrect;
    private static boolean      stepEntered;
    private static boolean      hasMoved;
    private static int[]        angles2;
    private static int          angleIndex;
    private static int[]        angleBuffer;
    public static Sprite[]      sprites;
    private static String       dialogText;
    private static int          cursorRow;
    static boolean              dialogOpen;
    private static int          dialogHold;
    static int                  overlayState;
    private static boolean      listAchieved;
    private static boolean      sliderAchieved;
    private static boolean      sequenceAchieved;
    private static int          cameraSpeed2;
    private static int          cameraAccel;
    public static Graphics      screenGraphics = null;
    private static int          lastScreen;
    private static Display      display;
    private static boolean      inPaint;
    private static MIDlet       midlet;
    private long                instanceStamp;
    private static int          frameDelayOverride = -1;
    static int                  frameDelta;
    private static long         lastTickMillis;
    static GameCanvas           instance;
    private static Hashtable    keyMapAlt;
    private static Hashtable    cacheTable;
    private static boolean      keysConfigured;
    private static int          chunkCount;
    private static int[][]      effectParams;
    private static int          logoX;

    // Draws the sequence puzzle: the instruction text, the step markers and, while active, the arrows.
    private static void drawSequencePuzzle(boolean active) {
        // Text 21 while active, 22 once every step matches, 8 otherwise.
        int textId = 21;
        if (!active) {
            if (sequenceProgress == optionValues.length) {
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
            if (sequenceProgress == optionValues.length) {
                outcome = 0;
            }
        }
        Unit.headNode.next.colorIndex = outcome;
        sprites[22].drawFrame(screenGraphics, 19, 23, 25, 0);
        // The table index is kind - 201, so kind must be at least 201.
        int typeSprite = Tables.spriteForType[Unit.headNode.next.boxKind - 201];
        sprites[typeSprite].setPalette(puzzlePalette);
        sprites[typeSprite].drawFrame(screenGraphics, outcome, 88, 166, 0);
        sprites[22].drawFrame(screenGraphics, 1, 25, 24, 0);
        int frameWidth;
        int textWidth = (frameWidth = sprites[22].getFrameWidth(1)) - 15;
        int shownTextId = textId;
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
        for (int step = 0; step < optionValues.length; step++) {
            int frame = optionDefaults[step];
            if (step < sequenceProgress) {
                frame = 3;
            }
            int offset = optionValues[step] == 0 ? 0 : 4;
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
            if (!lastStepCorrect && sequenceProgress < optionValues.length) {
                int right = optionValues[sequenceProgress] == 0 ? 1 : 0;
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
        if (Unit.headNode.next.colorIndex == 0) {
            if (!successSoundPlayed) {
                playSound(0, successSound, false);
                successSoundPlayed = true;
            }
            if (hasMoved) {
                // One sparkle is added per call until there are 8, and each lives 8 calls.
                if (angleIndex < 8) {
                    angleBuffer[angleIndex] = 8;
                    angleIndex++;
                }
                int i2 = 0;
                int i3 = 0;
                int i4 = 0;
                int i5 = 0;
                int aliveMask = 0;
                for (int index = 0; index < 8; index++) {
                    if (angleBuffer[index] != 0) {
                        // Degrees become 256 steps per turn: 90° gives 64. The trig result is
                        // shifted right by 8, so the radius is 50 px.
                        int angle = (angles2[index] << 8) / 360;
                        // Mini-games 7 and 8 draw the ring 19 px to the left.
                        int x = 88 + (50 * cosine(angle) >> 8) + (miniGameType != 7 && miniGameType != 8 ? 0 : -19);
                        int y = 102 + (50 * sine(angle) >> 8);
                        // The offset shrinks as life runs out: life 8 gives 15 px and life 1 gives
                        // 1 px.
                        int rise = angleBuffer[index] * 15 / 8;
                        sprites[38].drawFrame(screenGraphics, 0, x, y + rise, 0);
                        angleBuffer[index]--;
                        if (angleBuffer[index] != 0) {
                            // One bit per living sparkle. When no bit remains, the burst ends.
                            aliveMask |= 1 << index;
                        }
                    }
                }
                if (aliveMask == 0) {
                    hasMoved = false;
                }
            }
            if (angleIndex == 8) {
                // resultTimer drops to 0 once 29 - resultTimer reaches 13. The value 3 set on
                // confirm gives 26, so it resets at once.
                int remaining = 29 - resultTimer;
                int i3 = 0;
                int alpha;
                if ((alpha = 255 - remaining * 20) <= 0) {
                    resultTimer = 0;
                }
                sprites[38].drawFrame(screenGraphics, 17, 88, 145, 0);
                return;
            }
        } else if (Unit.headNode.next.colorIndex != 1 && Unit.headNode.next.colorIndex == 2) {
            // failFrame advances each call but is drawn only while below the animation's frame
            // count.
            if (resultTimer < 29) {
                int frameCount = sprites[38].getAnimationLength(0);
                if (failFrame < frameCount) {
                    int remaining = 29 - resultTimer;
                    int i3 = 0;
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

    // Allocates the close button's press/release pair and its x, y, width, height rect.
    private static void initDefaults() {
        closeButtonState = new boolean[2];
        closeButtonRect = new int[4];
    }

    GameCanvas(Object midletObject, Object displayObject) {
        super();
        instance = this;
        lastScreen = -1;
        inPaint = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        initDefaults();
        cacheTable = new Hashtable();
        // Number keys, '#', '*' and the soft keys
        (keyMapAlt = new Hashtable()).put(new Integer(48), new Integer(6));
        keyMapAlt.put(new Integer(49), new Integer(7));
        keyMapAlt.put(new Integer(50), new Integer(1));
        keyMapAlt.put(new Integer(51), new Integer(9));
        keyMapAlt.put(new Integer(52), new Integer(3));
        keyMapAlt.put(new Integer(53), new Integer(5));
        keyMapAlt.put(new Integer(54), new Integer(4));
        keyMapAlt.put(new Integer(55), new Integer(13));
        keyMapAlt.put(new Integer(56), new Integer(2));
        keyMapAlt.put(new Integer(57), new Integer(15));
        keyMapAlt.put(new Integer(35), new Integer(17));
        keyMapAlt.put(new Integer(42), new Integer(16));
        keyMapAlt.put(new Integer(-6), new Integer(18));
        keyMapAlt.put(new Integer(-7), new Integer(19));
        // Directional keys and select
        cacheTable.put(new Integer(-5), new Integer(5));
        cacheTable.put(new Integer(-1), new Integer(1));
        cacheTable.put(new Integer(-2), new Integer(2));
        cacheTable.put(new Integer(-3), new Integer(3));
        cacheTable.put(new Integer(-4), new Integer(4));
        lastTickMillis = System.currentTimeMillis();
        instanceStamp = lastTickMillis;
        chunkCount = 0;
        (effectParams = new int[13][])[8] = new int[6];
        initEffect(8);
        effectParams[10] = new int[2];
        initEffect(10);
        effectParams[11] = new int[3];
        initEffect(11);
        logoX = 0;
        keysConfigured = true;
        putHashValue(false, 50, 8);
        putHashValue(false, 52, 10);
        putHashValue(false, 54, 12);
        putHashValue(false, 56, 14);
        putHashValue(false, 53, 11);
        // isPressed makes the first frame run the entry message for screen 1.
        screenId = 1;
        nextState = -1;
        restoreScreen = false;
        isPressed = true;
        fadeAlpha = 0;
        elapsedTime = 0;
        int index = 0;
        // This replaces the field's initial -1.
        frameDelayOverride = 0;
    }

    /**
     * Per-frame step, in this order: pointer gestures, mini-game input, the close button, screen
     * switching, the menu, volume saving, the dialog drawing, then the countdowns.
     */
    private void handleInput2() {
        // Screen 49 skips gesture handling entirely, and ghostTimer is not counted down there.
        if (screenId != 49) {
            // While ghostTimer runs, no new gesture is read and gestureKey keeps its last value.
            if (ghostTimer > 0) {
                ghostTimer--;
            } else {
                gestureKey = -1;
                pointerGesture = false;
                int i1 = 0;
                // Turn a finished pointer drag into a key action
                if (consumeRelease()) {
                    pointerGesture = true;
                    // cursorMode and cursorFrame hold the release point here and are compared with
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
                if (pointerHeld) {
                    pointerPending = true;
                }
            }
        }
        // Mini-game input runs only while cameraPaused, with no delay, outside screens 10 and 11,
        // without overlay 8 and while not paused.
        if (miniGameActive && (cameraPaused && miniGameDelay == 0 && screenId != 10 && screenId != 11
                && overlayState != 8 && !isPaused)) {
            // 0 marks that no start time has been taken yet, so the first eligible frame sets it.
            if (inputStartTime == 0L) {
                inputStartTime = System.currentTimeMillis();
            }
            switch (miniGameType) {
                case 6:
                    if (Unit.headNode.next.lockState == 0) {
                        if (isKeyPressed(keyFire) && !inputBlocked) {
                            buttonHeld2[0] = true;
                        } else if (pointerEnabled) {
                            buttonHeld2[0] = wasPressedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            buttonHeld2[1] = true;
                            buttonHeld2[0] = false;
                        }
                        // The dial resolves on the press itself, while the slider and sequence
                        // wait for the release. outcome 0 means a match and 2 a miss.
                        if (buttonHeld2[0]) {
                            resultTimer = 3;
                            playSound(0, 9, false);
                            if (dialIndex == dialTarget) {
                                Unit.headNode.next.colorIndex = 0;
                                playSound(0, 24, false);
                            } else {
                                Unit.headNode.next.colorIndex = 2;
                                playSound(0, 28, false);
                            }
                            buttonHeld2[1] = false;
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
                        itemY[0] = 152 - (chosenIndex == 0 ? 0 : listIndent);
                        itemY[1] = 61 + 25 * chosenIndex;
                        choicePos[0] = itemY[0];
                        choicePos[1] = itemY[1];
                        break;
                    }
                    if (isKeyPressed(keyFire) && !inputBlocked) {
                        buttonHeld2[0] = true;
                        itemY[0] = 104;
                        itemY[1] = 145 - listBottomOffset + 10;
                        playSound(0, 23, false);
                        if (!listAchieved) {
                            // Slot 358 is set and saved on the first confirm only.
                            bestScores2[currentLevel2][358] = 1;
                            listAchieved = true;
                            saveSlot(currentLevel2);
                        }
                    }
                    if (isKeyPressed(actionKeyNext) && !inputBlocked) {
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
                    if (isKeyPressed(actionKeyOk) && !inputBlocked) {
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
                    if (isKeyPressed(actionKeyOk) && !inputBlocked) {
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
                    if (isKeyPressed(actionKeyNext) && !inputBlocked && sliderValue != -1) {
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
                        if (isKeyPressed(keyFire) && !inputBlocked) {
                            buttonHeld2[0] = true;
                        } else if (pointerEnabled) {
                            buttonHeld2[0] = wasPressedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            buttonHeld2[1] = true;
                            buttonHeld2[0] = false;
                        }
                        if (buttonHeld2[1]) {
                            resultTimer = 3;
                            if (sliderValue == sliderTarget) {
                                playSound(0, 26, false);
                            } else {
                                playSound(0, 28, false);
                            }
                            // Slot 359 is recorded on the first confirm, whether or not the value
                            // matched.
                            if (!sliderAchieved) {
                                bestScores2[currentLevel2][359] = 1;
                                sliderAchieved = true;
                                saveSlot(currentLevel2);
                            }
                            buttonHeld2[1] = false;
                            resultShown = true;
                        }
                    }
                    break;
                case 9:
                    if (isKeyPressed(keyLeft) && !inputBlocked) {
                        leftPressed = true;
                        arrowUsed = true;
                    } else if (isKeyPressed(keyDown) && !inputBlocked) {
                        rightPressed = true;
                        arrowUsed = true;
                    } else if (sequenceProgress != -1) {
                        if (isKeyPressed(keyDown) && !inputBlocked) {
                            buttonHeld2[0] = true;
                        } else if (pointerEnabled) {
                            buttonHeld2[0] = wasPressedIn(159, 273, 265, 76);
                        }
                        if (isKeyReleased(keyFire)) {
                            buttonHeld2[1] = true;
                            buttonHeld2[0] = false;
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
                    } else if (buttonHeld2[1]) {
                        resultTimer = 3;
                        if (sequenceProgress == optionValues.length) {
                            playSound(0, 27, false);
                        } else {
                            playSound(0, 28, false);
                        }
                        // Slot 360 is recorded on the first confirm, whether or not the sequence
                        // was complete.
                        if (!sequenceAchieved) {
                            bestScores2[currentLevel2][360] = 1;
                            sequenceAchieved = true;
                            saveSlot(currentLevel2);
                        }
                        buttonHeld2[1] = false;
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
                        if (sequenceProgress < optionValues.length && direction == optionValues[sequenceProgress]) {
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
        if ((overlayClosable && overlayState == 3 || infoClosable && (screenId == 41 || screenId == 42))
                && (screenId != 41 && screenId != 42 || infoReady)
                && (screenId != 10 && screenId != 39 && screenId != 40 && screenId != 8 && screenId != 45)) {
            // The pointer is reset once when the close button first becomes active, so an earlier
            // touch cannot press it.
            if (!closeButtonReady) {
                resetPointer();
                closeButtonReady = true;
            }
            if (isKeyPressed(keyFire) && !inputBlocked) {
                closeButtonState[0] = true;
            } else if (pointerEnabled) {
                // If the rect is x, y, width, height, the hit area grows 10 px left, 11 right, 5
                // up and 6 down.
                closeButtonState[0] = wasPressedIn(closeButtonRect[0] - 10, closeButtonRect[1] - 5,
                        closeButtonRect[2] + 21, closeButtonRect[3] + 11);
            }
            if (isKeyReleased(keyFire) && !inputBlocked) {
                closeButtonState[1] = true;
                closeButtonState[0] = false;
            }
            // A release closes the overlay when overlay 3 is up; otherwise it closes info screens
            // 41 and 42.
            if (closeButtonState[1]) {
                if (overlayState == 3) {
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
        GameCanvas canvas = this;
        // Order matters here. Message 3 runs while screenId still holds the old screen, then the
        // switch happens, and isPressed makes the entry message 0 run further down in this same
        // frame.
        if (restoreScreen) {
            canvas.handleMessage(3);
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
            canvas.handleMessage(0);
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
                setSelection(0, -1, false);
            }
            // updateFade may clear isMenuReady. When it does, key states are cleared before
            // message 1, so the keys that closed the menu never reach the scene.
            updateFade(true);
            if (!isMenuReady) {
                clearKeyStates();
                canvas.handleMessage(1);
            }
        } else {
            canvas.handleMessage(1);
        }
        fadeAlpha++;
        elapsedTime += frameDelta;
        SoundPlayer.update();
        // Store the volume whenever the player has changed it
        if (screenId >= 5) {
            Object pending = null;
            try {
                Controllable controllable;
                if ((controllable = SoundPlayer.getPlayer(0)) != null) {
                    int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                    if (bufferPos != level) {
                        // Clamped to 0–100, the VolumeControl level range, before it is stored in
                        // one byte. Byte 1 holds vibration and byte 2 holds hints.
                        if (level > 100) {
                            level = 100;
                        } else if (level < 0) {
                            level = 0;
                        }
                        rawData[0] = (byte) level;
                        rawData[1] = (byte) (isHintOn ? 1 : 0);
                        rawData[2] = (byte) (hazardOn ? 1 : 0);
                        RecordStore store;
                        // The store is opened only to count its records and is closed again at
                        // once; loadSettings and saveSettings do the actual work.
                        int numRecords = (store = RecordStore.openRecordStore("SallyStudio2", true)).getNumRecords();
                        store.closeRecordStore();
                        // savedVolume -1 means nothing has been synced yet. If records already
                        // exist, the stored settings are loaded instead of being overwritten by
                        // the player's current level.
                        if (numRecords > 0 && bufferPos == -1) {
                            loadSettings();
                        } else {
                            saveSettings();
                        }
                        bufferPos = rawData[0];
                    }
                }
            } catch (Exception e1) {}
        }
        // While dialogHold runs, the whole draw step is skipped.
        if (dialogHold > 0) {
            dialogHold--;
        } else {
            GameCanvas drawCanvas = this;
            if (isMenuReady) {
                drawCanvas.handleMessage(2);
                boolean alternateText = cameraPaused;
                // The clip grows from the centre as cursorRow rises: cursorRow 150 gives
                // revealWidth 88 and x (176 - 88) >> 1 = 44, and 300 gives the full 176 px. The
                // shift binds after the subtraction.
                int revealWidth = 176 * cursorRow / 300;
                setClipRect(176 - revealWidth >> 1, 0, revealWidth, 205);
                int i2 = 0;
                int boxHeight = heightOffset;
                // textVariant 1 forces the alternate texts 299 and 300 in place of 4 and 5.
                if (textVariant == 1) {
                    alternateText = true;
                }
                if (gamePart == 0) {
                    if (sprites[167] != null) {
                        sprites[167].drawFrame(screenGraphics, 7, 88, 102, 0);
                    }
                    if (screenId == 3) {
                        int mouthHeight = sprites[167].getFrameHeight(5);
                        sprites[167].drawFrame(screenGraphics, 5, 88, mouthHeight >> 1, 0);
                    }
                    sprites[162].drawString(screenGraphics, dialogText, 88, 122, 3);
                } else if (gamePart == 1) {
                    // The two-choice box is 108 px taller than the plain message.
                    boxHeight += 108;
                    if (sprites[167] != null) {
                        sprites[167].drawFrame(screenGraphics, 7, 88, 102, 0);
                    }
                    if (screenId == 3) {
                        int mouthHeight = sprites[167].getFrameHeight(5);
                        sprites[167].drawFrame(screenGraphics, 5, 88, mouthHeight >> 1, 0);
                    }
                    // Box height and heightOffset cancel out apart from rounding. heightOffset 20
                    // gives 122 - 64 + 10 = 68, and heightOffset 0 gives 122 - 54 + 0 = 68.
                    int textY = 122 - (boxHeight >> 1) + (heightOffset >> 1);
                    sprites[163].setPalette(0);
                    sprites[163].drawString(screenGraphics, dialogText, 88, textY, 3);
                    // The first row sits heightOffset / 2 + 20 below the text. The second row is
                    // 30 px further down.
                    int rowY = textY + ((heightOffset >> 1) + 30 - 10);
                    Sprite font = sprites[162];
                    int i5 = 4;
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
                        setSelection(0, 1, false);
                    } else {
                        setSelection(0, -1, false);
                    }
                } else {
                    setSelection(0, -1, false);
                }
                drawSelection();
                dialogOpen = true;
            } else {
                drawCanvas.handleMessage(2);
                drawSelection();
            }
        }
        // The pending sound plays once when cameraSpeed counts down to zero or below, and -1 then
        // marks it idle. A value of exactly 0 also plays it.
        if (cameraSpeed2 > 0) {
            cameraSpeed2 -= frameDelta;
        } else if (cameraSpeed2 != -1) {
            playPendingSound();
            cameraSpeed2 = -1;
        }
        // While cameraAccel runs, dialogOpen is forced true every frame.
        if (cameraAccel > 0) {
            dialogOpen = true;
            cameraAccel -= frameDelta;
            return;
        }
        cameraAccel = -1;
    }
}
