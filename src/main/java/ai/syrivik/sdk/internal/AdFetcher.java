/*
 * Builds an ad request URL from a slot and parameters, then races it across a list of candidate
 * hosts on a shared daemon pool. Workers push each outcome onto a queue. The loop in race reads
 * that queue, starting the next host whenever nothing is pending or a hedge delay passes. The
 * first response below 500 either wins or fails the whole fetch as rejected. A winning host is
 * written to the store as last-known-good, so it comes first next time. refreshServerHosts fills
 * the store's comma-joined server list, which candidates reads back in.
 */
package ai.syrivik.sdk.internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches one ad decision, racing hosts: when a request fails the next host starts at once,
 * and when a request is still pending after the hedge delay a second one runs in parallel.
 * The first usable response wins; requests still in flight are not cancelled.
 *
 * <p>Host order: last-known-good, then the configured list, then the server list cached
 * from {@code GET /v1/config}.
 */
public final class AdFetcher {

    /**
     * Store keys shared by candidates, race and refreshServerHosts; the second holds origins
     * joined by commas.
     */
    public static final String KEY_GOOD_HOST = "good_host";
    public static final String KEY_SERVER_HOSTS = "server_hosts";

    /** At most this many hosts are taken from the server config. */
    private static final int MAX_SERVER_HOSTS = 10;

    public static final class Result {
        // The host that answered.
        public final String host;
        // Usable body: null when the ad response had 204 (no fill).
        public final String body;
        // Hosts whose request failed (transport failure or 5xx).
        public final List<String> failedHosts;
        // Hosts that were too slow and triggered a hedged request.
        public final List<String> slowHosts;

        Result(String host, String body, List<String> failedHosts, List<String> slowHosts) {
            this.host = host;
            this.body = body;
            this.failedHosts = failedHosts;
            this.slowHosts = slowHosts;
        }
    }

    /** {@code configError} is true when no host is configured or the request was rejected
     *  (a status other than 200/204 below 500), rather than a host failing. */
    public static final class FetchException extends Exception {
        public final boolean configError;

        FetchException(String message, boolean configError) {
            super(message);
            this.configError = configError;
        }
    }

    /**
     * Cached pool: a hedged race can have several requests in flight at once, and threads are
     * created on demand for them. Losing requests keep running here after race returns.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "syrivik-net");
            t.setDaemon(true); // never keep the host app's process alive
            return t;
        }
    });

    private final Transport transport;
    private final KeyValueStore store;
    private final List<String> configured;
    private final int timeoutMs;
    private final int hedgeDelayMs;

    public AdFetcher(Transport transport, KeyValueStore store, List<String> configuredHosts,
            int timeoutMs) {
        // Default hedge delay is a third of the timeout, capped at one second; e.g. 3000 ms gives
        // 1000, 1200 ms gives 400. Integer division makes it 0 for timeouts under 3 ms, which
        // turns hedging off.
        this(transport, store, configuredHosts, timeoutMs, Math.min(1000, timeoutMs / 3));
    }

    public AdFetcher(Transport transport, KeyValueStore store, List<String> configuredHosts,
            int timeoutMs, int hedgeDelayMs) {
        this.transport = transport;
        this.store = store;
        this.timeoutMs = timeoutMs;
        this.hedgeDelayMs = hedgeDelayMs;
        List<String> list = new ArrayList<String>();
        // Each configured value goes through Urls.origin; values it yields null for are skipped,
        // and repeats are kept once.
        for (String h : configuredHosts) addOrigin(list, h);
        this.configured = Collections.unmodifiableList(list);
    }

    /** Last-known-good → configured → cached server list, de-duplicated. */
    public List<String> candidates() {
        List<String> list = new ArrayList<String>();
        // A missing good-host key gives null, which addOrigin skips, so the list then starts with
        // the configured hosts.
        addOrigin(list, store.get(KEY_GOOD_HOST));
        for (String h : configured) addOrigin(list, h);
        String cached = store.get(KEY_SERVER_HOSTS);
        if (cached != null) {
            // Reads back the comma-joined string written by refreshServerHosts; entries already
            // present from earlier sources are not added again.
            for (String h : cached.split(",")) addOrigin(list, h);
        }
        return list;
    }

    public Result fetch(String slot, Map<String, String> params) throws FetchException {
        List<String> hosts = candidates();
        if (hosts.isEmpty()) {
            throw new FetchException("no ad hosts configured", true);
        }
        // Slot and every parameter are URL-encoded as UTF-8. Parameters with a null or empty value
        // are left out, so slot "home" with {a=1, b=""} gives "/v1/ad?slot=home&a=1". Parameter
        // order follows the map's iteration order.
        StringBuilder query = new StringBuilder("/v1/ad?slot=").append(encode(slot));
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                query.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return race(hosts, query.toString());
    }

    private static final class Attempt {
        final String host;
        final Transport.Response res; // null = transport failure

        Attempt(String host, Transport.Response res) {
            this.host = host;
            this.res = res;
        }
    }

    private Result race(List<String> hosts, String query) throws FetchException {
        // Workers add one Attempt per started request; race is the only reader and returns on the
        // first usable one.
        LinkedBlockingQueue<Attempt> done = new LinkedBlockingQueue<Attempt>();
        List<String> failed = new ArrayList<String>();
        List<String> slow = new ArrayList<String>();
        // started is the index of the next unused host; pending counts requests started whose
        // Attempt has not been taken from the queue.
        int started = 0;
        int pending = 0;
        // Hard cap on the whole race.
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(timeoutMs * 2L * hosts.size() + 1000L);
        // The deadline gives two timeouts per host plus one second; with a 3000 ms timeout and 3
        // hosts it is 3000*2*3+1000 = 19000 ms after the start.
        while (true) {
            // Never wait with nothing in flight: start the next host.
            if (pending == 0) {
                if (started == hosts.size()) {
                    throw new FetchException("all ad hosts failed: " + failed, false);
                }
                start(hosts.get(started++), query, done);
                pending++;
            }
            // While hosts remain unstarted, each wait lasts only the hedge delay. After the last
            // host starts, the wait runs to the deadline instead, and a timeout there ends the
            // race.
            boolean canHedge = started < hosts.size() && hedgeDelayMs > 0;
            long waitMs = canHedge
                    ? hedgeDelayMs
                    : TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            Attempt a;
            try {
                // A deadline already passed gives zero or less, which skips polling and is treated
                // like a timeout.
                a = waitMs > 0 ? done.poll(waitMs, TimeUnit.MILLISECONDS) : null;
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller's thread still sees the
                // interruption after the exception.
                Thread.currentThread().interrupt();
                throw new FetchException("interrupted while requesting an ad", false);
            }
            if (a == null) {
                if (!canHedge) {
                    throw new FetchException("all ad hosts failed or timed out: " + failed, false);
                }
                // Mark the last started host as slow but keep its request running;
                // its late response is still accepted.
                slow.add(hosts.get(started - 1));
                // The hedge starts the next host without cancelling the slow one; both Attempts
                // land in the same queue.
                start(hosts.get(started++), query, done);
                pending++;
                continue; // hedged request in flight — go back to waiting
            }
            pending--;
            // Any status below 500 from any host ends the race. 200 and 204 succeed, and other
            // statuses such as 404 throw with configError true, without trying further hosts.
            if (a.res != null && a.res.status < 500) {
                if (a.res.status != 200 && a.res.status != 204) {
                    throw new FetchException("ad request rejected with status " + a.res.status, true);
                }
                // Saved so candidates puts this host first on the next fetch.
                store.put(KEY_GOOD_HOST, a.host); // last-known-good
                slow.remove(a.host); // it delivered after all — un-count
                return new Result(a.host,
                        a.res.status == 200 ? a.res.body : null, failed, slow);
            }
            // The race continues: if other requests are pending it waits for them, otherwise the
            // loop's first step starts the next host or throws once all have been tried.
            failed.add(a.host); // 5xx or transport failure
        }
    }

    private void start(final String host, final String query, final LinkedBlockingQueue<Attempt> done) {
        WORKERS.execute(new Runnable() {
            @Override public void run() {
                Transport.Response res = null;
                try {
                    // Exceptions leave res null, and an Attempt is always queued, so race's
                    // pending count always comes back down.
                    res = transport.get(host + query, timeoutMs);
                } catch (IOException | RuntimeException ignored) {
                    // counted as a transport failure below
                }
                done.add(new Attempt(host, res));
            }
        });
    }

    /**
     * One GET of {@code /v1/config} from {@code host}; caches the "serve" host list.
     * Keeps whatever is cached when the fetch or parse fails.
     */
    public void refreshServerHosts(String host) {
        try {
            Transport.Response res = transport.get(host + "/v1/config", timeoutMs);
            // A non-200 status or empty body returns early, leaving the previous cached list
            // untouched.
            if (res.status != 200 || res.body == null) return;
            JSONArray serve = new JSONObject(res.body).optJSONArray("serve");
            if (serve == null) return;
            List<String> list = new ArrayList<String>();
            // Stops once 10 distinct origins are collected; non-string or rejected entries are
            // skipped and do not count.
            for (int i = 0; i < serve.length() && list.size() < MAX_SERVER_HOSTS; i++) {
                addOrigin(list, serve.optString(i, null));
            }
            if (list.isEmpty()) return;
            StringBuilder joined = new StringBuilder();
            for (String h : list) {
                if (joined.length() > 0) joined.append(',');
                joined.append(h);
            }
            // Stored comma-joined, the format candidates splits on.
            store.put(KEY_SERVER_HOSTS, joined.toString());
        } catch (Exception ignored) {
            // cached hosts stay
        }
    }

    private static void addOrigin(List<String> list, String value) {
        String origin = Urls.origin(value);
        // list.contains keeps the first occurrence, so earlier sources keep priority in the
        // candidate order.
        if (origin != null && !list.contains(origin)) list.add(origin);
    }

    private static String encode(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 always exists
        }
    }
}
