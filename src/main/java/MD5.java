import java.security.MessageDigest;

/**
 * MD5 digest for the server's challenge. Each doFinal returns the digest of what was
 * updated since the last one, so one instance answers every challenge.
 */
public class MD5 {

	private MessageDigest digest;

	public MD5(byte[] input) {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		if (input != null) update(input);
	}

	public void update(byte[] input) {
		digest.update(input);
	}

	public byte[] doFinal() {
		return digest.digest();
	}

	// Lower case, two characters a byte
	public static String toHex(byte[] hash) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			result.append(Character.forDigit((hash[i] >> 4) & 0x0F, 16));
			result.append(Character.forDigit(hash[i] & 0x0F, 16));
		}
		return result.toString();
	}
}
