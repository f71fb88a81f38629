package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Stand-in for the ad SDK's native ad (the SDK is not served here); b_3 is one of its images. */
public class b_2 {
    public static class b_3 {
        private final Drawable drawable;

        public b_3(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable a() {
            return drawable;
        }
    }
}
