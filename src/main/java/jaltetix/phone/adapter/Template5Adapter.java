package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

/**
 * List template "t5": a wide image with the title and subtitle under it. Binds the
 * same row values as Template3Adapter.
 */
public final class Template5Adapter extends Template3Adapter {
    public Template5Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        super(context, items, bundle, R.layout.lp_template5);
    }
}
