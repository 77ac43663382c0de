/** Per chapter: the chapter picture sprite and the chapter name text. */
interface Lookup {
	int[] slotSprites = {97, 98, 99, 100, 101, 102, 103};
	int[] nameIds = {250, 251, 252, 253, 254, 255, 256};
}
