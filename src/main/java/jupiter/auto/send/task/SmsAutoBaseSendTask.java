package jupiter.auto.send.task;

import java.util.List;

import pluto.config.SqlManager;

/**
 * A resend of a channel's (push) lines: as AutoBaseSendTask, its state 90/40 at the end, stopped
 * by nothing.
 */
public abstract class SmsAutoBaseSendTask extends AutoBaseSendTask {
	protected static List QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

	protected void execute_RegistContents() throws Exception {
		if (SEND_CONTENT_INFO == null) {
			throw new RuntimeException("CONTENT INFO NOT FOUND");
		}
	}

	protected void execute_Finish() throws Exception {
		updateTaskState("90", "40");
	}

	protected boolean execute_StopCheck() {
		return false;
	}
}
