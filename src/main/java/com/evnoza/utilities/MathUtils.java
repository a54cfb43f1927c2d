/*
 * Float comparison with an inclusive tolerance. For example, epsilonEquals(2.0f, 2.5f, 0.5f) is
 * true.
 */
package com.evnoza.utilities;

public class MathUtils {

	/** True when a and b differ by epsilon at most. */
	public static boolean epsilonEquals(float a, float b, float epsilon) {
		return Math.abs(a - b) <= epsilon;
	}
}
