/*
 * Decodes bytes from microphone audio. A high-priority recorder thread, started by the
 * constructor, reads 16-bit mono samples and measures each half-wave between zero crossings. It
 * turns those half-waves into bits and packs every eight bits, most significant first, into a
 * synchronized byte queue. read() drains that queue, polling every 5 ms while it is empty. close()
 * only clears mActive; the thread then stops and releases the recorder on its next loop pass, and
 * bytes already queued can still be read.
 */
package com.mirivo.audioreader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioInputStream extends InputStream {

    public static final String LOG_TAG = "AudioInputStream";

    public static final boolean D = false;

    private static final int DEFAULT_SAMPLE_RATE = 44100;

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private int mSampleRate;

    private int mBaudRate;

    private int mMinBufSize;

    /**
     * Set by the recorder thread when recording fails; read() rethrows it once the queue is empty.
     */
    private volatile IOException mError;

    private volatile boolean mActive;

    private List<Byte> mRecorderQueue;

    private AudioRecorderThread mAudioRecorder;

    public AudioInputStream(int baudRate) {
        this(DEFAULT_SAMPLE_RATE, baudRate);
    }

    public AudioInputStream(int sampleRate, int baudRate) {
        logD("Create audio input stream");

        mSampleRate = sampleRate;
        mBaudRate = baudRate;

        // Three times the recorder's minimum. The same value sizes both the recorder buffer and the
        // sample array filled on each read.
        mMinBufSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT) * 3;

        mError = null;
        mActive = true;
        mRecorderQueue = Collections.synchronizedList(new LinkedList<Byte>());

        mAudioRecorder = new AudioRecorderThread();
        mAudioRecorder.setPriority(Thread.MAX_PRIORITY);
        mAudioRecorder.start();
    }

    @Override
    public int read() throws IOException {
        // Queued bytes are returned before any error or closed state is reported. read() never
        // returns -1: end of stream shows up as an IOException.
        while (mRecorderQueue.isEmpty()) {
            if (mError != null) {
                throw mError;
            } else if (!mActive) {
                throw new IOException("The stream is closed");
            }
            SystemClock.sleep(5);
        }

        // Masking turns the signed byte into 0..255, e.g. (byte) 0xA5 becomes 165.
        return mRecorderQueue.remove(0) & 0xff;
    }

    @Override
    public void close() throws IOException {
        logD("Close the stream");

        mActive = false;
    }

    public void logD(String text) {
        if (D) {
            Log.d(LOG_TAG, text);
        }
    }

    private final class AudioRecorderThread extends Thread {

        private int mByteValue = 0;

        private int mBitsCount = 0;

        private void clearBits() {
            mByteValue = 0;
            mBitsCount = 0;
        }

        private void appendBit(boolean set) {
            // Shifting left before adding puts the first received bit in the most significant
            // place, the order AudioOutputStream sends.
            mByteValue = (mByteValue << 1) + (set ? 1 : 0);
            mBitsCount++;
            if (mBitsCount == 8) {
                logD(String.format("%02X", mByteValue & 0xff));
                putByte(mByteValue);

                clearBits();
            }
        }

        public void run() {
            // Samples per bit, e.g. 44100 Hz at 1225 baud gives 36. A 0 bit arrives as one
            // half-wave of about 36 samples, and a 1 bit as two half-waves of about 18.
            final int FRAME_LENGTH = mSampleRate / mBaudRate;
            final int CORRECTION = 4;

            // Samples louder than this mark a pulse as present; quieter ones count toward the
            // silence timeout in deltas.
            final short THRESHOLD = 3000;

            int pulses = 0;
            short[] sampleBuf = new short[mMinBufSize];
            // Last three samples
            short[] threeValue = new short[3];
            int deltas = 0;

            boolean active = false;
            boolean longPulse = false;

            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                    CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufSize);

            logD("Start recorder thread");

            while (mActive) {
                // If the recorder failed to initialize, the thread ends with an error. If it is
                // stopped, it is started and its state is rechecked on the next pass.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                        recorder.startRecording();
                        continue;
                    }

                    int count = recorder.read(sampleBuf, 0, sampleBuf.length);
                    if (count < 0) {
                        mError = new IOException("Read error " + count);
                        break;
                    }

                    logD("*** " + count + " bytes ***");

                    for (int i = 0; i < count; ++i) {
                        threeValue[0] = threeValue[1];
                        threeValue[1] = threeValue[2];
                        threeValue[2] = sampleBuf[i];

                        // Removes a one-sample spike across zero: when the outer samples share a
                        // sign and the middle one does not, the middle becomes their average, e.g.
                        // 4000, -200, 3800 gives 3900. The products are computed in int, so they
                        // cannot overflow.
                        if (threeValue[0] * threeValue[2] >= 0 && threeValue[0] * threeValue[1] < 0) { // corrupted
                            short v = (short) ((threeValue[0] + threeValue[2]) / 2);

                            if (Math.abs(v) > THRESHOLD) {
                                logD("Correction " + threeValue[0] + ", " + threeValue[1] + ", " + threeValue[2] + ", " + v);
                            }

                            threeValue[1] = v;
                        }

                        short q1 = threeValue[1];

                        // zero crossing
                        if (threeValue[0] * q1 < 0) {
                            // With FRAME_LENGTH 36, a pulse of 5 to 31 loud samples is short, 32
                            // or more is long, and 4 or fewer is skipped as noise. The first of
                            // two short pulses appends a 1 and sets longPulse, and the second only
                            // clears it; a long pulse appends a 0.
                            if (active) {
                                logD("-------- pulses: " + pulses);

                                if (pulses > CORRECTION) {
                                    if (pulses < FRAME_LENGTH - CORRECTION) {
                                        if (!longPulse) {
                                            appendBit(true);
                                            longPulse = true;
                                        } else {
                                            longPulse = false;
                                        }
                                    } else {
                                        if (longPulse) {
                                            logD("FRAME ERROR (detected long instead short pulse): " + pulses);
                                        }

                                        appendBit(false);
                                        longPulse = false;
                                    }
                                } else {
                                    logD("skip pulse: " + pulses);
                                }
                            }

                            pulses = 0;
                            active = false;
                        } else {
                            // A loud sample starts or continues a pulse and restarts the silence
                            // count; a zero crossing does not reset deltas.
                            if (Math.abs(q1) > THRESHOLD) {
                                active = true;
                                deltas = 0;
                            } else {
                                deltas++;
                            }

                            if (active) {
                                pulses++;
                            }

                            // More than FRAME_LENGTH quiet samples ends the transmission. A
                            // pending pulse still becomes a bit, without the noise check, and may
                            // complete a queued byte. All decoder state and any partial byte are
                            // then discarded, so the next transmission starts byte-aligned.
                            if (deltas > FRAME_LENGTH) {
                                if (active) {
                                    logD("-------- pulses: " + pulses);

                                    if (pulses < FRAME_LENGTH - CORRECTION) {
                                        if (!longPulse) {
                                            appendBit(true);
                                        }
                                    } else {
                                        if (longPulse) {
                                            logD("FRAME ERROR (detected long instead short pulse): " + pulses);
                                        }

                                        appendBit(false);
                                    }

                                    logD("FRAME ERROR (too much errors)");
                                }

                                pulses = 0;
                                deltas = 0;
                                active = false;
                                longPulse = false;

                                clearBits();
                            }
                        }
                    }
                } else {
                    mError = new IOException("The recorder is not initialized");
                    break;
                }
            }

            // Reached after a normal exit or either break; the recorder is stopped only if it
            // initialized, and it is always released.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }
            recorder.release();

            logD("Leave recorder thread");
        }

        private void putByte(int v) {
            mRecorderQueue.add((byte) v);
        }
    }
};
