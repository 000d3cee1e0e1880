/*
 * Ties one ad to the view that shows it. A check runnable polls the view every CHECK_INTERVAL_MS on
 * the main thread; once the view has stood at least half on screen for IMPRESSION_MS without a
 * break, the impression is counted once: the impression URL is sent on the SDK executor (a failed
 * send is queued in PendingReports for the next init) and onAdImpression fires. The view's click
 * listener opens the click URL and fires onAdClicked. release() stops both and reports an ad that
 * was never counted as unseen; releaseQuietly() leaves the report to its caller.
 */
package ai.syrivik.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;

/** Impression and click tracking for an ad rendered in your own view. */
public final class AdViewBinder {
    private static final long CHECK_INTERVAL_MS = 200L;
    private static final long IMPRESSION_MS = 1000L;

    private final View view;
    private final Ad ad;
    private final AdInteractionListener listener;
    private final Rect rect = new Rect();
    private long visibleSince = -1;   // uptimeMillis when the current visible stretch began
    private boolean impressionSent;
    private boolean released;

    private AdViewBinder(View view, Ad ad, AdInteractionListener listener) {
        this.view = view;
        this.ad = ad;
        this.listener = listener;
    }

    /** Starts tracking the view at once. Call on the main thread. */
    public static AdViewBinder bind(View view, final Ad ad, AdInteractionListener listener) {
        final AdViewBinder binder = new AdViewBinder(view, ad, listener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binder.click();
            }
        });
        view.post(binder.check);
        return binder;
    }

    /** True once the impression has been counted. */
    public boolean impressionSent() {
        return impressionSent;
    }

    /** Stops tracking; an ad that was never counted is reported as unseen. */
    public void release() {
        if (!released && !impressionSent) Miss.report(SyriVik.state(), ad, Miss.UNSEEN);
        releaseQuietly();
    }

    /** Stops tracking without reporting anything. */
    public void releaseQuietly() {
        released = true;
        view.removeCallbacks(check);
        view.setOnClickListener(null);
    }

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (released || impressionSent) return;
            long now = SystemClock.uptimeMillis();
            if (!SyriVikMediaView.isHalfVisible(view, rect)) {
                visibleSince = -1;
            } else if (visibleSince < 0) {
                visibleSince = now;
            } else if (now - visibleSince >= IMPRESSION_MS) {
                countImpression();
                return;
            }
            view.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private void countImpression() {
        impressionSent = true;
        final SyriVik.State state = SyriVik.state();
        final String url = ad.getImpressionUrl();
        SyriVik.log("impression for creative " + ad.getCreativeId());
        if (state != null && url != null) {
            state.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        state.transport.get(url, state.config.timeoutMs);
                    } catch (IOException e) {
                        state.pending.add(url, System.currentTimeMillis());
                    }
                }
            });
        }
        if (listener != null) listener.onAdImpression(ad);
    }

    private void click() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
        if (!(view.getContext() instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SyriVik.log("no app opens " + ad.getClickUrl());
        }
        if (listener != null) listener.onAdClicked(ad);
    }
}
