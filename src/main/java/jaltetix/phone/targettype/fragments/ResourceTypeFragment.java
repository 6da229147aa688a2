/*
 * Lists three electronic resource entries under two selectable tab layouts. Tapping a tab sets
 * useSecondNodeOffset and swaps the selected and unselected backgrounds. Tapping an entry opens
 * NodeListFragment on the back stack. Its node ID is the entry's tag, or the tag plus one when the
 * second tab is selected, and its icon is chosen from the tag.
 */
package jaltetix.phone.targettype.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;

/**
 * 電子資源條列
 */
public class ResourceTypeFragment extends Fragment {
	
	private String moduleName = null;
	private String methodName = null;
	private String logoImage = null;
	
	private View rootView = null;

	private LinearLayout typeLayout1 = null;
	private LinearLayout typeLayout2 = null;

	private TextView dbText = null;
	private TextView volumnText = null;
	private TextView ebookText = null;
	
	/**
	 * Lives on the fragment instance, not the view, so it survives the view being rebuilt after a
	 * return from the back stack.
	 */
	private boolean useSecondNodeOffset = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		moduleName = bundle.getString(AppConfig.moduleKey);
		methodName = bundle.getString(AppConfig.methodKey);
		logoImage = bundle.getString(AppConfig.logoImageKey);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppConfig.resetActionBarTitle(this.getActivity(), "電子資源");
		rootView = inflater.inflate(R.layout.hylib_e_resource, container, false);
		((ImageView)rootView.findViewById(R.id.logoImageView)).setBackgroundResource(R.drawable.logo_name);
		dbText = (TextView) rootView.findViewById(R.id.dbTextView);
		// Tags 1, 3 and 5 are base node IDs; with the second tab selected they become 2, 4 and 6.
		dbText.setTag(1);
		
		volumnText = (TextView) rootView.findViewById(R.id.volumnTextView);
		volumnText.setTag(3);
		
		ebookText = (TextView) rootView.findViewById(R.id.ebookTextView);
		ebookText.setTag(5);
		
		dbText.setOnClickListener(clickListener);
		volumnText.setOnClickListener(clickListener);
		ebookText.setOnClickListener(clickListener);
		
		typeLayout1 = (LinearLayout) rootView.findViewById(R.id.typeLayout1);
		typeLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useSecondNodeOffset = false;
				typeLayout1.setBackgroundDrawable(AppConfig.getDrawable(getActivity(), 
						R.drawable.e_resource_selected));
				typeLayout2.setBackgroundDrawable(AppConfig.getDrawable(getActivity(), 
						R.drawable.e_resource_unselected));
			}
		});
		
		typeLayout2 = (LinearLayout) rootView.findViewById(R.id.typeLayout2);
		typeLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				useSecondNodeOffset = true;
				typeLayout2.setBackgroundDrawable(AppConfig.getDrawable(getActivity(), 
						R.drawable.e_resource_selected));
				typeLayout1.setBackgroundDrawable(AppConfig.getDrawable(getActivity(), 
						R.drawable.e_resource_unselected));
			}
		});
		
		// Replays the second tab's click so a rebuilt view shows that tab highlighted; the first
		// tab keeps the layout's default background.
		if (useSecondNodeOffset) {
			typeLayout2.performClick();
		}
		
		
		return rootView;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			// The cast assumes an Integer tag, which holds because this listener is attached only
			// to the three tagged TextViews.
			int type = (Integer) textView.getTag();
			
			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
					.beginTransaction();
			Bundle bundle = new Bundle();
			bundle.putString("method", "LP");
			bundle.putString("module", "GIPInfoModel");
			if (useSecondNodeOffset) {
				// For example, the volume entry with typeLayout2 selected gives
				// "&parameter=nodeID:4".
				bundle.putString("tmpParams", "&parameter=nodeID:" + (type + 1));
			} else {
				bundle.putString("tmpParams", "&parameter=nodeID:" + type);
			}
			
			// The tapped entry's label becomes the next page's title.
			bundle.putString("text", textView.getText().toString());
			
			// Switches on the raw tag, so the icon depends only on which entry was tapped, not on
			// which tab is selected; for example, the volume entry gets the volume icon with
			// either tab.
			switch (type) {
			case 1:
			case 2:
				bundle.putInt("image", R.drawable.e_resource_db_icon);			
				break;
			case 3:
			case 4:
				bundle.putInt("image", R.drawable.e_resource_volumn_icon);						
				break;
			case 5:
				bundle.putInt("image", R.drawable.e_resource_ebook_icon);
				break;

			default:
				break;
			}			
		
			Fragment fragment = new NodeListFragment();
			fragment.setArguments(bundle);
			// Replaces the tab content area and adds the change to the back stack, so Back returns
			// to this list.
			transaction.replace(R.id.realtabcontent, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	};
}
