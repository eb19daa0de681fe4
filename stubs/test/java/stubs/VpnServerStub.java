/*
 * Stand-in for the VPN server: TLS on this machine's loopback, at the port the server list names,
 * with a self-signed certificate made by keytool at the first start and an RSA key pair for the
 * handshake. Per connection it runs the handshake, asks for the client's version and credentials,
 * accepts the one account it is given or refuses and ends, pushes its options (with
 * "compression: true" every later packet is compressed both ways), gives the client its address
 * and opens the device; then it answers IPv4 ICMP echo requests with echo replies. Told that it is
 * full, it reports so after the login until the client leaves.
 */
package stubs;

import com.shared.io.Compression;
import com.shared.io.DefaultCompression;
import com.shared.io.IoUtils;

import net.syverio.vpn_android.PacketBuffer;
import net.syverio.vpn_android.PacketWriter;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class VpnServerStub implements Closeable {
    public static final int PORT = 14443;
    public static final String ADDRESS = "10.8.0.2";
    private static SSLContext tls;
    private static KeyPair keys;

    private final String user;
    private final String password;
    private final SSLServerSocket serverSocket;
    public volatile String options = "";
    public volatile boolean full = false;
    /** The bytes that the server sent and received over all connections. */
    public final AtomicLong sent = new AtomicLong();
    public final AtomicLong received = new AtomicLong();

    public VpnServerStub(String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        serverSocket = (SSLServerSocket) tls().getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("vpn-server", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, "changeit".toCharArray());
            }
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, "changeit".toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        return tls;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /** A connection's packet framing both ways: no cipher, compression once the options ask for it. */
    private class Link {
        final InputStream in;
        final OutputStream out;
        Compression deflater;
        Compression inflater;

        Link(Socket socket) throws IOException {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        PacketBuffer receive() throws IOException {
            PacketBuffer buffer = new PacketBuffer(4);
            IoUtils.readFully(in, buffer.data, 0, 4);
            int rest = buffer.readInt();
            buffer.data = Arrays.copyOf(buffer.data, 4 + rest);
            IoUtils.readFully(in, buffer.data, 4, rest);
            buffer.writePos = 4 + rest;
            received.addAndGet(buffer.writePos);
            if (inflater != null) {
                int[] length = {buffer.writePos - 5 - buffer.data[4]};
                buffer.data = inflater.uncompress(buffer.data, 5, length);
                buffer.writePos = 5 + length[0];
            }
            buffer.readByte(); //padding length
            return buffer;
        }

        /** Sends a command (none if negative) with its fields: an Integer as an int, bytes sized. */
        void send(int command, Object... fields) throws IOException {
            PacketWriter writer = new PacketWriter(new PacketBuffer());
            writer.reset();
            if (command >= 0) {
                writer.buffer.writeByte((byte) command);
            }
            for (Object field : fields) {
                if (field instanceof Integer) {
                    writer.buffer.writeInt((Integer) field);
                } else {
                    writer.buffer.writeBytes((byte[]) field);
                }
            }
            if (deflater != null) {
                int[] end = {writer.buffer.writePos};
                writer.buffer.data = deflater.compress(writer.buffer.data, 5, end);
                writer.buffer.writePos = end[0];
            }
            writer.writeHeader(8);
            out.write(writer.buffer.data, 0, writer.buffer.writePos);
            out.flush();
            sent.addAndGet(writer.buffer.writePos);
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** An IPv4 ICMP echo request from the device's address to the address before it. */
    public static byte[] echoRequest(int sequence, String data) {
        byte[] payload = text(data);
        byte[] packet = new byte[28 + payload.length];
        packet[0] = 0x45;
        packet[2] = (byte) (packet.length >> 8);
        packet[3] = (byte) packet.length;
        packet[8] = 64;
        packet[9] = 1;
        String[] address = ADDRESS.split("\\.");
        for (int i = 0; i < 4; i++) {
            packet[12 + i] = (byte) Integer.parseInt(address[i]);
            packet[16 + i] = packet[12 + i];
        }
        packet[19]--;
        checksum(packet, 0, 20, 10);
        packet[20] = 8;
        packet[26] = (byte) (sequence >> 8);
        packet[27] = (byte) sequence;
        System.arraycopy(payload, 0, packet, 28, payload.length);
        checksum(packet, 20, packet.length - 20, 22);
        return packet;
    }

    /** The echo reply to an IPv4 ICMP echo request, null for any other packet. */
    static byte[] echoReply(byte[] packet) {
        int icmp = (packet[0] & 15) * 4;
        if (packet.length < icmp + 8 || (packet[0] & 0xf0) != 0x40 || packet[9] != 1 || packet[icmp] != 8) {
            return null;
        }
        byte[] reply = packet.clone();
        System.arraycopy(packet, 12, reply, 16, 4);
        System.arraycopy(packet, 16, reply, 12, 4);
        reply[icmp] = 0;
        checksum(reply, icmp, reply.length - icmp, icmp + 2);
        return reply;
    }

    /** Writes the Internet checksum of the range at the given index. */
    private static void checksum(byte[] data, int offset, int length, int at) {
        data[at] = 0;
        data[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += (data[offset + i] & 0xff) << 8 | (i + 1 < length ? data[offset + i + 1] & 0xff : 0);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum += sum >> 16;
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            Link link = new Link(socket);
            link.send(-1, keys.getPublic().getEncoded());
            PacketBuffer hello = link.receive();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] token = rsa.doFinal(hello.readSizedBytes());
            hello.readSizedBytes();
            hello.readSizedBytes();
            if (!Arrays.equals(token, hello.readSizedBytes())) {
                return;
            }
            link.send(1);
            link.receive();
            link.send(3, text(""));
            PacketBuffer login = link.receive();
            login.readByte();
            if (!new String(login.readSizedBytes(), StandardCharsets.UTF_8).equals(user)
                    || !new String(login.readSizedBytes(), StandardCharsets.UTF_8).equals(password)) {
                link.send(5);
                link.send(15);
                return;
            }
            link.send(4);
            while (full) {
                link.send(16);
            }
            link.send(2, text(options));
            if (options.contains("compression: true")) {
                link.deflater = new DefaultCompression();
                link.deflater.init(1, 6);
                link.inflater = new DefaultCompression();
                link.inflater.init(0, 0);
            }
            link.send(8, text(ADDRESS + ",24"));
            link.send(12);
            while (true) {
                PacketBuffer packet = link.receive();
                if (packet.readByte() == 20) {
                    packet.readInt();
                    byte[] reply = echoReply(packet.readSizedBytes());
                    if (reply != null) {
                        link.send(20, 1, reply);
                    }
                }
            }
        } catch (Exception leaving) {
        }
    }
}
