package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for an RFID reader: the SLR1200 and SLR5300 protocol, FF len cmd data CRC (replies FF
 * len cmd status(2) data CRC), len = data bytes, CRC-16 (polynomial 1021, preset FFFF, data bits
 * shifted in at the low end) over len..data, high byte first. An inventory round (0x22) fills a
 * tag buffer that 0x29 reads out and empties.
 */
class Slr extends Protocol {
    static final int STATUS_NO_TAG = 0x0400;
    static final int STATUS_BAD_COMMAND = 0x0101;

    private final List<Tag> buffer = new ArrayList<>();

    Slr(ReaderStub stub) {
        super(stub);
    }

    static int crc(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean out = (crc & 0x8000) != 0;
                crc = ((crc << 1) | ((b[i] >> bit) & 1)) & 0xFFFF;
                if (out) crc ^= 0x1021;
            }
        }
        return crc;
    }

    static byte[] frame(int cmd, int status, byte[] data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xFF;
        f[1] = (byte) data.length;
        f[2] = (byte) cmd;
        f[3] = (byte) (status >> 8);
        f[4] = (byte) status;
        System.arraycopy(data, 0, f, 5, data.length);
        int c = crc(f, 1, f.length - 3);
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = (byte) c;
        return f;
    }

    @Override
    int frame(byte[] b, int len) {
        if ((b[0] & 0xff) != 0xFF) return -1;
        if (len < 2) return 0;
        int n = (b[1] & 0xff) + 5;
        if (len < n) return 0;
        int c = crc(b, 1, n - 3);
        return (b[n - 2] & 0xff) == (c >> 8) && (b[n - 1] & 0xff) == (c & 0xff) ? n : -1;
    }

    /**
     * The select block that follows a command's fixed fields when option is not 0 or 5: an address
     * in bytes (left out for option 1, which matches from the start of the EPC), a mask length in
     * bits (two bytes with option bit 0x20), the mask.
     */
    private void select(int option, byte[] p, int pos) {
        int kind = option & 0x07;
        if (kind == 0 || kind == 5) {
            stub.select(0, null);
            return;
        }
        int bitPtr = 32;
        if (kind != 1) {
            bitPtr = Tag.word32(p, pos) * 8;
            pos += 4;
        }
        pos += (option & 0x20) != 0 ? 2 : 1;
        stub.select(bitPtr, Arrays.copyOfRange(p, pos, p.length));
    }

    @Override
    void handle(byte[] f, Link out) throws IOException {
        int cmd = f[2] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 3, f.length - 2);
        switch (cmd) {
            // Version and reset both answer success with no data here, while a real reader's
            // version reply carries its bootloader, hardware and firmware versions.
            case 0x03: // version
            case 0x04: // reset into the application
                out.send(frame(cmd, 0, new byte[0]));
                return;
            case 0x22: { // inventory round: option, search flags(2), timeout(2), [password], select
                int option = p[0] & 0xff;
                select(option, p, option != 0 ? 9 : 5);
                buffer.clear();
                buffer.addAll(stub.answering());
                out.send(frame(cmd, 0, bytes(option, p[1], p[2], buffer.size())));
                return;
            }
            case 0x29: { // read the tag buffer: metadata flags(2), option
                int meta = Tag.word16(p, 0) & 0x07;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.writeBytes(bytes(meta >> 8, meta, 0, buffer.size()));
                for (Tag t : buffer) {
                    if ((meta & 1) != 0) data.write(1);
                    if ((meta & 2) != 0) data.write(t.rssi);
                    if ((meta & 4) != 0) data.write(1);
                    byte[] epc = t.epc();
                    int bits = (epc.length + 4) * 8;
                    data.writeBytes(Tag.concat(bytes(bits >> 8, bits), t.pc(), epc, t.crc()));
                }
                buffer.clear();
                out.send(frame(cmd, 0, data.toByteArray()));
                return;
            }
            case 0x28: { // read: timeout(2), option, bank, address(4, words), count, [password, select]
                int option = p[2] & 0xff;
                int pwd = option != 0 ? Tag.word32(p, 9) : 0;
                select(option, p, 13);
                Tag t = stub.target();
                byte[] words = t != null && t.access(pwd) ? t.read(p[3] & 0xff, Tag.word32(p, 4), p[8] & 0xff) : null;
                out.send(words == null ? frame(cmd, STATUS_NO_TAG, new byte[0])
                        : frame(cmd, 0, Tag.concat(bytes(option & ~0x10), words)));
                return;
            }
            default:
                out.send(frame(cmd, STATUS_BAD_COMMAND, new byte[0]));
        }
    }
}
