package jaltetix.phone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers which content lists the user has opened (preferences file "article_store"). */
public final class ArticleStore {

	private final SharedPreferences prefs;

	public ArticleStore(Context context) {
		prefs = context.getSharedPreferences("article_store", Context.MODE_PRIVATE);
	}

	/** True the first time an id is seen; the id is then recorded as seen. */
	public boolean isNew(String id) {
		if (id == null || prefs.getBoolean(id, false)) {
			return false;
		}
		prefs.edit().putBoolean(id, true).apply();
		return true;
	}
}
