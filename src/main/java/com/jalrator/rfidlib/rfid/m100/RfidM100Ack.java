/*
 * Decodes response frames from an M100-protocol RFID reader: each frame is 0xBB, type, command, a
 * two-byte big-endian length, that many parameter bytes, a checksum byte and 0x7E. findPackage
 * locates a complete, checksum-valid frame in a DataPipe, while checkParser walks a byte array
 * with indexes wrapped modulo its length, checks the sum and hands the parameters to parser.
 * parser clears errorCode, reports device error frames itself and dispatches by command byte to
 * the ack_* decoders, several of which also publish values through the reader's settings with
 * PropertyChange. checkParser reads errorCode after parser returns to decide whether to send a
 * normal response event.
 */
package com.jalrator.rfidlib.rfid.m100;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

public class RfidM100Ack extends BaseAck {

    private static final String TAG = "RfidM100Ack";
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;
    private static final boolean DEBUG_ACK = false;

    public RfidM100Ack(BaseReader reader) {
        super(reader);
    }

    @Override
    public synchronized BaseAck.FindResult findPackage(DataPipe pipe, int len) {
        //Head(BB)+Type(B1)+Cmd(B1) + Len(B2) + Param + SUM(B1) + End(7E)
        //没有7E时不进行查找

        BaseAck.FindResult result = new BaseAck.FindResult();

        int count = 0;
        // Counts 0x7E bytes across the whole pipe; the count only serves as a quick check that
        // some frame could have ended.
        for (int i = 0; i < pipe.size(); i++) {
            if (pipe.getAt(i) == 0x7E) {
                count++;
            }
        }

        if (count == 0) {
            return null;
        }

        // Only the first len bytes are tried as a head position; a head whose length, end marker
        // or checksum does not match is skipped and the scan goes on.
        for (int i = 0; i < len; i++) {
            if (pipe.getAt(i) == (byte) 0xBB) {
                int posHead = i;

                // Reads two bytes as a big-endian payload length, each masked to an unsigned byte.
                int posLen = ((pipe.getAt(posHead + 3) & 0xff) << 8) | (pipe.getAt(posHead + 4) & 0xff);
                // Offsets from the head are type +1, command +2, length +3/+4, parameters from +5,
                // checksum at +5+posLen and 0x7E at +6+posLen; with posLen 2 the end marker sits
                // at posHead+8.
                int posEnd = posHead + posLen + 6;
                if ((posEnd > 0) && (posEnd < pipe.size())) {
                    if (pipe.getAt(posEnd) == 0x7E) {
                        byte cur_crc = pipe.getAt(posEnd - 1);
                        // The sum covers type, command, both length bytes and the parameters,
                        // which is posLen+4 bytes starting just after the head.
                        byte new_crc = (byte) RfidM100Cmd.pipe_checksum(pipe, posHead + 1, posLen + 4);

                        // The positions are stored before the sum comparison, but a mismatching
                        // result is never returned, because the loop keeps looking for a later
                        // head.
                        result.posHead = posHead;
                        result.posEnd = posEnd;
                        result.posLen = posLen;
                        
                        if (cur_crc == new_crc) {
                            return result;
                        }
                    }
                }
            }
        }

        return null;
    }


    @Override
    public int checkParser(byte[] array, int start, int len) {
        int pos = start;
        // At least six bytes must follow start so that head, type, command and both length bytes
        // fit.
        if (((pos + 5) < array.length) && (pos >= 0)) {
            // Moves forward until a 0xBB head byte is found or pos reaches len; the following
            // check rejects the case where the scan stopped without finding one.
            for (; ((array[pos % array.length] & 0xff) != 0xBB && (pos < len)); pos++) {
            }

            if ((array[pos % array.length] & 0xff) != 0xBB) {
                return 0;
            }

            pos++;

            if ((pos + 5) >= array.length) {
                return 0;
            }

            int posBegin = pos;

            byte rf_type = array[(pos++) % array.length];
            byte rf_cmd = array[(pos++) % array.length];
            // The high length byte is read signed, so a value of 0x80 or more makes rf_len
            // negative and the range check rejects it; bytes 0x01,0x02 give 258.
            int rf_len = array[(pos++) % array.length];
            rf_len = (rf_len << 8) | (array[(pos++) % array.length] & 0xff);

            if ((rf_len > 1024) || (rf_len < 0)) {
                return 0;
            }

            byte[] param = new byte[rf_len];
            for (int i = 0; i < rf_len; i++) {
                param[i] = array[(pos++) % array.length];
            }

            byte rf_crc = array[(pos++) % array.length];
            byte new_crc = (byte) RfidM100Cmd.checksum(array, posBegin, rf_len + 4);//Type +Cmd+ Len(2) + data;

            if (rf_crc != new_crc) {
                System.err.printf("RfidM100Ack:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
                return 0;
            }

            // Status 0 is passed because this frame format carries no separate status field.
            Object obj = parser(rf_cmd, 0, param);

            // A decoded inventory tag goes to the tag listener along with the frame's type and
            // command bytes.
            if ((obj instanceof TagItem) && (getTagEvent() != null))
                getTagEvent().onRfidInventory(rf_type, rf_cmd, (TagItem) obj);


            if (obj instanceof AckReadMem) {
                AckReadMem m = (AckReadMem) obj;
                ITagEvent e = getTagEvent();
                // The bank reported with the read data comes from the static BaseCmd.mMemBank; any
                // other value there produces no read callback.
                if (e != null)
                    switch (BaseCmd.mMemBank) {
                        case BaseCmd.RFID_BANK_RFU:
                            e.onRfidRead(BaseCmd.RFID_BANK_RFU, m.epc, m.dat, 0);
                            break;
                        case BaseCmd.RFID_BANK_EPC:
                            e.onRfidRead(BaseCmd.RFID_BANK_EPC, m.epc, m.dat, 0);
                            break;
                        case BaseCmd.RFID_BANK_TID:
                            e.onRfidRead(BaseCmd.RFID_BANK_TID, m.epc, m.dat, 0);
                            break;
                        case BaseCmd.RFID_BANK_USR:
                            e.onRfidRead(BaseCmd.RFID_BANK_USR, m.epc, m.dat, 0);
                            break;
                        default:
                            break;
                    }
            }

            // Returns 1 only when a response listener exists and parser left errorCode at 0; error
            // frames have already been reported by parser as RESPONSE_TYPE_ERROR.
            if ((getRfidEvent() != null) && (errorCode == 0)) {
                getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE, convertLocalToCommon(rf_cmd), param, obj);
                return 1;
            } else
                return 0;
        }
        return 0;
    }

    @Override
    public int convertLocalToCommon(int cmd) {
        // Both inventory command variants map to the same common inventory code; unmapped commands
        // are returned unchanged, unmasked.
        switch (cmd & 0xff) {
            case RfidM100Cmd.CMD_M100_GET_SELECT:
                return BaseCmd.RFID_CMD_GET_SELECT;
            case RfidM100Cmd.CMD_M100_SET_SELECT:
                return BaseCmd.RFID_CMD_SET_SELECT;
            case RfidM100Cmd.CMD_M100_INVENTORY:
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidM100Cmd.CMD_M100_nINVENTORY:
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidM100Cmd.CMD_M100_READ:
                return BaseCmd.RFID_CMD_READ;
            case RfidM100Cmd.CMD_M100_WRITE:
                return BaseCmd.RFID_CMD_WRITE;
            case RfidM100Cmd.CMD_M100_KILL:
                return BaseCmd.RFID_CMD_KILL;
            case RfidM100Cmd.CMD_M100_LOCK:
                return BaseCmd.RFID_CMD_LOCK;
        }
        return cmd;
    }


    public static class AckVersion {
        public byte type;
        public byte[] info;

        @Override
        public String toString() {
            return "AckVersion{" +
                    "type=" + type +
                    ",info=" + SDK.dumpArray(info) +
                    '}';
        }
    }

    /**
     * ul is the byte count covering pc and epc, so epc holds ul-2 bytes; dat holds whatever bytes
     * follow them.
     */
    public static class AckReadMem {
        public byte ul;
        public short pc;
        public byte[] epc;
        public byte[] dat;

        @Override
        public String toString() {
            return "AckReadMem{" +
                    "ul=" + ul +
                    ",pc=" + pc +
                    ",epc=" + SDK.dumpArray(epc) +
                    ",dat=" + SDK.dumpArray(dat) +
                    '}';
        }
    }

    public static class AckWriteMem {
        public byte ul;
        public short pc;
        public byte[] epc;
        public byte param;

        @Override
        public String toString() {
            return "AckWriteMem{" +
                    "ul=" + ul +
                    ",pc=" + pc +
                    ",epc=" + SDK.dumpArray(epc) +
                    ",param=" + param +
                    '}';
        }
    }

    public static class AckParam {
        public byte param;

        @Override
        public String toString() {
            return "AckParam{" +
                    "param=" + param +
                    '}';
        }
    }

    public static class AckWParam {
        public short param;

        @Override
        public String toString() {
            return "AckWParam{" +
                    "param=" + param +
                    '}';
        }
    }

    public static class AckSetting {
        public short power;
        public short region;
    }

    /**
     * MaskLen counts bits, and Mask holds MaskLen/8 bytes.
     */
    public static class AckGetSelect {
        public byte selParam;
        public int Ptr;
        public byte MaskLen;
        public byte Truncate;
        public byte[] Mask;

        @Override
        public String toString() {
            return "AckGetSelect{" +
                    "selParam=" + String.format("%02x", selParam) +
                    ",Ptr=" + Ptr +
                    ",MaskLen=" + MaskLen +
                    ",Truncate=" + String.format("%02x", Truncate) +
                    ",Mask=" + SDK.arrayToText(Mask) +
                    '}';
        }
    }

    @Override
    public Object parser(int cmd, int status, byte[] param) {
        errorCode = 0;

        // A frame counts as a device error only when its command is the error code and it carries
        // fewer than two parameter bytes; its first byte, or 0 when empty, becomes errorCode.
        if ((param.length < 2) && ((cmd & 0xff) == RfidM100Cmd.CMD_M100_ERROR)) {
            AckParam ack = ack_normal(param);
            errorCode = ack.param;

            if (getRfidEvent() != null)
                getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_ERROR, cmd, param, reader.err.format(ack.param));

            return ack;
        }

        switch (cmd & 0xff) {
            case RfidM100Cmd.CMD_M100_INVENTORY:
                return ack_inventory(param);
            case RfidM100Cmd.CMD_M100_nINVENTORY:
                return ack_inventory(param);
            case RfidM100Cmd.CMD_M100_GET_VERSION:
                return ack_get_version(param);
            case RfidM100Cmd.CMD_M100_GET_SELECT:
                return ack_get_select(param);
            case RfidM100Cmd.CMD_M100_GET_QUERY:
                return ack_get_query(param);
            case RfidM100Cmd.CMD_M100_READ:
                return ack_read_tag(param);
            case RfidM100Cmd.CMD_M100_WRITE:
                return ack_write_tag(param);
            case RfidM100Cmd.CMD_M100_KILL:
                return ack_kill_tag(param);
            case RfidM100Cmd.CMD_M100_LOCK:
                return ack_lock_tag(param);
            case RfidM100Cmd.CMD_M100_GET_TX_POWER:
                return ack_get_tx_power(param);
            case RfidM100Cmd.CMD_M100_GET_RX_PARAM:
                return ack_get_rx_param(param);
        }

        // Commands with no dedicated decoder yield just their first parameter byte.
        return ack_normal(param);
    }

    public AckWriteMem ack_write_tag(byte[] param) {
        // Layout is ul, a two-byte pc, ul-2 EPC bytes and one trailing byte, so the whole payload
        // is ul+2 bytes; ul 14 needs 16 bytes.
        if (param.length < 4) {
            return null;
        }
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        wm.ul = bs.getMsb(wm.ul);
        // ul is a signed byte, so a length byte of 0x80 or more becomes negative and fails the ul
        // < 2 test.
        if ((wm.ul < 2) || (wm.ul + 2 > param.length)) {
            return null;
        }
        wm.pc = bs.getMsb(wm.pc);
        wm.epc = bs.getMsb(wm.epc, wm.ul - 2);
        wm.param = bs.getMsb(wm.param);
        return wm;
    }

    public AckReadMem ack_read_tag(byte[] param) {
        if (param.length < 3) {
            return null;
        }
        ByteStream bs = new ByteStream(param);
        AckReadMem rm = new AckReadMem();
        rm.ul = bs.getUint8();
        // Needs the ul byte plus ul bytes of pc and EPC; with 20 bytes and ul 14, epc gets 12
        // bytes and dat the remaining 20-14-1 = 5.
        if ((rm.ul < 2) || (rm.ul + 1 > param.length)) {
            return null;
        }
        rm.pc = bs.getUint16Msb();
        rm.epc = bs.getArrayMsb(rm.ul - 2);
        rm.dat = bs.getArrayMsb(param.length - rm.ul - 1);
        return rm;
    }

    public AckWriteMem ack_lock_tag(byte[] param) {
        // Same layout and length rule as ack_write_tag: ul, pc, ul-2 EPC bytes, one trailing byte.
        if (param.length < 4) {
            return null;
        }
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        wm.ul = bs.getUint8();
        if ((wm.ul < 2) || (wm.ul + 2 > param.length)) {
            return null;
        }
        wm.pc = bs.getUint16Msb();
        wm.epc = bs.getArrayMsb(wm.ul - 2);
        wm.param = bs.getUint8();
        return wm;
    }

    public AckWriteMem ack_kill_tag(byte[] param) {
        // Same layout and length rule as ack_lock_tag; only the command that leads here differs.
        if (param.length < 4) {
            return null;
        }
        ByteStream bs = new ByteStream(param);
        AckWriteMem wm = new AckWriteMem();
        wm.ul = bs.getUint8();
        if ((wm.ul < 2) || (wm.ul + 2 > param.length)) {
            return null;
        }
        wm.pc = bs.getUint16Msb();
        wm.epc = bs.getArrayMsb(wm.ul - 2);
        wm.param = bs.getUint8();
        return wm;
    }

    public AckVersion ack_get_version(byte[] param) {
        // An empty payload gives null; a single type byte gives an empty info array.
        if (param.length < 1) {
            return null;
        }
        AckVersion a = new AckVersion();
        byte data[] = new byte[param.length - 1];
        a.type = param[0];
        System.arraycopy(param, 1, data, 0, param.length - 1);
        a.info = data;
        // The published text is the type byte in decimal followed by the info bytes joined with
        // spaces, under the key VERSION.
        String version = "" + a.type + " " + SDK.dumpSimplyArray(a.info, " ");
        reader.getSet().PropertyChange(false, new ByteObject("VERSION", version));
        return a;
    }

    public TagItem ack_inventory(byte[] param) {
        // Layout is RSSI, two-byte PC, EPC, two-byte CRC, so the EPC takes length minus 5 bytes; a
        // 17-byte payload gives a 12-byte EPC, and fewer than 5 bytes gives null.
        if (param.length >= 5) {
            ByteStream bs = new ByteStream(param);
            byte rssi = bs.getUint8Msb();
            short pc = bs.getUint16Msb();
            byte[] epc = bs.getArrayMsb(param.length - 5);
            short crc = bs.getUint16Msb();
            return new TagItem(rssi, pc, epc, crc);
        } else {
            return null;
        }
    }

    public int ack_get_query(byte[] param) {
        // Returns the first two bytes as a big-endian value without checking the payload length.
        ByteStream bs = new ByteStream(param);
        return bs.getUint16Msb();
    }

    public int ack_get_tx_power(byte[] param) {
        ByteStream bs = new ByteStream(param);
        int power = bs.getUint16Msb();
        // Integer division drops the remainder, so a raw 2650 becomes 26; that value is stored in
        // the settings' tx_power and published as TX_POWER.
        power /= 100;
        reader.getSet().tx_power = power;
        reader.getSet().PropertyChange(false, new ByteObject("TX_POWER", power));
        return power;
    }

    public int ack_get_rx_param(byte[] param) {
        ByteStream bs = new ByteStream(param);
        int value = bs.getUint16Msb();
        // The first two bytes, big-endian, are published unchanged under the key MIX_G and
        // returned.
        reader.getSet().PropertyChange(false, new ByteObject("MIX_G", value));
        return value;
    }

    public AckGetSelect ack_get_select(byte[] param) {
        if (param.length > 5) {
            ByteStream bs = new ByteStream(param);
            AckGetSelect ack = new AckGetSelect();
            ack.selParam = bs.getMsb(ack.selParam);
            ack.Ptr = bs.getMsb(ack.Ptr);
            ack.MaskLen = bs.getMsb(ack.MaskLen);
            ack.Truncate = bs.getMsb(ack.Truncate);
            // The bound reserves seven bytes ahead of the mask for selParam, Ptr, MaskLen and
            // Truncate; MaskLen 96 needs 12 mask bytes and so a payload of at least 19, and a
            // MaskLen byte of 0x80 or more reads negative and is refused.
            if ((ack.MaskLen < 0) || (ack.MaskLen / 8 > param.length - 7)) {
                return null;
            }
            ack.Mask = bs.getMsb(ack.Mask, ack.MaskLen / 8);
            String value = SDK.dumpArray(ack.Mask);
            // The mask bytes are published as a dump under the key FILTER.
            reader.getSet().PropertyChange(false, new ByteObject("FILTER", value));
            return ack;
        } else
            return null;
    }

    public AckParam ack_normal(byte[] param) {
        AckParam a = new AckParam();
        // An empty payload leaves param at its default 0.
        if (param.length > 0)
            a.param = param[0];
        return a;
    }
}
