/*
 * Checks that each client class reaches its reader, over TCP, UDP, a serial line or the local
 * server, and gets back the expected model string. It also checks that connecting where nothing
 * answers fails with an exact message, that calls after disconnect fail, and what VupClient.main
 * prints. The ok and fails helpers from TwoConnections are used statically, without extending that
 * class.
 */
package com.milerio.reader.vup;

import com.milerio.reader.IReader;
import com.milerio.reader.IReader.Baud;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.milerio.reader.vup.TwoConnections.IP;
import static com.milerio.reader.vup.TwoConnections.fails;
import static com.milerio.reader.vup.TwoConnections.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionTest {
    private static void assertReaches(IReader reader, String model) {
        ok(reader.connect());
        assertEquals(model, reader.getVersion().result());
        reader.disconnect();
    }

    @Test
    void eachConnectionKindReachesItsReader() {
        // Several client classes reach the same port 9090 endpoint. The serial readers are told
        // apart by device path, baud and RS-485 address.
        assertReaches(new TCPClient(IP, 9090), "R2000");
        assertReaches(new UDPClient(IP, 9091), "M100");
        assertReaches(new Rs232Client("/dev/ttyS2", Baud.Baud115200), "M100");
        assertReaches(new RS485Client("/dev/ttyS1", Baud.Baud115200, 1), "R2000");
        assertReaches(new R2000TCPClient(IP, 9090), "R2000");
        assertReaches(new R2000UDPClient(IP, 9090), "R2000");
        assertReaches(new R2000RSClient("/dev/ttyS1", Baud.Baud115200, 1), "R2000");
        // The server has to be running before S108ClientLocal can connect, and it is stopped in
        // finally even if the assertion fails.
        assertTrue(IReader.startS108Server());
        try {
            assertReaches(new S108ClientLocal(), "S108");
        } finally {
            IReader.stopS108Server();
        }
    }

    @Test
    void connectThatNoReaderAnswersFails() {
        // Each failure has a different cause: an unused port, a wrong baud, RS-485 address 7, or a
        // client class that the endpoint does not answer.
        fails(new TCPClient(IP, 9099).connect(), "no reader answers");
        fails(new Rs232Client("/dev/ttyS1", Baud.Baud9600).connect(), "no reader answers");
        fails(new RS485Client("/dev/ttyS1", Baud.Baud115200, 7).connect(), "no reader answers");
        fails(new R2000UDPClient(IP, 9091).connect(), "no reader answers");
        fails(new R2000RSClient("/dev/ttyS2", Baud.Baud115200, 1).connect(), "no reader answers");
        fails(new S108ClientLocal().connect(), "the local S108 proxy is not running");
    }

    @Test
    void callAfterDisconnectFails() {
        TCPClient reader = new TCPClient(IP, 9090);
        ok(reader.connect());
        reader.disconnect();
        fails(reader.getVersion(), "client is not connected");
    }

    @Test
    void selfCheckPrintsTheStringItSent() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an in-memory stream and restored in finally, so later tests
        // print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            VupClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The output is trimmed so that the line terminator printed after the text does not
        // matter.
        assertEquals("1234567", printed.toString().trim());
    }
}
