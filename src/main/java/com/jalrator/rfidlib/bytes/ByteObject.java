/*
 * Holds one value with an optional name, remembers its wire type, and converts it to and from
 * bytes for ByteFile. toBytes writes the type byte, then a big-endian int length for String and
 * byte[] only, then the payload that payload() builds. fromBytes reverses this at an offset and
 * returns how many bytes it used, so a caller can step through entries one after another. The name
 * is never part of the wire form. The typed getters convert between numeric kinds, so a value
 * stored as one type can be read as another.
 */
package com.jalrator.rfidlib.bytes;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A typed, named value that ByteFile writes and reads back. Wire form: one type byte, a 4-byte
 * big-endian length for String and byte[] only (-1 for null), then the payload.
 */
public class ByteObject
{
	/**
	 * Each type code is the first byte on the wire; payloadSize gives the fixed payload length for
	 * each numeric code.
	 */
	public static final byte TYPE_NULL = 0;
	public static final byte TYPE_BOOL = 1;
	public static final byte TYPE_BYTE = 2;
	public static final byte TYPE_CHAR = 3;
	public static final byte TYPE_SHORT = 4;
	public static final byte TYPE_INT = 5;
	public static final byte TYPE_LONG = 6;
	public static final byte TYPE_FLOAT = 7;
	public static final byte TYPE_DOUBLE = 8;
	public static final byte TYPE_STRING = 9;
	public static final byte TYPE_ARRAY = 10;

	/**
	 * Only the naming constructors and the copy constructor set this; toBytes and fromBytes ignore
	 * it.
	 */
	private String name;
	private byte type;
	private Object value;

	public ByteObject(boolean n){ setValue(n); }
	public ByteObject(byte n){ setValue(n); }
	public ByteObject(char n){ setValue(n); }
	public ByteObject(short n){ setValue(n); }
	public ByteObject(int n){ setValue(n); }
	public ByteObject(long n){ setValue(n); }
	public ByteObject(float n){ setValue(n); }
	public ByteObject(double n){ setValue(n); }
	/**
	 * The type is set here directly instead of through setValue, so a null String or array keeps
	 * its type and is written with length -1 instead of as TYPE_NULL.
	 */
	public ByteObject(String n){ type = TYPE_STRING; value = n; }
	public ByteObject(byte[] n){ type = TYPE_ARRAY; value = n; }

	/**
	 * Shares the value object, so for a byte[] value both entries hold the same array.
	 */
	public ByteObject(ByteObject o)
	{
		name = o.name;
		type = o.type;
		value = o.value;
	}

	public ByteObject(String name, int n){ this.name = name; setValue(n); }
	public ByteObject(String name, short n){ this.name = name; setValue(n); }
	public ByteObject(String name, String n){ this.name = name; type = TYPE_STRING; value = n; }

	public String getName(){ return name; }
	public byte getType(){ return type; }
	public Object getValue(){ return value; }

	/**
	 * The type follows the new value, so an entry may change from int to String.
	 */
	public void setValue(Object v)
	{
		value = v;
		// An object not listed below, and null, is still stored but marked TYPE_NULL, whose
		// payload size is 0.
		if (v instanceof Boolean) type = TYPE_BOOL;
		else if (v instanceof Byte) type = TYPE_BYTE;
		else if (v instanceof Character) type = TYPE_CHAR;
		else if (v instanceof Short) type = TYPE_SHORT;
		else if (v instanceof Integer) type = TYPE_INT;
		else if (v instanceof Long) type = TYPE_LONG;
		else if (v instanceof Float) type = TYPE_FLOAT;
		else if (v instanceof Double) type = TYPE_DOUBLE;
		else if (v instanceof String) type = TYPE_STRING;
		else if (v instanceof byte[]) type = TYPE_ARRAY;
		else type = TYPE_NULL;
	}

	public boolean isNeedSize()
	{
		return type == TYPE_STRING || type == TYPE_ARRAY;
	}

	private static int payloadSize(byte type)
	{
		switch (type)
		{
			case TYPE_BOOL:
			case TYPE_BYTE: return 1;
			case TYPE_CHAR:
			case TYPE_SHORT: return 2;
			case TYPE_INT:
			case TYPE_FLOAT: return 4;
			case TYPE_LONG:
			case TYPE_DOUBLE: return 8;
			// String, array and null codes have no fixed size; their length comes from the length
			// field.
			default: return 0;
		}
	}

	private byte[] payload()
	{
		if (value == null) return null;
		if (type == TYPE_STRING) return ((String) value).getBytes(StandardCharsets.UTF_8);
		if (type == TYPE_ARRAY) return (byte[]) value;
		// Numbers are written big-endian, ByteBuffer's default; for an int 258 the payload is 00
		// 00 01 02.
		ByteBuffer bb = ByteBuffer.allocate(payloadSize(type));
		switch (type)
		{
			case TYPE_BOOL: bb.put((byte) ((Boolean) value ? 1 : 0)); break;
			case TYPE_BYTE: bb.put((Byte) value); break;
			case TYPE_CHAR: bb.putChar((Character) value); break;
			case TYPE_SHORT: bb.putShort((Short) value); break;
			case TYPE_INT: bb.putInt((Integer) value); break;
			case TYPE_LONG: bb.putLong((Long) value); break;
			case TYPE_FLOAT: bb.putFloat((Float) value); break;
			case TYPE_DOUBLE: bb.putDouble((Double) value); break;
		}
		return bb.array();
	}

	/**
	 * Whole size on the wire: type byte, length field where needed, payload.
	 */
	public int getSize()
	{
		// For example, an int takes 1 + 4 = 5 bytes, a String "ab" takes 5 + 2 = 7, and a null
		// String takes 5.
		if (!isNeedSize()) return 1 + payloadSize(type);
		byte[] p = payload();
		return 5 + (p == null ? 0 : p.length);
	}

	public byte[] toBytes()
	{
		byte[] p = payload();
		ByteBuffer bb = ByteBuffer.allocate(getSize());
		bb.put(type);
		// The value -1 marks a null String or array; fromBytes turns any negative length back into
		// null.
		if (isNeedSize()) bb.putInt(p == null ? -1 : p.length);
		if (p != null) bb.put(p);
		return bb.array();
	}

	/**
	 * Fills type and value from data at offset; returns the number of bytes taken, or 0 when data
	 * is too short.
	 */
	public int fromBytes(byte[] data, int offset)
	{
		if (data == null || offset >= data.length) return 0;
		ByteBuffer bb = ByteBuffer.wrap(data, offset, data.length - offset);
		byte t = bb.get();
		if (t == TYPE_STRING || t == TYPE_ARRAY)
		{
			// A cut-off header, or a length larger than the bytes left, returns 0 and leaves type
			// and value as they were.
			if (bb.remaining() < 4) return 0;
			int len = bb.getInt();
			if (len > bb.remaining()) return 0;
			type = t;
			if (len < 0)
			{
				value = null;
				return 5;
			}
			byte[] p = new byte[len];
			bb.get(p);
			value = (t == TYPE_STRING) ? new String(p, StandardCharsets.UTF_8) : p;
			return 5 + len;
		}
		// This is checked before reading, so a short buffer returns 0 instead of throwing
		// BufferUnderflowException.
		if (bb.remaining() < payloadSize(t)) return 0;
		switch (t)
		{
			case TYPE_BOOL: setValue(bb.get() != 0); break;
			case TYPE_BYTE: setValue(bb.get()); break;
			case TYPE_CHAR: setValue(bb.getChar()); break;
			case TYPE_SHORT: setValue(bb.getShort()); break;
			case TYPE_INT: setValue(bb.getInt()); break;
			case TYPE_LONG: setValue(bb.getLong()); break;
			case TYPE_FLOAT: setValue(bb.getFloat()); break;
			case TYPE_DOUBLE: setValue(bb.getDouble()); break;
			// Any other type code, TYPE_NULL included, returns 0 without changing the entry.
			default: return 0;
		}
		return 1 + payloadSize(t);
	}

	public boolean checkType(boolean n){ return type == TYPE_BOOL; }
	public boolean checkType(byte n){ return type == TYPE_BYTE; }
	public boolean checkType(char n){ return type == TYPE_CHAR; }
	public boolean checkType(short n){ return type == TYPE_SHORT; }
	public boolean checkType(int n){ return type == TYPE_INT; }
	public boolean checkType(long n){ return type == TYPE_LONG; }
	public boolean checkType(float n){ return type == TYPE_FLOAT; }
	public boolean checkType(double n){ return type == TYPE_DOUBLE; }
	public boolean checkType(String n){ return type == TYPE_STRING; }
	public boolean checkType(byte[] n){ return type == TYPE_ARRAY; }

	private Number number()
	{
		// Strings, arrays and null count as 0, so getInt on a String entry gives 0 and does not
		// parse the text.
		if (value instanceof Number) return (Number) value;
		if (value instanceof Character) return (int) (Character) value;
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		return 0;
	}

	/**
	 * The narrowing getters truncate like Java casts: an int 300 read by getByte gives 44.
	 */
	public boolean getBool(){ return value instanceof Boolean ? (Boolean) value : number().intValue() != 0; }
	public byte getByte(){ return number().byteValue(); }
	public char getChar(){ return value instanceof Character ? (Character) value : (char) number().intValue(); }
	public short getShort(){ return number().shortValue(); }
	public int getInt(){ return number().intValue(); }
	public long getLong(){ return number().longValue(); }
	public float getFloat(){ return number().floatValue(); }
	public double getDouble(){ return number().doubleValue(); }
	public String getString(){ return value instanceof String ? (String) value : null; }
	public byte[] getByteArray(){ return value instanceof byte[] ? (byte[]) value : null; }

	public static int bytesToInt(byte[] data, int offset)
	{
		// Reads four bytes big-endian starting at offset, the same order toBytes uses for the
		// length field.
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	/**
	 * Joins the type, length and data parts that are not null into one array.
	 */
	public static byte[] bytesToMix(byte[] type, byte[] length, byte[] data)
	{
		ByteBuffer bb = ByteBuffer.allocate((type == null ? 0 : type.length)
				+ (length == null ? 0 : length.length) + (data == null ? 0 : data.length));
		if (type != null) bb.put(type);
		if (length != null) bb.put(length);
		if (data != null) bb.put(data);
		return bb.array();
	}

	@Override
	public String toString()
	{
		return "ByteObject{name=" + name + ",type=" + type + ",value=" + value + '}';
	}
}
