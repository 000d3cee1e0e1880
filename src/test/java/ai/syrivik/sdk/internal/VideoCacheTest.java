/*
 * Checks VideoCache under Robolectric against a TestServer: downloads are stored, only the four
 * most recent files are kept, and a download that fails or is too large leaves nothing behind.
 */
package ai.syrivik.sdk.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.syrivik.sdk.TestServer;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private final TestServer server = new TestServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void storesDownloadsAndKeepsTheFourMostRecent() {
        for (int i = 0; i < 5; i++) {
            String url = server.url() + "/v" + i + ".mp4";
            assertTrue(VideoCache.download(context, url));
            // Rising modification times make v0 the oldest file, so it is the one dropped when the
            // fifth file arrives.
            VideoCache.get(context, url).setLastModified(1000L * (i + 1));
        }
        assertNull(VideoCache.get(context, server.url() + "/v0.mp4"));
        // A different host with the same path still finds each file, so lookups do not depend on
        // the whole URL.
        for (int i = 1; i < 5; i++) assertNotNull(VideoCache.get(context, "http://other/v" + i + ".mp4"));
    }

    @Test
    public void oversizeOrFailedDownloadStoresNothing() {
        // 25 MiB plus one byte, which the cache refuses to store.
        server.on("/big.mp4", 200, new byte[25 * 1024 * 1024 + 1], 0);
        server.on("/gone.mp4", 404, "gone");
        assertFalse(VideoCache.download(context, server.url() + "/big.mp4"));
        assertFalse(VideoCache.download(context, server.url() + "/gone.mp4"));
        assertNull(VideoCache.get(context, server.url() + "/big.mp4"));
        assertNull(VideoCache.get(context, server.url() + "/gone.mp4"));
    }
}
