/*
 * fill() is used up as soon as a() is called, so only that load succeeds; a(k_2) must be called
 * first, because the posted callback uses the listener.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's interstitial ad (the SDK is not served here). No ad network is
 * reached: a load reports an error on the main thread, unless a test has called fill(), which
 * gives the next load an ad that it reports loaded.
 */
public class h_2 implements a_2 {
    private static boolean filled;
    /** The last interstitial shown. */
    public static h_2 shown;

    private k_2 listener;
    private boolean loaded;

    public h_2(Context context, String placementId) {
    }

    public static void fill() {
        filled = true;
    }

    public void a(k_2 listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void a() {
        final boolean hasAd = filled;
        filled = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (hasAd) {
                    loaded = true;
                    listener.a(h_2.this);
                } else {
                    listener.a(h_2.this, new c_2(1001, "No fill"));
                }
            }
        });
    }

    /** Whether an ad has loaded. */
    public boolean b() {
        return loaded;
    }

    /** Shows the loaded ad. */
    public boolean c() {
        if (!loaded) {
            return false;
        }
        shown = this;
        listener.d(this);
        return true;
    }
}
