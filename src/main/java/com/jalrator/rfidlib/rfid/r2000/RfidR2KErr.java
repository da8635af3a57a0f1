package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;

/**
 * Status codes returned in the one-byte R2000 replies, as RfidR2KAck reads them.
 */
public class RfidR2KErr extends BaseErr {

	public final static int ERR_R2K_SUCCESS	= 0x10;	// 成功
	public final static int ERR_R2K_ANTENNA	= 0x22;	// 天线检测错误

	@Override
	public String format(int code)
	{
		// %02x pads to two digits but does not truncate: 0x0a gives "[0a]" and 0x1ff gives
		// "[1ff]".
		return "未知代码 : [" + String.format("%02x", code) + "]";
	}
}
