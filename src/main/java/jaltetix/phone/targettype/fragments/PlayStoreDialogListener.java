/*
 * Answers the install prompt: Yes opens the reader app's Google Play page through the fragment,
 * while No, or any other button, only lets the dialog close.
 */
package jaltetix.phone.targettype.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class PlayStoreDialogListener implements DialogInterface.OnClickListener {
	final LibraryBookQueryFragment fragment;

	PlayStoreDialogListener(LibraryBookQueryFragment fragment) {
		this.fragment= fragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		switch (which){
			case DialogInterface.BUTTON_POSITIVE:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.hyread.reader.v3&hl=zh_TW"));
				fragment.startActivity(intent);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				//No button clicked
				break;
		}
	}
}
