package com.belrobex.TFLOW;

import android.content.Context;

/** Values for the screens' fallback "listening to" share text. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The name shown in the fallback share text: the app's label. The colour is not used. */
    public static String getColorName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
