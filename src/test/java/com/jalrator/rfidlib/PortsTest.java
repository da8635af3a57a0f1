package com.jalrator.rfidlib;

import com.jalrator.readerstub.ReaderStub;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.port.EPortType;
import com.jalrator.rfidlib.port.PortBase;
import com.jalrator.rfidlib.port.sio.PortSIO;
import com.jalrator.rfidlib.rfid.base.EReaderType;
import org.junit.jupiter.api.Test;

import java.net.DatagramSocket;
import java.util.List;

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
            f.system = new RfidSystem(f.context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_STREAM, 1, f.rfidEvent);
            ReaderStub.Streams streams = f.stub.streams();
            PortSIO port = (PortSIO) f.system.getPortManager().getPort();
            port.Config(streams.in, streams.out);
            assertTrue(port.connect());
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }

    /** Inventory through a pty that socat bridges to the stand-in's TCP server. */
    private static void overPty(String portConfig) throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"));
             Socat pty = new Socat("tcp:127.0.0.1:" + f.stub.listenTcp(0))) {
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
        try (DatagramSocket free = new DatagramSocket(0)) {
            libraryPort = free.getLocalPort();
        }
        try (Fixture f = new Fixture(Fixture.stub("R2000"))) {
            // a constructor that sets no port listener
            f.system = new RfidSystem(f.context, EReaderType.READER_TYPE_R2000, EPortType.PORT_TYPE_UDP, 1, f.rfidEvent);
            PortBase port = f.system.getPortManager().getPort();
            port.config(new ParaBuilder("UDP#ip='127.0.0.1',port=" + libraryPort));
            assertTrue(port.connect());
            f.stub.listenUdp(libraryPort);
            Fixture.await("battery", () -> f.system.getRfidManager().getReader().battery == f.stub.battery);
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }

    @Test
    void deviceTypePresetR4() throws Exception {
        try (Fixture f = new Fixture(Fixture.stub("R2000"));
             Socat pty = new Socat("tcp:127.0.0.1:" + f.stub.listenTcp(0))) {
            f.system = new RfidSystem(f.context, EDeviceType.DEV_TYPE_R4, f.rfidEvent);
            PortBase port = f.system.getPortManager().getPort();
            assertEquals(EPortType.PORT_TYPE_UART, port.getType());
            assertFalse(port.isConnected());
            port.config(new ParaBuilder("UART#path='" + pty.path + "',baud=115200"));
            assertTrue(port.connect());
            assertEquals(4, f.system.getRfidManager().getReader().getChannels());
            f.inventory(EPC_A, EPC_B);
            assertEquals(List.of(EPC_A, EPC_B), f.epcs());
        }
    }
}
