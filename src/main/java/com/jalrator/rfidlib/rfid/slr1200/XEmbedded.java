/*
 * Holds an embedded operation carried alongside a tag command. put writes count, length, opcode
 * and the values big-endian. get reads a reply made of count, opcode and two 16-bit counters for
 * successful and failed operations.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

@SuppressWarnings("unused")
public class XEmbedded {
    public byte count;
    public byte lenght;
    public byte opcode;
    public byte[] values;
    public short OptSuccess;
    public short OptFailed;

    /**
     * values is written only when lenght is above zero, and it must then be non-null.
     */
    public void put(ByteStream bs){
        bs.putMsb(count);
        bs.putMsb(lenght);
        bs.putMsb(opcode);
        if (lenght>0) bs.putMsb(values);
    }

    /**
     * The reply carries no length or values, so lenght and values keep whatever put used.
     */
    public void get(ByteStream bs) {
        count = bs.getMsb(count);
        opcode = bs.getMsb(opcode);
        OptSuccess = bs.getMsb(OptSuccess);
        OptFailed = bs.getMsb(OptFailed);
    }

    @Override
    public String toString() {
        return "XEmbed{" + "count=" + count +
                ",lenght=" + lenght +
                ",opcode=" + opcode +
                ",values=" + Arrays.toString(values) +
                ",OptSuccess=" + OptSuccess +
                ",OptFailed=" + OptFailed +
                '}';
    }

}
