// Stands in for a device's TabHost under Robolectric: Robolectric's own TabHost shadow keeps the
// tabs (and their specs) in a list of its own and never adds their indicators to the TabWidget. This shadow adds no
// methods to the view group's, so it replaces that one and the framework's TabHost runs as it does
// on a device.
// robolectric.properties names it.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** Replaces Robolectric's TabSpec shadow the same way, so the spec keeps its indicator. */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }
}
