/*
 * When a LibraryNewsListTask finishes, puts the task's newsList into a DateListFragment's
 * CalendarNewsAdapter and redraws the list.
 */
package jaltetix.phone.content;

import jaltetix.phone.adapter.CalendarNewsAdapter;
import jaltetix.phone.branch.LibraryNewsListTask;
import jaltetix.phone.branch.NewsItem;
import jaltetix.phone.task.TaskListener;

import java.util.List;

final public class DateLoadCallback implements TaskListener {

	final DateListFragment fragment;
	final LibraryNewsListTask task;

	public DateLoadCallback(DateListFragment f, LibraryNewsListTask t) {
		fragment = f;
		task = t;
	}

	@Override
	public void onComplete() {
		// The cast requires the fragment's adapter to be the CalendarNewsAdapter that
		// DateListFragment.setupListView creates.
		CalendarNewsAdapter adapter = (CalendarNewsAdapter) this.fragment.adapter;
		List<NewsItem> items = task.newsList;

		// The old list is emptied in place before the reference is replaced, so any other holder
		// of it sees it cleared.
		if(adapter.newsItems != null) {
			adapter.newsItems.clear();
		}
		adapter.newsItems = items;

		this.fragment.adapter.notifyDataSetChanged();
	}
}
