/*
 * Shows a video ad as two layers: an ImageView with the cover picture underneath, and on top, once
 * a video file is ready, a TextureView driven by a MediaPlayer. A self-reposting check runnable
 * polls every 300 ms while the view is attached and has an ad. It starts preparing the video once
 * at least half the view is visible, then starts or pauses the prepared player based on visibility
 * and the user pause flag. Cover loading and video download run on the SDK executor and post back
 * to the main thread, where a generation counter bumped by each setAd discards results for an
 * older ad. dropVideo and releasePlayer tear down the video layer and reset its flags, which
 * brings the cover back.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.ImageLoader;
import ai.syrivik.sdk.internal.VideoCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows a video creative over its cover image. The video loops, muted by default, while
 * at least half of the view is on screen and pauses when it leaves the viewport. The view
 * is 16:9 unless you call setFillParent(true), where your layout sizes it.
 */
public class SyriVikMediaView extends FrameLayout {
    /**
     * Polling period; a change in pause state or visibility takes effect on the next tick, up to
     * this long later.
     */
    private static final long CHECK_INTERVAL_MS = 300L;

    private final ImageView cover;
    private final Rect rect = new Rect();

    private Ad ad;
    private TextureView texture;   // null until the video file is attached
    private MediaPlayer player;
    private Surface videoSurface;  // wraps the texture for the player; released with it
    /**
     * Set only by the current player's prepared callback; start and pause are attempted only while
     * it is true.
     */
    private boolean prepared;
    private boolean playing;       // whether the player has been started
    /**
     * True from the start of a download until its file is attached. It is also left true after a
     * failed download or playback, so the ticker does not retry the same ad.
     */
    private boolean downloading;
    private boolean fillParent;
    private boolean muted = true;
    private boolean userPaused;
    private int generation;        // guards queued work against ad swaps

    public SyriVikMediaView(Context context) {
        this(context, null);
    }

    public SyriVikMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF0B1020);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Point the view at an ad, or null to release the video. */
    public void setAd(final Ad ad) {
        // Clears the cover, bumps the generation and drops any video before the new image load
        // starts.
        setAd(ad, null);
        if (ad == null) return;
        final SyriVik.State s = SyriVik.state();
        // Without init there is no executor, so the ad is set but its cover stays empty.
        if (s == null) return;
        final int myGeneration = generation;
        // Loads the cover image in the background; a newer ad discards the result.
        final int width = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels / 2);
        s.executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageLoader.load(
                        s.transport, ad.getImageUrl(), s.config.timeoutMs * 2, width);
                s.main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, the only place generation changes, so an
                        // image that arrives after another setAd is dropped; a failed load (null)
                        // leaves the cover empty.
                        if (myGeneration == generation && bitmap != null) cover.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** Fill the parent instead of holding the 16:9 shape. */
    public void setFillParent(boolean fillParent) {
        if (this.fillParent != fillParent) {
            this.fillParent = fillParent;
            // A layout pass is needed because onMeasure reads this flag; setting the same value
            // again does nothing.
            requestLayout();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        MediaPlayer mp = player;
        if (mp != null) {
            try {
                float volume = muted ? 0f : 1f;
                // Applied to a live player at once; a player created later reads the muted flag
                // when it is set up.
                mp.setVolume(volume, volume);
            } catch (IllegalStateException ignored) {
                // Player not in a usable state.
            }
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Pause or resume the loop. Pausing is on top of the visibility rule, not instead of
     * it: it freezes the loop where it is, and resuming plays again only if the view is
     * still half on screen. Cleared when a new ad is set.
     */
    public void setPaused(boolean paused) {
        // This only records a flag; the ticker pauses or resumes the player on its next run.
        this.userPaused = paused;
    }

    public boolean isPaused() {
        return userPaused;
    }

    // Sets the ad and an optional ready cover bitmap, dropping any current video.
    void setAd(final Ad ad, final Bitmap coverBitmap) {
        // Bumping the generation first invalidates every queued cover load, download and surface
        // callback captured for the previous ad.
        generation++;
        dropVideo();
        userPaused = false;
        this.ad = ad;
        // A null bitmap clears the previous ad's cover.
        cover.setImageBitmap(coverBitmap);
        cover.setContentDescription(ad == null ? null : ad.getTitle());
        // Removed before reposting, so only one ticker chain ever runs.
        removeCallbacks(check);
        // The ticker only runs while there is an ad to drive.
        if (ad != null && isAttachedToWindow()) postDelayed(check, CHECK_INTERVAL_MS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fillParent) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Holds a 16:9 shape based on the given width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 1080 gives 607.5, rounded to 608. Both sizes are then forced as
        // exact, ignoring the parent's height spec.
        int height = Math.round(width * 9f / 16f);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (ad != null) {
            // Restarts the ticker that detaching stopped; removing it first keeps a single chain.
            removeCallbacks(check);
            postDelayed(check, CHECK_INTERVAL_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(check);
        // Detaching releases the player and removes the TextureView but keeps the ad and cover, so
        // after a reattach the ticker prepares the video again.
        dropVideo();
        super.onDetachedFromWindow();
    }

    // Polls visibility every 300 ms to load, start and pause the video.
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the chain; onAttachedToWindow or setAd starts a new
            // one.
            if (ad == null || !isAttachedToWindow()) return;
            boolean visible = isHalfVisible(SyriVikMediaView.this, rect);
            // Preparation starts only when the view is half visible and no texture or download is
            // in progress, so an off-screen ad never downloads its video.
            if (visible && texture == null && !downloading && ad.hasVideo()) {
                prepareVideo();
            }
            MediaPlayer mp = player;
            if (mp != null && prepared) {
                try {
                    // The playing flag records the last start or pause, so each call is made once
                    // per change rather than on every tick.
                    boolean shouldPlay = visible && !userPaused;
                    if (shouldPlay && !playing) {
                        mp.start();
                        playing = true;
                    } else if (!shouldPlay && playing) {
                        mp.pause();
                        playing = false;
                    }
                } catch (IllegalStateException e) {
                    // A player in a bad state is torn down and the cover shows; because dropVideo
                    // clears downloading, a later tick may prepare the video again.
                    dropVideo();
                }
            }
            postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    // Also AdViewBinder's impression rule.
    static boolean isHalfVisible(View view, Rect rect) {
        if (!view.isShown() || view.getWindowVisibility() != View.VISIBLE) return false;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0 || !view.getGlobalVisibleRect(rect)) return false;
        // Compares the visible area to half the full area: a 1000x560 view with 1000x300 on screen
        // has 300000 ≥ 280000, so it counts as visible.
        return (double) rect.width() * rect.height() >= 0.5d * width * height;
    }

    private void prepareVideo() {
        SyriVik.State s = SyriVik.state();
        if (s == null) return;
        final Context app = getContext().getApplicationContext();
        final String url = ad.getVideoUrl();
        // A cached file is attached at once on the main thread; otherwise the download runs on the
        // executor.
        File cached = VideoCache.get(app, url);
        if (cached != null) {
            attachVideo(cached);
            return;
        }
        downloading = true;
        final int myGeneration = generation;
        s.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Success is judged by whether the cache has a file after the download, not by the
                // download call itself.
                VideoCache.download(app, url);
                final File file = VideoCache.get(app, url);
                s.main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myGeneration != generation) return;
                        // On failure, downloading stays true, which stops the ticker from retrying
                        // this ad until a new setAd or a drop resets it.
                        if (file == null) {
                            // The cover image stays.
                            SyriVik.log("native video: could not download the video for creative "
                                    + ad.getCreativeId() + ", showing the cover image");
                            return;
                        }
                        downloading = false;
                        // If the view was detached in the meantime the file is not attached; since
                        // downloading is now false, the first tick after reattaching finds it in
                        // the cache. A video that such a tick already attached is not attached
                        // twice.
                        if (isAttachedToWindow() && texture == null) attachVideo(file);
                    }
                });
            }
        });
    }

    // Adds a transparent TextureView over the cover; the player is created once its surface
    // is available, and the view fades in when the first frame renders.
    private void attachVideo(final File file) {
        final int myGeneration = generation;
        TextureView view = new TextureView(getContext());
        // Starts transparent, so the cover shows through until the first video frame renders.
        view.setAlpha(0f);
        texture = view;
        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener captures this view and the generation, so callbacks from a replaced texture
        // are ignored.
        view.setSurfaceTextureListener(new PlayerSurfaceListener(view, file, myGeneration));
    }

    // Drives the player for one TextureView; every callback checks that the view is still current.
    private final class PlayerSurfaceListener implements TextureView.SurfaceTextureListener {
        private final TextureView view;
        private final File file;
        private final int myGeneration;

        PlayerSurfaceListener(TextureView view, File file, int myGeneration) {
            this.view = view;
            this.file = file;
            this.myGeneration = myGeneration;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Ignores a surface whose view is no longer the current texture or belongs to an older
            // ad.
            if (myGeneration != generation || texture != view) return;
            try {
                MediaPlayer mp = new MediaPlayer();
                // Assigned before setup, so if a call below throws, dropVideo releases this
                // player.
                player = mp;
                videoSurface = new Surface(surface);
                mp.setSurface(videoSurface);
                mp.setDataSource(file.getPath());
                mp.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                // Looping keeps the clip repeating without a completion handler.
                mp.setLooping(true);
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer p) {
                        // A prepared callback from a player that was already released or replaced
                        // is ignored.
                        if (player != p) return;
                        fill(view, p.getVideoWidth(), p.getVideoHeight());
                        prepared = true;
                        // The next tick starts or waits, depending on what is on screen
                        // by then.
                    }
                });
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer p, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            view.setAlpha(1f);
                        }
                        return false;
                    }
                });
                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer p, int what, int extra) {
                        SyriVik.log("native video: playback failed (" + what + "/" + extra
                                + "), showing the cover image");
                        dropVideo();
                        // Set after dropVideo, which clears it, so the ticker does not retry this
                        // ad.
                        downloading = true;   // No further attempt for this ad.
                        file.delete();        // Removes the broken file from the cache.
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call a completion listener.
                        return true;
                    }
                });
                mp.prepareAsync();
            } catch (Exception e) {
                // The cover image stays.
                SyriVik.log("native video: could not start video: " + e);
                dropVideo();
                // Set after dropVideo so the ticker does not retry a video that failed to start.
                downloading = true;
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            MediaPlayer mp = player;
            // Re-crops the video when the view resizes, but only for the current texture and a
            // prepared player.
            if (mp != null && prepared && texture == view) {
                try {
                    fill(view, mp.getVideoWidth(), mp.getVideoHeight());
                } catch (IllegalStateException ignored) {}
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The player must let go of its surface before the texture dies.
            if (texture == view) releasePlayer();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    // Scales with the matrix so the video fills the view cropped to fit, like CENTER_CROP
    // on the cover.
    private static void fill(TextureView view, int videoWidth, int videoHeight) {
        int w = view.getWidth();
        int h = view.getHeight();
        // Any zero dimension leaves the transform unchanged, which also avoids dividing by zero.
        if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0) return;
        float viewRatio = (float) w / h;
        float videoRatio = (float) videoWidth / videoHeight;
        float sx = 1f;
        float sy = 1f;
        // The TextureView first stretches the video to fill the view, so scaling one axis by the
        // ratio of the two ratios restores the aspect and crops the overflow. For example, a
        // 1080x1920 video in a 1600x900 view gives sy = 1.778 / 0.5625 ≈ 3.16 and sx = 1, while
        // equal ratios give an identity scale.
        if (videoRatio > viewRatio) {
            sx = videoRatio / viewRatio;
        } else {
            sy = viewRatio / videoRatio;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, w / 2f, h / 2f);
        view.setTransform(matrix);
    }

    private void dropVideo() {
        releasePlayer();
        if (texture != null) {
            removeView(texture);
            texture = null;
        }
        // Resetting downloading lets the ticker prepare the video again, which is why the failure
        // paths set it back to true afterwards.
        downloading = false;
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        Surface sf = videoSurface;
        // Fields are cleared before release, so callbacks that compare against player treat the
        // old one as stale.
        player = null;
        videoSurface = null;
        prepared = false;
        playing = false;
        if (mp != null) {
            try {
                mp.release();
            } catch (RuntimeException ignored) {
                // Already released.
            }
        }
        if (sf != null) sf.release();
    }
}
