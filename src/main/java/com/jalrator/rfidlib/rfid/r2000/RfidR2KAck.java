/*
 * Decodes answer frames from an RFID reader that start with the head byte 0xA0, followed by a
 * length byte, address, command, parameters and a checksum byte. findPackage locates a complete
 * frame with a matching checksum in a DataPipe. checkParser validates a frame in a byte array,
 * splits it and passes the command and parameters to parser, which picks an ack_* decoder by
 * command code; the decoder returns an Ack holder or a TagItem. checkParser then routes the
 * result: tag records go to the tag listener, read answers to the read callback, and the mapped
 * command to the response listener. errorCode, inherited from BaseAck, is reset at the start of
 * each parse and set by error answers, and checkParser reads it afterwards to decide its return;
 * several decoders also publish values into the reader's settings through PropertyChange.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteObject;
import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.rfid.TagItem;
import com.jalrator.rfidlib.rfid.base.BaseAck;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;
import com.jalrator.rfidlib.rfid.base.ITagEvent;

import java.util.Arrays;

/**
 * Each nested Ack class is a plain mutable holder that the matching ack_* method fills field by
 * field in wire order; the toString methods only build text and never feed back into parsing.
 */
public class RfidR2KAck extends BaseAck {

    /**
     * Log tag
     */
    private static final String TAG = "RfidR2KAck";
    /**
     * Debug switch
     */
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_ERROR = false;
    private static final boolean DEBUG_THIS = false;


    /**
     * Holds a single status byte; unlike the other holders, its field is package-private.
     */
    public static class AckByte {
        byte code;

        @Override
        public String toString() {
            return "AckByte{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * Holds the buffered tag count published as TAG_COUNT.
     */
    public static class AckWord {
        public short code;

        @Override
        public String toString() {
            return "AckWord{" +
                    "code=" + code +
                    '}';
        }
    }

    /**
     * The antenna index as sent (0-based) and an error code, which parser compares against 0x22.
     */
    public static class AckDetectAnt {
        public byte ant;
        public byte error;

        @Override
        public String toString() {
            return "AckDetectAnt{" +
                    "ant=" + ant +
                    ", error=" + error +
                    '}';
        }
    }

    public static class AckVersion {
        public byte Major;
        public byte Minor;

        @Override
        public String toString() {
            return "AckVersion{" +
                    "Major=" + Major +
                    ",Minor=" + Minor +
                    '}';
        }
    }

    /**
     * One entry per reader channel; channels the answer did not cover stay 0.
     */
    public static class AckPower {
        public byte[] power;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AckPower{");
            if (power != null) {
                for (int i = 0; i < power.length; i++) {
                    sb.append("power[" + i + "]");
                    sb.append(power[i]);
                    sb.append(",");
                }
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * The sign is kept as a separate flag byte, and Temp is the magnitude.
     */
    public static class AckTemperature {
        public byte PlusMinus;
        public byte Temp;

        @Override
        public String toString() {
            return "AckTemperature{" +
                    "PlusMinus=" + PlusMinus +
                    ", Temp=" + Temp +
                    '}';
        }
    }

    public static class AckGpio {
        public byte Gpio1;
        public byte Gpio2;

        @Override
        public String toString() {
            return "AckGpio{" +
                    "Gpio1=" + Gpio1 +
                    ", Gpio2=" + Gpio2 +
                    '}';
        }
    }

    public static class AckIdentifier {
        public byte[] Identifier;

        @Override
        public String toString() {
            return "AckIdentifier{" +
                    "Identifier=" + Arrays.toString(Identifier) +
                    '}';
        }
    }

    public static class AckInventory {
        public byte AntID;
        public short TagCount;
        public short ReadRate;
        public int TotalRead;

        @Override
        public String toString() {
            return "AckInventory{" +
                    "AntID=" + AntID +
                    ",TagCount=" + TagCount +
                    ",ReadRate=" + ReadRate +
                    ",TotalRead=" + TotalRead +
                    '}';
        }
    }

    /**
     * The first group holds the raw frame fields; pc, epc, crc and dat are filled only when Data
     * is long enough to be split.
     */
    public static class AckReadWriteLock {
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

        /**
         * Puts each field on its own line; byte arrays go through SDK.arrayToText, and pc and crc
         * print as four hex digits.
         */
        @Override
        public String toString() {
            return "AckReadWriteLock{" +
                    WARP_TXT +
                    "TagCount=" + TagCount +
                    WARP_TXT +
                    ",DataLen=" + DataLen +
                    WARP_TXT +
                    ",Data=" + SDK.arrayToText(Data) +
                    WARP_TXT +
                    ",ReadLen=" + ReadLen +
                    WARP_TXT +
                    ",AntID=" + AntID +
                    WARP_TXT +
                    ",ReadCount=" + ReadCount +
                    WARP_TXT +
                    ",pc=" + String.format("%04x", pc) +
                    WARP_TXT +
                    ",epc=" + SDK.arrayToText(epc) +
                    WARP_TXT +
                    ",crc=" + String.format("%04x", crc) +
                    WARP_TXT +
                    ",dat=" + SDK.arrayToText(dat) +
                    WARP_TXT +
                    '}';
        }
    }

    public static class AckEpcMatch {
        public byte Status;
        public byte EpcLen;
        public byte[] EPC;

        @Override
        public String toString() {
            return "AckEpcMatch{" +
                    "Status=" + Status +
                    ", EpcLen=" + EpcLen +
                    ", EPC=" + SDK.arrayToText(EPC) +
                    '}';
        }
    }

    /**
     * Used as a scratch holder by the fast-switch decoder, which converts it to a TagItem; the
     * real-time decoder builds its TagItem from locals instead.
     */
    public static class AckRealTimeInventory {
        public byte FREQ;
        public byte FreqAnt;
        public short PC;
        public byte[] EPC;
        public byte RSSI;
        public short Phase;

        @Override
        public String toString() {
            return "AckRealTimeInventory{" +
                    "FREQ=" + FREQ +
                    ",ANT=" + FreqAnt +
                    ",Freq=" + FREQ +
                    ",PC=" + PC +
                    ",EPC=" + SDK.arrayToText(EPC) +
                    ",RSSI=" + RSSI +
                    '}';
        }
    }

    public static class AckIso18000_6b_inventory {
        public byte AntID;
        public byte[] UID;

        @Override
        public String toString() {
            return "AckIso18000_6b_inventory{" +
                    "AntID=" + AntID +
                    ",UID=" + SDK.arrayToText(UID) +
                    '}';
        }
    }

    public static class AckIso18000_6b_read {
        public byte AntID;
        public byte[] Data;

        @Override
        public String toString() {
            return "AckIso18000_6b_read{" +
                    "AntID=" + AntID +
                    ", Data=" + SDK.arrayToText(Data) +
                    '}';
        }
    }

    public static class AckIso18000_6b_write {
        public byte AntID;
        public byte WrittenCount;

        @Override
        public String toString() {
            return "AckIso18000_6b_write{" +
                    "AntID=" + AntID +
                    ", WrittenCount=" + WrittenCount +
                    '}';
        }
    }

    public static class AckIso18000_6b_lock {
        public byte AntID;
        public byte Status;

        @Override
        public String toString() {
            return "AckIso18000_6b_lock{" +
                    "AntID=" + AntID +
                    ", Status=" + Status +
                    '}';
        }
    }

    public static class AckIso18000_6b_query_lock {
        public byte AntID;
        public byte QueryAddress;

        @Override
        public String toString() {
            return "AckIso18000_6b_query_lock{" +
                    "AntID=" + AntID +
                    ", QueryAddress=" + QueryAddress +
                    '}';
        }
    }

    /**
     * The reader passed here is what the decoders query for channel count and settings.
     */
    public RfidR2KAck(BaseReader reader1) {
        super(reader1);
    }

    /**
     * Scans the first _len positions of the pipe and returns the first frame whose checksum
     * matches, or null. A frame is the head byte 0xA0, a length byte, then that many bytes ending
     * with the checksum, so posEnd is one past the checksum. Because the method is synchronized,
     * calls on one instance run one at a time.
     */
    @Override
    public synchronized FindResult findPackage(DataPipe _pipe, int _len) {
        final FindResult result = new FindResult();
        int i = 0;
        for (i = 0; i < _len; i++) {
            int posHead = i;
            if ((_pipe.getAt(i) & 0xff) != 0xa0)
                continue;
            // Example: a head at 3 with length byte 5 gives posEnd 3 + 5 + 2 = 10; the checksum
            // sits at 9 and covers the six bytes 3 to 8 (head, length and four body bytes).
            int posLen = _pipe.getAt(posHead + 1) & 0xff;
            int posEnd = posHead + posLen + 2;
            // A frame that would run past the bytes already in the pipe is not returned, and the
            // scan goes on to later positions.
            if (posEnd > 0 && posEnd <= _pipe.size()) {
                byte cur_crc = _pipe.getAt(posEnd - 1);
                byte new_crc = RfidR2KCmd.pipe_checksum(_pipe, posHead, posLen + 1);
                // The positions are stored before the checksum test but are returned only on a
                // match; on a mismatch the scan moves to the next byte, since 0xA0 can also occur
                // inside a frame body.
                result.posHead = posHead;
                result.posLen = posLen;
                result.posEnd = posEnd;
                if (cur_crc == new_crc)
                    return result;
            }
        }
        return null;
    }

    /**
     * Validates one frame at or after start, decodes it and fires listener callbacks. Returns 1
     * only when a response listener exists and errorCode is still 0 after decoding; a bad frame,
     * an error answer or a missing listener all give 0. Every index is taken modulo array.length,
     * so reads wrap around the array.
     */
    @Override
    public int checkParser(byte[] array, int start, int len) {
        int pos = start;
        // Requires room for at least head, length, address, command and one more byte after start,
        // and rejects negative starts.
        if (pos + 4 >= array.length || pos < 0)
            return 0;

        // The head search stops once the position itself reaches len; len is compared to pos, not
        // to the distance from start.
        while ((array[pos % array.length] & 0xff) != 0xa0 && pos < len)
            pos++;
        if ((array[pos % array.length] & 0xff) != 0xa0)
            return 0;
        final int posBegin = pos;// PARSE_HEAD <pos>
        pos++;
        if (pos + 2 >= array.length) return 0;//len + addr + cmd

        // The length byte counts address, command, parameters and checksum, so the parameters are
        // rf_len - 3 bytes, and below 3 there is no room for them. Example: rf_len 4 gives one
        // parameter byte.
        final int rf_len = array[pos++ % array.length] & 0xff;
        final byte rf_addr = array[pos++ % array.length];
        final byte rf_cmd = array[pos++ % array.length];
        if (rf_len > 255 || rf_len < 3 || pos + rf_len - 3 > array.length)
            return 0;

        final byte[] param = new byte[rf_len - 3];
        for (int i = 0; i < rf_len - 3; i++)
            param[i] = array[pos++ % array.length];
        final byte rf_crc = array[pos % array.length];

        // The checksum covers head, length, address, command and parameters: 1 + 1 + 1 + 1 +
        // (rf_len - 3) = rf_len + 1 bytes counted from the head.
        final byte new_crc = RfidR2KCmd.checksum(array, posBegin, rf_len + 1);
        if (rf_crc != new_crc) {
            System.err.printf("RfidR2KAck:校验错误 : (%02x-%02x)\n", rf_crc, new_crc);
            return 0;
        }
        // Status is always passed as 0. parser resets errorCode and may set it again, and that
        // value decides the return value below.
        Object obj = parser(rf_cmd, 0, param);
        // A power answer also copies the first channel's value into the reader's settings.
        if (obj instanceof AckPower) {
            final AckPower pow = (AckPower) obj;
            if (pow.power != null && pow.power.length > 0) {
                reader.set.tx_power = pow.power[0];
                errorCode = 0;
            }
        }
        // Inventory answers arrive as a TagItem and go to the tag listener together with the
        // frame's address and command.
        if (obj instanceof TagItem && getTagEvent() != null) {
            getTagEvent().onRfidInventory(rf_addr, rf_cmd, (TagItem) obj);
        }

  
        // Read-type answers are reported under the bank held in the static BaseCmd.mMemBank at
        // this moment, not a bank carried in the frame; any value other than the four known banks
        // produces no callback. When Data could not be split, epc and dat are still null here.
        if (obj instanceof AckReadWriteLock) {
            final AckReadWriteLock m = (AckReadWriteLock) obj;
            final ITagEvent te = getTagEvent();
            if (te != null) {
                switch (BaseCmd.mMemBank) {
                    case BaseCmd.RFID_BANK_RFU:
                        te.onRfidRead(BaseCmd.RFID_BANK_RFU, m.epc, m.dat, 0);
                        break;
                    case BaseCmd.RFID_BANK_EPC:
                        te.onRfidRead(BaseCmd.RFID_BANK_EPC, m.epc, m.dat, 0);
                        break;
                    case BaseCmd.RFID_BANK_TID:
                        te.onRfidRead(BaseCmd.RFID_BANK_TID, m.epc, m.dat, 0);
                        break;
                    case BaseCmd.RFID_BANK_USR:
                        te.onRfidRead(BaseCmd.RFID_BANK_USR, m.epc, m.dat, 0);
                        break;
                    default:

                        break;
                }

            }
        }
        // The listener gets the command already mapped to the common code, together with the raw
        // parameters and the decoded object, which is null when no decoder claims the answer.
        if (getRfidEvent() != null && errorCode == 0) {
            getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_RESPONSE,
                    convertLocalToCommon(rf_cmd), param, obj);
            return 1;
        }
        return 0;
    }

    /**
     * Maps reader command codes onto the common BaseCmd codes; the several inventory variants
     * collapse to one code, as do the two write variants. Any other code is returned unchanged,
     * without masking.
     */
    @Override
    public int convertLocalToCommon(int cmd) {
        switch (cmd & 0xff) {
            case RfidR2KCmd.CMD_R2K_SET_WORK_ANTENNA:
                return BaseCmd.RFID_CMD_SET_ANTENNA;
            case RfidR2KCmd.CMD_R2K_SET_OUTPUT_POWER:
                return BaseCmd.RFID_CMD_SET_POWER;
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER:
                return BaseCmd.RFID_CMD_GET_POWER;
            case RfidR2KCmd.CMD_R2K_INVENTORY:
            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY:
            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return BaseCmd.RFID_CMD_INVENTORY;
            case RfidR2KCmd.CMD_R2K_READ:
                return BaseCmd.RFID_CMD_READ;
            case RfidR2KCmd.CMD_R2K_WRITE:
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:
                return BaseCmd.RFID_CMD_WRITE;
            case RfidR2KCmd.CMD_R2K_LOCK:
                return BaseCmd.RFID_CMD_LOCK;
            case RfidR2KCmd.CMD_R2K_KILL:
                return BaseCmd.RFID_CMD_KILL;
            case RfidR2KCmd.CMD_R2K_SET_ACCESS_EPC_MATCH:
                return BaseCmd.RFID_CMD_SET_SELECT;
            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH:
                return BaseCmd.RFID_CMD_GET_SELECT;
        }
        return cmd;
    }

    /**
     * Resets errorCode, then decodes param according to the low 8 bits of cmd. Returns a typed Ack
     * object, a TagItem for inventory commands, or whatever ack_check_error gives for codes
     * without their own decoder; status is not read.
     */
    @Override
    public Object parser(int cmd, int status, byte[] param) {
        errorCode = 0;
        // A 2-byte answer to an inventory command is first checked as an antenna-detect report.
        // Error 0x22 ends parsing here, sets errorCode and is reported with the antenna shown
        // 1-based, so raw 0 shows as 1.
        if (param.length == 2 && (cmd & 0xff) >= RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY
                && (cmd & 0xff) <= RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY) {
            // The range test relies on the numeric order of the constants, so every code between
            // the two bounds is covered.
            AckDetectAnt ackDetectAnt = ack_detect_ant(param);
            // Only 0x22 stops parsing here; a two-byte answer with any other error value falls
            // through to the command's normal decoder.
            if (ackDetectAnt.error == 0x22) {
                errorCode = ackDetectAnt.error;
                if (getRfidEvent() != null) {
                    getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_ERROR, cmd, param
                            , reader.err.format(ackDetectAnt.error) + ",天线:" + (ackDetectAnt.ant + 1));
                }
                return ackDetectAnt;
            }
        }

        // Commands that share a case share one frame layout; read, lock, kill, buffer fetch and
        // block write all use the read/write/lock layout.
        switch (cmd & 0xff) {
            case RfidR2KCmd.CMD_R2K_GET_FIRMWARE_VERSION://firmware version
                return ack_get_firmware_version(param);
            case RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER://output power
                return ack_get_output_power(param);
            case RfidR2KCmd.CMD_R2K_INVENTORY://buffered inventory
                return ack_inventory(param);

            case RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY://real-time inventory
                return ack_get_real_time_inventory(param);

            case RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY://fast switch antenna inventory
            case RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return ack_fast_switch_ant_inventory(param);

            case RfidR2KCmd.CMD_R2K_READ://read, write, lock, kill
            case RfidR2KCmd.CMD_R2K_LOCK:
            case RfidR2KCmd.CMD_R2K_KILL:
            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER:
            case RfidR2KCmd.CMD_R2K_BLOCK_WRITE:

                return ack_read_write_lock_kill(param);

            case RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH://access EPC match
                return ack_get_access_epc_match(param);

            case RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT://inventory buffer tag count
                return ack_get_inventory_buffer_tag_count(param);

            case RfidR2KCmd.CMD_R2K_READ_GPIO_VALUE://read GPIO
                return ack_read_gpio_value(param);
            case RfidR2KCmd.CMD_R2K_WRITE_GPIO_VALUE://write GPIO
                return ack_write_gpio_value(param);

            case RfidR2KCmd.CMD_R2K_GET_READER_TEMPERATURE://reader temperature
                return ack_get_reader_temperature(param);

            case RfidR2KCmd.CMD_R2K_GET_READER_IDENTIFIER://reader identifier
                return ack_get_reader_identifier(param);

            case RfidR2KCmd.CMD_R2K_ISO18000_6B_INVENTORY://ISO18000-6B inventory

                return ack_ISO8000_6b_inventory(param);

            case RfidR2KCmd.CMD_R2K_ISO18000_6B_READ_TAG:
                return ack_ISO8000_6b_read_tag(param);

            case RfidR2KCmd.CMD_R2K_ISO18000_6B_WRITE_TAG:
                return ack_ISO8000_6b_write_tag(param);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_LOCK_TAG:

                return ack_ISO8000_6b_lock_tag(param);
            case RfidR2KCmd.CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return ack_ISO8000_6b_query_lock_tag(param);
        }
        return ack_check_error(cmd, param);
    }

    /**
     * Status 0x10 counts as success and leaves errorCode at 0; any other byte becomes errorCode
     * and is reported as an error with its formatted text. Example: {0x10} gives a success event
     * here and, back in checkParser, a response event too; {0x22} gives only the error event,
     * because errorCode is then nonzero. Any other length returns null.
     */
    private AckByte ack_check_error(int cmd, byte[] param) {
        // single status byte answers; the power query is excluded
        if (param.length != 1 || cmd == RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER) return null;
        AckByte ackByte = ack_normal(param);
        if (ackByte.code != 0x10) {
            errorCode = ackByte.code;
            if (getRfidEvent() != null) {
                getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_ERROR, cmd, param,
                        reader.err.format(ackByte.code));
            }
        } else if (getRfidEvent() != null) {
            getRfidEvent().OnRfidResponse(reader, RESPONSE_TYPE_SUCCESS, cmd, param,
                    reader.err.format(ackByte.code));
        }
        return ackByte;
    }

    /**
     * Reads major then minor, one byte each.
     */
    private AckVersion ack_get_firmware_version(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckVersion a = new AckVersion();
        a.Major = bs.getMsb(a.Major);
        a.Minor = bs.getMsb(a.Minor);
        return a;
    }

    /**
     * Reads one byte per reader channel; if the answer is shorter, the remaining entries stay 0.
     * Example: with 4 channels, param {30} gives power {30, 0, 0, 0}. The first channel is
     * published as TX_POWER.
     */
    private AckPower ack_get_output_power(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckPower a = new AckPower();
        final int chs = reader.getChannels();
        a.power = new byte[chs];
        for (int i = 0; i < chs; i++) {
            if (bs.getRemainSize() > 0)
                a.power[i] = bs.getMsb(a.power[i]);
        }
        if (reader != null) {
            final int curPower = a.power[0];
            reader.getSet().PropertyChange(false, new ByteObject("TX_POWER", curPower));
        }
        return a;
    }

    /**
     * Uses the same layout as the power query but publishes no property.
     */
    private AckPower ack_set_output_power(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckPower a = new AckPower();
        final int chs = reader.getChannels();
        a.power = new byte[chs];
        for (int i = 0; i < chs; i++) {
            if (bs.getRemainSize() > 0)
                a.power[i] = bs.getMsb(a.power[i]);
        }
        return a;
    }

    /**
     * The first byte is a sign flag and the second the magnitude, and a nonzero flag negates the
     * value. Example: {1, 25} publishes TEMPERATURE as -25, while the returned object keeps the
     * raw bytes.
     */
    private AckTemperature ack_get_reader_temperature(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckTemperature a = new AckTemperature();
        a.PlusMinus = bs.getMsb(a.PlusMinus);
        a.Temp = bs.getMsb(a.Temp);
        int temp = a.Temp;
        if (a.PlusMinus != 0) temp = 0 - temp;
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject("TEMPERATURE", temp));
        }
        return a;
    }

    private AckGpio ack_read_gpio_value(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckGpio a = new AckGpio();
        a.Gpio1 = bs.getMsb(a.Gpio1);
        a.Gpio2 = bs.getMsb(a.Gpio2);
        // Gpio1 forms the high byte and Gpio2 the low byte of the published GPIO value. Example:
        // {1, 0} gives 0x0100 = 256.
        int gpio = (a.Gpio1 << 8) | a.Gpio2;

        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject("GPIO", gpio));
        }
        return a;
    }

    /**
     * Returns the single status byte of a GPIO write.
     */
    private AckByte ack_write_gpio_value(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        a.code = bs.getMsb(a.code);
        return a;
    }

    /**
     * Fields follow in wire order (antenna, tag count, read rate, total), each read through the
     * getMsb overload for that field's type.
     */
    private AckInventory ack_inventory(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckInventory a = new AckInventory();
        a.AntID = bs.getMsb(a.AntID);
        a.TagCount = bs.getMsb(a.TagCount);
        a.ReadRate = bs.getMsb(a.ReadRate);
        a.TotalRead = bs.getMsb(a.TotalRead);
        return a;
    }

    /**
     * Decodes the layout shared by read, lock, kill, buffer and block-write answers: tag count,
     * data length, data, read length, antenna and read count.
     */
    private AckReadWriteLock ack_read_write_lock_kill(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckReadWriteLock a = new AckReadWriteLock();

        a.TagCount = bs.getMsb(a.TagCount);
        a.DataLen = bs.getMsb(a.DataLen);
        a.Data = bs.getMsb(a.Data, a.DataLen);
        a.ReadLen = bs.getMsb(a.ReadLen);
        a.AntID = bs.getMsb(a.AntID);
        a.ReadCount = bs.getMsb(a.ReadCount);
        // Data holds pc + epc + crc + read data
        if (a.DataLen > (a.ReadLen + 4) && a.ReadLen > 0) {
            // The split needs more than ReadLen + 4 bytes and a nonzero ReadLen; otherwise pc,
            // epc, crc and dat stay unset. The EPC is what remains after the 4 bytes of PC and CRC
            // and the ReadLen data bytes. Example: DataLen 20 with ReadLen 4 gives a 12-byte EPC.
            ByteStream b = new ByteStream(a.Data);
            b.reverse();
            a.pc = b.getMsb(a.pc);
            a.epc = b.getMsb(a.epc, a.DataLen - 4 - a.ReadLen);
            a.crc = b.getMsb(a.crc);
            a.dat = b.getMsb(a.dat, a.ReadLen);
        }
        // On 8-channel readers the high bit of ReadCount selects antennas 5 to 8 by adding 4, and
        // ReadCount keeps that bit. Example: AntID 1 with ReadCount 0x81 becomes 5.
        if (reader.getChannels() == 8) {
            if ((a.ReadCount & 0x80) != 0) a.AntID += 4;
        }
        return a;
    }

    /**
     * The filter EPC is EpcLen bytes after the status byte and is published as text under FILTER.
     */
    private AckEpcMatch ack_get_access_epc_match(final byte[] param) {
        ByteStream bs = new ByteStream(param);

        AckEpcMatch a = new AckEpcMatch();
        a.Status = bs.getMsb(a.Status);
        a.EpcLen = bs.getMsb(a.EpcLen);
        a.EPC = bs.getMsb(a.EPC, a.EpcLen);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject("FILTER", SDK.dumpArray(a.EPC)));
        }
        return a;
    }

    /**
     * Decodes one real-time inventory record into a TagItem, or returns null when param has 8
     * bytes or fewer. EXT_DATA_BYTE matches the fixed bytes around the EPC: one FreqAnt byte, two
     * PC bytes and one RSSI byte.
     */
    private TagItem ack_get_real_time_inventory(final byte[] param) {
        final int EXT_DATA_BYTE = 4;
        if (param.length > 8) {
            ByteStream bs = new ByteStream(param);

            byte FreqAnt = 0;
            short PC = 0;
            byte[] EPC = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
            byte RSSI = 0;
            int ANT = 0;
            short Index = 0, Total = 0;

            FreqAnt = bs.getMsb(FreqAnt);
            PC = bs.getMsb(PC);
            // When the low byte of PC is 0xFF, four more bytes are left out of the EPC and remain
            // unread after RSSI. Example: 16 bytes give a 12-byte EPC, and with the 0xFF marker 20
            // bytes also give 12.
            if ((PC & 0xff) == 0xff)
                EPC = bs.getMsb(EPC, param.length - EXT_DATA_BYTE - 4);
            else
                EPC = bs.getMsb(EPC, param.length - EXT_DATA_BYTE);
            RSSI = bs.getMsb(RSSI);

            // On 8-channel readers, the RSSI high bit adds 4 to the antenna in the low 2 bits of
            // FreqAnt, giving antennas 5 to 8. The bit is then cleared so RSSI stays within 0..127.
            if (reader.getChannels() == 8) {
                // Example: FreqAnt 0x01 with RSSI byte 0xC8 gives antenna 1 + 4 = 5, RSSI 0x48 =
                // 72, and a TagItem RSSI of 72 - 128 = -56.
                ANT = (FreqAnt & 3) + (0 != (RSSI & 0x80) ? 4 : 0);
                RSSI &= 0x7f;
            } else
                ANT = FreqAnt & 3;

            // the reported RSSI is offset by 128
            return new TagItem(RSSI - 128, PC, EPC, TagItem.makeCrc(PC, EPC), ANT);
        }
        // A short record yields null, so checkParser fires no tag callback for it.
        return null;
    }

    /**
     * Publishes the buffered tag count as TAG_COUNT.
     */
    private AckWord ack_get_inventory_buffer_tag_count(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckWord a = new AckWord();
        a.code = bs.getMsb(a.code);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject("TAG_COUNT", a.code));
        }
        return a;
    }

    /**
     * Uses the same record layout as real-time inventory, but accepts 8 bytes or more and always
     * takes param.length - 4 bytes as the EPC, with no special case for the PC marker. The antenna
     * is masked to its low 2 bits as it is read. Example: 16 bytes give a 12-byte EPC.
     */
    private TagItem ack_fast_switch_ant_inventory(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckRealTimeInventory a = new AckRealTimeInventory();
        if (param.length >= 8) {
            a.FreqAnt = (byte) (bs.getMsb(a.FreqAnt) & 3);
            a.PC = bs.getMsb(a.PC);
            a.EPC = bs.getMsb(a.EPC, param.length - 4);
            a.RSSI = bs.getMsb(a.RSSI);

            // On 8-channel readers the RSSI high bit moves the antenna to 5..8 and is then
            // cleared, as in the real-time decoder.
            if (reader.getChannels() == 8) {
                if (0 != (a.RSSI & 0x80)) a.FreqAnt += 4;
                a.RSSI &= 0x7f;
            } else
                a.FreqAnt &= 3;
            // the reported RSSI is offset by 128
            return new TagItem(a.RSSI - 128, a.PC, a.EPC, TagItem.makeCrc(a.PC, a.EPC), a.FreqAnt);
        }
        return null;
    }

    /**
     * The first byte is the antenna and all remaining bytes form the UID.
     */
    private AckIso18000_6b_inventory ack_ISO8000_6b_inventory(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIso18000_6b_inventory a = new AckIso18000_6b_inventory();
        a.AntID = bs.getMsb(a.AntID);
        a.UID = bs.getMsb(a.UID, param.length - 1);
        return a;
    }

    /**
     * The first byte is the antenna and all remaining bytes are tag data.
     */
    private AckIso18000_6b_read ack_ISO8000_6b_read_tag(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIso18000_6b_read a = new AckIso18000_6b_read();
        a.AntID = bs.getMsb(a.AntID);
        a.Data = bs.getMsb(a.Data, param.length - 1);
        return a;
    }

    /**
     * Antenna first, then the count of bytes written.
     */
    private AckIso18000_6b_write ack_ISO8000_6b_write_tag(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIso18000_6b_write a = new AckIso18000_6b_write();
        a.AntID = bs.getMsb(a.AntID);
        a.WrittenCount = bs.getMsb(a.WrittenCount);
        return a;
    }

    /**
     * Antenna first, then the lock status byte.
     */
    private AckIso18000_6b_lock ack_ISO8000_6b_lock_tag(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIso18000_6b_lock a = new AckIso18000_6b_lock();
        a.AntID = bs.getMsb(a.AntID);
        a.Status = bs.getMsb(a.Status);
        return a;
    }

    /**
     * Query-lock answers share the layout and the holder type of the lock answer.
     */
    private AckIso18000_6b_lock ack_ISO8000_6b_query_lock_tag(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIso18000_6b_lock a = new AckIso18000_6b_lock();
        a.AntID = bs.getMsb(a.AntID);
        a.Status = bs.getMsb(a.Status);
        return a;
    }

    /**
     * Takes the whole parameter block as the identifier and publishes it as text under IDENTIFY.
     */
    public AckIdentifier ack_get_reader_identifier(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckIdentifier a = new AckIdentifier();
        a.Identifier = bs.getArray(param.length);
        if (reader != null) {
            reader.getSet().PropertyChange(false, new ByteObject("IDENTIFY"
                    , SDK.dumpArray(a.Identifier)));
        }
        return a;
    }

    /**
     * Used by parser for two-byte inventory answers: antenna first, error code second.
     */
    public AckDetectAnt ack_detect_ant(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckDetectAnt a = new AckDetectAnt();
        a.ant = bs.getMsb(a.ant);
        a.error = bs.getMsb(a.error);
        return a;
    }

    /**
     * The first byte is the status code; ack_check_error treats 0x10 as success.
     */
    public AckByte ack_normal(final byte[] param) {
        ByteStream bs = new ByteStream(param);
        AckByte a = new AckByte();
        a.code = bs.getMsb(a.code);
        return a;
    }
}
