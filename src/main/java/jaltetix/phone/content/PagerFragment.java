/*
 * Shows one MenuGridFragment for each Page element of the XML configuration in a ViewPager,
 * opening on the middle page. onCreate reads the arguments, collects the Page elements, creates
 * the pager adapter on the child fragment manager, and can hide the tab bar. onCreateView then
 * inflates the page layout, sets an optional background image, and binds the pager.
 */
package jaltetix.phone.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.gip.ConfigLoader;
import jaltetix.phone.gip.MainTabActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PagerFragment extends BaseFragment {

	protected View rootView;

    private String groupId;
    private String menuType;
    private String targetType;
    private String targetId;
    private String pageTitle;
    private String backgroundImage;

	private ViewPager pager;

	/**
	 * Static and shared by all instances; each onCreate reassigns it.
	 */
	private static Element xmlRoot;
	private ConfigLoader xmlLoader;

	/**
	 * All Page elements in the document, whatever the groupId.
	 */
	private NodeList pages;

	private PageAdapter pageAdapter;
	private FragmentManager fragmentManager;

	private int pageCount = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Bundle b = getArguments();

    	groupId = b.getString(AppConfig.idKey);
    	menuType = b.getString(AppConfig.menuTypeKey);
    	targetType = b.getString(AppConfig.targetTypeKey);
		targetId = b.getString(AppConfig.targetIdKey);
		pageTitle = b.getString(AppConfig.textKey);
		backgroundImage = b.getString(AppConfig.backgroundImageKey);


		xmlLoader = ConfigLoader.getInstance();
		xmlRoot = xmlLoader.getRootElement(getActivity());
		pages = xmlRoot.getElementsByTagName("Page");

		pageCount = pages.getLength();


		// The child fragment manager keeps the page fragments nested under this fragment.
		fragmentManager = getChildFragmentManager();
		pageAdapter = new PageAdapter(fragmentManager);
		// Only the exact string "true" hides the tab bar. MainTabActivity.activity must already be
		// set.
		String hideTabbar = b.getString(AppConfig.hideTabbarKey);
		if(hideTabbar != null){
			if(hideTabbar.equals("true"))
			{    if(MainTabActivity.activity.findViewById(R.id.tab_bar_container) != null)
				((RelativeLayout)MainTabActivity.activity.findViewById(R.id.tab_bar_container)).setVisibility(View.GONE);
			}
		}
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

    MainTabActivity.setTitleText(pageTitle);
		AppConfig.resetActionBarTitle(getActivity(), pageTitle);

		// container must be non-null here, unlike in MenuListFragment, which checks it.
		container.removeAllViews();


		rootView = inflater.inflate(R.layout.mp_page_based, container, false);

		ImageView pageBg = (ImageView) rootView.findViewById(R.id.imgPageBg);

		if (backgroundImage != null && backgroundImage.length() > 0) {
			pageBg.setImageDrawable(AppConfig.loadDrawable(getActivity(), backgroundImage));
		}

		pager = (ViewPager) rootView.findViewById(R.id.pager);

		pager.setAdapter(pageAdapter);
		// With no Page elements the count is 0, and the pager shows no page.
		pageAdapter.count = pageCount;

		// 從中間那一頁開始
		int middlePage = (int) Math.ceil((pageCount / 2.0)) - 1;
		// The count is set before setCurrentItem, so the index is checked against the real page
		// total, and notifyDataSetChanged then reports the change from the initial count of 1. For
		// example, 5 pages give ceil(2.5) - 1 = 2, the exact middle; 4 pages give ceil(2.0) - 1 =
		// 1, the second page; 1 page gives 0.
		pager.setCurrentItem(middlePage);
		pageAdapter.notifyDataSetChanged();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// 不呼叫 super，不保存 Fragment 狀態
	}

	/**
	 * 裝載各 Page 節點的 Fragment
	 */
	private final class PageAdapter extends FragmentStatePagerAdapter {

		/**
		 * Starts at 1 and is set to pageCount in onCreateView.
		 */
		int count = 1;

		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Positions at or past pageCount give null; otherwise a new MenuGridFragment is built
			// for that Page node each time the state adapter asks for one.
			if (position >= pageCount) {
				return null;
			} else {
				return new MenuGridFragment(pages.item(position));
			}
		}

        @Override
        public int getCount() {
            // Returns count rather than pageCount, so until onCreateView sets it the pager sees
            // one page.
            return count;
        }
	}
}
