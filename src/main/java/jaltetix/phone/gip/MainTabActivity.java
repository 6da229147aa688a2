/*
 * Shows the app's main screen as a row of scrollable tabs, one fragment per tab, under a toolbar
 * or a custom title bar. onCreate sets up the TabHost with a TabManager that puts fragments into
 * realtabcontent, adds an optional home tab, and calls buildTabs to turn each element child of
 * every "Menu" element in the loaded configuration into a tab whose fragment class comes from its
 * type attributes. The intent's "id" extra picks the starting tab and its "position" extra sets
 * the first scroll offset. Static fields such as activity, tabHost, tabViews and menuDocument let
 * other classes call helpers like updateTabBadge or selectHomeTab, which read what onCreate has
 * set. Back handling pops the fragment back stack, and push intents with target type "cp" open a
 * target fragment.
 */
package jaltetix.phone.gip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import jaltetix.phone.branch.BranchSearchFragment;
import jaltetix.phone.content.GroupFragment;
import jaltetix.phone.content.DateListFragment;
import jaltetix.phone.content.LinkListFragment;
import jaltetix.phone.content.MenuListFragment;
import jaltetix.phone.content.PagerFragment;
import jaltetix.phone.content.PlainListFragment;
import jaltetix.phone.content.TabHostFragment;
import jaltetix.phone.targettype.TwoLevelsFragment;
import jaltetix.phone.targettype.TargetTypeFragment;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.RssFeedFragment;
import jaltetix.phone.targettype.WebFragment;
import jaltetix.phone.targettype.bus.CityBusFragment;
import jaltetix.phone.targettype.bus.BusStopFragment;
import jaltetix.phone.targettype.bus.TargetListFragment;
import jaltetix.phone.targettype.fragments.AccountManagerFragment;
import jaltetix.phone.targettype.fragments.BorrowFragment;
import jaltetix.phone.targettype.fragments.LibraryBookQueryFragment;
import jaltetix.phone.targettype.fragments.LoginFragment;
import jaltetix.phone.targettype.fragments.LoginFragment2;
import jaltetix.phone.targettype.fragments.LoginFragment3;
import jaltetix.phone.targettype.fragments.NodeListFragment;
import jaltetix.phone.targettype.fragments.QrcodeOptionFragment;
import jaltetix.phone.targettype.fragments.ResourceTypeFragment;
import jaltetix.phone.targettype.fragments.TabListFragment;
import jaltetix.phone.targettype.fragments.TargetTypeListFragment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainTabActivity extends AppCompatActivity{
	/**
	 * Maps each tab's index to its indicator view; filled at the end of buildTabs and read by the
	 * tab click handler and updateTabBadge. It is static and replaced with a new map on each
	 * onCreate.
	 */
	private static Map<Integer, View> tabViews;
	/**
	 * The intent's "position" extra plus one, used only to compute the first scroll offset of the
	 * tab bar.
	 */
	private static int currentPosition;
	/**
	 * tabMinWidth is the screen width divided by AppConfig.tabCount when at least that many tabs
	 * exist, and stays 0 otherwise; scrollOverflow is the total tab width minus the screen width,
	 * so it is negative when the tabs fit.
	 */
	private int tabMinWidth, scrollOverflow, tabIndex;
	private RelativeLayout rootLayout;
	private TabWidget tabWidget;
	private static TextView titleView;
	private static LinearLayout titleBg;
	private static Button prePageButton, backHomeButton; //客製化部分才有該物件
	private static ImageButton backImgHomeButton;
	/**
	 * The most recently created instance, used by the static helpers and by listeners that need a
	 * fragment manager.
	 */
	public static FragmentActivity activity;
    private static MenuConfig navConfig;
	public static TabHost tabHost;
    private TabManager tabManager;
	private ConfigLoader menuLoader;
    /**
     * Attributes of the menu entry being read in buildTabs; they are overwritten for each entry,
     * so afterwards they hold the last entry's values.
     */
    private String tabKind = null, tabTargetType, tabAction, tabMethod, tabModule, tabSubModule, tabThemeBackground;
	public static boolean setupDone = false;
	private Context context;
	/**
	 * Views inflated by the latest applyTabStyle call; each call replaces them, so customTabView
	 * must be passed to setIndicator before the next call.
	 */
	private View customTabView;
	private ImageView tabIconView, tabSelectedIconView;
	private TextView tabTextView;
	private StateListDrawable tabBgDrawable;
	private LinearLayout tabBgLayout;
	Drawable navIcon;
	public static Toolbar toolbar;
	public static ProgressBar progressBar;
	/**
	 * Volatile because the background thread started in onNewIntent polls it while the UI thread
	 * sets it in onResume and onPause.
	 */
	private volatile boolean resumed;
	public static int rootWidth, rootHeight;
	/**
	 * Index of the tab that shows the badge, parsed from the tab_notify_location string on every
	 * updateTabBadge call.
	 */
	public static int notifyTabIndex = 0;
	private static RelativeLayout tabBarContainer;
	/**
	 * Root element of the menu configuration, kept so updateTabBadge can look up the "Metadata"
	 * element later.
	 */
	private static Element menuDocument;

	/**
	 * The order matters here: the window feature is requested before any content is set, the home
	 * tab is added before buildTabs so it takes index 0, and setupTabScroller runs after all tabs
	 * exist because it sizes them from the tab count. The launching intent must carry extras,
	 * since "id" and "position" are read from them without a null check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        context = this;
        activity = this;
		tabViews = new HashMap<Integer, View>();
        AppConfig.logDebug(activity + ".");
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        AppConfig.logDebug("onCreate");

		// Screen size in pixels is stored in AppConfig for other classes to use.
		final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppConfig.screenHeight = metrics.heightPixels;
        AppConfig.screenWidth = metrics.widthPixels;

		// This second metrics read is used only to log the density.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int densityDpi = dm.densityDpi;
		AppConfig.logDebug(String.valueOf(densityDpi));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);

		rootLayout = (RelativeLayout) findViewById(R.id.rlt_main_tab);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar becomes the action bar with the up arrow off; the app icon set as the
		// navigation icon calls goBack instead.
		getDelegate().setSupportActionBar(toolbar); //setting the toolbar is the actionbar
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		navIcon = AppConfig.getScaledAppIcon(this);
		toolbar.setNavigationIcon(navIcon);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		progressBar = (ProgressBar)findViewById(R.id.toolbar_progress_bar);
		MainTabActivity.setupDone = true;
		final TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Sets the static field; the listeners below capture the local final copy.
		this.tabHost = tabHost;
		tabHost.setup();
		// realtabcontent is the container that holds each tab's fragment; goBack looks up the
		// current fragment in the same container.
		tabManager = new TabManager(this, tabHost, R.id.realtabcontent);
		tabWidget = tabHost.getTabWidget();

        navConfig = MenuConfig.getInstance();
        // The home tab is added unless useFirstLevelMenu prints as "false"; when present it is tab
        // 0 with tag "index", so configured tabs start at index 1.
        if(!navConfig.useFirstLevelMenu.toString().equals("false")) {
            AppConfig.logDebug("addHomeTab");
            final String homeTabName = (String) getResources().getText(R.string.index);
            applyTabStyle(AppConfig.defaultTabImagePath, AppConfig.defaultTabImagePath, homeTabName, "images/topbar_bg.png");
            tabManager.addTab(tabHost.newTabSpec("index").setIndicator(customTabView), IndexFragment.class, null);
        }
        buildTabs();
       
        Bundle bundle = this.getIntent().getExtras();
        String key = bundle.getString("id");
        // The "id" extra is matched against the tags, which buildTabs takes from each element's
        // "id" attribute.
        tabHost.setCurrentTabByTag(key);

        // When custom selected images are used, the starting tab shows its selected icon instead
        // of the plain one.
        View tabHostView = tabHost.getCurrentTabView();
        ImageView tab_icon = (ImageView) tabHostView.findViewById(R.id.tab_icon);
        ImageView tab_selected_icon = (ImageView) tabHostView.findViewById(R.id.tab_selected_icon);
        if(AppConfig.useCustomTabSelectedImage){
            tab_selected_icon.setVisibility(View.VISIBLE);
            tab_icon.setVisibility(View.GONE);
        }

        setupTabScroller();

		//導覽列
		if(AppConfig.customNavigationBar.equals("true")){
			getDelegate().getSupportActionBar().hide();

			titleView = (TextView) findViewById(R.id.title);    
			titleBg = (LinearLayout) findViewById(R.id.title_bg);
			
			prePageButton =(Button) findViewById(R.id.pre_page);
		    backHomeButton =(Button) findViewById(R.id.back_home);
		    // back_img_home exists only in some layouts; when it does, it receives the home
		    // handler and backHomeButton keeps no click listener.
		    if(findViewById(R.id.back_img_home) != null){
		    	backImgHomeButton =(ImageButton) findViewById(R.id.back_img_home);
			}
		    
		    //抓背景色
		    try{
		    	// A second colour gives a two-colour gradient; otherwise one base colour is
		    	// shaded. A NullPointerException, such as from a null colour string reaching
		    	// Color.parseColor, is caught so the bar keeps its layout background.
		    	if(navConfig.backgroundColorEnd != null){
		    		titleBg.setBackgroundDrawable(makeTwoColorGradient(navConfig.backgroundColor, navConfig.backgroundColorEnd,0, 0));
		    	}else{
		    		titleBg.setBackgroundDrawable(makeGradientBackground(navConfig.backgroundColor, true, 0, 0));
		    	}
		    } catch (NullPointerException e) {
		    	AppConfig.logDebug("NullPointerException");
		    }
		    
		  //箭頭處理  
		    if(AppConfig.customNavigationBar.equals("true")){
			    // Pops one fragment, or finishes the activity when the back stack is empty.
			    prePageButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
							activity.getSupportFragmentManager().popBackStack();
						} else {
							activity.finish();
						}
					} 	    
			    	
			    });
		    }
		    
		    //回首頁處理
		    if(AppConfig.customNavigationBar.equals("true")){
		    	if(backImgHomeButton != null){
			    	backImgHomeButton.setOnClickListener(new View.OnClickListener(){
			    		
				    	@Override
				    	public void onClick(View v) {
				            // Switches to the first tab, marks it selected, and pops only the top
				            // back-stack entry.
				            tabHost.setCurrentTab(0);

				            View tabView = tabHost.getCurrentTabView();

				            ImageView tab_selected_bg = (ImageView) tabView.findViewById(R.id.selected_bg);
				            tab_selected_bg.setVisibility(View.VISIBLE);
				            ImageView tab_icon = (ImageView) tabView.findViewById(R.id.tab_icon);
				            ImageView tab_selected_icon = (ImageView) tabView.findViewById(R.id.tab_selected_icon);
				            if(AppConfig.useCustomTabSelectedImage){
				                tab_selected_icon.setVisibility(View.VISIBLE);
				                tab_icon.setVisibility(View.GONE);
				            }

				            activity.getSupportFragmentManager().popBackStack();
				    	}   
			    	});
			    } else {
			    	backHomeButton.setOnClickListener(new View.OnClickListener(){
			    		
				    	@Override
				    	public void onClick(View v) {
				            tabHost.setCurrentTab(0);

				            View tabView = tabHost.getCurrentTabView();

				            ImageView tab_selected_bg = (ImageView) tabView.findViewById(R.id.selected_bg);
				            tab_selected_bg.setVisibility(View.VISIBLE);
				            ImageView tab_icon = (ImageView) tabView.findViewById(R.id.tab_icon);
				            ImageView tab_selected_icon = (ImageView) tabView.findViewById(R.id.tab_selected_icon);
				            if(AppConfig.useCustomTabSelectedImage){
				                tab_selected_icon.setVisibility(View.VISIBLE);
				                tab_icon.setVisibility(View.GONE);
				            }

				            activity.getSupportFragmentManager().popBackStack();
				    	}
			    	
			    	});
			    }
			    // Without the first-level menu there is no home tab, so the home button is hidden;
			    // INVISIBLE keeps its space in the layout.
			    if(MenuConfig.getInstance().useFirstLevelMenu.toString().equals("false")){
		    		backHomeButton.setVisibility(View.INVISIBLE);
		    	}
		    }
		    
			//後退鍵處理
			GradientDrawable preBGDrawableFocus;
			GradientDrawable preBGDrawableNormal;
			
			// Buttons use the bar's gradient with radius 10 and stroke 2; the pressed and selected
			// state uses the reversed colours.
			if(navConfig.backgroundColorEnd == null ){
				preBGDrawableFocus = makeGradientBackground(navConfig.backgroundColor,true, 10, 2);
				preBGDrawableNormal = makeGradientBackground(navConfig.backgroundColor,false, 10, 2);
			} else {
				preBGDrawableFocus = makeTwoColorGradient(navConfig.backgroundColor, navConfig.backgroundColorEnd,10, 2);
				preBGDrawableNormal = makeTwoColorGradient(navConfig.backgroundColorEnd, navConfig.backgroundColor,10, 2);
			}
			
			prePageButton.setBackgroundDrawable(makeStateDrawable(preBGDrawableFocus,preBGDrawableNormal));
			backHomeButton.setBackgroundDrawable(makeStateDrawable(preBGDrawableFocus,preBGDrawableNormal));
		}
		else {
			// Without the custom bar, the layout's navigation bar is removed and the action bar is
			// coloured instead.
			View navigationBar = findViewById(R.id.navigation_bar);
			navigationBar.setVisibility(View.GONE);

            // The colour resource is used when actionbar_use_custom_color is set. Otherwise
            // backgroundImage is loaded, and nothing is passed on if it is empty or fails to load.
            if(getResources().getBoolean(R.bool.actionbar_use_custom_color)){

				Drawable actionbarColor;
				// From API 21 ContextCompat loads the colour drawable; older versions use the
				// Resources call.
				if (Build.VERSION.SDK_INT >= 21) {
					actionbarColor = ContextCompat.getDrawable(this, R.color.custom_navigation_bar_color);
				}else{
					actionbarColor = getResources().getDrawable(R.color.custom_navigation_bar_color);
				}
				getDelegate().getSupportActionBar().setBackgroundDrawable(actionbarColor);
            } else if(navConfig.backgroundImage != null && navConfig.backgroundImage.length() > 0){
				Drawable drawable = AppConfig.loadDrawable(this, navConfig.backgroundImage);
				if(drawable != null) {
					getDelegate().getSupportActionBar().setBackgroundDrawable(drawable);
				}
			}
		}    
	    
	    Intent intent = getIntent();
	    String action = intent.getAction();
	    // A push launch opens the target only when the action is "notification" and TARGET_TYPE is
	    // "cp" in any case; the bundle matches the one built by openCpTarget.
	    if (action != null && action.equalsIgnoreCase("notification")
	    		&& getIntent().getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp")) { //by push
	    	String targetId = getIntent().getStringExtra("TARGET_ID");
	    	String msg = getIntent().getStringExtra("MESSAGE");

	    	Bundle targetFragmentBundle = new Bundle();
	    	targetFragmentBundle.putString(AppConfig.targetTypeKey, "cp");
	    	targetFragmentBundle.putString(AppConfig.targetIdKey, targetId);
	    	targetFragmentBundle.putString(AppConfig.textKey, msg);
	    	AppConfig.openTargetFragment(this, targetFragmentBundle);
	    }

        // The root size is read 200 ms later, after layout. Until then rootWidth and rootHeight keep
        // 0, or values from an earlier instance, since they are static.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootWidth = rootLayout.getWidth();
                rootHeight = rootLayout.getHeight();
            }
        }, 200L);
	}

	/**
	 * Marks the activity as resumed so a waiting push thread from onNewIntent can continue.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		this.resumed = false;
	}
	
    /**
     * Calls no super method, so nothing is put into outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * The home item goes through goBack, and the result of the default handling is still returned.
	 */
	@Override  
    public boolean onOptionsItemSelected(MenuItem item){
		AppConfig.logDebug("onOptionsItemSelected");
		AppConfig.logDebug(item.getItemId()+"");
		if(item.getItemId() == android.R.id.home){
			goBack();
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Clears the subtitle first. When the fragment in realtabcontent is a LoginFragment, it goes
	 * to the home tab instead of popping. Otherwise it pops one entry, or at the root asks or
	 * finishes according to app_exit_check.
	 */
	final void goBack(){
		AppConfig.logDebug(getSupportFragmentManager().getBackStackEntryCount() + ".");
		
		if(getDelegate().getSupportActionBar() != null){
			getDelegate().getSupportActionBar().setSubtitle(null);
		}

		boolean isMember = getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof LoginFragment;
		
		if(isMember) {
			selectHomeTab();
			
		}  else if(getSupportFragmentManager().getBackStackEntryCount()>0) {
			// popBackStack is asynchronous, so the count read just after still includes the popped
			// entry; a count of 1 means the stack will be empty, and the navigation icon is
			// removed then.
			getSupportFragmentManager().popBackStack();
			
			if(getSupportFragmentManager().getBackStackEntryCount()==1) {
				toolbar.setNavigationIcon(null);
			}
		} else {
			if(getString(R.string.app_exit_check).equals("true")){
				showExitDialog();
			} else {
				finish();
			}
		}
	}

	/**
	 * Reads the menu configuration and adds one tab per element child of every "Menu" element, in
	 * document order. For each element it builds an argument Bundle from its attributes and child
	 * elements, chooses a fragment class, styles the tab indicator through applyTabStyle and adds
	 * the tab with the element's "id" as its tag. It then records all indicator views in tabViews,
	 * attaches the click handlers and shows tab 0 as selected.
	 */
	private void buildTabs(){
	    menuLoader = ConfigLoader.getInstance();
	    menuDocument = menuLoader.getRootElement(getApplicationContext());

	    NodeList nodes = menuDocument.getElementsByTagName("Menu");
	    for (int i = 0; i < nodes.getLength(); i++) {
	        Node menu = nodes.item(i);
	        NodeList menuEntries = menu.getChildNodes();
	        for (int j = 0; j < menuEntries.getLength(); j++) {
	        	Node node = menuEntries.item(j);
	        	if(node.getNodeType() == Element.ELEMENT_NODE) {
	                Element ele = (Element) menuEntries.item(j);
	                Bundle args = new Bundle();
	                // DOM getAttribute returns an empty string for a missing attribute, so these
	                // values are never null and tabKind.length() > 0 tests whether a menu type is
	                // present.
	                tabKind = ele.getAttribute(AppConfig.menuTypeKey);
	                tabTargetType = ele.getAttribute(AppConfig.targetTypeKey);
	                tabAction = ele.getAttribute(AppConfig.actionKey);
	                tabMethod = ele.getAttribute(AppConfig.methodKey);
	                tabModule = ele.getAttribute(AppConfig.moduleKey);
	                String targetId = ele.getAttribute(AppConfig.targetIdKey);
	                tabSubModule = ele.getAttribute(AppConfig.targetModuleKey);
	                tabThemeBackground = ele.getAttribute(AppConfig.themeBackgroundKey);
	                String text = ele.getAttribute(AppConfig.textKey);
	                ele.setAttribute(AppConfig.textKey, text);

                    String controllerName = ele.getAttribute("controller");

	                // args is replaced by the Bundle that readElementAttributes returns; the child
	                // elements below add further keys, and a later child with the same tag
	                // overwrites earlier values.
	                args = AppConfig.readElementAttributes(args, ele);

	                NodeList subNodes = menuEntries.item(j).getChildNodes();
	                for (int k = 0; k < subNodes.getLength(); k++) {
	                    if (subNodes.item(k).getNodeType() == Element.ELEMENT_NODE) {
	                        Element childEle = (Element) subNodes.item(k);
	                        if (childEle.getNodeName().equals(AppConfig.titleTag)) {
	                            args.putString(AppConfig.titleTag, childEle.getTextContent());
	                        } else if (childEle.getNodeName().equals(AppConfig.promotionTag)) {
	                            args.putString(AppConfig.countTag, childEle.getAttribute(AppConfig.countTag));
	                            args.putString(AppConfig.defaultKey, childEle.getAttribute(AppConfig.defaultKey));
	                            args.putString(AppConfig.androidPhoneKey, childEle.getAttribute(AppConfig.androidPhoneKey));
	                            args.putString(AppConfig.androidPadKey, childEle.getAttribute(AppConfig.androidPadKey));
	                        } else if (childEle.getNodeName().equals(AppConfig.templateTag)) {
	                            args.putString(AppConfig.templateDefaultKey, childEle.getAttribute(AppConfig.templateDefaultKey));
	                            args.putString(AppConfig.templateAndroidPhoneKey, childEle.getAttribute(AppConfig.templateAndroidPhoneKey));
	                            args.putString(AppConfig.templateAndroidPadKey, childEle.getAttribute(AppConfig.templateAndroidPadKey));
	                        } else if (childEle.getNodeName().equals(AppConfig.backgroundTag)) {
	                            args.putString(AppConfig.colorTag, childEle.getAttribute(AppConfig.colorTag));
	                            args.putString(AppConfig.imageTag, childEle.getAttribute(AppConfig.imageTag));
	                            args.putString(AppConfig.cellColorTag, childEle.getAttribute(AppConfig.cellColorTag));
	                            args.putString(AppConfig.backgroundCellImageTag, childEle.getAttribute(AppConfig.backgroundCellImageTag));
	                        }
	                    }
	                }

                    // IndexFragment is the fallback when no rule below matches. A menu type
                    // chooses among list, page, "segment" and "group" fragments; otherwise the
                    // target type decides.
                    Class<?> cls = IndexFragment.class;
	                if(tabKind.length() > 0) {
	                	//menu
	                	if(tabKind.equals(AppConfig.listType)) {
		                	// These target types are compared with exact case, unlike the
		                	// case-insensitive checks in the branch without a menu type.
		                	if(tabTargetType.equals("tmpl")) {
		                		cls = PlainListFragment.class;
		                    } else if(tabTargetType.equals("tpml2")) {
		                    	cls = DateListFragment.class;
		                    } else if(tabTargetType.equals("nqu")){
		                    	cls = LinkListFragment.class;
		                    } else {
		                    	cls = MenuListFragment.class;
		                    }
	                	} else if(tabKind.equals(AppConfig.pageType)) {
	                		cls = PagerFragment.class;
	                	} else if(tabKind.equals("segment")) {
	                		cls = TabHostFragment.class;
	                	} else if(tabKind.equals("group")){
	                		cls = GroupFragment.class;
	                	}
	                } else {
	                	// "lp" shows two levels only when displayTwoLevels is "true" in any case;
	                	// otherwise the targettype package's TargetTypeListFragment is used.
	                	if(tabTargetType.equalsIgnoreCase("lp")) {
	                		AppConfig.logDebug("targetType lp");
	                		final String displayTwoLevelsStr = ele.getAttribute(AppConfig.displayTwoLevelsKey);
	                		AppConfig.logDebug("displayTwoLevelsStr = " + displayTwoLevelsStr);
	                		if(displayTwoLevelsStr != null && displayTwoLevelsStr.equalsIgnoreCase("true")){
	                			cls = TwoLevelsFragment.class;
	                		}else{
	                			cls = jaltetix.phone.targettype.TargetTypeListFragment.class;
	                		}

	                	} else if(tabTargetType.equalsIgnoreCase("html")){
	                		cls = TargetTypeHtmlFragment.class;
	                	} else if(tabTargetType.equalsIgnoreCase("cp")){
							cls = TargetTypeFragment.class;
	                	} else if(tabTargetType.equalsIgnoreCase("url")){
							// For one particular assets folder a class loaded by name serves URL
							// tabs, with IndexFragment when loading returns null; all other
							// folders use WebFragment.
							if(AppConfig.assetsFolder.equals("hylib_kfsyscc")) {
								Class<?> tmpCls = AppConfig.loadClassByName("jaltetix.mobilegip.hylib_kfsyscc.CustomTargetTypeUrl");
								if(tmpCls != null){
									cls = tmpCls;
								} else {
									cls = IndexFragment.class;
								}
							} else {
								cls = WebFragment.class;
							}

	                	} else if(tabTargetType.equalsIgnoreCase("rss")){
	                		cls = RssFeedFragment.class;
	                	} else if(tabTargetType.equalsIgnoreCase("hylibLP")){
	                		// Fixed method and module are passed on; for example a target id "12"
	                		// gives tmpParams "&parameter=nodeID:12".
	                		cls = NodeListFragment.class;
	                		args.putString("method", "LP");
	                		args.putString("module", "GIPInfoModel");
	                		if(targetId != null){
                            	args.putString("tmpParams","&parameter=nodeID:"+targetId);
                        	}
	                	} else if(tabTargetType.equalsIgnoreCase("customized")){
	                		// The controller attribute names a string resource whose value is a
	                		// class name relative to packageName; getIdentifier returns 0 when no
	                		// such resource exists. On any failure the stack trace is printed and
	                		// the class stays IndexFragment.
	                		if(controllerName != null){
								int controllerRes = getResources().getIdentifier(controllerName, "string",AppConfig.packageName);
								if(controllerRes>0){
									try {
										cls = Class.forName(AppConfig.packageName+"."+getResources().getString(controllerRes));
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
	                	} else if(tabTargetType.equalsIgnoreCase("hylib")){
	                		// Known module and method pairs map to fixed fragments; any other
	                		// module falls to the fragments package's TargetTypeListFragment.
	                		if(tabModule.equals("BookQueryModule") && tabMethod.equals("")){
	                			cls = LibraryBookQueryFragment.class;
	                		} else if(tabModule.equals("LbsBranchModule") && tabMethod.equals("")){
	                			cls = BranchSearchFragment.class;
	                		} else if(tabModule.equals("BookSearchModel") && tabMethod.equals("ReaderRegistrationForm")){
	                			cls = LoginFragment2.class;
	                		} else if(tabModule.equals("BookSearchModel") && tabMethod.equals("NewBookQueryItems")){
	                			cls = TabListFragment.class;
	                		} else if(tabModule.equals("EResource")){
	                			cls = ResourceTypeFragment.class;
	                		}else if(tabModule.equals("BorrowCard")){
	                			cls = QrcodeOptionFragment.class;
	                		}else if(tabModule.equals("BorrowScanner")){
	                			cls = BorrowFragment.class;
	                		}else if(tabModule.equalsIgnoreCase("AccountsModule")){
		                		cls = AccountManagerFragment.class;
		                	} else {
		                		cls = TargetTypeListFragment.class;
		                	}
	                	} else if(tabTargetType.equals("nsc")){
			            	// Only LoginModule with an empty method is mapped; other "nsc" entries
			            	// keep IndexFragment.
			            	if(tabModule.equals("LoginModule") && tabMethod.equals("")){
	                			cls = LoginFragment3.class;
	                		}
	                    } else if(tabTargetType.equals("module") && tabSubModule.equals("KaohsiungBus")) {
	                    	if(tabSubModule.equals("KaohsiungBus")){
	                    		cls = CityBusFragment.class;
	                    	}
	                    } else if(tabTargetType.equalsIgnoreCase("module") && tabSubModule.equals("KaohsiungBusNearestStop")){//附近公車站牌
	                    	if(tabSubModule.equals("KaohsiungBusNearestStop")){
	                    		cls = BusStopFragment.class;
	                    	}
	                    } else if(tabTargetType.equalsIgnoreCase("module") && tabSubModule.equals("KaohsiungFoods")) {
	                    	cls = TargetListFragment.class;
	                    }
	                }
	                AppConfig.logDebug("data:" + args.getString(AppConfig.targetPathKey)+","+tabKind+","+tabTargetType+","+cls);
	                
	            	String icon = ele.getAttribute(AppConfig.iconKey);//圖示icon
                    String selectedIcon = ele.getAttribute(AppConfig.selectedIconKey);
	            	String tabTextStr = ele.getAttribute(AppConfig.textKey);
	   		     
	   		     	// applyTabStyle inflates a new indicator into customTabView, which is used at
	   		     	// once as this tab's indicator.
	   		     	applyTabStyle(icon, selectedIcon, tabTextStr, "images/topbar_bg.png");

	   		        tabManager.addTab(tabHost.newTabSpec(ele.getAttribute("id")).setIndicator(customTabView), cls, args);
	            }
	        }
	    }
	    
	    // The count includes the home tab when one was added.
	    final int childCount = tabHost.getTabWidget().getChildCount();
	    for(tabIndex = 0; tabIndex < childCount; tabIndex++){
			tabViews.put(tabIndex, tabWidget.getChildAt(tabIndex));
			// Setting this listener replaces the click listener that TabWidget puts on each tab
			// view, so the handler has to switch tabs itself. It hides the progress bar, selects
			// the clicked tab, clears its back stack and updates the selected visuals of every
			// tab.
			tabWidget.getChildAt(tabIndex).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setProgressVisible(false);
                    final int allSize = tabViews.size();
                    for (int i = 0; i < allSize; i++) {
                        ImageView tab_selected_bg = (ImageView) tabViews.get(i).findViewById(R.id.selected_bg);
                        ImageView tab_icon = (ImageView) tabViews.get(i).findViewById(R.id.tab_icon);
                        ImageView tab_selected_icon = (ImageView) tabViews.get(i).findViewById(R.id.tab_selected_icon);
                        if (tabViews.get(i) == view) {
                            // Clicking the tab at index 1 hides the badge, which sits on the tab
                            // named by tab_notify_location.
                            if (i == 1) {
                                updateTabBadge(0, false);
                            }

                            tabHost.setCurrentTab(i);
                            // Pops are asynchronous, so the count stays the same during the loop
                            // and one pop is queued per entry; for example 3 entries queue 3 pops.
                            for (int j = 0; j < activity.getSupportFragmentManager().getBackStackEntryCount(); j++) {
                                activity.getSupportFragmentManager().popBackStack();
                            }
                            if (AppConfig.useCustomTabSelectedBg) {
                                tab_selected_bg.setVisibility(View.VISIBLE);
                            }
                            if (AppConfig.useCustomTabSelectedImage) {
                                tab_selected_icon.setVisibility(View.VISIBLE);
                                tab_icon.setVisibility(View.GONE);
                            }
                        } else {
                            tab_selected_bg.setVisibility(View.GONE);
                            if (AppConfig.useCustomTabSelectedImage) {
                                tab_selected_icon.setVisibility(View.GONE);
                                tab_icon.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            ImageView tab_selected_bg = (ImageView) tabWidget.getChildAt(tabIndex).findViewById(R.id.selected_bg);
            ImageView tab_icon = (ImageView) tabWidget.getChildAt(tabIndex).findViewById(R.id.tab_icon);
            ImageView tab_selected_icon = (ImageView) tabWidget.getChildAt(tabIndex).findViewById(R.id.tab_selected_icon);
            // only the first tab keeps its selected background, and only when custom selected backgrounds are used
            if (tabIndex > 0 || !AppConfig.useCustomTabSelectedBg) {
                tab_selected_bg.setVisibility(View.GONE);
            }
            // Tab 0 starts with its selected icon and the other tabs with their plain icons.
            if (AppConfig.useCustomTabSelectedImage) {
                if (tabIndex == 0) {
                    tab_selected_icon.setVisibility(View.VISIBLE);
                    tab_icon.setVisibility(View.GONE);
                } else {
                    tab_selected_icon.setVisibility(View.GONE);
                    tab_icon.setVisibility(View.VISIBLE);
                }
            }
        }

	}
	
	/**
	 * Sizes the tabs to the screen, scrolls the bar to the tab from the intent and shows or hides
	 * the left and right arrows. AppConfig.tabCount must not be 0, since the screen width is
	 * divided by it.
	 */
	private void setupTabScroller() {
		final DisplayMetrics metrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int tabCount = AppConfig.tabCount;

        int childCount = tabWidget.getChildCount();
        // Example: a 1080 px screen, tabCount 5 and 7 tabs give each tab 216 px and scrollOverflow
        // 216*7-1080 = 432. With fewer tabs than tabCount, tabMinWidth stays 0 and scrollOverflow
        // is -1080.
        if(childCount>=tabCount){
            for (int i=0;i< childCount;i++){
                tabWidget.getChildTabViewAt(i).setMinimumWidth(screenWidth/tabCount);
                tabMinWidth = screenWidth/tabCount;
            }
        }
        scrollOverflow = tabMinWidth*childCount-screenWidth;

        tabBarContainer = (RelativeLayout) findViewById(R.id.tab_bar_container);
        final int tabWidth = screenWidth/tabCount;
        final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.scroller);
        final ImageView leftMore = (ImageView) findViewById(R.id.left_more);
        final ImageView rightMore = (ImageView) findViewById(R.id.right_more);

        // Posted so it runs after layout. A missing "position" reads as 0, so currentPosition is
        // at least 1; position 2 with 216 px tabs scrolls to 3*216-200 = 448, and
        // HorizontalScrollView clamps that to its range. The left arrow hides within one tab of
        // the start, and the right one within one tab of the end or when scrollOverflow is less
        // than one tab.
        scroller.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getIntent().getExtras();
                currentPosition = bundle.getInt("position");
                currentPosition = currentPosition +1;
                scroller.scrollTo(currentPosition*tabWidth-200,0);
                if(tabBarContainer.getVisibility() != View.GONE) {
                    leftMore.setVisibility(View.VISIBLE);
                    rightMore.setVisibility(View.VISIBLE);
                    if (scroller.getScrollX() < tabMinWidth) {
                        leftMore.setVisibility(View.GONE);
                    }
                    if (scroller.getScrollX() > scrollOverflow - tabMinWidth) {
                        rightMore.setVisibility(View.GONE);
                    }
                    if(scrollOverflow - tabMinWidth <0){
                        rightMore.setVisibility(View.GONE);
                    }
                } else {
                    leftMore.setVisibility(View.GONE);
                    rightMore.setVisibility(View.GONE);
                }

            }
        });

        // Updates the arrows on every touch event from the current scroll offset, using half-tab
        // margins, and returns false so the scroller still scrolls. With 216 px tabs and overflow
        // 432, scrollX 0 shows only the right arrow and scrollX 330, above 432-108 = 324, shows
        // only the left arrow.
        scroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(	(scroller.getScrollX() == 0 && scrollOverflow-tabMinWidth/2>=0) ||
					(scroller.getScrollX() > 0 && scroller.getScrollX()<tabMinWidth/2) ){
					rightMore.setVisibility(View.VISIBLE);
					leftMore.setVisibility(View.GONE);
					
				} else if ( (scrollOverflow-tabMinWidth/2>=0) && (scroller.getScrollX()>scrollOverflow-tabMinWidth/2) ){
					rightMore.setVisibility(View.GONE);
					leftMore.setVisibility(View.VISIBLE);
					
				} else if(scrollOverflow-tabMinWidth/2<0){
					leftMore.setVisibility(View.GONE);
					rightMore.setVisibility(View.GONE);
				} else {
					leftMore.setVisibility(View.VISIBLE);
					rightMore.setVisibility(View.VISIBLE);
				}

				return false; 
			} 
        	
        });
	}

    /**
     * Inflates a new custom_tab view and fills it with the text, icons and background; the caller
     * must use customTabView before calling again. The scroller background is set from bgPath on
     * every call.
     */
    private void applyTabStyle(String icName, String icNameSelected, String tabText, String bgPath) {
        AppConfig.logDebug("setCustomTabStyle");
        customTabView =  LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        tabBgLayout = (LinearLayout) customTabView.findViewById(R.id.tab_bg);
        tabIconView = (ImageView) customTabView.findViewById(R.id.tab_icon);
        tabSelectedIconView = (ImageView) customTabView.findViewById(R.id.tab_selected_icon);
        tabTextView = (TextView) customTabView.findViewById(R.id.tab_text);

        tabBgDrawable = AppConfig.createSelectorFromPath(this, bgPath, null);
        HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.scroller);
        scroller.setBackgroundDrawable(AppConfig.loadDrawable(this, bgPath));

        // With custom selected backgrounds this step is skipped. Otherwise tab_use_custom_color
        // wins, then the action bar colour, then the selector built from bgPath.
        if (AppConfig.useCustomTabSelectedBg == false) {
            boolean actionbarCustomColor = getResources().getBoolean(R.bool.actionbar_use_custom_color);

            if (getResources().getBoolean(R.bool.tab_use_custom_color) == true) {
                tabBgLayout.setBackgroundColor(getResources().getColor(R.color.custom_tab_color));
            } else {
                if(actionbarCustomColor == true){
            	    tabBgLayout.setBackgroundColor(getResources().getColor(R.color.custom_navigation_bar_color));
                } else {
                    tabBgLayout.setBackgroundDrawable(tabBgDrawable);
                }
            }
        }

        tabTextView.setText(tabText);

        Drawable iconDrawable = AppConfig.loadDrawable(this,icName);
        Drawable selectedIconDrawable = AppConfig.loadDrawable(this,icNameSelected);

        AppConfig.logDebug(icName);
        // An icon that fails to load leaves the image from the layout in place.
        if (iconDrawable != null) {
            tabIconView.setImageDrawable(iconDrawable);
        }

        if (selectedIconDrawable != null) {
            tabSelectedIconView.setImageDrawable(selectedIconDrawable);
        }
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppConfig.logDebug(String.valueOf(keyCode));
    	boolean isHandled = false;
		
    	// Back pops one fragment, or at the root asks or finishes
    	// according to app_exit_check, and is always reported as handled. Other keys get the
    	// default handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Unlike goBack, this does not check for a LoginFragment, clear the subtitle or change
    		// the navigation icon.
    		if(getSupportFragmentManager().getBackStackEntryCount()>0) {
				getSupportFragmentManager().popBackStack();

			} else {
				if(getString(R.string.app_exit_check).equals("true")){
		    		showExitDialog();
				} else {
					finish();
				}
			}
    		isHandled = true;
    	}
    	
    	if(isHandled == false) 
    	{
    		isHandled = super.onKeyDown(keyCode, event); 
    	}
    	
    	return isHandled;   
    }
    
    /**
     * Confirm finishes the activity and cancel only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否關閉App");
        builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) {
            	finish();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int id) { 
                dialog.dismiss(); 
            } 
        });
        builder.show();
    }

    /**
     * Needs onCreate to have built the tabs, since it reads activity, tabHost, tabViews and
     * menuDocument. tab_notify_location must parse as an integer, or Integer.parseInt throws. When
     * no tab has that index nothing changes; otherwise the badge shows count or is hidden.
     */
    public static void updateTabBadge(int count, boolean showBadge){
    	AppConfig.logDebug(""+tabHost.getCurrentTab());
    	notifyTabIndex = Integer.parseInt(activity.getResources().getString(R.string.tab_notify_location));
	    View tabView = tabViews.get(notifyTabIndex);
	    if(tabView != null) {
	    	TextView badgeView = (TextView) tabView.findViewById(R.id.count);
	    	// If any element child of the first "Metadata" element has a fixed organisation name
	    	// as its text, the badge is hidden and count is ignored.
	    	NodeList metadatas = menuDocument.getElementsByTagName("Metadata");
	    	if(metadatas.getLength()>0){
	    		NodeList childs = metadatas.item(0).getChildNodes();
	    		for(int i=0;i<childs.getLength();i++){
	    			Node n = childs.item(i);
	    			if(n.getNodeType() == Node.ELEMENT_NODE){
	    				if(n.getTextContent().equals("台北市立圖書館")){
	    					badgeView.setVisibility(View.GONE);
	    					return;
	    				}
	    			} 
	    		}
	    	}
	    	if(showBadge) {
	    		badgeView.setText(String.valueOf(count));
	    		badgeView.setVisibility(View.VISIBLE);
	    		// Packed ARGB colours: opaque white text on an opaque red rounded shape with a 2
	    		// px white border.
	    		badgeView.setTextColor(0xffffffff);
	    		GradientDrawable badgeShape = new GradientDrawable();
	    		badgeShape.setCornerRadius(15);

	    		badgeShape.setColor(0xffff0000);

	    		badgeShape.setStroke(2, Color.parseColor("#FFFFFF"));

	    		badgeView.setBackgroundDrawable(badgeShape);
	    	} else {
	    		badgeView.setVisibility(View.GONE);
	    	}
	    }
    }
	
	/**
	 * Vertical gradient from color1 at the top to color2 at the bottom, with a border in color2.
	 * Color.parseColor throws on text it cannot parse.
	 */
	private static GradientDrawable makeTwoColorGradient(String color1, String color2, int cornerRadius, int strokeWidth) {
	    int topColor = Color.parseColor(color1);
	    int bottomColor = Color.parseColor(color2);
		
	    final GradientDrawable grad = new GradientDrawable(
	    GradientDrawable.Orientation.TOP_BOTTOM,  
	    new int[] {
	        topColor,
	        bottomColor});

	    grad.setCornerRadius(cornerRadius);
	    grad.setStroke(strokeWidth, bottomColor);
	    return grad;
	}

	/**
	 * A null colour falls back to the default background colour. The fixed constant is added to
	 * and subtracted from the whole packed ARGB int, not each channel. Both cases run bottom to
	 * top; topTolow true puts the darker colour at the bottom.
	 */
	private static GradientDrawable makeGradientBackground(String baseColor, Boolean topTolow, int cornerRadius, int strokeWidth) {
		if(baseColor == null){
			baseColor = AppConfig.defaultBackgroundColor;
		}
		int color = Color.parseColor(baseColor);
		final int darkerColor = color - 1777446;
		final int lighterColor = color + 1777446;
		
		GradientDrawable gradientBg;
		
		if(topTolow) {
			gradientBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { darkerColor, lighterColor });
		} else {
			gradientBg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { lighterColor, darkerColor });
		}
		
		gradientBg.setCornerRadius(cornerRadius);
		
		gradientBg.setStroke(strokeWidth, color);
		return gradientBg;
	}
	
	/**
	 * titleView is set only in custom navigation bar mode, and this method does nothing in other
	 * modes.
	 */
	public static void setTitleText(String title) {
		if(AppConfig.customNavigationBar.equals("true")){
			titleView.setText(title);
			titleView.setSelected(true); //activate marquee
		}
	}

	/**
	 * StateListDrawable uses the first matching entry, so the empty state set must come last as
	 * the fallback. The second argument shows when selected or pressed and the first at all other
	 * times.
	 */
	private static StateListDrawable makeStateDrawable(Drawable up, Drawable down) {//設定底圖按下狀態,未按下狀態
		
		StateListDrawable mStateDrawable = new StateListDrawable();
		
		mStateDrawable.addState(new int[]{ android.R.attr.state_selected}, down);
		mStateDrawable.addState(new int[]{ android.R.attr.state_pressed}, down);
		mStateDrawable.addState(new int[]{ }, up);
		
		return mStateDrawable;
	}

	/**
	 * Uses the same push condition as onCreate. setIntent is not called, so later getIntent()
	 * calls still return the launching intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		String action = intent.getAction();
		if (action != null && action.equalsIgnoreCase("notification")
				&& intent.getStringExtra("TARGET_TYPE").equalsIgnoreCase("cp")) { //by push
			final String targetId = intent.getStringExtra("TARGET_ID");
			final String msg = intent.getStringExtra("MESSAGE");

			// A target that arrives while paused waits on a background thread that polls
			// resumed every 300 ms, then is opened on the UI thread. Interruptions are ignored,
			// so it keeps waiting until the activity resumes.
			if (this.resumed) {
				openCpTarget(msg, targetId);
			} else {
				// wait until the activity is resumed before opening the target
				Thread t = new Thread() {
					public void run() {
						// The loop ends once onResume sets resumed; the target is then opened on
						// the UI thread, where fragment work has to run.
						while (MainTabActivity.this.resumed == false) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
						}

						runOnUiThread(new Runnable() {
							public void run() {
								openCpTarget(msg, targetId);
							}
						});

					}
				};
				t.start();

			}
		}
	}

	/**
	 * Builds the same "cp" bundle as the push path in onCreate and passes it to
	 * openTargetFragment.
	 */
	private void openCpTarget(String msg, String targetId) {
		Bundle targetFragmentBundle = new Bundle();
		targetFragmentBundle.putString(AppConfig.targetTypeKey, "cp");
		targetFragmentBundle.putString(AppConfig.targetIdKey, targetId);
		targetFragmentBundle.putString(AppConfig.textKey, msg);

		AppConfig.openTargetFragment(this, targetFragmentBundle);
	}

	/**
	 * Does nothing before onCreate has found the progress bar; GONE also frees its space.
	 */
	public static void setProgressVisible(boolean visible){
		if(progressBar != null){
			if(visible){
				progressBar.setVisibility(View.VISIBLE);

			}else{
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * tabBarContainer is set in setupTabScroller; when it is GONE the arrow setup hides both
	 * arrows.
	 */
	public static void setTabBarVisible(boolean visible){
		if(tabBarContainer != null){
			if(visible){
				tabBarContainer.setVisibility(View.VISIBLE);
			}else{
				tabBarContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Disabled tab views take no clicks, so the current tab stays until they are enabled again.
	 * Does nothing until onCreate has set up the tab host.
	 */
	public static void setTabsEnabled(boolean enabled){
		if(tabHost != null){
			tabHost.getTabWidget().setEnabled(enabled);
		}
	}

	/**
	 * Builds the current tab's root page anew (for example after a logout), dropping the pages
	 * pushed on it. Does nothing until onCreate has run.
	 */
	public static void reloadTabs(){
		if(activity instanceof MainTabActivity){
			((MainTabActivity) activity).tabManager.reload();
		}
	}

	/**
	 * Without the first-level menu, tab 0 is the first configured tab, and leaving another tab for
	 * it sets LoginFragment.loginPending. tabHost must already be set.
	 */
	public static void selectHomeTab(){
		if(MenuConfig.getInstance().useFirstLevelMenu == false){
			if (MainTabActivity.tabHost.getCurrentTab() != 0) {
				LoginFragment.loginPending = true;
			}
		}
		MainTabActivity.tabHost.setCurrentTab(0);
	}
}
