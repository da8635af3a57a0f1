/*
 * Callback for log changes: it gets each newly added item, or null after the log is cleared.
 */
package com.jalrator.rfidlib.data;

public interface IDataInOutEvent
{
	public void OnDataInOut(DataInOutItem item);
}
