/*
 * Decodes one tag report from the reader into public fields, reading each multi-byte field
 * big-endian through getMsb. get and getX first read the optional metadata fields that metaFlags
 * bits select, in a fixed order. get then reads an explicit EPC length, the PC, the EPC and the
 * CRC. getX instead sizes the EPC from the bytes left in the stream. toData turns the result into
 * a TagItem.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;

@SuppressWarnings("unused")
public class XAckTag {
    private static final boolean DEBUG = true;
    public byte readCount;
    public byte rssi;
    public byte antId;
    public int frequency;
    public int timestamp;
    public short rfu;
    public byte protocol;
    public short dataLenght;
    public byte[] data;
    public short epcLenght;   // size = epc + pc + crc
    public short pc;
    public byte[] epc;
    public short crc;

    public XAckTag() {

    }

    /**
     * The bit tests must run in this order, which is the wire order. The bytes added per bit are:
     * 0x01 one, 0x02 one, 0x04 one, 0x08 three, 0x10 four, 0x20 two, 0x40 one, and 0x80 two plus
     * the data. XSelect.getEpcLen counts the same sizes.
     */
    public void get(ByteStream bs, int metaFlags) {
        if ((metaFlags & 0x01) != 0) {
            readCount = bs.getMsb(readCount);
        }
        if ((metaFlags & 0x02) != 0) {
            rssi = bs.getMsb(rssi);
        }
        if ((metaFlags & 0x04) != 0) {
            antId = bs.getMsb(antId);
        }
        // The frequency is a 3-byte big-endian value built by hand, and masking with 0xff stops
        // sign extension. For example, the bytes 0x0D 0xC0 0x40 give 0x0DC040 = 901184.
        if ((metaFlags & 0x08) != 0) {
            byte b0 = 0, b1 = 0, b2 = 0;
            b0 = bs.get(b0);
            b1 = bs.get(b1);
            b2 = bs.get(b2);
            frequency = ((b0 & 0xff) << 16 | (b1 & 0xff) << 8 | (b2 & 0xff));
        }
        if ((metaFlags & 0x10) != 0) {
            timestamp = bs.getMsb(timestamp);
        }
        if ((metaFlags & 0x20) != 0) {
            rfu = bs.getMsb(rfu);
        }
        if ((metaFlags & 0x40) != 0) {
            protocol = bs.getMsb(protocol);
        }
        // dataLenght is a count of bits, so data receives dataLenght/8 bytes. For example, 32
        // gives 4 bytes.
        if ((metaFlags & 0x80) != 0) {
            this.dataLenght = bs.getMsb(dataLenght);
            if (this.dataLenght > 0)
                this.data = bs.getMsb(this.data, this.dataLenght / 8);
        }
        // epcLenght counts the bits of the PC, EPC and CRC together. Subtracting the 4 bytes of PC
        // and CRC leaves the EPC size. For example, 128 bits is 16 bytes, which gives 12 EPC
        // bytes.
        this.epcLenght = bs.getMsb(epcLenght);
        this.pc = bs.getMsb(pc);
        // When epcLenght is zero or negative, epc keeps its earlier value and only a message is
        // printed. The CRC is still read.
        if (epcLenght > 0) {
            this.epc = bs.getMsb(this.epc, (this.epcLenght / 8) - 4);
        } else System.err.println("长度为空！");
        this.crc = bs.getMsb(crc);
    }

    public void getX(ByteStream bs, int metaFlags) {
        if ((metaFlags & 0x01) != 0) {
            readCount = bs.getMsb(readCount);
        }
        if ((metaFlags & 0x02) != 0) {
            rssi = bs.getMsb(rssi);
        }
        if ((metaFlags & 0x04) != 0) {
            antId = bs.getMsb(antId);
        }
        if ((metaFlags & 0x08) != 0) {
            byte b0 = 0, b1 = 0, b2 = 0;
            b0 = bs.get(b0);
            b1 = bs.get(b1);
            b2 = bs.get(b2);
            frequency = ((b0 & 0xff) << 16 | (b1 & 0xff) << 8 | (b2 & 0xff));
        }
        if ((metaFlags & 0x10) != 0) {
            timestamp = bs.getMsb(timestamp);
        }
        if ((metaFlags & 0x20) != 0) {
            rfu = bs.getMsb(rfu);
        }
        if ((metaFlags & 0x40) != 0) {
            protocol = bs.getMsb(protocol);
        }
        if ((metaFlags & 0x80) != 0) {
            this.dataLenght = bs.getMsb(dataLenght);
            if (this.dataLenght > 0)
                this.data = bs.getMsb(this.data, this.dataLenght / 8);
        }
        // EPC length derived from the remaining bytes (epc + crc, plus the pc slot)
        this.epcLenght = (short)(8*(4+bs.getRemainSize()-2));
        if (epcLenght > 0) {
            this.epc = bs.getMsb(this.epc, (this.epcLenght / 8) - 4);
        } else System.err.println("长度为空！");
        this.crc = bs.getMsb(crc);
    }

    /**
     * Only rssi, pc, epc, crc, antId, readCount and timestamp reach the TagItem. Frequency,
     * protocol, rfu and data are dropped.
     */
    public TagItem toData() {
        TagItem t = new TagItem(rssi,pc,epc,crc,antId);
        t.count = readCount;
        t.time = timestamp;
        return t;
    }

    @Override
    public String toString() {
        return "XAckTag{" +
                "readCount=" + readCount +
                ",rssi=" + rssi +
                ",antId=" + antId +
                ",frequency=" + frequency +
                ",timestamp=" + timestamp +
                ",rfu=" + rfu +
                ",protocol=" + protocol +
                ",dataLenght=" + dataLenght +
                ",data=" + SDK.arrayToText(data) +
                ",epcLenght=" + epcLenght +
                ",pc=" + String.format("%04x", pc) +
                ",epc=" + SDK.arrayToText(epc) +
                ",crc=" + String.format("%04x", crc) +
                '}';
    }
}
