/*
 * Notified of the raw bytes a port has sent and the bytes it has received.
 */
package com.jalrator.rfidlib.port;

public interface IPortStream
{
    public void OnSended(byte[] data);
    public void OnReceive(byte[] data);
}
