/*
 * Shows one page of a start guide as a single full image. onCreateView builds a drawable resource
 * name from pageNumber, looks it up by name in appContext's package and puts the drawable into the
 * layout's image view. Callers must set appContext and pageNumber before the view is created.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jaltetix.phone.gip.R;

public final class GuideFragment extends Fragment {

	
	public int pageNumber = 1;
	public Context appContext;
	private ViewGroup root;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.single_image_layout, container, false);
		
		String imageID = "drawable/start_guide_";
		// Pads page numbers below 10 to two digits: page 3 gives start_guide_03, and page 12 gives
		// start_guide_12.
		imageID += (this.pageNumber >= 10)? String.valueOf(this.pageNumber):"0"+this.pageNumber;
		int resID = getResources().getIdentifier(imageID, null, appContext.getPackageName());		
		// getIdentifier returns 0 when no drawable has that name, and the image view then keeps
		// whatever the layout gives it.
		if (resID != 0){
			Drawable guide = getResources().getDrawable(resID);
			ImageView imageView = (ImageView) root.findViewById(R.id.img_guide_page);
			imageView.setImageDrawable(guide);				
		}

		return root;
	}
}
