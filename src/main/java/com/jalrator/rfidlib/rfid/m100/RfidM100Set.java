/*
 * Holds M100 settings in static fields that every instance shares, and loads or stores them
 * through SetupReadWrite.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.base.BaseSet;

public class RfidM100Set extends BaseSet {
	public static int region = 0;
	public static boolean auto_skip = true;
	public static int freq_channel = 0;
	public static int times = 50;
	
	/**
	 * After the base settings are handled, each value is passed to readWrite as the current value
	 * and replaced by its result. The keys are grouped under BaseSet's class name, not this
	 * class's.
	 */
	@Override
	public void setupReadWrite(Context context, boolean write) {
		super.setupReadWrite(context, write);
		String PF_SETTING_REGION = "region";
		String PF_SETTING_AUTO_SKIP = "skip";
		String PF_SETTING_FREQ_CHANNEL = "freq";
		String PF_SETTING_TIMES = "times";
		SetupReadWrite sr = new SetupReadWrite(context, write, BaseSet.class.getName());
		times = sr.readWrite(PF_SETTING_TIMES, Integer.valueOf(times)).intValue();
		region = sr.readWrite(PF_SETTING_REGION, Integer.valueOf(region)).intValue();
		auto_skip = sr.readWrite(PF_SETTING_AUTO_SKIP, Boolean.valueOf(auto_skip)).booleanValue();
		freq_channel = sr.readWrite(PF_SETTING_FREQ_CHANNEL, Integer.valueOf(freq_channel)).intValue();
	}
}
