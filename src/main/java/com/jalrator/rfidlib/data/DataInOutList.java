/*
 * Keeps an in-memory log of message items in the order they were added and reports each change to
 * one optional listener. Each DataOut or DataIn call wraps its input in a DataInOutItem (true for
 * out, false for in), appends it, then calls the listener with that item on the caller's thread.
 * clear empties the log and calls the listener with null.
 */
package com.jalrator.rfidlib.data;

import java.util.ArrayList;
import java.util.List;

public class DataInOutList
{
	public List<DataInOutItem> list = new ArrayList<DataInOutItem>();
	private IDataInOutEvent event;
	
	public DataInOutList()
	{
		list.clear();
	}
	
	/**
	 * Only one listener is held: a new one replaces the old, and null stops notification.
	 */
	public void setEvent(IDataInOutEvent _event)
	{
		event = _event;
	}
	
	public void clear()
	{
		list.clear();
		if(event!=null)
		{
			event.OnDataInOut(null);
		}
	}
	
	public void DataOut(String msg)
	{
		DataInOutItem item = new DataInOutItem(true, msg);
		list.add(item);
		if(event!=null)
		{
			event.OnDataInOut(item);
		}
	}
	
	public void DataOut(byte[] data)
	{
		DataInOutItem item = new DataInOutItem(true, data);
		list.add(item);
		if(event!=null)
		{
			event.OnDataInOut(item);
		}
	}
	
	public void DataIn(String msg)
	{
		DataInOutItem item = new DataInOutItem(false, msg);
		list.add(item);
		if(event!=null)
		{
			event.OnDataInOut(item);
		}
	}
	
	public void DataIn(byte[] data)
	{
		DataInOutItem item = new DataInOutItem(false, data);
		list.add(item);
		if(event!=null)
		{
			event.OnDataInOut(item);
		}
	}
}
