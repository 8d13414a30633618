/*
 * Checks AudioOutputStream and AudioInputStream on Robolectric's audio shadows: bytes written and
 * flushed are captured as played PCM, turned into recorder samples and read back. Other tests
 * cover use after close, a recorder read error, a recorder that never initializes, and close
 * ending a flush held up in playback. The in field holds the open input stream so stopRecorder can
 * close it after every test, pass or fail.
 */
package com.mirivo.audioreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamsTest {
    private InputStream in;

    @After
    public void stopRecorder() throws IOException {
        if (in != null) {
            in.close();
        }
    }

    @Test
    public void bytesPlayedAreDecodedBack() throws IOException {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer handed to the audio track is appended here in play order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        byte[] message = new byte[20];
        for (int i = 0; i < message.length; i++) {
            // 37 is odd, so all 20 values differ.
            message[i] = (byte) (i * 37 + 5);
        }
        AudioOutputStream out = new AudioOutputStream(2000);
        out.write(message);
        out.flush();
        out.close();

        // The left channel of the 8-bit stereo PCM, as 16-bit mono samples.
        byte[] pcm = played.toByteArray();
        final short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Each left sample is unsigned 8-bit: subtracting 128 centres it and the shift scales
            // it to 16 bits, e.g. 0xFF gives 127 << 8 = 32512 and 0x80 gives 0.
            samples[i] = (short) (((pcm[2 * i] & 0xff) - 128) << 8);
        }
        // The recorder source replays the played samples once, then zeros, and always reports the
        // full size as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInShortArray(short[] buf, int offs, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buf[offs + i] = next < samples.length ? samples[next++] : 0;
                }
                return size;
            }
        });
        in = new AudioInputStream(2000);
        byte[] got = new byte[message.length];
        for (int i = 0; i < got.length; i++) {
            got[i] = (byte) in.read();
        }
        assertArrayEquals(message, got);
    }

    @Test
    public void closedStreamsThrow() throws IOException {
        // This source leaves the buffer untouched and reports it full, so the recorder itself
        // never fails.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offs, int size, boolean blocking) {
                return size;
            }
        });
        in = new AudioInputStream(2000);
        in.close();
        assertFails(() -> in.read(), "The stream is closed");

        OutputStream out = new AudioOutputStream(2000);
        out.close();
        // Write and flush run together, so the check passes whichever of the two reports the
        // closed stream.
        assertFails(() -> {
            out.write(1);
            out.flush();
            return 0;
        }, "The stream is closed");
    }

    @Test
    public void recorderErrorIsThrownByRead() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offs, int size, boolean blocking) {
                // A negative count is the recorder's error code, which read puts in its message.
                return -3;
            }
        });
        in = new AudioInputStream(2000);
        assertFails(() -> in.read(), "Read error -3");
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void recorderThatCannotStartIsThrownByRead() throws Exception {
        in = new AudioInputStream(2000);
        // Reading on its own thread bounds the wait: if read blocked instead of failing, get would
        // time out with a TimeoutException and assertThrows would fail rather than hang the test.
        FutureTask<Integer> read = new FutureTask<>(() -> in.read());
        new Thread(read).start();
        ExecutionException e = assertThrows(ExecutionException.class, () -> read.get(5, TimeUnit.SECONDS));
        // ExecutionException wraps what read threw; its cause carries the stream's message.
        assertEquals("The recorder is not initialized", e.getCause().getMessage());
    }

    @Test
    public void closeEndsAWaitingFlush() throws Exception {
        final CountDownLatch playing = new CountDownLatch(1);
        final CountDownLatch played = new CountDownLatch(1);
        // The listener signals that playback has started, then blocks until played is released,
        // which keeps flush waiting.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playing.countDown();
            try {
                played.await();
            } catch (InterruptedException e) {
                // Close interrupts the player.
            }
        });
        final AudioOutputStream out = new AudioOutputStream(2000);
        out.write(1);
        Thread flusher = new Thread(() -> {
            try {
                out.flush();
            } catch (IOException e) {
                // Closed while waiting.
            }
        });
        Thread closer = new Thread(() -> {
            try {
                out.close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        try {
            flusher.start();
            // Close starts only after playback has begun, so flush is already waiting when close
            // runs.
            playing.await();
            closer.start();
            closer.join(5000);
            flusher.join(5000);
            // Both threads must end within their 5-second joins: close must not wait on the
            // blocked playback, and flush must be released by it.
            assertFalse(closer.isAlive());
            assertFalse(flusher.isAlive());
        } finally {
            // Releases the blocked listener even if an assertion failed, so the playing thread can
            // finish.
            played.countDown();
        }
    }

    /** A microphone that another app holds: the recorder never initializes. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        /**
         * Reports a usable minimum buffer size, leaving native_setup as the step that fails.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
            return 2048;
        }

        /**
         * The parameter list has to match the platform's native_setup for Robolectric to use this
         * body; returning ERROR leaves the recorder uninitialized.
         */
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedAudioHistoryMs, int halInputFlags) {
            return AudioRecord.ERROR;
        }
    }

    /**
     * Lets lambdas throw IOException without wrapping; any other exception escapes assertFails and
     * fails the test.
     */
    private interface Call {
        int run() throws IOException;
    }

    private static void assertFails(Call call, String message) {
        try {
            call.run();
            fail("no IOException");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
