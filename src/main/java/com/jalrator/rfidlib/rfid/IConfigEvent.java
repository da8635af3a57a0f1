/*
 * Callback interface that receives a config, type code, error code and raw bytes.
 */
package com.jalrator.rfidlib.rfid;

public interface IConfigEvent {
    void OnConfigEvent(RfidConfig cnfig, int typ, int err, byte[] raw);
}
