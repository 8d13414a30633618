package com.mirivo.audioreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        byte[] message = new byte[20];
        for (int i = 0; i < message.length; i++) {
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
            samples[i] = (short) (((pcm[2 * i] & 0xff) - 128) << 8);
        }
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
                return -3;
            }
        });
        in = new AudioInputStream(2000);
        assertFails(() -> in.read(), "Read error -3");
    }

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
