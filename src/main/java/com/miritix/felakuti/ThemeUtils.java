/*
 * Reads colours and style ids from a Context's theme and builds a copy of that theme with an
 * overlay style applied. It also derives control colours: the theme that obtainTheme returns can
 * go to getActiveColor, whose result getInactiveColor then dims.
 */
package com.miritix.felakuti;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and themes looked up from theme attributes.
 */
public final class ThemeUtils {
    /** Used for an inactive colour when a theme gives no android:disabledAlpha. */
    private static final float DEFAULT_INACTIVE_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /** The colour the context's theme gives attr, or 0 if it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            // getColor returns 0 both when the theme sets nothing and when it sets a transparent
            // black, so the two cases look the same.
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even when reading the value throws.
            a.recycle();
        }
    }

    /** The style/theme resource id the context's theme gives attr, or 0 if it gives none. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references through to the final resource; resourceId is 0 when
        // the value is a literal and not a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style resId applied on top (e.g. a toolbar theme overlay). */
    public static Resources.Theme obtainTheme(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme is a copy of the context's theme, so the overlay below leaves the
        // context's own theme unchanged.
        theme.setTo(context.getTheme());
        // force true lets the overlay's values replace the ones already set.
        theme.applyStyle(resId, true);
        return theme;
    }

    /** The theme's primary text colour: the colour of active controls drawn over it. */
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // White is used when the theme defines no textColorPrimary.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** activeColor dimmed by the theme's android:disabledAlpha. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float factor;
        try {
            factor = a.getFloat(0, DEFAULT_INACTIVE_ALPHA);
        } finally {
            a.recycle();
        }
        // Example: activeColor 0xFFFFFFFF with factor 0.5 gives round(255 * 0.5) = 128, that is
        // 0x80.
        int alpha = Math.round(Color.alpha(activeColor) * factor);
        // The mask keeps the RGB bits and the shifted alpha replaces the top byte, so the example
        // yields 0x80FFFFFF.
        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }
}
