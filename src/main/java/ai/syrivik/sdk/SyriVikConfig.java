/*
 * The settings handed to SyriVik.init: the ad hosts to race (passed to AdFetcher), the timeout of
 * one request in milliseconds, and whether SyriVik.log writes to logcat.
 */
package ai.syrivik.sdk;

import java.util.List;

/** SDK settings; pass one to {@link SyriVik#init}. */
public final class SyriVikConfig {
    final List<String> hosts;
    final int timeoutMs;
    final boolean debug;

    public SyriVikConfig(List<String> hosts, int timeoutMs, boolean debug) {
        this.hosts = hosts;
        this.timeoutMs = timeoutMs;
        this.debug = debug;
    }
}
