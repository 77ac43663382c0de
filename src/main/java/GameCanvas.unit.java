/**
 * GameCanvas members that only Unit reads and that no other piece holds.
 */
public final class GameCanvas {
    /**
     * Read by Unit.updateActors and Unit.tickTimers: units and the static layer are drawn only
     * while it is above 0, and at 1 the station kinds also copy armor into damage each frame.
     * Nothing sets it, so it starts at 1.
     */
    static int drawPass = 1;
    /**
     * Power-up durations in seconds, two per picker slot (slot * 2 + level / 2 - 1). No piece
     * holds this table.
     */
    static int[] frameDelays;
    /**
     * Customer turn limits, divided by 50 when a customer is created (fadeAlpha, fadeSpeed).
     */
    static int speedA;
    static int speedB;
}
