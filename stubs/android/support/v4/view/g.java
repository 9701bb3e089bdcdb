// Stand-in for an obfuscated name: android.support.v4.view.g is the shrunk form of MenuItemCompat's
// action-view calls, which no served support package contains under this name. Written from the
// app's call sites: b(item) shows the refresh spinner on the item, a(item) removes it.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Starts the spinner: the item's action view becomes the app's progress layout. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.miritix.felakuti.R.layout.refresh_progress);
    }

    /** Stops the spinner: the item shows its icon or title again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
