package com.mirivo.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the receipt printer and its card/barcode reader, the device at the far end of a
 * ProtocolAdapter; compiled with the tests only. It hands the adapter its two streams and answers
 * each packet [channel, command, length hi, length lo, data] when the adapter flushes it, with a
 * reply [0x80|channel, status, length hi, length lo, data].
 */
public final class PrinterStandIn {
    private static final int SEND = 2, REQUEST = 3, GETSTATUS = 4, SETPORT = 5;
    private static final int STATUS_FULL = 0x02;
    private static final int DATA_SIZE = 2044;

    private final LinkedList<Byte> toAdapter = new LinkedList<Byte>();
    private final ByteArrayOutputStream fromAdapter = new ByteArrayOutputStream();
    private final Map<Integer, ByteArrayOutputStream> kept = new HashMap<Integer, ByteArrayOutputStream>();
    private final Map<Integer, LinkedList<Byte>> queued = new HashMap<Integer, LinkedList<Byte>>();

    /** The status byte put in every reply. */
    public int status;
    /** The bytes that GETSTATUS answers with. */
    public byte[] statusBytes = new byte[0];
    /** How many SEND packets to come are answered STATUS_FULL, their data not kept. */
    public int fullAnswers;
    /** When true, nothing is answered. */
    public boolean silent;
    /** The data of the last SETPORT. */
    public byte[] port;
    /** The data length of every SEND received, FULL ones included. */
    public final List<Integer> sendLengths = new ArrayList<Integer>();

    private final InputStream in = new InputStream() {
        @Override
        public int available() {
            synchronized (PrinterStandIn.this) {
                return toAdapter.size();
            }
        }

        @Override
        public int read() {
            synchronized (PrinterStandIn.this) {
                return toAdapter.isEmpty() ? -1 : toAdapter.removeFirst() & 0xFF;
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            synchronized (PrinterStandIn.this) {
                fromAdapter.write(b);
            }
        }

        @Override
        public void flush() {
            answer();
        }
    };

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /** What SEND brought on the channel and was kept. */
    public synchronized byte[] sent(int channel) {
        ByteArrayOutputStream data = kept.get(channel);
        return data == null ? new byte[0] : data.toByteArray();
    }

    /** Queues bytes that REQUEST on the channel answers with. */
    public synchronized void queue(int channel, byte[] data) {
        for (byte b : data) {
            queued.computeIfAbsent(channel, c -> new LinkedList<Byte>()).add(b);
        }
    }

    /** Sends an event header with the given event mask. */
    public synchronized void event(int channel, int mask) {
        push(new byte[] { (byte) (channel & 0x7F), 0, (byte) (mask >> 8), (byte) mask });
    }

    private synchronized void answer() {
        byte[] buf = fromAdapter.toByteArray();
        int offs = 0;
        while (buf.length - offs >= 4) {
            int channel = buf[offs] & 0xFF;
            int command = buf[offs + 1] & 0xFF;
            int length = ((buf[offs + 2] & 0xFF) << 8) | (buf[offs + 3] & 0xFF);
            if (buf.length - offs < 4 + length) {
                break;
            }
            byte[] data = Arrays.copyOfRange(buf, offs + 4, offs + 4 + length);
            offs += 4 + length;
            if (!silent) {
                reply(channel, command, data);
            }
        }
        fromAdapter.reset();
        fromAdapter.write(buf, offs, buf.length - offs);
    }

    private void reply(int channel, int command, byte[] data) {
        int replyStatus = status;
        byte[] payload = new byte[0];
        if (command == SEND) {
            sendLengths.add(data.length);
            if (fullAnswers > 0) {
                fullAnswers--;
                replyStatus |= STATUS_FULL;
            } else {
                kept.computeIfAbsent(channel, c -> new ByteArrayOutputStream()).write(data, 0, data.length);
            }
        } else if (command == REQUEST) {
            LinkedList<Byte> q = queued.computeIfAbsent(channel, c -> new LinkedList<Byte>());
            payload = new byte[Math.min(q.size(), DATA_SIZE)];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = q.removeFirst();
            }
        } else if (command == GETSTATUS) {
            payload = statusBytes;
        } else if (command == SETPORT) {
            port = data;
        }
        push(new byte[] { (byte) (0x80 | channel), (byte) replyStatus,
                (byte) (payload.length >> 8), (byte) payload.length });
        push(payload);
    }

    private void push(byte[] bytes) {
        for (byte b : bytes) {
            toAdapter.add(b);
        }
    }
}
