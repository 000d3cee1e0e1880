package ai.syrivik.sdk.internal;

import java.io.IOException;

/**
 * One HTTP GET. Every status the server answers with comes back as a {@link Response}; an
 * IOException means the request did not get through.
 */
public interface Transport {

    Response get(String url, int timeoutMs) throws IOException;

    final class Response {
        public final int status;
        // Null when the response has no body (204).
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
