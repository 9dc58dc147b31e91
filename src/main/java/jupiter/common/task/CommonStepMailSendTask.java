/*
 * Template for a send task run as six steps: startup, content load, list make, list load, send and
 * finish, with any throwable passed to doErrorProcess. execute_initiate prepares POST_ID, the
 * spool analyzer and a scratch buffer, and it has to run before execute_ListSend, which uses the
 * analyzer. The subclass chooses the agent pool for each domain. Steps can record progress through
 * update_thread_status, which writes THREAD_STATUS with the shared static query.
 */
package jupiter.common.task;

import jupiter.common.pool.BufferedAgentPool;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.log.ErrorSpoolLogger;
import pluto.schedule.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * A send task whose steps record the thread's status: execute() runs them in order and hands any
 * failure to doErrorProcess; execute_ListSend hands each line of mailSpoolInfo's spool files to
 * the pool of its domain.
 */
public abstract class CommonStepMailSendTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(CommonStepMailSendTask.class);

	/**
	 * Shared by all instances and null until it is set; update_thread_status sends it as a
	 * one-query list.
	 */
	protected static String QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = null;

	protected String POST_ID = null;
	protected String WORK_FILE_ID = null;
	protected SpoolAnalyzer SPOOL_ANALYZER = null;
	protected StringBuffer TMP_STRING_BUFFER = null;
	protected SpoolInfo mailSpoolInfo = null;

	protected void execute_initiate() throws Exception {
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
		TMP_STRING_BUFFER = new StringBuffer(512);
	}

	/**
	 * Failures during initiation go to the same handler as failures in a step.
	 */
	protected void execute_initiateError(Throwable thw) {
		doErrorProcess(thw);
	}

	protected void execute() {
		try {
			execute_Startup();
			execute_ContentLoad();
			execute_ListMake();
			execute_ListLoad();
			execute_ListSend();
			execute_Finish();
		} catch (Throwable thw) {
			doErrorProcess(thw);
		}
	}

	protected void execute_ListSend() throws Exception {
		Popper popper = Popper.getInstance();
		// Unlike AutoBaseSendTask, a missing spool file is not caught here, so it reaches
		// doErrorProcess through execute().
		popper.init(eMsSystem.getProperty("spool.dir", "spool"), mailSpoolInfo.getSpoolFilesInfo());
		String line;
		while ((line = (String) popper.next()) != null) {
			String domain = line.length() == 0 ? null : SPOOL_ANALYZER.pickupDomain(line);
			if (domain == null) {
				ErrorSpoolLogger.put(line + " => NO DOMAIN");
				continue;
			}
			getBufferedObjectPool(domain).registSpool(domain, line);
		}
	}

	/** Records the step's status with the task's properties, THREAD_STATUS among them. */
	protected void update_thread_status(String status) {
		TASK_PROPERTY.setProperty("THREAD_STATUS", status);
		try {
			// A failed status write is only logged, so the step that called this carries on.
			ConnectionPool.executeUpdateList(java.util.Collections.singletonList(QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO), TASK_PROPERTY);
		} catch (Exception e) {
			log.error(getName() + " thread status " + status, e);
		}
	}

	protected abstract void execute_Startup() throws Exception;

	protected abstract void execute_ContentLoad() throws Exception;

	protected abstract void execute_ListMake() throws Exception;

	protected abstract void execute_ListLoad() throws Exception;

	protected abstract void execute_Finish() throws Exception;

	protected abstract BufferedAgentPool getBufferedObjectPool(String domain) throws Exception;

	protected abstract void doErrorProcess(Throwable thw);
}
