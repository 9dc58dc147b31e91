package jupiter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A relay stand-in for the tests: answers one session as the relay host would, the target named
 * by the first line (with the greeting given), no answer to the sequence header, and keeps every
 * line it reads.
 */
public class RelayStandIn extends Thread {
	public final ServerSocket server;
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	private final String greeting;

	public RelayStandIn() throws Exception {
		this("220 target ready");
	}

	public RelayStandIn(String greeting) throws Exception {
		this.greeting = greeting;
		server = new ServerSocket(0);
		setDaemon(true);
		start();
	}

	public void run() {
		try (Socket socket = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();
			boolean data = false;
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
				String reply = null;
				if (data) {
					data = !line.equals(".");
					reply = data ? null : "250 queued";
				} else if (lines.size() == 1) {
					reply = greeting;
				} else if (line.startsWith("DATA")) {
					data = true;
					reply = "354 go on";
				} else if (line.startsWith("QUIT")) {
					reply = "221 bye";
				} else if (!line.startsWith("X-MGS-SEQ")) {
					reply = "250 ok";
				}
				if (reply != null) {
					out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			}
		} catch (Exception e) {
		}
	}
}
