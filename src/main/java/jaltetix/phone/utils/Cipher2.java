package jaltetix.phone.utils;

import android.util.Base64;

/**
 * Text form of FileCrypto's cipher bytes: Base64 without line breaks. FileCrypto.decrypt takes
 * this form back.
 */
public final class Cipher2 {

	private Cipher2() {
	}

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
