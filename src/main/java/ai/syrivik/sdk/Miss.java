/*
 * Holds the fixed reason strings for creatives that were served but not shown or not counted, and
 * sends them to the ad's miss URL. Callers pick a reason, with splashTooShort choosing among the
 * splash variants, and pass it to report, which logs it and issues one GET on the SDK executor
 * with the reason appended as a query parameter, dropping any error.
 */
package ai.syrivik.sdk;

/** Reasons reported when a served creative was not shown or not counted. */
final class Miss {
    static final String SPLASH_LATE = "splash_late";
    static final String SPLASH_IMAGE_FAILED = "splash_image_failed";
    static final String SPLASH_PAGE_CLOSED = "splash_page_closed";
    static final String SPLASH_EXPIRED = "splash_expired";
    static final String SPLASH_TOO_SHORT = "splash_too_short";
    static final String SPLASH_SHORT_PAGE_CLOSED = "splash_short_page_closed";
    static final String SPLASH_SHORT_CLICKED = "splash_short_clicked";
    static final String SPLASH_SHORT_HIDDEN = "splash_short_hidden";
    static final String INTERSTITIAL_IMAGE_FAILED = "interstitial_image_failed";
    static final String INTERSTITIAL_NOT_SHOWN = "interstitial_not_shown";
    static final String INTERSTITIAL_TOO_SHORT = "interstitial_too_short";
    static final String PLAYABLE_LOAD_FAILED = "playable_load_failed";
    static final String UNSEEN = "unseen";

    private Miss() {
    }

    /** Picks the most specific reason for a splash that was shown too briefly. */
    static String splashTooShort(boolean clicked, boolean pageGone, boolean countdownEnded) {
        // Priority runs click, then page closed, then countdown ended; e.g. clicked=false,
        // pageGone=true, countdownEnded=true gives splash_short_page_closed.
        if (clicked) return SPLASH_SHORT_CLICKED;
        if (pageGone) return SPLASH_SHORT_PAGE_CLOSED;
        if (countdownEnded) return SPLASH_SHORT_HIDDEN;
        return SPLASH_TOO_SHORT;
    }

    /** Best-effort: failures to send the miss event are ignored. */
    static void report(final SyriVik.State state, final Ad ad, final String reason) {
        // Nothing is sent without SDK state, an ad, or, just below, a miss URL.
        if (state == null || ad == null) return;
        final String base = ad.getMissUrl();
        if (base == null) return;
        SyriVik.log("creative " + ad.getCreativeId() + " was not shown: " + reason);
        try {
            state.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Uses '&' when the base already has a query and '?' otherwise: base
                        // "m?id=7" with UNSEEN becomes "m?id=7&reason=unseen".
                        state.transport.get(
                                base + (base.indexOf('?') >= 0 ? "&" : "?") + "reason=" + reason,
                                state.config.timeoutMs);
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // the executor rejected the task — losing one event is fine
        }
    }
}
