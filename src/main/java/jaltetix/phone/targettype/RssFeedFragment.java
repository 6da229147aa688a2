/*
 * Lists one RSS feed: onCreateView shows an empty list at once and starts FeedLoadTask, which
 * fetches and parses the feed, records each item in RSS_content and builds the display rows off
 * the main thread. onPostExecute then replaces the contents of feedItems and rows together, so
 * index i of both lists is the same item and a tapped position finds its feed data in feedItems.
 * The adapter holds the rows list itself, which is why both lists are cleared and refilled rather
 * than reassigned. Each creation of the view starts a new load.
 */
package jaltetix.phone.targettype;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.adapter.ItemAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.rss.FeedDatabaseHelper;
import jaltetix.phone.rss.RssContentFragment;
import jaltetix.phone.rss.RssHandler;
import jaltetix.phone.utils.SecureHttpClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Loads the feed at the targetFeed argument with RssHandler and lists its items, read ones dimmed.
 * The read state is kept per feed (rssid = the feed URL) and guid in FeedDatabaseHelper's
 * RSS_content table. A tap opens the item in RssContentFragment, which marks it read.
 */
public final class RssFeedFragment extends Fragment {

	private View rootView;
	private String title;
	private String feedUrl;
	private ListView listView;
	private ItemAdapter adapter;
	/** getItems() maps of the feed: title, description, link, guid, pubdate */
	private List<Map<String, String>> feedItems = new ArrayList<Map<String, String>>();
	/**
	 * The list the adapter was built on; replacing this field would leave the adapter showing the
	 * old list.
	 */
	private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		title = b.getString(AppConfig.textKey);
		feedUrl = b.getString(AppConfig.targetFeedKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container != null) {
			container.removeAllViews();
		}
		rootView = inflater.inflate(R.layout.list, container, false);
		MainTabActivity.setTitleText(title);
		AppConfig.resetActionBarTitle(getActivity(), title);

		listView = (ListView) rootView.findViewById(R.id.listView);
		// No bundle is passed, so the adapter gets no cell colour or image settings from this
		// fragment.
		adapter = new ItemAdapter(getActivity(), rows, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes feedItems, which stays aligned with rows because both are
				// refilled together in onPostExecute.
				Map<String, String> item = feedItems.get(position);
				Bundle args = new Bundle();
				args.putString("title", item.get("title"));
				// A missing description is passed as "" rather than null; the other values are
				// passed as they are.
				args.putString("description", item.get("description") == null ? "" : item.get("description"));
				args.putString("pubdate", item.get("pubdate"));
				args.putString("guid", item.get("guid"));
				// The feed URL is the rssid key, matching the key readState used to store the
				// item.
				args.putString("rssid", feedUrl);

				// RssContentFragment stores the read state; the row is dimmed here at once.
				Bundle data = new Bundle();
				data.putString("is_read", "true");
				adapter.onAction("#000000", position, data);

				Fragment f = new RssContentFragment();
				f.setArguments(args);
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.realtabcontent, f);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		// Runs on every onCreateView, so coming back from an article on the back stack fetches and
		// parses the feed again.
		new FeedLoadTask().execute();
		return rootView;
	}

	private final class FeedLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Results are held here until onPostExecute so the lists the adapter reads are only
		 * changed on the main thread.
		 */
		private List<Map<String, String>> loaded;
		private List<Map<String, Object>> loadedRows;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SecureHttpClient client = new SecureHttpClient();
				InputStream in = client.openStream(getActivity(), feedUrl);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// RssHandler is run by a namespace-aware parser, so namespace-qualified elements
				// reach it under their local names.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				RssHandler handler = new RssHandler(getActivity(), true);
				InputSource is = new InputSource(in);
				// The feed is always decoded as UTF-8, whatever encoding the document itself
				// declares.
				is.setEncoding("UTF-8");
				sp.parse(is, handler);
				in.close();
				loaded = handler.feed.getItems();
				// The channel's own title is used only when no title argument was given.
				if (title == null || title.length() == 0) {
					title = handler.feed.title;
				}
				// The database writes and reads for every item also happen on the background
				// thread.
				loadedRows = readState(loaded);
				return true;
			} catch (Exception e) {
				AppConfig.logDebug("RssFeedFragment load exception: " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// The fragment may have been removed while the feed loaded; without this check
			// getString and the list updates would run against a detached fragment.
			if (!isAdded()) {
				return;
			}
			if (ok) {
				feedItems.clear();
				feedItems.addAll(loaded);
				rows.clear();
				rows.addAll(loadedRows);
				adapter.notifyDataSetChanged();
				MainTabActivity.setTitleText(title);
			} else {
				// Any exception in loading, parsing or the database step ends up here as the same
				// network message.
				AppConfig.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
			}
		}
	}

	/**
	 * Adds a RSS_content row for each guid not seen before and returns the list rows with their
	 * stored read state.
	 */
	private List<Map<String, Object>> readState(List<Map<String, String>> items) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = new FeedDatabaseHelper(getActivity()).getWritableDatabase();
		try {
			for (Map<String, String> item : items) {
				// The guid column is not null, so an item without a guid is stored under "" and
				// all such items of one feed share a single row.
				String guid = item.get("guid") == null ? "" : item.get("guid");
				ContentValues cv = new ContentValues();
				cv.put("rssid", feedUrl);
				cv.put("guid", guid);
				cv.put("title", item.get("title"));
				cv.put("description", item.get("description"));
				cv.put("link", item.get("link"));
				cv.put("pubdate", item.get("pubdate"));
				// CONFLICT_IGNORE keeps an existing row untouched, so an item already marked read
				// stays read; a new one gets the column default 'false'.
				db.insertWithOnConflict("RSS_content", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

				String isRead = "false";
				Cursor c = db.query("RSS_content", new String[] { "is_read" }, "`rssid` = ? and `guid` = ?",
						new String[] { feedUrl, guid }, null, null, null);
				// With no row or a null value the item counts as unread.
				if (c.moveToFirst() && c.getString(0) != null) {
					isRead = c.getString(0);
				}
				c.close();

				Map<String, Object> row = new HashMap<String, Object>();
				row.put("title", item.get("title") == null ? "" : item.get("title"));
				row.put("is_read", isRead);
				// The publication date is shown in the row's right footer.
				row.put("right_footer", item.get("pubdate"));
				row.put("image", "");
				// Every row gets the RSS target type and an empty menu type.
				row.put(AppConfig.targetTypeKey, AppConfig.rssType);
				row.put(AppConfig.menuTypeKey, "");
				result.add(row);
			}
		} finally {
			// Closed in finally, so the database is released even when an insert or query throws.
			db.close();
		}
		return result;
	}
}
