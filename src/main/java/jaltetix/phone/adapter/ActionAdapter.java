/*
 * Base list adapter offering an onAction hook that does nothing unless overridden.
 */
package jaltetix.phone.adapter;

import android.os.Bundle;
import android.widget.BaseAdapter;

public abstract class ActionAdapter extends BaseAdapter
{
	public void onAction(String actionName, int actionId, Bundle data){
		
	};
}
