/*
 * Drives the mail actors end to end. Each test posts a message template with Spools.post, feeds
 * spool lines to a buffered agent pool zone, flushes every pool, and then checks what MailServer
 * received and the result records Spools.results reports for the post. The zones registered in
 * pools() bind pool classes to actor classes. MailServer.start() is called again before each test
 * and each zone pass, and the recipient, message and session assertions expect counts from that
 * pass alone. The relay tests set the static eMsLocale.MGS_FLAG only around a send and reset it in
 * finally.
 */
package jupiter.mass.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jakarta.mail.internet.MimeMessage;

import jupiter.MailServer;
import jupiter.RelayStandIn;
import jupiter.Spools;
import jupiter.common.pool.BufferedAgentPool;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.lang.eMsLocale;
import pluto.log.LogFiles;
import pluto.log.SmtpLogger;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;

class MailActorTest {

	/**
	 * Runs once for the class: each Spools.zone call pairs a zone name with a pool class name and
	 * the actor class its agents run, and the concatenated zone strings go to Spools.pools in one
	 * call.
	 */
	@BeforeAll
	static void pools() throws Exception {
		MailServer.start();
		Spools.pools(Spools.zone("fixedsingle", "MultipleDomainBufferedAgentPool", FixedDomainSingleRcptBufferedCommunicationActor.class.getName())
				+ Spools.zone("recycle", "MultipleDomainBufferedAgentPool", QueRecycleCommunicationActor.class.getName())
				+ Spools.zone("bulk1", "MultipleRcptBufferedAgentPool", StandardMultipleRcptBufferedCommunicationActor.class.getName())
				+ Spools.zone("fixedbulk", "MultipleRcptBufferedAgentPool", FixedDomainMultipleRcptBufferedCommunicationActor.class.getName()));
	}

	@BeforeEach
	void clean() throws Exception {
		MailServer.start();
	}

	/**
	 * The header names the mapping columns, in order, that each spool line's mapping fills, so
	 * with "NAME|CODE" the mapping "Kim|41" renders "Dear Kim, code 41."; ${A} and ${B} only get
	 * values in the mapping test and otherwise render empty, as every other expected body shows.
	 */
	private static void mailPost(String postId, String header) throws Exception {
		Spools.post(postId, header, "CHANNEL_TYPE", "EMAIL", "SEND_STATE", "CAMP", "SUBJECT", "Hi ${TMS_M_NAME}",
				"FROM_NAME", "Sender", "FROM_EMAIL", "sender@localhost", "CONTENT_TYPE", "1",
				"CONTENT", "Dear ${NAME}, code ${CODE}${A}${B}.");
	}

	/**
	 * Each line goes to the pool keyed by its zone and by the domain SpoolAnalyzer picks out of
	 * it, so lines for different domains land in different pools; flushAll then sends what every
	 * pool buffered before the caller asserts.
	 */
	private static void single(String zone, String... lines) throws Exception {
		for (String line : lines) {
			String domain = SpoolAnalyzer.getSpoolAnalyzer().pickupDomain(line);
			BufferedAgentPool.getBufferedObjectPool(zone, domain).registSpool(domain, line);
		}
		BufferedAgentPool.flushAll();
	}

	@Test
	void singlePoolSendsEachMemberItsOwnMessage() throws Exception {
		mailPost("S1", "NAME|CODE");
		// Both single-recipient zones must render a separate message per member, and restarting
		// the server each pass keeps bodies to that zone's two messages.
		for (String zone : new String[] { "single", "fixedsingle" }) {
			MailServer.start();
			single(zone, Spools.line("CAMP", "S1", zone + "1", "a@localhost", "Kim|41"),
					Spools.line("CAMP", "S1", zone + "2", "b@localhost", "Lee|42"));
			assertEquals("[Hi Name " + zone + "1: Dear Kim, code 41., Hi Name " + zone + "2: Dear Lee, code 42.]", MailServer.bodies().toString());
		}
		// Results for S1 gather both passes, so one check covers a 54/00 and a 54/10 record from
		// each zone, matched by the member id given to Spools.line.
		assertTrue(Spools.results("S1").containsAll(List.of("54/00/single1", "54/10/single1", "54/00/fixedsingle2", "54/10/fixedsingle2")),
				Spools.results("S1").toString());
	}

	@Test
	void bulkPoolSendsAnEntryAsOneTransactionAndReusesTheSessionWithRset() throws Exception {
		mailPost("B1", "NAME|CODE");
		for (String zone : new String[] { "bulk1", "fixedbulk" }) {
			MailServer.start();
			// Taking the localhost pool directly and calling push skips the domain pickup that
			// single() does.
			BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool(zone, "localhost");
			// Lines joined by "<*>" form one pushed entry of three recipients; refused@localhost
			// is rejected while a and b of the same entry still arrive.
			pool.push(Spools.line("CAMP", "B1", zone + "a", "a@localhost", "") + "<*>"
					+ Spools.line("CAMP", "B1", zone + "r", "refused@localhost", "") + "<*>"
					+ Spools.line("CAMP", "B1", zone + "b", "b@localhost", ""));
			pool.push(Spools.line("CAMP", "B1", zone + "c", "c@localhost", ""));
			BufferedAgentPool.flushAll();
			assertEquals("[a@localhost, b@localhost, c@localhost]", MailServer.RECIPIENTS.toString());
			Set<String> transactions = new HashSet<String>();
			for (MimeMessage message : MailServer.MESSAGES) {
				transactions.add(message.getMessageID());
			}
			// Two distinct message ids mean the three-recipient entry went out as one transaction
			// and c@localhost as another, and a session count of 1 shows the second transaction
			// reused the connection.
			assertEquals(2, transactions.size());
			assertEquals(1, MailServer.SESSIONS.get());
			assertTrue(Spools.results("B1").containsAll(List.of("55/55/" + zone + "r", "54/10/" + zone + "a", "54/10/" + zone + "c")),
					Spools.results("B1").toString());
		}
	}

	@Test
	void bulkEntryWithoutContentIsSkippedAndADeferredRecipientFailsItsWholeEntry() throws Exception {
		mailPost("B2", "NAME|CODE");
		for (String zone : new String[] { "bulk1", "fixedbulk" }) {
			MailServer.start();
			BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool(zone, "localhost");
			// the middle entry's post has no content
			pool.push(Spools.line("CAMP", "B2", zone + "a", "a@localhost", ""));
			pool.push(Spools.line("CAMP", "NO_CONTENT", zone + "x", "x@localhost", ""));
			pool.push(Spools.line("CAMP", "B2", zone + "c", "c@localhost", ""));
			BufferedAgentPool.flushAll();
			// x@localhost never reaches the server, and the entries on either side of it are still
			// sent.
			assertEquals("[a@localhost, c@localhost]", MailServer.RECIPIENTS.toString());
			assertTrue(Spools.results("B2").containsAll(List.of("54/10/" + zone + "a", "54/10/" + zone + "c")), Spools.results("B2").toString());
			// Only the absence of a 54/10 record is checked for the skipped entry.
			assertTrue(Spools.results("NO_CONTENT").stream().noneMatch(r -> r.startsWith("54/10/")), Spools.results("NO_CONTENT").toString());
		}
		// a deferred recipient fails its whole entry, and no DATA follows for an entry without content
		MailServer.start();
		BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("bulk1", "localhost");
		// later-d3@localhost is the recipient deferred here, and all three lines of its entry, d1
		// and d2 included, must end as 55/45.
		pool.push(Spools.line("CAMP", "B2", "d1", "d@localhost", "") + "<*>" + Spools.line("CAMP", "B2", "d2", "e@localhost", "") + "<*>"
				+ Spools.line("CAMP", "B2", "d3", "later-d3@localhost", ""));
		pool.push(Spools.line("CAMP", "NO_CONTENT", "y", "y@localhost", ""));
		BufferedAgentPool.flushAll();
		// An empty list shows that neither this entry nor the one without content delivered to
		// anyone.
		assertEquals("[]", MailServer.RECIPIENTS.toString());
		assertTrue(Spools.results("B2").containsAll(List.of("55/45/d1", "55/45/d2", "55/45/d3")), Spools.results("B2").toString());
		assertTrue(Spools.results("NO_CONTENT").stream().noneMatch(r -> r.startsWith("54/10/")), Spools.results("NO_CONTENT").toString());
	}

	@Test
	void unknownDomainFailsTheEntryAndATemporaryFailureQueuesTheNextStep() throws Exception {
		mailPost("F1", "NAME|CODE");
		single("single", Spools.line("CAMP", "F1", "u1", "x@no-such-domain.invalid", "A|1"),
				Spools.line("CAMP", "F1", "u2", "y@no-such-domain.invalid", "B|2"),
				Spools.line("CAMP", "F1", "t1", "z@127.0.0.2", "C|3"));
		assertTrue(Spools.results("F1").containsAll(List.of("55/20/u1", "55/20/u2", "55/80/t1")), Spools.results("F1").toString());
		List<String> queued = Files.readAllLines(SpoolingManager.getQueueFile("F1").toPath());
		// The queued copy equals the sent line with every "|0|" turned into "|1|".
		assertEquals(List.of(Spools.line("CAMP", "F1", "t1", "z@127.0.0.2", "C|3").replace("|0|", "|1|")), queued);
	}

	@Test
	void queRecycleActorSendsAndFailsEachRecipientOnItsOwn() throws Exception {
		mailPost("Q1", "NAME|CODE");
		single("recycle", Spools.line("CAMP", "Q1", "q1", "a@localhost", "Kim|1"),
				Spools.line("CAMP", "Q1", "q2", "x@no-such-domain.invalid", "Lee|2"),
				Spools.line("CAMP", "Q1", "q3", "y@no-such-domain.invalid", "Park|3"));
		// Only q1 reaches the server; q2 and q3 share a domain yet each gets its own 55/20 record.
		assertEquals("[Hi Name q1: Dear Kim, code 1.]", MailServer.bodies().toString());
		assertTrue(Spools.results("Q1").containsAll(List.of("54/10/q1", "55/20/q2", "55/20/q3")), Spools.results("Q1").toString());
	}

	@Test
	void mappingsOfEveryFormReachTheMembersMessage() throws Exception {
		mailPost("M1", "NAME|CODE|SERIAL_MAPPING");
		File file = File.createTempFile("mapping", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "xxLee|43|yy");
		single("single", Spools.line("CAMP", "M1", "m1", "a@localhost", "#P#:NAME=Kim|CODE=42"),
				Spools.line("CAMP", "M1", "m2", "b@localhost", "Park|44|A=-a^B=-b"),
				Spools.line("CAMP", "M1", "m3", "c@localhost", "file://" + file.getPath()),
				Spools.line("CAMP", "M1", "m4", "d@localhost", "isam://2,8@" + file.getPath()));
		assertEquals("[Hi Name m1: Dear Kim, code 42., Hi Name m2: Dear Park, code 44-a-b., "
				+ "Hi Name m3: Dear xxLee, code 43., Hi Name m4: Dear Lee, code 43.]", MailServer.bodies().toString());
	}

	@Test
	void relayModeNamesTheTargetAndThePostsSequenceToTheRelayHost() throws Exception {
		mailPost("R1", "NAME|CODE");
		for (String zone : new String[] { "fixedsingle", "bulk1" }) {
			RelayStandIn relay = new RelayStandIn();
			// MGS_FLAG and MGS_PORT are static, so the port of the relay's local server is set
			// before the push, and the flag is cleared in finally even if sending throws.
			eMsLocale.MGS_FLAG = true;
			eMsLocale.MGS_PORT = String.valueOf(relay.server.getLocalPort());
			try {
				BufferedAgentPool.getBufferedObjectPool(zone, "localhost").push(Spools.line("CAMP", "R1", zone, "a@localhost", "Kim|1"));
				BufferedAgentPool.flushAll();
			} finally {
				eMsLocale.MGS_FLAG = false;
			}
			relay.join(2000);
			assertEquals("[127.0.0.1:25, HELO localhost]", relay.lines.subList(0, 2).toString());
			assertTrue(relay.lines.get(2).startsWith("X-MGS-SEQ: R1-"), relay.lines.toString());
			assertEquals("[MAIL FROM: <sender@localhost>, RCPT TO: <a@localhost>, DATA]", relay.lines.subList(3, 6).toString());
			String logged = null;
			// The result log line for this member with T_CODE 10 must carry the same MGS_SEQ that
			// was sent to the relay; if several lines match, the last one wins.
			for (String line : Files.readAllLines(LogFiles.get(SmtpLogger.RESULT_LOG).toPath())) {
				Properties result = SmtpLogger.parse(line);
				if (zone.equals(result.getProperty("M_ID")) && "10".equals(result.getProperty("T_CODE"))) {
					logged = result.getProperty("MGS_SEQ");
				}
			}
			assertEquals(relay.lines.get(2), "X-MGS-SEQ: " + logged);
		}
		// Relayed sends never reach MailServer itself.
		assertEquals(0, MailServer.MESSAGES.size());
		// a relay that defers the target: the line's next step is queued, as without relay
		RelayStandIn busy = new RelayStandIn("421 target busy");
		eMsLocale.MGS_FLAG = true;
		eMsLocale.MGS_PORT = String.valueOf(busy.server.getLocalPort());
		try {
			// The relay answers "421 target busy", and the line is queued for R1 with "|0|" turned
			// into "|1|", the same outcome as the temporary failure for 127.0.0.2.
			single("fixedsingle", Spools.line("CAMP", "R1", "busy", "a@127.0.0.3", "Kim|1"));
		} finally {
			eMsLocale.MGS_FLAG = false;
		}
		assertEquals(List.of(Spools.line("CAMP", "R1", "busy", "a@127.0.0.3", "Kim|1").replace("|0|", "|1|")),
				Files.readAllLines(SpoolingManager.getQueueFile("R1").toPath()));
	}
}
