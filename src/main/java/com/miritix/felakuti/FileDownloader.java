/*
 * Downloads run one at a time on the IntentService worker thread, while onStartCommand runs on the
 * main thread as each intent arrives. Because of this, a cancel reaches the cancelled set before
 * the downloads queued ahead of it finish. takeCancel checks that set before the request, after
 * each read and after the loop. Results go out as local broadcasts whose action is the BROADCAST
 * prefix plus a state name.
 */
package com.miritix.felakuti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time. The data goes to
 * TO_PATH + ".part" and is renamed to TO_PATH once complete, so TO_PATH only ever holds a whole
 * file. Every broadcast carries the request's extras back (AUDIO_CACHE_FILENAME, FROM_URI,
 * TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, ...), plus PROGRESS_BYTES and TOTAL_BYTES on PROGRESS and
 * ERROR_MESSAGE on ERROR.
 *
 * action.CANCEL (FROM_URI) is noted as soon as it arrives, so it stops a running download as well
 * as one still queued; a cancel for a URI that nothing downloads is answered with CANCELLED too.
 */
public class FileDownloader extends IntentService {

    static final String PARTIAL_SUFFIX = ".part";

    private static final String ACTION_CANCEL = "com.miritix.felakuti.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.miritix.felakuti.FileDownloader.broadcast.";
    private static final String EXTRA = "com.miritix.felakuti.extra.";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 250;

    // URIs whose cancel has arrived and not yet been acted on
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    // URIs whose cancel a download has acted on, so the queued cancel itself stays silent
    private final Set<String> cancelsDone = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the queue, so the URI is marked while an earlier
        // download of it may still be reading, and that download's loop sees the mark after its
        // next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Trace: a cancel for URI u arrives while u downloads. onStartCommand adds u to
            // cancelled, the read loop's takeCancel moves u to cancelsDone, and the download sends
            // CANCELLED. When this queued intent is handled, cancelsDone.remove returns true and
            // nothing more is sent. If nothing downloaded u, remove returns false, so u is dropped
            // from cancelled and this intent sends CANCELLED itself.
            if (fromUri != null && !cancelsDone.remove(fromUri)) {
                cancelled.remove(fromUri);
                broadcast("CANCELLED", intent);
            }
            return;
        }

        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing source or target is reported as ERROR with the request's extras, so the
        // listener can still match it to its record.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // A cancel that arrived while this request waited in the queue ends it before any network
        // access.
        if (takeCancel(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }

        File target = new File(toPath);
        // OVERWRITE defaults to false, so an existing target is reused: no request is made and
        // DOWNLOADED is sent at once.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // Only whole downloads are ever renamed to a target path, so the file is complete.
            broadcast("DOWNLOADED", intent);
            return;
        }

        broadcast("DOWNLOADING", intent);
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode performs the request; a status outside 200 to 299 ends as ERROR
            // before any file is opened.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            // The response's media type is checked against the caller's UNACCEPTABLE_MIME_TYPES
            // list; for example, an HTML page served with status 200 is refused when the list
            // holds "text/html".
            if (isRefused(mimeType, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }
            // A value of 0 means the length is unknown; that turns off the short-read check below
            // and makes the last progress report use the number of bytes read.
            long totalBytes = contentLengthOf(connection);

            File parent = partial.getParentFile();
            if (parent != null) {
                // If the directories cannot be made, opening the output stream throws an
                // IOException, which the catch below reports as ERROR.
                parent.mkdirs();
            }
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The check comes after each read and before the chunk is written, so a cancel
                    // takes effect within one read of at most 16384 bytes or one read timeout.
                    if (takeCancel(fromUri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends PROGRESS;
                    // later chunks send it at most once per PROGRESS_INTERVAL_MS.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // The second takeCancel catches a cancel that arrived after the last read; in both
            // cases the partial file is removed and the target is left as it was.
            if (wasCancelled || takeCancel(fromUri)) {
                partial.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // Example: with Content-Length 1000 and a stream that ended after 600 bytes, this
            // sends ERROR "Download ended after 600 of 1000 bytes" and deletes the partial file.
            // Receiving more bytes than announced is not refused.
            if (totalBytes > 0 && progressBytes < totalBytes) {
                partial.delete();
                broadcastError(intent, "Download ended after " + progressBytes + " of " + totalBytes + " bytes: " + fromUri);
                return;
            }
            // A final report at 100%; with an unknown length the total equals the bytes read, for
            // example 4096 of 4096.
            broadcastProgress(intent, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
            if (target.exists()) {
                // The target exists here only when OVERWRITE was set or the file appeared during
                // the download; it is deleted so the renamed partial file takes its place.
                target.delete();
            }
            if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(intent, "Unable to write " + toPath);
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            partial.delete();
            broadcastError(intent, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // This runs on every path once the connection exists, including the early returns for
            // a bad status or a refused type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // True once per cancel of fromUri; the cancel intent still queued then stays silent.
    private boolean takeCancel(String fromUri) {
        if (cancelled.remove(fromUri)) {
            cancelsDone.add(fromUri);
            return true;
        }
        return false;
    }

    // "Text/HTML; charset=utf-8" gives "text/html"; null gives "".
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Parameters after the first ';' are dropped, and Locale.US keeps the lowercasing the same
        // whatever the device locale.
        int cut = contentType.indexOf(';');
        String type = cut >= 0 ? contentType.substring(0, cut) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    // A refused entry matches the type exactly, or by its major type when written "text/*".
    private static boolean isRefused(String mimeType, ArrayList<String> refused) {
        // An unknown content type is never refused.
        if (refused == null || mimeType.length() == 0) {
            return false;
        }
        for (String entry : refused) {
            String type = mimeTypeOf(entry);
            if (type.equals(mimeType)
                    || (type.endsWith("/*") && mimeType.startsWith(type.substring(0, type.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    // The Content-Length, or 0 when the server does not say
    private static long contentLengthOf(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                // A negative length is clamped to 0, and an unparseable one also gives 0; both
                // mean unknown.
                return Math.max(0, Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String what, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(what, request));
    }

    private static Intent reply(String what, Intent request) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
