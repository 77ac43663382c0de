final class Unit {
    /**
     * Set while the failed-level overlay covers the screen; the soft keys are not drawn then, and
     * the level setup clears it.
     */
    static boolean frozen;
}
