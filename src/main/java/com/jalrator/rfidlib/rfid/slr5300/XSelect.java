/*
 * Builds the select section of a request and parses the header of a tag response. The option byte
 * drives both directions. getPutSize counts the size of the fields put writes for it: a 4-byte
 * address, a 1- or 2-byte length, then data. get and getX read the option, read metaFlags only
 * when OPTION_BIT_META_FLAGS is set, and then pass the stream and the flags to the tag object.
 * getEpcLen uses metaFlags to work out how many EPC bytes are left in a given total. The
 * META_FLAG_* constants are also tested by the XAckTag in this package.
 */
package com.jalrator.rfidlib.rfid.slr5300;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

public class XSelect {
    private static final boolean DEBUG = true;
	private static final String TAG = "XSelect";

    //选项位
    public final static int OPTION_BIT_NONE         = 0;
    /**
     * Values 0 to 5 select the target memory and are compared with == in getPutSize and put; 8, 16
     * and 32 are single-bit flags tested with &.
     */
    public final static int OPTION_BIT_EPC_NO_ADDR  = 1;	// 目标存储器是EPC，不发送地址
    public final static int OPTION_BIT_TID          = 2;
    public final static int OPTION_BIT_USR          = 3;
    public final static int OPTION_BIT_EPC          = 4;
    public final static int OPTION_BIT_RFU          = 5;
    public final static int OPTION_BIT_INVERT       = 8;	// 本选择命令被反相。
    public final static int OPTION_BIT_META_FLAGS   = 16;	        // 启用了MetaFlags功能。
    public final static int OPTION_BIT_LEN_2BYTE    = 32;	// 输入为长度（data）下面有2个字节。默认为1个字节

    // Meta Flags
    // [预设值＝0x0007]
    public final static int META_FLAG_EPC         = 0;
    /**
     * Each constant is one bit of metaFlags; META_FLAG_EPC is zero, so it adds no bit.
     */
    public final static int META_FLAG_COUNT       = 1;
    public final static int META_FLAG_RSSI        = 2;
    public final static int META_FLAG_ANT         = 4;
    public final static int META_FLAG_FREQ        = 8;
    public final static int META_FLAG_TIME        = 16;	// 时间戳
    public final static int META_FLAG_RFU         = 32;
    public final static int META_FLAG_PROTOCOL    = 64;	        // 协议信息。
    public final static int META_FLAG_LENGHT      = 128;          //（Embedded Data）读取标签的数据

    public byte option;
    // uint16_t Meta Flags
    // [预设值＝0x0007]
    public short metaFlags;
    /**
     * put writes this as a 4-byte field unless option equals OPTION_BIT_EPC_NO_ADDR.
     */
    public int address;                 //起始地址
    /**
     * The data constructors set this to data.length. In the 1-byte length form, put keeps only the
     * low 8 bits, so 300 is sent as 44.
     */
    public short lenght;                // data的字节数
    public byte[] data;
    /**
     * A tag decoder from the slr1200 package; get, getX, get(bs, option) and getMetaFlags pass the
     * parsed metaFlags to it.
     */
    public com.jalrator.rfidlib.rfid.slr1200.XAckTag tag = new com.jalrator.rfidlib.rfid.slr1200.XAckTag();

    /**
     * Carries no data. metaFlags starts at 7 (COUNT|RSSI|ANT), while the other two constructors
     * leave it at 0.
     */
    public XSelect(int opt) {
        this.option = (byte) (opt & 0xff);
        this.address = 0;
        this.data = null;
        this.lenght = 0;
        this.metaFlags = 7;
    }

    /**
     * Copies dat, so later changes to the caller's array do not reach put; a null dat throws
     * NullPointerException at clone.
     */
    public XSelect(int opt, byte[] dat) {
        this.option = (byte) (opt & 0xff);
        this.address = 0;
        this.data = dat.clone();
        this.lenght = (short) dat.length;
    }

    public XSelect(int opt, int addr, byte[] dat) {
        this.option = (byte) (opt & 0xff);
        this.address = addr;
        this.data = dat.clone();
        this.lenght = (short) dat.length;
    }

    /**
     * Example: option 4 with 12 data bytes gives 1 + 4 + 1 + 12 = 18 bytes, and option 36 (4|32)
     * gives 19. The first byte counts the option, which put itself does not write.
     */
    public int getPutSize() {
        int sz = 1; // sizeof(option);
        // 判断，并组合数据包
        if (this.option == OPTION_BIT_NONE) {
            return sz;
        }
        // Like NONE, RFU adds nothing beyond the option byte.
        if (this.option == OPTION_BIT_RFU) {
            return sz;
        }
        if (this.option != OPTION_BIT_EPC_NO_ADDR) {
            sz += 4;    // Unit32_t
        }
        if ((this.option & OPTION_BIT_LEN_2BYTE) != 0) {
            sz += 2;    // uint16_t
        } else {
            sz += 1;    // uint8_t
        }
        if (this.lenght > 0 && this.data != null) {
            sz += this.lenght;
        }
        return sz;// 数据包总长度
    }


    /**
     * Writes the address, then the length, then data, in the same order and under the same
     * conditions as getPutSize, so the two methods must change together.
     */
    public void put(ByteStream bs) {
        // 判断，并组合数据包
        if (this.option == OPTION_BIT_NONE) {
            return;
        }
        if (this.option == OPTION_BIT_RFU) {
            return;
        }
        if (this.option != OPTION_BIT_EPC_NO_ADDR) {
            bs.putMsb(this.address);
        }
        if ((this.option & OPTION_BIT_LEN_2BYTE) != 0) {
            bs.putMsb((short)(lenght&0xffff));    // data长度2字节
        } else {
            bs.putMsb((byte)(lenght&0xff));
        }
        // 写入data区间的内容
        if (this.option != OPTION_BIT_NONE
                && this.lenght > 0) {
            if (this.data != null) {
                if (this.data.length > 0) {
                    bs.putMsb(this.data);
                } else {
                    System.err.println("data.length is (0)");
                }
            } else {
                System.err.println("data is (null)!");
            }
        }
    }

    /**
     * 计算出EPC数据的实际长度 slr5300
     * @param total 总字节数
     * @return 去掉头部各字段后剩下的字节数，不足时为0
     */
    int getEpcLen(int total) {
        int sz = 1; // option
        sz += 2;    // metaflags

        // 判断每个metaflags是否设置(读数 RSSI ant id 频率 时间 ...）
        if ((this.metaFlags & META_FLAG_COUNT) != 0) {
            sz += 1;
        }
        if ((this.metaFlags & META_FLAG_RSSI) != 0) {
            sz += 1;
        }
        if ((this.metaFlags & META_FLAG_ANT) != 0) {
            sz += 1;
        }
        if ((this.metaFlags & META_FLAG_FREQ) != 0) {
            sz += 3;
        }
        if ((this.metaFlags & META_FLAG_TIME) != 0) {
            sz += 4;
        }
        if ((this.metaFlags & META_FLAG_RFU) != 0) {
            sz += 2;
        }
        if ((this.metaFlags & META_FLAG_PROTOCOL) != 0) {
            sz += 1;
        }
        if ((this.metaFlags & META_FLAG_LENGHT) != 0) {
            sz += 2;// 数据 uint16_t length;
        }
        sz += 2;    // 标签PC

        if (total > sz) {
            return total - sz;
        } else {
            return 0;
        }
    }

    public void get(ByteStream bs) {
        // Cleared first, so a response without OPTION_BIT_META_FLAGS is decoded with no optional
        // fields rather than with the previous flags.
        metaFlags = 0;

        // 注意顺序！
        this.option = bs.get(this.option);
        if ((this.option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }
        // The tag decoder continues from where the header ended, so option and metaFlags must be
        // read before it.
        tag.get(bs, metaFlags);
    }

    /**
     * Parses the same header as get, but hands off to the tag's getX.
     */
    public void getX(ByteStream bs) {
        metaFlags = 0;

        // 注意顺序！
        this.option = bs.get(this.option);
        if ((this.option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }
        tag.getX(bs, metaFlags);
    }

    /**
     * For callers that have already read the option byte: the argument only decides whether
     * metaFlags is read, and this.option is left unchanged.
     */
    public void get(ByteStream bs, byte option) {
        metaFlags = 0;
        if ((option & OPTION_BIT_META_FLAGS) != 0) {
            metaFlags = bs.getMsb(metaFlags);
        }
        tag.get(bs, metaFlags);
    }

    /**
     * Reads metaFlags unconditionally, assuming it comes next in the stream with no option byte in
     * front.
     */
    public void getMetaFlags(ByteStream bs) {
        metaFlags = bs.getMsb(metaFlags);
        tag.get(bs, metaFlags);
    }

    @Override
    public String toString() {
        return "XSelect{" +
                "option=" + option +
                ",metaFlags=" + metaFlags +
                ",address=" + address +
                ",lenght=" + lenght +
                ",data=" + Arrays.toString(data) +
                ",tag=" + tag +
                '}';
    }
}
