/*
 * Builds byte frames for an RFID reader: each cmd_ method packs its arguments into a payload, and
 * make_cmd wraps that payload with a head byte, a length byte, the shared static mAddress, the
 * command code and a checksum. The rfid_ overrides map BaseCmd's generic operations onto these
 * frames, reading settings from reader.set, reader.getChannels and reader.checkAntennas.
 * mInventoryType, set to 2 by the constructor, chooses which frames rfid_inventory and rfid_stop
 * produce. Every method here only returns a frame; none of the shown code sends one or parses a
 * reply.
 */
package com.jalrator.rfidlib.rfid.r2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidR2KCmd extends BaseCmd {
    private static final boolean DEBUG = false;
    private static final String TAG = "RfidR2KCmd";

    /**
     * First byte of every frame make_cmd builds.
     */
    static final int RFID_R2K_CMD_HEAD = 0xA0;
    /**
     * Largest EPC mask, in bytes, that cmd_set_access_epc_match sends; longer masks are cut to
     * this size.
     */
    private static final int RFID_BLOCK_SIZE = 32;
    /**
     * Antenna byte for a fast-switch slot that should not be used: rfid_inventory puts it where
     * checkAntennas fails, and rfid_stop puts it in every slot.
     */
    private static final int RFID_INVALID_ANT = 0X3F;
    /**
     * Command codes placed in the fourth byte of each frame; toText maps most of them to labels.
     */
    static final int CMD_R2K_RESET = 0X70;
    static final int CMD_R2K_SET_UART_BAUDRATE = 0X71;
    static final int CMD_R2K_GET_FIRMWARE_VERSION = 0X72;
    static final int CMD_R2K_SET_READER_ADDRESS = 0X73;
    static final int CMD_R2K_SET_WORK_ANTENNA = 0X74;
    static final int CMD_R2K_GET_WORK_ANTENNA = 0X75;
    static final int CMD_R2K_SET_OUTPUT_POWER = 0X76;
    static final int CMD_R2K_GET_OUTPUT_POWER = 0X77;
    static final int CMD_R2K_SET_FREQUENCY_REGION = 0X78;
    static final int CMD_R2K_GET_FREQUENCY_REGION = 0X79;
    static final int CMD_R2K_SET_BEEPER_MODE = 0X7A;
    static final int CMD_R2K_GET_READER_TEMPERATURE = 0X7B;
    static final int CMD_R2K_READ_GPIO_VALUE = 0X60;
    static final int CMD_R2K_WRITE_GPIO_VALUE = 0X61;
    static final int CMD_R2K_SET_ANT_CONNECTION_DETECTOR = 0X62;
    static final int CMD_R2K_GET_ANT_CONNECTION_DETECTOR = 0X63;
    static final int CMD_R2K_SET_TEMPORARY_OUTPUT_POWER = 0X66;
    static final int CMD_R2K_SET_READER_IDENTIFIER = 0X67;
    static final int CMD_R2K_GET_READER_IDENTIFIER = 0X68;
    static final int CMD_R2K_SET_RF_LINK_PROFILE = 0X69;
    static final int CMD_R2K_GET_RF_LINK_PROFILE = 0X6A;
    static final int CMD_R2K_GET_RF_PORT_RETURN_LOSS = 0X7E;
    static final int CMD_R2K_INVENTORY = 0X80;
    static final int CMD_R2K_READ = 0X81;
    static final int CMD_R2K_WRITE = 0X82;
    static final int CMD_R2K_BLOCK_WRITE = 0X94;
    static final int CMD_R2K_LOCK = 0X83;
    static final int CMD_R2K_KILL = 0X84;
    static final int CMD_R2K_SET_ACCESS_EPC_MATCH = 0X85;
    static final int CMD_R2K_GET_ACCESS_EPC_MATCH = 0X86;
    static final int CMD_R2K_REAL_TIME_INVENTORY = 0X89;
    static final int CMD_R2K_FAST_SWITCH_ANT_INVENTORY = 0X8A;
    static final int CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY = 0X8B;
    static final int CMD_R2K_SET_IMPINJ_FAST_TID = 0X8C;
    static final int CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID = 0X8D;
    static final int CMD_R2K_GET_IMPINJ_FAST_TID = 0X8E;
    static final int CMD_R2K_ISO18000_6B_INVENTORY = 0XB0;
    static final int CMD_R2K_ISO18000_6B_READ_TAG = 0XB1;
    static final int CMD_R2K_ISO18000_6B_WRITE_TAG = 0XB2;
    static final int CMD_R2K_ISO18000_6B_LOCK_TAG = 0XB3;
    static final int CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG = 0XB4;
    static final int CMD_R2K_GET_INVENTORY_BUFFER = 0x90;
    static final int CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER = 0x91;
    static final int CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT = 0x92;
    static final int CMD_R2K_RESET_INVENTORY_BUFFER = 0x93;

    /**
     * Upper output power reported by rfid_get_power_max; rfid_set_tx_power does not check against
     * it.
     */
    public final static int LIMIT_POWER_MAX = 33;

    /**
     * Single static buffer shared by all calls: an EPC longer than RFID_BLOCK_SIZE is copied into
     * it and the frame is built from it, so its contents change with each such call.
     */
    private static byte[] shortBlockEpc = new byte[RFID_BLOCK_SIZE];

    public RfidR2KCmd(BaseReader reader) {
        super(reader);
        // Type 2 makes rfid_inventory and rfid_stop choose a frame from the channel count and
        // session settings.
        mInventoryType = 2;
    }

    @Override
    public int rfid_get_power_max() {
        return LIMIT_POWER_MAX;
    }

    @Override
    public String toText(int btCmd) {
        switch (btCmd) {
            case CMD_R2K_INVENTORY:
                return "盘存标签";
            case CMD_R2K_REAL_TIME_INVENTORY:
                return "实时盘存标签";
            case CMD_R2K_FAST_SWITCH_ANT_INVENTORY:
                return "快速轮询多个天线盘存标签";
            case CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY:
                return "自定义Session和Target盘存";
            case CMD_R2K_READ:
                return "读标签";
            case CMD_R2K_BLOCK_WRITE:
                return "写标签";
            case CMD_R2K_LOCK:
                return "锁定标签";
            case CMD_R2K_KILL:
                return "灭活标签";
            case CMD_R2K_RESET:
                return "复位读写器";
            case CMD_R2K_SET_UART_BAUDRATE:
                return "设置串口通讯波特率";
            case CMD_R2K_SET_WORK_ANTENNA:
                return "设置读写器工作天线";
            case CMD_R2K_GET_WORK_ANTENNA:
                return "查询当前天线工作天线";
            case CMD_R2K_SET_OUTPUT_POWER:
                return "设置读写器射频输出功率";
            case CMD_R2K_GET_OUTPUT_POWER:
                return "查询读写器当前输出功率";
            case CMD_R2K_SET_FREQUENCY_REGION:
                return "设置读写器工作频率范围";
            case CMD_R2K_SET_BEEPER_MODE:
                return "设置蜂鸣器状态";
            case CMD_R2K_GET_READER_TEMPERATURE:
                return "查询当前设备的工作温度";
            case CMD_R2K_SET_ANT_CONNECTION_DETECTOR:
                return "设置天线连接检测器状态";
            case CMD_R2K_GET_ANT_CONNECTION_DETECTOR:
                return "读取天线连接检测器状态";
            case CMD_R2K_SET_ACCESS_EPC_MATCH:
                return "匹配ACCESS操作的EPC号";
            case CMD_R2K_GET_ACCESS_EPC_MATCH:
                return "查询匹配的EPC状态";
            case CMD_R2K_WRITE_GPIO_VALUE:
                return "设置GPIO电平";
            case CMD_R2K_READ_GPIO_VALUE:
                return "读取GPIO电平";
            case CMD_R2K_GET_RF_PORT_RETURN_LOSS:
                return "测量天线端口的回波损耗";
            case CMD_R2K_GET_FIRMWARE_VERSION:
                return "读取读写器固件版本";
            case CMD_R2K_SET_READER_ADDRESS:
                return "设置读写器地址";
            case CMD_R2K_GET_FREQUENCY_REGION:
                return "查询读写器工作频率范围";
            case CMD_R2K_SET_TEMPORARY_OUTPUT_POWER:
                return "设置读写器临时射频输出功率";
            case CMD_R2K_SET_READER_IDENTIFIER:
                return "设置读写器识别码";
            case CMD_R2K_GET_READER_IDENTIFIER:
                return "读取读写器识别码";
            case CMD_R2K_SET_RF_LINK_PROFILE:
                return "设置射频链路的通讯速率";
            case CMD_R2K_GET_RF_LINK_PROFILE:
                return "读取射频链路的通讯速率";
            case CMD_R2K_SET_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID(不保存)";
            case CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID:
                return "设置Monza标签快速读TID";
            case CMD_R2K_GET_IMPINJ_FAST_TID:
                return "查询当前的快速TID设置";
            case CMD_R2K_GET_INVENTORY_BUFFER:
                return "提取标签数据保留缓存备份";
            case CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER:
                return "提取标签数据并删除缓存";
            case CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT:
                return "查询缓存中已读标签个数";
            case CMD_R2K_RESET_INVENTORY_BUFFER:
                return "清空标签数据缓存";
            case CMD_R2K_ISO18000_6B_INVENTORY:
                return "盘存18000-6B标签";
            case CMD_R2K_ISO18000_6B_READ_TAG:
                return "读18000-6B标签";
            case CMD_R2K_ISO18000_6B_WRITE_TAG:
                return "写18000-6B标签";
            case CMD_R2K_ISO18000_6B_LOCK_TAG:
                return "锁定18000-6B标签";
            case CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG:
                return "查询18000-6B标签";
            default:
                return "未知操作";
        }
    }

    /**
     * Sums the bytes as unsigned values, negates the sum and keeps the low 8 bits, so frame bytes
     * plus checksum add to 0 mod 256. Example: A0 03 01 70 sums to 0x114, and the result is 0xEC
     * since 0x14 + 0xEC = 0x100. The loop stops at the array end if size runs past it.
     */
    static byte checksum(byte[] array, int offset, int size) {
        int i;
        int d = 0;
        for (i = 0; i < size && offset + i < array.length; i += 1) {
            d += (array[offset + i] & 0xff);
        }
        d = ((~d) + 1) & 0xff;
        return (byte) d;
    }

    /**
     * Same sum-and-negate checksum as checksum, but read from a DataPipe through getAt and bounded
     * by pipe.size().
     */
    static byte pipe_checksum(DataPipe pipe, int offset, int size) {
        int i;
        int d = 0;
        for (i = 0; i < size && offset + i < pipe.size(); i += 1) {
            d += (pipe.getAt(offset + i) & 0xff);
        }
        d = ((~d) + 1) & 0xff;
        return (byte) d;
    }

    /**
     * Frame layout is head, length, address, command, payload, checksum, so the buffer is size + 5
     * bytes. The length byte is size + 3 because it counts address, command, payload and checksum
     * but not head or itself.
     */
    private static byte[] make_cmd(byte address, byte cmd, byte[] array, int offset, int size) {
        int pos = 0;
        byte[] buffer = new byte[size + 3 + 2];
        buffer[pos++] = (byte) RFID_R2K_CMD_HEAD;
        buffer[pos++] = (byte) (size + 3);
        buffer[pos++] = address;
        buffer[pos++] = cmd;
        // A null array sends no payload bytes; copying also stops at the end of array if offset +
        // size runs past it.
        if (array != null) {
            for (int i = 0; i < size && offset + i < array.length; i++) {
                buffer[pos++] = array[offset + i];
            }
        }
        // Checksum covers the head through the last payload byte, the first size + 4 bytes, and is
        // written right after the copied payload.
        buffer[pos] = checksum(buffer, 0, size + 4);
        return buffer;
    }

    /**
     * A null param gives a frame with an empty payload, e.g. five bytes for cmd_reset.
     */
    private static byte[] make_cmd(int cmd, byte[] param) {
        if (param != null) {
            return make_cmd(mAddress, (byte) (cmd & 0xff), param, 0, param.length);
        } else {
            return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
        }
    }

    private static byte[] make_cmd(int cmd) {
        return make_cmd(mAddress, (byte) (cmd & 0xff), null, 0, 0);
    }

    public static byte[] cmd_reset() {
        return make_cmd(RfidR2KCmd.CMD_R2K_RESET, null);
    }

    public static byte[] cmd_set_uart_baudrate(int baud) {
        byte[] array = new byte[1];
        array[0] = (byte) baud;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_UART_BAUDRATE, array);
    }

    public static byte[] cmd_get_firmware_version() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_FIRMWARE_VERSION, null);
    }

    public static byte[] cmd_set_reader_address(int address) {
        byte[] array = new byte[1];
        array[0] = (byte) address;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_READER_ADDRESS, array);
    }

    public static byte[] cmd_set_work_antenna(int antenna) {
        byte[] array = new byte[1];
        array[0] = (byte) antenna;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_WORK_ANTENNA, array);
    }

    public static byte[] cmd_get_work_antenna() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_WORK_ANTENNA);
    }

    /**
     * One payload byte per array entry, each masked to its low 8 bits; e.g. powers {30, 30} give
     * payload 1E 1E.
     */
    public static byte[] cmd_set_output_power(int[] powers) {
        byte[] array = new byte[powers.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = (byte) (powers[i] & 0xff);
        }
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_OUTPUT_POWER, array);
    }

    public static byte[] cmd_get_output_power() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_OUTPUT_POWER, null);
    }

    /**
     * Payload is three single bytes in the order region, start, end; each int is cut to its low
     * byte.
     */
    public static byte[] cmd_set_frequency_region(int region, int start_freq, int end_freq) {
        byte[] array = new byte[3];
        array[0] = (byte) region;
        array[1] = (byte) start_freq;
        array[2] = (byte) end_freq;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_FREQUENCY_REGION, array);
    }

    public static byte[] cmd_set_beeper_mode(int mode) {
        byte[] array = new byte[1];
        array[0] = (byte) mode;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_BEEPER_MODE, array);
    }

    public static byte[] cmd_get_reader_temperature() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_READER_TEMPERATURE, null);
    }

    public static byte[] cmd_read_gpio_value() {
        return make_cmd(RfidR2KCmd.CMD_R2K_READ_GPIO_VALUE, null);
    }

    public static byte[] cmd_write_gpio_value(int Gpio, int Value) {
        byte[] array = new byte[2];
        array[0] = (byte) Gpio;
        array[1] = (byte) Value;
        return make_cmd(RfidR2KCmd.CMD_R2K_WRITE_GPIO_VALUE, array);
    }

    public static byte[] cmd_set_ant_connection_detector(int DetectorSensitivity) {
        byte[] array = new byte[1];
        array[0] = (byte) DetectorSensitivity;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_ANT_CONNECTION_DETECTOR, array);
    }

    public static byte[] cmd_set_temporary_output_power(int power) {
        byte[] array = new byte[1];
        array[0] = (byte) power;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_TEMPORARY_OUTPUT_POWER, array);
    }

    public static byte[] cmd_set_reader_identifier(byte[] array) {
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_READER_IDENTIFIER, array);
    }

    public static byte[] cmd_get_reader_identifier() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_READER_IDENTIFIER, null);
    }

    public static byte[] cmd_set_rf_link_profile(int ProfileID) {
        byte[] array = new byte[1];
        array[0] = (byte) ProfileID;
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_RF_LINK_PROFILE, array);
    }

    public static byte[] cmd_get_rf_link_profile() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_RF_LINK_PROFILE, null);
    }

    public static byte[] cmd_get_rf_port_return_loss() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_RF_PORT_RETURN_LOSS, null);
    }

    /**
     * This overload sends one repeat byte; the no-argument cmd_get_inventory_buffer below sends an
     * empty payload under the same code.
     */
    public static byte[] cmd_get_inventory_buffer(int repeat) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) repeat);
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER, bs.getData());
    }

    /**
     * Payload order here is bank, word offset, word count, then password, while cmd_write puts the
     * password first.
     */
    public static byte[] cmd_read(int Password, byte Bank, byte Offset, byte Lenght) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Lenght);
        bs.putMsb(Password);
        return make_cmd(RfidR2KCmd.CMD_R2K_READ, bs.getData());
    }

    /**
     * Lenght is the word count passed by rfid_write; Data is appended as given after the four
     * header fields.
     */
    public static byte[] cmd_write(int Password, byte Bank, byte Offset, byte Lenght, byte[] Data) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(Password);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Lenght);
        bs.putMsb(Data);
        return make_cmd(RfidR2KCmd.CMD_R2K_WRITE, bs.getData());
    }

    public static byte[] cmd_lock(int PassWord, byte Bank, byte LockType) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(PassWord);
        bs.putMsb(Bank);
        bs.putMsb(LockType);
        return make_cmd(RfidR2KCmd.CMD_R2K_LOCK, bs.getData());
    }

    public static byte[] cmd_kill(int KillPassword) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(KillPassword);
        return make_cmd(RfidR2KCmd.CMD_R2K_KILL, bs.getData());
    }

    /**
     * A null epc sends mode plus a zero length byte; otherwise mode, the EPC length (at most 32
     * after truncation) and the EPC bytes.
     */
    public static byte[] cmd_set_access_epc_match(byte mode, byte[] epc) {
        ByteStream bs = new ByteStream(0);
        if (epc != null) {
            if (epc.length > shortBlockEpc.length) {
                System.arraycopy(epc, 0, shortBlockEpc, 0, shortBlockEpc.length);
                epc = shortBlockEpc;
            }
            bs.putMsb(mode);
            bs.putMsb((byte) (epc.length & 0xff));
            bs.putMsb(epc);
        } else {
            bs.putMsb(mode);
            bs.putMsb((byte) 0);
        }
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_ACCESS_EPC_MATCH, bs.getData());
    }

    public static byte[] cmd_get_access_epc_match() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_ACCESS_EPC_MATCH, null);
    }


    public static byte[] cmd_real_time_inventory(int repeat) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) repeat);
        return make_cmd(RfidR2KCmd.CMD_R2K_REAL_TIME_INVENTORY, bs.getData());
    }

    /**
     * Sends one antenna and dwell byte pair per slot, up to the shorter of Ants and Stays, then
     * interval and repeat. Example: four channels give 8 pair bytes plus 2, a 10-byte payload and
     * a 15-byte frame.
     */
    private static byte[] cmd_fast_switch_ant_inventory(int[] Ants, int[] Stays, int Interval, int Repeat) {
        int i;
        ByteStream bs = new ByteStream(0);
        for (i = 0; i < Ants.length && i < Stays.length; i += 1) {
            bs.putMsb((byte) Ants[i]);
            bs.putMsb((byte) Stays[i]);
        }
        bs.putMsb((byte) Interval);
        bs.putMsb((byte) Repeat);
        return make_cmd(RfidR2KCmd.CMD_R2K_FAST_SWITCH_ANT_INVENTORY, bs.getData());
    }

    /**
     * Payload is three bytes: session, target and repeat count, each cut to its low byte.
     */
    private static byte[] cmd_customized_session_target_inventory(int session, int target, int repeat) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) session);
        bs.putMsb((byte) target);
        bs.putMsb((byte) repeat);
        return make_cmd(RfidR2KCmd.CMD_R2K_CUSTOMIZED_SESSION_TARGET_INVENTORY, bs.getData());
    }

    public static byte[] cmd_set_impinj_fast_tid(int fastTID) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) fastTID);
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_IMPINJ_FAST_TID, bs.getData());
    }

    public static byte[] cmd_set_and_save_impinj_fast_tid(int fastTID) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb((byte) fastTID);
        return make_cmd(RfidR2KCmd.CMD_R2K_SET_AND_SAVE_IMPINJ_FAST_TID, bs.getData());
    }

    public static byte[] cmd_get_impinj_fast_tid() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_IMPINJ_FAST_TID, null);
    }

    // ISO18000-6B inventory
    public static byte[] cmd_iso18000_6b_inventory() {
        return make_cmd(RfidR2KCmd.CMD_R2K_ISO18000_6B_INVENTORY, null);
    }

    /**
     * UID bytes go first, then StartAddress and Length each written as a short through putMsb.
     */
    public static byte[] cmd_iso18000_6b_read(byte[] UID, int StartAddress, int Length) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        return make_cmd(RfidR2KCmd.CMD_R2K_ISO18000_6B_READ_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_write(byte[] UID, int StartAddress, int Length, byte[] Data) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(UID);
        bs.putMsb((short) StartAddress);
        bs.putMsb((short) Length);
        bs.putMsb(Data);
        return make_cmd(RfidR2KCmd.CMD_R2K_ISO18000_6B_WRITE_TAG, bs.getData());
    }

    /**
     * Lock and query-lock share the same payload shape, UID then the address as a short; only the
     * command code differs.
     */
    public static byte[] cmd_iso18000_6b_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(RfidR2KCmd.CMD_R2K_ISO18000_6B_LOCK_TAG, bs.getData());
    }

    public static byte[] cmd_iso18000_6b_query_lock(byte[] UID, int LockAddress) {
        ByteStream bs = new ByteStream(0);
        bs.putMsb(UID);
        bs.putMsb((short) LockAddress);
        return make_cmd(RfidR2KCmd.CMD_R2K_ISO18000_6B_QUERY_LOCK_TAG, bs.getData());
    }


    public static byte[] cmd_get_inventory_buffer() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_and_reset_inventory_buffer() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_AND_RESET_INVENTORY_BUFFER, null);
    }

    public static byte[] cmd_get_inventory_buffer_tag_count() {
        return make_cmd(RfidR2KCmd.CMD_R2K_GET_INVENTORY_BUFFER_TAG_COUNT, null);
    }

    public static byte[] cmd_reset_inventory_buffer() {
        return make_cmd(RfidR2KCmd.CMD_R2K_RESET_INVENTORY_BUFFER, null);
    }

    @Override
    public byte[] rfid_init() {
        // baud rate code 4
        return cmd_set_uart_baudrate(4);
    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    /**
     * n becomes the repeat byte of the inventory frame; type 3 ignores n and fetches and clears
     * the reader's buffer.
     */
    @Override
    public byte[] rfid_inventory(int n) {
        switch (mInventoryType) {
            case 0: // real-time inventory
                return cmd_real_time_inventory(n);
            case 1: // session/target inventory
                return cmd_customized_session_target_inventory(
                        reader.set.session_mode, reader.set.session_target, n);
            case 2: {
                int i, tm, ch;
                tm = reader.set.inventory_times;
                ch = reader.getChannels();
                int[] ants;
                int[] stays;
                // With several channels, every channel index gets a slot, each with
                // inventory_times as its dwell byte and sw_interval between switches. A channel
                // that fails checkAntennas is sent as RFID_INVALID_ANT. With a single channel,
                // session_onoff decides between the session/target frame and the real-time frame.
                if (reader.getChannels() > 1) {
                    ants = new int[ch];
                    stays = new int[ch];
                    for (i = 0; i < ch; i++) {
                        ants[i] = reader.checkAntennas(i) ? i : RFID_INVALID_ANT;
                        stays[i] = tm;
                    }
                    return cmd_fast_switch_ant_inventory(ants, stays,
                            reader.set.sw_interval, n);
                } else {
                    if (reader.set.session_onoff) {
                        return cmd_customized_session_target_inventory(
                                reader.set.session_mode, reader.set.session_target, n);
                    } else {
                        return cmd_real_time_inventory(n);
                    }
                }

            }
            case 3: // buffered inventory
                return cmd_get_and_reset_inventory_buffer();
            default:
                return cmd_real_time_inventory(n);
        }
    }

    /**
     * Same frame as rfid_inventory; this class makes no distinction for the n-variant.
     */
    @Override
    public byte[] rfid_ninventory(int n) {
        return rfid_inventory(n);
    }

    /**
     * Types 0, 1 and 3 stop with a reset frame; type 2 sends an inventory frame that selects
     * nothing.
     */
    @Override
    public byte[] rfid_stop() {
        switch (mInventoryType) {
            case 0:
            case 1:
            case 3:
                return cmd_reset();
            case 2: {
                int i, invTime, ch;
                invTime = reader.set.inventory_times;
                ch = reader.getChannels();
                int[] ants;
                int[] stays;
                // Multi-channel stop is a fast-switch frame with every slot disabled, dwell 1,
                // repeat 1 and inventory_times in the interval byte; single channel sends a
                // real-time inventory with repeat byte 0xFF.
                if (reader.getChannels() > 1) {
                    ants = new int[ch];
                    stays = new int[ch];
                    for (i = 0; i < ch; i++) {
                        ants[i] = RFID_INVALID_ANT; // Disable for Stop
                        stays[i] = 1;
                    }
                    return cmd_fast_switch_ant_inventory(ants, stays,
                            invTime, 1);
                } else {
                    return cmd_real_time_inventory(0Xff);
                }
            }
            default:
                return cmd_reset();
        }
    }

    /**
     * Only bank 1 with a non-null mask sets an EPC match with mode 0; any other bank or a null
     * mask sends mode 1 with no EPC. Pos is not used.
     */
    @Override
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
        if (Bank == 1 && Mask != null) {
            return cmd_set_access_epc_match((byte) 0, Mask);
        } else {
            return cmd_set_access_epc_match((byte) 1, null);
        }
    }

    @Override
    public byte[] rfid_get_select() {
        return cmd_get_access_epc_match();
    }

    /**
     * Pos and Len are byte counts halved to 16-bit words, odd values rounding down; e.g. Pos 4,
     * Len 12 becomes word offset 2 and 6 words. mMemBank keeps the bank for the BaseCmd side.
     */
    @Override
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
        mMemBank = Bank;
        return cmd_read(Password, (byte) Bank, (byte) (Pos / 2), (byte) (Len / 2));
    }

    @Override
    public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data) {
        byte[] pdata = data;
        // EPC bank with Pos == -1: write the EPC together with a matching PC word
        if (Bank == 1 && Pos == -1) {
            // Rounds the EPC length up to whole words: 12 bytes stay 12, 5 bytes become 6, the
            // sixth left zero.
            int len = ((data.length + 1) / 2) * 2;
            // Byte position 2 becomes word offset 1 after the halving below.
            Pos = 2;
            pdata = new byte[len + 2]; // extra word for the PC
            System.arraycopy(data, 0, pdata, 0, data.length);
            // The word count goes into bits 3 and up, with 0x04 also set. Example: 12 data bytes
            // give (6 << 3) | 0x04 = 0x34, in the last byte of the 14-byte buffer; 5 bytes give
            // 0x1C in the last of 8.
            pdata[len + 1] = (byte) (((data.length + 1) / 2) << 3 | 0x04);
            pdata[len] = 0;
        }
        // Word count comes from the buffer length, so the whole padded buffer is sent; e.g. 14
        // bytes are sent as 7 words at word offset 1.
        return cmd_write(Password, (byte) Bank, (byte) (Pos / 2), (byte) (pdata.length / 2), pdata);
    }

    @Override
    public byte[] rfid_lock(int Password, int Bank, int lockType) {
        return cmd_lock(Password, (byte) Bank, (byte) lockType);
    }

    @Override
    public byte[] rfid_kill(int Password) {
        return cmd_kill(Password);
    }

    /**
     * Builds one power byte per reader channel, all set to the same value; e.g. power 30 with 4
     * channels gives payload 1E 1E 1E 1E.
     */
    @Override
    public byte[] rfid_set_tx_power(int power) {
        int i;
        int ch = reader.getChannels();
        int[] powers = new int[ch];
        for (i = 0; i < ch; i++) {
            powers[i] = power;
        }
        return cmd_set_output_power(powers);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_output_power();
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo) {
        return cmd_write_gpio_value(gpio, hilo);
    }

    /**
     * Sends only the region; the start and end frequency bytes are always zero here.
     */
    @Override
    public byte[] rfid_set_region(int region) {
        return cmd_set_frequency_region(region, 0, 0);
    }

    @Override
    public byte[] rfid_set_antenna(int ant) {
        return cmd_set_work_antenna(ant);
    }
}
