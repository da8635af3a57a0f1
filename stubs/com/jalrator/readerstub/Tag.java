package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for an RFID reader: one tag's memory as the reader stand-in keeps it. Banks in wire
 * order: 0 reserved (kill password words 0-1, access password words 2-3), 1 EPC (CRC, PC, EPC),
 * 2 TID, 3 USER.
 */
public class Tag {
    final byte[][] banks = new byte[4][];
    boolean killed;
    int rssi = 0x50;

    /**
     * EPC, TID and USER in hex; a null TID or USER is derived from the EPC.
     */
    public Tag(String epc, String tid, String user) {
        byte[] e = hex(epc);
        banks[0] = new byte[8];
        banks[1] = new byte[4 + e.length];
        System.arraycopy(e, 0, banks[1], 4, e.length);
        banks[1][2] = (byte) ((e.length + 1) / 2 << 3);
        updateCrc();
        banks[2] = tid != null ? hex(tid) : derive(new byte[]{(byte) 0xE2, (byte) 0x80, 0x11, 0x05}, e, 12);
        banks[3] = user != null ? hex(user) : derive(new byte[]{0x55, (byte) 0xAA}, e, 16);
    }

    public Tag(String epc) {
        this(epc, null, null);
    }

    private static byte[] derive(byte[] head, byte[] epc, int size) {
        byte[] b = new byte[size];
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < size; i++) b[i] = epc[i % epc.length];
        return b;
    }

    /** The EPC as the PC's length field gives it; memory never written reads as zeros. */
    public byte[] epc() {
        byte[] e = new byte[((banks[1][2] & 0xff) >> 3) * 2];
        System.arraycopy(banks[1], 4, e, 0, Math.min(e.length, banks[1].length - 4));
        return e;
    }

    public byte[] pc() {
        return new byte[]{banks[1][2], banks[1][3]};
    }

    public byte[] crc() {
        return new byte[]{banks[1][0], banks[1][1]};
    }

    public byte[] tid() {
        return banks[2].clone();
    }

    public byte[] user() {
        return banks[3].clone();
    }

    int killPassword() {
        return word32(banks[0], 0);
    }

    /** Whether password opens the tag: any does while the access password is 0. */
    boolean access(int password) {
        int access = word32(banks[0], 4);
        return access == 0 || access == password;
    }

    /** The words at wordPtr, or null when the bank does not hold them. */
    byte[] read(int bank, int wordPtr, int words) {
        if (bank < 0 || bank > 3 || wordPtr * 2 + words * 2 > banks[bank].length) return null;
        byte[] b = new byte[words * 2];
        System.arraycopy(banks[bank], wordPtr * 2, b, 0, b.length);
        return b;
    }

    /** Stores data at wordPtr, growing the bank where needed; the EPC bank's CRC follows. */
    boolean write(int bank, int wordPtr, byte[] data) {
        if (bank < 0 || bank > 3 || (bank == 0 && wordPtr * 2 + data.length > 8)) return false;
        int end = wordPtr * 2 + data.length;
        // The bank grows here to take the write, while a real Gen2 tag's memory is fixed and a
        // write past its end fails with a memory-overrun error.
        if (end > banks[bank].length) {
            byte[] grown = new byte[end];
            System.arraycopy(banks[bank], 0, grown, 0, banks[bank].length);
            banks[bank] = grown;
        }
        System.arraycopy(data, 0, banks[bank], wordPtr * 2, data.length);
        if (bank == 1) updateCrc();
        return true;
    }

    private void updateCrc() {
        byte[] e = epc();
        byte[] pcEpc = new byte[2 + e.length];
        pcEpc[0] = banks[1][2];
        pcEpc[1] = banks[1][3];
        System.arraycopy(e, 0, pcEpc, 2, e.length);
        int crc = ~crc16(pcEpc, 0, pcEpc.length, 0xFFFF, 0x1021) & 0xFFFF;
        banks[1][0] = (byte) (crc >> 8);
        banks[1][1] = (byte) crc;
    }

    /** CRC-16, MSB first, with the given preset and polynomial; no final inversion. */
    static int crc16(byte[] data, int off, int len, int preset, int poly) {
        int crc = preset;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int j = 0; j < 8; j++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ poly : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    static int word16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    static int word32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    /** Whether the EPC bank holds mask at bit pointer bitPtr (whole bytes). */
    boolean matches(int bitPtr, byte[] mask) {
        int off = bitPtr / 8;
        if (mask == null || off + mask.length > banks[1].length) return false;
        for (int i = 0; i < mask.length; i++) if (banks[1][off + i] != mask[i]) return false;
        return true;
    }

    public static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
