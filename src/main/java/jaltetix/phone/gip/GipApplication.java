/*
 * Keeps a static reference to the running Application, set in onCreate; getInstance returns null
 * before that point.
 */
package jaltetix.phone.gip;

import android.app.Application;

public class GipApplication extends Application {

	private static GipApplication instance = null;

    @Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static GipApplication getInstance() {
		return instance;
	}
}
