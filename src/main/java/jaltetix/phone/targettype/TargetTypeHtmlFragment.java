package jaltetix.phone.targettype;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jaltetix.phone.content.BaseFragment;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TargetTypeHtmlFragment extends BaseFragment {

	private View rootView;
    private ProgressBar mProgressBar;
	private String pageId;
	private String menuType;
	private String targetType;
    private String htmlFileName;
    private String title;

    @Override
    public  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.logDebug("onCreate");
        //取得外部參數
        Bundle extras = getArguments();
        this.pageId = extras.getString(AppConfig.idKey);
        this.menuType = extras.getString(AppConfig.menuTypeKey);
        this.targetType = extras.getString(AppConfig.targetTypeKey);
        this.htmlFileName = extras.getString(AppConfig.targetPathKey);
        this.title = extras.getString(AppConfig.textKey);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainTabActivity.setTitleText(title);
        AppConfig.resetActionBarTitle(getActivity(), title);

		// clear the container before inflating the new view.
		container.removeAllViews();
		this.rootView = inflater.inflate(R.layout.targettype_html, container, false);
		mProgressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        // Visible while the file is read, and hidden again once the text has been handed to the
        // WebView.
        mProgressBar.setVisibility(View.VISIBLE);

        Bundle extras = getArguments();

        // show toolbar if it is specified.
        boolean showToolBar = false;
        String displayTool = extras.getString(AppConfig.displayToolKey);
        // Any other value, or no value, hides the toolbar.
        if(displayTool != null && displayTool.equals(AppConfig.webviewWithToolbarType))
            showToolBar = true;
        if(!showToolBar)
            ((LinearLayout)rootView.findViewById(R.id.webToolbar)).setVisibility(View.GONE);

		final WebView webView = (WebView) rootView.findViewById(R.id.web);
        webView.requestFocus(View.FOCUS_DOWN);
        // Focus follows the touch so fields in the page can take keyboard input. Returning false
        // still leaves the touch to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                	case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
		final WebSettings webSettings  = webView.getSettings();
        // can use javascript in html files
        webSettings.setJavaScriptEnabled(true);

        // zoom control
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // set default font size from resources
        webSettings.setDefaultFontSize(getActivity().getResources().getInteger(R.integer.html_default_size));

        // use the html file on external storage if it exists.
        String path = Environment.getExternalStorageDirectory()+"/"+ AppConfig.assetsFolder +"/html/"+this.htmlFileName;
	    // Example: htmlFileName "about.html" is looked up at <external
	    // storage>/<assetsFolder>/html/about.html. If that file is missing, the asset at
	    // <assetsFolder>/html/about.html is used.
	    File f = new File(path);
	    String file_url = "";
	    if(f.isFile())
	    	file_url = "file://" + path;
	    else 	//use local file if the html file is not exist on sdcard.
	    	file_url = "file:///android_asset/"+AppConfig.assetsFolder+"/html/"+this.htmlFileName;

        AppConfig.logDebug(file_url);

        webView.setWebViewClient(new WebViewClient() {
        		@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	   if (url.startsWith("tel:")) {
                       Intent intent = new Intent(Intent.ACTION_DIAL);
                       intent.setData(Uri.parse(url));
                       getActivity().startActivity(intent);
                       
                   } else if(url.startsWith("mobilegip://")){ // deal with custom scheme
                	   Uri uri = Uri.parse(url);
                	   String host = uri.getHost();
                       if(host.equalsIgnoreCase("lp")){
                    	   String nodeId = uri.getQueryParameter("nodeId");
                    	   if(nodeId != null){
                    		   Bundle extras = new Bundle();
                               extras.putString(AppConfig.targetTypeKey, "lp");
                               extras.putString(AppConfig.targetIdKey, nodeId);
                               extras.putString(AppConfig.updateModeKey, "updatable");
                               AppConfig.openTargetFragment(getActivity(), extras);
                    	   }
                       }else if(host.equalsIgnoreCase("cp")){
                    	   String icuitem = uri.getQueryParameter("icuitem");
                    	   if(icuitem != null){
                    		   Bundle extras = new Bundle();
                               extras.putString(AppConfig.targetTypeKey, "cp");
                               extras.putString(AppConfig.targetIdKey, icuitem);
                               extras.putString(AppConfig.updateModeKey, "updatable");
                               AppConfig.openTargetFragment(getActivity(), extras);
                    	   }
                       }else if(host.equalsIgnoreCase("map")){
                    	   String coordinate = uri.getQueryParameter("coordinate");
                    	   if(coordinate != null){
                    		   // The coordinate, e.g. "25.0,121.5", is used both as the directions
                    		   // destination and as the map center at zoom 18.
                    		   Intent intent = new Intent(
                                       Intent.ACTION_VIEW,
                                       Uri.parse("https://www.google.com/maps/dir//"
                                               + coordinate + "/@" + coordinate + ",18z"));
                               startActivity(intent);
                    	   }
                       }else if(host.equalsIgnoreCase("customized")){
                    	   // Customized targets carry a controller name instead of a target id,
                    	   // and set no update mode.
                    	   String type = uri.getQueryParameter("controller");
                    	   if(type != null){
                    		   Bundle extras = new Bundle();
                               extras.putString(AppConfig.targetTypeKey, "customized");
                               extras.putString(AppConfig.controllerKey, type);
                               AppConfig.openTargetFragment(getActivity(), extras);
                    	   }
                       }
                   }else{
                       // Other schemes keep the default result, so the WebView loads them itself.
                       return super.shouldOverrideUrlLoading(view, url);
                   }
                   return true;
            }
        });

        // read the html file
        StringBuilder buf = new StringBuilder();
        try {
	        BufferedReader reader;
	        if(f.isFile())
	        	reader = new BufferedReader(new FileReader(file_url.replace("file://","")));
	        else	// files in the assets folder can only be read through the AssetManager
	        	reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(AppConfig.assetsFolder+"/html/"+this.htmlFileName)));
	        String str;  
	        // readLine drops each line ending and a newline is appended, so CRLF endings become LF
	        // and the text ends with a newline.
	        while ((str = reader.readLine()) != null) {
	            buf.append(str).append('\n');  
	        }
	        reader.close();
        } catch (IOException e) {
        }

        String data = buf.toString();
        // {$$version$$} is replaced with app version
        data = data.replace("{$$version$$}", AppConfig.appVersion);
        // The read text is loaded instead of file_url so the placeholder can be replaced first.
        // The base URL is empty.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");

        mProgressBar.setVisibility(View.GONE);

		return this.rootView;
	}
	
}
