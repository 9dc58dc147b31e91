/*
 * Runs the e-mail test send, the SMS test send and the realtime send tasks, and checks the mail
 * that reaches MailServer and the status columns the tasks write. Before each test the mail
 * server's lists are cleared, TMS_EMAIL_TEST is emptied and TMS_MEMBER is reseeded with two
 * members, whose names and codes fill the templates.
 */
package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;


import jupiter.MailServer;
import jupiter.TestEnv;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.log.LogFiles;
import pluto.schedule.TaskManager;

class SendTaskTest {

	@BeforeEach
	void init() throws Exception {
		MailServer.start();
		// m1 has number 0101 and code A1; m2 has number 0102 and code B2.
		TestEnv.sql("DELETE FROM TMS_MEMBER", "DELETE FROM TMS_EMAIL_TEST",
				"INSERT INTO TMS_MEMBER VALUES ('m1', 'Kim', 'kim@localhost', '0101', 'A1'), ('m2', 'Lee', 'lee@localhost', '0102', 'B2')");
	}

	@Test
	void testSendMailsEveryMemberAndRecordsItsStatus() throws Exception {
		TestEnv.sql("INSERT INTO TMS_EMAIL_TEST VALUES ('T1', '--'), ('T2', '--')");
		TestEnv.runFile("test-send.properties", "POST_ID", "T1");
		MailServer.await(2);
		// bodies() is sorted, so the order of delivery does not matter.
		assertEquals("[Hello Kim: <p>Dear Kim, your code is A1.</p>, Hello Lee: <p>Dear Lee, your code is B2.</p>]", MailServer.bodies().toString());
		// Replacing the task's query with one naming a missing column makes T2's run fail. It ends
		// with JOB_STATUS 41 instead of 40 and logs its error key to report.log.
		TestEnv.runFile("test-send.properties", "POST_ID", "T2", "TEST SEND QUERY STRING", "SELECT NO_SUCH_COLUMN FROM TMS_MEMBER");
		assertEquals("T1,40;T2,41", TestEnv.rows("SELECT POST_ID, JOB_STATUS FROM TMS_EMAIL_TEST ORDER BY POST_ID"));
		assertTrue(Files.readString(LogFiles.get("report.log").toPath()).contains("mailsendtask.exec.err [[TEST1] T2_TestSendTask]"));
	}

	@Test
	void testSendOfAnSmsTypeQueuesItsChannelButTheRejectedMembers() throws Exception {
		TestEnv.sql("INSERT INTO TMS_EMAIL_TEST VALUES ('T202612180002', '--')", "DELETE FROM TMS_SMS_SEND");
		// The reject rule matches Lee's number 0102, so only m1's row reaches TMS_SMS_SEND.
		TestEnv.runFile("test-send-sms.properties", "REJECT_RULE", "0102");
		assertEquals("T202612180002_TT_m1,0101,Dear Kim, your code is A1.",
				TestEnv.rows("SELECT POST_INFO, TO_NUMBER, CONTENT FROM TMS_SMS_SEND ORDER BY 1"));
		// BeforeEach emptied TMS_EMAIL_TEST, so this single status belongs to the row inserted
		// above.
		assertEquals("40", TestEnv.rows("SELECT JOB_STATUS FROM TMS_EMAIL_TEST"));
	}

	@Test
	void realTimeSendBuildsContentAndSpoolThenSendsTheWorkRows() throws Exception {
		// The schedule maps message type WELCOME, sequence 1, to the post, and its list table
		// holds a single member, Park.
		TestEnv.sql("DELETE FROM TMS_REALTIME_SCHEDULE", "DELETE FROM TMS_REALTIME_WORK", "DELETE FROM TMS_CAMP_SEND_LIST_12",
				"INSERT INTO TMS_REALTIME_SCHEDULE (MSG_TYPE, MSG_TYPE_SEQ, POST_ID) VALUES ('WELCOME', '1', 'R202612180001')",
				"INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, M_ID, M_NAME, M_TOKEN) VALUES ('R202612180001', 'w1', 'Park', 'park@localhost')");
		TestEnv.runFile("realtime-06.properties");
		MailServer.await(1);
		assertEquals("[Welcome Park: Welcome, Park.]", MailServer.bodies().toString());
		// The schedule row gets a status log and content and spool config paths ending in the post
		// id.
		assertEquals("A0B0C0D0E0F0,TRUE,TRUE", TestEnv.rows("SELECT STATUS_LOG, CONTENT_CONF LIKE '%R202612180001.content', "
				+ "SPOOL_CONF LIKE '%R202612180001.info' FROM TMS_REALTIME_SCHEDULE"));

		MailServer.start();
		// The work row asks for a resend of the same message type and sequence.
		TestEnv.sql("INSERT INTO TMS_REALTIME_WORK (MSG_TYPE, MSG_TYPE_SEQ, POST_ID, MAIL_ID) VALUES ('WELCOME', '1', 'R202612180001', 'W1')");
		// configured after it, before it starts, the 06 task leaves the 05 task its own list maker
		Properties daily = new Properties(), other = new Properties();
		try (InputStream in05 = new FileInputStream("conf/tasks/realtime-05.properties");
				InputStream in06 = new FileInputStream("conf/tasks/realtime-06.properties")) {
			daily.load(in05);
			other.load(in06);
		}
		// Only the 05 task is executed; the 06 instance is only configured. The mail then goes to
		// the TMS_MEMBER members Kim and Lee, not to the list table's Park.
		RealTimeSendTask task = new RealTimeSendTask();
		task.setTaskProperty(daily);
		new RealTimeSendTask().setTaskProperty(other);
		TaskManager.executeTask(task);
		// Waits for the executed task and every task it started before the mail is awaited.
		TaskManager.waitAll();
		MailServer.await(2);
		assertEquals("[Welcome Kim: Welcome, Kim., Welcome Lee: Welcome, Lee.]", MailServer.bodies().toString());

		// the 05 run's list is spent: a later 06 run mails the LIST_TABLE members as they are now
		MailServer.start();
		// Choi is added after the earlier runs, so the next 06 run mails both list members, Choi
		// and Park.
		TestEnv.sql("INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, M_ID, M_NAME, M_TOKEN) VALUES ('R202612180001', 'w2', 'Choi', 'choi@localhost')");
		TestEnv.runFile("realtime-06.properties");
		MailServer.await(2);
		assertEquals("[Welcome Choi: Welcome, Choi., Welcome Park: Welcome, Park.]", MailServer.bodies().toString());
	}
}
