/*
 * Finds the language group in Settings2.groups by key each time the view is built, and checks the
 * row at that group's sortOrder. A tap writes the chosen position and item key back into the
 * group, saves the group by its index, and then reads the current language back from Settings2
 * into AppConfig.
 */
package jaltetix.phone.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jaltetix.phone.account.AccountGroup;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;

/**
 * The LanguageSetup module: the languages of the Settings2 group "supports_languages" as a
 * single-choice list. A tap saves the choice and makes it the current language, as the settings
 * page does.
 */
public class LanguageSetupFragment extends Fragment {

	/**
	 * Stays -1 until the group is found; the click listener saves by this index.
	 */
	private int groupIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			// Removes any views the container still holds, so only this list shows.
			container.removeAllViews();
		}
		String title = getArguments() != null ? getArguments().getString(AppConfig.textKey) : null;
		MainTabActivity.setTitleText(title);
		AppConfig.resetActionBarTitle(getActivity(), title);

		ListView listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		for (int i = 0; i < Settings2.groups.size(); i++) {
			// The first group with the language key wins.
			if (Settings2.LANGUAGE_GROUP.equals(Settings2.groups.get(i).key)) {
				groupIndex = i;
				break;
			}
		}
		// Without a language group the page is an empty list with no adapter and no click
		// handling.
		if (groupIndex < 0) {
			return listView;
		}

		final AccountGroup group = Settings2.groups.get(groupIndex);
		String[] names = new String[group.items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = group.items.get(i).getLocalizedName();
		}
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, names));
		// sortOrder doubles as the row index of the current language.
		listView.setItemChecked(group.sortOrder, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Both fields change before saveGroup, so the save stores the new choice; tapping
				// the third row, for example, stores sortOrder 2 with that item's key.
				group.sortOrder = position;
				group.groupId = group.items.get(position).key;
				Settings2.saveGroup(groupIndex);
				// Read after the save, so it reflects the new choice.
				AppConfig.currentLanguage = Settings2.getCurrentLanguage();
			}
		});
		return listView;
	}
}
