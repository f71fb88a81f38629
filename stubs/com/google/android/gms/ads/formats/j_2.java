/*
 * Keeps the ad's text, icon, images and star rating exactly as passed to the constructor, and
 * builds its video controller from the hasVideo flag alone.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.k_2;

import java.util.List;

/** Stand-in for the ad SDK's unified native ad (the SDK is not served here): its assets. */
public class j_2 {
    private final String headline, body, callToAction, price, store, advertiser;
    private final b_2.b_3 icon;
    private final List<b_2.b_3> images;
    private final Double stars;
    private final k_2 videoController;

    public j_2(String headline, String body, String callToAction, b_2.b_3 icon,
               List<b_2.b_3> images, String price, String store, Double stars, String advertiser,
               boolean hasVideo) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.images = images;
        this.price = price;
        this.store = store;
        this.stars = stars;
        this.advertiser = advertiser;
        this.videoController = new k_2(hasVideo);
    }

    public String a() {
        return headline;
    }

    public List<b_2.b_3> b() {
        return images;
    }

    public String c() {
        return body;
    }

    public b_2.b_3 d() {
        return icon;
    }

    public String e() {
        return callToAction;
    }

    public String f() {
        return advertiser;
    }

    public Double g() {
        return stars;
    }

    public String h() {
        return store;
    }

    public String i() {
        return price;
    }

    public k_2 j() {
        return videoController;
    }

    /** Told of each loaded ad. */
    public interface a_2 {
        void a(j_2 nativeAd);
    }
}
