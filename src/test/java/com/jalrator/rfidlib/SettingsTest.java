/*
 * Checks that setup and tag data saved through one Context come back in a new system or manager
 * built on a Context over the same cache directory. It also checks that the first-run flag is
 * stored the same way. The paired calls show that the boolean passed to setupUpdate, dataUpdate
 * and isInit picks saving or setting with true, and loading or reading with false.
 */
package com.jalrator.rfidlib;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseSet;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {

    private static RfidSystem system(Context context) {
        // The systems here are built with a null event listener on the stream port and are never
        // connected, since only stored settings are checked.
        return new RfidSystem(context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_STREAM, 1, null);
    }

    @Test
    void systemSettingsSurviveANewSystem() {
        Context context = Fixture.context();
        RfidSystem saved = system(context);
        BaseSet set = saved.getRfidManager().getReader().getSet();
        set.tx_power = 20;
        set.scan_times = 4;
        saved.getPortManager().setType(EPortType.PORT_TYPE_TCP);
        saved.getRfidManager().exportConfig.EXPORT_FILE_TID = true;
        // true writes the reader set, the port type and the export flags under the context.
        saved.setupUpdate(context, true);

        Context again = Fixture.context(context.getExternalCacheDir());
        RfidSystem loaded = system(again);
        // false loads the values that were saved from the first context's cache directory.
        loaded.setupUpdate(again, false);
        BaseSet back = loaded.getRfidManager().getReader().getSet();
        assertEquals(20, back.tx_power);
        assertEquals(4, back.scan_times);
        assertEquals(EPortType.PORT_TYPE_TCP, loaded.getPortManager().getType());
        assertTrue(loaded.getRfidManager().exportConfig.EXPORT_FILE_TID);
        // EXPORT_FILE_USR was never set and must stay false, so only the flag that was set changes
        // after loading.
        assertFalse(loaded.getRfidManager().exportConfig.EXPORT_FILE_USR);
    }

    @Test
    void tagListSurvivesANewManager() {
        Context context = Fixture.context();
        RfidManager saved = new RfidManager(context, EReaderType.READER_TYPE_R2000, 1);
        // The first tag carries a 3-byte TID and the second has none, which checks that a null TID
        // survives the round trip as null.
        saved.add(new TagItem(-40, (short) 0x3000, new byte[]{1, 2, 3, 4}, new byte[]{9, 8, 7}, 0x1111));
        saved.add(new TagItem(-50, (short) 0x3000, new byte[]{5, 6, 7, 8}, 0x2222));
        saved.dataUpdate(context, true);

        Context again = Fixture.context(context.getExternalCacheDir());
        RfidManager loaded = new RfidManager(again, EReaderType.READER_TYPE_R2000, 1);
        loaded.dataUpdate(again, false);
        List<TagItem> list = loaded.getList();
        assertEquals(2, list.size());
        assertTrue(list.get(0).equal(saved.getList().get(0)));
        assertArrayEquals(new byte[]{9, 8, 7}, list.get(0).tid);
        assertArrayEquals(new byte[]{5, 6, 7, 8}, list.get(1).epc);
        assertNull(list.get(1).tid);
        assertEquals(-50, list.get(1).rssi);
    }

    @Test
    void firstRunFlag() {
        Context context = Fixture.context();
        RfidManager manager = new RfidManager(context, EReaderType.READER_TYPE_R2000, 1);
        // false only reads the flag; true sets it, and the later read sees it.
        assertFalse(manager.isInit(context, false));
        manager.isInit(context, true);
        assertTrue(manager.isInit(context, false));
    }
}
