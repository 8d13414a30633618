/*
 * Drives a ProtocolAdapter against a PrinterStandIn wired to its two streams; on each flush the
 * printer parses the packets and queues a reply or event header for the adapter to read. Tests
 * cover the probe, chunked and resent ticket writes, port and status commands, reader data, event
 * and status listener calls, and the errors raised for failed, invalid or missing replies. JUnit
 * builds a new instance for each test method, so every test starts with a fresh printer and
 * adapter, and the printer's public fields act as per-test switches.
 */
package com.mirivo.api.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProtocolAdapterTest {
    private final PrinterStandIn printer = new PrinterStandIn();
    private final ProtocolAdapter adapter = new ProtocolAdapter(printer.getInputStream(), printer.getOutputStream());

    @Test
    public void probeNeedsAnAnswer() throws IOException {
        assertTrue(adapter.isProtocolEnabled());
        // With silent set the printer still parses packets but queues no reply, so the probe sees
        // no answer.
        printer.silent = true;
        assertFalse(adapter.isProtocolEnabled());
    }

    @Test
    public void printsTicketInChunksAndResendsFullOne() throws IOException {
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        channel.open();
        // 7 is odd, so the pattern repeats only every 256 bytes while chunks are 2044 long; a
        // lost, duplicated or misordered chunk changes the kept bytes.
        byte[] ticket = new byte[4800];
        for (int i = 0; i < ticket.length; i++) {
            ticket[i] = (byte) (i * 7);
        }
        // The first SEND is answered STATUS_FULL and its data is not kept, so the adapter must
        // send that chunk again.
        printer.fullAnswers = 1;
        channel.getOutputStream().write(ticket);

        assertArrayEquals(ticket, printer.sent(ProtocolAdapter.CHANNEL_PRINTER));
        // 4800 splits as 2044 + 2044 + 712; the leading 2044 is the refused chunk and its resend,
        // four SENDs in all.
        assertEquals(Arrays.asList(2044, 2044, 2044, 712), printer.sendLengths);

        // setChannel goes out as SETPORT, whose data the printer stores in port.
        channel.setChannel(9, 3);
        assertArrayEquals(new byte[] { 9, 3 }, printer.port);
        printer.statusBytes = new byte[] { 0x11, 0x22 };
        assertArrayEquals(printer.statusBytes, channel.getStatus());
    }

    @Test
    public void readerChannelReturnsQueuedBytes() throws IOException {
        // The card bytes are queued on the reader channel, and the printer answers each REQUEST
        // with up to 2044 of them.
        byte[] card = "%B4111111111111111^DOE/J^2812?".getBytes();
        printer.queue(ProtocolAdapter.CHANNEL_UNIVERSAL_READER, card);
        InputStream in = adapter.getChannel(ProtocolAdapter.CHANNEL_UNIVERSAL_READER).getInputStream();
        byte[] got = new byte[card.length];
        for (int i = 0; i < got.length; i++) {
            got[i] = (byte) in.read();
        }
        assertArrayEquals(card, got);
    }

    @Test
    public void eventsAndStatusRaiseListenerCalls() throws Exception {
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        LinkedBlockingQueue<String> calls = listen(channel);
        // event pushes a header with the channel's top bit clear and a zero status, unlike a
        // reply; pullEvent reads it and turns the mask bits into listener calls.
        printer.event(ProtocolAdapter.CHANNEL_PRINTER, 0x01 | 0x20);
        channel.pullEvent();
        assertCalls(calls, "barcode", "paper false");
        printer.event(ProtocolAdapter.CHANNEL_PRINTER, 0x04 | 0x02 | 0x10);
        channel.pullEvent();
        assertCalls(calls, "paper true", "card", "encrypted");

        channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        calls = listen(channel);
        // The status byte goes into every reply, so these state bits reach the listener through
        // getStatus; clearing them in the next reply flips all three callbacks.
        printer.status = 0x08 | 0x10 | 0x20;
        channel.getStatus();
        assertCalls(calls, "battery true", "heat true", "paper false");
        printer.status = 0;
        channel.getStatus();
        assertCalls(calls, "battery false", "heat false", "paper true");
    }

    @Test
    public void failedInvalidAndSilentRepliesThrow() {
        ProtocolAdapter.Channel channel = adapter.getChannel(ProtocolAdapter.CHANNEL_PRINTER);
        // status is put in every reply, so open's own reply carries the failing bit.
        printer.status = 0x01;
        assertOpenFails(channel, "Command failed");
        printer.status = 0x04;
        assertOpenFails(channel, "Invalid command");
        printer.status = 0;
        printer.silent = true;
        // Clearing status before going silent keeps the error bits out of the no-reply case.
        assertOpenFails(channel, "Protocol read timed out");
    }

    private static void assertOpenFails(ProtocolAdapter.Channel channel, String message) {
        try {
            channel.open();
            fail("no IOException");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Expected calls are compared as a set, so their order does not matter; each poll waits up to
     * 2 seconds and a missing call yields null, which breaks the equality. The last poll checks
     * that no extra call arrives within 100 ms.
     */
    private static void assertCalls(LinkedBlockingQueue<String> calls, String... expected) throws InterruptedException {
        Set<String> got = new HashSet<String>();
        for (int i = 0; i < expected.length; i++) {
            got.add(calls.poll(2, TimeUnit.SECONDS));
        }
        assertEquals(new HashSet<String>(Arrays.asList(expected)), got);
        assertEquals(null, calls.poll(100, TimeUnit.MILLISECONDS));
    }

    /**
     * Records each listener callback as a short string with its boolean, in arrival order.
     */
    private static LinkedBlockingQueue<String> listen(ProtocolAdapter.Channel channel) {
        final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        channel.setListener(new ProtocolAdapter.ChannelListener() {
            public void onLowBattery(boolean state) { calls.add("battery " + state); }
            public void onOverHeated(boolean state) { calls.add("heat " + state); }
            public void onPaperReady(boolean state) { calls.add("paper " + state); }
            public void onReadBarcode() { calls.add("barcode"); }
            public void onReadCard() { calls.add("card"); }
            public void onReadEncryptedCard() { calls.add("encrypted"); }
        });
        return calls;
    }
}
