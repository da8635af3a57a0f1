/*
 * Covers R2000 reads, a waited read, tag removal, EPC change, kill and TX power against the reader
 * stub through a fixture. The first test shows that a select on one EPC sends a USER read to that
 * tag. It then shows that after a select with a null EPC, a TID read lands on the first listed tag
 * only.
 */
package com.jalrator.rfidlib;

import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import org.junit.jupiter.api.Test;


import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

class R2000OperationsTest {

    @Test
    void readFillsUserOfTheSelectedTagThenTidOfTheFirst() throws Exception {
        StringBuilder user = new StringBuilder();
        // Builds 104 bytes counting up from 0, written as 208 hex digits, for EPC_B's USER bank.
        for (int i = 0; i < 104; i++) user.append(String.format("%02X", i));
        try (Fixture f = new Fixture("R2000", new Tag(EPC_A), new Tag(EPC_B, null, user.toString()))) {
            f.inventory(EPC_A, EPC_B);
            // Stopping first means no further inventory rounds run while the reads are in
            // progress.
            f.system.stop();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            // a 104-byte read gives a reply whose length byte is 0x81
            f.system.portWrite(cmd.rfid_set_select(1, 0, f.tag(EPC_B).epc));
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_USR, 0, 104));
            Fixture.await("user", () -> f.tag(EPC_B).user != null);
            assertEquals(user.toString(), f.tag(EPC_B).getTextUsrMsb());

            // After a select with a null EPC, the TID read is expected on EPC_A, the first tag.
            f.system.portWrite(cmd.rfid_set_select(1, 0, null));
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
            Fixture.await("tid", () -> f.tag(EPC_A).tid != null);
            assertEquals(Tag.hex(f.stub.tags.get(0).tid()), f.tag(EPC_A).getTextTidMsb());
            // EPC_B's TID stays null, so the read filled exactly one tag.
            assertNull(f.tag(EPC_B).tid);
        }
    }

    @Test
    void waitedReadIsParsedWithinItsWaitAndTheTagIsRemovedOnce() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            long start = System.nanoTime();
            // The true argument makes portWrite wait for the reply before it returns.
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12), true);
            // the wait (about 200 ms) ends with the reply, and the reply is parsed by then
            assertTrue(System.nanoTime() - start < 200_000_000L);
            assertEquals(Tag.hex(f.stub.tags.get(0).tid()), f.tag(EPC_A).getTextTidMsb());

            TagItem tag = f.tag(EPC_A);
            // The first remove returns true and the second returns false for the same tag; after
            // that, the lookup by EPC finds nothing.
            assertTrue(f.system.getRfidManager().remove(tag));
            assertFalse(f.system.getRfidManager().remove(tag));
            assertNull(f.tag(EPC_A));
        }
    }

    @Test
    void changeEpcInOneWrite() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            f.assertChangeEpc(64);
        }
    }

    @Test
    void changeEpcInBlocks() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            // The same EPC change check as changeEpcInOneWrite, with 4 in place of 64.
            f.assertChangeEpc(4);
        }
    }

    @Test
    void killRemovesTagFromLaterInventories() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            f.assertKill();
        }
    }

    @Test
    void txPowerReachesTheSetsListener() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            f.assertTxPower(20);
        }
    }
}
