/*
 * Exercises the M100 and PR9200 readers against the reader stub: inventory, TID and USER reads, a
 * write, EPC change, kill and TX power. The last test needs no connection: it builds lock, power
 * and GPIO frames straight from the command classes and compares their payloads byte for byte. The
 * live tests all follow the same order of inventory, quiet, then the command under test.
 */
package com.jalrator.rfidlib;

import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.m100.RfidM100Cmd;
import com.jalrator.rfidlib.rfid.m100.RfidM100Reader;
import com.jalrator.rfidlib.rfid.pr9200.RfidPR9200Cmd;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

class M100PR9200Test {

    /** A USER bank of 114 bytes: its read reply carries a payload length of 0x0081. */
    private static final String LONG_USER = "00112233445566778899AABBCCDDEEFF".repeat(8).substring(0, 228);

    @Test
    void inventoryListsTheTags() throws Exception {
        for (String reader : List.of("M100", "PR9200")) {
            try (Fixture f = new Fixture(reader)) {
                f.inventory(EPC_A, EPC_B);
                assertEquals(List.of(EPC_A, EPC_B), f.epcs(), reader);
            }
        }
    }

    @Test
    void m100ReadsTidAndALongUserBank() throws Exception {
        try (Fixture f = new Fixture("M100", new Tag(EPC_A), new Tag(EPC_B, null, LONG_USER))) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            f.assertTid(EPC_A, 0, cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
            // Selects EPC_B so the 114-byte USER read that follows lands on that tag, whose bank
            // was given LONG_USER.
            f.system.portWrite(cmd.rfid_set_select(1, 0, f.tag(EPC_B).epc));
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_USR, 0, 114));
            // The USER bytes arrive as a reply parsed on another thread, so the test polls until
            // the field is set.
            Fixture.await("user", () -> f.tag(EPC_B).user != null);
            assertEquals(LONG_USER, f.tag(EPC_B).getTextUsrMsb());
        }
    }

    @Test
    void pr9200ReadsInWords() throws Exception {
        try (Fixture f = new Fixture("PR9200", new Tag(EPC_A), new Tag(EPC_B))) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            // Passes 6 where the other readers pass 12, because this reader counts the read length
            // in 16-bit words, and 6 words cover the same 12 bytes.
            f.assertTid(EPC_A, 0, cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 6));
        }
    }

    @Test
    void pr9200WritesTheWordsItIsGiven() throws Exception {
        try (Fixture f = new Fixture("PR9200")) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            // Captures the stub's first tag's USER bank before the write, so the change and the
            // untouched tail can both be checked.
            byte[] before = f.stub.tags.get(0).user();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            f.system.portWrite(cmd.rfid_write(0, BaseCmd.RFID_BANK_USR, 0, new byte[]{1, 2, 3, 4}));
            // The write is done once the first byte differs from its old value, because the new
            // data starts with 1.
            Fixture.await("written", () -> f.stub.tags.get(0).user()[0] != before[0]);
            // Every byte from index 4 on must be unchanged, so the 4-byte array is written as 2
            // words and nothing past them.
            assertEquals(Tag.hex(Arrays.copyOfRange(before, 4, before.length)),
                    Tag.hex(Arrays.copyOfRange(f.stub.tags.get(0).user(), 4, before.length)));
        }
    }

    @Test
    void m100ChangeEpc() throws Exception {
        try (Fixture f = new Fixture("M100")) {
            f.assertChangeEpc(64);
        }
    }

    @Test
    void m100Kill() throws Exception {
        try (Fixture f = new Fixture("M100")) {
            f.assertKill();
        }
    }

    @Test
    void m100TxPower() throws Exception {
        try (Fixture f = new Fixture("M100")) {
            f.assertTxPower(20);
        }
    }

    /** The payload of a BB frame: between the two length bytes and the checksum. */
    private static String payload(byte[] frame) {
        // Drops the first 5 bytes and the last 2. For cmd_set_tx_power(2000) this leaves "07D0",
        // which is 2000 as a big-endian 16-bit value.
        return Tag.hex(java.util.Arrays.copyOfRange(frame, 5, frame.length - 2));
    }

    @Test
    void lockAndPowerFramesCarryTheirFieldWidths() {
        // The mask 0x01020304 must fill 4 bytes and the action 0x0A0B0C must fill 3 bytes, in both
        // command classes.
        assertEquals("010203040A0B0C", payload(RfidM100Cmd.cmd_lock(0x01020304, 0x0A0B0C)));
        assertEquals("010203040A0B0C", payload(RfidPR9200Cmd.cmd_lock(0x01020304, 0x0A0B0C)));
        assertEquals("07D0", payload(RfidPR9200Cmd.cmd_set_tx_power((short) 2000)));
        // A reader built from null and 1 is used only for its command object; nothing is
        // connected.
        BaseCmd m100 = new RfidM100Reader(null, 1).getCmd();
        // The middle argument 1 does not appear in the payload, which matches the cmd_lock frame.
        assertEquals("010203040A0B0C", payload(m100.rfid_lock(0x01020304, 1, 0x0A0B0C)));
        // mode 1 sets the level of port 2 high
        assertEquals("01020100", payload(m100.rfid_set_gpio(2, 1)));
    }
}
