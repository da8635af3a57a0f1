/*
 * Builds byte commands from a static five-entry table that maps the codes 0x10 to 0x50 onto
 * inventory, read, write, lock and kill. Each of those five builders finds its entry by ECmd,
 * casts the entry's cmd object to its message class, sets value to 1 and flag to 2, and serializes
 * it through MakeDatas, which here returns the MakeCmd bytes with no framing. All message classes
 * share one layout of an int value followed by a byte flag. Because the table is static, every
 * instance changes the same cmd objects.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.mix.based.EBank;
import com.jalrator.rfidlib.rfid.mix.based.ECmd;
import com.jalrator.rfidlib.rfid.mix.based.ELockType;
import com.jalrator.rfidlib.rfid.mix.based.IFromStream;
import com.jalrator.rfidlib.rfid.mix.based.IToStream;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;

class XCmdM100 extends XCmdBase {

    /**
     * Serves as both objects of the inventory entry, holding an int value followed by a byte flag.
     */
    public static class AckM100Inventory implements IFromStream, IToStream {
        private int value;
        private byte flag;

        /**
         * Reads value and then flag, using the ByteStream get overload that matches each field's
         * type, in the same order toStream writes them. Always returns 0, whatever the input.
         */
        @Override
        public int fromStream(ByteStream bs) {
            value=bs.get(value);
            flag=bs.get(flag);
            return 0;
        }

        /**
         * Writes value and then flag most-significant byte first into a new empty stream.
         * rfid_inventory sets them to 1 and 2 before this runs.
         */
        @Override
        public ByteStream toStream() {
            ByteStream bs=new ByteStream(0);
            bs.putMsb(value);
            bs.putMsb(flag);
            return bs;
        }
    }

    /**
     * Same layout and byte order as AckM100Inventory; serves the read entry.
     */
    public static class AckM100Read implements IFromStream, IToStream {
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
     * Same layout as AckM100Inventory; serves the write entry.
     */
    public static class AckM100Write implements IFromStream, IToStream {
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
     * Same layout as AckM100Inventory; serves the lock entry.
     */
    public static class Ack100Lock implements IFromStream, IToStream {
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
     * Same layout as AckM100Inventory; serves the kill entry.
     */
    public static class AckM100Kill implements IFromStream, IToStream {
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

    public static class AckM100Set implements IFromStream, IToStream {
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

    public static class AckM100Get implements IFromStream, IToStream {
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

    public static class AckM100SetAntenna implements IFromStream, IToStream {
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
     * Each entry pairs a code, an ECmd and a display name with two objects of the same message
     * class. The codes here are all distinct, so FindByCode, Parser, ToComm and ToString each
     * resolve a known code to exactly one entry. The table has no init, reset, start, stop, set or
     * get entries, so FindByComm returns null for those.
     */
    private static final XCmdItem[] ArrayM100Cmds = {
            new XCmdItem(0x10, ECmd.X_CMD_INVENTORY, "轮询", new AckM100Inventory(), new AckM100Inventory()),
            new XCmdItem(0x20, ECmd.X_CMD_READ, "读取", new AckM100Read(), new AckM100Read()),
            new XCmdItem(0x30, ECmd.X_CMD_WRITE, "写入", new AckM100Write(), new AckM100Write()),
            new XCmdItem(0x40, ECmd.X_CMD_LOCK, "锁定", new Ack100Lock(), new Ack100Lock()),
            new XCmdItem(0x50, ECmd.X_CMD_KILL, "灭活", new AckM100Kill(), new AckM100Kill())
    };

    /**
     * Hands the shared static table to the base, which copies its references into the lookup list.
     */
    public XCmdM100() {
        super(ArrayM100Cmds);
    }

    /**
     * Applies no framing step, so the bytes sent are exactly the serialized cmd object.
     */
    @Override
    public byte[] MakeDatas(XCmdItem item) {
        return MakeCmd(item);
    }

    @Override
    public byte[] MakePackage(int cmd, byte[] data) {
        return new byte[0];
    }

    @Override
    public XResult CheckPackage(byte[] data, int start, int len) {
        return new XResult();
    }

    @Override
    public int ParserPackage(byte[] data, int start, int len) {
        return 0;
    }

    @Override
    public byte[] rfid_init() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_reset() {
        return new byte[0];
    }

    @Override
    public byte[] rfid_start(int n) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_stop() {
        return new byte [0];
    }

    @Override
    public byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask) {
        return new byte[0];
    }

    @Override
    public byte[] rfid_get_select() {
        return new byte[0];
    }

    /**
     * The cast needs the inventory entry's cmd to be an AckM100Inventory, or it throws
     * ClassCastException. The values 1 and 2 are stored in the shared cmd object and then
     * serialized, so the result is whatever putMsb writes for 1 followed by 2.
     */
    @Override
    public byte[] rfid_inventory() {
        XCmdItem item = FindByComm(ECmd.X_CMD_INVENTORY);
        AckM100Inventory d = (AckM100Inventory)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps as rfid_inventory on the read entry, and writes value 1 and flag 2 on
     * every call.
     */
    @Override
    public byte[] rfid_read(int Password, EBank Bank, int Pos, int Len) {
        XCmdItem item = FindByComm(ECmd.X_CMD_READ);
        AckM100Read d = (AckM100Read)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the write entry, casting its cmd to AckM100Write.
     */
    @Override
    public byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data) {
        XCmdItem item = FindByComm(ECmd.X_CMD_WRITE);
        AckM100Write d = (AckM100Write)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the lock entry, casting its cmd to Ack100Lock.
     */
    @Override
    public byte[] rfid_lock(int Password, EBank Bank, ELockType LockType) {
        XCmdItem item = FindByComm(ECmd.X_CMD_LOCK);
        Ack100Lock d = (Ack100Lock)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Follows the same steps on the kill entry, casting its cmd to AckM100Kill.
     */
    @Override
    public byte[] rfid_kill(int Password) {
        XCmdItem item = FindByComm(ECmd.X_CMD_KILL);
        AckM100Kill d = (AckM100Kill)item.cmd;
        d.value = 0x01;
        d.flag = 2;
        return MakeDatas(item);
    }

    /**
     * Switching on a null key throws NullPointerException. Every other key, matched or not, yields
     * an empty array.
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

        }
        return new byte[0];
    }

    /**
     * A null key also throws NullPointerException here; any other key returns an empty array.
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
            case KEY_SESSION:
                break;
            case KEY_TARGET:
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
