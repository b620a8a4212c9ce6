// Stand-in for an NTP server (pool.ntp.org is not reachable from here): answers SNTP requests on
// UDP 127.0.0.1 port 123 with this machine's time.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;

public class NtpServer extends Thread {
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;
    private final DatagramSocket socket;

    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = Instant.now().toEpochMilli();
                // the client's transmit time becomes the originate time of the answer
                System.arraycopy(buffer, 40, buffer, 24, 8);
                buffer[0] = 0x24; // no leap warning, version 4, server mode
                buffer[1] = 1;    // stratum 1
                writeTimestamp(buffer, 32, received);
                writeTimestamp(buffer, 40, Instant.now().toEpochMilli());
                socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad packet: the loop condition decides
            }
        }
    }

    static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
