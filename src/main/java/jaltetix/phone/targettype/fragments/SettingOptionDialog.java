/*
 * Builds the whole dialog in code: a single-choice list above a row of cancel and confirm buttons.
 * Nothing is returned; the caller reads the two public fields once the dialog has been dismissed.
 */
package jaltetix.phone.targettype.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import jaltetix.phone.gip.R;

/**
 * Lets the user pick one of a setting's options. selectedIndex starts at the current option and
 * follows the picked row; confirmed is true only when the dialog was closed with the confirm
 * button, which is what the dismiss listener checks.
 */
public class SettingOptionDialog extends Dialog {

	/**
	 * Stays false on every path except the confirm button, including cancel, the back key and a
	 * touch outside, since those dismiss without setting it.
	 */
	public boolean confirmed = false;
	public int selectedIndex;

	public SettingOptionDialog(Context context, String[] names, int currentIndex) {
		super(context);
		selectedIndex = currentIndex;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ListView listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names));
		// The current option shows checked when the dialog opens; single choice mode moves the
		// check to whichever row is tapped.
		listView.setItemChecked(currentIndex, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
			}
		});
		// A zero height with weight 1 gives the list whatever height the button row leaves.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancelButton = new Button(context);
		cancelButton.setText(R.string.common_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button confirmButton = new Button(context);
		confirmButton.setText(R.string.common_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before dismiss() so anything reacting to the dismissal already sees the
				// confirmation.
				confirmed = true;
				dismiss();
			}
		});
		// Zero width with equal weights splits the row into two halves.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		layout.addView(buttons);

		setContentView(layout);
	}
}
