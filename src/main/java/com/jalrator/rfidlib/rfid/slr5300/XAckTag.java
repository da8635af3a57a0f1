/*
 * Decodes one tag record from a reader response ByteStream into public fields and converts it to a
 * TagItem. Both get and getX first read the optional fields in a fixed order, each only when its
 * XSelect META_FLAG_* bit is set in the caller's metaFlags. They then read the EPC and a trailing
 * 2-byte CRC. get takes the EPC size from an explicit bit count followed by a PC word, while getX
 * works it out from the bytes left in the stream. Fields keep their last decoded values until the
 * next call, which is what toData and toString report.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;

/*
读取uII。
•命令和应答中的选项字节指示每个包括的字段。选项字节的每个
位表示包中包含相应的字段。
•当选项字节的相应位被设置时，那么该字段是
包含。
•在应答中的字段顺序总是由命令的顺序固定。


Response Options （命令的反馈）

----------------------------------------------------------------------------
Bit 字段名	        描述
----------------------------------------------------------------------------
0    Count	            标签读取的次数
                            0：没有应答标签计数字段
                            1：应答标签计数字段

1    RSSI	            接收信号强度指示
                            0：没有应答RSSI字段
                            1：应答RSSI字段

2    Antenna ID	        天线识别
                            0：没有应答天线ID字段
                            1：应答天线ID字段

3    Frequency	        此字段包含接收应答的频率的信息（3字节）
                            0：没有应答频率字段
                            1：应答频率字段

4    Timestamp	        时间戳字段（4字节）
                            0：没有应答时间字段
                            1：应答时间字段

5    Reserved	        保留字段（2字节）

6    Protocol ID	    协议ID字段
                            0：无应答协议ID字段
                            1：应答协议ID字段

7    Embedded Data	    数据长度（位）及其后的数据

*/
public class XAckTag {
    private static final boolean DEBUG = true;

//  ★命令的反馈选项！！========读取tag的时候需要读取的内容。
    public byte readCount;
    public byte rssi;
    public byte antId;
    /**
     * Assembled from three bytes in get and getX, so it stays in the range 0 to 16777215.
     */
    public int frequency;
    public int timestamp;
    public short rfu;
    public byte protocol;

    /**
     * Counted in bits, not bytes: data receives dataLenght/8 bytes.
     */
    public short dataLenght;
    public byte[] data;

    /** EPC相关数据的总长度（位） */
    public short epcLenght;
    /**
     * Read just after epcLenght by get; getX does not read it, so it keeps its earlier value.
     */
    public short pc;
    /** 长度不固定的EPC数据，
    * 要根据上面的epcLenght来确认 */
    public byte[] epc;

    /**
     * The last two bytes of the record, read after the EPC by both decoders.
     */
    public short crc;

    /**
     * get data
     * @param bs byte stream data
     * @param metaFlags flags
     * @see ByteStream
     */
    public void get(ByteStream bs, int metaFlags){
        // Each test consumes bytes only when its bit is set, so a metaFlags value that does not
        // match the packet shifts every later field.
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_COUNT) != 0){
            readCount = bs.getMsb(readCount);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_RSSI) != 0){
            rssi = bs.getMsb(rssi);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_ANT) != 0){
            antId = bs.getMsb(antId);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_FREQ) != 0){
            // The three bytes are read one at a time, most significant first.
            byte d0=0, d1=0, d2=0;
            d0 = bs.get(d0);
            d1 = bs.get(d1);
            d2 = bs.get(d2);
            // Masking with 0xff stops sign extension: bytes 0x01, 0x02, 0x83 give 0x010283 =
            // 66179, whereas an unmasked 0x83 would spread into negative high bits.
            frequency = ( (d0 & 0xff)<<16 | (d1 & 0xff)<<8 | (d2 & 0xff));
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_TIME) != 0){
            timestamp = bs.getMsb(timestamp);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_RFU) != 0){
            rfu = bs.getMsb(rfu);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_PROTOCOL) != 0){
            protocol = bs.getMsb(protocol);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_LENGHT) != 0){
            dataLenght = bs.getMsb(dataLenght);
            if(dataLenght>0){
                // Example: a bit count of 96 reads 12 bytes.
                data = bs.getMsb(data, dataLenght/8);// 位数转换为字节数
            }
        }
        epcLenght = bs.getMsb(epcLenght);   // 所有epc相关数据的总长度（位）
        pc = bs.getMsb(pc);
        {
            // Example: epcLenght 128 bits is 16 bytes; taking away 4 for the PC and CRC leaves 12
            // EPC bytes.
            if (epcLenght > 0) {
                // 总长度中除去pc和crc等4个字节，剩下为EPC数据
                epc = bs.getMsb(epc, epcLenght / 8 - 4);
            } else {
                // In this case the EPC is not read and epc keeps its earlier value, but crc is
                // still read from the following bytes.
                System.err.println("长度为空！");
            }
        }
        crc = bs.getMsb(crc);
    }
    /**
     * Decodes the same optional fields as get, for records that carry no EPC length or PC word:
     * everything left after those fields is treated as EPC plus CRC.
     */
    public void getX(ByteStream bs, int metaFlags){
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_COUNT) != 0){
            readCount = bs.getMsb(readCount);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_RSSI) != 0){
            rssi = bs.getMsb(rssi);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_ANT) != 0){
            antId = bs.getMsb(antId);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_FREQ) != 0){
            byte d0=0, d1=0, d2=0;
            d0 = bs.get(d0);
            d1 = bs.get(d1);
            d2 = bs.get(d2);
            frequency = ( (d0 & 0xff)<<16 | (d1 & 0xff)<<8 | (d2 & 0xff));
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_TIME) != 0){
            timestamp = bs.getMsb(timestamp);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_RFU) != 0){
            rfu = bs.getMsb(rfu);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_PROTOCOL) != 0){
            protocol = bs.getMsb(protocol);
        }
        if( (metaFlags & com.jalrator.rfidlib.rfid.slr5300.XSelect.META_FLAG_LENGHT) != 0){
            dataLenght = bs.getMsb(dataLenght);
            if(dataLenght>0){
                data = bs.getMsb(data, dataLenght/8);// 位数转换为字节数
            }
        }
        // 不读取长度和pc，由剩余字节数（去掉末尾2字节crc）推算出EPC长度
        epcLenght = (short)( 8 * (bs.getRemainSize() + 4 - 2));
        {
            if (epcLenght > 0) {
                epc = bs.getMsb(epc, epcLenght / 8 - 4);
            } else {
                System.err.println("长度为空！");
            }
        }
        crc = bs.getMsb(crc);
    }

    /**
     * Passes only rssi, pc, epc, crc and antId to the constructor and then sets count and time;
     * frequency, protocol, rfu and data are not carried over.
     */
    public TagItem toData() {
        TagItem t = new TagItem(rssi, pc, epc, crc, antId);
        t.count = readCount;
        t.time = timestamp;
        return t;
    }

    @Override
    public String toString() {
        // pc and crc are printed as 4-digit hex, and the byte arrays go through SDK.arrayToText.
        return "XAckTag{" +
                "readCount="+readCount+
                ",rssi="+rssi+
                ",antId="+antId+
                ",frequency="+frequency+
                ",timestamp="+timestamp+
                ",rfu="+rfu+
                ",protocol="+protocol+
                ",dataLenght="+dataLenght+
                ",data="+ SDK.arrayToText(data)+
                ",epcLenght="+epcLenght+
                ",pc="+ String.format("%04x", pc)+
                ",epc="+SDK.arrayToText(epc)+
                ",crc="+String.format("%04x", crc)+
                '}';
    }

}
