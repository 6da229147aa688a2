/*
 * Represents one saved account with a nickname, add time and statement flag, convertible to and
 * from a JSONObject whose account and nickname values pass through FileCrypto. Items sort by
 * addTime, oldest first.
 */
package jaltetix.phone.account;

import android.util.Base64;

import jaltetix.phone.utils.FileCrypto;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountItem implements Comparable {
	public String account;
	public String nickname;
	public long addTime;
	public boolean useStatement;

	@Override
	public final int compareTo(Object obj) {
		AccountItem accountItem = (AccountItem) obj;
		// Compares explicitly instead of subtracting, so a large gap between times cannot overflow
		// an int; for example addTime 5 against 9 gives -1.
		return addTime < accountItem.addTime ? -1
				: (addTime > accountItem.addTime ? 1 : 0);
	}

	public AccountItem() {

	}

	public AccountItem(JSONObject jsonObject) {
		try {
			account = new String(FileCrypto.decrypt(((String) jsonObject
					.get("account")).getBytes()));
			nickname = new String(FileCrypto.decrypt(((String) jsonObject
					.get("nickname")).getBytes()));
			addTime = jsonObject.getLong("addTime");
			useStatement = jsonObject.getBoolean("useStatement");
		} catch (JSONException ex) {
			// the fields not read yet keep their defaults
		}
	}

	/**
	 * 取得加密後的account
	 */
	public final String getAccount() {
		return new String(Base64.encode(FileCrypto.encrypt(account.getBytes()), Base64.NO_WRAP));
	}

	public final JSONObject toJson() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The stored account and nickname are FileCrypto.encrypt output wrapped in Base64 without
		// line breaks, while addTime and useStatement stay plain values.
		map.put("account", getAccount());
		map.put(
				"nickname",
				new String(Base64.encode(FileCrypto.encrypt(nickname.getBytes()), Base64.NO_WRAP)));
		map.put("addTime", Long.valueOf(addTime));
		map.put("useStatement", Boolean.valueOf(useStatement));
		return new JSONObject(map);
	}
}
