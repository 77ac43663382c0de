/** Sprite ids of the level objects by actor type and variant, and the frames drawn in front. */
interface Config {
	int[] costs = {-1, -1, -1, 51, 104, 105, 106, 107, 112, 113, 115, -1, 114, 108, 109, 110, 111, 116, 117, 118, 119};
	int[] typeA = {120, 121, 122, 123, 124, 125, 126, 127};
	int[] typeC = {128, 129, 130, 131, 132, 133, 134, 135};
	int[] typeD = {136, 137, 138, 139, 140, 141, 142, 143};
	int[] helperSprites = {90, 91, 92, 93};
	int[] typeF = {144, 145, 146, 147, 148, 149, 150, 151};
	int[] frameIds = {3, 12};
}
