/*
 * Keeps the process-wide SDK state in one volatile field that init replaces and other SDK classes
 * read through state(). Building a State wires together one transport, a preferences-backed store
 * shared by the fetcher and the pending reports, a splash cache directory, a main-thread handler
 * and a worker pool. init then queues a flush of impressions left over from an earlier launch on
 * that pool. Logging goes through log and prints only when the current config has debug set.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.AdFetcher;
import ai.syrivik.sdk.internal.KeyValueStore;
import ai.syrivik.sdk.internal.PendingReports;
import ai.syrivik.sdk.internal.SplashStore;
import ai.syrivik.sdk.internal.UrlConnectionTransport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Entry point. Call init once - normally from your Application. */
public final class SyriVik {
    /** The SDK version. */
    public static final String VERSION_2 = "1.9.0";

    static final String TAG = "SyriVik";
    /**
     * Volatile so that a State published by init on one thread is seen fully by worker and main
     * threads; it is null until init runs.
     */
    private static volatile State state;

    private SyriVik() {}

    /**
     * Call once before requesting ads. A second call replaces the config.
     */
    public static void init(Context context, SyriVikConfig config) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        // Only the application context is kept, so the state never holds on to an Activity passed
        // to init.
        final State created = new State(context.getApplicationContext(), config);
        final State previous = state;
        // The state is published before the flush is queued, so ad loads can start while earlier
        // impressions are still being reported. A second init swaps in a fresh State with its own
        // pool and handler; the previous pool finishes the work queued on it, then its threads end.
        state = created;
        if (previous != null) previous.executor.shutdown();
        // Reports impressions saved from an earlier launch.
        created.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The current wall-clock time is passed in; flush returns how many reports it
                // sent, and a count of zero logs nothing.
                int sent = created.pending.flush(created.transport, created.config.timeoutMs,
                        System.currentTimeMillis());
                if (sent > 0) log(sent + " impression(s) saved from an earlier launch reported");
            }
        });
        log("initialized, version " + VERSION_2 + ", hosts " + state.fetcher.candidates());
    }

    /** True once {@link #init} has been called. */
    public static boolean isInitialized() {
        return state != null;
    }

    static State state() {
        return state;
    }

    static void log(String message) {
        State s = state;
        // The field is read once into a local, so a concurrent init cannot change it between the
        // null check and the debug check; before init, messages are dropped.
        if (s != null && s.config.debug) Log.d(TAG, message);
    }

    /** Shared, config-derived state. */
    static final class State {
        final Context app;
        final SyriVikConfig config;
        final UrlConnectionTransport transport;
        final AdFetcher fetcher;
        final ExecutorService executor;
        final SplashStore splashStore;
        final PendingReports pending;
        final Handler main = new Handler(Looper.getMainLooper());
        // Set once the fetcher's server host list has been refreshed.
        volatile boolean serverHostsRefreshed;

        State(Context app, SyriVikConfig config) {
            this.app = app;
            this.config = config;
            // The user agent carries the SDK version, the Android release and the host app's
            // package name.
            String ua = "SyriVikSDK/" + VERSION_2
                    + " (Android " + Build.VERSION.RELEASE + "; " + app.getPackageName() + ")";
            this.transport = new UrlConnectionTransport(ua);
            // One store instance backs both the fetcher and the pending reports.
            KeyValueStore prefs = new PrefsStore(app);
            this.fetcher = new AdFetcher(transport, prefs, config.hosts, config.timeoutMs);
            this.pending = new PendingReports(prefs);
            this.splashStore = new SplashStore(new File(app.getCacheDir(), "syrivik_splash"));
            // A small shared pool of daemon worker threads.
            this.executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "syrivik-worker");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    private static final class PrefsStore implements KeyValueStore {
        private final SharedPreferences prefs;

        PrefsStore(Context app) {
            this.prefs = app.getSharedPreferences("syrivik_sdk", Context.MODE_PRIVATE);
        }

        @Override
        public String get(String key) {
            return prefs.getString(key, null);
        }

        @Override
        public void put(String key, String value) {
            // apply writes to disk asynchronously, so put returns before the value is saved, but a
            // following get already sees it.
            prefs.edit().putString(key, value).apply();
        }
    }
}
