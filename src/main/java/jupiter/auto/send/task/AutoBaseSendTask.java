/*
 * Template for a resend task in which execute() calls the subclass hooks in a fixed order:
 * startup, content registration, list load, send and finish. It fetches SEND_CONTENT_INFO by
 * POST_ID between startup and registration, so the startup hook is where POST_ID must be set.
 * execute_ListSend reads the spool files named by mailSpoolInfo, which the list-load hook has to
 * fill, and registers each line with the shared agent pools. Any throwable ends the run, and it is
 * logged and reported under POST_ID.
 */
package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.log.ErrorSpoolLogger;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.NoSpoolFileException;
import venus.spool.common.popper.Popper;

/**
 * A resend of a post whose content was registered before: its state at start, the content
 * (SEND_CONTENT_INFO) checked, the spool loaded, each line handed to the "single" pool of its
 * domain, its state at the end; a failure is reported.
 */
public abstract class AutoBaseSendTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(AutoBaseSendTask.class);

	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected String LIST_TABLE = null;
	protected String WORK_FILE_ID = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;
	protected Properties MAPPING_HEADER_INFO = new Properties();
	protected SpoolInfo mailSpoolInfo = null;
	protected ContentInfo SEND_CONTENT_INFO = null;
	/**
	 * Must be positive, because execute_ListSend takes the line count modulo this value.
	 */
	protected int STOP_CHECK_RECYCLE = Integer.parseInt(eMsSystem.getProperty("send.stop.check.recycle", "100"));

	protected void execute() {
		try {
			execute_Startup();
			SEND_CONTENT_INFO = ContentInfoManager.getContentInfo(POST_ID);
			execute_RegistContents();
			execute_ListLoad();
			execute_ListSend();
			execute_Finish();
		} catch (Throwable thw) {
			log.error(getName(), thw);
			Reporter.report(POST_ID, getName(), "mailsendtask.exec.err", thw);
		}
	}

	/** Sets STATE and SUB_STATE in the task's properties and runs INSTANCE_QUERY_UPDATE_STATE_INFO with them. */
	protected void updateTaskState(String state, String subState) throws Exception {
		// The properties object itself is passed as the bind source, so STATE and SUB_STATE stay
		// set in TASK_PROPERTY after the update.
		TASK_PROPERTY.setProperty("STATE", state);
		TASK_PROPERTY.setProperty("SUB_STATE", subState);
		ConnectionPool.executeUpdateList(INSTANCE_QUERY_UPDATE_STATE_INFO, TASK_PROPERTY);
	}

	protected void execute_ListSend() throws Exception {
		Popper popper = Popper.getInstance();
		try {
			popper.init(eMsSystem.getProperty("spool.dir", "spool"), mailSpoolInfo.getSpoolFilesInfo());
		} catch (NoSpoolFileException e) {
			log.info("{} nothing to send: {}", getName(), e.getMessage());
			return;
		}
		SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
		String line;
		int count = 0;
		while ((line = (String) popper.next()) != null) {
			if (count++ % STOP_CHECK_RECYCLE == 0 && execute_StopCheck()) {
				throw new SendStopException(getName() + " receive stop signal");
			}
			// Empty lines are not parsed; they go to the error spool with the lines that yield no
			// domain, and both are skipped.
			String domain = line.length() == 0 ? null : analyzer.pickupDomain(line);
			if (domain == null) {
				ErrorSpoolLogger.put(line + " => NO DOMAIN");
				continue;
			}
			BufferedAgentPool.getBufferedObjectPool("single", domain).registSpool(domain, line);
		}
		// Pushes out what is still buffered in every pool once the spool runs dry; a stop
		// exception skips this.
		BufferedAgentPool.flushAll();
	}

	protected abstract void execute_Startup() throws Exception;

	protected abstract void execute_RegistContents() throws Exception;

	protected abstract void execute_ListLoad() throws Exception;

	protected abstract void execute_Finish() throws Exception;

	protected abstract boolean execute_StopCheck();
}
