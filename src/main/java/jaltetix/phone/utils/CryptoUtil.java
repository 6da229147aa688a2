package jaltetix.phone.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

	private CryptoUtil() {
	}

	/** SHA-256 of the bytes as 64 lowercase hex digits. */
	public static String digestHex(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * AES (ECB, PKCS5 padding) of the UTF-8 text, as Base64 without line breaks. The key is the
	 * first 32 bytes of the key text (a digestHex value gives exactly 32 from its first 32 digits).
	 */
	public static String encryptAes(String text, String key) {
		try {
			byte[] keyBytes = new byte[32];
			byte[] given = key.getBytes("UTF-8");
			System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, 32));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
