package jaltetix.phone.targettype.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.task.AccountInfoTask;

/**
 * 申請帳號頁, opened from the login page's apply section. It shows the application notice; agreeing
 * fetches the reader registration form (BookSearchModel:ReaderRegistrationForm) and opens its
 * first form in FormFragment through the card application's LoginFragment2.openApplyForm. Refusing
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
				applyTask = LoginFragment2.openApplyForm(getActivity(), REGISTRATION_FORM_ACTION);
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
