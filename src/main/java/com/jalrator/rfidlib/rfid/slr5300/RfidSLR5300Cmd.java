/*
 * Builds the command frames sent to the SLR5300 reader and maps the generic rfid_* calls of
 * BaseCmd onto them. Every frame passes through make_cmd, which wraps a payload in a 0xFF header,
 * a length byte, the command code and a CRC-16 (start 0xFFFF, polynomial 0x1021) stored high byte
 * first. The static cmd_* builders gather fields with ByteStream and read shared static state: the
 * timeout, the search flag, the select filter mSelect and the inherited mAccessPassword.
 * rfid_set_select and rfid_lock change that state, so they must run before the tag commands meant
 * to use it. rfid_ninventory steps through mReadState to alternate a multi-inventory frame with a
 * buffer read.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * Static builders return whole frames ready to send. The instance overrides turn generic
 * arguments, such as byte addresses and lengths, into the word-based fields the builders take.
 */
public class RfidSLR5300Cmd extends BaseCmd {
//--------------------------------------------------------------------------------------------------
	private static final boolean DEBUG = true;

//--------------------------------------------------------------------------------------------------	
	public static final int RFID_SLR5300_CMD_HEAD	= 0xff;

	public static final int LEVEL_SLR5300_BOOTLOAD	= 0x0;
	public static final int LEVEL_SLR5300_APP_TAG	= 0x1;
	public static final int LEVEL_SLR5300_APP_SET	= 0x2;
	public static final int LEVEL_SLR5300_APP_GET	= 0x3;

//--------------------------------------------------------------------------------------------------
	public static final int[]	NAfrelist = {
			915750,	915250,	903250,	926750,	926250,	904250,	927250,	920250,	919250,	909250,
			918750,	917750,	905250,	904750,	925250,	921750,	914750,	906750,	913750,	922250,
			911250,	911750,	903750,	908750,	905750,	912250,	906250,	917250,	914250,	907250,
			918250,	916250,	910250,	910750,	907750,	924750,	909750,	919750,	916750,	913250,
			923750,	908250,	925750,	912750,	924250,	921250,	920750,	922750,	902750,	923250};
//--------------------------------------------------------------------------------------------------
	public static final int[]	Chinafrelist1 = {
			921375,	922625,	920875,	923625,	921125,	920625,	923125,	921625,	922125,	923875,
			921875,	922875,	924125,	923375,	924375,	922375};
//--------------------------------------------------------------------------------------------------
	public static final int[]	Eu3frelist = {
			865700,	866300,	866900,	867500};
//--------------------------------------------------------------------------------------------------
	public static final int[]	Chinafrelist2 = {
			841375,	842625,	840875,	843625,	841125,	840625,	843125,	841625,	842125,	843875,
			841875,	842875,	844125,	843375,	844375,	842375};
//--------------------------------------------------------------------------------------------------
	public static final int[]	Allfrelist = {
			840000,	850000,	860000,	870000,	880000,	890000,	900000,	910000,	920000,	930000,
			940000,	950000,	960000};
	
//--------------------------------------------------------------------------------------------------
	public static final int CMD_SLR5300_FLASH_WRITE	= 0x01;
	public static final int CMD_SLR5300_FLASH_READ	= 0x02;
	public static final int CMD_SLR5300_GET_VERSION	= 0x03;
	public static final int CMD_SLR5300_GOTO_APP	= 0x04;

	public static final int CMD_SLR5300_SET_BAUDRATE= 0x06;

	public static final int CMD_SLR5300_GOTO_BOOT	= 0x09;
	
	public static final int CMD_SLR5300_GET_LEVEL	= 0x0c;
	
	public static final int CMD_SLR5300_GET_SN		= 0x10;

	public static final int CMD_SLR5300_INVENTORY	= 0x21;
	public static final int CMD_SLR5300_nINVENTORY	= 0x22;
	public static final int CMD_SLR5300_WRITE_EPC	= 0x23;
	
	public static final int CMD_SLR5300_WRITE		= 0x24;
	public static final int CMD_SLR5300_READ		= 0x28;
	public static final int CMD_SLR5300_LOCK		= 0x25;
	public static final int CMD_SLR5300_KILL		= 0x26;
	
	public static final int CMD_SLR5300_READ_BUFFER	= 0x29;
	public static final int CMD_SLR5300_CLEAR_BUFFER= 0x2a;

	public static final int CMD_SLR5300_SET_SUB_CMD	= 0x2d;
	public static final int CMD_SLR5300_BLOCK_ERASE	= 0x2e;
	
	public static final int CMD_SLR5300_SET_ANTENNA	= 0x91;
	public static final int CMD_SLR5300_SET_AUTO	= 0x95;
	public static final int CMD_SLR5300_SET_GPIO	= 0x96;
	public static final int CMD_SLR5300_SET_REGION	= 0x97;
	public static final int CMD_SLR5300_SET_POWER_MODE	= 0x98;
	public static final int CMD_SLR5300_SET_READER	= 0x9a;
	public static final int CMD_SLR5300_SET_SESSION	= 0x9b;

	public static final int CMD_SLR5300_GET_ATANNA	= 0x61;
	public static final int CMD_SLR5300_GET_READ_POWER	= 0x62;
	public static final int CMD_SLR5300_GET_PROTOCOL	= 0x63;
	public static final int CMD_SLR5300_GET_WRITE_POWER	= 0x64;
	public static final int CMD_SLR5300_GET_FREQ_TABLE	= 0x65;
	public static final int CMD_SLR5300_GET_GPIO	= 0x66;
	public static final int CMD_SLR5300_GET_FREQ_LIMIT	= 0x67;
	public static final int CMD_SLR5300_GET_POWER_MODE	= 0x68;
	public static final int CMD_SLR5300_GET_USER_MODE	= 0x69;
	public static final int CMD_SLR5300_GET_READER		= 0x6a;
	public static final int CMD_SLR5300_GET_SESSION		= 0x6b;

	public static final int CMD_SLR5300_GET_SUPPORT_PROTOCOL	= 0x70;
	public static final int CMD_SLR5300_GET_REGION	= 0x71;
	public static final int CMD_SLR5300_GET_TEMPORATE	= 0x72;

//--------------------------------------------------------------------------------------------------
	public static final int	LIMIT_POWER_MIN			= 5;
	public static final int LIMIT_POWER_MAX			= 30;

	public static final int	CHIPTYPE_SLR5300_SET_QT_PARAM	= 0x08;
	public static final int SUBCMD_SLR5300_SET_QT_PARAM		= 0x00;
	
	/**
	 * Chip type and sub-command pairs that cmd_block_write and cmd_block_read place into a
	 * CMD_SLR5300_SET_SUB_CMD frame, in the same slots cmd_spec_tag_cmd fills from its arguments.
	 */
	public static final int CHIPTYPE_SLR5300_BLOCK_WRITE	= 0x00;
	public static final int SUBCMD_SLR5300_BLOCK_WRITE		= 0xc7;

	public static final int CHIPTYPE_SLR5300_BLOCK_READ		= 0x2e;
	public static final int SUBCMD_SLR5300_BLOCK_READ		= 0x2d;

	public static final int CHIPTYPE_SLR5300_BLOCK_ERASE	= 0x2e;
	public static final int SUBCMD_SLR5300_BLOCK_ERASE		= 0x2d;

	/**
	 * cmd_ninventory writes mSearchFlag into every multi-inventory frame, and it adds the embedded
	 * block only when mSearchFlag ANDed with SEARCH_FLAG_SUB_CMD is non-zero.
	 */
	public static final int SEARCH_FLAG_SUB_CMD	= 0x0000;
	public static final int SEARCH_FLAG_4_BYTES		= 0x0010;
//--------------------------------------------------------------------------------------------------
	private static short mTimeout = 150;
	private static short mSearchFlag = SEARCH_FLAG_SUB_CMD;
	/**
	 * Shared tag filter. rfid_set_select fills it, and every tag command appends it through put. A
	 * non-zero option also makes several builders insert an access password before it.
	 */
	private static XSelect mSelect = new XSelect(0);
	/**
	 * Embedded block for multi-inventory frames; cmd_ninventory appends it only after the
	 * search-flag test.
	 */
	private static XEmbedded mEmbedded = new XEmbedded();

//--------------------------------------------------------------------------------------------------
	private static final int		MSG_CRC_INIT		= 0xffff;
	/**
	 * Start value and polynomial for every checksum below. The 0xFF header byte is never part of
	 * the sum.
	 */
	private static final int		MSG_CCITT_CRC_POLY	= 0x1021;
	
	/**
	 * First payload byte of a CMD_SLR5300_SET_ANTENNA frame. cmd_set_antanna decides from it which
	 * fields follow, and 0 selects a bare antenna number.
	 */
	public static final byte SUB_OPTION_ENABLE			= 0x02;
	public static final byte SUB_OPTION_SET_POWER		= 0x03;
	public static final byte SUB_OPTION_SET_TIME		= 0x04;
	
	/**
	 * Region codes for cmd_set_region, which sends region & 0xff, so REGION_ALL goes out as the
	 * byte 0xFF.
	 */
	public static final int REGION_NOR_AMARICAN = 1;
	public static final int REGION_CHINA_900	= 6;
	public static final int REGION_EROUP		= 8;
	public static final int REGION_CHINA_800	= 10;
	public static final int REGION_ALL			= 255;
	
	public static final byte PROTOCOL_GEN2	= 5;
	
	public static final byte PARAMETER_SESSION	= 0;
	public static final byte PARAMETER_TARGET	= 1;
	public static final byte PARAMETER_MILLER	= 2;
	public static final byte PARAMETER_Q_VAULE	= 0x12;
	
	public static final byte	P_OPTION_DYNAMIC_TARGET = 0;
	public static final byte	P_OPTION_STATIC_TARGET	= 1;
	public static final byte	P_OPTION_DYNAMIC_Q		= 0;
	public static final byte	P_OPTION_STATIC_Q		= 1;

	public static final byte P_VALUE_S0	= 0;
	public static final byte P_VALUE_S1	= 1;
	public static final byte P_VALUE_S2	= 2;
	public static final byte P_VALUE_S3	= 3;

	public static final byte	P_VALUE_TARGET_A = 0;
	public static final byte	P_VALUE_TARGET_B = 1;

	public static final byte	P_VALUE_M2	= 1;
	public static final byte	P_VALUE_M4	= 2;
	public static final byte	P_VALUE_M8	= 3;

	public static final byte GET_OPTION_ENABLE  = 0x02;
	public static final byte GET_OPTION_POWER	= 0x03;
	public static final byte GET_OPTION_TIME	= 0x04;
	public static final byte GET_OPTION_INFO	= 0x05;
	
//--------------------------------------------------------------------------------------------------
	public RfidSLR5300Cmd(BaseReader reader) {
		super(reader);
	}

//--------------------------------------------------------------------------------------------------
	@Override
	public int rfid_get_power_max() {
		return LIMIT_POWER_MAX;
	}
	
//--------------------------------------------------------------------------------------------------
	@Override
	public String toText(int cmd) {
		// Maps a command code to a Chinese display label. Codes not listed, such as
		// CMD_SLR5300_SET_SUB_CMD (0x2d), fall to the default, which appends the decimal code,
		// here 45, to the unknown-command prefix.
		switch(cmd) {
		case CMD_SLR5300_FLASH_WRITE:
			return "写闪存";
			
		case CMD_SLR5300_FLASH_READ:
			return "读闪存";

		case CMD_SLR5300_GET_VERSION:
			return "获取版本";

		case CMD_SLR5300_GOTO_APP:
			return "执行到应用层";
		
		case CMD_SLR5300_SET_BAUDRATE:
			return "设置波特率";
			
		case CMD_SLR5300_GOTO_BOOT:	
			return "执行到引导层";
		
		case CMD_SLR5300_GET_LEVEL:
			return "获取当前层";
		
		case CMD_SLR5300_GET_SN:	
			return "获取序列号";

		case CMD_SLR5300_INVENTORY:
			return "单次轮询";
		case CMD_SLR5300_nINVENTORY:
			return "多次轮询";
		case CMD_SLR5300_WRITE_EPC:
			return "写EPC";

		case CMD_SLR5300_WRITE:
			return "写入数据";
		case CMD_SLR5300_READ:
			return "读取数据区";
		case CMD_SLR5300_LOCK:
			return "锁定数据区";
		case CMD_SLR5300_KILL:
			return "灭活标签";
		
		case CMD_SLR5300_READ_BUFFER:
			return "读取缓存";
		case CMD_SLR5300_CLEAR_BUFFER:
			return "清除缓冲区";

		case CMD_SLR5300_GET_ATANNA:
			return "读取天线信息";
		case CMD_SLR5300_GET_READ_POWER:
			return "读取读取功率";
		case CMD_SLR5300_GET_PROTOCOL:
			return "清除缓冲区";
		case CMD_SLR5300_GET_WRITE_POWER:
			return "读取写入功率";
		case CMD_SLR5300_GET_FREQ_TABLE:
			return "读取频率表";
		case CMD_SLR5300_GET_GPIO:
			return "读取端口值";
		case CMD_SLR5300_GET_FREQ_LIMIT:
			return "读取区域";
		case CMD_SLR5300_GET_POWER_MODE:
			return "读取功率模式";
		case CMD_SLR5300_GET_USER_MODE:
			return "读取用户模式";
		case CMD_SLR5300_GET_READER:
			return "读取读写器设置";
		case CMD_SLR5300_GET_SESSION:
			return "读取会话模式";
			
			
		case CMD_SLR5300_SET_ANTENNA:
			return "设置天线";
		case CMD_SLR5300_SET_AUTO:
			return "自动跳频";
		case CMD_SLR5300_SET_GPIO:
			return "端口设置";
		case CMD_SLR5300_SET_REGION:
			return "设置区域";
		case CMD_SLR5300_SET_POWER_MODE:
			return "设置功率模式";
		case CMD_SLR5300_SET_READER:
			return "设置读写器";
		case CMD_SLR5300_SET_SESSION:
			return "设置协议";
			
		case CMD_SLR5300_GET_TEMPORATE:
			return "读取温度";
			
		default:
			return "未知命令:"+cmd;
		}
	}
	
//--------------------------------------------------------------------------------------------------
	// SLR5300 XCRCTABLE
	private static int _Array_Calc_Crc8(int cCrcReg, int svPolynom, short ucData) {
		// Feeds one data byte into the 16-bit register one bit at a time, most significant bit
		// first. Each step shifts the register left, puts the data bit into bit 0, and XORs in the
		// polynomial when the bit shifted out of bit 15 was 1. Only bits 7 to 0 of ucData are
		// tested, so the sign extension of a negative byte has no effect.
		int i;
		int dcdBitMask = 0x80;
		int cTemp, cFeedbackBit;
		int cReg = cCrcReg;

		for (i = 0; i < 8; i++) {
			cTemp = cReg & 0x8000;
			cReg = cReg << 1;

			// The int register has room for more than 16 bits, so each shift is masked back to 16.
			cReg &= 0xffff;
			if ((ucData & dcdBitMask) == (dcdBitMask)) {
				cFeedbackBit = 1;
			} else {
				cFeedbackBit = 0;
			}
			
			cReg = cReg | cFeedbackBit;
			cReg &= 0xffff;
			
			if (cTemp != 0) {
				cReg = cReg ^ svPolynom;
				cReg &= 0xffff;
			}
			
			dcdBitMask >>= 1;
			
			dcdBitMask&= 0xff;
		}
		
		cReg &=  0xffff;
		return cReg;
	}
	
	// SLR5300 XMakeCRC
	private static int _Array_Calc_CRC(byte[] array, int start, int len) {
		int ii, cCalcCrc;
		// Folds len bytes from start into a register that begins at 0xFFFF. With len 0 the loop
		// does not run and 0xFFFF comes back unchanged.
		cCalcCrc = MSG_CRC_INIT;

		for (ii = 0; ii < len; ii++) {
			cCalcCrc = _Array_Calc_Crc8(cCalcCrc, MSG_CCITT_CRC_POLY, array[start+ii]);
			cCalcCrc &= 0xffff;
		}
		
		return cCalcCrc;
	}
	
//--------------------------------------------------------------------------------------------------
	static short checksum(byte[] array, int start, int len) {
		// The CRC fits in 16 bits. The cast to short makes values of 0x8000 and above negative, so
		// make_cmd masks each byte with 0xff when it splits the value.
		return (short) (_Array_Calc_CRC(array, start, len) & 0xffff);
	}
	
//--------------------------------------------------------------------------------------------------
	// SLR5300 PipeXCRCTABLE
	private static int _Pipe_Calc_CRC(DataPipe pipe, int start, int len) {
		int cCalcCrc = MSG_CRC_INIT;

		for (int ii = 0; ii < len; ii++) {
			// Same bitwise CRC as _Array_Calc_CRC, but each byte is read through
			// pipe.getAt(start+ii).
			cCalcCrc = _Array_Calc_Crc8(cCalcCrc, MSG_CCITT_CRC_POLY, (short) pipe.getAt(start+ii));
			cCalcCrc &= 0xffff;
		}
		
		return cCalcCrc;
	}
	private static short _Pipe_Make_Checksum(DataPipe pipe, int start, int len) {
		return (short) (_Pipe_Calc_CRC(pipe, start, len) & 0xffff);
	}
	/**
	 * Gives the same CRC that make_cmd appends, computed over len bytes of a DataPipe from start.
	 */
	static short pipe_checksum(DataPipe pipe, int start, int len) {
		return _Pipe_Make_Checksum(pipe, start, len);
	}
	
//--------------------------------------------------------------------------------------------------
	private static byte[] make_cmd(byte cmd, byte[] array, int start, int len) {
		int pos = 0;

		// The frame holds header, length, command, len payload bytes and two CRC bytes, hence
		// len+5. For example, cmd_get_version has no payload and yields 5 bytes: 0xFF, 0x00, 0x03
		// and the two CRC bytes.
		byte[] buffer = new byte[len+5];
		buffer[pos++] = (byte) RFID_SLR5300_CMD_HEAD;
		// Only the low 8 bits of len are stored in the length byte.
		buffer[pos++] = (byte) (len&0xff);
		buffer[pos++] = cmd;

		if(array != null) {
			for(int i=0; i<len && start+i<array.length; i++) {
				buffer[pos++] = array[start+i];
			}
		}
		
		// The CRC covers len+2 bytes from index 1: the length byte, the command and the payload.
		// Its high byte is stored first.
		int crc = checksum(buffer, 1, len+2);
		buffer[pos++] = (byte) ((crc>>8)&0xff);
		buffer[pos++] = (byte) (crc & 0xff);
		
		return buffer;
	}
	/**
	 * A null payload gives a frame with length 0 and no payload bytes.
	 */
	private static byte[] make_cmd(byte cmd, byte[] data) {
		if(data != null) {
			return make_cmd(cmd, data, 0, data.length);
		} else {
			return make_cmd(cmd, null, 0, 0);
		}
	}

//--------------------------------------------------------------------------------------------------
	// 0x01 写闪存
	public static byte[] cmd_boot_flash_write(byte mode, int Address, byte[] data) {
		// Payload order is mode, address, a byte holding the low 8 bits of data.length, then the
		// data itself. data must not be null.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);
		bs.putMsb(Address);
		bs.putMsb((byte) data.length);
		bs.putMsb(data);
		
		return make_cmd((byte)CMD_SLR5300_FLASH_WRITE, bs.getData());
	}

	// 0x02 读闪存
	public static byte[] cmd_boot_flash_read(int Address, byte Length) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Address);
		bs.putMsb(Length);

		return make_cmd((byte)CMD_SLR5300_FLASH_READ, bs.getData());
	}

	// 0x03 获取版本
	public static byte[] cmd_get_version() {
		return make_cmd((byte)CMD_SLR5300_GET_VERSION, null);
	}
	// 0x04 执行到APP
	public static byte[] cmd_goto_app() {
		return make_cmd((byte)CMD_SLR5300_GOTO_APP, null);
	}
	// 0x09 执行到BOOT
	public static byte[] cmd_goto_boot() {
		return make_cmd((byte)CMD_SLR5300_GOTO_BOOT, null);
	}
	
	// 0x06 设置波特率
	public static byte[] cmd_boot_set_baud(int nBaudRate) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(nBaudRate);

		return make_cmd((byte)CMD_SLR5300_SET_BAUDRATE, bs.getData());
	}
	
	// 0x0C 获取当前级别
	public static byte[] cmd_get_level() {
		return make_cmd((byte)CMD_SLR5300_GET_LEVEL, null);
	}

	// 0x10 获取序列号
	public static byte[] cmd_get_sn() {
		return make_cmd((byte)CMD_SLR5300_GET_SN, null);
	}
	
//--------------------------------------------------------------------------------------------------
	// 0x21 轮询
	public static byte[] cmd_inventory() {
		// Single-inventory payload: the shared short timeout, the select option, then the filter
		// fields. No password is added here, unlike cmd_ninventory.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(mSelect.option);

		// Select Data
		mSelect.put(bs);
	
		return make_cmd((byte)CMD_SLR5300_INVENTORY, bs.getData());
	}
	
	// 0x22 多次轮询
	public static byte[] cmd_ninventory(int n) {
		// Field order differs from cmd_inventory: the option, search flag and timeout come first.
		// The shared mAccessPassword, which rfid_lock sets, is added only when a filter option is
		// active.
		ByteStream bs = new ByteStream(0);
		
		bs.putMsb(mSelect.option);
		bs.putMsb(mSearchFlag);
		bs.putMsb(mTimeout);

		// Select parameter
		if(mSelect.option != 0) {
			bs.putMsb(mAccessPassword);
		}
		mSelect.put(bs);
		
		// Embedded Struct
		if((mSearchFlag&SEARCH_FLAG_SUB_CMD)!=0) {
			mEmbedded.put(bs);
		}

		return make_cmd((byte)CMD_SLR5300_nINVENTORY, bs.getData());
	}
	
	// 0x28 读取数据区
	public static byte[] cmd_read(int AccessPassword, byte MemoryBank, int StartAddress, byte Lenght) {
		// Payload: timeout, option, bank, start word, word count, then the password only when a
		// filter is active, then the filter. Address and length are in words; rfid_read halves its
		// byte values before calling.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(mSelect.option);
		bs.putMsb(MemoryBank);
		bs.putMsb(StartAddress);
		bs.putMsb(Lenght);
		
		if(mSelect.option != 0) {
			bs.putMsb(AccessPassword);
		}

		mSelect.put(bs);

		return make_cmd((byte)CMD_SLR5300_READ, bs.getData());
	}

	// 写入数据区
	public static byte[] cmd_write(int AccessPassword, byte MemoryBank, int StartAddress, short Lenght, byte[] Data) {
		// Here the password and filter come before the address and bank, and the address precedes
		// the bank, unlike in cmd_read. The data bytes are appended last.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(mSelect.option);
		if(mSelect.option != 0) {
			bs.putMsb(AccessPassword);
		}
		mSelect.put(bs);
		
		bs.putMsb(StartAddress);
		bs.putMsb(MemoryBank);
		bs.putMsb(Data);
		return make_cmd((byte)CMD_SLR5300_WRITE, bs.getData());
	}

	// 锁定数据区
	public static byte[] cmd_lock(int AccessPassword, short MaskBits, short ActionBits) {
		// The access password is always included, whatever the select option. The mask and action
		// words from rfid_lock follow it.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(mSelect.option);
		bs.putMsb(AccessPassword);
		bs.putMsb(MaskBits);
		bs.putMsb(ActionBits);
		mSelect.put(bs);
		return make_cmd((byte)CMD_SLR5300_LOCK, bs.getData());
	}

	// 灭活标签
	public static byte[] cmd_kill(int AccessPassword) {
		// The password is followed by a single zero byte, then by the filter.
		byte rfu = 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(mSelect.option);
		bs.putMsb(AccessPassword);
		bs.putMsb(rfu);
		mSelect.put(bs);
		return make_cmd((byte)CMD_SLR5300_KILL, bs.getData());
	}

	// 读取缓存
	public static byte[] cmd_buffer_read() {
		// rfid_ninventory sends this on the call after cmd_ninventory. The filter's metaFlags
		// lead, followed by the option and the filter fields.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mSelect.metaFlags);
		bs.putMsb(mSelect.option);

		// Select Data
		mSelect.put(bs);
		return make_cmd((byte)CMD_SLR5300_READ_BUFFER, bs.getData());
	}

	// 清除缓存
	public static byte[] cmd_buffer_clean() {
		return make_cmd((byte)CMD_SLR5300_CLEAR_BUFFER, null);
	}


	/**
	 * Generic CMD_SLR5300_SET_SUB_CMD frame: timeout, chip type, option, SupCmd, the shared
	 * mAccessPassword when filtering, the filter, then the sub-command and its parameter.
	 * cmd_block_write and cmd_block_read build the same prefix from fixed constants.
	 */
	public static byte[] cmd_spec_tag_cmd(byte ChipType, short SupCmd, byte Subcommand, short Parm) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);
		bs.putMsb(ChipType);
		bs.putMsb(mSelect.option);
		bs.putMsb(SupCmd);

		if(mSelect.option != 0) {
			bs.putMsb(mAccessPassword);
		}
		mSelect.put(bs);
		
		// Sub Cmd
		bs.putMsb(Subcommand);
		bs.putMsb(Parm);
		return make_cmd((byte)CMD_SLR5300_SET_SUB_CMD, bs.getData());
	}

	// 块写入
	public static byte[] cmd_block_write(int AccessPassword, byte Bank, int Address, byte Lenght, byte[] Data) {
		// WriteFlag is always 0. The password comes from the AccessPassword argument, not from the
		// shared field.
		byte WriteFlag = 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);

		// 0x00
		bs.putMsb(CHIPTYPE_SLR5300_BLOCK_WRITE);

		bs.putMsb(mSelect.option);
		
		// 0xc7
		bs.putMsb(SUBCMD_SLR5300_BLOCK_WRITE);

		if(mSelect.option != 0) {
			bs.putMsb(AccessPassword);
		}
		mSelect.put(bs);
		
		// WRITE FLg
		bs.putMsb(WriteFlag);
		
		// Bank
		bs.putMsb(Bank);
		
		// Addr
		bs.putMsb(Address);
		
		// Lenght
		bs.putMsb(Lenght);
		
		// Data
		bs.putMsb(Data);

		return make_cmd((byte)CMD_SLR5300_SET_SUB_CMD, bs.getData());
	}
	
	// 读
	public static byte[] cmd_block_read(int AccessPassword, byte Bank, int Address, byte Lenght, byte[] Data) {
		// Same frame as cmd_block_write, but with the read chip type and sub-command and no data
		// bytes after the length.
		byte WriteFlag = 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mTimeout);

		// Chip Type
		bs.putMsb(CHIPTYPE_SLR5300_BLOCK_READ);

		bs.putMsb(mSelect.option);
		
		// Sub Cmd
		bs.putMsb(SUBCMD_SLR5300_BLOCK_READ);

		if(mSelect.option != 0) {
			bs.putMsb(AccessPassword);
		}
		mSelect.put(bs);
		
		// WRITE Flg
		bs.putMsb(WriteFlag);
		
		// Bank
		bs.putMsb(Bank);
		
		// Addr
		bs.putMsb(Address);
		
		// Lenght
		bs.putMsb(Lenght);

		return make_cmd((byte)CMD_SLR5300_SET_SUB_CMD, bs.getData());
	}
//--------------------------------------------------------------------------------------------------
	public static byte[] cmd_set_antanna(byte enable, byte ip_antanna, byte[] tx_read_power, byte[] tx_write_power) {
		// Option 0 adds only the antenna number. Option 2 adds read and write power pairs per
		// index. Option 3 adds the antenna number and then those pairs. Any other option sends
		// only the option byte. For options 2 and 3, both arrays must be non-null, and
		// tx_write_power must be at least as long as tx_read_power.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(enable);
		if(enable == 0) {
			bs.putMsb(ip_antanna);
		}
		if(enable == SUB_OPTION_ENABLE) {
			for(int i=0; i<tx_read_power.length; i++) {
				bs.putMsb(tx_read_power[i]);
				bs.putMsb(tx_write_power[i]);
			}
		}
		if(enable == SUB_OPTION_SET_POWER) {
			bs.putMsb(ip_antanna);
			for(int i=0; i<tx_read_power.length; i++) {
				bs.putMsb(tx_read_power[i]);
				bs.putMsb(tx_write_power[i]);
			}
		}
		return make_cmd((byte)(CMD_SLR5300_SET_ANTENNA&0xff), bs.getData());
	}

//--------------------------------------------------------------------------------------------------
	// Power
	public static byte[] cmd_set_power(byte antanna, short tx_read_power, short tx_write_power) {
		// Uses the same command code as cmd_set_antanna with option 3, but for one antenna, with
		// read and write power as shorts. rfid_set_tx_power passes power*100 for both.
		ByteStream bs = new ByteStream(0);
		bs.putMsb(SUB_OPTION_SET_POWER);
		bs.putMsb(antanna);
		bs.putMsb(tx_read_power);
		bs.putMsb(tx_write_power);
		return make_cmd((byte)(CMD_SLR5300_SET_ANTENNA&0xff), bs.getData());
	}
	
	public static byte[] cmd_get_write_power() {
		return make_cmd((byte)CMD_SLR5300_GET_WRITE_POWER, null);
	}
	
	public static byte[] cmd_get_read_power() {
		return make_cmd((byte)CMD_SLR5300_GET_READ_POWER, null);
	}

	// Frequency Hopping
	public static byte[] cmd_set_skip(int[] list) {
		ByteStream bs = new ByteStream(0);
		// Entries are written in list order. An empty list gives a frame with no payload, and a
		// null list fails.
		for(int fre : list) {
			bs.putMsb(fre);
		}
		return make_cmd((byte)(CMD_SLR5300_SET_AUTO&0xff), bs.getData());
	}

	// GPIO
	public static byte[] cmd_set_gpio(byte antanna, byte gpio) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(antanna);
		bs.putMsb(gpio);
		return make_cmd((byte)(CMD_SLR5300_SET_GPIO&0xff), bs.getData());
	}

	// Rf Region
	public static byte[] cmd_set_region(byte region) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(region);
		return make_cmd((byte)(CMD_SLR5300_SET_REGION&0xff), bs.getData());
	}
	
	// Power Mode
	public static byte[] cmd_set_power_mode(byte mode) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);
		return make_cmd((byte)(CMD_SLR5300_SET_POWER_MODE&0xff), bs.getData());
	}
	
	// Reader
	public static byte[] cmd_set_reader(byte mode, byte random, byte freq_index) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);
		bs.putMsb(random);
		bs.putMsb(freq_index);
		return make_cmd((byte)(CMD_SLR5300_SET_READER&0xff), bs.getData());
	}

	// Session
	public static byte[] cmd_set_session(byte ip_protocol, byte ip_set_session, byte ip_dynamic, byte ip_static_target) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ip_protocol);
		bs.putMsb(ip_set_session);
		// The dynamic field is present only when ip_set_session is non-zero, so the payload holds
		// three or four fields.
		if(ip_set_session != 0) {
			bs.putMsb(ip_dynamic);
		}
		bs.putMsb(ip_static_target);
		return make_cmd((byte)(CMD_SLR5300_SET_SESSION&0xff), bs.getData());
	}
	
//--------------------------------------------------------------------------------------------------
	public static byte[] cmd_get_antenna(byte ip_protocol) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ip_protocol);
		return make_cmd((byte)CMD_SLR5300_GET_ATANNA, bs.getData());
	}

	public static byte[] cmd_get_tx_power(byte ip_protocol) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ip_protocol);
		return make_cmd((byte)CMD_SLR5300_GET_ATANNA, bs.getData());
	}

	public static byte[] cmd_get_protocol() {
		return make_cmd((byte)CMD_SLR5300_GET_PROTOCOL, null);
	}

	public static byte[] cmd_get_freq_table() {
		return make_cmd((byte)CMD_SLR5300_GET_FREQ_TABLE, null);
	}

	public static byte[] cmd_get_gpio() {
		return make_cmd((byte)CMD_SLR5300_GET_GPIO, null);
	}

	public static byte[] cmd_get_power_mode() {
		return make_cmd((byte)CMD_SLR5300_GET_POWER_MODE, null);
	}

	public static byte[] cmd_get_user_mode() {
		return make_cmd((byte)CMD_SLR5300_GET_USER_MODE, null);
	}

	public static byte[] cmd_get_reader() {
		return make_cmd((byte)CMD_SLR5300_GET_READER, null);
	}

	public static byte[] cmd_get_session() {
		return make_cmd((byte)CMD_SLR5300_GET_SESSION, null);
	}

	public static byte[] cmd_get_region() {
		return make_cmd((byte)CMD_SLR5300_GET_REGION, null);
	}

	public static byte[] cmd_get_temporate() {
		return make_cmd((byte)CMD_SLR5300_GET_TEMPORATE, null);
	}

//--------------------------------------------------------------------------------------------------
	public static XSelect getSelect() {
		// Returns the shared filter itself, so edits made through it change every later frame that
		// appends it.
		return mSelect;
	}
	
//--------------------------------------------------------------------------------------------------
	@Override
	public byte[] rfid_init() {
		// Both initialisation and reset send the go-to-app frame.
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_reset() { 
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_inventory(int timeout) { 
		return rfid_ninventory(timeout);
	}

	@Override
	public byte[] rfid_ninventory(int timeout) {
		// States 0 and 1 alternate on each call: state 0 sends a multi-inventory and moves to 1,
		// and state 1 reads the buffer and returns to 0. State 2 sends a single inventory on every
		// call and stays put. Any other state yields null, meaning no frame.
		switch(mReadState) {
		case 0:
			mReadState = 1;
			return cmd_ninventory((short) timeout);

		case 1:
			mReadState = 0;
			return cmd_buffer_read();

		case 2:
			return cmd_inventory();

		default:
			return null;
		}
	}
	@Override
	public byte[] rfid_stop() {
		// Returns null: this reader gets no stop frame.
		return null;
	}

	@Override
	public byte[] rfid_set_select(int MemBank, int Address, byte[] Data) {
		// The option is cleared first, so null or empty Data removes the filter, and later
		// commands then leave out the password and filter flags.
		mSelect.option = 0;
		if(Data == null) {
			return null;
		}
		
		if(Data.length == 0) {
			return null;
		}
		
		// Banks 0 to 3 map to option codes 5, 4, 2 and 3. Any other bank leaves option 0, although
		// address and data are still stored.
		switch(MemBank) {
		case 0:
			mSelect.option |= 5;
			break;

		case 1:
			mSelect.option |= 4;
			break;

		case 2:
			mSelect.option |= 2;
			break;

		case 3:
			mSelect.option |= 3;
			break;
		}

		// For bank 1, address 0 is moved to 4. Any other address is kept as given.
		if(Address == 0 && MemBank == 1) {
			Address = 4;
		}
		mSelect.address = Address;

		// The filter length is counted in bits. For example, a 12-byte EPC gives 96.
		mSelect.lenght = (short) (Data.length*8);
		mSelect.data = Data.clone();

		// Filters longer than 255 bits set bit 0x20 of the option. For example, 32 data bytes give
		// 256 bits.
		if(mSelect.lenght > 255) {
			mSelect.option |= 0x20;
		}
		
		// Only the shared filter changes; no frame is produced.
		return null;
	}

	@Override
	public byte[] rfid_get_select() {
		return null;
	}

	@Override
	public byte[] rfid_read(int Password, int MemBank, int Address, int Length) {
		// Byte address and length are halved into words, and odd values round down. For example,
		// Address 4 and Length 12 become word 2 and 6 words.
		mMemBank = MemBank;
		return cmd_read(Password, (byte) MemBank, (short) (Address/2), (byte) (Length/2));
	}

	@Override
	public byte[] rfid_write(int Password, int MemBank, int Address, byte[] data) {
		byte[] buffer = data;
		if(MemBank == 1) {
			if(Address == -1)
			{
				// EPC data at address -1 (EPC with its PC) is rounded up to whole 4-byte groups.
				// For example, 10 bytes give len 12 with zero padding at indexes 10 and 11.
				int len = ((data.length+3)/4)*4;// 圆整

				// Two extra bytes are appended after the padded data. The write starts at byte 2,
				// so word 1 is written.
				Address = 2;		// 从第2个字节开始，即第1个字
				buffer = new byte[len+2];
				System.arraycopy(data, 0, buffer, 0, data.length);
				// The last byte holds the number of 4-byte groups shifted left by 4. For 10 bytes
				// that is 3<<4 = 48, and the byte before it is 0.
				buffer[len+1] = (byte) (((data.length+3)/4)<<4);
				buffer[len] = 0x00;
			}
		}

		// Address and size are passed in words. In the EPC case, byte 2 becomes word 1 and a
		// 14-byte buffer becomes 7 words. For other calls the data goes unchanged, and an odd byte
		// count loses its last byte from the word count.
		return cmd_write(Password, (byte) MemBank, (short) (Address/2), (short) (buffer.length/2), buffer);
	}

	@Override
	public byte[] rfid_lock(int Password, int MemBank, int Type) {
		int pos = 0;
		short MaskBits = 0;
		short ActionBits = 0;

		// Stored in the shared field, so later multi-inventory and sub-command frames carry this
		// password whenever a filter is active.
		mAccessPassword = Password;
		switch(MemBank) {
		case 1:
			pos = 0;
			break;
		
		case 2:
			pos = 2;
			break;
		
		case 3:
			pos = 4;
			break;
		
		case 4:
			pos = 6;
			break;
		
		case 5:
			pos = 8;
			break;
		}

		// Each bank owns a 2-bit field: banks 1 to 5 start at bits 0, 2, 4, 6 and 8, and any other
		// bank falls back to bit 0.
		MaskBits |= 3 << pos;
		
		// Type 0 leaves the action bits clear, and types 1, 2 and 3 set the values 2, 1 and 3 in
		// the field. For example, bank 3 with type 1 gives a mask of 0x30 and an action of 0x20.
		switch(Type) {
		case 0:
			ActionBits |= 0;
			break;
		
		case 1:
			ActionBits |= 2 << pos;
			break;
		
		case 2:
			ActionBits |= 1 << pos;
			break;
		
		case 3:
			ActionBits |= 3 << pos;
			break;
		}

		return cmd_lock(Password, MaskBits, ActionBits);
	}

	@Override
	public byte[] rfid_kill(int Password) {
		return cmd_kill(Password);
	}

	@Override
	public byte[] rfid_set_tx_power(int power) {
		// Antenna 1 gets the same value for read and write, scaled by 100. For example, 30 becomes
		// 3000. No range check is made here.
		return cmd_set_power((byte) 1, (short) (power*100), (short) (power*100));
	}

	@Override
	public byte[] rfid_get_tx_power() {
		return null;
	}
	
	@Override
	public byte[] rfid_set_antenna(int antenna) {
		// Option 0 sends only the antenna number, so the two null power arrays are never read.
		return cmd_set_antanna((byte) 0, (byte) antenna, null, null);
	}
	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
		return cmd_set_gpio((byte) gpio, (byte) hilo);
	}

	@Override
	public byte[] rfid_set_region(int region) {
		return cmd_set_region((byte) (region&0xff));
	}
	
//--------------------------------------------------------------------------------------------------
	public static void main(String[] args) {
		// Prints sample frames for several commands through SDK.arrayToText. The finished read
		// frame is then reused as the data of a write frame.
		byte[] cmdGetVersion = RfidSLR5300Cmd.cmd_get_version();
		System.out.println("cmdGetVersion[] = "+SDK.arrayToText(cmdGetVersion));

		byte[] cmdBufferRead = RfidSLR5300Cmd.cmd_buffer_read();
		System.out.println("cmdBufferRead[] = "+SDK.arrayToText(cmdBufferRead));

		byte[] cmdInventory = RfidSLR5300Cmd.cmd_inventory();
		System.out.println("cmdInventory[] = "+SDK.arrayToText(cmdInventory));

		byte[] cmdNInventory = RfidSLR5300Cmd.cmd_ninventory(1);
		System.out.println("cmdNInventory[] = "+SDK.arrayToText(cmdNInventory));

		byte Banks = 0x00;
		byte[] cmdRead = RfidSLR5300Cmd.cmd_read(0x00, Banks, 0x0000, (byte) 12);
		System.out.println("cmdRead[] = "+SDK.arrayToText(cmdRead));

		byte[] cmdWrite = RfidSLR5300Cmd.cmd_write(0x00, Banks, 0x0000, (short) 12, cmdRead);
		System.out.println("cmdWrite[] = "+SDK.arrayToText(cmdWrite));
	}
}
