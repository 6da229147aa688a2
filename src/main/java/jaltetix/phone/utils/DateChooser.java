package jaltetix.phone.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import jaltetix.phone.branch.LibraryNewsListTask;
import jaltetix.phone.content.DateListFragment;
import jaltetix.phone.content.DateLoadCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The date line above the tpml2 library news list. It shows the begin date (yyyy/MM/dd, the form
 * of the news rows' postDate); a tap opens a date picker, and each chosen date loads the news from
 * that date on with LibraryNewsListTask into the list's CalendarNewsAdapter.
 */
public class DateChooser extends TextView {

	private final Calendar date = Calendar.getInstance();
	private DateListFragment fragment;

	public DateChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						date.set(year, month, dayOfMonth);
						loadNews();
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	/** Joins the list and loads the news from today on. */
	public void setMenuTypeListForTPML2(DateListFragment fragment) {
		this.fragment = fragment;
		loadNews();
	}

	private void loadNews() {
		String beginDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date.getTime());
		setText(beginDate);
		LibraryNewsListTask task = new LibraryNewsListTask(getContext(), beginDate);
		task.callbacks.add(new DateLoadCallback(fragment, task));
		task.execute();
	}
}
