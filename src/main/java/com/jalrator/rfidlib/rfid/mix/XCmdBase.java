/*
 * Keeps a table of XCmdItem entries and lets callers find an entry by numeric code or by ECmd,
 * turn an entry's cmd object into bytes, and decode reply bytes into an entry's ack object.
 * Subclasses pass their table to a constructor and implement the abstract rfid_* builders, which
 * return the bytes to send. Every lookup scans the table in order and stops at the first match, so
 * where codes repeat, the earliest entry wins.
 */
package com.jalrator.rfidlib.rfid.mix;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.rfid.IRfidEvent;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.mix.based.EBank;
import com.jalrator.rfidlib.rfid.mix.based.ECmd;
import com.jalrator.rfidlib.rfid.mix.based.ELockType;
import com.jalrator.rfidlib.rfid.mix.based.XCmdItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class XCmdBase
{

    public static final int RFID_SESSION_S0 = 0;
    public static final int RFID_SESSION_S1 = 1;
    public static final int RFID_SESSION_S2 = 2;
    public static final int RFID_SESSION_S3 = 3;
    public static final int RFID_SESSION_SL = 4;

    public static final int RFID_TARGET_A = 0;
    public static final int RFID_TARGET_B = 1;
    public static final int RFID_TARGET_AUTO = 2;

    protected int errorCode = 0;

    /**
     * Copies the references from items into list. The list already exists here because field
     * initializers run before the constructor body, even though the field is declared below. Later
     * changes to the caller's ArrayList do not affect lookups, but the XCmdItem objects themselves
     * are shared.
     */
    public XCmdBase(ArrayList<XCmdItem> items)
    {
        list.clear();
        list.addAll(items);
    }

    /**
     * Subclasses pass a static array here, so every instance of one subclass works on the same
     * XCmdItem objects and the same cmd and ack fields.
     */
    public XCmdBase(XCmdItem[] arr)
    {
        list.clear();
        Collections.addAll(list, arr);
    }

    public XCmdItem FindByCode(int code)
    {
        for (int i = 0; i < list.size(); i++) {
            XCmdItem e = list.get(i);
            if ( e.code == code )
                return e;
        }
        return null;
    }

    /**
     * Returns null when the ECmd is absent, and the rfid_* builders use the result without a
     * check, so each ECmd they ask for must be in the table.
     */
    public XCmdItem FindByComm(ECmd code)
    {
        for (int i = 0; i < list.size(); i++) {
            XCmdItem e = list.get(i);
            if ( e.comm == code )
                return e;
        }
        return null;
    }

    public byte[] MakeCmd(XCmdItem item)
    {
        return item.cmd.toStream().getData();
    }

    /**
     * Decodes into the ack object of the first entry with this code and returns that same object,
     * so each call overwrites the previous result for that code. Returns null when no entry has
     * the code.
     */
    public Object Parser(int code, byte[] data)
    {
        ByteStream bs = new ByteStream(data);
        for (XCmdItem e:list) {
            if (e.code == code) {
                e.ack.fromStream(bs);
                return e.ack;
            }
        }
        return null;
    }

    public ECmd ToComm(int code)
    {
        for (XCmdItem e:list) {
            if (e.code == code) {
                return e.comm;
            }
        }
        return ECmd.X_CMD_UNKNOW;
    }

    /**
     * When no entry matches, returns a fixed label followed by the code in lowercase hex, padded
     * to at least two digits: code 10 gives "0a" and 0x1A5 gives "1a5".
     */
    public String ToString(int code)
    {
        for (XCmdItem e:list) {
            if (e.code == code) {
                return e.name;
            }
        }
        return "未知命令:"+ String.format("%02x", code);
    }

    abstract byte[] MakeDatas(XCmdItem item);

    public abstract byte[] MakePackage(int cmd, byte[] data);
    public abstract XResult CheckPackage(byte[] data, int start, int len);
    public abstract int ParserPackage(byte[] data, int start, int len);

    public abstract byte[] rfid_init();
    public abstract byte[] rfid_reset();
    public abstract byte[] rfid_start(int n);
    public abstract byte[] rfid_stop();

    public abstract byte[] rfid_set_select(EBank Bank, int Pos, byte[] Mask);
    public abstract byte[] rfid_get_select();

    public abstract byte[] rfid_inventory();
    public abstract byte[] rfid_read(int Password, EBank Bank, int Pos, int Len);
    public abstract byte[] rfid_write(int Password, EBank Bank, int Pos, byte[] Data);
    public abstract byte[] rfid_lock(int Password, EBank Bank, ELockType LockType);
    public abstract byte[] rfid_kill(int Password);

    public abstract byte[] rfid_set_value(String key, int value, Object param);
    public abstract byte[] rfid_get_value(String key);
    public abstract byte[] rfid_set_antenna(int antNumber);
    public abstract byte[] rfid_get_antenna();



    private ITagEvent ITagEvent;
    private IRfidEvent event;

    private List<XCmdItem> list = new ArrayList<>();

    public BaseReader reader;

    /**
     * Static, so one memory-bank setting is shared by every instance of every subclass; it starts
     * at X_BANK_EPC.
     */
    public static EBank mMemBank = EBank.X_BANK_EPC;

    public static final String KEY_REGION = "REGION";
    public static final String KEY_POWER = "POWER";
    public static final String KEY_GPIO = "GPIO";
    public static final String KEY_ANTANNA = "ANTENNA";
    public static final String KEY_SESSION = "SESSION";
    public static final String KEY_TARGET = "TARGET";
    public static final String KEY_MODE = "MODE";
    public static final String KEY_Q = "Q";

    public static class XResult {
        public int posHead;
        public int posEnd;
        public int posLen;
    }

}
