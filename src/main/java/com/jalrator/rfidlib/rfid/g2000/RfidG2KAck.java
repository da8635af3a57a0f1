/*
 * Decodes reply frames from this reader type. findPackage locates a complete frame in the receive
 * pipe, checkParser validates and unpacks one frame held in a byte array, and parser turns the
 * payload into a reply object chosen by command. A frame is 'Z', a four-byte command, a two-byte
 * big-endian payload length, the payload, and a two-byte big-endian CRC taken over command, length
 * and payload. parser writes the shared errorCode, which checkParser reads to decide whether to
 * forward the reply to the RFID event. Before forwarding, checkParser maps the command to a
 * generic BaseCmd code with convertLocalToCommon.
 */
package com.jalrator.rfidlib.rfid.g2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

/**
 * Bound to one reader, which supplies the error texts used by parser and is passed back in every
 * response callback.
 */
public class RfidG2KAck extends BaseAck {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;

    /**
     * Prefixes the CRC mismatch message that checkParser prints to standard error.
     */
    private static final String TAG = RfidG2KAck.class.getSimpleName();

    /**
     * 构造函数
     * @param reader 读写器对象
     */
    public RfidG2KAck(BaseReader reader) {
        super(reader);
    }

    /**
     * 从缓冲区查找完整的协议包
     *
     * @param pipe 接收缓冲区
     * @param len  缓冲区长度
     * @return 返回查找结果, 没有找到返回 null
     */
    @Override
    synchronized public BaseAck.FindResult findPackage(DataPipe pipe, int len) {
        // One result object is reused for every candidate 'Z'. It is returned only when the CRC
        // matches, so a 'Z' that fails the check lets the scan go on at the next byte.
        BaseAck.FindResult result = new BaseAck.FindResult();
        for (int i = 0; i < len; i++) {
            if (pipe.getAt(i) == 'Z') {
                int posHead = i;
                // 获取数据包数据域长度
                int posLen = pipe.getAt(posHead + 1 + 4) & 0xFF;
                posLen <<= 8;
                posLen |= pipe.getAt(posHead + 1 + 5) & 0xFF;

                // posEnd is exclusive. Example: head 0 and posLen 3 give 1+4+2+3+2, so posEnd is
                // 12 and the CRC occupies bytes 10 and 11.
                int posEnd = posHead + 1 + 4 + 2 + posLen + 2;
                // 如果结束点已经超出接收数据范围,则不完整
                if (posEnd <= 0 || posEnd > pipe.size())
                    continue;

                // 获取数据包的 CRC 值
                int cur_crc = (pipe.getAt(posEnd - 2) & 0xFF) << 8;
                // The stored CRC is compared with pipe_checksum over posLen+6 bytes starting at
                // head+1, which covers the command, length and payload. In the example that is 9
                // bytes, from 1 to 9.
                cur_crc |= pipe.getAt(posEnd - 1) & 0xFF;

                // 计算数据包的 CRC 值
                int new_crc = RfidG2KCmd.pipe_checksum(pipe, posHead + 1, posLen + 6) & 0xFFFF;

                // 保存查找的结果
                result.posHead = posHead;
                result.posLen = posLen;
                result.posEnd = posEnd;

                // 检查两个 CRC 值是否一致
                if ((cur_crc & 0xFFFF) == (new_crc & 0xFFFF))
                    return result;
            }
        }
        // Reached when no 'Z' among the first len bytes starts a frame that is complete and passes
        // its CRC.
        return null;
    }

    /**
     * 对协议包进行校验和解析
     *
     * @param array 待校验数据
     * @param start 起始位置
     * @param len 数据长度
     * @return 返回校验成功或者失败
     */
    @Override
    public int checkParser(byte[] array,int start,int len)
    {
        // Every read below indexes modulo array.length, so the array is walked as a ring. A start
        // below zero, or one with fewer than eight bytes left before the array end, yields 0.
        int pos = start;
        if( pos+7 >= array.length || pos < 0 )
            return 0;

        // Skips ahead to the first 'Z' before len. The check that follows rejects the stop
        // position when it is not 'Z'.
        while( (array[pos%array.length]&0xFF) != 'Z' && pos < len)
            pos++;
        if( (array[pos%array.length]&0xFF) != 'Z' )
            return 0;
        // posBegin marks the 'Z', and the checksum starts one byte after it.
        int posBegin = pos++;

        // After 'Z' there must still be room for the four command bytes and the two length bytes.
        if( pos + 7 >= array.length )
            return 0;

        // The command is assembled big-endian from four bytes.
        int rf_cmd = (0xFF& array[pos++%array.length])<<24;
        rf_cmd |= (0xFF& array[pos++%array.length])<<16;
        rf_cmd |= (0xFF& array[pos++%array.length])<<8;
        rf_cmd |=  (0xFF& array[pos++%array.length]);

        // An empty payload stays an empty array, since parser reads its length.
        byte[] param = new byte[0];
        // The length is read as a signed short. Anything over 1024, or with its top bit set so
        // that it turns negative, rejects the frame.
        short rf_len = (short) ((array[pos++%array.length]&0xFF)<<8);
        rf_len |= (short) (array[pos++%array.length]&0xFF);
        if( rf_len > 1024 || rf_len < 0 )
            return 0;
        if(pos+rf_len-3 > array.length)
            return 0;
        if (rf_len > 0)
        {
            param = new byte[rf_len];
            for (int i = 0; i < rf_len; i++)
                param[i] = array[pos++%array.length];
        }

        // The CRC follows the payload, high byte first.
        int rf_crc = (array[pos++%array.length]&0xFF)<<8;
        rf_crc |= (array[pos%array.length]&0xFF);
        rf_crc &= 0xFFFF;

        // Covers rf_len+6 bytes after 'Z': four command bytes, two length bytes and the payload.
        int new_crc = RfidG2KCmd.checksum(array, posBegin + 1, rf_len + 6) & 0xFFFF;

        // 比较包中的 CRC 和计算出的 CRC 是否相同
        if (rf_crc != new_crc) {
            // Both CRC values are printed in hex, and the frame is dropped with 0.
            System.err.printf(TAG + ":校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
            return 0;
        }
        // parser is given a status of 0. It may set errorCode and fire its own error response.
        Object obj = parser(rf_cmd,0, param);
        // An inventory record reaches the tag event as one tag, with the local command code rather
        // than the converted one.
        if(obj instanceof TagItem && getTagEvent()!=null)
        {
            TagItem t = (TagItem)obj;
            getTagEvent().onRfidInventory(1,rf_cmd,t);
            // 上报中带的 TID 和用户区按其 EPC 交给已列出的标签
            if (t.tid != null)
                getTagEvent().onRfidRead(BaseCmd.RFID_BANK_TID,t.epc,t.tid,0);
            if (t.user != null)
                getTagEvent().onRfidRead(BaseCmd.RFID_BANK_USR,t.epc,t.user,0);
        }
        if(obj instanceof AckReadWriteLock)
        {
            AckReadWriteLock m = (AckReadWriteLock)obj;
            if(getTagEvent()!=null)
            {
                switch (BaseCmd.mMemBank)
                {
                    case BaseCmd.RFID_BANK_RFU:
                        getTagEvent().onRfidRead(BaseCmd.RFID_BANK_RFU,m.epc,m.dat,0);
                        break;
                    case BaseCmd.RFID_BANK_EPC:
                        getTagEvent().onRfidRead(BaseCmd.RFID_BANK_EPC,m.epc,m.dat,0);
                        break;
                    case BaseCmd.RFID_BANK_TID:
                        getTagEvent().onRfidRead(BaseCmd.RFID_BANK_TID,m.epc,m.dat,0);
                        break;
                    case BaseCmd.RFID_BANK_USR:
                        getTagEvent().onRfidRead(BaseCmd.RFID_BANK_USR,m.epc,m.dat,0);
                        break;
                }
            }
        }

        // Returns 1 only when an RFID event is registered and parser left errorCode at 0. A valid
        // frame with no listener yields 0, and so does a frame with a nonzero status, which parser
        // has already reported as an error.
        if(getRfidEvent()!=null && errorCode == 0){
            getRfidEvent().OnRfidResponse( reader,RESPONSE_TYPE_RESPONSE, this.convertLocalToCommon(rf_cmd), param,obj);
        }else {
            return 0;
        }
        return 1;

    }

    /**
     * 将本读写器的指令转换为通用指令
     * @param cmd 待转换的指令
     * @return 返回通用指令
     */
    @Override
    public int convertLocalToCommon(int cmd)
    {
        // Any command whose bits 8..12 are all zero maps to the generic 0x10FF before the table is
        // consulted. The error command 0x1000 has bit 12 set, so it reaches its case.
        if( (cmd&0x1F00)==0 )
            return BaseCmd.RFID_CMD_ERROR;
        // Each local command maps to one generic code, and the _6B and _GB variants of read,
        // write, lock and kill share the code of their base command. Commands not listed are
        // returned unchanged.
        switch (cmd)
        {
            case RfidG2KCmd.CMD_G2K_INVALID:
                return BaseCmd.RFID_CMD_INIT;
            case RfidG2KCmd.CMD_G2K_SET_POWER:
                return BaseCmd.RFID_CMD_SET_POWER;
            case RfidG2KCmd.CMD_G2K_SET_ANTANA:
                return BaseCmd.RFID_CMD_SET_ANTENNA;
            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_6B_READ:
            case RfidG2KCmd.CMD_G2K_GB_READ:
                return BaseCmd.RFID_CMD_READ;
            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_6B_WRITE:
            case RfidG2KCmd.CMD_G2K_GB_WRITE:
                return BaseCmd.RFID_CMD_WRITE;
            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_6B_LOCK:
            case RfidG2KCmd.CMD_G2K_GB_LOCK:
                return BaseCmd.RFID_CMD_LOCK;
            case RfidG2KCmd.CMD_G2K_KILL:
            case RfidG2KCmd.CMD_G2K_GB_KILL:
                return BaseCmd.RFID_CMD_KILL;
            case RfidG2KCmd.CMD_G2K_INVENTORY:
            case RfidG2KCmd.CMD_G2K_INVENTORY_END:
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidG2KCmd.CMD_G2K_INVENTORY_ANT:
                return BaseCmd.RFID_CMD_SET_ANTENNA;
        }
        return cmd;
    }

    /**
     * 错误指令的返回包内容
     */
    public static class AckWrongCmd {
        /**
         * ack_wrong_cmd fills these fields in declaration order: code and state are one byte each,
         * then ctrl and length follow as shorts.
         */
        byte code;
        byte state;
        short ctrl;
        short length;

        @Override
        public String toString() {
            return "AckWrongCmd{" +
                    "code=" + String.format("%04x",code) +
                    ",state=" + state +
                    ",ctrl=" + ctrl +
                    ",length=" + length +
                    '}';
        }
    }

    /**
     * A code of 0 means success. parser treats any nonzero code in a short payload as an error
     * status.
     */
    public static class AckByte {
        byte code; // 返回状态代码
        /**
         * Only ack_read_write_lock_kill sets param, and only when bytes remain after the code.
         * toString leaves it out.
         */
        short param; // 命令参数

        @Override
        public String toString() {
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * The set-GPIO and get-GPIO replies both use this layout.
     */
    public static class AckGpio {
        public byte Gpio1; // GPIO1 状态
        public byte Gpio2; // GPIO2 状态

        @Override
        public String toString() {
            return "AckGpio{" +
                    "Gpio1=" + Gpio1 +
                    ", Gpio2=" + Gpio2 +
                    '}';
        }
    }

    /**
     * Holds one power byte per antenna, filled in order from antenna 1 to antenna 4.
     */
    public static class AckPower {
        public byte power1; // 第1个天线功率
        public byte power2; // 第2个天线功率
        public byte power3; // 第3个天线功率
        public byte power4; // 第4个天线功率

        @Override
        public String toString() {
            return "AckPower{" +
                    "power1=" + power1 +
                    ",power2=" + power2 +
                    ",power3=" + power3 +
                    ",power4=" + power4 +
                    '}';
        }
    }

    /**
     * The sign byte and the value byte are kept separately, exactly as read.
     */
    public static class AckTemperature {
        public byte PlusMinus; // 正负符号
        public byte Temp; // 温度值

        @Override
        public String toString() {
            return "AckTemperature{" +
                    "PlusMinus=" + PlusMinus +
                    ", Temp=" + Temp +
                    '}';
        }
    }

    public static class AckReadWriteLock{
        /**
         * Placed before every field in toString, so each field prints on its own line.
         */
        private static final String WARP_TXT = "\n";
        public short TagCount;
        public byte DataLen;
        public byte[] Data;
        public byte ReadLen;
        public byte AntID;
        public byte ReadCount;
        public short pc;
        public byte[] epc;
        public short crc;
        public byte[] dat;

        @Override
        public String toString() {
            // Byte arrays are rendered through SDK.arrayToText, and pc and crc are rendered as
            // four hex digits.
            return "AckReadWriteLock{" +
                    WARP_TXT + "TagCount=" + TagCount +
                    WARP_TXT + ",DataLen=" + DataLen +
                    WARP_TXT + ",Data=" + SDK.arrayToText(Data) +
                    WARP_TXT + ",ReadLen=" + ReadLen +
                    WARP_TXT + ",AntID=" + AntID +
                    WARP_TXT + ",ReadCount=" + ReadCount +
                    WARP_TXT + ",pc=" + String.format("%04x", pc) +
                    WARP_TXT + ",epc=" + SDK.arrayToText(epc) +
                    WARP_TXT + ",crc=" + String.format("%04x", crc) +
                    WARP_TXT + ",dat=" + SDK.arrayToText(dat) +
                    WARP_TXT + '}';
        }
    }

    // 数据包解析
    /**
     * 将数据包的 命令 和 数据内容 转化成 对象数据
     *
     * @param command 命令(每个 UHF 设备的命令都不一样,所以要进行区分)
     * @param err     状态
     * @param param   数据
     * @return 返回转化后的数据对象
     */
    @Override
    public Object parser(int command,int err, byte[] param) {
        // 保存返回码(先设置成功状态)
        errorCode = 0;
        // A payload shorter than two bytes is first read as a bare status byte. A nonzero status
        // is stored in errorCode, reported as an error with the text from reader.err, and returned
        // in place of the command's own decoding. Example: the payload {0x05} stops here, while an
        // empty payload or {0x00} goes on to the switch.
        if (param.length < 2) {
            AckByte m = ack_normal(param);
            if (m.code != 0) {
                // 保存返回码
                errorCode = m.code;
                // The error response carries the local command code, not the converted one.
                if(getRfidEvent()!=null)
                    getRfidEvent().OnRfidResponse(reader,RESPONSE_TYPE_ERROR,command, param,reader.err.format(m.code));
                return m;
            }
        }
        // Commands not listed fall back to ack_normal, which reads only a status byte.
        switch (command) {
            case RfidG2KCmd.CMD_G2K_INVALID: // 错误指令
                return ack_wrong_cmd(param);
            case RfidG2KCmd.CMD_G2K_SET_GPIO://设置GPIO状态
                 return ack_set_gpio(param);
            case RfidG2KCmd.CMD_G2K_GET_GPIO://读取GPIO状态
                 return ack_get_gpio(param);
            case RfidG2KCmd.CMD_G2K_READ:
            case RfidG2KCmd.CMD_G2K_WRITE:
            case RfidG2KCmd.CMD_G2K_LOCK:
            case RfidG2KCmd.CMD_G2K_KILL:
                return ack_read_write_lock_kill(param);
            case RfidG2KCmd.CMD_G2K_INVENTORY: // 标签盘存
                return ack_inventory(param);
        }
        return ack_normal(param);
    }

    // 错误指令
    AckWrongCmd ack_wrong_cmd(byte[] param) {
        // Fields are read in declaration order, and each getMsb call takes the type of the value
        // passed to it.
        ByteStream bs = new ByteStream(param);
        AckWrongCmd a = new AckWrongCmd();
        a.code = bs.getMsb(a.code);
        a.state = bs.getMsb(a.state);
        a.ctrl = bs.getMsb(a.ctrl);
        a.length = bs.getMsb(a.length);
        return a;
    }

    // 设置 GPIO
    AckGpio ack_set_gpio(byte[] param) {
        // The set reply and the get reply are decoded the same way: two bytes, GPIO1 first.
        ByteStream bs = new ByteStream(param);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);
        return a;
    }

    // 获取 GPIO
    AckGpio ack_get_gpio(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);
        return a;
    }

    /**
     * 获取读写器的天线功率
     * @param param
     * @return AckPower
     */
    public AckPower ack_get_output_power(byte[] param) {
        // Reads four power bytes, one per antenna, antenna 1 first.
        ByteStream bs = new ByteStream(param);
        AckPower a = new AckPower();
        a.power1 = bs.getMsb(a.power1);
        a.power2 = bs.getMsb(a.power2);
        a.power3 = bs.getMsb(a.power3);
        a.power4 = bs.getMsb(a.power4);
        return a;
    }

    /**
     * 获取读写器的温度
     * @param param
     * @return AckTemperature
     */
    public AckTemperature ack_get_reader_temperature(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckTemperature a = new AckTemperature();
        // The sign byte comes first, then the temperature byte.
        a.PlusMinus = bs.getMsb(a.PlusMinus);
        a.Temp = bs.getMsb(a.Temp);
        return a;
    }

    // 标签盘存
    private TagItem ack_inventory(byte[] param) {
        ByteStream bs = new ByteStream(param);
        // Starts from an empty tag, which the fixed fields and the optional fields below then
        // fill.
        TagItem a = new TagItem(0,(short)0,null,0);

        byte ret = 0;
        short len = 0;
        int utcTime = 0;
        int utcMTime = 0;
        short tempo = 0;

        // The EPC is prefixed by a short byte count, and setEpc receives exactly that many bytes.
        len = bs.getMsb(len);
        // setEpc and setTid keep the fingerprints that RfidManager matches tags by.
        a.setEpc(bs.getMsb(a.epc, len));
        // PC follows the EPC, then a single antenna byte.
        a.pc = bs.getMsb(a.pc);
        a.ant = bs.getMsb((byte) a.ant);
        // Up to 18 tagged fields follow, each a one-byte pid and then its value. The loop stops
        // early once the stream is empty. A pid not in the switch consumes only its own byte, so
        // the next byte is read as the following pid.
        for (int i = 0; i < 18; i++) {
            byte pid = 0;
            if (bs.isEmpty())
                break;
            pid = bs.getMsb(pid);
            switch (pid) {
                case 0x01:// RSSI
                    a.rssi = bs.getMsb((byte) a.rssi);
                    // RSSI arrives offset by 128: a raw 80 becomes -48.
                    a.rssi -= 128;
                    break;
                case 0x02:// 功率
                    // The power value, like the values under pids 0x06 and 0x09, is read into ret
                    // and dropped, which only advances the stream.
                    ret = bs.getMsb(ret);
                    break;
                case 0x03:// TID
                    // The TID, user and reserved fields each carry their own short length prefix,
                    // which reuses len.
                    len = bs.getMsb(len);
                    a.setTid(bs.getMsb(a.tid, len));
                    break;
                case 0x04:// 用户区
                    len = bs.getMsb(len);
                    // User and reserved memory are assigned directly, while the TID goes through
                    // setTid.
                    a.user = bs.getMsb(a.user, len);
                    break;
                case 0x05:// 保留区
                    len = bs.getMsb(len);
                    a.rfu = bs.getMsb(a.rfu, len);
                    break;
                case 0x06:
                    ret = bs.getMsb(ret);
                    break;
                case 0x07:
                    // Two ints are read and discarded. They are not stored on the tag.
                    utcTime = bs.getMsb(utcTime);
                    utcMTime = bs.getMsb(utcMTime);
                    break;
                case 0x08:
                    // Passing the int literal 0 picks the int reader, and the result is thrown
                    // away.
                    bs.getMsb(0);
                    break;
                case 0x09:
                    ret = bs.getMsb(ret);
                    break;
                case 0x11:
                    // Pids 0x11 and 0x12 each read a short into tempo, which is not stored on the
                    // tag.
                    tempo = bs.getMsb(tempo);
                    break;
                case 0x12:
                    tempo = bs.getMsb(tempo);
                    break;
            }
        }
        // The tag is returned even when no optional fields were present.
        return a;
    }

    // 读/写/锁/销毁
    AckByte ack_read_write_lock_kill(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        // The status code comes first, and a short parameter follows only when bytes remain.
        a.code = bs.getMsb(a.code);
        if (!bs.isEmpty()) {
            a.param = bs.getMsb(a.param);
        }
        return a;
    }

    /**
     * 通常返回指令 包含返回码
     * @param param
     * @return
     */
    AckByte ack_normal(byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        // An empty payload leaves code at 0, which parser reads as success.
        if (param.length > 0) {
            a.code = bs.getMsb(a.code);
        }
        return a;
    }

}
