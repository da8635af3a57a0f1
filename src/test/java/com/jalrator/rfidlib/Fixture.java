package com.jalrator.rfidlib;

import com.jalrator.readerstub.ReaderStub;
import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.IPortEvent;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Test helper: a reader stand-in and an RfidSystem joined to it the way a caller joins them.
 */
public class Fixture implements AutoCloseable {
    public static final String EPC_A = "E20000112233445566778899";
    public static final String EPC_B = "E28011700000020A1B2C3D4E";

    public final ReaderStub stub;
    /**
     * Each fixture gets its own temporary cache folder, so exported files from different tests
     * never mix.
     */
    public final Context context = context();
    public RfidSystem system;
    public final CountDownLatch connected = new CountDownLatch(1);
    public final IRfidEvent rfidEvent = (reader, type, cmd, param, obj) -> { };
    public final IPortEvent portEvent = (type, even, index, extra, info) -> {
        if (even == EPortEven.PORT_EVENT_CONNECTED) connected.countDown();
    };

    /** A stand-in with two tags, served over TCP, and an RfidSystem built from config strings. */
    public Fixture(String reader) throws Exception {
        this(reader, new Tag(EPC_A), new Tag(EPC_B));
    }

    public Fixture(String reader, Tag... tags) throws Exception {
        stub = new ReaderStub(reader, new ArrayList<>(List.of(tags)));
        // Port 0 lets the system choose a free port. The port actually bound goes into the config.
        connect(reader, "TCP#ip='127.0.0.1',port=" + stub.listenTcp(0));
    }

    /** A given stand-in with no transport yet: the caller joins a system to it. */
    public Fixture(ReaderStub stub) {
        this.stub = stub;
    }

    /** An RfidSystem built from config strings, connected to the given port. */
    public void connect(String reader, String portConfig) throws InterruptedException {
        system = new RfidSystem(context, "Reader#type='" + reader + "',ch=1", portConfig, rfidEvent, portEvent);
        // Fails the test when the port has not reported CONNECTED within 5 seconds.
        assertTrue(connected.await(5, TimeUnit.SECONDS), "connected");
    }

    public static ReaderStub stub(String reader) {
        return new ReaderStub(reader, new ArrayList<>(List.of(new Tag(EPC_A), new Tag(EPC_B))));
    }

    /** A Context whose cache folder is a new temporary folder. */
    public static Context context() {
        try {
            return context(Files.createTempDirectory("rfid").toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context(File dir) {
        return new Context() {
            @Override
            public File getExternalCacheDir() {
                return dir;
            }
        };
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, then fails with the given description.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public List<TagItem> tags() {
        // Copies under the manager's monitor. Callers then work on the copy, not on the live list.
        synchronized (system.getRfidManager()) {
            return new ArrayList<>(system.getRfidManager().getList());
        }
    }

    /** The listed EPCs in wire order, sorted. */
    public List<String> epcs() {
        // getTextEpcMsb gives wire order, unlike getTextEpc, so these match the EPC_A and EPC_B
        // constants.
        return tags().stream().map(TagItem::getTextEpcMsb).sorted().collect(Collectors.toList());
    }

    public TagItem tag(String epc) {
        // null when no listed tag has that EPC.
        return tags().stream().filter(t -> t.getTextEpcMsb().equals(epc)).findFirst().orElse(null);
    }

    /** Starts inventory and waits until every given EPC is listed. */
    public void inventory(String... epcs) throws InterruptedException {
        system.start();
        await("inventory", () -> epcs().containsAll(List.of(epcs)));
    }

    /**
     * Stops inventory and lets the last replies arrive, so that the next waited command's wait
     * ends with its own reply rather than a late tag report.
     */
    public void quiet() throws InterruptedException {
        system.stop();
        Thread.sleep(300);
    }

    /** Restarts inventory after tagChangeEPC or tagKillTag, which leave it paused. */
    public void restart() {
        system.start();
        system.resume();
    }

    /**
     * tagChangeEPC of the first tag to the text ABCDEFGHIJKL in blocks of blockSize bytes; the
     * inventory after it reports the new 12-byte EPC and no longer the old one.
     */
    public void assertChangeEpc(int blockSize) throws Exception {
        byte[] newEpc = "ABCDEFGHIJKL".getBytes(StandardCharsets.UTF_8);
        inventory(EPC_A, EPC_B);
        quiet();
        assertTrue(system.tagChangeEPC(tag(EPC_A), "ABCDEFGHIJKL", 1, blockSize));
        // Clearing the list ensures the old EPC can be absent only if no new report lists it
        // again.
        system.getRfidManager().clear();
        restart();
        await("new EPC", () -> tags().stream().anyMatch(t -> Arrays.equals(t.epc, newEpc)));
        // Several reports of the other tag show that full inventory rounds ran before the old EPC
        // is checked.
        await("other tag", () -> tag(EPC_B) != null && tag(EPC_B).count > 3);
        assertEquals(2, tags().size());
        assertNull(tag(EPC_A));
    }

    /** tagKillTag of the first tag: later inventories report the other tag only. */
    public void assertKill() throws Exception {
        inventory(EPC_A, EPC_B);
        TagItem killed = tag(EPC_A);
        quiet();
        assertTrue(system.tagKillTag(killed));
        // Taken after quiet(), so an unchanged count later shows the killed tag was never reported
        // again.
        int count = killed.count;
        restart();
        int other = tag(EPC_B).count;
        // Five more reports of the other tag mean enough rounds ran for the killed tag to have
        // shown up.
        await("other tag", () -> tag(EPC_B).count > other + 4);
        assertEquals(count, tag(EPC_A).count);
    }

    /**
     * Sends the commands (a read of the TID bank last) and waits until the tag listed under epc
     * holds the TID of the stand-in's tag at index.
     */
    public void assertTid(String epc, int index, byte[]... commands) throws Exception {
        for (byte[] c : commands) system.portWrite(c);
        await("tid", () -> tag(epc).tid != null);
        assertEquals(Tag.hex(stub.tags.get(index).tid()), tag(epc).getTextTidMsb());
    }

    /** Setting then getting the power reports TX_POWER to the set's listener. */
    public void assertTxPower(int power) throws Exception {
        AtomicReference<ByteObject> seen = new AtomicReference<>();
        BaseSet set = system.getRfidManager().getReader().getSet();
        // Replaces any earlier listener. Only the last reported property is kept.
        set.varEvent = (sender, isRead, property, value) -> seen.set(property);
        BaseCmd cmd = system.getRfidManager().getReader().getCmd();
        system.portWrite(cmd.rfid_set_tx_power(power));
        system.portWrite(cmd.rfid_get_tx_power());
        await("TX_POWER", () -> seen.get() != null);
        assertEquals(BaseSet.PROF_GET_TX_POWER, seen.get().getName());
        assertEquals(power, seen.get().getInt());
    }

    @Override
    public void close() {
        // Inventory is halted before the port is disconnected. The stub is closed last, after the
        // system has stopped using it.
        system.pause();
        system.stop();
        system.getPortManager().getPort().disconnect();
        stub.close();
    }
}
