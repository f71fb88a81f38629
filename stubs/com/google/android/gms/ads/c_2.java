/*
 * a(d_2) answers at once on the caller's thread, and each fill serves exactly one load; both
 * builder listeners must be set before loading.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.j_2;

/**
 * Stand-in for the ad SDK's native ad loader (the SDK is not served here). No ad network is
 * reached: a load answers no fill, unless a test has handed it an ad with fill(), which the next
 * load then delivers.
 */
public class c_2 {
    private static j_2 nextAd;

    private final j_2.a_2 adListener;
    private final b_2 listener;

    private c_2(a_2 builder) {
        adListener = builder.adListener;
        listener = builder.listener;
    }

    public static void fill(j_2 ad) {
        nextAd = ad;
    }

    /** Loads an ad. */
    public void a(d_2 request) {
        j_2 ad = nextAd;
        nextAd = null;
        if (ad == null) {
            listener.a(d_2.ERROR_CODE_NO_FILL);
        } else {
            adListener.a(ad);
        }
    }

    public static class a_2 {
        private j_2.a_2 adListener;
        private b_2 listener;

        public a_2(Context context, String adUnitId) {
        }

        public a_2 a(j_2.a_2 adListener) {
            this.adListener = adListener;
            return this;
        }

        public a_2 a(com.google.android.gms.ads.formats.c_2 options) {
            return this;
        }

        public a_2 a(b_2 listener) {
            this.listener = listener;
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
