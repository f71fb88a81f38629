/*
 * Calls a listener when enough claps fall within a short sliding window of audio buffers, working
 * on its own thread. The constructor builds a WaveHeader for ClapApi from the recorder's format.
 * start() launches a new Thread that runs run(), which loops while workerThread still names that
 * thread, so stopDetecting() ends the loop after the current read.
 */
package com.raltania.claptofindphone.AppContent;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.util.LinkedList;

import com.musicg.api.ClapApi;
import com.musicg.wave.WaveHeader;

public class ClapDetectorThread extends Thread {
    private int windowSize = 3;
    private int threshold = 1;
    private DetectingService.AudioRecorder audioSource;
    private ClapApi clapFilter;
    private WaveHeader audioConfig;
    private ClapListener listener;
    // Results of the most recent buffers; clapCount counts the true entries
    private LinkedList<Boolean> history = new LinkedList<Boolean>();
    private int clapCount;
    /**
     * Names the thread the loop belongs to; volatile so the null written by stopDetecting() from
     * another thread reaches the loop check on its next iteration.
     */
    private volatile Thread workerThread;

    public interface ClapListener {
        void onClapDetected();
    }

    public ClapDetectorThread(DetectingService.AudioRecorder audioSource, int threshold) {
        this.threshold = threshold;
        this.audioSource = audioSource;
        AudioRecord record = audioSource.getRecord();

        int bitsPerSample;

        // Encodings other than 16- or 8-bit PCM leave bitsPerSample at 0, and any channel
        // configuration but CHANNEL_IN_MONO counts as two channels.
        if (record.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerSample = 16;
        } else if (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
            bitsPerSample = 8;
        } else {
            bitsPerSample = 0;
        }

        int channels;
        if (record.getChannelConfiguration() == AudioFormat.CHANNEL_IN_MONO) {
            channels = 1;
        } else {
            channels = 2;
        }
        audioConfig = new WaveHeader();
        audioConfig.setChannels(channels);
        audioConfig.setBitsPerSample(bitsPerSample);
        audioConfig.setSampleRate(record.getSampleRate());
        clapFilter = new ClapApi(audioConfig);
    }

    private void resetHistory() {
        clapCount = 0;
        history.clear();
        for (int i = 0; i < windowSize; i++) {
            history.add(false);
        }
    }

    public void stopDetecting() {
        workerThread = null;
    }

    public void setListener(ClapListener listener) {
        this.listener = listener;
    }

    /**
     * With windowSize 3 and threshold 2, starting from [F,F,F], the buffers clap, quiet, clap give
     * [F,F,T], [F,T,F], [T,F,T]; clapCount reaches 2 and the listener fires. Each buffer drops the
     * oldest entry first and adjusts clapCount, so claps more than two buffers apart never add up.
     */
    public void run() {
        try {
            resetHistory();
            Thread thisThread = Thread.currentThread();
            while (workerThread == thisThread) {
                byte[] buffer = audioSource.readLoudBuffer();
                if (buffer != null) {
                    try {
                        boolean clap = clapFilter.isClap(buffer);
                        if (history.getFirst()) {
                            clapCount--;
                        }
                        history.removeFirst();
                        history.add(clap);
                        if (clap) {
                            clapCount++;
                            Log.v("A", "a " + clapCount + " : " + threshold);

                            if (clapCount >= threshold) {
                                // Resetting before the callback stops the claps just counted from
                                // helping trigger the next call.
                                resetHistory();

                                if (listener != null) {
                                    listener.onClapDetected();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                } else {
                    // A null read still shifts in a false entry, so gaps in reading age old claps
                    // out of the window.
                    if (history.getFirst()) {
                        clapCount--;
                    }

                    history.removeFirst();
                    history.add(false);
                }

            }
        } catch (Exception e) {
        }

    }

    @Override
    public void start() {
        workerThread = new Thread(this);
        workerThread.start();
    }
}
