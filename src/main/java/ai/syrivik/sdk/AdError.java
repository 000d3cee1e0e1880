/*
 * A load failure handed to listeners. Codes: 1 the fetch or the image failed, 2 a config problem
 * or an empty slot, 3 a bad response, 4 the SDK is not initialised.
 */
package ai.syrivik.sdk;

/** Why an ad could not be loaded. */
public final class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
