package jaltetix.phone.utils;

import android.os.AsyncTask;

import jaltetix.phone.gip.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches one URL off the main thread and hands the body to callback on the main thread.
 * request posts a JSON body and hands back a JSONObject; LoadTask.execute(url, method, type[,
 * body]) hands back a JSONObject when type is "JSON", else the body as a String. A failure hands
 * back null.
 */
public final class DataLoader {

	public ResponseCallback callback;

	public void request(String url, String method, JSONObject body) {
		LoadTask task = new LoadTask((byte) 0);
		task.loader = this;
		task.execute(url, method, "JSON", body == null ? null : body.toString());
	}

	public final class LoadTask extends AsyncTask<String, Void, Object> {

		public DataLoader loader;

		/** requestId tells apart the tasks of one loader; its callback receives the bodies. */
		public final byte requestId;

		public LoadTask(byte requestId) {
			this.requestId = requestId;
		}

		@Override
		protected Object doInBackground(String... params) {
			String url = params[0];
			String method = params.length > 1 && params[1] != null ? params[1] : "GET";
			String type = params.length > 2 ? params[2] : "XML";
			String body = params.length > 3 ? params[3] : null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod(method.toUpperCase());
				if (body != null) {
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
				}
				in.close();
				String text = new String(buffer.toByteArray(), "UTF-8");
				return "JSON".equalsIgnoreCase(type) ? new JSONObject(text) : text;
			} catch (Exception e) {
				AppConfig.logDebug("DataLoader " + url + ": " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			DataLoader owner = loader != null ? loader : DataLoader.this;
			if (owner.callback != null) {
				owner.callback.onResponse(result);
			}
		}
	}
}
