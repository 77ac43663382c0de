/**
 * Shared constants: a fourteen-entry table whose first entry is -1, a two-value pair, and nineteen
 * consecutive sprite indexes from 71 to 89.
 */
interface Tables {
	int[] table = {0xffffffff, 0x00000008, 0x00000002, 0x00000009,
			0x00000018, 0x00000035, 0x00000041, 0x0000003b,
			0x00000047, 0x0000003f, 0x00000044, 0x00000037,
			0x0000003a, 0x0000000a};
	int[] pair = {2, 53};
	int[] spriteForType = {71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89};
}
