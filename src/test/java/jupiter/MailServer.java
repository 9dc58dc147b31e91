package jupiter;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.server.SMTPServer;

/**
 * A real SMTP server (SubEthaSMTP) on 127.0.0.1:25 for the whole test run. It refuses every
 * recipient whose address starts with "refused", defers the first try of one that starts with
 * "later", and keeps what it receives, once per recipient.
 */
public class MailServer {
	public static final List<String> RECIPIENTS = new CopyOnWriteArrayList<String>();
	public static final List<MimeMessage> MESSAGES = new CopyOnWriteArrayList<MimeMessage>();
	/** The "later..." recipients deferred once already: the first RCPT of each gets a 451. */
	public static final Set<String> DEFERRED = java.util.concurrent.ConcurrentHashMap.newKeySet();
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
				.messageHandlerFactory(context -> new MessageHandler() {
					private final List<String> to = new ArrayList<String>();

					public void from(String from) {
					}

					public void recipient(String recipient) throws RejectException {
						if (recipient.startsWith("refused")) {
							throw new RejectException(553, "<" + recipient + "> no such user");
						}
						if (recipient.startsWith("later") && DEFERRED.add(recipient)) {
							throw new RejectException(451, "<" + recipient + "> try again later");
						}
						to.add(recipient);
					}

					public String data(InputStream data) throws java.io.IOException {
						try {
							MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), data);
							for (String recipient : to) {
								MESSAGES.add(message);
								RECIPIENTS.add(recipient);
							}
						} catch (jakarta.mail.MessagingException e) {
							throw new java.io.IOException(e);
						}
						return null;
					}

					public void done() {
					}
				}).build();
		server.start();
	}

	/** "subject: body" of each message received, sorted. */
	public static List<String> bodies() throws Exception {
		List<String> bodies = new ArrayList<String>();
		for (MimeMessage message : MESSAGES) {
			bodies.add(message.getSubject() + ": " + String.valueOf(message.getContent()).trim());
		}
		bodies.sort(null);
		return bodies;
	}

	/** Waits up to five seconds for n messages. */
	public static void await(int n) throws InterruptedException {
		for (int i = 0; i < 100 && MESSAGES.size() < n; i++) {
			Thread.sleep(50);
		}
	}
}
