package jaltetix.phone.targettype.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

/**
 * The login tab (targetType "nsc", module LoginModule). Logged out, it shows the reader login page
 * (LoginFragment, whose cancel goes home since a tab has no page to go back to); once the reader
 * is logged in, it shows the reader's function list (ReaderInfoModel:userInfoFunctions), as
 * LoginFragment2 does after its login. The login page is only hidden, not removed, so its
 * welcome and use-statement dialogs still work after the switch.
 */
public class LoginFragment3 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout content = new FrameLayout(getActivity());
		content.setId(R.id.fragment_container);
		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// a view rebuilt on Back finds its page still in the container
		if (savedInstanceState != null || getChildFragmentManager().findFragmentById(R.id.fragment_container) != null) {
			return;
		}
		UserSession userSession = UserSession.getInstance();
		if (userSession != null && userSession.account != null && userSession.getLoginInfo() != null) {
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, createFunctionList()).commit();
		} else {
			Bundle loginArgs = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
			loginArgs.putBoolean("backHome", true);
			final LoginFragment loginFragment = new LoginFragment();
			loginFragment.setArguments(loginArgs);
			loginFragment.loginSuccessListener = new LoginFragment.OnLoginSuccessListener() {
				@Override
				public void onLoginSuccess() {
					if (isAdded()) {
						getChildFragmentManager().beginTransaction().hide(loginFragment)
								.add(R.id.fragment_container, createFunctionList()).commitAllowingStateLoss();
					}
				}
			};
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, loginFragment).commit();
		}
	}

	private Fragment createFunctionList() {
		Bundle args = new Bundle();
		args.putString(AppConfig.textKey, getArguments() != null ? getArguments().getString(AppConfig.textKey) : null);
		args.putString(AppConfig.moduleKey, "ReaderInfoModel");
		args.putString(AppConfig.methodKey, "userInfoFunctions");
		Fragment fragment = new TargetTypeListFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
