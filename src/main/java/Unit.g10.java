/**
 * Unit members used by the level loop of GameCanvas.10 (updateLevel and the in-place retry).
 */
final class Unit {
    /**
     * Slot kinds 5 to 9 counted into entries 0 to 4 when updateLevel recounts the level; an
     * enemySpawns entry with the pairing rule needs two slots of its kind.
     */
    static int[] typeCounts = new int[5];
    // The slot that reserved a helper (-1 when free); declared here without private because the
    // retry in GameCanvas.10 frees every helper.
    int reservedBy;
}
