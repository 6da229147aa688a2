/*
 * Shows a borrow screen with a greeting, a scanner button and a text block that a background task
 * fills in. onCreate reads the title, module, method and login flag from the arguments.
 * onCreateView may swap in LoginFragment when login is needed and no user is logged in. It also
 * starts an AccountInfoTask, whose BorrowTextCallback listener shows the result in contentText. A
 * barcode comes from a typed dialog or an external scanner app through onActivityResult, and
 * lookupBarcode pushes BookDetailFragment. onDestroy cancels the task if it is still running.
 */
package jaltetix.phone.targettype.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.task.AccountInfoTask;

public class BorrowFragment extends PagedListFragment {

	/**
	 * Filled from the argument Bundle in onCreate; needLogin is compared to the string "true"
	 * rather than parsed as a boolean.
	 */
	protected String moduleName = null;
	protected String methodName = null;
	protected String needLogin = null;
	protected String pageTitle = null;
	
    private TextView userNameText = null;
    /**
     * Package-private so BorrowTextCallback can read the task's handler and success flag; a new
     * task is created on every onCreateView.
     */
    AccountInfoTask borrowTask = null;
    /**
     * Package-private because BorrowTextCallback sets its text and makes it visible when the task
     * succeeds.
     */
    TextView contentText = null;
    private ImageView logoImage = null;
    
    /**
     * Read from a bool resource; true makes the scanner button open a typed-entry dialog instead
     * of launching a camera scanner app.
     */
    private boolean disableCamera = false;
    protected Button scannerButton = null;
    
    protected RelativeLayout mainLayout = null;
    protected UserSession sessionInfo = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with arguments, because a null Bundle would throw here.
		Bundle bundle = getArguments();
		pageTitle = bundle.getString(AppConfig.textKey);
		moduleName = bundle.getString(AppConfig.moduleKey);
		methodName = bundle.getString(AppConfig.methodKey);
		needLogin = bundle.getString(AppConfig.needLoginKey);
		sessionInfo = UserSession.getInstance();
		
		disableCamera = getResources().getBoolean(R.bool.disableCamera);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		MainTabActivity.setTitleText(pageTitle);
		AppConfig.resetActionBarTitle(this.getActivity(), pageTitle);
		// Clears whatever the container holds; inflating with attachToRoot false leaves adding
		// rootView to the fragment system.
		container.removeAllViews();		
		rootView = inflater.inflate(R.layout.hylib_borrow_entry, container, false);

		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);		
		contentText = (TextView) rootView.findViewById(R.id.txt_borrow_scanner_content);
		logoImage = (ImageView) rootView.findViewById(R.id.logo);
		// The logo is switched on only when the resource flag is true; otherwise it keeps the
		// visibility set in the layout.
		if (getResources().getBoolean(R.bool.showMobileBorrowLogo)) {
			logoImage.setVisibility(View.VISIBLE);
		}
		
		// Only the exact string "true" requires login; null or any other value binds the screen
		// directly.
		if (needLogin!=null && needLogin.equals("true")) {
			// Logged in means the session, its account and its login info are all non-null.
			if (sessionInfo!=null && sessionInfo.account!=null && sessionInfo.getLoginInfo()!=null) {
				// User已登入
				bindScannerAndGreeting();
			}else{

				FragmentTransaction fm = getActivity().getSupportFragmentManager()
						.beginTransaction();
				// The same argument Bundle object is handed to LoginFragment, so the added
				// PREVIOUS_PAGE key also shows up in this fragment's arguments.
				Bundle bundle = getArguments();
				bundle.putString("PREVIOUS_PAGE", 
						"TargetTypeHyLibQrcodeOption");
				Fragment fragment = new LoginFragment();
				fragment.setArguments(bundle);
				fm.replace(R.id.realtabcontent, fragment);
				fm.addToBackStack(null);
				fm.commit(); 
				
			}
			
		}else{
			bindScannerAndGreeting();
		}
		
		// Runs in both login branches, so the text fetch starts even while LoginFragment is being
		// shown.
		String borrowApiName = getActivity().getResources().getString(R.string.borrow_book_txt_api);
		borrowTask = new AccountInfoTask(getActivity(), null, borrowApiName);
		borrowTask.addListener(new BorrowTextCallback(this));
		borrowTask.execute();
		
		return rootView;
	}
	
	@Override
	protected final void loadPage() {
		// Only rebinds the button and greeting; the borrow text is not fetched again.
		bindScannerAndGreeting();
	}
	
	private void bindScannerAndGreeting() {
		// Looked up on each call, so a repeated bind replaces the click listener instead of adding
		// a second one.
		scannerButton = (Button)rootView.findViewById(R.id.btn_scanner);
		
		scannerButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public final void onClick(View v) {
				if (disableCamera) {
					LayoutInflater factory = LayoutInflater.from(getActivity());
					final View textEntryView = factory.inflate(
							R.layout.barcode_input_dialog, null);
					final AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.create();
					dialog.setTitle("請輸入館藏條碼");
					final EditText barcodeInput = (EditText) textEntryView
							.findViewById(R.id.edit_barcode);

					dialog.setView(textEntryView);
					dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE,
							"確認", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									String barcode = barcodeInput.getText().toString();
									// Empty input shows a toast instead of a lookup; either way
									// the dialog closes and the soft keyboard is hidden.
									if (!TextUtils.isEmpty(barcode)) {
										lookupBarcode(barcode);
									} else {
										Toast.makeText(getActivity(), "請輸入條碼",
												Toast.LENGTH_SHORT).show();
									}
									// 關閉視窗後，同時關閉鍵盤
									((InputMethodManager) getActivity().getSystemService(
											Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(dialog.getWindow()
													.getDecorView().getWindowToken(), 0);
								}
							});
					dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE,
							"取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int which) {
									((InputMethodManager) getActivity().getSystemService(
											Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(dialog.getWindow()
													.getDecorView().getWindowToken(), 0);
								}
							});
					dialog.show();						
				}else{
					// 先判斷是否安裝Google's Zxing
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// An empty list means no activity handles the scan action, and starting it
					// anyway would throw ActivityNotFoundException.
					List<ResolveInfo> list = getActivity().getPackageManager()
							.queryIntentActivities(intent,
									PackageManager.MATCH_DEFAULT_ONLY);
					boolean isZxingInstalled = list.size() > 0;
					if (isZxingInstalled) {
						// 開啟Google's Zxing
						intent = new Intent(
								"com.google.zxing.client.android.SCAN");
						// The scan result comes back through onActivityResult under this request
						// code.
						startActivityForResult(intent,
								AppConfig.defaultRequestCode);
					} else {
						// Passing true makes the dialog's confirm button open the store page for
						// the scanner app.
						showMarketDialog("尚未下載掃描App",
								"請上Google Play下載條碼掃描器程式", true);
					}
				}
			}
		});
		
		// user name
		userNameText = (TextView) rootView.findViewById(R.id.text_user_name);
		String userNameBorrow = "";	
		// Prefers displayName; a null or empty one falls back to userName.
		if(!TextUtils.isEmpty(UserSession.getInstance().displayName))
			userNameBorrow = UserSession.getInstance().displayName;
		else
			userNameBorrow = UserSession.getInstance().userName;
		userNameBorrow = userNameBorrow + " 您好";
		userNameText.setText(userNameBorrow);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only this request code with RESULT_OK is handled, so a cancelled scan does nothing.
		if (requestCode == AppConfig.defaultRequestCode){
			if (resultCode==getActivity().RESULT_OK){
				String contents = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				new StringBuilder("contents:").append(contents.toString()).append(",format:").append(format);
				// Only CODE_39 and CODE_128 lead to a lookup, compared case-insensitively; for
				// example "code_128" passes, while "QR_CODE" shows the format in a dialog.
				if (format.equalsIgnoreCase("CODE_39")) {
					lookupBarcode(contents);
				}else if (format.equalsIgnoreCase("CODE_128")) {
					lookupBarcode(contents);
				}else{
					// Passing false makes the dialog's button only close it.
					showMarketDialog("讀取條碼號成功", "但格式" + format +"不支援", false);
				}
			}
		}
	}
	
	/**
	 * Opens BookDetailFragment on the back stack, so Back returns here. The barcode goes into the
	 * action string as is. For example, "12345" gives "...&parameter=barcode:12345".
	 */
	public final void lookupBarcode(String barcodeVal) {
		FragmentTransaction fm = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Bundle bundle = new Bundle();
			
		bundle.putString("text", pageTitle);
		bundle.putString("module", "ReaderOperationsModel");
		bundle.putString("method",
				"GetBookAndCheckCanLendUsingBarcode");
		bundle.putString("barcode", barcodeVal);
		// Sent along so BookDetailFragment receives the flag with the barcode request.
		bundle.putBoolean("forBorrowDIY", true);
		bundle.putString(
				"action",
				"ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode&parameter=barcode:"
						+ barcodeVal);

		Fragment fragment = new BookDetailFragment();
		fragment.setArguments(bundle);
		fm.replace(R.id.realtabcontent, fragment);
		fm.setTransition(FragmentTransaction.TRANSIT_NONE);
		fm.addToBackStack(null);
		fm.commit(); 	
	}
	
	 /**
	  * With bMarket true the positive button tries the market: scheme first and falls back to the
	  * web store URL when no app handles it; with false it just dismisses.
	  */
	 private void showMarketDialog(String title, String msg, final boolean bMarket)
	 {
		 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 builder.setTitle(title);
		 builder.setMessage(msg);
		 builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (bMarket)
				{
					Intent intent = new Intent();
					String packageName = "com.google.zxing.client.android";
					
					try{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
						startActivity(intent);
					}
					catch (ActivityNotFoundException anfe) {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
						startActivity(intent);
					} 
					
					
				}
			  }
			});	
			builder.show();
	 }

    @Override
	public void onStop()
	{		
		super.onStop();		
	}
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		// cancel(true) interrupts the background work, and a cancelled AsyncTask skips
		// onPostExecute, so the finished-path callback does not run after the fragment is
		// destroyed.
		if (borrowTask != null && borrowTask.getStatus() != AsyncTask.Status.FINISHED) {
		    borrowTask.cancel(true);
		}
	}
}
