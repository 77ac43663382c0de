/**
 * Sound ids of the unit events (Unit action 17), indexed by Unit.machineItemCount (0 to 4 items out).
 */
interface EventTable {
	int[] entries = { 46, 46, 46, 46, 46 };
}
