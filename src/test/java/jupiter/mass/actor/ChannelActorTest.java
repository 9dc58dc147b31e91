/*
 * Exercises the channel actors (mms, sms, lms, kakao, push and both broadcasts) by composing spool
 * lines for a channel's domain and passing them through Spools.send to that domain's "single"
 * pool. It then reads the rows written to the main database, kakao.db or sms.db, and the result
 * log lines of each post. Posts use the mapping header NAME|RESEND_TYPE|RESEND_CALLBACK, so a
 * mapping such as "Kim|SMS|0200" fills all three. Queued members are expected as 54/10 and failed
 * ones with T_TYPE 55. The tables and the result log persist across tests, so each test empties a
 * table or filters by post id or member.
 */
package jupiter.mass.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jupiter.Spools;
import jupiter.TestEnv;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.config.eMsSystem;
import venus.spool.common.parser.SpoolAnalyzer;

class ChannelActorTest {
	/**
	 * Thirty characters, which is longer than the number columns hold, so a member given it fails
	 * alone.
	 */
	private static final String LONG_NUMBER = "010123456789012345678901234567";

	@BeforeAll
	static void init() throws Exception {
		// No mail server is needed; the actors write to database tables only.
		TestEnv.init();
	}

	/** A line of the channel's domain with the member's number as token. */
	private static String line(String domain, String postId, String member, String number, String mapping) {
		SpoolAnalyzer spool = Spools.analyzer("CAMP", postId, member, number, mapping);
		// The domain picks the pool: Spools.send reads it back from the composed line.
		spool.setDomain(domain);
		return spool.compose();
	}

	private static void post(String postId, String sendState, String channel, String content, String... more) throws Exception {
		// The four base pairs fill the first 8 slots; any extra key/value pairs follow them.
		String[] schedule = new String[8 + more.length];
		String[] base = { "CHANNEL_TYPE", channel, "SEND_STATE", sendState, "CONTENT", content, "SUBJECT", "Notice ${NAME}" };
		System.arraycopy(base, 0, schedule, 0, 8);
		System.arraycopy(more, 0, schedule, 8, more.length);
		Spools.post(postId, "NAME|RESEND_TYPE|RESEND_CALLBACK", schedule);
	}

	private static void assertResults(String postId, String... expected) throws Exception {
		// containsAll lets other result lines of the same post stay in the log. The message shows
		// the actual lines.
		assertTrue(Spools.results(postId).containsAll(List.of(expected)), Spools.results(postId).toString());
	}

	@Test
	void mmsFillsEachMembersOwnRowAndFailsABadOneWithItsError() throws Exception {
		// the attachment name takes the member's NAME; a post id under 9 characters cannot be queued
		post("M202612180001", "CAMP", "MMS", "Hi ${NAME}", "FILE_NAME1", "card_${NAME}.jpg");
		post("M2612", "CAMP", "MMS", "Hi ${NAME}");
		TestEnv.sql("DELETE FROM TMS_MMS_SEND");
		Spools.send(line("mms", "M202612180001", "m1", "0101", "Kim"), line("mms", "M2612", "m2", "0102", "Lee"),
				line("mms", "M202612180001", "m3", "0103", "Park"), line("mms", "M202612180001", "m4", LONG_NUMBER, "Cho"));
		// Only m1 and m3 are written: m2's post id is 5 characters long and m4's number is too
		// long.
		assertEquals("M202612180001^TC^m1,card_Kim.jpg;M202612180001^TC^m3,card_Park.jpg",
				TestEnv.rows("SELECT POST_ID, FILE_NAME1 FROM TMS_MMS_SEND ORDER BY 1"));
		assertResults("M202612180001", "54/10/m1", "54/10/m3", "55/99/m4");
		assertResults("M2612", "55/99/m2");
	}

	@Test
	void kakaoFallbackWithoutTheDelimiterSendsTheWholeContentAsKakaoText() throws Exception {
		// The content has no KAKAO_DELIM, so RESEND_MESSAGE comes back as an empty string, not
		// null, since a null would read as "null" in rowsOn.
		post("20261218_10", "CAMP", "KAKAO", "Kakao ${NAME}", "SWITCH_YN", "Y", "TEMPLATE_CODE", "T1");
		Spools.send(line("kakao", "20261218_10", "k_3", "0103", "Park|SMS|0200"));
		// read and removed at once, so the other Kakao case finds its own rows only
		assertEquals("Kakao Park,", TestEnv.rowsOn("kakao.db", "SELECT KAKAO_CONTENT, RESEND_MESSAGE FROM OLD TABLE (DELETE FROM TMS_KAKAO_SEND WHERE ETC2 = '10')"));
		// The member is still reported as queued even though its row was deleted right after it
		// was read.
		assertResults("20261218_10", "54/10/k_3");
	}

	@Test
	void pushTakesAShortCampTestPostIdAndATokenWithAnEmptyDevice() throws Exception {
		// The TEST state with M_TYPE CAMP gives REQ_UID the prefix "CT"; the regex strips its
		// trailing "-digits" part before the compare.
		post("Q2612", "TEST", "PUSH", "Inapp ${NAME}", "APP_GRP_KEY", "G1", "M_TYPE", "CAMP");
		// "tok4^^" splits into token "tok4" and an empty device, which shows up as the empty field
		// between the commas.
		Spools.send(line("push", "Q2612", "t2", "tok4^^", "Kim"));
		assertEquals("CTQ2612^t2,tok4,,Inapp Kim", TestEnv.rows("SELECT REGEXP_REPLACE(REQ_UID, '-[0-9]+$', ''), TOKEN_ID, DEVICE_ID, INAPP_CONTENT "
				+ "FROM TMS_PUSH_SEND WHERE MEMBER_ID = 't2'"));
		assertResults("Q2612", "54/10/t2");
	}

	@Test
	void smsLmsAndMmsQueueOneRowPerMemberInEachIdForm() throws Exception {
		String[][] channels = { { "sms", "SMS", "TMS_SMS_SEND" }, { "lms", "LMS", "TMS_LMS_SEND" }, { "mms", "MMS", "TMS_MMS_SEND" } };
		for (String[] c : channels) {
			// For "sms" these give C2026121800s1, T2026121800s1 and 2026121s_7: the letter keeps
			// each channel's ids apart.
			String camp = "C2026121800" + c[0].charAt(0) + "1", test = "T2026121800" + c[0].charAt(0) + "1", auto = "2026121" + c[0].charAt(0) + "_7";
			post(camp, "CAMP", c[1], "Hi ${NAME}", "MMS_ATTACH_CNT", "2", "MMS_ATTACH_PATH_1", "a.jpg", "MMS_ATTACH_PATH_2", "b.jpg");
			post(test, "TEST", c[1], "Hi ${NAME}");
			post(auto, "AUTO", c[1], "Hi ${NAME}");
			TestEnv.sql("DELETE FROM " + c[2]);
			// the member that fails comes after one that was queued in the same batch
			Spools.send(line(c[0], camp, "c1", "0101", "Kim"), line(c[0], camp, "c2", LONG_NUMBER, "Lee"),
					line(c[0], camp, "c3", "0103", "Park"), line(c[0], test, "t1", "0104", "Choi"), line(c[0], auto, "a1", "0105", "Jung"));
			// The SMS table holds the id in POST_INFO for some rows and in POST_ID for others, and
			// COALESCE reads whichever is set. The other tables use POST_ID only.
			String pid = c[0].equals("sms") ? "COALESCE(POST_INFO, POST_ID)" : "POST_ID";
			// ORDER BY 1 puts the auto id, which starts with a digit, before the C and T ids. c2
			// is missing from the rows because of its long number.
			assertEquals(auto + "^TA^a1^03,0105,Hi Jung;" + camp + "^TC^c1,0101,Hi Kim;" + camp + "^TC^c3,0103,Hi Park;"
					+ test + (c[0].equals("sms") ? "_TT_" : "^TT^") + "t1,0104,Hi Choi", TestEnv.rows("SELECT " + pid + ", TO_NUMBER, CONTENT FROM " + c[2] + " ORDER BY 1"));
			assertResults(camp, "54/10/c1", "54/10/c3");
			assertTrue(Spools.results(camp).stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/c2")), Spools.results(camp).toString());
		}
		// DISTINCT folds c1's and c3's campaign rows into one line; the FILE_CNT 3 expected here
		// comes from the channel's own handling.
		assertEquals("3,a.jpg,b.jpg", TestEnv.rows("SELECT DISTINCT FILE_CNT, FILE_NAME1, FILE_NAME2 FROM TMS_MMS_SEND WHERE POST_ID LIKE 'C%'"));
		// the LMS queue numbers and dates its rows itself, as the SMS queue does
		assertEquals("0", TestEnv.rows("SELECT COUNT(*) FROM TMS_LMS_SEND WHERE SEQ IS NULL OR REG_DATE IS NULL"));
	}

	@Test
	void encryptedNumbersAreDecrypted() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key bytes come from member.info.key, and the test encrypts the number in the same
		// way as the value it places in TOKEN_ENCRYPT.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("member.info.key").getBytes(StandardCharsets.UTF_8), "AES"));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("0109999".getBytes(StandardCharsets.UTF_8)));
		post("E202612180001", "CAMP", "SMS", "Hi ${NAME}");
		// The plain token "hidden" must not end up in TO_NUMBER; only the decrypted TOKEN_ENCRYPT
		// value may.
		SpoolAnalyzer spool = Spools.analyzer("CAMP", "E202612180001", "e1", "hidden", "Kim");
		spool.setDomain("sms");
		spool.setProperty("TOKEN_ENCRYPT", encrypted);
		// The flag lives in shared system properties, so it is set back to "N" in finally, keeping
		// the other tests on plain tokens.
		eMsSystem.getProperties().setProperty("member.info.encrypt.yn", "Y");
		try {
			Spools.send(spool.compose());
		} finally {
			eMsSystem.getProperties().setProperty("member.info.encrypt.yn", "N");
		}
		assertEquals("0109999", TestEnv.rows("SELECT TO_NUMBER FROM TMS_SMS_SEND WHERE POST_ID LIKE 'E2026%'"));
	}

	@Test
	void kakaoSplitsTheFallbackSmsTextOnItsOwnDatabase() throws Exception {
		// The text before KAKAO_DELIM becomes KAKAO_CONTENT and the text after it RESEND_MESSAGE.
		post("20261218_9", "CAMP", "KAKAO", "Kakao ${NAME}/**KAKAO_DELIM**/Sms ${NAME}", "SWITCH_YN", "Y", "TEMPLATE_CODE", "T1");
		Spools.send(line("kakao", "20261218_9", "k_1", "0101", "Kim|SMS|0200"), line("kakao", "20261218_9", "k_2", LONG_NUMBER, "Lee|SMS|0200"));
		// This query has no filter, so it relies on the other kakao test deleting its own row.
		// ETC1 and ETC2 are the post id's parts around '_', and ETC3 and ETC4 the member id's
		// parts, for example k_1 gives k and 1.
		assertEquals("0101,Kakao Kim,Sms Kim,SMS,0200,T1,20261218,9,k,1",
				TestEnv.rowsOn("kakao.db", "SELECT TO_NUMBER, KAKAO_CONTENT, RESEND_MESSAGE, RESEND_TYPE, RESEND_CALLBACK, TEMPLATE_CODE, ETC1, ETC2, ETC3, ETC4 FROM TMS_KAKAO_SEND"));
		assertResults("20261218_9", "54/10/k_1");
		assertTrue(Spools.results("20261218_9").stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/k_2")));
	}

	@Test
	void pushSplitsTokenAndContentAndTakesEachUidForm() throws Exception {
		String[] push = { "APP_GRP_KEY", "G1", "TOTAL_TYPE", "A", "M_TYPE", "CAMP" };
		post("P202612180001", "CAMP", "PUSH", "Pop ${NAME}/**PUSH_DELIM**/Inapp ${NAME}", push);
		post("Q202612180001", "TEST", "PUSH", "Pop ${NAME}/**PUSH_DELIM**/Inapp ${NAME}", push);
		post("20261218_8", "AUTO", "PUSH", "Pop ${NAME}/**PUSH_DELIM**/Inapp ${NAME}", push);
		TestEnv.sql("DELETE FROM TMS_PUSH_SEND");
		// A token splits on "^^" into token, device and a third part; the third part is in none of
		// the columns checked.
		Spools.send(line("push", "P202612180001", "c1", "tok1^^dev1^^cust1", "Kim"), line("push", "Q202612180001", "t1", "tok2^^dev2", "Lee"),
				line("push", "20261218_8", "a_1", "tok3^^dev3", "Park"));
		// Ordered by REQ_UID, the prefixes AA (auto), CC (campaign) and CT (test) sort in that
		// order. Only the auto member id a_1 is split into MEMBER_ID a and MEMBER_ID_SEQ 1; the
		// others leave the sequence null.
		assertEquals("AA20261218_8^a_1|03,a,1,tok3,dev3,Pop Park,Inapp Park;CC" + "P202612180001^c1,c1,null,tok1,dev1,Pop Kim,Inapp Kim;"
				+ "CTQ202612180001^t1,t1,null,tok2,dev2,Pop Lee,Inapp Lee",
				TestEnv.rows("SELECT REGEXP_REPLACE(REQ_UID, '-[0-9]+$', ''), MEMBER_ID, MEMBER_ID_SEQ, TOKEN_ID, DEVICE_ID, POPUP_CONTENT, INAPP_CONTENT FROM TMS_PUSH_SEND ORDER BY 1"));
		assertResults("P202612180001", "54/10/c1");
	}

	@Test
	void broadcastsShareOneSequenceAcrossClientAndMasterRows() throws Exception {
		File content = File.createTempFile("broadcast", ".txt");
		content.deleteOnExit();
		Files.writeString(content.toPath(), "${FIELD1} and ${FIELD5}");
		// the SMS broadcast takes each member's sender number from the line's last field
		for (String[] b : new String[][] { { "smsbroadcast", "SC_CLIENT", "SC_TRAN", "0301", "0302" }, { "lmsbroadcast", "MMS_CLIENT", "MMS_MSG", "null", "null" } }) {
			Spools.post("B202612180001", "W1|W2|W3|W4|W5|FROM", "CHANNEL_TYPE", "SMS", "SEND_STATE", "CAMP", "CONTENT",
					"file://" + content.getPath(), "FROM_NUMBER", "0200", "SUBJECT", "S");
			// The broadcast tables live in sms.db, which TestEnv.sql does not reach, so smsDb
			// clears them.
			smsDb("DELETE FROM " + b[1], "DELETE FROM " + b[2]);
			Spools.send(line(b[0], "B202612180001", "b1", "0101", "a|b|c|d|e|0301"), line(b[0], "B202612180001", "b2", "0102", "f|g|h|i|j|0302"));
			// Each client row keeps its own mapping values in CHANGE_WORD1 and CHANGE_WORD5: a and
			// e for b1, f and j for b2.
			assertEquals("1,B202612180001^TC^b1,0101," + b[3] + ",a,e;2,B202612180001^TC^b2,0102," + b[4] + ",f,j",
					TestEnv.rowsOn("sms.db", "SELECT TR_SEQ, POST_ID, TO_NUMBER, FROM_NUMBER, CHANGE_WORD1, CHANGE_WORD5 FROM " + b[1] + " ORDER BY TR_SEQ"));
			assertEquals("1", TestEnv.rowsOn("sms.db", "SELECT COUNT(DISTINCT TR_NUM) FROM " + b[1]));
			// The master row keeps the placeholders as %CHANGEWORDn% and the post's FROM_NUMBER,
			// and counts its 2 client rows.
			assertEquals("%CHANGEWORD1% and %CHANGEWORD5%,0200,2", TestEnv.rowsOn("sms.db", "SELECT CONTENT, FROM_NUMBER, CLIENT_CNT FROM " + b[2]
					+ " WHERE TR_NUM = (SELECT MAX(TR_NUM) FROM " + b[1] + ")"));
			// 20 more members, four batches of 5 over two workers: every batch gets its master row
			String[] more = new String[20];
			for (int i = 0; i < more.length; i++) {
				more[i] = line(b[0], "B202612180001", "x" + i, "0109", "a|b|c|d|e|0301");
			}
			Spools.send(more);
			// The first batch plus the four new ones make 5 TR_NUMs. The left join matches one
			// master TR_NUM to each of them, giving 5 on both sides.
			assertEquals("5,5", TestEnv.rowsOn("sms.db", "SELECT COUNT(DISTINCT c.TR_NUM), COUNT(DISTINCT m.TR_NUM) FROM " + b[1]
					+ " c LEFT JOIN " + b[2] + " m ON c.TR_NUM = m.TR_NUM"));
		}
		assertResults("B202612180001", "54/10/b1", "54/10/b2");
	}

	@Test
	void broadcastsFailOnlyTheMemberThatCannotBeWritten() throws Exception {
		File content = File.createTempFile("broadcast", ".txt");
		content.deleteOnExit();
		Files.writeString(content.toPath(), "${FIELD1}");
		for (String[] b : new String[][] { { "smsbroadcast", "SC_CLIENT", "SC_TRAN" }, { "lmsbroadcast", "MMS_CLIENT", "MMS_MSG" } }) {
			// ok is 13 characters long, for example F2026121800s1, and shortId is 7, for example
			// F20261s.
			String ok = "F2026121800" + b[0].charAt(0) + "1", shortId = "F20261" + b[0].charAt(0);
			for (String postId : new String[] { ok, shortId }) {
				Spools.post(postId, "W1|FROM", "CHANNEL_TYPE", "SMS", "SEND_STATE", "CAMP", "CONTENT", "file://" + content.getPath(), "FROM_NUMBER", "0200", "SUBJECT", "S");
			}
			// a campaign id under 13 characters and a number too long for its column, the batch's last
			Spools.send(line(b[0], ok, "f1", "0101", "a|0301"), line(b[0], shortId, "s1", "0102", "a|0301"), line(b[0], ok, "f2", LONG_NUMBER, "a|0301"));
			// Only f1 is written; s1's short id and f2's long number each fail just that member.
			assertEquals(ok + "^TC^f1", TestEnv.rowsOn("sms.db", "SELECT POST_ID FROM " + b[1] + " WHERE POST_ID LIKE 'F2026%'"));
			// The master row counts only the one client row actually written.
			assertEquals(ok + ",1", TestEnv.rowsOn("sms.db", "SELECT POST_ID, CLIENT_CNT FROM " + b[2] + " WHERE POST_ID LIKE 'F2026%'"));
			assertResults(ok, "54/10/f1");
			assertTrue(Spools.results(ok).stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/f2")), Spools.results(ok).toString());
			assertTrue(Spools.results(shortId).stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/s1")), Spools.results(shortId).toString());
		}
	}

	@Test
	void broadcastsFailTheBatchesTheyCannotWrite() throws Exception {
		File content = File.createTempFile("broadcast", ".txt");
		content.deleteOnExit();
		Files.writeString(content.toPath(), "${FIELD1}");
		for (String[] b : new String[][] { { "smsbroadcast", "SC_CLIENT", "SC_TRAN_SEQ" }, { "lmsbroadcast", "MMS_CLIENT", "MMS_MSG_SEQ" } }) {
			// a content file removed after the post's first batch fails the next master row, which takes its client rows with it
			String gone = "G2026121800" + b[0].charAt(0) + "1", seq = "G2026121800" + b[0].charAt(0) + "2";
			File goneFile = File.createTempFile("broadcast", ".txt");
			Files.writeString(goneFile.toPath(), "${FIELD1}");
			Spools.post(gone, "W1|FROM", "CHANNEL_TYPE", "SMS", "SEND_STATE", "CAMP", "CONTENT", "file://" + goneFile.getPath(), "FROM_NUMBER", "0200", "SUBJECT", "S");
			Spools.send(line(b[0], gone, "g1", "0101", "a|0301"));
			// Removing the file between the two sends leaves the first batch written and fails the
			// second batch's master row.
			goneFile.delete();
			Spools.send(line(b[0], gone, "g2", "0102", "a|0301"));
			assertEquals(gone + "^TC^g1", TestEnv.rowsOn("sms.db", "SELECT POST_ID FROM " + b[1] + " WHERE POST_ID LIKE '" + gone + "%'"));
			assertTrue(Spools.results(gone).stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/g2")), Spools.results(gone).toString());
			// a sequence that has run out fails the batch's members
			Spools.post(seq, "W1|FROM", "CHANNEL_TYPE", "SMS", "SEND_STATE", "CAMP", "CONTENT", "file://" + content.getPath(), "FROM_NUMBER", "0200", "SUBJECT", "S");
			// BASE_VALUE in H2's sequence table is the value the sequence hands out next.
			long next = Long.parseLong(TestEnv.rowsOn("sms.db", "SELECT BASE_VALUE FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_NAME = '" + b[2] + "'"));
			smsDb("ALTER SEQUENCE " + b[2] + " MAXVALUE " + next);
			// This query is run only to draw that last value, so the sequence is exhausted when
			// the send runs.
			TestEnv.rowsOn("sms.db", "SELECT NEXT VALUE FOR " + b[2]);
			try {
				Spools.send(line(b[0], seq, "q1", "0101", "a|0301"));
			} finally {
				// Lifting the limit and restarting past the drawn value lets later batches number
				// their rows again.
				smsDb("ALTER SEQUENCE " + b[2] + " NO MAXVALUE RESTART WITH " + (next + 1));
			}
			assertTrue(Spools.results(seq).stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/q1")), Spools.results(seq).toString());
		}
	}

	@Test
	void smsFailsAMemberWhoseRowCannotBeMapped() throws Exception {
		// a campaign post id under 9 characters
		post("H202612", "CAMP", "SMS", "Hi ${NAME}");
		Spools.send(line("sms", "H202612", "h1", "0101", "Kim"));
		// TMS_SMS_SEND is not cleared in this test, so the count is narrowed to h1.
		assertEquals("0", TestEnv.rows("SELECT COUNT(*) FROM TMS_SMS_SEND WHERE MEMBER_ID = 'h1'"));
		assertTrue(Spools.results("H202612").stream().anyMatch(r -> r.startsWith("55/") && r.endsWith("/h1")), Spools.results("H202612").toString());
	}

	/**
	 * Opens its own JDBC connection to sms.db for statements that return no rows, and closes it
	 * after the last one.
	 */
	private static void smsDb(String... statements) throws Exception {
		pluto.db.ConnectInfo info = pluto.db.ConnectInfo.fromSettings("sms.db");
		try (java.sql.Connection conn = java.sql.DriverManager.getConnection(info.getDB_URL(), info.getDB_UID(), info.getDB_PASS())) {
			for (String s : statements) {
				conn.createStatement().execute(s);
			}
		}
	}
}
