/*
 * Stores numbers scaled by 1000 in a long, and toInt truncates toward zero.
 */
package ui.util;

public final class FixedPoint {

	// ===============================
	// conversion methods
	// ===============================
	public static long fromInt(long aInt) {
		if (aInt > 9223372036854775L) { // Long.MAX_VALUE / 1000
			throw new RuntimeException("Integer to large.");
		}
		return aInt * 1000;
	}

	public static long toInt(long value) {
		return ((value / 1000));
	}

	// ===============================
	// arithmetric
	// ===============================

	public static long add (long v1, long v2) {
		return (v1 + v2);
	}

	public static long divide(long v1, long v2) {
		// Multiplying first keeps three decimals: 10000 / 4000 gives 2500, which is 2.5.
		return (v1 * 1000) / v2;
	}


}
