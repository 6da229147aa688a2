package jaltetix.phone.targettype.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Course reserves browsed from the local SpecifiedBook table, which LibraryBookQueryFragment fills
 * from BookSearchModel:SpecialClassInfo. "type" names the column to browse by (teacherName,
 * department or courseName) and "text" is the title. Without "value" the page lists each distinct
 * value of that column with its number of courses; tapping one opens this page again with that
 * "value", which lists the courses having it, with teacher, department and number of books;
 * tapping a course opens its books (a BookQuery by scId) in the result list.
 */
public class CourseCategoryFragment extends Fragment {

	private String title;
	private String type;
	private String value;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		title = args.getString("text");
		type = args.getString("type");
		value = args.getString("value");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.resetActionBarTitle(getActivity(), title);
		ListView listView = new ListView(getActivity());
		final List<Map<String, String>> rows = value == null ? loadCategories() : loadCourses();
		listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "subtitle" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		if (value == null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle arguments = new Bundle();
					arguments.putString("text", rows.get(position).get("title"));
					arguments.putString("type", type);
					arguments.putString("value", rows.get(position).get("title"));
					Fragment newFragment = new CourseCategoryFragment();
					newFragment.setArguments(arguments);
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.realtabcontent, newFragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			});
		} else {
			// a course opens its books in the result list, from a book query by its scId
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle arguments = new Bundle();
					arguments.putString("targetType", "hylib");
					arguments.putString("module", "BookSearchModel");
					arguments.putString("method", "BookQuery");
					arguments.putString("text", rows.get(position).get("title"));
					arguments.putString("action", "BookSearchModel:BookQuery&parameter=scId:" + rows.get(position).get("scId"));
					arguments.putString("searchBox", "false");
					arguments.putBoolean("zero", true);
					AppConfig.openTargetFragment(getActivity(), arguments);
				}
			});
		}
		return listView;
	}

	/** One row per distinct value of the type column, with the number of courses having it. */
	private List<Map<String, String>> loadCategories() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		SQLiteDatabase database = new LibraryCacheHelper(getActivity()).getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT " + type + ", COUNT(*) FROM SpecifiedBook GROUP BY " + type + " ORDER BY " + type, null);
		while (cursor.moveToNext()) {
			if (cursor.isNull(0)) {
				continue;
			}
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", cursor.getString(0));
			row.put("subtitle", cursor.getString(1));
			rows.add(row);
		}
		cursor.close();
		database.close();
		return rows;
	}

	/** The courses whose type column equals value. */
	private List<Map<String, String>> loadCourses() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		SQLiteDatabase database = new LibraryCacheHelper(getActivity()).getReadableDatabase();
		Cursor cursor = database.rawQuery("SELECT courseName, teacherName, department, numOfBooks, scId FROM SpecifiedBook WHERE " + type + " = ? ORDER BY courseName",
				new String[] { value });
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", cursor.getString(0));
			row.put("subtitle", cursor.getString(1) + " / " + cursor.getString(2) + " / " + cursor.getString(3));
			row.put("scId", cursor.getString(4));
			rows.add(row);
		}
		cursor.close();
		database.close();
		return rows;
	}
}
