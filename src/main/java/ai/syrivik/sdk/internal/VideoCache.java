/*
 * Keeps downloaded ad videos in the app cache directory, one file per URL path named by its SHA-1
 * hex. download streams to a temporary file, renames it into place and then trims the directory to
 * the four most recently touched files. get returns a stored file and refreshes its modification
 * time, which is the order trim uses. A shared set keeps only one download running per cache file
 * at a time.
 */
package ai.syrivik.sdk.internal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/** Bounded on-disk video cache: at most 4 files (least recently used dropped) and
 *  25 MB per file. Downloads are single-flight per cache file; download blocks on the network
 *  and must run off the main thread. */
public final class VideoCache {

    private static final long MAX_BYTES = 25 * 1024 * 1024L;
    private static final int KEEP_FILES = 4;

    /**
     * Holds the cache keys currently downloading; add returning false rejects a second concurrent
     * download into the same file, even from another host or query.
     */
    private static final Set<String> DOWNLOADING =
            Collections.synchronizedSet(new HashSet<String>());

    private VideoCache() {}

    private static File dir(Context context) {
        return new File(context.getCacheDir(), "syrivik_video");
    }

    /** Keyed by the URL path, so the same file served from a different host shares
     *  the cache entry. */
    private static File fileFor(Context context, String url) {
        return new File(dir(context), sha1(cacheKey(url)) + ".mp4");
    }

    static String cacheKey(String url) {
        try {
            String path = new URL(url).getPath();
            // URLs with no path, and strings URL cannot parse, fall back to the whole string as
            // the key.
            return (path == null || path.isEmpty()) ? url : path;
        } catch (Exception e) {
            return url;
        }
    }

    /** Cached file or null. */
    public static File get(Context context, String url) {
        if (url == null || url.isEmpty()) return null;
        File f = fileFor(context, url);
        if (f.isFile() && f.length() > 0) {
            f.setLastModified(System.currentTimeMillis()); // touch for LRU ordering
            return f;
        }
        return null;
    }

    /** Downloads the URL into the cache. Returns true when a new file was stored. */
    public static boolean download(Context context, String url) {
        // A URL whose file is already downloading returns false at once without waiting for the
        // running download.
        if (url == null || url.isEmpty() || !DOWNLOADING.add(cacheKey(url))) return false;
        File target = fileFor(context, url);
        File tmp = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            File d = dir(context);
            if (!d.isDirectory() && !d.mkdirs()) return false;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            // An unknown length reports -1 and passes; the running total below enforces the same
            // 26,214,400-byte cap.
            if (conn.getContentLength() > MAX_BYTES) return false;
            long total = 0;
            byte[] buf = new byte[32 * 1024];
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Returning here leaves the partial temporary file for the finally block to
                    // delete.
                    if (total > MAX_BYTES) return false;
                    out.write(buf, 0, n);
                }
            }
            // An empty body or failed rename returns false; the temporary file is still removed
            // below.
            if (total == 0 || !tmp.renameTo(target)) return false;
            trim(d);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
            // After a successful rename the temporary file no longer exists, so only failed
            // attempts are cleaned up.
            if (tmp.exists()) tmp.delete();
            // Removing the key lets a later call try again whatever the outcome.
            DOWNLOADING.remove(cacheKey(url));
        }
    }

    /** Drop least-recently-used files beyond KEEP_FILES. */
    private static void trim(File d) {
        File[] files = d.listFiles();
        if (files == null || files.length <= KEEP_FILES) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified()); // newest first
            }
        });
        // Files from index 4 on are the least recently modified ones and are deleted.
        for (int i = KEEP_FILES; i < files.length; i++) files[i].delete();
    }

    private static String sha1(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(s.hashCode());
        }
    }
}
