package com.google.android.gms.ads;

/** Stand-in for the ad SDK's video controller (the SDK is not served here). */
public class k_2 {
    private final boolean hasVideo;

    public k_2(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    /** No video plays in the stand-in, so the callbacks are never called. */
    public void a(a_2 callbacks) {
    }

    /** Whether the ad has a video. */
    public boolean b() {
        return hasVideo;
    }

    /** Video callbacks; d() is the end of the video. */
    public static class a_2 {
        public void d() {
        }
    }
}
