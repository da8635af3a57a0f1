package com.jalrator.readerstub;

import com.jalrator.rfidlib.port.ble.IBleStack;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Bluetooth LE stack, which a caller's Context hands out: it finds one device per
 * ReaderStub it fronts, at the address given, offering service 0000ffe0 with characteristic
 * 0000ffe1 (transmit and receive). It only bridges: writes are unlocked with the inverse of the
 * library's BLE byte substitution and passed to the reader stand-in's streams, and its replies are
 * locked and notified in pieces of at most 20 bytes.
 */
public class BleStack implements IBleStack {
    static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String CHARACT = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private final Map<String, ReaderStub> devices = new LinkedHashMap<>();
    private final int[] lock = ReaderStub.lockTable("com.jalrator.rfidlib.port.ble.ManagerBLE");
    private final int[] unlock = ReaderStub.inverse(lock);
    private ReaderStub.Streams link;
    private Callback callback;
    private volatile boolean notifying;

    /** A device at address that fronts reader. */
    public BleStack device(String address, ReaderStub reader) {
        devices.put(address, reader);
        return this;
    }

    @Override
    public void startScan(Callback callback) {
        for (String address : devices.keySet()) callback.OnDeviceFound(address);
    }

    @Override
    public void stopScan() {
    }

    @Override
    public synchronized boolean connect(String address, Callback callback) {
        ReaderStub reader = devices.get(address);
        if (reader == null) return false;
        close();
        try {
            link = reader.streams();
        } catch (IOException e) {
            return false;
        }
        this.callback = callback;
        ReaderStub.Streams s = link;
        ReaderStub.daemon(() -> relay(s, callback));
        return true;
    }

    /** Notifies the reader's replies while notifications are on; a link that ends is a lost connection. */
    private void relay(ReaderStub.Streams s, Callback callback) {
        byte[] buf = new byte[20];
        try {
            for (int n; (n = s.in.read(buf)) > 0; ) {
                if (notifying) callback.OnNotify(ReaderStub.substitute(Arrays.copyOf(buf, n), lock));
            }
        } catch (IOException e) {
            // link closed
        }
        synchronized (this) {
            if (link != s) return;
            link = null;
        }
        callback.OnDisconnected();
    }

    @Override
    public List<String> getServices() {
        return List.of(SERVICE);
    }

    @Override
    public List<String> getCharacteristics(String service) {
        return SERVICE.equals(service) ? List.of(CHARACT) : List.of();
    }

    @Override
    public boolean enableNotify(String service, String charact, String descript) {
        notifying = CHARACT.equals(charact);
        return notifying;
    }

    @Override
    public synchronized boolean write(String service, String charact, byte[] data) {
        if (link == null || !CHARACT.equals(charact) || data.length > 20) return false;
        try {
            link.out.write(ReaderStub.substitute(data, unlock));
            link.out.flush();
        } catch (IOException e) {
            return false;
        }
        callback.OnWriteDone();
        return true;
    }

    @Override
    public synchronized void close() {
        notifying = false;
        if (link == null) return;
        try {
            link.out.close();
            link.in.close();
        } catch (IOException ignored) {
        }
        link = null;
    }
}
