/*
 * Builds the byte frames for a UHF RFID reader module and maps the generic reader operations of
 * BaseCmd onto them. Each cmd_ method packs its arguments into a ByteStream and passes the bytes
 * to make_cmd, which wraps them as head byte, length, command id, payload and a two-byte CRC-16.
 * The rfid_ overrides convert caller units (byte positions, whole power units, lock types) into
 * these frames and return null where nothing is to be sent. Tag-access frames read shared static
 * state (timeout, searchFlag, the select filter and the access password), so rfid_set_select and
 * rfid_lock must run before the commands that should carry that filter or password. On successive
 * calls, rfid_ninventory alternates between starting a multi-tag inventory and reading the tag
 * buffer.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * Instances hold only the reader passed to BaseCmd. Every frame builder is static and reads static
 * fields, so one select filter, timeout and search flag serve all instances and all threads.
 */
public class RfidSLR1200Cmd extends BaseCmd{

	private final static boolean DEBUG = true;
	/**
	 * First byte of every frame. make_cmd leaves it out of the CRC range.
	 */
	final static int RFID_SLR1200_CMD_HEAD = 0xFF;
	
	
	/**
	 * Reports LIMIT_POWER_MAX (33) as the ceiling, in the same whole units that rfid_set_tx_power
	 * takes.
	 */
	@Override
	public int rfid_get_power_max() { return LIMIT_POWER_MAX; }

	public final static int LEVEL_SLR1200_BOOTLOAD    = 0;
	public final static int LEVEL_SLR1200_APP_TAG     = 1;
	public final static int LEVEL_SLR1200_APP_SET     = 2;
	public final static int LEVEL_SLR1200_APP_GET     = 3;

	
	/**
	 * Fifty entries, not in ascending order. This table or any of the ones below can be given to
	 * cmd_set_skip, which sends the entries in array order.
	 */
	public final static int[] NAfrelist = {
			// 北美 50 频点
	        915750,   915250,   903250,   926750,   926250,
	        904250,   927250,   920250,   919250,   909250,
	        918750,   917750,   905250,   904750,   925250,
	        921750,   914750,   906750,   913750,   922250,
	        911250,   911750,   903750,   908750,   905750,
	        912250,   906250,   917250,   914250,   907250,
	        918250,   916250,   910250,   910750,   907750,
	        924750,   909750,   919750,   916750,   913250,
	        923750,   908250,   925750,   912750,   924250,
	        921250,   920750,   922750,   902750,   923250
	};
	
	/**
	 * Sixteen entries.
	 */
	public final static int[] Chinafrelist1 = {
			921375, 922625, 920875, 923625, 921125, 920625, 923125, 921625,
			922125, 923875, 921875, 922875, 924125, 923375, 924375, 922375
	};
	
	/**
	 * Four entries.
	 */
	public final static int[] Eu3frelist = {
			865700, 866300, 866900, 867500
	};
	
	/**
	 * Sixteen entries.
	 */
	public final static int[] Chinafrelist2 = {
			841375, 842625, 840875, 843625, 841125, 840625, 843125, 841625,
			842125, 843875, 841875, 842875, 844125, 843375, 844375, 842375
	};

	/**
	 * Thirteen entries, evenly spaced 10000 apart from 840000 to 960000.
	 */
	public final static int[] Allfrelist = {
			840000,
			850000,
			860000,
			870000,
			880000,
			890000,
			900000,
			910000,
			920000,
			930000,
			940000,
			950000,
			960000
	};
	
	
	public final static int CMD_SLR1200_FLASH_WRITE         = 0x01;
	public final static int CMD_SLR1200_FLASH_READ          = 0x02;
	public final static int CMD_SLR1200_GET_VERSION         = 0x03;
	public final static int CMD_SLR1200_GOTO_APP            = 0x04;
	public final static int CMD_SLR1200_SET_BAUDRATE        = 0x06;
	public final static int CMD_SLR1200_GOTO_BOOT           = 0x09;
	public final static int CMD_SLR1200_GET_LEVEL           = 0x0C;
	public final static int CMD_SLR1200_GET_SN              = 0x10;
	public final static int CMD_SLR1200_INVENTORY           = 0x21;
	
	public final static int CMD_SLR1200_nINVENTORY          = 0x22;
	public final static int CMD_SLR1200_WRITE_EPC           = 0x23;
	public final static int CMD_SLR1200_WRITE               = 0x24;
	public final static int CMD_SLR1200_READ                = 0x28;
	public final static int CMD_SLR1200_LOCK                = 0x25;
	public final static int CMD_SLR1200_KILL                = 0x26;
	public final static int CMD_SLR1200_READ_BUFFER         = 0x29;
	public final static int CMD_SLR1200_CLEAR_BUFFER        = 0x2A;
	public final static int CMD_SLR1200_SET_SUB_CMD         = 0x2D;
	public final static int CMD_SLR1200_BLOCK_ERASE         = 0x2E;

	public final static int CHIPTYPE_SLR1200_SET_QT_PARAM   = 0x08;
	public final static int SUBCMD_SLR1200_SET_QT_PARAM     = 0x00;

	// uhf tag block write
	public final static int CHIPTYPE_SLR1200_BLOCK_WRITE    = 0x00;
	public final static int SUBCMD_SLR1200_BLOCK_WRITE      = 0xC7;
	// uhf tag block read
	public final static int CHIPTYPE_SLR1200_BLOCK_READ     = 0x2E;
	public final static int SUBCMD_SLR1200_BLOCK_READ       = 0x2D;
	// uhf tag block erase
	public final static int CHIPTYPE_SLR1200_BLOCK_ERASE    = 0x2E;
	public final static int SUBCMD_SLR1200_BLOCK_ERASE      = 0x2D;

	public final static int CMD_SLR1200_SET_ANTENNA         = 0x91;
	public final static int CMD_SLR1200_SET_AUTO            = 0x95;
	public final static int CMD_SLR1200_SET_GPIO            = 0x96;
	public final static int CMD_SLR1200_SET_REGION          = 0x97;
	public final static int CMD_SLR1200_SET_POWER_MODE      = 0x98;
	public final static int CMD_SLR1200_SET_READER          = 0x9A;
	public final static int CMD_SLR1200_SET_SESSION         = 0x9B;
	
	public final static int CMD_SLR1200_GET_ATANNA          = 0x61;
	public final static int CMD_SLR1200_GET_READ_POWER      = 0x62;
	public final static int CMD_SLR1200_GET_PROTOCOL        = 0x63;
	public final static int CMD_SLR1200_GET_WRITE_POWER     = 0x64;
	public final static int CMD_SLR1200_GET_FREQ_TABLE      = 0x65;
	public final static int CMD_SLR1200_GET_GPIO            = 0x66;
	public final static int CMD_SLR1200_GET_FREQ_LIMIT      = 0x67;
	public final static int CMD_SLR1200_GET_POWER_MODE      = 0x68;
	public final static int CMD_SLR1200_GET_USER_MODE       = 0x69;
	public final static int CMD_SLR1200_GET_READER          = 0x6A;
	public final static int CMD_SLR1200_GET_SESSION         = 0x6B;
	public final static int CMD_SLR1200_GET_SUPPORT_PROTOCOL= 0x70;
	public final static int CMD_SLR1200_GET_REGION          = 0x71;
	public final static int CMD_SLR1200_GET_TEMPORATE       = 0x72;
	
	public final static int LIMIT_POWER_MIN                 = 5;
	public final static int LIMIT_POWER_MAX                 = 33;
	
	public final static int SEARCH_FLAG_SUB_CMD				= (0x0<<7);
	public final static int SEARCH_FLAG_4_BYTES				= (0x1<<4);
	

	// 全局分配资源
	private static short timeout        = 200;
	private static short searchFlag    = 0;
	/**
	 * Select filter written by rfid_set_select and appended by every tag-access builder. Its
	 * option byte decides whether a password and filter fields go into the frame.
	 */
	private static XSelect select   = new XSelect(0);
	private static XEmbedded embedded = new XEmbedded();
	
	
	/******************************************************************
	 * CRC 校验处理
	 *******************************************************************/
	/* CRC-16 */
    
	private static final int MSG_CRC_INIT = 0xFFFF;
	// CRC-CCITT (0xFFFF) : x16 + x12 + x5 + 1
	// CRC-16-CCITT:  0x1021  Also known as CRC-CCITT 
	private static final int MSG_CCITT_CRC_POLY = 0x1021;

	/**
	 * Runs one byte through a 16-bit CRC, most significant data bit first. For each of the 8 bits,
	 * the register shifts left, the data bit enters at bit 0, and the polynomial is XORed in when
	 * the bit pushed out of bit 15 was set. The result is masked to 16 bits.
	 */
	private static int _Array_Calc_Crc8( int u16Crc, int u16Poly, short u8Data )
	{
		int u8Index;
		int u8dcdBitMask = 0x80; // 根据实现而定,高位优先为80h,低位优先为01h
		int bit;
		for( u8Index = 0; u8Index < 8; u8Index ++ )
		{
			// Bit 15 has to be saved before the shift, because the shift moves it out of the
			// 16-bit window and it decides whether the polynomial is applied.
			int xorFlag = u16Crc & 0x8000;
			u16Crc <<= 1;
			u16Crc &= 0xFFFF;
			
			// Callers pass a signed byte widened to short, so 0x80 arrives as -128. The mask only
			// tests bits 7 down to 0, and those are the same after sign extension, so negative
			// bytes give the same CRC as their unsigned values.
			bit =( (u8Data & u8dcdBitMask)== u8dcdBitMask) ? 1 : 0;
			u16Crc |= bit;
			u16Crc &= 0xFFFF;
			
			if( xorFlag != 0 )
			{
				u16Crc ^= u16Poly;
				u16Crc &= 0xFFFF;
			}
			u8dcdBitMask >>= 1;
			u8dcdBitMask &= 0xFF;
		}
		return u16Crc & 0xFFFF ;
	}

	/**
	 * Folds Alength bytes starting at Aoffset into the CRC one at a time. The register starts from
	 * all ones (0xFFFF), and the polynomial is 0x1021. With Alength zero the result is 0xFFFF.
	 */
	private static int _Array_Calc_CRC(byte[] array, int Aoffset, int Alength)
	{
		int u8Index;

		int u16CalcCrc = 0xFFFF;
		for( u8Index = 0; u8Index < Alength; u8Index ++ )
		{
			u16CalcCrc = _Array_Calc_Crc8(u16CalcCrc, MSG_CCITT_CRC_POLY, array[Aoffset + u8Index]) & 0xFFFF;
		}

		return u16CalcCrc;
	}
	
	/**
	 * Package-level entry to the array CRC. The value is returned as a short, so callers must mask
	 * with 0xFFFF or split it into bytes to avoid sign extension.
	 */
	static short checksum(byte[] array, int offset, int length)
	{
		return (short) (_Array_Calc_CRC(array, offset, length) & 0xFFFF);
	}

	/**
	 * Same CRC as _Array_Calc_CRC, applied to bytes read from a DataPipe through getAt, so pipe
	 * data and frames built here are checked by one algorithm.
	 */
	private static int _Pipe_Calc_CRC(DataPipe Apipe, int offset, int length)
	
	{
		int u8Index;

		int u16CalcCrc = 0xFFFF;
		for( u8Index = 0; u8Index < length; u8Index ++ )
		{
			u16CalcCrc = _Array_Calc_Crc8(u16CalcCrc, MSG_CCITT_CRC_POLY, (short) Apipe.getAt(offset + u8Index)) & 0xFFFF;
		}

		return u16CalcCrc;
	}
	
	private static short _Pipe_Make_Checksum(DataPipe Apipe, int offset, int length)
	{
		int u16CalcCrc2 	= 0;
		u16CalcCrc2 = _Pipe_Calc_CRC(Apipe,offset, length);
		return (short) (u16CalcCrc2 & 0xFFFF);
	}
	
	/**
	 * Package-level access to the pipe CRC, returned as a 16-bit short like checksum.
	 */
	static short pipe_checksum(DataPipe pipe, int offset, int length) {
		return _Pipe_Make_Checksum(pipe, offset, length);
	}

	/**
	 * Lays out a frame of length + 5 bytes: head, payload length, command id, payload, then CRC
	 * high and low. A call with null data and length 0 gives the 5-byte frame FF 00 id crcH crcL.
	 */
	private static byte[] make_cmd(byte cmdid, byte[] data, int offset, int length)
	{
		byte[] array = new byte[length + 5] ;
		int pos = 0;

		array[pos ++] = (byte) RFID_SLR1200_CMD_HEAD;
		// Only the low 8 bits of the length are stored. A 300-byte payload is announced as 0x2C
		// while the array still holds all 300 bytes.
		array[pos ++] = (byte) (length & 0xFF);
		array[pos ++] = cmdid;
		
		if (data != null)
		{
			for (int i = 0; i < length; i++)
			{
				if (offset + i < data.length)
					array[pos ++] = data[offset + i];
			}
		}

		// The CRC covers the length byte, the command id and the payload (length + 2 bytes from
		// index 1), but not the head byte.
		int crc = checksum( array, 1, length + 2);
		array[pos ++] = (byte) (crc >> 8  & 0xFF);
		array[pos ++] = (byte) (crc & 0xFF);

		return array;
	}

	/**
	 * Null data gives an empty payload. Otherwise the whole array is the payload.
	 */
	private static byte[] make_cmd(byte cmdid, byte[] data)
	{
		if (data != null)
			return make_cmd(cmdid, data, 0, data.length);
		else
			return make_cmd(cmdid, null, 0, 0);
	}

	
	/**
	 * The byte count is stored in a single byte, so only the low 8 bits of data.length reach the
	 * frame, while all of data is appended after it.
	 */
	public static byte[] cmd_boot_flash_write( byte type, int mem_adr, byte [] data )
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(type);
		bs.putMsb(mem_adr);
		bs.putMsb((byte) data.length);
		bs.putMsb(data);
		return make_cmd((byte) CMD_SLR1200_FLASH_WRITE, bs.getData());
	}

	public static byte[] cmd_boot_flash_read( int m_adr, byte len)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(m_adr);
		bs.putMsb(len);
		return make_cmd((byte) CMD_SLR1200_FLASH_READ, bs.getData());
	}

	public static byte[] cmd_get_version( )
	{
		return make_cmd((byte) CMD_SLR1200_GET_VERSION, null);
	}

	public static byte[] cmd_goto_app( )
	{
		return make_cmd((byte) CMD_SLR1200_GOTO_APP, null);
	}

	public static byte[] cmd_goto_boot( )
	{
		return make_cmd((byte) CMD_SLR1200_GOTO_BOOT, null);
	}

	public static byte[] cmd_boot_set_baud( int baudrate)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(baudrate);
		return make_cmd((byte) CMD_SLR1200_SET_BAUDRATE, bs.getData());
	}

	public static byte[] cmd_get_level()
	{
		return make_cmd((byte) CMD_SLR1200_GET_LEVEL, null);
	}

	public static byte[] cmd_get_sn()
	{
		return make_cmd((byte) CMD_SLR1200_GET_SN, null);
	}

	/**
	 * Single inventory: timeout, select option, then the select fields.
	 */
	public static byte[] cmd_inventory()
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(select.option);
		select.put(bs);
		return make_cmd((byte) CMD_SLR1200_INVENTORY, bs.getData());
	}

	/**
	 * Field order: select option, search flag, timeout, then the access password from
	 * mAccessPassword only when a select option is active, then the filter. The password is
	 * whatever rfid_lock last stored.
	 */
	public static byte[] cmd_ninventory( int count)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(select.option);
		bs.putMsb(searchFlag);
		bs.putMsb(timeout);
		if (select.option != 0) {
			bs.putMsb(mAccessPassword);
		}
		select.put(bs);
		if ((searchFlag & SEARCH_FLAG_SUB_CMD) != 0) {
			embedded.put(bs);
		}
		return make_cmd((byte) CMD_SLR1200_nINVENTORY, bs.getData());
	}

	/**
	 * Offset and Length are in 16-bit words; rfid_read halves byte values before calling. The
	 * password follows the length only when a select filter is active, and the filter fields come
	 * last.
	 */
	public static byte[] cmd_read( int Password, byte Bank, int Offset, byte Length)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(select.option);
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb(Length);
		if (select.option != 0) {
			bs.putMsb(Password);
		}
		select.put(bs);
		return make_cmd((byte) CMD_SLR1200_READ, bs.getData());
	}

	/**
	 * This frame has a different order from cmd_read: the optional password and the filter come
	 * right after the option byte, then offset, bank and the data bytes.
	 */
	public static byte[] cmd_write( int Password, byte Bank, int Offset, short Length, byte[] Data)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(select.option);
		if (select.option != 0) {
			bs.putMsb(Password);
		}
		select.put(bs);
		bs.putMsb(Offset);
		bs.putMsb(Bank);
		bs.putMsb(Data);
		return make_cmd((byte) CMD_SLR1200_WRITE, bs.getData());
	}

	/**
	 * Unlike read and write, the password is always written, whatever the select option. MaskBits
	 * chooses which lock fields change, and ActionBits gives their new values (see rfid_lock).
	 */
	public static byte[] cmd_lock( int Password, short MaskBits, short ActionBits)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(select.option);
		bs.putMsb(Password);
		bs.putMsb(MaskBits);
		bs.putMsb(ActionBits);
		select.put(bs);
		return make_cmd((byte) CMD_SLR1200_LOCK, bs.getData());
	}

	/**
	 * A zero byte follows the password as the last fixed field before the filter.
	 */
	public static byte[] cmd_kill( int Password )
	{
		byte rfu = (byte) 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(select.option);
		bs.putMsb(Password);
		bs.putMsb(rfu);
		select.put(bs);
		return make_cmd((byte) CMD_SLR1200_KILL, bs.getData());
	}

	/**
	 * Metadata flags come first, then the select option and the filter fields, which share the
	 * shared select state.
	 */
	public static byte[] cmd_buffer_read( )
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(select.metaFlags);
		bs.putMsb(select.option);
		select.put(bs);
		return make_cmd((byte) CMD_SLR1200_READ_BUFFER, bs.getData());
	}

	public static byte[] cmd_buffer_clean()
	{
		return make_cmd((byte) CMD_SLR1200_CLEAR_BUFFER, null);
	}

	/**
	 * Password and select fields are added only when select.option is non-zero, after the
	 * sub-command as in cmd_block_write. The password comes from mAccessPassword, which rfid_lock
	 * sets.
	 */
	public static byte[] cmd_spec_tag_cmd(byte chip_type, short sub_command, byte control_byte, short control_word)
	{		
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(chip_type);
		bs.putMsb(select.option);
		bs.putMsb(sub_command);
		if (select.option != 0) {
			bs.putMsb(mAccessPassword);
		}
		select.put(bs);
		bs.putMsb(control_byte);
		bs.putMsb(control_word);
		return make_cmd((byte) CMD_SLR1200_SET_SUB_CMD, bs.getData());
	}

	/**
	 * Sent as a sub-command frame: timeout, chip type, select option, sub-command id, optional
	 * password, filter, then a zero write flag, bank, offset, length and the data bytes.
	 */
	public static byte[] cmd_block_write(int Password, byte Bank, int Offset, byte Lenght, byte[] Data)
	{
		byte WriteFlag = (byte) 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(CHIPTYPE_SLR1200_BLOCK_WRITE);
		bs.putMsb(select.option);
		bs.putMsb(SUBCMD_SLR1200_BLOCK_WRITE);
		if (select.option != 0) {
			bs.putMsb(Password);
		}
		select.put(bs);
		bs.putMsb(WriteFlag);
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb(Lenght);
		bs.putMsb(Data);
		return make_cmd( (byte)CMD_SLR1200_SET_SUB_CMD , bs.getData());
	}

	/**
	 * Same layout as cmd_block_write without the trailing data. Data is accepted but never written
	 * into the frame.
	 */
	public static byte[]  cmd_block_read(int Password, byte Bank, int Offset, byte Lenght, byte[] Data)
	{
		byte WriteFlag = (byte) 0;
		ByteStream bs = new ByteStream(0);
		bs.putMsb(timeout);
		bs.putMsb(CHIPTYPE_SLR1200_BLOCK_READ);
		bs.putMsb(select.option);
		bs.putMsb(SUBCMD_SLR1200_BLOCK_READ);
		if (select.option != 0) {
			bs.putMsb(Password);
		}
		select.put(bs);
		bs.putMsb(WriteFlag);
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb(Lenght);
		return make_cmd((byte)CMD_SLR1200_SET_SUB_CMD , bs.getData());
	}
	
	/**
	 * Option 0 sends one antenna byte. Option 2 sends tx/rx power pairs. Option 3 sends the
	 * antenna byte and then the pairs. For options 2 and 3, both arrays must be non-null and
	 * power_rx at least as long as power_tx. Any other option sends only the option byte.
	 */
	public static byte[] cmd_set_antanna(byte option, byte antenna, byte[] power_tx, byte[] power_rx)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(option);
		if (option == 0x00) {
			bs.putMsb(antenna);
		}
		if (option == 0x02) {
			for (int i = 0; i < power_tx.length; i++) {
				bs.putMsb(power_tx[i]);
				bs.putMsb(power_rx[i]);
			}
		}
        if (option == 0x03) {
        	bs.putMsb(antenna);
            for (int i = 0; i < power_tx.length; i++) {
            	bs.putMsb(power_tx[i]);
            	bs.putMsb(power_rx[i]);
            }
        }
		return make_cmd((byte)CMD_SLR1200_SET_ANTENNA , bs.getData());
	}
	
	/**
	 * Builds the option-3 layout of cmd_set_antanna for one antenna, with the tx and rx values
	 * passed as shorts rather than bytes.
	 */
	public static byte[] cmd_set_power(byte antenna, short power_tx, short power_rx)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb((byte)0x03);
		bs.putMsb(antenna);
		bs.putMsb(power_tx);
		bs.putMsb(power_rx);
		return make_cmd((byte)CMD_SLR1200_SET_ANTENNA , bs.getData());
	}

	public static byte[] cmd_get_write_power()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_WRITE_POWER, null);
	}

	public static byte[] cmd_get_read_power()
	{
		return make_cmd((byte)CMD_SLR1200_GET_READ_POWER, null);
	}
	
	/**
	 * Appends each table entry in array order. An empty table gives an empty payload.
	 */
	public static byte[] cmd_set_skip(int[] frequency_table)
	{
		ByteStream bs = new ByteStream(0);
		for (int frequency : frequency_table)
		{
			bs.putMsb(frequency);
		}
		return make_cmd((byte)CMD_SLR1200_SET_AUTO, bs.getData());
	}
	
	public static byte[] cmd_set_gpio(byte port_id, byte value)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(port_id);
		bs.putMsb(value);
		return make_cmd((byte)CMD_SLR1200_SET_GPIO, bs.getData());
	}
	
	public static byte[] cmd_set_region(byte frequency_c)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(frequency_c);
		return make_cmd((byte)CMD_SLR1200_SET_REGION, bs.getData());
	}
	
	public static byte[] cmd_set_power_mode(byte mode)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);
		return make_cmd((byte)CMD_SLR1200_SET_POWER_MODE, bs.getData());
	}
	
	public static byte[] cmd_set_reader(byte option, byte address, byte target)
	{		
		ByteStream bs = new ByteStream(0);
		bs.putMsb(option);
		bs.putMsb(address);
		bs.putMsb(target);
		return make_cmd((byte)CMD_SLR1200_SET_READER, bs.getData());
	}
	
	/**
	 * session_option is present only when config_session is non-zero, so a zero config_session
	 * shortens the payload by one byte.
	 */
	public static byte[] cmd_set_session(byte protocol, byte config_session, byte session_option, byte session_value)
	{		
		ByteStream bs = new ByteStream(0);
		bs.putMsb(protocol);
		bs.putMsb(config_session);
		if (config_session != 0)
			bs.putMsb(session_option);
		bs.putMsb(session_value);
		return make_cmd((byte)CMD_SLR1200_SET_SESSION, bs.getData());
	}
	
	public static byte[] cmd_get_antenna(byte reserved)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(reserved);
		return make_cmd((byte)CMD_SLR1200_GET_ATANNA, bs.getData());
	}
	
	public static byte[] cmd_get_tx_power(byte antenna_id)
	{		
		ByteStream bs = new ByteStream(0);
		bs.putMsb(antenna_id);
		return make_cmd((byte)CMD_SLR1200_GET_ATANNA, bs.getData());
	}
	
	public static byte[] cmd_get_protocol()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_PROTOCOL, null);
	}
	
	public static byte[] cmd_get_freq_table()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_FREQ_TABLE, null);
	}
	
	public static byte[] cmd_get_gpio()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_GPIO, null);
	}

	public static byte[] cmd_get_power_mode()
	{
		return make_cmd((byte)CMD_SLR1200_GET_POWER_MODE, null);
	}

	public static byte[] cmd_get_user_mode()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_USER_MODE, null);
	}

	public static byte[] cmd_get_reader()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_READER, null);
	}

	public static byte[] cmd_get_session()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_SESSION, null);
	}

	public static byte[] cmd_get_region()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_REGION, null);
	}

	public static byte[] cmd_get_temporate()
	{		
		return make_cmd((byte)CMD_SLR1200_GET_TEMPORATE, null);
	}


	/**
	 * Returns the shared select object itself, so changes made by the caller affect every later
	 * tag-access frame.
	 */
	public static XSelect getSelect()
	{
		return select;
	}
	
	public final static byte SUB_OPTION_ENABLE        = 0x02;
	public final static byte SUB_OPTION_SET_POWER     = 0x03;
	public final static byte SUB_OPTION_SET_TIME      = 0x04;

	public final static int  REGION_NOR_AMARICAN      = 0x01;
	public final static int  REGION_CHINA_900         = 0x06;
	public final static int  REGION_EROUP             = 0x08;
	public final static int  REGION_CHINA_800         = 0x0A;
	public final static int  REGION_ALL               = 0xFF;
	
	public final static byte PROTOCOL_GEN2            = 0x05;
	
	public final static byte PARAMETER_SESSION        = 0x00;
	public final static byte PARAMETER_TARGET         = 0x01;
	public final static byte PARAMETER_MILLER         = 0x02;
	public final static byte PARAMETER_Q_VAULE        = 0x12;
	
	public final static byte P_OPTION_DYNAMIC_TARGET  = 0x00;
	public final static byte P_OPTION_STATIC_TARGET   = 0x01;
	public final static byte P_OPTION_DYNAMIC_Q       = 0x00;
	public final static byte P_OPTION_STATIC_Q        = 0x01;
	public final static byte P_VALUE_S0               = 0x00;
	public final static byte P_VALUE_S1               = 0x01;
	public final static byte P_VALUE_S2               = 0x02;
	public final static byte P_VALUE_S3               = 0x03;
	public final static byte P_VALUE_TARGET_A         = 0x00;
	public final static byte P_VALUE_TARGET_B         = 0x01;
	public final static byte P_VALUE_M2               = 0x01;
	public final static byte P_VALUE_M4               = 0x02;
	public final static byte P_VALUE_M8               = 0x03;
	
	public final static byte GET_OPTION_ENABLE        = 0x02;
	public final static byte GET_OPTION_POWER         = 0x03;
	public final static byte GET_OPTION_TIME          = 0x04;
	public final static byte GET_OPTION_INFO          = 0x05;
	
	/*********************************************
	 * ImplmentFun
	 *********************************************/
	public RfidSLR1200Cmd(BaseReader reader)
	{
		super(reader);
	}

	@Override
	public String toText(int cmdid)
	{
		// Ids without a case here, such as the sub-command, block-erase, region and
		// supported-protocol ids, fall through to the unknown text with the id in decimal.
		switch (cmdid)
		{
	 	case CMD_SLR1200_FLASH_WRITE		: return "写闪存";
		case CMD_SLR1200_FLASH_READ			: return "读闪存";
		case CMD_SLR1200_GET_VERSION		: return "获取版本";
		case CMD_SLR1200_GOTO_APP			: return "执行到应用层";
		case CMD_SLR1200_SET_BAUDRATE		: return "设置波特率";
		case CMD_SLR1200_GOTO_BOOT			: return "执行到引导层";
		case CMD_SLR1200_GET_LEVEL			: return "获取当前层";
		case CMD_SLR1200_GET_SN				: return "获取序列号";
		case CMD_SLR1200_INVENTORY			: return "单次轮询";
		
		case CMD_SLR1200_nINVENTORY			: return "多次轮询";
		case CMD_SLR1200_WRITE_EPC			: return "写EPC";
		case CMD_SLR1200_WRITE				: return "写入数据";
		case CMD_SLR1200_READ				: return "读取数据区";
		case CMD_SLR1200_LOCK				: return "锁定数据区";
		case CMD_SLR1200_KILL				: return "灭活标签";
		case CMD_SLR1200_READ_BUFFER		: return "读取缓存";
		case CMD_SLR1200_CLEAR_BUFFER		: return "清除缓冲区";
	
		case CMD_SLR1200_SET_ANTENNA		: return "设置天线";
		case CMD_SLR1200_SET_AUTO			: return "自动跳频";
		case CMD_SLR1200_SET_GPIO			: return "端口设置";
		case CMD_SLR1200_SET_REGION			: return "设置区域";
		case CMD_SLR1200_SET_POWER_MODE	    : return "设置功率模式";
		case CMD_SLR1200_SET_READER 		: return "设置读写器";
		case CMD_SLR1200_SET_SESSION		: return "设置协议";
		
		case CMD_SLR1200_GET_ATANNA			: return "读取天线信息";
		case CMD_SLR1200_GET_READ_POWER		: return "读取读取功率";
		case CMD_SLR1200_GET_PROTOCOL		: return "清除缓冲区";
		case CMD_SLR1200_GET_WRITE_POWER	: return "读取写入功率";
		case CMD_SLR1200_GET_FREQ_TABLE		: return "读取频率表";
		case CMD_SLR1200_GET_GPIO			: return "读取端口值";
		case CMD_SLR1200_GET_FREQ_LIMIT		: return "读取区域";
		case CMD_SLR1200_GET_POWER_MODE     : return "读取功率模式";
		case CMD_SLR1200_GET_USER_MODE      : return "读取用户模式";
		case CMD_SLR1200_GET_READER         : return "读取读写器设置";
		case CMD_SLR1200_GET_SESSION        : return "读取会话模式";
		case CMD_SLR1200_GET_TEMPORATE      : return "读取温度";
		}
		return "未知命令:" + cmdid;
	}

	/**
	 * 构造RFID板的命令
	 */
	@Override
	public byte[] rfid_init() {
		// Initialisation and reset both send the go-to-application frame.
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_reset() {
		return cmd_goto_app();
	}

	@Override
	public byte[] rfid_inventory(int ms)
	{
		return rfid_ninventory(ms);
	}

	@Override
	public byte[] rfid_ninventory(int ms)
	{
		// 0: start inventory, 1: read tag buffer, 2: single inventory
		switch (mReadState)
		{
		case 0 :
			mReadState = 1;
			// The ms argument is cast to short before it reaches cmd_ninventory.
			return cmd_ninventory( (short) ms );
		case 1 :
			mReadState = 0;
			return cmd_buffer_read();
		case 2 :
			// State 2 is left unchanged, so every call sends a single inventory frame until the
			// state is changed elsewhere.
			return cmd_inventory();
		default :
			break;
		}
		return null;
	}

	@Override
	public byte[] rfid_stop() {
		// No frame is built for stop, so callers get null.
		return null;
	}

	@Override
	public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
		
		// The option is cleared first, so a null or empty mask turns filtering off. Later frames
		// then leave out both the password and the filter fields.
		select.option = 0;
		
		if (Mask == null)
			return null;
		if (Mask.length == 0)
			return null;

		// Bank numbers 0 to 3 map to option codes 0x05, 0x04, 0x02 and 0x03. Any other bank adds
		// no bank code.
		switch (Bank) {
	    case 0 :
	    	select.option |= 0x05;
	    	break;
	    case 1 :
	    	select.option |= 0x04;
	    	break;
	    case 2 :
	    	select.option |= 0x02;
	    	break;
	    case 3 :
	    	select.option |= 0x03;
	    	break;
		}

	    // For bank 1, a start position of 0 is moved to 4. Other positions and banks are kept as
	    // given.
	    if (Bank == 1) {
	        if (Pos == 0)
	            Pos += 4;
	    }
		
		select.address = Pos;
		// The filter length is counted in bits. A 12-byte mask gives 96 and a 32-byte mask gives
		// 256.
		select.lenght = (short) (Mask.length*8);
		select.data = Mask.clone();
	    // Lengths above 255 add flag 0x20 to the option. A 32-byte mask (256 bits) sets it, and a
	    // 31-byte mask (248 bits) does not.
	    if (select.lenght > 255) {
	    	select.option |= 0x20;
	    }
		// Nothing is sent. The filter takes effect when later tag-access frames are built.
		return null;
	}

	@Override
	public byte[] rfid_get_select()
	{
		// The filter lives only in local state, so there is no frame to return.
		return null;
	}

	@Override
	public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
		mMemBank = Bank;
		return cmd_read(Password, (byte)Bank, (short)(Pos/2), (byte)(Len/2));
	}

	@Override
	public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data) {
		// Data is sent unchanged except in the bank-1, Pos -1 case below.
		byte[] pdata = data;
	    if (Bank == 1) {
	        if (Pos == -1) {   // EPC data padded to words, followed by a PC word
	            // Rounds the byte count up to whole words. Five bytes become len 6, so pdata is 8
	            // bytes, with byte 5 as zero padding.
	            int len = ((data.length+1)/2)*2;
	            Pos = 2;
	            pdata = new byte[len + 2];
	            System.arraycopy( data, 0, pdata, 0, data.length );
	            // The high five bits hold the EPC word count, ORed with 0x04. For 12 bytes that is
	            // 6 words: (6 << 3) | 0x04 = 0x34. For 5 bytes it is 3 words, giving 0x1C.
	            pdata[len+1] = (byte) ((((data.length+1)/2 << 3) & 0xF8) | 0x04);
	            pdata[len] = (byte) 0x00;
	        }
	    }
		// The byte position is halved into a word offset, so Pos 2 in the EPC case becomes word 1.
		return cmd_write( Password, (byte)Bank, (short)(Pos/2), (short)(pdata.length/2), pdata);
	}

	@Override
	public byte[] rfid_lock(int Password, int Bank, int LockType)
	{
		short ActionBits, MaskBits;
		ActionBits= 0;
		MaskBits = 0;
	    // set Action Bits
		int pos = 0;
		// The password is kept in the shared mAccessPassword, which cmd_ninventory and
		// cmd_spec_tag_cmd add to their frames whenever a select option is active.
		mAccessPassword = Password;
		// Banks 1 to 5 choose 2-bit fields at bit 0, 2, 4, 6 or 8. Any other bank leaves pos at 0
		// and so targets the same field as bank 1.
		switch (Bank) {
        case 0x01 :
	        pos = 0;
	        break;
        case 0x02 :
	        pos = 2;
	        break;
        case 0x03 :
	        pos = 4;
	        break;
        case 0x04 :
	        pos = 6;
	        break;
        case 0x05 :
	        pos = 8;
	        break;
		}

	    // The mask always marks the chosen field. For bank 3, MaskBits is 3 << 4 = 0x30.
	    MaskBits |= (3 << (pos));
	    // Lock types 1 and 2 are swapped in the action value: type 2 writes 01 and type 1 writes
	    // 10. For bank 3 with type 1, ActionBits is 2 << 4 = 0x20. An unknown type leaves the
	    // field at 00.
	    switch (LockType) {
        case 0x00 : 	// 保持原样
	        ActionBits |= (0x00 << (pos));
	        break;
        case 0x02 :
	        ActionBits |= (0x01 << (pos));
	        break;
        case 0x01 :
	        ActionBits |= (0x02 << (pos));
	        break;
        case 0x03 :
	        ActionBits |= (0x03 << (pos));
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
		// Whole power units are scaled by 100 and sent for antenna 1 as both tx and rx values: 30
		// becomes 3000. The value is not checked against LIMIT_POWER_MIN or LIMIT_POWER_MAX here.
		return cmd_set_power( (byte)1, (short)(power * 100), (short)(power * 100));
	}

	@Override
	public byte[] rfid_get_tx_power() {
		// Returns null, so no read-back frame is sent for the current transmit power.
		return null;
	}

	/**
	 * Option 0 adds the antenna byte and no power bytes.
	 */
	@Override
	public byte[] rfid_set_antenna(int ant) {
		return cmd_set_antanna( (byte)0, (byte)ant, null, null);
	}

	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
		// Both arguments are truncated to their low byte.
		return cmd_set_gpio( (byte)gpio, (byte)hilo);
	}

	@Override
	public byte[] rfid_set_region(int region) {
		// Only the low 8 bits of region are sent. REGION_ALL (0xFF) passes through as 0xFF.
		return cmd_set_region( (byte) (region&0x0FF));
	}

	/**
	 * 测试用命令
	 */
	public static void main(String[] argv)
	{
		// Prints frames built with the default static state, so the inventory and read frames show
		// the empty select filter and the 200 timeout.
		byte[] cmd = cmd_get_version();
		System.out.println("cmdGetVersion[] = " + SDK.arrayToText(cmd));
		
		cmd = cmd_buffer_read();
		System.out.println("cmdBufferRead[] = " + SDK.arrayToText(cmd));
		
		cmd = cmd_inventory();
		System.out.println("cmdInventory[] = " + SDK.arrayToText(cmd));
		
		cmd = cmd_ninventory(1);
		System.out.println("cmdNInventory[] = " + SDK.arrayToText(cmd));
		
		cmd = cmd_read(0, (byte)0, (short)0, (byte)12);
		System.out.println("cmdRead[] = " + SDK.arrayToText(cmd));

		// The bytes of the previous read frame are reused as the write payload.
		cmd = cmd_write(0, (byte)0, (short)0, (short)12, cmd);
		System.out.println("cmdWrite[] = " + SDK.arrayToText(cmd));
	}

}
