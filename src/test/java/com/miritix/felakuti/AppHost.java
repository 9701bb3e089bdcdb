/*
 * Sets up a Robolectric environment for the app's tests. It starts the local audio server, gives
 * the media shadows durations and metadata for the test tracks, and creates each service once and
 * registers its binder. run then drives the main looper and passes each queued startService intent
 * to the cached service object, and stop shuts the server and destroys every service created. Each
 * test makes its own host, calls run wherever the app would work in the background and calls stop
 * in teardown.
 */
package com.miritix.felakuti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import com.miritix.felakuti.host.LocalAudioHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which runs no service by itself: it creates the app's
 * services, hands their binders to bindService, delivers each intent the app starts, and tells
 * the media shadows about the tracks. The local audio host serves the remote tracks.
 */
final class AppHost {
    /**
     * The URL the media shadow treats as live; a data source must equal it exactly to get the
     * one-hour duration.
     */
    static final String LIVE = "http://127.0.0.1:8539/live";

    final Application app = RuntimeEnvironment.getApplication();
    final LocalAudioHost audioHost = new LocalAudioHost(LocalAudioHost.DEFAULT_PORT);
    /**
     * One instance per service class, created lazily by service(), so binding and starting reach
     * the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids increase across all services, the way onStartCommand receives them.
     */
    private int startId;

    AppHost() throws IOException {
        audioHost.start();
        // A live stream runs for an hour, any other track for four seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(LIVE)) ? 3600000 : 4000, 0));
        // Asset descriptors are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The bundled track's data source is named through the same transform, so its metadata key
        // is built from the real offset read here.
        AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
        metadata("asset@" + afd.getStartOffset(), "Bundled Artist", "Bundled Album", "2019");
        afd.close();
        metadata("http://127.0.0.1:8539/audio/track2.wav", "Remote Artist", "Remote Album", "2021");
        // First: AudioService binds the cache service as it is created.
        bind(AudioCacheService.class, null);
        // Registration is keyed by the intent, so each action the app binds with needs its own
        // entry; both entries hand out the binder of the one cached AudioService.
        bind(AudioService.class, "com.miritix.felakuti.audio.action.START");
        bind(AudioService.class, "com.miritix.felakuti.audio.action.PLAY");
    }

    private static void metadata(String source, String artist, String album, String year) {
        // Each source is registered twice, as a plain source and with an empty header map, so
        // lookups match whichever setDataSource form the app calls.
        for (DataSource ds : new DataSource[]{DataSource.toDataSource(source),
                DataSource.toDataSource(source, new HashMap<String, String>())}) {
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    private void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate, so the service is ready for onBind or onStartCommand as soon
            // as it is returned.
            service = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get()
                    : Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs the main looper and delivers started services until nothing is left or time is up. */
    void run(long millis) {
        ShadowApplication shadowApp = shadowOf(app);
        long wallEnd = System.currentTimeMillis() + millis;
        do {
            // Idling first runs pending main-thread work, which may itself start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Robolectric lists each bindService among the started services too: the screens
                // bind AudioService with START and AudioCacheService with a plain intent. Other
                // plain intents (SetRingtoneService, AudioCacheLoader) are real starts.
                if ("com.miritix.felakuti.audio.action.START".equals(intent.getAction())
                        || (intent.getAction() == null && intent.getComponent().getClassName()
                                .equals(AudioCacheService.class.getName()))) {
                    continue;
                }
                try {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    // Flags 0 and a new start id, as for a first delivery; the call runs
                    // synchronously on the test thread.
                    service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Idling after each start lets posted work run, and any services it starts are
                // picked up by the same inner loop.
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // The real sleep gives background threads, such as network fetches, time to finish
                // before main-looper time moves on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            // Looper time advances by the 20 ms just slept, so postDelayed work comes due in step
            // with the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < wallEnd);
    }

    void stop() {
        audioHost.stop();
        for (Service service : services.values()) {
            // onDestroy is called directly; the services stay in the map, so the host is not meant
            // for use after stop.
            service.onDestroy();
        }
    }
}
