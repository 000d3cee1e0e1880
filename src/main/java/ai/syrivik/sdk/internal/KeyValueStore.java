package ai.syrivik.sdk.internal;

/**
 * Simple string key-value persistence used by the SDK core.
 */
public interface KeyValueStore {

    /** Current value, or null if the key is absent. */
    String get(String key);

    /** Sets (overwrites) a value. */
    void put(String key, String value);
}
