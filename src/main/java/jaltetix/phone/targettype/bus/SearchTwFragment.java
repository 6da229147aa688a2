/*
 * Shows a query page with submit, clear and five sample buttons, and opens the chosen sample in a
 * web page. onCreate reads the login flag and tab title from the fragment arguments and loads five
 * sample strings from resources. onCreateView inflates the layout, sets the shared tab title and
 * attaches listeners only when login is not required or a session login exists. A sample click
 * writes its string and the page heading into the same arguments Bundle, hands that Bundle to a
 * new WebFragment and swaps it into the tab content area on the back stack.
 */
package jaltetix.phone.targettype.bus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.targettype.WebFragment;

/**
 * @FileName: SearchTwFragment.java
 * @Description: 依公證書字號查詢頁面（五個範例）
 */
public final class SearchTwFragment extends Fragment
{
	protected View view;
	/**
	 * Read once in onCreate and checked again on every onCreateView.
	 */
	protected String loginRequired;
	private String tabTitle;

	// 登入的 session 訊息
	private UserSession session;
	private String studentClassUrl = AppConfig.studentClassLp;
	private String teacherClassUrl = AppConfig.teacherClassLp;

	Context context;
	/**
	 * The Bundle supplied by whoever created this fragment; the sample listeners write into this
	 * object and pass it on unchanged.
	 */
	Bundle arguments;
	/**
	 * Holds the last sample chosen; each sample click overwrites it before it goes into the
	 * arguments.
	 */
	String targetUrl;
	String sample1Text;
	String sample2Text;
	String sample3Text;
	String sample4Text;
	String sample5Text;
	/**
	 * Heading put under "text" for the web page, shared by all five samples.
	 */
	String notaryText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// getArguments returns null when no Bundle was set, and the next line would then throw, so
		// a Bundle must be supplied before creation.
		arguments = getArguments();
		// 取得帶入的參數
		loginRequired = arguments.getString(AppConfig.needLoginKey);
		tabTitle = arguments.getString(AppConfig.textKey);
		session = UserSession.getInstance();
		// The Activity serves as the Context for the resource lookups below and for the Toasts
		// later.
		context = getActivity();
		// Resolved once per creation; sample1 through sample5 take the resources ending 3_1
		// through 3_5, in that order.
		sample1Text = context
				.getString(R.string.all_code_china_copy_query_sample_3_1);
		sample2Text = context
				.getString(R.string.all_code_china_copy_query_sample_3_2);
		sample3Text = context
				.getString(R.string.all_code_china_copy_query_sample_3_3);
		sample4Text = context
				.getString(R.string.all_code_china_copy_query_sample_3_4);
		sample5Text = context
				.getString(R.string.all_code_china_copy_query_sample_3_5);
		notaryText = "依公證書字號查詢";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// Empties the container before inflating; container must be non-null here.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.sef_searchpage_all_cod_tw_copy_query, container, false);
		
		// The title is set through a static on MainTabActivity, so each rebuild of the view,
		// including a return from the back stack, sets it again.
		MainTabActivity.setTitleText(tabTitle);

		// Only "true", compared case-sensitively, counts as needing login. The buttons are wired
		// unless login is needed and the session has none.
		if (loginRequired != null && loginRequired.equals("true"))
		{
			// This block only logs; the decision that matters is repeated in the next condition.
			if(session != null
					&&session.account != null
					&& session.getLoginInfo() != null)
			{
				AppConfig.logDebug("user login OK");
			}
			else
			{
				AppConfig.logDebug("needs to log in");
			}
		}
		// Exact complement of the "needs to log in" case: a flag of null or "false" passes, while
		// "true" passes only with session, account and login info all non-null.
		if (loginRequired == null || !loginRequired.equals("true")
				|| (session != null && session.account != null && session.getLoginInfo() != null))
		{
			AppConfig.logDebug("does't need to log in");

			// All seven listeners are attached only here, so with the flag set to "true" and no
			// login none of the buttons respond.
			Button btnSubmit = (Button) view
					.findViewById(R.id.submit);
			Button btnClear = (Button) view.findViewById(R.id.clear);
			Button btnSample1 = (Button) view.findViewById(R.id.sample1);
			Button btnSample2 = (Button) view.findViewById(R.id.sample2);
			Button btnSample3 = (Button) view.findViewById(R.id.sample3);
			Button btnSample4 = (Button) view.findViewById(R.id.sample4);
			Button btnSample5 = (Button) view.findViewById(R.id.sample5);

			btnSubmit.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					// The id check matches only the button this listener is attached to.
					if (v.getId() == R.id.submit)
					{
						Toast.makeText(context, "查詢 實做中....",
								Toast.LENGTH_SHORT).show();
					}
				}

			});

			btnClear.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.clear)
					{
						Toast.makeText(context, "清除文字  實做中....",
								Toast.LENGTH_SHORT).show();
					}
				}

			});

			btnSample1.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					
					if (v.getId() == R.id.sample1)
					{
						// Copies the chosen sample into the field and then into the arguments; a
						// later click on another sample overwrites both keys.
						targetUrl = sample1Text;
						// 將目標網址傳遞到 WebFragment
						arguments.putString("targetUrl", targetUrl);
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						// The WebFragment receives the very Bundle this fragment was created with,
						// so the login flag and title keys travel with it and the writes above
						// also stay in this fragment's own arguments.
						fragment.setArguments(arguments);
						// Replaces whatever fragment holds the realtabcontent container with the
						// web page.
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Back pops this transaction and rebuilds this fragment's view through
						// onCreateView.
						transaction.addToBackStack(null);
						// commit schedules the transaction rather than running it at once;
						// getActivity must be non-null at click time.
						transaction.commit();
					}
				}

			});

			// Same steps as sample1, with the second sample string.
			btnSample2.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.sample2)
					{
						targetUrl = sample2Text;
						// 將目標網址傳遞到 WebFragment
						arguments.putString("targetUrl", targetUrl);
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});

			// Same steps again, sending the third sample string.
			btnSample3.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.sample3)
					{
						targetUrl = sample3Text;
						// 將目標網址傳遞到 WebFragment
						arguments.putString("targetUrl", targetUrl);
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});

			// Fourth sample, same sequence of Bundle writes and fragment replace.
			btnSample4.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.sample4)
					{
						targetUrl = sample4Text;
						arguments.putString("targetUrl", targetUrl);
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});

			btnSample5.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.sample5)
					{
						// Last sample; it differs from the other four only in the source string.
						targetUrl = sample5Text;
						// 將目標網址傳遞到 WebFragment
						arguments.putString("targetUrl", targetUrl);
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});
		}
		// The same View is kept in the view field, which each call replaces.
		return view;
	}
}
