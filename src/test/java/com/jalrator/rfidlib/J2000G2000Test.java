/*
 * Runs the J2000 and G2000 readers against the reader stub through a fixture. The tests check that
 * inventory lists each tag once while its count keeps growing, and that a TID read fills only the
 * tag the select names. Each fixture is closed by try-with-resources, so every reader in the loop
 * starts on a fresh one.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.base.BaseCmd;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

class J2000G2000Test {

    @Test
    void inventoryListsEachTagOnceAndCountsRepeats() throws Exception {
        for (String reader : List.of("J2000", "G2000")) {
            try (Fixture f = new Fixture(reader)) {
                f.inventory(EPC_A, EPC_B);
                // Repeated reports must raise each tag's count above 3 instead of adding entries,
                // and the next assertion confirms this by expecting exactly the two EPCs in order.
                Fixture.await("repeated reports", () -> f.tags().stream().allMatch(t -> t.count > 3));
                assertEquals(List.of(EPC_A, EPC_B), f.epcs(), reader);
            }
        }
    }

    @Test
    void j2000ReadsTidOfTheSelectedTag() throws Exception {
        try (Fixture f = new Fixture("J2000")) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            // The select on EPC_B's EPC goes out before the read, so the TID is expected on EPC_B
            // and EPC_A's TID must stay null.
            f.assertTid(EPC_B, 1, cmd.rfid_set_select(1, 0, f.tag(EPC_B).epc), cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
            assertNull(f.tag(EPC_A).tid);
        }
    }

    @Test
    void g2000ReadsTid() throws Exception {
        try (Fixture f = new Fixture("G2000")) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            f.assertTid(EPC_A, 0, cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
        }
    }
}
