/*
 * Finds the app's name from its own resources: either the resource id of its label, or a display
 * string taken from a given id or, failing that, from the label.
 */
package com.miritix.felakuti;

import android.content.Context;

/**
 * Small lookups of the app's own resources.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    /** The resource id of the app's label (android:label of the application), or 0. */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId names; for 0 or less, the app's label as the package manager shows it. */
    public static String getDisplayName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        // loadLabel returns a CharSequence, which String.valueOf turns into a String; this branch
        // also serves a label given as plain text with no resource id.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
