package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

/**
 * List template "t2": a small image at the left, the title over the subtitle beside it. Binds the
 * same row values as Template3Adapter.
 */
public final class Template2Adapter extends Template3Adapter {
    public Template2Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        super(context, items, bundle, R.layout.lp_template2);
    }
}
