/*
 * Checks R2000 frames by length and checksum and answers from the shared reader state. Setters
 * store the antenna, the power or the EPC select and reply SUCCESS; reset gets no reply, and
 * unknown commands get FAIL. An inventory sends one record per live tag, then a count frame. Read
 * and write act on the selected tag, or else the first tag, after its password check; kill needs a
 * nonzero password equal to that tag's kill password.
 */
package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an RFID reader: the R2000 protocol, A0 Len Addr Cmd Param CS, Len = param + 3,
 * CS = two's complement of the byte sum from A0 to the last param byte.
 */
class R2000 extends Protocol {
    static final int SUCCESS = 0x10;
    static final int FAIL = 0x31;

    R2000(ReaderStub stub) {
        super(stub);
    }

    static int checksum(byte[] b, int off, int len) {
        int d = 0;
        for (int i = off; i < off + len; i++) d += b[i] & 0xff;
        return (~d + 1) & 0xff;
    }

    static byte[] frame(int addr, int cmd, byte[] param) {
        byte[] f = new byte[param.length + 5];
        f[0] = (byte) 0xA0;
        f[1] = (byte) (param.length + 3);
        f[2] = (byte) addr;
        f[3] = (byte) cmd;
        System.arraycopy(param, 0, f, 4, param.length);
        f[f.length - 1] = (byte) checksum(f, 0, f.length - 1);
        return f;
    }

    @Override
    int frame(byte[] b, int len) {
        if ((b[0] & 0xff) != 0xA0) return -1;
        if (len < 2) return 0;
        int n = (b[1] & 0xff) + 2;
        if (n < 5) return -1;
        if (len < n) return 0;
        return checksum(b, 0, n - 1) == (b[n - 1] & 0xff) ? n : -1;
    }

    @Override
    void handle(byte[] f, Link out) throws IOException {
        int addr = f[2] & 0xff;
        int cmd = f[3] & 0xff;
        byte[] p = Arrays.copyOfRange(f, 4, f.length - 1);
        switch (cmd) {
            case 0x70: // reset: no reply
                return;
            case 0x71: // init
                break;
            case 0x74: // set antenna
                stub.antenna = p.length > 0 ? p[0] & 0xff : 0;
                break;
            case 0x76: // set power, one byte per channel
                stub.power = p.clone();
                break;
            case 0x77: // get power
                out.send(frame(addr, cmd, stub.power));
                return;
            case 0x85: // select: mode 0 sets the EPC that read, write and kill act on, mode 1 clears it
                if (p.length < 2 || p.length != 2 + (p[1] & 0xff)) {
                    out.send(frame(addr, cmd, bytes(FAIL)));
                    return;
                }
                stub.select(32, p[0] == 0 ? Arrays.copyOfRange(p, 2, p.length) : null);
                break;
            case 0x89:
            case 0x8A:
            case 0x8B:
                inventory(addr, cmd, p, out);
                return;
            case 0x81:
                read(addr, cmd, p, out);
                return;
            case 0x82: {
                Tag t = stub.target();
                boolean ok = p.length >= 7 && t != null && t.access(Tag.word32(p, 0))
                        && t.write(p[4] & 0xff, p[5] & 0xff, Arrays.copyOfRange(p, 7, 7 + 2 * (p[6] & 0xff)));
                out.send(frame(addr, cmd, bytes(ok ? SUCCESS : FAIL)));
                return;
            }
            case 0x84: {
                Tag t = stub.target();
                int pwd = p.length >= 4 ? Tag.word32(p, 0) : 0;
                boolean ok = t != null && pwd != 0 && pwd == t.killPassword();
                if (ok) t.killed = true;
                out.send(frame(addr, cmd, bytes(ok ? SUCCESS : FAIL)));
                return;
            }
            default:
                out.send(frame(addr, cmd, bytes(FAIL)));
                return;
        }
        out.send(frame(addr, cmd, bytes(SUCCESS)));
    }

    private void inventory(int addr, int cmd, byte[] p, Link out) throws IOException {
        int ant = stub.antenna;
        if (cmd == 0x8A) {
            // fast switch: antenna/stay pairs, then interval and repeat; 0x3F marks a disabled slot
            ant = -1;
            for (int i = 0; i + 1 < p.length - 2; i += 2) {
                if ((p[i] & 0xff) != 0x3F) {
                    ant = p[i] & 0xff;
                    break;
                }
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int count = 0;
        if (ant >= 0) {
            for (Tag t : stub.liveTags()) {
                reply.writeBytes(frame(addr, cmd, Tag.concat(bytes(ant & 3), t.pc(), t.epc(), bytes(t.rssi))));
                count++;
            }
        }
        reply.writeBytes(frame(addr, cmd, bytes(Math.max(ant, 0), 0, 0, 0, 0, 0, count)));
        out.send(reply.toByteArray());
    }

    private void read(int addr, int cmd, byte[] p, Link out) throws IOException {
        Tag t = stub.target();
        byte[] data = p.length >= 7 && t != null && t.access(Tag.word32(p, 3))
                ? t.read(p[0] & 0xff, p[1] & 0xff, p[2] & 0xff) : null;
        if (data == null) {
            out.send(frame(addr, cmd, bytes(FAIL)));
            return;
        }
        byte[] body = Tag.concat(t.pc(), t.epc(), t.crc(), data);
        out.send(frame(addr, cmd, Tag.concat(bytes(0, 1, body.length), body, bytes(data.length, stub.antenna, 1))));
    }
}
