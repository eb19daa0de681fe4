/*
 * Runs one VPN session against a tunnel server. connect opens the socket through TunnelConnector,
 * performHandshake exchanges a session key and picks the cipher, and runTunnelLoop dispatches
 * server packets by command byte; disconnect always runs last. Every packet has a 4-byte
 * big-endian length, a padding-length byte at offset 4 and a payload from offset 5, compressed and
 * then encrypted when those are on. The loop thread receives while a TunnelReader thread sends
 * tun-device traffic, so sends share sendLock and cipher and compressor state have their own
 * locks.
 */
package net.syverio.vpn_android;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.crypto.cipher.Aes128Cbc;
import com.crypto.cipher.Aes128Ctr;
import com.crypto.cipher.Aes256Cbc;
import com.crypto.cipher.Aes256Ctr;
import com.crypto.cipher.SymmetricCipher;
import com.shared.crypto.AsymmetricKey;
import com.shared.crypto.RandomUtils;
import com.shared.io.Compression;
import com.shared.io.DefaultCompression;
import com.shared.io.IoUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelClient {
	private static final ArrayList<Ipv4Address> subnetExclusions = new ArrayList<>();
	/**
	 * Static, so it is shared by every instance: it supplies the server address in connect, is
	 * shut down in disconnect and has its cache cleared on server-full notices.
	 */
	private static SecureClient secureClient;
	/**
	 * Cached across sessions and replaced only when the server sends different key bytes.
	 */
	private static AsymmetricKey serverKey;
	private static PaddingGenerator paddingGenerator;
	private static final Object secureClientLock;
	private Object sendLock = new Object();
	private Socket socket;
	private InputStream socketIn;
	private OutputStream socketOut;
	private VpnBuilderProvider builderProvider;
	private byte[] sessionKey;
	private byte[] sessionIv;
	private int sslMode = 1;
	private SymmetricCipher encryptCipher;
	private SymmetricCipher decryptCipher;
	/**
	 * Size of the first read for every packet and the alignment of outgoing ones; setupCipher
	 * raises it to 16 for AES modes.
	 */
	private int cipherBlockSize = 8;
	private Compression decompressor;
	private Compression compressor;
	/**
	 * One-element arrays pass a length into the compressor and carry the resulting length back.
	 */
	int[] decompressLength = new int[1];
	int[] compressLength = new int[1];
	private ParcelFileDescriptor tunnelFd;
	private FileInputStream tunnelIn;
	private FileOutputStream tunnelOut;
	private Thread readerThread;
	private SocketProtector protector;
	private final int connectTimeout = 30000;
	private String username;
	private String password;
	private ConnectionListener progressCallback;
	private ResultListener messageCallback;
	private TrafficListener statusCallback;
	public boolean terminated = false;
	private boolean keepTunnelOpen = false;
	private String lastMessage = "";
	private boolean handshakeDone = false;
	private ServerProfile connectParams;
	private Object configLock = new Object();
	public boolean showAds = false;
	private JSONObject serverConfig;
	/**
	 * Volatile because TunnelReader polls it on its own thread.
	 */
	public volatile boolean stopping = false;
	int serverFullCount = -1;
	TunnelConnector connector;
	/**
	 * Largest accepted length field, 262144 bytes.
	 */
	private final int maxPacketSize = 0x40000;

	private final Object compressLock = new Object();
	private final Object cipherLock = new Object();

	static {
		// Well-known IPv4 special-use blocks (private, shared, loopback, link-local,
		// documentation, benchmark, multicast, reserved, broadcast) as address/prefix pairs.
		subnetExclusions.add(new Ipv4Address("0.0.0.0").withPrefix(8));
		subnetExclusions.add(new Ipv4Address("10.0.0.0").withPrefix(8));
		subnetExclusions.add(new Ipv4Address("100.64.0.0").withPrefix(10));
		subnetExclusions.add(new Ipv4Address("127.0.0.0").withPrefix(8));
		subnetExclusions.add(new Ipv4Address("169.254.0.0").withPrefix(16));
		subnetExclusions.add(new Ipv4Address("172.16.0.0").withPrefix(12));
		subnetExclusions.add(new Ipv4Address("192.0.0.0").withPrefix(24));
		subnetExclusions.add(new Ipv4Address("192.0.2.0").withPrefix(24));
		subnetExclusions.add(new Ipv4Address("192.88.99.0").withPrefix(24));
		subnetExclusions.add(new Ipv4Address("192.168.0.0").withPrefix(16));
		subnetExclusions.add(new Ipv4Address("198.18.0.0").withPrefix(15));
		subnetExclusions.add(new Ipv4Address("198.51.100.0").withPrefix(24));
		subnetExclusions.add(new Ipv4Address("203.0.113.0").withPrefix(24));
		subnetExclusions.add(new Ipv4Address("224.0.0.0").withPrefix(4));
		subnetExclusions.add(new Ipv4Address("240.0.0.0").withPrefix(4));
		subnetExclusions.add(new Ipv4Address("255.255.255.255").withPrefix(32));
		paddingGenerator = new PaddingGenerator();
		secureClientLock = new Object();
	}

	/**
	 * Runs on the daemon thread started when the tun device is established and turns each chunk
	 * read from it into a command-20 packet. It stops when stopping is set, the read reaches end
	 * of stream or anything throws.
	 */
	private class TunnelReader implements Runnable {
		final InputStream stream;

		public TunnelReader(FileInputStream stream) {
			this.stream = stream;
		}

		@Override
		public void run() {
			PacketBuffer buffer = new PacketBuffer(32768);
			PacketWriter writer = new PacketWriter(buffer);

			while(!stopping) {
				try {
					// Data lands at offset 14, right after the 5-byte header, the command byte and
					// the two ints written below. The last 64 bytes stay free so the padding added
					// during encoding still fits.
					int bytesRead = stream.read(buffer.data, 10 + 4, (buffer.data.length - 10 - 4) - 64);
					boolean idle = false;

					if(bytesRead > 0) {
						writer.reset();
						buffer.writeByte((byte) 20);
						buffer.writeInt(1);
						buffer.writeInt(bytesRead); // data length
						buffer.advanceWritePos(bytesRead);
						sendPacket(writer);
					} else if(bytesRead == -1) {
						break;
					} else {
						// A zero-byte read sleeps 100 ms so the loop does not spin.
						idle = true;
					}

					if(idle) {
						Thread.sleep(100);
					}
				} catch(Exception ex) {
					break;
				}
			}
		}
	}

	private void notifyBytesOut(long bytes) {
		if(statusCallback != null) {
			statusCallback.onBytesSent(bytes);
		}
	}

	private void notifyBytesIn(long bytes) {
		if(statusCallback != null) {
			statusCallback.onBytesReceived(bytes);
		}
	}

	// Reads the proxy's HTTP response and fails unless the status code is 200
	static void checkProxyResponse(InputStream stream) throws IOException {
		String response = IoUtils.readResponse(stream);
		Log.d("TAG", response);
		String reason = "unknown reason";
		int statusCode = -1;

		try {
			// For "HTTP/1.1 407 Proxy Authentication Required" this yields 407 and that reason.
			// The second space is searched in the whole response, so the reason runs to its end. A
			// parse failure leaves -1, which is also rejected.
			int firstSpace = response.split("\r\n")[0].indexOf(' ');
			int secondSpace = response.indexOf(' ', firstSpace + 1);
			statusCode = Integer.parseInt(response.substring(firstSpace + 1, secondSpace));
			reason = response.substring(secondSpace + 1);
		} catch(Exception ignored) {
		}

		if(statusCode != 200) {
			throw new IOException("HTTP Proxy Error: " + reason);
		}
	}

	/**
	 * Tears down in a fixed order, ignoring each step's failure: the shared secure client, then
	 * the connector, socket and streams. The tun streams follow unless keepTunnelOpen holds for a
	 * live session, and listeners always end with onFailure.
	 */
	public void disconnect() {
		try {
			secureClient.shutdown();
		} catch(Exception ignored) {
		}

		try {
			connector.close();
		} catch(Exception ignored) {
		}

		try {
			socket.close();
		} catch(Exception ignored) {
		}

		try {
			socketIn.close();
		} catch(Exception ignored) {
		}

		try {
			socketOut.close();
		} catch(Exception ignored) {
		}

		if(!keepTunnelOpen || terminated || stopping) {
			closeStreams();
		}

		notifyClosed();
	}

	/**
	 * The first block is already decrypted, so decryption resumes at cipherBlockSize over the rest
	 * in place, keeping the cipher state in stream order. Decompression runs only after that.
	 */
	private void decodeIncoming(PacketBuffer buffer, int length) throws ShortBufferException {
		if(length > 0 && decryptCipher != null) {
			synchronized(cipherLock) {
				decryptCipher.update(buffer.data, cipherBlockSize, length, buffer.data, cipherBlockSize);
			}
		}

		synchronized(compressLock) {
			if(decompressor != null) {
				byte padLen = buffer.data[4];
				// For example, writePos 48 with padLen 11 gives 48 - 5 - 11 = 32 compressed bytes.
				// A null result from uncompress keeps the buffer as received.
				decompressLength[0] = buffer.writePos - 5 - padLen;
				byte[] newBuffer = decompressor.uncompress(buffer.data, 5, decompressLength);

				if(newBuffer != null) {
					buffer.data = newBuffer;
					buffer.writePos = decompressLength[0] + 5;
				}
			}
		}
	}

	private void readPacketBody(PacketBuffer buffer, SymmetricCipher cipher, int length) throws IOException {
		if(!cipher.isCbc()) {
			String errorMsg = "Corrupt packet received";
			logStatus(errorMsg);
			throw new IOException(errorMsg);
		} else {
			int remainingLength = length - buffer.writePos;

			while(remainingLength > 0) {
				remainingLength -= remainingLength > buffer.data.length ? buffer.data.length : remainingLength;
				buffer.reset();
			}
		}
	}

	private static SecureClient getSecureClient() {
		synchronized(secureClientLock) {
			return secureClient;
		}
	}

	/**
	 * Stores client when none is set yet; an existing one is replaced only when overwrite is true.
	 */
	static void setSecureClient(SecureClient client, boolean overwrite) {
		synchronized(secureClientLock) {
			if(secureClient == null) {
				secureClient = client;
			}

			if((secureClient != null) && overwrite) {
				secureClient = client;
			}
		}
	}

	private void logStatus(String status) {
		logStatusFlag(status, false);
	}

	private void logStatusFlag(String status, boolean isUser) {
		if(messageCallback != null) {
			messageCallback.onResult(status, isUser);
		}
	}

	/**
	 * Reads one cipher block and decrypts it to get the length in bytes 0 to 3. Then it reads the
	 * rest: length plus 4 minus the block already read, so 16-byte blocks and length 28 need 16
	 * more bytes. The array grows when the packet does not fit, and both reads are counted as
	 * received bytes.
	 */
	public PacketBuffer receivePacket(PacketBuffer buffer) throws IOException, ShortBufferException {
		buffer.reset();
		IoUtils.readFully(socketIn, buffer.data, buffer.writePos, cipherBlockSize);
		buffer.writePos += cipherBlockSize;
		notifyBytesIn(cipherBlockSize);

		if(decryptCipher != null) {
			synchronized(cipherLock) {
				decryptCipher.update(buffer.data, 0, cipherBlockSize, buffer.data, 0);
			}
		}

		int packetLen = buffer.data[0] << 24 & 0xff000000 | buffer.data[1] << 16 & 0x00ff0000 | buffer.data[2] << 8 & 0x0000ff00 | buffer.data[3] & 0x000000ff;

		if(packetLen < 5 || packetLen > maxPacketSize) {
			readPacketBody(buffer, decryptCipher, packetLen);
		}

		int remainingLen = packetLen + 4 - cipherBlockSize;

		if(remainingLen % cipherBlockSize != 0) {
			readPacketBody(buffer, decryptCipher, packetLen);
		}

		if(buffer.writePos + remainingLen > buffer.data.length) {
			byte[] newBuffer = new byte[buffer.writePos + remainingLen];
			System.arraycopy(buffer.data, 0, newBuffer, 0, buffer.writePos);
			buffer.data = newBuffer;
		}

		if(remainingLen > 0) {
			IoUtils.readFully(socketIn, buffer.data, buffer.writePos, remainingLen);
			buffer.writePos += remainingLen;
			notifyBytesIn(remainingLen);
		}

		decodeIncoming(buffer, remainingLen);
		return buffer;
	}

	/**
	 * The loop thread and TunnelReader both send, so encoding and writing share one lock and the
	 * encryptor's state follows the byte order on the socket.
	 */
	private void sendPacket(PacketWriter writer) throws IOException, ShortBufferException {
		synchronized(sendLock) {
			encodeOutgoing(writer);
			socketOut.write(writer.buffer.data, 0, writer.buffer.writePos);
			socketOut.flush();
			notifyBytesOut(writer.buffer.writePos);
		}
	}

	/**
	 * Uses a 5 s read timeout to get the server's public key, then builds a session key and IV,
	 * sends them and switches ciphers. It returns false on any failure, logging a timeout when the
	 * read timed out, and clears the timeout afterwards.
	 */
	private boolean performHandshake() {
		String magicToken = "abc123-xyz";
		boolean status = false;

		try {
			socket.setSoTimeout(5000);
		} catch(Exception ignored) {
		}

		try {
			logStatus("Waiting for server reply");
			PacketBuffer buffer = new PacketBuffer(); // pull server public key
			receivePacket(buffer);
			logStatus("Starting handshake");
			buffer.readInt();
			buffer.readByte();
			byte[] keyData = buffer.readSizedBytes();

			// Keeps the cached key object when the server sends the same bytes again.
			if(serverKey == null || !serverKey.matches(keyData)) {
				serverKey = new AsymmetricKey(keyData, AsymmetricKey.KeyType.KEY_PUBLIC);
			}

			new PacketWriter(new PacketBuffer()).reset();
			byte[] magicBytes = magicToken.getBytes();

			// The key size is the decimal number in characters 3 to 5 of the token; for
			// "abc123-xyz" that is 123.
			int keySize = Integer.parseInt(new String(new byte[]{magicBytes[3], magicBytes[4], magicBytes[5]}));
			sessionKey = RandomUtils.generateKey(keySize);
			sessionIv = RandomUtils.generateIv();

			byte[] encryptedToken = serverKey.encrypt(magicBytes);
			byte[] encryptedKey = serverKey.encrypt(sessionKey);
			byte[] encryptedIv = serverKey.encrypt(sessionIv);

			buffer = new PacketBuffer();
			PacketWriter writer = new PacketWriter(buffer);
			writer.reset();
			buffer.writeBytes(encryptedToken);
			buffer.writeBytes(encryptedKey);
			buffer.writeBytes(encryptedIv);
			buffer.writeBytes(magicBytes);
			buffer.writeBytes(sessionKey);
			buffer.writeBytes(sessionIv);
			sendPacket(writer);
			// The reply is sent before setupCipher, so it goes out under the handshake's cipher
			// state and every later packet uses the new one.
			setupCipher(sessionKey, sessionIv, magicBytes);
			status = true;
			logStatus("Handshake complete");
		} catch(Exception ex) {
			Log.d("TW_HANDSHAKE", "ERROR", ex);

			if(ex instanceof InterruptedIOException) {
				logStatus("Handshake timeout");
			}
		} finally {
			try {
				socket.setSoTimeout(0);
			} catch(Exception ignored) {
			}
		}

		return status;
	}

	/**
	 * Reads the OptionMap text after the length, padding and command bytes and looks up each
	 * Option name with underscores replaced by hyphens. "compression" set to "true" turns
	 * compression on, and "show-ads" sets showAds. An error silently skips the remaining options.
	 */
	private void handleConfigPush(PacketBuffer buffer) {
		try {
			buffer.readInt();
			buffer.readByte();
			buffer.readByte();
			byte[] configBytes = buffer.readSizedBytes();
			OptionMap options = OptionMap.parse(new String(configBytes, "UTF-8"));
			OptionMap.Option[] optionValues = OptionMap.Option.values();

			for(OptionMap.Option opt : optionValues) {
				String keyName = opt.name().replace("_", "-");

				switch(keyName) {
					case "compression":
						String compressionFlag = options.get(keyName, "*");

						if(compressionFlag.equals("true")) {
							logStatus("Initializing compression");
							enableCompression();
						}
						break;
					case "relay_hotspot":
						String hotspotFlag = options.get(keyName, "*");

						if(hotspotFlag.equals("true")) {
						}
						break;
					case "show-ads":
						String adsFlag = options.get(keyName, "*");

						if(adsFlag.equals("true")) {
							showAds = true;
							break;
						} else {
							showAds = false;
							break;
						}
				}
			}
		} catch(Exception ignored) {
		}
	}

	/**
	 * Command 23 carrying username, password and MyVpnService.apkHash as strings, in that order.
	 */
	private void sendCredentials() throws IOException, ShortBufferException {
		PacketBuffer buffer = new PacketBuffer(MyVpnService.apkHash.length() + 100 + password.length());
		PacketWriter writer = new PacketWriter(buffer);
		writer.reset();
		buffer.writeByte((byte) 23);
		buffer.writeString(username);
		buffer.writeString(password);
		buffer.writeString(MyVpnService.apkHash);
		logStatus("Authenticating...");
		sendPacket(writer);
	}

	private void handleMessagePacket(PacketBuffer buffer) {
		buffer.readInt();
		buffer.readByte();
		buffer.readByte();
		String message = new String(buffer.readSizedBytes());
		logStatusFlag(message, true);
	}

	/**
	 * Sent after a read timeout in runTunnelLoop.
	 */
	private void sendKeepalive() throws IOException, ShortBufferException {
		PacketBuffer buffer = new PacketBuffer(100);
		PacketWriter writer = new PacketWriter(buffer);
		writer.reset();
		buffer.writeByte((byte) 24);
		buffer.writeString("keepalive");
		sendPacket(writer);
	}

	/**
	 * Reply to command 1: command 23 with SecureClient.versionInfo.
	 */
	private void sendVersion() throws IOException, ShortBufferException {
		PacketBuffer buffer = new PacketBuffer(SecureClient.versionInfo.toString().length() + 64);
		PacketWriter writer = new PacketWriter(buffer);
		writer.reset();
		buffer.writeByte((byte) 23);
		buffer.writeString(SecureClient.versionInfo.toString());
		sendPacket(writer);
	}

	private void sendIgnore() throws IOException, ShortBufferException {
		PacketBuffer buffer = new PacketBuffer(100);
		PacketWriter writer = new PacketWriter(buffer);
		writer.reset();
		buffer.writeByte((byte) 25);
		buffer.writeString("ignore");
		sendPacket(writer);
	}

	/**
	 * Compression runs first so the header written next records the final length. Padding is then
	 * filled, and only then is the whole packet from offset 0 encrypted in place. Without a cipher
	 * the header aligns to 8 and no padding is filled.
	 */
	private void encodeOutgoing(PacketWriter writer) throws ShortBufferException {
		synchronized(compressLock) {
			if(compressor != null) {
				compressLength[0] = writer.buffer.writePos;
				writer.buffer.data = compressor.compress(writer.buffer.data, 5, compressLength);
				writer.buffer.writePos = compressLength[0];
			}
		}

		if(encryptCipher != null) {
			writer.writeHeader(cipherBlockSize);
			byte padLen = writer.buffer.data[4];

			synchronized(paddingGenerator) {
				// Byte 4 holds the padding length, and the padding takes the last padLen bytes of
				// the packet.
				paddingGenerator.fillPadding(writer.buffer.data, writer.buffer.writePos - padLen, padLen);
			}
		} else {
			writer.writeHeader(8);
		}

		if(encryptCipher != null) {
			byte[] buffer = writer.buffer.data;

			synchronized(cipherLock) {
				encryptCipher.update(buffer, 0, writer.buffer.writePos, buffer, 0);
			}
		}
	}

	/**
	 * "abc123-xyz" clears both ciphers and keeps 8-byte framing. Each AES name builds an encryptor
	 * with mode 0 and a decryptor with mode 1 on the same key and IV and switches to 16-byte
	 * framing. Any other token throws.
	 */
	private void setupCipher(byte[] key, byte[] iv, byte[] magicToken) throws Exception {
		String token = new String(magicToken);

		switch(token) {
			case "abc123-xyz":
				logStatus("WARNING: NATIVE ENCRYPTION HAS BEEN DISABLED!" + (sslMode == 2 ? "\nSSL ENCRYPTION WILL BE USED." : ""));
				encryptCipher = null;
				decryptCipher = null;
				cipherBlockSize = 8;
				break;
			case "aes128-cbc":
				encryptCipher = new Aes128Cbc();
				encryptCipher.init(0, key, iv);
				decryptCipher = new Aes128Cbc();
				decryptCipher.init(1, key, iv);
				cipherBlockSize = 16;
				break;
			case "aes128-ctr":
				encryptCipher = new Aes128Ctr();
				encryptCipher.init(0, key, iv);
				decryptCipher = new Aes128Ctr();
				decryptCipher.init(1, key, iv);
				cipherBlockSize = 16;
				break;
			case "aes256-cbc":
				encryptCipher = new Aes256Cbc();
				encryptCipher.init(0, key, iv);
				decryptCipher = new Aes256Cbc();
				decryptCipher.init(1, key, iv);
				cipherBlockSize = 16;
				break;
			case "aes256-ctr":
				encryptCipher = new Aes256Ctr();
				encryptCipher.init(0, key, iv);
				decryptCipher = new Aes256Ctr();
				decryptCipher.init(1, key, iv);
				cipherBlockSize = 16;
				break;
			default:
				throw new Exception("cipher type not found");
		}
	}

	private void enableCompression() {
		decompressor = new DefaultCompression();
		decompressor.init(0, 0);
		compressor = new DefaultCompression();
		compressor.init(1, 6);
	}

	/**
	 * Closes the tun descriptor and streams, then joins TunnelReader. Before the first tunnel
	 * these fields are null and each failure is ignored.
	 */
	public void closeStreams() {
		try {
			tunnelFd.close();
		} catch(Exception ignored) {
		}

		try {
			tunnelOut.close();
		} catch(Exception ignored) {
		}

		try {
			tunnelIn.close();
		} catch(Exception ignored) {
		}

		try {
			readerThread.join();
		} catch(Exception ignored) {
		}
	}

	/**
	 * Clears the server-full count, restores the 5 s read timeout and reports onStart.
	 */
	private void onTunnelEstablished() {
		serverFullCount = -1;

		try {
			socket.setSoTimeout(5000);
		} catch(Exception ignored) {
		}

		if(progressCallback != null) {
			progressCallback.onStart();
		}
	}

	private void notifyDisconnected() {
		if(progressCallback != null) {
			progressCallback.onStop();
		}
	}

	private void notifyClosed() {
		if(progressCallback != null) {
			progressCallback.onFailure();
		}
	}

	private void markTerminated() {
		terminated = true;
	}

	/**
	 * The builder lives for the whole loop, so the address and routes set by command 8 are in
	 * place when command 12 establishes the tun device.
	 */
	private void runTunnelLoop() {
		PacketBuffer buffer = new PacketBuffer();
		int[] frameOffset = new int[1];
		int[] frameLength = new int[1];
		VpnService.Builder builder = builderProvider.createBuilder();

		try {
			socket.setSoTimeout(5000);
		} catch(Exception ignored) {
		}

		int keepAliveRetry = 0;

		while(!stopping) {
			try {
				try {
					receivePacket(buffer);
				} catch(InterruptedIOException e) {
					if(keepAliveRetry >= 6) {
						logStatusFlag("Connection on Progress", true);
						throw e;
					}

					sendKeepalive();
					keepAliveRetry++;
					continue;
				}

				int command = buffer.getCommand() & 0xff;

				switch(command) {
					case 1:
						sendVersion();
						break;
					case 3:
						// A non-empty message switches from SecureClient.userName to
						// SecureClient.anonymousUserName before credentials are sent.
						String errorMsg = "";

						try {
							buffer.readInt();
							buffer.readByte();
							buffer.readByte();
							byte[] errorBytes = buffer.readSizedBytes();
							errorMsg = new String(errorBytes);
						} catch(Exception ignored) {
						}

						username = SecureClient.userName;

						if(!errorMsg.equals("")) {
							username = SecureClient.anonymousUserName;
						}

						sendCredentials();
						break;
					case 12:
						// Closing first shuts the old tun streams and joins the old reader before
						// the new device and reader start.
						closeStreams();
						tunnelFd = builder.establish();
						tunnelOut = new FileOutputStream(tunnelFd.getFileDescriptor());
						tunnelIn = new FileInputStream(tunnelFd.getFileDescriptor());
						readerThread = new Thread(new TunnelReader(tunnelIn));
						readerThread.setDaemon(true);
						readerThread.start();
						onTunnelEstablished();
						break;
					case 5:
						logStatus("Authentication Failed!");
						break;
					case 4:
						logStatus("Authentication Successful!");
						break;
					case 15:
						markTerminated();
						break;
					case 24:
						sendIgnore();
						break;
					case 6:
						logStatus("Configuring client");
						break;
					case 2:
						handleConfigPush(buffer);
						break;
					case 20:
						buffer.readInt();
						buffer.readByte();
						buffer.readByte();
						buffer.readInt();
						// readFrame returns the backing array and fills in the frame's offset and
						// length, which are written to the tun device.
						byte[] tunnelData = buffer.readFrame(frameOffset, frameLength);

						if(frameLength[0] > 0) {
							tunnelOut.write(tunnelData, frameOffset[0], frameLength[0]);
							tunnelOut.flush();
						}
						break;
					case 8:
						buffer.readInt();
						buffer.readByte();
						buffer.readByte();
						String[] serverParams = new String(buffer.readSizedBytes()).split(",");
						String vpnIp = serverParams[0];
						int prefixLength = Integer.parseInt(serverParams[1]);

						builder.setSession(vpnIp + "@tw_android");
						builder.addAddress(vpnIp, prefixLength);

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder.addRoute(vpnIp, 32);
							Ipv4Address gateway = new Ipv4Address(vpnIp);
							Ipv4Address gatewayMinusOne = new Ipv4Address(gateway.toInt() - 1);
							builder.addRoute(gatewayMinusOne.toString(), 32);
						}

						builder.addRoute("0.0.0.0", 0);
						builder.setMtu(1300);
						builder.addDnsServer("8.8.8.8");
						break;
					case 14:
						handleMessagePacket(buffer);
						break;
					case 16:
						// Starting from -1, the fourth notice since the last tunnel setup (-1, 0,
						// 1, 2, 3) terminates the session.
						notifyFull();
						serverFullCount++;

						if(serverFullCount > 2) {
							logStatusFlag("Server is full. Try other location", true);
							markTerminated();
							throw new Exception();
						}
						break;
					default:
						break;
				}

				keepAliveRetry = 0;
			} catch(Exception ex) {
				ex.printStackTrace(new PrintStream(System.out));
				break;
			}
		}
	}

	public void setBuilderProvider(VpnBuilderProvider builderProvider) {
		this.builderProvider = builderProvider;
	}

	public void setProtector(SocketProtector protector) {
		this.protector = protector;
	}

	public void setStatusCallback(TrafficListener callback) {
		this.statusCallback = callback;
	}

	public void setMessageCallback(ResultListener callback) {
		this.messageCallback = callback;
	}

	public void setProgressCallback(ConnectionListener callback) {
		this.progressCallback = callback;
	}

	/**
	 * Resets the session flags, uses the name and source fields as credentials, stores the shared
	 * client's server address as "server_host" in params.json and opens the connection. Handshake
	 * and loop block the calling thread. Errors are logged, reported with onStop and rethrown, and
	 * disconnect always runs.
	 */
	public void connect(ServerProfile params) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		terminated = false;
		stopping = false;
		username = params.name;
		password = params.source;
		connectParams = params;
		serverConfig = new JSONObject(params.json);
		String backendServer = getSecureClient().getServerAddress(params);
		serverConfig.put("server_host", backendServer);
		params.json = serverConfig.toString();
		connector = new TunnelConnector(params, protector);
		connector.connect();
		socket = connector.getSocket();
		socketIn = connector.getInputStream();
		socketOut = connector.getOutputStream();

		try {
			if(performHandshake()) {
				runTunnelLoop();
			}
		} catch(Exception ex) {
			logStatus(ex.toString());
			notifyDisconnected();
			ex.printStackTrace(new PrintStream(System.out));
			throw ex;
		} finally {
			disconnect();
		}
	}

	/**
	 * Clears the shared secure client's cache on each server-full notice.
	 */
	void notifyFull() {
		secureClient.clearCache();
	}
}
