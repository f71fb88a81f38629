/*
 * Subclasses implement a(int), which c_2 calls with ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

/** Stand-in for the ad SDK's ad listener (the SDK is not served here): told of a failed load. */
public abstract class b_2 {
    public abstract void a(int errorCode);
}
