/*
 * Holds one RFID tag's read result: the PC word, the EPC, TID, user and RFU byte arrays, and the
 * RSSI, antenna, read count and time. The constructors, setters and OnReadWrite store the EPC and
 * TID together with a quick 16-bit checksum (makeFastCrc). isMatchEpc and isMatchTid use that
 * checksum to reject mismatches before comparing bytes, so the checksum must be recomputed
 * whenever those arrays change. Static flags shared by every instance control how getTextEpc
 * renders the EPC and which key compareTo sorts by, and updateSetup loads or stores them. checkCrc
 * and makeCrc compute the Gen2 CRC-16 over the PC followed by the byte-reversed EPC.
 */
package com.jalrator.rfidlib.rfid;

import com.jalrator.rfidlib.bytes.ByteFile;
import com.jalrator.rfidlib.bytes.IByteReadWrite;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.SDK;
import com.jalrator.rfidlib.comm.SetupReadWrite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能: EPC标签
 */

public class TagItem implements Comparable<TagItem>, IByteReadWrite {
    /**
     * These static flags are shared by all instances, so changing one alters the text and sort
     * order of every tag at once.
     */
    public static boolean UseShowEpcUtf8 = true; // 使用UTF8显示
    public static boolean UseShowEpcInvert = false; // 倒序
    public static boolean UseRecordTimes = true;
    public static boolean UseCheckRssi = false;

    public static final int SORT_BY_INDEX = 0;
    public static final int SORT_BY_EPC = 1;
    public static final int SORT_BY_RSSI = 2;
    public static final int SORT_BY_TIME = 3;
    public static final int SORT_BY_COUNT = 4;
    /**
     * Chooses the key compareTo uses; a value outside 0 to 4 makes compareTo return 0, so all
     * items compare equal.
     */
    public static int sortType = SORT_BY_INDEX; // 排序方式
    public static boolean sortOrder = true; // 升序
    public boolean upload = false; // 上传
    /**
     * Filled by updateAntRssi with up to three distinct RSSI values taken from arrayAnt, strongest
     * first.
     */
    public int[] arrayRssi = new int[3]; // 保存三个RSSI值
    /**
     * Each slot packs an antenna number in bits 16-30 and an RSSI in the low 16 bits (see
     * makeAntRssi); a slot equal to 0 counts as empty.
     */
    public int[] arrayAnt = new int[8]; // 保存天线号和信号质量

    private int index;   // 标签序号
    public int rssi;    // 标签信号质量
    public short pc;    // 标签PC
    public int crc;     // 标签CRC查验码
    public byte[] epc;
    public byte[] tid;
    public byte[] user;
    public byte[] rfu;
    public short epcCrc;
    public short tidCrc;
    public int ant;
    public int count;
    public long time;
    public long first;
    public Object tag;
    public int drawX = 0, drawY = 0;
    public boolean selected = false;
    public List<Long> listTime = new ArrayList<>();

    /**
     * 构造函数
     *
     * @params: rssi 信号质量; pc 标签PC值; epc 标签EPC值; crc 标签CRC查验码
     */
    public TagItem(int _rssi, short _pc, byte[] _epc, int _crc) {
        this.rssi = _rssi;
        this.pc = _pc;
        // The EPC is cloned so later writes to the caller's array cannot desync it from epcCrc; a
        // null EPC leaves epc null and epcCrc 0.
        if (_epc != null)
            this.epc = _epc.clone();
        this.epcCrc = makeFastCrc(this.epc);
        this.crc = _crc;
        this.ant = 0;
    }

    public TagItem(int _rssi, short _pc, byte[] _epc, byte[] _tid, int _crc) {
        this.rssi = _rssi;
        this.pc = _pc;
        if (_epc != null) {
            this.epc = _epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        // With no TID, tid stays null and tidCrc 0, so equalTo skips the TID comparison for this
        // tag.
        if (_tid != null) {
            this.tid = _tid.clone();
            this.tidCrc = makeFastCrc(this.tid);
        }
        this.crc = _crc;
        this.ant = 0;
    }

    public TagItem(int _rssi, short _pc, byte[] _epc, int _crc, int _ant) {
        this.rssi = _rssi;
        this.pc = _pc;
        if (_epc != null) {
            this.epc = _epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        this.crc = _crc;
        this.ant = _ant;
    }

    public TagItem(TagItem item) {
        index = item.index;
        pc = item.pc;
        crc = item.crc;
        ant = item.ant;
        tag = item.tag;
        rssi = item.rssi;
        time = item.time;
        first = item.first;
        count = item.count;
        selected = item.selected;
        // arrayRssi and arrayAnt are shared with the source rather than cloned, so slot writes in
        // one object show up in the other; updateAntRssi assigns a new arrayRssi, which ends that
        // sharing for arrayRssi only. upload is not copied and starts false.
        arrayRssi = item.arrayRssi;
        arrayAnt = item.arrayAnt;
        drawX = item.drawX;
        drawY = item.drawY;
        if (item.epc != null) {
            this.epc = item.epc.clone();
            this.epcCrc = makeFastCrc(this.epc);
        }
        if (item.tid != null) {
            this.tid = item.tid.clone();
            this.tidCrc = makeFastCrc(this.tid);
        }
        if (item.user != null)
            this.user = item.user.clone();
        if (item.rfu != null)
            this.rfu = item.rfu.clone();

        // listTime is a new list for each instance, so copying its elements gives an independent
        // list holding the same Long values.
        listTime.clear();
        listTime.addAll(item.listTime);
    }

    /**
     * Only bytes at even indices affect the result: each one is XORed into the low byte and, if a
     * byte follows it, also into the high byte, and the loop then skips that following byte.
     * Example {0x12,0x34,0x56}: 0x0012, then 0x1212, then 0x1244. Null and empty arrays both give
     * 0, so this is only a prefilter and the byte loops decide equality.
     */
    private static short makeFastCrc(byte[] data) {
        if (data == null) {
            return 0;
        }
        if (data.length == 0) {
            return 0;
        }

        int d = 0;
        for (int i = 0; i < data.length; i++) {
            d ^= data[i] & 0xFF;
            if (i + 1 < data.length) {
                d ^= (data[i] & 0xFF) << 8;
                i++;
            }
        }
        return (short) (d & 0xFFFF);
    }

    /**
     * Null on either side gives false, and the PC words must match. TIDs are compared only when
     * both tags have one; otherwise the EPC alone decides.
     */
    private static boolean equalTo(TagItem tagA, TagItem tagB) {
        if (tagA == null) {
            return false;
        }
        if (tagB == null) {
            return false;
        }

        if (tagA.pc != tagB.pc) {
            return false;
        }

        if (tagA.tid != null && tagB.tid != null) {
            if (!tagA.isMatchTid(tagB.tid)) {
                return false;
            }
        }

        return tagA.isMatchEpc(tagB.epc);
    }

    public boolean equal(TagItem pb) {
        return equalTo(this, pb);
    }

    /**
     * 销毁
     */
    public void release() {
        // Only the data arrays are dropped and epcCrc/tidCrc keep their old values; with epc null,
        // isMatchEpc returns false afterward.
        if (this.epc != null) {
            this.epc = null;
        }

        if (tid != null) {
            tid = null;
        }
        if (user != null) {
            user = null;
        }
        if (rfu != null) {
            rfu = null;
        }
    }


    /**
     * Builds the PC big-endian followed by the EPC in reverse order. Example: pc 0x3000 with epc
     * {0xAA,0xBB} gives {0x30,0x00,0xBB,0xAA}. A null EPC gives null, which make_Gen2_Crc16 turns
     * into 0.
     */
    private static byte[] makeMsbArray(short pc, byte[] epc) {
        if (epc != null) {
            byte[] array = new byte[epc.length + 2];
            array[0] = (byte) ((pc >> 8) & 0xFF);
            array[1] = (byte) (pc & 0xFF);
            for (int i = 0; i < epc.length; i++) {
                array[i + 2] = (epc[epc.length - i - 1]);
            }
            return array;
        }

        return null;
    }

    public boolean checkCrc() {
        int crcX = make_Gen2_Crc16(makeMsbArray(pc, epc));
        // Both sides are cast to short, so only the low 16 bits of crc take part in the
        // comparison.
        return (short) crcX == (short) crc;
    }

    /**
     * 组合成CRC校验
     */
    public static int makeCrc(short _pc, byte[] _epc) {
        return make_Gen2_Crc16(makeMsbArray(_pc, _epc));
    }

    /**
     * 计算pc值
     */
    public static short makePC(byte[] _epc) {
        short pc = 0;
        if (_epc != null) {
            // Division binds tighter than the mask, so this is the EPC length in 16-bit words,
            // rounded up and limited to 5 bits, then moved to bits 11-15. A 12-byte EPC gives 6 <<
            // 11 = 0x3000; a 63-byte EPC gives 32 & 0x1F = 0.
            pc = (short) ((_epc.length + 1) / 2 & 0x1F);
            pc = (short) (pc << 11);
        }
        return pc;
    }

    /**
     * 克隆
     */
    public TagItem clone() {
        return new TagItem(this);
    }

    public byte[] getEpc() {
        return epc;
    }

    /**
     * Text is shown when UseShowEpcUtf8 is set and the bytes pass isValidEpcString; otherwise the
     * EPC is shown as reversed hex.
     */
    public String getTextEpc() {
        if (UseShowEpcUtf8) {
            if (isValidEpcString(epc)) {
                return getEpcString();
            }
        }

        return getTextEpcMsb();
    }

    /**
     * Only 0x00 and 0xFF are treated as padding; no other byte is checked against UTF-8 sequence
     * rules.
     */
    private boolean isUtf8Byte(int c) {
        if (c == 0x00) {
            return false;
        } else if (c == 0xFF) {
            return false;
        }

        return true;
    }

    /**
     * Accepts the array when every 0x00/0xFF byte lies in one trailing run. {0x41,0x42,0x00,0x00}
     * gives countAll 2 and countLast 2, so it is accepted; {0x41,0x00,0x42} gives 1 against 0, so
     * it is rejected. An empty array is accepted.
     */
    private boolean isValidEpcString(byte[] array) {
        if (array == null) {
            return false;
        }

        int countAll = 0;
        int countLast = 0;

        for (byte b : array) {
            if (!isUtf8Byte(b & 0xFF)) {
                countAll++;
            }
        }

        for (int i = array.length - 1; i >= 0; --i) {
            if (!isUtf8Byte(array[i] & 0xFF)) {
                countLast++;
            } else {
                break;
            }
        }

        if (countAll != countLast) {
            return false;
        }

        return true;
    }

    /**
     * 比较两个epc是否相同
     *
     * @params: aEpc 待比较的EPC
     * @return: boolean 是否相同
     */
    boolean isMatchEpc(byte[] aEpc) {
        if (aEpc == null) {
            return false;
        }
        if (epc == null) {
            return false;
        }

        if (aEpc.length != this.epc.length) {
            return false;
        }

        // The stored epcCrc must match the current epc bytes; an array changed in place after
        // setEpc can make equal EPCs fail here.
        short fCrc = makeFastCrc(aEpc);
        if (fCrc != epcCrc) {
            return false;
        }

        for (int i = 0; i < aEpc.length; i++) {
            if (epc[i] != aEpc[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works like isMatchEpc, using tid and tidCrc.
     */
    boolean isMatchTid(byte[] aTid) {
        if (aTid == null) {
            return false;
        }
        if (tid == null) {
            return false;
        }

        if (aTid.length != tid.length) {
            return false;
        }

        short fCrc = makeFastCrc(aTid);
        if (fCrc != tidCrc) {
            return false;
        }

        for (int i = 0; i < aTid.length; i++) {
            if (tid[i] != aTid[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * 每spc个字符一组打印EPC标签
     *
     * @return: string 分组后的文本
     */
    public String getTextSpaceEpc(int spc) {
        // A space follows every spc-th character, including a trailing one when the length is a
        // multiple of spc: "ABCDEF" gives "ABCD EF" with spc 4 and "ABC DEF " with spc 3. An spc
        // of 0 on a non-empty string throws ArithmeticException.
        String s = getTextEpc();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (i % spc == spc - 1)
                sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * 每spc个字符一组打印TID标签
     */
    public String getTextSpaceTid(int spc) {
        // A null TID yields "(x)", which is grouped the same way.
        String s = getTextTidMsb();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (i % spc == spc - 1)
                sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * 每spc个字符一组打印USR数据
     */
    public String getTextSpaceUsr(int spc) {
        String s = getTextUsrMsb();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (i % spc == spc - 1)
                sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * 每spc个字符一组打印Rfu数据
     */
    public String getTextSpaceRfu(int spc) {
        String s = getTextRfuMsb();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(s.charAt(i));
            if (i % spc == spc - 1)
                sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Cuts the string at its first NUL character, which strips the zero padding that
     * isValidEpcString allowed; null stays null.
     */
    private static synchronized String trimZero(String s) {
        if (s != null) {
            if (s.length() > 0) {
                char[] array = s.toCharArray();
                int arrayLen = 0;
                for (char value : array) {
                    if (value == 0) {
                        break;
                    }

                    arrayLen++;
                }

                char[] newArray = new char[arrayLen];
                System.arraycopy(array, 0, newArray, 0, newArray.length);
                return new String(newArray);
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * epc must be non-null here, which getTextEpc ensures through isValidEpcString.
     * SDK.TAG_CHARSET is a charset name; if it is unsupported, s stays "" and "" is returned.
     */
    private String getEpcString() {
        String s = "";
        try {
            if (UseShowEpcInvert) {
                byte[] invertEpc = new byte[epc.length];
                for (int i = 0; i < invertEpc.length; i++) {
                    invertEpc[i] = epc[epc.length - i - 1];
                }
                s = new String(invertEpc, SDK.TAG_CHARSET);
            } else {
                s = new String(epc, SDK.TAG_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return trimZero(s);
    }


    /**
     * 按字节存储顺序输出EPC十六进制文本
     *
     * @return: string EPC标签文本
     */
    public String getTextEpcLsb() {
        // Bytes appear in array order, e.g. {0x01,0x02} gives "0102". Arrays of 0 or 1 byte yield
        // "".
        StringBuilder sb = new StringBuilder();
        if (epc != null) {
            if (epc.length > 1) {
                for (byte b : epc) {
                    sb.append(String.format("%02X", b));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Bytes appear from the last index down, so {0x01,0x02} gives "0201".
     */
    public String getTextEpcMsb() {
        StringBuilder sb = new StringBuilder();
        if (epc != null) {
            if (epc.length > 1) {
                for (int i = epc.length - 1; i >= 0; i--) {
                    sb.append(String.format("%02X", epc[i]));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Unlike the EPC methods, a null TID gives "(x)", while a 0- or 1-byte TID still gives "".
     */
    public String getTextTidMsb() {
        StringBuilder sb = new StringBuilder();
        if (tid != null) {
            if (tid.length > 1) {
                for (int i = tid.length - 1; i >= 0; i--) {
                    sb.append(String.format("%02X", tid[i]));
                }
            }
        } else {
            sb.append("(x)");

        }

        return sb.toString();
    }

    public String getTextUsrMsb() {
        StringBuilder sb = new StringBuilder();
        if (user != null) {
            if (user.length > 1) {
                for (int i = user.length - 1; i >= 0; i--) {
                    sb.append(String.format("%02X", user[i]));
                }
            }
        } else {
            sb.append("(x)");

        }

        return sb.toString();
    }

    public String getTextRfuMsb() {
        StringBuilder sb = new StringBuilder();
        if (rfu != null) {
            if (rfu.length > 1) {
                for (int i = rfu.length - 1; i >= 0; i--) {
                    sb.append(String.format("%02X", rfu[i]));
                }
            }
        } else {
            sb.append("(x)");

        }

        return sb.toString();
    }

    public void setEpc(byte[] epc) {
        // The caller's array is stored without cloning, so changing it afterward leaves epcCrc
        // stale.
        this.epc = epc;
        this.epcCrc = makeFastCrc(this.epc);
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    public void setTid(byte[] tid) {
        this.tid = tid;
        this.tidCrc = makeFastCrc(this.tid);
    }

    /**
     * Builds an opaque ARGB colour: red is the XOR of bytes 0-3, green of 4-7 and blue of 8-11.
     * Bytes 0x01,0x02,0x04,0x08 give red 0x0F. EPCs shorter than 12 bytes return 0.
     */
    public int getColorByEpc() {
        int color = 0;
        if ((epc != null) && (epc.length >= 12)) {
            int r = (epc[0] ^ epc[1] ^ epc[2] ^ epc[3]);
            int g = (epc[4] ^ epc[5] ^ epc[6] ^ epc[7]);
            int b = (epc[8] ^ epc[9] ^ epc[10] ^ epc[11]);

            color = 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        }

        return color;
    }

    public static int getAnt(int n) {
        return (n >> 16) & 0x7FFF;
    }

    /**
     * RSSI is held as an unsigned 16-bit field, so a negative RSSI such as -60 reads back as
     * 65476.
     */
    public static int getRssi(int n) {
        return n & 0xFFFF;
    }

    public static int makeAntRssi(int ant, int rssi) {
        // Antenna numbers above 0 are stored one lower, so antennas 0 and 1 both pack to 0.
        // Example: makeAntRssi(3, 50) = (2 << 16) | 50 = 0x20032.
        if (ant > 0)
            ant--;
        return ((ant & 0x7FFF) << 16) | (rssi & 0xFFFF);
    }

    /**
     * Tries three things in order: update the slot whose antenna matches, else take the first zero
     * slot, else replace the weakest slot when the new RSSI is stronger. It returns false only
     * when every slot is at least as strong as the new value.
     */
    private boolean findAntAndRssi(TagItem target, int ant, int rssi) {
        for (int i = 0; i < target.arrayAnt.length; i++) {
            int antIndex = getAnt(target.arrayAnt[i]);
            if (antIndex == ant) {
                target.arrayAnt[i] = makeAntRssi(antIndex, rssi); // 最新信号质量值
                return true;
            }
        }

        // 查找一个空位置，设置天线号和信号质量
        for (int i = 0; i < target.arrayAnt.length; i++) {
            if (target.arrayAnt[i] == 0) {
                target.arrayAnt[i] = makeAntRssi(ant, rssi); // 第一次接入，更新标签天线编号和信号质量
                return true;
            }
        }

        // 查找最小的并修改最小的
        {
            // 65535 is the largest value getRssi can return, so any slot lowers it.
            int minRssi = 65535;
            for (int i = 0; i < target.arrayAnt.length; i++) {
                int rss = getRssi(target.arrayAnt[i]);
                if (minRssi > rss) {
                    minRssi = rss;
                }
            }

            // 新标签信号质量强则切换为强的位置
            if (minRssi < rssi) {
                for (int i = 0; i < target.arrayAnt.length; i++) {
                    int rss = getRssi(target.arrayAnt[i]);
                    if (minRssi == rss) {
                        target.arrayAnt[i] = makeAntRssi(ant, rssi);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void updateAntRssi() {
        int[] arssi = new int[3];
        // The first pass finds the maximum.
        for (int antRssi : arrayAnt) {
            int rss = getRssi(antRssi);
            if (arssi[0] < rss) {
                arssi[0] = rss;
            }
        }

        // The next two strongest follow the strongest.
        for (int antRssi : arrayAnt) {
            int rss = getRssi(antRssi);
            if (rss < arssi[0] && arssi[1] < rss) {
                arssi[2] = arssi[1];
                arssi[1] = rss;
            } else if (rss < arssi[1] && arssi[2] < rss) {
                arssi[2] = rss;
            }
        }
        // A new array replaces arrayRssi rather than being written into the old one.
        arrayRssi = arssi;
    }

    public boolean isMatch(String txt) {
        String s = getTextEpc();
        // Case-insensitive substring test on the displayed EPC text; an empty txt matches every
        // tag and a null txt throws.
        return s.toUpperCase().contains(txt.toUpperCase());
    }


    @Override
    public int compareTo(TagItem o) {

        // Results follow the static sortType and sortOrder at call time, so both should stay fixed
        // while a sort runs.
        switch (sortType) {
            case SORT_BY_INDEX: {
                if (sortOrder) {
                    return index - o.index;
                } else {
                    return o.index - index;
                }
            }
            case SORT_BY_EPC: {
                if (sortOrder) {
                    return getTextEpc().compareTo(o.getTextEpc());
                } else {
                    return o.getTextEpc().compareTo(getTextEpc());
                }
            }
            case SORT_BY_RSSI: {
                if (sortOrder) {
                    return rssi - o.rssi;
                } else {
                    return o.rssi - rssi;
                }
            }
            case SORT_BY_TIME: {
                if (sortOrder) {
                    return (int) (time - o.time);
                } else {
                    return (int) (o.time - time);
                }
            }
            case SORT_BY_COUNT: {
                if (sortOrder) {
                    return count - o.count;
                } else {
                    return o.count - count;
                }
            }
        }

        return 0;
    }

    /**
     * The same key names are used whether writing or reading; each call's return value is assigned
     * back, so with write false the stored values replace the current ones. Only these four static
     * flags are persisted.
     */
    public static void updateSetup(Context context, boolean write) {
        final String PF_SETUP = "tag_item_setup"; // 参数键名前缀
        SetupReadWrite sr = new SetupReadWrite(context, write);
        sortType = sr.readWrite(PF_SETUP + "sortType", sortType);
        sortOrder = sr.readWrite(PF_SETUP + "sortOrder", sortOrder);
        UseShowEpcUtf8 = sr.readWrite(PF_SETUP + "UseShowEpcUtf8", UseShowEpcUtf8);
        UseShowEpcInvert = sr.readWrite(PF_SETUP + "UseShowEpcInvert", UseShowEpcInvert);
    }

    /**
     * MSB-first CRC-16: each byte is XORed into the high byte and shifted through 8 rounds with
     * the given polynomial, and the result is complemented at the end. The loop stops after len
     * bytes or at the array's end, whichever comes first.
     */
    private static short make_Gen2_Crc16(short preset, short poly, byte[] array, int offset, int len) {
        int crc_16 = 0;
        int pos = 0;
        int d = 0;
        crc_16 = (preset & 0x0000FFFF);

        for (int i = 0; (i < len) && (pos + offset < array.length); i++) {
            d = ((array[offset + pos] & 0x000000FF));
            crc_16 = crc_16 ^ (d << 8);
            crc_16 = crc_16 & 0x0000FFFF;
            pos++;

            for (int j = 0; j < 8; j++) {
                if ((crc_16 & 0x00008000) != 0) {
                    crc_16 = crc_16 << 1;
                    crc_16 = crc_16 & 0x0000FFFF;
                    crc_16 = crc_16 ^ poly;
                    crc_16 = crc_16 & 0x0000FFFF;
                } else {
                    crc_16 = crc_16 << 1;
                    crc_16 = crc_16 & 0x0000FFFF;
                }
            }
        }
        crc_16 = crc_16 ^ 0x0000FFFF;
        return (short) crc_16;
    }

    private static short make_Gen2_Crc16(short preset, short poly, byte[] array) {
        return make_Gen2_Crc16(preset, poly, array, 0, array.length);
    }

    /**
     * CRC校验
     */
    private static short make_Gen2_Crc16(byte[] array) {
        if (array != null) {
            // Preset 0xFFFF and polynomial 0x1021 are the EPC Gen2 CRC-16 parameters; a null array
            // gives 0.
            return make_Gen2_Crc16((short) 0xFFFF, (short) 0x1021, array, 0, array.length);
        } else {
            return 0;
        }
    }

    @Override
    public void OnReadWrite(ByteFile bf) {
        // The field order here is the byte layout used both to save and to load, so reordering or
        // inserting fields changes the format. first, tag, upload, arrayAnt, arrayRssi and
        // listTime are not stored.
        index = bf.readWrite(index);
        pc = bf.readWrite(pc);
        rssi = bf.readWrite(rssi);
        epc = bf.readWrite(epc);
        // The arrays are assigned directly here, bypassing setEpc and setTid, so the checksums
        // must be recomputed right away.
        epcCrc = makeFastCrc(epc);
        tid = bf.readWrite(tid);
        tidCrc = makeFastCrc(tid);
        user = bf.readWrite(user);
        rfu = bf.readWrite(rfu);
        crc = bf.readWrite(crc);
        ant = bf.readWrite(ant);
        count = bf.readWrite(count);
        time = bf.readWrite(time);
        drawX = bf.readWrite(drawX);
        drawY = bf.readWrite(drawY);
        selected = bf.readWrite(selected);
    }

    /**
     * Writes lowercase hex with a comma after every byte, e.g. {0x0A,0xFF} gives
     * "array[2]={0a,ff,}"; a null array gives a fixed marker instead.
     */
    private static String arrayToString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        if (array == null) {
            sb.append("array[]={空}");
        } else {
            sb.append("array[");
            sb.append(array.length);
            sb.append("]={");
            for (byte value : array) {
                sb.append(String.format("%02x,", value));
            }

            sb.append("}");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "TagItem{" +
                "index=" + index +
                ",rssi=" + rssi +
                ",pc=" + pc +
                ",crc=" + crc +
                ",epc=" + arrayToString(epc) +
                ",tid=" + arrayToString(tid) +
                ",rfu=" + arrayToString(rfu) +
                ",usr=" + arrayToString(user) +
                ",epcCrc=" + epcCrc +
                ",tidCrc=" + tidCrc +
                ",ant=" + ant +
                ",cnt=" + count +
                ",time=" + time +
                ",first=" + first +
                ",tag=" + tag +
                ",arrayRssi=" + Arrays.toString(arrayRssi) +
                ",arrayAnt=" + Arrays.toString(arrayAnt) +
                ",drawX=" + drawX +
                ",drawY=" + drawY +
                ",selected=" + selected +
                '}';
    }


}
