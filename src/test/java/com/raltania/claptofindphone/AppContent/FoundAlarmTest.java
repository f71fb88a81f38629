/*
 * Opens FoundAlarm under Robolectric with two ringtones and a camera flash set up on the device.
 * It checks what the alarm switches on from saved preferences: vibration, a looping MediaPlayer
 * and the camera torch. It also checks that opening clears the running flag and stops
 * DetectingService. A tap, back or a long pause must switch everything off, and the background
 * must alternate colours on the main looper. Players are collected as they are created, and the
 * camera is read from FoundAlarm's static field by reflection.
 */
package com.raltania.claptofindphone.AppContent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.raltania.claptofindphone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class FoundAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    /**
     * Every MediaPlayer created during the test, in creation order; index 0 is the alarm's.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private ActivityController<FoundAlarm> alarm;

    /** Ringtones "Chimes" (id 1) and "Bells" (id 2) in the media store, and a camera flash. */
    static void fillDevice(Application app) {
        for (String title : new String[]{"Chimes", "Bells"}) {
            ContentValues ringtone = new ContentValues();
            ringtone.put(MediaStore.Audio.Media.TITLE, title);
            // title_key is what MediaStore.Audio.Media.DEFAULT_SORT_ORDER sorts on, so a list in
            // that order gives Bells before Chimes.
            ringtone.put("title_key", title.toLowerCase());
            ringtone.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, ringtone);
        }
        // partsThatAreOffStayOff turns this off again to test a device without a flash.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Before
    public void setUp() {
        fillDevice(app);
        // Each data source reports a 1000 ms length and no preparation delay, so the shadow
        // accepts any source and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void closeAlarm() {
        alarm.close();
    }

    /** Opens the alarm as DetectingService does. */
    private FoundAlarm open() {
        // setup() takes the activity through create, start and resume, so the alarm is fully
        // running when open() returns.
        alarm = Robolectric.buildActivity(FoundAlarm.class, new Intent(app, FoundAlarm.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        return alarm.get();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private static Camera torch() throws Exception {
        // The field is private and static, so it is read by reflection with get(null); null means
        // no camera was opened.
        Field camera = FoundAlarm.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(null);
    }

    /**
     * Vibration cancelled, player stopped, camera released, and Starter started from the alarm
     * activity.
     */
    private void assertStoppedAndOpenedStarter(Camera camera) {
        assertTrue(vibrator().isCancelled());
        assertFalse(players.get(0).isPlaying());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Starter.class.getName(),
                shadowOf(alarm.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringsVibratesLightsAndStopsTheService() throws Exception {
        // Ringtone index 0 is the first in title order, Bells, whose row is 2; a volume of 5 must
        // land on the music stream.
        prefs.edit().putInt(PrefKeys.volumeKey, 5).putInt(PrefKeys.ringtoneKey, 0)
                .putBoolean("running", true).commit();
        open();

        assertTrue(vibrator().isVibrating());
        // Wait 0 ms, vibrate 500, pause 500, repeating from index 0.
        assertArrayEquals(new long[]{0, 500, 500}, vibrator().getPattern());
        assertEquals(0, vibrator().getRepeat());
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(app, Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2")), // Bells
                shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch().getParameters().getFlashMode());
        assertTrue(shadowOf(torch()).isPreviewing());

        // Opening clears the running flag, sends DetectingService a stop action, and then stops
        // it.
        assertFalse(prefs.getBoolean("running", true));
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        assertEquals(DetectingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutSavedChoicesPlaysTheDefaultRingtoneAtFullVolume() {
        // With nothing saved, the music stream goes to its maximum and the default ringtone Uri is
        // played.
        open();
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void partsThatAreOffStayOff() throws Exception {
        // With all three options off, nothing vibrates, no player is created and no camera is
        // opened.
        prefs.edit().putBoolean(PrefKeys.alarmKey, false).putBoolean(PrefKeys.detectKey, false)
                .putBoolean(PrefKeys.flashKey, false).commit();
        open();
        assertFalse(vibrator().isVibrating());
        assertTrue(players.isEmpty());
        assertNull(torch());
        alarm.close();

        prefs.edit().putBoolean(PrefKeys.flashKey, true).commit();
        // Even with flash on, a device without the flash feature gets no camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        open();
        assertNull("no flash, no camera", torch());
    }

    @Test
    public void backgroundFlashesBetweenTwoColours() {
        FoundAlarm screen = open();
        Set<Integer> colours = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            // Waits up to 3 s for the next colour change to be queued, then runs only that task,
            // so each tick reads one colour.
            for (int wait = 0; mainLooper.isIdle() && wait < 300; wait++) {
                LockSupport.parkNanos(10_000_000);
            }
            mainLooper.runOneTask();
            colours.add(((ColorDrawable) screen.findViewById(R.id.q).getBackground()).getColor());
        }
        // Across four ticks both colours must appear, and no third.
        assertEquals(new HashSet<>(Arrays.asList(app.getColor(R.color.colorAccent),
                app.getColor(R.color.colorPrimary))), colours);
    }

    @Test
    public void aTapOrBackStopsEverythingAndOpensStarter() throws Exception {
        FoundAlarm screen = open();
        Camera camera = torch();
        // A tap on view q and the back key must both stop everything and open Starter.
        screen.findViewById(R.id.q).performClick();
        assertStoppedAndOpenedStarter(camera);
        assertTrue(screen.isFinishing());
        alarm.close();

        // Cleared so that players.get(0) is the second alarm's player.
        players.clear();
        screen = open();
        camera = torch();
        screen.onBackPressed();
        assertStoppedAndOpenedStarter(camera);
    }

    @Test
    public void aPauseOf4sStopsTheAlarmAShorterOneDoesNot() throws Exception {
        open();
        Camera camera = torch();
        // Paused 3 s and resumed, then 2 s more: still ringing. Paused 4 s: all off. So the limit
        // lies above 3 s and at most 4 s.
        alarm.pause();
        mainLooper.idleFor(Duration.ofSeconds(3));
        alarm.resume();
        mainLooper.idleFor(Duration.ofSeconds(2));
        assertTrue(vibrator().isVibrating());
        assertTrue(players.get(0).isPlaying());
        assertFalse(shadowOf(camera).isReleased());

        alarm.pause();
        mainLooper.idleFor(Duration.ofSeconds(4));
        assertTrue(vibrator().isCancelled());
        assertFalse(players.get(0).isPlaying());
        assertTrue(shadowOf(camera).isReleased());
    }
}
