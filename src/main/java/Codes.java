/**
 * Holds one shared int array constant that implementing classes can read directly.
 */
interface Codes {
	int[] codes = {0x0010};
}
