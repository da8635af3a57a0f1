package com.jalrator.readerstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an RFID reader: answers a reader protocol on a byte stream, computing its replies
 * from the tags it is given. Run on its own:
 * <pre>java com.jalrator.readerstub.ReaderStub R2000 tcp=4001 tag=E20000112233445566778899[:TID[:USER]] ...</pre>
 */
public class ReaderStub implements Closeable {
    public final String protocol;
    public final List<Tag> tags;
    public int battery = 80;

    // reader state shared by every connection
    byte[] power = {30};
    int antenna;
    private Tag selected;
    private boolean selecting;
    volatile boolean commandSeen;

    private final List<Closeable> open = new ArrayList<>();

    public ReaderStub(String protocol, List<Tag> tags) {
        this.protocol = protocol.toUpperCase();
        this.tags = tags;
        newProtocol();
    }

    Protocol newProtocol() {
        switch (protocol) {
            case "R2000":
                return new R2000(this);
            default:
                throw new IllegalArgumentException("unknown protocol " + protocol);
        }
    }

    synchronized List<Tag> liveTags() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : tags) if (!t.killed) l.add(t);
        return l;
    }

    /**
     * Selects the tag whose EPC bank holds mask at bit pointer bitPtr (a null mask clears the
     * select); the tag is chosen now, so it stays selected while its EPC is rewritten.
     */
    synchronized void select(int bitPtr, byte[] mask) {
        selecting = mask != null;
        selected = null;
        if (selecting) for (Tag t : liveTags()) if (t.matches(bitPtr, mask)) selected = t;
    }

    /** The selected tag, else the first one; null when none answers. */
    synchronized Tag target() {
        if (selecting) return selected != null && !selected.killed ? selected : null;
        List<Tag> live = liveTags();
        return live.isEmpty() ? null : live.get(0);
    }

    byte[] batteryReport() {
        return Protocol.bytes(0xFF, 0xEE, 0xFE, 0xEF, 0x01, battery, 0x00, 0xFF);
    }

    /** A TCP server on a loopback port (0 picks a free one); returns the port. */
    public synchronized int listenTcp(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (this) {
                        open.add(s);
                    }
                    serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        return server.getLocalPort();
    }

    /** Answers on a stream pair: one battery report first, then a reply to each command. */
    public void serve(InputStream in, OutputStream out) {
        Protocol p = newProtocol();
        Protocol.Link link = data -> {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
        };
        daemon(() -> {
            byte[] buf = new byte[4096];
            try {
                Thread.sleep(50);
                link.send(batteryReport());
                for (int n; (n = in.read(buf)) > 0; ) p.receive(buf, n, link);
            } catch (IOException | InterruptedException e) {
                // connection closed
            }
        });
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "ReaderStub");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public synchronized void close() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ReaderStub PROTOCOL tcp=PORT [battery=N] [tag=EPC[:TID[:USER]]]...");
            System.exit(2);
        }
        List<Tag> tags = new ArrayList<>();
        ReaderStub stub = new ReaderStub(args[0], tags);
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "tag": {
                    String[] t = v.split(":");
                    tags.add(new Tag(t[0], t.length > 1 ? t[1] : null, t.length > 2 ? t[2] : null));
                    break;
                }
                case "battery":
                    stub.battery = Integer.parseInt(v);
                    break;
                case "tcp":
                    System.out.println("TCP on 127.0.0.1:" + stub.listenTcp(Integer.parseInt(v)));
                    break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        if (tags.isEmpty()) {
            tags.add(new Tag("E20000112233445566778899"));
            tags.add(new Tag("E200001122334455667788AA"));
        }
        Thread.currentThread().join();
    }
}
