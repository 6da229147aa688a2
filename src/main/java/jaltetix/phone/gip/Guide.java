/*
 * Shows a swipeable start guide with one page per drawable start_guide_01, start_guide_02, and so
 * on. onCreate counts how many of these images exist in sequence, then hands that count to the
 * pager adapter. The adapter builds one GuideFragment per page, numbered from 1. The skip button
 * passes the launching intent on to MainTabActivity when asked to, and closes the guide either
 * way.
 */
package jaltetix.phone.gip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import jaltetix.phone.adapter.GuideFragment;

public class Guide extends AppCompatActivity {
	private final String TAG = "Guide";

	/**
	 * The number of consecutively numbered guide images that were found; 0 if there are none.
	 */
	private int imageCount = 0;
	private GuidePagerAdapter pagerAdapter;
	private ViewPager viewPager;
	
	private final class GuidePagerAdapter extends FragmentStatePagerAdapter {
    	Context context;
    	int count = 0;
    	
		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every fragment whenever the adapter's data
			// changes, rather than reusing old ones.
			return POSITION_NONE;
		}
		
		@Override
		public final Fragment getItem(int position){
    		// Pages are numbered from 1, so position 0 shows start_guide_01.
    		int pageNumber = position + 1;

			GuideFragment fragment = new GuideFragment();
			fragment.appContext = this.context;
			fragment.pageNumber = pageNumber;
			return fragment;
		}



		@Override
		public final int getCount() {
			return count;
		}

	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		AppConfig.logDebug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        
        // check guide image count
        for (int i = 1; i < 100; i++) {
        	// Numbers below 10 are padded with a leading zero: i = 3 gives start_guide_03, and i =
        	// 12 gives start_guide_12.
        	final String guideName = "drawable/start_guide_" + (i >= 10 ? String.valueOf(i) : ("0" + i));
        	try {
        		final int imageResourceId = getResources().getIdentifier(guideName, null, getPackageName());
            	AppConfig.logDebug("imageResourceId = " + imageResourceId);
        		// The first missing number ends the count. With images 01, 02 and 04, the count is
        		// 2, and at most 99 images are counted.
        		if (imageResourceId != 0) {
        			// Loading the drawable checks that it can be used. An exception breaks the
        			// loop, leaving the count at the last image that worked.
        			getResources().getDrawable(imageResourceId);
        			imageCount = i;
        		} else {
        			break;
        		}
        	} catch (Exception e) {        		
        		break;
        	}
        }

    	AppConfig.logDebug("guideImageCount = " + imageCount);

        ImageButton btnSkip = (ImageButton) findViewById(R.id.btn_skip);
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// IndexCheck names, under StartActivity, the activity to open after the guide and
            	// passes its extras (the tab id and position) along.
            	Bundle extras = getIntent().getExtras();
            	if (extras != null && "MainTabActivity".equals(extras.getString("StartActivity"))) {
            		// Copying the launching intent keeps all its extras for MainTabActivity.
            		Intent intent = new Intent(getIntent());
            		intent.setClass(Guide.this, MainTabActivity.class);
            		startActivity(intent);
            	}
            	// The guide closes whether or not another activity was started.
            	finish();
            }
          });
        
        // ViewPager and its adapters use support library fragments
        viewPager = (ViewPager) findViewById(R.id.main_pager);
        
        final FragmentManager fm = this.getSupportFragmentManager();
        pagerAdapter = new GuidePagerAdapter(fm);                 
        pagerAdapter.context = getApplicationContext();
        // The count must be set before setAdapter, because the pager asks the adapter for its page
        // count when it is attached.
        pagerAdapter.count = imageCount;
        viewPager.setAdapter(pagerAdapter);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		AppConfig.logDebug("onOptionsItemSelected");
		AppConfig.logDebug("" + item.getItemId());
        switch (item.getItemId()) {
        // Up navigation closes the guide. The item is still passed to the superclass afterwards.
        case android.R.id.home:
            finish();
        }
        return super.onOptionsItemSelected(item);
     }

}
