/*
 * Provides the shared fixture for the SDK's tests: an HTTP server on a free loopback port whose
 * answers are scripted per path, plus static helpers that build an ad response, reset or
 * initialise SyriVik, and drive Robolectric's main looper. A test scripts paths with on, points
 * the SDK at url(), then checks what the SDK asked for through requests or count, and must call
 * stop afterwards to release the port. The route map and the request log are concurrent
 * collections because the handler runs on pool threads while the test thread reads and writes
 * them.
 */
package ai.syrivik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** A loopback HTTP server scripted per path; unscripted paths answer 200 with a few bytes. */
public final class TestServer {
    /**
     * Full request URIs, path plus raw query, in arrival order; handler threads append while the
     * test thread reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Maps a path to status, body bytes and delay in ms; the query is not part of the key, so
     * /miss?r=1 and /miss?r=2 share one route.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() {
        try {
            // Port 0 lets the system pick a free port, so servers in different tests do not clash;
            // url() reads the chosen port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A growing pool lets a delayed route sleep without holding up other requests to the same
        // server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Unscripted paths fall back to 200 with five bytes and no delay.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(),
                    new Object[] {200, "bytes".getBytes(), 0L});
            try {
                // An interrupt only cuts the delay short; the response still goes out.
                Thread.sleep((Long) route[2]);
            } catch (InterruptedException ignored) {
            }
            byte[] body = (byte[]) route[1];
            // A length of -1 tells HttpServer that no body follows, which is what a 204 with an
            // empty body needs.
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The string is turned into bytes with the platform default charset; a later call for the same
     * path replaces the earlier script.
     */
    public TestServer on(String path, int status, String body) {
        return on(path, status, body.getBytes(), 0);
    }

    public TestServer on(String path, int status, byte[] body, long delayMs) {
        routes.put(path, new Object[] {status, body, delayMs});
        return this;
    }

    /**
     * Matches the start of the full URI, so a prefix may include query parameters, as in
     * /miss?r=1&reason=unseen.
     */
    public long count(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    public void stop() {
        // A zero delay stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** An ad response with relative URLs and the given format. */
    static String ad(String format) {
        // The URLs are relative, so once resolved against this server's url() the follow-up
        // requests land here and can be counted.
        return "{\"request_id\":\"r1\",\"impression_url\":\"/imp?r=1\",\"miss_url\":\"/miss?r=1\","
                + "\"creative\":{\"id\":\"c1\",\"format\":\"" + format + "\",\"title\":\"T\","
                + "\"image_url\":\"/img.png\",\"click_url\":\"/click\",\"playable_url\":\"/game.html\"}}";
    }

    /** Drops the SDK state, as before the first init. */
    static void uninit() throws ReflectiveOperationException {
        // Clears the private static field state by reflection so the next init starts from
        // nothing; a renamed field makes this throw.
        Field state = SyriVik.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
    }

    static void init(String... hosts) {
        SyriVik.init(RuntimeEnvironment.getApplication(), new SyriVikConfig(Arrays.asList(hosts), 2000, true));
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, letting the worker threads work. */
    static void await(BooleanSupplier done) {
        // The deadline is five seconds of wall-clock time, not looper time, because the awaited
        // work runs on real threads.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling between checks runs callbacks that other threads posted to the main looper,
            // which the condition usually depends on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
