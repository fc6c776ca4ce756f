package com.belrobex.TFLOW;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups for the screens' toolbar and player colours. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to (such as R.attr.toolbar_theme), or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapWithTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour (the default colour of its state list). */
    public static int getPrimaryTextColor(Context themed) {
        return colorOf(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The dimmed colour for "off" icons: the theme's secondary text colour, else activeColor at
     * the theme's disabled alpha.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        int dimmed = (activeColor & 0x00ffffff) | Math.round(Color.alpha(activeColor) * alpha) << 24;
        return colorOf(themed, android.R.attr.textColorSecondary, dimmed);
    }

    /** The colour value of a theme attribute (such as R.attr.colorPrimary), or 0. */
    public static int getAttrColor(Context context, int attr) {
        return colorOf(context, attr, 0);
    }

    private static int colorOf(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor() : fallback;
    }
}
