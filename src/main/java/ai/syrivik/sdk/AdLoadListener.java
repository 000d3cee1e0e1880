package ai.syrivik.sdk;

/** Result of one ad request; exactly one callback fires, on the main thread. */
public interface AdLoadListener {
    void onAdLoaded(Ad ad);

    void onNoFill();

    void onError(AdError error);
}
