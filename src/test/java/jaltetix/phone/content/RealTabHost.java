package jaltetix.phone.content;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow puts tab indicators on the TabHost instead of its TabWidget,
 * so getCurrentTabView() is null; these shadows implements nothing and lets TabHost run its real code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Robolectric's TabSpec shadow keeps the indicator to itself; this one lets the real TabSpec keep it. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
