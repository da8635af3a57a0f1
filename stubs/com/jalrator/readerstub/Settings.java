package com.jalrator.readerstub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an RFID reader: the device settings channel, FF EE FB BF type offset len data
 * crcHi crcLo, crc = XOR of the bytes as little-endian 16-bit words over head..data. A frame with
 * bit 7 of type clear writes data at offset; one with bit 7 set asks for the value. Either way the
 * answer is type | 0x80 with the current value.
 */
public class Settings {
    public static final int BEEPER = 0x00;
    public static final int POWER_SAVE = 0x01;
    public static final int MODE = 0x03;
    public static final int SSID = 0x04;
    public static final int PASSWORD = 0x05;
    public static final int HOST = 0x06;
    private static final byte[] HEAD = Protocol.bytes(0xFF, 0xEE, 0xFB, 0xBF);

    private final Map<Integer, byte[]> values = new HashMap<>();

    Settings() {
        values.put(BEEPER, Protocol.bytes(2));
        values.put(POWER_SAVE, Protocol.bytes(1));
        values.put(MODE, Protocol.bytes(1));
        values.put(SSID, Arrays.copyOf("reader-ssid".getBytes(), 32));
        values.put(PASSWORD, "reader-pwd".getBytes());
        values.put(HOST, new byte[4]);
    }

    public synchronized byte[] value(int type) {
        return values.getOrDefault(type, new byte[0]).clone();
    }

    static int crc(byte[] b, int len) {
        int d = 0;
        for (int i = 0; i < len; i += 2) d ^= (b[i] & 0xff) | (i + 1 < len ? (b[i + 1] & 0xff) << 8 : 0);
        return d;
    }

    /** The length of the settings frame at the start of b, 0 when more bytes are needed, else -1. */
    static int frame(byte[] b) {
        for (int i = 0; i < Math.min(4, b.length); i++) if (b[i] != HEAD[i]) return -1;
        if (b.length < 7) return 0;
        int n = (b[6] & 0xff) + 9;
        if (b.length < n) return 0;
        int c = crc(b, n - 2);
        return (b[n - 2] & 0xff) == (c >> 8) && (b[n - 1] & 0xff) == (c & 0xff) ? n : -1;
    }

    synchronized byte[] answer(byte[] f) {
        int type = f[4] & 0x7f;
        if ((f[4] & 0x80) == 0) {
            int offset = f[5] & 0xff;
            int len = f[6] & 0xff;
            byte[] v = value(type);
            v = Arrays.copyOf(v, Math.max(v.length, offset + len));
            System.arraycopy(f, 7, v, offset, len);
            values.put(type, v);
        }
        byte[] v = value(type);
        byte[] r = Tag.concat(HEAD, Protocol.bytes(type | 0x80, 0, v.length), v, new byte[2]);
        int c = crc(r, r.length - 2);
        r[r.length - 2] = (byte) (c >> 8);
        r[r.length - 1] = (byte) c;
        return r;
    }
}
