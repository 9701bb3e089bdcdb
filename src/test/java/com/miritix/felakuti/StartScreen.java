/*
 * Launches each launcher screen whose class name ends with the `screen` system property, as
 * Robolectric activities built from the manifest's launcher intent, and prints a text summary of
 * each. An AppHost is created before any screen is built, and it is stopped only after the last
 * screen is torn down. `describe` reads the track list adapter and the player views of the running
 * activity.
 */
package com.miritix.felakuti;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The start command (see README): launches the screen named by -Dscreen (default: every
 * launcher screen) from the manifest's launcher entry, as Android would, with the app's
 * services and the local audio host running, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        // An empty default keeps every entry, because every name ends with "". A value such as
        // Audio539929 keeps only the class whose full name ends with it.
        String wanted = System.getProperty("screen", "");
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            if (!name.endsWith(wanted)) {
                continue;
            }
            // Copies the action, category and package of `main` and adds the explicit class, so
            // the screen receives the same launcher intent that the query matched.
            Intent intent = new Intent(main).setClassName(host.app, name);
            // Class.forName needs the resolved name to be loadable on the test classpath, and
            // asSubclass throws ClassCastException if it is not an Activity. setup() drives the
            // activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup();
            host.run(3000);
            System.out.println(describe(controller.get()));
            // Each screen is taken through pause, stop and destroy before the next entry is
            // launched, so only one is alive at a time.
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + ": "
                + activity.getTitle() + "\n");
        // The layout must contain R.id.recycler, or `list` is null and the next line throws. A
        // null adapter still prints the header and the player line.
        RecyclerView list = activity.findViewById(R.id.recycler);
        TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem track = adapter.getTrack(i);
            // Rows are numbered from 1, so adapter position 0 prints as "1. title - description".
            out.append("  ").append(i + 1).append(". ").append(track.title).append(" - ")
                    .append(track.description).append('\n');
        }
        // Prints "play" when the play button is visible and "pause" otherwise. The words "prev
        // next shuffle repeat" are fixed text and are not read from any view.
        out.append("  player: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ")
                .append(text(activity, R.id.time_total)).append("  [")
                .append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                .append("] prev next shuffle repeat\n");
        return out.toString();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
