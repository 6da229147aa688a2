/*
 * Runs a reader login screen. When a session account already exists or a login succeeds, it hides
 * the form, shows the library layout and calls loadPage with the user-info function action set in
 * onCreate. The login page and the apply page switch visibility. Agreeing on the apply page runs
 * openApplyForm, which fetches a registration form and pushes FormFragment. Saved credentials are
 * read from an encrypted file in the app's files directory to prefill the form, and pending tasks
 * are cancelled on stop and destroy.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.LoginTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.utils.FileCrypto;
import jaltetix.phone.xml.AccountXmlHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginFragment2 extends TargetTypeListFragment {
	RelativeLayout libraryLayout;
	RelativeLayout loginPage;
	RelativeLayout applyPage;
	ScrollView infoScrollView;
	private TextView applyInfoText;
	private Button applyButton;
	CheckBox keepCheckBox;
	private String keepFileName;
	private String keepFilePath;
	String account;
	String password;
	AccountInfoTask applyTask;
	String submitModule;
	String submitMethod;
	LoginTask loginTask;
	private String logoImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		submitModule = args.getString(AppConfig.moduleKey);
		submitMethod = args.getString(AppConfig.methodKey);
		logoImage = args.getString(AppConfig.logoImageKey);
		// These inherited fields are set here so that any later loadPage call targets the
		// user-info function list.
		action = "ReaderInfoModel:userInfoFunctions";
		method = "userInfoFunctions";
		module = "ReaderInfoModel";
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppConfig.resetActionBarTitle(getActivity(), title);
		container.removeAllViews();

		userSession = UserSession.getInstance();

		rootView = inflater.inflate(R.layout.hylib_user_info_function, 
				container, false);

		infoScrollView = (ScrollView) rootView.
				findViewById(R.id.user_info_layout);
		libraryLayout = (RelativeLayout) rootView.
				findViewById(R.id.lp_hylib_layout);
		loginPage = (RelativeLayout) rootView.
				findViewById(R.id.loginPageLayout);
		applyPage = (RelativeLayout) rootView.
				findViewById(R.id.applyPageLayout);
		applyInfoText = (TextView) rootView.
				findViewById(R.id.applyInfoContent);
		applyInfoText.setMovementMethod(new ScrollingMovementMethod());
		applyButton = (Button) rootView.
				findViewById(R.id.applyBtn);
		// The apply button is hidden only when the resource equals "false" in any letter case; any
		// other value keeps it.
		if (this.getActivity() != null) {
			String show_apply_card = getActivity().getResources().
					getString(R.string.show_online_apply_card);
			if (show_apply_card.equalsIgnoreCase("false")) {
				applyButton.setVisibility(View.GONE);
			}
		}
		
		ImageView logoImg = (ImageView) rootView.
				findViewById(R.id.logoImageView);
		logoImg.setBackgroundResource(R.drawable.logo_name);
		((Button) rootView.findViewById(R.id.applyBtn)).
				setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPage.setVisibility(View.GONE);
				applyPage.setVisibility(View.VISIBLE);
			}
		});

		((Button) rootView.findViewById(R.id.loginBtn)).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				account = ((EditText) rootView.findViewById(R.id.account)).getText().toString();

				password = ((EditText) rootView.findViewById(R.id.pw)).getText().toString();

				// EditText.getText().toString() does not return null, so in practice this checks
				// that both fields are non-empty.
				if (account != null && account.length() > 0 && password != null && password.length() > 0) {
					// keepCheckBox is assigned later in onCreateView, which finishes before any
					// click can reach this listener.
					loginTask = new LoginTask(getActivity(), account, password,
							AppConfig.dataSource + "ReaderInfoModel:ReaderLogin", true, keepCheckBox.isChecked());
					loginTask.addListener(new TaskListener() {
						@Override
						public void onComplete() {
							// Only a successful login changes the screen; a failure leaves the
							// form as it is.
							if (loginTask.loginSuccess) {
								// The greeting dialog and the tab badge are both shown only when
								// the login message is non-empty, and the badge also needs
								// userCount above 0.
								if (UserSession.getInstance().loginMessage != null && UserSession.getInstance().loginMessage.length() > 0) {
									new AlertDialog.Builder(getActivity()).
											setMessage("Hello ~ " + UserSession.getInstance().userName + "\n" + UserSession.getInstance().loginMessage).
											setPositiveButton(R.string.common_confirm, 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
									AppConfig.logDebug(UserSession.getInstance().userCount + ".....");
									if (UserSession.getInstance().userCount > 0) {
										MainTabActivity.updateTabBadge(UserSession.getInstance().userCount, true);
									}
								}
								infoScrollView.setVisibility(View.GONE);
								libraryLayout.setVisibility(View.VISIBLE);
								loadPage();
							}
						}
					});
					
					loginTask.execute();
				} else {
					new AlertDialog.Builder(getActivity()).
						setTitle(R.string.common_error).
						setMessage(getActivity().getString(R.string.hylib_login_error_msg_account_pw_cant_be_empty)).
						setPositiveButton(R.string.common_confirm, null).show();
				}
			}
		});

		((Button) rootView.findViewById(R.id.applyAgreeBtn)).
				setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task is kept in a field so cancelTasks can stop it if the fragment stops
				// first.
				applyTask = openApplyForm(getActivity(), submitModule + ":" + submitMethod);
			}
		});

		((Button) rootView.findViewById(R.id.applyCancelBtn)).
				setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginPage.setVisibility(View.VISIBLE);
				applyPage.setVisibility(View.GONE);
			}
		});

		// Credentials are kept in the app's internal files directory under a fixed name.
		keepFileName = "tmp.data";
		keepFilePath = getActivity().getFilesDir().getAbsolutePath() + "/" + keepFileName;
		keepCheckBox = (CheckBox) rootView.findViewById(R.id.keepCb);
		File checkFile = new File(keepFilePath);
		if (checkFile.exists()) {
			byte[] data = FileCrypto.readFileBytes(checkFile);
			try {
				byte[] message = FileCrypto.decrypt(data);
				// The decrypted file holds "account,password"; it is split at the first comma only,
				// so the password may contain commas. Any failure is caught, and one after the
				// account is filled leaves it filled and the box unchecked.
				String[] accountData = new String(message).split(",", 2);
				((EditText) rootView.
						findViewById(R.id.account)).setText(accountData[0]);
				((EditText) rootView.
						findViewById(R.id.pw)).setText(accountData[1]);
				keepCheckBox.setChecked(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String forgetPwWebsite = getActivity().
				getString(R.string.website_forget_pw);

		// The reset-password link is shown only when the resource string is non-empty.
		if (forgetPwWebsite != null & forgetPwWebsite.length() > 0) {
			TextView tv = (TextView) rootView.
					findViewById(R.id.forgetPW);
			tv.setVisibility(View.VISIBLE);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the address with an ACTION_VIEW intent, so another app such as a
					// browser handles it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forgetPwWebsite)));
				}
			});
		}

		// The layout may not contain this button; when present, it only clears the two fields.
		Button cancelBtn = (Button) rootView.findViewById(R.id.cancelBtn);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EditText) rootView.findViewById(R.id.account)).setText("");
					((EditText) rootView.findViewById(R.id.pw)).setText("");
				}
			});
		}

		if (userSession != null && userSession.account != null) {
			infoScrollView.setVisibility(View.GONE);
			libraryLayout.setVisibility(View.VISIBLE);
			loadPage();
		}

		return rootView;
	}

	/**
	 * Fetches the registration form of the given action (module:method) and opens its first form
	 * in FormFragment, with Back returning to the page that asked.
	 */
	static AccountInfoTask openApplyForm(final FragmentActivity activity, String formAction) {
		// The FragmentActivity is passed in rather than taken from a fragment, so the method is
		// static and can be called from other screens.
		final AccountInfoTask applyTask = new AccountInfoTask(activity, null, formAction);
		applyTask.addListener(new TaskListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete() {
				// Nothing happens on failure or when there is no handler; the handler is cast to
				// AccountXmlHandler to read its tabs and forms.
				if (applyTask.getHandler() != null && applyTask.success) {
					ArrayList<Map<String, Object>> tabList = ((AccountXmlHandler) applyTask.getHandler()).tabList;
					HashMap<String, Object> tabListAttributes = ((AccountXmlHandler) applyTask.getHandler()).tabListAttributes;
					List<Map<String, String>> applyOptions = ((AccountXmlHandler) applyTask.getHandler()).forms;
					// Continues only when the form list is non-empty. The first form supplies the
					// title and name, and its submitModule and submitMethod joined with ":" form
					// the action.
					if (applyOptions != null && (applyOptions == null || applyOptions.size() != 0)) {
						Map<String, String> applyInfo = applyOptions.get(0);
						FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
						Bundle args = new Bundle();
						args.putString("title", applyInfo.get("name").toString());
						args.putString("action", applyInfo.get("submitModule").toString() + ":" + applyInfo.get("submitMethod").toString());
						args.putString("name", applyInfo.get("name").toString());
						args.putSerializable("tabList", tabList);
						args.putSerializable("tabListAttributes", tabListAttributes);
						
						Fragment formFragment = new FormFragment();
						formFragment.setArguments(args);
						// The form replaces whatever occupies the main tab content container.
						ft.replace(R.id.realtabcontent, formFragment);
						ft.setTransition(FragmentTransaction.TRANSIT_NONE);
						// Back-stack entry lets Back return from the form to the page that
						// asked.
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			}
		});
		applyTask.execute();
		return applyTask;
	}

	/**
	 * Adds no menu items, so this screen shows none of its own.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	}

	/**
	 * Calls cancel(true) on any task that has not finished; it is called from both onStop and
	 * onDestroy.
	 */
	private void cancelTasks() {
		if (applyTask != null && applyTask.getStatus() != AsyncTask.Status.FINISHED) {
			applyTask.cancel(true);
		}
		if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED){
			loginTask.cancel(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelTasks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}
}
