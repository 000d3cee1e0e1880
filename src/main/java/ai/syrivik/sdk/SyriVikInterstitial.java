/*
 * Loads one full-screen ad for a slot in the background and shows it over an activity in a
 * full-screen dialog. load() runs the fetch, the image download and, for a playable ad, the page
 * download on the SDK executor, then posts the result to the main thread. There a generation
 * counter drops any result that destroy() has outrun. A loaded ad waits in the ad, image and
 * playableHtml fields until show() hands all three to a Session and clears them, so each ad goes
 * on screen at most once; isReady() drops it after VALID_MS. The Session builds the views, counts
 * down the close button once a second, and plays an optional video or a locked-down playable page.
 * It reports impression, click, show and close through the listener.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.ImageLoader;
import ai.syrivik.sdk.internal.VideoCache;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;

/**
 * A full-screen ad, shown over the app at a natural break (the end of a level, a page change, after a purchase) and
 * closed with a cross.
 *
 * <pre>{@code
 * SyriVikInterstitial interstitial = new SyriVikInterstitial("level-complete");
 * interstitial.setListener(new SyriVikInterstitial.Listener() {
 *     @Override public void onAdLoaded(Ad ad) { }
 *     @Override public void onAdClicked(Ad ad) { }
 *     @Override public void onAdClosed(Ad ad) { resumeGame(); }
 *     @Override public void onError(AdError error) { resumeGame(); }
 * });
 * interstitial.load();
 *
 * // later, at the natural break:
 * if (interstitial.isReady()) {
 *     interstitial.show(this);
 * } else {
 *     resumeGame();   // never show a blank hole
 * }
 * }</pre>
 *
 * <p>Only load one at a time.
 */
public final class SyriVikInterstitial {

    /** Callbacks for an {@link SyriVikInterstitial}. An instance of it is also the interaction listener wired into the
     * ad that gets shown, so overriding any of the {@code onAd*} callbacks below works too. */
    public static abstract class Listener extends AdInteractionListener {
        /** The ad finished loading and is now ready to be {@link SyriVikInterstitial#show shown}. */
        public void onAdLoaded(Ad ad) {}

        /** No ad could be served right now. */
        public void onNoFill() {}

        /** Loading failed. */
        public void onError(AdError error) {}

        /** The ad was put on screen. */
        public void onAdShown(Ad ad) {}

        /** The ad was closed, either with the close button or by the reader tapping through it. */
        public void onAdClosed(Ad ad) {}
    }

    /** A loaded ad older than this is refused. */
    static final long VALID_MS = 60 * 60 * 1000L;

    /** The largest playable page (ad package) this will spend memory on. */
    static final int MAX_PLAYABLE_BYTES = 6 * 1024 * 1024;

    /** How long after a tap the next top-level navigation is allowed out of a playable page. */
    static final long PLAYABLE_TOUCH_WINDOW_MS = 2000;

    /**
     * Trimmed and never null; an empty slot makes load() report error 2 instead of fetching.
     */
    private final String slot;
    /**
     * Load results are posted to this main-thread handler, and the Session's tick runs on it, so
     * ad, image, loading, generation and session are all written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Kept in 0..30 by the setter. The Session reads it on every tick and click rather than
     * copying it, so a change while an ad is up changes the running countdown.
     */
    private int closeAfterSeconds = 5;
    private String closeText = "Close";
    private boolean videoSound;
    /**
     * ad, image and playableHtml are set together when a load succeeds, and cleared together by
     * show() and discard().
     */
    private Ad ad;
    private Bitmap image;
    private String playableHtml;     // set for a playable ad
    /**
     * elapsedRealtime keeps counting through deep sleep, so the hour in VALID_MS is real time
     * since the load even if the device slept in between.
     */
    private long loadedAt;           // SystemClock.elapsedRealtime() when ad was loaded
    /**
     * Set by load(); cleared only by the main-thread result of the current generation, or by
     * destroy().
     */
    private boolean loading;
    private int generation;          // loads from an older generation are dropped
    /**
     * Assigned only after the dialog really showed, and cleared in Session.finish() before
     * onAdClosed runs.
     */
    private Session session;         // the ad currently on screen

    public SyriVikInterstitial(String slot) {
        // A null or all-blank slot becomes empty here, so load() stops with error 2 and never goes
        // to the network.
        this.slot = slot == null ? "" : slot.trim();
    }

    public String getSlot() { return slot; }

    /** Register for load and dismissal results. */
    public void setListener(Listener listener) { this.listener = listener; }

    /** Seconds before the close button works (0..30). Defaults to 5. */
    public void setCloseAfterSeconds(int seconds) { closeAfterSeconds = Math.max(0, Math.min(30, seconds)); }

    /** Whether a video ad starts with its sound on. Defaults to off. */
    public void setVideoSound(boolean on) { videoSound = on; }

    /** Text on the close button once it is enabled. Defaults to "Close". */
    public void setCloseText(String text) { if (text != null && !text.trim().isEmpty()) closeText = text.trim(); }

    /**
     * Not a pure query: a stale ad is reported and dropped as a side effect, so the next load()
     * can fetch again.
     */
    public boolean isReady() {
        if (ad == null)
            return false;
        // gone stale? let it go, so a retry can fetch a fresh one
        if (SystemClock.elapsedRealtime() - loadedAt > VALID_MS) {
            // Example: loaded at elapsedRealtime 1,000 ms. At 3,601,001 ms the gap is 3,600,001,
            // just over VALID_MS, so the ad expires.
            SyriVik.log("interstitial: the loaded ad has expired");
            // The expired ad is reported as "interstitial_not_shown" before it is cleared.
            discard();
            return false;
        }
        return true;
    }

    public boolean isShowing() { return session != null; }

    /** Fetch an ad now. Resolves on the main thread. Does nothing if one is already loaded or loading. */
    public void load() {
        // A second call while a fetch runs or an ad waits is a no-op. Because isReady() drops
        // stale ads, a call after expiry starts a fresh load.
        if (loading || isReady())
            return;
        // A null state means the SDK was never initialised. Nothing is fetched, and loading stays
        // false, so a later call can retry.
        final SyriVik.State state = SyriVik.state();
        if (state == null) {
            notifyError(new AdError(4, "call SyriVik.init(...) before loading ads"));
            return;
        }
        if (slot.isEmpty()) {
            notifyError(new AdError(2, "slot is empty"));
            return;
        }
        loading = true;
        // Captured for the main-thread check. Example: this load takes generation 3 and destroy()
        // then bumps it to 4; the result posted with 3 no longer matches and is dropped.
        final int gen = ++generation;
        // the image is decoded no wider than the screen
        final int width = state.app.getResources().getDisplayMetrics().widthPixels;
        // The body runs on the SDK executor, where blocking network calls are allowed. Only the
        // posted runnable below touches this object's fields.
        state.executor.execute(new Runnable() {
            @Override public void run() {
                // The outcome carries an error, an ad, or neither (no fill). Each case is sorted
                // out on the main thread below.
                final AdLoader.Outcome out = AdLoader.fetchBlocking(state, slot);
                Bitmap loaded = null;
                String html = null;
                // Only interstitial and playable formats get an image download. Any other format
                // leaves bmp null here and turns into onNoFill on the main thread.
                if (out.ad != null && (out.ad.isInterstitial() || out.ad.isPlayable())) {
                    // Image timeout is three times the configured one (e.g. 2000 ms gives 6000
                    // ms). The bitmap is decoded to at most the screen width captured on the main
                    // thread.
                    Bitmap bmp = ImageLoader.load(state.transport, out.ad.getImageUrl(), state.config.timeoutMs * 3, width);
                    // A playable ad needs the image too, because the image layout is what the
                    // Session falls back to when the WebView cannot be used.
                    if (bmp == null) {
                        // no image, no ad
                        Miss.report(state, out.ad, Miss.INTERSTITIAL_IMAGE_FAILED);
                    } else if (out.ad.isPlayable()) {
                        try {
                            // The page download gets five times the configured timeout and a cap
                            // of MAX_PLAYABLE_BYTES, and it only starts once the image succeeded.
                            byte[] page = state.transport.getBytes(out.ad.getPlayableUrl(),
                                    state.config.timeoutMs * 5, MAX_PLAYABLE_BYTES);
                            // Decoded as UTF-8 to match the encoding later passed to
                            // loadDataWithBaseURL.
                            html = new String(page, "UTF-8");
                            // The bitmap is kept only once the page also arrived. A failed page
                            // leaves loaded null, which becomes error 1 "could not load the
                            // playable ad".
                            loaded = bmp;
                        } catch (Exception e) {
                            SyriVik.log("interstitial: could not download the playable page: " + e);
                            Miss.report(state, out.ad, Miss.PLAYABLE_LOAD_FAILED);
                        }
                    } else {
                        loaded = bmp;
                    }
                }
                // Final copies so the main-thread runnable can read the worker's results.
                final Bitmap bmp = loaded;
                final String page = html;
                // Posting makes every field write happen on the main thread, so loading, ad and
                // generation need no locking.
                main.post(new Runnable() {
                    @Override public void run() {
                        // Compared on the main thread, where destroy() also bumps generation, so
                        // the check and the bump cannot interleave.
                        if (gen != generation) {
                            // destroyed while loading. The ad was fetched but nothing will ever show the creative,
                            // so count that instead.
                            if (bmp != null)
                                Miss.report(state, out.ad, Miss.INTERSTITIAL_NOT_SHOWN);
                            // loading is left alone here because destroy() has already cleared it,
                            // and a newer load may have set it again.
                            return;
                        }
                        // Cleared before any callback, so a listener that calls load() from
                        // onError or onNoFill is not turned away.
                        loading = false;
                        // Checked in order: transport error, then no fill, then wrong format, then
                        // missing image or page, then success.
                        if (out.error != null) {
                            notifyError(out.error);
                        } else if (out.ad == null) {
                            if (listener != null)
                                listener.onNoFill();
                        } else if (!out.ad.isInterstitial() && !out.ad.isPlayable()) {
                            // defensive: never let another format pop up over the app
                            SyriVik.log("interstitial: slot returned a " + out.ad.getFormat() + " ad, not an interstitial or playable ad; ignoring it");
                            if (listener != null)
                                listener.onNoFill();
                        } else if (bmp == null) {
                            // The fetch itself worked but the creative did not download; the miss
                            // was already reported on the worker thread.
                            notifyError(new AdError(1, out.ad.isPlayable()
                                    ? "could not load the playable ad" : "could not load the ad image"));
                        } else {
                            // Commit all three together; show() later hands them to a Session as
                            // one unit.
                            ad = out.ad;
                            image = bmp;
                            playableHtml = page;
                            // Stamped at commit time on the main thread, not when the fetch
                            // started, so VALID_MS counts from when the ad became ready.
                            loadedAt = SystemClock.elapsedRealtime();
                            SyriVik.log("interstitial: creative " + out.ad.getCreativeId() + " is ready");
                            if (listener != null)
                                listener.onAdLoaded(out.ad);
                        }
                    }
                });
                // Fetch the video off the main thread and after the image, so the picture is never the thing waiting
                // behind it. If it is not cached by the time of the show, the video is streamed instead.
                if (bmp != null && out.ad.hasVideo() && VideoCache.get(state.app, out.ad.getVideoUrl()) == null
                        && VideoCache.download(state.app, out.ad.getVideoUrl()))
                    SyriVik.log("interstitial: video for creative " + out.ad.getCreativeId() + " cached");
            }
        });
    }

    /**
     * Put the loaded ad on screen.
     * @param activity the activity to appear over
     * @return true if shown; false if nothing was ready or the ad could not be shown
     */
    public boolean show(Activity activity) {
        // A null activity is a caller error and throws, whereas every other refusal returns false.
        if (activity == null)
            throw new IllegalArgumentException("activity is required");
        // Only one ad on screen at a time. isReady() may also expire the ad right here.
        if (session != null || !isReady())
            return false;
        // isDestroyed() exists only from API 17, so older devices rely on isFinishing() alone.
        if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()))
            return false;
        // Hand the ad off and clear the slot first, so it is shown at most once.
        Session s = new Session(activity, ad, image, playableHtml);
        // Kept so a failed present can still be reported after the fields are cleared.
        final Ad shown = ad;
        // Cleared before present(), so even when showing fails the same ad cannot be shown twice;
        // a new load() is needed.
        ad = null;
        image = null;
        playableHtml = null;
        // present() returns false only when dialog.show() threw. By then the session has released
        // its player and page.
        if (!s.present()) {
            Miss.report(SyriVik.state(), shown, Miss.INTERSTITIAL_NOT_SHOWN);
            return false;
        }
        return true;
    }

    /** Drop the loaded ad, stop any load in flight, and close whatever is on screen. */
    public void destroy() {
        // Bumping generation makes any in-flight result be dropped when it lands. Clearing loading
        // lets a new load() start right away.
        generation++;
        loading = false;
        // The waiting ad is reported as not shown; an ad already on screen is then dismissed,
        // which ends in onAdClosed.
        discard();
        if (session != null)
            session.close();
    }

    /**
     * Reports a loaded ad as "interstitial_not_shown" before clearing it. With nothing loaded it
     * only clears the null fields.
     */
    private void discard() {
        if (ad != null)
            Miss.report(SyriVik.state(), ad, Miss.INTERSTITIAL_NOT_SHOWN);
        ad = null;
        image = null;
        playableHtml = null;
    }

    /**
     * Every load failure is logged before the listener hears of it.
     */
    private void notifyError(AdError error) {
        SyriVik.log("interstitial error: " + error);
        if (listener != null)
            listener.onError(error);
    }

    /** Is a navigation at {@code now} a tap the reader actually made? One with no touch shortly before it came from
     * the page's own script. Pure so tests cover the edges without needing Android. */
    static boolean playableClickAllowed(long lastTouchAt, long now) {
        // Example: touch at 10,000 ms. Navigation at 11,500 gives 1,500 ≤ 2,000, so it is allowed;
        // at 12,001 it is refused. lastTouchAt 0 (never touched, or already used) and a clock
        // earlier than the touch are both refused.
        return lastTouchAt > 0 && now >= lastTouchAt && now - lastTouchAt <= PLAYABLE_TOUCH_WINDOW_MS;
    }

    /** The full-screen view: the creative, the label, the close control, and video if there is any. */
    private final class Session {

        /**
         * The Session holds its own references to the creative, so the outer fields can be reused
         * by a new load while it is up.
         */
        private final Activity activity;
        private final Ad shown;
        private final Bitmap bitmap;
        private final String html;          // non-null when this is a playable ad
        private WebView web;                // the playable page, when it is one
        /**
         * Taps on the playable page and on its Install bar call performClick() on this root, so
         * they go wherever the root's click handling goes.
         */
        private View clickTarget;           // the root view, whose performClick() the WebView defers to
        /**
         * Uses uptimeMillis, the same clock onPlayableNavigate reads, so the 2-second window
         * compares like with like.
         */
        private long lastTouchAt;           // SystemClock.uptimeMillis() of the last touch on the page
        /**
         * Set once by finish() or by a failed show. Every listener and callback checks it, so
         * nothing restarts after the ad is gone.
         */
        private boolean finished;
        private Dialog dialog;
        private AdViewBinder binder;        // impression and click
        private TextView closeButton;
        /**
         * Whole seconds counted by tick; it stops growing once it reaches closeAfterSeconds.
         */
        private int elapsed;
        private MediaPlayer player;
        private Surface videoSurface;       // wraps the texture for the player; released with it
        private boolean playerPrepared;     // onError can land before onPrepared
        private boolean playbackDone;       // play once
        /**
         * Initialised from the outer videoSound when the Session is built; the sound pill flips it
         * after that.
         */
        private boolean muted = !videoSound;
        /**
         * Remembered so finish() can download this video for the next show.
         */
        private String streamedVideoUrl;    // set when the video was not in the cache yet
        /**
         * Reposts itself every second until finished, even after the countdown ends, so it keeps
         * watching for the activity going away.
         */
        private final Runnable tick = new Runnable() {
            @Override public void run() {
                if (finished)
                    return;
                // never leave a full-screen ad over an activity that is going away
                if (activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
                    // close() dismisses the dialog, so the listener still gets onAdClosed.
                    close();
                    return;
                }
                // Example with 5 seconds: ticks at 1..5 s raise elapsed to 1..5 and the button
                // reads 4, 3, 2, 1, then the close text.
                if (elapsed < closeAfterSeconds) {
                    elapsed++;
                    updateClose();
                }
                // finish() removes this callback, so it stops reposting once the ad ends.
                main.postDelayed(this, 1000);
            }
        };

        Session(Activity activity, Ad shown, Bitmap bitmap, String html) {
            this.activity = activity;
            this.shown = shown;
            this.bitmap = bitmap;
            this.html = html;
        }

        /**
         * With closeAfterSeconds 0 this is true from the first frame, and the close button works
         * at once.
         */
        boolean canClose() {
            return elapsed >= closeAfterSeconds;
        }

        /**
         * Builds the view tree, shows the dialog, and only then sets session, binds impression and
         * click tracking, calls onAdShown and starts the tick. It returns false only if the dialog
         * could not be shown.
         */
        boolean present() {
            FrameLayout root = new FrameLayout(activity) {
                // pause the playable page and the video while the dialog's window is not visible
                @Override
                protected void onWindowVisibilityChanged(int visibility) {
                    super.onWindowVisibilityChanged(visibility);
                    // Pauses the page and the video when the ad's window is hidden and resumes
                    // them when it is visible again.
                    setPlaying(visibility == View.VISIBLE);
                }
            };
            root.setBackgroundColor(0xFF000000);
            // clicks from the playable page and its bar are forwarded to the root
            clickTarget = root;

            // addPlayable runs only for a playable ad. When it returns false, the layout falls
            // through to the image version.
            boolean playable = html != null && addPlayable(root);
            if (!playable) {
                // an image ad, or a playable that could not be shown: picture and label
                ImageView picture = new ImageView(activity);
                picture.setImageBitmap(bitmap);
                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                picture.setContentDescription(shown.getTitle());
                root.addView(picture, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Video is only added in the image layout, never behind a playable page.
                if (shown.hasVideo()) {
                    // The cache is checked now rather than at load, since the download after the
                    // load may have finished in the meantime.
                    File cached = VideoCache.get(activity.getApplicationContext(), shown.getVideoUrl());
                    if (cached != null) {
                        addVideo(root, cached, null);
                    } else {
                        // Not cached yet (the download raced the reader): stream for this show and cache for the next.
                        streamedVideoUrl = shown.getVideoUrl();
                        addVideo(root, null, streamedVideoUrl);
                    }
                }

                // The text panel, over a gradient that only darkens the bottom where the text sits.
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                // The 64 dp top padding gives the gradient room to fade in above the text.
                panel.setPadding(dp(20), dp(64), dp(20), dp(36));
                // The gradient runs from transparent at the top to dark at the bottom, so only the
                // bottom of the picture behind the text is darkened.
                panel.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0x00000000, 0xCC000000 }));
                // Title: 18 sp, bold, at most two lines, and ellipsized beyond that.
                panel.addView(text(shown.getTitle(), 18, 0xFFFFFFFF, true, 2));
                if (!TextUtils.isEmpty(shown.getDescription())) {
                    TextView desc = text(shown.getDescription(), 14, 0xE6FFFFFF, false, 3);
                    desc.setPadding(0, dp(6), 0, 0);
                    panel.addView(desc);
                }
                // what the tap actually does ("Install", "Learn more")
                TextView button = text(TextUtils.isEmpty(shown.getButtonText()) ? "Learn more" : shown.getButtonText(),
                        16, 0xFF0B1020, true, 1);
                // This button has no click listener of its own; whatever a tap on it does comes
                // through the root that the binder is attached to.
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(16), dp(13), dp(16), dp(13));
                button.setBackground(rounded(0xFF19E3A0, dp(10)));
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(0, dp(14), 0, 0);
                panel.addView(button, buttonParams);

                root.addView(panel, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }

            // top-left label
            TextView mark = pill("AD", 11, false);
            // Placed 44 dp from the top; the sound toggle sits at 76 dp, just below it.
            FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            markParams.setMargins(dp(16), dp(44), 0, 0);
            root.addView(mark, markParams);

            // sound toggle, for video ads
            if (!playable && shown.hasVideo()) {
                // The label reflects muted at the moment the view is built.
                TextView sound = pill(muted ? "Sound off" : "Sound on", 12, false);
                sound.setPadding(dp(10), dp(6), dp(10), dp(6));
                FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
                soundParams.setMargins(dp(16), dp(76), 0, 0);
                root.addView(sound, soundParams);
                // Flips muted and applies it at once. If the player does not exist yet,
                // applyVolume does nothing and the later calls in addVideo pick up the new value.
                sound.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        muted = !muted;
                        sound.setText(muted ? "Sound off" : "Sound on");
                        applyVolume();
                    }
                });
            }

            // top-right close
            closeButton = pill("", 14, true);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Taps during the countdown are swallowed without any effect.
                    if (canClose())
                        close();
                }
            });
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            closeParams.setMargins(0, dp(40), dp(16), 0);
            root.addView(closeButton, closeParams);
            // Sets the first label (e.g. "5") before the dialog appears, so the button is never
            // blank.
            updateClose();

            // full screen, no title bar
            dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(root);
            // Not cancelable, so neither back nor an outside touch dismisses the dialog by itself;
            // back is handled by the key listener below.
            dialog.setCancelable(false);
            // Back closes the ad only once the close button would
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK)
                        return false;
                    // Only the key release closes, so one press closes once; the press itself is
                    // still consumed.
                    if (event.getAction() == KeyEvent.ACTION_UP && canClose())
                        close();
                    // consumed either way, so the activity underneath never sees it
                    return true;
                }
            });
            // The window can be null, in which case the dialog shows without the full-screen flags
            // below.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Display-cutout layout exists only from API 28.
                if (Build.VERSION.SDK_INT >= 28) {
                    // draw into the display cutout too
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }
                window.setNavigationBarColor(0xFF000000);
                // Hides the status and navigation bars; with the sticky immersive flag a swipe
                // only shows them for a moment.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            // Every dismissal, whether from close(), a click or the system, ends in finish(), so
            // cleanup and onAdClosed run once whichever way the ad leaves.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            try {
                dialog.show();
            } catch (RuntimeException e) {
                // e.g. the activity's token is gone between the checks done in show() and this call
                SyriVik.log("interstitial: could not show: " + e);
                // Marks the session finished and frees the player and page without calling
                // finish(), so the listener gets no onAdClosed for an ad it never saw; show()
                // reports the miss.
                dialog = null;
                finished = true;
                releasePlayer();
                releaseWeb();
                return false;
            }
            // Set only now, so isShowing() stays false when the dialog failed.
            session = this;
            SyriVik.log("interstitial: showing creative " + shown.getCreativeId());
            // A click first notifies the listener and then closes; close() dismisses the dialog,
            // so onAdClosed follows onAdClicked.
            binder = AdViewBinder.bind(root, shown, new AdInteractionListener() {
                @Override public void onAdImpression(Ad ad) {
                    if (listener != null)
                        listener.onAdImpression(ad);
                }
                @Override public void onAdClicked(Ad ad) {
                    if (listener != null)
                        listener.onAdClicked(ad);
                    // a click leaves the ad
                    close();
                }
            });
            // onAdShown comes after session is set, so isShowing() is already true inside it.
            if (listener != null)
                listener.onAdShown(shown);
            // The first tick is one second after showing, which matches the countdown label set by
            // updateClose.
            main.postDelayed(tick, 1000);
            return true;
        }

        /**
         * Example with 5 seconds: elapsed 2 shows "3" at 70% opacity; elapsed 5 shows the cross
         * and closeText at full opacity.
         */
        private void updateClose() {
            boolean can = canClose();
            closeButton.setText(can ? "\u2715 " + closeText : String.valueOf(closeAfterSeconds - elapsed));
            closeButton.setAlpha(can ? 1f : 0.7f);
        }

        /**
         * A successful dismiss reaches finish() through the dismiss listener, so it returns early.
         * If the dialog is not showing, or dismissing throws, finish() is called directly.
         */
        void close() {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                    return;
                } catch (RuntimeException ignored) { }
            }
            finish();
        }

        /** Runs when the dialog goes away, however it went away; only the first call does anything. */
        private void finish() {
            // Guards against the dismiss listener, close() and the render-crash path each running
            // cleanup.
            if (finished)
                return;
            finished = true;
            // Stops the tick, so no later tick touches the closed dialog.
            main.removeCallbacks(tick);
            releasePlayer();
            releaseWeb();
            cacheStreamedVideo();
            // binder is null if finish() runs before binding finished; otherwise it is checked and
            // released.
            if (binder != null) {
                // closed before the impression counted
                if (!binder.impressionSent())
                    Miss.report(SyriVik.state(), shown, Miss.INTERSTITIAL_TOO_SHORT);
                // Released so tracking stops holding on to the root view.
                binder.releaseQuietly();
                binder = null;
            }
            // Only clears the outer field if it still points at this session.
            if (session == this)
                session = null;
            // Called last, after session is cleared, so the listener can call isShowing() or
            // show() again from here.
            if (listener != null)
                listener.onAdClosed(shown);
        }

        /** Mount the playable page in a locked-down WebView, with an Install bar below it.
         * @return false if it could not be shown, and the image ad is shown instead */
        private boolean addPlayable(FrameLayout root) {
            // Returns false before anything is added to root when the WebView cannot be built, so
            // the image layout is used instead.
            WebView view;
            try {
                // Creating a WebView can throw when the system WebView is missing or being
                // updated, hence the catch of Throwable.
                view = new WebView(activity);
                WebSettings s = view.getSettings();
                // Scripts and DOM storage are on because the page is an interactive game or demo;
                // everything else it could reach is turned off below.
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                // an ad page has no business reading the file system, the content providers or the location
                s.setAllowFileAccess(false);
                s.setAllowContentAccess(false);
                s.setGeolocationEnabled(false);
                s.setSaveFormData(false);
                // No pop-up windows, whether opened by script or by target links.
                s.setSupportMultipleWindows(false);
                s.setJavaScriptCanOpenWindowsAutomatically(false);
                // media waits for a tap
                s.setMediaPlaybackRequiresUserGesture(true);
                s.setSupportZoom(false);
            } catch (Throwable t) {
                SyriVik.log("interstitial: WebView is not available, showing the image instead: " + t);
                return false;
            }
            view.setBackgroundColor(0xFF000000);
            // No overscroll glow and no scroll bars, so the page looks like part of the ad rather
            // than a web page.
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
            // no long-press menu
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) { return true; }
            });
            // Returning false lets the touch go on to the page; only its time is recorded for
            // playableClickAllowed.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    // only note the time; the page still gets the touch
                    lastTouchAt = SystemClock.uptimeMillis();
                    return false;
                }
            });
            view.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // the page never navigates itself
                    onPlayableNavigate(url);
                    // Returning true cancels the navigation, so the page's content never changes
                    // location.
                    return true;
                }

                // This overload is the one newer WebViews call; both overloads go through the same
                // check.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    onPlayableNavigate(String.valueOf(request.getUrl()));
                    return true;
                }

                /** Only data:, blob: and about: URLs load; every other request is answered with an empty body. */
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // A null scheme becomes the string "null" and is blocked. Example: an https
                    // request for an image gets an empty text/plain body, so the page has to carry
                    // its assets inline.
                    String scheme = request.getUrl() == null ? "" : String.valueOf(request.getUrl().getScheme());
                    return "data".equals(scheme) || "blob".equals(scheme) || "about".equals(scheme)
                            ? null
                            : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }

                /** The page's renderer died: close the ad rather than let the app crash. */
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // Returning true tells the WebView the crash was handled, so the app process
                    // survives. close() is posted so it runs outside this callback.
                    SyriVik.log("interstitial: the playable page crashed");
                    main.post(new Runnable() {
                        @Override public void run() {
                            close();
                        }
                    });
                    return true;
                }
            });
            // Set before loading the page, so releaseWeb() and setPlaying() can reach it even if
            // loading fails.
            web = view;

            // the page, and an Install bar pinned below it
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 1 gives the page all the height the bar does not use.
            column.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(0xFF0B1020);
            bar.setPadding(dp(16), dp(10), dp(16), dp(10));
            TextView title = text(shown.getTitle(), 15, 0xFFFFFFFF, true, 1);
            // The title takes the remaining width and is ellipsized; the button keeps its natural
            // width.
            bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView button = text(TextUtils.isEmpty(shown.getButtonText()) ? "Install" : shown.getButtonText(),
                    15, 0xFF0B1020, true, 1);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(18), dp(10), dp(18), dp(10));
            button.setBackground(rounded(0xFF19E3A0, dp(10)));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(dp(12), 0, 0, 0);
            bar.addView(button, buttonParams);
            // a tap on the bar counts as a click on the ad
            bar.setOnClickListener(new View.OnClickListener() {
                // The tap is forwarded to the root, so the bar and the page share one click path.
                @Override public void onClick(View view) {
                    clickTarget.performClick();
                }
            });
            column.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            root.addView(column, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            try {
                // The playable URL is the base URL, so relative references resolve against it, but
                // shouldInterceptRequest still answers them with an empty body.
                view.loadDataWithBaseURL(shown.getPlayableUrl(), html, "text/html", "UTF-8", null);
            } catch (Throwable t) {
                SyriVik.log("interstitial: could not load the playable page, showing the image instead: " + t);
                // Removes the whole page column and frees the WebView, leaving root empty for the
                // image layout.
                root.removeView(column);
                releaseWeb();
                return false;
            }
            SyriVik.log("interstitial: creative " + shown.getCreativeId() + " is a playable ad");
            return true;
        }

        /** The page asked to navigate. Only a navigation shortly after a touch counts as the reader's tap; any other
         * came from the page's own script and is ignored. */
        private void onPlayableNavigate(String url) {
            // Both conditions are needed: the session must still be live, and the navigation must
            // come within the touch window.
            if (!finished && playableClickAllowed(lastTouchAt, SystemClock.uptimeMillis())) {
                // Resetting the time means one touch allows one destination; a second navigation
                // in the same window is refused.
                lastTouchAt = 0;        // one touch opens one destination
                // A close request from the page counts only after a real touch and only once the
                // countdown is over; otherwise it is dropped silently.
                if (url != null && url.startsWith("syrivik://close")) {
                    if (canClose())
                        close();
                    return;
                }
                // routed through the root, so the page and the bar share one click path
                clickTarget.performClick();
                return;
            }
            // Logged so that navigations refused by the touch check show up in the log.
            SyriVik.log("interstitial: ignored a navigation from the playable page");
        }

        /** Stop and destroy the playable page, so it does not keep running or hold on to the activity. */
        private void releaseWeb() {
            // The field is cleared first, so setPlaying() and a repeated call see null and skip
            // the view.
            WebView view = web;
            web = null;
            if (view == null)
                return;
            try {
                view.stopLoading();
                // Loading a blank page before destroying stops the page's scripts and media at
                // once.
                view.loadUrl("about:blank");
                if (view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            } catch (Throwable ignored) {
            }
        }

        /** After the show, download a video that was streamed, so the next show plays it from the cache. */
        private void cacheStreamedVideo() {
            // Cleared so a second call does nothing.
            final String url = streamedVideoUrl;
            streamedVideoUrl = null;
            final SyriVik.State state = SyriVik.state();
            // Nothing to do for a video that played from the cache, or if the SDK state is gone.
            if (url == null || state == null)
                return;
            final Context app = activity.getApplicationContext();
            // The download runs on the executor so closing the ad does not block the main thread.
            state.executor.execute(new Runnable() {
                @Override public void run() {
                    VideoCache.download(app, url);
                }
            });
        }

        /** Play the video over the image, center-cropped, from the cached file or else streamed from the URL. The
         * view stays transparent until the first frame is drawn. */
        private void addVideo(FrameLayout root, final File file, final String url) {
            // Starts fully transparent, so the image behind shows until the first video frame is
            // drawn.
            final TextureView view = new TextureView(activity);
            view.setAlpha(0f);
            root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // A new player is built each time the surface becomes available unless the
                    // session ended or the clip already finished, so a surface that comes back
                    // mid-clip restarts it from the start.
                    if (finished || playbackDone)
                        return;
                    try {
                        MediaPlayer mp = new MediaPlayer();
                        // Stored before preparing, so the listeners below can tell whether they
                        // belong to the current player.
                        player = mp;
                        playerPrepared = false;
                        videoSurface = new Surface(texture);
                        mp.setSurface(videoSurface);
                        // a cached video plays from disk; one that raced the download streams from its URL
                        if (file != null)
                            mp.setDataSource(file.getPath());
                        else
                            mp.setDataSource(activity.getApplicationContext(), Uri.parse(url));
                        // Applied now as well as after prepare, so a sound-toggle tap during
                        // preparation still takes effect.
                        applyVolume();
                        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override public void onPrepared(MediaPlayer mp) {
                                // A player that was released or replaced while preparing is
                                // ignored.
                                if (finished || player != mp)
                                    return;
                                playerPrepared = true;
                                // Scaling needs the video size, which is known only once the
                                // player is prepared.
                                fill(view, mp.getVideoWidth(), mp.getVideoHeight());
                                applyVolume();
                                // start only while the window is visible; setPlaying() starts it later otherwise
                                if (view.getWindowVisibility() == View.VISIBLE)
                                    mp.start();
                                SyriVik.log("interstitial: playing video" + (file == null ? " (streamed)" : ""));
                            }
                        });
                        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                            @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                // the first rendered frame: before it the surface is transparent and the picture behind shows
                                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                                    view.setAlpha(1f);
                                return false;
                            }
                        });
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override public void onCompletion(MediaPlayer mp) {
                                // Marks the clip done so setPlaying() and a new surface do not
                                // start it again.
                                if (player == mp)
                                    playbackDone = true;
                            }
                        });
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                                // hide the video and drop a cached file that would not play
                                SyriVik.log("interstitial: video playback failed (" + what + "/" + extra + "), showing the image instead");
                                // Only the current player of a live session hides the view and
                                // deletes its cached file; streamed video has no file to delete.
                                if (!finished && player == mp) {
                                    view.setVisibility(View.GONE);
                                    releasePlayer();
                                    if (file != null)
                                        file.delete();
                                }
                                // Returning true means the error was handled, so MediaPlayer does
                                // not go on to call the completion listener.
                                return true; // handled
                            }
                        });
                        // Prepares in the background; onPrepared or onError then arrives on the
                        // thread the player was created on.
                        mp.prepareAsync();
                    } catch (Exception e) {
                        SyriVik.log("interstitial: could not start video: " + e);
                        view.setVisibility(View.GONE);
                        releasePlayer();
                    }
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the surface texture; the player
                    // is freed first so it never draws into a released surface.
                    releasePlayer();
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
            });
        }

        /** Resume or pause the playable page and the video as the ad's window is shown or hidden. */
        private void setPlaying(boolean playing) {
            // Read into a local so a concurrent releaseWeb() cannot null it between the check and
            // the call.
            WebView view = web;
            if (view != null && !finished) {
                try {
                    if (playing)
                        view.onResume();
                    else
                        view.onPause();
                } catch (Throwable ignored) { }
            }
            MediaPlayer mp = player;
            // Before preparation start() is not allowed, and after completion or finish there is
            // nothing left to resume.
            if (mp == null || !playerPrepared || playbackDone || finished)
                return;
            try {
                if (playing && !mp.isPlaying())
                    mp.start();
                else if (!playing && mp.isPlaying())
                    mp.pause();
            } catch (RuntimeException ignored) {
            }
        }

        /** Muted is volume 0, otherwise full volume. */
        private void applyVolume() {
            MediaPlayer mp = player;
            if (mp == null)
                return;
            try {
                // Muted is 0, otherwise 1, the same for both channels.
                float v = muted ? 0f : 1f;
                mp.setVolume(v, v);
            } catch (RuntimeException ignored) {
            }
        }

        /** Scale centre-crop the clip until it fills the frame. */
        private void fill(TextureView view, int videoWidth, int videoHeight) {
            // Example: a 1080x1920 view (ratio 0.5625) and a 1920x1080 video (ratio 1.778). The
            // video is wider, so scaleX = 1.778 / 0.5625 ≈ 3.16 and scaleY = 1, and the sides are
            // cropped.
            int w = view.getWidth(), h = view.getHeight();
            if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0)
                return;
            float viewRatio = (float) w / h;
            float videoRatio = (float) videoWidth / videoHeight;
            float scaleX = 1f, scaleY = 1f;
            if (videoRatio > viewRatio)
                scaleX = videoRatio / viewRatio;    // wider than the frame: crop the sides
            else
                scaleY = viewRatio / videoRatio;    // taller: crop top and bottom
            Matrix matrix = new Matrix();
            // A TextureView stretches the video to its bounds by default; scaling one axis about
            // the center restores the aspect ratio and crops evenly on both edges.
            matrix.setScale(scaleX, scaleY, w / 2f, h / 2f);
            view.setTransform(matrix);
        }

        /**
         * Clears the fields and the prepared flag before releasing the player and its surface, so
         * listeners comparing player != mp ignore the released player.
         */
        private void releasePlayer() {
            MediaPlayer mp = player;
            Surface sf = videoSurface;
            player = null;
            videoSurface = null;
            playerPrepared = false;
            if (mp == null)
                return;
            try {
                mp.release();
            } catch (RuntimeException ignored) { }
            if (sf != null)
                sf.release();
        }

        /**
         * Builds a one-style text view: size in sp, color, optional bold, and a line limit with an
         * ellipsis at the end.
         */
        private TextView text(String value, int sp, int color, boolean bold, int maxLines) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setTextColor(color);
            view.setMaxLines(maxLines);
            view.setEllipsize(TextUtils.TruncateAt.END);
            if (bold)
                view.setTypeface(Typeface.DEFAULT_BOLD);
            return view;
        }

        private TextView pill(String value, int sp, boolean tappable) {
            // Tappable pills are bold with larger padding (14 by 7 dp); plain labels use 7 by 2
            // dp.
            TextView view = text(value, sp, 0xFFFFFFFF, tappable, 1);
            view.setPadding(tappable ? dp(14) : dp(7), tappable ? dp(7) : dp(2),
                    tappable ? dp(14) : dp(7), tappable ? dp(7) : dp(2));
            // The 100 dp radius is larger than half the pill's height, so the ends come out fully
            // round.
            view.setBackground(rounded(0x99000000, dp(100)));
            return view;
        }

        private GradientDrawable rounded(int color, int radius) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setCornerRadius(radius);
            return drawable;
        }

        /**
         * Converts dp to pixels for this activity's screen density and rounds. Example: at density
         * 2.0, dp(16) is 32 px.
         */
        private int dp(int dp) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    activity.getResources().getDisplayMetrics()));
        }
    }
}
