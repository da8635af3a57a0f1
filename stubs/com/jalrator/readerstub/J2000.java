package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an RFID reader: the J2000 protocol, Len Adr Cmd Data CRC (replies Len Adr Cmd
 * Status Data CRC), Len = the bytes after it, CRC-16 preset FFFF with the reflected polynomial
 * 8408 over Len..Data, low byte first.
 */
class J2000 extends Protocol {
    static final int STATUS_OK = 0x00;
    static final int STATUS_TAGS = 0x01;
    static final int STATUS_TOTAL = 0x26;
    static final int STATUS_NO_TAG = 0xFB;
    static final int STATUS_WRONG_COMMAND = 0xFE;

    J2000(ReaderStub stub) {
        super(stub);
    }

    static int crc(byte[] b, int off, int len) {
        int d = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            d ^= b[i] & 0xff;
            for (int j = 0; j < 8; j++) d = (d & 1) != 0 ? (d >> 1) ^ 0x8408 : d >> 1;
        }
        return d;
    }

    static byte[] reply(int addr, int cmd, int status, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) (f.length - 1);
        f[1] = (byte) addr;
        f[2] = (byte) cmd;
        f[3] = (byte) status;
        System.arraycopy(data, 0, f, 4, data.length);
        int c = crc(f, 0, f.length - 2);
        f[f.length - 2] = (byte) c;
        f[f.length - 1] = (byte) (c >> 8);
        return f;
    }

    @Override
    int frame(byte[] b, int len) {
        int n = (b[0] & 0xff) + 1;
        if (n < 5) return -1;
        if (len < n) return 0;
        int c = crc(b, 0, n - 2);
        return (b[n - 2] & 0xff) == (c & 0xff) && (b[n - 1] & 0xff) == (c >> 8) ? n : -1;
    }

    @Override
    void handle(byte[] f, Link out) throws IOException {
        int addr = f[1] & 0xff;
        int cmd = f[2] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 3, f.length - 2);
        switch (cmd) {
            case 0x01: { // inventory: Ant Num {Len EPC RSSI}, then the round's total
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                int num = 0;
                for (Tag t : stub.liveTags()) {
                    byte[] epc = t.epc();
                    records.writeBytes(Tag.concat(bytes(epc.length), epc, bytes(t.rssi)));
                    num++;
                }
                out.send(Tag.concat(reply(addr, cmd, STATUS_TAGS, Tag.concat(bytes(1, num), records.toByteArray())),
                        reply(addr, cmd, STATUS_TOTAL, bytes(1, 0, 0, 0, 0, 0, num))));
                return;
            }
            case 0x02: // read
                read(addr, cmd, p, out);
                return;
            case 0x66: // antenna detector (init)
            case 0x99: // reset
                out.send(reply(addr, cmd, STATUS_OK, new byte[0]));
                return;
            default:
                out.send(reply(addr, cmd, STATUS_WRONG_COMMAND, new byte[0]));
        }
    }

    /**
     * ENum (FF: no EPC), EPC, Mem, WordPtr, Num, Pwd(4), then an optional mask: MaskMem,
     * MaskAdr(2, bits from the start of the EPC), MaskLen(bits), Mask.
     */
    private void read(int addr, int cmd, byte[] p, Link out) throws IOException {
        int pos = 0;
        int words = p[pos++] & 0xff;
        byte[] epc = words == 0xFF ? null : Arrays.copyOfRange(p, pos, pos += 2 * words);
        int bank = p[pos++] & 0xff;
        int ptr = p[pos++] & 0xff;
        int num = p[pos++] & 0xff;
        int pwd = Tag.word32(p, pos);
        pos += 4;
        if (pos + 4 <= p.length) {
            int maskAddr = Tag.word16(p, pos + 1);
            int maskBytes = ((p[pos + 3] & 0xff) + 7) / 8;
            stub.select(32 + maskAddr, Arrays.copyOfRange(p, pos + 4, pos + 4 + maskBytes));
        } else if (epc != null) {
            stub.select(32, epc);
        } else {
            stub.select(0, null);
        }
        Tag t = stub.target();
        byte[] data = t != null && t.access(pwd) ? t.read(bank, ptr, num) : null;
        out.send(data == null ? reply(addr, cmd, STATUS_NO_TAG, new byte[0]) : reply(addr, cmd, STATUS_OK, data));
    }
}
