/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent hands
 * the extras to setSound, which first validates the item and type and prepares the target
 * directory. copyTrack then downloads or copies the track through a temporary ".part" file. Next
 * insertIntoMediaStore registers the file, and only then does the new row become the default
 * sound. Every failure surfaces as an IOException or RuntimeException, and onHandleIntent turns it
 * into an ERROR broadcast. broadcast then adds the extras shared by both outcomes.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. Started with AUDIO_ITEM
 * (AudioItem), AUDIO_FOLDER (asset folder of the playlist) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 or TYPE_ALARM 4). It copies the track
 * (a bundled asset from assets/folder/uri, or a remote file) into the public Ringtones,
 * Notifications or Alarms directory, adds it to MediaStore.Audio.Media and makes it the default
 * sound of that type. Then it broadcasts RINGTONE_SET (with RINGTONE_TYPE, AUDIO_ITEM and
 * RINGTONE_URI) or ERROR (with RINGTONE_TYPE, AUDIO_ITEM and ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Every public extra and action starts with this prefix, which keeps them distinct from other
     * apps' names.
     */
    private static final String PREFIX = "com.miritix.felakuti.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Both timeouts apply only to remote downloads; reading a bundled asset has no timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    public SetRingtoneService() {
        // The name passed to IntentService names its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass a null intent; nothing is broadcast then, because there is no item
        // or type to report.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            // setSound reports every failure by throwing and never returns null, so ringtoneUri
            // can be used here without a check.
            Uri ringtoneUri = setSound(item, folder, type);
            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
            broadcast(result, item, type);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound", e);
            Intent result = new Intent(ACTION_ERROR);
            // getMessage may be null; String.valueOf then sends "null" rather than leaving the
            // extra out.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(result, item, type);
        }
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // These checks come before any disk access, so a bad item never creates a directory or
        // file.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track");
        }
        if (item.type != null && item.type.isLiveStream()) {
            throw new IOException("A live stream can't be a sound");
        }
        // The type is mapped before storage is checked, so an unknown type fails with its own
        // message.
        String directory = directoryFor(type);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the directory is missing; a plain file at that path fails both
        // tests and throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }

        // The same track always gives the same file name, so setting it again overwrites the
        // earlier copy.
        File file = new File(dir, fileNameOf(item));
        String mimeType = copyTrack(item, folder, file);

        String title = item.title != null && item.title.length() > 0
                ? item.title : file.getName();
        Uri uri = insertIntoMediaStore(file, title, item.artist, mimeType, type);
        // The default is set last, so it only ever points at a row that was inserted.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    private static String directoryFor(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Unknown sound type " + type);
        }
    }

    /** The last path segment of the track's uri, made safe as a file name. */
    private static String fileNameOf(AudioItem item) {
        String name = item.isAsset() ? new File(item.uri).getName()
                : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.trim().length() == 0) {
            name = item.title != null && item.title.length() > 0 ? item.title : "sound";
        }
        // Keeps ASCII letters, digits, underscore, space, dot, parentheses and hyphen, and
        // replaces every other character: "a:b?.mp3" -> "a_b_.mp3".
        name = name.trim().replaceAll("[^\\w .()-]", "_");
        // A leading dot would make the file hidden, so ".mp3" becomes "_.mp3".
        return name.startsWith(".") ? "_" + name : name;
    }

    /** Copies the track into file and returns its MIME type, null when unknown. */
    private String copyTrack(AudioItem item, String folder, File file) throws IOException {
        // The MIME type comes from the file extension first; the server's Content-Type is used
        // only when the extension gives none.
        String mimeType = mimeTypeOf(file.getName());
        // Data is written to file.part and renamed at the end, so a failed copy never leaves a
        // partial file under the final name.
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (item.isAsset()) {
                // Asset paths are resolved inside the playlist's folder: folder "pl" and uri
                // "a.mp3" give "pl/a.mp3".
                String path = folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // getResponseCode opens the connection; any status other than 200 aborts before
                // anything is written.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                String contentType = connection.getContentType();
                if (contentType != null) {
                    // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg".
                    contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    // A text/ body, such as an HTML error page sent with status 200, is refused
                    // rather than saved as a sound.
                    if (contentType.startsWith("text/")) {
                        throw new IOException("Not audio: " + contentType);
                    }
                    if (mimeType == null && contentType.startsWith("audio/")) {
                        mimeType = contentType;
                    }
                }
                in = connection.getInputStream();
            }
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read may return fewer bytes than the buffer holds, so only n bytes are written;
                // -1 marks the end of the stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the rename, so the renamed file holds every written
                // byte.
                out.close();
            }
            // An older copy is deleted first, so renameTo never has to overwrite an existing file.
            if (file.exists() && !file.delete()) {
                throw new IOException("Can't replace " + file);
            }
            if (!part.renameTo(file)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            // The input is closed on every path, including failures before the output file was
            // opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this removes only what
            // a failed copy left behind.
            if (part.exists()) {
                part.delete();
            }
        }
        return mimeType;
    }

    private static String mimeTypeOf(String fileName) {
        // The last dot counts: "a.b.mp3" gives "mp3", and a name with no dot has no type.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Fallbacks apply only when MimeTypeMap knows neither extension.
        if (mimeType == null && "wav".equals(extension)) {
            mimeType = "audio/x-wav";
        } else if (mimeType == null && "mp3".equals(extension)) {
            mimeType = "audio/mpeg";
        }
        return mimeType;
    }

    /** Replaces any earlier row for the same file, so setting a track twice leaves one row. */
    private Uri insertIntoMediaStore(File file, String title, String artist, String mimeType,
                                     int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String path = file.getAbsolutePath();
        // The old row is deleted by path before the insert; without this, each repeat would add
        // another row for the same file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The size is read after the copy, so it matches the bytes on disk.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        if (artist != null && artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        }
        // Exactly one of the three flags is true, the one matching type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = resolver.insert(contentUri, values);
        // A null result from insert becomes an IOException, so onHandleIntent broadcasts ERROR and
        // the default sound is left unchanged.
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private void broadcast(Intent result, AudioItem item, int type) {
        // Every category on an intent must appear in a receiver's IntentFilter, so listeners must
        // declare CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The item is null when the intent carried none; the type is always sent.
        if (item != null) {
            result.putExtra(EXTRA_AUDIO_ITEM, item);
        }
        // The broadcast is local and stays within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
