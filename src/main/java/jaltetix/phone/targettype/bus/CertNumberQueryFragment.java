/*
 * Shows the certificate-number query page. onCreate reads the tab title from the arguments and the
 * sample URL from resources, and onCreateView inflates the form and wires its three buttons.
 * Submit and clear each show a short toast. The sample button replaces the tab content with
 * WebFragment, passing the arguments bundle with targetUrl and text added, and pushes the change
 * on the back stack so that Back returns here.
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

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.WebFragment;

/**
 * @FileName: CertNumberQueryFragment.java
 * @Description: 依證書號碼查詢頁面 (AllCodeChinaCopyQuery)
 */
public final class CertNumberQueryFragment extends Fragment
{
	/**
	 * Like the other copy-query pages: the sample button opens its sample URL in WebFragment, the
	 * query and clear buttons show a toast.
	 */
	protected View view;
	private String tabTitle;

	Context context;
	Bundle arguments;
	String targetUrl;
	String certNumberText;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		// The arguments must be present, because tabTitle is read from them straight away.
		arguments = getArguments();
		tabTitle = arguments.getString(AppConfig.textKey);
		context = getActivity();
		targetUrl = context.getString(R.string.all_code_china_copy_query_sample);
		certNumberText = "依證書號碼查詢";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// Clears whatever the tab container still holds before this page's view is inflated into
		// it.
		container.removeAllViews();
		AppConfig.logDebug("onCreateView");
		view = inflater.inflate(R.layout.sef_searchpage_all_cod_china_copy_query, container, false);
		MainTabActivity.setTitleText(tabTitle);

		Button btnSubmit = (Button) view.findViewById(R.id.submit);
		Button btnClear = (Button) view.findViewById(R.id.clear);
		Button btnSample = (Button) view.findViewById(R.id.sample);

		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(context, "查詢 實做中....", Toast.LENGTH_SHORT).show();
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(context, "清除文字  實做中....", Toast.LENGTH_SHORT).show();
			}
		});

		btnSample.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 將目標網址傳遞到 WebFragment
				arguments.putString("targetUrl", targetUrl);
				// Both keys go into this fragment's own argument bundle, and that same bundle
				// becomes WebFragment's arguments, so the title stored under textKey travels with
				// it.
				arguments.putString("text", certNumberText);
				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				Fragment fragment = new WebFragment();
				fragment.setArguments(arguments);
				transaction.replace(R.id.realtabcontent, fragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				// The back-stack entry lets Back pop WebFragment and show this page again.
				transaction.addToBackStack(null);
				transaction.commit();
			}
		});
		return view;
	}
}
