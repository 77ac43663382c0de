// Per-frame drawing of a unit's life icons, smoke timer and map markers,
// the slot offset tables and the tap handling for buildable spots.
final class Unit {

    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean active3;
    private boolean carrying = false;
    private int pendingCount = 0;
    private int labelOffsetY;
    private static int bufferSize;
    private static int bufferCapacity;
    static Unit first;
    static Unit headC;
    private Unit linked;
    static Unit captive;
    static Unit[] pool;
    static int frameTimer;
    Unit target;
    Unit next;
    int dragX2;
    int dragY2;
    int dragZ;
    private int health2;
    private boolean attacking;
    private boolean armed;
    private int cooldown;
    private boolean hovered;
    private boolean isEnabled;
    private int lastShotTime;
    private int endTime;
    static boolean alerted;
    private boolean shielded;
    private boolean weakened;
    private boolean dazed;
    static int difficulty2;
    public static boolean[] spellUnlocked;
    public static boolean[] enemyFlags;
    public static boolean[] coinFlags;
    public static boolean[] barracksUnlocked;
    int index;
    boolean autoSend;
    int lastQueued;
    int count;
    static boolean disabled;
    int rank;
    private boolean attacked;
    static int[] hitCounts;
    private Unit partner;
    private String bubbleText;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int slotIndex;
    static int[] highScores;
    Sprite2 animator;
    private Sprite2 childA;
    private Sprite2 childB;
    private Sprite2 childC;
    boolean dragging;
    int bobX;
    int attackRange;
    int action;
    int mode;
    private int action2;
    boolean dead2;
    private static int direction;
    private static int[] kills;
    private static int[] losses;

    private void update() {
        if (active3 && kind2 == 2 && childA != null) {
            // Actions 1 and 2 draw nothing, and action 13 is drawn only after the unit has been
            // attacked.
            if (action != 1 && action != 2 && (action != 13 || attacked)) {
                if (captive != null && captive == this && kind2 == 2 && dragging) {
                    if (partner != null) {
                        // The partner is drawn first, then this unit, each at its own drag
                        // position or its own position.
                        if (partner.dragZ != -1 && partner.animator.getAnimation() != partner.dragZ) {
                            partner.animator.setAnimation(partner.dragZ, -1);
                        }
                        int x = partner.posX;
                        int y = partner.posY;
                        x += partner.bobX;
                        if (partner.dragX2 != -1 && partner.dragY2 != -1) {
                            x = partner.dragX2;
                            y = partner.dragY2;
                        }
                        partner.drawCharging(x, y);
                        partner.drawTargetAt(x, y);
                    }
                    if (dragZ != -1 && animator.getAnimation() != dragZ) {
                        animator.setAnimation(dragZ, -1);
                    }
                    int x = posX;
                    int y = posY;
                    x += bobX;
                    // The drag coordinates replace the position only when both are set; -1 in
                    // either keeps posX + bobX and posY.
                    if (dragX2 != -1 && dragY2 != -1) {
                        x = dragX2;
                        y = dragY2;
                    }
                    drawCharging(x, y);
                    drawTargetAt(x, y);
                }
                // A captive and its partner are drawn by the drag branch above, so they get no
                // life icons here.
                if (kind2 == 2 && (captive == null || captive != null && captive != this && captive.partner != this) && action != 13) {
                    Unit ma = this;
                    if ((GameCanvas.screenId != 43 || GameCanvas.mode != 8) && !GameCanvas.isBusy) {
                        // life icon frame, smoke animation frame and idle smoke frame
                        int cloudColor = 25;
                        int cloudColor3 = 3;
                        int cloudColor2 = 6;
                        if (ma.shielded) {
                            cloudColor = 16;
                            if (ma.health2 <= 1) {
                                cloudColor3 = 2;
                                cloudColor2 = 16;
                            } else if (ma.weakened) {
                                cloudColor3 = 1;
                                cloudColor2 = 10;
                            } else if (ma.dazed) {
                                cloudColor3 = 1;
                                cloudColor2 = 10;
                            }
                        } else if (ma.weakened) {
                            cloudColor = 8;
                            cloudColor3 = 1;
                            cloudColor2 = 10;
                        } else if (ma.dazed) {
                            cloudColor3 = 1;
                            cloudColor2 = 10;
                        }
                        if (difficulty2 != -1) {
                            switch (difficulty2) {
                                case 0:
                                    cloudColor = 24;
                                    cloudColor3 = 4;
                                    cloudColor2 = 24;
                                    break;
                                case 2:
                                    cloudColor = 8;
                                    cloudColor3 = 1;
                                    cloudColor2 = 10;
                                    break;
                                case 4:
                                    // Setting shielded here stays on the unit, so from the next
                                    // frame the shielded branch above applies as well.
                                    ma.shielded = true;
                                    cloudColor = 16;
                                    if (ma.health2 <= 1) {
                                        cloudColor3 = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Icons start 21 px right of the unit and step 10 px left, giving offsets
                        // 21, 11, 1, -9 and -19 before scrolling.
                        int cloudPosX = ma.posX + 21 - GameCanvas.scrollX;
                        int cloudPosY = ma.posY - GameCanvas.scrollY;
                        // five life icons drawn right to left; the first living one carries the smoke timer
                        for (int i = 0; i < 5; i++) {
                            int iconFrame = cloudColor;
                            // Index i counts from the rightmost icon, so the 5 - health2 rightmost
                            // icons show the lost frame 23. With health2 3, icons 0 and 1 are
                            // lost, icon 2 carries the timer, and icons 3 and 4 show the living
                            // frame.
                            if (i < 5 - ma.health2) {
                                iconFrame = 23;
                            }
                            // This is reached only when health2 is 1 to 5, so isEnabled is
                            // refreshed only then; the marker state further down reads whatever
                            // value it last held.
                            if (i == 5 - ma.health2) {
                                ma.isEnabled = false;
                                int colorFlag = GameCanvas.accumulatedMillis;
                                // A cooldown of 11250 or less doubles the clock used for the
                                // pulse, except for a shielded unit on its last life.
                                if (ma.cooldown <= 11250 && (!ma.shielded || ma.shielded && ma.health2 > 1)) {
                                    colorFlag = GameCanvas.accumulatedMillis << 1;
                                    ma.isEnabled = true;
                                }
                                if (!GameCanvas.paused && !GameCanvas.dialogOpen) {
                                    ma.endTime += GameCanvas.frameDelta;
                                }
                                if (ma.attacking && ma.armed) {
                                    if (ma.health2 > 1) {
                                        if (drawScaledSprite(GameCanvas.sprites[39], 0, cloudPosX, cloudPosY, 0, ma.endTime, 1000)) {
                                            ma.attacking = false;
                                            ma.armed = false;
                                            ma.setMotion(-1, 0);
                                            ma.lastShotTime = GameCanvas.accumulatedMillis;
                                            ma.endTime = 0;
                                        }
                                    } else if (ma.shielded) {
                                        ma.attacking = false;
                                        ma.armed = false;
                                        ma.lastShotTime = GameCanvas.accumulatedMillis;
                                        ma.endTime = 0;
                                    } else if (drawScaledSprite(GameCanvas.sprites[39], 0, cloudPosX, cloudPosY, 0, ma.endTime, 1000)) {
                                        ma.attacking = false;
                                        ma.armed = false;
                                        ma.setMotion(-1, 0);
                                        ma.lastShotTime = GameCanvas.accumulatedMillis;
                                        ma.endTime = 0;
                                    }
                                } else {
                                    // An idle puff restarts from zero every 5000 ms after the last
                                    // shot or puff, and runs on endTime until drawScaledSprite
                                    // reports true.
                                    if (GameCanvas.accumulatedMillis - ma.lastShotTime >= 5000 && !ma.hovered && !GameCanvas.paused && !GameCanvas.dialogOpen) {
                                        ma.hovered = true;
                                        ma.lastShotTime = GameCanvas.accumulatedMillis;
                                        colorFlag = 0;
                                        ma.endTime = 0;
                                    }
                                    if (!ma.hovered && !ma.isEnabled) {
                                        GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, cloudColor2, cloudPosX, cloudPosY, 0);
                                    } else if (drawScaledSprite(GameCanvas.sprites[39], cloudColor3, cloudPosX, cloudPosY, 0, ma.isEnabled ? colorFlag % 1000 : ma.endTime, 1500)) {
                                        ma.hovered = false;
                                    }
                                }
                            } else {
                                // While shielded, the leftmost icon shows frame 16 even when that
                                // life is lost, unless it is the timer icon.
                                if (ma.shielded && i == 4) {
                                    iconFrame = 16;
                                } else if (i > 5 - ma.health2) {
                                    iconFrame = 25;
                                    if (ma.weakened) {
                                        iconFrame = 8;
                                    }
                                    if (difficulty2 != -1) {
                                        switch (difficulty2) {
                                            case 0:
                                                iconFrame = 24;
                                                break;
                                            case 2:
                                                iconFrame = 8;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                GameCanvas.sprites[39].drawFrame(GameCanvas.screenGraphics, iconFrame, cloudPosX, cloudPosY, 0);
                            }
                            cloudPosX -= 10;
                        }
                    }
                }
                // Mode 8 or 9 during action 11 shows only the life icons; the marker and childA
                // are skipped.
                if (kind2 == 2 && action == 11 && (mode == 8 || mode == 9)) {
                    return;
                }
                if (mode == 3) {
                    int srx = target.kind2 == 7 ? -30 : 0;
                    // Flag 11 and its effect parameters apply to childC only; clearing the flag
                    // before childB keeps them off childB.
                    GameCanvas.enableFlagAndInit(11, true);
                    GameCanvas.setEffectParam(11, 1, 150);
                    GameCanvas.setEffectParam(11, 2, 200);
                    childC.setPosition(posX - GameCanvas.scrollX, posY + srx - GameCanvas.scrollY);
                    childC.draw();
                    GameCanvas.disableFlag(11);
                    childB.setPosition(posX - GameCanvas.scrollX, posY + srx - GameCanvas.scrollY);
                    childB.draw();
                    // Unlike endTime, this timer keeps running while a dialog is open and stops
                    // only on pause.
                    if (!GameCanvas.paused) {
                        pendingCount += GameCanvas.frameDelta;
                    }
                    if (childA.getAnimation() != 8) {
                        int sry = 6000;
                        switch (target.kind2) {
                            case 5:
                            case 7:
                            case 8:
                                if (target.index > 0) {
                                    sry = 4000;
                                }
                                break;
                            default:
                                break;
                        }
                        // A dead next unit of the target shortens the wait to 1000 ms, overriding
                        // the 4000 set above.
                        if (target.next.dead2) {
                            sry = 1000;
                        }
                        // carrying is set when the wait ends and is not cleared in this method, so
                        // the wait and the screen change run once until something else resets it.
                        if (!carrying) {
                            int cloudPosX2 = -100;
                            int cloudPosY2 = -100;
                            // For other target kinds the sprite is drawn at -100, -100, off
                            // screen, so the timer still runs to its end with nothing visible.
                            if (target.kind2 == 5 || target.kind2 == 8) {
                                cloudPosX2 = posX - GameCanvas.scrollX;
                                cloudPosY2 = posY - GameCanvas.scrollY;
                            }
                            if (drawScaledSprite(GameCanvas.sprites[38], 8, cloudPosX2, cloudPosY2, 0, pendingCount, sry)) {
                                if (target.kind2 != 6) {
                                    GameCanvas.playSoundEffect(49);
                                }
                                carrying = true;
                                pendingCount = 0;
                            }
                        }
                    }
                } else {
                    int srx2 = posX + bobX - GameCanvas.scrollX;
                    int sry2 = posY - GameCanvas.scrollY;
                    int state = !attacked && !isEnabled ? 0 : 1;
                    // State 1, meaning attacked or enabled, uses the first frame of each pair and
                    // state 0 the second; modes 1 and 4 choose the pair by action2 5 to 9.
                    int srcX = state != 0 ? 17 : 18;
                    if (mode == 1 || mode == 4) {
                        switch (action2) {
                            case 5:
                                srcX = state != 0 ? 32 : 33;
                                break;
                            case 6:
                                srcX = state != 0 ? 42 : 43;
                                break;
                            case 7:
                                srcX = state != 0 ? 37 : 38;
                                break;
                            case 8:
                                srcX = state != 0 ? 22 : 23;
                                break;
                            case 9:
                                srcX = state != 0 ? 27 : 28;
                                break;
                            default:
                                break;
                        }
                    }
                    Sprite2 ang = childA;
                    int cloudPosY3 = sry2 + labelOffsetY;
                    int cloudPosX3 = srx2 + 5;
                    int cloudColor22 = srcX;
                    boolean cloudAniEnd = false;
                    // markers off the screen edge are stacked at the left or right border
                    if (cloudPosX3 < 0) {
                        cloudPosX3 = 12;
                        // Each pinned marker takes the next 10 px row on its side: the first at y
                        // 70, the second at 80. The two counters only grow here.
                        cloudPosY3 = 70 + bufferSize * 10;
                        bufferSize++;
                        cloudAniEnd = true;
                    } else if (cloudPosX3 > 320) {
                        cloudPosX3 = 308;
                        cloudPosY3 = 70 + bufferCapacity * 10;
                        bufferCapacity++;
                        cloudAniEnd = true;
                    }
                    if (cloudAniEnd && state == 0) {
                        cloudColor22 = 83;
                        if (mode == 1 || mode == 4) {
                            // For action2 5 to 9 this picks frames 84 to 88; other units use 83.
                            cloudColor22 = 83 + (action2 - 5 + 1);
                        }
                    }
                    GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, cloudColor22, cloudPosX3, cloudPosY3, 0);
                    ang.setPosition(cloudPosX3, cloudPosY3);
                }
                // In mode 3 childA is neither positioned nor painted.
                if (mode != 3) {
                    childA.draw();
                }
                return;
            }
            return;
        }
    }

    /**
     * Clears the per-unit x offsets; kind 2 units also return to animation 5.
     */
    private void resetOffsets() {
        attackRange = 0;
        bobX = 0;
        if (kind2 == 2) {
            animator.setAnimation(5, -1);
        }
    }

    /**
     * Fills five entries: four values 4 apart and, in index 4, the other coordinate. Rank 0 with
     * base 100 and offset 50 gives 100, 96, 92, 88, 50. Rank 2 steps up from offset instead and
     * stores base in index 4. Any other rank leaves all five at zero. A new array is made on each
     * call and stored in kills or losses.
     */
    private static void computeSlots(boolean fromKill, int base, int offset, int rank) {
        int[] delta = new int[4 + 1];
        int i;
        int j;
        switch (rank) {
            case 0:
                for (i = 0; i < 4; i = i + 1) {
                    delta[i] = base - (i * 2 * 2);
                }
                delta[4] = offset;
                break;
            case 1:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = base + (j * 2 * 2);
                }
                delta[4] = offset;
                break;
            case 2:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = offset + (j * 2 * 2);
                }
                delta[4] = base;
                break;
            case 3:
                for (j = 0; j < 4; j = j + 1) {
                    delta[j] = offset - (j * 2 * 2);
                }
                delta[4] = base;
                break;
            default:
                break;
        }
        if (fromKill) {
            kills = delta;
        } else {
            losses = delta;
        }
    }

    /**
     * Reads losses, so computeSlots with fromKill false must have run first or a
     * NullPointerException follows. Directions 0 and 1 return delta[rank] at mid and index 4
     * otherwise, and directions 2 and 3 swap these. Any other direction gives -1. A rank outside 0
     * to 4 throws when it is used as an index.
     */
    private static int slotFor(boolean fromKill, int rank, boolean atMid) {
        int[] delta = losses;
        int loop = direction;
        int Slot_data = -1;
        switch (loop) {
            case 0:
            case 1:
                if (!atMid) {
                    Slot_data = delta[4];
                    break;
                } else {
                    Slot_data = delta[rank];
                    break;
                }
            case 2:
            case 3:
                if (!atMid) {
                    Slot_data = delta[rank];
                    break;
                } else {
                    Slot_data = delta[4];
                    break;
                }
            default:
                break;
        }
        return Slot_data;
    }

    /**
     * Each spot kind shows its hint first, then accepts a tap only once unlocked and under its
     * index cap: kinds 3 to 9 need an index below 2, kinds 10 and 11 below 3, and kind 22 at 0 or
     * less. A tap opens screen 20 and, with autoSend and enough bonus, starts the selection at
     * once.
     */
    final void tryUseAbility() {
        if (disabled) {
            return;
        }
        // Level data is indexed by currentLevel - 1, so level 0 would index -1.
        if (GameCanvas.frameCounter == 0) {
            return;
        }
        // Nothing is offered for a spot whose index equals lastQueued.
        if (index == lastQueued) {
            return;
        }
        int[] range = new int[4];
        int ldIndex = GameCanvas.availableIndex(slotIndex);
        // The tap box is 40 by 40 px; x is levelData2 less 20, and y equals levelFlags because the
        // -20 and +20 cancel.
        range[0] = GameCanvas.tileMap[GameCanvas.frameCounter - 1][ldIndex] - 20;
        range[1] = GameCanvas.enemyData[GameCanvas.frameCounter - 1][ldIndex] - 20 + 20;
        range[2] = 40;
        range[3] = 40;
        switch (kind2) {
            case 3:
                GameCanvas.setPendingText(kind2, ldIndex, bubbleText);
                if (barracksUnlocked[1]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 4:
                GameCanvas.setPendingText(kind2, ldIndex, bubbleText);
                if (coinFlags[0]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                GameCanvas.setPendingText(kind2, ldIndex, bubbleText);
                // Kinds 5 to 9 map to spellUnlocked entries 0 to 4.
                if (spellUnlocked[kind2 - 5]) {
                    if (index < 2) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 10:
                GameCanvas.setPendingText(kind2, ldIndex, bubbleText);
                if (coinFlags[1] && index < 3) {
                    // On stage 42 this spot ignores taps.
                    if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3]) && GameCanvas.screenId != 42) {
                        GameCanvas.playSoundEffect(20);
                        if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                            beginSelection(this, false, -1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 11:
                GameCanvas.setPendingText(kind2, ldIndex, bubbleText);
                if (barracksUnlocked[0]) {
                    if (index < 3) {
                        // On stage 42, taps count only while frameRate is 6.
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3]) && (GameCanvas.screenId != 42 || (GameCanvas.screenId == 42 && GameCanvas.stage == 6))) {
                            GameCanvas.playSoundEffect(20);
                            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 22:
                GameCanvas.setPendingTextIfMatch(kind2, ldIndex, boxKind, bubbleText);
                // enemyFlags is indexed by boxKind, so boxKind must lie within its length.
                if (enemyFlags[boxKind]) {
                    if (index <= 0) {
                        if (GameCanvas.wasPressedIn(range[0], range[1], range[2], range[3])) {
                            GameCanvas.playSoundEffect(20);
                            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                                beginSelection(this, false, -1);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
