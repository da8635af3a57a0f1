/*
 * Keeps PR9200 settings in static fields and loads or saves them through SetupReadWrite, after the
 * base class handles its own settings.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidPR9200Set extends BaseSet {
    /**
     * These fields are static, so every instance and caller sees the same values. The initializers
     * are the fallbacks until anything is loaded.
     */
    static public int region = 0;
    static public boolean auto_skip = true;
    static public int freq_channel = 0;
    static public int times = 50;

    @Override
    public void setupReadWrite(Context context, boolean write) {
        super.setupReadWrite(context, write);
        String PF_SETTING_REGION = "region";
        String PF_SETTING_AUTO_SKIP = "skip";
        String PF_SETTING_FREQ_CHANNEL = "freq";
        String PF_SETTING_TIMES = "times";

        // Settings are stored under BaseSet's class name. Each readWrite call gets the current
        // field as its fallback, and its result is assigned back to that field.
        SetupReadWrite sr = new SetupReadWrite(context, write, BaseSet.class.getName());
        times = sr.readWrite(PF_SETTING_TIMES, times);         // 循环次数
        region = sr.readWrite(PF_SETTING_REGION, region);          // 国家代码
        auto_skip = sr.readWrite(PF_SETTING_AUTO_SKIP, auto_skip);    // 启动跳频
        freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL, freq_channel);  // 频段
    }
}
