// Stand-in for the app's ad service (AdManager): there is no ad network in this build, so no ad
// is ever shown and the ad container stays empty.
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into container (may be null); without an ad service it stays empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Ad state reset when a screen restarts; there is no state to reset. */
    public static void reset() {
    }
}
