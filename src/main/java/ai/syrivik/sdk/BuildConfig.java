package ai.syrivik.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "ai.syrivik.sdk";
    public static final String BUILD_TYPE = "release";

    public static final String SDK_VERSION = "1.9.0";
}
