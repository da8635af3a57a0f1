/*
 * Turns every G2000 reply code into an unknown-code message showing two hex digits.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;

/**
 * Result codes of G2000 replies.
 */
public class RfidG2KErr extends BaseErr {

	@Override
	public String format(int code)
	{
		return "未知代码 : [" + String.format("%02x", code) + "]";
	}
}
