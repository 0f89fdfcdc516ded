/*
 * Streams length bytes of a file, starting at offset, as the body of one HTTP request, and reports
 * the outcome as a Result instead of throwing. run() blocks the calling thread. cancel(), called
 * from another thread, sets a flag that run() checks before and between 64 KiB writes, and
 * disconnects the live connection to break a blocked write or read. The connection is published in
 * the volatile conn while run() works and cleared in finally.
 */
package games.dripfeed.app.screenrec;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A blocking HTTP upload of a byte range of the local recording, cancellable from another thread
 * while the connection is blocked streaming.
 */
final class RangeUpload {

    /**
     * Called after every buffer write with the running total of bytes sent, on the thread that
     * runs run().
     */
    interface Progress {
        void sent(long totalBytes);
    }

    static final class Result {
        /** HTTP status, or 0 when the request never got one. */
        final int status;
        /** The error body on a status of 400 or more, the failure message, or null. */
        final String error;
        final boolean cancelled;

        Result(final int status, final String error, final boolean cancelled) {
            this.status = status;
            this.error = error;
            this.cancelled = cancelled;
        }
    }

    private final File file;
    private final long offset;
    private final long length;
    private final String method;
    private final String url;
    private final Map<String, String> headers;

    /**
     * Written by run() and read by cancel() on another thread; volatile, so cancel sees the
     * current connection.
     */
    private volatile HttpURLConnection conn;
    private volatile boolean cancelled;

    RangeUpload(final File file, final long offset, final long length,
                final String method, final String url, final Map<String, String> headers) {
        this.file = file;
        this.offset = offset;
        this.length = length;
        this.method = method;
        this.url = url;
        this.headers = headers;
    }

    RangeUpload(final File file, final long offset, final long length,
                final String url, final Map<String, String> headers) {
        // Defaults the method to PUT.
        this(file, offset, length, "PUT", url, headers);
    }

    /**
     * Can be called at any time. If it comes before run starts, run still opens a connection, then
     * sees the flag and returns a cancelled Result.
     */
    void cancel() {
        cancelled = true;
        final HttpURLConnection connection = conn;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (final Throwable ignored) {
            }
        }
    }

    static final String MISSING = "file missing or empty";

    Result run(final Progress progress) {
        if (!file.exists() || file.length() == 0L) {
            return new Result(0, MISSING, false);
        }
        // Example: a 1000-byte file accepts offset 600 with length 400 but rejects length 401.
        if (offset < 0L || length <= 0L || offset + length > file.length()) {
            return new Result(0, "that part is not inside the recording", false);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check, so a cancel that arrives after this point can
            // disconnect it.
            conn = connection;
            if (cancelled) {
                return new Result(0, "cancelled", true);
            }
            connection.setRequestMethod(method);
            connection.setDoOutput(true);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(120_000);
            // Fixed-length streaming sends a Content-Length instead of buffering the whole body in
            // memory; the loop must then write exactly length bytes.
            connection.setFixedLengthStreamingMode(length);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (FileInputStream in = new FileInputStream(file)) {
                try (OutputStream out = new BufferedOutputStream(connection.getOutputStream())) {
                    in.getChannel().position(offset);
                    final byte[] buffer = new byte[64 * 1024];
                    long sent = 0;
                    long remaining = length;
                    while (remaining > 0) {
                        if (cancelled) {
                            return new Result(0, "cancelled", true);
                        }
                        // Each read is capped at the bytes still owed, so the body never exceeds
                        // length.
                        final int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read < 0) {
                            throw new IOException("the recording ended before this part did");
                        }
                        out.write(buffer, 0, read);
                        sent += read;
                        remaining -= read;
                        progress.sent(sent);
                    }
                    out.flush();
                }
            }
            final int status = connection.getResponseCode();
            return new Result(status, status >= 400 ? readError(connection) : null, false);
        } catch (final Throwable failure) {
            // A disconnect from cancel() can surface here as an exception; the flag turns it into
            // a cancelled Result instead of an error.
            if (cancelled) {
                return new Result(0, "cancelled", true);
            }
            final String message = failure.getMessage();
            return new Result(0, message == null ? failure.toString() : message, false);
        } finally {
            conn = null;
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (final Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns what a single read of up to 2048 bytes yields, decoded with the platform default
     * charset, or null when there is no error body or the read fails.
     */
    static String readError(final HttpURLConnection connection) {
        try (InputStream error = connection.getErrorStream()) {
            if (error == null) {
                return null;
            }
            final byte[] buffer = new byte[2048];
            final int read = error.read(buffer);
            return read > 0 ? new String(buffer, 0, read) : null;
        } catch (final Exception ignored) {
            return null;
        }
    }
}
