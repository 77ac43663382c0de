/**
 * Units are chained through nextUnit starting at slots[1]. Several statics, such as captive,
 * freeNode and headNode, single out particular units.
 */
final class Unit {
    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean marked;
    static Unit headNode;
    static Unit current;
    static Unit first;
    static Unit tailUnit;
    private Unit linked;
    static Unit captive;
    static Unit freeNode;
    static Unit[] pool;
    static int[] hitBoxes = new int[40];
    static int hitBoxCount;
    Unit target;
    Unit next;
    boolean active2;
    boolean active3;
    int dragZ;
    int selectedIndex;
    private static boolean finished;
    private static int flashTimer;
    private int bonus;
    private int kind;
    private int lastX2;
    private int lastY2;
    private int health2;
    private int pending;
    private boolean attacking;
    private boolean armed;
    private int cooldown;
    private boolean charged;
    static boolean alerted;
    private int iconId;
    private boolean facingRight;
    private boolean dead;
    private boolean done;
    private static int[] pieceTypes = new int[5];
    static int difficulty2;
    static int freezeCount = 0;
    static int boxIndex = 0;
    static int[][] routes2 = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] boxUsed = new int[4];
    public static boolean[] slotFlags;
    int index;
    boolean autoSend;
    int lastQueued;
    int counter;
    static String label;
    private short[] bounds;
    private int[] extraData;
    int order;
    private boolean autoFire;
    private boolean attacked;
    private int fireRateDiv = 1;
    private int fireRateMul = 1;
    private int fallCount = 0;
    static int stageIndex;
    int ammo;
    static int globalTimer;
    Unit nextUnit;
    private Unit partner;
    private String bubbleText;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int damage;
    int slotIndex;
    int behaviorCode;
    Sprite2 animator;
    private Sprite2 childA;
    int lastX;
    int lastY;
    int action;
    int mode;
    private int chargeState;
    private static int bombCount;
    static int attackMode;
    private static int[][] damageTable;
    private static int[][] rewardTable;
    private int lastMove = -1;
    private int moveCount = 0;

    // Reads a number written as "%n%" at the start of the given string, or -1.
    private static int parseCode(int stringId) {
        String s = GameCanvas.getText(stringId);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(0) != '%') {
                return -1;
            }
            if (s.charAt(0) == '%') {
                for (int j = 1; j < s.length(); j++) {
                    if (s.charAt(j) == '%') {
                        return Integer.valueOf(s.substring(1, j)).intValue();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Tables are indexed by index + 1, so index -1 reads column 0. Kind2 3 uses index directly.
     * Kind2 22 reads rewardTable only for index <= 0 and otherwise yields 0.
     */
    private static int damageOf(Unit unit) {
        int value = 0;
        if (unit.kind2 == 22) {
            if (unit.index <= 0) {
                value = rewardTable[unit.boxKind][unit.index + 1];
            }
        } else if (unit.kind2 == 3) {
            value = damageTable[unit.kind2][unit.index];
        } else {
            value = damageTable[unit.kind2][unit.index + 1];
        }
        return value;
    }

    private void drawBubble(int x, int y, int hintMode, int textId) {
        // Units at or past lastQueued draw no bubble.
        if (index >= lastQueued) {
            return;
        }
        String status = index >= 0 ? GameCanvas.getText(139) : GameCanvas.getText(140);
        Sprite sprite = animator.getSprite();
        int frame = animator.getFrame();
        int iconX = sprite.getFrameWidth(frame) + sprite.getOffsetX(0);
        int iconY = -sprite.getFrameHeight(frame);
        if (index != hintMode) {
            GameCanvas.sprites[165].drawString(GameCanvas.screenGraphics, GameCanvas.formatMoney(damageOf(this)), x, y + 10, 3);
            if (autoSend && GameCanvas.ballX >= damageOf(this)) {
                if (index != -1) {
                    if (kind2 == 11) {
                        // For example, index 1 places the icon at x + 24.
                        iconX = (index + 1) * 12;
                        iconY = -20;
                    }
                    // blinking upgrade arrow
                    if ((System.currentTimeMillis() & 0x400L) != 0L) {
                        GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 53, x + iconX, y + iconY, 0);
                    } else {
                        GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 54, x + iconX, y + iconY, 0);
                    }
                }
                // Affordable with autoSend shows the hint and status. Unaffordable shows string
                // 477. Affordable without autoSend clears the text.
                bubbleText = GameCanvas.getText(textId) + "\n" + status;
            } else if (GameCanvas.ballX < damageOf(this)) {
                bubbleText = GameCanvas.getText(477);
            } else {
                bubbleText = "";
            }
            if (kind2 == 5 || kind2 == 6 || kind2 == 7 || kind2 == 9 || kind2 == 8 || kind2 == 8 || kind2 == 4) {
                GameCanvas.sprites[25].drawFrame(GameCanvas.screenGraphics, 56 + slotIndex, x, y - sprite.getFrameHeight(frame) / 2, 0);
            }
        }
    }

    private void render() {
        if (animator == null) {
            return;
        }
        int x = posX - GameCanvas.scrollX;
        int y = posY - GameCanvas.scrollY;
        int hintMode = 0;
        int hintId = -1;
        int spriteTop = 0;
        if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
            // Items are placed from row itemCount - 1 of the level tables, so itemCount 0 must
            // return before that row is read.
            if (GameCanvas.frameCounter == 0 || index >= lastQueued) {
                return;
            }
            Sprite sprite = animator.getSprite();
            spriteTop = sprite.getFrameHeight(0) + sprite.getOffsetY(0);
            int column = GameCanvas.availableIndex(slotIndex);
            switch (kind2) {
                case 3:
                    x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollY - spriteTop;
                    hintMode = 2;
                    // Plus binds tighter than shift, so this is 423 + ((index + 1) << 1). Index -1
                    // gives 423 and index 0 gives 425.
                    hintId = 423 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 4:
                    x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollY - spriteTop;
                    hintMode = 2;
                    hintId = 373 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollY - spriteTop;
                    hintMode = 2;
                    if (kind2 == 5) {
                        // Kind2 5 uses index without the +1, unlike its neighbours.
                        hintId = 379 + (index << 1);
                        parseCode(hintId + 1);
                        break;
                    }
                    // For example, kind2 7 with index 0 gives 383 + 6 + 2 = 391. Each kind in 6 to
                    // 9 takes a block of six ids.
                    hintId = 383 + (kind2 - 6) * 6 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 10:
                    x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollY - spriteTop;
                    hintMode = 3;
                    hintId = 407 + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                case 22:
                    x = GameCanvas.tileMap[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollX;
                    y = GameCanvas.enemyData[GameCanvas.frameCounter - 1][column] - GameCanvas.scrollY - spriteTop;
                    hintMode = 1;
                    // Each boxKind takes four ids, so boxKind 1 with index 0 gives 429 + 4 + 2 =
                    // 435.
                    hintId = 429 + (boxKind << 2) + (index + 1 << 1);
                    parseCode(hintId + 1);
                    break;
                default:
                    break;
            }
        }
        // Only kind2 2 (when neither captive nor captive's partner), 3 and 22 reach the clipping
        // code below: their plain break leaves the switch but stays inside this block. Every other
        // case uses break checkOverlap and skips clipping.
        checkOverlap: {
            switch (kind2) {
                case 2:
                    // The captive, or the unit partnered with the captive, is drawn at the drag
                    // point lastX/lastY and returns early.
                    if (captive != this && (captive == null || captive.partner == null || captive.partner != this)) {
                        if (captive != this && (captive == null || captive.partner == null || captive.partner != this) && handleCharge(lastX, lastY)) {
                            return;
                        }
                        break;
                    }
                    // dragged unit is drawn at the drag position only
                    if (dragZ != -1 && animator.getAnimation() != 0) {
                        animator.setAnimation(0, -1);
                    }
                    GameCanvas.enableFlagAndInit(11, true);
                    GameCanvas.setEffectParam(11, 1, 100);
                    GameCanvas.setEffectParam(11, 2, 100);
                    animator.setPosition(lastX - GameCanvas.scrollX, lastY - GameCanvas.scrollY);
                    animator.draw();
                    drawTarget();
                    GameCanvas.disableFlag(11);
                    return;
                case 3:
                case 22:
                    break;
                case 4:
                    if (GameCanvas.mode > 0 && index < 0) {
                        return;
                    }
                    break checkOverlap;
                case 10:
                case 12:
                    if (handleCharge(posX, posY)) {
                        return;
                    }
                    break checkOverlap;
                case 23:
                    if (freezeCount <= 0) {
                        return;
                    }
                    break checkOverlap;
                case 25:
                    if (boxIndex <= 0) {
                        return;
                    }
                    break checkOverlap;
                case 26:
                    return;
                default:
                    break checkOverlap;
            }
            // clip the sprite against any hit box it overlaps
            if (action == 2 || action == 13 || action == 1) {
                int[] box = new int[4];
                box[0] = posX + bounds[0];
                box[1] = posY + bounds[1];
                box[2] = box[0] + bounds[2];
                box[3] = box[1] + bounds[3];
                int[] wall = new int[4];
                for (int n = 0; n < hitBoxCount; n++) {
                    wall[0] = hitBoxes[n << 2];
                    wall[1] = hitBoxes[(n << 2) + 1];
                    wall[2] = wall[0] + hitBoxes[(n << 2) + 2];
                    wall[3] = wall[1] + hitBoxes[(n << 2) + 3];
                    if (GameCanvas.rectsOverlap(wall, box)) {
                        // side records which edge of the unit's box sticks out past the wall: 0
                        // left, 1 right, 2 top, 3 bottom.
                        int side = -1;
                        if (box[0] < wall[0]) {
                            side = 0;
                        } else if (box[2] > wall[2]) {
                            side = 1;
                        } else if (box[1] < wall[1]) {
                            side = 2;
                        } else if (box[3] > wall[3]) {
                            side = 3;
                        }
                        int frame = animator.getAnimation();
                        int facing = 0;
                        if (kind2 == 2) {
                            if (frame != 11 && frame != 2) {
                                if (frame != 10 && frame != 1) {
                                    if (frame != 12 && frame != 3) {
                                        if (frame == 9 || frame == 0) {
                                            facing = 3;
                                        }
                                    } else {
                                        facing = 2;
                                    }
                                } else {
                                    facing = 1;
                                }
                            } else {
                                facing = 0;
                            }
                        } else if (frame != 6 && frame != 30 && frame != 29) {
                            if (frame != 5 && frame != 31 && frame != 28) {
                                if (frame == 7) {
                                    facing = 2;
                                } else if (frame == 4) {
                                    facing = 3;
                                }
                            } else {
                                facing = 1;
                            }
                        } else {
                            facing = 0;
                        }
                        // Facings 2 and 3 clip above or below the wall. Facings 0 and 1 clip on
                        // the side given by side.
                        if (facing != 0 && facing != 1) {
                            if (facing == 2) {
                                GameCanvas.setClipRect(0, 20, 320, wall[1]);
                            } else if (facing == 3) {
                                GameCanvas.setClipRect(0, wall[3] + 20, 320, 240 - wall[3]);
                            }
                        } else if (side == 0) {
                            GameCanvas.setClipRect(0, 20, wall[0] - GameCanvas.scrollX, 240);
                        } else {
                            GameCanvas.setClipRect(wall[2], 20, 320 - wall[2], 240);
                        }
                    }
                }
            }
        }
        if (kind2 == 2 && behaviorCode == -22 && alerted) {
            Sprite sprite = animator.getSprite();
            sprite.drawFrame(GameCanvas.screenGraphics, iconId, x, y, 0);
        } else if (kind2 != 22 || GameCanvas.bestScores2[GameCanvas.currentLevel2][32 + boxKind] != -1 || GameCanvas.mode <= 0) {
            if (kind2 == 3) {
                animator.setPalette(scrollX2);
                animator.getSprite().setPalette(scrollX2);
            } else if (kind2 == 22) {
                animator.setPalette(boardCells[boxKind]);
                animator.getSprite().setPalette(boardCells[boxKind]);
            }
            // This reads (kind2 != 23 && kind2 != 25) || captive == this, so kinds 23 and 25 are
            // animated only while captive.
            if (kind2 != 23 && kind2 != 25 || captive == this) {
                animator.setPosition(x, y);
                if (autoFire && (kind2 == 3 || kind2 == 2 || kind2 == 22)) {
                    if (kind2 == 2) {
                        animator.getSprite().setPalette(animator.getPalette());
                    }
                    // Multiplying before dividing keeps precision. With mul 1 and div 3 the
                    // duration is 166 ms, where dividing first would give 0. With the defaults 1
                    // and 1 it is 500 ms. animTime restarts once playOnce reports the end.
                    if (drawScaledSprite(animator.getSprite(), animator.getAnimation(), x, y, 0, fallCount, 500 * fireRateMul / fireRateDiv)) {
                        fallCount = 0;
                    } else {
                        fallCount += GameCanvas.frameDelta;
                    }
                } else {
                    if (kind2 == 22 || kind2 == 3) {
                        animator.setPosition(x, y);
                    }
                    animator.draw();
                }
                if (kind2 == 25 && captive == this) {
                    // routes2[0] holds x,y pairs indexed by (behaviorCode - 800) * 2, so
                    // behaviorCode 800 reads entries 0 and 1. Its 8 entries allow behaviorCode 800
                    // to 803, matching the 4 entries of boxUsed.
                    GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, 1, routes2[0][behaviorCode - 800 << 1] - GameCanvas.scrollX, routes2[0][(behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
                } else if (kind2 == 2) {
                    drawTarget();
                }
            }
            switch (kind2) {
                case 2: {
                    int frame = animator.getAnimation();
                    if (frame != 28 && frame != 29 && frame != 30) {
                        GameCanvas.sprites[96].drawFrame(GameCanvas.screenGraphics, 0, x, y, 0);
                    }
                    break;
                }
                case 3:
                case 22:
                    GameCanvas.sprites[96].drawFrame(GameCanvas.screenGraphics, 0, x, y, 0);
                    break;
                case 10:
                    if (index == -1) {
                        animator.setAnimation(8, -1);
                    } else if (attackMode == 0) {
                        animator.setAnimation(index << 1, -1);
                    } else if (attackMode == 1) {
                        animator.setAnimation((index << 1) + 1, -1);
                        childA.setPosition(x, y - 40);
                        childA.draw();
                    } else if (attackMode == 2) {
                        animator.setAnimation(index << 1, -1);
                    }
                    // The countdown digit is drawn as frame timerA + 3 over the base frame 2. The
                    // same pair is used for a target's timer and for freeNode.
                    if (ammo >= 0) {
                        GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, x, y, 0);
                        GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, ammo + 3, x, y, 0);
                    }
                    if (freezeCount > 0 && attackMode == 2) {
                        for (Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                            if (unit.kind2 == 23 && captive != unit) {
                                unit.animator.setPosition(unit.posX - GameCanvas.scrollX, unit.posY - GameCanvas.scrollY);
                                unit.animator.draw();
                            }
                        }
                    }
                    break;
                case 11:
                    if (boxIndex > 0) {
                        for (Unit unit = slots[1]; unit != null; unit = unit.nextUnit) {
                            if (unit.kind2 == 25 && captive != unit && unit.next == null) {
                                GameCanvas.sprites[32].drawFrame(GameCanvas.screenGraphics, boxUsed[unit.behaviorCode - 800],
                                        routes2[0][unit.behaviorCode - 800 << 1] - GameCanvas.scrollX,
                                        routes2[0][(unit.behaviorCode - 800 << 1) + 1] - GameCanvas.scrollY, 0);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (GameCanvas.screenId == 41 || GameCanvas.screenId == 42) {
            if (GameCanvas.frameCounter == 0) {
                return;
            }
            switch (kind2) {
                case 3:
                case 22:
                    drawBubble(x, y + spriteTop, hintMode, hintId);
                    break;
                case 4:
                case 10:
                    drawBubble(x, y + spriteTop, hintMode, hintId);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    drawBubble(x, y + spriteTop, hintMode, hintId);
                    break;
                default:
                    break;
            }
        }
        // floating reward text: fade in, hold, then rise and fade out
        if (kind2 == 2) {
            if (pending != 0 && captive != this) {
                lastX2 = posX;
                lastY2 = posY;
                int textX = lastX2 - GameCanvas.scrollX;
                int baseY = lastY2 - GameCanvas.scrollY;
                boolean cancelled = pending == -1;
                int textY = baseY;
                switch (kind) {
                    case 0:
                        textY -= 80;
                        break;
                    // Kind 1 text is anchored to freeNode's posY rather than this unit's.
                    case 1:
                        textY = freeNode.posY - 60;
                        break;
                    default:
                        break;
                }
                if (lastMove == 0) {
                    if (moveCount <= 10) {
                        if (!cancelled) {
                            // Shift binds looser than minus, so this is ((10 - moveCount) << 8) /
                            // 10. At moveCount 5, alpha = 128 and scale = 100 + 128 = 228. At
                            // moveCount 10, alpha = 256 and scale = 100.
                            int alpha = (moveCount << 8) / 10;
                            int scale = 100 + (10 - moveCount << 8) / 10;
                            if (alpha > 0) {
                                GameCanvas.enableFlagAndInit(11, true);
                                GameCanvas.setEffectParam(11, 1, scale);
                                GameCanvas.setEffectParam(11, 2, alpha);
                                switch (kind) {
                                    case 0:
                                        GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, textY, 0);
                                        break;
                                    case 1:
                                        GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                                GameCanvas.formatMoney(GameCanvas.bossCount) + "+"
                                                + GameCanvas.formatMoney(bonus - GameCanvas.bossCount), textX, textY, 17);
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.setEffectParam(11, 1, 100);
                                GameCanvas.setEffectParam(11, 2, 255);
                                GameCanvas.disableFlag(11);
                            }
                        }
                        // A cancelled entry (pending == -1) skips the fade-in and leaves this
                        // phase on the same frame. In the hold phase it draws frame 9 once and
                        // then moves straight on to the rise.
                        if (moveCount == 10 || cancelled) {
                            lastMove = 1;
                            moveCount = 0;
                        }
                    }
                } else if (lastMove == 1) {
                    // Phases begin at moveCount 1 after a transition, because the reset to 0 is
                    // followed by the increment at the end. So the hold phase lasts frames 1 to
                    // 18.
                    if (moveCount <= 18) {
                        if (!cancelled) {
                            switch (kind) {
                                case 0:
                                    GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, textY, 0);
                                    break;
                                case 1:
                                    GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                            GameCanvas.formatMoney(GameCanvas.bossCount) + "+"
                                            + GameCanvas.formatMoney(bonus - GameCanvas.bossCount), textX, textY, 17);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 9, textX, textY, 0);
                        }
                        if (moveCount == 18 || cancelled) {
                            lastMove = 2;
                            moveCount = 0;
                        }
                    }
                } else if (lastMove == 2 && moveCount <= 32) {
                    // For example, moveCount 16 gives alpha (16 << 8) / 32 = 128, and the text has
                    // risen 32 pixels. At 32 the alpha is 0 and nothing is drawn.
                    int alpha = (32 - moveCount << 8) / 32;
                    if (alpha > 0) {
                        GameCanvas.enableFlagAndInit(11, true);
                        GameCanvas.setEffectParam(11, 2, alpha);
                        int risenY = textY - (moveCount << 1);
                        if (!cancelled) {
                            switch (kind) {
                                case 0:
                                    GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, 18, textX, risenY, 0);
                                    break;
                                case 1:
                                    GameCanvas.sprites[166].drawString(GameCanvas.screenGraphics,
                                            GameCanvas.formatMoney(GameCanvas.bossCount) + "+"
                                            + GameCanvas.formatMoney(bonus - GameCanvas.bossCount), textX, risenY, 17);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Cancelled entries step through frames 9 to 14 and then stay on 14.
                            int step = Math.min(5, moveCount);
                            GameCanvas.sprites[40].drawFrame(GameCanvas.screenGraphics, step + 9, textX, risenY, 0);
                        }
                        GameCanvas.setEffectParam(11, 1, 100);
                        GameCanvas.setEffectParam(11, 2, 255);
                        GameCanvas.disableFlag(11);
                    }
                    // The entry ends here: a dead unit becomes done, and pending is cleared so the
                    // text stops.
                    if (moveCount == 32) {
                        lastMove = -1;
                        moveCount = 0;
                        if (dead) {
                            done = true;
                            dead = false;
                        }
                        pending = 0;
                    }
                }
                moveCount++;
            }
        }
        if (kind2 == 2 && target != null && target.ammo >= 0 && mode == 2) {
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, target.ammo + 3, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
        }
        if (this == freeNode && ammo >= 0 && freeNode.next != null && freeNode.next.mode == 7 && headNode.action != 11) {
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, 2, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
            GameCanvas.sprites[41].drawFrame(GameCanvas.screenGraphics, ammo + 3, posX - GameCanvas.scrollX, posY - GameCanvas.scrollY, 0);
        } else if (this == freeNode && finished) {
            flashTimer += GameCanvas.frameDelta;
            if (drawScaledSprite(GameCanvas.sprites[37], 7, x, y, 0, flashTimer, 1000)) {
                finished = false;
            }
        }
        if (kind2 != 1 && kind2 == 16 && difficulty2 != -1) {
            drawHotspotMenu();
        }
        // Restores the wide clip after any overlap clipping above. The early returns in this
        // method leave here without reaching it.
        GameCanvas.setClipRect(0, 20, 400, 285);
    }

    private void startCharge() {
        // A charge starts only from idle, so calling again mid-charge neither restarts the count
        // nor bumps selectedIndex.
        if (chargeState == 0) {
            chargeState = 1;
            bombCount = 5;
            selectedIndex++;
        }
    }

    // Draws the blinking hit flash while charging; returns false when not charging.
    private boolean handleCharge(int worldX, int worldY) {
        int x = worldX - GameCanvas.scrollX;
        int y = worldY - GameCanvas.scrollY;
        if (1 == chargeState) {
            if (1 == (bombCount & 1)) {
                GameCanvas.enableFlag(8);
                GameCanvas.setEffectParam(8, 3, -1);
                GameCanvas.setEffectParam(8, 2, bounds[2]);
                animator.setPosition(x, y);
                animator.draw();
                GameCanvas.disableFlag(8);
            } else {
                animator.setPosition(x, y);
                animator.draw();
            }
            if (--bombCount < 0) {
                bombCount = 0;
                chargeState = 0;
            }
            return true;
        }
        return false;
    }

    private void drawCharging(int worldX, int worldY) {
        int x = worldX - GameCanvas.scrollX;
        int y = worldY - GameCanvas.scrollY;
        GameCanvas.enableFlag(8);
        GameCanvas.setEffectParam(8, 3, -1);
        GameCanvas.setEffectParam(8, 2, bounds[2] << 1);
        animator.setPosition(x, y);
        animator.draw();
        GameCanvas.disableFlag(8);
    }

    /**
     * Damage occupies bits 20 and up, and posY bits 10 to 19, so keys order by damage, then posY.
     * For example, damage 2 and posY 100 give 2097152 + 102400 = 2199552. posY must stay within 0
     * to 1023, and damage below 2048, or the key spills into the higher field or the sign bit.
     */
    private int sortKey() {
        return (damage << 20) + (posY << 10);
    }

    /**
     * Does nothing in game state 44 or in debug mode. On expiry the timer is set to a fresh 45000
     * rather than carrying over the overshoot.
     */
    private void tickCooldown(int extra) {
        if (GameCanvas.screenId != 44 && !alerted) {
            cooldown -= GameCanvas.frameDelta + extra;
            if (cooldown <= 0) {
                charged = false;
                done = false;
                facingRight = false;
                attacking = true;
                armed = true;
                // This holds when health2 is 2 or less.
                if (health2 - 1 < 2) {
                    attacked = true;
                    emit(false, -1);
                }
                if (health2 < 0) {
                    health2 = 0;
                }
                cooldown = 45000;
            }
            return;
        }
    }
}
