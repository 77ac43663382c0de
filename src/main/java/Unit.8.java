final class Unit {

    static Unit[] slots = new Unit[4];
    static Unit current;
    private Unit owner;
    static Unit freeNode;
    static Unit[] pool;
    static int[] hitBoxes = new int[40];
    static int hitBoxCount;
    Unit target;
    Unit next;
    boolean blocked;
    int dragX2;
    int dragZ;
    private static int cursor;
    public static Unit[] activeNodes;
    public static boolean allowAction;
    public static boolean buildMode;
    private static boolean finished;
    private static int flashTimer;
    private int bonus;
    private int kind;
    private int lastX2;
    private int lastY2;
    private int health2;
    private int pending;
    private int cooldown;
    int colorIndex;
    private boolean active;
    private boolean hasWeapon;
    private boolean facingLeft;
    static int[][] routes;
    static int[] canMove = new int[8];
    static boolean finishedFlag;
    public static boolean[] enabled = { false, false, false, false };
    public static short[] colorCodes;
    int index;
    int count;
    static String label;
    private PathFinder pathFinder;
    int rank;
    private boolean attacked;
    private int[] currentRow;
    private int enemyCount;
    static int[][] mapRows;
    static int[][] chunkTable;
    static int[][] mapTiles;
    static int[][] lanes;
    static int[] mapWidths;
    static int[] mapHeights;
    static int[] mapStarts;
    static int[] mapGoals;
    static int[] editMode;
    static int rowCount;
    static int pathCount2;
    static int laneCount;
    static Unit[] activeNodes2;
    private int assignedRow;
    private static int currentIndex;
    static boolean isRunning;
    static int[] hitCounts;
    Unit nextUnit;
    private Unit partner;
    private int actionTimer;
    int boxKind;
    int kind2;
    int posX;
    int posY;
    int damage;
    int armor;
    private int fadeAlpha;
    private int fadeSpeed;
    private int shakeAmount;
    static int[] highScores;
    Sprite2 animator;
    int action;
    private int ownSlot = -1;
    int mode;
    private int action2;
    private int deathCount;
    boolean dead2;
    int branchType;
    static int[] flatTable;
    static int flatCount;
    static int forkCount;
    private int bonusPoints;
    private int remaining;
    private int powerTime;
    private boolean forced;
    private int blinkTime;
    private int lastMove = -1;
    private int moveCount = 0;
    static int occupancy;

    static Unit spawnNode(int code) {
        Unit unit = null;
        int[] stats;
        (stats = new int[8])[0] = -1;
        stats[1] = -1;
        stats[2] = 1;
        stats[4] = 0;
        final int[] levelData = (GameCanvas.gameMode2 == 1) ? Unit.hitCounts : GameCanvas.spawnTable;
        final int roll = GameCanvas.randomRange(0, 100);
        // Each level row holds four ints: map id, type offset, the value copied to stats[7], and
        // minRoll. A minRoll of -1 marks a row that spawns only as the second of a pair.
        final int rows = levelData.length / 4;
        int chosen = 0;
        boolean searching = true;
        if (code == -11 && Unit.isRunning && GameCanvas.dirty3) {
            int found = 0;
            for (int row = 0; row < rows; ++row) {
                final int mapId = levelData[row << 2];
                final int minRoll = levelData[(row << 2) + 3];
                boolean match;
                if (GameCanvas.gameMode2 == 1) {
                    match = (GameCanvas.selectedSlot == mapId);
                }
                else {
                    match = (GameCanvas.chapterIndex == mapId);
                }
                if (match && minRoll == -1) {
                    found = 1;
                    chosen = row;
                    break;
                }
            }
            // Stepping back one row makes the chosen row the first of a pair. The -1 row found
            // here then becomes nextIndex in the -11 case, so hasNext holds and a partnered pair
            // spawns.
            if (found != 0) {
                chosen--;
                // 201 is added to the row's offset. The slot checks below subtract it again from
                // boxKind.
                stats[3] = 201 + levelData[(chosen << 2) + 1];
                stats[7] = levelData[(chosen << 2) + 2];
                searching = false;
            }
        }
        if (searching) {
            for (int r = 0; r < rows; ++r) {
                final int mapId = levelData[r << 2];
                final int minRoll = levelData[(r << 2) + 3];
                boolean match;
                if (GameCanvas.gameMode2 == 1) {
                    match = (GameCanvas.selectedSlot == mapId);
                }
                else {
                    match = (GameCanvas.chapterIndex == mapId);
                }
                // Rows are tested in order and the first one whose minRoll exceeds the roll wins,
                // so the thresholds of one map act as ascending cumulative bounds. A -1 threshold
                // never matches here.
                if (match && roll < minRoll) {
                    stats[3] = 201 + levelData[(r << 2) + 1];
                    stats[7] = levelData[(r << 2) + 2];
                    chosen = r;
                    break;
                }
            }
        }
        switch (code) {
            case -22: {
                stats[5] = -22;
                stats[2] = 0;
                createUnit(2, stats, -1);
                break;
            }
            case -11: {
                if (GameCanvas.gameMode2 == 1) {
                    if (findWaitingActor() == null) {
                        // Without a waiting actor nothing is spawned. Only the single-spawn path
                        // returns a unit; the pair path and -22 return null.
                        return null;
                    }
                }
                else if (GameCanvas.gameMode2 == 0) {
                    if (findWaitingActor() == null) {
                        return null;
                    }
                }
                else if (GameCanvas.hitCount >= GameCanvas.gravity) {
                    return null;
                }
                else {
                    if (findWaitingActor() == null) {
                        return null;
                    }
                    if (GameCanvas.gameOver) {
                        return null;
                    }
                }
                final int nextIndex;
                boolean hasNext = (nextIndex = chosen + 1) < rows && levelData[(nextIndex << 2) + 3] == -1;
                if (hasNext) {
                    int waiting = 0;
                    for (int slot = 0; slot < 10; ++slot) {
                        if (Unit.activeNodes2[slot] != null && Unit.activeNodes2[slot].next == null && Unit.activeNodes2[slot].index >= 0) {
                            ++waiting;
                        }
                    }
                    // A pair needs at least two actors that are not yet linked (next is null) and
                    // have index >= 0. isRunning is cleared afterwards so only one pair spawns per
                    // run.
                    if (Unit.isRunning && waiting >= 2) {
                        stats[5] = 10000 + GameCanvas.hitCount;
                        // Each combo number owns two highScores entries (combo << 1). The first is
                        // reset to -1 before combo is advanced for the next spawn.
                        Unit.highScores[GameCanvas.hitCount << 1] = -1;
                        ++GameCanvas.hitCount;
                        final Unit first;
                        (first = createUnit(2, stats, -1)).actionTimer = 0;
                        findWaitingActor();
                        stats[0] = -1;
                        stats[1] = -1;
                        stats[2] = 0;
                        stats[3] = 201 + levelData[(nextIndex << 2) + 1];
                        stats[4] = 0;
                        stats[5] = 10000 + GameCanvas.hitCount;
                        stats[7] = levelData[(nextIndex << 2) + 2];
                        Unit.highScores[GameCanvas.hitCount << 1] = -1;
                        ++GameCanvas.hitCount;
                        final Unit second;
                        (second = createUnit(2, stats, -1)).actionTimer = 1;
                        // The two halves are linked both ways. advance() lets the one that is
                        // behind adopt the other's progress.
                        first.partner = second;
                        second.partner = first;
                        Unit.isRunning = false;
                    }
                    else {
                        spawnNode(-11);
                    }
                }
                else {
                    stats[5] = 10000 + GameCanvas.hitCount;
                    Unit.highScores[GameCanvas.hitCount << 1] = -1;
                    ++GameCanvas.hitCount;
                    unit = createUnit(2, stats, -1);
                    // Both special cases share cursor. Slot 1 only skips a position, while slot 5
                    // stores the unit at the cursor and advances it.
                    if (GameCanvas.selectedSlot == 1 && unit.boxKind - 201 == 11 && !GameCanvas.doorOpen[1]) {
                        ++Unit.cursor;
                    }
                    else if (GameCanvas.selectedSlot == 5 && unit.boxKind - 201 == 17 && !GameCanvas.doorOpen[5]) {
                        Unit.activeNodes[Unit.cursor++] = unit;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return unit;
    }

    private void prepareTable(final int table) {
        switch (table) {
            case 0: {
                final Unit unit;
                final boolean hasUnit = (unit = findWaitingActor()) != null;
                if (hasUnit) {
                    this.assignedRow = Unit.currentIndex;
                    this.target = unit;
                    unit.next = this;
                    this.rank = unit.rank;
                    if (Unit.pool == null) {
                        // Without a pool, armor and damage both start at 1.
                        this.armor = (this.damage = 1);
                    }
                }
                final int row = this.assignedRow;
                final int[] candidates = new int[Unit.rowCount];
                int matches = 0;
                for (int r = 0; r < Unit.rowCount; ++r) {
                    // Column 7 of a chunk names the row it belongs to, and one matching chunk is
                    // picked at random. Its column 0 is a route id whose first two columns give
                    // the start position.
                    if (Unit.chunkTable[r][7] == row) {
                        candidates[matches] = r;
                        ++matches;
                    }
                }
                final int roll = GameCanvas.randomRange(0, matches);
                this.currentRow = Unit.chunkTable[candidates[roll]];
                final int[] pos = Unit.findRoute(this.currentRow[0]);
                this.posX = pos[0];
                this.posY = pos[1];
                break;
            }
            case 1: {
                final int roll = GameCanvas.randomRange(0, Unit.pathCount2);
                this.currentRow = Unit.mapTiles[roll];
                break;
            }
            case 2: {
                final int roll = GameCanvas.randomRange(0, Unit.laneCount);
                this.currentRow = Unit.lanes[roll];
                break;
            }
            case 3: {
                this.currentRow = Unit.mapWidths;
                break;
            }
            case 4: {
                this.currentRow = Unit.mapHeights;
                break;
            }
            case 5: {
                this.currentRow = Unit.mapStarts;
                break;
            }
            case 6: {
                this.currentRow = Unit.mapGoals;
                break;
            }
            case 7: {
                this.currentRow = Unit.editMode;
                break;
            }
        }
        this.enemyCount = 0;
    }

    static void resetTables() {
        Unit.rowCount = 0;
        Unit.pathCount2 = 0;
        Unit.laneCount = 0;
        Unit.mapRows = null;
        Unit.chunkTable = null;
        Unit.mapTiles = null;
        Unit.lanes = null;
        Unit.activeNodes2 = null;
        Unit.mapWidths = null;
        // Fixed capacities: 100 routes of 3 ints, 100 chunks of 8, 10 tiles, 10 lanes and 10 actor
        // slots. Rows not yet filled read as zeros, so a lookup for id 0 also matches them.
        Unit.mapRows = new int[100][3];
        Unit.chunkTable = new int[100][8];
        Unit.mapTiles = new int[10][8];
        Unit.lanes = new int[10][8];
        Unit.activeNodes2 = new Unit[10];
        Unit.mapWidths = new int[8];
        Unit.mapHeights = new int[8];
        Unit.mapStarts = new int[8];
        Unit.mapGoals = new int[8];
        Unit.editMode = new int[8];
    }

    /**
     * Scans all 100 route rows, matching column 2. Returns the shared row itself, or null when no
     * row has that id.
     */
    public static int[] findRoute(final int id) {
        for (int row = 0; row < 100; ++row) {
            if (Unit.mapRows[row][2] == id) {
                return Unit.mapRows[row];
            }
        }
        return null;
    }

    static void flagRows(final int id) {
        // menuItemXs holds rows of five ints. Column 0 is the id, columns 1 and 3 are flags, and
        // column 4 is the chapter that unlocks the row. Id 1 also sets the fork flag in column 3.
        for (int row = 0; row < GameCanvas.enemySpawns.length / 5; ++row) {
            if (GameCanvas.enemySpawns[row * 5] == id) {
                GameCanvas.enemySpawns[row * 5 + 1] = 1;
                if (id == 1) {
                    GameCanvas.enemySpawns[row * 5 + 3] = 1;
                }
            }
        }
    }

    static void countRows() {
        Unit.forkCount = 0;
        Unit.flatCount = 0;
        for (int row = 0; row < GameCanvas.enemySpawns.length / 5; ++row) {
            if (GameCanvas.chapterIndex >= GameCanvas.enemySpawns[row * 5 + 4]) {
                // Consecutive rows with the same id and the fork flag count as one fork.
                if (GameCanvas.enemySpawns[row * 5 + 3] == 1 && (row == 0 || GameCanvas.enemySpawns[row * 5] != GameCanvas.enemySpawns[(row - 1) * 5])) {
                    ++Unit.forkCount;
                }
                if (GameCanvas.enemySpawns[row * 5 + 1] == 1) {
                    ++Unit.flatCount;
                }
            }
        }
        Unit.flatTable = null;
        Unit.flatTable = new int[Unit.flatCount * 5];
        int filled = 0;
        // The copy keeps menu order and fills exactly flatCount rows, since it uses the same
        // unlock and flag tests as the count above.
        for (int idx = 0; idx < GameCanvas.enemySpawns.length / 5 && filled < Unit.flatCount; ++idx) {
            if (GameCanvas.chapterIndex >= GameCanvas.enemySpawns[idx * 5 + 4] && GameCanvas.enemySpawns[idx * 5 + 1] == 1) {
                for (int col = 0; col < 5; ++col) {
                    Unit.flatTable[filled * 5 + col] = GameCanvas.enemySpawns[idx * 5 + col];
                }
                ++filled;
            }
        }
    }

    private void advance() {
        boolean changed = false;
        int nextIdx = this.deathCount + 1;
        // In game state 44 both turn limits are fixed at 2 instead of the fade values.
        final int limitA = (GameCanvas.screenId == 44) ? 2 : this.fadeAlpha;
        final int limitB = (GameCanvas.screenId == 44) ? 2 : this.fadeSpeed;
        // A partner that is further ahead overrides this unit's own pick. Its counters are copied
        // and the fork bookkeeping below is skipped.
        if (this.partner != null && this.partner.deathCount > this.deathCount) {
            nextIdx = this.partner.deathCount;
            this.powerTime = this.partner.powerTime;
            this.bonusPoints = this.partner.bonusPoints;
            this.remaining = this.partner.remaining;
            changed = true;
        }
        if (!changed) {
            if (this.deathCount < 0) {
                nextIdx = 0;
            }
            if (this.bonusPoints < 0) {
                this.bonusPoints = 0;
                this.remaining = Unit.forkCount;
            }
            // When the forks left equal the turns left, every remaining turn must land on a fork,
            // so the random pick is bypassed.
            if (this.remaining == limitB - this.shakeAmount && this.remaining > 0) {
                this.forced = true;
            }
            final Unit self = this;
            final int[] ids = { -1, -1, -1, -1, -1, -1, -1, -1 };
            int found = 0;
            int bestIdx = -1;
            for (int idx = self.deathCount + 1; idx < Unit.flatCount; ++idx) {
                if (Unit.flatTable[idx * 5 + 3] == 1 && GameCanvas.chapterIndex >= GameCanvas.enemySpawns[idx * 5 + 4]) {
                    ids[found++] = idx;
                }
            }
            // powerTime ends as the last later fork that shares the first later fork's id, or -1
            // when no later fork exists.
            for (int idx = 0; idx < found; ++idx) {
                if (Unit.flatTable[ids[0] * 5] == Unit.flatTable[ids[idx] * 5]) {
                    bestIdx = ids[idx];
                }
            }
            this.powerTime = bestIdx;
            if (GameCanvas.mode == 2 && (GameCanvas.stage == 2 || GameCanvas.stage == 9)) {
                if (GameCanvas.stage == 2) {
                    nextIdx = 0;
                }
                else if (GameCanvas.stage == 9) {
                    nextIdx = 1;
                }
            }
            else {
                if (!this.forced) {
                    int end = Unit.flatCount;
                    if (this.powerTime != -1) {
                        end = this.powerTime + 1;
                    }
                    this.blinkTime = 0;
                    int firstIdx = -1;
                    int scan = nextIdx;
                    boolean hasFree = false;
                    boolean firstPass = true;
                    // Random picks first, then a linear scan once a usable entry was seen
                    while (true) {
                        ++this.blinkTime;
                        int roll = GameCanvas.randomRange(scan, end);
                        if (!firstPass) {
                            roll = scan;
                            if (++scan >= end) {
                                nextIdx = firstIdx;
                                break;
                            }
                        }
                        // A pick is rejected when fewer entries remain from it than turns still
                        // owed (limitA - shakeAmount). Example: flatCount 10, limitA 4,
                        // shakeAmount 1 rejects rolls 8 and 9.
                        if (Unit.flatCount - roll < limitA - this.shakeAmount) {
                            continue;
                        }
                        // The first acceptable roll is kept as a fallback. From then on entries
                        // are tried in order from scan, and if the scan reaches end that fallback
                        // is used.
                        if (firstPass) {
                            firstIdx = roll;
                            firstPass = false;
                        }
                        int kindCode = -1;
                        // Entry ids 0 to 4 map to unit kinds 5 to 9. The pick is taken only if the
                        // slots[1] list holds an unblocked unit of that kind.
                        switch (Unit.flatTable[roll * 5]) {
                            case 0: {
                                kindCode = 5;
                                break;
                            }
                            case 1: {
                                kindCode = 6;
                                break;
                            }
                            case 2: {
                                kindCode = 7;
                                break;
                            }
                            case 3: {
                                kindCode = 8;
                                break;
                            }
                            case 4: {
                                kindCode = 9;
                                break;
                            }
                        }
                        for (Unit node = Unit.slots[1]; node != null; node = node.nextUnit) {
                            if (node.kind2 == kindCode && !node.blocked) {
                                hasFree = true;
                                break;
                            }
                        }
                        if (hasFree) {
                            nextIdx = roll;
                            break;
                        }
                    }
                }
                else if ((nextIdx = this.powerTime) == -1) {
                    return;
                }
            }
        }
        // Past the last entry the unit stops advancing. It finishes only once shakeAmount has
        // reached limitA.
        if (nextIdx >= Unit.flatCount) {
            if (this.shakeAmount >= limitA) {
                this.onAction(11);
            }
            return;
        }
        boolean branched = false;
        // dead2 is set by column 2, or by entry id 1 or 4. Two such entries of the same id in a
        // row count as a branch, which re-dispatches and drops the target from the queue.
        this.dead2 = (Unit.flatTable[nextIdx * 5 + 2] == 1 || Unit.flatTable[nextIdx * 5] == 1 || Unit.flatTable[nextIdx * 5] == 4);
        if (this.dead2 && this.deathCount >= 0 && Unit.flatTable[nextIdx * 5] == Unit.flatTable[this.deathCount * 5]) {
            branched = true;
        }
        // Reaching the planned fork on this unit's own pick counts it as used. Progress adopted
        // from a partner is not counted twice.
        if ((this.deathCount = nextIdx) == this.powerTime && !changed) {
            ++this.bonusPoints;
            --this.remaining;
        }
        this.branchType = Unit.flatTable[this.deathCount * 5 + 2];
        switch (Unit.flatTable[nextIdx * 5]) {
            case 0: {
                this.setAction(5);
                break;
            }
            case 1: {
                this.setAction(6);
                break;
            }
            case 2: {
                this.setAction(7);
                break;
            }
            case 3: {
                this.setAction(8);
                break;
            }
            case 4: {
                this.setAction(9);
                break;
            }
        }
        if (branched) {
            this.dispatch(2);
            this.configureMoves();
            removeFromQueue(this.target);
        }
    }

    final void dispatch(final int mode) {
        this.mode = mode;
        switch (mode) {
            case 1: {
                this.advance();
                return;
            }
            case 2: {
                this.emit(false, -1);
                return;
            }
            case 3: {
                if (this.target.kind2 != 6) {
                    GameCanvas.playSoundEffect(48);
                }
                this.emit(false, -1);
                break;
            }
            case 4: {
                if (this.colorIndex == 0) {
                    this.setMotion(1, 0);
                }
                else if (this.colorIndex == 2) {
                    this.setMotion(-1, 0);
                }
                this.cooldown = 45000;
                // shakeAmount counts completed turns, and the unit finishes when it reaches the
                // limit (2 in game state 44).
                if (++this.shakeAmount >= ((GameCanvas.screenId == 44) ? 2 : this.fadeSpeed)) {
                    this.onAction(11);
                }
                else {
                    this.advance();
                }
                this.emit(false, -1);
                return;
            }
        }
    }

    private void setMotion(final int dir, final int kind) {
        this.lastMove = 0;
        this.moveCount = 0;
        // health2 stays within 0 to 5. An active unit is never taken below 1 by a negative step.
        if (dir < 0) {
            this.pending = -1;
            --this.health2;
            if (this.active) {
                if (this.health2 <= 0) {
                    this.health2 = 1;
                }
            }
            else if (this.health2 < 0) {
                this.health2 = 0;
            }
        }
        else if (dir > 0) {
            this.pending = 1;
            this.health2 = Math.min(5, this.health2 + 1);
        }
        else {
            this.pending = 0;
            this.lastMove = -1;
        }
        this.kind = kind;
        this.lastX2 = this.posX;
        this.lastY2 = this.posY;
    }

    private void claimSlot() {
        final int oldOwn = this.ownSlot;
        // Index of the highest occupied slot bit, -1 when none
        int bits = Unit.occupancy;
        int topBit = -1;
        while (bits > 0) {
            bits >>= 1;
            ++topBit;
        }
        if (topBit > 0) {
            Unit.allowAction = false;
        }
        final int before = Unit.occupancy;
        for (int s = 0; s < 4; ++s) {
            if ((Unit.occupancy >> s & 0x1) == 0x0) {
                // An unowned unit takes the lowest free slot. An owner above slot 0 only moves to
                // a lower free slot. The owner of slot 0 never moves.
                if (this.ownSlot == -1 || (this.ownSlot > 0 && s < this.ownSlot)) {
                    // With ownSlot still -1 the shift count is masked to 31 in Java, so the clear
                    // touches only bit 31 and leaves the four slot bits alone; otherwise it
                    // releases the old slot bit in the same step that sets the new one.
                    Unit.occupancy = ((Unit.occupancy |= 1 << s) & ~(1 << this.ownSlot));
                    this.ownSlot = s;
                    break;
                }
            }
        }
        boolean moved = false;
        if (oldOwn != -1) {
            for (int bit = this.ownSlot + 1; bit < oldOwn; ++bit) {
                if ((before & 1 << bit) != 0x0) {
                    moved = true;
                    break;
                }
            }
        }
        else if (this.ownSlot >= 0 && this.ownSlot < topBit) {
            moved = true;
        }
        // The claim is undone if it would jump past a slot that was occupied before it. Owners
        // only move down over free slots, and a newcomer never lands below the highest occupied
        // slot.
        if (moved) {
            this.ownSlot = oldOwn;
            Unit.occupancy = before;
        }
    }

    private void handleAction(final int newMode) {
        final int prevMode = this.mode;
        this.mode = newMode;
        switch (newMode) {
            case 5: {
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                final int animId = this.attacked ? 5 : 14;
                this.animator.setAnimation(animId, -1);
                return;
            }
            case 8: {
                if (this.ownSlot == 0) {
                    Unit.finished = true;
                    Unit.flashTimer = 0;
                    GameCanvas.bossActive = true;
                    GameCanvas.bossHealth = 0;
                    // Integer arithmetic: cameraShake 200 with health2 5 gives 200 + 200*5*4/100 =
                    // 240. At health2 1 the bonus is just cameraShake.
                    this.bonus = GameCanvas.bossCount + GameCanvas.bossCount * 5 * (this.health2 - 1) / 100;
                    this.setMotion(1, 1);
                    this.lastMove = 1;
                    this.animator.setAnimation(22, 1);
                    return;
                }
                // Only the owner of slot 0 can finish. Any other unit keeps its previous mode.
                this.mode = prevMode;
                return;
            }
            case 9: {
                this.onAction(13);
                Unit.freeNode.next = null;
                int branch;
                // Only a unit at the health2 cap of 5 may take a branch screen: 41 for branch 0,
                // 43 otherwise.
                if (this.health2 >= 5 && (branch = findItemIndex(this.boxKind)) != -1) {
                    GameCanvas.enterState((branch == 0) ? 41 : 43);
                    break;
                }
                break;
            }
        }
    }

    private void setAction(final int action) {
        this.action2 = action;
        this.configureMoves();
    }

    /**
     * With immediate set, the chosen animation id is stored in dragZ instead of being played.
     * Otherwise dragZ stays -1.
     */
    final void emit(final boolean immediate, final int override) {
        this.dragZ = -1;
        if (this.action == 11) {
            final int animId = this.attacked ? 5 : 14;
            if (!immediate) {
                this.animator.setAnimation(animId, -1);
                return;
            }
            this.dragZ = animId;
            return;
        }
        else {
            if (this.mode == 1 && !immediate) {
                this.animator.setAnimation(((this.attacked ? 6 : 15) + this.rank), -1);
                return;
            }
            int animId = this.attacked ? 5 : 14;
            // Mode 3 picks by the target's kind. Other modes use action2, or the target's kind in
            // mode 4, and a non-negative override wins over both.
            if (this.mode == 3) {
                switch (this.target.kind2) {
                    case 5: {
                        animId = 27;
                        break;
                    }
                    case 6: {
                        animId = (this.attacked ? 28 : 29);
                        break;
                    }
                    case 7: {
                        animId = (this.attacked ? 5 : 14);
                        break;
                    }
                    case 8: {
                        animId = 12;
                        break;
                    }
                    case 9: {
                        animId = 12;
                        break;
                    }
                }
            }
            else {
                int code = this.action2;
                if (this.mode == 4) {
                    code = this.target.kind2;
                }
                if (override != -1) {
                    code = override;
                }
                switch (code) {
                    case 5: {
                        animId = (this.attacked ? 6 : 15);
                        break;
                    }
                    case 6: {
                        animId = (this.attacked ? 28 : 29);
                        break;
                    }
                    case 7: {
                        animId = (this.attacked ? 5 : 14);
                        break;
                    }
                    case 8: {
                        animId = (this.attacked ? 5 : 14);
                        break;
                    }
                    case 9: {
                        animId = (this.attacked ? 5 : 14);
                        break;
                    }
                }
            }
            if (!immediate) {
                this.animator.setAnimation(animId, -1);
                return;
            }
            this.dragZ = animId;
            return;
        }
    }

    private int getAction() {
        return this.action2;
    }


}
