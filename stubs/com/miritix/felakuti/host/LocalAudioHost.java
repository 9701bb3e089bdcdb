/*
 * Stand-in for the internet audio servers the app's tracks name: runs only on loopback for runs and tests.
 * A small HTTP/1.1 server on 127.0.0.1 (plain java.net, one thread per connection, Connection: close) serving
 *   GET /audio/<name>.wav  generated WAV tones (PCM 8 kHz mono 8-bit) for the names in TRACKS, 404 for others
 *   GET /live              an endless audio/mpeg-typed stream; each open connection is a live listener
 *   GET /7.html            Shoutcast figures: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE
 *   GET /playlist.m3u      extended M3U listing the PLAYLIST_TRACKS on this host
 *   GET /page.html         a plain text/html page
 * HEAD is answered with the same headers and no body. Unique listeners are the distinct
 * (remote address, User-Agent) pairs seen on /live, since every loopback client shares one address.
 */
package com.miritix.felakuti.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalAudioHost {

    public static final int DEFAULT_PORT = 8539;

    /** Served tracks: name (as in /audio/<name>.wav), title, tone in Hz, length in seconds. */
    private static final Object[][] TRACKS = {
            {"track1", "Tone A440", 440, 4},
            {"track2", "Tone C523", 523, 5},
            {"track3", "Tone E330", 330, 3},
            {"track4", "Tone G392", 392, 4},
            {"track5", "Tone D294", 294, 3},
    };
    /** Names listed by /playlist.m3u, in order. */
    private static final String[] PLAYLIST_TRACKS = {"track3", "track4", "track5"};

    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int LIVE_CHUNK = BITRATE * 1000 / 8 / 10; // ~100 ms worth at 128 kbit/s
    private static final byte[] LIVE_TONE = tone(440, 1);

    private int port;
    private ServerSocket server;
    private final Set<Socket> connections = new HashSet<Socket>();
    private final Set<String> listenerKeys = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile int throttle;
    private volatile boolean broken7Html;
    private volatile String songTitle = "Local Tone Radio";

    public LocalAudioHost(int port) {
        this.port = port;
    }

    /** Binds 127.0.0.1 only; port 0 picks a free port. */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        port = s.getLocalPort();
        server = s;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(s);
            }
        }, "LocalAudioHost-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Closes the server socket and every open connection (live listeners included). */
    public void stop() {
        ServerSocket s;
        List<Socket> open;
        synchronized (this) {
            s = server;
            server = null;
            open = new ArrayList<Socket>(connections);
            connections.clear();
        }
        closeQuietly(s);
        for (Socket c : open) {
            closeQuietly(c);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + (path.startsWith("/") ? path : "/" + path);
    }

    /** Bytes per second for WAV bodies; 0 = unthrottled. */
    public void setThrottle(int bytesPerSecond) {
        throttle = Math.max(0, bytesPerSecond);
    }

    public void setSongTitle(String title) {
        songTitle = title == null ? "" : title.replace('\r', ' ').replace('\n', ' ');
    }

    public void setBroken7Html(boolean broken) {
        broken7Html = broken;
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            final Socket c;
            try {
                c = s.accept();
            } catch (IOException e) {
                return; // closed by stop()
            }
            synchronized (this) {
                if (server != s) {
                    closeQuietly(c);
                    return;
                }
                connections.add(c);
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(c);
                    } catch (IOException e) {
                        // client hung up or sent garbage
                    } finally {
                        synchronized (LocalAudioHost.this) {
                            connections.remove(c);
                        }
                        closeQuietly(c);
                    }
                }
            }, "LocalAudioHost-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket c) throws IOException {
        c.setSoTimeout(10000);
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        String userAgent = "";
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("User-Agent")) {
                userAgent = line.substring(colon + 1).trim();
            }
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            send(out, 400, "Bad Request", "text/plain", bytes("bad request\n"), false, 0);
            return;
        }
        String method = parts[0];
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            send(out, 405, "Method Not Allowed", "text/plain", bytes("GET or HEAD only\n"), false, 0);
            return;
        }
        String path = parts[1];
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }

        if (path.equals("/live")) {
            serveLive(c, out, head, userAgent);
        } else if (path.equals("/7.html")) {
            send(out, 200, "OK", "text/html", bytes(statsPage()), head, 0);
        } else if (path.equals("/playlist.m3u")) {
            send(out, 200, "OK", "audio/x-mpegurl", bytes(playlist()), head, 0);
        } else if (path.equals("/page.html")) {
            send(out, 200, "OK", "text/html",
                    bytes("<html><head><title>Local audio host</title></head>"
                            + "<body><p>This is a web page, not audio.</p></body></html>"), head, 0);
        } else if (path.startsWith("/audio/") && path.endsWith(".wav") && track(wavName(path)) != null) {
            Object[] t = track(wavName(path));
            send(out, 200, "OK", "audio/x-wav", wav((Integer) t[2], (Integer) t[3]), head, throttle);
        } else {
            send(out, 404, "Not Found", "text/plain", bytes("not found: " + path + "\n"), head, 0);
        }
    }

    private void serveLive(Socket c, OutputStream out, boolean head, String userAgent) throws IOException {
        // The icy-name header carries the current song title, which starts as "Local Tone Radio".
        // The body is raw unsigned 8-bit PCM from LIVE_TONE, looped, even though it is typed
        // audio/mpeg, whereas a Shoutcast stream sends MPEG audio frames.
        out.write(bytes("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nCache-Control: no-cache\r\n"
                + "icy-br: " + BITRATE + "\r\nicy-name: " + songTitle + "\r\nConnection: close\r\n\r\n"));
        out.flush();
        if (head) {
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerKeys.add(c.getInetAddress().getHostAddress() + "|" + userAgent);
        }
        try {
            int pos = 0;
            while (!c.isClosed()) {
                int n = Math.min(LIVE_CHUNK, LIVE_TONE.length - pos);
                out.write(LIVE_TONE, pos, n);
                out.flush();
                pos = (pos + n) % LIVE_TONE.length;
                sleep(100);
            }
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private String statsPage() {
        if (broken7Html) {
            return "<html><body>not a stats line</body></html>";
        }
        int current;
        int peak;
        int unique;
        synchronized (this) {
            current = currentListeners;
            peak = peakListeners;
            unique = listenerKeys.size();
        }
        // The STATUS field is fixed at 1 here, whereas a Shoutcast server reports whether its
        // source is connected.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE + "," + songTitle + "</body></html>";
    }

    private String playlist() {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String name : PLAYLIST_TRACKS) {
            Object[] t = track(name);
            sb.append("#EXTINF:").append(t[3]).append(',').append(t[1]).append('\n')
                    .append(url("/audio/" + name + ".wav")).append('\n');
        }
        return sb.toString();
    }

    private static String wavName(String path) {
        return path.substring("/audio/".length(), path.length() - ".wav".length());
    }

    private static Object[] track(String name) {
        for (Object[] t : TRACKS) {
            if (t[0].equals(name)) {
                return t;
            }
        }
        return null;
    }

    private static void send(OutputStream out, int code, String reason, String type, byte[] body,
                             boolean head, int bytesPerSecond) throws IOException {
        out.write(bytes("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n"));
        if (!head) {
            if (bytesPerSecond <= 0) {
                out.write(body);
            } else {
                int chunk = Math.max(1, bytesPerSecond / 10);
                for (int off = 0; off < body.length; off += chunk) {
                    out.write(body, off, Math.min(chunk, body.length - off));
                    out.flush();
                    sleep(100);
                }
            }
        }
        out.flush();
    }

    /** A WAV file: RIFF header + unsigned 8-bit PCM, 8 kHz mono. */
    private static byte[] wav(int hz, int seconds) {
        byte[] pcm = tone(hz, seconds);
        ByteArrayOutputStream b = new ByteArrayOutputStream(44 + pcm.length);
        b.write('R'); b.write('I'); b.write('F'); b.write('F');
        le32(b, 36 + pcm.length);
        b.write('W'); b.write('A'); b.write('V'); b.write('E');
        b.write('f'); b.write('m'); b.write('t'); b.write(' ');
        le32(b, 16);
        le16(b, 1);             // PCM
        le16(b, 1);             // mono
        le32(b, SAMPLE_RATE);
        le32(b, SAMPLE_RATE);   // byte rate
        le16(b, 1);             // block align
        le16(b, 8);             // bits per sample
        b.write('d'); b.write('a'); b.write('t'); b.write('a');
        le32(b, pcm.length);
        b.write(pcm, 0, pcm.length);
        return b.toByteArray();
    }

    private static byte[] tone(int hz, int seconds) {
        byte[] pcm = new byte[SAMPLE_RATE * seconds];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (128 + (int) Math.round(90 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return pcm;
    }

    private static void le16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xff);
        b.write((v >> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream b, int v) {
        le16(b, v & 0xffff);
        le16(b, (v >>> 16) & 0xffff);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') {
                break;
            }
            if (ch != '\r') {
                sb.append((char) ch);
            }
            if (sb.length() > 8192) {
                throw new IOException("line too long");
            }
        }
        if (ch == -1 && sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SocketException("interrupted");
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
