/*
 * Shows a list page whose data is fetched from a URL built from a list id, in one of two layouts
 * chosen by the loaded model's state: a list with category buttons and optional local search, or
 * stacked sections, each with a header and an auto-sliding ViewPager of article pages. onCreate
 * reads the arguments and onCreateView inflates the layout and wires the search box. onResume
 * looks up the views and measures the screen width. It then either redisplays data already loaded
 * or starts a DataLoader whose callback is the ArticleContent model, which reports back through
 * onListDataGotten into showLoadedData. onResume also starts a timer that advances the pagers
 * through slideHandler, and onPause cancels it.
 */
package jaltetix.phone.targettype;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jaltetix.phone.adapter.TwoLevelTabAdapter;
import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.TitleUpdater;
import jaltetix.phone.targettype.bus.ArticleContent;
import jaltetix.phone.targettype.bus.ListDataListener;
import jaltetix.phone.targettype.fragments.FormFragment;
import jaltetix.phone.utils.DataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ListDataListener so the ArticleContent model can call onListDataGotten once its fetch
 * completes.
 */
public class TwoLevelsFragment extends Fragment implements ListDataListener{

	/**
	 * Empty public constructor, as the framework re-creates fragments through it; all
	 * configuration therefore comes from the arguments bundle.
	 */
	public TwoLevelsFragment(){
	}
	
	/**
	 * Read from the arguments only while still null, so a value assigned before onCreate wins;
	 * onListDataGotten also compares against it to ignore results for other lists.
	 */
	public String listId;
	
	public Context context;
	protected View contentView;
	/**
	 * One ViewPager per section in the sections layout, in section order; slideHandler iterates
	 * it, and it stays null in the list layout.
	 */
	private List<ViewPager> pagers;
	private boolean searchEnabled;
	private ListView listView;
	private ScrollView sectionScrollView;
	private LinearLayout sectionContainer;
	/**
	 * Replaced by a fresh model on every load in onResume; holds the sections, their keys, the
	 * search keyword and the load state that picks the layout.
	 */
	ArticleContent listModel;
	 
	private final String logTag="TargetTypeTwoLevelsLP";

	private String targetName;

	private ProgressBar progressBar;
	private boolean resumed;
	/**
	 * Daemon timer re-created on every onResume and cancelled in onPause, so slides only run while
	 * the fragment is resumed.
	 */
	private Timer pageTimer;
	private List<ArticleContent.Section> sections;
	/**
	 * Measured in onResume; section pages are 0.38 of it tall, e.g. 1080 px wide gives
	 * Math.round(410.4) = 410 px.
	 */
	private int screenWidth=0;
	private boolean autoSlide = true;
	
	/**
	 * Index into the model's sectionKeys; decides both the highlighted category button and which
	 * articles the list shows.
	 */
	int selectedCategory=0;
	/**
	 * Created once, on the first list display, and reused afterwards, so category clicks and
	 * searches only swap its nodes.
	 */
	TwoLevelTabAdapter listAdapter;
	
	Button clearSearchButton;
	EditText searchText;
	
	@Override
	public void onStop(){
		AppConfig.logDebug("onStop");
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		AppConfig.logDebug("onCreate");
		Bundle args = getArguments();
		context = this.getActivity();
		
		targetName = args.getString(AppConfig.textKey);
		
		if(targetName==null){
			targetName = args.getString(AppConfig.textKey);
		}
		
		if(listId==null){
			listId = args.getString(AppConfig.targetIdKey);
		}
		
		String enableSearchValue = args.getString(AppConfig.enableLocalSearchKey);
		
		// Search is enabled only when the argument equals "true" ignoring case; a missing or
		// different value leaves it off.
		if(enableSearchValue!=null){
			if(enableSearchValue.equalsIgnoreCase("true")){
				searchEnabled = true;
			}
		}		

		TitleUpdater.trackScreen(targetName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		AppConfig.resetActionBarTitle(getActivity(), targetName);

		parent.removeAllViews();  //在重新切換tab時要先將元素清光
        AppConfig.logDebug("onCreateView");
        contentView = inflater.inflate(R.layout.two_level_list_page, parent, false);
        pagers = null;  //the pagers of an earlier view are not in this one
        
        if(searchEnabled) {
			//show search textbox 
			LinearLayout searchPanel = (LinearLayout)contentView.findViewById(R.id.searchPanel);
			searchPanel.setVisibility(View.VISIBLE);
			clearSearchButton = (Button)contentView.findViewById(R.id.btnClearSearchText);
			// Hidden until text is typed; onTextChanged shows it for a non-empty keyword and hides
			// it again when the box is emptied.
			clearSearchButton.setVisibility(View.GONE);
			
			searchText = (EditText)contentView.findViewById(R.id.txtSearchText);
			
			clearSearchButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Emptying the box fires onTextChanged with an empty string, which clears the
					// model keyword, hides this button and re-queries the category.
					searchText.setText("");
				}
			});
			
			searchText.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					//nothing to do
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Before the list is shown (no list adapter yet, or a sections layout) only the
					// keyword is stored, which showLoadedData's adapter then uses. The keyword is
					// stored on the model before the selected category is queried again.
					String searchStr = s.toString();
					if(listModel!=null) listModel.keyword=searchStr;
					if(searchStr.length()>0){
						clearSearchButton.setVisibility(View.VISIBLE);
					}else{
						clearSearchButton.setVisibility(View.GONE);						
					}
					if(listAdapter==null) return;
					
					List<ArticleContent.ArticleItem> filteredData=listModel.getArticlesByIndex(selectedCategory);
					
					listAdapter.setNodes(filteredData);
					listAdapter.notifyDataSetChanged();					
				}
			});
		}
        
        
        AppConfig.logDebug("onCreateView, contentView = "+contentView);
        
        
        return contentView;
	}
	
    @Override
    public void onPause() {
    	resumed=false;
    	AppConfig.logDebug("onPause");

    	// Stops the slide ticks while paused; onResume always schedules a new timer.
    	if(pageTimer!=null)
    	 	pageTimer.cancel();
    	
        super.onPause();
        
    }
	
	@Override
	public void onStart(){
		AppConfig.logDebug("onStart");
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AppConfig.logDebug("onResume");
		// Views are looked up again on every resume because onCreateView may have inflated a new
		// contentView since the last one.
		listView = (ListView)contentView.findViewById(R.id.main_list_view);
		sectionScrollView = (ScrollView)contentView.findViewById(R.id.section_style_scrollview);
		sectionContainer = (LinearLayout)contentView.findViewById(R.id.section_style_views_container);

		//設定標題
	    if(targetName!=null && targetName.length()>0){
	    	MainTabActivity.setTitleText(targetName);
	    }
		progressBar = (ProgressBar)contentView.findViewById(R.id.progress_bar);
		
		DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth= dm.widthPixels;
        
		// dataLoaded is set only by onListDataGotten, so a fragment returning to view with a
		// finished model redisplays it without fetching again.
		if(dataLoaded && listModel!=null){
			AppConfig.logDebug("display loaded data directly");
			showLoadedData();
		}else{
			//Load articles, feeds and action to listModel object
			if(listId!=null && listId.length()>0){
				// The listener is attached before the task starts, so the model can always report
				// its result back to this fragment.
				listModel = new ArticleContent(listId);
				listModel.listener=this;  //this fragment will deal with the fetch result of ArticleContent object
				ArticleContent model = listModel;
				// Request URL is the configured websiteLp prefix followed directly by the list id.
				String urlStr = AppConfig.websiteLp + model.listId;
				AppConfig.logDebug("urlStr = "+urlStr);
				DataLoader loader = new DataLoader();
				// The loader hands its result to the model, not to the fragment; the model then
				// notifies this fragment through its listener.
				loader.callback = model;
				DataLoader.LoadTask task = loader.new LoadTask((byte) 0);
				task.loader = loader;
				if("GET".equalsIgnoreCase("POST")){
					task.execute(urlStr, "POST", "XML", null);
				}else{
					task.execute(""+urlStr, "GET", "XML");
				}
			}			
		}

		//取消上次執行的任務
		if(pageTimer!=null) pageTimer.cancel();
		// Passing true makes the timer thread a daemon, so it cannot keep the process alive.
		pageTimer = new Timer(true);
		try{
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					// The tick runs on the timer thread, so it only posts a message and leaves
					// moving the pagers to slideHandler.
					Message msg = new Message();
					msg.what=1;
					slideHandler.sendMessage(msg);
				}
	        };
	        // First tick after 3000 ms, then one every 4000 ms until the timer is cancelled.
	        pageTimer.schedule(task, 3000, 4000); 
			this.autoSlide = true;
		}catch(Exception e){
			
		}
		
	}
	
	// advances every pager with more than one page to its next page
	private Handler slideHandler= new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				AppConfig.logDebug("next page");
				// Nothing slides in the list layout or before the sections are drawn, because
				// pagers is null or empty then.
				if(pagers!=null && pagers.size()>0){
					for(int i=0;i<pagers.size();++i){
						int pageCount = pagers.get(i).getAdapter().getCount();
						if(pageCount>1){
							// Wraps around: with 3 pages at index 2, (2+1)%3 = 0; the jump back to
							// 0 is not animated, while forward moves are smooth.
							int index = (pagers.get(i).getCurrentItem()+1) % pageCount;
							pagers.get(i).setCurrentItem(index, (index!=0));
						}
					}
				}
			}
		}
	};	
	
	/**
	 * Rebuilds every category button from scratch, after removing the old ones, so the highlight
	 * always follows selectedCategory; it does nothing unless the model is in the LIST state.
	 */
	private void buildCategoryButtons(){
        ArticleContent.LoadState tempLoadState = listModel.loadState; 
        
        if(tempLoadState == ArticleContent.LoadState.LIST){
        	LinearLayout categoryContainer = (LinearLayout)contentView.findViewById(R.id.category_container);
        	categoryContainer.removeAllViews();
        	
        	// No sections means zero buttons.
        	int categoryCount = listModel.sections==null?0:listModel.sectionKeys.size();
			for(int i=0;i<categoryCount;++i){
				ArticleContent model = listModel;
				ArticleContent.Section section = (model.sections!=null && i>=0 && i<model.sectionKeys.size())
						? model.sections.get(model.sectionKeys.get(i)) : null;
				Button tempButton = new Button(context);
				tempButton.setText(section.title);
				if(i!=this.selectedCategory){
					tempButton.setBackgroundResource(R.drawable.rectangle_button_bg);
					tempButton.setTextColor(0xff666666);
				}else{
					tempButton.setBackgroundResource(R.drawable.selected_rectangle_button_bg);
					tempButton.setTextColor(0xff000000);
				}
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tempButton.setLayoutParams(layoutParams);
				// The button index is kept as a string tag and parsed back in the click handler.
				tempButton.setTag(String.valueOf(i));
				tempButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						String tag = (String)v.getTag();
						int target = Integer.parseInt(tag);
						// A click on the already selected category does nothing; otherwise the
						// buttons are rebuilt to move the highlight and the adapter gets that
						// category's articles. listAdapter is set by showLoadedData right after
						// the buttons are built, before any click can arrive.
						if(target!=selectedCategory){
							selectedCategory=target;
							buildCategoryButtons();
							//display article list
							List<ArticleContent.ArticleItem> allContent=listModel.getArticlesByIndex(selectedCategory);
							listAdapter.setNodes(allContent);
							listAdapter.notifyDataSetChanged();
						}
					}
				});
				categoryContainer.addView(tempButton);
			}
        }
	}

	private boolean dataLoaded = false;

	@Override
	public void onListDataGotten(String loadedListId) {
		// Results for any other list id are ignored, so only the model for the current listId can
		// trigger a display.
		if(loadedListId.equals(listId)){
			AppConfig.logDebug("listDataGotten, isFromCache:false");
			this.dataLoaded = true;
			showLoadedData();
		}
	}

	
	/**
	 * Called from onResume for already loaded data and from onListDataGotten after a fetch; the
	 * model's loadState picks the list or sections layout, and any other state only hides the
	 * progress bar.
	 */
	private void showLoadedData(){
		AppConfig.logDebug("displayLoadedData");
		
		if(progressBar!=null){
			progressBar = (ProgressBar)contentView.findViewById(R.id.progress_bar);
		}
        ArticleContent.LoadState tempLoadState = listModel.loadState; 
        
        if(tempLoadState == ArticleContent.LoadState.LIST){
        	listView.setVisibility(View.VISIBLE);
        	sectionScrollView.setVisibility(View.GONE);
        	
			buildCategoryButtons();
			
			//display article list
			if(this.listAdapter==null){
				AppConfig.logDebug("set adapter");
				this.listAdapter=new TwoLevelTabAdapter(this.context, listModel.columns, listModel.getArticlesByIndex(selectedCategory));
			}
			// The reused adapter is attached to the listView found on this resume, which may be a
			// newly inflated one.
			listView.setAdapter(this.listAdapter);			
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The article is looked up by the same category index and row position that
					// the adapter displays.
					ArticleContent.ArticleItem article = listModel.getArticlesByIndex(selectedCategory).get(position);
					String articleTargetId = article.targetId;
					Bundle bundle = null;
					
					if(article.targetType.equalsIgnoreCase("cp")){
						
						bundle = new Bundle();
						bundle.putString("targetType", "cp");
						bundle.putString("targetId", articleTargetId);
					
					}else if(article.targetType.equalsIgnoreCase("hylibForm")){                     //hylibForm 格式
						
						for(Map.Entry<String, String> paraPair: article.formParams.entrySet()){
							AppConfig.logDebug("hylibform with "+paraPair.getKey().toString()+":"+paraPair.getValue().toString());
						}
						// A form opens only when both module and method are present; the action is
						// "module:method", e.g. module "vote" and method "list" give "vote:list".
						if(article.formParams.containsKey("module") && article.formParams.containsKey("method")){
							
							String action = article.formParams.get("module")+":"+article.formParams.get("method");
							
							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					        bundle = new Bundle();
					        
							bundle.putString("title", "票選活動");
							bundle.putString("action", action);
							bundle.putString("name", "票選活動");
							// new fragment and bundle
						    FormFragment form = new FormFragment();
							form.setArguments(bundle);
							
							transaction.replace(R.id.realtabcontent, form);
							transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							// Added to the back stack so that Back returns to this list.
							transaction.addToBackStack(null);
					        transaction.commit();
						}
					}else{
						AppConfig.logDebug("article.targetType = "+article.targetType);
					}
	
					// Reached with a bundle for "cp" articles and for hylibForm articles with
					// module and method; the article's params are copied in after the fixed keys,
					// so a param named targetId replaces the one set above.
					if(bundle!=null) {
						for(Map.Entry<String, String> paraPair: article.params.entrySet()){
							bundle.putString(paraPair.getKey().toString(),paraPair.getValue().toString());
						}
						
		                //從這把子 fragment 送到 activity 中
		    			AppConfig.openTargetFragment(getActivity(), bundle);
					}
				}
			});
			
        }else if(tempLoadState == ArticleContent.LoadState.SECTIONS){
        	
        	LinearLayout categoryContainer = (LinearLayout)contentView.findViewById(R.id.category_container); 
        	categoryContainer.setVisibility(View.GONE);  //無需 section button
        	
			this.listView.setVisibility(View.GONE);
			this.sectionScrollView.setVisibility(View.VISIBLE);
     
			//section title content
			List<ArticleContent.Section> sections = new ArrayList<ArticleContent.Section>(); 
			ArticleContent data = this.listModel;
			for(int i=0;i<data.sectionKeys.size();++i){
				sections.add(data.sections.get(data.sectionKeys.get(i)));
			}
			this.sections = sections;
			
			//（依螢幕寬度調整size)
			double pageHeight = Math.round(this.screenWidth * 0.38);
			// Screen density turns dp sizes into pixels for the link buttons, e.g. 44 dp at
			// density 2.0 gives 88 px.
			float scale =context.getResources().getDisplayMetrics().density;
			
			// When the pagers already cover every section, the views were built on an earlier call
			// into this contentView, so nothing is added twice; onCreateView resets pagers to
			// null, so a new view is always filled.
			if(this.pagers!=null){
				if(this.pagers.size()>=sections.size()){
					this.progressBar.setVisibility(View.GONE);
					return;
				}
			}else{
				this.pagers = new ArrayList<ViewPager>();
			}
	
			for(int i=0;i<sections.size();++i){
				AppConfig.logDebug("drawSectionPagedUI() -> category "+i);
				String categoryName = sections.get(i).title;  // category names/titles 			
				
				//add a section header
	            RelativeLayout sectionHeaderLayout = new RelativeLayout(this.context);
	            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            sectionHeaderLayout.setLayoutParams(layoutParams);
	            sectionHeaderLayout.setBackgroundColor(Color.parseColor("#FF000000"));
	            sectionHeaderLayout.setPadding(5, 0, 0, 0);
	
	            TextView tempTextView = new TextView(context);
	            tempTextView.setText(categoryName);
	            tempTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
	            tempTextView.setTextSize(17);
	            RelativeLayout.LayoutParams tempLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            tempLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	            tempLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	            tempTextView.setLayoutParams(tempLayoutParams);
	            sectionHeaderLayout.addView(tempTextView);
	            				
				final String sectionUrl = sections.get(i).url; // the url can be blank
				// A link button is added only for a URL starting with "http"; a blank or null URL
				// leaves the header with just its title.
				if (sectionUrl !=null && sectionUrl.startsWith("http")) {						
					// A resource flag chooses a text button; when its text resource is empty,
					// bUseText is cleared so the image button below is used instead.
					boolean bUseText = context.getResources().getBoolean(R.bool.use_two_levels_lp_section_url_text);
					if (bUseText) {
						String btnText = context.getResources().getString(R.string.two_levels_lp_section_url_text);
						if (btnText.length()>0) {
							Button btnEarth = new Button(context);
							btnEarth.setText(btnText);
							RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)(44 * scale));
							btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
							btnEarth.setLayoutParams(btnParams);
							btnEarth.setTextAppearance(context, android.R.style.TextAppearance_Medium);
							btnEarth.setBackgroundColor(Color.parseColor("#30FFFFFF"));    
			
							btnEarth.setTextColor(Color.parseColor("#FFFFFFFF"));
							btnEarth.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Opens the section URL with ACTION_VIEW, so whichever app
									// handles that URL shows it.
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sectionUrl));
									startActivity(i);
								}
							});
			            sectionHeaderLayout.addView(btnEarth);
			            } else {
			            	bUseText = false;
			            }
					}
					
					if (!bUseText) {
						ImageButton btnEarth = new ImageButton(context);
						btnEarth.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_earth));
						RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams((int)(52 * scale), (int)(44 * scale));
						btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
						btnEarth.setScaleType(ImageView.ScaleType.FIT_XY);
						btnEarth.setLayoutParams(btnParams);
						btnEarth.setBackgroundColor(Color.parseColor("#00000000"));
						btnEarth.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sectionUrl));
								startActivity(i);
							}
						});
						sectionHeaderLayout.addView(btnEarth);
					}
				}
	            this.sectionContainer.addView(sectionHeaderLayout);
				
	            // add to page
				ViewPager pager = new ViewPager(context);
				// A fragment-backed ViewPager needs a view id to attach its page fragments; the id
				// is drawn at random from 10000 to 89999.
				int pageId = new Random().nextInt(80000)+10000;
				pager.setId(pageId);
				this.pagers.add(pager);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.height = (int)pageHeight;
				pager.setLayoutParams(params);
	           
			    // Each pager shows only the articles belonging to its section's id.
			    List<ArticleContent.ArticleItem> sectionArticles = this.listModel.getArticlesById(sections.get(i).id);
	
		        FragmentManager fm = this.getFragmentManager();
		        
		        PageAdapter pa= new PageAdapter(fm);
		        pa.items = sectionArticles;
		        pager.setAdapter(pa);

				this.sectionContainer.addView(pager);				
			}
        }
        
        // Runs for both layouts and for any other load state, so the progress bar is always hidden
        // once data is shown.
        this.progressBar.setVisibility(View.GONE);		
        
	}

	// one ArticlePageFragment per article of a section
	private final class PageAdapter extends FragmentStatePagerAdapter {
		List<ArticleContent.ArticleItem> items;

		/**
		 * Uses the FragmentManager this fragment belongs to, as passed in from showLoadedData.
		 */
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// A section with no article list gets an empty pager instead of failing.
			return (this.items != null) ? this.items.size() : 0;
		}

		@Override
		public Fragment getItem(int position) {
			ArticlePageFragment frag = new ArticlePageFragment();
			// Same 0.38-of-width height as the pager itself, so each page fills its pager.
			int pageHeight = (int) Math.round(screenWidth * 0.38);
			frag.width = screenWidth;
			frag.height = pageHeight;

			frag.article = this.items.get(position);
			return frag;
		}
	}
}
