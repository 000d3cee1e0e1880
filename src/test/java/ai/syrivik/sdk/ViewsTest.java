/*
 * Checks the SDK's views under Robolectric against a TestServer: the media view's cover image and
 * its 16:9 sizing, a media view removed and re-added to its parent while its video downloads, and
 * the vertical video view's fill and no-fill paths. Each test initialises the SDK with this server
 * as its only host and waits through await, which idles the main looper so results from worker
 * threads reach the views. Every test instance gets its own server and activity, and the server is
 * stopped after each test.
 */
package ai.syrivik.sdk;

import static ai.syrivik.sdk.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final TestServer server = new TestServer();
    /**
     * Built through setup so the activity is resumed and can host views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void mediaViewShowsCoverAndHoldsSixteenByNine() throws Exception {
        TestServer.init(server.url());
        SyriVikMediaView media = new SyriVikMediaView(activity);
        media.setAd(Ad.parse(TestServer.ad(Ad.FORMAT_NATIVE_VIDEO), server.url()));
        ImageView cover = (ImageView) media.getChildAt(0);
        // Waits until the cover's drawable holds a bitmap fetched from this server.
        await(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        // One request shows the relative image_url was resolved against server.url() and fetched
        // only once.
        assertEquals(1, server.count("/img.png"));
        // Width is exactly 1600 and height at most 2000, so a 16:9 box comes to 1600 * 9 / 16 =
        // 900, which fits under the limit.
        media.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        assertEquals(900, media.getMeasuredHeight());
    }

    @Test
    public void mediaViewReattachedDuringTheDownloadAttachesOneVideo() throws Exception {
        TestServer.init(server.url());
        // The delay is real time while the looper time below is virtual, so the download is still
        // in flight when the view is detached and re-attached.
        server.on("/clip.mp4", 200, new byte[] {1, 2, 3}, 1000);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        SyriVikMediaView media = new SyriVikMediaView(activity);
        root.addView(media);
        // Inserts a video_url into the creative by placing it just before the title key.
        media.setAd(Ad.parse(TestServer.ad(Ad.FORMAT_NATIVE_VIDEO)
                .replace("\"title\"", "\"video_url\":\"/clip.mp4\",\"title\""), server.url()));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the main looper by 300 ms of virtual time, running any work due by then.
        looper.idleFor(Duration.ofMillis(300));
        root.removeView(media);
        root.addView(media);
        // The download's result is queued after the next tick, which then finds the file cached.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // Polls the SDK's own executor because the download finishes in real time; the loop ends
        // once the clip was requested and no worker is busy, or after about five seconds.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) SyriVik.state().executor;
        for (int i = 0; i < 500 && (server.count("/clip.mp4") == 0 || pool.getActiveCount() > 0); i++) {
            Thread.sleep(10);
        }
        // Runs the download result that was posted to the main looper so it reaches the view.
        looper.idle();
        // Two children are expected: the cover image and a single video, as the test's name
        // requires.
        assertEquals(2, media.getChildCount());
    }

    @Test
    public void verticalVideoViewRendersAFillAndClearsOnNoFill() {
        TestServer.init(server.url());
        // The listener reports the title T taken from this ad body.
        server.on("/v1/ad", 200, TestServer.ad(Ad.FORMAT_VERTICAL_VIDEO));
        List<String> events = new ArrayList<>();
        SyriVikVerticalVideoView view = new SyriVikVerticalVideoView(activity);
        view.setSlot("feed");
        view.setListener(new SyriVikVerticalVideoView.Listener() {
            @Override public void onAdLoaded(Ad ad) { events.add("loaded " + ad.getTitle()); }
            @Override public void onNoFill() { events.add("no fill"); }
        });
        view.load();
        await(() -> !events.isEmpty());
        assertEquals(List.of("loaded T"), events);
        assertTrue(view.hasAd());
        assertNotNull(view.getChildAt(0));

        // Rescripting the same path turns later ad requests into a 204 with no body, the no-fill
        // case.
        server.on("/v1/ad", 204, "");
        view.load();
        await(() -> events.size() == 2);
        assertEquals("no fill", events.get(1));
        assertFalse(view.hasAd());
        // No fill removes the ad that was shown, leaving the view empty.
        assertEquals(0, view.getChildCount());
        // The first ad, dropped without being seen, is expected to reach its miss_url with reason
        // unseen, resolved against this server.
        await(() -> server.count("/miss?r=1&reason=unseen") == 1);
    }
}
