/*
 * Base for list pages that load data a page at a time: a touch listener turns a long vertical
 * swipe at either end of a ListView into a request for the next or previous page. It tracks the
 * page number, the page size (read from resources), the total count and the swipe direction, then
 * calls the subclass's loadPage. doAction runs one server action in a KeyedSyncTask and shows its
 * status message in a dialog. Confirming that dialog reloads the current page. The latest task is
 * cancelled when the fragment stops or is destroyed.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.task.KeyedSyncTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.StatusParser;

public abstract class PagedListFragment extends Fragment
{
    /**
     * 1-based; it is changed before each loadPage call from the touch listener, so loadPage can
     * read the page to fetch.
     */
    protected int pageNumber = 1;
    protected int pageSize;
    /**
     * Never set here; subclasses fill it in, and until then it is 0, so no next page is ever
     * requested.
     */
    protected int totalCount;
    public int scrollMode = 0;
    public View rootView;
    /**
     * Set before each loadPage call from a swipe: true after a swipe down to the previous page,
     * false after a swipe up to the next page.
     */
    protected boolean loadingPrevious = false;
    private KeyedSyncTask loadTask;

    // Swiping up at the end of the list loads the next page, swiping down at the top loads the previous one
    protected View.OnTouchListener scrollListener = new View.OnTouchListener() {
        // Y of the last press; a release is compared against it to tell a swipe up from a swipe
        // down.
        private float downY = 0.0F;

        public final boolean onTouch(View v, MotionEvent ev)
        {
            // While the shared page-loading flag is set, every touch is ignored, so a second page
            // request can't start during a load.
            if(!AppConfig.pageLoading)
            {
                ListView listView = (ListView) v;
                // A release more than 200 pixels above the press counts as
                // a swipe up.
                if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() < this.downY - 200.0F)
                {
                    // Only acts when the last adapter row is visible, that is, the list is
                    // scrolled to its end.
                    if (listView.getAdapter().getCount() == listView.getLastVisiblePosition() + 1)
                    {
                        // The adapter is treated as holding only the current page, with all
                        // earlier pages full. Example: pageNumber 3, pageSize 20 and 20 rows give
                        // 2*20+20 = 60 loaded; with totalCount 75 page 4 is requested, with 60
                        // only the debug line is logged.
                        int loadedCount = (PagedListFragment.this.pageNumber - 1) * PagedListFragment.this.pageSize + listView.getAdapter().getCount();

                        if (PagedListFragment.this.totalCount > loadedCount)
                        {
                            AppConfig.logDebug("need to load next data");
                            PagedListFragment.this.pageNumber++;
                            PagedListFragment.this.loadingPrevious = false;
                            PagedListFragment.this.loadPage();
                        } else if (PagedListFragment.this.totalCount == loadedCount)
                        {
                            AppConfig.logDebug("no next data");
                        }
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() - 200.0F > this.downY)
                {
                    // A swipe down loads the previous page only while the first row is visible and
                    // there is a page before this one.
                    if (listView.getFirstVisiblePosition() == 0 && PagedListFragment.this.pageNumber > 1)
                    {
                        AppConfig.logDebug("need to load before data");
                        PagedListFragment.this.pageNumber--;
                        PagedListFragment.this.loadingPrevious = true;
                        PagedListFragment.this.loadPage();
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_DOWN)
                    this.downY = ev.getY();

            }
            // The event is never consumed, so the ListView still scrolls and handles clicks as
            // usual.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AppConfig.setActionBarSubtitle(this.getActivity(), null);
        // The page size comes from a string resource; a non-numeric value makes parseInt throw and
        // the fragment fails to create.
        this.pageSize = Integer.parseInt(getString(R.string.pagesize));
    }

    protected abstract void loadPage();

    public final void doAction(String actionUrl, final String title)
    {
        // Proceeds only for a non-null, non-empty action URL; otherwise nothing runs and no dialog
        // appears.
        if (actionUrl != null && (actionUrl == null || actionUrl.length() != 0))
        {
            AppConfig.logDebug("DO ACTION, actionUrl = " + actionUrl);
            // Kept in the field so onStop and onDestroy can cancel it; each call replaces the
            // reference, so only the newest task is tracked.
            final KeyedSyncTask task = loadTask = new KeyedSyncTask(this.getActivity(), UserSession.getInstance(), actionUrl, title);
            loadTask.addListener(new TaskListener() {
                public final void onComplete() {
                    String msg = getResources().getText(R.string.common_faild).toString();
                    String messageType = "normal";
                    // The server message and type are used only when the task succeeded and the
                    // parsed status is "success" or "fail"; any other outcome shows the generic
                    // failure text as a normal message.
                    if (task.success && task.getHandler() != null && (((StatusParser)task.getHandler()).status.equals("success") || ((StatusParser)task.getHandler()).status.equals("fail"))) {
                        msg = ((StatusParser)task.getHandler()).message;
                        messageType = ((StatusParser)task.getHandler()).messageType;
                    }
                    // Error messages are shown in red through HTML; both dialogs can't be
                    // cancelled, so confirming, which reloads the current page, is the only way to
                    // close them.
                    if (messageType.equalsIgnoreCase("error")) {
                        new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(false).setMessage(Html.fromHtml(new StringBuilder("<font color='#FF0000'>").append(msg).append("</font>").toString())).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                loadPage();
                            }
                        }).show();
                    }else{
                        new AlertDialog.Builder(getActivity()).setTitle(title).setCancelable(false).setMessage(msg).setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                loadPage();
                            }
                        }).show();
                    }
                }
            });
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * Leaves finished tasks alone and cancels pending or running ones with interruption.
     */
    private void cancelTask() {
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelTask();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        cancelTask();
    }
}
