import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable
{
    static int scrollY;
    static int scrollX;
    private static boolean stateFlag;
    private static Sprite2 overlaySprite;
    private static Sprite2 markerSprite;
    static boolean initialized;
    private static int cameraX;
    static int frameTick;
    static boolean inputLocked;
    private static Unit[] actors;
    private static int[][] levelData;
    static int stepCount;
    private static int keyLeft;
    private static int keyDown;
    public static int keyFire;
    private static long lastTime;
    static int[] palette;
    static int[][] tileMap;
    static int[][] enemyData;
    public static int screenId;
    private static int activeHint;
    private static boolean keyRepeat;
    private static boolean keyReleased;
    public static int elapsedTime;
    private static boolean paintPending;
    private static int[] keyCodes;
    private static int[] animB;
    private static int[] menuItemsH;
    private static int[] helpLayout;
    private static int[] animA;
    private static int[] itemIds;
    private static int[] keyStates;
    private static int[] activeLayout;
    private static int nextScreen;
    private static int listIndex;
    private static int listLength;
    private static boolean dialogOpen2;
    private static boolean hasSave;
    private static int subStep;
    private static int subSteps;
    private static int loadDelay;
    private static String creditsText;
    private static byte[] spriteRequests;
    private static short[] cellData;
    private static int[] scoreTable;
    private static int[] mainMenu;
    private static int[] menuOffsets;
    private static int[] colors;
    private static int[] optionValues;
    private static int[] angles;
    private static int[] bestScores;
    private static int[] cursorHistory;
    private static int[] itemValues;
    private static int[] hitboxes;
    private static int selectedItem;
    private static int pendingAction;
    private static String[] labels;
    private static boolean isMenuReady;
    static boolean exitRequested;
    private static int difficulty;
    private static int choice;
    private static boolean hasInput2;
    public static int currentLevel2;
    public static int[][] bestScores2;
    private static byte[] resourceData;
    private static Image logoImage;
    private static byte[] decodeBuffer;
    private static boolean soundOn;
    private static boolean isMusicOn;
    private static boolean isHintOn;
    private static boolean pendingClose;
    private static boolean fromMenu2;
    static int ballX;
    static boolean levelComplete;
    private static Sprite2 cache;
    private static Sprite2 bannerSprite;
    private static int currentMode;
    static int returnState;
    private static boolean resumePending;
    private static boolean musicPending;
    private static int dialogIndex2;
    private static String basePath;
    private static boolean dirty2;
    private static short[] messageWidths;
    private static boolean flagE;
    private static short[][] fontTable;
    private static short[][] iconTable;
    private static int lastChoice;
    private static boolean drawingFlag;
    private static int loadProgress;
    private static boolean waitForKey;
    private static boolean scrolling;
    private static boolean activeFlag;
    private static int blinkTimer2;
    public static boolean menuConfirmed;
    private static boolean hasKey;
    public static boolean debugMode;
    private static boolean[] boardFlags;
    private static boolean[] keyHeld;
    private static boolean[] cellFlags;
    private static boolean[] slotUsed;
    private static boolean[] levelUnlocked;
    private static int slideY;
    private static boolean[] buttonHeld;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellOffsetX;
    private static int cellOffsetY;
    static int stage;
    private static Unit currentSprite;
    private static Unit currentMenuItem;
    private static int cellWidth2;
    private static int cellHeight2;
    private static long lastStepTime;
    private static Sprite2 cutsceneSprite;
    private static int cursorX2;
    private static int cursorY2;
    private static int hudWidth;
    private static int[] slotData;
    private static int[] comboKeys;
    public static boolean gameOver2;
    private static int comboIndex;
    private static int battleTick;
    static int selectedSlot;
    private static Unit activeBlock;
    private static boolean saveFlag;
    private static int battleDelay;
    private static int gestureKey;
    static boolean busy2;
    static boolean gameInProgress;
    private static int fadeAlpha2;
    private static boolean isFadeIn;
    private static boolean fadeActive;
    private static int creditsTick;
    private static int creditsOffset;
    private static int creditsSpeed;
    public static boolean paused2;
    private static Image[] icons;
    public static Sprite[] sprites;
    private static Sprite activeButton;
    private static Sprite2 backgroundSprite;
    private static int cursorColumn2;
    private static int cursorRow2;
    static boolean dialogOpen;
    static int gameMode;
    static int gameMode2;
    private static boolean alternateHint;
    private static boolean cameraEnabled;
    public static Graphics screenGraphics = null;
    private static boolean backPressed;
    private static int frameDelayOverride = -1;
    static int frameDelta;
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
                        paused2 = false;
                        creditsSpeed = 0;
                    }
                    if (message == 1) {
                        enterState(2);
                    }
                    if (message == 2) {
                        screenGraphics.setColor(0);
                        fillScreen(0, 0, 176, 205);
                    }
                    if (message == 4) {
                        paused2 = false;
                    }
                    if (message == 5) {
                    	paused2 = true;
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
                        if (!dirty2) {
                            if (!flagE)
                            {
                                // flagE makes the localisation load run once, even though message
                                // 1 arrives on every update.
                                flagE = true;
                                openArchive("/2");
                                // Stage 31 runs while archive "/2" is open and stage 32 after it
                                // is closed. Moving either call across closeArchive changes which
                                // data they can read.
                                runLoadStep(31);
                                closeArchive();
                                runLoadStep(32);
                                creditsSpeed = angles[0];
                                // angles[0] selects the language code used for the text file name.
                                loadLocalizedText("/" + getLanguageCode(creditsSpeed), 0);
                                creditsText = "";
                                basePath = getTableString(196);
                                messageWidths = sprites[163].wrapText(basePath, 166, 999999);
                            }
                            // The logo shows until elapsedTime passes 3500. The wrapped text then
                            // shows until it passes 7500, when the loader starts with the animB
                            // layout.
                            if (elapsedTime > 3500) {
                                dirty2 = true;
                                dialogOpen = true;
                            }
                        }
                        else if (elapsedTime > 7500) {
                            activeLayout = animB;
                            enterState(4);
                        }
                    }

                    if (message == 2)
                    {
                        if ((dialogOpen) || (backPressed)) {
                            screenGraphics.setColor(0);
                            fillScreen(0, 0, 176, 205);
                            if (!dirty2) {
                                // 88, 102 is the centre of the 176 by 205 screen used throughout
                                // this method.
                                sprites[160].drawFrame(screenGraphics, 0, 88, 102, 0);
                            } else {
                                sprites[163].setCharSpacing(4);
                                sprites[163].drawWrapped(screenGraphics, basePath, messageWidths, 88, 102, 0, 999, 3);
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
                        basePath = null;
                        messageWidths = null;
                    }
                    return;
                }
                case 3:
                {
                    if (message == 0) {
                        startMenu(9, 0, false);
                        isMenuReady = true;
                        cursorColumn2 = 1;
                        cursorRow2 = 0;
                        blinkTimer2 = 15;
                        activeFlag = false;
                        lastChoice = -1;
                        drawingFlag = false;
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
                        setSelection(-1, -1, false);
                        resetList();
                        if (currentMode == 13) {
                            // The boolean is stored as 1 or 0 in field 391 of the current slot
                            // before that slot is saved.
                            bestScores2[currentLevel2][391] = saveFlag ? 1 : 0;
                            saveSlot(currentLevel2);
                        }
                        frameDelayOverride = 1;
                        if (sprites[161] != null) {
                            activeBlock = new Unit();
                            activeBlock.animator = new Sprite2(sprites[161], 0, 0);
                            activeBlock.animator.setAnimation(0, -1);
                        }
                        loadProgress = 0;
                        stopSound(0);
                        if (!drawingFlag) {
                            // One index picks the tip from both tipTable and tipTableAlt, so both
                            // tables must be valid at every index this can return. drawingFlag
                            // keeps the same tip for the whole load. Screens that reset
                            // drawingFlag get a fresh tip on the next load.
                            lastChoice = randomRange(0, iconTable.length);
                            drawingFlag = true;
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
                        activeLayout = null;
                    }
                    if (message == 1) {
                        // For the layout used after the splash, the first 3 load steps are drawn
                        // without sub-step animation.
                        if (screenId == 4 && activeLayout == animB && listIndex < 3) {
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
                        // x position of the progress marker on the 139 pixel wide bar
                        int barX;
                        if (hasSave && subSteps > 0) {
                            int nextIndex = listIndex + 2 < listLength ? listIndex + 2 : listLength;
                            // loadTotal is a divisor on every path here, so it must be above zero
                            // before this screen paints.
                            int start = 139 * (listIndex + 1) / listLength;
                            int end = nextIndex * 139 / listLength;
                            int stepWidth = (end - start) / subSteps;
                            // Worked example with loadTotal 10, loadIndex 3 and subSteps 4: start
                            // = 139*4/10 = 55, end = 5*139/10 = 69, stepWidth = 14/4 = 3. At
                            // subStep 1 this gives 55 + 3*2 = 61, and the result is capped at end.
                            if ((barX = 139 * (listIndex + 1) / listLength + stepWidth * (subStep + 1)) > end) {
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
                        // 43, 44, 10 and 48 take their tip from tipTableAlt, and other targets use
                        // tipTable. No tip is shown before the first load step, or when nextState
                        // is -1.
                        if (nextScreen != 41 && nextScreen != 42) {
                            if (nextScreen != -1 && listIndex > 0) {
                                if (nextScreen != 43 && nextScreen != 44 && nextScreen != 10 && nextScreen != 48) {
                                    if (nextScreen != -1) {
                                        if (getText(fontTable[lastChoice][0]) != "") {
                                            sprites[162].drawString(screenGraphics, getText(fontTable[lastChoice][0]), 88, 36, 17);
                                        }
                                        Unit.label = "\\1" + getText(fontTable[lastChoice][1]) + "\\0";
                                        Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                        int lineHeight = sprites[163].getLineSpacing();
                                        // Font 163 is shared by all screens. Its line height is
                                        // forced to 10 only for this text and then put back.
                                        sprites[163].setLineSpacing(10);
                                        sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 70, 0, 9999, 17);
                                        sprites[163].setLineSpacing(lineHeight);
                                    }
                                } else {
                                    if (getText(iconTable[lastChoice][0]) != "") {
                                        sprites[162].drawString(screenGraphics, getText(iconTable[lastChoice][0]), 88, 36, 17);
                                    }
                                    Unit.label = "\\1" + getText(iconTable[lastChoice][1]) + "\\0";
                                    Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                    int lineHeight = sprites[163].getLineSpacing();
                                    sprites[163].setLineSpacing(10);
                                    sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 70, 0, 9999, 17);
                                    sprites[163].setLineSpacing(lineHeight);
                                }
                            }
                        } else {
                            // slotData keeps 5 ints per slot. The first one picks between the
                            // slot's two frames: slot 2 with a nonzero value draws frame 2*2+1 =
                            // 5.
                            int unlocked = slotData[selectedSlot * 5] == 0 ? 0 : 1;
                            sprites[14].drawFrame(screenGraphics, (selectedSlot << 1) + unlocked, 88, 33, 0);
                            if (listIndex > 0) {
                                sprites[162].drawString(screenGraphics, getText(250 + selectedSlot), 88, 53, 3);
                                Unit.label = "\\1" + getText(257 + selectedSlot) + "\\0";
                                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 160, 999999);
                                int lineHeight = sprites[163].getLineSpacing();
                                sprites[163].setLineSpacing(10);
                                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 100, 0, 9999, 3);
                                sprites[163].setLineSpacing(lineHeight);
                            }
                        }
                        // Once loading is done and a key is awaited, only the blinking prompt is
                        // drawn and the bar is skipped.
                        if (dialogOpen2 && waitForKey) {
                            drawBlinkingText(88, 195);
                            break;
                        }
                        if (waitForKey && (!waitForKey || dialogOpen2)) {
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
                            // The marker sits at barX from the bar's left edge at x 18, shifted 2
                            // pixels left.
                            activeBlock.animator.setPosition(barX + 18 - 2, 185);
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
                        setSelection(-1, -1, false);
                        cursorColumn2 = 1;
                        cursorRow2 = 0;
                        triggerSound(0);
                    }
                    if (message == 1) {
                        int key;
                        if (((key = findFirstPressed()) == 5) || (key == 11)) {
                            enterState(6);
                        }
                        if ((consumeRelease()) || ((busy2))) {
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
                        setItemList(2, colors, 2);
                        labels = new String[colors.length];
                        buildMenuLabels(colors, labels);
                        setSelection(0, 1, false);
                        cursorColumn2 = 1;
                        cursorRow2 = 0;
                        blinkTimer2 = 15;
                        activeFlag = false;
                        dialogOpen = true;
                        if (currentMode == 14) {
                            currentMode = 6;
                        }
                    }
                    if (message == 1) {
                        if (exitRequested) {
                            exitRequested = false;
                            cursorRow2 = 0;
                            cursorColumn2 = 1;
                        } else {
                            moveCursor();
                            int key = findFirstPressed();
                            if ((key == 18) || (key == 5) || (key == 11)) {
                                // Only the low 28 bits of a hitbox entry are compared as the item
                                // id, and the top 4 bits are ignored. All menus below test items
                                // this way.
                                if ((hitboxes[selectedItem] & 0xFFFFFFF) == 10) {
                                    soundOn = (!soundOn);
                                    // Item 10 flips both sound flags. It restarts the music when
                                    // music becomes on and stops it otherwise.
                                    if (isMusicOn = !isMusicOn) {
                                        triggerSound(0);
                                    } else {
                                        stopSound(0);
                                    }
                                    buildMenuLabels(colors, labels);
                                }
                                if ((hitboxes[selectedItem] & 0xFFFFFFF) == 11) {
                                    // When music is turned off, cameraEnabled records that it was
                                    // paused, not stopped. Turning it back on then resumes it
                                    // instead of restarting. Leaving this screen clears
                                    // cameraEnabled.
                                    if (isMusicOn = !isMusicOn) {
                                        if (!cameraEnabled) {
                                            stopSound(0);
                                            triggerSound(0);
                                        } else {
                                            SoundPlayer.resume(0);
                                        }
                                    } else {
                                        cameraEnabled = true;
                                        SoundPlayer.pause(0);
                                    }
                                    buildMenuLabels(colors, labels);
                                } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 98) {
                                    isHintOn = (!isHintOn);
                                    vibrateIfEnabled(500);
                                    buildMenuLabels(colors, labels);
                                    // The hint setting is saved right away, unlike the sound
                                    // toggles.
                                    saveSettings();
                                } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 86) {
                                    activeFlag = true;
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
                        if ((activeFlag) && (--blinkTimer2 <= 0)) {
                            pendingAction = 4;
                            nextScreen = 14;
                        }
                        updateFade(true);
                        if (currentMode == 10) {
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
                        cursorHistory[2] = selectedItem;
                        cameraEnabled = false;
                    }
                    return;
                }
                case 10:
                {
                    if (message == 0) {
                        resetPointer();
                        blinkTimer2 = 15;
                        activeFlag = false;
                        paused2 = true;
                        setItemList(5, mainMenu, 3);
                        labels = new String[mainMenu.length];
                        buildMenuLabels(mainMenu, labels);
                        setSelection(0, -1, false);
                        cursorColumn2 = 1;
                        cursorRow2 = 0;
                        lastChoice = -1;
                        drawingFlag = false;
                        setClipRect(0, 0, 176, 205);
                        dialogOpen = true;
                        clearKeyStates();
                    }
                    if (message == 3) {
                        activeFlag = false;
                        paused2 = false;
                        // Records that the pause menu was the last screen, so screens opened from
                        // it can route back.
                        currentMode = 10;
                        clearKeyStates();
                        menuConfirmed = false;
                    }
                    if (message == 1) {
                        if (exitRequested) {
                            exitRequested = false;
                            cursorRow2 = 0;
                            cursorColumn2 = 1;
                            // Each confirmation id maps to its own action. 249 goes through the
                            // loader to the main menu, 248 goes through the loader to state 13,
                            // and 294 restarts the level. Only answer 1 acts.
                            if (difficulty == 249 && choice == 1) {
                                enterState(4);
                                pendingAction = 0;
                                nextScreen = 6;
                                activeLayout = itemIds;
                                gameInProgress = false;
                                break;
                            }
                            if (difficulty == 248 && choice == 1) {
                                enterState(4);
                                pendingAction = 0;
                                nextScreen = 13;
                                activeLayout = menuItemsH;
                                gameInProgress = false;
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
                                if ((hitboxes[selectedItem] & 0xFFFFFFF) == 283) {
                                    isMusicOn = !isMusicOn;
                                    soundOn = !soundOn;
                                    playSoundEffect(9);
                                    buildMenuLabels(mainMenu, labels);
                                    dialogOpen = true;
                                } else {
                                    playSoundEffect(9);
                                    activeFlag = true;
                                }
                            }
                            if (activeFlag) {
                                dialogOpen = true;
                                menuConfirmed = true;
                                if (--blinkTimer2 <= 0) {
                                    if ((hitboxes[selectedItem] & 0xFFFFFFF) == 278) {
                                        enterState(returnState);
                                        playPendingSound();
                                    } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 288) {
                                        fromMenu2 = true;
                                        currentMode = 10;
                                        nextScreen = 34;
                                        activeLayout = helpLayout;
                                        enterState(4);
                                    } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 291) {
                                        pendingAction = 2;
                                        startMenu(248, 0, true);
                                    } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 292) {
                                        pendingAction = 2;
                                        startMenu(249, 0, true);
                                    } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 290) {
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
                            initPalette(-2145246686);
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
                    updateMenu(message);
                    return;
                }
                case 13:
                {
                    runState(message);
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
                        setSelection(-1, 1, false);
                        lastChoice = -1;
                        drawingFlag = false;
                        setSelection(-1, 1, false);
                        dialogOpen = true;
                        dialogIndex2 = 0;
                    }
                    if (message == 1) {
                        if (isKeyPressed(keyLeft)) {
                            playSoundEffect(11);
                            // Pages wrap over 15 entries. Going back from page 0 gives (0 - 1 +
                            // 15) % 15 = 14.
                            dialogIndex2 = (dialogIndex2 - 1 + 15) % 15;
                            dialogOpen = true;
                        } else if (isKeyPressed(keyDown)) {
                            playSoundEffect(11);
                            dialogIndex2 = (dialogIndex2 + 1 + 15) % 15;
                            dialogOpen = true;
                        } else if (isKeyHeld(19)) {
                            dialogOpen = true;
                            // Opened from the pause menu, back returns through the loader to state
                            // 10. Opened from anywhere else, it goes straight to the main menu.
                            if (currentMode == 10) {
                                fromMenu2 = false;
                                nextScreen = 10;
                                activeLayout = animA;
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
                        drawDialog();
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
                        setItemList(3, bestScores, 3);
                        setSelection(0, 1, false);
                        cursorColumn2 = 1;
                        cursorRow2 = 0;
                        dialogOpen = true;
                        blinkTimer2 = 15;
                        activeFlag = false;
                    }
                    if (message == 1) {
                        int key = findFirstPressed();
                        moveCursor();
                        if ((key == 18) || (key == 5) || (key == 11)) {
                            activeFlag = true;
                            playSoundEffect(9);
                        } else if (key == 19) {
                            playSoundEffect(10);
                            triggerSound(0);
                            pendingAction = 4;
                            nextScreen = 6;
                        }
                        if ((activeFlag) && (--blinkTimer2 <= 0)) {
                            // Items 78 and 79 start the same game state 13 and differ only in
                            // gameMode2, 0 or 1.
                            if ((hitboxes[selectedItem] & 0xFFFFFFF) == 78) {
                                currentMode = 37;
                                gameMode2 = 0;
                                nextScreen = 13;
                                activeLayout = menuItemsH;
                                enterState(4);
                                loadPlayerRecord();
                                battleTick = 0;
                                battleDelay = 48;
                            } else if ((hitboxes[selectedItem] & 0xFFFFFFF) == 79) {
                                currentMode = 37;
                                gameMode2 = 1;
                                nextScreen = 13;
                                activeLayout = menuItemsH;
                                enterState(4);
                                loadPlayerRecord();
                                battleTick = 0;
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
                        // ballX is stored in field 7 of the current slot and saved when this
                        // screen closes.
                        bestScores2[currentLevel2][7] = ballX;
                        saveSlot(currentLevel2);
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
                    handlePhase(message);
                    return;
                }
                case 42:
                {
                    if (message == 0) {
                        // Every message is passed to the state 41 handler first. The tutorial adds
                        // its checks and drawing on top.
                        handlePhase(0);
                        // On re-entry with returnState already 42, the tutorial setup is skipped
                        // so the current stage and pointer survive a trip through the pause menu.
                        if (returnState == 42) {
                            return;
                        }
                        returnState = 42;
                        hasInput2 = true;
                        cellWidth2 = sprites[22].getFrameWidth(13);
                        cellHeight2 = sprites[22].getFrameHeight(13);
                        lastStepTime = System.currentTimeMillis();
                        cutsceneSprite = new Sprite2(sprites[95], 0, 0);
                        cutsceneSprite.setAnimation(0, -1);
                        cursorY2 = (cursorX2 = 0);
                        hudWidth = -1;
                    }
                    if (message == 1) {
                        handlePhase(1);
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
                                if ((Unit.enabled[cameraX]) && 
                                        (Unit.colorCodes[cameraX] - 121 == 3)) {
                                    stage += 1;
                                }
                                break;
                            case 4:
                                if ((Unit.enabled[cameraX]) && 
                                        (Unit.colorCodes[cameraX] - 121 == 3) && (Unit.barracksUnlocked[0])) {
                                    stage += 1;
                                }
                                break;
                            case 6:
                                if ((Unit.disabled) && 
                                        (Unit.focusUnit.kind2 == 11)) {
                                    stage += 1;
                                }
                                break;
                            case 7:
                                if (Unit.disabled) break;
                                stage += 1;
                                lastStepTime = System.currentTimeMillis();
                                // Field 362 of the slot is set and saved when the drag ends, so
                                // the completed tutorial is stored before its last page.
                                bestScores2[currentLevel2][362] = 1;
                                alternateHint = true;
                                saveSlot(currentLevel2);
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
                        handlePhase(2);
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
                                int pointerX = tileMap[0][0];
                                // The enemy's map y minus scrollY gives its screen y.
                                int pointerY = enemyData[0][0] - scrollY;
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
                        handlePhase(3);
                    }
                    return;
                }
                case 43:
                {
                    GameCanvas canvas = this;
                    if (message == 0) {
                        if (hasKey) {
                            triggerSound(mapSoundId(selectedSlot));
                            hasKey = false;
                        } else {
                            playPendingSound();
                        }
                        lastChoice = -1;
                        drawingFlag = false;
                        returnState = 43;
                        hasInput2 = true;
                        setSelection(2, -1, false);
                        activeLayout = null;
                        currentMode = 43;
                        resetPointer();
                    }
                    if (message == 1) {
                        int key = findFirstPressed();
                        if (!gameOver2) {
                            // The combo advances only on an exact key match. Another key resets
                            // it, and -1 leaves progress as it is. Completing it sets gameOver2
                            // and stops further checks.
                            if ((key ^ comboKeys[comboIndex]) == 0) {
                                comboIndex += 1;
                                if (comboIndex >= comboKeys.length) {
                                    gameOver2 = (!gameOver2);
                                    comboIndex = 0;
                                }
                            } else if (key != -1) {
                                comboIndex = 0;
                            }
                        }
                        // Opening the pause menu clears both held-button flags, so no button stays
                        // held when play resumes.
                        if (isKeyPressed(18)) {
                            paused2 = true;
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
                            fadeAlpha2 += step;
                            // After a step the alpha is clamped to the target, and creditsOffset
                            // counts the updates spent there, up to 12. Fading in by 24 from 0
                            // reaches 264 after 11 updates and is clamped to 255. Fading out by 48
                            // from 255 drops to 15 after 5 updates and is clamped to 16.
                            if (((fadingIn) && (fadeAlpha2 >= target)) || ((!fadingIn) && (fadeAlpha2 <= target)))
                            {
                                fadeAlpha2 = target;
                                creditsOffset = Math.min(creditsOffset + 1, 12);
                                // applyState(creditsTick) runs only once the screen has stayed
                                // fully covered for 12 updates. creditsTick is then set to -1 so
                                // the same state is not applied again.
                                if ((fadingIn) && (creditsOffset == 12)) {
                                    applyState(creditsTick);
                                    creditsTick = -1;
                                    // If applyState left no fade running, or left a fade-in, a
                                    // fade-out from 255 starts here so the screen always uncovers
                                    // after the switch.
                                    if ((!fadeActive) || (isFadeIn)) {
                                        fadeAlpha2 = 255;
                                        fadeActive = true;
                                        isFadeIn = false;
                                        creditsOffset = 0;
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
                            paused2 = true;
                            // The debug overlay keeps the game paused. Fire closes it only after
                            // isIdleExpired allows.
                            if ((isKeyHeld(keyFire)) && 
                                    (isIdleExpired())) {
                                paused2 = false;
                                debugMode = false;
                                playSoundEffect(9);
                                resetPointer();
                                clearKeyStates();
                            }
                        }
                        // In gameMode 8 with no active hint, dialog 464 opens.
                        if ((screenId == 43) && (gameMode == 8) && 
                                (activeHint == -1)) {
                            startMenu(464, 1, false);
                            isMenuReady = true;
                        }
                    }
                    if (message == 2) {
                        canvas.drawScreen();
                        canvas.updatePanels();
                        // Paused play is dimmed, except when state 44 is current.
                        if ((paused2) && (screenId != 44)) {
                            initPalette(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                        }
                        if (debugMode) {
                            initPalette(-2145246686);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                            sprites[22].getFrameWidth(0);
                            sprites[22].getFrameHeight(0);
                            sprites[22].drawFrame(screenGraphics, 0, 88, 103, 0);
                            sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                            int titleWidth = sprites[22].getFrameWidth(1);
                            sprites[22].drawFrame(screenGraphics, 1, 176 - titleWidth >> 1, 24, 0);
                            sprites[14].drawFrame(screenGraphics, (selectedSlot << 1) + 1, 88, 85, 0);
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
                            // fadeAlpha2 goes in the top byte with zero in the low 24 bits. At 255
                            // the colour is 0xFF000000.
                            initPalette(0 | fadeAlpha2 << 24);
                            fillPatternRect(screenGraphics, 0, 0, 176, 205);
                        }
                    }

                    if (message == 4) {
                        // Message 4 opens the pause menu, except in gameMode 8 on this screen.
                        if ((screenId != 43) || (gameMode != 8)) {
                            enterState(10);
                        }
                    }
                    if (message == 5) {
                        paused2 = true;
                    }
                    return;
                }
                case 44:
                {
                    updateScene(message);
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
                        blinkTimer2 = 15;
                        activeFlag = false;
                        setSelection(-1, -1, false);
                    }
                    if (message == 1) {
                        if (isKeyPressed(keyFire)) {
                            activeFlag = true;
                        }
                        // A fire press starts the 15-update blink, and then state 36 follows.
                        if ((activeFlag) && (--blinkTimer2 <= 0)) {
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
                        lastChoice = -1;
                        drawingFlag = false;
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
                        activeLayout = itemIds;
                        enterState(4);
                    }
                    if (message == 2) {
                        sprites[5].drawFrame(screenGraphics, 0, 0, 0, 0);
                        sprites[162].drawString(screenGraphics, getText(265), 88, 1, 17);
                        initPalette(-2130706433);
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
        enterState(returnState);
    }

}
