/** screen layout values */
interface Layout {
	int HALF_OFFSET = -m.Q_3 / 2;

	/**
	 * Interface fields initialize in declaration order, so values must stay above initialized;
	 * otherwise initLayout would read a null array.
	 */
	int[] values = createValues();

	boolean initialized = initLayout();

	static int[] createValues() {
		byte[] tmp0 = {0, 0, 0, 0, 0};
		return new int[]{110, 41, 320, 123};
	}

	// builds the region rectangles; the results are not kept
	static boolean initLayout() {
		int[] top = {values[0], 0, values[2], values[1]};
		// With the current values, the bottom region starts at y 41 + 123 = 164 and has height 240
		// - 41 - 123 = 76.
		int[] bottom = {values[0], values[1] + values[3],
				values[2], 240 - values[1] - values[3]};
		int[] rect2 = {171, 33, 60, 28};
		int[] rect3 = {171, 154, 60, 28};
		int[] rect4 = {126, 45, 30, 30};
		int[] rect5 = {365, 45, 30, 30};
		int[] point6 = {380, 45};
		int[] point7 = {126, 45};
		return true;
	}
}
