package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * Callback for reader replies; refer is passed through from the caller.
 */
public interface IRfidEvent {
    void OnRfidResponse(BaseReader reader, int command, int error, byte[] raw, Object refer);
}
