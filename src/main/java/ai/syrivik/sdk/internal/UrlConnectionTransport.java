/*
 * Transport over HttpURLConnection. Each request sends the SDK's user agent and uses the given
 * timeout for both connecting and reading. get returns any status with its body (none for 204);
 * getBytes is for payloads the caller needs whole, so it throws unless the status is 200 and the
 * body fits in maxBytes.
 */
package ai.syrivik.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UrlConnectionTransport implements Transport {

    private final String userAgent;

    public UrlConnectionTransport(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response get(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = open(url, timeoutMs);
        try {
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = status == 204 || in == null
                    ? null : new String(read(in, Integer.MAX_VALUE), "UTF-8");
            return new Response(status, body);
        } finally {
            conn.disconnect();
        }
    }

    /** The body of a 200 response; throws on another status or a body over maxBytes. */
    public byte[] getBytes(String url, int timeoutMs, int maxBytes) throws IOException {
        HttpURLConnection conn = open(url, timeoutMs);
        try {
            int status = conn.getResponseCode();
            if (status != 200) throw new IOException("status " + status + " for " + url);
            return read(conn.getInputStream(), maxBytes);
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("User-Agent", userAgent);
        return conn;
    }

    private static byte[] read(InputStream stream, int maxBytes) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (out.size() + n > maxBytes) throw new IOException("body larger than " + maxBytes + " bytes");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
