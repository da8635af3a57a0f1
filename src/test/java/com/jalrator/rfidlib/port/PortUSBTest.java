/*
 * Checks that a USB port configured with a pty path carries bytes both ways, runs exactly one read
 * thread, and that the thread ends after disconnect. socat links two ptys; the port opens one end
 * and the test reads and writes the far end as a file. Received bytes arrive on the port's thread
 * through IPortStream, so the buffer is guarded by synchronizing on it.
 */
package com.jalrator.rfidlib.port;

import com.jalrator.rfidlib.Fixture;
import com.jalrator.rfidlib.Socat;
import com.jalrator.rfidlib.comm.Context;
import com.jalrator.rfidlib.comm.ParaBuilder;
import com.jalrator.rfidlib.port.usb.PortUSB;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class PortUSBTest {

    @Test
    void configuredPathCarriesBytesBothWays() throws Exception {
        String far = Files.createTempDirectory("pty").resolve("far").toString();
        try (Socat socat = new Socat("pty,raw,echo=0,link=" + far)) {
            PortUSB port = new PortUSB(new Context());
            port.config(new ParaBuilder("USB#path='" + socat.path + "'"));
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            port.setStream(new IPortStream() {
                public void OnSended(byte[] data) { }
                public void OnReceive(byte[] data) { synchronized (received) { received.writeBytes(data); } }
            });
            // Compares the live read threads before and after connect; exactly one new thread must
            // have started.
            Set<Thread> before = readers();
            assertTrue(port.connect());
            Set<Thread> started = readers();
            started.removeAll(before);
            assertEquals(1, started.size());
            try (InputStream in = Files.newInputStream(Path.of(far));
                 OutputStream out = Files.newOutputStream(Path.of(far), StandardOpenOption.WRITE)) {
                port.sendData(new byte[]{1, 2, 3});
                assertArrayEquals(new byte[]{1, 2, 3}, in.readNBytes(3));
                out.write(new byte[]{4, 5, 6});
                // Polls for up to 3 s until three bytes have arrived from the port's thread.
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
                while (received.size() < 3 && System.nanoTime() < end) Thread.sleep(10);
                synchronized (received) { assertArrayEquals(new byte[]{4, 5, 6}, received.toByteArray()); }
            } finally {
                // Disconnect runs in finally, so the read thread is stopped even when an assertion
                // fails.
                port.disconnect();
            }
            Fixture.await("read thread ends", () -> started.stream().noneMatch(Thread::isAlive));
        }
    }

    /**
     * Finds read threads by their exact name, keeping only those still alive.
     */
    private static Set<Thread> readers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Usb Read Thread!") && t.isAlive())
                .collect(Collectors.toSet());
    }
}
