/*
 * Receives numbered port messages, such as BLE discovery updates, with an extra value.
 */
package com.jalrator.rfidlib.port;

public interface IPortMessage
{
    void OnPortMessage(int what, Object extra);
}
