/*
 * Builds G2000 and J2000 command frames and checks byte ranges in them against expected hex. It
 * then feeds hand-made R2000 reply bodies to an eight-channel R2000 parser and checks which
 * antenna it reports and which reply class it picks.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KCmd;
import com.jalrator.rfidlib.rfid.g2000.RfidG2KReader;
import com.jalrator.rfidlib.rfid.j2000.RfidJ2KCmd;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KAck;
import com.jalrator.rfidlib.rfid.r2000.RfidR2KReader;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Frames the G2000, J2000 and R2000 command builders make, and replies their parsers read.
 */
class ProtocolFramesTest {

    private static String hex(byte[] frame, int from, int to) {
        return Tag.hex(Arrays.copyOfRange(frame, from, to));
    }

    @Test
    void g2000SetterFramesCarryTheirCodeAndValue() {
        // 5A cmd(4) len(2) data crc(2)
        byte[] session = RfidG2KCmd.cmd_set_session(1, 0, 4);
        // Bytes 1 to 4 hold the four-byte command code, so the session setter's code is 00010209.
        assertEquals("00010209", hex(session, 1, 5));
        byte[] uart = RfidG2KCmd.cmd_set_uart((byte) 3);
        // From index 5 up to the CRC come len(2) and data: length 0001, then the single value byte
        // 03.
        assertEquals("000103", hex(uart, 5, uart.length - 2));
        assertEquals(0x1001, new RfidG2KReader(null, 1).getAck().convertLocalToCommon(0x1000));
    }

    @Test
    void j2000InventoryFramesHoldAllTheirFields() {
        // Len Adr Cmd Data CRC(2): the read fields and the match data end the data
        byte[] mix = RfidJ2KCmd.cmd_inventory_mix(4, 1, 2, 0x0102, 6, 0x0A0B0C0D, 0, 0, 0);
        assertEquals("020102060A0B0C0D", hex(mix, mix.length - 10, mix.length - 2));
        byte[] match = new byte[]{0x11, 0x22, 0x33};
        byte[] byEpc = RfidJ2KCmd.cmd_inventory_by_epc(1, 24, 32, match);
        assertEquals(3 + 5 + 3 + 2, byEpc.length);
        // The data is 01, then 24 as 0018, then 32 as 0020, then the match bytes in reverse order.
        // The length above counts Len Adr Cmd, these five bytes, the three match bytes and the
        // CRC.
        assertEquals("0100180020332211", hex(byEpc, 3, byEpc.length - 2));
    }

    @Test
    void r2000EightChannelAntennasAndAntennaDetect() {
        BaseAck ack = new RfidR2KReader(null, 8).getAck();
        byte[] tag = new byte[16];
        tag[0] = 1;
        tag[1] = 0x30;
        tag[15] = (byte) 0xD0; // RSSI 0x50 with the high bit: antennas 5 to 8
        // The same record reads as antenna 5 for both 0x89 and 0x8A while the RSSI high bit is
        // set, and as antenna 1 once it is cleared below.
        assertEquals(5, ((TagItem) ack.parser(0x89, 0, tag)).ant);
        assertEquals(5, ((TagItem) ack.parser(0x8A, 0, tag)).ant);
        tag[15] = 0x50;
        assertEquals(1, ((TagItem) ack.parser(0x89, 0, tag)).ant);

        byte[] twoBytes = {0x01, 0x22};
        assertInstanceOf(RfidR2KAck.AckDetectAnt.class, ack.parser(0x8A, 0, twoBytes));
        assertFalse(ack.parser(0x7B, 0, twoBytes) instanceof RfidR2KAck.AckDetectAnt);
    }
}
