/*
 * Parses reply frames from a PR9200 reader, the counterpart of the frames RfidPR9200Cmd builds:
 * head 0xBB, type, command, 16-bit big-endian length n, n data bytes, an 8-bit sum, end 0x7E.
 * findPackage locates a complete frame with a valid checksum in a DataPipe. checkParser decodes
 * one frame from a byte array and hands its payload to parser, which picks a reply decoder by
 * command code. Decoded tags and read data go to the tag listener, and every accepted reply goes
 * to the response listener. Read replies are reported under BaseCmd.mMemBank, so the matching
 * rfid_read must have run first.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidPR9200Ack extends BaseAck
{

    private static final String TAG = "RfidPR9200Ack";
    private static final boolean DEBUG_ERROR = false;
    private static final boolean DEBUG = false;

    public RfidPR9200Ack(BaseReader r)
    {
        super(r);
    }

    /**
     * Returns the first frame whose head byte lies in the first _len bytes, whose end byte sits at
     * head + length + 6, and whose checksum matches; otherwise it returns null. Example: length 3
     * with head at 0 puts the data at 5..7, the sum at 8 and the end at 9. A frame that fails its
     * checksum does not stop the scan.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe _pipe, int _len)
    {
        BaseAck.FindResult result = new BaseAck.FindResult();
        //检测有几个包尾
        int count = 0;
        // Counting end bytes is a quick precheck: with no 0x7E anywhere, no frame can be complete
        // yet.
        for (int i = 0; i < _pipe.size(); i++)
        {
            if ((_pipe.getAt(i)) == RfidPR9200Cmd.RFID_PR9200_CMD_END)
            {
                count++;
            }
        }
        //没有完整包
        if (count == 0)
        {
            return null;
        }
        //在 _len 范围长度里查找完整包
        for (int i = 0; i < _len; i++)
        {
            // The head byte 0xBB is negative as a Java byte, so without the 0xff mask this test
            // could never match.
            if (( _pipe.getAt(i) & 0xff) == RfidPR9200Cmd.RFID_PR9200_CMD_HEAD)
            {
                //判断长度是否满足一包
                int posHead = i;
                // Both length bytes are masked to unsigned bytes.
                int posLen = ((_pipe.getAt(posHead + 3) & 0xff) << 8) | (_pipe.getAt(posHead + 4) & 0xff);
                //包尾部位置
                int posEnd = posHead + posLen + 6;
                //判断包尾部位置是否在数据范围
                if (posEnd > 0 && posEnd < _pipe.size())
                {
                    //判断包尾是否结束
                    if ((_pipe.getAt(posEnd)) == RfidPR9200Cmd.RFID_PR9200_CMD_END)
                    {
                        // 查CRC
                        byte cur_crc = _pipe.getAt(posEnd - 1);
                        // The sum covers the type, command, both length bytes and the data: posLen
                        // + 4 bytes from just after the head.
                        byte new_crc = (byte) RfidPR9200Cmd.pipe_checksum(_pipe, posHead + 1, posLen + 4);
                        result.posHead = posHead;
                        result.posEnd = posEnd;
                        result.posLen = posLen;
                        if (cur_crc == new_crc)
                        {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int checkParser(byte[] array, int start, int len)
    {
        int pos = start;
        if ((pos + 5) < array.length && pos >= 0)
        {//帧长度还够用
            // 查找包头部位置
            while ((array[pos % array.length] & 0xff) != RfidPR9200Cmd.RFID_PR9200_CMD_HEAD && pos < len)
            {
                pos++;
            }
            if ((array[pos % array.length] & 0xff) != RfidPR9200Cmd.RFID_PR9200_CMD_HEAD)
            {
                return 0;
            }

            //找到数据开始
            pos++;
            //判断内容是否够最少内容
            //                  帧头+数据包类型+命令+数据长度+数据+校验+帧尾
            if ((pos + 5) >= array.length)
            {
                return 0;
            }
            // posBegin marks the type byte, where the checksum range starts.
            int posBegin = pos;
            //1.帧头 2.数据包类型、3.命令  4-5 数据长度（n） 6.数据（长度为n） 7.校验和 8.帧尾
            byte rf_type = array[pos++ % array.length];        //2
            byte rf_cmd = array[pos++ % array.length];         //3
            // The high length byte is sign-extended here. Example: bytes 0x01 0x04 give 260 bytes
            // of data.
            int rf_len = array[pos++ % array.length];         //4
            // The low byte is masked to an unsigned byte; a negative high byte is rejected below.
            rf_len = (rf_len << 8) | (array[pos++ % array.length] & 0xff);         //5
            // Lengths above 1024 are rejected along with negative ones, which bounds the param
            // allocation.
            if (rf_len > 1024 || rf_len < 0)
            {
                //长度超范围
                return 0;
            }
            byte[] param = new byte[rf_len];              //6
            for (int i = 0; i < rf_len; i++)              //6
            {
                param[i] = array[pos++ % array.length];   //6
            }
            byte rf_crc = array[pos++ % array.length];             //7
            // The sum covers rf_len + 4 bytes from posBegin: type, command, length and data.
            byte new_crc = (byte) RfidPR9200Cmd.checksum(array, posBegin, rf_len + 4); // crc
            if (rf_crc != new_crc)
            {
                System.err.printf("RfidPR9200Ack:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
                return 0;
            }
            // The command byte is masked to 0..255 so that codes such as 0xF1 match the int
            // constants in parser; the status passed is always 0.
            Object obj = parser((rf_cmd & 0xff), 0, param);
            if (obj instanceof TagItem)
            {
                // Only the two inventory commands yield a TagItem, and only when their payload is
                // longer than one byte.
                if (getTagEvent() != null) getTagEvent().onRfidInventory(rf_type,rf_cmd,(TagItem)obj);
            }
            if (obj instanceof AckReadMem)
            {
                // Read data goes to the tag listener under the bank the read command recorded.
                AckReadMem m = (AckReadMem) obj;
                if (getTagEvent() != null) getTagEvent().onRfidRead(BaseCmd.mMemBank, m.epc, m.data, 0);
            }
            // Tag events may already have fired above, yet the result is still 0 when no response
            // listener is set.
            if (getRfidEvent() != null)
            {
                getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE, rf_cmd, param, obj);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    @Override
    public int convertLocalToCommon(int cmd)
    {
        return cmd;
    }


    //命令应答结构体

    public static class AckVersion
    {
        public byte type;
        public byte[] info;

    }

    public static class AckInventor
    {
        public byte rssi;
        public short pc;

        public byte[] epc;

        public short crc;
    }

    /**
     * Holds the first payload byte of a reply that parser has no specific decoder for.
     */
    public static class AckParam
    {
        public byte param;
    }

    public static class AckWParam
    {
        public short param;
    }

    /**
     * Read reply: UL byte, 16-bit PC, an EPC of UL - 2 bytes, then the bank data.
     */
    public static class AckReadMem
    {
        public byte ul;
        public short pc;
        public byte[] epc;

        public byte[] data;
    }

    /**
     * Reply layout shared by write, lock and kill: UL byte, 16-bit PC, an EPC of UL - 2 bytes,
     * then one result byte.
     */
    public static class AckWriteMem
    {
        public byte ul;
        public short pc;
        public byte[] epc;
        public byte param;
    }

    @Override
    public Object parser(int cmd, int status, byte[] param)
    {
        Object ack = null;
        switch (cmd){
        case RfidPR9200Cmd.CMD_PR9200_GET_VERSION:
            ack = ack_get_version(param);
        break;

        case RfidPR9200Cmd.CMD_PR9200_GET_RX_PARAM:
            ack = ack_get_rx_param(param);
        break;
        case RfidPR9200Cmd.CMD_PR9200_GET_QUERY:
            ack = ack_get_query(param);
        break;
        case RfidPR9200Cmd.CMD_PR9200_GET_TX_POWER:
            ack =ack_get_tx_power(param);
        break;
        case RfidPR9200Cmd.CMD_PR9200_nINVENTORY:
            ack = ack_inventory(param);
            break;

        case RfidPR9200Cmd.CMD_PR9200_INVENTORY:
            ack =ack_inventory(param);
        break;
        case RfidPR9200Cmd.CMD_PR9200_KILL_TAG:
            ack =ack_kill_tag(param);
        break;
        case RfidPR9200Cmd.CMD_PR9200_LOCK_USER_AREA:
            ack = ack_lock_tag(param);
        break;

        case RfidPR9200Cmd.CMD_PR9200_WRITE_USER_AREA:
            ack = ack_write_tag(param);
            break;
        case RfidPR9200Cmd.CMD_PR9200_READ_USER_AREA:
            ack = ack_read_tag(param);
        break;

        default:
            ack = ack_normal(param);
            break;
        }

        return ack;
    }

    private static int fieldLength(int len, int max)
    {
        return Math.max(0, Math.min(len, max));
    }

    public AckWriteMem ack_write_tag(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        // UL is stored as a byte, so a value of 0x80 or above is negative and yields an empty EPC.
        // Example: a UL of 14 gives a 12-byte EPC.
        wm.ul = bs.getUint8();
        wm.pc = bs.getUint16Msb();
        wm.epc = bs.getArrayMsb(fieldLength(wm.ul - 2, param.length));
        wm.param = bs.getUint8();
        return wm;
    }

    public AckReadMem ack_read_tag(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        AckReadMem rm = new AckReadMem();
        rm.ul = bs.getUint8();
        rm.pc = bs.getUint16Msb();
        rm.epc = bs.getArrayMsb(fieldLength(rm.ul - 2, param.length));
        // Data is what follows the UL-sized PC+EPC block after the UL byte; example: 20 bytes with
        // UL 14 give 5 bytes.
        rm.data = bs.getArrayMsb(fieldLength(param.length - rm.ul - 1, param.length));
        return rm;
    }

    public AckWriteMem ack_lock_tag(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        wm.ul = bs.getUint8();
        wm.pc = bs.getUint16Msb();
        wm.epc = bs.getArrayMsb(fieldLength(wm.ul - 2, param.length));
        wm.param = bs.getUint8();
        return wm;
    }

    public AckWriteMem ack_kill_tag(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        wm.ul = bs.getUint8();
        wm.pc = bs.getUint16Msb();
        wm.epc = bs.getArrayMsb(fieldLength(wm.ul - 2, param.length));
        wm.param = bs.getUint8();
        return wm;
    }

    public AckVersion ack_get_version(byte[] param)
    {
        AckVersion ver = new AckVersion();
        // An empty payload leaves type at 0 with an empty info array.
        if (param.length == 0)
        {
            ver.info = new byte[0];
            return ver;
        }
        byte[] data = new byte[param.length - 1];
        ver.type = param[0];
        System.arraycopy(param, 1, data, 0, param.length - 1);
        ver.info = data;
        return ver;
    }

    public TagItem ack_inventory(byte[] param)
    {
        if (param.length > 1)
        {
            ByteStream bs = new ByteStream(param);
            byte _rssi = bs.getUint8Msb();
            short _pc = bs.getUint16Msb();
            byte[] _epc = bs.getArrayMsb(fieldLength(param.length - 5, param.length));
            short _crc = bs.getUint16Msb();
            return new TagItem(_rssi, _pc, _epc, _crc);
        }
        return null;
    }

    public int ack_get_query(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    public int ack_get_tx_power(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    public int ack_get_rx_param(byte[] param)
    {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    public AckParam ack_normal(byte[] param)
    {
        AckParam ack = new AckParam();
        if (param.length > 0)
        {
            ack.param = param[0];
        }
        return ack;
    }
}
