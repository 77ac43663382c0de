/**
 * Unit members that only the loader (GameCanvas.6, step 43) uses: the item slot count and the
 * item slots, which start as a new array of ten zeros for each level.
 */
final class Unit {
    static int itemCount;
    static int[] itemSlots;
}
