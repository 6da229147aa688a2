package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;

import jaltetix.phone.gip.R;

import java.util.List;
import java.util.Map;

/**
 * List template "t4": the title over the subtitle, with the image at the right. Binds the
 * same row values as Template3Adapter.
 */
public final class Template4Adapter extends Template3Adapter {
    public Template4Adapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        super(context, items, bundle, R.layout.lp_template4);
    }
}
