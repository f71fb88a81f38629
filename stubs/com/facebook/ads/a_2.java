package com.facebook.ads;

/** Stand-in for the ad SDK's ad (the SDK is not served here). */
public interface a_2 {
}
