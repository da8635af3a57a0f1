/*
 * Runs the SLR1200 and SLR5300 readers through inventory and a selected TID read against the
 * reader stub. Each reader gets a fresh fixture.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.base.BaseCmd;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

class SlrTest {

    private static final List<String> READERS = List.of("SLR1200", "SLR5300");

    @Test
    void inventoryListsTheTags() throws Exception {
        for (String reader : READERS) {
            try (Fixture f = new Fixture(reader)) {
                f.inventory(EPC_A, EPC_B);
                assertEquals(List.of(EPC_A, EPC_B), f.epcs(), reader);
            }
        }
    }

    @Test
    void readsTidOfTheSelectedTag() throws Exception {
        for (String reader : READERS) {
            try (Fixture f = new Fixture(reader)) {
                f.inventory(EPC_A, EPC_B);
                f.quiet();
                BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
                // The select on EPC_B goes out before the read, so EPC_A's TID must stay null
                // afterwards.
                f.assertTid(EPC_B, 1, cmd.rfid_set_select(1, 0, f.tag(EPC_B).epc), cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
                assertNull(f.tag(EPC_A).tid, reader);
                cmd.rfid_set_select(1, 0, null);
            }
        }
    }
}
