/*
 * Tests the tag reports a reader sends without being asked: auto mode over a TCP connection with a
 * chosen output format, reports pushed to a UDP listener, and the network device scan. Reports are
 * collected by passing a queue's add method as the listener callback. await then drains the queue
 * until the named EPCs have arrived or three seconds pass, and assertQuiet checks that nothing
 * further arrives. The first two tests put the reader back into command mode before disconnecting,
 * and the scan test stops the scan in a finally block.
 */
package com.milerio.reader.vup;

import com.milerio.reader.IReader;
import com.milerio.reader.IReader.AutoModelResponseItem;
import com.milerio.reader.IReader.Baud;
import com.milerio.reader.IReader.OutputFormat;
import com.milerio.reader.IReader.OutputFormatOption;
import com.milerio.reader.IReader.Port;
import com.milerio.reader.IReader.ScannedDevice;
import com.milerio.reader.IReader.UdpReportOption;
import com.milerio.reader.IReader.WorkMode;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.milerio.reader.vup.TwoConnections.IP;
import static com.milerio.reader.vup.TwoConnections.ok;
import static org.junit.jupiter.api.Assertions.*;

class AutoModeTest {
    /** Reports by EPC, until each of the EPCs has come or a few seconds have passed. */
    private static Map<String, AutoModelResponseItem> await(BlockingQueue<AutoModelResponseItem> items, String... epcs)
            throws InterruptedException {
        Map<String, AutoModelResponseItem> byEpc = new HashMap<>();
        // The deadline is wall-clock time, 3000 ms from the start of the call.
        long end = System.currentTimeMillis() + 3000;
        // The size check counts distinct EPCs from any tag, not only the ones asked for. Enough
        // different tags can therefore end the loop early, and the assertions below decide the
        // outcome.
        while (byEpc.size() < epcs.length && System.currentTimeMillis() < end) {
            // Polling with a 100 ms timeout means the deadline is checked again at least every 100
            // ms. A later report of the same EPC replaces the earlier one.
            AutoModelResponseItem item = items.poll(100, TimeUnit.MILLISECONDS);
            if (item != null) byEpc.put(item.EPC, item);
        }
        for (String epc : epcs) assertTrue(byEpc.containsKey(epc), epc + " not reported: " + byEpc.keySet());
        return byEpc;
    }

    /**
     * Waits 300 ms so that reports already on their way are received, discards them, and then
     * requires that nothing arrives for a further 600 ms.
     */
    private static void assertQuiet(BlockingQueue<AutoModelResponseItem> items) throws InterruptedException {
        Thread.sleep(300);
        items.clear();
        assertNull(items.poll(600, TimeUnit.MILLISECONDS));
    }

    @Test
    void autoReportsCarryTheFieldsOfTheOutputFormat() throws InterruptedException {
        IReader reader = new TCPClient(IP, 9090);
        ok(reader.connect());
        ok(reader.setInventoryAnts(new byte[]{1, 2}));
        // Bitmap 0 starts with every field switched off, so only the fields set below appear in
        // the reports.
        OutputFormat format = OutputFormat.fromBitmap(0);
        format.setEpc(true);
        format.setTid(true);
        format.setAnt(true);
        format.setTagType(true);
        format.setCustom0(true);
        format.setCustom1(true);
        ok(reader.setOutputFormat(new OutputFormatOption(format, 2, 0, 0, 0)));
        ok(reader.setCustomOutputMessage(0, "zero"));
        ok(reader.setCustomOutputMessage(1, "dock & gate=1"));
        BlockingQueue<AutoModelResponseItem> items = new LinkedBlockingQueue<>();
        // The listener is registered while the reader is still in command mode, so the next line
        // can confirm that nothing is reported yet.
        reader.listenCurrentConnectionAutoOutput(items::add);
        assertQuiet(items);

        ok(reader.setWorkMode(WorkMode.AutoMode));
        Map<String, AutoModelResponseItem> byEpc = await(items, "E28011700000020A1B2C3D4E",
                "300833B2DDD9014000000001", "E004010012345678");
        assertFalse(byEpc.containsKey("300833B2DDD9014000000002"), "a tag off the inventory antennas");
        AutoModelResponseItem item = byEpc.get("E28011700000020A1B2C3D4E");
        assertEquals("E2801170", item.TID);
        assertEquals(1, item.Ant);
        assertEquals(0, item.TagType);
        assertEquals("zero", item.Custom0);
        assertEquals("dock & gate=1", item.Custom1);
        // Fields left out of the output format arrive as null for strings and as 0 for the numeric
        // RSSI and TS.
        assertNull(item.USER);
        assertNull(item.IP);
        assertNull(item.ID);
        assertNull(item.Custom2);
        assertEquals(0, item.RSSI);
        assertEquals(0, item.TS);
        assertEquals(1, byEpc.get("E004010012345678").TagType);

        // After the listener is stopped the queue stays quiet, even though the reader is still in
        // auto mode.
        ok(reader.stopListenCurrentConnectionAutoOutput());
        assertQuiet(items);
        reader.listenCurrentConnectionAutoOutput(items::add);
        await(items, "E28011700000020A1B2C3D4E");
        ok(reader.setWorkMode(WorkMode.CommandMode));
        assertQuiet(items);
        reader.disconnect();
    }

    @Test
    void udpListenerReceivesTheReportsOfTheReader() throws Exception {
        int port;
        // Binding a socket to port 0 gets a free port from the system. The socket is closed again
        // so the UDP listener can bind that port.
        try (DatagramSocket free = new DatagramSocket()) {
            port = free.getLocalPort();
        }
        BlockingQueue<AutoModelResponseItem> items = new LinkedBlockingQueue<>();
        IReader.startListenUdp(IP, port, items::add);
        IReader reader = new UDPClient(IP, 9091);
        ok(reader.connect());
        UdpReportOption option = new UdpReportOption();
        option.ip = IP;
        option.port = port;
        option.enable = true;
        ok(reader.setUdpReportOption(option));
        // With the default output format, the assertions below expect the reports to carry RSSI,
        // the reader's IP and a positive timestamp.
        ok(reader.setOutputFormat(new OutputFormatOption(new OutputFormat(), 0, 0, 0, 0)));
        ok(reader.setWorkMode(WorkMode.AutoMode));

        AutoModelResponseItem item = await(items, "112233445566778899AABBCC").get("112233445566778899AABBCC");
        assertEquals(-49, item.RSSI);
        assertEquals(IP, item.IP);
        assertTrue(item.TS > 0);

        IReader.stopListenUdp(IP, port);
        assertQuiet(items);
        ok(reader.setWorkMode(WorkMode.CommandMode));
        reader.disconnect();
    }

    @Test
    void scanReportsEachNetworkedReaderAlsoAcrossAGarbageCollection() throws InterruptedException {
        IReader reader = new TCPClient(IP, 9091);
        ok(reader.connect());
        ok(reader.setBaud(Port.RS232, Baud.Baud9600));
        reader.disconnect();
        BlockingQueue<ScannedDevice> devices = new LinkedBlockingQueue<>();
        VupClient.startDeviceScan(devices::add);
        try {
            ScannedDevice first = devices.poll(3, TimeUnit.SECONDS);
            assertNotNull(first);
            // The garbage collection between the two polls checks that the scan listener keeps
            // receiving afterwards.
            System.gc();
            ScannedDevice second = devices.poll(3, TimeUnit.SECONDS);
            assertNotNull(second, "the listener heard nothing after a garbage collection");
            // The two readers may answer in either order, so the one with ID "RD02" is picked from
            // whichever came first and the other must be "RD01".
            ScannedDevice rd02 = "RD02".equals(first.id) ? first : second;
            assertEquals("RD01", ("RD02".equals(first.id) ? second : first).id);
            assertEquals(IP, rd02.ip);
            assertEquals(9091, rd02.port);
            assertEquals("M100", rd02.mode);
            assertEquals(1, rd02.addr485);
            assertEquals(Baud.Baud9600, rd02.rs232Baud);
            assertEquals(Baud.Baud115200, rd02.rs485Baud);
        } finally {
            VupClient.stopDeviceScan();
        }
    }
}
