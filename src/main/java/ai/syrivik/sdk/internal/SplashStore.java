/*
 * Saves one splash creative per slot as two files named by the SHA-1 hex of the slot: a JSON meta
 * file with save time, host and ad body, and an image file. Callers check hasFresh, then take
 * consumes the entry once, deleting it whatever the outcome. peekExpired reads an old entry's meta
 * without consuming it. Writes go through a temporary file that is then renamed. All public
 * methods synchronize on the instance, so saves, reads and deletes on one store do not interleave.
 */
package ai.syrivik.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * On-disk store for splash creatives: per slot, the ad response body, the host that served it
 * and the image bytes, kept for up to {@link #MAX_AGE_MS} so the ad can be shown without a
 * network round trip.
 */
public final class SplashStore {

    /** 23.5h. */
    public static final long MAX_AGE_MS = 84600000L;
    /**
     * 5,242,880 bytes; bigger images are refused by save and rejected on read.
     */
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    private final File dir;

    public SplashStore(File dir) {
        this.dir = dir;
    }

    /** One loaded entry: the raw ad JSON body, the host that served it, and the image
     *  (null when only the expired meta is peeked, see {@link #peekExpired}). */
    public static final class Entry {
        public final String body;
        public final String host;
        public final byte[] image;
        /** How old the saved creative is. */
        public final long ageMs;

        Entry(String body, String host, byte[] image, long ageMs) {
            this.body = body;
            this.host = host;
            this.image = image;
            this.ageMs = ageMs;
        }
    }

    /** Saves one creative (meta + image). False when anything was off — a failed save
     *  never leaves a half entry behind. */
    public synchronized boolean save(String slot, String body, String host, byte[] image, long nowMs) {
        if (slot == null || body == null || host == null
                || image == null || image.length == 0 || image.length > MAX_IMAGE_BYTES) return false;
        try {
            // The directory is created lazily on first save.
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            JSONObject meta = new JSONObject();
            meta.put("t", nowMs);
            meta.put("host", host);
            meta.put("body", body);
            // Writing the image first means a meta file only appears after its image is in place.
            write(imageFile(slot), image);            // image first, so meta never
            write(metaFile(slot), meta.toString().getBytes("UTF-8")); // points at a missing image
            return true;
        } catch (Exception e) {
            // Deletes both files, including an image written before the meta write failed.
            remove(slot); // a failed save must not leave a meta pointing at a missing image
            return false;
        }
    }

    /** True when a fresh creative with its image is on disk for the slot. */
    public synchronized boolean hasFresh(String slot, long nowMs) {
        Long t = savedAt(slot);
        // Only checks that the image file exists, not that it is readable; take does the full
        // read.
        return t != null && fresh(t, nowMs) && imageFile(slot).isFile();
    }

    /**
     * Loads the slot's entry when it is fresh and the image is readable; null otherwise.
     * The stored entry is deleted in every case once its meta file exists.
     */
    public synchronized Entry take(String slot, long nowMs) {
        File metaFile = metaFile(slot);
        if (!metaFile.isFile()) return null;
        try {
            // Meta reads are capped at 512 KB, so an oversized file throws and is treated as
            // missing.
            JSONObject meta = new JSONObject(new String(read(metaFile, 512 * 1024), "UTF-8"));
            long savedAt = meta.getLong("t");
            // The finally still runs here, so a stale entry is deleted by take.
            if (!fresh(savedAt, nowMs)) return null;
            byte[] image = read(imageFile(slot), MAX_IMAGE_BYTES);
            if (image.length == 0) return null;
            return new Entry(meta.getString("body"), meta.getString("host"), image, nowMs - savedAt);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success, stale, empty-image and parse-failure paths alike, so each entry can
            // be taken at most once.
            remove(slot);
        }
    }

    /**
     * Meta of an expired entry (image null). Unlike take(), this never deletes the entry.
     */
    public synchronized Entry peekExpired(String slot, long nowMs) {
        File metaFile = metaFile(slot);
        if (!metaFile.isFile()) return null;
        try {
            JSONObject meta = new JSONObject(new String(read(metaFile, 512 * 1024), "UTF-8"));
            long savedAt = meta.getLong("t");
            // Returns null for entries still within 23.5 hours, including those not yet taken.
            if (fresh(savedAt, nowMs)) return null; // fresh entries are for take()
            return new Entry(meta.getString("body"), meta.getString("host"), null, nowMs - savedAt);
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes a slot's stored creative. */
    public synchronized void remove(String slot) {
        metaFile(slot).delete();
        imageFile(slot).delete();
    }

    /** Returns the saved-at time when the meta is readable (any age, null = absent). */
    private Long savedAt(String slot) {
        File metaFile = metaFile(slot);
        if (!metaFile.isFile()) return null;
        try {
            JSONObject meta = new JSONObject(new String(read(metaFile, 512 * 1024), "UTF-8"));
            return meta.getLong("t");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean fresh(long savedAt, long nowMs) {
        long age = nowMs - savedAt;
        // An entry saved at 1,000 is fresh from nowMs 1,000 through 84,601,000; a save time after
        // nowMs counts as not fresh.
        return age >= 0 && age <= MAX_AGE_MS;
    }

    private File metaFile(String slot) {
        return new File(dir, key(slot) + ".json");
    }

    private File imageFile(String slot) {
        return new File(dir, key(slot) + ".img");
    }

    private static void write(File target, byte[] data) throws IOException {
        File tmp = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // The old file is deleted before the rename, since renameTo may fail when the target
        // exists; a failed delete keeps the old file and throws.
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target);
        }
        if (!tmp.renameTo(target)) {
            // The temporary file is removed when the rename fails.
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
    }

    private static byte[] read(File f, int max) throws IOException {
        // The size check happens before opening, so an over-limit file throws without reading.
        if (f.length() > max) throw new IOException("file too large: " + f);
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String key(String slot) {
        try {
            // The hex form of the 20-byte digest gives a 40-character file name for any slot
            // string.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(slot.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Used only if SHA-1 or UTF-8 is unavailable.
            return Integer.toHexString(slot.hashCode());
        }
    }
}
