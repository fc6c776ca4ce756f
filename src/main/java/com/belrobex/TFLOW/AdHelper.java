package com.belrobex.TFLOW;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: the project has no ad SDK, so no ads are loaded or shown. This only hides the screens'
 * ad container, so the calls the screens make keep their place.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset without an ad SDK. */
    public static void reset() {
    }
}
