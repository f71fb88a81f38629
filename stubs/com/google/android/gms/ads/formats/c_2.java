package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.l_2;

/** Stand-in for the ad SDK's native ad options (the SDK is not served here). */
public class c_2 {
    public static class a_2 {
        /**
         * Ignores the video options, which the SDK's builder keeps in the options it builds.
         */
        public a_2 a(l_2 videoOptions) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
