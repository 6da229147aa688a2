/*
 * Page fragment that shows one ArticleContent.ArticleItem as a card with a title, a subtitle and a
 * background image fetched from a web address. A button on the card opens the article as a "cp"
 * target through AppConfig.openTargetFragment. Its data comes only from the package-visible
 * article, width and height fields, because setArguments keeps nothing. The ImageView that
 * receives the downloaded image is remembered so onDestroy can recycle its bitmap.
 */
package jaltetix.phone.targettype;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jaltetix.phone.gip.AppConfig;
import jaltetix.phone.gip.R;
import jaltetix.phone.targettype.bus.ArticleContent;

import java.util.Map;

public final class ArticlePageFragment extends Fragment{
	
	/**
	 * May be null; the view then shows the bare layout with the progress bar and text background
	 * hidden.
	 */
	ArticleContent.ArticleItem article;
	int width;
	int height;
	private ViewGroup rootView;
	private ImageView backgroundImage;
	/**
	 * Sizes in scaled pixels, the default unit of TextView.setTextSize. They are applied only when
	 * the matching text exists.
	 */
	private int titleTextSize = 15;
	private int subtitleTextSize = 12;
	
	@Override
	public void onDestroy(){
		AppConfig.logDebug("recycleImageMemory()");
		// backgroundImage is assigned only when an http image was requested, so pages without one
		// skip the recycling.
		if(backgroundImage != null && backgroundImage.getDrawable()!=null){
            try{
                // The cast assumes a BitmapDrawable. Any exception here, such as one from a
                // different drawable type, is ignored, so super.onDestroy still runs.
                Bitmap b = ((BitmapDrawable)(backgroundImage.getDrawable())).getBitmap();
                if(b!=null && b.isRecycled() == false){
                	AppConfig.logDebug("recycle imageview bitmap");
                    b.recycle();
                }
            }catch(Exception e){ }
		}
		super.onDestroy();
	}
	
	/**
	 * Discards the bundle, so no arguments are stored and the fields above are the only input.
	 */
	@Override
	public void setArguments(Bundle bundle) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(R.layout.article_page_segment, container, false);
		if(article == null){
			// no article: hide the progress bar and the text background.
			((ProgressBar)rootView.findViewById(R.id.progress_bar)).setVisibility(View.GONE);
			((ImageView)rootView.findViewById(R.id.img_text_bg)).setVisibility(View.GONE);
			return rootView;
		}

		TextView txtTitle = (TextView)rootView.findViewById(R.id.txt_title);
		TextView txtSubTitle = (TextView)rootView.findViewById(R.id.txt_subtitle);
		// A missing key leaves the layout's own text and text size untouched.
		if(article.attributes.get("title") != null){
			txtTitle.setText(article.attributes.get("title"));
			txtTitle.setTextSize(titleTextSize);
		}
		if(article.attributes.get("subtitle") != null){
			txtSubTitle.setText(article.attributes.get("subtitle"));
			txtSubTitle.setTextSize(subtitleTextSize);
		}
		
		String imagePath = article.attributes.get("image");
		// Only values starting with "http", which includes "https", are loaded. Any other value
		// leaves the image and the progress bar as the layout defines them.
		if(imagePath != null && imagePath.startsWith("http")){
			backgroundImage = (ImageView)rootView.findViewById(R.id.img_article_background);
			ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
			progressBar.setVisibility(View.VISIBLE);
			AppConfig.logDebug("width = "+width+", height = "+height);
			// The progress bar is passed along with the target ImageView to the image loader.
			AppConfig.loadImage(getActivity(), imagePath, backgroundImage, progressBar);
		}

        final String targetId = article.id;;
		Button btnGotoTarget = (Button)rootView.findViewById(R.id.btn_goto_target);
		btnGotoTarget.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
	            extras.putString("targetType", "cp");
	            extras.putString("targetId", targetId);
	            // Attributes are copied after the two fixed keys, so an attribute named targetType
	            // or targetId replaces the value put above.
	            for(Map.Entry<String, String> entry: article.attributes.entrySet()){
	            	extras.putString(entry.getKey().toString(), entry.getValue().toString());
	            }
	            AppConfig.openTargetFragment(getActivity(), extras);
			}
			
		});
		
		return rootView;
	}
	
}
