/*
 * Turns a stream URL into the URL of a stats page on the same server, downloads a capped number of
 * bytes of it and parses the text inside its body into a StreamStats. lookUp does the network work
 * and records either stats or an error code in fields, and deliver reads those fields to make the
 * one callback. A thrown URL or connection failure sets ERROR_NETWORK directly, while parse sets
 * ERROR_UNPARSABLE or ERROR_FIELD_COUNT. A cancelled task skips parsing.
 */
package com.miritix.felakuti;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast figures of a live stream: execute(streamUrl) reads
 * scheme://host:port/7.html of the stream's server. The line inside its body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * (the title may itself contain commas).
 *
 * The callback gets exactly one call on the main thread, none when the task was cancelled:
 * onStreamStats(stats) on success, or onError(streamUrl, code) on failure, with
 * ERROR_UNPARSABLE (-1): the page has no body text or a figure is not a number;
 * ERROR_NETWORK (-2): bad URL, connection failure, timeout or an HTTP status other than 200;
 * ERROR_FIELD_COUNT (-3): the body line has fewer than seven comma-separated fields.
 * The first onError argument is the stream URL, the key the screens remember as lastBadHtml
 * (for -1 and -3, a server that does not serve a usable 7.html) to skip the lookup next time.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public static final int ERROR_UNPARSABLE = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_FIELD_COUNT = -3;

    public interface DataCallback {
        void onStreamStats(StreamStats stats);

        void onError(String streamUrl, int code);
    }

    // Shoutcast servers answer 7.html only to browsers; other clients get the stream.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";
    /**
     * Connect and read waits are bounded separately, and the read bound applies to each read call
     * rather than the whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    // The page is a single short line; a server that sends audio instead is cut off here.
    private static final int MAX_BODY_BYTES = 16 * 1024;

    /**
     * The lazy (.*?) stops at the first </body>; the $ alternative, without MULTILINE, means end
     * of input and accepts a page cut off by the byte cap before its closing tag. DOTALL lets the
     * body span newlines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures the name from a Content-Type value such as text/html; charset=ISO-8859-1, with or
     * without a quote before it.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is x for a hex entity and empty for a decimal one; group 2 holds the digits, so
     * &#233; and &#xE9; both match.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    private final DataCallback callback;
    /**
     * Results of lookUp read by deliver: non-null stats means success; otherwise errorCode
     * applies, where 0 means no code was set.
     */
    private String streamUrl;
    private StreamStats stats;
    private int errorCode;

    public UrlTrackInfoTask(DataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void lookUp(String url) {
        streamUrl = url;
        String body;
        try {
            body = fetch(statsUrl(url));
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch also covers failures that are not IOExceptions, such as
            // the ClassCastException when a URL scheme's connection is not an HttpURLConnection.
            errorCode = ERROR_NETWORK;
            return;
        }
        // Once cancelled, parsing is skipped and stats stays null.
        if (!isCancelled()) {
            parse(body);
        }
    }

    @Override
    protected void deliver() {
        if (callback == null) {
            return;
        }
        if (stats != null) {
            callback.onStreamStats(stats);
        } else {
            // Zero falls back to ERROR_UNPARSABLE, so onError never receives 0, including after a
            // lookUp that ended with neither result.
            callback.onError(streamUrl, errorCode != 0 ? errorCode : ERROR_UNPARSABLE);
        }
    }

    /** http://host:port/any/path gives http://host:port/7.html. */
    static URL statsUrl(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Protocol, host and port are kept, and the path and query are dropped. getPort gives -1
        // when the URL names no port, and this constructor then uses the protocol's default port.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html");
            connection.setUseCaches(false);
            // Any status other than 200 becomes an IOException, which lookUp reports as
            // ERROR_NETWORK.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size is checked before each read, so the body can go past the cap by up to
                // one buffer: at 16380 bytes one more 4096-byte read gives 20476. A server that
                // streams audio is therefore cut off after about 20 KB instead of being read
                // forever.
                while (out.size() < MAX_BODY_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Bytes are decoded only after all are collected, so a multi-byte character split
                // across two reads still decodes; one cut by the cap may not.
                return new String(out.toByteArray(), charsetOf(connection.getContentType()));
            } finally {
                in.close();
            }
        } finally {
            // Disconnect runs even when the status check throws.
            connection.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find()) {
                try {
                    // forName throws IllegalCharsetNameException or UnsupportedCharsetException,
                    // both RuntimeExceptions, for a name it cannot use, and UTF-8 is used instead.
                    return Charset.forName(m.group(1));
                } catch (RuntimeException e) {
                    // unknown charset: fall through
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    private void parse(String page) {
        Matcher m = BODY.matcher(page);
        // A page without a body tag is taken whole, so a bare text answer still parses.
        String line = m.find() ? m.group(1) : page;
        // Tags inside the body are removed and surrounding whitespace trimmed, leaving only the
        // comma line.
        line = line.replaceAll("<[^>]*>", "").trim();
        if (line.length() == 0) {
            errorCode = ERROR_UNPARSABLE;
            return;
        }
        // The limit of 7 keeps commas in the title: 12,1,30,500,9,128,Song, Part 2 splits into six
        // figures and the field Song, Part 2.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_FIELD_COUNT;
            return;
        }
        int[] figures = new int[6];
        try {
            // Only the first six fields must be integers, and spaces around each are allowed; a
            // value beyond int range also throws NumberFormatException.
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            errorCode = ERROR_UNPARSABLE;
            return;
        }
        // Arguments follow the order of the body line, with the title trimmed and its entities
        // decoded last.
        stats = new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4],
                figures[5], unescape(fields[6].trim()));
    }

    private static String unescape(String text) {
        // Text without & can hold no entity, so it is returned as is.
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher m = NUMERIC_ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement;
            try {
                // Digits too long for an int throw NumberFormatException, and Character.toChars
                // rejects code points above 0x10FFFF; both are IllegalArgumentExceptions, so the
                // entity is then left as written, as is &#1a;, whose digits are not decimal.
                int code = Integer.parseInt(m.group(2), m.group(1).length() > 0 ? 16 : 10);
                replacement = new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                replacement = m.group();
            }
            // quoteReplacement stops a decoded $ or backslash from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
        return sb.toString()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
