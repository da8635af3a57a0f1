/*
 * Checks that ParaBuilder parses a quoted value that contains '=', an empty value and an integer.
 * It also checks that SDK.getHour returns the local hour of day.
 */
package com.jalrator.rfidlib.comm;

import org.junit.jupiter.api.Test;

import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.*;

class ParaItemTest {

    @Test
    void valuesKeepTheirEqualsSignsAndMayBeEmpty() {
        ParaBuilder pb = new ParaBuilder("Dev#sn='a=b',ip=,ch=1");
        assertEquals("a=b", pb.get("sn").getTextValue());
        assertEquals("", pb.get("ip").getTextValue());
        assertEquals(1, pb.get("ch").getIntValue());
    }

    @Test
    void hourIsTheHourOfDay() {
        assertEquals(LocalTime.now().getHour(), SDK.getHour());
    }
}
