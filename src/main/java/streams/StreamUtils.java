package streams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Small stream helpers.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Reads the stream to its end and decodes it. */
    public static String readString(InputStream in, Charset charset) throws IOException {
        // Reads until read stops giving bytes; closing the stream is left to the caller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        // Decoded once at the end, so multi-byte characters split across buffers stay whole.
        return new String(out.toByteArray(), charset);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and an IOException from close is swallowed.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
