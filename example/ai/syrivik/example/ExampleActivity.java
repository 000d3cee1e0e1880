/*
 * An example app screen that uses the SDK the way an app does: init against the ad server, an
 * interstitial shown as soon as it loads, a native ad rendered in the screen's own views and bound
 * for tracking, a native video in a SyriVikMediaView and a vertical video view. Every callback is
 * logged under the tag "Example".
 *
 * Settings, as intent extras: "server" (default http://127.0.0.1:8080) and "interstitial_slot"
 * (default interstitial; interstitial-video or playable pick the other kinds).
 */
package ai.syrivik.example;

import ai.syrivik.sdk.Ad;
import ai.syrivik.sdk.AdError;
import ai.syrivik.sdk.AdInteractionListener;
import ai.syrivik.sdk.AdLoadListener;
import ai.syrivik.sdk.AdLoader;
import ai.syrivik.sdk.AdViewBinder;
import ai.syrivik.sdk.SyriVik;
import ai.syrivik.sdk.SyriVikConfig;
import ai.syrivik.sdk.SyriVikInterstitial;
import ai.syrivik.sdk.SyriVikMediaView;
import ai.syrivik.sdk.SyriVikVerticalVideoView;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

/**
 * The fields keep each SDK object reachable from onDestroy. The two binders stay null until their
 * ad loads, so onDestroy checks them before release.
 */
public class ExampleActivity extends Activity {
    private static final String TAG = "Example";

    private SyriVikInterstitial interstitial;
    private LinearLayout nativeView;
    private TextView title;
    private TextView description;
    private TextView button;
    private SyriVikMediaView media;
    private SyriVikVerticalVideoView vertical;
    private AdViewBinder nativeBinder;
    private AdViewBinder mediaBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String server = getIntent().getStringExtra("server");
        // Init comes before every load call below. The config has one host, which falls back to
        // the local address when the extra is absent, a 3000 ms timeout per request, and debug
        // logging on.
        SyriVik.init(this, new SyriVikConfig(
                Collections.singletonList(server == null ? "http://127.0.0.1:8080" : server), 3000, true));

        // The layout is built in code. The column holds nativeView (title, description, button),
        // then the media view, then the vertical video.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        nativeView = new LinearLayout(this);
        nativeView.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        description = new TextView(this);
        button = new TextView(this);
        nativeView.addView(title);
        nativeView.addView(description);
        nativeView.addView(button);
        column.addView(nativeView);
        media = new SyriVikMediaView(this);
        column.addView(media);
        vertical = new SyriVikVerticalVideoView(this);
        // A height of 0 with weight 1 gives the vertical video whatever height the views above
        // leave.
        column.addView(vertical, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);

        String slot = getIntent().getStringExtra("interstitial_slot");
        interstitial = new SyriVikInterstitial(slot == null ? "interstitial" : slot);
        interstitial.setListener(new SyriVikInterstitial.Listener() {
            @Override public void onAdLoaded(Ad ad) {
                log("interstitial loaded: " + ad.getTitle());
                // show is called from inside onAdLoaded, so the interstitial appears as soon as it
                // is ready. The boolean that show returns is only logged.
                log("interstitial shown: " + interstitial.show(ExampleActivity.this));
            }
            @Override public void onNoFill() { log("interstitial: no fill"); }
            @Override public void onError(AdError error) { log("interstitial error: " + error); }
            @Override public void onAdShown(Ad ad) { log("interstitial on screen"); }
            @Override public void onAdImpression(Ad ad) { log("interstitial impression"); }
            @Override public void onAdClicked(Ad ad) { log("interstitial clicked"); }
            @Override public void onAdClosed(Ad ad) { log("interstitial closed"); }
        });
        interstitial.load();

        // Each anonymous Loaded subclass calls super first, so the "loaded" line is logged before
        // the views are filled.
        AdLoader.load("native", new Loaded("native") {
            @Override public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                title.setText(ad.getTitle());
                description.setText(ad.getDescription());
                button.setText(ad.getButtonText());
                // The whole nativeView is bound, not the button alone. A tap anywhere on title,
                // description or button opens the click URL, and the impression depends on that
                // whole block standing half on screen for a second.
                nativeBinder = AdViewBinder.bind(nativeView, ad, tracker("native"));
            }
        });
        AdLoader.load("native-video", new Loaded("native-video") {
            @Override public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                // The ad is handed to the media view before binding, so tracking starts on a view
                // that already has its ad set.
                media.setAd(ad);
                mediaBinder = AdViewBinder.bind(media, ad, tracker("native-video"));
            }
        });

        // Slot and listener are set before load, so every callback of this request reaches the
        // listener.
        vertical.setSlot("vertical-video");
        vertical.setListener(new SyriVikVerticalVideoView.Listener() {
            @Override public void onAdLoaded(Ad ad) { log("vertical-video loaded: " + ad.getTitle()); }
            @Override public void onNoFill() { log("vertical-video: no fill"); }
            @Override public void onError(AdError error) { log("vertical-video error: " + error); }
            @Override public void onAdImpression(Ad ad) { log("vertical-video impression"); }
            @Override public void onAdClicked(Ad ad) { log("vertical-video clicked"); }
        });
        vertical.load();
    }

    @Override
    protected void onDestroy() {
        // release reports a native ad that was never counted as unseen. Each binder is released
        // only if its ad loaded, because otherwise it was never created. super.onDestroy runs
        // last, after the SDK objects are torn down.
        interstitial.destroy();
        if (nativeBinder != null) nativeBinder.release();
        if (mediaBinder != null) mediaBinder.release();
        media.setAd(null);
        vertical.destroy();
        super.onDestroy();
    }

    private static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Each call makes a new listener whose log lines carry the given name, so the native and
     * native-video logs can be told apart.
     */
    private static AdInteractionListener tracker(final String name) {
        return new AdInteractionListener() {
            @Override public void onAdImpression(Ad ad) { log(name + " impression"); }
            @Override public void onAdClicked(Ad ad) { log(name + " clicked"); }
        };
    }

    /** Logs the outcome of one AdLoader request. */
    private static class Loaded implements AdLoadListener {
        private final String name;

        Loaded(String name) {
            this.name = name;
        }

        /**
         * Only the "loaded" case is extended in onCreate. No fill and errors stay log-only, and
         * the views keep their empty text.
         */
        @Override public void onAdLoaded(Ad ad) { log(name + " loaded: " + ad.getTitle()); }
        @Override public void onNoFill() { log(name + ": no fill"); }
        @Override public void onError(AdError error) { log(name + " error: " + error); }
    }
}
