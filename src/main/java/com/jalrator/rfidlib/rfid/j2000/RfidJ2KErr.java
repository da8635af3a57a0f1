/*
 * Lists the J2000 status byte values a reply can carry, from success and timeouts through tag
 * access, 6B and EAS errors to host-side communication and format errors, and formats a code as
 * text. ack_inventory compares a reply's status with ERR_J2K_TOTAL_TAG to tell a summary packet
 * from a tag list.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.rfid.base.BaseErr;

public class RfidJ2KErr extends BaseErr {
	
	public final static int ERR_J2K_SUCCESS	= 0x00;	// 成功 
	public final static int ERR_J2K_RETURN	= 0x01;	// 盘存时间到 
	public final static int ERR_J2K_TIMEOUT	= 0x02;	// 访问超时 
	public final static int ERR_J2K_NOTEND	= 0x03;	// 盘存未结束 
	public final static int ERR_J2K_MEMORY_FULL	= 0x04;	// 标签返回存储空间不足 
	public final static int ERR_J2K_ACCESS_PWD_WRONG = 0x05;// 访问密码错误 
	public final static int ERR_J2K_KILL_TAG_FAILED	= 0x09;// 灭签失败 
	public final static int ERR_J2K_KILL_PWD_IS_ZERO = 0x0A;// 灭签密码不能为 0 
	public final static int ERR_J2K_UNKNOW_CMD	= 0x0B;// 未知命令或命令不被支持 
	public final static int ERR_J2K_ACCESS_PWD_IS_ZERO	= 0x0C;// 访问密码不能为 0 
	public final static int ERR_J2K_READ_PROTECT = 0x0D;// 访问保护的标签 
	public final static int ERR_J2K_UNLOCK_FAILED = 0x0E;// 解锁失败 
	public final static int ERR_J2K_WRITE_ON_MEM_LOCK = 0x10;// 在锁住的标签上写 
	public final static int ERR_J2K_LOCK_FAILED	= 0x11;// 锁定失败 
	public final static int ERR_J2K_LOCK_AREADY	= 0x12;// 标签已被锁定 
	public final static int ERR_J2K_SAVE_FAILED	= 0x13;// 保存参数失败 
	public final static int ERR_J2K_SETTING_FAILED	= 0x14;// 设置参数失败 
	public final static int ERR_J2K_6B_RETURN	= 0x15;// 6B 返回结束 
	public final static int ERR_J2K_6B_TIMEOUT	= 0x16;// 6B 访问超时 
	public final static int ERR_J2K_6B_NOTEND	= 0x17;// 6B 盘存未结束 
	public final static int ERR_J2K_6B_MEMORY_FULL	= 0x18;// 6B 标签返回存储空间不足 
	public final static int ERR_J2K_EAS_UNKNOW_CMD	= 0x19;// EAS 不支持的协议命令号 
	public final static int ERR_J2K_CUSTOMER_CMD_ERROR	= 0x1A;// 定制厂商违规 
	// 错误码扩充 
	public final static int ERR_J2K_TOTAL_TAG	= 0x26;// 总标签返回 
	public final static int ERR_J2K_HEART_PACKET	= 0x28;// 心跳包 
	public final static int ERR_J2K_DETECT_ANTANA	= 0xF8;// 检测天线 
	public final static int ERR_J2K_CMD_RUN_ERROR	= 0xF9;// 执行命令错误
	// Host 命令操作错误 
	public final static int ERR_J2K_COMINUCATION_FAILED = 0xFA;// 通信失败 
	public final static int ERR_J2K_NO_FOUND_TAG	= 0xFB;// 通信没有找到标签 
	public final static int ERR_J2K_ERROR_CODE	= 0xFC;// 命令格式中无错误代码字节 
	public final static int ERR_J2K_LENGTH_ERROR	= 0xFD;// 命令长度错误 
	public final static int ERR_J2K_WRONG_COMMAND	= 0xFE;// 错误命令 
	public final static int ERR_J2K_WRONG_PARAMENT	= 0xFF;// 错误命令参数 

	/**
	 * Returns the same unknown-code text for every value, with the code as at least two lowercase
	 * hex digits. Example: 0x0B gives [0b] and 0x1FF gives [1ff].
	 */
	@Override
	public String format(int code)
	{
		return "未知代码 : [" + String.format("%02x", code) + "]";
	}
}
