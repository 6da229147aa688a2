/*
 * Shows a user's library-card and QR code options, or sends them to login first when the arguments
 * demand it. The needLogin and title arguments are read in onCreate. onCreateView then either
 * replaces the page with LoginFragment or fills the view. Filling the view wires the buttons:
 * generate opens the MyQRCode module with a ten-minute limit, switch account goes to login, and
 * logout ends the session and reloads the tabs. It also fetches the card text in the background. A
 * resource flag decides whether the logout and switch-account controls appear.
 */
package jaltetix.phone.targettype.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.task.AccountInfoTask;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.xml.AccountXmlHandler;

public class QrcodeOptionFragment extends Fragment
{
    /**
     * Taken from UserSession.getInstance() in onCreateView; the logout handler uses this field.
     */
    protected UserSession account;
    protected String needLogin;     //true: 要登入才開放顯示 qrcode圖片, False: 不用登入
    private String title;
    private TextView promptText;
    private Button genQrcodeButton;
    private Button switchAccountButton;
    private LinearLayout logoutLayout;
    private View contentView;
    private TextView userNameText;
    private ImageView logoImage;
    TextView cardContentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        // Without arguments, needLogin and title stay null, so no login is required.
        if (this.getArguments() != null) {
            args = this.getArguments();
            // The title is read from the text key, falling back to the "title" key when that is
            // absent.
            needLogin = args.getString(AppConfig.needLoginKey); 
            title = args.getString(AppConfig.textKey);
            if (title == null)
                title = args.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_target_type_hy_lib_qrcode_option, container, false);
        AppConfig.resetActionBarTitle(getActivity(), title);
        account = UserSession.getInstance();
        // Login is required only for the exact string "true"; null or any other value shows the
        // options directly.
        if (needLogin != null && needLogin.equals("true")) {

            // The session must have both an account and a token; missing either one sends the user
            // to the login page instead of filling this view.
            if (account == null || account.account == null || account.token == null)
                openNextFragment();
            else
                populateView();
        } else {
            populateView();
            }

        return contentView;
    }

    private void populateView() {
        userNameText =(TextView) contentView.findViewById(R.id.text_user_name);
        // Greets by display name, or by user name when the display name is null or empty, then
        // appends the greeting text.
        userNameText.setText(( (!TextUtils.isEmpty(UserSession.getInstance().displayName)?UserSession.getInstance().displayName: UserSession.getInstance().userName) +" 您好"));
        promptText =(TextView) contentView.findViewById(R.id.text_qrcode_option_prompt);
        cardContentText = (TextView) contentView.findViewById(R.id.txt_library_card_content);
        logoImage =(ImageView) contentView.findViewById(R.id.logo);
        if(getResources().getBoolean(R.bool.showMobileBorrowLogo))
            logoImage.setVisibility(View.VISIBLE);
        
        genQrcodeButton =(Button) contentView.findViewById(R.id.btn_gen_qrcode);
        genQrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit goes out as timeLimitInSecond: 600 seconds.
                int defaultQrcodeTimeout = 600; // 預設十分鐘
                // Writes into this fragment's own arguments bundle, so the added keys stay in it
                // and are also passed on by openNextFragment; without arguments a new bundle is used.
                Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
                bundle.putInt("timeLimitInSecond" ,defaultQrcodeTimeout);
                // The target type and module keys choose which page openTargetFragment opens.
                bundle.putString(AppConfig.targetTypeKey,  AppConfig.hylibType);
                bundle.putString(AppConfig.moduleKey, "MyQRCode");
                AppConfig.openTargetFragment(getActivity(), bundle);
            }
        });
        switchAccountButton =(Button) contentView.findViewById(R.id.btn_switch_account);
        switchAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNextFragment();
            }
        });
        
        logoutLayout =(LinearLayout) contentView.findViewById(R.id.logout_button_layout);
        logoutLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The progress dialog is dismissed as soon as logout() returns, all within this
                // click on the UI thread.
                ProgressDialog pd = ProgressDialog.show(getActivity(), "登出中", "請稍後...");
                if(account != null){
                    account.logout();
                }
                
                pd.dismiss();
                // After logout the main tab activity reloads its tabs, so the page reflects the
                // logged-out state.
                MainTabActivity.reloadTabs();
            }
        });
        
        // The card text API name comes from a string resource and is passed as the task's request.
        String libraryCardTxtApi = getActivity().getResources().getString(R.string.library_card_txt_api);
       final AccountInfoTask libraryCardTask = new AccountInfoTask(getActivity(), null, libraryCardTxtApi);
       libraryCardTask.addListener(new TaskListener() {
            @Override
            public void onComplete() {
                // The card text appears only when a handler exists, the task succeeded and the
                // result status is "success"; otherwise the text view keeps its layout state.
                if (libraryCardTask.getHandler() != null) {
                    if (libraryCardTask.success) {
                        AccountXmlHandler handler = (AccountXmlHandler) libraryCardTask.getHandler();
                        // Comparing from the literal avoids a NullPointerException when the status
                        // is null.
                        if("success".equals(handler.resultStatus)){
                            String txtAll = handler.resultText;
                            // The text carries escaped line breaks
                            if(txtAll.contains("\\n"))
                                txtAll = txtAll.replace("\\n", System.getProperty("line.separator"));
                            cardContentText.setVisibility(View.VISIBLE);
                            cardContentText.setText(txtAll);
                            }
                        }
                    }
                }
            });
       // A new request starts each time the view is filled, that is, on each onCreateView that
       // doesn't go to login.
       libraryCardTask.execute(); 
         
        // With multiple accounts enabled, logout and switch account are shown with the
        // multi-account prompt; otherwise both are hidden and the single-account prompt is used.
        if(getActivity().getResources().getBoolean(R.bool.enableMultiAccountModule)){
            logoutLayout.setVisibility(View.VISIBLE);
            promptText.setText(getString(R.string.hylib_qrcode_option_prompt_for_accounts));
            switchAccountButton.setVisibility(View.VISIBLE);
        }else{
        	logoutLayout.setVisibility(View.GONE);
            promptText.setText( getString(R.string.hylib_qrcode_option_prompt) );
            switchAccountButton.setVisibility(View.GONE);
        }
        
    }

    /**
     * Replaces this page with the login page and marks this page as the previous one. The back
     * stack entry lets Back return here. The arguments bundle is written into directly; without
     * arguments a new bundle is used.
     */
    private void openNextFragment() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        // Marks this page in the shared bundle as the page the login came from.
        bundle.putString("PREVIOUS_PAGE", "TargetTypeHyLibQrcodeOption");
        // 取得後一個目標 fragment實體與啟動後一個 fragment
        Fragment nextFragment = new LoginFragment();
        nextFragment.setArguments(bundle);
        // The login page takes this page's place in the tab content container.
        transaction.replace(R.id.realtabcontent,nextFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


}
