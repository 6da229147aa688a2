/*
 * Shows one group tab: onCreate scans every "Node" element of the menu config and keeps the first
 * whose id attribute equals the id argument, and onCreateView hosts a MenuGridFragment for that
 * node inside a FrameLayout built in code. The grid is a child fragment, so it lives and is
 * replaced with this fragment. With no matching node the page stays an empty frame.
 */
package jaltetix.phone.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.ConfigLoader;
import jaltetix.phone.gip.MainTabActivity;
import jaltetix.phone.gip.R;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A group tab (menutype group): the children of the config "Node" whose id attribute equals the id
 * argument, shown as one MenuGridFragment page.
 */
public class GroupFragment extends BaseFragment {

	private String groupId;
	private String pageTitle;
	private Node groupNode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		groupId = b.getString(AppConfig.idKey);
		pageTitle = b.getString(AppConfig.textKey);

		Element xmlRoot = ConfigLoader.getInstance().getRootElement(getActivity());
		NodeList nodes = xmlRoot.getElementsByTagName(AppConfig.nodeTag);
		// Linear scan in document order; the loop breaks at the first match, so a later Node with
		// the same id is never used.
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.getAttribute(AppConfig.idKey).equals(groupId)) {
				groupNode = e;
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainTabActivity.setTitleText(pageTitle);
		AppConfig.resetActionBarTitle(getActivity(), pageTitle);
		if (container != null) {
			// Clears whatever views the tab container still holds so the new page does not show
			// over the old one.
			container.removeAllViews();
		}

		FrameLayout frame = new FrameLayout(getActivity());
		// A view made in code has no id, and the child transaction needs one to find the frame it
		// fills.
		frame.setId(R.id.group_content);
		if (groupNode != null) {
			getChildFragmentManager().beginTransaction()
					.replace(frame.getId(), new MenuGridFragment(groupNode)).commit();
		}
		return frame;
	}
}
