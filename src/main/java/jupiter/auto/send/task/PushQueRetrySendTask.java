/*
 * Rebuilds the spool for one POST_ID as a retry send and records the task's state before and
 * after. setTaskProperty must run first, because it sets POST_ID, the channel and table fields and
 * the work file id that later phases read. execute_ListLoad hands spooling to a SpoolControlTask
 * and keeps the resulting SpoolInfo in mailSpoolInfo.
 */
package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class PushQueRetrySendTask extends SmsAutoBaseSendTask {

	private static final Logger log = LoggerFactory.getLogger(PushQueRetrySendTask.class);

	private static List QUERY_UPDATE_STATE_INFO = null;	//상태정보 업데이트

	static {
		// If the query list fails to load, only the message is logged and the field stays null,
		// and setTaskProperty copies that null into the instance field.
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	public PushQueRetrySendTask() throws Exception {
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// A null POST_ID makes concat throw NullPointerException; for POST_ID "P1" the id becomes
		// "P1_real_one_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID + "_SmsQueRetrySendTask");

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
	}

	@Override
	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		// The header is put into the properties before setTaskProperty hands them to the spool
		// task.
		TASK_PROPERTY.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();
		mailSpoolInfo = targetTask.getSpoolInfo();
	}

	protected void execute_RegistContents() throws Exception {
		if(SEND_CONTENT_INFO == null) {
			throw new RuntimeException("CONTENT INFO NOT FOUND");
		}
	}

	@Override
	protected void execute_Startup() throws Exception {
		updateTaskState("90", "46");
	}

	@Override
	protected void execute_Finish() throws Exception {
		updateTaskState("90", "40");
	}

	protected boolean execute_StopCheck() {
		return false;
	}
}
