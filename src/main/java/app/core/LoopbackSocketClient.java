/*
 * Each call opens a new loopback connection, writes the request, and keeps reading until the
 * caller's predicate accepts the bytes, the peer closes, or a time limit passes. The port set at
 * construction is the only state.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import uk.org.galrivio.log.LogManager;

/**
 * Sends a request to a local TCP port and collects the reply.
 */
public final class LoopbackSocketClient {

    public final int port;

    public LoopbackSocketClient(int port) {
        this.port = port;
    }

    /**
     * Never returns null. A failed connect yields an empty array, and a timeout or error returns
     * whatever bytes had arrived by then.
     */
    public final byte[] sendAndReceive(byte[] request, Predicate<byte[]> completeChecker) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            socket.setSoTimeout(2000);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(request);
            outputStream.flush();

            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[256];
            // The overall deadline is checked only after a read returns data. A peer that sends
            // nothing is cut off by the 2000 ms socket timeout instead.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2000);
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                output.write(buffer, 0, read);
                // The predicate receives the whole reply accumulated so far, not just the latest
                // chunk.
                if (completeChecker.test(output.toByteArray())) {
                    break;
                }
                if (System.nanoTime() >= deadline) {
                    LogManager.getLogger("LoopbackSocketClient")
                            .verbose("send: overall read deadline reached");
                    break;
                }
            }
        } catch (SocketTimeoutException timeoutException) {
            LogManager.getLogger("LoopbackSocketClient")
                    .verbose("send: read timed out after %sms", 2000);
        } catch (Exception e) {
            LogManager.getLogger("LoopbackSocketClient").error("send: %s", e.getMessage());
        }
        return output.toByteArray();
    }
}
