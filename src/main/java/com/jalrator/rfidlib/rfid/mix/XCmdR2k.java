/*
 * Builds byte commands from a static twelve-entry table covering init, reset, inventory, start,
 * stop, read, write, lock, kill, set antenna, set value and get value. Inventory, read, write,
 * lock and kill set value to 1 and flag to 2 on their shared cmd object and then go through
 * MakeDatas, which serializes the entry and passes the bytes to MakePackage. Init, reset, start,
 * stop and set_select return the MakeCmd bytes directly, with no MakePackage step. Most entries
 * share code 0x10, which decides what the base class's code lookups return.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.EBank;
import com.jalrator.rfidlib.rfid.mix.based.ECmd;
import com.jalrator.rfidlib.rfid.mix.based.ELockType;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;

class XCmdR2k extends XCmdBase {


    /**
     * Holds an int value followed by a byte flag; every other message class in this file repeats
     * this layout and byte order.
     */
    public static class AckR2KInit implements IFromStream, IToStream {
        private int value;
        private byte flag;

        /**
         * Reads value and then flag with the get overload that matches each field's type, in the
         * order toStream writes them, and always returns 0.
         */
        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        /**
         * Writes value and then flag most-significant byte first into a new empty stream.
         */
        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }

    }

    public static class AckR2KReset implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    /**
     * Serves as both objects for the inventory, start, stop and set-antenna entries, each entry
     * with its own instances.
     */
    public static class AckR2KInventory implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }

    }

    public static class AckR2KRead implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    public static class AckR2KWrite implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    public static class AckR2KLock implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    public static class AckR2KKill implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    public static class AckR2KSet implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    public static class AckR2KGet implements IFromStream, IToStream {
        private int value;
        private byte flag;

        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    /**
     * Eight entries share code 0x10, so FindByCode(0x10), ToComm(0x10) and ToString(0x10) all
     * resolve to the X_CMD_INIT entry, and Parser(0x10, data) always decodes into that entry's
     * AckR2KInit. Lookups by ECmd stay exact because each of the twelve ECmd values appears only
     * once.
     */
    private static final XCmdItem[] ArrayR2KCmds = {
            new XCmdItem(0x10, ECmd.X_CMD_INIT, "轮询", new AckR2KInit(), new AckR2KInit()),
            new XCmdItem(0x10, ECmd.X_CMD_RESET, "轮询", new AckR2KReset(), new AckR2KReset()),
            new XCmdItem(0x10, ECmd.X_CMD_INVENTORY, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x10, ECmd.X_CMD_START, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x10, ECmd.X_CMD_STOP, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x20, ECmd.X_CMD_READ, "读取", new AckR2KRead(), new AckR2KRead()),
            new XCmdItem(0x30, ECmd.X_CMD_WRITE, "写入", new AckR2KWrite(), new AckR2KWrite()),
            new XCmdItem(0x40, ECmd.X_CMD_LOCK, "锁定", new AckR2KLock(), new AckR2KLock()),
            new XCmdItem(0x50, ECmd.X_CMD_KILL, "灭活", new AckR2KKill(), new AckR2KKill()),
            new XCmdItem(0x10, ECmd.X_CMD_SET_ANTENNA, "轮询", new AckR2KInventory(), new AckR2KInventory()),
            new XCmdItem(0x10, ECmd.X_CMD_SET_VALUE, "轮询", new AckR2KSet(), new AckR2KSet()),
            new XCmdItem(0x10, ECmd.X_CMD_GET_VALUE, "轮询", new AckR2KGet(), new AckR2KGet())
    };

    public XCmdR2k() {
        super(ArrayR2KCmds);
    }

    /**
     * Serializes the cmd object, then passes the entry's code and those bytes to MakePackage, so
     * callers receive MakePackage's output rather than the raw serialized fields.
     */
    @Override
    public byte[] MakeDatas(XCmdItem item) {
        byte[] cmdBytes = MakeCmd(item);
        return MakePackage(item.code, cmdBytes);
    }

    /**
     * Starts a new stream whose first write is the value 0x5A, and returns that stream's bytes.
     */
    @Override
    public byte[] MakePackage(int cmd, byte[] data) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(0x5A);

        return bs.getData();
    }

    @Override
    public XResult CheckPackage(byte[] data, int start, int len) {
        return new XResult();
    }

    @Override
    public int ParserPackage(byte[] data, int start, int len) {
        return 0;
    }

    /**
     * Returns the init entry's serialized cmd object without MakePackage. This relies on the table
     * holding an X_CMD_INIT entry, since FindByComm would otherwise pass null to MakeCmd.
     */
    @Override
    public byte[] rfid_init() {
        return MakeCmd(FindByComm(ECmd.X_CMD_INIT));
    }

    @Override
    public byte[] rfid_reset() {
        return MakeCmd(FindByComm(ECmd.X_CMD_RESET));
    }

    /**
     * Uses the start entry, so the bytes match what rfid_start returns.
     */
    @Override
    public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {

        XCmdItem cmd = FindByComm(ECmd.X_CMD_START);

        return MakeCmd(cmd);
    }

    @Override
    public byte[] rfid_get_select() {
        return new byte[0];
    }

    /**
     * Nothing in this file sets fields on the start entry's cmd object, so its value and flag stay
     * at Java's default of 0 when serialized.
     */
    @Override
    public byte[] rfid_start(int n) {
        return MakeCmd(FindByComm(ECmd.X_CMD_START));
    }

    /**
     * Works like rfid_start, but with the stop entry's own, separate cmd object.
     */
    @Override
    public byte[] rfid_stop() {
        return MakeCmd(FindByComm(ECmd.X_CMD_STOP));
    }

    /**
     * The cast needs the inventory entry's cmd to be an AckR2KInventory. Value 1 and flag 2 are
     * stored on that shared object before MakeDatas serializes it and wraps it through
     * MakePackage.
     */
    @Override
    public byte[] rfid_inventory() {
        XCmdItem item = FindByComm(ECmd.X_CMD_INVENTORY);
        AckR2KInventory d = (AckR2KInventory)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps as rfid_inventory on the read entry, casting its cmd to AckR2KRead.
     */
    @Override
    public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
        XCmdItem item = FindByComm(ECmd.X_CMD_READ);
        AckR2KRead d = (AckR2KRead)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the write entry, casting its cmd to AckR2KWrite.
     */
    @Override
    public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data) {
        XCmdItem item = FindByComm(ECmd.X_CMD_WRITE);
        AckR2KWrite d = (AckR2KWrite)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the lock entry, casting its cmd to AckR2KLock.
     */
    @Override
    public byte[] rfid_lock(int Password, EBank Bank, ELockType LockType) {
        XCmdItem item = FindByComm(ECmd.X_CMD_LOCK);
        AckR2KLock d = (AckR2KLock)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the kill entry, casting its cmd to AckR2KKill.
     */
    @Override
    public byte[] rfid_kill(int Password) {
        XCmdItem item = FindByComm(ECmd.X_CMD_KILL);
        AckR2KKill d = (AckR2KKill)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * A null key throws NullPointerException at the switch; every other path returns an empty
     * array.
     */
    @Override
    public byte[] rfid_set_value(String key, int value, Object param) {

        switch (key) {
            case KEY_REGION:
                break;
            case KEY_POWER:
                break;
            case KEY_GPIO:
                break;
            case KEY_SESSION:
                break;
            case KEY_TARGET:
                break;
            case KEY_MODE:
                break;

        }
        return new byte[0];
    }

    /**
     * Matches KEY_ANTANNA and KEY_Q in addition to the keys handled by rfid_set_value; a null key
     * throws NullPointerException.
     */
    @Override
    public byte[] rfid_get_value(String key) {

        switch (key) {
            case KEY_REGION:
                break;
            case KEY_POWER:
                break;
            case KEY_GPIO:
                break;
            case KEY_ANTANNA:
                break;
            case KEY_SESSION:
                break;
            case KEY_TARGET:
                break;
            case KEY_MODE:
                break;
            case KEY_Q:
                break;

        }
        return new byte[0];
    }

    @Override
    public byte[] rfid_set_antenna(int antNumber) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_antenna() {
        return new byte[0];
    }
}
