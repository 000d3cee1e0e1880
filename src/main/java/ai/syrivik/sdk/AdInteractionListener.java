package ai.syrivik.sdk;

/** What a person did with a bound ad; override the callbacks you need. They run on the main thread. */
public abstract class AdInteractionListener {
    /** The ad stood at least half on screen for one second; fires once per binding. */
    public void onAdImpression(Ad ad) {}

    /** The ad was tapped and its click URL opened. */
    public void onAdClicked(Ad ad) {}
}
