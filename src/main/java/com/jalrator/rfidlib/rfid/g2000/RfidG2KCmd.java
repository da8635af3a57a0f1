/*
 * Builds the byte frames for a UHF RFID reader protocol and decodes a few of its reply payloads.
 * Most cmd_ builders pack their parameters into a ByteStream, usually as tag-byte/value pairs, and
 * hand them to make_cmd. make_cmd wraps the payload with a head byte, a 32-bit command code, a
 * 16-bit length and a CRC-16. The rfid_ overrides of BaseCmd adapt generic calls to these
 * builders, taking the antenna value from the reader. The static select and fastRead objects are
 * shared by every instance. A filter stored through cmd_set_select is added to each later read,
 * write, lock, kill or ninventory frame until it is replaced. The ack_ methods parse reply
 * payloads into small result objects.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidG2KCmd extends BaseCmd{
	private static final boolean DEBUG = false;
	private static final String TAG = "RfidG2KCmd";
	
	/**
	 * Written as the first byte of every frame; the CRC computed in make_cmd starts after it, so
	 * this byte is not covered.
	 */
	final static int RFID_G2K_CMD_HEAD = 0x5A;
	
	final static int RFID_G2K_PRE_TYPE_READER = 0x00000000;
	final static int RFID_G2K_PRE_TYPE_ROUTER = 0x0F000000;
	
	final static int RFID_G2K_PRE_VERSION = 0x00010000;
	final static int RFID_G2K_PRE_485_FLAG = 0x00002000;
	
	final static int RFID_G2K_PRE_NOTIFY_D = 0x00000000;
	final static int RFID_G2K_PRE_NOTIFY_U = 0x00001000;
	
	final static int RFID_G2K_PRE_CLASS_ERROR = 0x00000000;
	final static int RFID_G2K_PRE_CLASS_READER = 0x00010100;
	final static int RFID_G2K_PRE_CLASS_TAG = 0X00010200;
	final static int RFID_G2K_PRE_CLASS_LOGS = 0x00000300;
	final static int RFID_G2K_PRE_CLASS_UPDATE = 0x00000400;
	final static int RFID_G2K_PRE_CLASS_TEST = 0x00000500;
	
	/**
	 * Each command code is a bitwise OR of a notify flag, a class value and an index. For example,
	 * SET_POWER is 0 | 0x00010200 | 0x0001 = 0x00010201, which make_cmd sends as the bytes 00 01
	 * 02 01.
	 */
	final static int CMD_G2K_GET_INFO = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0000);
	final static int CMD_G2K_GET_VERSION = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0001);
	final static int CMD_G2K_SET_UART = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0002);
	final static int CMD_G2K_GET_UART = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0003);
	final static int CMD_G2K_SET_IP = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0004);
	final static int CMD_G2K_GET_IP = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0005);
	
	final static int CMD_G2K_GET_MAC= (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0006);
	final static int CMD_G2K_SET_SERVER_CLIENT = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0007);
	
	
	final static int CMD_G2K_GET_SERVER_CLIENT = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0008);
	final static int CMD_G2K_SET_GPIO = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0009);
	final static int CMD_G2K_GET_GPIO = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000A);
	final static int CMD_G2K_SET_GPIO_INTR = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000B);
	
	final static int CMD_G2K_GET_GPIO_INTR = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000C);
	final static int CMD_G2K_SET_WEGEN = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000D);
	final static int CMD_G2K_GET_WEGEN = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000E);
	final static int CMD_G2K_RESET = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x000F);
	final static int CMD_G2K_SET_SYS_TIME = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0010);
	final static int CMD_G2K_GET_SYS_TIME = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0011);
	final static int CMD_G2K_GET_CONNECTION = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0012);
	final static int CMD_G2K_SET_MAC = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0013);
	final static int CMD_G2K_RESTORY_FACTORY = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0014);
	final static int CMD_G2K_SET_RS485_ADDR = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0015);
	final static int CMD_G2K_GET_RS485_ADDR = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x0016);
	
	final static int CMD_G2K_SET_BEEPER_OWNER = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x001E);
	final static int CMD_G2K_SET_BEEPER_MODE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_READER | 0x001F);
	
	final static int CMD_G2K_GET_READER_INFO = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0000);
	final static int CMD_G2K_SET_POWER = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0001);
	final static int CMD_G2K_GET_POWER = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0002);
	final static int CMD_G2K_SET_RF_FREQ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0003);
	final static int CMD_G2K_GET_RF_FREQ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0004);
	final static int CMD_G2K_SET_WORK_FREQ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0005);
	final static int CMD_G2K_GET_WORK_FREQ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0006);
	final static int CMD_G2K_SET_ANTANA = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0007);
	final static int CMD_G2K_GET_ANTANA = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0008);
	final static int CMD_G2K_SET_INVENTORY_PARAM = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0009);
	final static int CMD_G2K_GET_INVENTORY_PARAM = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x000A);
	final static int CMD_G2K_SET_IDLE_TIME = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x000B);
	final static int CMD_G2K_GET_IDLE_TIME = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x000C);
	
	final static int CMD_G2K_SET_RF_BASE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x000D);
	final static int CMD_G2K_GET_RF_BASE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x000E);
	
	/**
	 * These codes carry the 0x1000 notify bit. INVENTORY is 0x00001000 | 0x00010200 = 0x00011200,
	 * which appears on the wire as 00 01 12 00.
	 */
	final static int CMD_G2K_INVALID = (RFID_G2K_PRE_NOTIFY_U | 0x0000);
	final static int CMD_G2K_INVENTORY = (RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x0000);
	final static int CMD_G2K_INVENTORY_END  = (RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x0001);
	final static int CMD_G2K_INVENTORY_ANT =   (RFID_G2K_PRE_NOTIFY_U | RFID_G2K_PRE_CLASS_TAG | 0x0002);
	
	
	final static int CMD_G2K_READ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0010);
	final static int CMD_G2K_WRITE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0011);
	final static int CMD_G2K_LOCK = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0012);
	final static int CMD_G2K_KILL = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0013);
	
	final static int CMD_G2K_6B_READ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0040);
	final static int CMD_G2K_6B_WRITE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0041);
	final static int CMD_G2K_6B_LOCK = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0042);
	final static int CMD_G2K_6B_QUERY_LOCK = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0043);
	
	final static int CMD_G2K_GB_READ = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0050);
	final static int CMD_G2K_GB_WRITE = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0051);
	final static int CMD_G2K_GB_LOCK = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0052);
	final static int CMD_G2K_GB_KILL = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x0053);
	
	final static int CMD_G2K_STOP = (RFID_G2K_PRE_NOTIFY_D | RFID_G2K_PRE_CLASS_TAG | 0x00FF);
	
	/** 功率值上下限*/
	
	public final static int  LIMIT_POWER_MAX = 36;  /* DBm */
	/**
	 * Only the maximum is exposed, through rfid_get_power_max; cmd_set_output_power sends its
	 * value without checking it against either bound.
	 */
	public final static int  LIMIT_POWER_MIN=  5;    /* DBm */
	
	/**
	 * When true, cmd_write appends a tag-3 field with value 0 to every write frame.
	 */
	private static boolean UseBlockWrite = false;
	
	/**
	 * Holds the select filter that cmd_put_select writes into frames. offset and lenght are stored
	 * in bits, because cmd_set_select multiplies by 8; data is the mask bytes.
	 */
	public static class XSelect{
		byte bank;
		short offset;
		byte lenght;
		byte[] data;
	}
	
	/**
	 * Read by cmd_ninventory to decide which extra read field to add. The bank value picks the
	 * tag: 2 adds tag 2, 3 adds tag 3, 0 adds tag 4. With all fields left at their zero defaults,
	 * none of these fields and no password field is added.
	 */
	public static class XFastRead{
		int password;
		byte bank;
		int offset;
		int lenght;
	}
	
	/**
	 * Static, so a filter set through any instance applies to frames built by every instance and
	 * by the static builders.
	 */
	static XSelect select = new XSelect();
	static XFastRead fastRead = new XFastRead();
	
	/**
	 * Computes a CRC-16 MSB-first, with polynomial 0x1021, initial value 0, no bit reflection and
	 * no final XOR. Each byte is XORed into the high byte, and then 8 shift steps run. Example:
	 * the single byte 0x01 gives crc 0x0100. After seven shifts this is 0x8000. The eighth shift
	 * overflows, so it XORs in the polynomial, giving 0x1021.
	 */
	static short make_crc16_msb(byte[] data, int offset, int len )
	{   
	    int PRESET_VALUE = 0x0000;
	    int POLYNOMIAL = 0x1021;
	    int crc = PRESET_VALUE ;
	    for (int i = 0; i < len; i++)
	    {   
	    	crc ^= (data[offset+i] & 0xff)<<8  ;
	    	// The int would otherwise keep bits above 16 between steps; masking keeps the state to
	    	// the 16-bit register.
	    	crc = ( crc & 0xffff );  // 16bit 
	        for( int j=0; j<8; j++ )
	        {   
	            if( (crc & 0x8000 ) != 0 )
	            {   
	                crc <<= 1;  // float bit0 
	                crc ^= POLYNOMIAL;
	            }else {
	            	crc <<= 1;  // float bit0 
	            }
	            crc = ( crc & 0xffff );  // 16bit
	        }
	    }
	    return (short)(crc & 0xffff);
	}
	
	/**
	 * Same algorithm as the array version, reading bytes through DataPipe.getAt. Both versions
	 * must give equal results so that frames built here and checks done on received pipe data
	 * agree.
	 */
	static short make_crc16_msb(DataPipe dp, int offset, int len )
	{   
	    int PRESET_VALUE = 0x0000;
	    int POLYNOMIAL = 0x1021;
	    int crc = PRESET_VALUE ;
	    for (int i = 0; i < len; i++)
	    {   
	    	crc ^= (dp.getAt(offset+i) & 0xff)<<8  ;
	    	crc = ( crc & 0xffff );  // 16bit 
	        for( int j=0; j<8; j++ )
	        {   
	            if( (crc & 0x8000 ) != 0 )
	            {   
	                crc <<= 1;  // float bit0 
	                crc ^= POLYNOMIAL;
	            }else {
	            	crc <<= 1;  // float bit0 
	            }
	            crc = ( crc & 0xffff );  // 16bit
	        }
	    }
	    return (short)(crc & 0xffff);
	}
	
	public RfidG2KCmd(BaseReader rd) {
		super(rd);
	}
	

	
	@Override
	public int rfid_get_power_max(){
		return LIMIT_POWER_MAX;
	}
	
	/**
	 * Maps a command code to a Chinese label for display. Codes with no case, including the upload
	 * codes and INVALID, fall to the default, which appends the decimal code.
	 */
	@Override
	public String toText(int cmd){
		switch (cmd) {
		case CMD_G2K_GET_INFO:
			return "获取信息";
			
		case CMD_G2K_GET_VERSION:
			return "获取版本";
		case CMD_G2K_SET_UART:
			return "设置波特率";
		case CMD_G2K_GET_UART:
			return "获取波特率";
		case CMD_G2K_SET_IP:
			return "设置IP";
		case CMD_G2K_GET_IP:
			return "获取IP";
		case CMD_G2K_GET_MAC:
			return "获取MAC地址";
		case CMD_G2K_SET_SERVER_CLIENT:
			return "设置服务器/客户端";
		case CMD_G2K_GET_SERVER_CLIENT:
			return "设置服务器/客户端";
		case CMD_G2K_SET_GPIO:
			return "设置端口值";
		case CMD_G2K_GET_GPIO:
			return "获取端口值";
		case CMD_G2K_SET_GPIO_INTR:
			return "获取端口值";
		case CMD_G2K_GET_GPIO_INTR:
			return "获取端口值";
		case CMD_G2K_SET_WEGEN:
			return "设置韦根";
		case CMD_G2K_GET_WEGEN:
			return "获取韦根";
		case CMD_G2K_RESET:
			return "复位";
		case CMD_G2K_SET_SYS_TIME:
			return "获取系统时间";
		case CMD_G2K_GET_SYS_TIME:
			return "获取系统时间";
		case CMD_G2K_GET_CONNECTION:
			return "获取连接状态";
		case CMD_G2K_SET_MAC:
			return "获取端口值";
		case CMD_G2K_RESTORY_FACTORY:
			return "恢复工场设置";
		case CMD_G2K_SET_RS485_ADDR:
			return "设置485地址";
		case CMD_G2K_GET_RS485_ADDR:
			return "获取485地址";
		case CMD_G2K_SET_BEEPER_OWNER:
			return "设置蜂鸣器控制端";
		case CMD_G2K_SET_BEEPER_MODE:
			return "设置蜂鸣器模式";
		case CMD_G2K_GET_READER_INFO:
			return "获取读写器信息";
			
		case CMD_G2K_SET_POWER:
			return "配置读写器功率";
		case CMD_G2K_GET_POWER:
			return "查询读写器功率";
		case CMD_G2K_SET_RF_FREQ:
			return "设置频率值";
		case CMD_G2K_GET_RF_FREQ:
			return "获取频率值";
		case CMD_G2K_SET_WORK_FREQ:
			return "配置读写器工作频率";
		case CMD_G2K_GET_WORK_FREQ:
			return "获取读写器工作频率";
		case CMD_G2K_SET_ANTANA:
			return "设置天线";
		case CMD_G2K_GET_ANTANA:
			return "获取天线";
		case CMD_G2K_SET_INVENTORY_PARAM:
			return "配置标签上传参数";
		case CMD_G2K_GET_INVENTORY_PARAM:
			return "获取标签上传参数";
		case CMD_G2K_SET_IDLE_TIME:
			return "配置读写器自动空闲模式";
		case CMD_G2K_GET_IDLE_TIME:
			return "获取读写器自动空闲模式";
		case CMD_G2K_SET_RF_BASE:
			return "配置基带";
		case CMD_G2K_GET_RF_BASE:
			return "获取基带";
		case CMD_G2K_READ:
			return "6C标签-读";
		case CMD_G2K_WRITE:
			return "6C标签-写";
		case CMD_G2K_LOCK:
			return "6C标签-锁";
		case CMD_G2K_KILL:
			return "6C标签-杀";
		case CMD_G2K_6B_READ:
			return "6B标签-读";
		case CMD_G2K_6B_WRITE:
			return "6B标签-写";
		case CMD_G2K_6B_LOCK:
			return "6B标签-锁";
		case CMD_G2K_6B_QUERY_LOCK:
			return "6B标签-查锁";
		case CMD_G2K_GB_READ:
			return "GB标签-读";
		case CMD_G2K_GB_WRITE:
			return "GB标签-写";
		case CMD_G2K_GB_LOCK:
			return "GB标签-锁";
		case CMD_G2K_GB_KILL:
			return "GB标签-杀";
		case CMD_G2K_STOP:
			return "停止扫描";
		default:
			return "未知操作:"+cmd;
		}
		
	}
	/**
	 *  生成从第startp 到len的checksum 值 
	 * @param data 数据缓冲区.
	 * @param start 缓冲区起始
	 * @param len 计算checksum 的长度.
	 * @return checksum 值
	 */
	static int checksum(byte[] data, int start, int len)
	{
		// The short CRC is widened with sign extension, so values of 0x8000 and above come back as
		// negative ints. Callers must mask, as make_cmd does with & 0xff on each byte.
		return make_crc16_msb(data, start, len);
	}
	static int pipe_checksum(DataPipe dp, int start, int len)
	{
		return make_crc16_msb(dp, start, len);
	}
	
	/**
	 * Frame layout: head (1 byte), command code (4 bytes, big-endian), payload length (2 bytes,
	 * big-endian), payload, CRC (2 bytes, big-endian). That is len+9 bytes in total. For an empty
	 * payload the frame is 9 bytes.
	 */
	private static byte[] make_cmd(byte addr, int cmd, byte[] param, int start,  int len)
	{
		int cp = 0;
		byte[] pkt = new byte[len+9];
		
		pkt[cp++] = RFID_G2K_CMD_HEAD;
		pkt[cp++] = (byte)(cmd>>24&0xff);
		pkt[cp++] = (byte)(cmd>>16&0xff);
		pkt[cp++] = (byte)(cmd>>8&0xff);
		pkt[cp++] = (byte)(cmd&0xff);
		
		pkt[cp++] = (byte)(len>>8&0xff);
		pkt[cp++] = (byte)(len&0xff);
		
		if (param != null)
		{
			// The copy stops at whichever comes first, len bytes or the end of param, so a start
			// offset never reads past the array.
			for (int i=0; i<len && (start+i)<param.length; i++) 
			{
				pkt[cp++] = param[start+i]; 
			}
		}
		
		
		// The CRC covers the command code, the length and the payload, which is 6+len bytes
		// starting after the head. For a zero-length command that is 6 bytes.
		int crc = checksum(pkt, 1, 6+len);
		
		pkt[cp++] = (byte)((crc>>8)&0xff);
		pkt[cp] = (byte)(crc&0xff);
		
		return pkt;
	}
	
	/**
	 * A null param produces a zero-length payload. Otherwise the whole array is copied from index
	 * 0.
	 */
	private static byte[] make_cmd(int cmd, byte[] param)
	{
		if (param != null)
			return make_cmd(mAddress, cmd, param,0, param.length);
		else
			return make_cmd(mAddress, cmd, null, 0, 0);
	}
	
	
	private static byte[] make_cmd(int cmd)
	{
		return make_cmd(mAddress, cmd, null, 0, 0);
	}
	
	public static byte[] cmd_get_reader_info()
	{
		return make_cmd(CMD_G2K_GET_READER_INFO);
	}
	
	/**
	 * Decoded reply of GET_READER_INFO. Optional fields that are absent from the reply keep their
	 * defaults: null or 0.
	 */
	class AckReaderInfo
	{
		byte[] sn;
		int PowerOnTime;
		byte[] based_version;
		int app_version;
		byte[] os_version;
		byte[] app_compiler;
	}
	
	/**
	 * The reply is read in this order: a 16-bit length, that many serial-number bytes, a
	 * 32-bit-typed power-on time, a second 16-bit length, and the base-version bytes. After that
	 * come up to three tagged optional fields.
	 */
	AckReaderInfo ack_get_reader_info(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		
		byte pid = 0;
		short len = 0;
		AckReaderInfo a = new AckReaderInfo();
		
		len = bs.getMsb(len);
		a.sn = bs.getMsb(a.sn, len);
		a.PowerOnTime = bs.getMsb(a.PowerOnTime);
		len = bs.getMsb(len);
		a.based_version = bs.getMsb(a.based_version, len);
		
		// The loop runs at most three times and stops early when the stream is exhausted, so a
		// short reply leaves the remaining optional fields unset.
		for (int i = 0; i< 3; i++){
			if (bs.isEmpty()){
				break;
			}
			pid = bs.getMsb(pid);
			// An unknown tag reads no value, so the next byte is taken as the next tag.
			switch(pid){
			case 1:
				// Unlike the other fields, this one is read with get rather than getMsb.
				a.app_version = bs.get(a.app_version);
				break;
			case 2:
				len = bs.getMsb(len);
				a.os_version = bs.getMsb(a.os_version, len);
				break;
			case 3:
				len = bs.getMsb(len);
				a.app_compiler = bs.getMsb(a.app_compiler, len);
				break;
			}
		}
		return a;
	}
	
	public static byte[] cmd_get_based_version()
	{
		return make_cmd(CMD_G2K_GET_VERSION);
	}
	
	public class AckBasedVersion
	{
		public int based_version;
	}
	
	/**
	 * The reply payload is a single value assigned to based_version.
	 */
	AckBasedVersion ack_get_based_version(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		
		AckBasedVersion a = new AckBasedVersion();
		a.based_version = bs.getMsb(a.based_version);
		return a;
	}
	
	
	/**
	 * The payload is just the single byte n.
	 */
	public static byte[] cmd_set_uart(byte n)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(n);
		return make_cmd(CMD_G2K_SET_UART, bs.getData());
	}
	
	/**
	 * Shared result holder for replies that carry a single status byte.
	 */
	public class AckByteResult
	{
		public byte result;
	}
	
	/**
	 * Reads the first byte of the reply as the result; any further bytes are ignored.
	 */
	AckByteResult ack_set_baud(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		AckByteResult a = new AckByteResult();
		a.result = bs.getMsb(a.result);
		return a;
	}
	
	
	public static byte[] cmd_get_uart()
	{
		return make_cmd(CMD_G2K_GET_UART);
	}
	
	AckByteResult ack_get_baud(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		AckByteResult a = new AckByteResult();
		a.result = bs.getMsb(a.result);
		return a;
	}
	
	/**
	 * The payload is two bytes: the GPIO number followed by the level.
	 */
	public static byte[] cmd_set_gpio(byte io, byte hilo)
	{
		ByteStream bs = new ByteStream(0);
		bs.putMsb(io);
		bs.putMsb(hilo);
		return make_cmd(CMD_G2K_SET_GPIO, bs.getData());
	}
	
	AckByteResult ack_set_gpio(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		AckByteResult a = new AckByteResult();
		a.result = bs.getMsb(a.result);
		return a;
	}
	
	public static byte[] cmd_get_gpio()
	{
		return make_cmd(CMD_G2K_GET_GPIO);
	}
	
	public class AckGpioResult
	{
		public byte gpio1;
		public byte gpio2;
		public byte gpio3;
		public byte gpio4;
	}
	
	/**
	 * Reads up to four tag/value pairs. Tags 1 to 4 fill gpio1 to gpio4, so the order in the reply
	 * does not matter. Pins missing from the reply stay 0, and an unknown tag consumes no value
	 * byte.
	 */
	public AckGpioResult ack_get_gpio(byte[] param)
	{
		ByteStream bs = new ByteStream(param);
		AckGpioResult a = new AckGpioResult();
		byte pid = 0;
		for (int i=0; i<4; i++){
			if (bs.isEmpty()){
				break;
			}
			pid = bs.getMsb(pid);
			switch(pid){
			case 1:
				a.gpio1= bs.getMsb(a.gpio1);
				break;
			case 2:
				a.gpio2 = bs.getMsb(a.gpio2);
				break;
			case 3:
				a.gpio3 = bs.getMsb(a.gpio3);
				break;
			case 4:
				a.gpio4 = bs.getMsb(a.gpio4);
				break;
			}
		}
		return a;
	}
	
	
	public static byte[] cmd_reset()
	{
		return make_cmd(CMD_G2K_RESET);
	}
	
	/**
	 * Only the low 8 bits of baud are sent, so the caller must pass a value that fits in one byte.
	 */
	public static byte[] cmd_set_uart_baudrate(int baud){
		byte[] data = {(byte) baud};
		return make_cmd(CMD_G2K_SET_UART, data);
	}
	
	public static byte[] cmd_get_firmware_version(){
		return make_cmd(CMD_G2K_GET_VERSION);
	}
	public static byte[] cmd_set_reader_address(int addr){
		byte[] data = {(byte) addr};
		return make_cmd(CMD_G2K_SET_RS485_ADDR, data);
		
	}
	
	/**
	 * The payload is one byte holding the low 8 bits of ant.
	 */
	public static byte[] cmd_set_work_antenna(int ant){
		byte[] data = {(byte) ant};
		return make_cmd(CMD_G2K_SET_ANTANA, data);
	}
	public static byte[] cmd_get_work_antenna(){
		return make_cmd(CMD_G2K_GET_ANTANA);
	}
	
	/**
	 * Sends a single index/power pair with index 1, the same shape cmd_set_output_powers uses for
	 * each entry.
	 */
	public static byte[] cmd_set_output_power(int power){
		byte[] data = {1, (byte) power};
		return make_cmd(CMD_G2K_SET_POWER,data);
	}

	/**
	 * Writes one index/power pair per element, with indexes starting at 1. For example, {30, 25}
	 * gives the payload 01 1E 02 19. An empty array gives an empty payload, and a null array
	 * throws.
	 */
	public static byte[] cmd_set_output_powers(byte[] powers){
		ByteStream bs = new ByteStream(0);
		for (int i = 0; i < powers.length; i++) {
			bs.putMsb((byte)(i+1));
			bs.putMsb(powers[i]);
		}
		
		return make_cmd(CMD_G2K_SET_POWER,bs.getData());
	}
	
	
	/**
	 * Passing null to make_cmd yields a zero-length payload, just as the one-argument overload
	 * does.
	 */
	public static byte[] cmd_get_output_power(){
		return make_cmd(CMD_G2K_GET_POWER, null);
	}
	
	public static byte[] cmd_set_region(int region){
		byte[] data = {(byte) region};
		return make_cmd(CMD_G2K_SET_RF_FREQ,data);
	}
	
	public static byte[] cmd_get_region(){
		return make_cmd(CMD_G2K_GET_RF_FREQ);
	}
	
	/**
	 * The payload is the region byte followed by two fixed bytes.
	 */
	public static byte[] cmd_set_auto(int region){
		byte[] data = {(byte) region, 2, 1};
		return make_cmd(CMD_G2K_SET_WORK_FREQ,data);
	}
	


	public static byte[] cmd_set_beeper_mode(int mode){
		byte[] data = {(byte) mode};
		return make_cmd(CMD_G2K_SET_BEEPER_MODE,data);
	}
	
	
	/**
	 * Adds the select filter as one tagged field: the tag rfu, then a 16-bit length, then bank,
	 * offset, lenght and the mask bytes. Nothing is written unless a filter is stored.
	 */
	public static void cmd_put_select(ByteStream bs, int rfu){
		// A filter with bank 0 is never emitted, even when mask data is present.
		if (select.bank != (byte)0x00 && select.data != null){
			bs.putMsb((byte) rfu);
			// The length counts bank (1), offset (2) and lenght (1) plus the mask. A 12-byte mask
			// therefore gives 16.
			bs.putMsb((short)(4+select.data.length));
			bs.putMsb(select.bank);
			bs.putMsb(select.offset);
			bs.putMsb(select.lenght);
			bs.putMsb(select.data);
		}
	}
	
	/**
	 * Four tag/value pairs: tag 1 carries the fixed antenna byte 0xFF, tag 2 carries Q, tag 3
	 * carries session and tag 4 carries target. Each value is truncated to one byte.
	 */
	public static byte[] cmd_set_session(int session, int target, int Q){
		ByteStream bs = new ByteStream(0);
		bs.putMsb((byte) 1);
		bs.putMsb((byte) (0xFF)); // ant
		bs.putMsb((byte) 2);
		bs.putMsb((byte) Q);
		bs.putMsb((byte) 3);
		bs.putMsb((byte) session);
		bs.putMsb((byte) 4);
		bs.putMsb((byte) target);
		
		return make_cmd(CMD_G2K_SET_INVENTORY_PARAM, bs.getData());
	}
	
	public static byte[] cmd_read_gpio_value(){
		
		return make_cmd(CMD_G2K_GET_GPIO, null);
	}
	
	public static byte[] cmd_write_gpio_value(int Gpio, int Value){
		byte[] data = {(byte) Gpio, (byte) Value};
		return make_cmd(CMD_G2K_SET_GPIO, data);
	}
	
	/**
	 * The payload is ant followed by the byte 0, sent under the READ command code. Unlike
	 * cmd_ninventory, this frame includes no select filter and no fastRead fields.
	 */
	public static byte[] cmd_inventory(int ant){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		bs.putMsb((byte) 0);
		return make_cmd(CMD_G2K_READ, bs.getData());
	}
	/**
	 * Starts like cmd_inventory but with the byte 1. It then appends the stored select filter
	 * under tag 1 and any fastRead fields, all under the READ command code.
	 */
	public static byte[] cmd_ninventory(int ant){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		bs.putMsb((byte) 1);
		
		cmd_put_select(bs, 1);
		
		// Each bank value matches at most one of these branches, and a zero length adds nothing.
		if (fastRead.bank == 2 && fastRead.lenght > 0){
			bs.putMsb((byte) 2);
			bs.putMsb((byte) 1);
			bs.putMsb(fastRead.lenght);
		}
		
		if (fastRead.bank == 3 && fastRead.lenght > 0){
			bs.putMsb((byte) 3);
			bs.putMsb(fastRead.offset);
			bs.putMsb(fastRead.lenght);
		}
		
		if (fastRead.bank == 0 && fastRead.lenght > 0){
			bs.putMsb((byte) 4);
			bs.putMsb(fastRead.offset);
			bs.putMsb(fastRead.lenght);
		}
		
		// Any nonzero password is added as tag 5, unless fastRead.bank is 0xFF.
		if (fastRead.bank != (byte) 0xff && fastRead.password != 0){
			bs.putMsb((byte) 5);
			bs.putMsb(fastRead.password);
		}
		
		return make_cmd(CMD_G2K_READ, bs.getData());
	}
	public static byte[] cmd_stop(){
		return make_cmd(CMD_G2K_STOP);
	}
	
	/**
	 * Builds the same field layout as cmd_ninventory, but takes bank, offset, length and password
	 * from the arguments instead of fastRead. A bank other than 0, 2 or 3 adds no read field.
	 */
	public static byte[] cmd_read(int ant, int Password, byte Bank, short Offset, byte Lenght){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		bs.putMsb((byte) 1);
		
		cmd_put_select(bs, 1);
		
		if (Bank == 2 ){
			bs.putMsb((byte) 2);
			bs.putMsb((byte) 1);
			bs.putMsb(Lenght);
		}
		
		if (Bank == 3 ){
			bs.putMsb((byte) 3);
			bs.putMsb(Offset);
			bs.putMsb(Lenght);
		}
		
		if (Bank == 0 ){
			bs.putMsb((byte) 4);
			bs.putMsb(Offset);
			bs.putMsb(Lenght);
		}
		
		if (Password != 0){
			bs.putMsb((byte) 5);
			bs.putMsb(Password);
		}
		
		return make_cmd(CMD_G2K_READ, bs.getData());
	}
	
	/**
	 * The payload is ant, bank, offset, the 16-bit byte count of Data and the Data bytes. These
	 * are followed by optional tagged fields: select (tag 1), password (tag 2) and block write
	 * (tag 3).
	 */
	public static byte[] cmd_write(int ant, int Password, byte Bank, short Offset, byte Lenght, byte[] Data){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		
		bs.putMsb(Bank);
		bs.putMsb(Offset);
		bs.putMsb((short) Data.length);
		bs.putMsb(Data);
		
		// The select filter goes after the fixed fields, and its tag 1 is why the password here
		// uses tag 2.
		cmd_put_select(bs, 1);
		if (Password != 0){
			bs.putMsb((byte) 2);
			bs.putMsb(Password);
		}
		
		if (UseBlockWrite){
			bs.putMsb((byte) 3);
			bs.putMsb((byte) 0);
			
		}
		
		return make_cmd(CMD_G2K_WRITE, bs.getData());
	}
	
	/**
	 * The payload is ant, bank and lock type, followed by the select filter under tag 1 and a
	 * nonzero password under tag 2.
	 */
	public static byte[] cmd_lock(int ant, int PassWord, byte Bank, byte LockType){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		
		bs.putMsb(Bank);
		bs.putMsb(LockType);
		
		cmd_put_select(bs, 1);
		
		if (PassWord != 0){
			bs.putMsb((byte) 2); //rfu 2
			bs.putMsb(PassWord);
		}
		
		return make_cmd(CMD_G2K_LOCK, bs.getData());
		
	}
	/**
	 * The payload is ant, then the kill password, then the select filter. The password is always
	 * written, even when it is 0.
	 */
	public static byte[] cmd_kill(int ant, int KillPassword){
		ByteStream bs = new ByteStream(0);
		bs.putMsb(ant);
		
		bs.putMsb(KillPassword);
		
		cmd_put_select(bs, 1);
		
		return make_cmd(CMD_G2K_KILL, bs.getData());
	}
	
	/**
	 * Narrows the reader's antenna value to int; this becomes the first payload field of the
	 * tag-operation frames.
	 */
	int getAnatannas(){
		return (int) reader.getAntennas();
	}
	
	/**
	 * Stores the filter in the shared select object. Pos is multiplied by 8 and the mask length is
	 * counted in bits. Example: bank 1, Pos 0 and a 12-byte mask store offset 0 and lenght 96. A
	 * null mask clears the data, which turns the filter off.
	 */
	static void cmd_set_select(int Bank, int Pos, byte[] Mask){
		select.bank = (byte) (Bank & 0xff);
		select.offset = (short)((Pos&0xffff) * 8);
		if (Mask != null){
			select.data = Mask.clone();
			// The bit count is cut to 8 bits, so a 32-byte mask (256 bits) stores 0.
			select.lenght = (byte) ((select.data.length * 8) & 0xff);
		}else {
			select.data = null;
			select.lenght = 0;
		}
	}
	
	
	/**
	 * The initial frame is simply the stop frame.
	 */
	@Override
	public byte[] rfid_init() {
		return cmd_stop();
	}



	@Override
	public byte[] rfid_reset() {
		return cmd_reset();
	}



	/**
	 * The antenna field comes from the reader; the resulting frame is the one cmd_inventory
	 * builds.
	 */
	@Override
	public byte[] rfid_inventory(int mode) {
		return cmd_inventory(getAnatannas());
	}



	@Override
	public byte[] rfid_ninventory(int mode) {
		return cmd_ninventory(getAnatannas());
	}



	@Override
	public byte[] rfid_stop() {
		return cmd_stop();
	}



	/**
	 * Only stores state and returns null, so there is no frame to send. The filter takes effect in
	 * the frames built afterwards.
	 */
	@Override
	public byte[] rfid_set_select(int bank, int pos, byte[] mask) {
	    cmd_set_select(bank, pos, mask);
	    return null;
	}



	@Override
	public byte[] rfid_get_select() {
	    return null;
	}



	/**
	 * Records the bank in mMemBank and halves Pos and Len. Example: Pos 4 and Len 8 send offset 2
	 * and length 4.
	 */
	@Override
	public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
	    mMemBank = Bank;
	    // Casting through byte keeps only the low 8 bits, sign-extended, before widening to short.
	    return cmd_read(getAnatannas(), Password, (byte)Bank, (short)(byte)(Pos/2), (byte)(Len/2));
	}



	/**
	 * Halves Pos for the offset. The length argument passed on is pdata.length/2, while cmd_write
	 * itself puts the full byte count on the wire.
	 */
	@Override
	public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data) {
	    byte[] pdata = data;
	    // Bank 1 with Pos -1 rounds data up to an even size, appends a zero byte and a byte
	    // holding (words << 3) | 4, and writes from Pos 2. Example: 12 data bytes give a 14-byte
	    // pdata whose last two bytes are 00 34, sent at offset 1.
	    if( Bank == 1 && Pos == -1 ) {
	        int len = ((data.length+1)/2) * 2;
	        Pos = 2;
	        pdata = new byte[len + 2];
	        System.arraycopy(data, 0, pdata, 0, data.length);
	        pdata[len+1] = (byte)( ((data.length+1)/2) << 3 | 4);
	        pdata[len] = 0;
	    }//end if
	    return cmd_write(getAnatannas(), Password, (byte)Bank, (short)(byte)(Pos/2), (byte)(pdata.length/2), pdata);
	}



	@Override
	public byte[] rfid_lock(int Password, int Bank, int lockType) {
	    return cmd_lock(getAnatannas(), Password, (byte)Bank, (byte)lockType);
	}



	@Override
	public byte[] rfid_kill(int Password) {
	    return cmd_kill(getAnatannas(), Password);
	}



	@Override
	public byte[] rfid_set_tx_power(int power) {
	    return cmd_set_output_power(power);
	}



	@Override
	public byte[] rfid_get_tx_power() {
	    return cmd_get_output_power();
	}



	@Override
	public byte[] rfid_set_gpio(int gpio, int hilo) {
	    return cmd_write_gpio_value(gpio, hilo);
	}



	@Override
	public byte[] rfid_set_region(int region) {
	    return cmd_set_region(region);
	}



	@Override
	public byte[] rfid_set_antenna(int ant) {
	    return cmd_set_work_antenna(ant);
	}


	/**
	 * Builds and prints sample frames, prints CRCs of two sample frames for comparison with their
	 * last two bytes, then prints a write frame filtered by a 12-byte EPC select.
	 */
	public static void main(String[] argv){
		
		byte[] ret;
		ret = cmd_stop();
		System.err.println("cmdStop[]=" + SDK.dumpArray(ret));
		ret = cmd_reset();
		System.err.println("cmdReset[]=" + SDK.dumpArray(ret));
		ret = cmd_inventory(1);
		System.err.println("cmdInventory[]=" + SDK.dumpArray(ret));
		ret = cmd_ninventory(1);
		System.err.println("cmdNInventory[]=" + SDK.dumpArray(ret));

		//5A 00 01 12 02 00 01 02 FB 62
		//5A 00 01 02 FF 00 00 88 5A
		byte[] data0 = {0x5A, 0x00, 0x01, 0x12, 0x02, 0x00, 0x01, 0x02, (byte) 0xFB, 0x62};
		// Covers the 7 bytes between the head and the trailing two CRC bytes of the first sample
		// frame.
		int crc0 = make_crc16_msb(data0, 1, 7);
		System.err.printf("crc=%04x\n", crc0&0xffff);
		
		byte[] data1 = {0x5A, 0x00, 0x01, 0x02, (byte) 0xFF, 0x00, 0x00, (byte) 0x88, 0x5A};
		int crc1 = make_crc16_msb(data1, 1, 6);
		System.err.printf("crc=%04x\n", crc1&0xffff);
		
		int ant = 1;
		int Password = 0;
		byte Bank = 1;
		int Pos = 0;
		byte[] epc = {(byte) 0xE2, 0x00, 0x00, 0x1B, 0x65, 0x0A, 0x01, (byte) 0x99, 0x22, 0x10, 0x34, (byte) 0xA3};
		byte[] data = {0x11, 0x22, 0x33, 0x44};
		cmd_set_select(Bank, 0, epc);
		
		ret = cmd_write(ant,  Password,  Bank,  (short)(byte)Pos,  (byte)data.length,  data);
		System.err.println("cmdWrite[]=" + SDK.dumpArray(ret));
		
	}


}
