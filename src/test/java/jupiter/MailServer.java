package jupiter;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A real SMTP server (SubEthaSMTP) on 127.0.0.1:25 for the whole test run. It refuses every
 * recipient whose address starts with "refused" and keeps what it receives.
 */
public class MailServer {
	public static final List<String> RECIPIENTS = new CopyOnWriteArrayList<String>();
	public static final List<MimeMessage> MESSAGES = new CopyOnWriteArrayList<MimeMessage>();
	/** SMTP sessions opened since start(). */
	public static final AtomicInteger SESSIONS = new AtomicInteger();
	private static SMTPServer server = null;

	public static synchronized void start() throws Exception {
		TestEnv.init();
		RECIPIENTS.clear();
		MESSAGES.clear();
		SESSIONS.set(0);
		if (server != null) {
			return;
		}
		server = SMTPServer.port(25).bindAddress(InetAddress.getByName("127.0.0.1"))
				.sessionIdFactory(() -> String.valueOf(SESSIONS.incrementAndGet()))
				.simpleMessageListener(new SimpleMessageListener() {
					public boolean accept(String from, String recipient) {
						return !recipient.startsWith("refused");
					}

					public void deliver(String from, String recipient, InputStream data) {
						try {
							MESSAGES.add(new MimeMessage(Session.getInstance(new Properties()), data));
							RECIPIENTS.add(recipient);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				}).build();
		server.start();
	}

	/** Waits up to five seconds for n messages. */
	public static void await(int n) throws InterruptedException {
		for (int i = 0; i < 100 && MESSAGES.size() < n; i++) {
			Thread.sleep(50);
		}
	}
}
