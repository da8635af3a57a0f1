/*
 * Checks R2000 inventory over TCP across its life cycle: counts rise while running, stay fixed
 * while paused, rise again after resume, and freeze after stop without any tag being dropped.
 * total sums the per-tag read counts and serves as the measure of polling.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.rfid.TagItem;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RfidSystemInventoryTest {

    private static int total(Fixture f) {
        return f.tags().stream().mapToInt(t -> t.count).sum();
    }

    @Test
    void r2000InventoryOverTcp() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            Fixture.await("battery", () -> f.system.getRfidManager().getReader().battery == f.stub.battery);

            f.inventory(Fixture.EPC_A, Fixture.EPC_B);
            assertEquals(List.of(Fixture.EPC_A, Fixture.EPC_B), f.epcs());
            int seen = total(f);
            Fixture.await("counts rise", () -> total(f) > seen + 4);
            assertEquals(2, f.tags().size());

            f.system.pause();
            // The first sleep lets replies already in flight settle before the baseline is taken.
            // The second sleep gives any polling time to show up.
            Thread.sleep(400);
            int paused = total(f);
            Thread.sleep(600);
            assertEquals(paused, total(f), "no polling while paused");
            f.system.resume();
            Fixture.await("counts rise after resume", () -> total(f) > paused + 2);

            f.system.stop();
            Thread.sleep(400);
            int stopped = total(f);
            Thread.sleep(600);
            assertEquals(stopped, total(f), "nothing added after stop");
            assertEquals(2, f.tags().size());
            for (TagItem t : f.tags()) assertTrue(t.count > 1);
        }
    }
}
