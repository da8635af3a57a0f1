/*
 * Checks ByteFile round trips. A writer built with (null, 0, true) collects bytes, and a reader
 * built on getWriteBuffer or on an InputStream reads them back through readWrite calls made in the
 * same order. The argument type picks which kind of value is read or written. The cases are the
 * sequence from ByteFile.test, a TagItem with a null TID and an empty USER bank, a stream that
 * gives one byte per read, and IO errors reaching the caller as UncheckedIOException.
 */
package com.jalrator.rfidlib.bytes;

import com.jalrator.rfidlib.rfid.TagItem;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import static org.junit.jupiter.api.Assertions.*;

class ByteFileTest {

    @Test
    void testSequenceReadsBackEqual() {
        ByteFile writer = new ByteFile(null, 0, true);
        // ByteFile.test writes a fixed sequence, and the reads below must follow the same order to
        // line up.
        ByteFile.test(writer);
        ByteFile reader = new ByteFile(writer.getWriteBuffer());
        assertTrue(reader.readWrite(false));
        // The argument only selects the overload; the value returned is the one read from the
        // buffer.
        assertEquals((byte) 2, reader.readWrite((byte) 0));
        assertEquals((char) 3, reader.readWrite((char) 0));
        assertEquals((short) 4, reader.readWrite((short) 0));
        assertEquals(5, reader.readWrite(0));
        assertEquals(6L, reader.readWrite(0L));
        assertEquals(7f, reader.readWrite(0f));
        assertEquals(8d, reader.readWrite(0d));
        assertEquals("Mira", reader.readWrite(""));
    }

    @Test
    void tagItemWithNullTidAndEmptyUserReadsBackEqual() {
        TagItem tag = new TagItem(-40, (short) 0x3000, new byte[]{1, 2, 3, 4}, 0x1234);
        tag.user = new byte[0];
        ByteFile writer = new ByteFile(null, 0, true);
        writer.readWrite(tag);

        // back starts with a null EPC and zeros, so every field checked afterwards must come from
        // the buffer.
        TagItem back = new TagItem(0, (short) 0, null, 0);
        new ByteFile(writer.getWriteBuffer()).readWrite(back);
        assertArrayEquals(tag.epc, back.epc);
        assertEquals(tag.pc, back.pc);
        assertEquals(tag.rssi, back.rssi);
        // A null TID and an empty USER bank come back as different things: null stays null and
        // empty stays empty.
        assertNull(back.tid);
        assertArrayEquals(new byte[0], back.user);
        assertTrue(back.equal(tag));
    }

    @Test
    void userStreamDeliveringOneByteAtATimeReadsBackEqual() {
        ByteFile writer = new ByteFile(null, 0, true);
        writer.readWrite("Mira");
        writer.readWrite(9);
        InputStream oneByOne = new ByteArrayInputStream(writer.getWriteBuffer()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Caps each bulk read at one byte, so the reader has to keep reading until a value
                // is complete.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        ByteFile reader = new ByteFile(oneByOne, null, false);
        assertEquals("Mira", reader.readWrite(""));
        assertEquals(9, reader.readWrite(0));
    }

    @Test
    void streamErrorsReachTheCaller() {
        InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("gone");
            }
        };
        // Both a read failure and a write failure must arrive as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> new ByteFile(in, null, false).readWrite(5));
        assertThrows(UncheckedIOException.class, () -> new ByteFile(null, out, true).readWrite(5));
    }
}
