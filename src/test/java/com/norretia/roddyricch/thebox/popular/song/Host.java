/*
 * Keeps one instance of each service for the current Robolectric application in a static map and
 * drives the app the way the system would between test steps. setUp must run before anything
 * touches the app, and launch and service call it themselves. It destroys the last test's
 * services, resets shared singletons and MediaPlayer info, and registers the binders that
 * bindService should return. run drains the intents recorded by startService, skips those that
 * came from binds, and delivers the rest to onStartCommand. It then idles the loopers and watches
 * AsyncTask's pool until nothing is busy or a condition holds. The media server is static, so it
 * outlives tests until stopMedia.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which starts no service by itself: it creates each service that
 * the app starts or binds, registers the bound ones' binders, hands each recorded startService intent
 * to its service's onStartCommand and idles the loopers until the app is quiet. It also gives the
 * device's MediaPlayer its media info, and runs the media stand-in from stubs/ on loopback.
 */
final class Host {
    static final int PORT = 18765;
    static final int DURATION = 30000;
    private static Application app;
    /**
     * One service per class, shared by binds and starts, so a started intent and a bound screen
     * reach the same object.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static MediaServer media;
    /**
     * Only ever incremented and never reset, so start ids keep rising across every test in the
     * run.
     */
    private static int startId;
    /**
     * The intent handled by the previous dequeue; the same object seen again in a row counts as a
     * bind record.
     */
    private static Intent lastIntent;
    private static final String START = "com.norretia.roddyricch.thebox.popular.song.audio.action.START";

    /** The device: every data source prepares with DURATION ms of audio. The stand-in server: up. */
    static void setUp() {
        // Robolectric gives each test a new Application, so a match means setUp already ran in
        // this test and later calls from launch or service change nothing.
        if (app == RuntimeEnvironment.getApplication()) return;
        // The last test's services are destroyed first, with their exceptions ignored so that one
        // failing teardown cannot stop the new setup.
        for (Service s : services.values()) {
            try { s.onDestroy(); } catch (RuntimeException ignored) { }
        }
        services.clear();
        app = RuntimeEnvironment.getApplication();
        // A new process: LocalBroadcastManager's singleton, and the receivers of the last test's screens with it, are gone.
        try {
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The second MediaInfo argument is the preparation delay, so every source prepares at once
        // with DURATION ms of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        try {
            // An I/O failure here aborts setup as an unchecked exception.
            TrackTags.give(app);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // The server starts before the services are built, since they may fetch from it.
        media();
        // The screen binds the audio service with its START or PLAY intent, the cache service with a plain one.
        AudioService audio = service(AudioService.class);
        // The audio binder is registered for the whole component, so START and PLAY intents both
        // get it; the cache binder only answers an intent like the plain one built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    static MediaServer media() {
        try {
            // Starts at most once per run; later calls return the same server.
            if (media == null) media = MediaServer.start(PORT);
        } catch (java.io.UncheckedIOException e) {
            // Another run's stand-in already serves the same files on this port.
        }
        // Stays null when the port was already taken, and callers then reach the other run's
        // server.
        return media;
    }

    static void stopMedia() {
        // Forgetting the server lets the next media() call start a new one.
        if (media != null) media.stop();
        media = null;
    }

    static ActivityController<Audioplayer_1593993292_9440876062> launch() {
        setUp();
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever services and tasks the launch started.
        ActivityController<Audioplayer_1593993292_9440876062> c = Robolectric.buildActivity(Audioplayer_1593993292_9440876062.class).setup();
        idle();
        return c;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> c) {
        setUp();
        // Built with create() only; onStartCommand is reached only through run.
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return (T) s;
    }

    /** Runs the app until nothing is left to do: no started intent, no task on a looper or in AsyncTask's pool. */
    static void idle() {
        // A 10 s cap: with no condition, run returns true at the deadline even if the app is still
        // busy.
        run(null, 10000);
    }

    /** Runs the app until the condition holds, at most timeoutMillis; tells whether it held. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        return run(condition, timeoutMillis);
    }

    private static boolean run(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Counts consecutive rounds with no work; ten of them, with 20 ms sleeps in between, make
        // about 200 ms of quiet.
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            // Checked before each round, so a condition that already holds returns without running
            // anything.
            if (condition != null && condition.getAsBoolean()) return true;
            boolean busy = false;
            Intent intent;
            // Drains the whole queue in one round, in the order the intents were started.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric records bindService intents as started too; the system starts nothing for them.
                boolean bound = intent == lastIntent || START.equals(intent.getAction())
                        || (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()));
                // Set for skipped intents as well, so a bind's repeated record is skipped too.
                lastIntent = intent;
                if (bound) continue;
                try {
                    // Resolves the recorded class name to its service and builds it if needed; ids
                    // go 1, 2, 3 and the flags are always 0.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only background loopers with live threads are idled here; the main looper is
                // handled after, so its state can be read first.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // Read before idling, because idle() empties the queue and would hide that there was
            // work.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) busy = true;
            shadowOf(Looper.getMainLooper()).idle();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Running or queued AsyncTasks count as busy, since their results reach the main
            // looper in a later round.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) busy = true;
            // An IntentService that stopped itself with its queue done is destroyed, as the system does.
            services.values().removeIf(s -> s instanceof IntentService && shadowOf(s).isStoppedBySelf() && destroy(s));
            if (busy) {
                quiet = 0;
            } else if (++quiet >= 10 && condition == null) {
                return true;
            } else {
                // Only quiet rounds sleep; busy rounds go straight on to the next one.
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        // At the deadline the condition is checked one last time, so waitFor reports whether it
        // finally held.
        return condition == null || condition.getAsBoolean();
    }

    /**
     * Returns true so it can destroy a service inside the removeIf predicate.
     */
    private static boolean destroy(Service s) {
        s.onDestroy();
        return true;
    }
}
