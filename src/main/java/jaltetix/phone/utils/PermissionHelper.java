package jaltetix.phone.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for run-time permissions with request code 1, from the fragment when one is given, else
 * from the activity; the answer comes back to its onRequestPermissionsResult.
 */
public final class PermissionHelper {

	public static final int REQUEST_CODE = 1;

	private final Activity activity;
	private final Fragment fragment;

	public PermissionHelper(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	/** Requests the permissions not granted yet; true when there were any (a request is made). */
	public boolean requestPermissions(String[] permissions) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return false;
		}
		String[] request = missing.toArray(new String[0]);
		if (fragment != null) {
			fragment.requestPermissions(request, REQUEST_CODE);
		} else {
			ActivityCompat.requestPermissions(activity, request, REQUEST_CODE);
		}
		return true;
	}

	/** True when any of the answered permissions was refused. */
	public boolean requestPermissionsResult(String[] permissions, int[] grantResults) {
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}
}
