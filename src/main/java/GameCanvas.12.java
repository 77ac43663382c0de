import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int globalCounter;
    static int globalIndex;
    private static Sprite2 cursorAnimation;
    private static Sprite2 selectionAnimation;
    private static int actionIndex;
    private static int cameraY;
    private static int itemIndex;
    private static int selectedSlot2;
    private static int delayFrames;
    static int bulletCount;
    static int frameCounter;
    static boolean showActionText;
    private static Unit[] actorPool;
    static int menuIndex;
    private static long lastTime;
    static int[] valueTable;
    static int[][] layoutTable;
    static int[][] offsetTable;
    public static int screenId;
    private static int[] menuItemsD;
    // Records of four ints: level id, sprite type, palette, spare
    static int[] levelRecords;
    private static int[] activeLayout;
    private static int nextScreen;
    private static int[] bufferValues;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] extraValues;
    private static String titleText;
    public static int currentLevel2;
    public static int[][] bestScores2;
    private static byte[] rawData;
    private static int[] indexTable;
    static int ballX;
    private static long startTime;
    private static boolean[] unlockedFlags;
    private static String statusText;
    private static Sprite2 effectAnimation;
    private static boolean[] visitedFlags;
    static boolean popupVisible;
    private static int popupType;
    private static boolean[] tabHasNew;
    private static boolean[] collisionB;
    private static boolean[] activeFlags;
    private static boolean[] collisionD;
    private static boolean[] collisionE;
    private static boolean[] enabledFlags;
    private static int slideY;
    private static int introFrame;
    private static boolean introPaused;
    private static boolean introDone;
    private static int[] counters;
    private static Sprite2 bannerAnimation;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellOffsetX;
    private static int cellOffsetY;
    private static int slideHeight;
    private static String descriptionText;
    static int stage;
    private static Unit focusActor;
    private static Unit targetActor;
    public static boolean optionFlag;
    static int currentLevel;
    private static Unit playerActor;
    public static Sprite[] sprites;
    private static int pendingAction;
    private static boolean alternateHint;
    public static Graphics screenGraphics = null;
    static int frameDelta;
    private static String languageCode = "FR";

    private void handlePhase(int phase) {
        if (phase == 0) {
            playSound(0, 1, false);
            screenId = 41;
            setSelection(2, 3, false);
            cellWidth = sprites[23].getFrameWidth(11);
            cellHeight = sprites[23].getFrameHeight(11);
            cellOffsetX = sprites[23].getFrameWidth(19);
            cellOffsetY = sprites[23].getFrameHeight(19);
            slideHeight = sprites[47].getFrameHeight(0);
            // The slide is only placed above the screen on a fresh start, so re-entering keeps its
            // position.
            if (introFrame == 0) {
                slideY = -slideHeight;
            }
            for (int idx = 0; idx < Unit.enabled.length; idx++) {
                Unit.enabled[idx] = false;
            }
            resetSelections();
            // Every tab flag is cleared first, so exactly one tab is selected.
            Unit.enabled[cameraY] = true;
            markSelected(selectedSlot2);
            bannerAnimation = new Sprite2(sprites[24], 88, 106);
            bannerAnimation.setAnimation(0, -1);
            resetScroll(0, 0);
        }
        if (phase == 1) {
            updateGame();
            boolean wasInRange = introPaused;
            // The slide holds still for frames 8 to 24, and input opens at frame 32. introFrame
            // only counts while the slide is still moving.
            introPaused = introFrame > 7 && introFrame < 25;
            introDone = introFrame >= 32;
            // wasInRange holds the previous frame's pause flag, so the sound plays once, on the
            // frame the pause starts.
            if (!wasInRange && introPaused) {
                playSound(0, 14, false);
            }
            // The slide moves a quarter of its height per frame until it is fully past the
            // 205-high screen. For example, a height of 40 moves 10 px per frame.
            if (slideY < 205 + slideHeight) {
                introFrame++;
                if (!introPaused) {
                    slideY += slideHeight >> 2;
                }
            }
            if (!introDone) {
                resetPointer();
            }
            if (introDone && !popupVisible && !Unit.disabled) {
                for (int idx = 0; idx < 4; idx++) {
                    Unit actor = Unit.slots[idx];
                    Unit next;
                    for (; actor != null; actor = next) {
                        // next is read before release, so the walk does not rely on the node once
                        // it is released.
                        next = actor.nextUnit;
                        actor.tryUseAbility();
                    }
                }
                for (int idx = 0; idx < 4; idx++) {
                    for (int pass = 0; pass < collisionB.length; pass++) {
                        switch (idx) {
                        case 0:
                            // Reset and break together leave the flag true only if some entry is
                            // set.
                            for (int row = 0; row < collisionB.length; row++) {
                                tabHasNew[idx] = false;
                                if (collisionB[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.enabled[idx]) {
                                // maxItemIndex follows the selected tab, so it is the last row
                                // index of that tab.
                                delayFrames = collisionB.length - 1;
                            }
                            break;
                        case 1:
                            for (int row = 0; row < activeFlags.length; row++) {
                                tabHasNew[idx] = false;
                                if (activeFlags[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.enabled[idx]) {
                                delayFrames = activeFlags.length - 1;
                            }
                            break;
                        case 2:
                            // Only the first two entries of tab2New are looked at here.
                            tabHasNew[idx] = collisionD[0] || collisionD[1];
                            if (Unit.enabled[idx]) {
                                delayFrames = collisionD.length - 1;
                            }
                            break;
                        case 3:
                            for (int row = 0; row < collisionE.length; row++) {
                                tabHasNew[idx] = false;
                                if (collisionE[row]) {
                                    tabHasNew[idx] = true;
                                    break;
                                }
                            }
                            if (Unit.enabled[idx]) {
                                delayFrames = collisionE.length - 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
                handleInput();
                // The first confirm sets save field 362, stores the slot, and re-enters state 41
                // at step 9. A later confirm, with no overlay open, leaves for state 4.
                if (isKeyPressed(19)) {
                    playSound(0, 9, false);
                    if (!alternateHint) {
                        bestScores2[currentLevel2][362] = 1;
                        alternateHint = true;
                        saveSlot(currentLevel2);
                        Unit.disabled = false;
                        stage = 9;
                        frameCounter = countAvailable();
                        enterState(41);
                    } else if (!Unit.disabled) {
                        // The sheet is nulled as well as released, because drawing checks for null
                        // to stop the banner.
                        if (sprites[24] != null) {
                            sprites[24].release();
                            sprites[24] = null;
                        }
                        nextScreen = 43;
                        // Both names now refer to the same array.
                        activeLayout = menuItemsD;
                        enterState(4);
                        // Money is written into field 7 before the slot is saved, so the stored
                        // slot holds the current balance.
                        bestScores2[currentLevel2][7] = ballX;
                        saveSlot(currentLevel2);
                        // savedValues[0] must be at least as long as newValues[0].
                        for (int idx = 0; idx < Unit.routes2[0].length; idx++) {
                            Unit.boxPositions[0][idx] = Unit.routes2[0][idx];
                        }
                        resetSelections();
                        resetMenuState();
                        pendingAction = 1;
                    }
                }
            } else if (Unit.disabled) {
                Unit.confirmSelection(Unit.focusUnit);
            }
            // Action text takes priority over item text. While a choice is active, the last
            // description is kept.
            if (showActionText) {
                descriptionText = getTableString(Unit.colorCodes[actionIndex]);
            } else if (bulletCount == -1) {
                switch (cameraY) {
                case 0:
                    descriptionText = getTableString(Unit.tileIds[itemIndex]);
                    break;
                case 1:
                    descriptionText = getTableString(Unit.itemIds[itemIndex]);
                    break;
                case 2:
                    descriptionText = getTableString(Unit.soundIds[itemIndex]);
                    break;
                case 3:
                    descriptionText = getTableString(Unit.spriteIds[itemIndex]);
                    break;
                default:
                    break;
                }
            }
        }
        if (phase == 2) {
            drawScreen();
            for (int idx = 0; idx < 4; idx++) {
                // Tab frames are 15 + idx when selected and 11 + idx otherwise.
                sprites[23].drawFrame(screenGraphics, (Unit.enabled[idx] ? 15 : 11) + idx, counters[idx], 13, 0);
                if (Unit.enabled[idx]) {
                    switch (idx) {
                    case 0:
                        for (int sub = 0; sub < Unit.spellUnlocked.length; sub++) {
                            // Rows overlap by one pixel. For example, with itemHeight 20 the rows
                            // start at 48, 67 and 86.
                            sprites[23].drawFrame(screenGraphics, (Unit.spellUnlocked[sub] ? 24 : 19) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (collisionB[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 1:
                        for (int sub = 0; sub < Unit.enemyFlags.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.enemyFlags[sub] ? 33 : 29) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (activeFlags[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 2:
                        for (int sub = 0; sub < Unit.coinFlags.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.coinFlags[sub] ? 39 : 37) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (collisionD[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    case 3:
                        for (int sub = 0; sub < Unit.barracksUnlocked.length; sub++) {
                            sprites[23].drawFrame(screenGraphics, (Unit.barracksUnlocked[sub] ? 44 : 41) + sub, 8, 48 + sub * (cellOffsetY - 1), 0);
                            if (collisionE[sub]) {
                                drawSlotMarker(sub, false);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            for (int idx = 0; idx < 4; idx++) {
                if (tabHasNew[idx]) {
                    drawSlotMarker(idx, true);
                }
            }
            if (sprites[24] != null) {
                sprites[24].drawFrame(screenGraphics, 1, 88, 102, 0);
                bannerAnimation.update(frameDelta);
                bannerAnimation.draw();
            }
            sprites[31].drawFrame(screenGraphics, 1, 88, 0, 0);
            sprites[163].drawString(screenGraphics, formatMoney(ballX), 88, 1, 3);
            if (screenId == 41) {
                short[] lines = sprites[163].wrapText(descriptionText, 97, 9999);
                sprites[163].drawWrapped(screenGraphics, descriptionText, lines, 67, 162, 0, 2, 20);
            }
            if (popupVisible && introDone) {
                initPalette(-2145246686);
                fillPatternRect(screenGraphics, 0, 0, 176, 205);
                sprites[22].getFrameWidth(0);
                sprites[22].getFrameHeight(0);
                sprites[22].drawFrame(screenGraphics, 0, 88, 102, 0);
                sprites[32].drawFrame(screenGraphics, 0, 88, 102, 0);
                int labelWidth = sprites[22].getFrameWidth(16);
                // The shift binds after the subtraction, so this is (176 - labelWidth) / 2, which
                // centres the label on the 176-wide screen. For example, a label 120 wide lands at
                // x 28.
                sprites[22].drawFrame(screenGraphics, 16, 176 - labelWidth >> 1, 23, 0);
                // Text ids of the popup's title and body, and the sprite of its picture
                int leftIcon = -1;
                int rightIcon = -1;
                int panelIcon = -1;
                switch (popupType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    panelIcon = 27;
                    leftIcon = 195 + (popupType << 2);
                    rightIcon = 196 + (popupType << 2);
                    break;
                case 4:
                    panelIcon = 27;
                    leftIcon = 211;
                    rightIcon = 212;
                    break;
                case 5:
                case 6:
                    panelIcon = 111 + (popupType - 5);
                    // Types 5 and 6 take ids two apart after the type-4 pair: type 5 gives 213/214
                    // and type 6 gives 215/216. The shift binds after the subtraction.
                    leftIcon = 211 + (popupType - 4 << 1);
                    rightIcon = 212 + (popupType - 4 << 1);
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    panelIcon = 27;
                    // Types 7 to 10 step by four from 197, so their pairs sit between those of
                    // types 0 to 3. For example, type 7 gives 197/198 and type 0 gives 195/196.
                    leftIcon = 197 + (popupType - 7 << 2);
                    rightIcon = 198 + (popupType - 7 << 2);
                    break;
                default:
                    break;
                }
                // Records are four ints each, so record << 2 is the record's first field. At most
                // four records may match the current level, or the arrays overrun. Only the second
                // match is drawn; if fewer than two match, type 0 and palette 0 are used.
                if (panelIcon != 27) {
                    int[] spriteTypes = new int[4];
                    int[] palettes = new int[4];
                    int recordCount = levelRecords.length / 4;
                    int found = 0;
                    for (int record = 0; record < recordCount; record++) {
                        int level = levelRecords[record << 2];
                        if (currentLevel == level) {
                            spriteTypes[found] = levelRecords[(record << 2) + 1];
                            palettes[found] = levelRecords[(record << 2) + 2];
                            found++;
                        }
                    }
                    int spriteIndex = ItemTable.itemSprites[spriteTypes[1]];
                    sprites[spriteIndex].setPalette(palettes[1]);
                    sprites[spriteIndex].drawAnimFrame(screenGraphics, 14, 0, 36, 105, 0);
                    sprites[36].drawFrame(screenGraphics, 75 + (popupType - 5), 32, 44, 0);
                    sprites[32].drawFrame(screenGraphics, 1, 88, 77, 0);
                    sprites[panelIcon].drawFrame(screenGraphics, 0, 135, 82, 0);
                } else {
                    sprites[114].drawFrame(screenGraphics, 0, 73, 70, 0);
                    // Types 7 to 10 use frame (type - 7) * 6 + 5, and the lower types use type * 6
                    // + 2. For example, type 8 gives frame 11 and type 2 gives frame 14.
                    sprites[panelIcon].drawFrame(screenGraphics, (popupType > 6 ? popupType - 7 : popupType) * 6 + (popupType > 6 ? 5 : 2), 84, 38, 0);
                }
                int textWidth = labelWidth - 6;
                Unit.label = getTableString(leftIcon);
                Unit.infoGlyphs = sprites[162].wrapText(Unit.label, textWidth, 999999);
                // Spacing is saved and restored so the 10 used here does not change other text
                // drawn with this sheet.
                int titleSpacing = sprites[162].getLineSpacing();
                sprites[162].setLineSpacing(10);
                sprites[162].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 32, 0, 9999, 3);
                sprites[162].setLineSpacing(titleSpacing);
                Unit.label = getTableString(rightIcon);
                Unit.infoGlyphs = sprites[163].wrapText(Unit.label, 144, 999999);
                int bodySpacing = sprites[163].getLineSpacing();
                sprites[163].setLineSpacing(10);
                sprites[163].drawWrapped(screenGraphics, Unit.label, Unit.infoGlyphs, 88, 130, 0, 9999, 3);
                sprites[163].setLineSpacing(bodySpacing);
                // Blinking prompt
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    sprites[162].drawString(screenGraphics, getTableString(277), 88, 195, 3);
                }
            }
            if (Unit.disabled) {
                Unit.drawSelectionInfo(Unit.focusUnit);
            }
            sprites[47].drawFrame(screenGraphics, 0, 88, slideY, 0);
            updatePanels();
            // The empty-list message shows outside state 42, and only once the slide is below y
            // 153 and no popup is up.
            if (frameCounter == 0 && screenId != 42) {
                String message = getTableString(478);
                short[] lines = sprites[163].wrapText(message, 97, 9999);
                if (!popupVisible && slideY > 153) {
                    sprites[163].drawWrapped(screenGraphics, message, lines, 104, 84, 0, 2, 3);
                }
            }
        }
    }

    /**
     * Clears the active and marked flags of all four tabs, but leaves the "new" flags alone.
     */
    private static void resetSelections() {
        for (int pl = 0; pl < Unit.spellUnlocked.length; pl++) {
            Unit.spellUnlocked[pl] = false;
            Unit.doorFlags[pl] = false;
        }
        for (int pl = 0; pl < Unit.enemyFlags.length; pl++) {
            Unit.enemyFlags[pl] = false;
            Unit.enabledSlots[pl] = false;
        }
        for (int pl = 0; pl < Unit.coinFlags.length; pl++) {
            Unit.coinFlags[pl] = false;
            Unit.enabledPairs[pl] = false;
        }
        for (int pl = 0; pl < Unit.barracksUnlocked.length; pl++) {
            Unit.barracksUnlocked[pl] = false;
            Unit.enabledGroups[pl] = false;
        }
    }

    /**
     * In state 41, any selectedTab other than 0, 1 or 2 marks tab 3. In state 42, only tab 3 can
     * be marked, and only after step 4. Marking a slot clears its "new" flag.
     */
    private static void markSelected(int slot) {
        if (screenId == 41) {
            if (cameraY == 0) {
                Unit.spellUnlocked[slot] = true;
                Unit.doorFlags[slot] = true;
                collisionB[slot] = false;
                return;
            }
            if (cameraY == 1) {
                Unit.enemyFlags[slot] = true;
                Unit.enabledSlots[slot] = true;
                activeFlags[slot] = false;
                return;
            }
            if (cameraY == 2) {
                Unit.coinFlags[slot] = true;
                Unit.enabledPairs[slot] = true;
                collisionD[slot] = false;
                return;
            }
            Unit.barracksUnlocked[slot] = true;
            Unit.enabledGroups[slot] = true;
            collisionE[slot] = false;
            return;
        }
        if (screenId == 42 && cameraY == 3 && stage > 4) {
            Unit.barracksUnlocked[slot] = true;
            Unit.enabledGroups[slot] = true;
            collisionE[slot] = false;
        }
    }

    /**
     * The marker alternates between frames 51 and 52 every 1024 ms. With inPanel, slot is a tab
     * index and the marker sits on that tab. Otherwise slot is a row, and the marker sits 10 px
     * below the row's top.
     */
    private static void drawSlotMarker(int slot, boolean inPanel) {
        int icon = 51;
        if ((System.currentTimeMillis() & 1024L) != 0L) {
            icon = 52;
        }
        if (inPanel) {
            sprites[23].drawFrame(screenGraphics, icon, counters[slot] + 30, 31, 0);
            return;
        }
        sprites[23].drawFrame(screenGraphics, icon, 10, 58 + slot * (cellOffsetY - 1), 0);
    }
}
