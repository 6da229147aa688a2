/*
 * Shows a target URL in a WebView, optionally behind a login, with a back/forward/refresh toolbar
 * and a theme background image. onCreate reads the URL, title, login flag and theme name from the
 * arguments. onCreateView inflates the layout and calls initViews either directly or after a
 * successful login. initViews configures the WebView, installs WebClient, ChromeClient and
 * DownloadHandler, which reach back into this fragment's package-visible fields, and starts the
 * load.
 */
package jaltetix.phone.targettype;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.account.session.UserSession;
import jaltetix.phone.content.BaseFragment;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;

/**
 * 打開網頁。
 * */
public class WebFragment extends BaseFragment {
    private View rootView;

    /**
     * Package-visible so the listeners and clients can drive it. It is null until initViews runs,
     * and on the login-dialog path that happens only after a successful login.
     */
    WebView webView;
    protected ProgressBar progressBar;

    protected String needLogin;
    /**
     * May carry an appended language parameter; ChromeClient reloads this URL when a window close
     * is refused and there is no history.
     */
    String targetUrl;
    String themeBackground; //主題背景圖

    private String tabTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");

        Bundle args = getArguments();
        targetUrl = args.getString(AppConfig.targetUrlKey);
        // contains is called on targetUrl directly, so the URL argument must be present. The
        // parameter is joined with "&": "x?icuitem=1" with language "en" becomes
        // "x?icuitem=1&xlan=en".
        if(targetUrl.contains("icuitem") && AppConfig.currentLanguage != null){
            targetUrl = targetUrl + "&xlan=" + AppConfig.currentLanguage;
        }
        tabTitle = args.getString(AppConfig.textKey);
        needLogin = args.getString(AppConfig.needLoginKey);
        themeBackground = args.getString(AppConfig.themeBackgroundKey);

        setHasOptionsMenu(true);                // 設置此 fragment 有選項功能表
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainTabActivity.setTitleText(tabTitle);
        AppConfig.resetActionBarTitle(getActivity(), tabTitle);
        // The container is emptied before inflating so that only this fragment's view remains.
        container.removeAllViews();
        rootView = inflater.inflate(R.layout.targettype_html, container, false);

        // If the dialog login never succeeds, initViews is not called, so webView and progressBar
        // stay null.
        if(needLogin != null && needLogin.equals("true")) {
            UserSession userSession = UserSession.getInstance();
            if(userSession != null && userSession.account != null && userSession.getLoginInfo() != null) {
                AppConfig.logDebug("user login OK");
                initViews();
            } else {
                AppConfig.logDebug("needs to log in");
                AppConfig.showLoginDialog(getActivity(), new AppConfig.LoginCallback() {
                    @Override
                    public final void onSuccess() {
                        initViews();
                    }
                }, false);
            }
        } else {
            AppConfig.logDebug("does't need to log in");
            initViews();
        }

        return rootView;
    }

    private void initViews() {
        // WebClient.onPageFinished hides this bar, so it must be assigned before loadUrl runs.
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        Bundle args = getArguments();
        String displayTool = args.getString(AppConfig.displayToolKey);
        // The toolbar shows only when the display-tool argument equals
        // AppConfig.webviewWithToolbarType. A null or any other value hides it, though its
        // listeners are still attached below.
        boolean isDisplayToolViews
            = displayTool != null && displayTool.equals(AppConfig.webviewWithToolbarType) ? true : false;
        if(isDisplayToolViews == false) {
            LinearLayout webToolbar = (LinearLayout)rootView.findViewById(R.id.webToolbar);
            webToolbar.setVisibility(View.GONE);
        }
        webView = (WebView) rootView.findViewById(R.id.web);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // 加上此段，能將網頁縮放到裝置最佳容量，不會大到超出螢幕，也不會小到看不見。
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        AppConfig.logDebug(targetUrl);
        // Clients are installed before loadUrl so the first page's callbacks reach them.
        webView.setWebViewClient(new WebClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.loadUrl(targetUrl);
        if(targetUrl == null) {
            AppConfig.showToast(getActivity(), getResources().getText(R.string.system_error_web_path_null));
        }

        ImageView imgPrevPage      = (ImageView)rootView.findViewById(R.id.imgWebviewPrevPage);
        ImageView imgNextPage      = (ImageView)rootView.findViewById(R.id.imgWebviewNextPage);
        ImageView imgRefresh       = (ImageView)rootView.findViewById(R.id.imgWebviewRefresh);

        // An alpha of 150 out of 255 leaves each toolbar icon about 59% opaque.
        imgPrevPage.setAlpha(150);
        imgNextPage.setAlpha(150);
        imgRefresh.setAlpha(150);

        imgPrevPage.setOnClickListener( new GoBackListener(this) );
        imgNextPage.setOnClickListener( new GoForwardListener(this) );
        imgRefresh.setOnClickListener( new RefreshListener(this) );

        // The image is set only when the name resolves to a drawable and the layout contains
        // iv_background.
        if(themeBackground != null) {
            Drawable drawable = AppConfig.loadDrawable(getActivity(), themeBackground);
            if(drawable != null) {
                View bgView = rootView.findViewById(R.id.iv_background);
                if(bgView != null) {
                    ((ImageView)bgView).setImageDrawable(drawable);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Clearing first removes earlier items, leaving a single item with id 1, which
        // onOptionsItemSelected checks.
        menu.clear();

        menu.add(0, 1, 0, "上一頁").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            //上一頁
            case 1:
                //如果可以上一頁，則上一頁
                if(webView != null && webView.canGoBack()){
                    webView.goBack();
                }
                break;
        }

        // Returns false for every item, so the selection is not marked as consumed and normal menu
        // processing continues.
        return false;
    }
}
