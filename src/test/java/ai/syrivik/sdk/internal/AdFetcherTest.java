/*
 * Tests AdFetcher's host handling against two TestServers: failover past hosts that refuse or
 * fail, moving the host that answered to the front, stopping at once on config errors, sending a
 * hedged request when a host is slow, and adding hosts taken from a /v1/config answer. A loopback
 * address at port 1, where nothing listens, stands for a host that cannot be reached.
 */
package ai.syrivik.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.syrivik.sdk.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class AdFetcherTest {
    private final TestServer first = new TestServer();
    private final TestServer second = new TestServer();
    private final KeyValueStore store = new InternalTest.MapStore();

    @After
    public void stop() {
        first.stop();
        second.stop();
    }

    /**
     * Tests vary only the hedge delay and the host list; the store is shared by fetchers within
     * one test.
     */
    private AdFetcher fetcher(int hedgeDelayMs, String... hosts) {
        return new AdFetcher(new UrlConnectionTransport("test"), store, Arrays.asList(hosts), 2000, hedgeDelayMs);
    }

    /**
     * Returns the FetchException that a fetch throws, and fails the test if the fetch returns
     * normally.
     */
    private static AdFetcher.FetchException failure(AdFetcher fetcher) {
        try {
            fetcher.fetch("s", Collections.emptyMap());
        } catch (AdFetcher.FetchException e) {
            return e;
        }
        throw new AssertionError("fetch succeeded");
    }

    @Test
    public void failedHostsAreSkippedAndTheHostThatAnsweredComesFirst() throws Exception {
        first.on("/v1/ad", 503, "");
        second.on("/v1/ad", 200, "{}");
        // Three candidates in order: a refused connection, a 503, then a 200. The first two end up
        // in failedHosts and the third moves to the front of candidates.
        AdFetcher fetcher = fetcher(0, "http://127.0.0.1:1", first.url(), second.url());
        AdFetcher.Result result = fetcher.fetch("s", Collections.emptyMap());
        assertEquals(second.url(), result.host);
        assertEquals("{}", result.body);
        assertEquals(List.of("http://127.0.0.1:1", first.url()), result.failedHosts);
        assertEquals(second.url(), fetcher.candidates().get(0));
    }

    @Test
    public void rejectedRequestFailsAtOnceAsConfigError() {
        first.on("/v1/ad", 404, "");
        // A 404 ends the fetch at once, so the second host never receives a request.
        assertTrue(failure(fetcher(0, first.url(), second.url())).configError);
        assertEquals(0, second.count("/v1/ad"));
        // A malformed host also counts as a config error, while a refused connection does not.
        assertTrue(failure(fetcher(0, "not a host")).configError);
        assertFalse(failure(fetcher(0, "http://127.0.0.1:1")).configError);
    }

    @Test
    public void slowHostGetsAHedgedRequest() throws Exception {
        // The first host answers only after 1.5 s. With a 100 ms hedge delay the second host is
        // asked in the meantime, its quick 204 wins, and the first host is recorded as slow.
        first.on("/v1/ad", 204, new byte[0], 1500);
        second.on("/v1/ad", 204, "");
        AdFetcher.Result result = fetcher(100, first.url(), second.url()).fetch("s", Collections.emptyMap());
        assertEquals(second.url(), result.host);
        assertEquals(List.of(first.url()), result.slowHosts);
    }

    @Test
    public void configHostsJoinTheCandidates() {
        // From the serve list, the URL with a path is cut to its origin, the number and the
        // unparseable string are dropped, and the host already known is not added twice.
        first.on("/v1/config", 200, "{\"serve\":[\"https://c.example/x\",5,\"bad\",\"" + first.url() + "\"]}");
        AdFetcher fetcher = fetcher(0, first.url());
        fetcher.refreshServerHosts(first.url());
        assertEquals(List.of(first.url(), "https://c.example"), fetcher.candidates());
    }
}
