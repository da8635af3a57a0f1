package com.jalrator.rfidlib.port.ble;

import java.util.List;

/**
 * The Bluetooth LE stack that the caller's Context hands out as Context.BLUETOOTH_SERVICE: the
 * calls ManagerBLE makes on it. Services, characteristics and descriptors go by their UUID text.
 */
public interface IBleStack
{
    /**
     * What the stack reports back: a device found by a scan, a notification of the receive
     * characteristic, a finished write, and a lost connection.
     */
    interface Callback
    {
        void OnDeviceFound(String address);
        void OnNotify(byte[] data);
        void OnWriteDone();
        void OnDisconnected();
    }

    void startScan(Callback callback);
    void stopScan();

    /**
     * Returns false when no device answers at address.
     */
    boolean connect(String address, Callback callback);
    List<String> getServices();
    List<String> getCharacteristics(String service);
    /**
     * Notifications arrive through OnNotify of the callback given to connect.
     */
    boolean enableNotify(String service, String charact, String descript);
    /**
     * The end of the write is reported through OnWriteDone of that callback.
     */
    boolean write(String service, String charact, byte[] data);
    void close();
}
