/*
 * Shows a query page with submit, clear and one sample button, and sends the sample to a web page.
 * onCreate pulls the login flag and tab title from the arguments and loads a single sample string
 * from resources. onCreateView inflates the layout, sets the tab title and wires the buttons only
 * when login is not required or the session holds a login. Clicking the sample stores that string
 * and the page heading into this fragment's arguments Bundle, gives that Bundle to a new
 * WebFragment and replaces the tab content with it on the back stack.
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
 * @FileName: SearchWithoutApplyFragment.java
 * @Description: 依公證書字號查詢頁面
 */
public final class SearchWithoutApplyFragment extends Fragment
{
	protected View view;
	protected String loginRequired;
	private String tabTitle;

	// 登入的 session 訊息
	private UserSession session;
	private String studentClassUrl = AppConfig.studentClassLp;
	private String teacherClassUrl = AppConfig.teacherClassLp;

	Context context;
	Bundle arguments;
	String targetUrl;
	String notaryText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// Creation needs a non-null arguments Bundle, or the following getString throws.
		arguments = getArguments();
		// 取得帶入的參數
		loginRequired = arguments.getString(AppConfig.needLoginKey);
		tabTitle = arguments.getString(AppConfig.textKey);
		session = UserSession.getInstance();
		context = getActivity();
		// Looked up once in onCreate; the sample button sends this value on every click.
		targetUrl = context
				.getString(R.string.all_code_china_copy_query_sample_2_1);
		notaryText = "依公證書字號查詢";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// Requires a non-null container, which is cleared before inflating the layout without
		// attaching it.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		view = inflater.inflate(R.layout.sef_searchpage_all_cod_china_copy_query_without_apply,
				container, false);
		MainTabActivity.setTitleText(tabTitle);

		if (loginRequired != null && loginRequired.equals("true"))
		{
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
		// True for a null flag or any value other than exact "true"; with "true" it needs session,
		// account and login info all non-null.
		if (loginRequired == null || !loginRequired.equals("true")
				|| (session != null && session.account != null && session.getLoginInfo() != null))
		{
			AppConfig.logDebug("does't need to log in");

			// Listeners are set only when no login is needed or the session has one; in the
			// "true" branch with no login the buttons have none.
			Button btnSubmit = (Button) view
					.findViewById(R.id.submit);
			Button btnClear = (Button) view.findViewById(R.id.clear);
			Button btnSample = (Button) view.findViewById(R.id.sample);

			btnSubmit.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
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

			btnSample.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					if (v.getId() == R.id.sample)
					{
						// 將目標網址傳遞到 WebFragment
						arguments.putString("targetUrl", targetUrl);
						// These writes go into the same Bundle this fragment was given, so they
						// persist there, and the earlier login flag and title keys reach the
						// WebFragment too.
						arguments.putString("text", notaryText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Lets Back undo the replace; this fragment's view is then rebuilt through
						// onCreateView.
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});
		}
		// The view is returned even when the buttons received no listeners.
		return view;
	}
}
