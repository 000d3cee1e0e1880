/*
 * Tests init and loading against TestServer routes through AdLoader and the SDK's package-level
 * state. Result keeps whichever callback fires, and load blocks in await until one has fired. The
 * tests cover delivery of queued reports on init, fill and no-fill, URL resolution in Ad.parse,
 * and the error codes.
 */
package ai.syrivik.sdk;

import static ai.syrivik.sdk.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final TestServer server = new TestServer();

    /** Keeps what one load delivered. */
    static final class Result implements AdLoadListener {
        Ad ad;
        AdError error;
        boolean noFill;

        @Override public void onAdLoaded(Ad ad) { this.ad = ad; }
        @Override public void onNoFill() { noFill = true; }
        @Override public void onError(AdError error) { this.error = error; }

        boolean done() { return ad != null || error != null || noFill; }
    }

    /**
     * The helper returns only after some callback has arrived. A test can then read ad, error or
     * noFill directly.
     */
    static Result load(String slot) {
        Result result = new Result();
        AdLoader.load(slot, result);
        await(result::done);
        return result;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initSendsImpressionsQueuedByAnEarlierRun() {
        // The first init points at a closed port, so nothing is sent for the queued entry. That
        // entry's URL names the real server, which the second init must flush the queue to,
        // leaving it empty.
        TestServer.init("http://127.0.0.1:1");
        SyriVik.state().pending.add(server.url() + "/imp?r=old", System.currentTimeMillis());
        TestServer.init(server.url());
        await(() -> server.count("/imp?r=old") == 1);
        assertEquals(0, SyriVik.state().pending.size(System.currentTimeMillis()));
    }

    @Test
    public void loadDeliversFillAndNoFill() {
        TestServer.init(server.url());
        server.on("/v1/ad", 200, TestServer.ad(Ad.FORMAT_NATIVE));
        Result fill = load("native");
        assertEquals("c1", fill.ad.getCreativeId());
        String query = server.requests.stream().filter(r -> r.startsWith("/v1/ad")).findFirst().get();
        // "lang=" and "bundle=" only check that the keys are present, not their values.
        for (String part : new String[] {"slot=native", "lang=", "os=android", "bundle=", "sdk=1.9.0"}) {
            assertTrue(query, query.contains(part));
        }
        // A 204 response has no body, and it must come out as no fill rather than an error.
        server.on("/v1/ad", 204, "");
        assertTrue(load("native").noFill);
    }

    @Test
    public void parseResolvesRelativeUrlsAndNeedsImageAndClick() throws Exception {
        Ad ad = Ad.parse(TestServer.ad(Ad.FORMAT_PLAYABLE), "http://h:8");
        assertEquals("http://h:8/img.png", ad.getImageUrl());
        assertEquals("http://h:8/imp?r=1", ad.getImpressionUrl());
        assertTrue(ad.isPlayable());
        assertNull(Ad.parse(TestServer.ad("native").replace("/img.png", ""), "http://h:8"));
        assertNull(Ad.parse(TestServer.ad("native").replace("/click", ""), "http://h:8"));
    }

    @Test
    public void loadErrors() throws Exception {
        TestServer.uninit();
        try {
            AdLoader.load("native", new Result());
            fail("loaded before init");
        } catch (IllegalStateException expected) {
        }
        TestServer.init(server.url());
        // A blank slot is rejected with code 2, and a body that is not JSON gives code 3.
        assertEquals(2, load(" ").error.getCode());
        server.on("/v1/ad", 200, "{not json");
        assertEquals(3, load("native").error.getCode());
    }
}
