/*
 * Shows one content page that is identified by the encoded targetId from the fragment arguments.
 * onCreate reads the arguments and creates a LoadTask, and onCreateView starts that task. In the
 * background the task downloads the page XML to external storage, as updateMode allows, and parses
 * it with PageParser into cpData. The parse writes either one HTML file per tab or a single
 * index.html. onPostExecute then loads the file into the WebView, draws the tab bar and favorite
 * button, and swaps the options menu for the page's actions. cpData, tabs, actions, title,
 * selectedTab and menu are shared across these steps, so onCreate must run before onCreateView,
 * and the options menu must exist before the task finishes.
 */
package jaltetix.phone.targettype;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import jaltetix.phone.content.BaseFragment;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.TitleUpdater;
import jaltetix.phone.utils.SecureHttpClient;
import jaltetix.phone.xml.PageParser;
import jaltetix.phone.xml.PageParser.ContentItem;
import jaltetix.phone.xml.PageParser.Tab;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class TargetTypeFragment extends BaseFragment{
	//menu id
	private final int shareFacebookId = 3001;
	/**
	 * Share item ids stay in the 3000s, and page actions use 5000 plus their index, so
	 * onOptionsItemSelected can tell the two ranges apart; id 0 is the "no options" placeholder.
	 */
	private final int sharePlurkId = 3002;
	private final int shareTwitterId = 3003;
	private final int shareGooglePlusId = 3004;
	private final int shareOtherId = 3005;
	
	/**
	 * Assigned only in setupWebView, and only when the network is available; otherwise it stays
	 * null.
	 */
	MyWebView webView;
	Context context;
	View rootView;
	private Menu menu;
	/**
	 * Takes the text after the last dot of the lowercased URL and checks it against the list, so
	 * ".../Report.PDF" gives "pdf" and true, while "a.pdf?x=1" gives "pdf?x=1" and false. A string
	 * made only of dots splits into an empty array and returns false.
	 */
	private static boolean isDownloadableFile(String url){
		boolean isDownloadable = false;
		String downloadableExtension[] = { "pdf", "xls", "xlsx", "doc", "docx", "mp3" };
		String extension = url.toLowerCase();
		String splitted[] = extension.split("\\.");
		if(splitted.length > 0){
			extension = splitted[splitted.length - 1];
			isDownloadable = Arrays.asList(downloadableExtension).contains(extension);
		}
		return isDownloadable;
	}
	/**
	 * Canonical paths resolve ".." and links before the prefix test, and the trailing separator
	 * stops a sibling such as "Download2" from matching "Download". With dir Download and a name
	 * "../x", the file resolves outside dir and the method returns false. An IOException also
	 * counts as outside, which refuses the download.
	 */
	private static boolean isInsideFolder(File dir, File file){
		try{
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
	/**
	 * Filled by parseCpXml on the task's background thread, then read on the UI thread by the
	 * menu, tab and favorite code once the task has finished.
	 */
	PageParser cpData = new PageParser();
	/**
	 * Taken from cpData.tabs after a parse; null or empty means the page is a single index.html
	 * with no tab bar.
	 */
	ArrayList<Tab> tabs;
	/**
	 * @uml.property  name="targetType"
	 */
	String targetType;       
	/**
	 * @uml.property  name="node1Id"
	 */
	private String node1Id;  
	/**
	 * @uml.property  name="title"
	 */
	private String title;    
	/**
	 * @uml.property  name="argType"
	 */
	private String argType = "";
	/**
	 * One of "offline", "online" or "updatable", or else empty or null; doInBackground branches on
	 * it to decide whether to download and parse.
	 */
	private String updateMode;
	/**
	 * @uml.property  name="serviceRoot"
	 */
	private String serviceRoot;
	/**
	 * @uml.property  name="progressBar"
	 */
	private ProgressBar progressBar;
	/**
	 * @uml.property  name="downloadOk"
	 */
	private boolean downloadOk = true;
	/**
	 * @uml.property  name="htmlReady"
	 */
	private boolean htmlReady = true;
	/**
	 * @uml.property  name="targetId"
	 */
	String targetId;         
	/**
	 * @uml.property  name="webViewPath"
	 */
	private String webViewPath;//for webview    
	/**
	 * @uml.property  name="cachedNodeId"
	 */
	private String cachedNodeId = "";
	/**
	 * @uml.property  name="cachedTargetId"
	 */
	private String cachedTargetId = "";
	/**
	 * Drawable name from the arguments; when non-empty it is loaded into iv_background, and the
	 * WebView background is made transparent so the image shows through.
	 */
	private String themeBackground;
	/**
	 * @uml.property  name="hasMenuItems"
	 */
	private Boolean hasMenuItems = false;
	/**
	 * @uml.property  name="menuItemCount"
	 */
	private int menuItemCount = 0;
	/**
	 * Created only when targetId is present and encodes, so tracking calls may receive null.
	 */
	HashMap<String,String> trackParams; 
	
	/**
	 * Lazy cache of the base64 PNG used for store links: null means not yet tried, and "" means
	 * the drawable was not found, which makes later calls skip both the lookup and the image link.
	 */
	private String googlePlayImage;
	private String officialWebsiteImage;

    /**
     * Left empty because all state comes from the arguments read in onCreate.
     */
    public TargetTypeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// At this point title comes from the arguments; onPostExecute sets it again after the
    	// parse may have replaced it with unitName.
    	MainTabActivity.setTitleText(title);
    	AppConfig.resetActionBarTitle(getActivity(), title);
    	// Clears whatever views the container still holds before this layout is inflated into it.
    	container.removeAllViews();
    	
        rootView = inflater.inflate(R.layout.targettype_html, container, false);
        AppConfig.logDebug(loadTask.getStatus().toString()); 
		//a task that onPause cancelled cannot run again: a new one loads the page
		if(loadTask.isCancelled()){
			loadTask = new LoadTask();
		}
		// A pending task is started here. A finished task means cpData and the HTML files already
		// exist, so the view is rebuilt from them without downloading again.
		if(loadTask.getStatus() != AsyncTask.Status.FINISHED){
			loadTask.execute(new Void[0]);	
		}else{
			setupWebView();			
			drawCategoryTabs();
		}
		
		
		//預設的主題背景圖
    	Drawable defaultBackground = null;
    	//如果有個別的背景圖就套用
    	if(themeBackground != null && themeBackground.length() > 0){
    		Drawable bg = AppConfig.loadDrawable(context, themeBackground);
    		if(bg != null){
    			defaultBackground = bg;
    			View bgView = (View)rootView.findViewById(R.id.iv_background);
    			if(bgView != null){
    				ImageView giv = (ImageView)bgView;
    		    	giv.setImageDrawable(defaultBackground);
    			}
    			
    		}
    		
    	}
    	
        return rootView;
    }
    
    
    
    
    /**
     * Needs non-null arguments. Every value the fragment works from is read here, before any view
     * exists.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");
		context = getActivity();
				
		Bundle arguments = getArguments();
		
		node1Id = arguments.getString(AppConfig.idKey);
		argType = arguments.getString(AppConfig.menuTypeKey);
		targetType = arguments.getString(AppConfig.targetTypeKey);
		
		targetId = arguments.getString(AppConfig.targetIdKey);
		//組出tracking要用的ID
		if(targetId != null){
			try {
				targetId = URLEncoder.encode(targetId,"utf-8");
				trackParams = new HashMap<String, String>();
				trackParams.put("cpId", targetId);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}	
		
		title = arguments.getString(AppConfig.textKey);
		// The title falls back from textKey to titleTag and then to the empty string, so title is
		// never null after onCreate.
		if(title == null){
			title = arguments.getString(AppConfig.titleTag);
		}
		if(title == null){
			title = "";
		}
		
		updateMode = arguments.getString(AppConfig.updateModeKey);			
		serviceRoot = AppConfig.serviceRoot;
		
		
		// The task is created here, so onCreateView depends on onCreate having run first.
		loadTask= new LoadTask();
		
		themeBackground = arguments.getString(AppConfig.themeBackgroundKey);
		// Without this call, onCreateOptionsMenu is never called and the menu field stays null for
		// onPostExecute.
		this.setHasOptionsMenu(true);
		TitleUpdater.trackScreen(title);
    }
	
	/**
	 * Action maps from cpData. Each map has "type" and "ActionName" plus keys that depend on the
	 * type, and the map at index i becomes menu id 5000 + i.
	 */
	ArrayList<HashMap<String,Object>> actions;
    @Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
    	this.menu = menu;
    	int actionCounter = 0;
    	if(AppConfig.enableCpSharing && AppConfig.cpSharingTargets != null){
    		int len = AppConfig.cpSharingTargets.length;
    		for(int i=0;i<len;i++){
    			String current = AppConfig.cpSharingTargets[i];
    			if(current.equalsIgnoreCase(AppConfig.facebookName)){
    				this.menu.add(0, shareFacebookId, 0, "分享至Facebook");
    				actionCounter++;
    			}else if(current.equalsIgnoreCase(AppConfig.plurkName)){
    				this.menu.add(0, sharePlurkId, 0, "分享至Plurk");
    				actionCounter++;
    			}else if(current.equalsIgnoreCase(AppConfig.twitterName)){
    				this.menu.add(0, shareTwitterId, 0, "分享至Twitter");
    				actionCounter++;
    			}else if(current.equalsIgnoreCase(AppConfig.googlePlusName)){
    				this.menu.add(0, shareGooglePlusId, 0, "分享至Google+");
    				actionCounter++;
    			}
    		}
    	}
    	if(actionCounter == 0){
    		this.menu.add(0, 0, 0, "無選項");
    	}
    	menuItemCount = actionCounter;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);  
    	//無設定項目時給的id
    	if(item.getItemId() == 0){
    		return false;
    	}
    	String targetUrl = null;
    	String targetUrlType = "";
    	//分享內容為此頁的網址
    	String shareContent = cpData.contentUrl;

        switch (item.getItemId()) {
        case shareFacebookId://分享至Facebook
      		
      		if(cpData.contentUrl != null){
      			// The rewritten address is stored back into cpData, so later share selections of
      			// any target also use the rewritten form.
      			cpData.contentUrl = cpData.contentUrl.replace("cp.asp", "ct.asp");
      		}
      		shareContent = cpData.contentUrl;
      		targetUrl = "https://www.facebook.com/sharer/sharer.php?u="+shareContent;
      		targetUrlType = "url";
      		
          break;
          
        case sharePlurkId:  	
      		targetUrl = "http://www.plurk.com/m?qualifier=shares&content="+shareContent;
      		targetUrlType = "url";
      		
      	  break;
          
        case shareTwitterId://分享至Twitter
        	targetUrl = "http://twitter.com/home/?status="+shareContent;
    		targetUrlType = "url";
    		
    	  break;
    	  
        case shareGooglePlusId://分享至Google+
        	targetUrl = "https://plus.google.com/share?url="+shareContent;
    		targetUrlType = "url";
    		
    	  break;
    	  
    	default:
        	break;  
        }
        
        // Action ids keep the index of the full actions list, skipped myFavorite entries included.
        // With actions [myFavorite, url, addToCalendar], the menu holds 5001 and 5002, and
        // choosing 5002 reads actions.get(2).
        if(actions != null){
        	int itemId = item.getItemId();

        	
	        if(itemId >= 5000 && itemId < (5000 + actions.size())){
	        	HashMap<String,Object> aMap = actions.get(itemId - 5000);
	        	targetUrlType = aMap.get("type").toString();

	        	String actionName = aMap.get("ActionName").toString();
	        	// A url action only sets targetUrl here; the browser is opened by the shared check
	        	// at the end of the method.
	        	if(targetUrlType.equals("url")){
	        		targetUrl = aMap.get("targetUrl").toString();
	        		TitleUpdater.trackEvent("CP_Action_" + actionName,trackParams);	        	
	        	}else if(targetUrlType.equals("addToCalendar")){
	        		String eventTitle = aMap.get("EventTitle").toString();
	        		String eventTime = aMap.get("EventTime").toString();
	        		AppConfig.logDebug("eventDate = " + eventTime + ", eventTitle = "+ eventTitle);
	            	Intent intent = new Intent(Intent.ACTION_EDIT); 
	            	intent.setType("vnd.android.cursor.item/event"); 
	            	intent.putExtra("title", eventTitle); 
	            	intent.putExtra("description", eventTitle);
	
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	            	Date start = null;
	            	Date end = null;
	            	try {
	            		start = sdf.parse(eventTime + " 08:00"); // 將字串 parse 成 java.util.Date
	            		end = sdf.parse(eventTime + " 17:00");
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if(start != null){
						intent.putExtra("beginTime", start.getTime());
					}else{
						intent.putExtra("beginTime", new Date().getTime());
					}
					if(end != null){
						intent.putExtra("endTime", end.getTime());
					}
					TitleUpdater.trackEvent("CP_Action_" + actionName,trackParams);	
	            	startActivity(intent);
	        		
	        	}
	        }
        }
		
        // Share items and url actions both end here. addToCalendar has already started its own
        // activity, and its type is not "url".
        if(targetUrlType.equalsIgnoreCase("url") && targetUrl != null){
        	Intent share = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        	startActivity(share);
        }
        
        return true;
    }
    
    
    
    /**
     * Builds a complete XHTML page: the link-fixing script, the title, the description, an
     * optional lead image, and then each content item in order. fields and fieldTypes are parallel
     * lists in which fieldTypes.get(i) holds the value for the "type" of fields.get(i). Tab pages
     * pass null for both. A "title" field also overwrites the fragment's title, and any exception
     * yields "".
     */
    private String buildHtml(ArrayList<ContentItem> contentItems,ArrayList<Map<String,String>> fields,ArrayList<String> fieldTypes){
    	
		String head = "";
		
		StringBuffer text = new StringBuffer();
		String finalHtml = "";
		try{
       
			String description = "";
			String image = "";
        
			StringBuilder hsb = new StringBuilder();
			// On load, the script prefixes relative image sources with serviceRoot when the root
			// is non-empty, so root R and "img/a.png" give R + "img/a.png". It drops fixed width
			// and height and caps images at 98% width. Links that start with neither http nor tel
			// get the same prefix.
			hsb.append("<script>");                     
			hsb.append("var serviceRoot = '"+ serviceRoot+"';");
			hsb.append("window.onload = function(){");
			hsb.append("\tvar imageTags = document.getElementsByTagName('img');");
			hsb.append("\tfor(var i = 0; i < imageTags.length; i++){");
			hsb.append("\t\tvar imgTag = imageTags[i];");
			hsb.append("\t\tvar src = imgTag.getAttribute('src');");
			hsb.append("\t\tsrc=src.trim();");
			if(serviceRoot.length() > 0){
				hsb.append("\t\tif(src.indexOf('http') != 0){");
				hsb.append("\t\t\tsrc = serviceRoot + src;");
				hsb.append("\t\t\timgTag.setAttribute('src', src);");
				hsb.append("\t\t}");
			}
			hsb.append("\t\timgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			hsb.append("\t}");
			hsb.append("\tvar linkTags = document.getElementsByTagName('a');");
			hsb.append("\tfor(var i = 0; i < linkTags.length; i++){");
			hsb.append("\t\tvar linkTag = linkTags[i];");
			hsb.append("\t\tvar href = linkTag.getAttribute('href');");
			hsb.append("\t\thref=href.trim();");
			hsb.append("\t\tif((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");
			hsb.append("\t\t\thref = serviceRoot + href;");
			hsb.append("\t\t\tlinkTag.setAttribute('href', href);");
			hsb.append("\t\t}");
			hsb.append("\t}");
			hsb.append("};");
			hsb.append("</script>");
			head = hsb.toString();
        
			if(fields != null){
				for(int i = 0; i < fields.size(); i++){
					// A null value skips its field, so a missing image leaves image as "" and no
					// lead picture is written.
					if(fieldTypes.get(i) != null){
						if(fields.get(i).get("type").equals("title")){
							title = fieldTypes.get(i);	                	    	            	    	
						}else if(fields.get(i).get("type").equals("image")){
							image = fieldTypes.get(i);
						}else if(fields.get(i).get("type").equals("description")){	      
							description = fieldTypes.get(i);
                    	}	                	    	
					}
				}
			}
			text.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">");
			text.append(head);
			text.append("<title>"+title+"</title><link href=\"../style.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body>");
			text.append(description);

			if(image.length() > 0){
				text.append("<p><img src=\""+image+"\" /></p>");
			}
			// Each item is rendered by its key, matched without case: title becomes H3, text
			// becomes a paragraph, image becomes an img, and html is inserted raw. Items with any
			// other key are dropped.
			if(!contentItems.isEmpty()){
				for(int i = 0; i < contentItems.size(); i++){
					ContentItem field = contentItems.get(i);
					if(field.key.equalsIgnoreCase("title")){
						text.append("<H3>"+field.value+"</H3>");
						
					}else if(field.key.equalsIgnoreCase("text")){
						//判斷如果是google play，就轉成圖片+連結
						boolean googlePlayProcessed = false;
						// Text items marked GooglePlay or OfficialWebsite become an image button
						// that links to the text. If the button image cannot be loaded, they fall
						// back to the plain paragraph below.
						if(field.urlType != null){
							if(field.urlType.equalsIgnoreCase("GooglePlay")){
								if(googlePlayImage == null){
									googlePlayImage = base64Image("btn_googleplay");
								}
								if(googlePlayImage != null && googlePlayImage.length() > 0){
									AppConfig.logDebug("Google play url:" + field.value.trim());
									text.append("<p><a href=\""+field.value.trim()+"\"><img src=\"data:image/png;base64,"+googlePlayImage+"\" style=\"width:50%;max-width:50%;\"></a></p>");
									googlePlayProcessed = true;
								}
							}else if(field.urlType.equalsIgnoreCase("OfficialWebsite")){
								if(officialWebsiteImage == null){
									officialWebsiteImage = base64Image("btn_official_website");
								}
								if(officialWebsiteImage != null && officialWebsiteImage.length() > 0){
									AppConfig.logDebug("Google play url:" + field.value.trim());
									text.append("<p><a href=\""+field.value.trim()+"\" target=\"_blank\"><img src=\"data:image/png;base64,"+officialWebsiteImage+"\" style=\"width:50%;max-width:50%;\"></a></p>");
									googlePlayProcessed = true;
								}
							}
							
						}
						if(!googlePlayProcessed){
							// Newlines become br tags so line breaks in the text survive HTML
							// rendering.
							text.append("<P>"+field.value.replace("\n", "<br/>\n")+"</P>");
						}
					}else if(field.key.equalsIgnoreCase("image")){
						text.append("<P><img src=\""+field.value+"\"/></P>");
					}else if(field.key.equalsIgnoreCase("html")){
						text.append("<P>"+field.value+"</P>");
					}
				}
			}
			text.append("</body></html>");
			finalHtml = text.toString();
			return finalHtml;
		}catch(Exception e){
			AppConfig.logDebug("");
		}
		return finalHtml;
    }
    
    /**
     * Resolves the drawable by name at run time, so a missing resource gives id 0 and returns "".
     * Otherwise it decodes the bitmap and re-encodes it as PNG (lossless, so the quality value has
     * no effect) before encoding the bytes in base64.
     */
    private String base64Image(String filename){
    	String markup = "";
    	String path = "drawable/" + filename;
    	int id = getResources().getIdentifier(path, null, getActivity().getPackageName());
    	if(id != 0){
	  		try{
	  			Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), id);
		  		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
					byte[] b = byteArrayBitmapStream.toByteArray();
					markup = Base64.encodeToString(b, Base64.DEFAULT);
	  		}catch(Exception e){
	  			AppConfig.logDebug("error @ getting png base 64:"+filename);
	  		}
  		}
    	return markup;
    }
    /**
     * Shows the toolbar only when the arguments request it. With no network it shows a toast and
     * leaves the WebView unconfigured. Otherwise it sets up zoom, focus and link handling, picks
     * tab_0.html or index.html under the target's folder, and loads that file's text.
     */
    private void setupWebView(){
    	//自定義webview的工具列
		String displayTool = getArguments().getString(AppConfig.displayToolKey);
		boolean displayToolEnabled = false;
		if(displayTool != null && displayTool.equals(AppConfig.webviewWithToolbarType)){
			displayToolEnabled = true;
		}
		
		if(!displayToolEnabled){
			LinearLayout ll = (LinearLayout)rootView.findViewById(R.id.webToolbar);
			ll.setVisibility(View.GONE);
		}
		if(AppConfig.isNetworkAvailable(getActivity()) == false){
			AppConfig.showToast(getActivity(), getString(R.string.common_networkDisconnectkMsg));
		}
		else{
			webView = (MyWebView)rootView.findViewById(R.id.web);
	       
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			WebSettings ws = webView.getSettings();
			
			ws.setJavaScriptEnabled(true);
			ws.setDefaultFontSize(getActivity().getResources().getInteger(R.integer.html_default_size));
			
			//使用者可利用雙指放大或縮小webview內呈現的內容
	        ws.setSupportZoom(true); 
	        ws.setBuiltInZoomControls(true);
	        // Downloads the WebView starts itself are handed to whichever app handles viewing the
	        // URL.
	        webView.setDownloadListener(new DownloadListener()
	        {
				//訂閱一個DownloadListener(onDownloadStart)以處理hrml上的a連結欲下載的檔案。
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimeType,
						long contentLength) 
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
	        }); 
			
			//解決點選文字輸入區時無法選取文字問題：
	        webView.requestFocus(View.FOCUS_DOWN);
			// Returns false so the WebView still receives every touch after the focus request.
			webView.setOnTouchListener(new View.OnTouchListener(){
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
			String sdcardHtmlPath = "";
			// Tabs start at the first one: selectedTab is set to 0, which also makes
			// drawCategoryTabs, run after this method, highlight the first button.
			if(tabs != null && tabs.size() > 0){
				//reset the selected tab.
				selectedTab = 0;
				sdcardHtmlPath = Environment.getExternalStorageDirectory()
						.toString()
						+ "/"
						+ AppConfig.assetsFolder
						+ "/cp/"
						+ targetId.replace(".", "_2E") + "/tab_"+ selectedTab +".html";
			}else{
				sdcardHtmlPath = Environment.getExternalStorageDirectory()
						+ "/"
						+ AppConfig.assetsFolder
						+ "/cp/"
						+ targetId.replace(".", "_2E") + "/index.html";
			}
			File f = new File(sdcardHtmlPath);
			
			AppConfig.logDebug("sdcardHtmlPath = " + sdcardHtmlPath);

			// webViewPath is set only when storage is mounted and the file exists. Otherwise a
			// toast is shown, and webViewPath keeps any earlier value, which decides the load
			// branch below.
			if(AppConfig.isExternalStorageMounted()){
				if(f.isFile()){
					webViewPath = "file://" + sdcardHtmlPath;
				}else{
					AppConfig.showToast(getActivity(), getResources().getText(R.string.sdcard_file_notfound));
				}
			}else{
				AppConfig.showToast(getActivity(), getResources().getText(R.string.sdcard_unmounted));
			}
			
			//訂閱一個WebViewClient(shouldOverrideUrlLoading)以處理在Download Manager內自行下載檔案的動作，
			
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.toLowerCase().contains("filename="))//若有抓取到filename
					{
						DownloadManager dm = (DownloadManager) context
								.getSystemService(Context.DOWNLOAD_SERVICE);
						Uri downloadUri = Uri.parse(url);
	                
						File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
						if(!dir.exists()) dir.mkdir();
	                
						//要通知Download Manager下載檔案
						DownloadManager.Request req = new DownloadManager.Request(downloadUri);
						// The saved name comes from the URL's filename parameter. isInsideFolder
						// rejects names that resolve outside Downloads, and returning true for a
						// rejected name stops the WebView from loading it as well.
						String filename = downloadUri.getQueryParameter("filename");
						File target = new File(dir,filename);
						if(!isInsideFolder(dir, target)){
							return true;
						}
						req.setDestinationUri(Uri.fromFile(target));
	                
						//把這個request加入到Download Manager內
						dm.enqueue(req);
	                
						Toast.makeText(context, "開始下載至: " + Environment.DIRECTORY_DOWNLOADS + "/" + filename, Toast.LENGTH_SHORT).show();
	                
						return true;
					}
					else if (url.startsWith("tel:")) 
					{ 
						// Dials directly instead of opening the dialer, which needs the phone-call
						// permission.
						Intent intent = new Intent(Intent.ACTION_CALL); 
						Uri data = Uri.parse(url); 
						intent.setData(data); 
						getActivity().startActivity(intent);
						return true; 
					}
					else if (url.startsWith("https://play.google.com/store/apps/details"))
					{
						// The web store prefix is swapped for the market scheme, keeping the query
						// part such as ?id=…. If no app handles that scheme, the original web
						// address is opened.
						String marketUrl = url.replace("https://play.google.com/store/apps/details", "market://details");
						try{
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(marketUrl)));
						}catch(ActivityNotFoundException e){
							//連到google play ActivityNotFoundException時 直接用網址開啟 
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
						}
						
						return true; 
					}
					else if (url.startsWith("mobilegip://")){
						Uri uri = Uri.parse(url); 
						String host = uri.getHost();
						if(host.equalsIgnoreCase("lp")){
							String id = uri.getQueryParameter("nodeId");
							if(id != null){
								Bundle arg = new Bundle();
								arg.putString(AppConfig.targetTypeKey,"lp");
								arg.putString(AppConfig.targetIdKey,id);
								arg.putString(AppConfig.updateModeKey, "updatable");
								AppConfig.openTargetFragment(getActivity(),arg);
							}
						}else if(host.equalsIgnoreCase("cp")){
							String id = uri.getQueryParameter("icuitem");
							if(id != null){
								Bundle arg = new Bundle();
								arg.putString(AppConfig.targetTypeKey,"cp");
								arg.putString(AppConfig.targetIdKey,id);
								arg.putString(AppConfig.updateModeKey, "updatable");
								AppConfig.openTargetFragment(getActivity(),arg);
							}
						}else if(host.equalsIgnoreCase("map")){
							String coordinate = uri.getQueryParameter("coordinate");
							if(coordinate != null){
								// The coordinate is used both as the destination and as the map
								// centre, at zoom 18.
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir//"+coordinate+"/@"+coordinate+",18z"));
								startActivity(intent);
							}
						}else if(host.equalsIgnoreCase("customized")){
							String controller = uri.getQueryParameter("controller");
							if(controller != null){
								Bundle arg = new Bundle();
								arg.putString(AppConfig.targetTypeKey,"customized");
								arg.putString(AppConfig.controllerKey,controller);
								AppConfig.openTargetFragment(getActivity(),arg);
							}
						}
						return true;
					}else if(isDownloadableFile(url)){//若否，透過ndroid預設的摸式來下載檔案。
						return false;
					}
	                
					return super.shouldOverrideUrlLoading(view, url);
				}
			});
			
			// The file is read line by line and the {$$version$$} placeholder is replaced with the
			// app version at load time. A read error leaves only the lines read so far, which are
			// still loaded.
			if(webViewPath != null && webViewPath.startsWith("file://")){
				StringBuilder contents = new StringBuilder();
			    try
			    {
			      String line = null;
			      BufferedReader input = new BufferedReader(new FileReader(f));
			      while (( line = input.readLine()) != null){
			        contents.append(line);
			        contents.append('\n');
			      }
			      input.close();
			    }
			    catch (IOException ex){
			      
			    }
			    String finalString = contents.toString().replace("{$$version$$}", AppConfig.appVersion);
			    webView.loadDataWithBaseURL("", finalString, "text/html", "UTF-8", "");
			    
			}else{
				webView.loadUrl(webViewPath);
			}
			// Transparency lets the theme image set in onCreateView show behind the page.
			if(themeBackground != null && themeBackground.length() > 0){
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
    }
    
    @Override
    public void onPause() {
    	// cancel(true) interrupts the worker, so onPostExecute never runs for this task, and
    	// onCreateView later replaces the cancelled task with a new one.
    	if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
			AppConfig.logDebug("onPause:"+loadTask.cancel(true)); 
		}
    	AppConfig.logDebug("onPause");
        super.onPause();
    }    
    @Override
    public void onStop() {
    	AppConfig.logDebug("onStop");
        super.onStop();
    }
    
    /**
     * -1 until a tabbed page is shown. setupWebView sets it to 0, and tab clicks change it; it
     * picks both the highlighted button and the tab_N.html file that is read.
     */
    int selectedTab = -1;
    @SuppressWarnings("deprecation")
	private void drawCategoryTabs(){
    	if(tabs == null || tabs.size() == 0 ){
    		return;
    	}
		AppConfig.logDebug("drawCategoryTabs");
		try{
			HorizontalScrollView scrollView = (HorizontalScrollView)rootView.findViewById(R.id.scr_category_container);
			scrollView.setVisibility(View.VISIBLE);
			LinearLayout linearlayout = (LinearLayout)rootView.findViewById(R.id.category_container);
			linearlayout.removeAllViews();
			int categoryCount = tabs .size();
			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			for(int i = 0 ; i < categoryCount; i++){
				
				final Button button = new Button(context);
				final String tabName = tabs.get(i).name;
				button.setText(tabName);
				if(i != selectedTab){
					button.setBackgroundResource(R.drawable.rectangle_button_bg);
					button.setTextColor(0xFF666666);
				}else{
					button.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
					button.setTextColor(0xFF000000);
				}
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(    
						ViewGroup.LayoutParams.WRAP_CONTENT,    
						ViewGroup.LayoutParams.WRAP_CONTENT);
				button.setLayoutParams(layoutParams);   
				// The tag keeps the tab's index as text, and the click handler parses it back into
				// selectedTab.
				button.setTag(String.valueOf(i));
				
				button.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						int otherSelectedTab = Integer.parseInt((String)v.getTag());
						// A click on the tab already shown does nothing. Otherwise the bar is
						// redrawn with the new highlight and the matching file is loaded, so the
						// third of three tabs has tag "2" and loads tab_2.html.
						if(otherSelectedTab != selectedTab){
							selectedTab = otherSelectedTab;
							TitleUpdater.trackEvent("CP_Tab_" + tabName,trackParams);
							drawCategoryTabs();
							StringBuilder contents = new StringBuilder();
						    try
						    {
						      String line = null;
						      String filePath =Environment.getExternalStorageDirectory().toString() + "/"
									+ AppConfig.assetsFolder + "/cp/"
									+ targetId.replace(".", "_2E") + "/tab_"+ selectedTab +".html";
						      BufferedReader input = new BufferedReader(new FileReader(filePath));
						      while (( line = input.readLine()) != null){
						        contents.append(line);
						        contents.append('\n');
						      }
						      input.close();
						    }
						    catch (IOException ex){
						      AppConfig.logDebug("error occured when read html file");
						    }
						    String finalString = contents.toString().replace("{$$version$$}", AppConfig.appVersion);
							webView.loadDataWithBaseURL("", finalString, "text/html", "UTF-8", "");
						}				
					}
				});
				linearlayout.addView(button);
			}
			
			
			// onPostExecute calls this method before it assigns actions, so on the first draw the
			// list comes straight from cpData.
			if(actions == null){
				actions = cpData.actions;
			}
			
			if(actions != null){				
				//找尋是否有myFavorite
				int targetIndex = -1;
				for(int i=0;i<actions.size();i++){
					HashMap<String,Object> aMap = actions.get(i);
					if(aMap.get("type").equals("myFavorite")){
						targetIndex = i;
						break;
					}
				}
				if(targetIndex >= 0){
					// Favorites live in the MyFavorites preferences, with one JSON object string
					// per NodeType keyed by targetId. An entry for this target picks the "added"
					// icon, and an unreadable string counts as not added.
					String nodeType = (String)actions.get(targetIndex).get("NodeType");
					SharedPreferences storage = context.getSharedPreferences("MyFavorites", Context.MODE_PRIVATE);
					String favoritesString = storage.getString(nodeType, null);
					boolean isAdded = false;
					if(favoritesString != null ){
						try{
							JSONObject json = new JSONObject(favoritesString);
							isAdded = json.has(targetId);
						}catch(Exception e){
							
						}
					}
					// The field is replaced on each redraw, so toggleFavorite always updates the
					// button that is currently on screen.
					favoriteButton = new ImageButton(context);
					favoriteButton.setImageDrawable(context.getResources().getDrawable(isAdded ? R.drawable.btn_favorite_added : R.drawable.btn_favorite ));
					favoriteButton.setBackgroundResource(R.drawable.rectangle_button_bg);
					favoriteButton.setLayoutParams(lllp);
					favoriteButton.setOnClickListener(new View.OnClickListener(){
		
						@Override
						public void onClick(View view) {
							// The click looks up the first myFavorite action again rather than
							// holding a map, so it uses whatever list actions holds at click time.
							if(actions != null){
								for(int i = 0; i < actions.size();i++){
									HashMap<String,Object> aMap = actions.get(i);
									if(aMap.get("type").equals("myFavorite")){
										toggleFavorite(aMap);
										break;
									}
								}
							}
						}});
					linearlayout.addView(favoriteButton);
				}				
			}
		}catch(Exception e){
			AppConfig.logDebug("drawCategoryTabs ex:"+e.getLocalizedMessage());
		}
	}
	
	ImageButton favoriteButton;
    @SuppressWarnings("deprecation")
    private void toggleFavorite(HashMap<String,Object> aMap){
    	boolean isAdded = false;
    	
	    String actionName = null;
	    if(actions != null){
	    	for(int i=0;i<actions.size();i++){
	    		HashMap<String,Object> t1Map = actions.get(i);
	    		if(t1Map.get("type").equals("myFavorite")){
	    			actionName = t1Map.get("ActionName").toString();
	    			break;
	    		}
	    	}
	    }
		// Without a NodeType nothing is read or saved, and the icon stays as it is.
		if(aMap !=null && aMap.containsKey("NodeType")){
			String nodeType = (String)aMap.get("NodeType");
			SharedPreferences storage = context.getSharedPreferences("MyFavorites", Context.MODE_PRIVATE);
		    String favoritesString = storage.getString(nodeType, null);
		    JSONObject favorites = null;
		    // A missing or unparsable stored string starts a fresh object, so a corrupt list is
		    // replaced on the next save.
		    if(favoritesString == null){
		    	favorites = new JSONObject();
		    }else{
		    	try{
		    		favorites = new JSONObject(favoritesString);
		    	}catch(Exception e){
		    		favorites = new JSONObject();
		    	}
		    }
		    
		    if(favorites.has(targetId)){//remove
		    	favorites.remove(targetId);
		    	if(actionName != null){
		    		TitleUpdater.trackEvent("CP_Action_" + actionName + "(取消收藏)",trackParams);
		    	}
		    }else{//add
		    	JSONObject jo = new JSONObject();
		    	//先把這個鍵和對應的值都放到json中
		    	for(Map.Entry<String, Object> entry : aMap.entrySet()){
		    		String key = entry.getKey().toString();
		    		String value = (String)entry.getValue();
		    		try{
		    			jo.put(key, value);
		    		}catch(Exception e){}		    		
		    	}
		    	//補上targetType和targetId
		    	try{
		    		jo.put("targetType", targetType);
		    		jo.put("targetId", targetId);
		    		//也把原本的arguments放上去
			    	Bundle arg = this.getArguments();
					Set<String> ks = arg.keySet();
					for(String key : ks){
						jo.put(key, arg.getString(key));
					}
		    	}catch(Exception e){}
		    	//放入收藏中
		    	try {
					favorites.put(targetId, jo);
					// Set only after the entry is stored, so a failed put leaves the "not added"
					// icon.
					isAdded = true;
					if(actionName != null){
			    		TitleUpdater.trackEvent("CP_Action_" + actionName,trackParams);
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    try{
				// commit writes synchronously, so the new state is stored before the icon changes.
				SharedPreferences.Editor editor = storage.edit();
				editor.putString(nodeType, favorites.toString());
				editor.commit();
				if(favoriteButton != null){
					favoriteButton.setImageDrawable(context.getResources().getDrawable(isAdded ? R.drawable.btn_favorite_added : R.drawable.btn_favorite ));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }
    
    
    
    /**
     * Declared as the base AsyncTask type; onCreate assigns it, and onCreateView replaces it when
     * onPause has cancelled it.
     */
    AsyncTask<Void,Integer,Void> loadTask;
    /**
     * Shows the progress bar, downloads and parses off the UI thread, and then builds the page,
     * tab bar and menu from the result.
     */
    public final class LoadTask extends AsyncTask<Void,Integer,Void>
	{
		//this task dosen't report progress.
		//doInBackground的呼叫時刻是在執行LoadTask時。
		@Override
		protected Void doInBackground(Void... params)
		{
			AppConfig.logDebug("doInBackground");
			int timeSlot = 100;
			
			//離線模式不下載，直接讀取既有檔案
			if(updateMode != null && updateMode.equals("offline")){
			
				
			}else if(updateMode != null && updateMode.equals("online")){
				// Online mode parses even after a failed download, which makes parseCpXml fall
				// back to the older cp.xml or the bundled asset.
				if(AppConfig.isExternalStorageMounted() == true && AppConfig.isNetworkAvailable(context)){
					//下傳資料
					downloadCpXml();
					//解析資料
					parseCpXml();	
				}

  			}else if(updateMode == null || (updateMode != null && (updateMode.equals("updatable") || updateMode.length() == 0))){

				if(AppConfig.isExternalStorageMounted() == true && AppConfig.isNetworkAvailable(context)){
					//下傳資料
					downloadCpXml();
					//解析資料
					AppConfig.logDebug(""+downloadOk);
					if(downloadOk){
						parseCpXml();	
					}
				}
				
			} 
			try{
				Thread.sleep(timeSlot);
			}catch(InterruptedException ex){
				AppConfig.logDebug(ex.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onCancelled()
		{
			AppConfig.logDebug("onCancelled");
			super.onCancelled();
		}
		//在doInBackground的呼叫時間點前，會呼叫此method
		//onPreExecute用來選毗連一些對話框，狀態列等。
		@Override
		protected void onPreExecute()
		{
			AppConfig.logDebug("onPreExecute");
			// rootView must already be inflated; the task is only started from onCreateView after
			// inflation, so it is.
			progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		//在doInBackground執行後被呼叫，以便更新UI上的一些項目。
		@Override
		protected void onPostExecute(Void result)
		{
			AppConfig.logDebug("onPostExecute");
			progressBar.setVisibility(View.GONE);
			// setupWebView runs before drawCategoryTabs because it resets selectedTab to 0, which
			// the tab bar needs for its highlight.
			setupWebView();
			drawCategoryTabs();
			MainTabActivity.setTitleText(title);
			super.onPostExecute(result);
			//讀取Action元件的內容
			actions = cpData.actions;
			// The first action that is not myFavorite clears the menu, removing the share items
			// and the placeholder. Each such action then gets id 5000 + i. With [myFavorite, url
			// A, addToCalendar B], the menu becomes 5001 "A" and 5002 "B", and an all-favorite
			// list leaves the menu untouched.
			if(actions != null){
				int counter = 0;
				for(int i=0;i<actions.size();i++){
					HashMap<String,Object> aMap = actions.get(i);
					if(aMap.get("type").equals("myFavorite")){
						continue;
					}
					if(counter == 0){
						menu.clear();
					}
					if(aMap.get("type").equals("addToCalendar")){
						menu.add(0, (i + 5000), 0, (String)aMap.get("ActionName")).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					}else{
						menu.add(0, (i + 5000), 0, (String)aMap.get("ActionName"));
					}
					counter++;
				}
			}				
		}
	}
    
    
	/**
	 * Reads the whole response into memory in 1 KB chunks; any network failure is thrown to the
	 * caller.
	 */
	private byte[] downloadBytes(String url) throws Exception
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		SecureHttpClient client = new SecureHttpClient();
		InputStream input = client.openStream(getActivity(), url);
		byte	data[] = new byte[1024];
		int count;
		while ((count = input.read(data)) != -1)
		{
			output.write(data, 0, count);
		}
		return output.toByteArray();
	}
	
	/**
	 * Builds the request from websiteCp, the encoded targetId and an optional language. It
	 * downloads before touching any file, so a failed download keeps the old cp.xml. mkdir makes
	 * one level at a time, so the assets folder has to exist already. Any exception clears
	 * downloadOk.
	 */
	private void downloadCpXml()
	{
		String urlPath = AppConfig.websiteCp + targetId;
		//read national version
		if(AppConfig.currentLanguage != null){
			urlPath = urlPath + "&xlan=" + AppConfig.currentLanguage;
		}
		try
		{
			byte[] xmlBytes = downloadBytes(urlPath);
			String sdcarePath = Environment.getExternalStorageDirectory()
								.toString()
								+ "/"
								+ AppConfig.assetsFolder
								+ "/cp";
			File cpFolder = new File(sdcarePath);
			AppConfig.logDebug("" + cpFolder.exists());
			if(cpFolder.exists() == false)
			{
			  cpFolder.mkdir();
			}
			AppConfig.logDebug("" + cpFolder.listFiles().length);
			
			sdcarePath = Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppConfig.assetsFolder
					+ "/cp/"
					+ targetId.replace(".", "_2E");
			cpFolder = new File(sdcarePath);
			AppConfig.logDebug("" + cpFolder.exists());
			if(cpFolder.exists() == false)
			{
			  cpFolder.mkdir();
			}	
			sdcarePath = Environment.getExternalStorageDirectory()
					.toString()
					+ "/"
					+ AppConfig.assetsFolder
					+ "/cp/"
					+ targetId.replace(".", "_2E") + "/cp.xml";
			AppConfig.logDebug("cp.xml path = " + sdcarePath);
			File oldXmlFile = new File(sdcarePath);
			if(oldXmlFile.exists() == true)
			{
				oldXmlFile.delete();
			}
			File xmlFile = new File(sdcarePath);				
			FileOutputStream file = new FileOutputStream(xmlFile);
			file.write(xmlBytes);
			file.close();
		}
		catch (FileNotFoundException e) {
			downloadOk = false;
		}
		catch (IOException e)
		{
			downloadOk = false;
		}
		catch (Exception e)
		{
			downloadOk = false;
		}
	}

	/**
	 * Parses the downloaded cp.xml when it is a non-empty file, and otherwise the bundled asset at
	 * the same relative path. The path uses targetType as its first folder, which matches
	 * downloadCpXml's folder only when targetType is "cp". Any exception ends the method silently
	 * and leaves cpData as far as it got.
	 */
	private void parseCpXml(){
		AppConfig.logDebug("cp:"+targetType+"/" + targetId + "/cp.xml");
		try{
			String xmlPath = targetType + "/"
					+ targetId.replace(".", "_2E") + "/cp.xml";
			String sdcardXMLPath = Environment.getExternalStorageDirectory()
							+ "/"
							+ AppConfig.assetsFolder
							+ "/"
							+ xmlPath;
			
			File cpXML = new File(sdcardXMLPath);
			AppConfig.logDebug("sdcardXMLPath = " + sdcardXMLPath);
			InputStream inputXml;
			if(cpXML.isFile() == true && cpXML.length() > 0){
				inputXml = new FileInputStream(sdcardXMLPath);
			}else{
				AssetManager assets = getActivity().getAssets();
				inputXml = assets.open(AppConfig.assetsFolder+"/"+xmlPath);			
			}
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The SAX handler is cpData itself, so parsing fills its fields directly; external
			// entities are switched off.
			spf.setNamespaceAware(true);
			//不解析外部實體
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			InputSource mInputSource = new InputSource(inputXml);
			mInputSource.setEncoding("UTF-8");
	        sp.parse(mInputSource, cpData);
	        
	        //若沒有unitName，則cp.xml不會蓋掉已有的title
	        if(cpData.unitName != null && cpData.unitName.length() > 0){
	        	title = cpData.unitName;        	
	        }

    		StringBuffer text = new StringBuffer();
            
			StringBuilder sb = new StringBuilder();
			sb.append("<script>");                     
			sb.append("var serviceRoot = '"+ serviceRoot+"';");
			
			
			sb.append("window.onload = function(){");
			sb.append("\tvar imageTags = document.getElementsByTagName('img');");
			sb.append("\tfor(var i = 0; i < imageTags.length; i++){");
			sb.append("\t\tvar imgTag = imageTags[i];");
			sb.append("\t\tvar src = imgTag.getAttribute('src');");
			sb.append("\t\tsrc=src.trim();");

			if(serviceRoot.length() > 0){
				sb.append("\t\tif(src.indexOf('http') != 0){");
				sb.append("\t\t\tsrc = serviceRoot + src;");
				sb.append("\t\t\timgTag.setAttribute('src', src);");
				sb.append("\t\t}");
			}
			sb.append("\t\timgTag.removeAttribute('width');imgTag.removeAttribute('height');imgTag.style.maxWidth = '98%';");
			sb.append("\t}");
			sb.append("\tvar linkTags = document.getElementsByTagName('a');");
			sb.append("\tfor(var i = 0; i < linkTags.length; i++){");
			sb.append("\t\tvar linkTag = linkTags[i];");
			sb.append("\t\tvar href = linkTag.getAttribute('href');");
			sb.append("\t\thref=href.trim();");
			sb.append("\t\tif((href.indexOf('http') != 0) && (href.indexOf('tel') != 0)){");
			sb.append("\t\t\thref = serviceRoot + href;");
			sb.append("\t\t\tlinkTag.setAttribute('href', href);");
			sb.append("\t\t}");
			sb.append("\t}");
			sb.append("};");
			sb.append("</script>");
				
			// Tabbed pages get one tab_i.html per tab, and i must match the selectedTab numbering
			// used when the files are read. Pages without tabs get index.html from fields,
			// fieldTypes and contentItems.
			tabs = cpData.tabs;
			AppConfig.logDebug("tabs = " + tabs);
			
			if(tabs != null){
				for(int i = 0 ; i < tabs.size() ;i++ ){
					Tab tab = tabs.get(i);
					String filePath =Environment.getExternalStorageDirectory().toString() + "/"
							+ AppConfig.assetsFolder + "/cp/"
							+ targetId.replace(".", "_2E") + "/tab_"+ i +".html";
					
		            try  
		            {  
		                BufferedWriter output = new BufferedWriter(new FileWriter(filePath));
		                String finalHtml = buildHtml(tab.items, null, null);
		                finalHtml.replace("{$$version$$}", AppConfig.appVersion);
		                
		                output.write(finalHtml);  
		                output.close();
		            }  
		            catch ( IOException e )  
		            {  
		                AppConfig.logDebug(e.getMessage());  
		                
		            }  

				}
				
			}else{
	            ArrayList<Map<String,String>> fieldsData = cpData.fields;
	            ArrayList<String> fieldTypes = cpData.fieldTypes;
	            ArrayList<ContentItem> contentItems = cpData.contentItems;

				String filePath =Environment.getExternalStorageDirectory().toString() + "/"
						+ AppConfig.assetsFolder + "/cp/"
						+ targetId.replace(".", "_2E") + "/index.html";
				
	            try  
	    		{    
	                BufferedWriter output = new BufferedWriter(new FileWriter(filePath));
	                String finalHtml = buildHtml(contentItems, fieldsData, fieldTypes);
	                finalHtml.replace("{$$version$$}", AppConfig.appVersion);	                
	                output.write(finalHtml);
	                output.close();
	            }  
	            catch ( IOException e )
	            {  
	                AppConfig.logDebug(e.getMessage());  
	                // Only a failure writing index.html clears htmlReady; failures writing tab
	                // files are just logged.
	                htmlReady = false;
	            }
	          }
			}catch(Exception e){
            }
	}
}
