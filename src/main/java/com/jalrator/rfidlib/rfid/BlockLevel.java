/*
 * Keeps a resizable list of boolean flags, one per item, and packs them into bit masks. Flags are
 * set and read by index, and indexes outside the list are ignored. findPageMask packs one 128-item
 * page into 16 bytes, where bit j of byte i is item page*128+i*8+j. makeBlock builds a three-level
 * summary in 32-bit words, where a bit is set only when every item under it is set, and toString
 * prints those words. resize, clean, reset, makeBlock and findPageMask lock on the instance;
 * setIndex, getIndex and getBlockCount do not.
 */
package com.jalrator.rfidlib.rfid;

import java.util.ArrayList;
import java.util.List;

/**
 * 该数组代表Epc的块区域数据
 */
public class BlockLevel {

    /**
     * 128 items per page fill exactly PAGE_BYTES × BYTE_BITS = 16 × 8 bits.
     */
    public static final int PAGE_ITEMS = 128;  // 每页项数
    public static final int BYTE_BITS = 8;
    public static final int PAGE_BYTES = 16; // 页字节数

    public short page = 0;
    public short index = 0;
    public List<Boolean> list = new ArrayList<>();

    /**
     * Every flag starts false; a count of zero or less gives an empty list.
     */
    public BlockLevel(int items) {
        // 创建对应页数
        list.clear();

        for (int i = 0; i < items; ++i) {
            list.add(false);
        }
    }

    /**
     * A different count drops every existing flag and refills with false; the same count keeps the
     * flags as they are.
     */
    public synchronized void resize(int items) {
        // 创建对应页数
        if (items != list.size()) {

            list.clear();
            for (int i = 0; i < items; ++i) {
                list.add(false);
            }
        }
    }

    // 系统页对应的索引
    public void setIndex(int index, boolean b) {
        // An index outside 0..size-1 only prints a message and changes nothing.
        if (index >= 0 && index < list.size()) {
            list.set(index, b);
        } else {
            System.err.println("setIndex(index:" + index + ",onoff:" + b + ")");
        }
    }

    // 二级页对应的索引
    private void setLevelData(int level, int index, boolean b) {

        final int BIT_MAX = (1024 / 32);   // bits
        if (list.size() < 1)
            return;

        int step = 0;
        int st = 0;
        int ed = 0;

        // Level 0 covers a run of 1024 items, level 1 a run of 32, and any other level a single
        // item. For example, level 1 with index 1 sets items 32 to 63, and items past the list end
        // are skipped.
        if (level == 0) {
            step = 1024;
        } else if (level == 1) {
            step = BIT_MAX;
        } else {
            step = 1;
        }

        st = step * index;
        ed = st + step;

        for (int i = st; i < ed; i++) {

            if (i < list.size()) {
                list.set(i, b);
            }
        }
    }

    public boolean getIndex(int index) {

        // Out-of-range reads return false, which lets findPageMask read past the last item and get
        // zeros.
        if (index >= 0 && index < list.size())
            return list.get(index);

        return false;
    }

    public synchronized void clean() {
        list.clear();
    }

    public synchronized void reset(boolean b) {

        // Sets every existing flag to b; the size does not change.
        for (int i = 0; i < list.size(); ++i) {
            list.set(i, b);
        }
    }

    /**
     * |      block        |       check.                 |
     * | item | item - item |   item | item - item - item|
     *  32    32   32
     *
     * @return
     */
    synchronized private int[] makeBlock() {
        final int BIT_MAX = (1024 / 32);   // bits
        // d[2] bit D2 is item DO*1024+D1*32+D2. d[1] bit D1 is set once that d[2] is all ones, and
        // d[0] bit DO once d[1] is all ones. The method returns at the first group that is not
        // full, leaving the partial words in d.
        int[] d = new int[3];

        int block0_items = (list.size() + 1024 - 1) / BIT_MAX * BIT_MAX;
        int block1_items = BIT_MAX;
        int block2_items = BIT_MAX;

        // An empty list returns {0,0,0}.
        if (list.size() < 1)
            return d;

        d[0] = 0;
        for (int DO = 0; DO < block0_items; DO++) {

            int DO_OFFSET = DO * (BIT_MAX * BIT_MAX);
            d[1] = 0;

            for (int D1 = 0; D1 < block1_items; D1++) {

                int D1_OFFSET = D1 * (BIT_MAX);
                d[2] = 0;

                for (int D2 = 0; D2 < block2_items; D2++) {
                    if (((DO_OFFSET) + D1_OFFSET + D2) < list.size() && list.get((DO_OFFSET) + D1_OFFSET + D2)) {
                        d[2] |= (0x01 << D2);
                    }
                }
                // 0xffffffff is the int -1, meaning all 32 items in this group are set.
                if (d[2] != 0xffffffff) {
                    return d;
                }
                d[1] |= (0x01 << D1);
            }

            if (d[1] != 0xffffffff) {
                return d;
            }
            d[0] |= (0x01 << DO);
        }
        return d;
    }

    /**
     * Writes each int as four bytes, low byte first, so 0x12345678 becomes 78 56 34 12.
     */
    public byte[] intToByte(int[] iarray) {

        byte[] array = new byte[(iarray.length) * 4];

        for (int i = 0; i < iarray.length; ++i) {

            int d = iarray[i];

            array[i * 4] = (byte) (d & 0x000000ff);
            array[i * 4 + 1] = (byte) ((d >> 8) & 0x000000ff);
            array[i * 4 + 2] = (byte) ((d >> 16) & 0x000000ff);
            array[i * 4 + 3] = (byte) ((d >> 24) & 0x000000ff);
        }

        return array;
    }

    public int size() {
        return this.list.size();
    }

    /***
     * 获取页的掩码
     *
     * 例 0xffffffff 00000000 00000000 00000000
     *     00000000 00000000 00000000 00000000
     *     64       64       64
     * */
    synchronized byte[] findPageMask(int page) {

        byte[] page_mask = new byte[PAGE_BYTES];
        int max = size();

        // 判定是否超出
        if (page >= (max + PAGE_ITEMS - 1) / PAGE_ITEMS) {
            System.err.println("超出！");
            return null;
        }

        for (int i = 0; i < PAGE_BYTES; i++) {
            page_mask[i] = 0;

            // (PAGE / BYTE BIT)
            for (int j = 0; j < BYTE_BITS; j++) {

                int chr = ((page * PAGE_ITEMS) + (i * BYTE_BITS) + j);

                if (getIndex(chr)) {
                    // The compound assignment narrows to byte, so j = 7 sets the sign bit 0x80
                    // without a cast error.
                    page_mask[i] |= 1 << j;
                }
            }
        }
        return page_mask;
    }

    // 统计被置位的项数
    public int getBlockCount() {

        int sum = 0;
        BlockLevel bk = this;

        int max = bk.size();

        // Checks each index in turn, so the cost grows with the list size.
        for (int i = 0; i < max; i++) {

            if (bk.getIndex(i))
                sum++;
        }

        return sum;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("BlockLevel{");

        // Each word prints in lowercase hex and is followed by a comma.
        int[] arrInt = makeBlock();

        for (int i = 0; i < arrInt.length; i++) {
            sb.append(String.format("%x", arrInt[i]));
            sb.append(",");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Traced: items 0 to 2047 are all set, which makes d[0]=3. In the next block, items 2049 and
     * 2050 set bits 1 and 2, so d[2]=6 and d[1]=0. The output is BlockLevel{3,0,6,}.
     */
    public static void main(String[] s) {

        BlockLevel b = new BlockLevel(10000);

        b.setLevelData(0, 0, true);
        b.setLevelData(0, 1, true);
        b.setLevelData(1, 1, true);

        b.setIndex(1024, true);
        b.setIndex(1025, true);
        b.setIndex(1026, true);

        b.setIndex(2049, true);

        b.setIndex(2050, true);

        b.setIndex(8, true);

        b.setIndex(10, true);
        b.setIndex(1024, true);

        System.err.println(b);
    }

}
