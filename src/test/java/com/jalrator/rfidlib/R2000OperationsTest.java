package com.jalrator.rfidlib;

import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

class R2000OperationsTest {

    @Test
    void readFillsUserOfTheSelectedTagThenTidOfTheFirst() throws Exception {
        StringBuilder user = new StringBuilder();
        for (int i = 0; i < 104; i++) user.append(String.format("%02X", i));
        try (Fixture f = new Fixture("R2000", new Tag(EPC_A), new Tag(EPC_B, null, user.toString()))) {
            f.inventory(EPC_A, EPC_B);
            f.system.stop();
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            // a 104-byte read gives a reply whose length byte is 0x81
            f.system.portWrite(cmd.rfid_set_select(1, 0, f.tag(EPC_B).epc));
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_USR, 0, 104));
            Fixture.await("user", () -> f.tag(EPC_B).user != null);
            assertEquals(user.toString(), f.tag(EPC_B).getTextUsrMsb());

            f.system.portWrite(cmd.rfid_set_select(1, 0, null));
            f.system.portWrite(cmd.rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
            Fixture.await("tid", () -> f.tag(EPC_A).tid != null);
            assertEquals(Tag.hex(f.stub.tags.get(0).tid()), f.tag(EPC_A).getTextTidMsb());
            assertNull(f.tag(EPC_B).tid);
        }
    }

    private static void changeEpc(int blockSize) throws Exception {
        byte[] newEpc = "ABCDEFGHIJKL".getBytes(StandardCharsets.UTF_8);
        try (Fixture f = new Fixture("R2000")) {
            f.inventory(EPC_A, EPC_B);
            f.quiet();
            assertTrue(f.system.tagChangeEPC(f.tag(EPC_A), "ABCDEFGHIJKL", 1, blockSize));
            f.system.getRfidManager().clear();
            f.restart();
            Fixture.await("new EPC", () -> f.tags().stream().anyMatch(t -> Arrays.equals(t.epc, newEpc)));
            Fixture.await("other tag", () -> f.tag(EPC_B) != null && f.tag(EPC_B).count > 3);
            assertEquals(2, f.tags().size());
            assertNull(f.tag(EPC_A));
        }
    }

    @Test
    void changeEpcInOneWrite() throws Exception {
        changeEpc(64);
    }

    @Test
    void changeEpcInBlocks() throws Exception {
        changeEpc(4);
    }

    @Test
    void killRemovesTagFromLaterInventories() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            f.inventory(EPC_A, EPC_B);
            TagItem killed = f.tag(EPC_A);
            f.quiet();
            assertTrue(f.system.tagKillTag(killed));
            int count = killed.count;
            f.restart();
            int other = f.tag(EPC_B).count;
            Fixture.await("other tag", () -> f.tag(EPC_B).count > other + 4);
            assertEquals(count, f.tag(EPC_A).count);
        }
    }

    @Test
    void txPowerReachesTheSetsListener() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            AtomicReference<ByteObject> seen = new AtomicReference<>();
            BaseSet set = f.system.getRfidManager().getReader().getSet();
            set.varEvent = (sender, isRead, property, value) -> seen.set(property);
            BaseCmd cmd = f.system.getRfidManager().getReader().getCmd();
            f.system.portWrite(cmd.rfid_set_tx_power(20));
            f.system.portWrite(cmd.rfid_get_tx_power());
            Fixture.await("TX_POWER", () -> seen.get() != null);
            assertEquals(BaseSet.PROF_GET_TX_POWER, seen.get().getName());
            assertEquals(20, seen.get().getInt());
        }
    }
}
