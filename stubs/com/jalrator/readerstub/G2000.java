/*
 * Cuts G2000 frames from the buffered bytes and answers each one with its own command code and
 * result 00. For the read command it first applies any select PID to the shared reader state. It
 * then sends one upload frame per answering tag, holding EPC, PC, RSSI and any TID or USER words
 * asked for, and ends with a round-end frame.
 */
package com.jalrator.readerstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an RFID reader: the G2000 protocol, 5A cmd(4) len(2) data CRC(2), CRC-16/XMODEM
 * (polynomial 1021, preset 0) over cmd..data, high byte first. Every request is answered with its
 * own command and result 00; a read request 0x00010210 is followed by one tag upload 0x00011200
 * per tag and the round end 0x00011201.
 */
class G2000 extends Protocol {
    static final int CMD_READ = 0x00010210;
    static final int CMD_TAG_UPLOAD = 0x00011200;
    static final int CMD_ROUND_END = 0x00011201;

    G2000(ReaderStub stub) {
        super(stub);
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 9];
        f[0] = 0x5A;
        f[1] = (byte) (cmd >> 24);
        f[2] = (byte) (cmd >> 16);
        f[3] = (byte) (cmd >> 8);
        f[4] = (byte) cmd;
        f[5] = (byte) (data.length >> 8);
        f[6] = (byte) data.length;
        System.arraycopy(data, 0, f, 7, data.length);
        int c = Tag.crc16(f, 1, f.length - 3, 0, 0x1021);
        f[f.length - 2] = (byte) (c >> 8);
        f[f.length - 1] = (byte) c;
        return f;
    }

    @Override
    int frame(byte[] b, int len) {
        if (b[0] != 0x5A) return -1;
        if (len < 7) return 0;
        int n = Tag.word16(b, 5) + 9;
        if (len < n) return 0;
        return Arrays.equals(frame(Tag.word32(b, 1), Arrays.copyOfRange(b, 7, n - 2)), Arrays.copyOf(b, n)) ? n : -1;
    }

    @Override
    void handle(byte[] f, Link out) throws IOException {
        int cmd = Tag.word32(f, 1);
        byte[] p = Arrays.copyOfRange(f, 7, f.length - 2);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.writeBytes(frame(cmd, bytes(0)));
        if (cmd == CMD_READ) {
            // ant(4) continuous(1), then PIDs: 1 select, 2 TID, 3 USER, 4 reserved, 5 password
            int tidWords = 0, userPtr = 0, userWords = 0;
            stub.select(0, null);
            for (int pos = 5; pos < p.length; ) {
                int pid = p[pos++];
                if (pid == 1) {
                    int len = Tag.word16(p, pos);
                    byte[] sel = Arrays.copyOfRange(p, pos + 2, pos + 2 + len);
                    stub.select(32 + Tag.word16(sel, 1), Arrays.copyOfRange(sel, 4, 4 + ((sel[3] & 0xff) + 7) / 8));
                    pos += 2 + len;
                } else if (pid == 2) {
                    tidWords = p[pos + 1] & 0xff;
                    pos += 2;
                } else if (pid == 3) {
                    userPtr = Tag.word16(p, pos);
                    userWords = p[pos + 2] & 0xff;
                    pos += 3;
                } else {
                    pos += pid == 4 ? 3 : 4;
                }
            }
            for (Tag t : stub.answering()) {
                byte[] epc = t.epc();
                ByteArrayOutputStream up = new ByteArrayOutputStream();
                up.writeBytes(Tag.concat(bytes(epc.length >> 8, epc.length), epc, t.pc(), bytes(1, 1, t.rssi)));
                byte[] tid = tidWords > 0 ? t.read(2, 0, tidWords) : null;
                if (tid != null) up.writeBytes(Tag.concat(bytes(3, tid.length >> 8, tid.length), tid));
                byte[] user = userWords > 0 ? t.read(3, userPtr, userWords) : null;
                if (user != null) up.writeBytes(Tag.concat(bytes(4, user.length >> 8, user.length), user));
                reply.writeBytes(frame(CMD_TAG_UPLOAD, up.toByteArray()));
            }
            reply.writeBytes(frame(CMD_ROUND_END, new byte[0]));
        }
        out.send(reply.toByteArray());
    }
}
