package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

/**
 * List template "t6": the title with the subtitle at its right on one line, the image after them. Binds the
 * same row values as Template3Adapter.
 */
public final class Template6Adapter extends Template3Adapter {
    public Template6Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        super(context, items, bundle, R.layout.lp_template6);
    }
}
