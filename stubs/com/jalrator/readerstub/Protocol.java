package com.jalrator.readerstub;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for an RFID reader: one connection's framing. Bytes are buffered until frame() finds a
 * whole frame, which handle() answers through the link.
 */
abstract class Protocol {
    interface Link {
        void send(byte[] data) throws IOException;
    }

    final ReaderStub stub;
    private byte[] buf = new byte[0];

    Protocol(ReaderStub stub) {
        this.stub = stub;
    }

    /**
     * The length of the whole frame at the start of b, 0 when more bytes are needed, or -1 when
     * b[0] starts no frame.
     */
    abstract int frame(byte[] b, int len);

    abstract void handle(byte[] frame, Link out) throws IOException;

    synchronized void receive(byte[] data, int len, Link out) throws IOException {
        byte[] b = new byte[buf.length + len];
        System.arraycopy(buf, 0, b, 0, buf.length);
        System.arraycopy(data, 0, b, buf.length, len);
        int pos = 0;
        while (pos < b.length) {
            byte[] rest = Arrays.copyOfRange(b, pos, b.length);
            int n = Settings.frame(rest);
            if (n > 0) {
                out.send(stub.settings.answer(rest));
                pos += n;
                continue;
            }
            if (n == 0) break;
            n = frame(rest, rest.length);
            if (n == 0) break;
            if (n < 0) {
                pos++;
                continue;
            }
            handle(Arrays.copyOf(rest, n), out);
            pos += n;
        }
        buf = Arrays.copyOfRange(b, pos, b.length);
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }
}
