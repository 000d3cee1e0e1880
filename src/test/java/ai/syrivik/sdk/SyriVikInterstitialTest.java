/*
 * Tests SyriVikInterstitial shown as a Dialog over a Robolectric activity. A single listener
 * appends every callback to events, so tests compare exact sequences. load points the SDK at
 * TestServer, serves an ad of the given format, clears events and waits for the first callback.
 * show then expects the ad to be ready and displayed. find searches the dialog's view tree by type
 * and optional text.
 */
package ai.syrivik.sdk;

import static ai.syrivik.sdk.TestServer.await;
import static ai.syrivik.sdk.TestServer.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyriVikInterstitialTest {
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private final SyriVikInterstitial interstitial = new SyriVikInterstitial("level");

    {
        // JUnit builds a fresh test instance per test, so this listener and its event list never
        // carry over between tests.
        interstitial.setListener(new SyriVikInterstitial.Listener() {
            @Override public void onAdLoaded(Ad ad) { events.add("loaded"); }
            @Override public void onNoFill() { events.add("no fill"); }
            @Override public void onError(AdError error) { events.add("error " + error.getCode()); }
            @Override public void onAdShown(Ad ad) { events.add("shown"); }
            @Override public void onAdImpression(Ad ad) { events.add("impression"); }
            @Override public void onAdClicked(Ad ad) { events.add("clicked"); }
            @Override public void onAdClosed(Ad ad) { events.add("closed"); }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    private void load(String format) {
        TestServer.init(server.url());
        server.on("/v1/ad", 200, TestServer.ad(format));
        // events is cleared after init and before load, so only this load's callbacks remain.
        events.clear();
        interstitial.load();
        await(() -> !events.isEmpty());
    }

    private Dialog show() {
        load(Ad.FORMAT_INTERSTITIAL);
        assertTrue(interstitial.isReady());
        assertTrue(interstitial.show(activity));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The search is depth-first, and a parent is checked before its children. With a text, a
     * matching view is cast to TextView, so type must be TextView or a subclass. With null text,
     * the first view of the type wins.
     */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void closeWorksOnlyAfterTheCountdown() {
        Dialog dialog = show();
        assertTrue(dialog.isShowing());
        // The close control is found by its starting countdown label "5".
        View close = find(dialog.getWindow().getDecorView(), TextView.class, "5");
        // A tap while the countdown runs must not close the dialog. It is still showing after 4000
        // ms.
        close.performClick();
        idle(4000);
        assertTrue(dialog.isShowing());
        // 5100 ms in total is past the countdown, and the label switches to the close text.
        idle(1100);
        assertEquals("\u2715 Close", ((TextView) close).getText().toString());
        close.performClick();
        // idle(0) runs the work the click posted, which dismisses the dialog.
        idle(0);
        assertFalse(dialog.isShowing());
        // No "clicked" appears, because the close tap is not an ad click. Exactly one impression
        // request reached the server.
        assertEquals(List.of("loaded", "shown", "impression", "closed"), events);
        assertEquals(1, server.count("/imp?r=1"));
    }

    @Test
    public void clickOpensTheAdAndCloses() {
        Dialog dialog = show();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("loaded", "shown", "clicked", "closed"), events);
        // Closing this early is reported as interstitial_too_short, and no unseen miss is sent as
        // well.
        await(() -> server.count("/miss?r=1&reason=interstitial_too_short") == 1);
        assertEquals(0, server.count("/miss?r=1&reason=unseen"));
    }

    @Test
    public void playableTakesNavigationsOnlyRightAfterATouch() {
        server.on("/game.html", 200, "<a href='/click'>play</a>");
        load(Ad.FORMAT_PLAYABLE);
        assertTrue(interstitial.show(activity));
        WebView web = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        assertEquals("<a href='/click'>play</a>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A navigation before any touch must not count as a click. The one after the touch window
        // has passed must not count either.
        client.shouldOverrideUrlLoading(web, server.url() + "/click");
        touch(web);
        idle(SyriVikInterstitial.PLAYABLE_TOUCH_WINDOW_MS + 100);
        client.shouldOverrideUrlLoading(web, server.url() + "/click");
        assertFalse(events.contains("clicked"));
        touch(web);
        // A navigation right after a touch is taken as the click.
        client.shouldOverrideUrlLoading(web, server.url() + "/click");
        assertTrue(events.contains("clicked"));
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1, 1) is sent, which is enough to start the touch window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void loadRules() throws Exception {
        TestServer.uninit();
        // events is checked without await, so the code 4 error for a missing init arrives at once.
        interstitial.load();
        assertEquals(List.of("error 4"), events);

        // A native-format response to an interstitial request counts as no fill.
        load(Ad.FORMAT_NATIVE);
        assertEquals(List.of("no fill"), events);

        // A 404 for the image gives code 1 and a miss report with reason
        // interstitial_image_failed.
        server.on("/img.png", 404, "");
        load(Ad.FORMAT_INTERSTITIAL);
        assertEquals(List.of("error 1"), events);
        await(() -> server.count("/miss?r=1&reason=interstitial_image_failed") == 1);

        server.on("/img.png", 200, "img");
        load(Ad.FORMAT_INTERSTITIAL);
        // Once VALID_MS has passed without show, the ad is no longer ready, and an
        // interstitial_not_shown miss is sent.
        idle(SyriVikInterstitial.VALID_MS + 1000);
        assertFalse(interstitial.isReady());
        await(() -> server.count("/miss?r=1&reason=interstitial_not_shown") == 1);
    }
}
