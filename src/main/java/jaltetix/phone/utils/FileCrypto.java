package jaltetix.phone.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the saved credentials (tmp.data holds encrypt("account,password") in Base64 without
 * line breaks) and of AccountItem's stored fields. AES with the app's fixed key, so the same text
 * always gives the same cipher text (the encrypted account is also a map key). decrypt takes that
 * Base64 text form, as read from the file or the JSON.
 */
public final class FileCrypto {

	private static final byte[] KEY = "jaltetixPhoneGip".getBytes();

	private FileCrypto() {
	}

	public static byte[] encrypt(byte[] plain) {
		return run(Cipher.ENCRYPT_MODE, plain);
	}

	public static byte[] decrypt(byte[] encoded) {
		return run(Cipher.DECRYPT_MODE, Base64.decode(encoded, Base64.NO_WRAP));
	}

	/** The whole file, or null when it can't be read. */
	public static byte[] readFileBytes(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
