/** Sprite slots that releasing unused sprites keeps. */
interface Tickable {
	int[] PERSISTENT_SLOTS = {6, 9, 10, 11, 12, 13, 14, 22, 26, 28, 29, 31, 51, 95};
}
