/**
 * Per chapter: the chapter picture sprite and the chapter name text. The names are read from both
 * text entries (the map has the menu texts, where 250-282 are taken; a stage's banner the in-game
 * ones), so they sit past the ids the code reads.
 */
interface Lookup {
	int[] slotSprites = {97, 98, 99, 100, 101, 102, 103};
	int[] nameIds = {509, 510, 511, 512, 513, 514, 515};
}
