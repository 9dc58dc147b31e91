package pluto.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.mail.mx.LookupUtil;

/**
 * A named worker owning one socket: a line-based dialogue, each line sent with CRLF and each reply
 * read up to LF.
 */
public abstract class SocketReaderAgent {
	private static final Logger log = LoggerFactory.getLogger(SocketReaderAgent.class);

	protected Socket CONNECTED_SOCKET = null;
	protected String CONNECT_HOST = null;
	/** Whether the owner wanted this agent listed among the standing agents. */
	protected final boolean REGIST;

	private InputStream in = null;
	private OutputStream out = null;
	private String name = getClass().getName();
	private long connectionTime = System.currentTimeMillis();

	protected SocketReaderAgent(boolean regist) {
		REGIST = regist;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Connects to the IPv4 address ip (an int, as the lookups give it), or to host when ip is 0 or
	 * -1.
	 */
	protected void connect(String host, int ip, int port, int timeout) throws IOException {
		close();
		CONNECT_HOST = host;
		InetAddress address = (ip == 0 || ip == -1) ? InetAddress.getByName(host)
				: InetAddress.getByName(LookupUtil.getIntIPToString(ip));
		Socket socket = new Socket();
		resetConnectionTime();
		socket.connect(new InetSocketAddress(address, port), timeout);
		CONNECTED_SOCKET = socket;
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	protected void send(byte[] line) throws IOException {
		out.write(line);
		out.write('\r');
		out.write('\n');
		out.flush();
	}

	/** One reply line without its line end, null at the end of the stream. */
	protected String receive() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return (b == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
	}

	protected boolean isConnect() {
		return CONNECTED_SOCKET != null && CONNECTED_SOCKET.isConnected() && !CONNECTED_SOCKET.isClosed();
	}

	protected void close() {
		if (CONNECTED_SOCKET != null) {
			try {
				CONNECTED_SOCKET.close();
			} catch (IOException e) {
			}
		}
		CONNECTED_SOCKET = null;
		in = null;
		out = null;
	}

	protected String getConnectHost() {
		return CONNECT_HOST;
	}

	/** Milliseconds since the connection, or since resetConnectionTime. */
	protected long getElapsedTime() {
		return System.currentTimeMillis() - connectionTime;
	}

	protected void resetConnectionTime() {
		connectionTime = System.currentTimeMillis();
	}

	protected void log(String message, Throwable thw) {
		log.error(getName() + " " + message, thw);
	}
}
