/*
 * Builds M100 reader command frames as byte arrays and supplies display labels for their command
 * codes. Each static cmd_* method appends its parameters to a ByteStream and passes the bytes to
 * make_cmd. make_cmd wraps them in the head, type, command, 16-bit length, checksum and end bytes.
 * The rfid_* overrides of BaseCmd convert library-level arguments, such as byte positions and
 * whole-unit power, into the units these frames carry, then call the matching cmd_* builder. Only
 * rfid_read changes state, by recording the bank in mMemBank.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidM100Cmd extends BaseCmd {
	private static final boolean DEBUG = false;
	
	/**
	 * Every frame starts with RFID_M100_CMD_HEAD and ends with RFID_M100_CMD_END; make_cmd writes
	 * both, and neither is counted in the checksum.
	 */
	public static final int RFID_M100_CMD_HEAD = 0xbb;
	public static final int RFID_M100_CMD_END = 0x7e;
	
	/**
	 * Frame type byte at offset 1; make_cmd always writes RFID_TYPE_CMD, so this class never
	 * builds ACK or NOTIFY frames.
	 */
	public static final int RFID_TYPE_CMD = 0x00;
	public static final int RFID_TYPE_ACK = 0x01;
	public static final int RFID_TYPE_NOTIFY = 0x02;
	
	/**
	 * Command codes go at offset 2 of a frame and are mapped to labels by toText.
	 */
	public static final int CMD_M100_GET_VERSION = 0x03;
	public static final int CMD_M100_INVENTORY = 0x22;
	public static final int CMD_M100_nINVENTORY = 0x27;
	public static final int CMD_M100_STOP_nINVENTORY = 0x28;
	public static final int CMD_M100_SET_SELECT = 0x0c;
	public static final int CMD_M100_GET_SELECT = 0x0b;
	public static final int CMD_M100_SELECT_MODE = 0x12;
	public static final int CMD_M100_READ = 0x39;
	public static final int CMD_M100_WRITE = 0x49;
	public static final int CMD_M100_LOCK = 0x82;
	public static final int CMD_M100_KILL = 0x65;
	public static final int CMD_M100_GET_QUERY = 0x0d;
	public static final int CMD_M100_SET_QUERY = 0x0e;
	public static final int CMD_M100_SET_REGION = 0x07;
	public static final int CMD_M100_SET_ANTENNA = 0xA8;
	public static final int CMD_M100_SET_CHANNEL = 0xAB;
	public static final int CMD_M100_GET_CHANNEL = 0xAA;
	public static final int CMD_M100_AUTO_CHANNEL = 0xAD;
	public static final int CMD_M100_GET_TX_POWER = 0xB7;
	public static final int CMD_M100_SET_TX_POWER = 0xB6;
	public static final int CMD_M100_SET_TX_FREQ = 0xB0;
	
	public static final int CMD_M100_GET_RX_PARAM = 0xF1;
	public static final int CMD_M100_SET_RX_PARAM = 0xF0;
	public static final int CMD_M100_TEST_RX_SIGNAL = 0xF2;
	public static final int CMD_M100_TEST_RX_RSSI = 0xF3;
	
	public static final int CMD_M100_SET_IO_PORT = 0x1a;
	
	public static final int CMD_M100_SET_NXP_PROTECT = 0xE1;
	public static final int CMD_M100_SET_NXP_CHANGE_EAS =  0xE3;
	public static final int CMD_M100_SET_NXP_EAS_ALARM = 0xE4;
	
	public static final int CMD_M100_ERROR = 0xff;
	
	/**
	 * Upper bound returned by rfid_get_power_max, in the whole units that rfid_set_tx_power takes
	 * before scaling by 100.
	 */
	public static final int LIMIT_POWER_MAX = 26; 
	@Override
	public int rfid_get_power_max(){
		return LIMIT_POWER_MAX;
	}
	
	public RfidM100Cmd(BaseReader reader) {
		super(reader);
	}

	/**
	 * Returns a Chinese display label for a command code, or the generic unknown-command label for
	 * any code without a case; TEST_RX_RSSI and TEST_RX_SIGNAL share one label.
	 */
	@Override
	public String toText(int cmd) {
		switch( cmd ){
		case CMD_M100_GET_VERSION: return "获取版本";
		case CMD_M100_INVENTORY: return "单次轮询";
		case CMD_M100_nINVENTORY: return "多次轮询";
		case CMD_M100_STOP_nINVENTORY: return "停止多次";
		case CMD_M100_SET_SELECT: return "选择标签";
		case CMD_M100_SET_QUERY: return "设置";
		case CMD_M100_GET_QUERY: return "获取";
		case CMD_M100_READ: return "读取数据区";
		case CMD_M100_WRITE: return "写入数据区";
		case CMD_M100_LOCK: return "锁定数据区";
		case CMD_M100_KILL: return "灭活标签";
		case CMD_M100_SET_REGION: return "设置地区";
		case CMD_M100_SET_IO_PORT: return "IO设置";
		case CMD_M100_SET_CHANNEL: return "设置工作信道";
		case CMD_M100_GET_CHANNEL: return "获取工作信道";
		case CMD_M100_SET_ANTENNA: return "设置天线";
		case CMD_M100_SET_TX_FREQ: return "设置载波";
		case CMD_M100_SET_TX_POWER: return "设置功率";
		case CMD_M100_GET_TX_POWER: return "发送功率";
		case CMD_M100_SET_RX_PARAM: return "设置接收参数";
		case CMD_M100_GET_RX_PARAM: return "获取接收设置";
		case CMD_M100_TEST_RX_RSSI: return "测试接收";
		case CMD_M100_TEST_RX_SIGNAL: return "测试接收";
		case CMD_M100_AUTO_CHANNEL: return "自动跳频";
		case CMD_M100_SELECT_MODE: return "选择模式";
		case CMD_M100_ERROR: return "命令错误";
		case CMD_M100_SET_NXP_PROTECT: return "设置NXP保护";
		case CMD_M100_SET_NXP_CHANGE_EAS: return "设置NXP的EAS";
		case CMD_M100_SET_NXP_EAS_ALARM: return "设置NXP的EAS报警";
		}
		return "未知命令:";
	}
	
	/**
	 * Adds len unsigned bytes from start, stopping early at the end of the array, and keeps the
	 * low 8 bits; for bytes 00 22 00 00 the result is 0x22. The 0x000000FF mask stops bytes such
	 * as 0xBB from being sign-extended to negative ints.
	 */
	static int checksum(byte[] array, int start, int len) {
		int d = 0;
		for (int i = 0; i < len && start + i < array.length; i++)
			d += (0x000000FF & array[start+i]);
		return (d & 0xff);
	}

	/**
	 * Same 8-bit sum as checksum, but read from a DataPipe and bounded by its size.
	 */
	static int pipe_checksum(DataPipe _pipe, int _start, int _len) {
		int d = 0;
		for (int i = 0; i < _len && _start + i < _pipe.size(); i++) {
			int a = _pipe.getAt(_start + i) & 0x000000FF;
			d += a;
		}
		return d & 0xFF;
	}
	
	/**
	 * Lays out head, type, cmd, length high, length low, len payload bytes, checksum and end,
	 * hence len+7 bytes. With no payload, CMD_M100_INVENTORY gives BB 00 22 00 00 22 7E.
	 */
	static byte[] make_cmd(byte cmd, byte[] array, int start, int len ) {
		int pos = 0;
		byte[] buffer = new byte[len+7];
		
		buffer[pos ++] = (byte)RFID_M100_CMD_HEAD;
		buffer[pos ++] = (byte)RFID_TYPE_CMD;
		buffer[pos ++] = cmd;
		// Length is written high byte first; only the low 16 bits of len are kept.
		buffer[pos ++] = (byte)(len>>8&0xFF);
		buffer[pos ++] = (byte)(len&0xFF);
		// If array is null or shorter than start+len, the payload bytes not copied stay zero. The
		// length field still reports len, and the checksum counts those zeros.
		if( array != null )
			for( int i = 0; i < len && start+i < array.length; i++ )
				buffer[pos ++] = array[start + i];
		// The checksum covers type, command, both length bytes and the payload (len+4 bytes from
		// offset 1), not the head byte.
		buffer[pos ++] = (byte)checksum(buffer, 1, len+4);
		buffer[pos ++] = (byte)RFID_M100_CMD_END;
		return buffer;
	}
	
	/**
	 * A null param yields a frame with length 0 and no payload.
	 */
	static byte[] make_cmd(byte cmd, byte[] param ){
		if( param != null )
			return make_cmd(cmd, param, 0, param.length);
		return make_cmd(cmd, null, 0, 0);
	}
	
	public static byte[] cmd_get_version(byte version) {
		ByteStream bs = new ByteStream(0);
		bs.put(version);
		return make_cmd((byte)CMD_M100_GET_VERSION, bs.getData());
	}	

	public static byte[] cmd_inventory() {
		return make_cmd((byte)CMD_M100_INVENTORY, null);
	}
	
	/**
	 * Payload is the CMD_M100_INVENTORY code byte followed by count.
	 */
	public static byte[] cmd_ninventory(short count) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb((byte)CMD_M100_INVENTORY);
		bs.putMsb(count);
		return make_cmd((byte)CMD_M100_nINVENTORY, bs.getData());
	}
	
	public static byte[] cmd_stop_ninventory(){
		return make_cmd((byte)CMD_M100_STOP_nINVENTORY, null);
	}
	
	/**
	 * Fields are appended as selParam, Ptr, mask length, Truncate, Mask; Mask must not be null
	 * because its length is read.
	 */
	public static byte[] cmd_set_select_param(byte selParam, int Ptr, byte Truncate, byte[] Mask) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(selParam);
		bs.putMsb(Ptr);
		// Mask length is sent in bits in one byte: a 10-byte mask gives 80, while a 32-byte mask
		// would wrap to 0. rfid_set_select caps masks at 10 bytes.
		bs.putMsb((byte)(Mask.length*8&0xff));
		bs.putMsb(Truncate);
		bs.putMsb(Mask);
		return make_cmd((byte)CMD_M100_SET_SELECT, bs.getData());
	}
	
	public static byte[] cmd_get_select_param() {
		return make_cmd((byte)CMD_M100_GET_SELECT, null);
	}

	public static byte[] cmd_set_select_mode(byte mode ){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(mode);
		return make_cmd((byte)CMD_M100_SELECT_MODE, bs.getData());
	}
	
	/**
	 * Offset and Length are passed through as given; rfid_read supplies them already halved from
	 * byte values.
	 */
	public static byte[] cmd_read(int Password, byte MemBank, short Offset, short Length) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb(MemBank);
		bs.putMsb(Offset);
		bs.putMsb(Length);
		return make_cmd((byte)CMD_M100_READ, bs.getData());
	}

	public static byte[] cmd_write(int Password, byte MemBank, short Offset, short Length, byte[] Data) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb(MemBank);
		bs.putMsb(Offset);
		bs.putMsb(Length);
		bs.putMsb(Data);
		return make_cmd((byte)CMD_M100_WRITE, bs.getData());
	}
	
	/**
	 * Lock is split into its bits above the low byte, cast to a short, then its low byte: 0x0ABCDE
	 * gives 0x0ABC and 0xDE.
	 */
	public static byte[] cmd_lock(int Password, int Lock ) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(Password);
		bs.putMsb((short)((Lock>>8) & 0xffff));
		bs.putMsb((byte)(Lock & 0xff));
		return make_cmd((byte)CMD_M100_LOCK, bs.getData());
	}
	
	public static byte[] cmd_kill(int AccessPassword) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(AccessPassword);
		return make_cmd((byte)CMD_M100_KILL, bs.getData());
	}
	
	public static byte[] cmd_get_query(){
		return make_cmd((byte)CMD_M100_GET_QUERY, null);
	}
	
	public static byte[] cmd_set_query(short query) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(query);
		return make_cmd((byte)CMD_M100_SET_QUERY, bs.getData());
	}

	public static byte[] cmd_set_region(byte region) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(region);
		return make_cmd((byte)CMD_M100_SET_REGION, bs.getData());
	}

	public static byte[] cmd_set_channel(byte CH_Index) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(CH_Index);
		return make_cmd((byte)CMD_M100_SET_CHANNEL, bs.getData());
	}
	
	public static byte[] cmd_get_channel() {
		return make_cmd((byte)CMD_M100_GET_CHANNEL, null);
	}

	/**
	 * 0xFF turns the option on and 0x00 turns it off; cmd_set_tx_continue uses the same encoding.
	 */
	public static byte[] cmd_set_auto(boolean auto) {
		ByteStream bs = new ByteStream(0);
		if( auto )
			bs.putMsb((byte)0xff);
		else
			bs.putMsb((byte)00);
		return make_cmd((byte)CMD_M100_AUTO_CHANNEL, bs.getData());
	}
	
	public static byte[] cmd_get_tx_power() {
		return make_cmd((byte)CMD_M100_GET_TX_POWER, null);
	}
	
	public static byte[] cmd_set_tx_power(short power) {
		ByteStream bs = new ByteStream(0);
		bs.putMsb(power);
		return make_cmd((byte)CMD_M100_SET_TX_POWER, bs.getData());
	}
	
	public static byte[] cmd_set_tx_continue(boolean auto) {
		ByteStream bs = new ByteStream(0);
		if( auto )
			bs.putMsb((byte)0xff);
		else
			bs.putMsb((byte)00);
		return make_cmd((byte)CMD_M100_SET_TX_FREQ, bs.getData());
	}
	
	public static byte[] cmd_get_rx_param() {
		return make_cmd((byte)CMD_M100_GET_RX_PARAM, null);
	}
	
	public static byte[] cmd_set_rx_param(byte mixer_g, byte if_g, short thrd) {
		ByteStream bs = new ByteStream(0);
		bs.put(mixer_g);
		bs.put(if_g);
		bs.put(thrd);
		return make_cmd((byte)CMD_M100_SET_RX_PARAM, bs.getData());
	}
	
	public static byte[] cmd_set_gpio(byte mode, byte gpio, short hilo) {
		ByteStream bs = new ByteStream(0);
		bs.put(mode);
		bs.put(gpio);
		bs.put(hilo);
		return make_cmd((byte)CMD_M100_SET_IO_PORT, bs.getData());
	}
	
	public static byte[] cmd_set_antenna(byte ant) {
		ByteStream bs = new ByteStream(0);
		bs.put(ant);
		return make_cmd((byte)CMD_M100_SET_ANTENNA, bs.getData());
	}
	/**
	 * The init frame sets select mode 2.
	 */
	@Override
	public byte[] rfid_init() {
		return cmd_set_select_mode((byte)2);
	}

	@Override
	public byte[] rfid_reset() {
		return null;
	}

	@Override
	public byte[] rfid_inventory(int slot) {
		return cmd_inventory();
	}

	@Override
	public byte[] rfid_ninventory(int n) {
		return cmd_ninventory((short)n);
	}

	@Override
	public byte[] rfid_stop() {
		return cmd_stop_ninventory();
	}

	/**
	 * Returns null without a mask; otherwise builds a select frame whose pointer is Pos converted
	 * from bytes to bits.
	 */
	@Override
	public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
		if( Mask == null ) return null;
		byte Truncate = (byte)0b00000000;
		// Masks longer than 10 bytes are cut to 10, and the Truncate bit 0x80 is set.
		if( Mask.length > 10 ){
			Truncate = (byte)0b10000000;
			byte[] aMask = new byte[10];
			// TagItem.epc is reversed, so the EPC's first 10 bytes are the array's last 10.
			System.arraycopy(Mask, Mask.length - 10, aMask, 0, 10);
			Mask = aMask;
		}
		// In bank 1, a position of 0 is moved to 4, so the pointer becomes 32 bits and the match
		// starts after the first 4 bytes of that bank.
		if( Bank == 1 && Pos == 0 ) Pos += 4;
		byte sel = cmd_make_selParam(0,1,Bank);
		return cmd_set_select_param(sel, Pos*8, 
				Truncate, Mask);
	}

	@Override
	public byte[] rfid_get_select() {
		return cmd_get_select_param();
	}

	/**
	 * Byte position and length become 16-bit word counts by halving, with odd values rounded down:
	 * Pos 4 and Len 12 give offset 2 and length 6.
	 */
	@Override
	public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
		// The bank is stored in the inherited mMemBank before the frame is built.
		mMemBank = Bank;
		return cmd_read(Password, (byte)Bank, (short)(Pos/2), (short)(Len/2));
	}

	/**
	 * Returns null for null data. Position and data length are halved into a word offset and a
	 * word count for cmd_write.
	 */
	@Override
	public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data) {
		if( data == null ) return null;
		byte[] pdata = data;
		// Bank 1 with Pos -1 selects a special layout. The data is padded to a multiple of 4
		// bytes, two extra bytes follow it, and the write starts at byte 2, which is word offset
		// 1.
		if( Bank==1 && Pos == -1 ){
			// Capping at 60 bytes keeps the count written to the last byte, (60/4)<<4 = 0xF0,
			// within one byte; 64 bytes would give 16<<4 = 256.
			if( data.length > 60 ){
				byte[] newData = new byte[60];
				System.arraycopy(data, 0, newData, 0, newData.length);
				data = newData;
			}
			// Rounds up to a multiple of 4: 12 stays 12 and 13 becomes 16. The padding bytes stay
			// zero.
			int len = ((data.length+3)/4)*4;
			Pos = 2;
			pdata = new byte[len+2];
			System.arraycopy(data, 0, pdata, 0, data.length);
			// For 12 data bytes, len is 12, pdata is 14 bytes, pdata[12] is 0 and pdata[13] is
			// 3<<4 = 0x30; cmd_write then gets offset 1 and a length of 7 words.
			pdata[len+1] = (byte)(((data.length+3)/4)<<4);
			pdata[len] = 0;
		}
		return cmd_write(Password, (byte)Bank, (short)(Pos/2), (short)(pdata.length/2), pdata);
	}

	@Override
	public byte[] rfid_lock(int Password, int Bank, int LockType) {
		// Bank is not used; LockType goes to cmd_lock whole, mask and action.
		return cmd_lock(Password, LockType);
	}

	@Override
	public byte[] rfid_kill(int Password) {
		return cmd_kill(Password);
	}

	/**
	 * Power in whole units is sent multiplied by 100, so 26 becomes 2600; the short cast keeps
	 * values up to 327 intact.
	 */
	@Override
	public byte[] rfid_set_tx_power(int power) {
		return cmd_set_tx_power((short)(power*100));
	}

	@Override
	public byte[] rfid_get_tx_power() {
		return cmd_get_tx_power();
	}
	
	@Override
	public byte[] rfid_set_antenna(int ant) {
		return cmd_set_antenna((byte)(ant));
	}
	
	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
		// Mode 1 sets the level of the port.
		return cmd_set_gpio((byte)1, (byte)gpio, (short)hilo);
	}

	/**
	 * Only the low byte of region is sent.
	 */
	@Override
	public byte[] rfid_set_region(int region) {
		return cmd_set_region((byte)(region&0xff));
	}
}
