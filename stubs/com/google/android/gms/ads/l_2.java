package com.google.android.gms.ads;

/** Stand-in for the ad SDK's video options (the SDK is not served here). */
public class l_2 {
    public static class a_2 {
        public l_2 a() {
            return new l_2();
        }
    }
}
