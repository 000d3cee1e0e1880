/*
 * Shows one full-screen ad creative with a slim bottom info panel, either fetched for the slot by
 * load() or handed in through setAd(). Both paths claim a new generation and go through prepare,
 * which downloads the cover and optional icon on the SDK executor and then posts back to render. A
 * result whose generation no longer matches is dropped, so destroy() or any newer request silences
 * older ones. render rebuilds every child, binds the view to the ad through AdViewBinder and only
 * then fires onAdLoaded; clear() tears all of this down before each new state.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-screen short-video ad view: the creative fills the view (tap toggles
 * pause and shows a play mark, the sound chip toggles sound) and the ad info
 * sits in a slim bottom panel.
 * {@link #load()} requests an ad for the slot; {@link #setAd(Ad)} shows a given one.
 */
public class SyriVikVerticalVideoView extends FrameLayout {

    /**
     * Extends AdInteractionListener and is the same object passed to AdViewBinder.bind in render,
     * so it also receives whatever that binder reports.
     */
    public abstract static class Listener extends AdInteractionListener {
        /** An ad is showing; fires once per displayed ad. */
        public void onAdLoaded(Ad ad) {}
        /** No ad was available for the slot. */
        public void onNoFill() {}
        /**
         * Fires for a missing init, a failed request or a cover image that could not be
         * downloaded; in the last two cases the view has already been cleared.
         */
        public void onError(AdError error) {}
    }

    private SyriVikMediaView media;
    private AdViewBinder binder;
    private Listener listener;
    private String slot;
    /**
     * Applied to each new media view in render and used for the sound chip's first label; changing
     * it does not affect an ad already on screen.
     */
    private boolean startMuted = true;
    /**
     * True while a request or image download is in flight; load() returns silently while it is
     * set, but setAd does not check it.
     */
    private boolean loading;
    /**
     * Incremented by every load, setAd and destroy; each async callback captures its own value and
     * does nothing once it differs. E.g. load() takes 1, then setAd takes 2, so load's later
     * onAdLoaded with g=1 returns early and only the setAd ad renders.
     */
    private int generation;

    public SyriVikVerticalVideoView(Context context) {
        this(context, null);
    }

    public SyriVikVerticalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view stays black until a creative is rendered and again after clear() removes all
        // children.
        setBackgroundColor(0xFF000000);
    }

    /** Set the ad slot from code. */
    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getSlot() {
        return slot;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Start muted (default) or with sound. Click still toggles per instance. */
    public void setStartMuted(boolean startMuted) {
        this.startMuted = startMuted;
    }

    /** True while an ad is bound to this view. */
    public boolean hasAd() {
        // binder is set only at the end of render and nulled by clear, so this is false while an
        // ad is still loading.
        return binder != null;
    }

    /** Request an ad for this view's slot and preload the creative. */
    public void load() {
        // A second call during an in-flight request is ignored and no callback fires for it.
        if (loading) return;
        if (!SyriVik.isInitialized()) {
            notifyError(new AdError(4, "call SyriVik.init(...) before loading ads"));
            return;
        }
        loading = true;
        // Claims a new generation so any earlier load or setAd callback is discarded.
        final int g = ++generation;
        AdLoader.load(slot, new AdLoadListener() {
            @Override public void onAdLoaded(Ad ad) {
                // Success continues into prepare, which keeps loading true until the images
                // arrive.
                if (g != generation) return;
                prepare(ad, g);
            }

            @Override public void onNoFill() {
                if (g != generation) return;
                loading = false;
                // Any previously shown ad is removed, so a no-fill leaves the view empty.
                clear();
                if (listener != null) listener.onNoFill();
            }

            @Override public void onError(AdError error) {
                if (g != generation) return;
                loading = false;
                clear();
                notifyError(error);
            }
        });
    }

    /** Show an already-loaded ad — skips the request. */
    public void setAd(Ad ad) {
        if (ad == null) {
            // Passing null behaves like destroy: the current ad is removed and pending work is
            // cancelled.
            destroy();
            return;
        }
        loading = true;
        // Skips the loading check, so it supersedes an in-flight load().
        prepare(ad, ++generation);
    }

    /** Detach impression tracking and stop media; no callbacks fire afterwards. */
    public void destroy() {
        // Bumping generation makes every pending AdLoader or image callback return early, which is
        // why no listener fires after this.
        generation++;
        loading = false;
        clear();
    }

    private void notifyError(AdError error) {
        SyriVik.log("vertical video error: " + error);
        if (listener != null) listener.onError(error);
    }

    /**
     * Releases tracking first, then detaches the ad from the media view, then drops every child
     * including the panel and marks; each step is skipped when its field is null, so on an empty
     * view only removeAllViews runs.
     */
    private void clear() {
        if (binder != null) {
            binder.release();
            binder = null;
        }
        if (media != null) {
            media.setAd(null, null);
            media = null;
        }
        removeAllViews();
    }

    private void prepare(Ad ad, int g) {
        final SyriVik.State state = SyriVik.state();
        // Rechecked here because setAd reaches prepare without the isInitialized check that load()
        // makes.
        if (state == null) {
            loading = false;
            notifyError(new AdError(4, "call SyriVik.init(...) before loading ads"));
            return;
        }
        // Decode width is the larger of the view width and the screen width; before layout
        // getWidth() is 0, so on a 1080-pixel-wide screen the target is 1080.
        final int target = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
        state.executor.execute(new Runnable() {
            @Override public void run() {
                // Runs on the SDK executor, with twice the configured timeout for each image.
                final Bitmap cover = ImageLoader.load(state.transport, ad.getImageUrl(),
                        state.config.timeoutMs * 2, target);
                // The icon is fetched only when the cover succeeded; a missing or failed icon just
                // leaves the icon view out.
                final Bitmap icon = cover != null && !TextUtils.isEmpty(ad.getIconUrl())
                        ? ImageLoader.load(state.transport, ad.getIconUrl(), state.config.timeoutMs * 2,
                                dp(96)) : null;
                // Views are touched only inside this posted runnable, never on the executor
                // thread.
                state.main.post(new Runnable() {
                    @Override public void run() {
                        // A later load, setAd or destroy has taken over, so both bitmaps are
                        // dropped and loading is left to the newer request.
                        if (g != generation) return;
                        loading = false;
                        // Without a cover there is nothing to show, so the old ad is cleared and
                        // an error is reported.
                        if (cover == null) {
                            clear();
                            notifyError(new AdError(1, "could not load the ad image"));
                            return;
                        }
                        render(ad, cover, icon);
                    }
                });
            }
        });
    }

    private void render(Ad ad, Bitmap cover, Bitmap icon) {
        // Rebuilds from scratch; the previous binder and media view are released first.
        clear();
        final SyriVikMediaView video = new SyriVikMediaView(getContext());
        video.setFillParent(true); // fill-center: the whole screen is the ad
        video.setMuted(startMuted);
        video.setAd(ad, cover);
        media = video;
        addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Play mark: shown only while paused; tapping the video toggles it.
        final TextView pausedMark = text("\u25B6", 26, 0xFFFFFFFF, false, 1);
        pausedMark.setGravity(Gravity.CENTER);
        pausedMark.setBackground(rounded(0x73000000, dp(32)));
        // Starts hidden; only the video's click handler, attached for video ads, changes it.
        pausedMark.setVisibility(GONE);
        addView(pausedMark, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));

        // Bottom info panel: gradient scrim under light text so it reads
        // over any video frame.
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // The large top padding gives the gradient room to fade in above the text.
        panel.setPadding(dp(16), dp(56), dp(16), dp(20));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x00000000, 0xB8000000}));

        LinearLayout head = new LinearLayout(getContext());
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        if (icon != null) {
            ImageView iconView = new ImageView(getContext());
            iconView.setImageBitmap(icon);
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(44), dp(44));
            ip.setMargins(0, 0, dp(10), 0);
            head.addView(iconView, ip);
        }
        LinearLayout names = new LinearLayout(getContext());
        names.setOrientation(LinearLayout.VERTICAL);
        names.addView(text(ad.getTitle(), 16, 0xFFFFFFFF, true, 1));
        names.addView(text("Sponsored", 12, 0xCCFFFFFF, false, 1));
        // Zero width with weight 1 gives the name column the rest of the row after the icon, so
        // long titles ellipsize instead of pushing it out.
        head.addView(names, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(head, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (!TextUtils.isEmpty(ad.getDescription())) {
            TextView desc = text(ad.getDescription(), 14, 0xFFFFFFFF, false, 2);
            desc.setPadding(0, dp(8), 0, 0);
            panel.addView(desc);
        }

        // Falls back to "Learn more" when the ad has no button text.
        TextView cta = text(TextUtils.isEmpty(ad.getButtonText()) ? "Learn more" : ad.getButtonText(),
                15, 0xFF0B1020, true, 1);
        cta.setGravity(Gravity.CENTER);
        cta.setPadding(dp(16), dp(12), dp(16), dp(12));
        cta.setBackground(rounded(0xFF19E3A0, dp(8)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, dp(12), 0, 0);
        panel.addView(cta, cp);

        panel.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Forwards panel taps to this view's performClick, so they reach whatever click
                // listener is set on the ad view itself.
                performClick();
            }
        });
        addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // "AD" mark top-right + sound toggle (video ads only).
        TextView mark = text("AD", 10, 0xFFFFFFFF, false, 1);
        mark.setPadding(dp(6), dp(2), dp(6), dp(2));
        mark.setBackground(rounded(0xA60B1020, dp(4)));
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        mp.setMargins(0, dp(12), dp(12), 0);
        addView(mark, mp);
        // The sound chip and pause toggle exist only for video ads; image ads get neither, and
        // taps on their media view are not handled here.
        if (ad.hasVideo()) {
            final TextView sound = text(startMuted ? "Sound off" : "Sound on", 12, 0xFFFFFFFF, false, 1);
            sound.setPadding(dp(10), dp(6), dp(10), dp(6));
            sound.setBackground(rounded(0x73000000, dp(100)));
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END);
            // The 40dp top margin stacks the chip below the AD mark, which sits at 12dp.
            sp.setMargins(0, dp(40), dp(12), 0);
            addView(sound, sp);
            sound.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    // Toggles the media view, then reads its state back for the label, so the
                    // label always matches the player.
                    video.setMuted(!video.isMuted());
                    sound.setText(video.isMuted() ? "Sound off" : "Sound on");
                }
            });
            video.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    video.setPaused(!video.isPaused());
                    pausedMark.setVisibility(video.isPaused() ? VISIBLE : GONE);
                }
            });
        }

        // Binding comes after all children are added and before onAdLoaded; hasAd() turns true
        // from here.
        binder = AdViewBinder.bind(this, ad, listener);
        if (listener != null) listener.onAdLoaded(ad);
    }

    private TextView text(String value, int sp, int color, boolean bold, int maxLines) {
        TextView v = new TextView(getContext());
        v.setText(value);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setMaxLines(maxLines);
        v.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }
}
