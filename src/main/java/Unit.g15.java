final class Unit {
    // Read by the dial mini-game (GameCanvas enterStage type 6 and its input): only 0 sets up
    // and accepts the dial.
    int lockState;
}
