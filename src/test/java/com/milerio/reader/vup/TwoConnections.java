/*
 * Base class for tests that need two open connections to the same reader endpoint, one TCP and one
 * UDP. Both are opened before each test and closed after it. ok asserts success and returns the
 * result, and fails asserts failure with an exact error message.
 */
package com.milerio.reader.vup;

import com.milerio.reader.APIResponse;
import com.milerio.reader.IReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two connections to reader RD01 of stubs/rfid/world.txt: what one changes, the other sees.
 */
abstract class TwoConnections {
    static final String IP = "127.0.0.1";
    final IReader a = new TCPClient(IP, 9090);
    final IReader b = new UDPClient(IP, 9090);

    static <T> T ok(APIResponse<T> response) {
        // The message is passed as a supplier, so it is only fetched when the assertion fails.
        assertTrue(response.isSuccess(), response::getErrorMessage);
        return response.result();
    }

    static void fails(APIResponse<?> response, String message) {
        assertFalse(response.isSuccess());
        assertEquals(message, response.getErrorMessage());
    }

    @BeforeEach
    void connect() {
        ok(a.connect());
        ok(b.connect());
    }

    @AfterEach
    void disconnect() {
        a.disconnect();
        b.disconnect();
    }
}
