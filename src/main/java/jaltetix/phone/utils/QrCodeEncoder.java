package jaltetix.phone.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Encodes text ("TEXT_TYPE") as a size x size QR code matrix. */
public final class QrCodeEncoder {

	private BitMatrix matrix;

	public QrCodeEncoder(String contents, String type, int size) {
		if (contents == null || contents.length() == 0 || !"TEXT_TYPE".equals(type)) {
			return;
		}
		try {
			matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size);
		} catch (Exception e) {
			matrix = null;
		}
	}
}
