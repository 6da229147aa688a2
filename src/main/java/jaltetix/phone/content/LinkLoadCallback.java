/*
 * When a NewsListTask completes, swaps the task's items into the LinkListFragment's
 * TitleListAdapter and tells the list to redraw.
 */
package jaltetix.phone.content;

import jaltetix.phone.adapter.TitleListAdapter;
import jaltetix.phone.branch.NewsItem;
import jaltetix.phone.task.NewsListTask;
import jaltetix.phone.task.TaskListener;

import java.util.List;

final class LinkLoadCallback implements TaskListener {

	final LinkListFragment fragment;
	final NewsListTask task;

	LinkLoadCallback(LinkListFragment f, NewsListTask t) {
		fragment = f;
		task = t;
	}

	@Override
	public void onComplete() {
		TitleListAdapter adapter = (TitleListAdapter) this.fragment.adapter;
		List<NewsItem> items = task.items;

		// The previous entries list is cleared in place before the reference is replaced, so other
		// holders of that list see it emptied.
		if(adapter.entries != null) {
			adapter.entries.clear();
		}
		adapter.entries = items;

		this.fragment.adapter.notifyDataSetChanged();
	}
}
