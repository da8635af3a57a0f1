package com.jalrator.readerstub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for an RFID reader: answers a reader protocol on a byte stream, computing its replies
 * from the tags it is given. Run on its own:
 * <pre>java com.jalrator.readerstub.ReaderStub R2000|M100|PR9200|J2000|G2000|SLR1200|SLR5300 tcp=4001 tag=E20000112233445566778899[:TID[:USER]] ...</pre>
 */
public class ReaderStub implements Closeable {
    public final String protocol;
    public final List<Tag> tags;
    public int battery = 80;

    // reader state shared by every connection
    public final Settings settings = new Settings();
    byte[] power = {30};
    int antenna;
    private Tag selected;
    private boolean selecting;

    private final List<Closeable> open = new ArrayList<>();

    public ReaderStub(String protocol, List<Tag> tags) {
        this.protocol = protocol.toUpperCase();
        this.tags = tags;
        newProtocol(); // refuses an unknown protocol now rather than at the first connection
    }

    Protocol newProtocol() {
        switch (protocol) {
            case "R2000":
                return new R2000(this);
            case "M100":
            case "PR9200":
                return new M100(this);
            case "J2000":
                return new J2000(this);
            case "G2000":
                return new G2000(this);
            case "SLR1200":
            case "SLR5300":
                return new Slr(this);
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
        if (!selecting) return;
        for (Tag t : liveTags()) {
            if (t.matches(bitPtr, mask)) {
                selected = t;
                return;
            }
        }
    }

    /** The tags an inventory reaches: the selected one, else all. */
    synchronized List<Tag> answering() {
        if (!selecting) return liveTags();
        List<Tag> l = new ArrayList<>();
        if (selected != null && !selected.killed) l.add(selected);
        return l;
    }

    /** The selected tag, else the first one; null when none answers. */
    synchronized Tag target() {
        List<Tag> l = answering();
        return l.isEmpty() ? null : l.get(0);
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

    /** In-process streams for a caller's stream port: the library reads in and writes out. */
    public static final class Streams {
        public final InputStream in;
        public final OutputStream out;

        Streams(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    public Streams streams() throws IOException {
        PipedInputStream toStub = new PipedInputStream(65536);
        PipedInputStream toLibrary = new PipedInputStream(65536);
        serve(toStub, new PipedOutputStream(toLibrary));
        return new Streams(toLibrary, new PipedOutputStream(toStub));
    }

    /**
     * UDP on a loopback port (returned). The library binds libraryPort itself and answers the port
     * its configured host (127.0.0.1) last sent from, so the stand-in announces itself with its battery report every
     * 100 ms until the first command arrives. Both ways the bytes go through the byte
     * substitution of the library's UDP port (ManagerUDP.tab_dolock, decoded by its inverse).
     */
    public synchronized int listenUdp(int libraryPort) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        open.add(socket);
        int[] lock = lockTable("com.jalrator.rfidlib.port.udp.ManagerUDP");
        int[] unlock = inverse(lock);
        Protocol p = newProtocol();
        AtomicBoolean heard = new AtomicBoolean();
        InetSocketAddress library = new InetSocketAddress(InetAddress.getLoopbackAddress(), libraryPort);
        daemon(() -> {
            try {
                while (!heard.get() && !socket.isClosed()) {
                    sendUdp(socket, library, batteryReport(), lock);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        });
        daemon(() -> {
            byte[] buf = new byte[65536];
            try {
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    heard.set(true);
                    byte[] data = substitute(Arrays.copyOf(buf, packet.getLength()), unlock);
                    SocketAddress peer = packet.getSocketAddress();
                    p.receive(data, data.length, reply -> sendUdp(socket, peer, reply, lock));
                }
            } catch (IOException e) {
                // closed
            }
        });
        return socket.getLocalPort();
    }

    private static void sendUdp(DatagramSocket socket, SocketAddress to, byte[] data, int[] lock) throws IOException {
        byte[] b = substitute(data, lock);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    /** The byte substitution (tab_dolock) of a library port manager, which the stand-in inverts. */
    static int[] lockTable(String manager) {
        try {
            Field f = Class.forName(manager).getDeclaredField("tab_dolock");
            f.setAccessible(true);
            return (int[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the byte substitution is the library's", e);
        }
    }

    static int[] inverse(int[] table) {
        int[] r = new int[256];
        for (int i = 0; i < 256; i++) r[table[i]] = i;
        return r;
    }

    /** A copy of data with each byte replaced through table. */
    static byte[] substitute(byte[] data, int[] table) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) table[data[i] & 0xff];
        return b;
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
            System.err.println("usage: ReaderStub PROTOCOL [tcp=PORT] [udp=LIBRARY_PORT] [battery=N] [tag=EPC[:TID[:USER]]]...");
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
                case "udp":
                    System.out.println("UDP on 127.0.0.1:" + stub.listenUdp(Integer.parseInt(v)));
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
