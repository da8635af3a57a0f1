package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

/*
Request
------------------------------------------------------------------
Count       (1 octet)   标签reads的期望数目
Length      (1 octet)   数据长度
Opcode      (1 octet)   控制嵌入的有效载荷和处理
Embedded Command  (Variable, 当Length > 0时写入)

Response
------------------------------------------------------------------
Count       (1 octet)
Opcode      (1 octet)
OptSuccess  (2 octets)  成功的操作数
OptFailed   (2 octets)  失败的操作数
*/
public class XEmbedded {

    public byte count;  // 标签reads的期望数目。
    public byte lenght; // 数据长度（默认值为“0”）。
    public byte opcode; // 控制和处理的有效载荷。
    public byte[] values;
    public short OptSuccess;
    public short OptFailed;

    public XEmbedded() {
    }

    /**
     * Writes the request. values are written only when lenght is positive, and lenght is not
     * checked against values.length, so callers must keep the two in step.
     */
    public void put(ByteStream bs) {
        bs.putMsb(count);
        bs.putMsb(lenght);
        bs.putMsb(opcode);
        if (lenght > 0) {
            bs.putMsb(values);
        }
    }

    /**
     * The response layout differs from the request: it has no length byte. It is count, opcode,
     * then two 16-bit big-endian counters.
     */
    public void get(ByteStream bs) {
        count = bs.getMsb(count);
        opcode = bs.getMsb(opcode);
        OptSuccess = bs.getMsb(OptSuccess);
        OptFailed = bs.getMsb(OptFailed);
    }

    @Override
    public String toString() {
        return "XEmbedded{" +
                "count=" + count +
                ",lenght=" + lenght +
                ",opcode=" + opcode +
                ",values=" + Arrays.toString(values) +
                ",OptSuccess=" + OptSuccess +
                ",OptFailed=" + OptFailed +
                '}';
    }
}
