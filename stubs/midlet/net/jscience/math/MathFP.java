package net.jscience.math;

/**
 * Stand-in for the fixed-point maths library that the contact list uses to size itself;
 * no registry serves it. Values are longs with 16 fractional bits.
 */
public class MathFP {

	private static final int BITS = 16;
	private static final long ONE = 1L << BITS;

	// A whole number such as "176"
	public static long toFP(String s) {
		return toFP(Integer.parseInt(s.trim()));
	}

	public static long toFP(int i) {
		return ((long) i) << BITS;
	}

	public static long div(long a, long b) {
		return (a << BITS) / b;
	}

	public static long mul(long a, long b) {
		return (a * b) >> BITS;
	}

	// Rounded to the nearest whole number
	public static long toLong(long a) {
		return (a + ONE / 2) >> BITS;
	}
}
