/*
 * Drives one BLE connection through an IBleStack obtained from the context's Bluetooth service.
 * Scanning collects device addresses, connect matches known service and characteristic UUIDs on
 * the selected path and turns on notifications, and sendData writes in 20-byte pieces. Outgoing
 * bytes pass through make_dolock and incoming notifications through make_unlock, each a per-byte
 * table lookup. Progress goes to an IPortMessage as numbered messages and to the IPortEvent
 * listener as port events. A single callback object receives all stack events, and writes wait on
 * this object's monitor until that callback signals completion.
 */
package com.jalrator.rfidlib.port.ble;

import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.IPortMessage;
import com.jalrator.rfidlib.port.ManagerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManagerBLE extends ManagerBase{
    private final static boolean DEBUG = false;
    private final static boolean DEBUG_BLE = false;

    private static final String TAG = "ManagerBLE";
    /**
     * The largest piece sendData hands to one characteristic write; for example, a 45-byte payload
     * goes out as 20, 20 and 5 bytes.
     */
    private static final int BLE_DATA_SIZE = 20;
    /**
     * The longest wait, in milliseconds, for a write-done callback before the next piece is sent
     * anyway.
     */
    private static final int BLE_WRITE_DELAY = 120;
    public static final int REQUEST_ENABLE_BT = 10000;


    // For BLE
    private static final String UUID_ENDFIX = "-0000-1000-8000-00805f9b34fb";
    /**
     * pick tests the stack's list against these arrays, so the first match in the stack's order
     * wins, not the first entry here.
     */
    private static final String[] array_uuid_service = {"0000ffe0" + UUID_ENDFIX, "0000ae00" + UUID_ENDFIX, "0000aaaa" + UUID_ENDFIX};
    private static final String[] array_uuid_charact_tx = {"0000bbb0" + UUID_ENDFIX, "0000ffe1" + UUID_ENDFIX, "0000ae01" + UUID_ENDFIX};
    /**
     * The transmit and receive lists share one UUID, so a service with only that characteristic
     * uses it for both directions.
     */
    private static final String[] array_uuid_charact_rx = {"0000bbb1" + UUID_ENDFIX, "0000ffe1" + UUID_ENDFIX, "0000ae02" + UUID_ENDFIX};
    /**
     * The descriptor passed to enableNotify to switch on notifications for the receive
     * characteristic.
     */
    private static final String default_uuid_descript = "00002902" + UUID_ENDFIX;
    /**
     * Set by connect, and left null until a matching service and characteristics are found.
     */
    private String findUuidService = null;
    private String findUuidCharactTx = null;
    private String findUuidCharactRx = null;

    /**
     * what codes sent through IPortMessage during scanning and connecting; each carries the
     * matching address or UUID string as its extra.
     */
    public static final int MSG_BLE_DEVICE_UPDATE = 20003;
    public static final int MSG_BLE_SERVICE_UPDATE = 20004;
    public static final int MSG_BLE_CHARACTER_UPDATE = 20005;
    public static final int MSG_BLE_DESCRIPTOR_UPDATE = 20006;

    private static final boolean USE_BLE_PACKAGE = false;
    /**
     * When true, each outgoing piece is transformed by make_dolock and each notification by
     * make_unlock before it reaches the stream.
     */
    private static final boolean USE_BLE_LOCK_UNLOCK = true;
    private static final int BUFFER_SIZE = 1024;
    private boolean mScanning;
    private boolean mIsConnected;
    /**
     * Set by the write-done callback and read by sendData under this object's lock.
     */
    private boolean mIsCharWriteDone = false;

    private byte[] arrayBuffer;
    private DataPipe pipeInp = new DataPipe(BUFFER_SIZE);

    private IPortMessage mMessage;
    // addresses found by scans, each once
    private final List<String> mDevices = new ArrayList<>();

    /**
     * Shared by scan and connect, so discovery, notifications, write completion and disconnects
     * all arrive here.
     */
    private final IBleStack.Callback mCallback = new IBleStack.Callback()
    {
        @Override
        public void OnDeviceFound(String addr)
        {
            // The check and the add happen under one lock, so an address reported twice at the
            // same moment is still added only once. The message goes out after the lock is
            // released, and only for new addresses.
            synchronized (mDevices) {
                if (findItem(addr) >= 0)
                    return;
                mDevices.add(addr);
            }
            message(MSG_BLE_DEVICE_UPDATE, addr);
        }

        @Override
        public void OnNotify(byte[] data)
        {
            // Transforms the notified array in place before handing it to the stream.
            if (USE_BLE_LOCK_UNLOCK) make_unlock(data);
            if (mStream != null) mStream.OnReceive(data);
            else System.err.println("mStream is (null)");
        }

        @Override
        public void OnWriteDone()
        {
            // Takes the same monitor as the synchronized sendData, whose wait releases it, so the
            // flag and notifyAll reach the waiting writer.
            synchronized (ManagerBLE.this) {
                mIsCharWriteDone = true;
                ManagerBLE.this.notifyAll();
            }
        }

        @Override
        public void OnDisconnected()
        {
            // Called when the stack reports the link is down; it clears the flag without calling
            // close on the stack.
            mIsConnected = false;
            event(EPortEven.PORT_EVENT_DISCONNECTED, "disconnected");
        }
    };

    /**
     * Starts disconnected and not scanning; no stack is touched until scan, connect or another
     * call needs one.
     */
    public ManagerBLE(Context context)
    {
        mName = "ManagerBLE";
        mContext = context;

        mIsConnected = false;
        mScanning = false;
        mIsCharWriteDone = false;
    }

    // The stack the context hands out, null where it has none
    private IBleStack stack()
    {
        // getSystemService may return any object, and only an IBleStack is used. Without one, scan
        // does nothing and connect and sendData fail.
        Object s = mContext == null ? null : mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return s instanceof IBleStack ? (IBleStack) s : null;
    }

    private void message(int what, Object extra)
    {
        if (mMessage != null)
            mMessage.OnPortMessage(what, extra);
    }

    private void event(EPortEven even, String info)
    {
        // BLE events always carry index 0 and no extra object.
        if (mEvent != null)
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, even, 0, null, info);
    }

    /**
     * Each device found is reported as MSG_BLE_DEVICE_UPDATE with its address, once. Without a
     * stack nothing is scanned.
     */
    public synchronized void scan(boolean enable)
    {
        IBleStack stack = stack();
        if (stack == null)
            return;
        // The shared callback feeds mDevices, and the list is not cleared here, so addresses from
        // earlier scans still count as already seen.
        if (enable)
            stack.startScan(mCallback);
        else
            stack.stopScan();
        // Reached only when a stack exists, so the flag follows what the stack was told.
        mScanning = enable;
    }

    private int findItem(String addr)
    {
        synchronized (mDevices) {
            return mDevices.indexOf(addr);
        }
    }

    // The first of found that is wanted
    private static String pick(List<String> found, String[] wanted)
    {
        // Example: with found [A, B] and wanted [B, A], this returns A, because the order of found
        // decides.
        for (String e : found)
            if (Arrays.asList(wanted).contains(e))
                return e;
        return null;
    }

    // Closes the connection made, if any, and reports the failure
    private boolean failed(IBleStack opened)
    {
        // opened is null when the connect call itself failed, so nothing is closed in that case.
        if (opened != null)
            opened.close();
        event(EPortEven.PORT_EVENT_CONNECT_FAILED, "connected failed");
        return false;
    }

    /**
     * Connects to the device at the selected path, picks the first listed service with a transmit
     * and a receive characteristic and turns on the receive notifications.
     */
    public synchronized boolean connect()
    {
        IBleStack stack = stack();
        // Fails early, without closing anything, when there is no stack, no selected path, or the
        // stack refuses the connection.
        if (stack == null || mSelectPath == null || !stack.connect(mSelectPath, mCallback))
            return failed(null);
        findUuidService = pick(stack.getServices(), array_uuid_service);
        // The characteristics are cleared first so that a failed lookup never keeps UUIDs from an
        // earlier connection.
        findUuidCharactTx = null;
        findUuidCharactRx = null;
        if (findUuidService != null) {
            message(MSG_BLE_SERVICE_UPDATE, findUuidService);
            List<String> list = stack.getCharacteristics(findUuidService);
            findUuidCharactTx = pick(list, array_uuid_charact_tx);
            findUuidCharactRx = pick(list, array_uuid_charact_rx);
        }
        // A missing service leaves both characteristics null, so this single check covers that
        // case too, and the opened link is closed.
        if (findUuidCharactTx == null || findUuidCharactRx == null)
            return failed(stack);
        message(MSG_BLE_CHARACTER_UPDATE, findUuidCharactTx);
        message(MSG_BLE_CHARACTER_UPDATE, findUuidCharactRx);
        if (!stack.enableNotify(findUuidService, findUuidCharactRx, default_uuid_descript))
            return failed(stack);
        message(MSG_BLE_DESCRIPTOR_UPDATE, default_uuid_descript);
        // The flag is set only after every step has passed, and sendData refuses to write before
        // it is set.
        mIsConnected = true;
        event(EPortEven.PORT_EVENT_CONNECTED, "connected");
        return true;
    }

    private static final int BLE_REPORT_HEAD = 0xAC;
    private static final int BLE_DATA_MAX = BLE_REPORT_HEAD + 28;

    // 数据以标志头 {0x7B,0xBE,?,0x7B} 开始时，去掉该标志头
    public static byte[] checkBmwDataStream(byte[] data) {
        byte[] f = new byte[] { 0x7B, (byte) 0xBE, 0x00, 0x7B }; // “{”+0xBE+0x00+“{”

        // 验证多数数据头以验证搜索标志是否开启了
        if (data.length > 4 && data[0] == f[0] && data[1] == f[1]
                && data[3] == f[3]) {
            // Only bytes 0, 1 and 3 are compared, so byte 2 may hold any value, and the data must
            // be longer than four bytes. Example: {7B, BE, 05, 7B, 11, 22} becomes {11, 22}, while
            // a bare four-byte header is returned unchanged.
            byte tmp[] = new byte[data.length - f.length];
            System.arraycopy(data, f.length, tmp, 0, data.length - f.length);
            data = tmp; // 返回没有标志头的数据
        }
        return data;
    }

    //蓝牙连接状态
    public boolean isConnected() {
        return mIsConnected;
    }


    /**
     * Closes the stack whether or not it was connected, and always reports DISCONNECTED and
     * returns true when it does not throw.
     */
    public synchronized boolean disconnect()
    {
        IBleStack stack = stack();
        if (stack != null)
            stack.close();
        mIsConnected = false;
        event(EPortEven.PORT_EVENT_DISCONNECTED, "disconnected");
        return true;
    }


    /**
     * Stops a running scan, clears the scanning flag and always reports POWER_OFF with index 0 to the event listener, if
     * one is set.
     */
    public synchronized void close()
    {

        if (mScanning) {
            scan(false);
        }
        mScanning = false;

        if (mEvent != null) {
            mEvent.OnPortEvent(EPortType.PORT_TYPE_BLE, EPortEven.PORT_EVENT_POWER_OFF, 0, null, "str_ble_closing");
        }
    }

    public void setMessage(IPortMessage msg) {
        mMessage = msg;
    }

    /**
     * Sums the first len bytes as unsigned values and keeps the low 16 bits; for example, bytes
     * FF, FF, 02 sum to 0x200.
     */
    private int make_checksum(byte[] array, int len) {
        int d = 0;
        for (int i = 0; i < len; i++)
            d += (array[i] & 0xff);
        return d & 0xffff;
    }
    // 字节替换表，用于 make_dolock
    private static final int[] tab_dolock = new int[] { 0x9A, 0x04, 0x22, 0x62, 0xCA, 0x4D, 0xFF, 0xE9, 0x1C, 0xDC, 0x02, 0x12, 0x4B, 0x92, 0x58, 0xE7, 0x86,
            0xF1, 0x4C, 0x16, 0x2E, 0x0E, 0xA2, 0x40, 0x88, 0xB3, 0xD7, 0x6D, 0xD9, 0x7E, 0x83, 0x6B, 0x5E, 0x63, 0xA8, 0x0C, 0xB7, 0xEF, 0x65, 0xEB, 0xB2,
            0x87, 0x5F, 0xC7, 0x46, 0x89, 0xCC, 0xA5, 0x01, 0xE6, 0xB9, 0x6C, 0xC2, 0xA1, 0xCB, 0xF3, 0x9B, 0x7D, 0xFB, 0x03, 0x5C, 0x49, 0x90, 0xC1, 0x8E,
            0xB5, 0x14, 0xBB, 0x9F, 0xC4, 0xBA, 0x57, 0xF5, 0x07, 0x64, 0x2B, 0x6F, 0x4A, 0x77, 0xA3, 0x3C, 0x11, 0x25, 0x75, 0xC8, 0x99, 0x85, 0x56, 0x1F,
            0x96, 0x74, 0x2F, 0x9E, 0x3F, 0xE0, 0x20, 0xE3, 0xA7, 0xA9, 0xF0, 0x68, 0x84, 0xF7, 0x8C, 0x54, 0x8B, 0x36, 0x95, 0x50, 0xB8, 0xA4, 0xAA, 0x24,
            0x39, 0x09, 0xB1, 0xCF, 0x47, 0x69, 0x8D, 0x21, 0x59, 0xB6, 0x00, 0xAE, 0x5B, 0x1D, 0xF9, 0x79, 0x52, 0xBF, 0x7A, 0x76, 0x98, 0xD1, 0x81, 0xE8,
            0x5A, 0xFC, 0x97, 0xDF, 0x8A, 0x31, 0x4E, 0x17, 0x60, 0xAC, 0x4F, 0x6A, 0x51, 0x06, 0x2D, 0xED, 0x7F, 0x30, 0xB4, 0x5D, 0x0A, 0xD3, 0x3A, 0x2C,
            0x71, 0x9C, 0x3B, 0x0F, 0x33, 0x9D, 0x26, 0xC3, 0x05, 0x27, 0x15, 0xD2, 0x13, 0x38, 0xE2, 0x3E, 0xC0, 0x7C, 0xCE, 0x41, 0xD6, 0x32, 0xC5, 0x70,
            0x82, 0x78, 0x66, 0xFA, 0xFE, 0x19, 0xB0, 0xF6, 0xC6, 0x53, 0x45, 0xD0, 0x73, 0x48, 0x80, 0xF8, 0xF4, 0x28, 0x34, 0x08, 0x0D, 0x1B, 0x1A, 0x23,
            0x93, 0xCD, 0xE1, 0xDE, 0x3D, 0x6E, 0xBD, 0x35, 0xDD, 0xEC, 0x8F, 0xEA, 0xD5, 0x43, 0xAF, 0x10, 0xBE, 0xD8, 0x18, 0x29, 0x94, 0x7B, 0xAB, 0xE4,
            0xAD, 0x91, 0xDA, 0xF2, 0xA0, 0xBC, 0x55, 0x2A, 0xA6, 0x37, 0xD4, 0xDB, 0x72, 0x61, 0xFD, 0xEE, 0xE5, 0x42, 0x67, 0x1E, 0xC9, 0x44, 0x0B };

    // 字节替换表，用于 make_unlock
    private static final int[] tab_unlock = new int[] { 0x7B, 0x30, 0x0A, 0x3B, 0x01, 0xA9, 0x96, 0x49, 0xCC, 0x72, 0x9D, 0xFF, 0x23, 0xCD, 0x15, 0xA4, 0xE0,
            0x51, 0x0B, 0xAD, 0x42, 0xAB, 0x13, 0x90, 0xE3, 0xBE, 0xCF, 0xCE, 0x08, 0x7E, 0xFC, 0x58, 0x5F, 0x78, 0x02, 0xD0, 0x70, 0x52, 0xA7, 0xAA, 0xCA,
            0xE4, 0xF0, 0x4B, 0xA0, 0x97, 0x14, 0x5B, 0x9A, 0x8E, 0xB6, 0xA5, 0xCB, 0xD8, 0x6A, 0xF2, 0xAE, 0x71, 0x9F, 0xA3, 0x50, 0xD5, 0xB0, 0x5D, 0x17,
            0xB4, 0xFA, 0xDE, 0xFE, 0xC3, 0x2C, 0x75, 0xC6, 0x3D, 0x4D, 0x0C, 0x12, 0x05, 0x8F, 0x93, 0x6C, 0x95, 0x81, 0xC2, 0x68, 0xEF, 0x57, 0x47, 0x0E,
            0x79, 0x89, 0x7D, 0x3C, 0x9C, 0x20, 0x2A, 0x91, 0xF6, 0x03, 0x21, 0x4A, 0x26, 0xBB, 0xFB, 0x64, 0x76, 0x94, 0x1F, 0x33, 0x1B, 0xD6, 0x4C, 0xB8,
            0xA1, 0xF5, 0xC5, 0x5A, 0x53, 0x84, 0x4E, 0xBA, 0x80, 0x83, 0xE6, 0xB2, 0x39, 0x1D, 0x99, 0xC7, 0x87, 0xB9, 0x1E, 0x65, 0x56, 0x10, 0x29, 0x18,
            0x2D, 0x8D, 0x69, 0x67, 0x77, 0x40, 0xDB, 0x3E, 0xEA, 0x0D, 0xD1, 0xE5, 0x6B, 0x59, 0x8B, 0x85, 0x55, 0x00, 0x38, 0xA2, 0xA6, 0x5C, 0x44, 0xED,
            0x35, 0x16, 0x4F, 0x6E, 0x2F, 0xF1, 0x61, 0x22, 0x62, 0x6F, 0xE7, 0x92, 0xE9, 0x7C, 0xDF, 0xBF, 0x73, 0x28, 0x19, 0x9B, 0x41, 0x7A, 0x24, 0x6D,
            0x32, 0x46, 0x43, 0xEE, 0xD7, 0xE1, 0x82, 0xB1, 0x3F, 0x34, 0xA8, 0x45, 0xB7, 0xC1, 0x2B, 0x54, 0xFD, 0x04, 0x36, 0x2E, 0xD2, 0xB3, 0x74, 0xC4,
            0x86, 0xAC, 0x9E, 0xF3, 0xDD, 0xB5, 0x1A, 0xE2, 0x1C, 0xEB, 0xF4, 0x09, 0xD9, 0xD4, 0x8C, 0x5E, 0xD3,
            0xAF, 0x60, 0xE8, 0xF9, 0x31, 0x0F, 0x88, 0x07, 0xDC, 0x27, 0xDA, 0x98, 0xF8, 0x25, 0x63,
            0x11, 0xEC, 0x37, 0xC9, 0x48, 0xC0, 0x66, 0xC8, 0x7F, 0xBC, 0x3A, 0x8A, 0xF7, 0xBD, 0x06 };

    /**
     * Replaces each byte in place with the tab_dolock entry at its unsigned value (0 to 255), so
     * the table must have 256 entries; a null array is ignored.
     */
    private static void make_dolock(byte[] array) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) tab_dolock[array[i] & 0xff];
    }

    /**
     * The same in-place substitution with tab_unlock, applied to incoming notifications.
     */
    private static void make_unlock(byte[] array) {
        if (array == null)
            return;
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) tab_unlock[array[i] & 0xff];
    }
    /**
     * Sends the text's bytes in the platform default charset; null text sends nothing and returns
     * false.
     */
    public synchronized boolean portWrite(String txt)
    {
        return txt != null && sendData(txt.getBytes());
    }

    /**
     * Writes a locked copy of data to the transmit characteristic in pieces of BLE_DATA_SIZE
     * bytes, each after the previous write is done or BLE_WRITE_DELAY ms have passed.
     */
    public synchronized boolean sendData(byte[] data)
    {
        IBleStack stack = stack();
        if (!mIsConnected || stack == null || data == null)
            return false;
        // Works on a copy so the caller's array is not transformed in place.
        byte[] array = data.clone();
        if (USE_BLE_LOCK_UNLOCK) make_dolock(array);
        for (int i = 0; i < array.length; i += BLE_DATA_SIZE) {
            // The flag is cleared before each write so a done signal from an earlier piece cannot
            // skip this wait.
            mIsCharWriteDone = false;
            // A refused piece stops the send and returns false, but the earlier pieces have
            // already been written.
            if (!stack.write(findUuidService, findUuidCharactTx, Arrays.copyOfRange(array, i, Math.min(array.length, i + BLE_DATA_SIZE))))
                return false;
            try {
                // wait releases this object's lock so OnWriteDone can enter. It returns on notify
                // or after BLE_WRITE_DELAY ms, and the loop continues in both cases, so a timeout
                // does not fail the send.
                if (!mIsCharWriteDone)
                    wait(BLE_WRITE_DELAY);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and abandons the rest of the data.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public void setupUpdate(boolean IsWriteUpdate)
    {
        if (mContext != null)
        {
            // The section is the class name plus mName, whereas OnSetupUpdate handles the same two
            // fields in whatever scope the caller has pushed.
            SetupReadWrite set = new SetupReadWrite(mContext, IsWriteUpdate, getClass().getName() + mName);
            mSelectPath = set.readWrite("mSelectPath", mSelectPath);
            mSelectIndex = set.readWrite("mSelectIndex", mSelectIndex);
        }
    }

    @Override
    public String toString() {
        return "ManagerBLE{" +
                "mScanning=" + mScanning +
                ",mIsConnected=" + mIsConnected +
                ",mIsCharWriteDone=" + mIsCharWriteDone +
                ",arrayBuffer=" + Arrays.toString(arrayBuffer) +
                ",mDeviceAddress='" + mSelectPath + '\'' +
                ",mMessage=" + mMessage +
                '}';
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite set)
    {
        // PortBLE calls this inside its "port_ble" scope.
        mSelectPath = set.readWrite("mSelectPath",mSelectPath);
        mSelectIndex = set.readWrite("mSelectIndex", mSelectIndex);
    }

    public boolean isScanning() {
        return mScanning;
    }
}
