/*
 * Holds one logged message: a direction flag, a millisecond timestamp, a label chosen from that
 * flag, and the text. The byte constructor builds the text with SDK.dumpArray and also keeps the
 * array.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.comm.SDK;

public class DataInOutItem
{
	public boolean me;
	public long time;
	public String from;
	public String message;
	private byte []array;

	public DataInOutItem(boolean _me, long _time, String _from, String msg)
	{
		me = _me;
		time = _time;
		from = _from;
		message = msg;
	}
	
	public DataInOutItem(boolean _me, String msg)
	{
		me = _me;
		// The time is taken when the item is built, not passed in by the caller.
		time = System.currentTimeMillis();
		if(_me) from = "发出";
		else from = "收到";
		message = msg;
		array = null;
	}
	
	public DataInOutItem(boolean _me, byte[] _array)
	{
		me = _me;
		time = System.currentTimeMillis();
		if(_me) from = "发出";
		else from = "收到";
		message = SDK.dumpArray(_array);
		array = _array;
	}
}
