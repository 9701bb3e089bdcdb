/*
 * Sets a list row's track as the ringtone, notification or alarm sound on each screen, by passing
 * menu items to the activity's context-item handler. The items are built the same way a long press
 * builds them. An item's group id picks the sound type (the tests use 1 for ringtone, 2 for
 * notification and 3 for alarm), and its item id is the row. A fake media store receives the rows
 * the app inserts. The tests switch the write-settings app op, the external storage state and the
 * storage permission to walk through each consent step, and they answer the permission request
 * themselves. They then check the copied public file, the inserted row and the default sound URI
 * each type points to.
 */
package com.miritix.felakuti;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A row's context menu sets its track as ringtone, notification or alarm sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The second value is the row that holds a live stream, which differs between the two screens.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio539919.class, 3}, {Audio539929.class, 2}});
    }

    /** The system's MediaStore: the host's part, as Robolectric has none. */
    public static class FakeMediaStore extends ContentProvider {
        final Map<Long, ContentValues> rows = new TreeMap<>();
        private long nextId = 1;

        /**
         * Resolves a content URI by its trailing id; an id that was never inserted gives null.
         */
        ContentValues row(Uri uri) {
            return rows.get(ContentUris.parseId(uri));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The returned URI ends in the new id, which soundRow later parses back.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }
        @Override public int delete(Uri uri, String where, String[] args) {  // where: "_data=?"
            // Reports 1 if any row went, so setting the same file a second time removes its
            // earlier row.
            return rows.values().removeIf(v -> args[0].equals(v.getAsString(DATA))) ? 1 : 0;
        }
        @Override public String getType(Uri uri) {
            return row(uri).getAsString(MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Class<? extends Activity> screen;
    private final int liveRow;
    private AppHost host;
    private FakeMediaStore media;
    private Activity activity;

    public RingtoneTest(Class<? extends Activity> screen, int liveRow) {
        this.screen = screen;
        this.liveRow = liveRow;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Registered under the MediaStore authority, so the app's inserts and deletes, and the
        // default ringtone URIs, reach this fake.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Mounted by default; one test unmounts it for a single step and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void alarmThroughWriteSettingsAndStoragePermission() throws Exception {
        // Write settings are denied first, so the alarm request opens with the explanation dialog.
        allowWriteSettings(false);
        launch();
        select(0, 3);
        assertEquals(host.app.getString(R.string.write_settings_permission_request), dialogMessage());
        // Positive opens the system's manage-write-settings screen for this package, with request
        // code 50.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.miritix.felakuti", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The screen checks canWrite again instead of relying on the result code: once writing is
        // allowed, even a CANCELED result moves on to the storage request, which is made with code
        // 3.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        grantStorage(3, true);
        // Gives the background copy and the insert time to finish.
        host.run(1500);

        // The alarm copy goes to the public alarms folder under the file's own name; row 0's bytes
        // must equal the bundled asset.
        File file = publicFile(DIRECTORY_ALARMS, "track1.wav");
        ContentValues row = soundRow(TYPE_ALARM);
        assertEquals(file.getPath(), row.getAsString(DATA));
        assertEquals(track(0).title, row.getAsString(TITLE));
        assertTrue(row.getAsBoolean(AudioColumns.IS_ALARM));
        assertArrayEquals(bytes(host.app.getAssets().open("audio/track1.wav")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachGroupSetsItsOwnTypeInItsOwnFolderOnce() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // A ringtone for row 1, then the notification sound for row 0 twice.
        select(1, 1);
        select(0, 2);
        select(0, 2);  // again: the new row replaces the old one
        host.run(1500);

        // Only two rows remain, because the repeated notification deleted its earlier row by path
        // before inserting again.
        assertEquals(2, media.rows.size());
        File remote = publicFile(DIRECTORY_RINGTONES, "track2.wav");
        assertEquals(remote.getPath(), soundRow(TYPE_RINGTONE).getAsString(DATA));
        // Row 1's file is fetched from its URL and saved whole in the ringtones folder.
        assertArrayEquals(bytes(new URL(track(1).uri).openStream()), Files.readAllBytes(remote.toPath()));
        assertEquals(publicFile(DIRECTORY_NOTIFICATIONS, "track1.wav").getPath(),
                soundRow(TYPE_NOTIFICATION).getAsString(DATA));
        // The alarm type was never chosen, so its default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamMissingStorageAndRingtoneWithoutTelephony() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // A live-stream row is refused with a toast before any permission step.
        select(liveRow, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the alarm request stops at a toast and nothing is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(0, 3);
        assertEquals("Unable to set the alarm sound: no external storage is available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MenuItem ringtone = menuItem(0, 1);  // the menu as built while the device could call
        // Telephony is dropped after the item was built: a rebuilt menu lacks group 1, and the
        // handler still refuses the stale item when it is selected.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull("no ringtone entry without telephony", menuItem(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // After the host runs, none of the refused attempts has inserted a row.
        host.run(1000);
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void decliningAStepSetsNothingUntilTheUserAgrees() throws Exception {
        allowWriteSettings(false);
        launch();
        // Negative on the explanation dialog starts neither the settings screen nor anything else.
        select(0, 2);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        select(0, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull("still not allowed: no storage request", shadowOf(activity).getNextStartedActivityForResult());

        allowWriteSettings(true);
        // With writing allowed, the screen goes straight to the storage request; its code matches
        // the group id, 2 here and 3 in the alarm test. Denying it leaves the store empty.
        select(0, 2);
        grantStorage(2, false);
        host.run(1000);
        assertTrue(media.rows.isEmpty());

        // Asked again, Android wants the reason shown first.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, the storage explanation dialog comes first, and the request
        // follows only after positive.
        select(0, 2);
        assertEquals(host.app.getString(R.string.file_save_permission_request), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        grantStorage(2, true);
        host.run(1500);
        assertEquals(1, media.rows.size());
        assertTrue(soundRow(TYPE_NOTIFICATION).getAsBoolean(AudioColumns.IS_NOTIFICATION));
    }

    private void launch() {
        // Runs the host for 3 s after setup, so the list is filled before any row is read.
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run(3000);
    }

    private AudioItem track(int row) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getTrack(row);
    }

    /** The row's context menu as Android builds it on a long press; null if it lacks the group. */
    private MenuItem menuItem(int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolls and idles the main looper, so the row has a bound view holder before its view
        // builds the menu.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // A real ContextMenuBuilder is filled by the row view's createContextMenu, which runs the
        // screen's menu code as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Both group and item id must match, because every row's entries share the same group
            // ids.
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == row) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        activity.onContextItemSelected(menuItem(row, group));
        // Idles so the dialogs and toasts the handler posts exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED makes canWrite return false; the assertion confirms the shadow gives the
        // answer the test wants.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    /** Answers the storage request the screen made, as the system's permission screen does. */
    private void grantStorage(int expectedCode, boolean granted) {
        // The permission request is recorded as an activity started for result with the
        // request-permissions action; reading it also removes it, so a later call sees only newer
        // requests.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        assertEquals(expectedCode, asked.requestCode);
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        // The grant is also made on the application, so later permission checks agree with the
        // result delivered below.
        if (granted) {
            shadowOf(host.app).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivered as RESULT_OK, carrying the names and one result per name, which is the form
        // the activity's permission callback is fed from.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    private static String dialogMessage() {
        // Reads the message view of the dialog shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so whatever the button starts has happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(InputStream stream) throws Exception {
        // Closes the stream once it has been read to the end.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    private static File publicFile(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /** The media-store row the type's default sound points at. */
    private ContentValues soundRow(int type) {
        // Parses the id off the default URI stored for the type and returns the fake's row with
        // that id.
        return media.row(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }
}
