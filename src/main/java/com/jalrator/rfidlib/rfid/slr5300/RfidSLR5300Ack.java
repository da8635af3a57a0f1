/*
 * Decodes reply frames from an SLR5300 reader and routes their contents to listeners. findPackage
 * and checkParser both accept a frame laid out as a 0xff head byte, a length byte N, a command
 * byte, two status bytes, N parameter bytes and a two-byte checksum sent high byte first, with the
 * checksum covering the N + 4 bytes that start at the length byte. checkParser passes the command,
 * status and parameters to parser, which picks a per-command ack_ helper that fills one of the
 * nested stream classes. The result then goes to the tag listener as inventory or read events and
 * to the reader listener as a response. The nested classes also hold the request field orders that
 * their toStream methods write.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.IByteStream;
import com.jalrator.rfidlib.rfid.base.ITagEvent;
import com.jalrator.rfidlib.rfid.slr1200.XAckTag;
import com.jalrator.rfidlib.rfid.slr1200.XEmbedded;

import java.util.ArrayList;
import java.util.List;

public class RfidSLR5300Ack extends BaseAck {

    private static final String TAG = "RfidSLR5300Ack";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;
    private static final boolean DEBUG_ACK = false;

    public RfidSLR5300Ack(BaseReader reader) {
        super(reader);
    }


    /**
     * @param pipe 数据缓存区
     * @param len  查找的数据长度
     * @return 找到的数据帧位置, 没有找到返回 null
     * @brief 从数据中找到一帧完整的数据
     */
    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int len) {
        // A new FindResult is built on each call, but it is returned only for a frame whose
        // checksum matches.
        FindResult result = new FindResult();
        int count = 0;

        for (int i = 0; i < len; ) {
            // Any position holding the head value is tried as a frame start; a failed length or
            // checksum test moves on by one position, so a head value inside a payload cannot hide
            // a later real frame.
            if (pipe.getAt(i) == 0xffffffff) {
                int posHead = i;
                int posLen = posHead + 1;
                int posEnd;

                posLen = pipe.getAt(posLen) & 0xff;
                // Head, length, command, two status bytes, posLen parameters and two checksum
                // bytes total posLen + 7, so posEnd is one past the frame: a head at 10 with
                // length 3 ends before 20.
                posEnd = posHead + posLen + 7;
                // posEnd may reach the buffered size: a frame that ends exactly at the buffer's
                // end is complete.
                if (posEnd > 0 && posEnd <= pipe.size()) {
                    short cur_crc, new_crc;
                    // The stored checksum is the last two bytes, high byte at posEnd - 2; in the
                    // example those are bytes 18 and 19.
                    cur_crc = (short) (((pipe.getAt(posEnd - 1) & 0xff) | (pipe.getAt(posEnd - 2) & 0xff) << 8) & 0xffffffff);
                    // Recomputed over the length, command, status and parameter bytes, which is 4
                    // + posLen bytes after the head (bytes 11 to 17 in the example).
                    new_crc = RfidSLR5300Cmd.pipe_checksum(pipe, posHead + 1, 4 + posLen);

                    if (cur_crc == new_crc) {
                        result.posHead = posHead;
                        result.posEnd = posEnd;
                        result.posLen = posLen;
                        return result;
                    }
                }
            }
            i++;
        }
        // Null when no head among the first len positions starts a complete frame with a matching
        // checksum; a frame may still extend past len, up to pipe.size().
        return null;
    }

    /**
     * @brief 检测接受数组中是否有完整的数据, 并处理完成的数据
     */
    @Override
    public int checkParser(byte[] array, int start, int len) {
        int pos;
        int cmd_max_len = 4;

        pos = start;
        // Every index below is taken modulo array.length, so the array is read as a ring; a
        // negative start, or one where start + 4 reaches the array length, returns 0.
        if (pos + 4 >= array.length || pos < 0) {
            return 0;
        }

        // Scans for the first 0xff head byte, stopping once pos reaches len.
        while ((array[pos % array.length] & 0xff) != 0xff && pos < len) {
            pos++;
        }

        // The scan can stop at len without reaching a head, in which case there is no frame to
        // parse.
        if ((array[pos % array.length] & 0xff) != 0xff) {
            return 0;
        }
        pos++;

        // The length, command and two status bytes after the head must start below array.length -
        // 4, otherwise 0 is returned.
        if (pos + 4 >= array.length) {
            return 0;
        }

        // 解析通用协议层
        int posBegin, rf_len, rf_cmd;
        short rf_status;
        byte[] param = null;

        // posBegin marks the length byte, where the checksum span begins.
        posBegin = pos;
        rf_len = array[pos++ % array.length] & 0xff;
        rf_cmd = array[pos++ % array.length] & 0xff;
        // Status is taken from the next two bytes, the first shifted up by eight bits.
        rf_status = (short) ((array[pos++ % array.length] << 8) & 0xffffffff);
        rf_status |= array[pos++ % array.length] & 0xffffffff;

        // 解析读取参数
        if (rf_len > 0) {
            param = new byte[rf_len];
            for (int i = 0; i < rf_len; i++) {
                param[i] = array[pos++ % array.length];
            }
        }

        // The two bytes after the parameters hold the checksum, sent high byte first.
        short rf_crc = 0;
        // 数据有效性校验
        rf_crc = (short) ((array[pos++ % array.length] & 0xff) << 8); // MSB
        rf_crc |= array[pos++ % array.length] & 0xff;

        // Same span as in findPackage: rf_len + 4 bytes from the length byte, e.g. 7 bytes for a
        // 3-byte parameter block.
        short new_crc = RfidSLR5300Cmd.checksum(array, posBegin, rf_len + 4);
        if (rf_crc != new_crc) {
            System.err.printf("RfidSLR5300Ack:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
            // A mismatch reaches no listener.
            return 0;
        }

        // 解帧完成, 调用命令接口处理获取应答参数
        Object obj = parser(rf_cmd, rf_status, param);

        // A single-tag inventory yields one TagItem and a buffer read yields an ArrayList of them;
        // each tag is reported with first argument 1 and the raw local command code.
        if (obj instanceof TagItem) {
            if(getTagEvent() != null) getTagEvent().onRfidInventory(1, rf_cmd, (TagItem)obj);
        }
        if (obj instanceof ArrayList) {
            ArrayList l = (ArrayList)obj;
            for(Object e: l){
                if(e instanceof TagItem){
                    TagItem tag = (TagItem) e;
                    if(getTagEvent() != null) getTagEvent().onRfidInventory(1, rf_cmd, tag);
                }
            }
        }

        // Read data goes to the tag listener with the EPC of the select the read command carried.
        if (obj instanceof AckRead){
            ITagEvent ev = getTagEvent();
            if(ev != null) {
                // The memory bank comes from the shared BaseCmd.mMemBank rather than from the
                // reply, and the EPC is null whenever that select's option is 0.
                XSelect s = RfidSLR5300Cmd.getSelect();
                ev.onRfidRead(BaseCmd.mMemBank, s.option != 0 ? s.data : null, ((AckRead) obj).data, 0);
            }
        }

        // With a reader listener present, each decoded frame except command 0xff is also reported
        // with its command mapped to the common code; after parser has already reported a nonzero
        // status as an error, this still fires, with a null result. Only this path returns 1.
        if (getRfidEvent() != null && (rf_cmd & 0xff) !=0xff) {
            getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
            return 1;
        }

        // 0 also covers frames that decoded correctly but had no reader listener or carried
        // command 0xff.
        return 0;
    }

    /**
     * Maps SLR5300 inventory, read, write, kill and lock codes onto the shared BaseCmd codes,
     * compared on the low byte; both inventory variants become RFID_CMD_INVENTORY, and any other
     * code is returned unchanged, high bits included.
     */
    @Override
    public int convertLocalToCommon(int cmd) {
        switch (cmd & 0xff) {
            case RfidSLR5300Cmd.CMD_SLR5300_INVENTORY:    // 单个标签识别
            case RfidSLR5300Cmd.CMD_SLR5300_nINVENTORY:    // 多个标签识别
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidSLR5300Cmd.CMD_SLR5300_READ:    // 读
                return BaseCmd.RFID_CMD_READ;
            case RfidSLR5300Cmd.CMD_SLR5300_WRITE:    // 写
                return BaseCmd.RFID_CMD_WRITE;
            case RfidSLR5300Cmd.CMD_SLR5300_KILL:    // 灭活
                return BaseCmd.RFID_CMD_KILL;
            case RfidSLR5300Cmd.CMD_SLR5300_LOCK:    // 锁定
                return BaseCmd.RFID_CMD_LOCK;
        }
        return cmd;
    }

    /**
     * @brief 此函数解析应答参数
     */
    @Override
    public Object parser(int cmd, int status, byte[] param) {
        // A nonzero status goes to the reader listener as an error, with the local command code
        // and the text from the reader's error formatter, and yields null; so every ack_ helper
        // called below runs with status 0.
        if (status != 0) {
            if (getRfidEvent() != null) getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_ERROR, cmd, param, reader.err.format(status));
            return null;
        }

        switch (cmd) {
            case RfidSLR5300Cmd.CMD_SLR5300_GET_VERSION:     // 版本
                return ack_get_version(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_INVENTORY:    // 单个标签
                return ack_inventory(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_nINVENTORY:    // 多个标签识别
                return ack_ninventory(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_READ:    // 读
                return ack_read(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_WRITE:    // 写
                return ack_write(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_READ_BUFFER:    // 读缓存区
                return ack_buffer_read(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_SET_SUB_CMD:    // 子命令
                return ack_sub_cmd(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_LOCK:    // 锁定
                return ack_lock(status, param);

            case RfidSLR5300Cmd.CMD_SLR5300_KILL:    // 灭活
                return ack_kill(status, param);
        }
        // Commands without a case fall through to ack_normal, which packs up to eight parameter
        // bytes into one number.
        return ack_normal(status, param);
    }


    /**
     * AckWrite.fromStream reads nothing, so the returned object only signals success and its
     * fields keep their defaults.
     */
    private AckWrite ack_write(int status, byte[] param) {
        AckWrite a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckWrite();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * The returned AckRead carries the read bytes in data, which checkParser forwards through
     * onRfidRead.
     */
    private AckRead ack_read(int status, byte[] param) {
        AckRead a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckRead();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * Like ack_write: AckLock.fromStream reads nothing, so only a non-null result carries meaning.
     */
    private AckLock ack_lock(int status, byte[] param) {
        AckLock a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckLock();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * Like ack_lock: a non-null AckKill only signals success.
     */
    private AckKill ack_kill(int status, byte[] param) {
         AckKill a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckKill();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * Has no status test of its own; parser calls it only with status 0.
     */
    private AckVersion ack_get_version(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckVersion a = new AckVersion();
        a.fromStream(bs);
        return a;
    }

    private AckSubCmd ack_sub_cmd(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckSubCmd a = new AckSubCmd();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    private AckSetBaudrate ack_set_baudrate(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckSetBaudrate a = new AckSetBaudrate();
        a.fromStream(bs);
        return a;
    }

    /**
     * Returns the tag built from the parsed select instead of the AckInventor, so checkParser sees
     * a TagItem and raises an inventory event.
     */
    private TagItem ack_inventory(int status, byte[] param) {
        AckInventor a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckInventor();
            a.fromStream(bs);
            return a.getTag();
        }
        return null;
    }

    /**
     * Returns the AckNInventor itself, which is neither a TagItem nor an ArrayList, so it reaches
     * listeners only through OnRfidResponse.
     */
    private AckNInventor ack_ninventory(int status, byte[] param) {
        AckNInventor a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckNInventor(reader);
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * Returns a list of TagItem, which checkParser reports to the tag listener one tag at a time.
     */
    private ArrayList<TagItem> ack_buffer_read(int status, byte[] param) {
        AckReadBuffer a;
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            a = new AckReadBuffer(reader);
            a.fromStream(bs);
            return a.getTags();
        }
        return null;
    }

    private int ack_get_query(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    private int ack_get_tx_power(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    private int ack_get_rx_param(int status, byte[] param) {
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    /**
     * The first length threshold that is met picks the field, matching the sizes of long, int,
     * short and byte: a 3-byte param sets only sparam, and a null or empty param returns an
     * AckParam of zeros.
     */
    private AckParam ack_normal(int status, byte[] param) {
        if (status == 0) {
            AckParam a = new AckParam();
            if (param != null) {
                ByteStream bs = new ByteStream(param);
                if (param.length >= 8) {
                    a.lparam = bs.getMsb(a.lparam);
                } else if (param.length >= 4) {
                    a.iparam = bs.getMsb(a.iparam);
                } else if (param.length >= 2) {
                    a.sparam = bs.getMsb(a.sparam);
                } else if (param.length > 0) {
                    a.param = bs.getMsb(a.param);
                }
            }
            return a;
        }
        return null;
    }

    /**
     * Version reply: five int fields read in the order below.
     */
    public static class AckVersion implements IByteStream {
        public int BootloadVer;
        public int HardwareVer;
        public int FirmwareData;
        public int FirmwareVersion;
        public int SupportProtocol;

        @Override
        public void fromStream(ByteStream bs) {
            BootloadVer = bs.getMsb(BootloadVer);            // 读写器RFID 通讯Bootloader 版本
            HardwareVer = bs.getMsb(HardwareVer);            // 读写器RFID 硬件版本
            FirmwareData = bs.getMsb(FirmwareData);          // 读写器固件创建日期
            FirmwareVersion = bs.getMsb(FirmwareVersion);    // 读写器固件版本
            SupportProtocol = bs.getMsb(SupportProtocol);    // 读写器支持的RFID 协议
        }

        @Override
        public ByteStream toStream() {
            return null;
        }
    }

    /**
     * Holds one baud rate value; toStream writes it in the same form that fromStream reads.
     */
    public static class AckSetBaudrate implements IByteStream {
        public int Baudrate;

        @Override
        public void fromStream(ByteStream bs) {
            Baudrate = bs.getMsb(Baudrate);
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);

            bs.putMsb(Baudrate);
            return bs;
        }
    }

    /**
     * 单个标签识别
     */
    public static class AckInventor implements IByteStream {
        public short timeout;
        public XSelect select;

        /**
         * Defaults to a timeout of 200 and a fresh select; a reply fills only the select.
         */
        public AckInventor() {
            timeout = 200;
            select = new XSelect(16);
        }

        @Override
        public void fromStream(ByteStream bs) {
            // Only the select block is read from the reply, so timeout keeps its default.
            select.getX(bs);
        }


        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            // Request order: timeout, option, then the select block.
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            select.put(bs);
            return bs;
        }

        @Override
        public String toString() {
            return "AckInventor{" +
                    "timeout=" + timeout +
                    ",select=" + select +
                    '}';
        }

        public TagItem getTag() {
            return select.tag.toData();
        }
    }


    /**
     * 多个标签识别
     */
    public static class AckNInventor implements IByteStream {
        public short timeout;
        public short searchFlags;
        public XSelect select;
        public XEmbedded embedded;
        public int TagFound;
        public byte[] data;
        private BaseReader reader;

        /**
         * Package-private, so only classes in this package can build one; the reader is kept with
         * the parsed reply.
         */
        AckNInventor(BaseReader rd) {
            timeout = 200;
            select = new XSelect(16);
            reader = rd;
        }

        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            searchFlags = bs.getMsb(searchFlags);

            // Bit 0x10 of searchFlags sets the width of the tag count: with the bit set the count
            // is read into the int field, otherwise from one byte masked to 0..255, so 0xC8 counts
            // 200 tags, not -56.
            if ((searchFlags & 0x10) != 0) {
                TagFound = bs.getMsb(TagFound);
            } else {
                byte b = 0;
                b = bs.getMsb(b);
                TagFound = b & 0xff;
            }

            if ((searchFlags & 0) != 0) {
                embedded.get(bs);
            }

            // Whatever follows is kept raw in data; with nothing left, data stays null.
            int len = bs.getRemainSize();
            if (len > 0) {
                data = bs.getMsb(data, len);
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(select.option);
            if (select.option != 0) {
                select.put(bs);
            }
            bs.putMsb(timeout);
            return null;
        }
    }

    /**
     * Like AckNInventor, but a select block follows a nonzero option, and the tag count is always
     * read into the int field.
     */
    public static class AckXInventor implements IByteStream {
        public short timeout;
        public short searchFlags;
        public XSelect select;
        public XEmbedded embedded;
        public int TagFound;
        public byte[] data;

        @Override
        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);

            if (select.option != 0) {
                select.get(bs);
            }

            searchFlags = bs.getMsb(searchFlags);
            TagFound = bs.getMsb(TagFound);

            if ((searchFlags & 0) != 0) {
                embedded.get(bs);
            }

            int len = bs.getRemainSize();
            if (len > 0) {
                data = bs.getMsb(data, len);
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(select.option);
            if (select.option != 0) {
                select.put(bs);
            }
            bs.putMsb(timeout);
            return null;
        }
    }

    public static class AckRead implements IByteStream {
        public short timeout;
        public XSelect select = new XSelect(16);
        public byte bank;
        public int address;
        public byte count;
        public byte[] data;

        @Override
        public void fromStream(ByteStream bs) {
            // Bit 0x10 of the option means a select block follows; otherwise every remaining byte
            // is taken as the read data passed to onRfidRead, and with the bit set data stays
            // null.
            select.option = bs.getMsb(select.option);
            if ((select.option & 0x10) != 0) {
                select.get(bs);
            } else {
                int len = bs.getRemainSize();
                if(len > 0) {
                    data = bs.getMsb(data, len);
                }
            }
        }


        @Override
        public ByteStream toStream() {
            // Request order: timeout, option, bank, address and count; only a nonzero option
            // appends the shared access password and the select.
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            bs.putMsb(bank);
            bs.putMsb(address);
            bs.putMsb(count);
            if (select.option != 0) {
                bs.putMsb(BaseCmd.mAccessPassword);
                select.put(bs);
            }
            return bs;
        }
    }

    /**
     * Buffer-read reply: metaFlags, readOption and tagCount, followed by tagCount tag records,
     * each decoded with metaFlags.
     */
    public static class AckReadBuffer implements IByteStream {
        public static final byte OPTION_NEW_TAG = 0x0;     /* 新标签 */
        public static final byte OPTION_PREV_TAG = 0x1;       /* 重复标签 */

        public byte readOption;
        public short metaFlags;
        public byte tagCount;

        /**
         * ack_buffer_read makes a new instance for every reply, so tags never carry over between
         * replies.
         */
        public List<XAckTag> list = new ArrayList<XAckTag>();
        private BaseReader reader;

        AckReadBuffer(BaseReader rd){
            reader = rd;
        }

        /**
         * Converts the parsed tags into a new list, in the order they were read.
         */
        public ArrayList<TagItem> getTags(){
            ArrayList<TagItem> arrayList = new ArrayList<TagItem>();

            for (XAckTag a: list) {
                arrayList.add(a.toData());
            }
            return arrayList;
        }


        @Override
        public void fromStream(ByteStream bs) {
            metaFlags = bs.getMsb(metaFlags);
            readOption = bs.getMsb(readOption);
            tagCount = bs.getMsb(tagCount);

            // tagCount is a signed byte, so the loop runs only for counts from 1 to 127.
            if (tagCount > 0) {
                for (int i = 0; i < tagCount; i++) {
                    XAckTag tag = new XAckTag();
                    tag.get(bs, metaFlags);
                    list.add(tag);
                }
            }
        }

        @Override
        public ByteStream toStream() {
            // Writes only metaFlags and readOption, not the count or the tags.
            ByteStream bs = new ByteStream(0);

            bs.putMsb(metaFlags);
            bs.putMsb(readOption);
            return bs;
        }

        @Override
        public String toString() {
            return "AckReadBuffer{" +
                    "readOption=" + readOption +
                    ",metaFlags=" + metaFlags +
                    ",tagCount=" + tagCount +
                    ",list=" + list +
                    '}';
        }
    }

    /**
     * Request layout only, since fromStream reads nothing; with option 0 the password and select
     * are left out, so Data follows MemBank directly.
     */
    public static class AckWriteEpc  implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);
            bs.putMsb(Address);
            bs.putMsb(MemBank);
            if (select.option != 0) {
                bs.putMsb(AccessPassword);
                select.put(bs);
            }
            bs.putMsb(Data);
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {
        }
    }

    /**
     * Same request layout as AckWriteEpc; as a reply object it carries no fields.
     */
    public static class AckWrite  implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);
            bs.putMsb(Address);
            bs.putMsb(MemBank);
            if (select.option != 0) {
                bs.putMsb(AccessPassword);
                select.put(bs);
            }
            bs.putMsb(Data);
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {
        }
    }

    /**
     * Order: timeout, option, password, mask bits and action bits, then the select only when the
     * option is nonzero.
     */
    public static class AckLock  implements IByteStream {
        public short TimeOut;
        public byte[] Data;
        public int AccessPassword;
        public short MaskBits;
        public short ActionBits;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);
            bs.putMsb(AccessPassword);
            bs.putMsb(MaskBits);
            bs.putMsb(ActionBits);
            if (select.option != 0) {
                select.put(bs);
            }
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {
        }
    }

    /**
     * Same shape as AckLock, with the kill password and RFU in place of the access password and
     * bits.
     */
    public static class AckKill  implements IByteStream {
        public short RFU;
        public short TimeOut;
        public byte[] Data;
        public int KillPassword;
        public XSelect select;

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(TimeOut);
            bs.putMsb(select.option);
            bs.putMsb(KillPassword);
            bs.putMsb(RFU);
            if (select.option != 0) {
                select.put(bs);
            }
            return bs;
        }

        @Override
        public void fromStream(ByteStream bs) {
        }
    }

    public static class AckSubCmd  implements IByteStream {
        public short timeout;
        public byte chipType;
        public XSelect select = new XSelect(16);
        public short subCommand;
        public int AccessPassword;
        public byte Write_Flags;
        public byte bank;
        public int offset;
        public byte count;
        public byte[] data;

        @Override
        public void fromStream(ByteStream bs) {
            // Option first, then a select block only when the option is nonzero; the remaining
            // bytes are kept raw in data.
            select.option = bs.getMsb(select.option);
            if (select.option != 0) {
                select.get(bs);
            }
            int len = bs.getRemainSize();
            if (len > 0) {
                data = bs.getMsb(data, len);
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(chipType);
            bs.putMsb(select.option);
            if (select.option != 0) {
                select.put(bs);
            }
            bs.putMsb(subCommand);
            bs.putMsb(BaseCmd.mAccessPassword);
            bs.putMsb(timeout);
            return null;
        }
    }

    /**
     * One antenna entry; AckGetAntConfig fills only AntId.
     */
    public static class AntItem {
        public byte isTX;
        public byte AntId;
        public short ReadPower;
        public short WritePower;
        public short Time;
    }

    public static class AckGetAntConfig  implements IByteStream {
        public static final byte OPTION_GET_WORK_ANTANNA = 0x02;
        public static final byte OPTION_GET_READ_WRITE_POWER = 0x03;
        public static final byte OPTION_GET_READ_WRITE_POWER_TIME = 0x04;
        public static final byte OPTION_GET_DETECT_ANTANA = 0x05;

        public byte option;
        public AntItem[] ant;

        @Override
        public void fromStream(ByteStream bs) {
            option = bs.getMsb(option);

            // Only OPTION_GET_WORK_ANTANNA is decoded: half the remaining byte count gives the
            // number of entries, e.g. 6 bytes give 3 entries. Every other option leaves ant null.
            switch (option) {
                case OPTION_GET_WORK_ANTANNA:
                    int n = bs.getRemainSize() / 2;
                    ant = new AntItem[n];
                    for (int i = 0; i < n; i++) {
                        ant[i] = new AntItem();
                        ant[i].AntId = bs.getMsb(ant[i].AntId);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(option);
            return bs;
        }
    }

    /**
     * Reply to a command that parser has no case for; ack_normal sets at most one of these fields.
     */
    public static class AckParam {
        public byte param;
        public short sparam;
        public int iparam;
        public long lparam;

        @Override
        public String toString() {
            return "AckParam{" +
                    "param=" + param +
                    ",sparam=" + sparam +
                    ",iparam=" + iparam +
                    ",lparam=" + lparam +
                    '}';
        }
    }
}
