/*
 * Writes send result records through SmtpLogger, runs ResendLogUpdator as a task, and checks how
 * each record changes its TMS_PERSONAL_RESEND row. A second run over the same log must leave the
 * rows as they are.
 */
package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jupiter.TestEnv;

import org.junit.jupiter.api.Test;

import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.util.convert.DelimConvertor;

class ResendLogUpdatorTest {

	/**
	 * Fills the shared Composer while holding its lock, so the fields of one record are put
	 * together as a unit; the member id is escaped with DelimConvertor before it is stored, since
	 * an id such as "m|1" holds a "|".
	 */
	private static void result(String mId, String type, String code, String msg) {
		Composer composer = Composer.getComposerInstance();
		synchronized (composer.getLock()) {
			composer.setProperty("POST_ID", "P1");
			StringBuffer escaped = new StringBuffer();
			DelimConvertor.encodeToBuffer(escaped, mId);
			composer.setProperty("M_ID", escaped.toString());
			composer.setProperty("T_TYPE", type);
			composer.setProperty("T_CODE", code);
			composer.setProperty("T_DATE", "20261218101010");
			composer.setProperty("ETC_LOG", msg);
			SmtpLogger.put(composer);
		}
	}

	@Test
	void startSuccessAndFailureRecordsUpdateTheResendRows() throws Exception {
		TestEnv.init();
		TestEnv.sql("DELETE FROM TMS_PERSONAL_RESEND",
				"INSERT INTO TMS_PERSONAL_RESEND(POST_ID, M_ID, WORK_SEQ) VALUES ('P1', 'm|1', '1'), ('P1', 'm2', '2'), ('P1', 'm3', '3')");
		// Each M_ID is the row's M_ID and WORK_SEQ joined by "^"; a lone 54/00 leaves status S
		// with no code, 54/10 gives Y with its code and message, and 55/55 gives F.
		result("m|1^1", "54", "00", "250 Start");
		result("m2^2", "54", "00", "250 Start");
		result("m2^2", "54", "10", "250 queued | ok");
		result("m3^3", "55", "55", "550 no such user");
		TestEnv.run("TASK_CLASS", ResendLogUpdator.class.getName());
		assertEquals("m|1,S,null,null;m2,Y,10,250 queued | ok;m3,F,55,550 no such user",
				TestEnv.rows("SELECT M_ID, SEND_STATUS, RESULT_CODE, RESULT_MSG FROM TMS_PERSONAL_RESEND ORDER BY WORK_SEQ"));
		// the log taken is gone, so a second run changes nothing
		TestEnv.sql("UPDATE TMS_PERSONAL_RESEND SET SEND_STATUS = 'N'");
		TestEnv.run("TASK_CLASS", ResendLogUpdator.class.getName());
		assertEquals("N", TestEnv.rows("SELECT DISTINCT SEND_STATUS FROM TMS_PERSONAL_RESEND"));
	}
}
