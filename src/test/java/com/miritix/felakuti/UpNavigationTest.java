/*
 * Checks two things: launcher screens leave the Up option off, and Up from a screen reaches the
 * first parent that AndromoActivity.ParentNavigation accepts. Child swaps in a list of parent
 * names where every entry except the last must be rejected. The second test needs no AppHost
 * because the activity is only constructed, never set up.
 */
package com.miritix.felakuti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/** Up goes to the first usable class named in activity_000_classes; the app names none. */
@RunWith(RobolectricTestRunner.class)
public class UpNavigationTest {

    @Test
    public void launcherScreensShowNoUp() throws Exception {
        // The host stays up while both screens are set up, and `finally` stops it even if an
        // assertion fails.
        AppHost host = new AppHost();
        try {
            for (Class<? extends AndromoActivity> screen
                    : Arrays.asList(Audio539919.class, Audio539929.class)) {
                ActivityController<? extends AndromoActivity> controller =
                        Robolectric.buildActivity(screen).setup();
                int options = controller.get().getSupportActionBar().getDisplayOptions();
                // The DISPLAY_HOME_AS_UP bit must be clear. The screen name is the failure
                // message, so a failure shows which screen had it set.
                assertEquals(screen.getSimpleName(), 0, options & ActionBar.DISPLAY_HOME_AS_UP);
                controller.pause().stop().destroy();
            }
        } finally {
            host.stop();
        }
    }

    /** Parent names: blank, unknown, not an activity, itself, then a screen. */
    public static class Child extends Audio539929 {
        @Override
        public String[] getParentClassNamesArray() {
            // Only the last name must resolve. That requires names to be trimmed and a leading dot
            // to mean the app package, so " .Audio539919 " becomes
            // com.miritix.felakuti.Audio539919. The Child entry must be rejected because it names
            // the screen itself.
            return new String[]{" ", "com.miritix.felakuti.NoSuchScreen", "java.lang.String",
                    ".UpNavigationTest$Child", " .Audio539919 "};
        }
    }

    @Test
    public void upSkipsUnusableNamesAndOpensTheFirstParentScreen() {
        // get() only constructs the activity, so no lifecycle method has run before Up is pressed.
        Child child = Robolectric.buildActivity(Child.class).get();
        AndromoActivity.ParentNavigation navigation = new AndromoActivity.ParentNavigation();
        // The same parent list counts as reachable for "material" but not for "holo".
        assertTrue(navigation.isReachable(child, "material"));
        assertFalse(navigation.isReachable(child, "holo"));

        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio539919.class.getName(), up.getComponent().getClassName());
        // Up must clear the task above the parent with FLAG_ACTIVITY_CLEAR_TOP and finish the
        // child.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }
}
