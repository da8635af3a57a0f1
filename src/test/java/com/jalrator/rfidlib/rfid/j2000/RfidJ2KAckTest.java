package com.jalrator.rfidlib.rfid.j2000;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RfidJ2KAckTest {

    /** 6B inventory, 6B write and SPI data replies that carry a status and no parameters. */
    @Test
    void statusOnlyRepliesReachTheListener() {
        RfidJ2KReader reader = new RfidJ2KReader(null, 1);
        List<Integer> seen = new ArrayList<>();
        reader.setEvent((r, type, cmd, param, obj) -> seen.add(type));
        for (int cmd : new int[]{0x50, 0x53, 0x87}) {
            // Data {0} is a lone status byte 00 with no parameters after it.
            byte[] frame = RfidJ2KCmd.make_cmd((byte) 0, (byte) cmd, new byte[]{0}, 0, 1);
            ((RfidJ2KAck) reader.getAck()).checkParser(frame, 0, frame.length);
        }
        // Each of the three commands must raise exactly one event.
        assertEquals(3, seen.size());
    }
}
