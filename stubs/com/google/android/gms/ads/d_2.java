/*
 * Carries no settings; the builder always returns an empty request.
 */
package com.google.android.gms.ads;

/** Stand-in for the ad SDK's ad request (the SDK is not served here). */
public class d_2 {
    /** The error code of a load that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class a_2 {
        public d_2 a() {
            return new d_2();
        }
    }
}
