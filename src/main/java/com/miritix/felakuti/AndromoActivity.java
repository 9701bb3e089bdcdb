/*
 * Builds each screen in a fixed order. onCreate installs the subclass's content and either makes
 * the layout's toolbar the support action bar or hides it. onPostCreate posts a read of that
 * toolbar's colours to run after the current main-thread work. onStart schedules a single
 * onDelayedAdLoad on a main-looper handler, which onDestroy cancels. Up taps go through
 * ParentNavigation.findParent, which resolves the subclass's parent class names by reflection and
 * brings that screen back to the top of the task. The toolbar field is the state these steps
 * share: it is null whenever there is no toolbar or it is disabled, and every colour read checks
 * for that first.
 */
package com.miritix.felakuti;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: content from the setContentView() hook, the layout's Toolbar as the
 * support action bar, Up to a parent screen, the toolbar colours handed to onToolbarSwatchReady
 * once the screen is built, and one delayed onDelayedAdLoad after the first start.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** The "no swatch" value for onToolbarSwatchReady. */
    private static final int NO_COLOR = -1;
    /**
     * Time between the first onStart and the onDelayedAdLoad call, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MS = 500L;

    /**
     * Bound to the main looper, so delayedAdLoad runs on the UI thread and onDestroy can remove it
     * from the same queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Skips the hook when the screen is already closing, e.g. when finish() was called
            // within the 500 ms.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };
    /**
     * Set on the first onStart and never cleared, so coming back from the background (onStop, then
     * onStart) posts no second load; a recreated instance starts with it false again.
     */
    private boolean adLoadPosted;
    /**
     * Null when the layout has no R.id.toolbar or isToolbarEnabled() is false;
     * getToolbarForegroundColor relies on deliverToolbarSwatch checking this first.
     */
    private Toolbar toolbar;

    /** Sets the screen's content view; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True if the status bar should take the toolbar's background colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the candidate parent screens (see ParentNavigation). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Receives the toolbar's background (NO_COLOR when it has no plain colour) and title colour. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called once, a short time after the screen first starts. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar only exists once the content view is
        // set.
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                // A disabled toolbar is hidden and dropped from the field, so no action bar comes
                // from it and the swatch reports NO_COLOR for both colours.
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }

        // Can still be non-null without the toolbar when the theme supplies its own action bar;
        // the Up arrow follows isParentReachable() either way.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted, so the subclass's onCreate has finished (its control bar is inflated by then).
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted read can run after the screen has started finishing; no colours are
                // delivered then.
                if (!isFinishing()) {
                    deliverToolbarSwatch();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a pending load so onDelayedAdLoad is never called on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        // Updates the activity title as well as the action bar's; the bar part is skipped when
        // there is no action bar.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu; no screen asks for tinted icons (tintIcons). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home-as-up item is handled here; with no resolvable parent, Up falls through to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentNavigation.findParent(this);
            if (parent != null) {
                Intent up = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing parent instance in the
                // task and drops the screens above it, instead of stacking a new copy; finish()
                // then removes this screen as well.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the toolbar's colours and hands them to onToolbarSwatchReady; with no toolbar both
     * values stay NO_COLOR.
     */
    private void deliverToolbarSwatch() {
        int background = NO_COLOR;
        int foreground = NO_COLOR;
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            // Only a plain ColorDrawable has a single colour to read; a gradient, an image or a
            // null background leaves NO_COLOR.
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
            foreground = getToolbarForegroundColor();
        }
        // Window.setStatusBarColor exists from Lollipop on, so older devices skip the tint.
        if (getHandleCustomWindowColor() && background != NO_COLOR
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, foreground);
    }

    /** The colour of the toolbar's title text, else its theme's primary text colour. */
    private int getToolbarForegroundColor() {
        // The title view is found by comparing each TextView child's text with the toolbar's
        // title; the first match wins.
        CharSequence title = toolbar.getTitle();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), title)) {
                return ((TextView) child).getCurrentTextColor();
            }
        }
        return ThemeUtils.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary);
    }

    /**
     * Finds a screen's parent: the first class named in its getParentClassNamesArray() that
     * exists, is an Activity and is not the screen itself. A name starting with "." is taken
     * relative to the app's package.
     */
    public static class ParentNavigation {
        /** The style of Up this base offers: the toolbar's home-as-up arrow. */
        public static final String STYLE_MATERIAL = "material";

        public ParentNavigation() {
        }

        /** True if the activity has a parent screen that Up in the given style can reach. */
        public boolean isReachable(Activity activity, String style) {
            // Any style other than "material" is never reachable, even when a parent class exists.
            return STYLE_MATERIAL.equals(style) && findParent(activity) != null;
        }

        /**
         * Returns null for activities not built on this base and for a null names array; otherwise
         * the names are tried in array order and the first fit wins.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                String className = name.trim();
                if (className.startsWith(".")) {
                    // E.g. ".MainActivity" with the package name p.q becomes "p.q.MainActivity".
                    className = activity.getPackageName() + className;
                }
                try {
                    // Class.forName also runs the class's static initialiser. A name that is the
                    // screen's own class, or that is not an Activity, is skipped just like a
                    // missing one.
                    Class<?> candidate = Class.forName(className);
                    if (candidate != activity.getClass() && Activity.class.isAssignableFrom(candidate)) {
                        return candidate;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of this app: try the next name.
                }
            }
            return null;
        }
    }
}
