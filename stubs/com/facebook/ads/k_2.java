package com.facebook.ads;

/** Stand-in for the ad SDK's interstitial listener (the SDK is not served here). */
public interface k_2 {
    /** Loaded. */
    void a(a_2 ad);

    /** Failed to load. */
    void a(a_2 ad, c_2 error);

    /** Clicked. */
    void b(a_2 ad);

    /** Impression logged. */
    void c(a_2 ad);

    /** Displayed. */
    void d(a_2 ad);

    /** Dismissed. */
    void e(a_2 ad);
}
