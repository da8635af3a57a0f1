/*
 * Checks that updateAntRssi fills arrayRssi with the three highest RSSI values packed into
 * arrayAnt.
 */
package com.jalrator.rfidlib.rfid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TagItemTest {

    @Test
    void antennaRssiKeepsTheThreeStrongest() {
        TagItem tag = new TagItem(-40, (short) 0x3000, new byte[]{1, 2, 3, 4}, 0x1234);
        tag.arrayAnt = new int[]{TagItem.makeAntRssi(1, 60), TagItem.makeAntRssi(2, 80),
                TagItem.makeAntRssi(3, 50), TagItem.makeAntRssi(4, 70), 0, 0, 0, 0};
        tag.updateAntRssi();
        // Of 60, 80, 50 and 70 the lowest, 50, is dropped, and so are the zero slots.
        assertArrayEquals(new int[]{80, 70, 60}, tag.arrayRssi);
    }
}
