/*
 * Sets up each test's Android surroundings in its constructor: it clears statics left over from
 * the previous test, makes the bundled assets known to the shadow media player, and registers
 * binders so that binding reaches the same service instances the tests inspect. service() creates
 * each service lazily and only once, pump() drains started intents into those instances, await()
 * repeats pump() until a condition holds, and launch() starts the launcher activity and then
 * pumps. A Host must be built before launch, because the binders are registered in its
 * constructor.
 */
package com.prirenia.bests;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric, and no more: one instance per service,
 * created when the app first starts or binds it; every started intent and PendingIntent delivered
 * to it; bound services' binders handed in; bundled tracks known to the media player as a phone's
 * media framework would report them.
 */
final class Host {
    /** The bundled tracks' lengths in milliseconds, as the media framework reports them. */
    static final Map<String, Integer> BUNDLED = Map.of("low_tone.mp3", 2000, "high_tone.mp3", 3000);
    /**
     * The Robolectric application of the running test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, the same key pump takes from an intent's component, so the started and
     * bound paths reach one instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    Host() {
        // Storage is reported as mounted for code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Statics outlive a test: the last test's receivers, lists and maps must go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A playlist and cache map held in statics from the previous test are dropped.
        Audio537969_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // An asset is one stretch of the APK: its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered under the DataSource built from its descriptor, offset and
        // length, matching what the app opens; high_tone.mp3, for example, gets 3000 ms with 10 ms
        // of preparation.
        for (Map.Entry<String, Integer> track : BUNDLED.entrySet()) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(track.getKey())) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(track.getValue(), 10));
            } catch (IOException e) {
                // A missing asset fails the test at once.
                throw new AssertionError(e);
            }
        }
        // Only intents equal to these three are answered with the binder; calling service() here
        // also creates the instances before any activity exists.
        bind(AudioService.class, "com.prirenia.bests.audio.action.START");
        bind(AudioService.class, "com.prirenia.bests.audio.action.PLAY");
        bind(AudioCacheService.class, "com.prirenia.bests.AudioCache.action.START");
    }

    /** Hands in the service's binder for the intents the app binds it with. */
    private void bind(Class<? extends Service> bound, String action) {
        Intent intent = new Intent(action, null, app, bound);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, bound),
                service(bound.getName()).onBind(intent));
    }

    /** The one instance of a service class, created the first time the app reaches it. */
    Service service(String className) {
        Service service = services.get(className);
        // Only the first request builds and creates the service; later starts and binds reuse it.
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Delivers every intent the app started to its service, and lets the main thread run. */
    void pump() {
        shadowOf(getMainLooper()).idle();
        // getNextStartedService is queried on every pass, so intents started while handling
        // earlier ones are delivered too, until none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            // Every delivery uses flags 0 and startId 1.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // Waits for the intent service's worker thread to handle what it was given.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for work that ends on another thread. */
    void await(Callable<Boolean> condition) throws Exception {
        // At most 300 tries 10 ms apart, pumping each time; if the condition still fails, the
        // final assert fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.call());
    }

    /** Starts the activity that the manifest names as the launcher, and lets it settle. */
    ActivityController<Audio537969> launch(Intent intent) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be Audio537969, so that launching with null tests the real
        // entry point.
        assertTrue(launcher != null && Audio537969.class.getName().equals(launcher.getComponent().getClassName()));
        ActivityController<Audio537969> controller = Robolectric.buildActivity(Audio537969.class,
                intent != null ? intent : launcher).setup();
        pump();
        return controller;
    }
}
