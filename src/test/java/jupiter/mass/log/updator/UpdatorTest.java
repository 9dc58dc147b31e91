/*
 * Exercises the updator tasks that fold push and SMS queue log rows into list tables and schedule
 * summaries. clean() rebuilds a fixed baseline before each test: campaign post P1 with its
 * schedule, stat and list rows, and one auto schedule with its list row, whose WORKDAY and SEQNO
 * joined by "_" form the POST_ID that auto log rows carry. Each test inserts log rows, runs a task
 * through TestEnv.run with MIN_ID and MAX_ID bounds, and reads the results as TestEnv.rows
 * strings, with columns joined by "," and rows by ";".
 */
package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jupiter.TestEnv;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pluto.db.ConnectionPool;

class UpdatorTest {

	@BeforeEach
	void clean() throws Exception {
		TestEnv.init();
		TestEnv.sql("DELETE FROM TMS_PUSH_QUE_LOG", "DELETE FROM TMS_SMS_QUE_LOG", "DELETE FROM TMS_CAMP_SCHEDULE",
				"DELETE FROM TMS_AUTO_SCHEDULE", "DELETE FROM TMS_CAMP_SEND_LIST_03", "DELETE FROM TMS_AUTO_SEND_LIST_02",
				"DELETE FROM TMS_CAMP_SEND_STAT", "DELETE FROM TMS_CAMP_SEND_OPEN", "DELETE FROM TMS_CAMP_SEND_CLICK",
				"INSERT INTO TMS_CAMP_SCHEDULE(POST_ID) VALUES('P1')",
				"INSERT INTO TMS_AUTO_SCHEDULE(WORKDAY, SEQNO) VALUES('20261218', '7')",
				"INSERT INTO TMS_CAMP_SEND_STAT(POST_ID) VALUES('P1')",
				"INSERT INTO TMS_CAMP_SEND_LIST_03(POST_ID, M_ID) VALUES('P1', 'm1')",
				"INSERT INTO TMS_AUTO_SEND_LIST_02(WORKDAY, SEQNO, M_ID, M_ID_SEQ) VALUES('20261218', '7', 'a1', '1')");
	}

	private static void push(int id, String postId, String reqUid, String member, String rtnType, String os,
			String listTable, int fail, String code, String deliverTime) throws Exception {
		TestEnv.sql("INSERT INTO TMS_PUSH_QUE_LOG(ID, POST_ID, REQ_UID, MEMBER_ID, RTN_TYPE, OS, LIST_TABLE, FAIL_CNT, ERROR_CODE, DELIVER_TIME) VALUES("
				+ id + ",'" + postId + "','" + reqUid + "','" + member + "','" + rtnType + "','" + os + "','" + listTable
				+ "'," + fail + ",'" + code + "','" + deliverTime + "')");
	}

	@Test
	void updatorCheckTaskSlicesThePendingRangeSoEachRowIsUpdatedOnce() throws Exception {
		// Seven pending rows for P1, of which only id 7 fails, with code E1.
		for (int id = 1; id <= 7; id++) {
			push(id, "P1", "C1", "m1", "S", "A", "TMS_CAMP_SEND_LIST_03", id == 7 ? 1 : 0, id == 7 ? "E1" : "00", "");
		}
		Properties settings = new Properties();
		settings.setProperty("one.thread.cnt", "2");
		settings.setProperty("max.thread.size", "3");
		settings.setProperty("update.class.name", PushUpdator.class.getName());
		// The slice settings apply only to this run and are restored from the system properties in
		// finally, so later tests see the normal configuration.
		UpdatorCheckTask.init(settings);
		try {
			TestEnv.run("TASK_CLASS", UpdatorCheckTask.class.getName());
		} finally {
			UpdatorCheckTask.init(pluto.config.eMsSystem.getProperties());
		}
		// Every row in every slice ends up flagged Y.
		assertEquals("0", TestEnv.rows("SELECT COUNT(*) FROM TMS_PUSH_QUE_LOG WHERE CHECK_FLAG <> 'Y'"));
		// three slices, and no row summed twice; a later slice keeps the error codes of an earlier one
		assertEquals("7,6,E1:1", TestEnv.rows("SELECT SEND_CNT, SUCCESS_CNT, ERROR_CODES FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'P1'"));
	}

	@Test
	void updatorCheckTaskMainPrintsTheSlicePlan() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints its slice plan to standard output, so output goes to a buffer and System.out
		// is restored in finally; the test checks only that one expected line appears.
		System.setOut(new PrintStream(printed));
		try {
			UpdatorCheckTask.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("[minVal 2] = 1899999999997641"), printed.toString());
	}

	@Test
	void smsUpdatorWritesCampaignAndAutoResultsAndFlagsFailures() throws Exception {
		// Row 1 is a campaign success; row 2 is an auto failure whose MEMBER_ID joins M_ID and
		// M_ID_SEQ with "_"; row 3 names the list table "NO_MONTH"; and row 9 lies past MAX_ID.
		TestEnv.sql("INSERT INTO TMS_SMS_QUE_LOG(ID, POST_ID, MEMBER_ID, CHANNEL_TYPE, LIST_TABLE, FAIL_CNT, ERROR_CODE) VALUES"
				+ "(1, 'P1', 'm1', 'SMS', 'TMS_CAMP_SEND_LIST_03', 0, '00'),"
				+ "(2, '20261218_7', 'a1_1', 'AUTO', 'TMS_AUTO_SEND_LIST_02', 1, 'E7'),"
				+ "(3, 'P1', 'm2', 'SMS', 'NO_MONTH', 0, '00'),"
				+ "(9, 'P1', 'm3', 'SMS', 'TMS_CAMP_SEND_LIST_03', 0, '00')");
		TestEnv.run("TASK_CLASS", SmsUpdator.class.getName(), "SMS_LIST_TABLE", "TMS_SMS_QUE_LOG", "MIN_ID", "0",
				"MAX_ID", "8");
		// Rows 1 and 2 are flagged Y, row 3 is flagged F, and row 9, outside the range, stays N.
		assertEquals("1,Y;2,Y;3,F;9,N", TestEnv.rows("SELECT ID, CHECK_FLAG FROM TMS_SMS_QUE_LOG ORDER BY ID"));
		assertEquals("00", TestEnv.rows("SELECT SEND_RESULT FROM TMS_CAMP_SEND_LIST_03"));
		assertEquals("E7", TestEnv.rows("SELECT SEND_RESULT FROM TMS_AUTO_SEND_LIST_02"));
		// Rows 1 and 3 both count for P1, so the summary reads 2 sends, 2 successes and 0
		// failures, even though row 3 was flagged F.
		assertEquals("2,2,0", TestEnv.rows("SELECT SEND_CNT, SUCCESS_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE"));
		assertEquals("1,0,1,E7:1", TestEnv.rows("SELECT SEND_CNT, SUCCESS_CNT, FAIL_CNT, ERROR_CODES FROM TMS_AUTO_SCHEDULE"));
	}

	@Test
	void pushUpdatorWritesSendOpenClickAndAutoResults() throws Exception {
		push(1, "P1", "C1", "m1", "S", "A", "TMS_CAMP_SEND_LIST_03", 0, "00", "");
		push(2, "P1", "C1", "m1", "R", "I", "TMS_CAMP_SEND_LIST_03", 0, "00", "20261218");
		push(3, "P1", "C1", "m1", "C", "A", "TMS_CAMP_SEND_LIST_03", 0, "00", "20261218");
		push(4, "P1", "C1", "m1", "R", "A", "TMS_CAMP_SEND_LIST_03", 0, "00", "");
		push(5, "20261218_7", "A1", "a1_1", "S", "A", "TMS_AUTO_SEND_LIST_02", 1, "E1", "");
		push(6, "20261218_7", "A1", "a1_1", "R", "A", "TMS_AUTO_SEND_LIST_02", 0, "00", "20261218");
		// Opens come from row 2 (iOS) and row 4 (Android), and the click from row 3 (Android);
		// rows 5 and 6 belong to the auto schedule.
		TestEnv.run("TASK_CLASS", PushUpdator.class.getName(), "MIN_ID", "0", "MAX_ID", "6");
		assertEquals("0", TestEnv.rows("SELECT COUNT(*) FROM TMS_PUSH_QUE_LOG WHERE CHECK_FLAG <> 'Y'"));
		assertEquals("00", TestEnv.rows("SELECT SEND_RESULT FROM TMS_CAMP_SEND_LIST_03"));
		assertEquals("E1", TestEnv.rows("SELECT SEND_RESULT FROM TMS_AUTO_SEND_LIST_02"));
		assertEquals("1,1,0,1", TestEnv.rows("SELECT OPEN_CNT_IOS, OPEN_CNT_ANDROID, CLICK_CNT_IOS, CLICK_CNT_ANDROID FROM TMS_CAMP_SEND_STAT"));
		// the open without DELIVER_TIME is stored but not counted
		assertEquals("1,1,1", TestEnv.rows("SELECT SEND_CNT, OPEN_CNT, CLICK_CNT FROM TMS_CAMP_SCHEDULE"));
		// the auto open counts as an open, not as a send
		assertEquals("1,1,1,E1:1", TestEnv.rows("SELECT SEND_CNT, FAIL_CNT, OPEN_CNT, ERROR_CODES FROM TMS_AUTO_SCHEDULE"));
		// a second run adds its counts and codes to those of the first
		push(7, "20261218_7", "A1", "a1_1", "S", "A", "TMS_AUTO_SEND_LIST_02", 1, "E2", "");
		push(8, "20261218_7", "A1", "a1_1", "S", "A", "TMS_AUTO_SEND_LIST_02", 0, "00", "");
		TestEnv.run("TASK_CLASS", PushUpdator.class.getName(), "MIN_ID", "6", "MAX_ID", "8");
		assertEquals("3,2,E1:1,E2:1", TestEnv.rows("SELECT SEND_CNT, FAIL_CNT, ERROR_CODES FROM TMS_AUTO_SCHEDULE"));
	}

	@Test
	void aFailedSummaryKeepsTheSummariesOfTheOtherPosts() throws Exception {
		// P1's error codes already fill ERROR_CODES, so its summary fails; P2's is still written
		TestEnv.sql("UPDATE TMS_CAMP_SCHEDULE SET ERROR_CODES = REPEAT('x', 398)", "INSERT INTO TMS_CAMP_SCHEDULE(POST_ID) VALUES('P2')",
				"INSERT INTO TMS_SMS_QUE_LOG(ID, POST_ID, MEMBER_ID, CHANNEL_TYPE, LIST_TABLE, FAIL_CNT, ERROR_CODE) VALUES"
				+ "(1, 'P1', 'm1', 'SMS', 'TMS_CAMP_SEND_LIST_03', 1, 'E1'), (2, 'P2', 'm1', 'SMS', 'TMS_CAMP_SEND_LIST_03', 0, '00')");
		push(1, "P1", "C1", "m1", "S", "A", "TMS_CAMP_SEND_LIST_03", 1, "E1", "");
		push(2, "P2", "C1", "m1", "S", "A", "TMS_CAMP_SEND_LIST_03", 0, "00", "");
		TestEnv.run("TASK_CLASS", SmsUpdator.class.getName(), "SMS_LIST_TABLE", "TMS_SMS_QUE_LOG", "MIN_ID", "0",
				"MAX_ID", "2");
		// P1 stays at 0 because its summary failed, while P2 records its one send.
		assertEquals("0;1", TestEnv.rows("SELECT SEND_CNT FROM TMS_CAMP_SCHEDULE ORDER BY POST_ID"));
		TestEnv.run("TASK_CLASS", PushUpdator.class.getName(), "MIN_ID", "0", "MAX_ID", "2");
		// The push run repeats the pattern: P2 rises to 2 and P1 stays at 0.
		assertEquals("0;2", TestEnv.rows("SELECT SEND_CNT FROM TMS_CAMP_SCHEDULE ORDER BY POST_ID"));
	}

	@Test
	void aFailedUpdatorSetupGivesItsConnectionBackOnce() throws Exception {
		// These dropped columns make the setups fail in this test, and they are added back in
		// finally so other tests keep the schema.
		TestEnv.sql("ALTER TABLE TMS_CAMP_SEND_LIST_12 DROP COLUMN RESULT_DATE", "ALTER TABLE TMS_AUTO_SEND_LIST_05 DROP COLUMN RESULT_DATE");
		try {
			TestEnv.run("TASK_CLASS", SmsUpdator.class.getName(), "SMS_LIST_TABLE", "TMS_SMS_QUE_LOG", "MIN_ID", "0",
					"MAX_ID", "8");
			TestEnv.run("TASK_CLASS", PushUpdator.class.getName(), "MIN_ID", "0", "MAX_ID", "6");
		} finally {
			TestEnv.sql("ALTER TABLE TMS_CAMP_SEND_LIST_12 ADD COLUMN RESULT_DATE TIMESTAMP",
					"ALTER TABLE TMS_AUTO_SEND_LIST_05 ADD COLUMN RESULT_DATE TIMESTAMP");
		}
		// no idle connection is in the pool twice, so none is handed to two users
		Field idle = ConnectionPool.class.getDeclaredField("IDLE");
		idle.setAccessible(true);
		for (List<?> connections : ((Map<String, List<?>>) idle.get(null)).values()) {
			assertEquals(connections.size(), new HashSet<Object>(connections).size());
		}
	}

	@Test
	void pushFinishedDeleteRemovesFinishedRowsOnEachDatabase() throws Exception {
		// Both databases get P1 finished and P2 unfinished, and locally P2 also gets a schedule
		// row with JOB_STATUS 40.
		TestEnv.sql("DELETE FROM MASS_PUSH_SENDED_LOG", "INSERT INTO TMS_CAMP_SCHEDULE(POST_ID, JOB_STATUS) VALUES('P2', '40')",
				"INSERT INTO MASS_PUSH_SENDED_LOG(POST_ID, FINISH_YN) VALUES('P1', 'Y'), ('P2', 'N')");
		eMsConnectionRows external = new eMsConnectionRows();
		external.sql("DELETE FROM MASS_PUSH_SENDED_LOG",
				"INSERT INTO MASS_PUSH_SENDED_LOG(POST_ID, FINISH_YN) VALUES('P1', 'Y'), ('P2', 'N')");
		TestEnv.run("TASK_CLASS", PushFinishedDeleteLocal.class.getName());
		TestEnv.run("TASK_CLASS", PushFinishedDeleteExternal.class.getName());
		// After both tasks the local table holds only P1 and the push database only P2.
		assertEquals("P1", TestEnv.rows("SELECT POST_ID FROM MASS_PUSH_SENDED_LOG"));
		assertEquals("P2", external.count());
	}

	/** The push.db.* database, reached as PushFinishedDeleteExternal reaches it. */
	private static class eMsConnectionRows {
		/**
		 * Each call opens its own "push" connection, runs every statement on one statement object,
		 * and closes the connection.
		 */
		void sql(String... statements) throws Exception {
			pluto.db.eMsConnection conn = new ExternalConnectionFactory("push").getConnection();
			pluto.db.eMsStatement stmt = conn.createStatement();
			for (String s : statements) {
				stmt.executeUpdate(s);
			}
			conn.close();
		}

		/**
		 * Joins every POST_ID with no separator, so a single remaining row reads as its id alone.
		 */
		String count() throws Exception {
			pluto.db.eMsConnection conn = new ExternalConnectionFactory("push").getConnection();
			pluto.db.eMsResultSet rs = conn.createStatement().executeQuery("SELECT POST_ID FROM MASS_PUSH_SENDED_LOG");
			StringBuilder ids = new StringBuilder();
			while (rs.next()) {
				ids.append(rs.getString(1));
			}
			conn.close();
			return ids.toString();
		}
	}
}
