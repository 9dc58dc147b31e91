/*
 * Sends through the two SMTP communicators to the local MailServer and inspects what arrives. The
 * single-content sender fills ${...} placeholders from its own properties and sends one message,
 * or returns a 550 reply when the domain does not resolve. The stand-alone sender puts several
 * RCPTs under one DATA and returns one row per recipient.
 */
package jupiter.common.communicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Vector;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import jupiter.MailServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


class SmtpCommunicatorTest {

	@BeforeEach
	void init() throws Exception {
		MailServer.start();
	}

	/**
	 * The placeholders in the name, subject and content are filled from keys of the same
	 * Properties. TMS_M_NAME becomes the personal name of the To address and TMS_M_TOKEN the
	 * address itself.
	 */
	private static Properties message(String to) {
		Properties prop = new Properties();
		prop.setProperty("RETURN_PATH", "sender@localhost");
		prop.setProperty("FROM_NAME", "Sender ${TEAM}");
		prop.setProperty("FROM_EMAIL", "sender@localhost");
		prop.setProperty("TMS_M_NAME", "Kim");
		prop.setProperty("TMS_M_TOKEN", to);
		prop.setProperty("SUBJECT", "Hello ${NAME}");
		prop.setProperty("CONTENT", "<p>Dear ${NAME}, your code is ${CODE}.</p>");
		prop.setProperty("TEAM", "Ops");
		prop.setProperty("NAME", "Kim");
		prop.setProperty("CODE", "42");
		return prop;
	}

	@Test
	void singleContentSendsOneFilledMessage() throws Exception {
		SingleContentSmtpCommunicator sender = new SingleContentSmtpCommunicator();
		sender.setProperty(message("kim@localhost"));
		String result = sender.execute();
		assertTrue(result.startsWith("250"), result);
		// start() cleared MESSAGES before the test, so index 0 is this send.
		MimeMessage got = MailServer.MESSAGES.get(0);
		assertEquals("Hello Kim", got.getSubject());
		assertEquals("Sender Ops", ((InternetAddress) got.getFrom()[0]).getPersonal());
		assertEquals("Kim", ((InternetAddress) got.getRecipients(MimeMessage.RecipientType.TO)[0]).getPersonal());
		assertEquals("<p>Dear Kim, your code is 42.</p>", String.valueOf(got.getContent()).trim());
	}

	@Test
	void singleContentToAnUnknownDomainSendsNothing() throws Exception {
		SingleContentSmtpCommunicator sender = new SingleContentSmtpCommunicator();
		// The .invalid top-level domain is reserved and never resolves, so no SMTP session takes
		// place.
		sender.setProperty(message("kim@no-such-domain.invalid"));
		String result = sender.execute();
		assertTrue(result.startsWith("550 HostUnknown"), result);
		assertEquals(0, MailServer.MESSAGES.size());
	}

	@Test
	void standAloneSendsOneDataToSeveralRecipientsAndReportsEachRefusal() throws Exception {
		StandAloneSmtpCommunicator sender = new StandAloneSmtpCommunicator();
		sender.setDomain("localhost");
		sender.setMailFrom("sender@localhost");
		sender.setRcptTo("a@localhost");
		// MailServer refuses any address starting with "refused" with a 553.
		sender.setRcptTo("refused@localhost");
		sender.setRcptTo("b@localhost");
		sender.setData("Subject: hi\r\n\r\nbody");
		Vector<Object> rows = sender.execute();
		assertEquals(3, rows.size());
		// The refused recipient's row comes first, ahead of the accepted ones, and holds the
		// server's reply code.
		String[] refused = (String[]) rows.get(0);
		assertEquals("refused@localhost", refused[0]);
		assertTrue(refused[1].startsWith("5"), refused[1]);
		// Accepted recipients follow in RCPT order, each with "00" as its second field.
		assertEquals("a@localhost,00", ((String[]) rows.get(1))[0] + "," + ((String[]) rows.get(1))[1]);
		assertEquals("b@localhost,00", ((String[]) rows.get(2))[0] + "," + ((String[]) rows.get(2))[1]);
		// Only accepted recipients are stored, each once, because MailServer files the message
		// once per recipient it accepted.
		assertEquals("[a@localhost, b@localhost]", MailServer.RECIPIENTS.toString());
	}
}
