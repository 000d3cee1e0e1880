/*
 * Runs one ad request. load validates its inputs on the caller's thread, hands fetchBlocking to
 * the shared SDK executor, and posts the Outcome back to the main handler, where exactly one of
 * onError, onNoFill or onAdLoaded fires. fetchBlocking builds the request parameters, calls the
 * fetcher, triggers a one-time server host refresh, parses the body into an Ad and turns failures
 * into AdError codes. Both methods depend on SyriVik.init having set the shared state.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.AdFetcher;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One-shot ad requests - request an ad and get one creative back to render yourself.
 * Call SyriVik.init first.
 */
public final class AdLoader {
    private AdLoader() {}

    /**
     * Asks SyriVik for one ad for the given slot. The callback runs on the main thread.
     * An empty slot is reported through onError.
     */
    public static void load(final String slot, final AdLoadListener listener) {
        // A null listener or a missing init fails synchronously with an exception; every other
        // problem is delivered through the listener.
        if (listener == null) throw new IllegalArgumentException("listener is required");
        final SyriVik.State state = SyriVik.state();
        if (state == null) throw new IllegalStateException("call SyriVik.init(...) before loading ads");
        if (slot == null || slot.trim().isEmpty()) {
            // Even the empty-slot error is posted rather than called directly, so the listener
            // never runs inside load itself and always runs on the main thread.
            state.main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new AdError(2, "slot is empty"));
                }
            });
            return;
        }
        state.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The slot is trimmed before the request, so " home " is fetched as "home".
                final Outcome outcome = fetchBlocking(state, slot.trim());
                state.main.post(new Runnable() {
                    @Override
                    public void run() {
                        // An error takes priority; otherwise a null ad (no body, or a response
                        // with no usable creative) is reported as no fill.
                        if (outcome.error != null) listener.onError(outcome.error);
                        else if (outcome.ad == null) listener.onNoFill();
                        else listener.onAdLoaded(outcome.ad);
                    }
                });
            }
        });
    }

    // The fetch result keeps the raw response (body + host) next to the parsed ad.
    static final class Outcome {
        /**
         * At most one of ad and error is set; body and host stay null unless the fetcher returned
         * a body.
         */
        Ad ad;
        AdError error;
        String body;
        String host;
    }

    // Blocking; run it off the main thread.
    static Outcome fetchBlocking(final SyriVik.State s, String slot) {
        Outcome out = new Outcome();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("os", "android");
        params.put("bundle", s.app.getPackageName());
        params.put("sdk", SyriVik.VERSION_2);
        long began = System.nanoTime();
        try {
            AdFetcher.Result r = s.fetcher.fetch(slot, params);
            // Only the fetch is timed, converted from nanoseconds, so 250,000,000 ns is logged as
            // 250 ms.
            long ms = (System.nanoTime() - began) / 1_000_000;
            if (!r.failedHosts.isEmpty()) {
                SyriVik.log("hosts skipped: " + r.failedHosts + ", using " + r.host);
            }
            if (!r.slowHosts.isEmpty()) {
                SyriVik.log("hosts slow to answer: " + r.slowHosts + ", used " + r.host + " instead");
            }
            // Only the first completed fetch after init refreshes the server host list, passing
            // the host that just answered; later fetches skip this step.
            if (!s.serverHostsRefreshed) {
                s.serverHostsRefreshed = true;
                s.fetcher.refreshServerHosts(r.host);
            }
            if (r.body != null) {
                out.ad = Ad.parse(r.body, r.host);
                out.body = r.body;
                out.host = r.host;
            }
            SyriVik.log("slot " + slot + ": "
                    + (out.ad == null ? "no fill" : "creative " + out.ad.getCreativeId())
                    + " in " + ms + " ms");
        } catch (AdFetcher.FetchException e) {
            // Code 1 is a fetch failure and code 2 a config problem, which shares its code with
            // the empty-slot error in load.
            SyriVik.log("slot " + slot + " failed: " + e.getMessage());
            // Config problems get their own error code.
            out.error = new AdError(e.configError ? 2 : 1, e.getMessage());
        } catch (Exception e) {
            SyriVik.log("slot " + slot + " bad response: " + e);
            // Any other exception, including a JSONException thrown by Ad.parse, becomes code 3;
            // String.valueOf turns a null message into the text "null".
            out.error = new AdError(3, String.valueOf(e.getMessage()));
        }
        return out;
    }
}
