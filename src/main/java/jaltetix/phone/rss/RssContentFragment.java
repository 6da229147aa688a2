/*
 * Shows one RSS entry passed in through arguments and marks it read. onCreate runs first: it reads
 * title, rssid and guid and sets is_read to "true" on the matching RSS_content row. onCreateView
 * then fills in the title, an optional publish date, the HTML description and a read-more link.
 * Tapping the link replaces the tab content with a WebFragment opened on guid, added to the back
 * stack so Back returns here.
 */
package jaltetix.phone.rss;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.targettype.WebFragment;

public final class RssContentFragment extends Fragment {

	private String title;
	private String rssId;
	private Bundle arguments;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		arguments = getArguments();
		title = arguments.getString("title");
		rssId = arguments.getString("rssid");
		// guid also serves as the entry's web address for the read-more link.
		guid = arguments.getString("guid");
		FeedDatabaseHelper feedDatabaseHelper = new FeedDatabaseHelper(getActivity());		
		SQLiteDatabase db = feedDatabaseHelper.getWritableDatabase();
    	ContentValues cv = new ContentValues(); 
    	cv.put("is_read", "true");
    	// Updates every row with this rssid and guid; the affected count is only logged, and zero
    	// rows leaves nothing marked.
    	long affected_rows = db.update("RSS_content", cv, "`rssid` = ? and `guid`= ?",
    			new String[] { String.valueOf(rssId), String.valueOf(guid) });
    	AppConfig.logDebug(String.valueOf(affected_rows));
    	// Each creation of this fragment opens and closes its own database connection.
    	db.close();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever the container already shows before this view goes into it.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.targettype_rss_content, container, false);
		
		TextView titleText = (TextView) rootView.findViewById(R.id.titleText);
		TextView pubdateText = (TextView) rootView.findViewById(R.id.pubdateText);
		TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);
		TextView linkText = (TextView) rootView.findViewById(R.id.linkText);		

		titleText.setText(arguments.getString("title"));
		
		String date = getActivity().getResources().getString(R.string.rss_display_date_in_cp);
		// The rss_display_date_in_cp string resource shows the publish date only when it reads
		// true, in any letter case.
		if(date != null && date.equalsIgnoreCase("true"))
			pubdateText.setText(arguments.getString("pubdate"));
		else
			pubdateText.setVisibility(View.GONE);
		
		descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
		descriptionText.setText(Html.fromHtml(arguments.getString("description")));
		// An empty description hides its view.
		if( arguments.getString("description").equals("")){
			descriptionText.setVisibility(View.GONE);
		}
		
		String target = (String) getResources().getText(R.string.rss_read_more);
		// Without a guid, the link text stays as the layout defines it and has no click action.
		if (guid != null && guid.length() > 0) {
		    SpannableString content = new SpannableString(target);		   
		    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		    linkText.setText(content);
		    linkText.setTextColor(Color.parseColor("#0066FF"));
	    	
		    linkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View arg) {
					Bundle newBundle = new Bundle();
    				newBundle.putString(AppConfig.targetUrlKey, guid);
    				newBundle.putString(AppConfig.textKey, title);
    				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    				Fragment f = new WebFragment();
    				f.setArguments(newBundle);
    				// replace swaps out the current fragment in realtabcontent, and
    				// addToBackStack(null) lets Back restore this entry.
    				ft.replace(R.id.realtabcontent, f);
    				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    				ft.addToBackStack(null);
    				ft.commit();
				}
		    });
		}
		
		// Puts the entry title in the activity's title bar through MainTabActivity's static
		// setter.
		MainTabActivity.setTitleText(title);		
		return rootView;
	}
	
	private String guid;
	private View rootView;
}
