package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * Callback for reader replies; obj is passed through from the caller.
 */
public interface IRfidEvent {
    void OnRfidResponse(BaseReader reader, int type, int cmd, byte[] param, Object obj);
}
