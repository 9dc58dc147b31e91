/*
 * Drives the retry and bulk send tasks from their conf/tasks files against the local SMTP server
 * and the in-memory databases. Each test seeds rows with TestEnv.sql, runs a task file with
 * TestEnv.runFile, then checks what MailServer received, the result log of the post and the
 * trimmed STATE_LOG of its TMS_CAMP_SCHEDULE row. The push case spools its lines straight to the
 * queue so that the retry tasks have something to pick up.
 */
package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.mail.internet.MimeMessage;

import jupiter.MailServer;
import jupiter.Spools;
import jupiter.TestEnv;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.log.LogFiles;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.parser.SpoolAnalyzer;

class RetrySendTaskTest {

	@BeforeEach
	void init() throws Exception {
		// Clears the received recipients, messages and session count, so each test sees only its
		// own deliveries. DEFERRED is not cleared, so a "later" address is deferred only on its
		// first try in the whole run.
		MailServer.start();
	}

	/**
	 * With one schedule row per post, the ';'-joined rows are just that row's trimmed state log.
	 */
	private static String stateLog(String postId) throws Exception {
		return TestEnv.rows("SELECT TRIM(STATE_LOG) FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '" + postId + "'");
	}

	@Test
	void bulkSendGroupsTheListPerDomainAndRecordsSyntaxErrors() throws Exception {
		TestEnv.sql("DELETE FROM TMS_CAMP_SEND_LIST_11", "DELETE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'B202612180001'",
				"INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('B202612180001')",
				"INSERT INTO TMS_CAMP_SEND_LIST_11 (POST_ID, M_ID, M_NAME, M_TOKEN) VALUES ('B202612180001', 'b1', 'Kim', 'a@localhost'),"
						+ "('B202612180001', 'b2', 'Lee', 'b@127.0.0.1'), ('B202612180001', 'b3', 'Park', 'no address'),"
						+ "('B202612180001', 'b4', 'Choi', 'c@localhost'), ('B202612180001', 'b5', 'Jung', 'd@127.0.0.1')");
		TestEnv.runFile("bulk-send.properties");
		// await only polls for up to five seconds and never fails on its own; the assertion below
		// is what catches a shortfall.
		MailServer.await(4);
		assertEquals(List.of("a@localhost", "b@127.0.0.1", "c@localhost", "d@127.0.0.1"), MailServer.RECIPIENTS.stream().sorted().toList());
		Set<String> transactions = new HashSet<String>();
		for (MimeMessage message : MailServer.MESSAGES) {
			transactions.add(message.getMessageID());
		}
		// MailServer stores one message once per recipient, so four entries carrying two
		// Message-IDs mean one transaction per domain.
		assertEquals(2, transactions.size());
		// b3 is mailed nothing and gets its own result line, T_TYPE 55 and T_CODE 91.
		assertTrue(Spools.results("B202612180001").contains("55/91/b3"), Spools.results("B202612180001").toString());
		assertEquals("90/30 90/40", stateLog("B202612180001"));
	}

	@Test
	void queRetryResendsTheQueuedLinesAStepOn() throws Exception {
		// later1's first RCPT gets a 451 from MailServer, while q2 is accepted at once.
		TestEnv.sql("DELETE FROM TMS_MEMBER", "DELETE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T9'",
				"INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('T9')",
				"INSERT INTO TMS_MEMBER VALUES ('q1', 'Kim', 'later1@localhost', '0101', 'A1'), ('q2', 'Lee', 'q2@localhost', '0102', 'B2')");
		TestEnv.runFile("test-send.properties", "POST_ID", "T9", "SEND_STATE", "CAMP");
		MailServer.await(1);
		assertEquals("[q2@localhost]", MailServer.RECIPIENTS.toString());
		// The deferred member's line was written to the post's queue file with its address and
		// domain.
		assertTrue(Files.readString(SpoolingManager.getQueueFile("T9").toPath()).contains("|later1@localhost|localhost|1|"));
		// Clears the first run's delivery, so the assertion below sees only the retry's.
		MailServer.start();
		TestEnv.runFile("que-retry.properties", "POST_ID", "T9");
		MailServer.await(1);
		// The second RCPT for later1 is accepted because DEFERRED already holds it.
		assertEquals("[later1@localhost]", MailServer.RECIPIENTS.toString());
		assertEquals("90/46 90/40", stateLog("T9"));

		// A post with no registered content only logs to report.log; runFile returns without
		// throwing.
		TestEnv.runFile("que-retry.properties", "POST_ID", "NO_SUCH_POST");
		assertTrue(Files.readString(LogFiles.get("report.log").toPath()).contains("CONTENT INFO NOT FOUND"));
	}

	@Test
	void pushRetriesQueueTheQueuedPushLinesAgain() throws Exception {
		// Each row holds the task file, the post id and the state log expected after it.
		String[][] tasks = { { "push-retry.properties", "U202612180001", "90/36 90/40" }, { "push-que-retry.properties", "V202612180001", "90/46 90/40" } };
		for (String[] task : tasks) {
			Spools.post(task[1], "NAME", "CHANNEL_TYPE", "PUSH", "SEND_STATE", "CAMP", "CONTENT", "Pop ${NAME}/**PUSH_DELIM**/In ${NAME}",
					"APP_GRP_KEY", "G1", "TOTAL_TYPE", "A");
			// The push table is emptied on each pass, so the row check sees only this task's rows.
			TestEnv.sql("DELETE FROM TMS_PUSH_SEND", "DELETE FROM TMS_CAMP_SCHEDULE WHERE POST_ID = '" + task[1] + "'",
					"INSERT INTO TMS_CAMP_SCHEDULE (POST_ID) VALUES ('" + task[1] + "')");
			for (String member : new String[] { "p1", "p2" }) {
				// The token "tok-p1^^dev" is expected back as TOKEN_ID "tok-p1", its part before
				// "^^".
				SpoolAnalyzer line = Spools.analyzer("CAMP", task[1], member, "tok-" + member + "^^dev", "Kim " + member);
				line.setDomain("push");
				line.setStep(1);
				// Step 1 lines are queued, not sent, so the only rows in TMS_PUSH_SEND come from
				// the retry task.
				SpoolingManager.registSpool(line.compose());
			}
			TestEnv.runFile(task[0], "POST_ID", task[1]);
			assertEquals("p1,tok-p1,Pop Kim p1;p2,tok-p2,Pop Kim p2", TestEnv.rows("SELECT MEMBER_ID, TOKEN_ID, POPUP_CONTENT FROM TMS_PUSH_SEND ORDER BY 1"));
			assertEquals(task[2], stateLog(task[1]));
		}
	}
}
