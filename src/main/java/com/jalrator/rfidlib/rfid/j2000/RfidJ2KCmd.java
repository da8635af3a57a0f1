/*
 * Builds the binary command frames for an RFID reader module and implements the BaseCmd hooks on
 * top of them. Each cmd_* method packs its arguments MSB-first into a ByteStream sized in advance.
 * It then hands that payload to make_cmd, which adds a length byte, the shared mAddress, the
 * command code and a CRC-16 sent low byte first. Tag-access frames (read, write, lock, kill,
 * erase, custom write) wrap their payload in a select prefix and an optional mask suffix, read
 * from static state that rfid_set_select fills. The only per-instance state is the antenna chosen
 * through rfid_set_antenna, which rfid_inventory reuses on multi-channel readers; the methods
 * return frames and never send them.
 */
package com.jalrator.rfidlib.rfid.j2000;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidJ2KCmd extends BaseCmd {

    private final static boolean DEBUG = false;
    private final static String TAG = "RfidJ2KCmd";

    /**
     * Command codes. make_cmd keeps only their low 8 bits and places them third in every frame,
     * and toText maps them to display labels.
     */
    public final static int CMD_J2K_INVENTORY = 1;
    public final static int CMD_J2K_READ = 2;
    public final static int CMD_J2K_WRITE = 3;
    public final static int CMD_J2K_WRITE_EPC = 4;
    public final static int CMD_J2K_KILL = 5;
    public final static int CMD_J2K_LOCK = 6;
    public final static int CMD_J2K_BLOCK_ERAZE = 7;
    public final static int CMD_J2K_LOCK_BY_EPC = 8;
    public final static int CMD_J2K_LOCK_BY_NULL = 9;
    public final static int CMD_J2K_UNLOCK = 10;
    public final static int CMD_J2K_IS_LOCKED = 11;
    public final static int CMD_J2K_EAS_WARNING = 12;
    public final static int CMD_J2K_EAS_TESTING = 13;

    public final static int CMD_J2K_INVENTORY_1 = 15;
    public final static int CMD_J2K_BLOCK_WRITE = 16;

    public final static int CMD_J2K_GET_M4QT_PARAM = 17;
    public final static int CMD_J2K_SET_M4QT_PARAM = 18;

    public final static int CMD_J2K_SET_MASK_WRITE = 21;
    public final static int CMD_J2K_SET_MASK_READ = 22;
    public final static int CMD_J2K_INVENTORY_BUFFER = 24;
    public final static int CMD_J2K_INVENTORY_MIX = 25;
    public final static int CMD_J2K_INVENTORY_EPC = 26;
    public final static int CMD_J2K_INVENTORY_QT = 27;
    public final static int CMD_J2K_SET_TAG_STATE = 31;
    public final static int CMD_J2K_INVENTORY_NXP_FAST_BID = 0x96;       // 150
    public final static int CMD_J2K_INVENTORY_NXP_FAST_TID = 0x97;       // 151
    public final static int CMD_J2K_SELECT_1_ANTANA = 0x98;              // 152
    public final static int CMD_J2K_SELECT_N_ATANNA = 0x9A;              // 154
    public final static int CMD_J2K_INVENTORY_ANT_EPC = 0x9B;            // 155

    public final static int CMD_J2K_6B_INVENTORY = 80;
    public final static int CMD_J2K_6B_nINVENTORY = 81;
    public final static int CMD_J2K_6B_READ = 82;
    public final static int CMD_J2K_6B_WRITE = 83;
    public final static int CMD_J2K_6B_CHECK_LOCK = 84;
    public final static int CMD_J2K_6B_LOCK = 85;

    public final static int CMD_J2K_GET_INFOMATION = 33;
    public final static int CMD_J2K_SET_FREQ = 34;
    public final static int CMD_J2K_SET_ADDRESS = 36;
    public final static int CMD_J2K_SET_INVENTORY_TIME = 37;
    public final static int CMD_J2K_SET_UART_BAUDRATE = 40;
    public final static int CMD_J2K_SET_POWER = 47;
    public final static int CMD_J2K_SET_SOUND_LIGHT_TAG = 51;
    public final static int CMD_J2K_SET_CONFIG_ANTANA = 63;
    public final static int CMD_J2K_SET_BEEPER = 64;
    public final static int CMD_J2K_SET_GPIO = 70;
    public final static int CMD_J2K_GET_GPIO = 71;
    public final static int CMD_J2K_GET_SN = 76;
    public final static int CMD_J2K_SET_CUSTOMER_TAG = 58;
    public final static int CMD_J2K_SET_ANTANA_DETECT = 0x66;

    public final static int CMD_J2K_SET_EPC_TID_LEN = 0x70;
    public final static int CMD_J2K_GET_EPC_TID_LEN = 0x71;
    public final static int CMD_J2K_BUFFER_READ = 0x72;
    public final static int CMD_J2K_BUFFER_CLEAN = 0x73;
    public final static int CMD_J2K_BUFFER_GET_COUNT = 0x74;
    public final static int CMD_J2K_SET_REAL_INVENTRY = 0x75;    // 设置实时询查参数
    public final static int CMD_J2K_SET_WORK_MODE = 0x76;           // 设置工作模式
    public final static int CMD_J2K_GET_WORK_MODE = 0x77;           // 读取工作模式参数
    public final static int CMD_J2K_RW_INVENTORY_TIME = 120;
    public final static int CMD_J2K_SET_WRITE_POWER = 121;  // 设置写功率
    public final static int CMD_J2K_GET_WRITE_POWER = 122;  // 读取写功率
    public final static int CMD_J2K_RW_WRITE_RETRY_TM = 123;  // 读取/设置写重试次数
    public final static int CMD_J2K_SET_CUST_USER_PASSWORD = 125;  // 标签自定义功能用户密码设置
    public final static int CMD_J2K_GET_CUST_USER_PASSWORD = 126;  // 标签自定义功能用户密码读取
    public final static int CMD_J2K_RW_PROFILE_CMD = 0x7F; // 读写器profile设置/读取命令

    public final static int CMD_J2K_SYNC_EM4325 = 133;   // 同步EM4325时间戳
    public final static int CMD_J2K_GET_EM4325_TEMP = 134;  // 获取EM4325温度数据
    public final static int CMD_J2K_GET_EM4325_SPI_DATA = 135;    // 获取EM4325的SPI外部数据
    public final static int CMD_J2K_RESET_EM4325_ALARM = 136;      // 复位EM4325告警
    public final static int CMD_J2K_RW_DRM = 0x90;							  // DRM设置读取
    public final static int CMD_J2K_GET_ANTANA_LOSS = 0x91; // 测量天线回波损耗
    public final static int CMD_J2K_GET_READER_TEMP = 0x92; // 读取读写器当前工作温度
    public final static int CMD_J2K_GET_READER_POWER = 0x94; // 读取功率

    public final static int CMD_J2K_RESET = 0x99;        // 读写器复位

    /**
     * Only reported through rfid_get_power_max; cmd_set_output_power sends the low byte of its
     * argument as given.
     */
    private final static int LIMIT_POWER_MAX = 33;

    /**
     * Codes passed to cmd_set_uart_baudrate as its single payload byte, e.g. BAUDRATE_57600 is
     * sent as 0x05.
     */
    public final static int BAUDRATE_115200 = 0x06;
    public final static int BAUDRATE_57600 = 0x05;
    public final static int BAUDRATE_38400 = 0x02;
    public final static int BAUDRATE_19200 = 0x01;
    public final static int BAUDRATE_9600 = 0x00;

    private final static byte[] AntanaArray = {(byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83,
            (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87,
            (byte) 0x88, (byte) 0x89, (byte) 0x8A, (byte) 0x8B,
            (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F};


    static class J2KTarget {
        byte Target;
        byte Antana;
        byte ScanTime;
    }

    /**
     * Select mask appended by SelectEndfix: one Bank byte, a 2-byte Addr, a bit length and the
     * Data bytes; a null Data means no mask is sent.
     */
    static class J2KMask {
        byte Bank;
        short Addr;
        byte Data[];
    }

    /**
     * Static, so one mask is shared by every instance; a mask set through any reader object shows
     * up in frames built for all of them.
     */
    static J2KMask selectMask = new J2KMask();
    /**
     * When null, SelectPrefix writes the single marker byte 0xff instead of a word count and EPC
     * bytes; it is assigned only by cmd_set_select.
     */
    private static byte[] selectEPC;

    public final static int INVENTORY_NORMAL = 0;
    public final static int INVENTORY_EPC = 1;
    public final static int INVENTORY_MIX = 2;
    public final static int INVENTORY_FAST_TID = 3;

    private int mInventoryMode = 0;

    public RfidJ2KCmd(BaseReader reader) {
        super(reader);

    }

    /**
     * Returns a fixed Chinese label for a known command code; any code without a case, such as 14
     * or 0x95, falls through to the unknown-operation label.
     */
    @Override
    public String toText(int cmd) {
        switch (cmd) {
            case CMD_J2K_INVENTORY:
                return "查询标签";
            case CMD_J2K_READ:
                return "读数据";
            case CMD_J2K_WRITE:
                return "写数据";
            case CMD_J2K_WRITE_EPC:
                return "写EPC号";
            case CMD_J2K_KILL:
                return "销毁标签";
            case CMD_J2K_LOCK:
                return "设定存储区读写保护状态";
            case CMD_J2K_BLOCK_ERAZE:
                return "块擦除";
            case CMD_J2K_LOCK_BY_EPC:
                return "根据EPC号设定读保护设置";
            case CMD_J2K_LOCK_BY_NULL:
                return "不需要EPC号读保护设定";
            case CMD_J2K_UNLOCK:
                return "解锁读保护";
            case CMD_J2K_IS_LOCKED:
                return "测试标签是否被设置读保护";
            case CMD_J2K_EAS_WARNING:
                return "EAS报警设置";
            case CMD_J2K_EAS_TESTING:
                return "EAS报警探测";
            case CMD_J2K_INVENTORY_1:
                return "询查单标签";
            case CMD_J2K_BLOCK_WRITE:
                return "块写";
            case CMD_J2K_GET_M4QT_PARAM:
                return "读取Monza4QT工作参数";
            case CMD_J2K_SET_M4QT_PARAM:
                return "设置Monza4QT工作参数";
            case CMD_J2K_SET_MASK_WRITE:
                return "指定掩码扩展读数据";
            case CMD_J2K_SET_MASK_READ:
                return "指定掩码扩展写数据";
            case CMD_J2K_INVENTORY_BUFFER:
                return "带缓存询查";
            case CMD_J2K_INVENTORY_MIX:
                return "混合询查";
            case CMD_J2K_INVENTORY_EPC:
                return "指定EPC号询查";
            case CMD_J2K_INVENTORY_QT:
                return "QT询查";
            case CMD_J2K_SET_TAG_STATE:
                return "设置标签追踪状态";
            case CMD_J2K_GET_INFOMATION:
                return "读取读写器信息";
            case CMD_J2K_SET_FREQ:
                return "设置读写器工作频率";
            case CMD_J2K_SET_ADDRESS:
                return "设置读写模块地址";
            case CMD_J2K_SET_INVENTORY_TIME:
                return "设置读写模块询查时间";
            case CMD_J2K_SET_UART_BAUDRATE:
                return "设置串口波特率";
            case CMD_J2K_SET_POWER:
                return "调整功率";
            case CMD_J2K_SET_SOUND_LIGHT_TAG:
                return "声光控制命令";
            case CMD_J2K_SET_CUSTOMER_TAG:
                return "标签自定义功能设置";
            case CMD_J2K_SET_CONFIG_ANTANA:
                return "配置天线";
            case CMD_J2K_SET_BEEPER:
                return "蜂鸣器设置";
            case CMD_J2K_SET_GPIO:
                return "GPIO控制命令";
            case CMD_J2K_GET_GPIO:
                return "读取GPIO状态";
            case CMD_J2K_GET_SN:
                return "读写器唯一序列号获取";

            case CMD_J2K_6B_INVENTORY:
                return "询查命令(单张)";
            case CMD_J2K_6B_nINVENTORY:
                return "条件询查命令(多张)";
            case CMD_J2K_6B_READ:
                return "读数据命令";
            case CMD_J2K_6B_WRITE:
                return "写数据命令";
            case CMD_J2K_6B_CHECK_LOCK:
                return "检测锁定命令";
            case CMD_J2K_6B_LOCK:
                return "锁定命令";

            case CMD_J2K_SET_ANTANA_DETECT:
                return "设置天线检测";

            case CMD_J2K_SET_EPC_TID_LEN:
                return "设置缓存的EPC/TID长度";
            case CMD_J2K_GET_EPC_TID_LEN:
                return "获取缓存的EPC/TID长度";
            case CMD_J2K_BUFFER_READ:
                return "缓存数据获取";
            case CMD_J2K_BUFFER_CLEAN:
                return "清缓存";
            case CMD_J2K_BUFFER_GET_COUNT:
                return "查询缓存区标签数量";
            case CMD_J2K_SET_REAL_INVENTRY:
                return "设置实时询查参数";
            case CMD_J2K_SET_WORK_MODE:
                return "设置工作模式";
            case CMD_J2K_GET_WORK_MODE:
                return "读取工作模式参数";
            case CMD_J2K_RW_INVENTORY_TIME:
                return "读取/设置实时询查心跳包时间";
            case CMD_J2K_SET_WRITE_POWER:
                return "设置写功率";
            case CMD_J2K_GET_WRITE_POWER:
                return "读取写功率";
            case CMD_J2K_RW_WRITE_RETRY_TM:
                return "读取/设置写重试次数";
            case CMD_J2K_SET_CUST_USER_PASSWORD:
                return "标签自定义功能用户密码设置";
            case CMD_J2K_GET_CUST_USER_PASSWORD:
                return "标签自定义功能用户密码读取";
            case CMD_J2K_RW_PROFILE_CMD:
                return "读写器profile设置/读取命令";
            case CMD_J2K_SYNC_EM4325:
                return "同步EM4325时间戳";
            case CMD_J2K_GET_EM4325_TEMP:
                return "获取EM4325温度数据";
            case CMD_J2K_GET_EM4325_SPI_DATA:
                return "获取EM4325的SPI外部数据";
            case CMD_J2K_RESET_EM4325_ALARM:
                return "复位EM4325警报";
            case CMD_J2K_RW_DRM:
                return "DRM设置/读取命令";
            case CMD_J2K_GET_ANTANA_LOSS:
                return "测量天线口的回波损耗";
            case CMD_J2K_GET_READER_TEMP:
                return "测量读写器当前工作温度";
            case CMD_J2K_GET_READER_POWER:
                return "读取功率";

            case CMD_J2K_INVENTORY_NXP_FAST_BID:
                return "NXP Fast BID询查";
            case CMD_J2K_INVENTORY_NXP_FAST_TID:
                return "NXP Fast TID询查";
            case CMD_J2K_SELECT_1_ANTANA:
                return "单天线发送选择命令";
            case CMD_J2K_SELECT_N_ATANNA:
                return "多天线发送选择命令";

            case CMD_J2K_INVENTORY_ANT_EPC:
                return "指定EPC号特殊询查";

            case CMD_J2K_RESET:
                return "读写器复位";

        }
        return "未知操作";
    }


    /**
     * CRC-16 over len bytes starting at offset: preset 0xffff, each byte XORed into the low 8
     * bits, then eight right shifts, with the reflected polynomial 0x8408 XORed in whenever the
     * bit shifted out was 1, and no final inversion.
     */
    static short make_crc(byte[] array, int offset, int len) {
        int PRESET_VALUE = 0xffff;
        int POLYNOMIAL = 0x8408;
        int d = PRESET_VALUE;

        int i, j;
        for (i = 0; i < len; i++) {
            d ^= array[offset + i] & 0xff;
            for (j = 0; j < 8; j++) {
                if ((d & 0x01) != 0) {
                    d >>= 1;
                    d ^= POLYNOMIAL;
                } else {
                    d >>= 1;
                }
                d &= 0xffff;
            }
        }
        return (short) (d & 0xffff);
    }

    /**
     * Same algorithm as the array overload, reading bytes through pipe.getAt, so both give the
     * same value for the same byte sequence.
     */
    static short make_crc(DataPipe pipe, int offset, int len) {
        int PRESET_VALUE = 0xffff;
        int POLYNOMIAL = 0x8408;
        int d = PRESET_VALUE;

        int i, j;
        for (i = 0; i < len; i++) {
            d ^= pipe.getAt(offset + i) & 0xff;
            for (j = 0; j < 8; j++) {
                if ((d & 0x01) != 0) {
                    d >>= 1;
                    d ^= POLYNOMIAL;
                } else {
                    d >>= 1;
                }
                d &= 0xffff;
            }
        }
        return (short) (d & 0xffff);
    }

    /**
     * Assembles one complete frame of len + 5 bytes: length, address, command, len payload bytes,
     * then the 2 CRC bytes.
     */
    static byte[] make_cmd(byte address, byte cmd, byte[] array, int offset, int len) {
        byte[] buffer = new byte[len + 3 + 2];
        int pos = 0;

        // The length byte counts everything after itself, i.e. len + 4; cmd_reset has 2 payload
        // bytes, so it sends 0x06 and the frame is 7 bytes. Above len 251 the cast wraps.
        buffer[pos++] = (byte) (len + 3 + 1);
        buffer[pos++] = address;
        buffer[pos++] = cmd;
        if (array != null) {
            // Copying stops at the end of array, so a short array leaves the remaining payload
            // bytes at 0 while the length byte still counts len.
            for (int i = 0; i < len && offset + i < array.length; i++) {
                buffer[pos++] = array[offset + i];
            }
        }

        // The CRC covers the length, address, command and payload bytes but not its own two bytes,
        // and it is stored low byte first.
        short crc16 = make_crc(buffer, 0, len + 3);
        buffer[pos++] = (byte) (crc16 & 0xff);
        buffer[pos++] = (byte) ((crc16 >> 8) & 0xff);

        return buffer;
    }

    /**
     * A null param gives an empty payload, i.e. a 5-byte frame; both helpers use the static
     * mAddress, so frames pick up whatever address is current when they are built.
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

    /**
     * Adds the bytes that SelectPrefix and SelectEndfix will write, so every ByteStream is sized
     * exactly. For example, cmd_read with no EPC and a 2-byte mask gives 7 + 1 + (4 + 2) = 14.
     */
    private static int SelectSize(int l) {
        if (selectEPC != null) {
            l += 1 + selectEPC.length;
        } else {
            l += 1;
        }
        if (selectMask != null && selectMask.Data != null) {
            l += 4 + selectMask.Data.length;
        }
        return l;
    }

    /**
     * Sends the EPC length in words, then the EPC bytes. A 12-byte EPC is sent as 0x06 followed by
     * its 12 bytes; an odd trailing byte is written but not counted.
     */
    private static void SelectPrefix(ByteStream bs) {
        if (selectEPC != null) {
            bs.putMsb((byte) (selectEPC.length / 2));
            bs.putMsb(selectEPC);
        } else {
            bs.putMsb((byte) 0xff);
        }
    }

    /**
     * The mask length is sent in bits in one byte: 2 data bytes give 16, and 32 or more bytes wrap
     * the count.
     */
    private static void SelectEndfix(ByteStream bs) {
        if (selectMask.Data != null) {
            bs.putMsb(selectMask.Bank);
            bs.putMsb(selectMask.Addr);
            bs.putMsb((byte) (selectMask.Data.length * 8));
            bs.putMsb(selectMask.Data);
        }
    }


    /**
     * Payload is two 0x52 bytes; rfid_reset and rfid_stop both return this frame.
     */
    public static byte[] cmd_reset() {
        byte[] array = {0x52, 0x52};
        return make_cmd(CMD_J2K_RESET, array);
    }

    public static byte[] cmd_set_uart_baudrate(int baud) {
        byte[] array = {(byte) baud};
        return make_cmd(CMD_J2K_SET_UART_BAUDRATE, array);
    }

    public static byte[] cmd_get_infomation() {
        return make_cmd(CMD_J2K_GET_INFOMATION);
    }

    public static byte[] cmd_set_reader_address(int address) {
        byte[] array = {(byte) address};
        return make_cmd(CMD_J2K_SET_ADDRESS, array);
    }

    /**
     * Sends the antenna number as one byte under the single-antenna select code; rfid_set_antenna
     * uses it.
     */
    public static byte[] cmd_set_work_antenna(int antenna) {
        byte[] array = {(byte) antenna};
        return make_cmd(CMD_J2K_SELECT_1_ANTANA, array);
    }

    public static byte[] cmd_set_output_power(int rf_power) {
        byte[] array = {(byte) rf_power};
        return make_cmd(CMD_J2K_SET_POWER, array);
    }

    /**
     * One power byte per port in argument order under the same code as cmd_set_output_power; only
     * the frame length differs between the 1-, 4-, 8- and 16-value variants.
     */
    public static byte[] cmd_set_output_power4(int power1, int power2, int power3, int power4) {
        byte[] array = {(byte) power1, (byte) power2, (byte) power3, (byte) power4};
        return make_cmd(CMD_J2K_SET_POWER, array);
    }

    public static byte[] cmd_set_output_power8(int power1, int power2, int power3, int power4,
                                               int power5, int power6, int power7, int power8) {
        byte[] array = {(byte) power1, (byte) power2, (byte) power3, (byte) power4,
                (byte) power5, (byte) power6, (byte) power7, (byte) power8};
        return make_cmd(CMD_J2K_SET_POWER, array);
    }

    public static byte[] cmd_set_output_power16(int power1, int power2, int power3, int power4,
                                                int power5, int power6, int power7, int power8,
                                                int power9, int power10, int power11, int power12,
                                                int power13, int power14, int power15, int power16) {
        byte[] array = {(byte) power1, (byte) power2, (byte) power3, (byte) power4,
                (byte) power5, (byte) power6, (byte) power7, (byte) power8,
                (byte) power9, (byte) power10, (byte) power11, (byte) power12,
                (byte) power13, (byte) power14, (byte) power15, (byte) power16};
        return make_cmd(CMD_J2K_SET_POWER, array);
    }

    public static byte[] cmd_get_output_power() {
        return make_cmd(CMD_J2K_GET_READER_POWER, null);
    }

    /**
     * Three payload bytes in the order region, start, end; each int is truncated to its low byte.
     */
    public static byte[] cmd_set_frequency_region(int region, int start_freq, int end_freq) {
        byte[] array = {(byte) region, (byte) start_freq, (byte) end_freq};
        return make_cmd(CMD_J2K_SET_FREQ, array);
    }

    public static byte[] cmd_set_beeper_mode(int mode) {
        byte[] array = {(byte) mode};
        return make_cmd(CMD_J2K_SET_BEEPER, array);
    }

    public static byte[] cmd_get_reader_temperature() {
        return make_cmd(CMD_J2K_GET_READER_TEMP, null);
    }


    public static byte[] cmd_read_gpio_value() {
        return make_cmd(CMD_J2K_GET_GPIO, null);
    }

    public static byte[] cmd_write_gpio_value(int Gpio, int Value) {
        byte[] array = {(byte) Gpio, (byte) Value};
        return make_cmd(CMD_J2K_SET_GPIO, array);
    }

    public static byte[] cmd_set_ant_connection_detector(int onoff) {
        byte[] array = {(byte) onoff};
        return make_cmd(CMD_J2K_SET_ANTANA_DETECT, array);
    }

    public static byte[] cmd_set_rf_link_profile(int ProfileID) {
        byte[] array = {(byte) ProfileID};
        return make_cmd(CMD_J2K_RW_PROFILE_CMD, array);
    }

    public static byte[] cmd_get_rf_link_profile() {
        return make_cmd(CMD_J2K_RW_PROFILE_CMD, null);
    }


    public static byte[] cmd_get_rf_port_return_loss() {
        return make_cmd(CMD_J2K_GET_ANTANA_LOSS, null);
    }


    // Target, Antana and ScanTime are only sent when any of them is non-zero; Antana then gets bit 0x80 set.
    public static byte[] cmd_inventory(int QValue, int Session, int MaskBank, int MaskAddr, byte[] MaskData,
                                       int TidAddr, int TidLen,
                                       int Target, int Antana, int ScanTime) {
        // l must equal the bytes written below: 2 for QValue and Session. For example, QValue 4,
        // Session 0, no mask, no TID and Target, Antana and ScanTime all 0 give a 2-byte payload
        // and a 7-byte frame.
        int l = 2;

        // The mask block is bank, 2-byte address, a length byte and the data, i.e. 4 +
        // MaskData.length. Here the length byte is a byte count, while SelectEndfix sends a bit
        // count.
        if (MaskData != null && MaskData.length > 0) {
            l += 1 + 3 + MaskData.length;
        }
        // The TID address and length are added only for a positive TidLen; zero or negative leaves
        // them out.
        if (TidLen > 0) {
            l += 2;
        }
        if (Antana != 0 || Target != 0 || ScanTime != 0) {
            l += 3;
            Antana |= 0x80;
        }
        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) QValue);
        bs.putMsb((byte) Session);
        if (MaskData != null && MaskData.length > 0) {
            bs.putMsb((byte) MaskBank);
            bs.putMsb((short) MaskAddr);
            bs.putMsb((byte) MaskData.length);
            bs.putMsb(MaskData);
        }
        if (TidLen > 0) {
            bs.putMsb((byte) TidAddr);
            bs.putMsb((byte) TidLen);
        }
        if (Antana != 0 || Target != 0 || ScanTime != 0) {
            bs.putMsb((byte) Target);
            bs.putMsb((byte) Antana);
            bs.putMsb((byte) ScanTime);
        }
        return make_cmd(CMD_J2K_INVENTORY, bs.getData());
    }


    /**
     * Payload order: select prefix, Bank, Offset, Lenght, 4-byte password, mask suffix. rfid_read
     * passes Offset and Lenght already converted from bytes to words.
     */
    public static byte[] cmd_read(int Password, byte Bank,
                                  byte Offset, byte Lenght) {
        int l = SelectSize(7);
        ByteStream bs = new ByteStream(l);
        SelectPrefix(bs);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Lenght);
        bs.putMsb(Password);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_READ, bs.getData());
    }

    public static byte[] cmd_write(int Password, byte Bank,
                                   byte Offset, byte[] Data) {
        // The word count comes first, ahead of the select prefix, and is Data.length / 2 in one
        // byte. An odd trailing byte is still sent but is not counted. The 7 base bytes are the
        // count, Bank, Offset and the 4-byte password.
        int l = SelectSize(7 + Data.length);

        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_WRITE, bs.getData());
    }

    public static byte[] cmd_lock(int PassWord, byte Bank, byte LockType) {
        // The 6 base bytes are Bank, LockType and the 4-byte password.
        int l = SelectSize(6);

        ByteStream bs = new ByteStream(l);
        SelectPrefix(bs);
        // Map the library's bank numbering onto the reader's
        switch (Bank) {
            case 1:
                Bank = 0x04;
                break;
            case 2:
                Bank = 0x03;
                break;
            case 3:
                Bank = 0x02;
                break;
            case 4:
                Bank = 0x01;
                break;
            case 5:
                Bank = 0x00;
                break;
            default:
                break;
        }
        bs.putMsb(Bank);
        // Lock types 1 and 2 are swapped; 0, 3 and any other value are sent unchanged.
        switch (LockType) {
            case 0:
                LockType = 0x00;
                break;
            case 1:
                LockType = 0x02;
                break;
            case 2:
                LockType = 0x01;
                break;
            case 3:
                LockType = 0x03;
                break;
            default:
                break;
        }
        bs.putMsb(LockType);
        bs.putMsb(PassWord);
        SelectEndfix(bs);
        return make_cmd(CMD_J2K_LOCK, bs.getData());
    }

    /**
     * Payload is the select prefix, the 4-byte kill password and the mask suffix.
     */
    public static byte[] cmd_kill(int KillPassword) {
        int l = SelectSize(4);
        ByteStream bs = new ByteStream(l);
        SelectPrefix(bs);
        bs.putMsb(KillPassword);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_KILL, bs.getData());
    }

    /**
     * Same layout and sizing as cmd_write, but sent under the block-write code.
     */
    public static byte[] cmd_block_write(int Password, byte Bank,
                                         byte Offset, byte[] Data) {
        int l = SelectSize(7 + Data.length);
        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_BLOCK_WRITE, bs.getData());
    }

    /**
     * Same layout as cmd_read (Bank, Offset, Length, password), under the block-erase code.
     */
    public static byte[] cmd_block_erase(int Password, byte Bank,
                                         byte Offset, byte Length) {
        int l = SelectSize(7);
        ByteStream bs = new ByteStream(l);
        SelectPrefix(bs);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Length);
        bs.putMsb(Password);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_BLOCK_ERAZE, bs.getData());
    }

    /**
     * Same layout as cmd_write, sent under the custom-tag function code.
     */
    public static byte[] cmd_cust_write(int Password, byte Bank,
                                        byte Offset, byte Lenght, byte[] Data) {
        int l = SelectSize(7 + Data.length);
        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) (Data.length / 2));
        SelectPrefix(bs);
        bs.putMsb(Bank);
        bs.putMsb(Offset);
        bs.putMsb(Data);
        bs.putMsb(Password);
        SelectEndfix(bs);

        return make_cmd(CMD_J2K_SET_CUSTOMER_TAG, bs.getData());
    }


    public static byte[] cmd_inventory_one() {
        return make_cmd(CMD_J2K_INVENTORY_1, null);
    }

    /**
     * Stores a copy, so later changes to the caller's array do not affect frames; a null epc
     * throws NullPointerException from clone.
     */
    private static void cmd_set_select(byte[] epc) {
        selectEPC = epc.clone();
    }

    /**
     * Keeps the caller's data array itself rather than a copy, so changing it later changes the
     * mask in later frames; null data turns the mask suffix off.
     */
    private static void cmd_set_mask(byte bank, short offset, byte[] data) {
        if (selectMask != null) {
            selectMask.Bank = bank;
            selectMask.Addr = offset;
            selectMask.Data = data;
        }
    }

    public static byte[] cmd_inventory_mix(int QValue, int Session, int ReadBank, int ReadAddr, int ReadLen,
                                           int Password, int Target, int Antana, int ScanTime) {
        // QValue and Session, then ReadBank, the 2-byte ReadAddr, ReadLen and the 4-byte password.
        int l = 2 + 8;
        if (selectMask.Data != null && selectMask.Data.length > 0) {
            l += 1 + 3 + selectMask.Data.length;
        }
        if (Antana != 0 || Target != 0 || ScanTime != 0) {
            l += 3;
        }
        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) QValue);
        bs.putMsb((byte) Session);

        // The mask block goes straight after Q and Session, with its length in bits as written by
        // SelectEndfix.
        SelectEndfix(bs);

        bs.putMsb((byte) ReadBank);
        bs.putMsb((short) ReadAddr);
        bs.putMsb((byte) ReadLen);
        bs.putMsb(Password);

        // Unlike cmd_inventory, Antana is sent as given without bit 0x80.
        if (Antana != 0 || Target != 0 || ScanTime != 0) {
            bs.putMsb((byte) Target);
            bs.putMsb((byte) Antana);
            bs.putMsb((byte) ScanTime);
        }

        return make_cmd(CMD_J2K_INVENTORY_MIX, bs.getData());
    }

    /**
     * A null MatchData throws when sizing the stream; MatchLen and MatchOffset are each cut to 2
     * bytes.
     */
    public static byte[] cmd_inventory_by_epc(int MatchType, int MatchLen, int MatchOffset, byte[] MatchData) {
        // MatchType, the 2-byte MatchLen and MatchOffset, then the match data.
        int l = 5 + MatchData.length;

        ByteStream bs = new ByteStream(l);
        bs.putMsb((byte) MatchType);
        bs.putMsb((short) MatchLen);
        bs.putMsb((short) MatchOffset);
        bs.putMsb(MatchData);

        return make_cmd(CMD_J2K_INVENTORY_EPC, bs.getData());
    }

    // Sets the real-time inventory parameters; the select mask, if any, goes between Session and AdrTID.
    public static byte[] cmd_set_real_inventory(byte TagProtocol, byte ReadPauseTime, byte FilterTime, byte QValue, byte Session, byte AdrTID, byte LenTID) {
        // 7 single-byte fields; the mask block adds 4 + its data length.
        int l = 7;
        if (selectMask.Data != null && selectMask.Data.length > 0) {
            l += 1 + 3 + selectMask.Data.length;
        }

        ByteStream bs = new ByteStream(l);
        bs.putMsb(TagProtocol);
        bs.putMsb(ReadPauseTime);
        bs.putMsb(FilterTime);
        bs.putMsb(QValue);
        bs.putMsb(Session);

        SelectEndfix(bs);

        bs.putMsb(AdrTID);
        bs.putMsb(LenTID);

        return make_cmd(CMD_J2K_SET_REAL_INVENTRY, bs.getData());
    }

    /**
     * Payload is the mode byte followed by the antenna order bytes as given; AntOrder must not be
     * null.
     */
    public static byte[] cmd_set_inventory_mode(byte ReadMode, byte[] AntOrder) {


        ByteStream bs = new ByteStream(1 + AntOrder.length);
        bs.putMsb(ReadMode);
        bs.putMsb(AntOrder);


        return make_cmd(CMD_J2K_SET_WORK_MODE, bs.getData());
    }

    public static byte[] cmd_get_inventory_mode() {
        return make_cmd(CMD_J2K_GET_WORK_MODE, null);
    }


    /**
     * Builds the same frame as cmd_get_output_power.
     */
    public static byte[] cmd_get_power() {
        return make_cmd(CMD_J2K_GET_READER_POWER, null);
    }

    @Override
    public int rfid_get_power_max() {
        return LIMIT_POWER_MAX;
    }

    @Override
    public byte[] rfid_init() {
        // Initialisation is a single frame: the antenna connection detector command with argument
        // 0.
        return cmd_set_ant_connection_detector(0);
    }

    @Override
    public byte[] rfid_reset() {
        return cmd_reset();
    }

    @Override
    public byte[] rfid_inventory(int n) {
        // On a single-channel reader Antana is 0. If the current target or scan time is non-zero,
        // the trailing triple is still sent, and cmd_inventory then turns the antenna byte into
        // 0x80.
        if (reader.getChannels() == 1) {
            return cmd_inventory(reader.set.inventory_Q,
                    reader.set.session_mode,
                    0x00, 0x00, null,
                    0x00, 0x00,
                    reader.set.getCurrentTarget(),
                    0x00,
                    reader.set.session_scan_time);
        } else {
            // Multi-channel readers reuse mAntana from the last rfid_set_antenna call, so that
            // call must come first to select a port; before it, the antenna sent is 0.
            return cmd_inventory(reader.set.inventory_Q,
                    reader.set.session_mode,
                    0x00, 0x00, null,
                    0x00, 0x00,
                    reader.set.getCurrentTarget(),
                    mAntana,
                    reader.set.session_scan_time);
        }
    }

    @Override
    public byte[] rfid_ninventory(int n) {
        // Builds the same frame as rfid_inventory whatever n is.
        return rfid_inventory(n);
    }

    @Override
    public byte[] rfid_stop() {
        // Stopping sends the reset frame.
        return cmd_reset();
    }


    @Override
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask) {
        cmd_set_mask((byte) Bank, (short) Pos, Mask);
        return null;
    }

    @Override
    public byte[] rfid_get_select() {
        return null;
    }

    @Override
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len) {
        // Records the bank in the inherited mMemBank, then halves byte position and length into
        // word units. For example, Pos 4 and Len 8 give word offset 2 and count 4; odd bytes are
        // dropped.
        mMemBank = Bank;
        return cmd_read(Password, (byte) Bank, (byte) (Pos / 2), (byte) (Len / 2));
    }

    @Override
    public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data) {
        byte[] pdata = data;

        // Writing a whole EPC: append a PC word carrying the EPC word count
        if (Bank == 1 && Pos == -1) {
            // The EPC is padded to an even size, and two bytes are appended at len and len + 1.
            // For example, a 12-byte EPC gives len 12 and a 14-byte pdata, with pdata[12] = 0 and
            // pdata[13] = 6 << 3 | 0x04 = 0x34; the write starts at word 1 (Pos 2).
            int len = (data.length + 1) / 2 * 2;

            Pos = 2;
            pdata = new byte[len + 2];

            System.arraycopy(data, 0, pdata, 0, data.length);
            pdata[len + 1] = (byte) (((data.length + 1) / 2) << 3 | 0x04);
            pdata[len] = 0;
        }
        // Pos is a byte position converted to words here; cmd_write derives the word count from
        // pdata.length / 2.
        return cmd_write(Password, (byte) Bank, (byte) (Pos / 2), pdata);
    }

    @Override
    public byte[] rfid_lock(int Password, int Bank, int lockType) {
        // Bank and lock type are remapped inside cmd_lock before sending.
        return cmd_lock(Password, (byte) Bank, (byte) lockType);
    }

    @Override
    public byte[] rfid_kill(int Password) {
        return cmd_kill(Password);
    }

    @Override
    public byte[] rfid_set_tx_power(int power) {
        // Sends one power byte for all ports; power above rfid_get_power_max is not clipped here.
        return cmd_set_output_power(power);
    }

    @Override
    public byte[] rfid_get_tx_power() {
        return cmd_get_power();
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo) {
        return cmd_write_gpio_value(gpio, hilo);
    }

    @Override
    public byte[] rfid_set_region(int region) {
        // Returns null, so no region frame is built; cmd_set_frequency_region is the separate way
        // to set frequencies.
        return null;
    }

    /**
     * Antenna number kept for later inventories; only rfid_set_antenna writes it, and
     * rfid_inventory reads it only when the reader has more than one channel.
     */
    private int mAntana = 0;
    @Override
    public byte[] rfid_set_antenna(int ant) {
        mAntana = ant;
        return cmd_set_work_antenna(ant);
    }

    /**
     * Masks over one byte: three single-bit flags plus the low five bits 0x1F, with no overlap.
     * For example, QVALUE_FAST_ID | 4 gives 0x24.
     */
    public final static int QVALUE_SEND_REPORT = 0x80;      // 应答器主动上报功能设置
    public final static int QVALUE_SPECIAL_MISSION = 0x40;  // 任务功能开关
    public final static int QVALUE_FAST_ID = 0x20;          // 应答器Fast ID模式开关
    public final static int QVALUE_EPC_Q_VALUE = 0x1F;      // 应答器询查Q值

}
