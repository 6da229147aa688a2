package jaltetix.phone.utils;

/** Receives what a DataLoader fetched: a JSONObject or a String, or null when it failed. */
public interface ResponseCallback {
	void onResponse(Object response);
}
