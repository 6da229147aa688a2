/*
 * Computes the MD5 digest of a byte array as a 32-character lowercase hex string.
 */
package jaltetix.phone.branch;

/**
 * Each digest byte gives two hex digits, high nibble first; masking with 0xf keeps negative bytes
 * in range. Returns null if MD5 is unavailable.
 */
public final class Md5Util {    public static String md5Hex(byte[] data) {		char hexDigits[] = { '0', '1', '2', '3', '4', '5',				'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };		try {			java.security.MessageDigest md = java.security.MessageDigest				.getInstance("MD5");			md.update(data);			byte digest[] = md.digest();			char hex[] = new char[16 * 2];			int k = 0;			for (int i = 0; i < 16; i++) {				byte b = digest[i];				hex[k++] = hexDigits[b >> 4 & 0xf];				hex[k++] = hexDigits[b & 0xf];			}			return new String(hex);		} catch (Exception e) {			e.printStackTrace();		}		return null;	}}
