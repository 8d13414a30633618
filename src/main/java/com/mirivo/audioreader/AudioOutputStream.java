/*
 * Sends bytes as audio. write() collects up to 512 bytes; flush() encodes them into 8-bit stereo
 * PCM, queues the buffer and interrupts a player thread that otherwise sleeps indefinitely. The
 * player plays the head of the queue on a static AudioTrack and removes it only after the playback
 * head has passed the end. flush() spins until the queue is empty, so it returns only after the
 * sound has played. Each bit becomes sampleRate/baudRate samples, with the level flipping at every
 * bit start and again mid-bit for a 1.
 */
package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioOutputStream extends OutputStream {

    public static final String LOG_TAG = "AudioOutputStream";

    public static final boolean D = false;

    private static final int DEFAULT_SAMPLE_RATE = 44100;

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_8BIT;

    private static final int BITS_IN_FRAME = 8;

    private static final int MAX_DATA_SIZE = 512;

    private int mSampleRate;

    private int mBaudRate;

    private int mMinBufSize;

    private List<byte[]> mPlayQueue;

    private volatile IOException mError;

    private volatile boolean mActive;

    private AudioPlayerThread mAudioPlayer;

    private ByteArrayOutputStream mByteBuffer;

    public AudioOutputStream(int baudRate) {
        this(DEFAULT_SAMPLE_RATE, baudRate);
    }

    public AudioOutputStream(int sampleRate, int baudRate) {
        mSampleRate = sampleRate; /* fs */
        mBaudRate = baudRate; /* fd */

        mMinBufSize = AudioTrack.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);

        mByteBuffer = new ByteArrayOutputStream(MAX_DATA_SIZE);

        mPlayQueue = Collections.synchronizedList(new LinkedList<byte[]>());

        mError = null;
        mActive = true;

        mAudioPlayer = new AudioPlayerThread();
        mAudioPlayer.start();

        // brief delay after starting the player thread
        SystemClock.sleep(100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void write(int oneByte) throws IOException {
        // Flushing before adding keeps every chunk at most 512 bytes.
        if (mByteBuffer.size() >= MAX_DATA_SIZE) {
            flush();
        }

        mByteBuffer.write(oneByte);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void flush() throws IOException {
        if (mByteBuffer.size() > 0) {
            byte[] data = mByteBuffer.toByteArray();

            mByteBuffer.reset();

            playBuf(data);
        }

        // Spins until the player removes the buffer. Once close() clears mActive and the queue, or
        // the player sets mError, it throws or returns.
        while (mPlayQueue.size() > 0) {
            if (!mActive) {
                throw new IOException("The stream is closed");
            } else if (mError != null) {
                throw mError;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Not synchronized, so it runs while flush() waits. Clearing the queue lets a waiting
        // flush() return or throw, and the interrupt lets the player thread see mActive false and
        // exit.
        mActive = false;
        mPlayQueue.clear();
        mAudioPlayer.interrupt();
    }

    private synchronized void playBuf(byte[] data) {
        byte[] pcmBuf = encodeAsPCM(data, true, true);

        mPlayQueue.add(pcmBuf);

        // Wakes the player from its endless sleep to play the new buffer.
        mAudioPlayer.interrupt();
    }

    private byte[] encodeAsPCM(byte[] data, boolean leftChannel, boolean rightChannel) {
        // E.g. 44100 Hz at 1225 baud gives frameLength 36 and pulseLength 18. Each bit takes 36
        // stereo frames of 2 bytes, so a full 512-byte chunk becomes 294,912 bytes.
        int frameLength = mSampleRate / mBaudRate; /* Q */
        int pulseLength = frameLength / 2; /* P */

        boolean[] bitStream = new boolean[data.length * BITS_IN_FRAME]; /* s */
        byte[] pcmBuf = new byte[(frameLength * 2 * bitStream.length)]; /* x */

        int bufOffset = 0;

        for (int i = 0; i < data.length; ++i) {
            bitStream[bufOffset++] = (data[i] & 0x80) != 0;
            bitStream[bufOffset++] = (data[i] & 0x40) != 0;
            bitStream[bufOffset++] = (data[i] & 0x20) != 0;
            bitStream[bufOffset++] = (data[i] & 0x10) != 0;
            bitStream[bufOffset++] = (data[i] & 0x08) != 0;
            bitStream[bufOffset++] = (data[i] & 0x04) != 0;
            bitStream[bufOffset++] = (data[i] & 0x02) != 0;
            bitStream[bufOffset++] = (data[i] & 0x01) != 0;
        }

        int index = 0;
        // ch alternates between 0 and (byte) 0xFF; the first toggle below makes it 0xFF.
        byte ch = 0;

        for (int i = 0; i < bitStream.length; ++i) {
            // First half of the bit: the level always flips at its start. The first sample, and
            // for a 1 bit the last one before the mid-bit flip, are pulled 0x3F toward the middle,
            // giving 0xC0 or 0x3F.
            for (ch ^= 0xFF, bufOffset = 0; bufOffset < pulseLength; bufOffset++) {
                byte b = ch;

                if (bufOffset == 0 || (bitStream[i] && (bufOffset + 1 == pulseLength))) {
                    if (b == (byte) 0xff) {
                        b -= 0x3f;
                    } else {
                        b += 0x3f;
                    }
                }

                if (leftChannel) {
                    pcmBuf[index++] = b;
                }

                if (rightChannel) {
                    pcmBuf[index++] = b;
                }
            }

            // Only a 1 flips mid-bit, giving two short half-waves; a 0 keeps the level, giving one
            // long half-wave.
            if (bitStream[i]) {
                ch ^= 0xFF;
            }

            for (bufOffset = 0; bufOffset < pulseLength; bufOffset++) {
                byte b = ch;

                // Second half: the last sample is always softened because the next bit flips
                // again; the first sample is softened only after a mid-bit flip.
                if ((bitStream[i] && (bufOffset == 0)) || (bufOffset + 1 == pulseLength)) {
                    if (b == (byte) 0xff) {
                        b -= 0x3f;
                    } else {
                        b += 0x3f;
                    }
                }

                if (leftChannel) {
                    pcmBuf[index++] = b;
                }

                if (rightChannel) {
                    pcmBuf[index++] = b;
                }
            }
        }

        return pcmBuf;
    }

    private final class AudioPlayerThread extends Thread {

        public void run() {
            while (mActive) {
                try {
                    // Sleeps until playBuf() or close() interrupts. An interrupt sent while it is
                    // playing leaves the flag set, so the next sleep returns at once.
                    sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    // Nothing
                }

                if (!mActive) {
                    continue;
                }

                byte[] data = mPlayQueue.get(0);

                // The static track must hold the whole buffer, so its size grows to the largest
                // buffer seen.
                if (mMinBufSize < data.length) {
                    mMinBufSize = data.length;
                }

                AudioTrack track = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        mSampleRate, CHANNEL_CONFIG,
                        AUDIO_FORMAT,
                        mMinBufSize,
                        AudioTrack.MODE_STATIC);

                float volume = AudioTrack.getMaxVolume();
                track.setStereoVolume(volume, volume);

                try {
                    track.write(data, 0, data.length);

                    track.play();

                    // The head position counts frames, and each stereo 8-bit frame is two bytes.
                    while (track.getPlaybackHeadPosition() < (data.length / 2)) {
                        // Blocked stream emulation
                        SystemClock.sleep(5);
                    }

                    mPlayQueue.remove(0);
                } catch (Exception e) {
                    // Any failure ends the thread; a flush() waiting on queued data then throws
                    // this exception.
                    mError = new IOException(e.getMessage());
                    break;
                } finally {
                    track.release();
                }
            }
        }
    }
};
