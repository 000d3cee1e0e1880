/*
 * URL helpers for the hosts and creatives. origin reduces a configured or served host to
 * scheme://host[:port], the form AdFetcher appends its paths to and compares for duplicates.
 * resolve turns a creative URL into an absolute one, relative ones against the host that served
 * the response.
 */
package ai.syrivik.sdk.internal;

import java.net.URI;
import java.net.URL;
import java.util.Locale;

public final class Urls {

    private Urls() {}

    /** {@code scheme://host[:port]} of an http or https URL; null when there is none. */
    public static String origin(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) return null;
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
        } catch (Exception e) {
            return null;
        }
    }

    /** An absolute URL as it is, a relative one against host; null when empty or unusable. */
    public static String resolve(String host, String url) {
        if (url == null || url.isEmpty()) return null;
        if (url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*")) return url;
        try {
            return new URL(new URL(host), url).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
