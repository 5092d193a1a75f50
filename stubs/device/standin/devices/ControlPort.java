package standin.devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sicp.control.SicpProtocol;

/**
 * Stand-in for a display's local control port on this machine: SICP (Philips) acknowledges each frame; Simple IP
 * (Sony) answers each 24-byte frame, the MAC address enquiry with a MAC address. Takes the given port (0: a free
 * one), keeps the frames it received and prints each.
 */
public final class ControlPort implements Runnable {
    public final boolean sony;
    public final ServerSocket server;
    public final List<byte[]> frames = new CopyOnWriteArrayList<>();

    public ControlPort(boolean sony, int port) throws IOException {
        this.sony = sony;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, sony ? "Sony stand-in" : "SICP stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] frame = new byte[sony ? 24 : in.readUnsignedByte()];
                if (sony) {
                    in.readFully(frame);
                } else {
                    frame[0] = (byte) frame.length;
                    in.readFully(frame, 1, frame.length - 1);
                }
                frames.add(frame);
                System.out.println(sony ? "stand-in Sony: " + new String(frame, StandardCharsets.US_ASCII).trim()
                        : "stand-in SICP: " + Arrays.toString(frame));
                socket.getOutputStream().write(sony ? answer(frame) : acknowledgement());
            } catch (IOException | RuntimeException e) {
                // a closed port ends the loop; a broken connection or frame only ends that frame
            }
        }
    }

    private static byte[] acknowledgement() {
        byte[] ack = {6, 1, 0, 0, 6, 0};
        ack[5] = SicpProtocol.checksum(ack);
        return ack;
    }

    private static byte[] answer(byte[] frame) {
        String command = new String(frame, 3, 4, StandardCharsets.US_ASCII);
        // Every command but MADR gets sixteen zeros, enquiries included; a real Simple IP display
        // answers an enquiry such as power status with its current value.
        return ("*SA" + command + (command.equals("MADR") ? "02534f000001####" : "0000000000000000") + "\n")
                .getBytes(StandardCharsets.US_ASCII);
    }
}
