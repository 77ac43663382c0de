import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Drawable, Updatable, Tickable, Runnable {

    static int scrollY;
    private static boolean paused3;
    private static Sprite2 cursorSprite;
    static int offY;
    private static int[][] levelData;
    static int mode;
    public static int keyFire;
    public static int screenId;
    private static boolean restoreScreen;
    static int dialogIndex;
    private static int dialogTimer;
    private static boolean dirty4;
    private static int[] animD;
    private static int[] defaultSlots;
    private static int[] itemIds;
    private static int[] activeLayout;
    private static int nextScreen;
    private static int listIndex;
    private static int listLength;
    private static boolean loaded;
    private static boolean dialogOpen2;
    private static boolean hasSave;
    static boolean dirty3;
    private static int actionTimer;
    private static boolean gameOver;
    private static boolean[] boardFlags;
    private static boolean[] collisionB;
    private static boolean[] activeFlags;
    private static boolean[] collisionD;
    private static boolean[] collisionE;
    private static boolean[][] cellFlags;
    private static boolean[] bridgeDown;
    private static int slideY;
    private static boolean allowEsc;
    private static int[] counters;
    private static Unit currentSprite;
    static boolean busy;
    public static Sprite[] sprites;
    public static Graphics g = null;

    /**
     * This stores the selection shown by drawSelection and clears dirty4.
     */
    private static void setSelection(int index, int timer, boolean flag) {
        dialogIndex = index;
        dialogTimer = timer;
        dirty4 = false;
    }

    private static void drawSelection() {
        // Nothing is drawn while actors are frozen. On screens 41 and 42, drawing also needs
        // mapOriginY of at least 205 and must not have both gameOver and allowEsc set.
        if (!Unit.frozen && (screenId != 42 && screenId != 41 || slideY >= 205 && (!gameOver || !allowEsc))) {
            if (sprites != null && sprites[162] != null) {
                sprites[162].setPalette(0);
                if (dialogIndex != -1) {
                    if (dialogIndex == 0) {
                        sprites[168].drawFrame(g, 0, 1, 204, 0);
                    } else if (dialogIndex == 2) {
                        sprites[168].drawFrame(g, 2, 1, 204, 0);
                    }
                }
                if (dialogTimer != -1) {
                    if (dialogTimer == 1) {
                        sprites[168].drawFrame(g, 1, 175, 204, 0);
                        // Frame 1 returns early, so text 303 is drawn only with frame 3.
                        return;
                    }
                    if (dialogTimer == 3) {
                        sprites[168].drawFrame(g, 3, 175, 204, 0);
                        // The caption appears only on screens 44 and 42.
                        if (screenId == 44 || screenId == 42) {
                            Sprite textSprite = sprites[162];
                            Graphics graphics = g;
                            int textId = 303;
                            textSprite.drawString(graphics, getTableString(303), 154, 203, 40);
                        }
                    }
                }
            }
        }
    }

    private static void resetSelection() {
        // The value -1 means no selection frame is drawn for that side.
        dialogTimer = -1;
        dialogIndex = -1;
        dirty4 = false;
    }

    private static void resetList() {
        dialogOpen2 = false;
        loaded = true;
        listIndex = 0;
        listLength = activeLayout.length;
        hasSave = false;
        // This compares array identity, not contents. Sound 0 stops only when the active layout is
        // animD or itemIds itself.
        if (activeLayout == animD || activeLayout == itemIds) {
            stopSound(0);
        }
    }

    private static boolean processPending() {
        // This only acts when a load is pending and dialogOpen2 is set. Otherwise the pointer is
        // reset and busy is cleared.
        if (loaded && dialogOpen2) {
            // Any positive target other than 3 waits until the fire key is pressed. Returning
            // false here leaves loaded, dialogOpen2 and nextScreen as they are, so the same
            // transition is tried again on the next call.
            if (nextScreen > 0 && nextScreen != 3 && !isKeyPressed(keyFire)) {
                return false;
            }
            enterState(nextScreen);
            // Screens 6 and 13 skip the table setup but still clear the pending state below.
            if (nextScreen != 6 && nextScreen != 13) {
                if (nextScreen == 43) {
                    applyState(1);
                } else if (nextScreen == 41 || nextScreen == 42) {
                    // Row positions start at 18 and step by the measured line height plus 6. For
                    // example, a height of 10 gives 18, 34, 50 and so on.
                    int lineHeight = sprites[23].getFrameHeight(11);
                    for (int i = 0; i < counters.length; i++) {
                        counters[i] = 18 + i * (lineHeight + 6);
                    }
                    for (int i = 0; i < bridgeDown.length; i++) {
                        bridgeDown[i] = false;
                    }
                    for (int i = 0; i < collisionD.length; i++) {
                        collisionD[i] = false;
                    }
                    for (int i = 0; i < boardFlags.length; i++) {
                        boardFlags[i] = false;
                    }
                    for (int i = 0; i < collisionB.length; i++) {
                        collisionB[i] = false;
                    }
                    for (int i = 0; i < activeFlags.length; i++) {
                        activeFlags[i] = false;
                    }
                    for (int i = 0; i < collisionE.length; i++) {
                        collisionE[i] = false;
                    }
                    for (int i = 0; i < cellFlags.length; i++) {
                        for (int col = 0; col < cellFlags[i].length; col++) {
                            cellFlags[i][col] = false;
                        }
                    }

                    // Rebuild the flag tables from every actor list
                    for (int index = 0; index < 4; index++) {
                        Unit entry = Unit.slots[index];
                        Object next = null;
                        Unit actor;
                        for (; entry != null; entry = actor) {
                            // The successor is read before this entry is processed.
                            actor = entry.nextUnit;
                            switch (entry.kind2) {
                                case 3:
                                    collisionE[1] = entry.autoSend;
                                    break;
                                case 4:
                                case 10:
                                    if (entry.kind2 == 4) {
                                        bridgeDown[entry.slotIndex] = entry.autoSend;
                                        break;
                                    }
                                    if (entry.kind2 == 10) {
                                        collisionD[1] = entry.autoSend;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    // Kinds 5 to 9 map to cellFlags rows 0 to 4.
                                    cellFlags[entry.kind2 - 5][entry.slotIndex] = entry.autoSend;
                                    break;
                                case 11:
                                    collisionE[0] = entry.autoSend;
                                    break;
                                case 16:
                                    for (int slot = 0; slot < Unit.routes.length; slot++) {
                                        // This is true when any slot's state is 0 or 3, or is 2
                                        // with its flagged bit set. The break keeps the first
                                        // match, so a later slot cannot reset it to false.
                                        collisionE[2] = Unit.counters[Unit.routes[slot][0]] == 0 || Unit.counters[Unit.routes[slot][0]] == 3
                                                || Unit.counters[Unit.routes[slot][0]] == 2 && Unit.done2[Unit.routes[slot][0]];
                                        if (collisionE[2]) {
                                            break;
                                        }
                                    }
                                    break;
                                case 22:
                                    activeFlags[entry.boxKind] = entry.autoSend;
                                    break;
                                default:
                                    break;
                            }
                            // The summaries are recomputed after each actor, so they reflect every
                            // actor seen so far. collisionD[0] means any arrowDown entry is set,
                            // and collisionB[row] means any cell in that row is set. With an empty
                            // table, the value stays false from the clearing above.
                            switch (entry.kind2) {
                                case 4:
                                    for (int i = 0; i < bridgeDown.length; i++) {
                                        collisionD[0] = false;
                                        if (bridgeDown[i]) {
                                            collisionD[0] = true;
                                            break;
                                        }
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    for (int i = 0; i < cellFlags[entry.kind2 - 5].length; i++) {
                                        collisionB[entry.kind2 - 5] = false;
                                        if (cellFlags[entry.kind2 - 5][i]) {
                                            collisionB[entry.kind2 - 5] = true;
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // These four screens restart actor updates and the action timer.
            if (nextScreen == 43 || nextScreen == 44 || nextScreen == 41 || nextScreen == 42) {
                Unit.flushQueues();
                actionTimer = 0;
            }
            // The pending state is cleared so the transition runs only once.
            loaded = false;
            nextScreen = -1;
            return true;
        }
        resetPointer();
        busy = false;
        return false;
    }

}
