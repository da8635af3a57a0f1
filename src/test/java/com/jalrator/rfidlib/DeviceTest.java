package com.jalrator.rfidlib;

import com.jalrator.readerstub.Settings;
import com.jalrator.readerstub.Tag;
import com.jalrator.rfidlib.data.TagTree;
import com.jalrator.rfidlib.rfid.RfidConfig;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The device settings channel, CSV export and the tag matrix.
 */
class DeviceTest {

    @Test
    void settingsChannelReadsAndWritesTheDevicesValues() throws Exception {
        try (Fixture f = new Fixture("R2000")) {
            RfidManager m = f.system.getRfidManager();
            BaseSet set = m.getReader().getSet();
            Set<Integer> events = ConcurrentHashMap.newKeySet();
            // Records the type byte of each settings reply, masked to 0..255 so that types with
            // the read bit compare as 0x80 and up.
            m.config.setEven((config, type, offset, raw) -> events.add(type & 0xff));
            for (int type : new int[]{RfidConfig.CFG_TYPE_SET_BEEPER, RfidConfig.CFG_TYPE_SET_POWER,
                    RfidConfig.CFG_TYPE_SET_MODE, RfidConfig.CFG_TYPE_SET_SSID}) {
                // Each request ORs in the read flag, so the device answers with its current value
                // and does not change it.
                m.putCmd(m.config.send(RfidConfig.CFG_TYPE_READ | type, 0, null));
            }
            Fixture.await("settings", () -> events.size() == 4);
            assertEquals(Set.of(0x80, 0x81, 0x83, 0x84), events);
            assertEquals(2, set.set_beeper);
            assertTrue(set.set_power_save);
            assertEquals(1, set.set_mode);
            assertEquals("reader-ssid", set.set_wifi_ssid);

            // The SSID field is 32 bytes, so the text is padded with zero bytes.
            m.putCmd(m.config.send(RfidConfig.CFG_TYPE_SET_SSID, 0, Arrays.copyOf("new-ssid".getBytes(), 32)));
            Fixture.await("written SSID", () -> "new-ssid".equals(set.set_wifi_ssid));
            // Overwriting the local copy makes the next wait pass only if a fresh read replaces
            // it.
            set.set_wifi_ssid = "local";
            m.putCmd(m.config.send(RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_SSID, 0, null));
            Fixture.await("SSID read back", () -> "new-ssid".equals(set.set_wifi_ssid));

            // the device answers an SSID read in the three fragments it is written in
            byte[] ssid = Arrays.copyOf("fragmented-ssid-name".getBytes(), 32);
            // Offsets 0, 11 and 22 give fragments of 11, 11 and 10 bytes; Math.min stops the last
            // one at 32.
            for (int off = 0; off < 32; off += 11) {
                // OnReceive is called directly, as if the frames had come from the port.
                m.OnReceive(m.config.send(RfidConfig.CFG_TYPE_READ | RfidConfig.CFG_TYPE_SET_SSID, off,
                        Arrays.copyOfRange(ssid, off, Math.min(off + 11, 32))));
            }
            Fixture.await("fragmented SSID", () -> "fragmented-ssid-name".equals(set.set_wifi_ssid));

            // a manager joined to the port through setPortManager sends its commands
            RfidManager other = new RfidManager(f.context, "Reader#type='R2000',ch=1");
            other.setPortManager(f.system.getPortManager());
            other.putCmd(other.config.send(RfidConfig.CFG_TYPE_SET_SSID, 0, Arrays.copyOf("other".getBytes(), 32)));
            Fixture.await("SSID from the other manager", () -> new String(f.stub.settings.value(Settings.SSID)).startsWith("other\0"));
            // Points the port's received data back at m for the last step.
            f.system.getPortManager().getPort().setStream(m);

            // a frame with bit 7 clear from the device asks for the local value: one byte
            set.set_power_save = false;
            m.OnReceive(m.config.send(RfidConfig.CFG_TYPE_SET_POWER, 0, null));
            Fixture.await("power-save sent", () -> Arrays.equals(new byte[]{0}, f.stub.settings.value(Settings.POWER_SAVE)));
        }
    }

    private static String text(String path) throws Exception {
        byte[] b = Files.readAllBytes(Path.of(path));
        // Exported files start with the UTF-16LE byte order mark FF FE, which is skipped before
        // decoding.
        assertEquals(0xFF, b[0] & 0xff);
        assertEquals(0xFE, b[1] & 0xff);
        return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
    }

    /** An EPC whose text, as TagItem.getTextEpc shows it, is t. */
    private static Tag textTag(String t) {
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        byte[] wire = new byte[b.length];
        // The bytes are stored last to first, so reading them in the opposite order gives t back.
        for (int i = 0; i < b.length; i++) wire[i] = b[b.length - 1 - i];
        return new Tag(Tag.hex(wire));
    }

    @Test
    void exportWritesTheListAndTheExpandedTree() throws Exception {
        try (Fixture f = new Fixture("R2000", textTag("G1:A"), textTag("G1:B"), textTag("G2:C"))) {
            f.system.start();
            Fixture.await("inventory", () -> f.tags().size() == 3);
            f.quiet();
            RfidManager m = f.system.getRfidManager();
            f.system.portWrite(m.getReader().getCmd().rfid_read(0, BaseCmd.RFID_BANK_TID, 0, 12));
            String tid = Tag.hex(f.stub.tags.get(0).tid());
            Fixture.await("tid", () -> f.tags().stream().anyMatch(t -> t.tid != null));

            m.exportConfig.EXPORT_FILE_TID = true;
            // With EXPORT_FILE_TID set, the header gains a TID column.
            String path = m.exportToFile(f.context, f.tags());
            assertFalse(Path.of(path).getFileName().toString().contains(":"), path);
            String[] lines = text(path).split("\r\n");
            assertEquals("IDX\tPC\tEPC\tTID\tCNT\t", lines[0]);
            // One header line and three tag lines; split drops any trailing empty string.
            assertEquals(4, lines.length);
            assertTrue(Arrays.stream(lines).anyMatch(l -> l.contains("\"" + tid + "\"")));

            TagTree tree = new TagTree();
            tree.doImport(f.tags());
            // A collapsed tree exports only the header and the root row.
            assertEquals(2, text(m.exportToFile(f.context, tree)).split("\r\n").length);
            tree.find(tree.getRootName()).expan = true;
            lines = text(m.exportToFile(f.context, tree)).split("\r\n");
            // Each row holds an index, one tab per depth level, the name as ="..." and the tag
            // count: 3 for the root, 2 for G1 and 1 for G2.
            assertEquals(List.of("1\t=\"" + tree.getRootName() + "\"\t3\t", "2\t\t=\"G1\"\t2\t", "3\t\t=\"G2\"\t1\t"),
                    List.of(lines).subList(1, 4));
        }
    }

    @Test
    void matrixJoinsTwoSystems() throws Exception {
        String epcC = "E2000011223344556677AA01";
        String epcD = "E2000011223344556677AA02";
        try (Fixture f1 = new Fixture("R2000");
             Fixture f2 = new Fixture("R2000", new Tag(epcC), new Tag(epcD))) {
            RfidMatrix matrix = new RfidMatrix();
            Set<BaseReader> reporting = ConcurrentHashMap.newKeySet();
            // Collects every reader that reports through the matrix, to check that both systems
            // feed it.
            matrix.setEven((reader, command, error, raw, refer) -> reporting.add(reader));
            matrix.add(f1.system);
            matrix.add(f2.system);
            f1.inventory(EPC_A, EPC_B);
            f2.inventory(epcC, epcD);
            assertEquals(Set.of(f1.system.getRfidManager().getReader(), f2.system.getRfidManager().getReader()), reporting);
            assertEquals(4, matrix.getTagList().size());
            assertEquals(4, matrix.getTagSize());
            // The manager sends through the same port object that the port manager owns.
            assertSame(f1.system.getPortManager().getPort(), f1.system.getRfidManager().getPort());
        }
    }
}
