package jaltetix.phone.targettype.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申請帳號頁, opened from the login page's apply section. It shows the application notice; agreeing
 * fetches the reader registration form (BookSearchModel:ReaderRegistrationForm) and opens its
 * first form in FormFragment, the same way the card application of LoginFragment2 does. Refusing
 * goes back to the login page.
 */
public class ApplyFragment extends Fragment {

	private static final String REGISTRATION_FORM_ACTION = "BookSearchModel:ReaderRegistrationForm";

	AccountInfoTask applyTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String title = getArguments() != null ? getArguments().getString(AppConfig.textKey) : null;
		AppConfig.resetActionBarTitle(getActivity(), title);
		View rootView = inflater.inflate(R.layout.fragment_apply, container, false);
		((TextView) rootView.findViewById(R.id.applyInfoContent)).setMovementMethod(new ScrollingMovementMethod());

		rootView.findViewById(R.id.applyAgreeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTask = new AccountInfoTask(getActivity(), null, REGISTRATION_FORM_ACTION);
				applyTask.addListener(new TaskListener() {
					@Override
					public void onComplete() {
						if (applyTask.getHandler() != null && applyTask.success) {
							ArrayList<Map<String, Object>> tabList = ((AccountXmlHandler) applyTask.getHandler()).tabList;
							HashMap<String, Object> tabListAttributes = ((AccountXmlHandler) applyTask.getHandler()).tabListAttributes;
							List<Map<String, String>> applyOptions = ((AccountXmlHandler) applyTask.getHandler()).forms;
							if (applyOptions != null && applyOptions.size() != 0) {
								Map<String, String> applyInfo = applyOptions.get(0);
								Bundle args = new Bundle();
								args.putString("title", applyInfo.get("name"));
								args.putString("action", applyInfo.get("submitModule") + ":" + applyInfo.get("submitMethod"));
								args.putString("name", applyInfo.get("name"));
								args.putSerializable("tabList", tabList);
								args.putSerializable("tabListAttributes", tabListAttributes);

								Fragment formFragment = new FormFragment();
								formFragment.setArguments(args);
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								ft.replace(R.id.realtabcontent, formFragment);
								ft.addToBackStack(null);
								ft.commit();
							}
						}
					}
				});
				applyTask.execute();
			}
		});

		rootView.findViewById(R.id.applyCancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (applyTask != null && applyTask.getStatus() != AsyncTask.Status.FINISHED) {
			applyTask.cancel(true);
		}
	}
}
