/*
 * Builds request frames for a PR9200 reader and labels its command codes. Each cmd_ builder packs
 * its arguments into a ByteStream and passes the bytes to make_cmd. make_cmd wraps them as head
 * 0xBB, type 0, command, 16-bit length, data, an 8-bit sum of type through data, and end 0x7E. The
 * rfid_ overrides adapt the generic BaseCmd calls to these builders, narrowing ints to bytes or
 * shorts, and several return null instead of a frame. rfid_read also stores the bank in mMemBank,
 * which RfidPR9200Ack reports with the read data.
 */
package com.jalrator.rfidlib.rfid.pr9200;

import com.jalrator.rfidlib.bytes.ByteStream;
import com.jalrator.rfidlib.bytes.DataPipe;
import com.jalrator.rfidlib.rfid.base.BaseCmd;
import com.jalrator.rfidlib.rfid.base.BaseReader;

public class RfidPR9200Cmd extends BaseCmd
{

    /**
     * Frame start byte; as a Java byte it is negative, so parsers mask with 0xff before comparing
     * it.
     */
    public static final int RFID_PR9200_CMD_HEAD = 0xBB;
    /**
     * Frame end byte; it fits in a positive byte, so parsers compare it without masking.
     */
    public static final int RFID_PR9200_CMD_END  = 0x7E;



    /**
     * Packet type values; make_cmd always writes 0 in the type slot.
     */
    public static final int RFID_TYPE_CMD     = 0x00;
    public static final int RFID_TYPE_ACK     = 0x01;
    public static final int RFID_TYPE_NOTIFY  = 0x02;



    //
    // 命令码
    //
    public static final int CMD_PR9200_GET_VERSION          = 0x03;
    /**
     * One-byte command codes, written into the frame's command slot; RfidPR9200Ack.parser
     * dispatches replies on the same values.
     */
    public static final int CMD_PR9200_INVENTORY            = 0x22;
    public static final int CMD_PR9200_nINVENTORY           = 0x27;
    public static final int CMD_PR9200_STOP_nINVENTORY      = 0x28;
    public static final int CMD_PR9200_SELECT_TAG           = 0x0C;
    public static final int CMD_PR9200_SELECT_MODE          = 0x12;
    public static final int CMD_PR9200_READ_USER_AREA       = 0x39;
    public static final int CMD_PR9200_WRITE_USER_AREA      = 0x49;
    public static final int CMD_PR9200_LOCK_USER_AREA       = 0x82;
    public static final int CMD_PR9200_KILL_TAG             = 0x65;
    public static final int CMD_PR9200_GET_QUERY            = 0x0D;
    public static final int CMD_PR9200_SET_QUERY            = 0x0E;
    public static final int CMD_PR9200_SET_REGION           = 0x07;
    public static final int CMD_PR9200_SET_ANTANA           = 0xA8;
    public static final int CMD_PR9200_SET_CHANNEL          = 0xAB;
    public static final int CMD_PR9200_GET_CHANNEL          = 0xAA;
    public static final int CMD_PR9200_AUTO_CHANNEL         = 0xAD;
    public static final int CMD_PR9200_GET_TX_POWER         = 0xB7;
    public static final int CMD_PR9200_SET_TX_POWER         = 0xB6;
    public static final int CMD_PR9200_SET_TX_FREQ          = 0xB0;
    public static final int CMD_PR9200_GET_RX_PARAM         = 0xF1;
    public static final int CMD_PR9200_SET_RX_PARAM         = 0xF0;
    public static final int CMD_PR9200_TEST_RX_SIGNAL       = 0xF2;
    public static final int CMD_PR9200_TEST_RX_RSSI         = 0xF3;
    public static final int CMD_PR9200_SET_IO_PORT          = 0x1A;
    public static final int CMD_PR9200_SET_NXP_PROTECT      = 0xE1;
    public static final int CMD_PR9200_SET_NXP_CHANGE_EAS   = 0xE3;
    public static final int CMD_PR9200_SET_NXP_EAS_ALRM     = 0xE4;
    public static final int CMD_PR9200_ERROR                = 0xFF;

    //
    //最大功率
    //
    public static final int LIMIT_POWER_MAX                 = 26;


    public RfidPR9200Cmd(BaseReader r)
    {
        super(r);
    }


    @Override
    public int rfid_get_power_max()
    {
        // A fixed cap of 26 for this reader, whatever the setting currently is.
        return LIMIT_POWER_MAX;
    }


    @Override
    public String toText(int cmd)
    {
        switch (cmd)
        {
        case CMD_PR9200_GET_VERSION:
            return "获取版本";

        case CMD_PR9200_SET_REGION:
            return "设置地区";

        case CMD_PR9200_SELECT_TAG:
            return "选择标签";

        case CMD_PR9200_GET_QUERY:
            return "获取";

        case CMD_PR9200_SET_QUERY:
            return "设置";

        case CMD_PR9200_SELECT_MODE:
            return "选择模式";

        case CMD_PR9200_SET_IO_PORT:
            return "IO设置";

        case CMD_PR9200_nINVENTORY:
            return "多次轮询";

        case CMD_PR9200_STOP_nINVENTORY:
            return "停止多次";

        case CMD_PR9200_INVENTORY:
            return "单次轮询";

        case CMD_PR9200_KILL_TAG:
            return "灭活标签";

        case CMD_PR9200_LOCK_USER_AREA:
            return "锁定数据区";

        case CMD_PR9200_READ_USER_AREA:
            return "读取数据区";

        case CMD_PR9200_WRITE_USER_AREA:
            return "写入数据区";

        case CMD_PR9200_TEST_RX_RSSI:
        case CMD_PR9200_TEST_RX_SIGNAL:
            return "测试接收";

        case CMD_PR9200_GET_CHANNEL:
            return "获取工作信道";

        case CMD_PR9200_GET_TX_POWER:
            return "发送功率";

        case CMD_PR9200_AUTO_CHANNEL:
            return "自动跳频";

        case CMD_PR9200_GET_RX_PARAM:
            return "获取接收设置";

        case CMD_PR9200_SET_RX_PARAM:
            return "设置接收参数";

        case CMD_PR9200_SET_ANTANA:
            return "设置天线";

        case CMD_PR9200_SET_CHANNEL:
            return "设置工作信道";

        case CMD_PR9200_SET_TX_FREQ:
            return "设置载波";

        case CMD_PR9200_SET_TX_POWER:
            return "设置功率";

        case CMD_PR9200_SET_NXP_CHANGE_EAS:
            return "设置NXP的EAS";

        case CMD_PR9200_SET_NXP_EAS_ALRM:
            return "设置NXP的EAS报警";

        case CMD_PR9200_SET_NXP_PROTECT:
            return "设置NXP保护";

        case CMD_PR9200_ERROR:
            return "命令错误";

        default:
            return "未知命令";
        }
    }

    /*
    The validation value is the sum of all data bytes, 0x00 to 0xFF by discarding non 8-bit
    portions. The validation value doesn't include command head and validation bytes.
     */
    static int checksum(byte[] array, int start, int len)
    {
        // Adds unsigned bytes and keeps the low 8 bits, skipping indexes past the array end.
        // Example: 0xBB + 0x7E = 0x139 gives 0x39.
        int d = 0;
        for (int i = 0; i < len; i++)
        {
            if ((start + i) < array.length)
            {
                d += (array[start + i] & 0xff);
            }
        }
        return d & 0xff;
    }

    static int pipe_checksum(DataPipe _pipe, int _start, int _len)
    {
        int d = 0;
        for (int i = 0; i < _len; i++)
        {
            if ((_start + i) < _pipe.size())
            {
                d += (_pipe.getAt(_start + i) & 0xff);
            }
        }
        return d & 0xff;
    }


    //** 构造命令
    // 1.帧头 2.数据包类型、3.命令  4-5 数据长度（n） 6.数据（长度为n） 7.校验和 8.帧尾
    static byte[] make_cmd(byte cmd, byte[] array, int start, int len)
    {
        // The buffer holds five header bytes, the data, the checksum and the end byte. Example:
        // cmd_inventory has no data and builds BB 00 22 00 00 22 7E.
        int pos = 0;
        byte[] buffer = new byte[len + 7];
        //1.帧头
        buffer[pos++] = (byte) RFID_PR9200_CMD_HEAD;
        //2.数据包类型
        buffer[pos++] = 0;
        //3.命令
        buffer[pos++] = cmd;
        //4-5
        buffer[pos++] = (byte) ((len >> 8) & 0xff);
        // The length is written high byte first, the same order the ack parsers rebuild it in.
        buffer[pos++] = (byte) ((len) & 0xff);
        //6.
        if (array != null)
        {
            // If array is shorter than start + len, pos falls behind and the missing slots are not
            // filled at their place.
            for (int i = 0; i < len; i++)
            {
                if ((start + i) < array.length)
                {
                    buffer[pos++] = array[start + i];
                }
            }
        }
        //7.校验和: 数据包类型、命令、长度和数据之和
        if (buffer.length == 7)
        {
            // Both branches sum the same range, since len is 0 when the buffer holds 7 bytes.
            buffer[pos++] = (byte) (checksum(buffer, 1, 4));
        }
        else
        {
            buffer[pos++] = (byte) (checksum(buffer, 1, 4 + len));
        }
        // 8.
        buffer[pos++] = (byte) RFID_PR9200_CMD_END;

        return buffer;
    }

    static byte[] make_cmd(byte cmd, byte[] param)
    {
        // A null param gives a frame with a zero length field and no data.
        if (param != null)
            return make_cmd(cmd, param, 0, param.length);
        else
            return make_cmd(cmd, null, 0, 0);
    }

//////////////////////////////////////  cmd /////////////////////////////////////

    public static byte[] cmd_get_version(byte version)
    {
        // One version byte is sent as the payload.
        ByteStream bs = new ByteStream(1);
        bs.put(version);
        return make_cmd((byte) CMD_PR9200_GET_VERSION, bs.getData());
    }


    public static byte[] cmd_inventory()
    {
        // A single-inventory frame with no payload; the rfid_ overrides use the multi-inventory
        // frame instead.
        return make_cmd((byte) CMD_PR9200_INVENTORY, null);
    }

    public static byte[] cmd_ninventory(short count)
    {
        // Payload of 3 bytes: the single-inventory code as a byte, then the 16-bit repeat count.
        ByteStream bs = new ByteStream(3);
        bs.putMsb((byte) CMD_PR9200_INVENTORY);
        bs.putMsb(count);
        return make_cmd((byte) CMD_PR9200_nINVENTORY, bs.getData());
    }

    public static byte[] cmd_stop_ninventory()
    {
        return make_cmd((byte) CMD_PR9200_STOP_nINVENTORY, null);
    }


    //选择标签
    // 选择参数 byte, 指针 int, 掩码长度 byte, 截止 byte, 掩码数据 byte[]
    public static byte[] cmd_set_select_param(byte selParam, int Ptr, byte MaskLen, byte Truncate, byte[] Mask)
    {
        // Capacity is 7 fixed bytes (1 select, 4 pointer, 1 mask length, 1 truncate) plus MaskLen
        // for the mask.
        ByteStream bs = new ByteStream(7 + MaskLen);
        bs.putMsb(selParam);
        bs.putMsb(Ptr);
        bs.putMsb(MaskLen);
        bs.putMsb(Truncate);
        bs.putMsb(Mask);
        return make_cmd((byte) CMD_PR9200_SELECT_TAG, bs.getData());
    }

    //选择模式
    public static byte[] cmd_set_select_mode(byte mode)
    {
        ByteStream bs = new ByteStream(1);
        bs.putMsb(mode);
        return make_cmd((byte) CMD_PR9200_SELECT_MODE, bs.getData());
    }


    //读取数据区
    // 读取密码       int 4byte
    // 存储区(MemBank) byte
    // 偏移量(WordPtr) short 2byte
    // 数据长度(Len(words)) short 2byte
    public static byte[] cmd_read(int AccessPassword, byte MemBank, short offset, short lenght)
    {
        // 9 bytes: 4 password, 1 bank, 2 offset, 2 length.
        ByteStream bs = new ByteStream(9);
        bs.putMsb(AccessPassword);
        bs.putMsb(MemBank);
        bs.putMsb(offset);
        bs.putMsb(lenght);
        return make_cmd((byte) CMD_PR9200_READ_USER_AREA, bs.getData());
    }

    //写入数据区
    // 写入密码       int 4byte
    // 存储区(MemBank) byte
    // 偏移量(WordPtr) short 2byte
    // 数据长度(Len(words)) short 2byte
    // 数据  byte[]
    public static byte[] cmd_write(int AccessPassword, byte MemBank, short offset, short lenght, byte[] data)
    {
        // The same 9-byte header as cmd_read plus the data itself; data must not be null, since
        // its length sizes the buffer.
        ByteStream bs = new ByteStream(9 + data.length);
        bs.putMsb(AccessPassword);
        bs.putMsb(MemBank);
        bs.putMsb(offset);
        bs.putMsb(lenght);
        bs.putMsb(data);
        return make_cmd((byte) CMD_PR9200_WRITE_USER_AREA, bs.getData());
    }

    //锁定数据区
    // 标签密码 int     4
    // 锁定域   short
    // 锁定参数 byte
    public static byte[] cmd_lock(int AccessPassword, int lock)
    {
        // lock carries 24 bits: lock >> 8 gives the 16-bit field and the low byte gives the
        // parameter. Example: 0x0A0B0C sends 0x0A0B, then 0x0C.
        ByteStream bs = new ByteStream(7);
        bs.putMsb(AccessPassword);
        bs.putMsb((short) ((lock >> 8) & 0xFFFF));
        bs.putMsb((byte) (lock & 0xFF));
        return make_cmd((byte) CMD_PR9200_LOCK_USER_AREA, bs.getData());
    }

    //灭活标签
    // 灭活密码
    public static byte[] cmd_kill(int AccessPassword)
    {
        // The payload is only the 4-byte password.
        ByteStream bs = new ByteStream(4);
        bs.putMsb(AccessPassword);
        return make_cmd((byte) CMD_PR9200_KILL_TAG, bs.getData());
    }

    public static byte[] cmd_get_query()
    {
        return make_cmd((byte) CMD_PR9200_GET_QUERY, null);
    }

    public static byte[] cmd_set_query(short query)
    {
        // The query value is sent as 2 bytes.
        ByteStream bs = new ByteStream(2);
        bs.putMsb(query);
        return make_cmd((byte) CMD_PR9200_SET_QUERY, bs.getData());
    }

    public static byte[] cmd_set_region(byte region)
    {
        // The region code is sent as 1 byte.
        ByteStream bs = new ByteStream(1);
        bs.putMsb(region);
        return make_cmd((byte) CMD_PR9200_SET_REGION, bs.getData());
    }

    //设置信道
    public static byte[] cmd_set_channel(byte CH_Index)
    {
        // The channel index is sent as 1 byte.
        ByteStream bs = new ByteStream(1);
        bs.putMsb(CH_Index);
        return make_cmd((byte) CMD_PR9200_SET_CHANNEL, bs.getData());
    }

    public static byte[] cmd_get_channel()
    {
        // No payload; the reply falls through to ack_normal in the parser.
        return make_cmd((byte) CMD_PR9200_GET_CHANNEL, null);
    }

    //设置自动调频
    // TRUE 开启腾跳 FALSE 关闭腾跳
    public static byte[] cmd_set_auto(boolean auto)
    {
        // On is encoded as 0xFF and off as 0x00.
        ByteStream bs = new ByteStream(1);
        if (auto)
        {
            bs.putMsb((byte) 0xFF);
        }
        else
        {
            bs.putMsb((byte) 0x00);
        }
        return make_cmd((byte) CMD_PR9200_AUTO_CHANNEL, bs.getData());
    }

    //获取功率
    public static byte[] cmd_get_tx_power()
    {
        // No payload; the reply decodes as a 16-bit value.
        return make_cmd((byte) CMD_PR9200_GET_TX_POWER, null);
    }

    //设置发射功率
    public static byte[] cmd_set_tx_power(short power)
    {
        // The power is sent as 2 bytes; rfid_get_power_max reports 26 as this reader's cap.
        ByteStream bs = new ByteStream(2);
        bs.putMsb(power);
        return make_cmd((byte) CMD_PR9200_SET_TX_POWER, bs.getData());
    }

    //设置连续输出
    public static byte[] cmd_set_tx_continue(boolean auto)
    {
        // Same 0xFF/0x00 encoding as cmd_set_auto, but sent under the SET_TX_FREQ code.
        ByteStream bs = new ByteStream(1);
        if (auto)
        {
            bs.putMsb((byte) 0xFF);
        }
        else
        {
            bs.putMsb((byte) 0x00);
        }
        return make_cmd((byte) CMD_PR9200_SET_TX_FREQ, bs.getData());
    }

    //获取接收设置
    public static byte[] cmd_get_rx_param()
    {
        return make_cmd((byte) CMD_PR9200_GET_RX_PARAM, null);
    }

    //设置接收参数
    public static byte[] cmd_set_rx_param(byte mixer_g, byte if_g, short thrd)
    {
        // 4 bytes: two one-byte gains, then thrd; this builder writes with put rather than putMsb.
        ByteStream bs = new ByteStream(4);
        bs.put(mixer_g);
        bs.put(if_g);
        bs.put(thrd);
        return make_cmd((byte) CMD_PR9200_SET_RX_PARAM, bs.getData());
    }

    //设置 gpio
    public static byte[] cmd_set_gpio(byte para0, byte para1, short para2)
    {
        ByteStream bs = new ByteStream(3);
        bs.put(para0);
        bs.put(para1);
        bs.put(para2);
        return make_cmd((byte) CMD_PR9200_SET_IO_PORT, bs.getData());
    }


    // 设置天线
    public static byte[] cmd_set_antena(byte ant)
    {
        // The antenna number is sent as 1 byte.
        ByteStream bs = new ByteStream(1);
        bs.put(ant);
        return make_cmd((byte) CMD_PR9200_SET_ANTANA, bs.getData());
    }

    @Override
    public byte[] rfid_init()
    {// pr no init
        // No frame is built for this reader, so the call returns null.
        return null;
    }

    @Override
    public byte[] rfid_reset()
    {// pr no reset
        return null;
    }

    @Override
    public byte[] rfid_inventory(int count)
    {// polling
        // Uses the same multi-inventory frame as rfid_ninventory. count is cut to 16 bits, so
        // 70000 is sent as 4464.
        return cmd_ninventory((short) count);
    }

    @Override
    public byte[] rfid_ninventory(int count)
    {
        return cmd_ninventory((short) count);
    }

    @Override
    public byte[] rfid_stop()
    {
        // Ends a multi-inventory started by rfid_inventory or rfid_ninventory.
        return cmd_stop_ninventory();
    }

    @Override
    public byte[] rfid_set_select(int Bank, int Pos, byte[] Mask)
    {//(PR9200 no Select)
        // Select is not built for this reader; the call returns null.
        return null;
    }

    @Override
    public byte[] rfid_get_select()
    {// (PR9200 no select)
        return null;
    }

    @Override
    public byte[] rfid_read(int Password, int Bank, int Pos, int Len)
    {
        // The bank is recorded for the read reply, as the other readers do.
        mMemBank = Bank;
        // Pos and Len are cut to shorts, and Bank is cut to a byte.
        return cmd_read(Password, (byte) Bank, (short) Pos, (short) Len);
    }

    @Override
    public byte[] rfid_write(int Password, int Bank, int Pos, byte[] data)
    {
        // The length is given in words, as the reader counts it.
        return cmd_write(Password, (byte) Bank, (short) Pos, (short) (data.length / 2), data);
    }

    @Override
    public byte[] rfid_lock(int Password, int Bank, int LockType)
    {
        // Bank is ignored. Because LockType is cut to a byte, cmd_lock's 16-bit field is 0x0000,
        // or 0xFFFF when that byte is 0x80 or above.
        return cmd_lock(Password, (byte) LockType);
    }

    @Override
    public byte[] rfid_kill(int Password)
    {
        // The password becomes the 4-byte kill payload.
        return cmd_kill(Password);
    }

    @Override
    public byte[] rfid_set_tx_power(int power)
    {
        // The power is cut to a short before it is sent.
        return cmd_set_tx_power((short) power);
    }

    @Override
    public byte[] rfid_get_tx_power()
    {
        // Returns an empty array rather than a frame or null.
        return new byte[0];
    }

    @Override
    public byte[] rfid_set_antenna(int ant)
    {
        return cmd_set_antena((byte) ant);
    }

    @Override
    public byte[] rfid_set_gpio(int gpio, int hilo)
    {
        // GPIO is not built through this generic call; it returns null.
        return null;
    }

    @Override
    public byte[] rfid_set_region(int region)
    {
        // Only the low 8 bits are sent. Example: 0x107 becomes 0x07.
        return cmd_set_region((byte) (region & 0xff));
    }


}
