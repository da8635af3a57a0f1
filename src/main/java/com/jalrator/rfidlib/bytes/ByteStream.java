/*
 * Reads and writes fixed-width integers and byte runs over one buffer, in little-endian order
 * (plain names) or big-endian order (Msb names). The constructor backs a stream with either a
 * fixed byte array or a growable Byte list, and every method branches on whether list is null. One
 * cursor, pos, is shared: reads on both backings and writes on the array advance it, while list
 * writes only append. A read with too few bytes left returns 0 or null and leaves pos where it
 * was. A write that does not fit the array returns false without writing.
 */
package com.jalrator.rfidlib.bytes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ByteStream
{
	private static final boolean DEBUG = false;
	private static final String TAG = "ByteStream";
	/**
	 * Next index to read, or to write in array mode; list writes append and leave it alone, so
	 * reading a list built by put starts at index 0.
	 */
	private int pos;
	/**
	 * Fixed-size backing, used only while list is null.
	 */
	private byte array[]; // for array[];
	/**
	 * Growable backing; when non-null it takes precedence over array in every method.
	 */
	private List<Byte> list; // for listArray<Byte>;

	/**
	 * The array is cloned, so later writes to the stream do not reach the caller's array.
	 */
	public ByteStream(byte[] data)
	{
		if (data != null)
			this.array = data.clone();
		this.pos = 0;
	}

	/**
	 * Keeps the caller's list itself, so reads see the caller's bytes and appends land in that
	 * same list.
	 */
	public ByteStream(List<Byte> list)
	{
		this.list = list;
		this.pos = 0;
	}

	/**
	 * A positive length gives a zero-filled fixed array; zero or negative gives an empty growable
	 * list, as main uses with 0.
	 */
	public ByteStream(int len)
	{
		if (len > 0)
			this.array = new byte[len]; // for fixed array size;
		else
			this.list = new ArrayList<Byte>(); // for dynamic array size;
		this.pos = 0;
	}

	/**
	 * Rewinds the cursor and, in list mode, discards all bytes; an array keeps its contents until
	 * later puts overwrite them.
	 */
	public void reset()
	{
		this.pos = 0;
		if (list != null)
			list.clear();
	}

	/**
	 * Reverses the whole backing from index 0 to the end, regardless of pos; copying through temp
	 * keeps the source intact while it is read back to front.
	 */
	public void reverse()
	{
		if (array != null && array.length > 0)
		{
			byte[] temp = new byte[array.length];
			for (int i = 0; i < temp.length; i++)
			{
				temp[i] = array[temp.length - i - 1];
			}
			System.arraycopy(temp, 0, array, 0, array.length);
		}

		if (list != null)
		{
			Collections.reverse(list);
		}
	}

	/**
	 * Picks a little-endian read by the runtime type of value, whose content is ignored: Byte
	 * reads 1 byte, Short 2, Integer 4; any other Number, Long included, reads nothing and returns
	 * null.
	 */
	public <T extends Number> Number getLsb(T value)
	{
		if (value instanceof Byte)
		{
			return this.getUint8();
		}
		else if (value instanceof Short)
		{
			return this.getUint16();
		}
		else if (value instanceof Integer)
		{
			return this.getUint32();
		}
		else
			return null;
	}

	/**
	 * Each get/getMsb overload ignores its argument and uses only its static type to choose the
	 * read width, so get(field) reads a value of field's size.
	 */
	public byte get(byte value)
	{
		return this.getUint8();
	}

	public byte getMsb(byte value)
	{
		return this.getUint8Msb();
	}

	public short get(short value)
	{
		return this.getUint16();
	}

	public short getMsb(short value)
	{
		return this.getUint16Msb();
	}

	public int get(int value)
	{
		return this.getUint32();
	}

	public int getMsb(int value)
	{
		return this.getUint32Msb();
	}

	public long get(long value)
	{
		return this.getUint64();
	}

	public long getMsb(long value)
	{
		return this.getUint64Msb();
	}

	/**
	 * len sets the count; the array argument only selects the overload.
	 */
	public byte[] get(byte[] value, int len)
	{
		return this.getArray(len);
	}

	public byte[] getMsb(byte[] value, int len)
	{
		return this.getArrayMsb(len);
	}

	public byte getUint8()
	{

		// Reads from the list only while it still has a byte at pos; the array path is only for
		// an array-backed stream.
		if (list != null && pos < list.size())
			return list.get(pos++).byteValue();
		else if (list == null && pos < array.length)
			return array[pos++];
		else
			return (0);
	}

	/**
	 * A single byte has no order, so this reads exactly like getUint8.
	 */
	public byte getUint8Msb()
	{

		if (list != null && pos < list.size())
			return list.get(pos++).byteValue();
		else if (list == null && pos < array.length)
			return array[pos++];
		else
			return (0);
	}

	/**
	 * Combines two bytes low first: 0x01, 0x02 give 0x0201. The pos + 1 check needs both bytes
	 * present before either is consumed; masking with 0xff stops a negative byte from
	 * sign-extending.
	 */
	public short getUint16()
	{
		if (list != null && pos + 1 < list.size())
		{
			short b1 = list.get(pos++).byteValue();
			short b2 = list.get(pos++).byteValue();
			return (short) ((b1 & 0xff) | ((b2 & 0xff) << 8));
		}
		else if (list == null && pos + 1 < array.length)
		{
			short b1 = array[pos++];
			short b2 = array[pos++];
			return (short) ((b1 & 0xff) | ((b2 & 0xff) << 8));
		}
		else
			return (0);
	}

	/**
	 * Same two bytes taken high first: 0x01, 0x02 give 0x0102.
	 */
	public short getUint16Msb()
	{
		if (list != null && pos + 1 < list.size())
		{
			short b2 = list.get(pos++).byteValue();
			short b1 = list.get(pos++).byteValue();
			return (short) ((b1 & 0xff) | ((b2 & 0xff) << 8));
		}
		else if (list == null && pos + 1 < array.length)
		{
			short b2 = array[pos++];
			short b1 = array[pos++];
			return (short) ((b1 & 0xff) | ((b2 & 0xff) << 8));
		}
		else
			return (0);

	}

	/**
	 * Four bytes low first: 05 06 07 08 give 0x08070605; the masks keep a byte such as 0x80 from
	 * setting all higher bits.
	 */
	public int getUint32()
	{
		if (list != null && pos + 3 < list.size())
		{
			int b1 = list.get(pos++).byteValue();
			int b2 = list.get(pos++).byteValue();
			int b3 = list.get(pos++).byteValue();
			int b4 = list.get(pos++).byteValue();
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24));
		}
		else if (list == null && pos + 3 < array.length)
		{
			int b1 = array[pos++];
			int b2 = array[pos++];
			int b3 = array[pos++];
			int b4 = array[pos++];
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24));
		}
		else
			return (0);
	}

	/**
	 * Eight bytes high first; each byte is held as a long before shifting, so shifts of 32 and
	 * more keep their bits.
	 */
	public long getUint64Msb()
	{
		if (list != null && pos + 7 < list.size())
		{
			long b8 = list.get(pos++).byteValue(); // MSB
			long b7 = list.get(pos++).byteValue();
			long b6 = list.get(pos++).byteValue();
			long b5 = list.get(pos++).byteValue();
			long b4 = list.get(pos++).byteValue();
			long b3 = list.get(pos++).byteValue();
			long b2 = list.get(pos++).byteValue();
			long b1 = list.get(pos++).byteValue(); // LSB
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24) | ((b5 & 0xff) << 32)
					| ((b6 & 0xff) << 40) | ((b7 & 0xff) << 48) | ((b8 & 0xff) << 56));
		}
		else if (list == null && pos + 7 < array.length)
		{
			long b8 = array[pos++]; // MSB
			long b7 = array[pos++];
			long b6 = array[pos++];
			long b5 = array[pos++];
			long b4 = array[pos++];
			long b3 = array[pos++];
			long b2 = array[pos++];
			long b1 = array[pos++]; // LSB
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24) | ((b5 & 0xff) << 32)
					| ((b6 & 0xff) << 40) | ((b7 & 0xff) << 48) | ((b8 & 0xff) << 56));
		}
		else
			return (0);
	}

	/**
	 * Eight bytes low first: the first byte read lands in bits 0-7, the eighth in bits 56-63.
	 */
	public long getUint64()
	{
		if (list != null && pos + 7 < list.size())
		{
			long b1 = list.get(pos++).byteValue(); // LSB
			long b2 = list.get(pos++).byteValue();
			long b3 = list.get(pos++).byteValue();
			long b4 = list.get(pos++).byteValue();
			long b5 = list.get(pos++).byteValue();
			long b6 = list.get(pos++).byteValue();
			long b7 = list.get(pos++).byteValue();
			long b8 = list.get(pos++).byteValue(); // MSB
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24) | ((b5 & 0xff) << 32)
					| ((b6 & 0xff) << 40) | ((b7 & 0xff) << 48) | ((b8 & 0xff) << 56));
		}
		else if (list == null && pos + 7 < array.length)
		{
			long b1 = array[pos++]; // LSB
			long b2 = array[pos++];
			long b3 = array[pos++];
			long b4 = array[pos++];
			long b5 = array[pos++];
			long b6 = array[pos++];
			long b7 = array[pos++];
			long b8 = array[pos++]; // MSB
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24) | ((b5 & 0xff) << 32)
					| ((b6 & 0xff) << 40) | ((b7 & 0xff) << 48) | ((b8 & 0xff) << 56));
		}
		else
			return (0);
	}

	/**
	 * Four bytes high first: 09 0a 0b 0c give 0x090a0b0c.
	 */
	public int getUint32Msb()
	{
		if (list != null && pos + 3 < list.size())
		{
			int b4 = list.get(pos++).byteValue();
			int b3 = list.get(pos++).byteValue();
			int b2 = list.get(pos++).byteValue();
			int b1 = list.get(pos++).byteValue();
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24));
		}
		else if (list == null && pos + 3 < array.length)
		{
			int b4 = array[pos++];
			int b3 = array[pos++];
			int b2 = array[pos++];
			int b1 = array[pos++];
			return ((b1 & 0xff) | ((b2 & 0xff) << 8) | ((b3 & 0xff) << 16) | ((b4 & 0xff) << 24));
		}
		else
			return (0);
	}

	/**
	 * Copies len bytes in stream order; pos + len <= size allows reading up to the last byte, and
	 * len 0 gives an empty array.
	 */
	public byte[] getArray(int len)
	{

		if (list != null && pos + len <= list.size())
		{
			byte b[] = new byte[len];
			for (int i = 0; i < len; i++)
				b[i] = list.get(pos++).byteValue(); // LSB;
			return (b);
		}
		else if (list == null && pos + len <= array.length)
		{
			byte b[] = new byte[len];
			for (int i = 0; i < len; i++)
				b[i] = array[pos++]; // LSB;
			return (b);
		}
		else
			return (null);
	}

	/**
	 * Stores the bytes back to front: stream bytes 10, 11, 12 come out as {12, 11, 10}. Unlike
	 * getArray, a len of zero or less returns null.
	 */
	public byte[] getArrayMsb(int len)
	{
		if (len <= 0)
		{
			return null;
		}
		if (list != null)
		{
			if (pos + len <= list.size())
			{
				byte b[] = new byte[len];
				for (int i = 0; i < len; i++)
					b[len - 1 - i] = list.get(pos++).byteValue(); // MSB;
				return (b);
			}
			else
				return null;
		}
		else if (pos + len <= array.length)
		{
			byte b[] = new byte[len];
			for (int i = 0; i < len; i++)
				b[len - 1 - i] = array[pos++]; // MSB;
			return (b);
		}
		else
			return (null);
	}

	/**
	 * Stores true as 0x01 and false as 0x00.
	 */
	public boolean put(boolean value)
	{
		if (list != null)
		{
			list.add((byte) (value ? 0x01 : 0x00));
			return true;
		}
		else if (pos < array.length)
		{
			array[pos++] = ((byte) (value ? 0x01 : 0x00));
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The bytes come from getBytes, which uses the platform default charset.
	 */
	public boolean put(String s)
	{
		byte arr[] = s.getBytes();
		if (list != null)
		{
			for (byte e : arr)
				list.add(e);
			return true;
		}
		else
		{
			if (pos < array.length && pos + arr.length < array.length)
			{
				for (byte e : arr)
					array[pos++] = e;
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public boolean put(byte value)
	{
		if (list != null)
		{
			list.add(value);
			return true;
		}
		else if (pos < array.length)
		{
			array[pos++] = value;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A single byte has no order, so this writes exactly like put(byte).
	 */
	public boolean putMsb(byte value)
	{
		if (list != null)
		{
			list.add(value);
			return true;
		}
		else if (pos < array.length)
		{
			array[pos++] = value;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes low byte then high: 0x0102 becomes 02 01. In array mode pos + 1 < length ensures both
	 * slots exist before either is written.
	 */
	public boolean put(short value)
	{
		if (list != null)
		{
			list.add((byte) (value & 0xff)); // LSB;
			list.add((byte) ((value >> 8) & 0xff)); // MSB;
			return true;
		}
		else if (pos + 1 < array.length)
		{
			array[pos++] = (byte) (value & 0xff); // LSB;
			array[pos++] = (byte) ((value >> 8) & 0xff); // MSB;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes high byte then low: 0x0102 becomes 01 02, the order getUint16Msb reads back.
	 */
	public boolean putMsb(short value)
	{
		if (list != null)
		{
			list.add((byte) ((value >> 8) & 0xff)); // MSB
			list.add((byte) (value & 0xff)); // LSB;
			return true;
		}
		else if (pos + 1 < array.length)
		{
			array[pos++] = (byte) ((value >> 8) & 0xff); // MSB
			array[pos++] = (byte) (value & 0xff); // LSB;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Four bytes low first: 0x00000003 becomes 03 00 00 00; & 0xff drops the sign bits that >>
	 * carries in.
	 */
	public boolean put(int value)
	{
		if (list != null)
		{
			list.add((byte) (value & 0xff)); // LSB;
			list.add((byte) ((value >> 8) & 0xff));
			list.add((byte) ((value >> 16) & 0xff));
			list.add((byte) ((value >> 24) & 0xff)); // MSB;
			return true;
		}
		else if (pos + 3 < array.length)
		{
			array[pos++] = (byte) (value & 0xff); // LSB;
			array[pos++] = (byte) ((value >> 8) & 0xff);
			array[pos++] = (byte) ((value >> 16) & 0xff);
			array[pos++] = (byte) ((value >> 24) & 0xff); // MSB;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Four bytes high first: 0x00000003 becomes 00 00 00 03.
	 */
	public boolean putMsb(int value)
	{
		if (list != null)
		{
			list.add((byte) ((value >> 24) & 0xff)); // MSB
			list.add((byte) ((value >> 16) & 0xff));
			list.add((byte) ((value >> 8) & 0xff));
			list.add((byte) (value & 0xff)); // LSB;
			return true;
		}
		else if (pos + 3 < array.length)
		{
			array[pos++] = (byte) ((value >> 24) & 0xff); // MSB
			array[pos++] = (byte) ((value >> 16) & 0xff);
			array[pos++] = (byte) ((value >> 8) & 0xff);
			array[pos++] = (byte) (value & 0xff); // LSB;
			return true;

		}
		else
		{
			return false;
		}
	}

	/**
	 * A null arr returns false; in array mode the whole of arr must fit or nothing is written.
	 */
	public boolean put(byte[] arr)
	{
		if (arr == null)
		{
			return false;
		}

		if (list != null)
		{
			for (byte e : arr)
			{
				list.add(e);
			}
			return true;
		}
		else if (pos + arr.length <= array.length)
		{
			for (byte e : arr)
			{
				array[pos++] = e;
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Copies up to len bytes from offset, stopping early at the end of arr; the array-mode room
	 * check uses len, so a short source writes fewer bytes and still returns true.
	 */
	public boolean put(byte[] arr, int offset, int len)
	{
		if (list != null)
		{
			for (int i = 0; i < len && offset + i < arr.length; i++)
			{
				list.add(arr[offset + i]);
			}
			return true;
		}
		else if (pos + len <= array.length)
		{
			for (int i = 0; i < len && offset + i < arr.length; i++)
			{
				array[pos++] = arr[offset + i];
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes arr back to front: {1, 2, 3} is stored as 03 02 01.
	 */
	public boolean putMsb(byte[] arr)
	{
		if (list != null)
		{
			for (int i = 0; i < arr.length; i++)
			{
				list.add(arr[arr.length - i - 1]); // MSB;
			}
			return true;
		}
		else if (pos + arr.length <= array.length)
		{
			for (int i = 0; i < arr.length; i++)
				array[pos++] = arr[arr.length - i - 1]; // MSB;
			return true;
		}

		else
		{
			return false;
		}
	}

	/**
	 * Writes the slice back to front: offset 2, len 3 stores data[4], data[3], data[2].
	 */
	public boolean putMsb(byte[] data, int offset, int len)
	{
		if (list != null)
		{
			for (int i = 0; i < len; i++)
				list.add(data[offset + len - i - 1]); // MSB;
			return true;
		}
		else if (pos + len <= array.length)
		{
			for (int i = 0; i < len; i++)
				array[pos++] = data[offset + len - i - 1]; // MSB;
			return true;
		}
		else
			return false;

	}

	/**
	 * Measures against the fixed array only: true once pos has reached its end.
	 */
	public boolean isEmpty()
	{
		if (pos >= array.length)
			return (true);
		else
			return (false);
	}

	/**
	 * List mode returns a new array of all appended bytes, or null when there are none; array mode
	 * returns the backing array itself at full length, so changes to it show in the stream.
	 */
	public byte[] getData()
	{
		if (list != null)
		{
			byte arr[];
			if (list.size() > 0)
			{
				arr = new byte[list.size()];
				for (int i = 0; i < list.size(); i++)
					arr[i] = list.get(i);
				return arr;
			}
			else
			{
				return null;
			}
		}
		else
			return (array);
	}

	/**
	 * Bytes between pos and the end of the fixed array.
	 */
	public int getRemainSize()
	{
		return (array.length - pos);
	}

	/**
	 * Demo over bytes 00..63 hex: reads print 00, 0201, 0304, 08070605 and 090a0b0c, then 0d..1c
	 * in order and 2c down to 1d reversed.
	 */
	public static void main(String args[])
	{
		byte array[] = new byte[100];
		for (int i = 0; i < array.length; i++)
		{
			array[i] = (byte) i;
		}

		ByteStream bs = new ByteStream(array);

		System.out.print("--- Test ByteArray ---\n");
		System.out.printf("getUint8()    =%02x\n", bs.getUint8());
		System.out.printf("getUint16Lsb()=%04x\n", bs.getUint16());
		System.out.printf("getUint16Msb()=%04x\n", bs.getUint16Msb());
		System.out.printf("getUint32Lsb()=%08x\n", bs.getUint32());
		System.out.printf("getUint32Msb()=%08x\n", bs.getUint32Msb());

		byte arrayOut[] = bs.getArray(16);
		System.out.print("ArrayLsb[]={");
		for (byte b : arrayOut)
		{
			System.out.printf("%02x,", b);
		}
		System.out.print("}\n");

		arrayOut = bs.getArrayMsb(16);
		System.out.print("ArrayMsb[]={");
		for (byte b : arrayOut)
		{
			System.out.printf("%02x,", b);
		}
		System.out.print("}\n");

		ByteStream bo = new ByteStream(0);

		byte b = 0x01;
		short u16 = 0x0002;
		int u32 = 0x00000003;
		bo.put(b);
		bo.put(u16);
		bo.put(u32);
		bo.put(arrayOut);

		// Little-endian build: 01, 02 00, 03 00 00 00, then arrayOut as is, 2c down to 1d.
		byte arraySet[] = bo.getData();
		System.out.print("ArrayLsb[]={");
		for (byte b1 : arraySet)
		{
			System.out.printf("%02x,", b1);
		}
		System.out.print("}\n");

		bo.reset();
		bo.putMsb(b);
		bo.putMsb(u16);
		bo.putMsb(u32);
		bo.putMsb(arrayOut);

		// Big-endian build after reset: 01, 00 02, 00 00 00 03, then arrayOut reversed, 1d up to
		// 2c.
		arraySet = bo.getData();
		System.out.print("ArrayMsb[]={");
		for (byte b1 : arraySet)
		{
			System.out.printf("%02x,", b1);
		}
		System.out.print("}\n");
	}

}
