/*
 * Turns the element children of the configuration Node with the requested id into tabs, each
 * showing a NodeListFragment for its child. onCreateView sets up the TabHost and creates a
 * TabManager bound to the content container. For each child it registers a TabInfo with the
 * fragment class and arguments, then adds the tab. The TabHost's own tab views are empty
 * placeholders. TabManager, as the tab-change listener, puts the real fragment into the container
 * whenever the selection changes, creating a new instance each time.
 */
package jaltetix.phone.content;

import static jaltetix.phone.gip.AppConfig.idKey;
import static jaltetix.phone.gip.AppConfig.logDebug;
import static jaltetix.phone.gip.AppConfig.menuTypeKey;
import static jaltetix.phone.gip.AppConfig.targetIdKey;
import static jaltetix.phone.gip.AppConfig.targetTypeKey;
import static jaltetix.phone.gip.AppConfig.textKey;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import jaltetix.phone.gip.R;
import jaltetix.phone.gip.ConfigLoader;
import jaltetix.phone.gip.MainTabActivity;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TabHostFragment extends Fragment  {
	private ConfigLoader xmlLoader;
	/**
	 * Static, so every instance shares the root most recently loaded by any of them.
	 */
	private static Element xmlRoot;
	private NodeList nodes;

	private View rootView = null;

	private Bundle extras = new Bundle();
	private String pageType;	
	private String linkType;
	private String linkTarget;
	private String parentId;
	private String title;
	private TabManager tabManager;
	private TabHost tabHost;
	
	Map<Integer,Object> argsByIndex = new HashMap<Integer,Object>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate");
		
		Bundle bArgs= getArguments();

		parentId = bArgs.getString(idKey);
		pageType = bArgs.getString(menuTypeKey);
		linkType = bArgs.getString(targetTypeKey);
		linkTarget = bArgs.getString(targetIdKey);
		title = bArgs.getString(textKey);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)  {
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.segment_tab, container, false);
		tabHost = (TabHost) rootView.findViewById(R.id.TabHost01);
		// setup() must run before tabs are added when the TabHost comes from a layout rather than
		// from a TabActivity.
		tabHost.setup();
		// The manager registers itself as the tab-change listener in its constructor, so it must
		// exist before the first addTab.
		this.tabManager = new TabManager(getActivity(), tabHost, R.id.realtabcontents);              
		
		
	    xmlLoader = ConfigLoader.getInstance();
		xmlRoot = xmlLoader.getRootElement(getActivity());				
		nodes = xmlRoot.getElementsByTagName("Node");
	   
	    for(int i=0;i<nodes.getLength();i++){	    	
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {				
				Element eNode = (Element) nodes.item(i);
			
				if(eNode.getAttribute(idKey).equals(parentId)) {
					NodeList children = nodes.item(i).getChildNodes();
					
				    for(int j=0;j<children.getLength();j++){
						if (children.item(j).getNodeType() == Node.ELEMENT_NODE) {
							Element eTab = (Element) children.item(j);
							
							Bundle args = new Bundle();
							// Only the child's id and text go to its tab's fragment, under the
							// literal keys "id" and "text".
							args.putString("id", eTab.getAttribute(idKey));
							args.putString("text", eTab.getAttribute(textKey));
							
							// The child's id serves as the tab tag, the tabInfoMap key and the
							// fragment tag.
							TabHost.TabSpec tabSpec = tabHost.newTabSpec(eTab.getAttribute("id"))
							                .setIndicator(eTab.getAttribute("text"));
							// The tab body is a zero-size view; the visible content is the
							// fragment placed in realtabcontents.
							tabSpec.setContent(new TabManager.DummyTabFactory(tabManager.activity));
							String tag = tabSpec.getTag();
							TabManager.TabInfo info = new TabManager.TabInfo(tag, NodeListFragment.class, args);
							// A fragment already present for this tag is removed: the tab makes its own when selected.
							info.fragment = tabManager.activity.getSupportFragmentManager().findFragmentByTag(tag);
							if (info.fragment != null && !info.fragment.isDetached()) {
								FragmentTransaction ft = tabManager.activity.getSupportFragmentManager().beginTransaction();
								ft.remove(info.fragment);
								ft.commit();
							}
							// Stored before addTab because adding the first tab selects it, and
							// onTabChanged looks the tag up in this map.
							tabManager.tabInfoMap.put(tag, info);
							tabManager.tabHost.addTab(tabSpec);
							
						}
					}
				}
			}
		}		
		// Sets the activity's title from this page's text argument once all tabs exist.
		MainTabActivity.setTitleText(title);				   
		return rootView;
	}		
	
	/**
	 * Holds the tag-to-TabInfo map and the tab last shown; each tab change removes the old
	 * fragment and adds a new one into containerId.
	 */
	public static final class TabManager implements TabHost.OnTabChangeListener {
	       final FragmentActivity activity;
	       final HashMap<String, TabInfo> tabInfoMap = new HashMap<String, TabInfo>();
	       final TabHost tabHost;
	       private final int containerId;
	       TabInfo lastTab;
	       

	       /**
	        * Describes one tab: the class to instantiate and its arguments; fragment holds the
	        * instance last created for it, or null.
	        */
	       static final class TabInfo {
	               final String tag;
	               final Class<?> clazz;
	               final Bundle args;
	               Fragment fragment;
	               
	               TabInfo(String _tag, Class<?> _class, Bundle _args) {
	                       tag = _tag;
	                       clazz = _class;
	                       args = _args;
	               }
	       }
	       
	       /**
	        * Supplies the empty view TabHost needs for each tab's content.
	        */
	       static final class DummyTabFactory implements TabHost.TabContentFactory {
	               private final Context context;
	               
	               public DummyTabFactory(Context _context) {
	                       context = _context;
	               }
	               
	               @Override
	               public final View createTabContent(String tag) {
	                       View v = new View(context);
	                       v.setMinimumWidth(0);
	                       v.setMinimumHeight(0);
	                       return v;
	               }
	       }
	       public TabManager(FragmentActivity _activity, TabHost _tabHost, int _containerId) {
	               activity = _activity;
	               tabHost = _tabHost;
	               containerId = _containerId;
	               tabHost.setOnTabChangedListener(this);
	       }
	       
	       /**
	        * Reselecting the current tab does nothing. An unknown tag gives a null newTab, so the
	        * previous fragment is removed and nothing is shown in its place.
	        */
	       @Override
	       public final void onTabChanged(String tabId) {
	               TabInfo newTab = tabInfoMap.get(tabId);
	               if (lastTab != newTab) {
	                       FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	                       if (lastTab != null) {
	                               if (lastTab.fragment != null){
	                                   ft.remove(lastTab.fragment);
	                            	 }
	                       } else {
		                       logDebug("mLastTab == null");
	                       }
	                       if (newTab != null) {
	                    		  // A fresh fragment is created on every switch. The previous
	                    		  // tab's fragment is not reused, so it is removed.
	                    		  newTab.fragment = Fragment.instantiate(activity,
	                                       newTab.clazz.getName(), newTab.args);
	                               ft.add(containerId, newTab.fragment, newTab.tag);
	                               if (newTab.fragment != null) {
	                           			// Pops the top entry of the activity's back stack, such as
	                           			// one pushed when a list row opened a page; popBackStack
	                           			// is queued and runs apart from ft.
	                           			activity.getSupportFragmentManager().popBackStack();
		                               	ft.replace(containerId, newTab.fragment);
	                            		ft.attach(newTab.fragment);
	                               }
	                       }
	                       // Updated even when newTab is null, so the next switch has no fragment
	                       // to remove.
	                       lastTab = newTab;
	                       ft.commit();
	               }
	       }
	}
}
