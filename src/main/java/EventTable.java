/**
 * Sound ids of the unit events (Unit action 17), indexed by Unit.eventIndex.
 */
interface EventTable {
	int[] entries = { 46 };
}
