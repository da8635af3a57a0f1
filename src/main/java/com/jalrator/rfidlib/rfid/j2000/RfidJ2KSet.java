/*
 * Holds the J2000 reader's region, frequency channel and scan repeat count as static fields that
 * every instance shares, and loads or saves them through SetupReadWrite after the base settings.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidJ2KSet extends BaseSet {
    static public int region = 0x00;        // 频率模式
    static public int freq_channel = 0x00;  // 频率段
    static public int times = 50; // 循环扫描次数

    @Override
    public void setupReadWrite(Context context, boolean write)
    {
        super.setupReadWrite(context, write);

        final String PF_SETTING_REGION = "region";
        final String PF_SETTING_FREQ_CHANNEL = "freq";
        final String PF_SETTING_TIMES = "times";

        // The store name is BaseSet's class name, the same one the G2000 settings class passes, so
        // both use the keys "region", "freq" and "times" under that name.
        SetupReadWrite sr = new SetupReadWrite(context, write, BaseSet.class.getName());

        times = sr.readWrite(PF_SETTING_TIMES, times);
        region = sr.readWrite(PF_SETTING_REGION,region);
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL,freq_channel);
    }
}
