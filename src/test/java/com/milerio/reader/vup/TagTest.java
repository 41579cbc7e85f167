/*
 * Exercises tag operations through both connections: listing, reading, writing, locking and
 * killing 6C tags, quick EPC writes on a reader with a single tag, and 6B tags. EPCs are written
 * in the source as hex text and turned into bytes by hex. Listed tags are turned back into hex
 * with Util.bytes2HexString so results can be compared as strings.
 */
package com.milerio.reader.vup;

import com.milerio.reader.IReader;
import com.milerio.reader.IReader.LockMemory;
import com.milerio.reader.IReader.LockType;
import com.milerio.reader.IReader.MemoryBank;
import com.milerio.reader.IReader.Tag;
import com.milerio.reader.IReader.TagType;
import com.milerio.reader.util.Util;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tags of stubs/rfid/world.txt: A has no passwords, B an access password, C a kill password.
 */
class TagTest extends TwoConnections {
    private static final byte[] A = hex("E28011700000020A1B2C3D4E");
    private static final byte[] B = hex("300833B2DDD9014000000001");
    private static final byte[] C = hex("300833B2DDD9014000000002");
    private static final byte[] UID = hex("E004010012345678");
    private static final byte[] NONE = new byte[4];
    private static final byte[] B_ACCESS = hex("11223344");

    /**
     * Parses two characters per byte, so "0A0B" gives {10, 11}. An odd trailing character is
     * dropped, and non-hex text throws NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static List<String> epcs(List<Tag> tags) {
        // Keeps the order in which the reader listed the tags.
        return tags.stream().map(tag -> Util.bytes2HexString(tag.EPC)).collect(Collectors.toList());
    }

    @Test
    void list6CReturnsTheTagsWithTheBankAsked() {
        List<Tag> tags = ok(a.list6C(MemoryBank.TIDMemory, (byte) 0, 4, NONE));
        Tag first = tags.stream().filter(tag -> Util.bytes2HexString(tag.EPC).equals("E28011700000020A1B2C3D4E"))
                .findFirst().get();
        assertEquals("E2801170200050C1", Util.bytes2HexString(first.Data));
        assertEquals(TagType.tag6c, first.Type);
        assertTrue(first.toString().startsWith("Tag{EPC=E28011700000020A1B2C3D4E, Data=E2801170200050C1,"));
        assertTrue(epcs(tags).contains("300833B2DDD9014000000001"));
        // Asking for 0 words leaves Data null.
        Tag withoutData = ok(a.list6C(MemoryBank.EPCMemory, (byte) 0, 0, NONE)).get(0);
        assertNull(withoutData.Data);
        assertTrue(withoutData.toString().contains("Data=null"));
    }

    @Test
    void write6CShowsInReadsOnAnyConnection() {
        // Writing two bytes at word 1 replaces bytes 2 and 3. The 4-word read therefore shows the
        // old 0011, then CAFE, then the old 44556677.
        ok(a.write6C(MemoryBank.UserMemory, (byte) 1, A, new byte[]{(byte) 0xCA, (byte) 0xFE}, NONE));
        Tag read = ok(b.read6C(MemoryBank.UserMemory, (byte) 0, 4, A, NONE));
        assertEquals("0011CAFE44556677", Util.bytes2HexString(read.Data));
        // Reading 2 words from word 3 needs word 4, which fails. Together with the 4-word read
        // above, this shows that A's user bank is exactly 4 words.
        fails(b.read6C(MemoryBank.UserMemory, (byte) 3, 2, A, NONE), "range past the end of the memory bank");
        fails(b.read6C(MemoryBank.UserMemory, (byte) 0, 1, hex("0102"), NONE), "no such tag in the field");
    }

    @Test
    void lockedAreaRefusesWritesUntilOpenedWithThePassword() {
        byte[] data = {0x12, 0x34};
        // Tag B refuses both writing and locking without its access password, even while its user
        // bank is still unlocked.
        fails(a.write6C(MemoryBank.UserMemory, (byte) 0, B, data, NONE), "wrong password");
        fails(a.lock6C(LockMemory.UserMemoryLock, LockType.LockLockType, B, NONE), "wrong password");
        ok(a.lock6C(LockMemory.UserMemoryLock, LockType.LockLockType, B, B_ACCESS));
        // Once the bank is locked, a write is refused even with the right password, until the bank
        // is opened again.
        fails(b.write6C(MemoryBank.UserMemory, (byte) 0, B, data, B_ACCESS), "memory area is locked");
        ok(b.lock6C(LockMemory.UserMemoryLock, LockType.OpenLockType, B, B_ACCESS));
        ok(b.write6C(MemoryBank.UserMemory, (byte) 0, B, data, B_ACCESS));
        // Reading user memory needs no password. The two bytes written replace word 0, and A3A4 is
        // the old word 1.
        assertEquals("1234A3A4", Util.bytes2HexString(ok(a.read6C(MemoryBank.UserMemory, (byte) 0, 2, B, NONE)).Data));
        // the Password bank of a tag with an access password reads only with it
        fails(a.read6C(MemoryBank.PasswordMemory, (byte) 2, 2, B, NONE), "wrong password");
        assertArrayEquals(B_ACCESS, ok(a.read6C(MemoryBank.PasswordMemory, (byte) 2, 2, B, B_ACCESS)).Data);
    }

    @Test
    void permanentlyLockedAreaCannotBeOpened() {
        // A permanent lock on A's TID bank refuses both reopening and writing.
        ok(a.lock6C(LockMemory.TIDMemoryLock, LockType.ForeverLockLockType, A, NONE));
        fails(a.lock6C(LockMemory.TIDMemoryLock, LockType.OpenLockType, A, NONE), "memory area is locked or open for good");
        fails(a.write6C(MemoryBank.TIDMemory, (byte) 0, A, new byte[]{1, 2}, NONE), "memory area is locked");
    }

    @Test
    void kill6CTakesTheTagOutWithItsKillPasswordOnly() {
        // The wrong kill password differs from the right one only in its last byte. Tag A has no
        // kill password and cannot be killed.
        fails(a.kill6C(C, hex("0A0B0C0E")), "wrong password");
        fails(a.kill6C(A, NONE), "wrong password");
        ok(a.kill6C(C, hex("0A0B0C0D")));
        // A killed tag no longer appears in inventories or answers reads on either connection.
        assertFalse(epcs(ok(b.list6C(MemoryBank.EPCMemory, (byte) 0, 0, NONE))).contains("300833B2DDD9014000000002"));
        fails(b.read6C(MemoryBank.UserMemory, (byte) 0, 1, C, NONE), "no such tag in the field");
    }

    @Test
    void quickWriteEpcWritesTheOneTagInTheField() {
        // A null current EPC targets whatever tag is in the field, which is refused when the field
        // holds several tags. The reader on port 9091 has exactly one.
        fails(a.quickWriteEpc(null, hex("0123"), NONE), "more than one tag in the field");
        IReader single = new TCPClient(IP, 9091);
        ok(single.connect());
        ok(single.quickWriteEpc(null, hex("AAAA0001"), NONE));
        // The second write names the EPC given by the first, and the inventory then lists only the
        // newest one.
        ok(single.quickWriteEpc(hex("AAAA0001"), hex("AAAA0002"), NONE));
        assertEquals("[AAAA0002]", epcs(ok(single.list6C(MemoryBank.EPCMemory, (byte) 0, 0, NONE))).toString());
        single.disconnect();
    }

    @Test
    void tags6B() {
        List<Tag> tags = ok(a.list6B());
        assertEquals("[E004010012345678, E0040100AABBCCDD]", epcs(tags).toString());
        assertEquals(TagType.tag6b, tags.get(0).Type);
        // For 6B, the address and length count bytes: 4 bytes from byte 2.
        assertEquals("22334455", Util.bytes2HexString(ok(b.read6B(UID, (byte) 2, 4)).Data));
        ok(a.write6B(UID, (byte) 4, new byte[]{(byte) 0xAB, (byte) 0xCD}));
        assertEquals("ABCD", Util.bytes2HexString(ok(b.read6B(UID, (byte) 4, 2)).Data));
        // Locking byte 5 refuses the write at 4, which covers bytes 4 and 5. The write at 6 still
        // succeeds.
        ok(a.lock6B(UID, (byte) 5));
        fails(b.write6B(UID, (byte) 4, new byte[]{1, 2}), "memory area is locked");
        ok(b.write6B(UID, (byte) 6, new byte[]{1, 2}));
        fails(a.read6B(hex("E004010000000000"), (byte) 0, 1), "no such tag in the field");
    }
}
