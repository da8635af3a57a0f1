/*
 * Describes a tag select filter and parses the records that come back. The option byte picks the
 * memory bank and the encoding of what follows. put writes the address, length and filter data
 * after the caller has written the option byte, and getPutSize predicts the total size. On the
 * receive side, get, getX and getMetaFlags read metaFlags and hand the stream to the owned XAckTag
 * to decode the tag record.
 */
package com.jalrator.rfidlib.rfid.slr1200;

import com.jalrator.rfidlib.bytes.ByteStream;

import java.util.Arrays;

@SuppressWarnings({"StringConcatenationInLoop", "unused"})
public class XSelect {

    // Values 0 to 5 name a memory bank or mode. 0x08 inverts the match, 0x10 means a metaFlags
    // word follows, and 0x20 widens the length field to two bytes. put and getPutSize compare
    // option with == for NONE, RFU and EPC_NO_ADDR, so 0x21 does not count as EPC_NO_ADDR and does
    // write an address.
    public final static int OPTION_BIT_NONE = 0x00;
    public final static int OPTION_BIT_EPC_NO_ADDR = 0x01;
    public final static int OPTION_BIT_TID = 0x02;
    public final static int OPTION_BIT_USR = 0x03;
    public final static int OPTION_BIT_EPC = 0x04;
    public final static int OPTION_BIT_RFU = 0x05;
    public final static int OPTION_BIT_INVERT = 0x08;
    public static final int OPTION_BIT_META_FLAGS = 0x10;
    public static final int OPTION_BIT_LEN_2BYTE = 0x20;

    // These bits match the tests in XAckTag.get. META_FLAG_EPC, being zero, selects no metadata.
    public final static int META_FLAG_EPC = 0x00;
    public final static int META_FLAG_COUNT = 0x01;
    public final static int META_FLAG_RSSI = 0x02;
    public final static int META_FLAG_ANT = 0x04;
    public final static int META_FLAG_FREQ = 0x08;
    public final static int META_FLAG_TIME = 0x10;
    public final static int META_FLAG_RFU = 0x20;
    public final static int META_FLAG_PROTOCOL = 0x40;
    public final static int META_FLAG_LENGHT = 0x80;

    public byte option;
    public short metaFlags;
    public int address;
    public short lenght;
    public byte[] data;
    public XAckTag tag = new XAckTag();

    private final static boolean DEBUG = true;
    private final static String TAG = XSelect.class.getSimpleName();

    // The first two constructors leave metaFlags at 0. A null dat throws a NullPointerException at
    // clone. lenght is dat.length cast to short.
    public XSelect(int opt, byte[] dat) {
        this.option = (byte) (opt & 0xff);
        this.address = 0;
        // Cloning keeps later changes to the caller's array out of this filter.
        this.data = dat.clone();
        this.lenght = (short) dat.length;
    }

    public XSelect(int opt, int addr, byte[] dat) {
        this.option = (byte) (opt & 0xff);
        this.address = addr;
        this.data = dat.clone();
        this.lenght = (short) dat.length;
    }

    public XSelect(int opt) {
        this.option = (byte) (opt & 0xff);
        this.address = 0;
        this.data = null;
        this.lenght = 0;
        // This is 0x07, so replies are expected to carry the read count, RSSI and antenna id.
        this.metaFlags = META_FLAG_COUNT | META_FLAG_RSSI | META_FLAG_ANT;
    }

    // Must agree byte for byte with the option byte that callers put, then put. NONE and RFU give
    // just the option byte; EPC_NO_ADDR skips
    // the 4-byte address. E.g. option 0x04 with 12 data bytes gives 1+4+1+12 = 18.
    public int getPutSize() {
        int sz = 1;
        if (option == XSelect.OPTION_BIT_NONE) return sz;
        if (option == XSelect.OPTION_BIT_RFU) return sz;
        if (option != XSelect.OPTION_BIT_EPC_NO_ADDR) sz += 4;
        if ((option & OPTION_BIT_LEN_2BYTE) != 0) sz += 2;
        else sz += 1;
        if ((lenght > 0) && (data != null)) {
            sz += lenght;
        }
        return sz;
    }

    public void put(ByteStream bs) {
        // NONE and RFU write nothing, which matches getPutSize counting only the option byte for
        // them.
        if (option == XSelect.OPTION_BIT_NONE) return;
        if (option == XSelect.OPTION_BIT_RFU) return;
        if (option != XSelect.OPTION_BIT_EPC_NO_ADDR)
            bs.putMsb(address);
        // Without 0x20, only the low 8 bits of lenght are sent. For example, 300 is sent as 0x2C =
        // 44.
        if ((option & OPTION_BIT_LEN_2BYTE) != 0)
            bs.putMsb((short) (lenght & 0xffff));
        else
            bs.putMsb((byte) (lenght & 0xff));
        if (option != XSelect.OPTION_BIT_NONE) {
            if (lenght > 0) {
                if (data != null) {
                    if (data.length > 0)
                        bs.putMsb(data);
                    else System.err.println("data.length is (0)");
                } else System.err.println("data is (null)!");
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    int getEpcLen(int total) {
        int sz = 1;
        sz += 2;
        if ((metaFlags & META_FLAG_COUNT) != 0) sz++;
        if ((metaFlags & META_FLAG_RSSI) != 0) sz++;
        if ((metaFlags & META_FLAG_ANT) != 0) sz++;
        if ((metaFlags & META_FLAG_FREQ) != 0) sz += 3;
        if ((metaFlags & META_FLAG_TIME) != 0) sz += 4;
        if ((metaFlags & META_FLAG_RFU) != 0) sz += 2;
        if ((metaFlags & META_FLAG_PROTOCOL) != 0) sz++;
        if ((metaFlags & META_FLAG_LENGHT) != 0) sz += 2;
        sz += 2;
        if (total > sz) return total - sz;
        return 0;
    }

    // metaFlags is reset first so a value from an earlier record cannot leak in. Without option
    // bit 0x10, the tag record is read with no metadata.
    public void get(ByteStream bs) {
        this.metaFlags = 0;
        this.option = bs.get(option);
        if ((this.option & OPTION_BIT_META_FLAGS) != 0) this.metaFlags = bs.getMsb(this.metaFlags);
        tag.get(bs, this.metaFlags);
    }

    // This works like get, except that tag.getX sizes the EPC from the bytes left in the stream.
    public void getX(ByteStream bs) {
        this.metaFlags = 0;
        this.option = bs.get(option);
        if ((this.option & OPTION_BIT_META_FLAGS) != 0) this.metaFlags = bs.getMsb(this.metaFlags);
        tag.getX(bs, this.metaFlags);
    }

    // The caller has already consumed the option byte and passes it in, and the option field is
    // not updated.
    public void get(ByteStream bs, byte option) {
        this.metaFlags = 0;
        if ((option & OPTION_BIT_META_FLAGS) != 0) this.metaFlags = bs.getMsb(this.metaFlags);
        tag.get(bs, this.metaFlags);
    }

    // metaFlags is read unconditionally, and no option byte is read or stored.
    public void getMetaFlags(ByteStream bs) {
        this.metaFlags = bs.getMsb(this.metaFlags);
        tag.get(bs, this.metaFlags);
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
