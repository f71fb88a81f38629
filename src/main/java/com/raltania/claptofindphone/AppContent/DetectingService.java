/*
 * Runs as a foreground service that records microphone audio and hands it to a ClapDetectorThread,
 * which reports back through onClapDetected. An intent with action "start", or with no extras,
 * calls startDetecting. That method tears down any earlier recorder and detector, builds a new
 * AudioRecorder, starts recording, then starts the detector thread with the stored clap count. The
 * first clap after a start stops detection, opens FoundAlarm and stops the service. AudioRecorder
 * owns the AudioRecord and the byte buffer that readLoudBuffer refills on each call.
 */
package com.raltania.claptofindphone.AppContent;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raltania.claptofindphone.R;

public class DetectingService extends Service implements ClapDetectorThread.ClapListener {

    private AudioRecorder recorder;

    private ClapDetectorThread detector;

    private boolean alarmLaunched = false;

    SharedPreferences prefs;


    // launch alerting activity
    @SuppressLint("WrongConstant")
    private void launchAlarm() {
        Log.v("AAA", "proc3 "+prefs.getBoolean("running",false));
        // A service context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // the activity; stopSelf then ends the service once the alarm screen is requested.
        Intent intent = new Intent(getApplicationContext(), FoundAlarm.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.v("AAA", "proc3 startActivity");

        startActivity(intent);
        stopSelf();
    }

    // start listening to audio
    private void startDetecting(){
        // Clearing alarmLaunched first means that after each restart the next clap can trigger
        // the alarm again.
        alarmLaunched =false;
        // Releasing the previous recorder and detector first keeps a repeated start command from
        // leaving two threads running or the microphone held twice; teardown errors are ignored.
        try {stopDetecting();}catch (Exception exc){}
        // If the recorder or detector cannot be created, the error is logged and the service stops
        // instead of running with no input.
        try {
            recorder = new AudioRecorder(this);
            recorder.startRecording();
            // The stored clap count is passed on, 1 when the "claps" key has never been written.
            detector = new ClapDetectorThread(recorder, prefs.getInt("claps", 1));
            Log.v("A", "AAAAAAAAAAAAAAAAAAAAA " +  prefs.getInt("claps", 1));
            detector.setListener(DetectingService.this);
            detector.start();
        }catch (Exception ec){Log.e("AAA", "no microphone to listen on", ec); stopSelf();}

    }

    // stop listening to audio
    private void stopDetecting(){
        // The detector is stopped and its listener cleared before the recorder is released, and
        // both fields are nulled so a second call does nothing.
        if(detector!=null) {
            detector.stopDetecting();
            detector.setListener(null);
            detector = null;
        }
        if(recorder!=null) {
            recorder.releaseRecord();
            recorder = null;
        }
    }

    @Override
    public void onClapDetected() {
        // Detection is stopped before the alarm starts, so the AudioRecord is released before
        // FoundAlarm begins playing sound.
        Log.v("AAA", "proc3 "+alarmLaunched);
        // The alarmLaunched flag makes only the first clap launch the alarm. Later callbacks do
        // nothing until startDetecting resets it.
        if(!alarmLaunched){stopDetecting();alarmLaunched=true;launchAlarm();}
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        prefs = this.getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);
        // Both branches show the same ongoing notification under id 1337, and tapping it opens
        // Starter.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel(this.getPackageName(), "App Service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(chan);
            NotificationChannel chan2 = new NotificationChannel(this.getPackageName(), "Download Info", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(chan2);
            // From API 26 the foreground notification must name a channel.
            startForeground(1337, new Notification.Builder(this, this.getPackageName())
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Waiting for clap")
                    .setContentText("Click here to stop").setContentIntent(PendingIntent.getActivity(this,0,new Intent(this, Starter.class),0)).build());
        } else {
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Waiting for clap")
                    .setContentText("Click here to stop").setContentIntent(PendingIntent.getActivity(this,0,new Intent(this, Starter.class),0)).build();
            startForeground(1337, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        prefs = this.getSharedPreferences(this.getPackageName(),
                Context.MODE_PRIVATE);



        // A null intent, or one without extras, starts detection. An "action" of "start" does the
        // same, and "stop" releases the audio and ends the service. Any other action, or extras
        // without "action", leaves the state unchanged.
        if(intent==null || intent.getExtras()==null){
            startDetecting();
        }else {
            Bundle bundle = intent.getExtras();
            if(bundle.containsKey("action")){
                if(intent.getStringExtra("action").equals("start")){
                    startDetecting();
                }
                if(intent.getStringExtra("action").equals("stop")){
                    stopDetecting();
                    stopSelf();
                }
            }
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps one AudioRecord together with the fixed read buffer that readLoudBuffer fills and
     * returns.
     */
    class AudioRecorder {

        private  int encoding = AudioFormat.ENCODING_PCM_16BIT;
        private  int channelMask = AudioFormat.CHANNEL_IN_MONO;
        /**
         * Number of bytes read per call, separate from the minimum buffer size handed to
         * AudioRecord.
         */
        private  int bufferSize = 2048;

        final DetectingService service;

        private  int[] sampleRates
                = new int[]{8000, 11025, 22050, 44100};

        private  int sampleRate = 44100;
        public AudioRecorder(DetectingService service){


            this.service = service;

            try {
                // The first attempt uses 44100 Hz mono 16-bit with the minimum buffer size. A thrown
                // exception or a record left uninitialised falls back to createRecord.
                record = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, channelMask,
                        encoding, AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    record = createRecord();
                }
            }catch (Exception exc){
                record = createRecord();
            }
            buffer = new byte[bufferSize];
        }

        /**
         * Returns null when no combination initialises. Combinations whose minimum buffer size is
         * ERROR_BAD_VALUE are skipped, and construction errors move on to the next one. Unlike the
         * constructor's first attempt, this uses the DEFAULT audio source.
         */
        public AudioRecord createRecord(){
            AudioRecord recorder = null;
            // The probe order is ascending rate, then 16-bit before 8-bit, then mono before
            // stereo. The first combination that reaches STATE_INITIALIZED wins.
            for (int rate : sampleRates) {  // add the rates you wish to check against
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {

                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {

                        try {

                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {

                                recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                    return recorder;
                                // A record that failed to initialise is released before the next
                                // attempt so it holds no native resources.
                                recorder.release();

                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            return null;
        }

        private AudioRecord record;
        /**
         * Creates the record on demand through createRecord if the constructor left it null.
         */
        public AudioRecord getRecord(){
            if(record==null){
                record = createRecord();
            }
            return record;
        }







        private byte[] buffer;
        /**
         * Returns the buffer only when the level is loud enough, otherwise null. The sum of
         * absolute samples is divided by 2048 and then by 2, so a quarter of the mean absolute
         * sample is compared with 30. For example, 1024 samples of magnitude 100 give 102400, then
         * 50, then 25, so null comes back; magnitude 120 gives 30 and returns the buffer. The sum
         * is at most 1024 × 32768, which fits in an int. The same array is reused, so each read
         * overwrites the last.
         */
        public byte[] readLoudBuffer() {
            // 2048 bytes hold 1024 16-bit samples, combined low byte first; the low byte is unsigned.
            record.read(buffer, 0, bufferSize);
            int val = 0;
            short cell;
            for (int i = 0; i < bufferSize; i += 2) { // 16bit sample size
                cell = (short)((buffer[i] & 0xFF) | buffer[i + 1] << 8);
                val = val + Math.abs(cell);
            }
            if ((val / bufferSize) / 2 < 30) {
                return null;
            }
            else
                return buffer;
        }

        /**
         * Errors from startRecording, such as on an uninitialised record, are swallowed.
         */
        public void startRecording(){
            try {
                record.startRecording();
            }catch (Exception exc){}
        }

        public void releaseRecord(){
            // stop() throws on a record that is not initialised. Catching it on its own keeps
            // release from being skipped.
            try{
                record.stop();
            }catch (Exception exc){}
            try{
                record.release();
            }catch (Exception exc){}
        }
    }


}
