/*
 * Shows a query page with submit, clear and one sample button, and opens the sample in a web page.
 * onCreate reads the login flag and tab title from the arguments and resolves one sample string
 * from resources into targetUrl. onCreateView inflates the layout, sets the tab title and attaches
 * listeners only when login is not needed or a session login exists. The sample click writes that
 * string and the page heading into the fragment's own arguments Bundle, then replaces the tab
 * content with a WebFragment holding that Bundle, on the back stack.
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
 * @FileName: SearchWithCertFragment.java
 * @Description: 依文書驗證號查詢頁面
 */
public final class SearchWithCertFragment extends Fragment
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
	String docVerifyText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// A null arguments Bundle would make the next line throw, so one must be supplied.
		arguments = getArguments();
		// 取得帶入的參數
		loginRequired = arguments.getString(AppConfig.needLoginKey);
		tabTitle = arguments.getString(AppConfig.textKey);
		session = UserSession.getInstance();
		context = getActivity();
		// Resolved once from resources; every sample click sends this same value.
		targetUrl = context
				.getString(R.string.all_code_china_copy_query_sample_1);
		docVerifyText = "依文書驗證號查詢";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// container must be non-null; it is emptied before the new layout is inflated without
		// attaching.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		view = inflater.inflate(R.layout.sef_searchpage_all_cod_china_copy_query_with_cert,
				container, false);
		MainTabActivity.setTitleText(tabTitle);

		if (loginRequired != null && loginRequired.equals("true"))
		{
			if(session != null 
					&& session.account != null
					
					&& session.getLoginInfo() != null)
			{
				AppConfig.logDebug("user login OK");
				
			}
			else
			{
				AppConfig.logDebug("needs to log in");
			}
		}
		// Passes when the flag is null or anything but exactly "true", or when session, account
		// and login info are all non-null.
		if (loginRequired == null || !loginRequired.equals("true")
				|| (session != null && session.account != null && session.getLoginInfo() != null))
		{
			AppConfig.logDebug("does't need to log in");

			// Button listeners are attached only in this branch, so when the flag is "true" and
			// no one is logged in no button gets one.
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
						// The Bundle written here is the one this fragment received, so these keys
						// remain in its own arguments and the login flag and title keys go along
						// to the WebFragment.
						arguments.putString("text", docVerifyText);
						FragmentTransaction transaction = getActivity()
								.getSupportFragmentManager().beginTransaction();
						Fragment fragment = new WebFragment();
						fragment.setArguments(arguments);
						transaction.replace(R.id.realtabcontent, fragment);
						transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Back pops the replace and rebuilds this fragment's view through
						// onCreateView, which clears the container and sets the title again.
						transaction.addToBackStack(null);
						transaction.commit();
					}
				}

			});
		}
		// Returned whether or not listeners were attached.
		return view;
	}
}
