package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an RFID reader: the M100 protocol (PR9200 uses the same frames), BB type cmd lenHi
 * lenLo payload chk 7E, chk = byte sum from type to the last payload byte. Commands have type 00,
 * replies 01, tag reports 02.
 */
class M100 extends Protocol {
    static final int ERR_READ = 0x09;
    static final int ERR_WRITE = 0x10;
    static final int ERR_KILL = 0x12;
    static final int ERR_NO_TAG = 0x15;
    static final int ERR_ACCESS = 0x16;
    static final int ERR_COMMAND = 0x17;

    M100(ReaderStub stub) {
        super(stub);
    }

    static byte[] frame(int type, int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = (byte) 0xBB;
        f[1] = (byte) type;
        f[2] = (byte) cmd;
        f[3] = (byte) (payload.length >> 8);
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int sum = 0;
        for (int i = 1; i < f.length - 2; i++) sum += f[i] & 0xff;
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 0x7E;
        return f;
    }

    @Override
    int frame(byte[] b, int len) {
        if ((b[0] & 0xff) != 0xBB) return -1;
        if (len < 5) return 0;
        int n = (((b[3] & 0xff) << 8) | (b[4] & 0xff)) + 7;
        if (len < n) return 0;
        return Arrays.equals(frame(b[1], b[2], Arrays.copyOfRange(b, 5, n - 2)), Arrays.copyOf(b, n)) ? n : -1;
    }

    private static byte[] error(int code) {
        return frame(1, 0xFF, bytes(code));
    }

    /** UL PC EPC, the head of every tag access reply. */
    private static byte[] ulPcEpc(Tag t) {
        byte[] epc = t.epc();
        return Tag.concat(bytes(2 + epc.length), t.pc(), epc);
    }

    @Override
    void handle(byte[] f, Link out) throws IOException {
        int cmd = f[2] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 5, f.length - 2);
        switch (cmd) {
            case 0x22: // inventory
            case 0x27: // repeated inventory, answered with one round of 0x22 reports
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                for (Tag t : stub.liveTags()) {
                    reply.writeBytes(frame(2, 0x22, Tag.concat(bytes(t.rssi), t.pc(), t.epc(), t.crc())));
                }
                out.send(reply.size() > 0 ? reply.toByteArray() : error(ERR_NO_TAG));
                return;
            case 0x0C: { // select: selParam, pointer in bits, mask length in bits, truncate, mask
                if (p.length < 7) break;
                int bits = p[5] & 0xff;
                stub.select(Tag.word32(p, 1), Arrays.copyOfRange(p, 7, 7 + (bits + 7) / 8));
                out.send(frame(1, cmd, bytes(0)));
                return;
            }
            case 0x39: { // read: AP, bank, pointer, count in words
                Tag t = stub.target();
                if (t == null || p.length < 9 || !t.access(Tag.word32(p, 0))) {
                    out.send(error(t == null ? ERR_NO_TAG : ERR_ACCESS));
                    return;
                }
                byte[] data = t.read(p[4] & 0xff, Tag.word16(p, 5), Tag.word16(p, 7));
                out.send(data == null ? error(ERR_READ) : frame(1, cmd, Tag.concat(ulPcEpc(t), data)));
                return;
            }
            case 0x49: { // write: AP, bank, pointer, count, data
                Tag t = stub.target();
                if (t == null || p.length < 9 || !t.access(Tag.word32(p, 0))) {
                    out.send(error(t == null ? ERR_NO_TAG : ERR_ACCESS));
                    return;
                }
                byte[] data = Arrays.copyOfRange(p, 9, 9 + 2 * Tag.word16(p, 7));
                byte[] head = ulPcEpc(t);
                out.send(t.write(p[4] & 0xff, Tag.word16(p, 5), data) ? frame(1, cmd, Tag.concat(head, bytes(0))) : error(ERR_WRITE));
                return;
            }
            case 0x65: { // kill: password
                Tag t = stub.target();
                int pwd = p.length >= 4 ? Tag.word32(p, 0) : 0;
                if (t == null || pwd == 0 || pwd != t.killPassword()) {
                    out.send(error(t == null ? ERR_NO_TAG : ERR_KILL));
                    return;
                }
                t.killed = true;
                out.send(frame(1, cmd, Tag.concat(ulPcEpc(t), bytes(0))));
                return;
            }
            case 0xB6: // set power, u16 in 1/100 dBm
                if (p.length < 2) break;
                stub.power = p.clone();
                out.send(frame(1, cmd, bytes(0)));
                return;
            case 0xB7: // get power
                out.send(frame(1, cmd, stub.power.length == 2 ? stub.power : bytes(0x0A, 0x28)));
                return;
            case 0x12: // select mode (init)
            case 0x28: // stop repeated inventory
                out.send(frame(1, cmd, bytes(0)));
                return;
            default:
                break;
        }
        out.send(error(ERR_COMMAND));
    }
}
