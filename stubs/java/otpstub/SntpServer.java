// Stand-in for an internet time server, which cannot be had. A tiny SNTP server (RFC 4330) on UDP,
// 127.0.0.1 only: it answers client packets (mode 3) with server packets (mode 4), stratum 1, whose
// origin timestamp is the client's transmit timestamp and whose receive/transmit timestamps are this
// machine's clock plus a chosen offset in seconds, so a client sees that offset. Plain Java 17.
package otpstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class SntpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private DatagramSocket socket;
    private volatile long offsetMillis;
    private volatile int answered;
    private boolean verbose;

    /** Starts on 127.0.0.1:port (0 = any free port) with the clock moved by offsetSeconds. */
    public static SntpServer start(int port, long offsetSeconds) throws IOException {
        SntpServer s = new SntpServer();
        s.offsetMillis = offsetSeconds * 1000L;
        s.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        Thread t = new Thread(s::loop, "sntp-stub");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() { socket.close(); }

    public void setOffsetSeconds(long offsetSeconds) { offsetMillis = offsetSeconds * 1000L; }

    /** How many client packets were answered. */
    public int answered() { return answered; }

    public SntpServer verbose(boolean v) { verbose = v; return this; }

    private void loop() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                long rx = System.currentTimeMillis() + offsetMillis;
                if (p.getLength() < 48 || (buf[0] & 0x7) != 3) continue;   // not a client packet
                byte[] r = new byte[48];
                int version = (buf[0] >> 3) & 0x7;
                r[0] = (byte) ((0 << 6) | ((version == 0 ? 4 : version) << 3) | 4);   // LI 0, VN, mode 4
                r[1] = 1;                       // stratum 1
                r[2] = buf[2];                  // poll, as asked
                // Precision and root dispersion are fixed values in this stub, whereas a real
                // server derives them from its own clock and reference source.
                r[3] = (byte) -20;              // precision, about 1 us
                // root delay 0 (bytes 4-7); root dispersion 1/65536 s (bytes 8-11)
                r[11] = 1;
                r[12] = 'L'; r[13] = 'O'; r[14] = 'C'; r[15] = 'L';   // reference id
                // The reference timestamp is always one second before the receive time, whereas a
                // real stratum-1 server reports when its clock was last set from its reference
                // source.
                putTime(r, 16, rx - 1000);      // reference timestamp: last "set" a second ago
                System.arraycopy(buf, 40, r, 24, 8);   // origin = client's transmit timestamp
                putTime(r, 32, rx);             // receive
                putTime(r, 40, System.currentTimeMillis() + offsetMillis);   // transmit
                socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                answered++;
                if (verbose) System.out.println("[sntp-stub] answered " + p.getSocketAddress());
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /** Writes an NTP timestamp (seconds since 1900, 32.32 fixed point) for epoch milliseconds. */
    static void putTime(byte[] b, int at, long millis) {
        long secs = Math.floorDiv(millis, 1000L) + SECONDS_1900_TO_1970;
        long frac = (Math.floorMod(millis, 1000L) << 32) / 1000L;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (secs >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (frac >>> (24 - 8 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 123;
        long offset = args.length > 1 ? Long.parseLong(args[1]) : 0;
        SntpServer s = start(port, offset).verbose(true);
        System.out.println("[sntp-stub] listening on udp 127.0.0.1:" + s.port() + ", clock offset " + offset + " s");
        Thread.currentThread().join();
    }
}
