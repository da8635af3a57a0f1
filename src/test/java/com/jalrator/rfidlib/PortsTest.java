/*
 * Runs R2000 inventory through each port type: caller-supplied streams, a socat pty for UART and
 * USB, UDP, BLE through a stack object that a Context override hands out, and an R4 device preset
 * on UART. Most tests replace the fixture's system with one bound to the wanted port, configure
 * the port from a ParaBuilder string, connect, and expect both EPCs in order. Two tests cover
 * failure: a caller stream that throws must end the port with a disconnect event, and a BLE port
 * without a stack must refuse to connect. The pty tests need the socat binary on the path.
 */
package com.jalrator.rfidlib;

import com.jalrator.readerstub.BleStack;
import com.jalrator.readerstub.ReaderStub;
import com.jalrator.readerstub.Settings;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.port.EPortEven;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.ble.ManagerBLE;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.rfid.RfidConfig;
import com.jalrator.rfidlib.rfid.RfidManager;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.jalrator.rfidlib.Fixture.EPC_A;
import static com.jalrator.rfidlib.Fixture.EPC_B;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Inventory through each port the stand-in can reach on this machine.
 */
class PortsTest {

    @Test
    void callersStreams() throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"))) {
            // Replaces the fixture's system with one on the stream port, so the port can be fed
            // the stub's streams directly.
            f.system = new RfidSystem(f.context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_STREAM, 1, f.rfidEvent);
            ReaderStub.Streams streams = f.stub.streams();
            PortSIO port = (PortSIO) f.system.getPortManager().getPort();
            // The streams must be given before connect, which starts reading from them.
            port.Config(streams.in, streams.out);
            assertTrue(port.connect());
            assertTrue(port.connect(), "a second connect keeps the running port");
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }

    @Test
    void callersStreamThatFailsEndsThePort() throws Exception {
        PortSIO port = new PortSIO(new Context());
        List<EPortEven> events = new CopyOnWriteArrayList<>();
        // The port adds events from its own thread while the test reads the list, so a
        // copy-on-write list keeps both sides consistent.
        port.setEvent((type, even, index, extra, info) -> events.add(even));
        // Both read and available throw, so the first attempt to poll the stream fails whichever
        // method the port uses.
        port.Config(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("closed");
            }

            @Override
            public int available() throws IOException {
                throw new IOException("closed");
            }
        }, OutputStream.nullOutputStream());
        // Connect succeeds before any read takes place; the failure only shows later on the port's
        // thread, which is why the test waits.
        assertTrue(port.connect());
        Fixture.await("port ends", () -> !port.isConnected());
        assertTrue(events.contains(EPortEven.PORT_EVENT_DISCONNECTED), events.toString());
    }

    /** Inventory through a pty that socat bridges to the stand-in's TCP server. */
    private static void overPty(String portConfig) throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"));
             Socat pty = new Socat("tcp:127.0.0.1:" + f.stub.listenTcp(0))) {
            // The %s in the config string takes the pty path that socat created.
            f.connect("R2000", String.format(portConfig, pty.path));
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }

    @Test
    void uart() throws Exception {
        overPty("UART#path='%s',baud=115200");
    }

    @Test
    void usb() throws Exception {
        overPty("USB#path='%s'");
    }

    @Test
    void udp() throws Exception {
        int libraryPort;
        // Binding port 0 obtains a free UDP port number, and closing the socket right away leaves
        // that number for the library to bind.
        try (DatagramSocket free = new DatagramSocket(0)) {
            libraryPort = free.getLocalPort();
        }
        try (Fixture f = new Fixture(Fixture.stub("R2000"))) {
            // a constructor that sets no port listener
            f.system = new RfidSystem(f.context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_UDP, 1, f.rfidEvent);
            PortBase port = f.system.getPortManager().getPort();
            // The library binds the free port, and the stub is pointed at it only after connect.
            port.config(new ParaBuilder("UDP#ip='127.0.0.1',port=" + libraryPort));
            assertTrue(port.connect());
            // The stub starts after connect, so its first datagrams find the library's socket
            // already bound.
            f.stub.listenUdp(libraryPort);
            // The battery value reaching the reader shows that the first exchange went both ways.
            Fixture.await("battery", () -> f.system.getRfidManager().getReader().battery == f.stub.battery);
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());

            // a datagram from another host changes neither the peer nor the port bound again
            try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
                // Sends one byte from a second loopback address to the library's port.
                other.send(new DatagramPacket(new byte[]{1}, 1, InetAddress.getByName("127.0.0.1"), libraryPort));
            }
            f.quiet();
            // Disconnect and connect must both succeed on the same configuration.
            assertTrue(port.disconnect());
            assertTrue(port.connect());
            // Clearing the tag list means the second inventory has to gather both EPCs again over
            // the reconnected port.
            f.system.getRfidManager().clear();
            f.inventory(EPC_A, EPC_B);
        }
    }

    private static final String BLE_ADDRESS = "50:51:52:53:54:55";

    /** An H3 system on the BLE port, whose Context hands out the stack stand-in. */
    @Test
    void ble() throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"))) {
            BleStack stack = new BleStack().device(BLE_ADDRESS, f.stub);
            Context context = new Context() {
                @Override
                public Object getSystemService(String name) {
                    // Only the Bluetooth service name returns the stack; any other name returns
                    // null.
                    return Context.BLUETOOTH_SERVICE.equals(name) ? stack : null;
                }
            };
            f.system = new RfidSystem(context, EDeviceType.DEV_TYPE_H3, f.rfidEvent);
            ManagerBLE ble = f.system.getPortManager().getBleManager();
            List<Object> found = new CopyOnWriteArrayList<>();
            ble.setMessage((what, extra) -> {
                if (what == ManagerBLE.MSG_BLE_DEVICE_UPDATE) found.add(extra);
            });
            // Scanning twice lets the same device be seen twice, and the assertion below expects a
            // single report.
            ble.scan(true);
            ble.scan(true);
            // Closing the manager must stop the scan, as the isScanning check confirms.
            ble.close();
            assertFalse(ble.isScanning());
            assertEquals(List.of(BLE_ADDRESS), found, "a device seen twice is reported once");

            PortBase port = f.system.getPortManager().getPort();
            port.config(new ParaBuilder("BLE#dev='" + BLE_ADDRESS + "'"));
            assertTrue(port.connect());
            // a settings frame of 41 bytes goes out in three pieces
            RfidManager m = f.system.getRfidManager();
            // Arrays.copyOf pads the 8-byte SSID with 24 zero bytes to the 32-byte field.
            m.putCmd(m.config.send(RfidConfig.CFG_TYPE_SET_SSID, 0, Arrays.copyOf("ble-ssid".getBytes(), 32)));
            // The test uses startsWith because the stored value keeps its zero padding.
            Fixture.await("SSID", () -> new String(f.stub.settings.value(Settings.SSID)).startsWith("ble-ssid"));
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }

    @Test
    void bleWithoutAStack() {
        // This Context does not override getSystemService, unlike the one in the ble test, so no
        // stack is handed to the port.
        RfidSystem system = new RfidSystem(new Context(), EDeviceType.DEV_TYPE_H3, (reader, command, error, raw, refer) -> { });
        PortBase port = system.getPortManager().getPort();
        port.config(new ParaBuilder("BLE#dev='" + BLE_ADDRESS + "'"));
        assertFalse(port.connect());
        assertFalse(port.isConnected());
    }

    @Test
    void deviceTypePresetR4() throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"));
             Socat pty = new Socat("tcp:127.0.0.1:" + f.stub.listenTcp(0))) {
            f.system = new RfidSystem(f.context, EDeviceType.DEV_TYPE_R4, f.rfidEvent);
            PortBase port = f.system.getPortManager().getPort();
            // The R4 preset chooses UART before any config and leaves the port unconnected.
            assertEquals(EPortType.PORT_TYPE_UART, port.getType());
            assertFalse(port.isConnected());
            port.config(new ParaBuilder("UART#path='" + pty.path + "',baud=115200"));
            assertTrue(port.connect());
            // After connect, the R4 preset reports 4 channels.
            assertEquals(4, f.system.getRfidManager().getReader().getChannels());
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }
}
