package net.jscience.math;

/**
 * Stand-in for the fixed-point maths library that the contact list uses to size itself;
 * no registry serves it. Values are longs with 16 fractional bits.
 */
public class MathFP {

	private static final int BITS = 16;
	private static final long ONE = 1L << BITS;

	// A decimal such as "176" or "1.5"
	public static long toFP(String s) {
		s = s.trim();
		boolean negative = s.startsWith("-");
		if (negative) s = s.substring(1);
		int dot = s.indexOf('.');
		long result;
		if (dot < 0) {
			result = toFP(Integer.parseInt(s));
		} else {
			long whole = dot == 0 ? 0 : Long.parseLong(s.substring(0, dot));
			String digits = s.substring(dot + 1);
			long scale = 1;
			for (int i = 0; i < digits.length(); i++) scale *= 10;
			long fraction = digits.length() == 0 ? 0 : Long.parseLong(digits);
			result = (whole << BITS) + fraction * ONE / scale;
		}
		return negative ? -result : result;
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
