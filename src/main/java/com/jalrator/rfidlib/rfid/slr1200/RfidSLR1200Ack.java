/*
 * Decodes the reader's reply frames and also holds the body classes for several requests. A frame
 * is laid out as 0xFF, a length byte N, a command byte, a two-byte big-endian status, N parameter
 * bytes and a two-byte big-endian checksum, so it is N + 7 bytes long. findPackage locates such a
 * frame in a DataPipe, and checkParser decodes one from a byte array that it reads as a ring.
 * checkParser hands the command, status and parameters to parser, which wraps the parameters in a
 * ByteStream and fills one of the nested classes. It then passes tags, read data and the decoded
 * object to the tag and response listeners held by BaseAck.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.IByteStream;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RfidSLR1200Ack extends BaseAck {
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ACK = false;
    private static final boolean DEBUG_ERROR = false;
    private static final String TAG = "RfidSLR1200Ack";

    public RfidSLR1200Ack(BaseReader reader) {
        super(reader);
    }

    /**
     * Returns the first frame whose header falls in the first len bytes, that fits inside the pipe
     * and whose checksum matches, or null if none does. The method is synchronized, so scans on
     * the same instance run one at a time. One FindResult is reused across candidates, and its
     * fields are only meaningful when it is returned.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe pipe, int len) {
        FindResult result = new FindResult();
        int count = 0;

    	/* 寻找一个完整的包  */
        for (int i = 0 ; i < len ; i++) {
            /* 0xFF 包头 */
            if (pipe.getAt(i) != -1)
                continue;

			result.posHead = i;
            // Masking with 0xFF makes the length byte 0..255 rather than a signed value.
            result.posLen = pipe.getAt(i + 1) & 0xFF;
            // posEnd is the index just past the frame. For example, a header at 3 with length 5
            // gives posEnd 15: length at 4, command at 5, status at 6 and 7, parameters at 8 to
            // 12, checksum at 13 and 14.
            result.posEnd = i + result.posLen + 7;
            // A frame that ends past the buffered bytes is skipped, and the scan moves on to the
            // next 0xFF byte.
            if (result.posEnd <= 0 || result.posEnd > pipe.size()) {
                continue;
            }

			/* 校验和 */
            short cur_crc = (short)(((pipe.getAt(result.posEnd - 1) & 0xFF) | ((pipe.getAt(result.posEnd - 2) & 0xFF) << 8)) & 0xFFFF);
            // The stored checksum has its high byte at posEnd - 2 and its low byte at posEnd - 1.
            // It is compared with the checksum of the 4 + posLen bytes that run from the length
            // byte through the last parameter.
            short new_crc = RfidSLR1200Cmd.pipe_checksum(pipe, result.posHead + 1, 4 + result.posLen);
            // A mismatch is treated as a false header, and the loop tries the next 0xFF byte.
            if (cur_crc == new_crc)
                return result;
        }
        return null;
    }

    /**
     * 命令处理
     * @param array 数据指针
     * @param offset 偏移个数
     * @param len 数据的长度
     * @return 0 - 未找到数据  , 1 找到数据
     * 数据的个数偏移 offset和偏移的位置pos是相关联的
     */
    @Override
    public int checkParser(byte[] array, int offset, int len) {
        // Every read below indexes modulo the array length, so a frame may wrap past the end of
        // the array. Here len only bounds the search for the header byte.
        int pos = offset;
        int length = array.length;
    
        /* 如果数据太短,就一直返回 */
        if ((pos + 4) >= length || pos < 0) {
            // Returning 0 tells the caller that no frame was consumed on this call.
            return 0;
        }
        /* FF 是标准的命令包头 */
        while (((array[pos % length] & 0xFF) != 0xFF) && (pos < len)) {
            // The header scan stops at len. If no 0xFF byte appears before that, the check below
            // rejects the data.
            pos++;
        }
        if ((array[pos % length] & 0xFF) != 0xFF) {
            return 0;
        }
        // The header byte itself is skipped, so pos_begin points at the length byte, where the
        // checksum starts.
        pos++;

        /* FF 01 00 00 05 05 00 05 01 00 00 00 04 05 00 94 CB */
        // | = = = 包头
        //    | = = = 长度
        //       | = = = 命令
        //          | = = = 状态

        if ((pos + 4) >= length) {
            return 0;
        }

        int pos_begin = pos;
        int rf_len = array[pos++ % length] & 0xFF;
        int rf_cmd = array[pos++ % length] & 0xFF;
        // The status is assembled big-endian. For example, the bytes 0x04 0x05 give 0x0405. Any
        // nonzero value makes parser report an error.
        short rf_status = (short)(((array[pos++ % length]) << 8) & 0xFFFF);
        rf_status |= (array[pos++ % length] & 0xFF);
        // When the length byte is 0, param stays null, and parser's handlers receive null, for
        // example ack_normal then returns an AckParam with every field zero.
        byte[] param = null;
        if (rf_len > 0) {
            param = new byte[rf_len];
            for (int i = 0; i < rf_len; i ++)
                param[i] = array[pos++ % length];
        }
        /* 校验和 */
        short rf_crc = (short)((array[pos++ % length] & 0xFF) << 8);
        rf_crc |= array[pos++ % length] & 0xFF;
        // The checksum covers rf_len + 4 bytes from the length byte on. For example, rf_len 5
        // covers length, command, two status bytes and five parameter bytes, which is 9 bytes.
        short new_crc = RfidSLR1200Cmd.checksum(array, pos_begin, rf_len + 4);
        if (rf_crc != new_crc) {
        	// The frame is dropped and only logged to stderr, and the caller sees 0 as if nothing
        	// had been found.
        	System.err.printf(TAG + ":校验错误 : (%02x-%02x)\n",rf_crc,new_crc);
            return 0; /* 校验值错误,包不完整 */
        }

        // For a nonzero status, parser has already fired the error callback and returns null. The
        // response callback below still fires for it, with a null object.
        Object obj =  parser(rf_cmd, rf_status, param);
        // A single-tag inventory reply yields a TagItem, and each one goes to the tag listener.
        if (obj instanceof TagItem) {
            TagItem tag = (TagItem) obj;
            if (getTagEvent() != null) {
                getTagEvent().onRfidInventory(1, rf_cmd, tag);
            }
        }
        // A buffer read yields a list, and each TagItem in it is reported to the tag listener one
        // at a time in list order.
        if (obj instanceof ArrayList) {
            ArrayList l = (ArrayList)obj;
            for (Object e:l) {
                if (e instanceof TagItem) {
                    TagItem tag = (TagItem) e;
                    if (getTagEvent() != null) {
                        getTagEvent().onRfidInventory(1, rf_cmd, tag);
                    }
                }
            }
        }
        // Read data goes to the tag listener with the EPC of the select the read command carried.
        if (obj instanceof AckRead) {
            ITagEvent ev = getTagEvent();
            if (ev != null) {
                XSelect s = RfidSLR1200Cmd.getSelect();
                ev.onRfidRead(BaseCmd.mMemBank, s.option != 0 ? s.data : null, ((AckRead) obj).data, 0);
            }
        }

        // This returns 1 only when a response listener is set and the command byte is not 0xFF. A
        // valid frame decoded with no response listener still returns 0.
        if (getRfidEvent() != null && (rf_cmd & 0xFF) != 0xFF) {
            getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
            return 1;
        }

        return 0;
    }

    @Override
    public int convertLocalToCommon(int cmd) {
        // Maps reader command codes to the shared command numbers. The three inventory variants
        // (single, multiple, buffer read) all map to RFID_CMD_INVENTORY. Codes not listed are
        // passed through unchanged.
        switch (cmd & 0xFF) {
            case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY:
            case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:
            case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER:
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidSLR1200Cmd.CMD_SLR1200_WRITE:
                return BaseCmd.RFID_CMD_WRITE;
            case RfidSLR1200Cmd.CMD_SLR1200_LOCK:
                return BaseCmd.RFID_CMD_LOCK;
            case RfidSLR1200Cmd.CMD_SLR1200_KILL:
                return BaseCmd.RFID_CMD_KILL;
            case RfidSLR1200Cmd.CMD_SLR1200_READ:
                return BaseCmd.RFID_CMD_READ;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_ANTENNA:
                return BaseCmd.RFID_CMD_SET_ANTENNA;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_GPIO:
                return BaseCmd.RFID_CMD_SET_GPIO;
            case RfidSLR1200Cmd.CMD_SLR1200_SET_REGION:
                return BaseCmd.RFID_CMD_SET_REGION;

            default:
                return cmd;
        }
    }

    /**
     * Decode-only holder for the version reply.
     */
    static public class AckVersion implements IByteStream{
        public int BootloadVer;
        public int HardwareVer;
        public int FirmwareData;
        public int FirmwareVersion;
        public int SupportProtocol;

        /**
         * Reads the five fields in declaration order, each big-endian through the getMsb overload
         * that matches the field's type.
         */
        public void fromStream(ByteStream bs) {
            BootloadVer = bs.getMsb(BootloadVer);
            HardwareVer = bs.getMsb(HardwareVer);
            FirmwareData = bs.getMsb(FirmwareData);
            FirmwareVersion = bs.getMsb(FirmwareVersion);
            SupportProtocol = bs.getMsb(SupportProtocol);
        }

        @Override
        public ByteStream toStream() {
            return null;
        }
    }

    /**
     * The same single field serves as both the request body and the decoded reply.
     */
    static public class AckSetBaudrate implements IByteStream {
        public int Baudrate;

        public void fromStream(ByteStream bs) {
            Baudrate = bs.getMsb(Baudrate);
        }

        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(Baudrate);
            return bs;
        }
    }

    /**
     * Body for a single-tag inventory. In the reply, only the select data is read, and getTag
     * turns its tag into a TagItem.
     */
    static public class AckInventor implements IByteStream{
        /**
         * The timeout is the first field written by toStream and defaults to 200.
         */
        public short timeout = 200;
        public XSelect select = new XSelect(16); ///* 标签参数 */

        /**
         * The reply body is handed whole to the select's getX reader.
         */
        public void fromStream(ByteStream bs) {
            select.getX(bs);
        }
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            select.put(bs);
            return bs;
        }

        /**
         * This converts the select's tag, so fromStream must run first for the result to reflect
         * the reply.
         */
        public TagItem getTag() {
            return select.tag.toData();
        }

        @Override
        public String toString() {
            return "AckInventor{" +
                    "timeout=" + timeout +
                    ",select=" + select +
                    '}';
        }
    }

    /**
     * Reply of a multi-tag inventory. parser returns it as is, so it reaches only the response
     * listener and not the tag listener.
     */
    static public class AckNInventor implements IByteStream {
        public short timeout = 200;
        public short searchFlags;
        public XSelect select = new XSelect(16);
        public XEmbedded embedded ; ///* 标签参数 */
        public int TagFound;
        public byte[] data;
        private BaseReader reader;
        AckNInventor(BaseReader rd) {
            this.reader = rd;
        }

        public void fromStream(ByteStream bs) {
            byte tags = 0;
            // The read order is select option, search flags, then the tag count. Any remaining
            // bytes are kept raw in data.
            select.option = bs.getMsb(select.option);
            searchFlags = bs.getMsb(searchFlags);
            // When search-flags bit 0x10 is set, the count is read with the full width of the int
            // field; otherwise it is read as a single byte.
            if ((searchFlags & 0x10) != 0) {
                TagFound = bs.getMsb(TagFound);
            } else {
                tags = bs.getMsb(tags);
                // Masking keeps the one-byte count unsigned, so a byte 0xC8 gives 200 rather than
                // -56.
                TagFound = tags & 0xFF;
            }
            if ((searchFlags & 0) != 0) {
                embedded.get(bs);
            }
            int len = bs.getRemainSize();
            if (len > 0) {
                data = bs.getMsb(data, len);
            }
            if (TagFound > 0) {
            }
        }
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(select.option);
            if (select.option != 0) {
                select.put(bs);
            }
            bs.putMsb(timeout);
            return null;
        }

        @Override
        public String toString() {
            return "AckNInventor{" +
                    "timeout=" + timeout +
                    ",searchFlags=" + searchFlags +
                    ",select=" + select +
                    ",embedded=" + embedded +
                    ",TagFound=" + TagFound +
                    ",data=" + Arrays.toString(data) +
                    '}';
        }
    }
    /**
     * Unlike AckNInventor, this reads the select body whenever the option is nonzero, and it reads
     * the tag count before any raw bytes at full int width.
     */
    static public class AckXInventor implements IByteStream{
        public short timeout;
        public short searchFlags;
        public XSelect select ;
        public XEmbedded embedded ; ///* 标签参数 */
        public int TagFound;
        public byte[] data;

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
     * Read request body and reply. checkParser passes the reply's data to the tag listener as the
     * read result.
     */
    static public class AckRead implements IByteStream {
        public short timeout;

        public XSelect select = new XSelect(16); ///* 标签数据 */
        public byte bank;
        public int address;
        public  byte count;         ///* 读的数据长度 */
        public byte[] data;

        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            // With option bit 0x10 set, the reply is parsed as select data and data stays null.
            // Otherwise every remaining byte becomes the read data.
            if ((select.option & 0x10) != 0) {
                select.get(bs);
            } else {
                int len = bs.getRemainSize();
                if (len > 0)
                    data = bs.getMsb(data, len);
            }
        }

        /**
         * The write order is timeout, option, bank, address, count. The access password and the
         * select follow only when the option is nonzero.
         */
        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(timeout);
            bs.putMsb(select.option);
            bs.putMsb(bank);
            bs.putMsb(address);
            bs.putMsb(count);
            if (select.option != 0) {
                // The password comes from the static BaseCmd.mAccessPassword, not from a field of
                // this object.
                bs.putMsb(BaseCmd.mAccessPassword);
                select.put(bs);
            }
            return bs;
        }
    }

    /**
     * Reply of a buffered tag read. Each record is decoded into an XAckTag, and getTags converts
     * them to TagItems.
     */
    static public class AckReadBuffer implements IByteStream {

        /**
         * These are values for readOption.
         */
        public static final byte OPTION_NEW_TAG = (byte) (0);
        public static final byte OPTION_PREV_TAG = (byte) (1);
        byte readOption;
        short metaFlags;
        byte tagCount;
        public List<XAckTag> list = new ArrayList<>();
        private BaseReader reader;
        AckReadBuffer(BaseReader rd) {
            reader = rd;
        }

        /**
         * This builds a new list on each call, in the order the records were decoded.
         */
        public ArrayList<TagItem> getTags() {
            ArrayList<TagItem> arrayList = new ArrayList<>();
            for (XAckTag a :list) {
                arrayList.add(a.toData());
            }
            return arrayList;
        }

        public void fromStream(ByteStream bs) {
            // The reply begins with the meta flags, then the read option, then the tag count.
            metaFlags = bs.getMsb(metaFlags);
            readOption = bs.getMsb(readOption);
            tagCount = bs.getMsb(tagCount);
            // tagCount is a signed byte, so the loop decodes records only for counts 1 to 127.
            if (tagCount > 0) {
                for(int i = 0; i < tagCount; i++) {
                    XAckTag tag = new XAckTag();
                    // The meta flags are passed to every record, so all records in one reply are
                    // decoded with the same flags.
                    tag.get(bs, metaFlags);
                    list.add(tag);
                }
            } else if (reader != null && reader.cmd != null) {
            }
        }

        /**
         * The request carries only the meta flags and the read option; tagCount is never written.
         */
        public ByteStream toStream() {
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
     * The layout is timeout, option, address, bank, then the password and select when the option
     * is nonzero, and the data last.
     */
    static public class AckWriteEpc implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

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

        /**
         * The reply is not decoded, so an object built from a reply keeps its default field
         * values.
         */
        public void fromStream(ByteStream bs) {
        }
    }
    /**
     * This has the same request layout as AckWriteEpc. ack_write returns one with default fields,
     * because fromStream reads nothing.
     */
    static public class AckWrite implements IByteStream {
        public short TimeOut;
        public int Address;
        public byte MemBank;
        public byte[] Data;
        public int AccessPassword;
        public XSelect select;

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

        public void fromStream(ByteStream bs) {
        }
    }
    /**
     * Unlike the write bodies, this always sends the access password, placed before the mask and
     * action bits. The select is appended only for a nonzero option.
     */
    static public class AckLock implements IByteStream {
        public short TimeOut;
        public byte[] Data;
        public int AccessPassword;
        public short MaskBits;
        public short ActionBits;
        public XSelect select;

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

        public void fromStream(ByteStream bs) {

        }
    }
    /**
     * The kill password and RFU are always sent, and the select is appended only for a nonzero
     * option.
     */
    static public class AckKill implements IByteStream {
        public short RFU;
        public short TimeOut;
        public byte[] Data;
        public int KillPassword;
        public XSelect select;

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
    /**
     * Reply for the sub-command code. The select is read when the option is nonzero, and the
     * remaining bytes become data.
     */
    static public class AckSubCmd implements IByteStream {
        public short timeout;
        public byte chipType;
        public XSelect select = new XSelect(16); ///* 标签参数 */
        public short subCommand;
        public int AccessPassword;
        public byte Write_Flags;
        public byte bank;
        public int offset;
        public byte count;
        public byte[] data;

        public void fromStream(ByteStream bs) {
            select.option = bs.getMsb(select.option);
            if (select.option != 0) {
                select.get(bs);
            }
            int len = bs.getRemainSize();
            if (len > 0) {
                data = bs.getMsb(data, len);
            }
        }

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
     * Per-antenna values. AckGetAntConfig fills only AntId.
     */
    static public class AntItem {
        public byte isTX;
        public byte AntId;
        public short ReadPower;
        public short WritePower;
        public short Time;
    }

    /**
     * Only the working-antenna option is decoded. For any other option value, ant stays null.
     */
    static public class AckGetAntConfig implements IByteStream {
        public static final byte OPTION_GET_WORK_ANTANNA = 2;
        public static final byte OPTION_GET_READ_WRITE_POWER = 3;
        public static final byte OPTION_GET_READ_WRITE_POWER_TIME = 4;
        public static final byte OPTION_GET_DETECT_ANTANA = 5;
        public byte option;
        public AntItem[] ant ;

        public void fromStream(ByteStream bs) {
            option = bs.getMsb(option);
            int n;
            switch (option) {
                case OPTION_GET_WORK_ANTANNA:
                    // Each antenna is counted as two bytes of the remainder. For example, 8
                    // remaining bytes give four items.
                    n = bs.getRemainSize() / 2;
                    ant = new AntItem[n];
                    for (int i = 0; i < n; i++) {
                        ant[i] = new AntItem();
                        ant[i].AntId = bs.getMsb(ant[i].AntId);
                    }
                    break;
            }
        }

        public ByteStream toStream() {
            ByteStream bs = new ByteStream(0);
            bs.putMsb(option);
            return bs;
        }
    }

    /**
     * Holds a generic reply as a single number, in whichever field matches the parameter width.
     */
    static public class AckParam{
        public byte  param;
        public short sparam;
        public int  iparam;
        public long  lparam;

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

    /**
     * Turns a reply into an object. The return type decides how checkParser routes it: a TagItem
     * or a list goes to the tag listener, an AckRead goes to the read callback, and everything
     * goes to the response callback.
     */
    @Override
    public Object parser(int cmd, int status, byte[] param) {
        // An error status is formatted by the reader's error table and sent as an error response.
        // The null return means no tag or read event follows.
        if (status != 0) {
            if (getRfidEvent() != null) {
                getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_ERROR, cmd, param, reader.err.format(status));
            }
            return null;
        }

        switch (cmd) {
            case RfidSLR1200Cmd.CMD_SLR1200_READ: 			return ack_read(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_WRITE:			return ack_write(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_INVENTORY: 	return ack_inventory(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_nINVENTORY:	return ack_ninventory(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_GET_VERSION:	return ack_get_version(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_LOCK:			return ack_lock(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_KILL:			return ack_kill(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_SET_SUB_CMD:       return ack_sub_cmd(status,param);
            case RfidSLR1200Cmd.CMD_SLR1200_READ_BUFFER: return ack_buffer_read(status,param);

            // Commands with no dedicated handler fall back to a width-based number in AckParam.
            default:				return ack_normal(status,param);
        }
    }

    /**
     * parser has already returned for any nonzero status, so on that path the status check here
     * always passes.
     */
    private AckWrite ack_write(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckWrite a = new AckWrite();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    private AckRead ack_read(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckRead a = new AckRead();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    private AckLock ack_lock(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckLock a = new AckLock();
            a.fromStream(bs);
            return a;
        }
        return null;
    }


    private AckKill ack_kill(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckKill a = new AckKill();
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * No status check here, because parser filters errors before dispatch.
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
     * Returns the TagItem itself rather than the body, which is what triggers the inventory event
     * in checkParser.
     */
    private TagItem ack_inventory(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckInventor  a = new AckInventor();
            a.fromStream(bs);
            return a.getTag();
        }
        return null;
    }

    private AckNInventor ack_ninventory(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckNInventor a = new AckNInventor(reader);
            a.fromStream(bs);
            return a;
        }
        return null;
    }

    /**
     * Returns the converted list, so each buffered tag is reported as a separate inventory event.
     */
    private ArrayList<TagItem> ack_buffer_read(int status, byte[] param) {
        if (status == 0) {
            ByteStream bs = new ByteStream(param);
            AckReadBuffer a = new AckReadBuffer(reader);
            a.fromStream(bs);
            return a.getTags();
        }
        return null;
    }

    /**
     * Reads the leading value with getUint16Msb and returns it as an int.
     */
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
     * The widest field that the parameter length fills is chosen, read from the start. For
     * example, 5 bytes fill iparam from the first four and ignore the fifth, 3 bytes fill sparam,
     * and null or empty leaves every field zero.
     */
    private AckParam ack_normal(int status, byte[] param) {
        if (status == 0) {
            AckParam a = new AckParam();
            if (param != null) {
                ByteStream bs = new ByteStream(param);
                if (param.length >= 8)
                    a.lparam = bs.getMsb(a.lparam);
                else if (param.length >= 4)
                    a.iparam = bs.getMsb(a.iparam);
                else if (param.length >= 2)
                    a.sparam = bs.getMsb(a.sparam);
                else if (param.length > 0)
                    a.param = bs.getMsb(a.param);
            }
            return a;
        }
        return null;
    }
}
