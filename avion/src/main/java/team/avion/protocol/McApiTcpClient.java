/*
 * Keeps one TCP connection to the voice server: connect opens the socket and logs in, exchange
 * sends a packet list and returns the server's reply, and logout or close end the link. All socket
 * use happens under one lock, while the volatile session token lets isConnected and
 * getSessionToken be read without it. Java monitors are reentrant, so connect, exchange and logout
 * can call close while already holding the lock.
 */
package team.avion.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import team.avion.common.utils.BaseLogger;

/**
 * TCP link to the voice server. Exchanges are serialized on one lock, so the audio worker and the
 * server thread may share a client.
 */
public final class McApiTcpClient {
    /**
     * Bounds both the connect attempt and each blocking read, so a missing reply frame surfaces
     * after five seconds as SocketTimeoutException, an IOException.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final BaseLogger logger;
    private final Object lock = new Object();
    private Socket socket;
    // Set only while logged in, so it doubles as the connected flag.
    private volatile String sessionToken;

    public McApiTcpClient(BaseLogger logger) {
        this.logger = logger;
    }

    public boolean connect(String host, int port, String loginToken) {
        synchronized (lock) {
            // Drops any earlier link and token first, so a failed reconnect leaves the client
            // disconnected rather than still on the old session.
            close();
            String reason = "no login reply";
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                McPackets.LoginRequestPacket login = new McPackets.LoginRequestPacket();
                login.LoginToken = loginToken;
                // Replies are scanned in order and anything other than Accept or Deny, such as
                // queued events, is skipped; if neither appears the reason stays "no login reply".
                for (McPackets.McApiPacket reply : send(List.of(login))) {
                    if (reply instanceof McPackets.AcceptResponsePacket accept) {
                        sessionToken = accept.SessionToken;
                        logger.info("Logged in to voice server " + host + ":" + port);
                        return true;
                    }
                    if (reply instanceof McPackets.DenyResponsePacket deny) {
                        reason = "login refused: " + deny.Reason;
                        break;
                    }
                }
            } catch (IOException | RuntimeException exception) {
                // Runtime failures from decoding, such as an out-of-range enum byte, land here
                // too, so connect reports false instead of throwing.
                reason = exception.toString();
            }
            logger.warn("Could not connect to voice server " + host + ":" + port + ": " + reason);
            close();
            return false;
        }
    }

    /**
     * Returns the reply's packets, or an empty list when not connected. An I/O error closes the link.
     */
    public List<McPackets.McApiPacket> exchange(List<McPackets.McApiPacket> packets) {
        synchronized (lock) {
            if (sessionToken == null) {
                return List.of();
            }
            try {
                return send(packets);
            } catch (IOException exception) {
                logger.warn("Lost the voice server link: " + exception);
                close();
                return List.of();
            }
        }
    }

    private List<McPackets.McApiPacket> send(List<McPackets.McApiPacket> packets) throws IOException {
        // Expects an open socket; writes one frame and blocks until one whole reply frame has been
        // read.
        socket.getOutputStream().write(McPackets.encode(packets));
        return McPackets.decode(new DataInputStream(socket.getInputStream()));
    }

    public boolean isConnected() {
        return sessionToken != null;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void logout() {
        synchronized (lock) {
            // Sends nothing when already logged out; the reply is discarded and the link is closed
            // either way.
            exchange(List.of(new McPackets.LogoutRequestPacket()));
            close();
        }
    }

    public void close() {
        synchronized (lock) {
            // Cleared before the socket so isConnected turns false first; errors from closing are
            // ignored, and repeated calls do nothing more.
            sessionToken = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
        }
    }
}
