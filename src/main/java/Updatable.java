/** Areas left out of the map, and the sprites of the end screen. */
interface Updatable {
	int[] BONUS_AREAS = {5, 6};
	int[] workerSpriteIds = {51};
	int[] customerSpriteIds = {63, 57, 69, 61, 66, 53, 56};
}
