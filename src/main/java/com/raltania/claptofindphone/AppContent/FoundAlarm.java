/*
 * Shows a full-screen alarm once the detection service launches it. onResume starts whichever
 * outputs the preferences enable (looping vibration, a looping ringtone at a stored volume, the
 * camera torch), starts a thread that flashes the background, and tells DetectingService to stop.
 * Tapping the background or pressing back calls stopAlarm and returns to Starter. onPause stops
 * the flashing and schedules stopAlarm after four seconds unless the activity resumes first.
 * Vibrator, player and camera are static and nulled on stop, so the null checks in onResume and
 * startFlashlight keep a second start from creating another.
 */
package com.raltania.claptofindphone.AppContent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.raltania.claptofindphone.R;

import java.util.ArrayList;
import java.util.List;

public class FoundAlarm extends Activity {

    private static Vibrator vibrator;

    private static Camera camera;

    private static RelativeLayout background;

    private Window window;

    private static SharedPreferences prefs;

    /**
     * Chooses the next background colour; FlashToggle flips it on every tick.
     */
    private static boolean flashOn = false;

    /**
     * Keeps FlashThread looping; set in onResume and cleared in onPause.
     */
    private static boolean alarmActive = false;

    /**
     * Set in onPause and cleared at the end of onResume; AlarmStopTask reads it after its delay.
     */
    private boolean paused = false;
    private static MediaPlayer player;

    private List<String> ringtoneTitles = new ArrayList<>();
    private List<Uri> ringtoneUris = new ArrayList<>();


    /**
     * Each resource is released in its own try block, so a failure on one does not keep the others
     * running. Each is also nulled so the next onResume creates it afresh. The camera is touched
     * only on devices reporting a flash, matching startFlashlight.
     */
    private void stopAlarm() {

            try {
                vibrator.cancel();
                vibrator = null;
            } catch (Exception exc) {
            }

            try {
                player.stop();
                player.release();
                player = null;
            } catch (Exception exc) {
            }
            try {
                if (getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception exc) {
            }

    }

    /**
     * Turns the torch on by opening the camera, setting FLASH_MODE_TORCH and starting the preview.
     * Nothing happens on devices without a flash or while a camera is already held, and failures
     * are ignored.
     */
    private void startFlashlight() {
        if (getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera == null) {
                try {
                    Camera.Parameters parameters;
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FLASH)) {
                        camera = Camera.open();
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                        camera.startPreview();

                    }
                } catch (Exception exc) {
                }
            }
        }
    }


    /**
     * Appends every ringtone the system lists, keeping titles and URIs at matching positions. Each
     * URI is the cursor's base URI with the row id added, and a stored ringtone index refers to
     * these positions.
     */
    public void loadRingtones(){


        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            String ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri ringtoneUri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
                    + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));

            ringtoneUris.add(ringtoneUri);
            ringtoneTitles.add(ringtoneTitle);

        }


    }





    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
        // The alarm stops before leaving. Starter is brought forward with CLEAR_TOP so activities
        // above it are removed, and super then finishes this one.
        stopAlarm();
        startActivity(new Intent(getApplicationContext(), Starter.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen and keep-screen-on hold the alarm in view; below API 26 the screen is also
        // locked to portrait.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.alarming);

        prefs = this.getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);


        background = findViewById(R.id.q);
        // A tap anywhere on the root layout stops the alarm.
        background.setOnClickListener(new StopClickListener(this));

    }

    class StopClickListener implements View.OnClickListener{

        final FoundAlarm alarm;

        StopClickListener(FoundAlarm alarm1){
            alarm = alarm1;
        }
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {


            // Same exit as onBackPressed, with finish called explicitly.
            alarm.stopAlarm();
            alarm.startActivity(new Intent(alarm.getApplicationContext(), Starter.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            alarm.finish();

        }
    }

    @Override
    protected void onDestroy(){
        stopAlarm();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Clearing alarmActive ends FlashThread's loop. The delayed task stops the alarm 4000 ms
        // later only if paused is still set. Leaving and returning within four seconds therefore
        // keeps sound and vibration going, while onResume starts a fresh FlashThread.
        alarmActive = false;
        paused = true;
        new Handler().postDelayed(new AlarmStopTask(this), 4000);
        super.onPause();
    }

    class AlarmStopTask implements Runnable{

        final FoundAlarm alarm;

        AlarmStopTask(FoundAlarm alarm1){
            alarm = alarm1;
        }
        @Override
        public void run() {
            if(paused) {
                alarm.stopAlarm();
            }
        }
    }
    @SuppressLint("WrongConstant")
    @Override
    protected void onResume() {
        try {
            // These flags let the alarm show over the lock screen, dismiss a non-secure keyguard
            // and switch the display on.
            window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception exc) {
        }
        try{
            // Set before FlashThread starts below, so its loop runs.
            alarmActive = true;
            if(prefs.getBoolean(PrefKeys.alarmKey,PrefKeys.alarmEnabled)) {
                if (vibrator == null) {
                    vibrator = (Vibrator) this
                            .getSystemService(VIBRATOR_SERVICE);
                    // The pattern waits 0 ms, vibrates 500 ms and pauses 500 ms; repeat index 0
                    // loops it until cancel.
                    long[] pattern = {0, 500, 500};
                    vibrator.vibrate(pattern, 0);
                }
            }

            // The ringtone lists must be filled before the player block below looks up a stored
            // index in them.
            loadRingtones();

        }catch (Exception exc){}

        try{
            if(prefs.getBoolean(PrefKeys.detectKey,PrefKeys.detectEnabled)) {
                AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
                // The stored volume is applied to STREAM_MUSIC before playback, falling back to
                // the stream's maximum when none is stored.
                int streamVolume = prefs.getInt(PrefKeys.volumeKey, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);


                Uri sirenUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ;

                // An index of -1, the default, keeps the system default ringtone; any other value
                // is taken by position from ringtoneUris.
                int index = prefs.getInt(PrefKeys.ringtoneKey,-1);
                if(index!=-1)
                    sirenUri = ringtoneUris.get(index);

                // A player left over from an earlier resume keeps playing instead of being
                // recreated.
                if (player == null) {
                    player = MediaPlayer
                            .create(this.getApplicationContext(), sirenUri);
                    player.setLooping(true);
                    player.start();
                }
            }
        }catch (Exception exc){}

        try{
            if(prefs.getBoolean(PrefKeys.flashKey,PrefKeys.flashEnabled)) {
                startFlashlight();
            }
            // The flashing thread starts whether or not the torch setting is on.
            new FlashThread(this).start();
        }catch (Exception exc){}

        try {
            // The "running" flag is cleared first. The stop action then makes DetectingService
            // release its audio and stop itself, and stopService ends it if it is still running.
            prefs.edit().putBoolean("running",false).commit();
            Intent intent = new Intent(this.getApplicationContext(), DetectingService.class);
            intent.putExtra("action","stop");
            this.startService(intent);
            this.stopService(intent);
        }catch (Exception exc){}

        try{
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels notification id 5, which differs from the service's foreground id 1337.
            notificationManager.cancel(5);
        }catch (Exception exc){}


        // Clearing paused last means an AlarmStopTask queued by an earlier onPause finds it false
        // and does nothing.
        paused = false;

        super.onResume();
    }

    class FlashThread extends Thread{

        final FoundAlarm alarm;

        FlashThread(FoundAlarm alarm1){
            alarm = alarm1;
        }
        @Override
        public void run() {
            // Posts one toggle every 100 ms until alarmActive is cleared, so the colour changes
            // ten times a second, five full cycles. An interrupt during sleep ends the loop.
            while(alarmActive){
                try{
                    Thread.sleep(100);
                    alarm.runOnUiThread(new FlashToggle(this));
                }catch (Exception exc){
                    break;
                }
            }
        }

        class FlashToggle implements Runnable{

            final FlashThread thread;

            FlashToggle(FlashThread thread1){
                thread = thread1;
            }
            @Override
            public void run() {
                // Runs on the UI thread through runOnUiThread, so the view can be changed here;
                // the colour shown is picked from flashOn before it flips.
                background.setBackgroundColor(getResources().getColor(
                        flashOn ? R.color.colorAccent : R.color.colorPrimary));
                // flashOn flips on every tick, so the background alternates between the two
                // colours.
                flashOn = !flashOn;
            }
        }
    }
}
