package jaltetix.phone.targettype.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that picks several items at once. Tapping it opens a dialog of check boxes; when the
 * dialog closes the spinner shows the picked item texts joined with ", " (or the "all" text when
 * none or every item is picked) and the listener receives one flag per item. Item 0 starts picked.
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

	private List<String> items;
	private boolean[] selected;
	private String allText;
	private OnSelectionChangedListener listener;

	public MultiSelectSpinner(Context context) {
		super(context);
	}

	public void setItems(List<String> items, String allText, OnSelectionChangedListener listener) {
		this.items = items;
		this.allText = allText;
		this.listener = listener;
		selected = new boolean[items.size()];
		if (selected.length > 0) {
			selected[0] = true;
		}
		showSelection();
	}

	/** Positions of the picked items, in list order. */
	public List<Integer> getSelectedPositionList() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; selected != null && i < selected.length; i++) {
			if (selected[i]) {
				positions.add(i);
			}
		}
		return positions;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selected[which] = isChecked;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		showSelection();
		if (listener != null) {
			listener.onSelectionChanged(selected);
		}
	}

	@Override
	public boolean performClick() {
		if (items == null) {
			return super.performClick();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		builder.show();
		return true;
	}

	private void showSelection() {
		StringBuilder text = new StringBuilder();
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				if (count > 0) {
					text.append(", ");
				}
				text.append(items.get(i));
				count++;
			}
		}
		String shown = (count == 0 || count == selected.length) ? allText : text.toString();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { shown });
		setAdapter(adapter);
	}

	public interface OnSelectionChangedListener {
		void onSelectionChanged(boolean[] selected);
	}
}
