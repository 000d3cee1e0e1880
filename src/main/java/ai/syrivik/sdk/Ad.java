/*
 * Holds one creative parsed from a JSON response. parse reads request, impression and miss URLs
 * from the top-level object and the content from its nested creative object, and passes each URL
 * through Urls.resolve with the host that served the response. All fields are final, so an Ad
 * never changes after parsing, and the format string drives the is* checks. Video, icon and
 * playable URLs are stored as empty strings instead of null, which lets hasVideo and isPlayable
 * test isEmpty without null checks.
 */
package ai.syrivik.sdk;

import ai.syrivik.sdk.internal.Urls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single creative ready to render. Parsed from the server's response; make one with
 * `Ad.parse`.
 */
public final class Ad {
    /** Short wide picture. */
    public static final String FORMAT_BANNER = "banner";
    /** Bring your own UI. */
    public static final String FORMAT_NATIVE = "native";
    /** An app-store card - image + title/description + icon + button. */
    public static final String FORMAT_APK_CARD = "apk_card";
    /** Full-screen picture shown on app open. */
    public static final String FORMAT_SPLASH = "splash";
    /** Looping mini-video - render it with <code>SyriVikMediaView</code>. */
    public static final String FORMAT_NATIVE_VIDEO = "native_video";
    /** A vertical looping video - render it with <code>SyriVikMediaView</code>. */
    public static final String FORMAT_VERTICAL_VIDEO = "vertical_video";
    /** Full-screen ad. */
    public static final String FORMAT_INTERSTITIAL = "interstitial";
    /** A mini-game creative. */
    public static final String FORMAT_PLAYABLE = "playable";

    /**
     * Request and creative ids fall back to an empty string when the response lacks them; AdLoader
     * logs the creative id for each fill.
     */
    private final String requestId;
    private final String creativeId;
    private final String format;
    private final String title;
    private final String description;
    private final String buttonText;
    private final String imageUrl;
    private final String videoUrl;
    private final String iconUrl;
    private final String playableUrl;
    private final String clickUrl;
    private final String impressionUrl;
    private final String missUrl;

    private Ad(String requestId, String creativeId, String format, String title, String description,
            String buttonText, String imageUrl, String videoUrl, String iconUrl, String playableUrl,
            String clickUrl, String impressionUrl, String missUrl) {
        this.requestId = requestId;
        this.creativeId = creativeId;
        this.format = format;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
        this.imageUrl = imageUrl;
        // Only these three optional URLs are turned into empty strings; the other URL fields keep
        // whatever Urls.resolve returned.
        this.videoUrl = videoUrl == null ? "" : videoUrl;
        this.iconUrl = iconUrl == null ? "" : iconUrl;
        this.playableUrl = playableUrl == null ? "" : playableUrl;
        this.clickUrl = clickUrl;
        this.impressionUrl = impressionUrl;
        this.missUrl = missUrl;
    }

    /** Parses the server's JSON response. Returns null when it carries no usable creative. */
    public static Ad parse(String json, String host) throws JSONException {
        // Malformed JSON throws JSONException here instead of returning null, while a missing or
        // non-object creative key is treated as no fill.
        JSONObject obj = new JSONObject(json);
        JSONObject c = obj.optJSONObject("creative");
        if (c == null) return null;

        String img = Urls.resolve(host, c.optString("image_url", ""));
        String click = Urls.resolve(host, c.optString("click_url", ""));
        // Image and click URLs are required: if either resolves to null, the whole response counts
        // as no fill. The other URLs are passed through even when they are absent.
        if (img == null || click == null) return null;

        // Format defaults to banner when the creative omits it. Impression and miss URLs come from
        // the top-level object, not the creative, but resolve against the same host.
        return new Ad(
                obj.optString("request_id", ""),
                c.optString("id", ""),
                c.optString("format", FORMAT_BANNER),
                c.optString("title", ""),
                c.optString("description", ""),
                c.optString("button_text", ""),
                img,
                Urls.resolve(host, c.optString("video_url", "")),
                Urls.resolve(host, c.optString("icon_url", "")),
                Urls.resolve(host, c.optString("playable_url", "")),
                click,
                Urls.resolve(host, obj.optString("impression_url", "")),
                Urls.resolve(host, obj.optString("miss_url", "")));
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** Full URL of the video; empty when there is none. */
    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasVideo() {
        // Empty means no video; the constructor guarantees videoUrl is never null, so this cannot
        // throw.
        return !videoUrl.isEmpty();
    }

    /** Full URL of the app icon; empty when there is none. */
    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isNativeVideo() {
        // The format checks are exact, case-sensitive matches against the stored format string.
        return FORMAT_NATIVE_VIDEO.equals(format);
    }

    /** True for a vertical video creative. */
    public boolean isVerticalVideo() {
        return FORMAT_VERTICAL_VIDEO.equals(format);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    /** Miss beacon URL from the response. */
    String getMissUrl() {
        // Package-private, so only classes in this package read the miss beacon.
        return missUrl;
    }

    public boolean isBanner() {
        return FORMAT_BANNER.equals(format);
    }

    public boolean isSplash() {
        return FORMAT_SPLASH.equals(format);
    }

    public boolean isInterstitial() {
        return FORMAT_INTERSTITIAL.equals(format);
    }

    public boolean isPlayable() {
        // The playable format alone is not enough: a creative with format playable but no
        // playable_url in the response returns false here.
        return FORMAT_PLAYABLE.equals(format) && !playableUrl.isEmpty();
    }

    /** Full URL of the game page; empty when there is none. */
    public String getPlayableUrl() {
        return playableUrl;
    }
}
