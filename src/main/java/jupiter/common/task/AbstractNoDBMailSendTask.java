/*
 * Template for a send task in which every step is a subclass hook. execute() calls startup,
 * content load, list make, list load, send-start update, send and finish in that order, and it
 * stops at the first throwable. The fields here are the shared working state that the hooks fill
 * and read.
 */
package jupiter.common.task;

import pluto.config.eMsSystem;
import pluto.schedule.Task;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * A send task that keeps no state table of its own: execute() runs the send steps in order and
 * hands any failure to doErrorProcess.
 */
public abstract class AbstractNoDBMailSendTask extends Task {
	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected String WORK_FILE_ID = null;
	protected SpoolInfo mailSpoolInfo = null;
	protected Popper SPOOL_POPPER = null;
	/**
	 * Read from spool.dir when the instance is created; defaults to spool.
	 */
	protected String SPOOL_DIRECTORY = eMsSystem.getProperty("spool.dir", "spool");
	/** Lines sent between two stop checks. */
	protected int instance_STOP_CHECK_RECYCLE = Integer.parseInt(eMsSystem.getProperty("send.stop.check.recycle", "100"));
	protected SpoolAnalyzer SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
	protected Throwable DOMAIN_NOT_FOUND_EXCEPTION = null;

	protected void execute() {
		try {
			execute_Startup();
			execute_ContentLoad();
			execute_ListMake();
			execute_ListLoad();
			execute_SendStartUpdate();
			execute_ListSend();
			execute_Finish();
		} catch (Throwable thw) {
			// Nothing is rethrown, so doErrorProcess is the only place where a failed step shows
			// up.
			doErrorProcess(thw);
		}
	}

	protected abstract void execute_Startup() throws Exception;

	protected abstract void execute_ContentLoad() throws Exception;

	protected abstract void execute_ListMake() throws Exception;

	protected abstract void execute_ListLoad() throws Exception;

	protected abstract void execute_SendStartUpdate() throws Exception;

	protected abstract void execute_ListSend() throws Exception;

	protected abstract void execute_Finish() throws Exception;

	protected abstract void doErrorProcess(Throwable thw);
}
