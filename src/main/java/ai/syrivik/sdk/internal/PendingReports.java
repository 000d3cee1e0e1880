/*
 * Queues report URLs that could not be sent and retries them later, keeping them across restarts
 * as one newline-joined string under one store key. Every read drops entries older than four hours
 * (14,400,000 ms), entries with a future timestamp and malformed lines. add and size hold the lock
 * for the whole read-modify-write. flush holds it only while taking the queue and merging
 * leftovers back, so network calls run unlocked.
 */
package ai.syrivik.sdk.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Durable outbox for report URLs whose request failed. Persisted through the
 * {@link KeyValueStore} as a single newline-joined string of {@code "<timestamp> <url>"} lines.
 *
 * <p>Entries older than 4h are dropped; at most 20 entries are kept (oldest dropped first).
 */
public final class PendingReports {

    static final String KEY = "pending_impressions";
    static final long MAX_AGE_MS = 4 * 60 * 60 * 1000L;
    static final int MAX_ENTRIES = 20;

    private final KeyValueStore store;

    public PendingReports(KeyValueStore store) {
        this.store = store;
    }

    /** Appends one report URL (deduped; oldest dropped at the cap). */
    public synchronized void add(String url, long nowMs) {
        // Newlines are refused because they would split the entry into two lines in the stored
        // string.
        if (url == null || url.isEmpty() || url.indexOf('\n') >= 0) return;
        List<String> lines = read(nowMs);
        for (String line : lines) {
            // Matched by suffix after the space, so the same URL queued again keeps its first
            // timestamp.
            if (line.endsWith(" " + url)) return; // already queued
        }
        lines.add(nowMs + " " + url);
        while (lines.size() > MAX_ENTRIES) lines.remove(0);
        write(lines);
    }

    /**
     * Retries the stored URLs and keeps only those that failed with an IOException. The
     * stored set is taken out first, so a crash mid-flush loses at most that batch.
     *
     * @return how many URLs were sent
     */
    public int flush(Transport transport, int timeoutMs, long nowMs) {
        List<String> lines;
        synchronized (this) {
            lines = read(nowMs);
            // Clearing before sending means add calls made during the flush go into a fresh queue
            // instead of being sent twice or lost.
            write(new ArrayList<String>());
        }
        int sent = 0;
        List<String> keep = new ArrayList<String>();
        for (String line : lines) {
            // Everything after the first space is the URL; read already guarantees a space and a
            // non-empty URL.
            String url = line.substring(line.indexOf(' ') + 1);
            try {
                transport.get(url, timeoutMs);
                sent++;
            } catch (IOException e) {
                keep.add(line); // transport failure -> retry later
            } catch (RuntimeException e) {
                // malformed url: drop, retrying cannot help
            }
        }
        if (!keep.isEmpty()) {
            synchronized (this) {
                // The store holds only what add queued during the flush, already checked there and
                // possibly stamped after nowMs, so it is taken as stored rather than read at
                // nowMs. A URL that is also retained keeps its retained line, as in add.
                String raw = store.get(KEY);
                for (String line : raw == null || raw.isEmpty() ? new String[0] : raw.split("\n")) {
                    String url = line.substring(line.indexOf(' '));
                    boolean queued = false;
                    for (String kept : keep) queued |= kept.endsWith(url);
                    // Retained lines come first and newer additions after, so when the merge
                    // exceeds 20 the retried, older entries are dropped first.
                    if (!queued) keep.add(line);
                }
                while (keep.size() > MAX_ENTRIES) keep.remove(0);
                write(keep);
            }
        }
        return sent;
    }

    /** Live entries (after expiry/corruption filtering). */
    public synchronized int size(long nowMs) {
        return read(nowMs).size();
    }

    private List<String> read(long nowMs) {
        List<String> out = new ArrayList<String>();
        String raw = store.get(KEY);
        if (raw == null || raw.isEmpty()) return out;
        for (String line : raw.split("\n")) {
            int space = line.indexOf(' ');
            // Lines with the space at index 0 or at the end are skipped: no timestamp or no URL.
            if (space <= 0 || space == line.length() - 1) continue; // no timestamp or url
            try {
                long age = nowMs - Long.parseLong(line.substring(0, space));
                // Keeps ages from 0 to exactly 4 hours inclusive; a negative age means the
                // timestamp is later than nowMs.
                if (age >= 0 && age <= MAX_AGE_MS) out.add(line);
            } catch (NumberFormatException ignored) {
                // bad timestamp -> drop
            }
        }
        return out;
    }

    private void write(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        store.put(KEY, sb.toString()); // "" = clean slate
    }
}
