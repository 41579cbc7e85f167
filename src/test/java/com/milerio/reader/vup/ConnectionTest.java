package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import com.milerio.reader.IReader.Baud;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionTest {
    private static final String IP = "127.0.0.1";

    private static void assertReaches(IReader reader, String model) {
        APIResponse<Void> connected = reader.connect();
        assertTrue(connected.isSuccess(), connected.getErrorMessage());
        assertEquals(model, reader.getVersion().result());
        reader.disconnect();
    }

    private static void assertRefused(IReader reader, String message) {
        APIResponse<Void> connected = reader.connect();
        assertFalse(connected.isSuccess());
        assertEquals(message, connected.getErrorMessage());
    }

    @Test
    void eachConnectionKindReachesItsReader() {
        assertReaches(new TCPClient(IP, 9090), "R2000");
        assertReaches(new UDPClient(IP, 9091), "M100");
        assertReaches(new Rs232Client("/dev/ttyS2", Baud.Baud115200), "M100");
        assertReaches(new RS485Client("/dev/ttyS1", Baud.Baud115200, 1), "R2000");
        assertReaches(new R2000TCPClient(IP, 9090), "R2000");
        assertReaches(new R2000UDPClient(IP, 9090), "R2000");
        assertReaches(new R2000RSClient("/dev/ttyS1", Baud.Baud115200, 1), "R2000");
        assertTrue(IReader.startS108Server());
        try {
            assertReaches(new S108ClientLocal(), "S108");
        } finally {
            IReader.stopS108Server();
        }
    }

    @Test
    void connectThatNoReaderAnswersFails() {
        assertRefused(new TCPClient(IP, 9099), "no reader answers");
        assertRefused(new Rs232Client("/dev/ttyS1", Baud.Baud9600), "no reader answers");
        assertRefused(new RS485Client("/dev/ttyS1", Baud.Baud115200, 7), "no reader answers");
        assertRefused(new R2000UDPClient(IP, 9091), "no reader answers");
        assertRefused(new R2000RSClient("/dev/ttyS2", Baud.Baud115200, 1), "no reader answers");
        assertRefused(new S108ClientLocal(), "the local S108 proxy is not running");
    }

    @Test
    void callAfterDisconnectFails() {
        TCPClient reader = new TCPClient(IP, 9090);
        assertTrue(reader.connect().isSuccess());
        reader.disconnect();
        APIResponse<String> version = reader.getVersion();
        assertFalse(version.isSuccess());
        assertEquals("client is not connected", version.getErrorMessage());
    }

    @Test
    void selfCheckPrintsTheStringItSent() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            VupClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("1234567", printed.toString().trim());
    }
}
