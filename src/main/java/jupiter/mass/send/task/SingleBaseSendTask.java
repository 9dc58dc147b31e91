/*
 * Base of a single-post send that runs as one flow. execute() writes sub-state 30, builds and
 * registers the content, runs the spool task in this thread to get mailSpoolInfo, hands the send
 * to the subclass through execute_ListSend, and then writes 40. A failure at any point is reported
 * and writes 41. Subclasses choose the pool for each domain and can use the helpers here, which
 * log unsent lines as failures with a code for each cause.
 */
package jupiter.mass.send.task;

import java.io.File;
import java.util.List;

import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.log.Composer;
import pluto.log.ErrorSpoolLogger;
import pluto.log.SmtpLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;
import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

/**
 * A post's send: its state to 90/30 (STATE/SUB_STATE through INSTANCE_QUERY_UPDATE_STATE_INFO),
 * its content from the task's properties, its spool from its LIST_TABLE rows, the send, and its
 * state to 90/40, or 90/41 and a report when a step fails. A file spool.dir/POST_ID.stop stops it.
 */
public abstract class SingleBaseSendTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(SingleBaseSendTask.class);

	protected static List QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
	/**
	 * Null until a subclass sets it; updateState runs this list, not the static one.
	 */
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;
	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected String LIST_TABLE = null;
	protected String WORK_FILE_ID = null;
	protected SpoolInfo mailSpoolInfo = null;
	protected Popper SPOOL_POPPER = null;
	protected String SPOOL_DIRECTORY = eMsSystem.getProperty("spool.dir", "spool");
	protected int STOP_CHECK_RECYCLE = Integer.parseInt(eMsSystem.getProperty("send.stop.check.recycle", "100"));
	protected SpoolAnalyzer SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
	protected Throwable DOMAIN_NOT_FOUND_EXCEPTION = null;

	protected void execute() {
		try {
			// Writing 30 first means that a failure even at content load turns the state into 41,
			// not leaving it unchanged.
			updateState("30");
			ContentPD content = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
			content.process(TASK_PROPERTY);
			ContentInfoManager.registContentInfo(content.getContentInfo());
			// The spool task runs in this thread through internal_execute, and its SpoolInfo is
			// what execute_ListSend reads.
			SpoolControlTask spool = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
			spool.setTaskProperty(TASK_PROPERTY);
			spool.internal_execute();
			mailSpoolInfo = spool.getSpoolInfo();
			execute_ListSend();
			updateState("40");
		} catch (Throwable thw) {
			log.error(getName(), thw);
			Reporter.report(POST_ID, getName(), "mailsendtask.exec.err", thw);
			// The 41 update is guarded on its own, so a database failure here is logged and never
			// leaves execute().
			try {
				updateState("41");
			} catch (Exception e) {
				log.error(getName(), e);
			}
		}
	}

	private void updateState(String subState) throws Exception {
		TASK_PROPERTY.setProperty("STATE", "90");
		TASK_PROPERTY.setProperty("SUB_STATE", subState);
		ConnectionPool.executeUpdateList(INSTANCE_QUERY_UPDATE_STATE_INFO, TASK_PROPERTY);
	}

	protected abstract void execute_ListSend() throws Exception;

	protected abstract BufferedAgentPool getBufferedObjectPool(String domain) throws Exception;

	protected boolean execute_StopCheck() {
		// Checks the file system on each call and keeps no state, so removing the file lets a
		// later check pass.
		return new File(SPOOL_DIRECTORY, POST_ID + ".stop").exists();
	}

	protected void processSyntaxErrorSpool(String spool) {
		// The failure helpers differ only in T_CODE and message: 91 for a line that cannot be
		// parsed, 92 for a rejected domain, and 20 for a host that cannot be resolved, with the
		// throwable's text appended.
		failed(spool, "91", "550 SPOOL SYNTAX ERROR");
	}

	protected void passRejectDomain(String spool) {
		failed(spool, "92", "550 REJECTED DOMAIN");
	}

	protected void passDomainNotFound(String spool, Throwable thw) {
		failed(spool, "20", "550 HostUnknown:" + thw);
	}

	/** A failure line in the result log for a spool line that is not sent, and the line in the error spool. */
	private void failed(String spool, String code, String message) {
		ErrorSpoolLogger.put(spool + " => " + message);
		SpoolAnalyzer line = SpoolAnalyzer.getSpoolAnalyzer();
		try {
			// If the line does not parse, the analyzer is cleared and only POST_ID is set, so the
			// other fields of the result are taken from a cleared analyzer.
			line.parse(spool);
		} catch (Exception e) {
			line.clear();
			line.setPostID(POST_ID);
		}
		Composer composer = Composer.getComposerInstance();
		// Setting the fields and the put are done under the composer's lock, so no other holder of
		// that lock can set fields in between.
		synchronized (composer.getLock()) {
			StringBuffer memberId = new StringBuffer();
			// The member id goes through DelimConvertor before it is stored as M_ID.
			DelimConvertor.encodeToBuffer(memberId, line.getMemberID());
			// T_TYPE is 55 for every such failure, and MX_RECORD and MGS_SEQ are set to null.
			String[][] fields = { { "STYPE", line.getSendType() }, { "T_TYPE", "55" }, { "T_CODE", code },
					{ "POST_ID", line.getPostID() }, { "M_ID", memberId.toString() }, { "STEP", line.getStep() },
					{ "T_DATE", Cal.getDate() }, { "MX_RECORD", null }, { "DELAY", "0" }, { "TOKEN_ID", line.getTokenID() },
					{ "DOMAIN", line.getDomain() }, { "WORKER", getName() }, { "LIST_TABLE", line.getListTable() },
					{ "ETC_LOG", message }, { "MGS_SEQ", null } };
			for (String[] field : fields) {
				composer.setProperty(field[0], field[1]);
			}
			SmtpLogger.put(composer);
		}
	}
}
