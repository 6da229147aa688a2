package jaltetix.phone.utils;

import android.content.Context;

import jaltetix.phone.gip.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * GET requests for the tasks. openStream returns the body and leaves the status in responseCode
 * (the error body when the status is 400 or above).
 * When AppConfig.customCertificatesEnabled is set, HTTPS connections trust the X.509 certificates
 * in the assets folder "<assetsFolder>/certificates" instead of the system ones.
 */
public final class SecureHttpClient {

	public int timeoutMillis = 15000;

	public int responseCode;

	/** Set-Cookie header of the last response, or null. */
	public String cookie;

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public InputStream openStream(Context context, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (conn instanceof HttpsURLConnection && AppConfig.customCertificatesEnabled) {
			((HttpsURLConnection) conn).setSSLSocketFactory(
					customContext(context).getSocketFactory());
		}
		responseCode = conn.getResponseCode();
		cookie = conn.getHeaderField("Set-Cookie");
		return responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
	}

	/** The same request; the third argument is the body encoding, and the reply is read as sent. */
	public InputStream openStream(Context context, String url, String encoding) throws Exception {
		return openStream(context, url);
	}

	private static SSLContext customContext(Context context) throws Exception {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(null, null);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		String folder = AppConfig.assetsFolder + "/certificates";
		String[] names = context.getAssets().list(folder);
		for (String name : names) {
			InputStream in = context.getAssets().open(folder + "/" + name);
			try {
				Certificate cert = factory.generateCertificate(in);
				store.setCertificateEntry(name, cert);
			} finally {
				in.close();
			}
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}
}
