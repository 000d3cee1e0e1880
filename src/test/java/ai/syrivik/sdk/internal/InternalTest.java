/*
 * Unit tests for internal helpers that need no Android runtime: URL origins and resolution, the
 * stored queue of pending report URLs, and the splash creative store in a temporary folder. Times
 * are passed in as plain millisecond values, so the tests check expiry at chosen points without a
 * clock.
 */
package ai.syrivik.sdk.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InternalTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * An in-memory KeyValueStore that AdFetcherTest uses as well; get gives null for an unknown
     * key.
     */
    static final class MapStore implements KeyValueStore {
        private final Map<String, String> values = new HashMap<>();

        @Override public String get(String key) { return values.get(key); }
        @Override public void put(String key, String value) { values.put(key, value); }
    }

    @Test
    public void urlsGiveOriginsAndResolveAgainstTheHost() {
        // An origin drops surrounding spaces, the path and the query, lowercases the host and
        // keeps an explicit port.
        assertEquals("https://ads.example:8443", Urls.origin(" https://Ads.example:8443/v1/?q=1 "));
        assertEquals("http://h", Urls.origin("http://h/"));
        // Only http and https give an origin; other schemes, a bare host:port, blank input and
        // null give null.
        assertNull(Urls.origin("ftp://h"));
        assertNull(Urls.origin("h:80"));
        assertNull(Urls.origin(" "));
        assertNull(Urls.origin(null));
        assertEquals("http://h:8/img/a.png", Urls.resolve("http://h:8", "/img/a.png"));
        // A path with or without a leading slash resolves against the host root, an absolute URL
        // passes through unchanged, and empty or null input gives null.
        assertEquals("http://h:8/img/a.png", Urls.resolve("http://h:8", "img/a.png"));
        assertEquals("https://cdn/a.png", Urls.resolve("http://h:8", "https://cdn/a.png"));
        assertNull(Urls.resolve("http://h:8", ""));
        assertNull(Urls.resolve("http://h:8", null));
    }

    @Test
    public void pendingReportsKeepEachUrlOnceAtMostTwentyForFourHours() {
        PendingReports pending = new PendingReports(new MapStore());
        // Adding the same URL again keeps a single entry.
        pending.add("u", 1000);
        pending.add("u", 2000);
        assertEquals(1, pending.size(2000));
        // Together with u these are 26 distinct URLs, and the queue keeps 20.
        for (int i = 0; i < 25; i++) pending.add("u" + i, 3000);
        assertEquals(20, pending.size(3000));
        // Entries added at 3000 are still young at 1000 + MAX_AGE_MS, and all are gone one
        // millisecond past 3000 + MAX_AGE_MS.
        assertEquals(20, pending.size(1000 + PendingReports.MAX_AGE_MS));
        assertEquals(0, pending.size(3000 + PendingReports.MAX_AGE_MS + 1));
    }

    @Test
    public void flushKeepsOnlyWhatFailedWithAnIOException() throws Exception {
        PendingReports pending = new PendingReports(new MapStore());
        for (String url : new String[] {"sent", "io", "bad"}) pending.add(url, 1000);
        Map<String, Integer> calls = new HashMap<>();
        // sent succeeds, io throws IOException on its first try only, and bad always throws
        // IllegalArgumentException.
        Transport transport = (url, timeoutMs) -> {
            calls.merge(url, 1, Integer::sum);
            if (url.equals("io") && calls.get(url) == 1) {
                pending.add("late", 1500); // queued while the flush runs
                throw new IOException("down");
            }
            if (url.equals("bad")) throw new IllegalArgumentException("bad url");
            return new Transport.Response(200, null);
        };
        // The first flush at time 1000 delivers sent and returns 1. io stays for a retry, bad is
        // dropped, and late, queued during the flush, is kept.
        assertEquals(1, pending.flush(transport, 100, 1000));
        // The two left are io and late.
        assertEquals(2, pending.size(1500));
        assertEquals(2, pending.flush(transport, 100, 1500));
        // bad was tried only once, so a failure other than IOException is not retried.
        assertEquals(Map.of("sent", 1, "io", 2, "bad", 1, "late", 1), calls);
        assertEquals(0, pending.size(1500));
    }

    @Test
    public void splashStoreTakesAFreshCreativeOnceAndOnlyPeeksAnExpiredOne() {
        SplashStore store = new SplashStore(folder.getRoot());
        // Saved at 1000, so at 2000 the entry is 1000 ms old and still fresh.
        assertTrue(store.save("home", "{}", "http://h", new byte[] {7}, 1000));
        assertTrue(store.hasFresh("home", 2000));
        SplashStore.Entry entry = store.take("home", 2000);
        assertEquals("{}", entry.body);
        assertArrayEquals(new byte[] {7}, entry.image);
        assertEquals(1000, entry.ageMs);
        // take removes the entry, so a second take gives null.
        assertNull(store.take("home", 2000));

        store.save("home", "{}", "http://h", new byte[] {7}, 1000);
        // One millisecond past MAX_AGE_MS after the save at 1000.
        long late = 1001 + SplashStore.MAX_AGE_MS;
        assertFalse(store.hasFresh("home", late));
        // peekExpired gives null while the entry is still fresh.
        assertNull(store.peekExpired("home", 2000));
        // Once expired, a peek returns the entry without its image bytes and leaves it stored for
        // the next peek.
        assertNull(store.peekExpired("home", late).image);
        assertNotNull(store.peekExpired("home", late));
        // take refuses an expired entry yet removes it, since the following peek finds nothing.
        assertNull(store.take("home", late));
        assertNull(store.peekExpired("home", late));
    }
}
