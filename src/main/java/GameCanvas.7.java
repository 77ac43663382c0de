import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {
    static int scrollY, cursorY3;
    private static Sprite2 cursorSprite;
    static int frameCounter;
    static int mode;
    private static int actionKeyOk, actionKeyNext;
    private static int[] dataFlags;
    public static int screenId;
    private static boolean isPressed;
    public static int screenSubState;
    private static boolean dirty4;
    private static int[] menuItemsK;
    private static int[] activeLayout;
    private static int nextScreen, listIndex, listLength;
    private static boolean dialogOpen2, hasSave;
    private static int idleTicks, levelTicks;
    private static int difficulty2;
    private static byte[] spriteRequests;
    private static short[] cellData;
    private static int[] cursorHistory;
    private static int[] indexOffsets, hitboxes;
    private static int selectedItem, scrollOffset;
    private static int cursorX, cursorY, pendingAction;
    private static boolean isMenuReady;
    private static int gamePart, difficulty;
    private static String bannerText;
    private static int choice;
    private static boolean connected;
    private static int heightOffset;
    private static byte[][] tileData;
    public static int[][] bestScores2;
    private static boolean soundOn, isMusicOn, isHintOn;
    private static long archiveSeed;
    private static boolean flagH, activeFlag;
    private static int blinkTimer2;
    private static Unit currentSprite;
    static boolean busy;
    private static Image[] icons;
    public static Sprite[] sprites;

    private static String dialogText;
    private static int cursorColumn2, cursorRow2;

    private static boolean dialogOpen, dialogClosed;
    private static int dialogHold;
    public static Graphics screenGraphics = null;
    static int frameDelta;

    private static void tickQueue() {
        try {
            // Exceptions from one stage are printed and swallowed so the queue keeps advancing.
            if (listIndex < listLength) runLoadStep(activeLayout[listIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!dialogOpen2) {
            // While hasSave is set, the list does not advance and only idle ticks are counted.
            if (hasSave) {
                ++idleTicks;
            } else {
                if (listIndex < listLength) ++listIndex;
                idleTicks = 0;
                if (listIndex >= listLength) {
                    // After the list is exhausted, dialogOpen2 is set on the seventh further tick
                    // when levelTicks starts at 0.
                    if (levelTicks > 5) dialogOpen2 = true;
                    ++levelTicks;
                }

                resetPointer();
                busy = false;
            }
        }
    }

    private static Sprite createSprite(int resourceId, int imageMask, boolean buildImages, boolean releaseData) {
        return createSpriteFull(resourceId, imageMask, 0, 0, buildImages, releaseData, false, false);
    }

    private static Sprite createSpriteFull(int resourceId, int imageMask, int offsetX, int offsetY, boolean buildImages, boolean releaseData, boolean persistent, boolean directImages) {
        Sprite sprite = new Sprite();
        sprite.load(decodeResource(resourceId), 0);
        if (persistent) {
            sprite.setPersistent(true);
        }

        // one image is built for each bit set in the mask
        for (int bit = 0; imageMask >> bit != 0; ++bit) {
            if ((imageMask >> bit & 1) != 0 && buildImages) {
                if (directImages) {
                    sprite.buildImage(bit, 0, -1);
                } else {
                    sprite.buildImage(bit, 0, -1);
                }
            }
        }

        // Data is released only when images were built from it.
        if (buildImages && releaseData) sprite.releaseData();

        return sprite;
    }

    // Handles the pending slots in order until one of them is not finished yet.
    private static boolean hasPendingFlags() {
        int slot;
        boolean stalled;
        for (boolean done = (slot = findNextActiveSlot(0)) == -1; !done; done = stalled || slot == -1) {
            // An unload returns true and the loop goes on. A load returns false and stops it, so
            // one call performs at most one sprite load. The result is true while another active
            // slot lies beyond the last one handled.
            stalled = done || !applyFlags(slot);
            slot = findNextActiveSlot(slot + 1);
        }

        return slot >= 0;
    }

    private static void flushPendingFlags() {
        // Restarts at the same slot rather than slot + 1. It moves on only because applyFlags
        // clears bits 0 and 1 of the slot it handled.
        for (int slot = findNextActiveSlot(0); slot != -1; slot = findNextActiveSlot(slot)) {
            applyFlags(slot);
        }

    }

    /**
     * Handles one slot's request byte. Bit 0 asks for a load, bit 1 for an unload and bit 2 only
     * reports done. Bit 3 builds images, bit 4 then releases the raw data, bit 5 marks the sprite
     * persistent and bit 7 uses direct images. The resource id is the slot number itself. Returns
     * false only after a load (or a bit-0 request on a slot that already has a sprite).
     */
    private static boolean applyFlags(int slot) {
        boolean done = false;
        if ((spriteRequests[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean buildImages = (spriteRequests[slot] & 8) != 0;
                boolean releaseData = (spriteRequests[slot] & 16) != 0;
                boolean persistent = (spriteRequests[slot] & 32) != 0;
                boolean directImages = (spriteRequests[slot] & 128) != 0;
                sprites[slot] = createSpriteFull(slot, cellData[slot], 0, 0, buildImages, releaseData, persistent, directImages);
                // -8 clears the three request bits and keeps the attribute bits, so the slot no
                // longer counts as active.
                spriteRequests[slot] &= -8;
            }
        } else if ((spriteRequests[slot] & 2) != 0) {
            // 0xFFFF means drop the whole sprite. Any other mask frees only images that are both
            // loaded and requested. With 0b0110 loaded and 0b0011 requested, only image 1 is
            // freed.
            if ((cellData[slot] & '\uffff') == '\uffff') {
                sprites[slot].release();
                sprites[slot] = null;
                spriteRequests[slot] = 0;
            } else {
                int loaded = getSlotAttributeMask(slot);

                for (int bit = 0; bit < 16; ++bit) {
                    if ((loaded & cellData[slot] & 1 << bit) != 0) {
                        sprites[slot].freeImage(bit, -1);
                    }
                }

                spriteRequests[slot] &= -3;
            }

            cellData[slot] = 0;
            done = true;
        } else if ((spriteRequests[slot] & 4) != 0) {
            done = true;
        }

        return done;
    }

    private static void markUnusedSlots() {
        for (int slot = 0; slot < 160; ++slot) {
            // 68 is bits 2 and 6. Slots with either set are never released here, and neither are
            // the slots in PERSISTENT_SLOTS. Only the first 160 slots are examined, though the
            // request scans run to 330.
            if ((spriteRequests[slot] & 68) == 0) {
                boolean unused = true;

                for (int i = 0; i < Tickable.PERSISTENT_SLOTS.length; ++i) {
                    if (slot == Tickable.PERSISTENT_SLOTS[i]) {
                        unused = false;
                        break;
                    }
                }

                if (unused) {
                    setSlotState(slot, '\uffff', 1, 0);
                }
            }
        }

    }

    private static void showSlot(int slot, int imageMask, int flags) {
        playSlotSound(slot, 1, 0, flags);
    }

    private static void playSlotSound(int slot, int imageMask, int state, int flags) {
        setSlotState(slot, imageMask, 0, flags);
        // Loads the sprite at once from archive "/7" instead of leaving the request for the
        // per-frame queue.
        openArchive("/7");
        applyFlags(slot);
        applyFlags(slot);
        closeArchive();
    }

    private static void setSlotVisible(int slot, int imageMask, int flags) {
        setSlotState(slot, imageMask, 0, flags);
    }

    private static void setSlotState(int slot, int imageMask, int state, int flags) {
        if (state == 0) {
            // A load request is skipped when the sprite exists and already has every requested
            // image and attribute flag. With mask 0b0011 loaded and 0b0101 requested, ~0b0011 &
            // 0b0101 = 0b0100, so image 2 is missing and the request stands.
            boolean missingImages = (~getSlotAttributeMask(slot) & imageMask) != 0;
            boolean missingFlags = (~(spriteRequests[slot] & -8) & flags) != 0;
            // With no flags, any existing sprite counts as enough, whatever images it has.
            if (flags == 0) {
                missingFlags = false;
                missingImages = false;
            }

            if (sprites[slot] != null && !missingImages && !missingFlags) {
                return;
            }
        } else if (state == 1) {
            // An unload cancels a pending load. If no sprite exists, nothing is recorded.
            if ((spriteRequests[slot] & 1) != 0) {
                spriteRequests[slot] = 0;
            }

            if (sprites[slot] == null) {
                return;
            }
        }

        // Overwrites the whole request byte, dropping earlier flags. The mask is stored as a
        // short, so only 16 image bits survive.
        spriteRequests[slot] = (byte) (1 << state | flags);
        cellData[slot] = (short) imageMask;
    }

    private static int findNextActiveSlot(int start) {
        for (int slot = start; slot < 330; ++slot) {
            if ((spriteRequests[slot] & 3) != 0) return slot;
        }

        return -1;
    }

    private static int countActiveSlots() {
        int count = 0;

        for (int slot = 0; slot < 330; ++slot) {
            if ((spriteRequests[slot] & 1) != 0) ++count;
        }

        return count;
    }

    private static int getSlotAttributeMask(int slot) {
        if (sprites[slot] == null) {
            return 0;
        } else {
            int mask = 0;

            for (int bit = 0; bit < 16; ++bit) {
                if (!sprites[slot].hasImage(bit)) {
                    if ((spriteRequests[slot] & 32) != 0) {
                    }
                } else {
                    mask |= 1 << bit;
                }
            }

            return mask;
        }
    }

    private static void loadSprite(int slot, int resourceId, int frame, boolean buildImages, boolean releaseData) {
        if (sprites[slot] == null) {
            openArchive("/2");
            sprites[slot] = createSprite(resourceId, 1, false, false);
            // The mapping entry must be read before the archive is closed. The sprite's images are
            // not built here (buildImages is false).
            short[] mapping = (short[]) readObject(3);
            sprites[slot].setColors(mapping);
            closeArchive();
        }
    }

    private static void setItemList(int label, int[] items, int visibleRows) {
        indexOffsets = items;
        cursorX = items.length;

        for (int i = 0; i < cursorX; ++i) {
            hitboxes[i] = items[i];
        }

        scrollOffset = 0;
        cursorY = visibleRows;
        // The previous cursor position is restored per label, with a negative label starting at 0.
        if ((selectedItem = label < 0 ? 0 : cursorHistory[label]) > cursorX) selectedItem = 0;

        // Scrolls so the selected item sits on the last visible row. With 4 rows and item 6
        // selected, scrollOffset is 3 and rows 3 to 6 are shown.
        if (selectedItem > cursorY - 1) scrollOffset = selectedItem - (cursorY - 1);

    }

    private static void removeItem(int label, boolean refresh) {
        boolean swapped = false;

        for (int i = 0; i < cursorX; ++i) {
            if (hitboxes[i] == label) {
                // Bit 31 marks the match, then every later entry is shifted down one place. This
                // reads hitboxes[cursorX], so the array needs one spare entry past the last item.
                hitboxes[i] |= -2147483648;
                swapped = true;
            }

            if (swapped) {
                hitboxes[i] = hitboxes[i + 1];
            }
        }

        if (swapped) {
            --cursorX;

            if (selectedItem > cursorX) selectedItem = 0;

            if (selectedItem > cursorY - 1) scrollOffset = selectedItem - (cursorY - 1);
        }
    }

    private static void replaceItem(int label, int replacement) {
        for (int i = 0; i < cursorX; ++i) {
            if (hitboxes[i] == label) {
                hitboxes[i] = replacement;
                break;
            }
        }

    }

    private static void moveCursor() {
        if (!activeFlag) {
            if (isKeyPressed(actionKeyOk)) {
                playSound(0, 11, false);

                // disabled entries are skipped, wrapping around at the top
                do {
                    if (--selectedItem < scrollOffset) --scrollOffset;
                    if (selectedItem < 0) {
                        selectedItem = cursorX - 1;
                        // Wrapping to the last item shows the final page, e.g. 7 items with 4 rows
                        // gives scrollOffset 3.
                        scrollOffset = 0 > cursorX - cursorY ? 0 : cursorX - cursorY;
                    }
                } while ((hitboxes[selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
                dialogOpen = true;
            }

            if (isKeyPressed(actionKeyNext)) {
                playSound(0, 11, false);

                // disabled entries are skipped, wrapping around at the bottom
                do {
                    if (++selectedItem > scrollOffset + cursorY - 1) ++scrollOffset;
                    if (selectedItem == cursorX) {
                        selectedItem = 0;
                        scrollOffset = 0;
                    }
                } while ((hitboxes[selectedItem] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
                dialogOpen = true;
            }

        }
    }

    private static boolean updateFade(boolean force) {
        // cursorColumn2 gives the fade direction: positive rises, negative falls, zero is idle. A
        // pending action starts a falling fade when idle. cursorRow2 stays within 0 to 300 and
        // moves by frameDelta each frame.
        if (pendingAction != 0 && cursorColumn2 == 0) cursorColumn2 = -1;

        if (cursorColumn2 > 0) {
            cursorRow2 += frameDelta;
            dialogOpen = true;
            if (cursorRow2 > 300) {
                cursorRow2 = 300;
                cursorColumn2 = 0;
                return true;
            }
        } else if (cursorColumn2 < 0) {
            cursorRow2 -= frameDelta;
            dialogOpen = true;
            if (cursorRow2 <= 0) {
                cursorRow2 = 0;
                cursorColumn2 = 0;
                // The action runs only once the fade has fallen to 0. Actions 2 and 3 then fade
                // back in with isMenuReady set or cleared. Returns true only on the frame a fade
                // finishes.
                if (pendingAction == 4) {
                    enterState(nextScreen);
                } else if (pendingAction == 1) {
                    enterState(4);
                    playSound(0, 9, false);
                } else if (pendingAction == 2) {
                    isMenuReady = true;
                    cursorColumn2 = 1;
                } else if (pendingAction == 3) {
                    isMenuReady = false;
                    cursorColumn2 = 1;
                    dialogHold = 1;
                }

                pendingAction = 0;
                return true;
            }
        }

        return false;
    }

    private static void drawMenuItems(int top, String[] labels) {
        // Centres the rows on top at 30 px spacing. With 4 visible rows and top 160, rows sit at
        // 115, 145, 175 and 205.
        int y = top - ((cursorX < cursorY ? cursorX : cursorY) - 1) * 15;
        int shift = 0;
        if (screenId == 11) {
            shift = 10;
        } else if (screenId == 36) {
            shift = 0;
        }

        if (screenId != 10 && screenId != 6 && screenId != 11)
            sprites[167].drawFrame(screenGraphics, 7, 88, 123 - shift, 0);

        if (cursorX > cursorY)
            sprites[167].drawFrame(screenGraphics, 1, 88, y - 24, 0);

        // Entries change the shared font palette, so it is restored after the loop.
        int savedPalette = sprites[162].getPalette();

        String upperText;
        for (int row = 0; row < (cursorX < cursorY ? cursorX : cursorY); ++row) {
            int item;
            if ((item = (scrollOffset + row) % cursorX) >= 0) {
                String text;
                if (indexOffsets != null) {
                    // Low 28 bits hold the string id. Bit 31 greys out and disables an entry, bit
                    // 29 greys it but leaves it selectable, bit 30 adds the icon.
                    text = getTableString(hitboxes[item] & 268435455);
                } else {
                    StringBuffer buffer = new StringBuffer();
                    text = buffer.append(getTableString(0)).append(" ").append(item + 1).toString();
                }

                upperText = text;
                sprites[162].measure(upperText.toUpperCase());
                if ((hitboxes[item] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    sprites[162].setPalette(2);
                } else if (row + scrollOffset == selectedItem) {
                    sprites[162].setPalette(1);
                    if ((hitboxes[item] & 536870912) == 536870912)
                        sprites[162].setPalette(2);
                    if (!activeFlag) {
                        sprites[167].drawFrame(screenGraphics, 4, 88, y, 0);
                    } else {
                        // Alternates frames 4 and 6 every two ticks of blinkTimer2.
                        sprites[167].drawFrame(screenGraphics, blinkTimer2 / 2 % 2 == 0 ? 4 : 6, 88, y, 0);
                    }
                } else {
                    sprites[162].setPalette(0);
                    if ((hitboxes[item] & 536870912) == 536870912)
                        sprites[162].setPalette(2);
                }

                if ((hitboxes[item] & 1073741824) == 1073741824) {
                    dialogClosed = GraphicsUtil.drawImage(screenGraphics, icons[1], 175, y - 5, 24);
                }

                if (labels == null) {
                    if (row + scrollOffset != selectedItem) {
                        sprites[167].drawFrame(screenGraphics, 6, 88, y, 0);
                    }

                    sprites[162].drawString(screenGraphics, upperText.toUpperCase(), 88, y, 3);
                } else {
                    if (row + scrollOffset != selectedItem) {
                        sprites[167].drawFrame(screenGraphics, 6, 88, y, 0);
                    }

                    sprites[162].drawString(screenGraphics, labels[item].toUpperCase(), 88, y, 3);
                }
            }

            y += 30;
        }

        sprites[162].setPalette(savedPalette);
        if (cursorX > cursorY)
            sprites[167].drawFrame(screenGraphics, 0, 88, y - 30 + 24, 0);

    }

    private static void buildMenuLabels(int[] keys, String[] labels) {
        int onText = 12;
        int offText = 13;
        int soundKey = 10;
        int musicKey = 11;
        int hintKey = 98;
        // difficulty2 == 1 switches to a second set of string ids for the toggle names and their
        // on/off values.
        if (difficulty2 == 1) {
            onText = 286;
            offText = 287;
            soundKey = 283;
            musicKey = 284;
            hintKey = 285;
        }

        // Toggle entries read "name: on/off". labels must be at least as long as keys.
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i] == soundKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (soundOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else if (keys[i] == musicKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (isMusicOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else if (keys[i] == hintKey) {
                StringBuffer buffer = new StringBuffer().append(getTableString(keys[i])).append(": ");
                String value;
                if (isHintOn) {
                    value = getTableString(onText);
                } else {
                    value = getTableString(offText);
                }

                labels[i] = buffer.append(value).toString();
            } else {
                labels[i] = getTableString(keys[i]);
            }
        }

    }
    private static void startMenu(int messageId, int choiceValue, boolean connectedState) {
        gamePart = 1;
        connected = connectedState;
        difficulty = messageId;
        bannerText = getTableString(messageId);
        choice = choiceValue;
        // Wraps to 127 px. The text height is read after prepareText, so that order must stay.
        dialogText = sprites[163].wrapText(bannerText, 127);
        sprites[163].measure(dialogText);
        heightOffset = Sprite.getLastHeight();
        dialogOpen = true;
        blinkTimer2 = 15;
        activeFlag = false;
    }

    private static void initTileTable(int level) {
        // level must be 0 to 3. bestScores2 must already hold a row array, because its row is
        // replaced on every call while the tileData row is reused.
        if (tileData == null) {
            tileData = new byte[4][394];
        }

        if (tileData[level] == null) {
            tileData[level] = new byte[394];
        }

        bestScores2[level] = new int[394];
        tileData[level][14] = 0;
        bestScores2[level][14] = 0;
        tileData[level][15] = 0;
        bestScores2[level][15] = 0;
        tileData[level][16] = -1;
        bestScores2[level][16] = -1;
        tileData[level][17] = -1;
        bestScores2[level][17] = -1;
        tileData[level][11] = 0;
        bestScores2[level][11] = 0;
        tileData[level][12] = 0;
        bestScores2[level][12] = 0;
        tileData[level][13] = -1;
        bestScores2[level][13] = -1;
        tileData[level][18] = 0;
        bestScores2[level][18] = 0;
        tileData[level][19] = 0;
        bestScores2[level][19] = 0;
        tileData[level][20] = -1;
        bestScores2[level][20] = -1;
        tileData[level][21] = 0;
        bestScores2[level][21] = 0;
        tileData[level][22] = 0;
        bestScores2[level][22] = 0;
        tileData[level][23] = -1;
        bestScores2[level][23] = -1;
        tileData[level][24] = 0;
        bestScores2[level][24] = 0;
        tileData[level][25] = -1;
        bestScores2[level][25] = -1;
        tileData[level][26] = -1;
        bestScores2[level][26] = -1;
        tileData[level][27] = 0;
        bestScores2[level][27] = 0;
        tileData[level][28] = -1;
        bestScores2[level][28] = -1;
        tileData[level][29] = -1;
        bestScores2[level][29] = -1;
        tileData[level][30] = -1;
        bestScores2[level][30] = -1;
        tileData[level][31] = -1;
        bestScores2[level][31] = -1;
        tileData[level][32] = -1;
        bestScores2[level][32] = -1;
        tileData[level][33] = -1;
        bestScores2[level][33] = -1;
        tileData[level][34] = -1;
        bestScores2[level][34] = -1;
        tileData[level][35] = -1;
        bestScores2[level][35] = -1;
        tileData[level][36] = 0;
        bestScores2[level][36] = 0;
        tileData[level][37] = -1;
        bestScores2[level][37] = -1;
        tileData[level][38] = -1;
        bestScores2[level][38] = -1;
        tileData[level][39] = -1;
        bestScores2[level][39] = -1;
        tileData[level][40] = 2;
        bestScores2[level][40] = 2;
        tileData[level][41] = -1;
        bestScores2[level][41] = -1;

        for (int i = 0; i < 35; ++i) {
            bestScores2[level][i + 42] = 0;
            tileData[level][i + 42] = 0;
            tileData[level][i + 42 + 1] = 0;
            tileData[level][i + 42 + 2] = 0;
            tileData[level][i + 42 + 3] = 0;
        }

        for (int i = 0; i < 7; ++i) {
            bestScores2[level][i + 182] = 0;
            tileData[level][i + 182] = 0;
            tileData[level][i + 182 + 1] = 0;
            tileData[level][i + 182 + 2] = 0;
            tileData[level][i + 182 + 3] = 0;
        }

        for (int i = 0; i < 35; ++i) {
            tileData[level][i + 322] = 0;
            bestScores2[level][i + 322] = 0;
        }

        // Set after the loop above, which zeroes index 322.
        bestScores2[level][322] = 1;
        tileData[level][357] = 0;
        bestScores2[level][357] = 0;
        tileData[level][358] = 0;
        bestScores2[level][358] = 0;
        tileData[level][359] = 0;
        bestScores2[level][359] = 0;
        tileData[level][360] = 0;
        bestScores2[level][360] = 0;
        tileData[level][361] = 0;
        bestScores2[level][361] = 0;
        tileData[level][362] = 0;
        bestScores2[level][362] = 0;

        for (int i = 0; i < 10; ++i) {
            tileData[level][i + 363] = 0;
        }

        tileData[level][377] = 0;
        bestScores2[level][377] = 0;
        tileData[level][378] = 0;
        bestScores2[level][378] = 0;
        tileData[level][379] = 0;
        bestScores2[level][379] = 0;
        tileData[level][380] = 0;
        bestScores2[level][380] = 0;
        tileData[level][376] = 0;
        bestScores2[level][376] = 0;
        tileData[level][381] = 0;
        bestScores2[level][381] = 0;

        for (int i = 0; i < 7; ++i) {
            tileData[level][i + 382] = 0;
            bestScores2[level][i + 382] = 0;
        }

        tileData[level][389] = 0;
        bestScores2[level][389] = 0;
        tileData[level][391] = 1;
        bestScores2[level][391] = 1;
    }
}
