/*
 * Bounds photo input: readBounded collects a stream's bytes, rejecting fewer than 4 or more than
 * MAX_INPUT and stopping if the thread is interrupted. decodeSize checks image dimensions and
 * returns a target size whose longer side is at most SIDE.
 */
package dev.dallaren.pc_kontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/** Framework-free limits for reading and scaling photos. */
public final class PhotoPolicy {
    public static final int MAX_INPUT = 12 * 1024 * 1024;
    public static final int MAX_OUTPUT = 80000;
    public static final int SIDE = 256;

    private PhotoPolicy() {}

    public static int[] decodeSize(int width, int height) {
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192 ||
            (long) width * height > 16_000_000L) {
            throw new IllegalArgumentException("invalid_image_dimensions");
        }
        // Images are never upscaled; 4000x3000 gives scale 0.064 and a size of 256x192.
        double scale = Math.min(1.0, (double) SIDE / Math.max(width, height));
        // Math.max keeps a thin side at least 1: 8000x10 scales its 10 to 0.32, which truncates to
        // 0.
        return new int[] { Math.max(1, (int) (width * scale)),
            Math.max(1, (int) (height * scale)) };
    }

    public static byte[] readBounded(InputStream raw) throws IOException {
        // The caller's stream is closed on every exit, including errors and cancellation.
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // Asking for at most one byte past the limit is enough to detect oversize: once
                // total equals MAX_INPUT, only 1 byte is requested.
                int count = input.read(buffer, 0, Math.min(buffer.length, MAX_INPUT + 1 - total));
                if (count < 0) {
                    if (total < 4) throw new IOException("image_too_small");
                    return output.toByteArray();
                }
                if (count == 0) {
                    // A zero-byte read is probed once with a single-byte read instead of
                    // spinning; a byte it returns is kept, end of stream ends the read.
                    int single = input.read();
                    if (single < 0) {
                        if (total < 4) throw new IOException("image_too_small");
                        return output.toByteArray();
                    }
                    buffer[0] = (byte) single;
                    count = 1;
                }
                total += count;
                if (total > MAX_INPUT) throw new IOException("image_too_large");
                output.write(buffer, 0, count);
            }
            // The thread's interrupt flag stays set, since isInterrupted does not clear it.
            throw new InterruptedIOException("image_read_cancelled");
        }
    }
}
