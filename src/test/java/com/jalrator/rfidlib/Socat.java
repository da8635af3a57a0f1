/*
 * Starts socat to link a pty at a path in a new temp directory to the given address, waits for the
 * link to appear, and destroys the process on close.
 */
package com.jalrator.rfidlib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: a socat process that links a pty at {@link #path} to another address.
 */
public class Socat implements AutoCloseable {
    public final String path;
    private final Process process;

    public Socat(String other) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("pty");
        path = dir.resolve("tty").toString();
        process = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, other)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waits at most 100 × 20 ms = 2 s for socat to create the link, and returns whether or not
        // it appears.
        for (int i = 0; i < 100 && !Files.exists(Path.of(path)); i++) {
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
