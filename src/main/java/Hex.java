/**
 * Hex digits for URL decoding.
 */
public class Hex {

	public static boolean isHexit(char c) {
		return hexit(c) >= 0;
	}

	// The value of a hex digit, or -1 when c is none
	public static int hexit(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}
}
