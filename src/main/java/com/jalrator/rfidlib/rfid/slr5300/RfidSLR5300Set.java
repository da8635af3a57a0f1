/*
 * Keeps this reader's region, frequency channel and times settings in static fields that every
 * instance shares. After the base class handles its own settings, it loads or saves these three,
 * with write choosing the direction.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidSLR5300Set extends BaseSet {

    public static int region = 0;
    public static int freq_channel = 0;

    public static int times = 50;

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);

        final String PF_SETTING_REGION      = "region";
        final String PF_SETTING_FREQ_CHANNEL= "freq";
        final String PF_SETTING_TIMES       = "times";

        // The keys are scoped under BaseSet's class name, not this subclass's name.
        SetupReadWrite sr = new SetupReadWrite(context, write, BaseSet.class.getName());

        times = sr.readWrite(PF_SETTING_TIMES, times);
        region = sr.readWrite(PF_SETTING_REGION, region);
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL, freq_channel);
    }
}
