/*
 * Checks ByteStream put and putMsb from an offset into a stream sized to the slice. It also checks
 * that a list-backed stream without enough bytes returns 0 or null instead of reading past its
 * end.
 */
package com.jalrator.rfidlib.bytes;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ByteStreamTest {

    @Test
    void sliceFromAnOffsetFitsAStreamOfItsLength() {
        byte[] src = {1, 2, 3, 4, 5};
        ByteStream bs = new ByteStream(3);
        assertTrue(bs.put(src, 2, 3));
        assertArrayEquals(new byte[]{3, 4, 5}, bs.getData());
        bs = new ByteStream(3);
        assertTrue(bs.putMsb(src, 2, 3));
        // putMsb reverses the order, so bytes 3, 4, 5 are stored as 5, 4, 3.
        assertArrayEquals(new byte[]{5, 4, 3}, bs.getData());
    }

    @Test
    void listStreamShortOfBytesReturnsNothing() {
        ByteStream bs = new ByteStream(new ArrayList<>(List.of((byte) 7)));
        assertEquals(0, bs.getUint16());
        assertNull(bs.getArray(2));
        // The single byte 7 is still readable after the two short reads, so they consumed nothing.
        assertEquals(7, bs.getUint8());
    }
}
