/*
 * Maps M100 status codes to Chinese messages for BaseErr users. Codes with no case, ERR_M100_CODE
 * included, give an empty string. Read, write, lock and kill each have a separate *_FAIL code and
 * *_ERROR code, each with its own message.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidM100Err extends BaseErr {
	public static final int ERR_M100_CODE = 0x0f;
	public static final int ERR_M100_NO_ERROR = 0x00;
	public static final int ERR_M100_INVENTORY_FAIL = 0x15;
	public static final int ERR_M100_ACCESS_FAIL = 0x16;
	public static final int ERR_M100_COMMAND = 0x17;
	public static final int ERR_M100_FHSS_FAIL = 0x20;
	public static final int ERR_M100_READ_FAIL = 0x09;
	public static final int ERR_M100_READ_ERROR = 0xaf;
	public static final int ERR_M100_WRITE_FAIL = 0x10;
	public static final int ERR_M100_WRITE_ERROR = 0xbf;
	public static final int ERR_M100_LOCK_FAIL = 0x13;
	public static final int ERR_M100_LOCK_ERROR = 0xcf;
	public static final int ERR_M100_KILL_FAIL = 0x12;
	public static final int ERR_M100_KILL_ERROR = 0xdf;
	public static final int ERR_M100_READ_PROTECT_FAIL = 0x2a;
	public static final int ERR_M100_RESET_PROTECT_FAIL = 0x2b;
	public static final int ERR_M100_CHANGE_EAS_FAIL = 0x1b;
	public static final int ERR_M100_NXP_ERROR = 0xef;
	
	/**
	 * Matches the whole int, so a status taken from a byte must be unsigned first. For example,
	 * 0xaf finds READ_ERROR, but the sign-extended value -81 falls to the empty default.
	 */
	@Override
	public String format(int code) {
		switch(code){
		case ERR_M100_NO_ERROR: return "没有错误";
		case ERR_M100_COMMAND: return "命令错误";
		case ERR_M100_INVENTORY_FAIL: return "没有标签或者校验错误";
		case ERR_M100_ACCESS_FAIL: return "密码错误";
		case ERR_M100_FHSS_FAIL: return "信道被占用";
		case ERR_M100_READ_PROTECT_FAIL: return "读保护失败";
		case ERR_M100_RESET_PROTECT_FAIL: return "复位保护失败";
		case ERR_M100_CHANGE_EAS_FAIL: return "改变EAS失败";
		case ERR_M100_NXP_ERROR: return "NXP错误";
		case ERR_M100_READ_FAIL: return "读取失败";
		case ERR_M100_WRITE_FAIL: return "写入失败";
		case ERR_M100_KILL_FAIL: return "灭活失败";
		case ERR_M100_LOCK_FAIL: return "锁定失败";
		case ERR_M100_READ_ERROR: return "读取错误";
		case ERR_M100_WRITE_ERROR: return "写入错误";
		case ERR_M100_KILL_ERROR: return "灭活错误";
		case ERR_M100_LOCK_ERROR: return "锁定错误";
		default: return "";
		}
	}
}
