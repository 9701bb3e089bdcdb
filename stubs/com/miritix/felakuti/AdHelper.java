// Stand-in for the ad network helper: this build has no ad network, so the ad area stays empty.
package com.miritix.felakuti;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves the ad area empty and hides it. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh without an ad network. */
    public static void onActivityRestart() {
    }
}
