/*
 * Tests AdViewBinder under Robolectric against a local TestServer. Each test places a plain view,
 * 100 wide and of a chosen height, in the activity, binds a parsed native ad, then steps the main
 * looper with idle. It waits with await for the requests the server records. Together the tests
 * cover the one-second impression rule, the click intent, the unseen report on release, and
 * queuing of an impression send that fails.
 */
package ai.syrivik.sdk;

import static ai.syrivik.sdk.TestServer.await;
import static ai.syrivik.sdk.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdViewBinderTest {
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int impressions;
    private int clicks;
    private View view;
    private final AdInteractionListener listener = new AdInteractionListener() {
        @Override public void onAdImpression(Ad ad) { impressions++; }
        @Override public void onAdClicked(Ad ad) { clicks++; }
    };

    @After
    public void stop() {
        server.stop();
    }

    private AdViewBinder bind(String host, int height) throws Exception {
        TestServer.init(server.url());
        FrameLayout root = new FrameLayout(activity);
        view = new View(activity);
        root.addView(view, new FrameLayout.LayoutParams(100, height));
        activity.setContentView(root);
        return AdViewBinder.bind(view, Ad.parse(TestServer.ad(Ad.FORMAT_NATIVE), host), listener);
    }

    @Test
    public void halfOnScreenForOneSecondCountsOneImpression() throws Exception {
        AdViewBinder binder = bind(server.url(), 100);
        // The first check only starts the visible stretch, and 1000 ms must pass after it. At 700
        // ms nothing is counted yet, while the 1300 ms total is enough.
        idle(700);
        assertFalse(binder.impressionSent());
        idle(600);
        await(() -> server.count("/imp?r=1") == 1);
        // Two more idle seconds show the count stays at one, because the check stops reposting
        // itself once the impression is sent.
        idle(2000);
        assertEquals(1, impressions);
        assertEquals(1, server.count("/imp"));
        binder.release();
        // No miss is sent because the impression was already counted.
        assertEquals(0, server.count("/miss"));
    }

    @Test
    public void tapOpensClickUrl() throws Exception {
        bind(server.url(), 100);
        view.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url() + "/click", opened.getDataString());
        assertEquals(1, clicks);
    }

    @Test
    public void releaseBeforeImpressionReportsUnseen() throws Exception {
        bind(server.url(), 100).release();
        await(() -> server.count("/miss?r=1&reason=unseen") == 1);
    }

    @Test
    public void mostlyHiddenViewIsNotCountedAndFailedImpressionIsQueued() throws Exception {
        // The test expects a 5000-pixel-tall view never to stand half on screen. releaseQuietly
        // then drops it without sending an unseen report.
        AdViewBinder hidden = bind(server.url(), 5000);
        idle(2000);
        assertFalse(hidden.impressionSent());
        hidden.releaseQuietly();
        bind("http://127.0.0.1:1", 100);
        idle(1300);
        // The count of one comes only from the second binding, which confirms the hidden view was
        // never counted. The failed send to port 1 lands in pending instead of reaching the
        // server.
        assertEquals(1, impressions);
        await(() -> SyriVik.state().pending.size(System.currentTimeMillis()) == 1);
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("/imp")));
    }
}
