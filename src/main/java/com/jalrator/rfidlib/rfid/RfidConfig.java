/*
 * Builds and parses framed configuration packets for an RFID reader. Each frame is a four-byte
 * header, then a type, an offset, a length, the payload and a two-byte checksum. Incoming bytes
 * reach onEven in one of two ways: as a whole array through findConfigData, or by scanning a
 * DataPipe in findConfigPackage, which also drops the bytes it consumed. onEven answers
 * write-flagged types by queuing the current BaseSet value on the RfidManager and copies
 * read-flagged answers into that BaseSet. It then hands each frame it handles to the IConfigEvent
 * listener.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.StringUtils;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.BaseSet;

import java.util.Arrays;

public class RfidConfig {

	private static final boolean DEBUG = false;
	private static final boolean DEBUG_CONFIG = false;
	private static final byte CFG_HEAD_D1 = (byte) 0xff;
	private static final byte CFG_HEAD_D2 = (byte) 0xee;
	private static final byte CFG_HEAD_D3 = (byte) 0xfb;
	private static final byte CFG_HEAD_D4 = (byte) 0xbf;
	/**
	 * Set in a frame's type byte to mark a read answer; onEven treats a clear bit as a write and
	 * masks it off with 0x7f to pick the setting.
	 */
	public static final byte CFG_TYPE_READ = (byte) 0x80;
	public static final byte CFG_TYPE_SET_BEEPER = (byte) 0x00;
	public static final byte CFG_TYPE_SET_POWER = (byte) 0x01;
	public static final byte CFG_TYPE_SET_AUTO = (byte) 0x02;
	public static final byte CFG_TYPE_SET_MODE = (byte) 0x03;
	public static final byte CFG_TYPE_SET_SSID = (byte) 0x04;
	public static final byte CFG_TYPE_SET_PWD = (byte) 0x05;
	public static final byte CFG_TYPE_SET_HOST = (byte) 0x06;
	public static final byte CFG_TYPE_SET_PORT = (byte) 0x07;
	public static final byte CFG_TYPE_SET_BLOCK = (byte) 0x08;
	public static final byte CFG_TYPE_SET_RANGE = (byte) 0x09;
	public static final byte CFG_TYPE_SET_CON_TYPE = (byte) 0x0a;
	public static final byte CFG_TYPE_SET_APN_NAME = (byte) 0x0b;
	public static final byte CFG_TYPE_SET_DEV_NAME = (byte) 0x0c;
	public static final byte CFG_TYPE_SET_BUFFER_START = (byte) 0x0d;
	public static final byte CFG_TYPE_SET_BUFFER_STOP = (byte) 0x0e;
	public static final byte CFG_TYPE_SET_BUFFER_CLEAR = (byte) 0x0f;
	public static final byte CFG_TYPE_SET_BUFFER_TEST = (byte) 0x10;
	public static final byte CFG_TYPE_SET_DATE_TIME = (byte) 0x11;
	public static final byte CFG_TYPE_SET_RESET = (byte) 0x7f;

	private RfidManager rfidMan;
	/**
	 * Listener told of each frame onEven handles; while it is null, onEven only prints a message.
	 */
	private IConfigEvent even;

	public void setEven(IConfigEvent even) {
		this.even = even;
	}

	public RfidManager getManager() {
		return this.rfidMan;
	}

	public RfidConfig(RfidManager manager) {
		this.rfidMan = manager;
	}

	/**
	 * Plain 16-bit byte sum over lenght bytes from offset, wrapping modulo 0x10000; the loop also
	 * stops at data.length, counted from index 0 rather than from offset.
	 */
	private static short mk_crc(byte[] data, int offset, int lenght) {
		int i;
		int d = 0;
		for (i = 0; i < data.length && i < lenght; i++) {
			d += (data[i + offset] & 0xff);
			d = 0xffff & d;
		}
		return (short) (0xffff & d);
	}

	/**
	 * XOR of the bytes taken as little-endian 16-bit words: even positions fill the low byte, odd
	 * ones the high byte, and an odd trailing byte enters alone. For 01 02 03 the result is 0x0201
	 * ^ 0x0003 = 0x0202.
	 */
	private static short mk_crc16(byte[] data, int offset, int lenght) {
		int i;
		int d = 0;
		for (i = 0; i < data.length && i < lenght; i++) {
			if (i + 0 < lenght) {
				d = d ^ (0xffff & ((data[offset + i + 0] & 0xff) << 0));
			}
			if (i + 1 < lenght) {
				d ^= (0xffff & ((data[offset + i + 1] & 0xff) << 8));
				i += 1;
			}
			d = 0xffff & d;
		}
		return (short) (0xffff & d);
	}

	/**
	 * Same wrapping sum as the array form, reading through the pipe from offset.
	 */
	private static short mk_crc(DataPipe pipe, int offset, int lenght) {
		int i;
		int d = 0;
		for (i = 0; i < pipe.size() && i < lenght; i++) {
			d += (pipe.getAt(i + offset) & 0xff);
			d = 0xffff & d;
		}
		return (short) (0xffff & d);
	}

	/**
	 * Same word XOR as the array form, used by findConfigPackage on bytes still held in the pipe.
	 */
	private static short mk_crc16(DataPipe pipe, int offset, int lenght) {
		int i;
		int d = 0;
		for (i = 0; i < pipe.size() && i < lenght; i++) {
			if (i + 0 < lenght) {
				d = d ^ (0xffff & ((pipe.getAt(i + offset + 0) & 0xff) << 0));
			}
			if (i + 1 < lenght) {
				d ^= (0xffff & ((pipe.getAt(i + offset + 1) & 0xff) << 8));
				i += 1;
			}
			d = 0xffff & d;
		}
		return (short) (0xffff & d);
	}

	/**
	 * The frame is 9 + len bytes: the checksum covers the seven header bytes plus the payload and
	 * is stored high byte first. A null ps gives a nine-byte frame with length 0, and the length
	 * byte keeps only the low 8 bits of ps.length.
	 */
	private static byte[] mk_pack(byte type, byte offset, byte[] ps) {
		// head(4),type,offset,len,dat(len),crc16 hi,crc16 lo
		byte[] pout = null;
		int pos = 0;
		int crc = 0;
		int len = 0;
		if (ps != null)
			len = ps.length;
		pout = new byte[9 + len];
		pout[pos++] = CFG_HEAD_D1;
		pout[pos++] = CFG_HEAD_D2;
		pout[pos++] = CFG_HEAD_D3;
		pout[pos++] = CFG_HEAD_D4;

		pout[pos++] = type;
		pout[pos++] = offset;

		pout[pos++] = (byte) (0xff & len);

		if (ps != null) {
			for (int i = 0; i < len; i++) {
				pout[pos++] = ps[i];
			}
		}
		crc = mk_crc16(pout, 0, 7 + len);
		pout[pos++] = (byte) (0xff & (crc >> 8));
		pout[pos++] = (byte) (0xff & crc);

		return pout;
	}

	/**
	 * Only builds the frame; onEven passes the result to RfidManager.putCmd to transmit it. type
	 * and offset keep only their low byte.
	 */
	public byte[] send(int type, int offset, byte[] ps) {
		return mk_pack((byte) type, (byte) offset, ps);
	}

	/**
	 * Expects the array to hold exactly one frame, so the length byte must equal array.length - 9.
	 * Returns true only when the header, length and checksum all match and onEven has run.
	 */
	boolean findConfigData(byte[] array) {
		int pos;
		byte type, offset, len;
		int curCrc, newCrc;
		byte[] dat;
		array = ManagerBLE.checkBmwDataStream(array);
		if (array.length < 9)
			return false;
		if (array[0] != CFG_HEAD_D1 || array[1] != CFG_HEAD_D2 || array[2] != CFG_HEAD_D3
				|| array[3] != CFG_HEAD_D4)
			return false;
		pos = 4;

		type = array[pos++];
		offset = array[pos++];
		len = array[pos++];
		if (len != (array.length - 9)) {
			System.err.printf("#ERROR:(len=%d,l=%d)\n", len, array.length);
			return false;
		}
		dat = new byte[len];
		for (int k = 0; k < dat.length; k++) {
			dat[k] = array[pos++];
		}
		// Checksum is read high byte first, matching mk_pack.
		curCrc = (0xff & array[pos++]);
		curCrc <<= 8;
		curCrc |= (0xff & array[pos++]);
		curCrc &= 0xffff;
		newCrc = 0xffff & mk_crc16(array, 0, len + 7);
		if (curCrc == newCrc) {
			onEven(type, offset, dat);
			return true;
		} else {
			System.err.printf("校验码错误!(%02x,%02x)", curCrc, newCrc);
			System.err.println("数据:" + SDK.arrayToText(array));

		}
		return false;
	}

	/**
	 * Acts on one checked frame. A write-flagged type is answered with this side's current value
	 * of that setting, and a read-flagged type stores the payload into the reader's BaseSet. Types
	 * without a branch only reach the listener.
	 */
	private void onEven(byte type, byte offset, byte[] data) {
		boolean isWrite = false;
		ByteStream bs = new ByteStream(0);
		BaseReader reader = rfidMan.getReader();
		BaseSet set = reader.set;
		if ((type & ((byte) 0x80)) == 0)
			isWrite = true;// 写入是0
		switch (type & 0x7f) {
		case CFG_TYPE_SET_BEEPER:
			if (isWrite) {// 写入设置
				bs.put(set.set_beeper);
				// The reply reuses the incoming type, so its read bit stays clear.
				rfidMan.putCmd(send(type, 0, bs.getData()));
			} else {// 读取配置 read config
				set.set_beeper = data[0];
			}
			break;
		case CFG_TYPE_SET_AUTO:

			break;
		case CFG_TYPE_SET_POWER:
			if (isWrite) {// 写入设置
				if (set.set_power_save)
					bs.put((byte) 1);
				else
					bs.put((byte) 0);
				rfidMan.putCmd(send(type, 0, bs.getData()));
			} else {// 读取配置 read config
				// Any non-zero byte turns power saving on.
				set.set_power_save = data[0] == 0 ? false : true;
			}
			break;
		case CFG_TYPE_SET_MODE:
			if (isWrite) {// 写入设置
				bs.put(set.set_mode);
				rfidMan.putCmd(send(type, 0, bs.getData()));
			} else {// 读取配置 read config
				set.set_mode = data[0];
			}
			break;

		case CFG_TYPE_SET_SSID:
			byte[] ps;
			ps = set.set_wifi_ssid.getBytes();
			if (isWrite) {// 写入设置
				// The SSID goes out in three frames of 11, 11 and 10 bytes at offsets 0, 11 and
				// 22, so at most 32 bytes are sent and a shorter SSID is zero-padded. For a
				// 15-byte SSID, d1 gets bytes 0 to 10 and d2 starts with bytes 11 to 14; d3 stays
				// all zeros.
				byte[] d1 = new byte[11];
				byte[] d2 = new byte[11];
				byte[] d3 = new byte[10];
				for (int i = 0; i < 32; i++) {
					if (i < ps.length) {
						if (i < 11)
							d1[i] = ps[i];
						else if (i < 11 + 11)
							d2[i - 11] = ps[i];
						else
							d3[i - 22] = ps[i];
					}
				}
				rfidMan.putCmd(send(type, 0, d1));
				rfidMan.putCmd(send(type, 11, d2));
				rfidMan.putCmd(send(type, 11 + 11, d3));

			} else {// 读取配置 read config
				// Each answer fragment lands at its offset, as the SSID is written.
				ps = Arrays.copyOf(ps, Math.max(ps.length, (offset & 0xff) + data.length));
				System.arraycopy(data, 0, ps, offset & 0xff, data.length);
				set.set_wifi_ssid = StringUtils.makeStringNoZero(ps);
			}
			break;
		case CFG_TYPE_SET_PWD:
			ps = set.set_wifi_pwd.getBytes();
			if (isWrite) {// 写入设置
				// The whole password goes in one frame at offset 0, unlike the SSID.
				rfidMan.putCmd(send(type, 0, ps));
			} else {// 读取配置 read config
				set.set_wifi_pwd = StringUtils.makeStringNoZero(data);
			}
			break;
		case CFG_TYPE_SET_HOST:
			ps = set.set_wifi_host;
			if (isWrite) {// 写入设置
				rfidMan.putCmd(send(type, 0, ps));
			} else {// 读取配置 read config
				// The host is kept as the raw payload bytes, with no string conversion.
				set.set_wifi_host = data;
			}
			break;
		case CFG_TYPE_SET_PORT:
			break;
		case CFG_TYPE_SET_BLOCK:
			break;
		case CFG_TYPE_SET_RANGE:
			break;
		case CFG_TYPE_SET_CON_TYPE:
			break;
		case CFG_TYPE_SET_APN_NAME:
			break;
		case CFG_TYPE_SET_DEV_NAME:
			break;
		case CFG_TYPE_SET_BUFFER_START:
			break;
		case CFG_TYPE_SET_BUFFER_STOP:
			break;
		case CFG_TYPE_SET_BUFFER_CLEAR:
			break;
		case CFG_TYPE_SET_BUFFER_TEST:
			break;
		case CFG_TYPE_SET_DATE_TIME:
			break;
		case CFG_TYPE_SET_RESET:
			break;
		}
		// The listener receives the original type, read bit included.
		if (even != null)
			even.OnConfigEvent(this, type, offset, data);
		else
			System.err.println("even is null");
	}

	/**
	 * Scans the first len bytes of the pipe for a frame header. If a frame would run past len, it
	 * returns without consuming anything, so a partial frame waits for more data. A checksum
	 * mismatch moves the scan on by one byte. The first good frame goes to onEven, and everything
	 * up to its end, leading bytes included, is piped out, so one call handles at most one frame.
	 */
	void findConfigPackage(DataPipe pipe, int len) {
		int i, crop;
		byte type, offset;
		int size;
		int curCrc, newCrc;
		byte[] dat;
		int pos;
		if (len < 9)
			return;
		for (i = 0; i < len; i++) {
			crop = i;
			if (pipe.getAt(crop) != CFG_HEAD_D1)
				continue;
			if (pipe.getAt(crop + 1) != CFG_HEAD_D2)
				continue;
			if (pipe.getAt(crop + 2) != CFG_HEAD_D3)
				continue;
			if (pipe.getAt(crop + 3) != CFG_HEAD_D4)
				continue;
			pos = crop + 4;

			type = pipe.getAt(pos++);
			offset = pipe.getAt(pos++);
			// Length is read unsigned here, so payloads of up to 255 bytes are accepted.
			size = 0xff & pipe.getAt(pos++);
			if (crop + size + 9 > len)
				return;

			dat = new byte[size];
			for (int k = 0; k < dat.length; k++) {
				dat[k] = pipe.getAt(pos++);
			}
			curCrc = (0xff & pipe.getAt(pos++));
			curCrc <<= 8;
			curCrc |= (0xff & pipe.getAt(pos++));
			curCrc &= 0xffff;
			newCrc = 0xffff & mk_crc16(pipe, crop + 0, size + 7);
			if (curCrc == newCrc) {
				onEven(type, offset, dat);

				// pos now points just past the checksum, so it equals the count of bytes from the
				// pipe start through this frame.
				byte[] dropData = new byte[pos];
				pipe.pipeOut(dropData);
				return;
			}
		}
	}

}
