final class Unit {
    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean moving;
    private boolean active3;
    private boolean carrying = false;
    static Unit headNode;
    static Unit first;
    static Unit current;
    static Unit headC;
    static Unit fourthBox;
    private Unit owner;
    static Unit captive;
    static Unit freeNode;
    static int tick;
    private static int allocatedCount = 0;
    static boolean initialized;
    static int[] history = new int[40];
    static int stageIndex;
    Unit target;
    Unit next;
    boolean blocked;
    boolean active2;
    boolean pendingSkip;
    private int reservedBy;
    int dragX2;
    int dragY2;
    int dragZ;
    private int attackDelay = 0;
    private static int attackMode;
    public static Unit[] activeNodes;
    private static int activeCount;
    public static boolean allowAction;
    public static boolean buildMode;
    private int waitTicks;
    private static boolean finished;
    private int bonus;
    private int health2;
    private boolean visible;
    private int cooldown;
    int colorIndex;
    private boolean flipped;
    private boolean hidden;
    private boolean charged;
    private boolean attacked;
    static boolean alerted;
    private int iconId;
    private boolean hasKey;
    private boolean hasWeapon;
    private boolean dead;
    private boolean facingLeft;
    private boolean facingRight;
    private boolean marked;
    private boolean done;
    private static int[] pieceTypes = new int[5];
    static int[][] routes;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    static int difficulty2;
    private static int comboCount = 0;
    public static boolean pickerOpen;
    public static boolean pickerShown;
    static int freezeCount = 0;
    static boolean finishedFlag;
    private Unit nextNode;
    private int lastTargetKind;
    static int[][] routes2 = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] boxUsed = new int[4];
    public static short[] cellValues;
    public static boolean[] lockedCells;
    public static boolean[] visitedCells;
    public static boolean[] openCells;
    int index;
    int count;
    static Unit spare;
    static String label;
    private static boolean[] slotFlags;
    private short[] bounds;
    private int[] pathX;
    private int[] firstTouch;
    private int frameIndex;
    private int cursorX;
    private int cursorY;
    private int dragX;
    private boolean autoFire;
    private boolean refreshPending;
    private boolean isWinner;
    static int[] actorQueue;
    static int queueSize;
    int ammo;
    private boolean sequenceLocked;
    static int[] mapWidths;
    static int[] spawnData;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static int[] spawnOrder;
    Unit nextUnit;
    private Unit partner;
    private int actionTimer;
    private int actionCount;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int damage;
    int armor;
    int slotIndex;
    private int cost;
    private boolean queueSkip;
    int behaviorCode;
    static int[] highScores;
    Sprite2 animator;
    private Sprite2 childA;
    private Sprite2 childB;
    private Sprite2 childC;
    boolean dragging;
    boolean dragActive;
    int lastX;
    int lastY;
    private int bounceCount;
    private int dashTimer;
    int bobX;
    int attackRange;
    private int targetIndex = -1;
    private static int[] activeKeys;
    int action;
    private int ownSlot = -1;
    int mode;
    private int deathCount;
    boolean dead2;
    static int stageType;
    private boolean isOpen;
    private int[] extraState;
    private static int direction;
    static int difficulty;
    static int occupancy;
    private static int[] scratchX;
    private static int[] scratchY;

    private void updateState() {
        if (GameCanvas.mode >= 8) {
            return;
        }
        // A unit being dragged does not advance its own animator.
        if (this.animator != null && captive != this) {
            this.animator.update(GameCanvas.frameDelta);
        }
        if (this.childA != null) {
            this.childA.update(GameCanvas.frameDelta);
        }
        if (this.childB != null) {
            this.childB.update(GameCanvas.frameDelta);
        }
        if (this.childC != null) {
            this.childC.update(GameCanvas.frameDelta);
        }
        // Releasing the pointer zeroes waitTicks, so the next pick-up calls startCharge.
        if (GameCanvas.released) {
            this.waitTicks = 0;
        }
        autoAdvance();
        loadFrameData();
        // The box is stored as left, top, right, bottom, not width and height. This is the form
        // pointInRect and rectsOverlap receive. Example: posX 100 with bounds {-8, -16, 16, 16}
        // gives left 92 and right 108.
        int[] box = new int[4];
        box[0] = this.posX + this.bounds[0];
        box[1] = this.posY + this.bounds[1];
        box[2] = box[0] + this.bounds[2];
        box[3] = box[1] + this.bounds[3];
        int pointerX = GameCanvas.getPressX();
        int pointerY = GameCanvas.getPressY();
        // Outside stage 0 and gameMode 1, units of kind 4 to 10 with index -1 are unlinked before
        // any per-kind logic runs, and the frame ends.
        if (GameCanvas.mode > 0 && GameCanvas.gameMode2 != 1) {
            boolean removeNode;
            removeNode = false;
            switch (this.kind2) {
            case 4:
                if (this.index == -1) {
                    removeNode = true;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (this.index == -1) {
                    removeNode = true;
                }
                break;
            default:
                removeNode = false;
            }
            if (removeNode) {
                unlink();
                return;
            }
        }
        // This switch is labelled so that kind 2 can use "break states" to skip the trailing
        // updateMovement call. A plain break out of the action switch falls through to
        // updateMovement. So actions 2 (unless it returns), 13 and 14 move, while actions 1, 3 to
        // 11 and the default do not.
        states: switch (this.kind2) {
        case -1:
            unlink();
            break;

        case 2:
            this.cursorX = this.posX / 8;
            this.cursorY = this.posY / 8;
            if (this.target != null) {
                if (GameCanvas.gameMode2 != 1 && GameCanvas.gameMode2 != 0) {
                    // Each award fires once. It is guarded by autoPlay2 and its buttonStates
                    // entry, sets its flag in the current level record, stores the pre-incremented
                    // gemCount and saves. Keep the increment before the store.
                    if ((GameCanvas.selectedSlot == 0) && (this.target.kind2 == 4)
                            && ((this.boxKind - 201) == 2) && (this.action == 3) && !GameCanvas.debugMode
                            && !GameCanvas.doorOpen[0]) {
                        GameCanvas.debugMode = true;
                        GameCanvas.doorOpen[0] = true;
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][382] = 1;
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                        GameCanvas.saveSlot(GameCanvas.currentLevel2);
                    }

                    if ((GameCanvas.selectedSlot == 1) && ((this.boxKind - 201) == 11)
                            && (this.action > 2) && (Unit.difficulty2 == 3) && (Unit.attackMode >= 2)
                            && !GameCanvas.debugMode && !GameCanvas.doorOpen[1]) {
                        GameCanvas.debugMode = true;
                        GameCanvas.doorOpen[1] = true;
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][383] = 1;
                        GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                        GameCanvas.saveSlot(GameCanvas.currentLevel2);
                    }

                    // activeCount is recounted from zero each frame, and only when attackMode is
                    // above 0. After the award, activeNodes is cleared so that the same nodes
                    // cannot count again.
                    if ((GameCanvas.selectedSlot == 5)) {
                        Unit.activeCount = 0;
                        if (Unit.attackMode > 0) {
                            for (int ori = 0; ori < Unit.activeNodes.length; ori++) {
                                if ((Unit.activeNodes[ori] != null) && (Unit.activeNodes[ori].target != null)
                                        && (Unit.activeNodes[ori].target.kind2 == 9)) {
                                    Unit.activeCount++;
                                }
                            }
                        }

                        if ((Unit.activeCount >= 3) && !GameCanvas.debugMode && !GameCanvas.doorOpen[5]) {
                            GameCanvas.debugMode = true;
                            GameCanvas.doorOpen[5] = true;
                            GameCanvas.bestScores2[GameCanvas.currentLevel2][387] = 1;
                            GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                            GameCanvas.saveSlot(GameCanvas.currentLevel2);

                            for (int ori = 0; ori < Unit.activeNodes.length; ori++) {
                                Unit.activeNodes[ori] = null;
                            }
                            Unit.activeCount = 0;
                        }
                    }
                }

                // Kinds 5, 7 and 8 face right at target index 2. Kinds 4, 6 and 9 face right at
                // index 1 and left at index 2. Being charged or done forces right.
                switch (this.target.kind2) {
                case 5:
                case 7:
                case 8:
                    if ((this.target.index == 2) || this.charged || this.done) {
                        this.facingRight = true;
                    } else {
                        this.facingRight = false;
                        this.facingLeft = false;
                    }
                    break;

                case 4:
                case 6:
                case 9:
                    if ((this.target.index == 1) || this.charged || this.done) {
                        this.facingRight = true;
                    } else if (this.target.index == 2) {
                        this.facingRight = false;
                        this.facingLeft = true;
                    } else {
                        this.facingRight = false;
                        this.facingLeft = false;
                    }
                    break;

                default:
                    this.facingRight = false;
                    this.facingLeft = false;
                }
            }

            // The dead flag makes this setMotion(1, 0) happen only once.
            if ((this.health2 > 0) && (this.action >= 3) && (Unit.difficulty2 == 1) && !this.dead) {
                this.setMotion(1, 0);
                this.dead = true;
            }
            // Action 13 marks a unit already dying and isOpen exempts it. Detaching from the slot
            // and queue comes before the kill count and setAction(13).
            if ((this.health2 <= 0) && (this.action != 13) && !this.isOpen) {
                if (this.target != null) {
                    removeFromQueue(this.target);
                    this.target.blocked = false;
                    this.target.next = null;
                    this.target = null;
                }
                if (this.action == 11) {
                    if (Unit.freeNode.next == this) {
                        Unit.freeNode.next = null;
                    }
                    // This clears only this unit's bit in occupancy. For ownSlot 2, the mask is
                    // ~(1 << 2), and bit 2 is cleared. Java masks the shift count to its low 5
                    // bits, so ownSlot must be 0 to 31 for the intended bit to be hit.
                    Unit.occupancy &= ((1 << this.ownSlot) ^ 0xffffffff);
                }

                // This is the goal check: comboCount plus kills reaching combo (when gameOver) or
                // baseLength (otherwise) sends the headNode to action 19. The same check recurs at
                // 339, 675 and 1766.
                GameCanvas.collectCount++;
                if ((GameCanvas.gameMode2 != 1) && (GameCanvas.gameMode2 != 0)) {
                    if (GameCanvas.gameOver) {
                        if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.hitCount) {
                            Unit.headNode.onAction(19);
                        }
                    } else {
                        if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.gravity) {
                            Unit.headNode.onAction(19);
                        }
                    }
                }

                this.onAction(13);
                this.configureMoves();

                releaseTarget();

                // The partner dies with this unit, goes through the same detach steps and counts
                // as a second kill. refreshPending is set so the partner emits again later.
                if (this.partner != null) {
                    if (this.partner.target != null) {
                        removeFromQueue(this.partner.target);
                        this.partner.target.blocked = false;
                        this.partner.target.next = null;
                        this.partner.target = null;
                    }

                    if (this.partner.action == 11) {
                        if (Unit.freeNode.next == this.partner) {
                            Unit.freeNode.next = null;
                        }
                        Unit.occupancy &= ((1 << this.partner.ownSlot) ^ 0xffffffff);
                    }

                    GameCanvas.collectCount++;
                    if ((GameCanvas.gameMode2 != 1) && (GameCanvas.gameMode2 != 0)) {
                        if (GameCanvas.gameOver) {
                            if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.hitCount) {
                                Unit.headNode.onAction(19);
                            }
                        } else {
                            if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.gravity) {
                                Unit.headNode.onAction(19);
                            }
                        }
                    }

                    this.partner.refreshPending = true;
                    this.partner.onAction(13);
                    this.partner.configureMoves();
                    this.partner.releaseTarget();
                }

                // The frame of death skips the action switch and updateMovement.
                return;
            }

            switch (this.action) {
            case 1:
                if (!Unit.alerted) {
                    this.updateMovement();
                }
                if ((Unit.difficulty2 == 0) && !this.hasKey && (this.behaviorCode == -22)) {
                    this.iconId = this.animator.getFrame();
                    this.hasKey = true;
                }
                break states;

            case 2:
                // With a partner and actionTimer set, the unit waits 15 frames (actionCount 0 to
                // 14 return early) before moving. actionCount is not reset here.
                if ((this.partner != null) && (this.actionTimer != 0)) {
                    if (this.actionCount < 15) {
                        this.actionCount++;
                        return;
                    }
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (this.target.active2) {
                    return;
                }
                // refreshPending is set when a partner dies. The emit waits until health exceeds
                // 2.
                if (this.refreshPending && this.health2 > 2) {
                    this.refreshPending = false;
                    this.emit(false, -1);
                }
                // Mode 3 skips the cooldown tick. The delay is -12 when facing left, on
                // difficulty2 2, or when facing right. Otherwise it is 0.
                if (this.mode != 3) {
                    int delay = 0;
                    if (!this.facingLeft && Unit.difficulty2 != 2) {
                        if (this.facingRight) {
                            delay = -12;
                        }
                    } else {
                        delay = -12;
                    }
                    this.tickCooldown(delay);
                }
                switch (this.mode) {
                case 1:
                case 4: {
                    int[] targetBox = new int[4];
                    targetBox[0] = this.target.posX + this.target.bounds[0];
                    targetBox[1] = this.target.posY + this.target.bounds[1];
                    targetBox[2] = this.target.bounds[2] + targetBox[0];
                    targetBox[3] = this.target.bounds[3] + targetBox[1];
                    // the partner is still carried in its own slot
                    boolean partnerBusy = this.partner != null && this.partner.target != null
                            && (this.partner.mode == 3 || this.partner.action == 11 && this.partner.mode == 8);
                    // Input is handled by only one unit of a pair: the one whose priority is
                    // negative or not above its partner's. Another kind already captive blocks
                    // pick-up.
                    if (!partnerBusy && !GameCanvas.exitRequested
                            && (this.partner == null || this.deathCount < 0 || this.deathCount <= this.partner.deathCount)
                            && (captive == null || captive.kind2 == 2)) {
                        // A release while held snaps the unit and its partner back to lastX and
                        // lastY, restores attackRange from damage and resets the drag markers to
                        // -1.
                        if (GameCanvas.released && captive == this) {
                            this.dragging = false;
                            this.dragActive = false;
                            this.posX = this.lastX;
                            this.posY = this.lastY;
                            this.damage = this.armor;
                            this.dragZ = -1;
                            this.dragY2 = -1;
                            this.dragX2 = -1;
                            this.attackRange = 0;
                            this.bobX = 0;
                            captive = null;
                            if (this.target != null) {
                                this.emit(false, -1);
                            }
                            if (this.partner != null) {
                                this.partner.posX = this.partner.lastX;
                                this.partner.posY = this.partner.lastY;
                                this.partner.damage = this.partner.armor;
                                this.partner.dragZ = -1;
                                this.partner.dragY2 = -1;
                                this.partner.dragX2 = -1;
                                this.partner.attackRange = 0;
                                this.partner.bobX = 0;
                                if (this.partner.target != null) {
                                    this.partner.emit(false, -1);
                                }
                            }
                            return;
                        }
                        // Pressing on either the unit or its slot (targetBox) picks it up.
                        // attackRange is 1000 while held.
                        if (GameCanvas.isPressed()
                                && (captive == null && GameCanvas.inRect(pointerX, pointerY, box)
                                        || GameCanvas.inRect(pointerX, pointerY, targetBox))) {
                            GameCanvas.currentLevel2 = this.kind2;
                            this.lastX = this.posX;
                            this.lastY = this.posY;
                            this.attackRange = 0;
                            this.bobX = 0;
                            this.resetOffsets();
                            this.dragging = true;
                            this.dragActive = true;
                            // dragX and dragY hold the grab offset, so the unit stays under the
                            // finger at the same relative spot. With the pointer at 120 and posX
                            // at 100, dragX is 20. A later drag point of 150 then gives posX 130.
                            this.bounceCount = pointerX - this.lastX;
                            this.dashTimer = pointerY - this.lastY;
                            this.damage = 1000;
                            captive = this;
                            if (this.waitTicks <= 0) {
                                this.startCharge();
                            }
                            if (this.partner != null) {
                                this.partner.resetOffsets();
                                this.partner.lastX = this.partner.posX;
                                this.partner.lastY = this.partner.posY;
                                this.partner.bounceCount = pointerX - this.partner.lastX;
                                this.partner.dashTimer = pointerY - this.partner.lastY;
                                this.partner.damage = 1000;
                                // On a press, this unit keeps offset 0 and the partner gets the
                                // whole gap. At 40 and 60, the offsets are 0 and -20. The
                                // drag-start path below splits the gap in half instead, giving 10
                                // and -10.
                                int gap = Math.abs(this.posX - this.partner.posX);
                                if (this.posX < this.partner.posX) {
                                    this.bobX = 0;
                                    this.partner.bobX = -gap;
                                } else {
                                    this.bobX = 0;
                                    this.partner.bobX = gap;
                                }
                                if (this.waitTicks <= 0) {
                                    this.partner.startCharge();
                                }
                            }
                        }
                        // A drag that begins on the unit also picks it up. It sets initialized,
                        // which the drop at 1320 requires.
                        if (GameCanvas.isDragged() && captive == null) {
                            int dragPointX = GameCanvas.getDragX();
                            int dragPointY = GameCanvas.getDragY();
                            if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                                this.lastX = this.posX;
                                this.lastY = this.posY;
                                this.attackRange = 0;
                                this.bobX = 0;
                                this.resetOffsets();
                                this.dragging = true;
                                this.dragActive = true;
                                this.bounceCount = dragPointX - this.lastX;
                                this.dashTimer = dragPointY - this.lastY;
                                this.damage = 1000;
                                captive = this;
                                initialized = true;
                                if (this.waitTicks <= 0) {
                                    this.startCharge();
                                }
                                if (this.partner != null) {
                                    this.partner.resetOffsets();
                                    this.partner.lastX = this.partner.posX;
                                    this.partner.lastY = this.partner.posY;
                                    this.partner.bounceCount = dragPointX - this.partner.lastX;
                                    this.partner.dashTimer = dragPointY - this.partner.lastY;
                                    this.partner.damage = 1000;
                                    // The gap is halved here. With posX 40 and partner 60, gap is
                                    // 10, so this unit gets +10 and the partner gets -10.
                                    int gap = Math.abs((this.posX - this.partner.posX) / 2);
                                    if (this.posX < this.partner.posX) {
                                        this.bobX = gap;
                                        this.partner.bobX = -gap;
                                    } else {
                                        this.bobX = -gap;
                                        this.partner.bobX = gap;
                                    }
                                    if (this.waitTicks <= 0) {
                                        this.partner.startCharge();
                                    }
                                }
                            }
                        }
                        if (GameCanvas.isDragged() && captive == this && this.dragActive) {
                            this.posX = GameCanvas.getDragX() - this.bounceCount;
                            this.posY = GameCanvas.getDragY() - this.dashTimer;
                            initialized = true;
                            if (this.partner != null) {
                                this.partner.posX = GameCanvas.getDragX() - this.partner.bounceCount;
                                this.partner.posY = GameCanvas.getDragY() - this.partner.dashTimer;
                            }
                        }
                        break;
                    }
                    // When pick-up is not allowed, the rest of the frame, including movement, is
                    // skipped.
                    return;
                }

                case 2:
                    // lastTargetKind makes this fire once per change of target kind, on a release.
                    if (GameCanvas.released && this.lastTargetKind != this.target.kind2) {
                        this.lastTargetKind = this.target.kind2;
                        if (this.attacked) {
                            this.releaseTarget();
                            this.attacked = false;
                            this.charged = false;
                        }
                    }
                    break;

                case 3:
                    // A pendingSkip consumes one delivery without setting result. Otherwise result
                    // is 0 when the target's owner has index above 0 (the owner is then dropped),
                    // and 1 in all other cases.
                    if (this.carrying) {
                        if (this.target.pendingSkip) {
                            this.target.pendingSkip = false;
                        } else if (this.target.owner != null && this.target.owner.index > 0) {
                            this.colorIndex = 0;
                            this.target.owner = null;
                        } else {
                            this.colorIndex = 1;
                        }
                        this.dispatch(4);
                        this.carrying = false;
                        GameCanvas.resetPointer();
                    }
                    break;

                default:
                    break;
                }
                break states;

            case 11:
                // prevSlot must be read before claimSlot so that mode 7 can tell whether the slot
                // changed during this call.
                int prevSlot = this.ownSlot;
                this.claimSlot();
                switch (this.mode) {
                case 5:
                    if (this.ownSlot != -1) {
                        this.clearTouch();

                        // With no target, this is an 8-pixel square centred on the unit. With a
                        // target, the target's box is used. The destination is the middle tile
                        // column, one row above the top. Example: left 100 and width 24 give tiles
                        // 12 to 15, so (15 + 12) >> 1 is 13.
                        int left = posX - 4;
                        int top = posY - 4;
                        short width = 8;

                        if (this.target != null) {
                            left = this.target.posX + this.target.bounds[0];
                            top = this.target.posY + this.target.bounds[1];
                            width = this.target.bounds[2];
                        }
                        int tileLeft = left / 8;
                        int tileRight = (left + width) / 8;
                        int tileTop = top / 8;
                        int maxLeft = Math.max(tileLeft, 0);
                        int maxTop = Math.max(tileTop, 0);
                        int minRight = Math.min(tileRight, 49);

                        // The start point is written to pathX before handleTouch(0), and the slot
                        // point before handleTouch(1). computePath reads both, so this order must
                        // be kept.
                        this.pathX[0] = (minRight + maxLeft) >> 1;
                        this.pathX[1] = maxTop - 1;

                        this.handleTouch(0);
                        this.pathX[0] = slotFor(false, this.ownSlot, true);
                        this.pathX[1] = slotFor(false, this.ownSlot, false);
                        this.handleTouch(1);
                        this.computePath();
                        // A frameIndex above 0 means computePath found steps. isCollected makes
                        // the path setup run once per trip.
                        if (!this.autoFire && (this.frameIndex > 0)) {
                            this.autoFire = true;
                            this.dragX = this.frameIndex;
                            this.handleAction(6);

                            if (this.target != null) {
                                this.target.blocked = false;
                                this.target.next = null;
                                this.target = null;
                            }

                            this.advanceTarget();
                            this.updateSpeed();
                            this.updateAnimation();
                        }
                        this.releaseTarget();
                    }
                    break;

                case 6:
                    this.updateMovement();
                    break;

                case 7:
                    this.active3 = true;
                    int tx = this.posX / 8;
                    int ty = this.posY / 8;
                    this.pathX[0] = slotFor(false, this.ownSlot, true);
                    this.pathX[1] = slotFor(false, this.ownSlot, false);

                    int dx = Math.abs(tx - this.pathX[0]);
                    int dy = Math.abs(ty - this.pathX[1]);
                    // The unit holds when its slot did not change this frame and it is not exactly
                    // two tiles away along one axis. Two tiles away (dx 2 with dy 0, or dx 0 with
                    // dy 2) hands off to mode 10, which steps 16 pixels, that is two 8-pixel
                    // tiles.
                    if ((prevSlot == this.ownSlot) && ((dx != 2) || (dy != 0)) && ((dx != 0) || (dy != 2))) {
                        if (this.ownSlot == 0) {
                            if ((tx == this.pathX[0]) && (ty == this.pathX[1])) {
                                if (Unit.headNode.action == 11) {
                                    this.handleAction(8);
                                }
                            } else {
                                this.handleAction(5);
                            }
                        }
                        this.tickCooldown(0);
                        // A tap on this unit enqueues current's behaviorCode once (ammo -1 means
                        // not queued). ammo then holds its queue index. The queue never grows past
                        // actorQueue.length.
                        if (GameCanvas.released && !GameCanvas.exitRequested
                                && GameCanvas.inRect(GameCanvas.getReleaseX(),
                                        GameCanvas.getReleaseY(), box) && (Unit.freeNode.ammo == -1)
                                && (Unit.queueSize < Unit.actorQueue.length)) {
                            Unit.freeNode.ammo = Unit.queueSize;
                            Unit.freeNode.sequenceLocked = false;
                            Unit.actorQueue[Unit.queueSize] = Unit.freeNode.behaviorCode;
                            Unit.queueSize++;
                            Unit.freeNode.startCharge();
                        }
                    } else {
                        this.handleAction(10);
                        return;
                    }
                    break;

                case 8:
                    this.active3 = false;
                    if (this.animator.isFinished()) {
                        // The finished unit frees its occupancy bit. ownSlot becomes -2, which
                        // differs from the -1 used for no slot. It then writes a (boxKind, cost)
                        // pair at index 2 * comboCount before comboCount grows. With comboCount 3,
                        // that is entries 6 and 7, so highScores needs two entries per combo step.
                        Unit.occupancy &= ((1 << this.ownSlot) ^ 0xffffffff);
                        this.ownSlot = -2;
                        Unit.highScores[GameCanvas.combo << 1] = this.boxKind;
                        Unit.highScores[(GameCanvas.combo << 1) + 1] = this.cost;
                        GameCanvas.combo++;
                        GameCanvas.comboCount++;

                        if ((GameCanvas.gameMode2 != 1) && (GameCanvas.gameMode2 != 0)) {
                            if (GameCanvas.gameOver) {
                                if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.hitCount) {
                                    Unit.headNode.onAction(19);
                                }
                            } else {
                                if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.gravity) {
                                    Unit.headNode.onAction(19);
                                }
                            }
                        }

                        // bonus grows only outside modes 0 and 1, while score always grows. Mode 1
                        // keeps the best score per slot at entry 182 + currentSlot.
                        if ((GameCanvas.gameMode2 != 0) && (GameCanvas.gameMode2 != 1)) {
                            GameCanvas.ballX += this.bonus;
                        }
                        GameCanvas.ballY += this.bonus;

                        if ((GameCanvas.gameMode2 == 1)
                                && (GameCanvas.ballY > GameCanvas.bestScores2[GameCanvas.currentLevel2][182
                                        + GameCanvas.selectedSlot])) {
                            GameCanvas.bestScores2[GameCanvas.currentLevel2][182 + GameCanvas.selectedSlot] = GameCanvas.ballY;
                            GameCanvas.saveSlot(GameCanvas.currentLevel2);
                        }

                        this.handleAction(9);
                    }
                    break;

                case 10:
                    this.active3 = false;
                    switch (Unit.direction) {
                    case 0:
                        this.posX += 16;
                        break;

                    case 1:
                        this.posX -= 16;
                        break;

                    case 2:
                        this.posY -= 16;
                        break;

                    case 3:
                        this.posY += 16;
                        break;

                    default:
                        break;
                    }
                    this.target = null;
                    // Slot 0 becomes current.next only if none is set.
                    if ((this.ownSlot == 0) && (Unit.freeNode.next == null)) {
                        Unit.freeNode.next = this;
                    }
                    this.handleAction(7);
                    break;

                default:
                    break;
                }

                break states;

            case 13:
            case 14:
                break;

            default:
                break states;
            }
            this.updateMovement();
            break;

        case 3:
            this.cursorX = this.posX / 8;
            this.cursorY = this.posY / 8;

            // The cleared flag is reset after the 10000 bonus so that it pays out once.
            if (GameCanvas.gameOver2) {
                this.onAction(15);
                GameCanvas.ballX += 10000;
                GameCanvas.applyState(6);
                GameCanvas.playSoundEffect(30);
                GameCanvas.gameOver2 = false;
                GameCanvas.debugMode2 = true;
            }

            switch (this.action) {
            case 2:
                this.updateMovement();
                // scrollX is posX - 160 clamped to 0..80. posX 200 gives 40, 300 gives 80 and 100
                // gives 0.
                GameCanvas.scrollX = this.posX - 160;
                GameCanvas.scrollX = GameCanvas.scrollX < 0 ? 0 : GameCanvas.scrollX;
                GameCanvas.scrollX = GameCanvas.scrollX > 80 ? 80 : GameCanvas.scrollX;
                GameCanvas.cursorX3 = this.posX;
                GameCanvas.cursorY3 = this.posY;
                // This flag is written and saved only the first time.
                if ((GameCanvas.screenId == 43) && (GameCanvas.gameMode2 != 1) && (GameCanvas.gameMode2 != 0)
                        && (GameCanvas.bestScores2[0][389] == 0)) {
                    GameCanvas.bestScores2[0][389] = 1;
                    GameCanvas.saveSlot(0);
                }
                break;

            case 11:
                int kind;
                // Sequences 8, 9, 14 and 17 restart when they finish. Action 11 ends once every
                // occupancy bit is clear.
                if (((kind = this.animator.getAnimation()) == 9) || (kind == 14) || (kind == 8) || (kind == 17)) {
                    if (this.animator.isFinished()) {
                        this.animator.setAnimation(kind, -1);
                    }
                }
                if (Unit.occupancy == 0) {
                    this.onAction(15);
                    removeFromQueue(freeNode);
                }
                break;

            case 12:
                // Mode 3 plays sequence 26 (flag 1 for a kind-5 target, -1 otherwise) and restarts
                // after it ends on a kind-5 target. Mode 4 restarts at once.
                if (this.next != null) {
                    boolean restart = false;
                    switch (this.next.mode) {
                    case 3:
                        if (this.animator.getAnimation() != 26) {
                            int flag = -1;
                            if (this.next.target.kind2 == 5) {
                                flag = 1;
                            }
                            this.animator.setAnimation(26, flag);
                        } else if ((this.next.target.kind2 == 5) && (this.animator.isFinished())) {
                            restart = true;
                        }
                        break;

                    case 4:
                        restart = true;
                        break;

                    default:
                        break;
                    }

                    if (restart) {
                        this.onAction(15);
                        removeFromQueue(this.next.target);
                    }
                }
                break;

            case 14:
                this.updateMovement();
                break;

            case 15:
                this.clearTouch();
                if (this.target != null) {
                    this.target.sequenceLocked = false;
                }
                break;

            case 19:
                if (this.animator.isFinished()) {
                    this.onAction(15);
                    // Below the score threshold the level goes to stage 8. Otherwise it goes to
                    // stage 6, or to an award that moves the headNode to action 21.
                    if (((GameCanvas.ballY < GameCanvas.gravityX) && (GameCanvas.gameMode2 != 0))
                            || ((GameCanvas.ballY < (GameCanvas.gravity * GameCanvas.rowWidth))
                                    && (GameCanvas.gameMode2 == 0))) {
                        GameCanvas.applyState(8);
                    } else {
                        if ((GameCanvas.gameMode2 == 1) || (GameCanvas.gameMode2 == 0)) {
                            GameCanvas.applyState(6);
                        } else {
                            if ((GameCanvas.selectedSlot == 3) && !GameCanvas.doorOpen[3]) {
                                if (!Unit.allowAction || (GameCanvas.ballY < GameCanvas.enemyCount)) {
                                    GameCanvas.applyState(6);
                                } else if (!GameCanvas.debugMode) {
                                    GameCanvas.debugMode = true;
                                    GameCanvas.doorOpen[3] = true;
                                    GameCanvas.bestScores2[GameCanvas.currentLevel2][385] = 1;
                                    GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                                    GameCanvas.saveSlot(GameCanvas.currentLevel2);
                                    Unit.headNode.onAction(21);
                                }
                            } else {
                                if ((GameCanvas.selectedSlot == 4) && !GameCanvas.doorOpen[4]) {
                                    // flag0 starts at 1 and counts entries 342 to 345 that equal
                                    // 4, skipping entry ori. With ori in 0..3 the count tops out
                                    // at 4, which is below 5. So this award is reachable only when
                                    // chapterIndex % 5 is 4 and all four entries equal 4.
                                    int ori = GameCanvas.chapterIndex % 5;
                                    // The threshold is 120 percent of baseLength * rewardRate,
                                    // using integer division. For example, 10 * 50 gives 600.
                                    int flag1 = (120 * (GameCanvas.gravity * GameCanvas.bossCount)) / 100;
                                    if (GameCanvas.ballY < flag1) {
                                        GameCanvas.applyState(6);
                                    } else {
                                        int flag0 = 1;
                                        for (int i = 0; i < 4; i++) {
                                            if ((i != ori)
                                                    && (GameCanvas.bestScores2[GameCanvas.currentLevel2][(i + 342)] == 4)) {
                                                flag0++;
                                            }
                                        }

                                        if (flag0 < 5) {
                                            GameCanvas.applyState(6);
                                        } else {
                                            if (!GameCanvas.debugMode) {
                                                GameCanvas.debugMode = true;
                                                GameCanvas.doorOpen[4] = true;
                                                GameCanvas.bestScores2[GameCanvas.currentLevel2][386] = 1;
                                                GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                                                GameCanvas.saveSlot(GameCanvas.currentLevel2);
                                                Unit.headNode.onAction(21);
                                            }
                                        }
                                    }
                                } else {
                                    if ((GameCanvas.selectedSlot == 6) && !GameCanvas.doorOpen[6]) {
                                        if (!Unit.buildMode && (GameCanvas.ballY >= GameCanvas.enemyCount)) {
                                            if (!GameCanvas.debugMode) {
                                                GameCanvas.debugMode = true;
                                                GameCanvas.doorOpen[6] = true;
                                                GameCanvas.bestScores2[GameCanvas.currentLevel2][388] = 1;
                                                GameCanvas.bestScores2[GameCanvas.currentLevel2][376] = ++GameCanvas.bulletSpeed;
                                                GameCanvas.saveSlot(GameCanvas.currentLevel2);
                                                Unit.headNode.onAction(21);
                                            }
                                        } else {
                                            GameCanvas.applyState(6);
                                        }
                                    } else {
                                        GameCanvas.applyState(6);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case 20:
                if (this.animator.isFinished()) {
                    this.onAction(15);
                }
                break;

            case 21:
                // Action 21 waits for autoPlay2 to clear before entering stage 6.
                if ((GameCanvas.doorOpen[4] || GameCanvas.doorOpen[3]) && !GameCanvas.debugMode) {
                    GameCanvas.applyState(6);
                }
                break;

            default:
                break;
            }
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
            // Slot kinds freeze while their mini game runs (active2 is set at 1181) and once
            // removed (index -1).
            if (this.active2 || (this.index == -1)) {
                return;
            }

            if ((GameCanvas.mode < 5) && (GameCanvas.mode != 2)) {
                return;
            }

            // In gameState 44, only slotIndex 0 reacts, and frameRate limits which kinds may act.
            if (GameCanvas.screenId == 44) {
                if (this.slotIndex != 0) {
                    return;
                }

                if ((GameCanvas.stage == 2) && (this.kind2 != 5)) {
                    return;
                } else if ((this.kind2 == 12) && (GameCanvas.stage != 8) && (GameCanvas.stage != 16)) {
                    return;
                }
                if ((this.kind2 == 6) && ((GameCanvas.stage == 10) || (GameCanvas.stage == 11))) {
                    return;
                }
            }

            // Once finishedFlag is set, kind 10 only updates its sequence and resets
            // allocatedCount, so the first-tap screen shows again later.
            if ((this.kind2 == 10) && Unit.finishedFlag) {
                int[] area = { box[0], box[1], this.bounds[2], this.bounds[3] };
                this.updateSequence();
                Unit.allocatedCount = 0;
                return;
            }

            boolean canReserve = false;
            Unit exited = null;
            // Each slot kind reserves its own helper unit: 5 uses first, 7 uses second, 8 uses
            // headC and 10 uses fourthBox. Kinds 6, 9 and 12 never set canReserve. A helper
            // qualifies only when it exists, is not on a trip and has reservedBy set to -1.
            if (((this.blocked && !this.next.dead2) || (this.kind2 == 10))
                    && (GameCanvas.screenId != 44)) {
                switch (this.kind2) {
                case 5:
                    exited = Unit.first;
                    if ((Unit.first != null) && !Unit.first.autoFire && (Unit.first.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 7:
                    exited = Unit.current;
                    if ((Unit.current != null) && !Unit.current.autoFire && (Unit.current.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 8:
                    exited = Unit.headC;
                    if ((Unit.headC != null) && !Unit.headC.autoFire && (Unit.headC.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                case 10:
                    exited = Unit.fourthBox;
                    if ((Unit.fourthBox != null) && !Unit.fourthBox.autoFire
                            && (Unit.fourthBox.reservedBy == -1)) {
                        canReserve = true;
                    }
                    break;

                default:
                    break;
                }
            }
            // The reservation also requires the helper to be idle in action 15, and the slot's
            // unit to be in mode 2 unless the kind is 10.
            if (canReserve && (exited != null) && ((this.blocked && (this.next.mode == 2)) || (this.kind2 == 10))
                    && (exited.action == 15)) {
                exited.clearTouch();
                exited.pathX[0] = exited.posX / 8;
                exited.pathX[1] = exited.posY / 8;
                exited.handleTouch(0);
                int ax = this.posX + this.bounds[0];
                int ay = this.posY + this.bounds[1];
                short bw = this.bounds[2];
                short bh = this.bounds[3];
                if ((this.kind2 == 10) && (this.targetIndex != -1)) {
                    int[] tgt = findRoute(this.targetIndex);
                    ax = tgt[0];
                    ay = tgt[1];
                    bw = 0;
                    bh = 0;
                }
                // The tile is taken from the bottom-right corner of the box and clamped to 49 by
                // 34. The helper is then sent one column right and one row up. Example: a right
                // edge at 395 gives tile 49, plus 1 is 50, and the 400-pixel guard puts it back to
                // 49.
                int tx = (ax + bw) / 8;
                int ty = (ay + bh) / 8;
                int clampX = Math.min(tx, 49);
                int clampY = Math.min(ty, 34);
                exited.pathX[0] = clampX + 1;
                exited.pathX[1] = clampY - 1;
                if ((exited.pathX[1] * 8) >= 285) {
                    exited.pathX[1] = 34;
                }
                if ((exited.pathX[0] * 8) >= 400) {
                    exited.pathX[0] = 49;
                }
                exited.handleTouch(1);
                exited.computePath();
                sequenceLocked = true;
                // A frameIndex of -1 means no path was found. If the helper already stands on the
                // target tile, it goes straight to action 12 instead.
                if (!exited.autoFire && (exited.frameIndex != -1)) {
                    exited.autoFire = true;
                    exited.dragX = exited.frameIndex;
                    exited.onAction(14);
                    exited.target = this;
                    exited.isWinner = false;

                    if (!this.blocked || (this.next == null)) {
                        exited.isWinner = true;
                    }
                } else if ((exited.pathX[0] == exited.firstTouch[0]) && (exited.pathX[1] == exited.firstTouch[1])) {
                    exited.onAction(12);
                }
                // reservedBy records which slot took the helper. It is reset to -1 when the helper
                // finishes in kind 22, action 12.
                exited.reservedBy = this.behaviorCode;
                exited.next = this.next;
                this.owner = exited;
            }
            if (this.blocked) {
                box[1] = box[1];
            }

            // A unit at the head of the queue with no unit in its slot drops its own entry. Kinds
            // 10 and 12 are never dropped here.
            if ((this.ammo == 0) && (this.behaviorCode == Unit.actorQueue[0]) && !this.blocked
                    && (this.kind2 != 12) && (this.kind2 != 10)) {
                removeFromQueue(this);
            }

            // ammo caches this unit's index in actorQueue. If the queue has shifted, the index is
            // found again by behaviorCode. If the code is absent, ammo is left unchanged.
            if (this.ammo > 0) {
                if (this.behaviorCode != Unit.actorQueue[this.ammo]) {
                    for (int z = 0; z < Unit.actorQueue.length; z++) {
                        if (Unit.actorQueue[z] == this.behaviorCode) {
                            this.ammo = z;
                            break;
                        }
                    }
                }
            }

            if ((this.behaviorCode == Unit.actorQueue[0]) && !this.sequenceLocked && !Unit.headNode.autoFire) {
                Unit.headNode.clearTouch();
                if (Unit.headNode != null) {
                    Unit.headNode.pathX[0] = Unit.headNode.posX / 8;
                    Unit.headNode.pathX[1] = Unit.headNode.posY / 8;
                    Unit.headNode.handleTouch(0);
                }
                int ori = Unit.headNode.pathX[0];
                int flag = Unit.headNode.pathX[1];
                int sx;
                int sy;
                short sw;
                short sh;

                if (this.kind2 == 12) {
                    // The scan stops one entry before the first empty one, so widths {3, 7, 65535,
                    // ...} give slot 1. If entry 5 is in use, slot 5 is taken at once. The chosen
                    // width is then looked up with findRoute.
                    int slot;
                    // last used entry, 65535 marks an empty one
                    for (slot = 0; slot <= 5; slot++) {
                        if (Unit.mapWidths[slot] == 65535) {
                            slot--;
                            break;
                        }
                        if (Unit.mapWidths[5] != 65535) {
                            slot = 5;
                            break;
                        }
                    }
                    int[] tgt = findRoute(Unit.mapWidths[slot]);
                    sx = tgt[0];
                    sy = tgt[1];
                    sw = 0;
                    sh = 0;
                } else if ((this.kind2 == 10) && (this.targetIndex != -1)) {
                    int[] tgt = findRoute(this.targetIndex);
                    sx = tgt[0];
                    sy = tgt[1];
                    sw = 0;
                    sh = 0;
                } else {
                    sx = this.posX + this.bounds[0];
                    sy = this.posY + this.bounds[1];
                    sw = this.bounds[2];
                    sh = this.bounds[3];
                }
                int tx = (sx + sw) / 8;
                int ty = (sy + sh) / 8;
                int clampX = Math.min(tx, 49);
                int clampY = Math.min(ty, 34);
                // The default target is one row above the clamped tile. Kind 12 on difficulty 1 to
                // 3 targets one row below instead.
                int rowOffset = -1;
                if (this.kind2 == 12) {
                    switch (difficulty) {
                    case 0:
                        rowOffset = -1;
                        break;

                    case 1:
                        rowOffset = 1;
                        break;

                    case 2:
                    case 3:
                        rowOffset = 1;
                        break;

                    default:
                        break;
                    }
                }
                Unit.headNode.pathX[0] = clampX + 1;
                Unit.headNode.pathX[1] = clampY + rowOffset;

                if ((Unit.headNode.pathX[1] * 8) >= 285) {
                    Unit.headNode.pathX[1] = 34;
                }
                if ((Unit.headNode.pathX[0] * 8) >= 400) {
                    Unit.headNode.pathX[0] = 49;
                }
                // This is taken before handleTouch and computePath. It is true only when the
                // headNode already stood on the destination tile, and that is what triggers the
                // arrival handling below.
                int atTarget = ((ori == Unit.headNode.pathX[0]) && (flag == Unit.headNode.pathX[1])) ? 1 : 0;
                Unit.headNode.handleTouch(1);
                Unit.headNode.computePath();
                this.sequenceLocked = true;
                if ((Unit.headNode != null) && !Unit.headNode.autoFire && (Unit.headNode.frameIndex != -1)) {
                    Unit.headNode.autoFire = true;
                    Unit.headNode.dragX = Unit.headNode.frameIndex;
                    Unit.headNode.onAction(14);
                    Unit.headNode.target = this;
                    Unit.headNode.isWinner = false;

                    if (!this.blocked || (this.next == null)) {
                        Unit.headNode.isWinner = true;
                    }
                }

                // Kind 12 arrival may advance a mode-7 unit and always returns after screen 25.
                // Kind 10 sets finishedFlag only for stageType 0 with freezeCount at or below 0.
                if (atTarget != 0) {
                    if (this.kind2 == 12) {
                        if ((this.next != null) && (this.next.action == 11) && (this.next.mode == 7)) {
                            this.next.handleAction(8);
                            Unit.headNode.onAction(11);
                            this.sequenceLocked = false;
                            Unit.headNode.target = null;
                        }
                        GameCanvas.playSoundEffect(25);
                        return;
                    } else if (this.kind2 == 10) {
                        if ((Unit.stageType == 0) && (Unit.freezeCount <= 0)) {
                            Unit.finishedFlag = true;
                            removeFromQueue(this);
                        }
                        return;
                    } else {
                        // On arrival at a slot of kind 5 to 9 that holds a mode-2 unit, either the
                        // mini game starts (dead2) with dialogIndex set from the unit's cost, or
                        // the unit is dispatched with 3. Either way the headNode moves on to
                        // action 12.
                        if (this.blocked && (this.next != null) && !GameCanvas.exitRequested
                                && (this.next.mode == 2) && (captive == null)) {
                            Unit.headNode.next = this.next;
                            if (this.next.dead2) {
                                GameCanvas.enterStage(this.kind2);
                                this.active2 = true;
                                GameCanvas.dialogIndex = this.next.cost;
                            } else {
                                Unit.headNode.next.dispatch(3);
                            }
                            this.sequenceLocked = false;
                            Unit.headNode.target = null;
                            Unit.headNode.onAction(12);
                        }
                    }
                }
            }

            // Taps are ignored while something is dragged, when a helper was picked this frame
            // (exited is set), or when the slot's unit is in mode 4.
            if (GameCanvas.pressed && (captive == null) && !GameCanvas.exitRequested) {
                boolean flag = false;
                if ((this.next != null) && (this.next.mode == 4)) {
                    flag = true;
                }
                if (!flag && (exited == null)
                        && GameCanvas.inRect(GameCanvas.getPressX(),
                                GameCanvas.getPressY(), box)) {
                    if (this.kind2 == 10) {
                        // goToScreen(24) runs only for the first tap after allocatedCount is reset
                        // at 955.
                        if (Unit.allocatedCount == 0) {
                            GameCanvas.playSoundEffect(24);
                        }
                        Unit.allocatedCount++;
                        if ((this.ammo == -1) && (Unit.queueSize < Unit.actorQueue.length)) {
                            this.ammo = Unit.queueSize;
                            this.sequenceLocked = false;
                            Unit.actorQueue[Unit.queueSize] = this.behaviorCode;
                            Unit.queueSize++;
                            this.startCharge();
                        }
                        return;
                    }
                    if (this.next == null) {
                        return;
                    }
                    if ((this.next != null)
                            && ((this.next.mode == 2) || ((this.next.action == 11) && (this.next.mode == 7)))) {
                        boolean flag0 = false;
                        if ((this.next.partner != null) && (this.next.partner.target != null)
                                && ((this.next.partner.mode == 2) || (this.next.partner.action == 11)
                                        && (this.next.partner.mode == 7))) {
                            flag0 = true;
                        }

                        // A unit with a partner is queued only when the partner also sits ready in
                        // a slot (flag0). In that case both slots get queue entries. Kind 12 slots
                        // skip this check.
                        if (((this.next.partner == null) || flag0) || (this.kind2 == 12)) {
                            // queueSkip is set when an item is dropped onto the unit (1692). It
                            // consumes one tap without queueing.
                            if (this.next.queueSkip) {
                                this.next.queueSkip = false;
                            } else {
                                if ((this.ammo == -1) && (Unit.queueSize < Unit.actorQueue.length)) {
                                    this.ammo = Unit.queueSize;
                                    this.sequenceLocked = false;
                                    Unit.actorQueue[Unit.queueSize] = this.behaviorCode;
                                    Unit.queueSize++;

                                    if (this.kind2 != 12) {
                                        this.next.startCharge();
                                        if (this.kind2 != 10) {
                                            GameCanvas.playSoundEffect(24);
                                        }
                                    } else {
                                        this.startCharge();
                                        GameCanvas.playSoundEffect(24);
                                    }
                                }
                            }
                        }

                        if (flag0) {
                            Unit hTarget = this.next.partner.target;
                            if (this.next.partner.queueSkip) {
                                this.next.partner.queueSkip = false;
                            } else {
                                if ((hTarget.ammo == -1) && (Unit.queueSize < Unit.actorQueue.length)) {
                                    hTarget.ammo = Unit.queueSize;
                                    hTarget.sequenceLocked = false;
                                    Unit.actorQueue[Unit.queueSize] = hTarget.behaviorCode;
                                    Unit.queueSize++;

                                    if (hTarget.kind2 != 12) {
                                        this.next.partner.startCharge();
                                    }
                                }
                            }
                        }
                    } else if ((this.ammo == -1) && (Unit.queueSize == 0) && (Unit.headNode.frameIndex == -1)) {
                        this.sequenceLocked = false;
                        Unit.actorQueue[0] = this.behaviorCode;
                    }
                }
            }

            if ((captive == null) || (captive.behaviorCode < 10000) || !GameCanvas.released) {
                break;
            }

            int[] me = new int[4];

            captive.loadFrameData();
            me[0] = captive.posX + captive.bounds[0];
            // The drop test uses only the lower half of the dragged unit's bounds. For example,
            // posY 100, bounds[1] 0 and bounds[3] 20 give rows 110 to 120.
            me[1] = captive.posY + captive.bounds[1] + (captive.bounds[3] / 2);
            me[2] = me[0] + captive.bounds[2];
            me[3] = me[1] + (captive.bounds[3] / 2);

            if (GameCanvas.rectsOverlap(me, box)) {
                Unit other = null;

                // A paired captive needs a second free slot of the same kind, found in the
                // slots[1] list and excluding this one. snapState holds this slot's code and 1 in
                // entries 0 and 1, and the partner slot's code and 1 in entries 2 and 3. It is
                // zeroed after a drop or a cancel.
                if (!this.blocked && (captive.getAction() == this.kind2)) {
                    if ((captive.partner != null)) {
                        for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                            if ((last.kind2 == this.kind2) && !last.blocked
                                    && (last.behaviorCode != this.behaviorCode)) {
                                captive.partner.dragX2 = last.posX;
                                captive.partner.dragY2 = last.posY + 3;
                                captive.partner.emit(true, this.kind2);

                                other = last;
                                Unit.activeKeys[2] = other.behaviorCode;
                                Unit.activeKeys[3] = 1;
                                break;
                            }
                        }
                    }
                    if ((captive.partner == null) || ((captive.partner != null) && (other != null))) {
                        this.dragging = true;
                        captive.dragX2 = this.posX;
                        captive.dragY2 = this.posY + 3;
                        captive.emit(true, this.kind2);
                        Unit.activeKeys[0] = this.behaviorCode;
                        Unit.activeKeys[1] = 1;
                    }
                }

                // drop the dragged unit (and its partner) into this slot
                if (!this.blocked && GameCanvas.released && (captive.getAction() == this.kind2)
                        && Unit.initialized
                        && ((captive.partner == null) || ((captive.partner != null) && (other != null)))) {
                    // Kind 9 slots place the unit exactly at the slot's posY. Every other kind
                    // places it 3 pixels lower, which matches the drag preview at 1309.
                    captive.posX = captive.lastX = this.posX;
                    captive.posY = captive.lastY = (this.kind2 == 9) ? this.posY : (this.posY + 3);
                    this.dragging = false;
                    captive.dragY2 = captive.dragX2 = captive.dragZ = -1;
                    captive.setAction(this.kind2);
                    captive.dispatch(2);
                    captive.configureMoves();
                    captive.releaseTarget();

                    // releaseTarget runs and the previous slot is unblocked before target is
                    // reassigned. If target were reassigned first, the old slot would stay blocked
                    // with a stale next.
                    if (captive.target != null) {
                        captive.target.blocked = false;
                        captive.target.next = null;
                    }
                    this.blocked = true;
                    this.next = captive;
                    captive.target = this;
                    captive.attackRange = captive.bobX = 0;
                    captive.dragging = captive.dragActive = false;
                    captive.damage = captive.armor;

                    // The placed unit starts with a cooldown of 45000. The slot's attackDelay
                    // becomes 1.
                    captive.cooldown = 45000;
                    this.attackDelay = 1;
                    GameCanvas.playSoundEffect(47);
                    this.childC.setAnimation(8, 1);
                    if (other != null) {
                        captive.partner.posX = captive.partner.lastX = other.posX;
                        captive.partner.posY = captive.partner.lastY = (this.kind2 == 9) ? other.posY : (other.posY + 3);
                        captive.partner.dragY2 = captive.partner.dragX2 = -1;
                        captive.partner.dragZ = -1;
                        captive.partner.setAction(this.kind2);
                        captive.partner.dispatch(2);
                        captive.partner.configureMoves();
                        captive.partner.releaseTarget();

                        if (captive.partner.target != null) {
                            captive.partner.target.blocked = false;
                            captive.partner.target.next = null;
                        }
                        other.blocked = true;
                        other.next = captive.partner;
                        captive.partner.target = other;
                        captive.partner.attackRange = captive.partner.bobX = 0;
                        captive.partner.damage = captive.partner.armor;
                        captive.partner.cooldown = 45000;

                        other.attackDelay = 1;
                        other.childC.setAnimation(8, 1);
                    }
                    captive = null;

                    for (int index = 0; index < Unit.activeKeys.length; index++) {
                        Unit.activeKeys[index] = 0;
                    }
                }
                break;
            }

            // dragging is set on a slot only while a matching unit hovers over it (1307). When the
            // release lands elsewhere, the preview on the captive and its partner is cleared.
            if (this.dragging) {
                this.dragging = false;
                if (captive.target != null) {
                    captive.emit(false, -1);
                }
                captive.dragZ = -1;
                captive.dragY2 = captive.dragX2 = -1;
                if (captive.partner != null) {
                    if (captive.partner.target != null) {
                        captive.partner.emit(false, -1);
                    }
                    captive.partner.dragZ = -1;
                    captive.partner.dragY2 = captive.partner.dragX2 = -1;
                }
                for (int index = 0; index < Unit.activeKeys.length; index++) {
                    Unit.activeKeys[index] = 0;
                }
            }
            break;

        case 16:
            if ((GameCanvas.screenId == 44) && (GameCanvas.stage < 10)) {
                return;
            }
            switch (this.action) {
            default:
                if (GameCanvas.wasPressedIn(box[0], box[1], this.bounds[2], this.bounds[3])
                        && ((GameCanvas.mode == 5) || (GameCanvas.screenId == 44))) {
                    Unit.routes = null;
                    // routes are reloaded on each tap. The picker opens only if loading returns
                    // non-null, and the tap is consumed either way.
                    if ((Unit.routes = collectActiveSlots(false)) != null) {
                        GameCanvas.playSoundEffect(51);
                        this.onAction(16);
                        initGauge(box[0], box[1]);
                        Unit.pickerOpen = true;
                    }
                    GameCanvas.resetPointer();
                }
                break;

            case 17:
                // frameDelta is subtracted each frame. The picker closes at 0 or below, except in
                // gameState 44.
                boundsRight -= GameCanvas.frameDelta;
                buildMode = true;
                alerted = difficulty2 == 0;
                if ((boundsRight <= 0) && (GameCanvas.screenId != 44)) {
                    difficulty2 = -1;
                    alerted = false;
                    Unit.pickerShown = false;
                    this.onAction(15);
                    GameCanvas.menuState = -1;
                    GameCanvas.resetPointer();
                }
                break;

            case 18:
                // This waits until the gauge is back at boundsLeft 0 and boundsTop equals
                // comboCount >> 1.
                if ((Unit.boundsLeft == 0) && (Unit.boundsTop == (Unit.comboCount >> 1))) {
                    this.onAction(15);
                } else {
                    this.updateGauge(false);
                    return;
                }
                break;

            case 16:
                if (this.drawSlotIcons(this.posX, this.posY, routes)) {
                    return;
                }
                if (GameCanvas.isKeyPressed(GameCanvas.actionKeyNext) && (Unit.difficulty2 == -1)
                        && (GameCanvas.menuState == -1)) {
                    this.onAction(18);
                    Unit.pickerOpen = false;
                    GameCanvas.soundEnabled = false;
                    GameCanvas.menuState = -1;
                    GameCanvas.cursorX3 = GameCanvas.anchorX;
                    GameCanvas.cursorY3 = GameCanvas.anchorY;
                    GameCanvas.clearKeyStates();
                    return;
                }
                if (Unit.boundsRight >= 10000) {
                    if ((Unit.boundsLeft == 0) && (Unit.boundsTop == (Unit.comboCount >> 1))) {
                        this.onAction(17);
                    } else {
                        this.updateGauge(false);
                        return;
                    }
                } else if ((Unit.boundsLeft != 24) || (Unit.boundsTop != Unit.comboCount)) {
                    this.updateGauge(true);
                    return;
                }
                break;
            }
            break;

        case 21:
            int ind = this.animator.getAnimation();
            if (this.animator.isFinished()) {
                // Sequence 1 leads to 3, 3 leads to 2, and 2 leads to the looping sequence 0.
                switch (ind) {
                case 1:
                    this.animator.setAnimation(3, 1);
                    break;

                case 2:
                    this.animator.setAnimation(0, -1);
                    break;

                case 3:
                    this.animator.setAnimation(2, 1);
                    break;

                default:
                    break;
                }
            }
            break;

        case 22:
            this.cursorX = this.posX / 8;
            this.cursorY = this.posY / 8;
            switch (this.action) {
            case 2:
                updateMovement();
                break;

            case 12:
                if (this.next != null) {
                    boolean restart = false;
                    switch (this.next.mode) {
                    case 2:
                        if (!this.next.dead2) {
                            this.next.dispatch(3);
                        } else {
                            restart = true;
                        }
                        break;

                    case 3:
                        if (this.animator.getAnimation() != 6) {
                            int flag = -1;
                            if (this.next.target.kind2 == 5) {
                                flag = 2;
                            }
                            this.animator.setAnimation(6, flag);
                        } else if ((this.next.target.kind2 == 5) && (this.animator.isFinished())) {
                            restart = true;
                        }
                        break;

                    case 4:
                        restart = true;
                        break;

                    default:
                        break;
                    }

                    // Clearing next and reservedBy frees this helper for the next reservation at
                    // 961.
                    if (restart) {
                        this.onAction(15);
                        this.next = null;
                        this.reservedBy = -1;
                    }
                } else {
                    // The fourth helper with no unit decides the ending for stageType 0, or goes
                    // idle for stageType 2.
                    if (this == Unit.fourthBox) {
                        if (Unit.stageType == 0) {
                            if (Unit.freezeCount <= 0) {
                                Unit.finishedFlag = true;
                            }
                            if (this.animator.getAnimation() != 1) {
                                this.animator.setAnimation(1, -1);
                            }
                        } else if (Unit.stageType == 2) {
                            this.onAction(15);
                            this.reservedBy = -1;
                        }
                    }
                }
                break;

            case 14:
                updateMovement();
                break;

            default:
                break;
            }
            break;

        case 23:
            if (GameCanvas.exitRequested) {
                return;
            }

            // On release the item snaps back. If it lands on a kind-2 unit, the item is consumed:
            // freezeCount drops, the item unlinks and the unit moves.
            if (GameCanvas.released && (this.dragActive) && (captive == this)) {
                this.posX = this.lastX;
                this.posY = this.lastY;
                int[] unitBox = new int[4];

                for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                    if (last.kind2 == 2) {
                        unitBox[0] = last.posX + last.bounds[0];
                        unitBox[1] = last.posY + last.bounds[1];
                        unitBox[2] = unitBox[0] + last.bounds[2];
                        unitBox[3] = unitBox[1] + last.bounds[3];

                        if (!GameCanvas.rectsOverlap(unitBox, box)) {
                            continue;
                        }
                        if ((last.action != 3) && ((last.action != 4) || (last.action != 5))) {
                            break;
                        }
                        this.dragging = false;
                        this.dragActive = false;
                        this.posX = this.lastX;
                        this.posY = this.lastY;
                        this.damage = this.armor;
                        this.dragZ = -1;
                        this.dragY2 = (this.dragX2 = -1);
                        this.attackRange = 0;
                        this.bobX = 0;
                        Unit.buildMode = true;
                        captive = null;

                        Unit.freezeCount--;
                        this.unlink();
                        GameCanvas.playSoundEffect(26);
                        if ((Unit.fourthBox != null) && (Unit.fourthBox.index > 0)) {
                            last.marked = true;
                        }
                        last.setMotion(1, 0);
                        break;
                    }
                }
                captive = null;
                this.dragging = false;
                this.dragActive = false;

                this.damage = this.armor;
                return;
            }
            if (GameCanvas.isPressed()) {
                this.lastX = this.posX;
                this.lastY = this.posY;
                this.attackRange = (this.bobX = 0);

                if ((captive == null) && GameCanvas.inRect(pointerX, pointerY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.bounceCount = pointerX - this.lastX;
                    this.dashTimer = pointerY - this.lastY;
                    this.damage = 1000;
                    captive = this;
                    GameCanvas.currentLevel2 = this.kind2;
                }
            }

            if (!GameCanvas.isDragged()) {
                break;
            }

            if (captive == null) {
                this.lastX = this.posX;
                this.lastY = this.posY;

                int dragPointX = GameCanvas.getDragX();
                int dragPointY = GameCanvas.getDragY();

                this.attackRange = (this.bobX = 0);

                if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.bounceCount = dragPointX - this.lastX;
                    this.dashTimer = dragPointY - this.lastY;
                    this.damage = 1000;
                    captive = this;
                }
            }
            if ((captive == this) && this.dragActive) {
                this.posX = GameCanvas.getDragX() - this.bounceCount;
                this.posY = GameCanvas.getDragY() - this.dashTimer;
            }
            break;

        case 25:
            // Kind 25 reacts only when it is not attached (next null) and nothing of another kind
            // is being dragged.
            if (((captive != null) && (captive.kind2 != 25)) || (this.next != null) || GameCanvas.exitRequested) {
                return;
            }

            if (GameCanvas.released && (this.dragActive) && (captive == this)) {
                // The position is kept in routes2[0] as an x,y pair at index (behaviorCode - 800)
                // * 2. So 801 uses entries 2 and 3. routes2[0] holds 8 entries and boxUsed holds
                // 4, so behaviorCode must be 800 to 803.
                Unit.routes2[0][(this.behaviorCode - 800) << 1] = this.posX = this.lastX;
                Unit.routes2[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = this.lastY;

                int[] unitBox = new int[4];

                for (Unit last = Unit.slots[1]; last != null; last = last.nextUnit) {
                    if (last.kind2 == 2) {
                        unitBox[0] = last.posX + last.bounds[0];
                        unitBox[1] = last.posY + last.bounds[1];
                        unitBox[2] = unitBox[0] + last.bounds[2];
                        unitBox[3] = unitBox[1] + last.bounds[3];

                        if (!GameCanvas.rectsOverlap(unitBox, box) || last.attacked) {
                            continue;
                        }
                        // The item attaches only to a unit past actions 1 and 2 that sits in a
                        // slot other than kind 12. It is parked at the unit's position offset by
                        // (-9, -29).
                        if ((last.action != 1) && (last.action != 2) && (last.target != null)
                                && (last.target.kind2 != 12)) {
                            this.dragging = false;
                            this.dragActive = false;
                            this.damage = this.armor;
                            this.dragZ = -1;
                            this.dragY2 = (this.dragX2 = -1);
                            this.attackRange = 0;
                            this.bobX = 0;
                            captive = null;

                            last.queueSkip = true;
                            Unit.routes2[0][(this.behaviorCode - 800) << 1] = this.posX = last.posX - 9;
                            Unit.routes2[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = last.posY - 29;
                            last.nextNode = this;
                            this.next = last;
                            Unit.buildMode = true;
                            last.charged = true;
                            last.attacked = true;
                            Unit.boxUsed[this.behaviorCode - 800] = 2;
                            GameCanvas.playSoundEffect(28);
                        }
                        break;
                    }
                }

                captive = null;
                this.dragging = false;
                this.dragActive = false;

                this.damage = this.armor;
                return;
            }
            if (GameCanvas.isPressed()) {
                // A press reloads the position from routes2, so the stored pair stays the source
                // of truth.
                this.lastX = this.posX = Unit.routes2[0][(this.behaviorCode - 800) << 1];
                this.lastY = this.posY = Unit.routes2[0][((this.behaviorCode - 800) << 1) + 1];

                this.attackRange = (this.bobX = 0);

                if ((captive == null) && GameCanvas.inRect(pointerX, pointerY, box)) {
                    GameCanvas.currentLevel2 = this.kind2;
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.bounceCount = pointerX - this.lastX;
                    this.dashTimer = pointerY - this.lastY;
                    this.damage = 1000;
                    captive = this;
                }
            }

            if (!GameCanvas.isDragged()) {
                break;
            }

            if (captive == null) {
                this.lastX = this.posX = Unit.routes2[0][(this.behaviorCode - 800) << 1];
                this.lastY = this.posY = Unit.routes2[0][((this.behaviorCode - 800) << 1) + 1];

                int dragPointX = GameCanvas.getDragX();
                int dragPointY = GameCanvas.getDragY();

                this.attackRange = (this.bobX = 0);

                if (GameCanvas.inRect(dragPointX, dragPointY, box)) {
                    this.resetOffsets();
                    this.dragging = true;
                    this.dragActive = true;
                    this.bounceCount = dragPointX - this.lastX;
                    this.dashTimer = dragPointY - this.lastY;
                    this.damage = 1000;
                    captive = this;
                }
            }
            if ((captive == this) && this.dragActive) {
                Unit.routes2[0][(this.behaviorCode - 800) << 1] = this.posX = GameCanvas.getDragX() - this.bounceCount;
                Unit.routes2[0][((this.behaviorCode - 800) << 1) + 1] = this.posY = GameCanvas.getDragY()
                        - this.dashTimer;
            }
            break;

        default:
            break;
        }

        // This end-of-frame goal check runs for every kind, but only when gameOver is set.
        if ((GameCanvas.gameMode2 != 1) && (GameCanvas.gameMode2 != 0)) {
            if (GameCanvas.gameOver) {
                if ((GameCanvas.combo + GameCanvas.collectCount) >= GameCanvas.hitCount) {
                    Unit.headNode.onAction(19);
                }
            }
        }
    }

}
