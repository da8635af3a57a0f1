/*
 * Receives port lifecycle events with the port type, an index, an extra object and info text.
 */
package com.jalrator.rfidlib.port;

public interface IPortEvent
{
    public void OnPortEvent(EPortType portType, EPortEven even, int index, Object extra, String info);
}
