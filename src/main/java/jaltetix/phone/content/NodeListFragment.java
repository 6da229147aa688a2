/*
 * Lists the element children of the configuration Node whose id matches the id in the arguments,
 * and opens a deeper page when a row is tapped. onCreate reads the arguments and fetches every
 * Node element from the shared XML root. onCreateView finds the matching parent and builds two
 * things for each child: a title map for the adapter, and a Bundle of the child's attributes and
 * sub-element data keyed by list position. The click handler chooses the next fragment from that
 * Bundle and swaps it into the tab content area on the back stack.
 */
package jaltetix.phone.content;

import static jaltetix.phone.gip.AppConfig.androidPadKey;
import static jaltetix.phone.gip.AppConfig.templateAndroidPadKey;
import static jaltetix.phone.gip.AppConfig.androidPhoneKey;
import static jaltetix.phone.gip.AppConfig.templateAndroidPhoneKey;
import static jaltetix.phone.gip.AppConfig.countTag;
import static jaltetix.phone.gip.AppConfig.defaultKey;
import static jaltetix.phone.gip.AppConfig.templateDefaultKey;
import static jaltetix.phone.gip.AppConfig.htmlType;
import static jaltetix.phone.gip.AppConfig.iconKey;
import static jaltetix.phone.gip.AppConfig.idKey;
import static jaltetix.phone.gip.AppConfig.imageKey;
import static jaltetix.phone.gip.AppConfig.listType;
import static jaltetix.phone.gip.AppConfig.logDebug;
import static jaltetix.phone.gip.AppConfig.lpType;
import static jaltetix.phone.gip.AppConfig.menuTypeKey;
import static jaltetix.phone.gip.AppConfig.promotionTag;
import static jaltetix.phone.gip.AppConfig.targetIdKey;
import static jaltetix.phone.gip.AppConfig.targetPathKey;
import static jaltetix.phone.gip.AppConfig.targetTypeKey;
import static jaltetix.phone.gip.AppConfig.templateTag;
import static jaltetix.phone.gip.AppConfig.textKey;
import static jaltetix.phone.gip.AppConfig.titleTag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.ConfigLoader;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;
import jaltetix.phone.targettype.TargetTypeListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListFragment extends Fragment {
	private ConfigLoader xmlLoader;
	/**
	 * Static, so every instance sees the root most recently loaded by any of them.
	 */
	private static Element xmlRoot;
	private NodeList nodes;
	private View rootView;
	private String pageType,linkType,linkTarget,parentId,title;
	
	private Bundle args = new Bundle();
	
	
	/**
	 * Row data for the adapter; each map carries only the child's text under "title".
	 */
	List<Map<String, Object>> items;
	
	/**
	 * Maps list position to the child's Bundle for the click handler; keys and positions match
	 * because both count the same element children in the same order.
	 */
	Map<Integer,Object> argsByIndex = new HashMap<Integer,Object>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Arguments are required: with no Bundle set, the next line throws.
		Bundle bArgs= getArguments();

		parentId = bArgs.getString(idKey);
		
		pageType = bArgs.getString(menuTypeKey);
		linkType = bArgs.getString(targetTypeKey);
		linkTarget = bArgs.getString(targetIdKey);		
		title = bArgs.getString(textKey);		
		
	    xmlLoader = ConfigLoader.getInstance();
		xmlRoot = xmlLoader.getRootElement(getActivity());	
		// getElementsByTagName searches the whole tree, so Node elements at any depth can match
		// parentId.
		nodes = xmlRoot.getElementsByTagName("Node");		

		logDebug("onCreate");
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Views left in the container by a previous page are cleared before the list is inflated.
		container.removeAllViews();		
		rootView = inflater.inflate(R.layout.segment_list, container, false);

		int i,j,k=0;
		// Rebuilt on every onCreateView; argsByIndex is not cleared, but the same pass overwrites
		// its keys 0 to n−1.
		items = new ArrayList<Map<String, Object>>();	

		for(i=0; i<nodes.getLength(); i++) {			
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element eNode = (Element) nodes.item(i);				
				
				if(eNode.getAttribute(idKey).equals(parentId)) {
					NodeList children = eNode.getChildNodes();
					// Restarts at 0 for each Node carrying parentId, so keys line up with list
					// positions when exactly one Node has that id.
					int itemIndex=0;
					for(j=0;j<children.getLength();j++){
						Node child = children.item(j);
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							Map<String, Object> item = new HashMap<String, Object>();
							Bundle iconArgs = new Bundle();
							Element eChild = (Element) child;												
							item.put("title", eChild.getAttribute(textKey));
							iconArgs.putString(idKey, eChild.getAttribute(idKey));							
							iconArgs.putString(textKey, eChild.getAttribute(textKey));
							iconArgs.putString(menuTypeKey, eChild.getAttribute(menuTypeKey));
							iconArgs.putString(targetTypeKey, eChild.getAttribute(targetTypeKey));
							iconArgs.putString(targetIdKey, eChild.getAttribute(targetIdKey));
							iconArgs.putString(targetPathKey, eChild.getAttribute(targetPathKey));
							// The child's icon attribute is stored under imageKey.
							iconArgs.putString(imageKey, eChild.getAttribute(iconKey));

							// Sub-elements add data: a title element's text, and settings taken
							// from the attributes of promotion and template elements.
							NodeList grandchildren = children.item(j).getChildNodes();
							for(k=0;k<grandchildren.getLength();k++){
								if (grandchildren.item(k).getNodeType() == Node.ELEMENT_NODE) {
									Element eNodeChild = (Element) grandchildren.item(k);
									if (eNodeChild.getNodeName().equals(titleTag)) {
										iconArgs.putString(titleTag, eNodeChild.getTextContent());
									} else if (eNodeChild.getNodeName().equals(promotionTag)) {
										iconArgs.putString(countTag, eNodeChild.getAttribute(countTag));
										iconArgs.putString(defaultKey, eNodeChild.getAttribute(defaultKey));
										iconArgs.putString(androidPhoneKey, eNodeChild.getAttribute(androidPhoneKey));
										iconArgs.putString(androidPadKey, eNodeChild.getAttribute(androidPadKey));
									} else if (eNodeChild.getNodeName().equals(templateTag)) {
										iconArgs.putString(templateDefaultKey, eNodeChild.getAttribute(templateDefaultKey));
										iconArgs.putString(templateAndroidPhoneKey, eNodeChild.getAttribute(templateAndroidPhoneKey));
										iconArgs.putString(templateAndroidPadKey, eNodeChild.getAttribute(templateAndroidPadKey));
										// Promotion and template both write androidPadKey, so when
										// a child has both, the one later in document order wins.
										iconArgs.putString(androidPadKey, eNodeChild.getAttribute(androidPadKey));
									}
									
								}
							}
							
							// Only element children reach here, so itemIndex is the row's position
							// in items.
							argsByIndex.put(itemIndex, iconArgs);																
							itemIndex++;							
							items.add(item);															
						}
					}
				}
			}
		}
		ListView listView = (ListView)rootView.findViewById(R.id.listView);
		listView.setAdapter(AppConfig.createTabView(getActivity(), "t1", items, null));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle iconArgs = (Bundle) argsByIndex.get(position);
				
				// Checks run in this order, so a list menu type wins over any target type; a row
				// matching none of the three does nothing when tapped.
				if(iconArgs.getString(menuTypeKey).equals(listType)){
					Fragment listFragment = new MenuListFragment();
					// Each branch replaces the tab content area and adds to the back stack, so
					// Back returns to this list.
					final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					listFragment.setArguments((Bundle) argsByIndex.get(position));
					ft.replace(R.id.realtabcontent, listFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();								
				} else if(iconArgs.getString(targetTypeKey).equals(lpType)){
					Fragment lpFragment = new TargetTypeListFragment();
					final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					lpFragment.setArguments((Bundle) argsByIndex.get(position));
					ft.replace(R.id.realtabcontent, lpFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				} else if(iconArgs.getString(targetTypeKey).equals(htmlType)){
					Fragment htmlFragment = new TargetTypeHtmlFragment();
					final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					htmlFragment.setArguments((Bundle) argsByIndex.get(position));
					ft.replace(R.id.realtabcontent, htmlFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE);
					ft.addToBackStack(null);
					ft.commit();
				}
				
			}		
		});
		return rootView;
	}	
}
