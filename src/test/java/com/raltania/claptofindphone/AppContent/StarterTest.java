/*
 * Checks the launcher screen opened through StartApp.launch(): the full-screen window and its
 * loading dialog, and how saved preferences are shown. It checks that each control writes its
 * preference immediately, that the on/off button starts and stops DetectingService, and that back
 * finishes the screen. Ad tests prime c_2.fill or h_2.fill before launching, because each fill is
 * taken by the next load only. Without one, both loads report errors, the dialog closes on a timer
 * and the ad container stays empty.
 */
package com.raltania.claptofindphone.AppContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.formats.b_2;
import com.google.android.gms.ads.formats.j_2;
import com.facebook.ads.h_2;
import com.raltania.claptofindphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

    private static String text(Activity screen, int id) {
        // Searches from the decor view, so the same lookup also serves an inflated ad view passed
        // as root.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int background(Activity screen) {
        // Tells the on and off backgrounds apart by the drawable resource each was created from.
        return shadowOf(screen.findViewById(R.id.open).getBackground()).getCreatedFromResId();
    }

    private static void assertVisibility(Activity screen, int visibility, int... ids) {
        assertVisibility(screen.getWindow().getDecorView(), visibility, ids);
    }

    private static void assertVisibility(View root, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, root.findViewById(id).getVisibility());
        }
    }

    @Test
    public void opensFullScreenWithALoadingDialogThatClosesAfterTheAdError() throws Exception {
        Activity screen = StartApp.launch();
        assertTrue((screen.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Ads..", shadowOf(dialog).getMessage().toString());
        assertEquals("no fill keeps the container", 0,
                ((ViewGroup) screen.findViewById(R.id.native_ad_container)).getChildCount());

        // The dialog closes 2000 ms after launch: still showing at 1900 ms, gone by 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsSavedSettings() throws Exception {
        prefs.edit().putBoolean("running", true).putBoolean(PrefKeys.detectKey, false)
                .putBoolean(PrefKeys.alarmKey, true).putInt("claps", 3).commit();
        Activity screen = StartApp.launch();

        assertEquals("On", text(screen, R.id.tvonoff));
        assertEquals(R.drawable.lll_on, background(screen));
        assertFalse(((CheckBox) screen.findViewById(R.id.radioButton1)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.radioButton2)).isChecked());
        // Starting with detect off hides these controls with GONE, whereas unticking the box later
        // leaves them INVISIBLE.
        assertVisibility(screen, View.GONE, R.id.esf, R.id.ujy, R.id.ntd, R.id.bvrs);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) screen.findViewById(R.id.ujy)).getMax());
        assertEquals(2, ((SeekBar) screen.findViewById(R.id.claps)).getProgress());
        assertEquals("Not sensitive", text(screen, R.id.clapsinfo));
        assertVisibility(screen, View.INVISIBLE, R.id.radioButton3);
    }

    @Test
    public void eachControlSavesAtOnce() throws Exception {
        // Gives the ringtone spinner entries to choose from.
        FoundAlarmTest.fillDevice(app);
        Activity screen = StartApp.launch();

        // Each click flips one preference; unticking radioButton1 hides the ringtone and volume
        // controls, and ticking it shows them again.
        screen.findViewById(R.id.radioButton1).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.detectKey, true));
        assertVisibility(screen, View.INVISIBLE, R.id.esf, R.id.ujy, R.id.ntd, R.id.bvrs);
        screen.findViewById(R.id.radioButton1).performClick();
        assertTrue(prefs.getBoolean(PrefKeys.detectKey, false));
        assertVisibility(screen, View.VISIBLE, R.id.esf, R.id.ujy, R.id.ntd, R.id.bvrs);
        screen.findViewById(R.id.radioButton2).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.alarmKey, true));
        screen.findViewById(R.id.radioButton3).performClick();
        assertFalse(prefs.getBoolean(PrefKeys.flashKey, true));

        ((SeekBar) screen.findViewById(R.id.ujy)).setProgress(3);
        assertEquals(3, prefs.getInt(PrefKeys.volumeKey, -1));

        Spinner ringtones = screen.findViewById(R.id.esf);
        assertEquals("Bells", ringtones.getItemAtPosition(0));
        ringtones.setSelection(2);
        // The selection listener runs from the main looper, so the looper must idle before the
        // saved index is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chimes", ringtones.getSelectedItem());
        assertEquals(2, prefs.getInt(PrefKeys.ringtoneKey, -1));

        ((SeekBar) screen.findViewById(R.id.claps)).setProgress(1);
        assertEquals(2, prefs.getInt("claps", -1));
        assertEquals("Medium sensitive", text(screen, R.id.clapsinfo));
    }

    @Test
    public void onOffStartsAndStopsTheService() throws Exception {
        Activity screen = StartApp.launch();

        // First click: running becomes true, the text shows On with the on drawable, and a start
        // intent is sent. Second click: a stop intent, then stopService.
        screen.findViewById(R.id.open).performClick();
        assertTrue(prefs.getBoolean("running", false));
        assertEquals("On", text(screen, R.id.tvonoff));
        assertEquals(R.drawable.lll_on, background(screen));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DetectingService.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("action"));

        screen.findViewById(R.id.open).performClick();
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertEquals(DetectingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Off", text(screen, R.id.tvonoff));
        assertEquals(R.drawable.lll_off, background(screen));
    }

    @Test
    public void backFinishesWithResultOk() throws Exception {
        Activity screen = StartApp.launch();
        // The back image and the system back key must both finish with RESULT_OK.
        screen.findViewById(R.id.ivback).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        screen = StartApp.launch();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aNativeAdFillsTheContainer() throws Exception {
        // Distinct drawables, so assertSame shows the ad view holds the very one passed in.
        Drawable icon = new ColorDrawable(1), image = new ColorDrawable(2);
        // The ad given to fill is delivered by the next c_2 load, which launch() triggers, so its
        // strings must appear in the matching views.
        c_2.fill(new j_2("Headline", "Body", "Install", new b_2.b_3(icon), null, "$1",
                "Store", 4.5, "Advertiser", true));
        View ad = ((ViewGroup) StartApp.launch().findViewById(R.id.native_ad_container)).getChildAt(0);
        int[] texts = {R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_price,
                R.id.ad_store, R.id.ad_advertiser};
        String[] expected = {"Headline", "Body", "Install", "$1", "Store", "Advertiser"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(expected[i], text(ad, texts[i]));
        }
        assertSame(icon, ((ImageView) ad.findViewById(R.id.ad_app_icon)).getDrawable());
        assertEquals(4.5f, ((RatingBar) ad.findViewById(R.id.ad_stars)).getRating(), 0.01f);
        // First ad: media shown, image gone. The second ad passes null where the first passed the
        // icon, and that flips the media and image views, hides the icon and leaves the null text
        // fields INVISIBLE.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_media).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.ad_image).getVisibility());

        c_2.fill(new j_2("Headline", "Body", "Open", null,
                Collections.singletonList(new b_2.b_3(image)), null, null, null, null, false));
        ad = ((ViewGroup) StartApp.launch().findViewById(R.id.native_ad_container)).getChildAt(0);
        assertEquals(View.GONE, ad.findViewById(R.id.ad_media).getVisibility());
        assertSame(image, ((ImageView) ad.findViewById(R.id.ad_image)).getDrawable());
        assertEquals(View.GONE, ad.findViewById(R.id.ad_app_icon).getVisibility());
        assertVisibility(ad, View.INVISIBLE, R.id.ad_price, R.id.ad_store, R.id.ad_stars,
                R.id.ad_advertiser);
    }

    @Test
    public void aLoadedInterstitialClosesTheDialogAndShows() throws Exception {
        // A filled interstitial loads, so launch must close the dialog and show the ad, which sets
        // h_2.shown.
        h_2.fill();
        StartApp.launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(h_2.shown);
    }
}
