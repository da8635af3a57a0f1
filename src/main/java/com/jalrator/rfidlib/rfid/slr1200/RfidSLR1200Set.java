/*
 * Reads or writes the SLR1200 region, frequency channel and times settings, after the base
 * settings are handled by super.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidSLR1200Set extends BaseSet {
    /**
     * These fields are static, so all RfidSLR1200Set instances share one region, freq_channel and
     * times value.
     */
    public static int region = 0;
    public static int freq_channel = 0;
    public static int times = 50;

    @Override
    public void setupReadWrite(Context context, boolean wr) {
        super.setupReadWrite(context, wr);
        final String PF_SETTING_REGION = "region";
        final String PF_SETTING_FREQ_CHANNEL = "freq";
        final String PF_SETTING_TIMES = "times";
        // The store is keyed by BaseSet's class name, not this class's. Each field is replaced by
        // what readWrite returns, with its current value passed in.
        SetupReadWrite sr = new SetupReadWrite(context,wr,BaseSet.class.getName());
        times = sr.readWrite(PF_SETTING_TIMES,times);
        region = sr.readWrite(PF_SETTING_REGION,region);
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL,freq_channel);
    }


}
