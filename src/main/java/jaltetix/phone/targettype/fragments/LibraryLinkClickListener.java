/*
 * Handles taps on the search screen's link rows by position. Row 0 starts an external reader app
 * through its own URI scheme when its package is installed; otherwise it asks whether to get the
 * app, and PlayStoreDialogListener handles both answers. Rows 1 and 2 open fixed web pages.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import jaltetix.phone.gip.AppConfig;

final class LibraryLinkClickListener implements AdapterView.OnItemClickListener {
	final LibraryBookQueryFragment fragment;

	LibraryLinkClickListener(LibraryBookQueryFragment fragment) {
		this.fragment= fragment;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			boolean installed = AppConfig.isPackageInstalled(fragment.getActivity(), "com.hyread.reader.v3");

			if (installed) {
				// The app launch is skipped if the fragment no longer has an activity.
				if(fragment.getActivity() !=null) {
					fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("hyreader://booklibrary/kinmen/do")));
				}

			} else {
				PlayStoreDialogListener dialogClickListener = new PlayStoreDialogListener(fragment);
				new AlertDialog.Builder(fragment.getActivity())
						.setMessage("您需安裝「HyRead 3」來開啟此App。是否要至Google Play下載？")
						.setPositiveButton("是", dialogClickListener)
						.setNegativeButton("否",dialogClickListener).show();
			}

		} else if (position == 1) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://library.portal-site.example/webpacIndex.jsp"));
			fragment.startActivity(intent);

		} else if (position == 2) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.portal-site.example/mp.asp?mp=1"));
			fragment.startActivity(intent);

		}
	}
}
