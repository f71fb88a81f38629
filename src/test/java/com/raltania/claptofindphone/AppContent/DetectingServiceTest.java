/*
 * Drives the clap-listening service under Robolectric by answering its AudioRecord reads from a
 * queue of prepared 2048-byte buffers. It then checks which activities the service starts and
 * whether the service stops itself. Each test saves a clap count and queues buffers through
 * start(), which builds the service and sends it a command. awaitHeard then polls until the queue
 * has run dry or the service has stopped. An empty queue is answered with counted silence, which
 * is how a test knows every queued buffer was read, and @After stops every built service before
 * clearing the source.
 */
package com.raltania.claptofindphone.AppContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntUnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class DetectingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Buffers the microphone gives in turn; silence once they run out. */
    private final ConcurrentLinkedQueue<byte[]> microphone = new ConcurrentLinkedQueue<>();
    /**
     * Counts every read, silent or not; the action test uses it to tell whether anything still
     * polls the microphone.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Becomes non-zero at the first read that finds the queue empty, which awaitHeard takes to
     * mean every queued buffer has been consumed.
     */
    private final AtomicInteger silentReads = new AtomicInteger();
    /**
     * Every service built by start(), so that stopListening can send each a stop command and none
     * keeps reading after its test.
     */
    private final List<DetectingService> services = new ArrayList<>();

    /** 1024 16-bit samples, low byte first. */
    static byte[] samples(IntUnaryOperator sample) {
        byte[] buffer = new byte[2048];
        for (int i = 0; i < 1024; i++) {
            int value = sample.applyAsInt(i);
            // The cast keeps the low 8 bits and the shift gives the next 8, e.g. -8000 is 0xE0C0
            // in 16 bits and is stored as 0xC0 then 0xE0.
            buffer[2 * i] = (byte) value;
            buffer[2 * i + 1] = (byte) (value >> 8);
        }
        return buffer;
    }

    /** White noise held for two samples at amplitude 8000, which the clap filter accepts. */
    static byte[] clap() {
        // A fixed seed makes every clap() call return the same bytes, so the runs repeat exactly.
        Random random = new Random(7);
        int[] held = new int[1];
        // nextInt(16001) - 8000 spans -8000..8000 inclusive; an odd index reuses held[0], which
        // the even index before it set, and the one-element array lets the lambda keep that value
        // between calls.
        return samples(i -> i % 2 == 0 ? (held[0] = random.nextInt(16001) - 8000) : held[0]);
    }

    static final byte[] QUIET = new byte[2048];
    /**
     * A sine of amplitude 8000 completing 3000 cycles per 44100 samples: as loud as a clap but
     * smooth, so it shows loudness alone must not fire.
     */
    static final byte[] TONE = samples(i -> (int) (8000 * Math.sin(2 * Math.PI * 3000 * i / 44100.0)));

    @Before
    public void feedMicrophone() {
        // Every AudioRecord read during a test is answered here, on whichever thread the service
        // reads from.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                byte[] next = microphone.poll();
                if (next == null) {
                    // An empty queue waits 2 ms before answering with silence, so a reading loop
                    // runs at about one read per 2 ms instead of spinning.
                    LockSupport.parkNanos(2_000_000);
                    next = QUIET;
                    silentReads.incrementAndGet();
                }
                // Assumes the service never asks for more than 2048 bytes, the length of every
                // prepared buffer.
                System.arraycopy(next, 0, data, offset, size);
                reads.incrementAndGet();
                return size;
            }
        });
    }

    @After
    public void stopListening() {
        for (DetectingService service : services) {
            // Stops each service first so its reads end before the shared source is cleared.
            service.onStartCommand(stop(), 0, 3);
        }
        ShadowAudioRecord.clearSource();
    }

    private Intent stop() {
        return new Intent(app, DetectingService.class).putExtra("action", "stop");
    }

    private DetectingService start(String action, int claps, byte[]... buffers) {
        // commit() writes the clap count at once, so it is in place before the service is created.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("claps", claps).commit();
        // Queued before the service exists, so its first reads return these buffers in order.
        microphone.addAll(Arrays.asList(buffers));
        DetectingService service = Robolectric.buildService(DetectingService.class).create().get();
        services.add(service);
        // A null action sends a null intent rather than one without an extra.
        service.onStartCommand(action == null ? null
                : new Intent(app, DetectingService.class).putExtra("action", action), 0, 1);
        return service;
    }

    /** Waits until every buffer has been heard or the service has stopped itself. */
    private void awaitHeard(DetectingService service) {
        // The 10-second limit keeps a service that never reads from hanging the test; the asserts
        // then judge the outcome.
        long end = System.currentTimeMillis() + 10_000;
        while (silentReads.get() == 0 && !shadowOf(service).isStoppedBySelf()
                && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(5_000_000);
        }
    }

    private Intent alarmsStarted() {
        // Returns null when nothing started, and fails if a second activity was started, so every
        // check also proves the alarm opened at most once.
        Intent first = shadowOf(app).getNextStartedActivity();
        assertNull("a second alarm", shadowOf(app).getNextStartedActivity());
        return first;
    }

    @Test
    public void aClapOpensTheAlarmOnceAndStopsTheService() {
        // Three claps with a count of one must still open exactly one alarm.
        DetectingService service = start("start", 1, clap(), clap(), clap());
        awaitHeard(service);

        Intent alarm = alarmsStarted();
        assertEquals(FoundAlarm.class.getName(), alarm.getComponent().getClassName());
        assertTrue((alarm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void twoClapsMustFallWithinThreeBuffers() {
        // Claps in buffers 1 and 3 fall within three buffers; the service stops on the third read,
        // so TONE stays queued.
        DetectingService service = start("start", 2, clap(), QUIET, clap(), TONE);
        awaitHeard(service);
        assertNotNull(alarmsStarted());
        assertEquals("fires on the third buffer", 1, microphone.size());

        // Only one clap among four buffers, so the count of two is never reached.
        service = start("start", 2, clap(), QUIET, QUIET, QUIET);
        awaitHeard(service);
        assertNull(alarmsStarted());
    }

    @Test
    public void quietAndLoudNonClapSoundsNeverFire() {
        // Neither silence nor a loud smooth tone counts as a clap, and the service keeps running.
        DetectingService service = start("start", 1, QUIET, TONE, TONE, QUIET);
        awaitHeard(service);
        assertNull(alarmsStarted());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void loudnessGateReadsLowBytesUnsigned() {
        // Built without a start command, so the test calls AudioRecorder directly and controls
        // each read.
        DetectingService service = Robolectric.buildService(DetectingService.class).create().get();
        DetectingService.AudioRecorder recorder = service.new AudioRecorder(service);
        recorder.startRecording();
        // Every low byte is 0xC8, which is 200 when read unsigned but -56 when read signed; 100 is
        // 0x64 either way, and the gate must pass the first and reject the second.
        microphone.add(samples(i -> 200));
        assertNotNull("a steady 200 is loud", recorder.readLoudBuffer());
        microphone.add(samples(i -> 100));
        assertNull(recorder.readLoudBuffer());
    }

    /** A microphone that another app holds: every record is left uninitialised. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Gives a usable minimum buffer so that only the setup step fails.
            return 2048;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedHistory, int inputFlags) {
            // A failed native setup leaves AudioRecord in STATE_UNINITIALIZED.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void aBusyMicrophoneStopsTheService() {
        // Nothing is queued and nothing is awaited: the service must stop itself within the start
        // command.
        DetectingService service = start("start", 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void actionsStartStopOrAreIgnored() {
        DetectingService service = start(null, 1);
        awaitHeard(service);
        assertTrue("a null intent starts listening", reads.get() > 0);
        // The expected foreground notification id is 1337, on a channel named after the package.
        assertEquals("in the foreground", 1337, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getPackageName(), shadowOf(service).getLastForegroundNotification().getChannelId());

        service.onStartCommand(stop(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Two counts 100 ms apart that agree show that nothing polls the microphone after stop.
        LockSupport.parkNanos(100_000_000);
        int heard = reads.get();
        LockSupport.parkNanos(100_000_000);
        assertEquals("the microphone is released", heard, reads.get());

        // Reset so that only reads after the pause command count; pause must neither read nor stop
        // the service.
        reads.set(0);
        service = start("pause", 1);
        LockSupport.parkNanos(100_000_000);
        assertEquals(0, reads.get());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
