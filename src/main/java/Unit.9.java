/**
 * A placed map object whose kind2 selects its behavior. Static fields hold the shared head node,
 * the four boxes, the gate unit, the marker layout and the save data for the current stage.
 */
final class Unit {
    static Unit[] slots = new Unit[4];
    public static int scrollX2;
    public static int[] boardCells = new int[4];
    private boolean moving;
    static Unit headNode;
    static Unit first;
    static Unit current;
    static Unit headC;
    static Unit fourthBox;
    private Unit linkedUnit;
    static Unit freeNode;
    static int sharedCount;
    static int[] workBuffer = new int[40];
    static int stateCounter;
    Unit target;
    Unit next;
    boolean flagged;
    private int reservedBy;
    int dragX2;
    int lastAction;
    int dragY2;
    private static int cursor;
    private int health2;
    private boolean waiting;
    private int cooldown;
    private boolean charged;
    private boolean hidden;
    private boolean active;
    private boolean isEnabled;
    private boolean attacking;
    static int eventIndex;
    static int[] itemCounts = new int[8];
    private int lastState;
    static int boxIndex = 0;
    static int[][] boxPositions = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[][] routes2 = {{-1, -1, -1, -1, -1, -1, -1, -1}};
    static int[] boxUsed = new int[4];
    public static boolean[] slotFlags = {false, false, false, false};
    public static short[] routeData;
    int index;
    int initialLevel;
    boolean autoSend;
    int lastQueued;
    static String text;
    private short[] bounds;
    private int[] pathX;
    private int[] firstTouch;
    private int[] pathSteps;
    private int cycleState;
    private int boardX;
    private int boardY;
    private int boardW;
    private int boardH;
    private int frameIndex;
    private PathFinder pathFinder;
    int rank;
    private int dragX;
    private boolean autoFire;
    private boolean attacked;
    static int activeCount;
    int dragZ;
    private boolean hasPath;
    private int[] currentRow;
    private int enemyCount;
    static int[][] mapTiles;
    static int pathCount2;
    static int routeLimit;
    static byte[] levelData;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int damage;
    int armor;
    int slotIndex;
    private int cost;
    int behaviorCode;
    private int fadeAlpha;
    private int fadeSpeed;
    private int shakeAmount;
    Sprite2 animator;
    private Sprite2 childA;
    private Sprite2 childB;
    private Sprite2 childC;
    int lastX;
    int lastY;
    private int targetIndex = -1;
    int action;
    private int deathCount;
    private int bonusPoints;
    private int remaining;
    private int powerTime;
    private boolean forced;
    private boolean isOpen;
    private int routeSelector;
    private int[] frameIndices;
    private static int musicVolume;
    private static int direction;
    static int enemyX;
    static int occupancy;
    private static int[] kills;
    private static int[] losses;

    final void onAction(int actionType) {
        // action is recorded even for types this switch does not handle.
        action = actionType;
        switch (actionType) {
            case 1:
            case 2:
            case 13:
                switch (actionType) {
                    case 1:
                        prepareTable(2);
                        break;
                    case 2:
                        if (this == headNode) {
                            prepareTable(3);
                            break;
                        }
                        if (this == first) {
                            prepareTable(4);
                            break;
                        }
                        if (this == current) {
                            prepareTable(5);
                            break;
                        }
                        if (this == headC) {
                            prepareTable(6);
                            break;
                        }
                        if (this == fourthBox) {
                            prepareTable(7);
                            // Last positive route id in the current row
                            int lastRoute = -1;
                            // The short cast reads only the low 16 bits, so an entry with that
                            // half's sign bit set counts as non-positive and ends the scan. At
                            // most six entries are looked at.
                            for (int i = 0; i < 6 && (short) currentRow[i] > 0; i++) {
                                lastRoute = currentRow[i];
                            }
                            if (lastRoute > 0) {
                                frameIndices = findRoute(lastRoute);
                            }
                            break;
                        }
                        // Units that are neither the head node nor one of the four boxes use table
                        // 0.
                        prepareTable(0);
                        lastState = 4;
                        break;
                    case 13: {
                        // boxKind 212 on stageType 1 steps the shared cursor back by one.
                        if (GameCanvas.selectedSlot == 1 && boxKind - 201 == 11) {
                            --cursor;
                        }
                        // A new random route is chosen, and the unit heads for the position of the
                        // route's first entry.
                        routeSelector = GameCanvas.randomRange(0, pathCount2);
                        currentRow = mapTiles[routeSelector];
                        enemyCount = 0;
                        isOpen = true;
                        applyPosition(findRoute(currentRow[0]));
                        break;
                    }
                }
                advanceTarget();
                updateSpeed();
                updateAnimation();
                return;
            case 3:
            case 4:
            case 5: {
                lastX = posX;
                lastY = posY;
                // Bonus units use animations from 6 upward and others from 15 upward, offset by
                // rank.
                animator.setAnimation((attacked ? 6 : 15) + rank, -1);
                dispatch(1);
                return;
            }
            case 11: {
                if (kind2 == 2) {
                    configureMoves();
                    handleAction(5);
                    Unit unit = null;
                    // The box whose occupant code matches the target's behaviorCode is released;
                    // target must be non-null here.
                    if (first != null && first.reservedBy == target.behaviorCode) {
                        unit = first;
                    } else if (current != null && current.reservedBy == target.behaviorCode) {
                        unit = current;
                    } else if (headC != null && headC.reservedBy == target.behaviorCode) {
                        unit = headC;
                    } else if (fourthBox != null && fourthBox.reservedBy == target.behaviorCode) {
                        unit = fourthBox;
                    }
                    if (unit != null) {
                        unit.onAction(15);
                        unit.next = null;
                        unit.reservedBy = -1;
                        return;
                    }
                    // With no matching box, the head node takes the action instead and the target
                    // leaves the queue.
                    headNode.onAction(15);
                    removeFromQueue(target);
                    return;
                }
                if (kind2 == 3) {
                    int i11 = -1;
                    switch (enemyX) {
                        case 0: {
                            i11 = 9;
                            break;
                        }
                        case 1: {
                            i11 = 14;
                            break;
                        }
                        case 2:
                        case 3: {
                            i11 = 8;
                            break;
                        }
                    }
                    animator.setAnimation(i11, 1);
                }
                break;
            }
            case 12: {
                if (kind2 != 2 && kind2 == 3) {
                    animator.setAnimation(25, -1);
                    return;
                }
                break;
            }
            case 14: {
                advanceTarget();
                updateSpeed();
                updateAnimation();
                return;
            }
            case 15: {
                if (kind2 == 2) {
                    animator.setAnimation(attacked ? 5 : 14, -1);
                    return;
                }
                if (kind2 == 3) {
                    animator.setAnimation(0, -1);
                    return;
                }
                if (kind2 == 22) {
                    animator.setAnimation(1, -1);
                    return;
                }
                break;
            }
            case 17: {
                GameCanvas.triggerSound(EventTable.entries[eventIndex]);
                return;
            }
            case 19: {
                animator.setAnimation(1, 1);
                return;
            }
            case 20: {
                animator.setAnimation(2, 1);
                return;
            }
        }
    }

    private void applyPosition(int[] n) {
        // Order matters: the current tile goes in as the start with handleTouch(0) before pathX is
        // overwritten with the goal tile for handleTouch(1), and computePath needs both.
        clearTouch();
        pathX[0] = posX / 8;
        pathX[1] = posY / 8;
        handleTouch(0);
        int[] target = n;
        int targetX = target[0];
        int targetY = target[1];
        // Pixels map to 8-pixel tiles, capped at column 49 and row 34; x 399 and x 420 both give
        // column 49.
        int tileX = Math.min((targetX / 8), 49);
        int tileY = Math.min((targetY / 8), 34);
        pathX[0] = tileX;
        pathX[1] = tileY;
        if (pathX[1] << 3 >= 285) {
            pathX[1] = 34;
        }
        if (pathX[0] << 3 >= 400) {
            pathX[0] = 49;
        }
        handleTouch(1);
        computePath();
        hasPath = true;
        // A queued target is promoted only once a path exists and no target is active; it is then
        // handled as action 14.
        if (!autoFire && frameIndex != -1) {
            autoFire = true;
            dragX = frameIndex;
            onAction(14);
        }
    }

    public static Unit createUnit(int param1, int[] param2, int param3) {
        // Kinds -10 and -20 only record their parameter and mark the home or away area; they are
        // never registered, and the method returns null for them. For other kinds, data[0] and
        // data[1] are the position, data[2] the armor, data[4] the starting animation and data[5]
        // the behavior code, while data[3] and data[6] to data[9] differ by kind.
        int kindID = param1;
        int[] data = param2;
        int param = param3;
        Unit unit = new Unit();
        if (kindID == -10) {
            musicVolume = param;
        }
        if (kindID == -20) {
            direction = param;
        }
        unit.kind2 = kindID;
        unit.behaviorCode = data[5];
        unit.childA = null;
        unit.lastAction = -1;
        unit.dragX2 = -1;
        unit.dragY2 = -1;
        unit.dragZ = -1;
        unit.posX = data[0];
        unit.posY = data[1];
        unit.damage = data[2];
        int spriteIndex = getSpriteIndex(kindID, data);
        if (spriteIndex != -1) {
            Sprite sprite = GameCanvas.sprites[spriteIndex];
            unit.animator = new Sprite2(sprite, unit.posX, unit.posY);
            unit.animator.setAnimation(data[4], -1);
        }
        switch (unit.kind2) {
            case -20: {
                occupancy = 0;
                losses = new int[5];
                computeSlots(false, unit.posX / 8, unit.posY / 8, direction);
                break;
            }
            case -10: {
                kills = new int[5];
                computeSlots(true, unit.posX / 8, unit.posY / 8, musicVolume);
                break;
            }
            case 1:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
                break;
            case 2: {
                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                unit.boxKind = data[3];
                unit.cost = data[7];
                unit.childB = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                unit.childA = new Sprite2(GameCanvas.sprites[38], unit.posX, unit.posY);
                unit.childC = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                unit.animator.setPalette(unit.cost);
                Sprite sprite = unit.animator.getSprite();
                sprite.setPalette(unit.cost);
                if (unit.behaviorCode >= 10000) {
                    // Fade values scale the canvas speeds down by 50; speedA 500 gives 10.
                    unit.fadeAlpha = GameCanvas.speedA / 50;
                    unit.fadeSpeed = GameCanvas.speedB / 50;
                    unit.shakeAmount = 0;
                    unit.deathCount = -1;
                    unit.bonusPoints = -1;
                    unit.remaining = -1;
                    unit.powerTime = -1;
                    unit.forced = false;
                    // onAction runs here before bounds, pathX, pathPrev, pathNext and pathFinder
                    // are allocated further down, so only actions that do not reach applyPosition
                    // can be used at this point.
                    unit.onAction(2);
                } else if (unit.behaviorCode == -22) {
                    unit.onAction(1);
                } else {
                    unit.onAction(3);
                }
                if (GameCanvas.gameMode2 == 1) {
                    // Values below 5 give health 1, values 5 to 9 give 2 and the rest give 3;
                    // outside gameMode 1 health is always 3.
                    int rand = GameCanvas.randomRange(0, 100);
                    if (rand < 5) {
                        unit.health2 = 1;
                    } else if (rand < 10) {
                        unit.health2 = 2;
                    } else {
                        unit.health2 = 3;
                    }
                } else {
                    unit.health2 = 3;
                }
                unit.cooldown = 45000;
                break;
            }
            case 3: {
                if (data[7] == 0) {
                    // data[7] is one higher than lastQueued, so 0 gives -1. autoSend is set when
                    // the level is below lastQueued.
                    unit.lastQueued = -1;
                } else {
                    unit.lastQueued = data[7] - 1;
                }
                // The head's level comes from column 36 of the level table and is also kept in
                // headLevel. The case then falls through so the head node is recorded and put on
                // action 15.
                scrollX2 = unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][36];
                unit.autoSend = unit.index < unit.lastQueued;
            }
            // falls through
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                if (unit.kind2 == 3) {
                    headNode = unit;
                    unit.onAction(15);
                } else if (unit.kind2 == 12) {
                    freeNode = unit;
                }
                break;
            }
            case 10: {
                unit.childA = new Sprite2(GameCanvas.sprites[38], unit.posX, unit.posY);
                unit.targetIndex = (short) data[8];
            }
            // falls through
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11: {
                if (data[7] == 0) {
                    unit.lastQueued = -1;
                } else {
                    unit.lastQueued = data[7] - 1;
                }
                unit.slotIndex = data[8];
                if (unit.kind2 == 10) {
                    unit.slotIndex = 0;
                }
                if (unit.kind2 == 5 || unit.kind2 == 6 || unit.kind2 == 7 || unit.kind2 == 8 || unit.kind2 == 9) {
                    unit.childC = new Sprite2(GameCanvas.sprites[37], unit.posX, unit.posY);
                }
                switch (unit.kind2) {
                    case 4: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][14 + unit.slotIndex];
                        break;
                    }
                    case 5: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][11 + unit.slotIndex];
                        break;
                    }
                    case 6: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][18 + unit.slotIndex];
                        break;
                    }
                    case 7: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][21 + unit.slotIndex];
                        break;
                    }
                    case 8: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][24 + unit.slotIndex];
                        break;
                    }
                    case 9: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][27 + unit.slotIndex];
                        break;
                    }
                    case 10: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][30];
                        int frame;
                        if (unit.index < 0) {
                            frame = 1;
                        } else {
                            // Frame is twice the level plus one, or 1 when there is no level;
                            // level 2 gives frame 5.
                            frame = (unit.index << 1) + 1;
                        }
                        int width = GameCanvas.sprites[115].getFrameWidth(frame);
                        // Four corner points around the unit, the lower pair placed closer and 8 pixels lower
                        for (int corner = 0; corner < 4; corner++) {
                            int offsetY = 0;
                            int offsetX;
                            if (corner > 1) {
                                offsetX = (width >> 1) + 3;
                                offsetY = 8;
                            } else {
                                offsetX = (width >> 1) + 9;
                            }
                            // Even corners lie left and odd corners right. With width 40, the
                            // upper pair sits at posX minus or plus 29 and posY-18, and the lower
                            // pair at posX minus or plus 23 and posY-10.
                            itemCounts[corner << 1] = unit.posX + (corner % 2 == 0 ? -1 : 1) * offsetX;
                            itemCounts[(corner << 1) + 1] = unit.posY - 18 + offsetY;
                        }
                        break;
                    }
                    case 11: {
                        unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][31];
                        break;
                    }
                }
                unit.autoSend = unit.index < unit.lastQueued;
                if (unit.kind2 == 4) {
                    unit.rank = data[6];
                }
                unit.animator.setAnimation(scaleByType(unit, unit.index, unit.animator.getAnimation()), -1);
                unit.moving = data[9] == 1 && unit.index == -1;
                break;
            }
            case 22: {
                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                unit.boxKind = data[6];
                unit.reservedBy = -1;
                // Box levels are kept per boxKind in boxLevels, so boxKind must lie in 0 to 3.
                boardCells[unit.boxKind] = unit.index = GameCanvas.bestScores2[GameCanvas.currentLevel2][32 + unit.boxKind];
                if (unit.index == -1) {
                    if (data[7] == 0) {
                        unit.lastQueued = -1;
                    } else {
                        unit.lastQueued = data[7] - 1;
                    }
                } else {
                    unit.lastQueued = data[7] - 1;
                }
                // Only boxes with a level of 0 or above become firstBox to fourthBox. A negative
                // level leaves the box unassigned on animation 0.
                if (GameCanvas.bestScores2[GameCanvas.currentLevel2][32 + unit.boxKind] < 0) {
                    unit.animator.setAnimation(0, -1);
                } else {
                    switch (unit.boxKind) {
                        case 0: {
                            first = unit;
                            break;
                        }
                        case 1: {
                            current = unit;
                            break;
                        }
                        case 2: {
                            headC = unit;
                            break;
                        }
                        case 3: {
                            fourthBox = unit;
                            break;
                        }
                    }
                    unit.animator.setAnimation(1, -1);
                }
                unit.autoSend = unit.index < unit.lastQueued;
                unit.moving = data[9] == 1 && unit.index == -1;
                break;
            }
            default: {
                unit.kind2 = -1;
                break;
            }
        }
        // Levels stored in the save data override the level table
        if (GameCanvas.gameMode2 == 1 || GameCanvas.gameMode2 == 0) {
            switch (unit.kind2) {
                case 3:
                    // Save data holds 30 bytes per stage, and each level is stored one higher, so
                    // a stored 0 reads back as level -1. For example, stageIndex 2, kind 5 and
                    // slotIndex 1 read byte 2*30+2+1 = 63.
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 24] - 1;
                    break;
                case 4:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 14 + unit.slotIndex] - 1;
                    break;
                case 5:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 2 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        flagRows(0);
                    }
                    break;
                case 6:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 4 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        flagRows(1);
                    }
                    break;
                case 7:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 7 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        flagRows(2);
                    }
                    break;
                case 8:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 9 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        flagRows(3);
                    }
                    break;
                case 9:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 11 + unit.slotIndex] - 1;
                    if (unit.index >= 0) {
                        flagRows(4);
                    }
                    break;
                case 10:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 18] - 1;
                    break;
                case 11:
                    unit.index = levelData[GameCanvas.stageIndex * 30 + 19] - 1;
                    break;
                case 22:
                    switch (unit.boxKind) {
                        case 0:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 20] - 1;
                            break;
                        case 1:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 21] - 1;
                            break;
                        case 2:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 22] - 1;
                            break;
                        case 3:
                            unit.index = levelData[GameCanvas.stageIndex * 30 + 23] - 1;
                            break;
                    }
                    break;
            }
            // The animation is recomputed from the level read from the save data; kinds 11, 22 and
            // 3 keep theirs.
            if (unit.kind2 != 11 && unit.kind2 != 22 && unit.kind2 != 3 && unit.animator != null) {
                int animation = unit.animator.getAnimation();
                int newAnimation = scaleByType(unit, unit.index, animation);
                unit.animator.setAnimation(newAnimation, -1);
            }
        }
        switch (unit.kind2) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 24:
                // && binds tighter than ||, so sprite 118 always gets armor -1, while armor 0
                // becomes -1 only outside gameMode 1.
                if (unit.damage == 0 && GameCanvas.gameMode2 != 1 || spriteIndex == 118) {
                    unit.damage = -1;
                }
                break;
            case 9:
            case 11:
            case 20:
            case 21:
                unit.damage = 1;
                break;
            case 10:
            case 25:
                unit.damage = 1;
                break;
        }
        if (unit.kind2 == 24 && (spriteIndex == 121 || spriteIndex == 122 || spriteIndex == 130 || spriteIndex == 133
                || spriteIndex == 135 || spriteIndex == 145 || spriteIndex == 140 || spriteIndex == 120)) {
            unit.damage = 1;
        }
        // Armor and level are captured only after the save data and the kind rules have changed
        // them.
        unit.armor = unit.damage;
        unit.initialLevel = unit.index;
        unit.loadFrameData();
        unit.pathX = new int[2];
        unit.firstTouch = new int[2];
        unit.pathSteps = new int[2];
        if (unit.kind2 != 2 && unit.kind2 != 3 && unit.kind2 != 22) {
            if (unit.kind2 == 11) {
                Sprite sprite = unit.animator.getSprite();
                switch (GameCanvas.selectedSlot) {
                    case 0: {
                        int startX = unit.posX - 10;
                        int startY = unit.posY + sprite.getOffsetY(0);
                        for (int i = 0; i < 4; i++) {
                            boxPositions[0][i << 1] = startX;
                            // Markers step upward by i*10/4 in integer arithmetic, which gives 0,
                            // 2, 5 and 7 pixels.
                            boxPositions[0][(i << 1) + 1] = startY - i * 10 / 4;
                        }
                        break;
                    }
                    case 1: {
                        int startX = unit.posX - 10;
                        int startY = unit.posY + sprite.getOffsetY(0) + (sprite.getFrameHeight(0) >> 2);
                        for (int i = 0; i < 4; i++) {
                            boxPositions[0][i << 1] = startX;
                            boxPositions[0][(i << 1) + 1] = startY + i * 10;
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        int startX = unit.posX - 15 - 10;
                        int startY = unit.posY + sprite.getOffsetY(0);
                        for (int i = 0; i < 4; i++) {
                            boxPositions[0][i << 1] = startX + i * 10;
                            boxPositions[0][(i << 1) + 1] = startY;
                        }
                        break;
                    }
                }
                if (unit.index >= 0) {
                    // There is one marker per level step, and markerStates and markerPositions
                    // hold four, so level must not exceed 3 here.
                    boxIndex = unit.index + 1;
                    for (int i = 0; i < boxIndex; i++) {
                        spawnFromBox(i);
                        boxUsed[i] = 0;
                    }
                    for (int i = 0; i < boxPositions[0].length; i++) {
                        routes2[0][i] = boxPositions[0][i];
                    }
                }
            }
        } else {
            // -1 marks no previous and no next path tile for the moving kinds 2, 3 and 22.
            unit.firstTouch[0] = -1;
            unit.firstTouch[1] = -1;
            unit.pathSteps[0] = -1;
            unit.pathSteps[1] = -1;
            unit.cycleState = 3;
            unit.boardX = 10;
            unit.boardY = 14;
            unit.boardW = 5;
            unit.boardH = 8;
            unit.frameIndex = -1;
            unit.pathFinder = new PathFinder();
        }
        // Mark every tile covered by the unit's bounds, shrunk by 8 pixels on each side
        if (unit.kind2 != 18 && unit.kind2 != 17 && unit.kind2 != 1 && unit.kind2 != 19 && unit.kind2 != 20
                && unit.kind2 != 21 && unit.kind2 != 2 && unit.kind2 != 3 && unit.kind2 != 12 && unit.kind2 != 10
                && unit.kind2 != 25 && unit.kind2 != 23 && unit.kind2 != 22) {
            // Example: posX 100, posY 200 and bounds {-16, -32, 32, 48} give left 92, top 176,
            // width 16 and height 32, so columns 11 to 13 and rows 22 to 26 are marked.
            int left = unit.posX + unit.bounds[0] + 8;
            int top = unit.posY + unit.bounds[1] + 8;
            int width = unit.bounds[2] - 16;
            int height = unit.bounds[3] - 16;
            int firstColumn = Math.max(left / 8, 0);
            int firstRow = Math.max(top / 8, 0);
            int lastColumn = Math.min((left + width) / 8, 49);
            int lastRow = Math.min((top + height) / 8, 34);
            for (int column = firstColumn; column <= lastColumn; column++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    unit.pathX[0] = column;
                    unit.pathX[1] = row;
                    unit.handleTouch(2);
                }
            }
        }
        if (kindID != -10 && kindID != -20) {
            insert(unit, 1);
            return unit;
        }
        return null;
    }

    /**
     * Scans menuItemHeights as key and value pairs, matching keys against n-201. Returns the value
     * of the last matching pair, or -1 when none matches.
     */
    static int findItemIndex(int n) {
        int item = -1;
        for (int i = 0; i < GameCanvas.soundLengths.length / 2; ++i) {
            if (n - 201 != GameCanvas.soundLengths[i << 1]) continue;
            item = GameCanvas.soundLengths[(i << 1) + 1];
        }
        return item;
    }
}
