/*
 * Checks the data part of SLR1200 and SLR5300 frames: the block write and read layouts, the
 * antenna setter and the special tag command. For the SLR5300 it also checks the skip-frequency
 * and GPIO setters and the parser class chosen for reply 0x2D.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Cmd;
import com.jalrator.rfidlib.rfid.slr1200.RfidSLR1200Reader;
import com.jalrator.rfidlib.rfid.slr5300.RfidSLR5300Ack;
import com.jalrator.rfidlib.rfid.slr5300.RfidSLR5300Cmd;
import com.jalrator.rfidlib.rfid.slr5300.RfidSLR5300Reader;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Frames the SLR1200 and SLR5300 builders make: FF len cmd data crc(2).
 */
class SlrFramesTest {

    /**
     * Drops FF, len and cmd at the front and the two CRC bytes at the end.
     */
    private static String data(byte[] frame) {
        return Tag.hex(Arrays.copyOfRange(frame, 3, frame.length - 2));
    }

    private static final byte[] DATA = {0x11, 0x22, 0x33, 0x44};

    @Test
    void slr1200FramesCarryTheirFields() {
        // The data ends with bank 03, then address 0x0102 as four bytes 00000102, then count 02,
        // then the four data bytes in reverse order.
        assertTrue(data(RfidSLR1200Cmd.cmd_block_write(0, (byte) 3, 0x0102, (byte) 2, DATA)).endsWith("03000001020244332211"));
        assertTrue(data(RfidSLR1200Cmd.cmd_block_read(0, (byte) 3, 0x0102, (byte) 2, null)).endsWith("030000010202"));
        BaseCmd cmd = new RfidSLR1200Reader(null, 1).getCmd();
        assertEquals("0003", data(cmd.rfid_set_antenna(3)));
        // with a select the password and select follow the sub-command, as in a block write
        cmd.rfid_set_select(1, 0, new byte[]{0x55, 0x66});
        // The select set through one reader's cmd changes what the static builder emits, so the
        // finally clears it again; otherwise later frames would still carry it.
        try {
            String spec = data(RfidSLR1200Cmd.cmd_spec_tag_cmd((byte) 0, (short) 0x1234, (byte) 0, (short) 0));
            // Hex characters 8 to 19 are data bytes 4 to 9: the sub-command 1234, then the
            // four-byte access password.
            assertEquals("1234" + String.format("%08X", BaseCmd.mAccessPassword), spec.substring(8, 20));
        } finally {
            cmd.rfid_set_select(1, 0, null);
        }
    }

    @Test
    void slr5300FramesCarryTheirFields() {
        assertTrue(data(RfidSLR5300Cmd.cmd_block_write(0, (byte) 3, 0x0102, (byte) 2, DATA)).endsWith("03000001020244332211"));
        assertTrue(data(RfidSLR5300Cmd.cmd_block_read(0, (byte) 3, 0x0102, (byte) 2, null)).endsWith("030000010202"));
        assertEquals("00960000" + "1234" + "05" + "0006", data(RfidSLR5300Cmd.cmd_spec_tag_cmd((byte) 0, (short) 0x1234, (byte) 5, (short) 6)));
        assertEquals("0003", data(new RfidSLR5300Reader(null, 1).getCmd().rfid_set_antenna(3)));
        // 903200 is 0x000DC820, written as four bytes, high byte first.
        assertEquals("000DC820", data(RfidSLR5300Cmd.cmd_set_skip(new int[]{903200})));
        assertEquals("0201", data(RfidSLR5300Cmd.cmd_set_gpio((byte) 2, (byte) 1)));
        assertInstanceOf(RfidSLR5300Ack.AckSubCmd.class, new RfidSLR5300Reader(null, 1).getAck().parser(0x2D, 0, new byte[]{0, 1, 2}));
    }
}
